/*
 * Shows a time-based one-time password that refreshes at each 60-second boundary. onResume sends
 * the user to StartActivity when the stored shared random or master key is missing. Otherwise it
 * unwraps the shared random, recovers the master key through KeyManager and derives an OTP seed by
 * a method the version byte picks. It then builds MOTP, shows the code and starts
 * TimeBasedCounter, which on finishing shows the next code and restarts itself. onPause cancels
 * that timer. onDestroy clears the PIN flags unless the user left for cloud storage. The menu's
 * upload and camera entries depend on the upload mode and version preferences.
 */
package com.miterio.guardkeyapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miterio.utils.CommonUI;
import com.miterio.utils.HexUtils;
import com.miterio.utils.Utilities;

public class GuardKeyActivity extends AppCompatActivity {
	/**
	 * Generator built from the seed in onResume; null until then, and the timer reads it when it
	 * finishes.
	 */
	private MOTP mMotp;
	private TimeBasedCounter tbCounter = null;
	/**
	 * Counts down to the next window boundary, moving the progress bar each second, then shows the
	 * new OTP and starts the next window's countdown.
	 */
	public class TimeBasedCounter extends CountDownTimer {

		public TimeBasedCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {
			System.out.println("TBCounter finish");
			// Cleared first so startTbTimer does not cancel this finished timer before replacing
			// it.
			tbCounter = null;
			mOtpTextView.setText(mMotp.getOTP());
			startTbTimer();
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Whole seconds left, truncated: 44700 ms gives 44, against the bar's maximum of 60.
			int number = (int) (millisUntilFinished / 1000);
			mProgressBar.setProgress(number);

		}

	}
	private CommonUI mCommonUI;
	private ProgressBar mProgressBar;
	private TextView mOtpTextView;
	private PhotoUploadCom mPhotoUploadCom;
	/**
	 * First item of the More submenu; set in onCreateOptionsMenu and null before it, so onResume
	 * checks it.
	 */
	private MenuItem mItemUpload;
	
	private void stopAllTimer() {
		System.out.println("stopAllTimer");
		
		// Nulling the field lets the next startTbTimer begin without another cancel.
		if (tbCounter != null) {
			tbCounter.cancel();
			tbCounter = null;	
		}
	}

