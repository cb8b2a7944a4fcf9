/*
 * Runs a paged tutorial for opening a chosen cloud storage service, then launches that service.
 * The intent supplies the service enum, an optional display name and an optional custom URL, and
 * the enum picks one of two image sets. mPageIndex, shared by the navigation buttons, moves over a
 * welcome page (0), one page per image (1 to length) and a final page (length + 1) holding the
 * Start button and a checkbox. Start opens the service's app by package name, or a browser at the
 * custom or enum URL when there is no package. If the app cannot be launched, it offers a store
 * download.
 */
package com.miterio.guardkeyapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.csMgmt.CloudStorageEnum;
import com.miterio.utils.CommonUI;
import com.miterio.utils.Utilities;

public class TeachingActivity extends AppCompatActivity {
    /**
     * Current page: 0 is the welcome page, 1 to mImageIDs.length show images, and mImageIDs.length
     * + 1 is the final page.
     */
    private int mPageIndex = 0;
    private TextView mIndexTV;
    private int[] mImageIDs;
    private CommonUI mCommonUI;
    private CloudStorageEnum mCsEnum;
    public static final String COULD_NAME_KEY = "COULD_NAME_KEY";
    public static final String COULD_ID_KEY = "COULD_ID_KEY";
    public static final String COULD_URL_KEY = "COULD_URL_KEY";
    private String mCustomUrl;

    private int getImageIndex(int pageIndex) {
        // Pages are shifted by one because page 0 has no image, so page 1 shows mImageIDs[0]. Page
        // 0 or the last page would index outside the array, and both callers only pass image
        // pages.
        int imageIndex = pageIndex - 1;
        return mImageIDs[imageIndex];
    }

    private void setupOtherAppImages() {
        mImageIDs = new int[]{R.drawable.common0, R.drawable.common1, R.drawable.common2, R.drawable.common4};
    }

    private void updateIndexTV(int index) {
        // The count adds the welcome and final pages: with the four common images it shows 1/6 on
        // the welcome page and 6/6 on the final page.
        int total = mImageIDs.length + 2;
        mIndexTV.setText((index + 1) + "/" + total);
    }

    private void setupOtherStorageImages() {
        mImageIDs = new int[]{R.drawable.other_storage0, R.drawable.other_storage1, R.drawable.other_storage2,
                R.drawable.other_storage3, R.drawable.other_storage4, R.drawable.other_storage5, R.drawable.common4};
    }

    private void setupTeachingUI(String appTitle) {
        setContentView(R.layout.activity_teaching);

        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        mIndexTV = (TextView) findViewById(R.id.textView1);
        updateIndexTV(mPageIndex);

        final Button buttonNext = (Button) findViewById(R.id.buttonNext);
        final Button buttonBack = (Button) findViewById(R.id.buttonBack);
        final Button buttonStart = (Button) findViewById(R.id.buttonStart);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1);
        final TextView teachingEnableTV = (TextView) findViewById(R.id.teachingEnableMsgTV);

        final Button buttonIgnore = (Button) findViewById(R.id.buttonIgnore);
        final TextView welcomeTV = (TextView) findViewById(R.id.welcomeTV);
        // For the seven other-storage images, lastPage is 8 and the indicator runs to 9.
        final int lastPage = mImageIDs.length + 1;

        imageView.setVisibility(View.INVISIBLE);

        buttonIgnore.setVisibility(View.VISIBLE);
        welcomeTV.setVisibility(View.VISIBLE);

        String welcomeStr = appTitle + getResources().getString(R.string.teaching);
        welcomeTV.append(welcomeStr);

        buttonIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Skipping jumps straight to the final page; Back then steps down to the last
                // image page.
                mPageIndex = lastPage;
                buttonBack.setEnabled(true);
                buttonNext.setEnabled(false);
                buttonIgnore.setVisibility(View.GONE);
                welcomeTV.setVisibility(View.GONE);
                imageView.setVisibility(View.INVISIBLE);
                buttonStart.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                teachingEnableTV.setVisibility(View.VISIBLE);
                updateIndexTV(mPageIndex);
            }
        });


        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPageIndex = mPageIndex + 1;
                // Example with four images: Next from page 4 makes mPageIndex 5, which equals
                // lastPage. The final page is then shown and Next is disabled.
                if (mPageIndex < lastPage) {
                    buttonIgnore.setVisibility(View.GONE);
                    welcomeTV.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(getImageIndex(mPageIndex));
                    buttonBack.setEnabled(true);
                } else {
                    buttonNext.setEnabled(false);
                    imageView.setVisibility(View.INVISIBLE);
                    buttonStart.setVisibility(View.VISIBLE);
                    checkBox.setVisibility(View.VISIBLE);
                    teachingEnableTV.setVisibility(View.VISIBLE);
                }
                updateIndexTV(mPageIndex);
            }
        });

        buttonBack.setEnabled(false);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPageIndex = mPageIndex - 1;
                // Returning to page 0 restores the welcome text and skip button; any negative
                // index is clamped to 0.
                if (mPageIndex == 0) {
                    buttonBack.setEnabled(false);
                    imageView.setVisibility(View.INVISIBLE);
                    buttonIgnore.setVisibility(View.VISIBLE);
                    welcomeTV.setVisibility(View.VISIBLE);
                } else if (mPageIndex >= 1) {
                    buttonNext.setEnabled(true);
                    imageView.setVisibility(View.VISIBLE);
                    buttonStart.setVisibility(View.GONE);
                    checkBox.setVisibility(View.GONE);
                    teachingEnableTV.setVisibility(View.GONE);
                    imageView.setBackgroundResource(getImageIndex(mPageIndex));
                } else {
                    mPageIndex = 0;
                }
                updateIndexTV(mPageIndex);
            }
        });


        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final String packageName = mCsEnum.getPackageName();
                // With no package name, the service opens in a browser. A custom URL from the
                // intent wins over the enum URL, and if both are null the tap does nothing.
                if (packageName == null) {
                    String url;
                    if (mCustomUrl == null) {
                        url = mCsEnum.getUrl();
                        if (url == null)
                            return;
                    } else
                        url = mCustomUrl;
                    Utilities.startNativeBrowser(TeachingActivity.this, url);
                    finish();
                } else {
                    boolean result = Utilities.startCloudStorageAPP(TeachingActivity.this, packageName);
                    // When the app cannot be launched, the activity stays open. The dialog's
                    // positive button opens the store page for the package and then finishes.
                    if (!result) {
                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utilities.startGooglePlay(TeachingActivity.this, packageName);
                                finish();

                            }
                        };

                        String title = getResources().getString(R.string.message);
                        String msg = getResources().getString(R.string.download_cs_app);
                        mCommonUI.showAlertDialog(title, msg, positiveListener);
                    } else
                        finish();
                }
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isNoDisplay) {
                System.out.println("isNoDisplay=" + isNoDisplay);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TeachingActivity.this);
                SharedPreferences.Editor editor = sharedPref.edit();
                String pref_diplay_teaching = getResources().getString(R.string.pref_diplay_teaching);
                // The saved flag is the inverse of the box: checking it stores false under
                // pref_diplay_teaching.
                editor.putBoolean(pref_diplay_teaching, !isNoDisplay);
                editor.commit();
            }
        });
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        System.out.println("getSupportParentActivityIntent");
        // Up navigation just closes this screen; returning null means no parent activity is
        // started.
        finish();
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("TeachingActivity onCreate");
        mCommonUI = new CommonUI(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();

        mCsEnum = (CloudStorageEnum) intent.getSerializableExtra(COULD_ID_KEY);
        String name = intent.getStringExtra(COULD_NAME_KEY);
        mCustomUrl = intent.getStringExtra(COULD_URL_KEY);

        // The five listed services use the seven-image other-storage set, and every other value
        // uses the four-image common set.
        switch (mCsEnum) {
            case BOX:
            case SUGAR_SYNC:
            case BAIDU:
            case OTHER:
            case ASUS:
                setupOtherStorageImages();
                break;
            default:
                setupOtherAppImages();
        }

        // The display name from the intent is preferred; otherwise the enum's title resource is
        // used.
        if (name == null) {
            String appTitle = getResources().getString(mCsEnum.getTitle());
            setupTeachingUI(appTitle);
        } else {
            setupTeachingUI(name);
        }
    }
}
