/*
 * Runs a paged walkthrough with Next, Back and Exit buttons over a single layout. mPageIndex
 * selects the page: 0 shows the welcome text and link, indices from 1 up to lastPage - 1 show
 * images from mImageIDs, and reaching lastPage hides the image, disables Next and reveals Exit.
 * onCreate fills mImageIDs before building the UI because the page count and the counter total
 * come from its length. Each button press changes mPageIndex, updates visibility, then refreshes
 * the page counter.
 */
package com.miterio.guardkeyapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FirstUseActivity extends AppCompatActivity {
	/**
	 * Current page; 0 is the welcome page and lastPage is the final page with the Exit button.
	 */
	private int mPageIndex = 0;
	private int[] mImageIDs;
	private TextView mIndexTV;
	/**
	 * Page 1 maps to mImageIDs[0]; page 0 would index -1, so callers only pass pages of 1 or more.
	 */
	private int getImageIndex(int pageIndex) {
		int imageIndex = pageIndex - 1;
		return mImageIDs[imageIndex];
	}
	private void setupFirstUseImages() {	
		mImageIDs = new int[] {
		            R.drawable.first_use0,
					R.drawable.first_use1,
		};
	}
	
	private void updateIndexTV(int index) {
		// The counter is one-based over the image count plus two; with two images the welcome page
		// reads 1/4.
		int total = mImageIDs.length + 2;
		mIndexTV.setText( (index + 1) + "/" + total);
	}
	
	private void setupFirstUseUI() {
		setContentView(R.layout.activity_teach_first_use);
		final ImageView imageView= (ImageView)findViewById(R.id.imageView);
		mIndexTV =(TextView)findViewById(R.id.textView1);
		updateIndexTV(mPageIndex);
		final Button buttonNext = (Button)findViewById(R.id.buttonNext);
		final Button buttonBack = (Button)findViewById(R.id.buttonBack);
		final TextView welcomeTV = (TextView)findViewById(R.id.welcomeTV);

		
		final TextView guardKeyWebTV = (TextView)findViewById(R.id.guardKeyWebTV);
		// Makes links in this text view clickable.
		guardKeyWebTV.setMovementMethod(LinkMovementMethod.getInstance());
		final Button buttonExit = (Button)findViewById(R.id.buttonExit);
		// With two images lastPage is 2, so Next from page 1 reaches the final page.
		final int lastPage = mImageIDs.length + 1;
		welcomeTV.setVisibility(View.VISIBLE);
		guardKeyWebTV.setVisibility(View.VISIBLE);
		
		imageView.setVisibility(View.INVISIBLE);
		buttonExit.setVisibility(View.INVISIBLE);
		
		buttonExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FirstUseActivity.this.finish();
			}
		});
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				mPageIndex = mPageIndex + 1;
				if ( mPageIndex < lastPage) {
					welcomeTV.setVisibility(View.GONE);
					guardKeyWebTV.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setBackgroundResource(getImageIndex(mPageIndex));
					buttonBack.setEnabled(true);
				} else {
					buttonNext.setEnabled(false);
					imageView.setVisibility(View.INVISIBLE);
					buttonExit.setVisibility(View.VISIBLE);
				}
				
				updateIndexTV(mPageIndex);
				
				
			}
		});
		
		// Back starts disabled because the welcome page comes first.
		buttonBack.setEnabled(false);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					
					mPageIndex = mPageIndex - 1;
					// Going back from the final page lands on an image page, which re-enables Next
					// and hides Exit again.
					if (mPageIndex == 0) {
						buttonBack.setEnabled(false);									
						imageView.setVisibility(View.INVISIBLE);
						welcomeTV.setVisibility(View.VISIBLE);
						guardKeyWebTV.setVisibility(View.VISIBLE);
						
					} else if (mPageIndex >= 1 ) {
						buttonNext.setEnabled(true);
						buttonExit.setVisibility(View.INVISIBLE);
						imageView.setVisibility(View.VISIBLE);								
						imageView.setBackgroundResource(getImageIndex(mPageIndex));
					} else {
						// A negative index is reset to 0.
						mPageIndex = 0;
					}
				
					updateIndexTV(mPageIndex);
			}
		});	
	}
	
    @Override
    public Intent getSupportParentActivityIntent() {
        System.out.println("getSupportParentActivityIntent");
        // Up navigation just closes this screen; returning null gives the support library no
        // parent activity to start.
        finish();
        return null;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run before setupFirstUseUI, which reads mImageIDs.length.
		setupFirstUseImages();
		setupFirstUseUI();
	} 
}