	private void startTbTimer() {
		System.out.println("startTbTimer");
		// Any running counter is cancelled first so only one timer refreshes the OTP; mMotp must
		// already be set.
		if (tbCounter != null) {
			tbCounter.cancel();
			tbCounter = null;
		}
		// count down to the end of the current 60-second OTP window
		tbCounter = new TimeBasedCounter(
				(60 -
				mMotp.getTimeSeconds() % 60)*1000, 1000L);
		// If getTimeSeconds() % 60 is 15, the timer runs 45000 ms and ends on the window boundary.
		tbCounter.start();
	}	

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guard_key);
		mCommonUI = new CommonUI(this);		
		mPhotoUploadCom = new PhotoUploadCom(this);
			

		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		// One progress unit for each second of the 60-second window.
		mProgressBar.setMax(60);
		mOtpTextView = (TextView)findViewById(R.id.otp_text_view);

		final ImageView switchCrIV = (ImageView)findViewById(R.id.switch_cr_mode);
		switchCrIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens GuardKeyActivityCR and closes this screen.
				Intent intent = new Intent(GuardKeyActivity.this, GuardKeyActivityCR.class);
				startActivity(intent);
				finish();			
			}
		});
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Stores mode 0 under PREF_OTP_MODE each time this screen is created; commit writes before
		// returning.
		editor.putInt("PREF_OTP_MODE", 0);
		editor.commit();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.e("DEBUG", "onResume");

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);		
		String sharedRandomPref = getString(R.string.pref_shared_random);
		String sharedRandomStr = sharedPref.getString(sharedRandomPref, null);
		
		
		// Without the stored shared random the user goes to StartActivity and this screen closes.
		if (sharedRandomStr == null ) {
			System.out.println("sharedRandomStr == null");
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
			finish();
		} else {
			String masterKeyPref = getString(R.string.pref_master_key);
			String masterKeyBase64 = sharedPref.getString(masterKeyPref, null);
			
			if ( masterKeyBase64 == null ) {	
				System.out.println("masterKeyBase64 == null");
				Intent intent = new Intent(this, StartActivity.class);
				startActivity(intent);
				finish();
			} else {
				try {
					KeyManager kManager = new KeyManager();
					
					
					DataPackage dataPackage = new DataPackage();
					sharedRandomStr = dataPackage.unwrapByProgramKey(sharedRandomStr);
					System.out.println("sharedRandomStr unwrapped");

					// A leading '$' selects the newer master-key handling, and the whole string,
					// tag included, is Base64-decoded; an empty string makes charAt throw, and the
					// catch below turns that into the alert.
					final char tag = masterKeyBase64.charAt(0);
					
					final boolean isNewCode;
					if (tag == '$') isNewCode = true;
					else isNewCode = false;
					
					byte[] encMasterKeyData = Base64.decode(masterKeyBase64, Base64.DEFAULT);			
					
					final byte[] masterKey = kManager.getMasterKey(encMasterKeyData, sharedRandomStr, isNewCode);
					
					// A null key shows the alert and returns, so the upload item update at the end
					// is skipped on this path.
					if ( masterKey == null ) {
						final String msg = getString(R.string.no_bind_information);
						mCommonUI.showAlertDialog(msg, null);
						return;
					}

					byte[] version = kManager.getVersion();
					System.out.println("version="+HexUtils.encode(version));
					byte[] seed;
					// The first version byte picks the seed derivation: either with the unwrapped
					// shared random as extra input or from the master key alone.
					if (Utilities.getOTPMethod(version[0])) {
						seed = kManager.getOtpSeed(masterKey, sharedRandomStr.getBytes());
					} else {
						seed = kManager.getOtpSeed(masterKey);
					}

			        mMotp = new MOTP(seed);				
			        
					
			        // Shows the current code at once; the timer replaces it at the next window
			        // boundary.
			        mOtpTextView.setText(mMotp.getOTP());
			       
					startTbTimer();
					
			        
				} catch (Exception e1) {
					// On failure the alert is shown with no OTP or timer, but the upload item below
					// is still updated.
					e1.printStackTrace();
					mCommonUI.showAlertDialog(getString(R.string.no_bind_information), null);
				}
				// Hidden when the upload mode is automatic and shown otherwise; still null if the
				// menu has not been created yet.
				if (mItemUpload != null) {
					String uploadMethod = mPhotoUploadCom.getUploadMode();
					if (uploadMethod.equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)){
						mItemUpload.setVisible(false);
					} else {
						mItemUpload.setVisible(true);
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Logs only; no request code is handled here.
		System.out.printf("onActivityResult, requestCode=%d, resultCode=%d\n", requestCode, resultCode);
		System.out.println("unsupport requestCode=" + requestCode);
		
	}	

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("DEBUG", "onPause");
		// Pairs with onResume, which rebuilds the OTP and starts a new timer.
		stopAllTimer();


	}

	/**
	 * Stays true unless the user leaves for cloud storage, which keeps the PIN flags past
	 * onDestroy.
	 */
	private boolean mClearPin = true;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.guard_key, menu);
		
		int size = menu.size();
		System.out.println("MenuSize="+size);
		menu.findItem(R.id.unlock_guard_key)
				.setIcon(R.drawable.key_d);
		MenuItem moreItem = menu.findItem(R.id.a_More);
		// Kept so onResume can toggle the upload entry to match the current upload mode.
		mItemUpload = moreItem.getSubMenu().getItem(0);
		if (mPhotoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)) {
			mItemUpload.setVisible(false);
		} else {
			mItemUpload.setVisible(true);
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);	
		Utilities.getVersion(this);
		String versionClassKey = getString(R.string.pref_version_class);
		// The camera item is made visible only when this preference is "01"; the "00" default
		// leaves it as the menu resource set it.
		String versionClassValue = sharedPref.getString(versionClassKey, "00");
		MenuItem cameraItem = menu.findItem(R.id.camera);
		if ( versionClassValue != null) {	
			if ( versionClassValue.equals("01"))
				cameraItem.setVisible(true);			
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnBool = true;
		switch(item.getItemId()) {

		case R.id.description:
			System.out.println("description");
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);			
			break;
		case R.id.camera:
			Intent cameraIntent = new Intent(this, CameraActivity.class);
			startActivity(cameraIntent);			
			break;
		case R.id.cloud_storage:
			System.out.println("cloud_storage");
			intent = new Intent(this, CloudStorageActivity.class);
			startActivity(intent);
			// Set before finish so onDestroy keeps the PIN-verified and app-entry flags.
			mClearPin = false;
			finish();
			break;
		case R.id.unlock_guard_key:
			// Already on this screen, so nothing else happens.
			System.out.println("guard_key");
			break;
		case R.id.photo_upload:
			intent = new Intent(this, PhotoUploadActivity.class);
			startActivity(intent);
			break;
		case R.id.temp_file:
			intent = new Intent(this, TempFileActivity.class);
			startActivity(intent);			
			break;
		case R.id.settings:
			System.out.println("settings");
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;			
		default:
			// Unknown items go to the superclass, and its result is returned.
			returnBool = super.onOptionsItemSelected(item);
			break;
		}

		return returnBool;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");

		// Leaving any other way removes the PIN-verified and app-entry flags, so they don't
		// outlast this screen.
		if (mClearPin) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			String pinVerifiedKey = this.getResources().getString(R.string.pref_pin_verified);
			String guardAppEnterKey = this.getResources().getString(R.string.pref_guardapp_enter);
			editor.remove(pinVerifiedKey);
			editor.remove(guardAppEnterKey);
			editor.commit();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)	{
		// Only logs the new orientation.
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			System.out.println("LANDSCAPE");
		 }
		else {
			System.out.println("PORTRAIT");
		 }
	}                                                        
}
