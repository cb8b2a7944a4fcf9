/*
 * Builds the app's settings screen from R.xml.preferences and connects each entry to the default
 * SharedPreferences, the cloud adaptors, the cache adaptor and helper activities. onCreate
 * attaches the listeners. Destructive actions go through a CommonUI confirmation dialog, and its
 * positive button does the work. Card, Bluetooth and fingerprint unlock are kept mutually
 * exclusive: turning one on, through onActivityResult or processEnableFingerprint, clears the
 * other two with the *CancelCheck methods. Sub-activities are started with the request codes
 * declared here, and onActivityResult routes their results by code, including the Bluetooth
 * enable, select and service-stop sequence.
 */
package com.miterio.guardkeyapp;

import android.app.ActionBar;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.miterio.cs.adaptor.CSCacheAdaptor;
import com.miterio.cs.adaptor.DropBoxAdaptorV2;
import com.miterio.cs.adaptor.GoogleDriveAdaptor;
import com.miterio.cs.adaptor.SkyDriveAdaptor;
import com.miterio.cs.bluetooth.BluetoothList;
import com.miterio.cs.bluetooth.BluetoothService;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.utils.CommonUI;
import com.miterio.utils.DefaultAppUtil;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity{

	/**
	 * Dialog helper created in onCreate. The process* methods and several listeners use it, so it
	 * must exist before any preference is clicked.
	 */
	private CommonUI mCommonUI;
	/**
	 * Request codes 1 to 4, plus REQUEST_SELECT_DEVICE and REQUEST_ENABLE_BT below, are all
	 * distinct because onActivityResult picks its branch from the code alone.
	 */
	public static final int APP_RETURN_ID = 1; 
	public static final int REQUEST_CODE_PICK_FILE = 2;
	public static final int MIFARE_CARD_SETTING = 3;
	public static final int BLUETOOTH_DEVICE_SETTING = 4;
	/**
	 * PIN state values that setPinState writes under the pref_pin_status key: CHECK_NO after the
	 * PIN is cleared and CHECK_ALL after a valid PIN is set.
	 */
	public static final String PIN_STATE_CHECK_NO = "PIN_STATE_CHECK_NO";
	public static final String PIN_STATE_CHECK_APP = "PIN_STATE_CHECK_APP";
	public static final String PIN_STATE_CHECK_ALL = "PIN_STATE_CHECK_ALL";

	/**
	 * Cache adaptor whose path is set in onCreate from the canonical cache directory.
	 * processCleanCache empties it, and changing the cache size preference trims it.
	 */
	private CSCacheAdaptor mCsCacheInterface;
	/**
	 * Kept as a field so the APP_RETURN_ID result can disable it once no default app remains.
	 */
	private Preference mResetAppPref;
	/**
	 * Kept as a field so a directory picked in the file browser can update its summary in
	 * onActivityResult.
	 */
	private Preference mScanLocationPref;
	/**
	 * Intent extra key under which the BluetoothList result carries the chosen device address.
	 */
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private static final int REQUEST_SELECT_DEVICE = 5;
	private static final int REQUEST_ENABLE_BT = 6;

	/**
	 * Fetched lazily in openBlueTooth. If it is still null after that fetch, the device has no
	 * Bluetooth adapter.
	 */
	public  BluetoothAdapter mBtAdapter; 
	/**
	 * After confirmation, resets every cloud adaptor named in the safety box set, removes the
	 * stored sync keys (including that set) and finishes the screen. The set is read before the
	 * keys are removed, so the adaptors for the saved clouds are the ones reset.
	 */
	private void processResetKey(){

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("positiveListener");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
				String readyBoxKey = SettingsActivity.this.getString(R.string.pref_safetybox);
				// Null when nothing has been saved under the key; the adaptor resets are then
				// skipped and only the keys are removed.
				Set<String> readyBoxSet = preferences.getStringSet(readyBoxKey, null) ;
				if( readyBoxSet != null ){

					// Each cloud is checked on its own, so a set naming two clouds resets both
					// adaptors. Each new adaptor gets init before reset.
					if( readyBoxSet.contains(SettingsActivity.this.getString(R.string.dropBox)) ){

						CloudStorageInterface mCsInterface = new DropBoxAdaptorV2();
						mCsInterface.init(SettingsActivity.this);
						mCsInterface.reset();
					}

					if( readyBoxSet.contains(SettingsActivity.this.getString(R.string.google_drive)) ){

						CloudStorageInterface mCsInterface = new GoogleDriveAdaptor();
						mCsInterface.init(SettingsActivity.this);
						mCsInterface.reset();

					}

					if( readyBoxSet.contains(SettingsActivity.this.getString(R.string.sky_drive)) ){

						CloudStorageInterface mCsInterface = new SkyDriveAdaptor();
						mCsInterface.init(SettingsActivity.this);
						mCsInterface.reset();
					}

				}

				Editor editor = preferences.edit();
				String masterKey = SettingsActivity.this.getString(R.string.pref_master_key);
				String serialNumber = SettingsActivity.this.getString(R.string.pref_serial_number);
				String softwareInfo = SettingsActivity.this.getString(R.string.pref_software_info);
				String syno = SettingsActivity.this.getString(R.string.synology);
				String uploadMethod =  SettingsActivity.this.getString(R.string.pref_upload_method);
				String uploadCloud = SettingsActivity.this.getString(R.string.pref_photo_upload_cloud);

				// Removes the upload, key, serial, software info and safety box entries. commit
				// writes synchronously, so finish below runs after the keys are gone.
				editor.remove(uploadMethod);
				editor.remove(uploadCloud );
				editor.remove(masterKey);   
				editor.remove(serialNumber);
				editor.remove(softwareInfo);
				editor.remove(syno);
				editor.remove(readyBoxKey);
				editor.commit();

				SettingsActivity.this.finish();
			}
		};

		String title = getString(R.string.warning);
		String message = getString(R.string.question_reset_sync_info);
		mCommonUI.showAlertDialog(title,message,positiveListener,null);
	}


	/**
	 * Empties the cache through mCsCacheInterface only after the user confirms.
	 */
	private void processCleanCache(){

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("positiveListener");
				mCsCacheInterface.cleanCache();		
			}
		};

		String title = getString(R.string.warning);
		String message = getString(R.string.question_clean_cache_space);
		mCommonUI.showAlertDialog(title,message,positiveListener,null);

	}

	/**
	 * After confirmation, blanks the PIN preference and records PIN_STATE_CHECK_NO.
	 */
	private void processResetPin(){

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				System.out.println("positiveListener");

				String pinKey = SettingsActivity.this.getString(R.string.pref_pin_set);

				// The cast requires the pref_pin_set entry in the preference XML to be a
				// PwdEditTextPreference; any other type would throw ClassCastException.
				PwdEditTextPreference pwdEditText = (PwdEditTextPreference) findPreference(pinKey);
				System.out.println("title="+pwdEditText.getTitle());

				pwdEditText.setText("");
				setPinState(SettingsActivity.this,PIN_STATE_CHECK_NO);
			}
		};

		String title = getString(R.string.warning);
		String message = getString(R.string.question_clear_pin);
		mCommonUI.showAlertDialog(title,message,positiveListener,null);

	}

	/**
	 * Unregisters the card through mifareCancelCheck, but only after confirmation.
	 */
	private void processCancelMifare(){
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				System.out.println("positiveListener");
				mifareCancelCheck();

			}
		};

		String title = getString(R.string.warning);
		String message = getString(R.string.question_cancel_mifare);
		mCommonUI.showAlertDialog(title,message,positiveListener,null);
	}

	/**
	 * Unregisters the Bluetooth device after confirmation. bluetoothCancelCheck also starts
	 * BluetoothActivity in close mode.
	 */
	private void processCancelBlueTooth(){

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				bluetoothCancelCheck();
			}
		};


		String title = getString(R.string.warning);
		String message = getString(R.string.question_cancel_bluetooth);
		mCommonUI.showAlertDialog(title,message,positiveListener,null);
	}



	/**
	 * Runs without a dialog. It clears the card and Bluetooth registrations first, then stores
	 * PRED_FINGERPRINT as true and checks the box. The fingerprint listener returns false, so this
	 * is where the checkbox state actually changes.
	 */
	private void processEnableFingerprint(){
		mifareCancelCheck();
		bluetoothCancelCheck();

		String key = getString(R.string.pref_fingerprint_unlock);
		CheckBoxPreference fingerprintPref = (CheckBoxPreference)findPreference(key);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = preferences.edit();
		editor.putBoolean("PRED_FINGERPRINT", true);
		editor.commit();

		fingerprintPref.setSummary("");
		fingerprintPref.setChecked(true);
	}


	/**
	 * Asks before turning fingerprint unlock off through fingerprintCancelCheck.
	 */
	private void processCancelFingerprint(){

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				 fingerprintCancelCheck();

			}
		};

		String title = getString(R.string.warning);
		String message = getString(R.string.fingerprint_disable);
		mCommonUI.showAlertDialog(title,message,positiveListener,null);
	}


	/**
	 * Removes PRED_FINGERPRINT, so onCreate reads it back as false, and unchecks the box. Also
	 * called when a card or Bluetooth device is registered.
	 */
	public void fingerprintCancelCheck(){
		String key = getString(R.string.pref_fingerprint_unlock);

		CheckBoxPreference fingerprintPref = (CheckBoxPreference)findPreference(key);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = preferences.edit();
		editor.remove("PRED_FINGERPRINT");
		editor.commit();


		fingerprintPref.setSummary("");
		fingerprintPref.setChecked(false);
	}


	/**
	 * defaultPkgName is final so the dialog listener can capture it. Confirming opens the
	 * installed-app details screen for that package.
	 */
	private void processResetApp(final String defaultPkgName){


		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("positiveListener");

				DefaultAppUtil.showInstalledAppDetails(SettingsActivity.this,defaultPkgName);

			}
		};

		String title = getResources().getString(R.string.message);

		String message = getResources().getString(R.string.question_reset_app);
		mCommonUI.showAlertDialog(title,message,positiveListener,null);

	}


	/**
	 * Removes the stored PREF_TAG_ID, so getLastTagID returns null afterwards, and unchecks the
	 * card box. Called on cancel and whenever Bluetooth or fingerprint unlock is turned on.
	 */
	public void mifareCancelCheck(){

		String key = getString(R.string.pref_mifare_unlock);

		CheckBoxPreference mifareCardPref = (CheckBoxPreference)findPreference(key);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = preferences.edit();
		editor.remove("PREF_TAG_ID");
		editor.commit();
		mifareCardPref.setSummary("");
		mifareCardPref.setChecked(false);
	}

	/**
	 * Removes PRED_MAC_ID, unchecks the Bluetooth box, then starts BluetoothActivity with
	 * MODE_CLOSE. Its result comes back to onActivityResult under BLUETOOTH_DEVICE_SETTING.
	 */
	public void bluetoothCancelCheck(){
		String key = getString(R.string.pref_bluetooth_unlock);

		CheckBoxPreference bluetoothPref = (CheckBoxPreference)findPreference(key);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = preferences.edit();
		editor.remove("PRED_MAC_ID");
		editor.commit();
		bluetoothPref.setSummary("");
		bluetoothPref.setChecked(false);

		Intent newIntent = new Intent();
		newIntent.putExtra("MODE", BluetoothActivity.MODE_CLOSE);
		newIntent.setClass(SettingsActivity.this, BluetoothActivity.class);
		// REORDER_TO_FRONT brings an existing BluetoothActivity instance forward instead of
		// stacking a new one.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(newIntent, BLUETOOTH_DEVICE_SETTING);
	}


	/**
	 * Static so other classes in the package can record the PIN state with any Context. The value
	 * is one of the PIN_STATE_* strings.
	 */
	static void setPinState(Context context, String pinState) {		

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = preferences.edit();
		String key = context.getString(R.string.pref_pin_status);
		editor.putString(key, pinState);
		editor.commit();
	}

	/**
	 * Returns the stored PIN state, or null when none has been recorded yet.
	 */
	static String getPinState(Context context) {	

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String key = context.getResources().getString(R.string.pref_pin_status);
		String pinState = preferences.getString(key, null);

		if (pinState == null) {
			pinState = null;
		}

		return  pinState;
	}


	/**
	 * Stores the directory chosen in the file browser under pref_scan_location.
	 */
	private void setScanPath(Context context, String path){

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = preferences.edit();
		String key = context.getString(R.string.pref_scan_location);
		editor.putString(key, path);
		editor.commit();

	}

	/**
	 * Returns the stored scan directory. When nothing is stored, the default marker maps to the
	 * default_scan_path resource, and so does a stored value equal to that word.
	 */
	private String getScanPath(Context context) {	

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.pref_scan_location);
		String path = preferences.getString(key, "default");

		if(path.equals("default")){
			path = getString(R.string.default_scan_path);
		}

		return path;
	}


	/**
	 * Handles only the action bar Up button, by closing the screen; any other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean ret = false;

		int itemId = item.getItemId();

		if(itemId == android.R.id.home){     

			System.out.println("android.R.id.home");

			this.finish();		
			ret = true;
		}

		return ret;
	}


	//mifare unlock

	private String getLastTagID(){

		// Returns the last four digits of the stored tag ID for the summary, or null when the
		// stored value is 0, which counts as no card. Example: 123456789 has length 9, so len is 5
		// and the result is 6789. A value of four digits or fewer is returned whole.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int tagId = preferences.getInt("PREF_TAG_ID", 0);
		String shortTagID = null;

		if(tagId != 0)
		{
			shortTagID = String.valueOf(tagId);
			int len = shortTagID.length() - 4;

			if(len > 0 ){
				shortTagID = shortTagID.substring(len);
			}
		}

		return shortTagID;
	}


	//bluetooth unlock

	private String getLastMacID(){

		// Returns the part of the stored address after its first half for the summary, or null
		// when nothing is stored. Example: the 17-character value 00:11:22:33:44:55 gives len
		// 17/2+1 = 9, so substring(9) is 33:44:55.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String macAddress = preferences.getString("PRED_MAC_ID", "");
		String shortMacID = null;

		int len = macAddress.length();

		if( len > 0  )
		{
			shortMacID = macAddress;
			len = len/2+1;

			if(len > 0 ){
				shortMacID = macAddress.substring(len);
			}
		}

		return shortMacID;
	}


	/**
	 * Loads the preference XML, then attaches a listener to each entry. findPreference results are
	 * used without null checks, so every key string used here must exist in R.xml.preferences.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);


		setTheme(R.style.MySettingActionBarTheme);


		// Up navigation is turned on only from API 15 and only when the theme provides an action
		// bar. The Up press itself is handled in onOptionsItemSelected.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			ActionBar ab = getActionBar();
			if( ab != null ){
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		mCsCacheInterface = new CSCacheAdaptor();
		try {
			// Uses the canonical cache directory plus a trailing slash. On IOException the path is
			// left unset and the error is only printed.
			String cachePath = getCacheDir().getCanonicalPath()+"/";
			mCsCacheInterface.setCachePath( cachePath );
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		mCommonUI = new CommonUI(this);

		String clearPinKey = getString(R.string.pref_pin_clear);
		Preference prefClearPin = findPreference(clearPinKey);

		prefClearPin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				System.out.println("clearPin");
				processResetPin();

				return true;
			}
		});

		String key = getString(R.string.pref_reset_key);
		Preference prefResetKey = findPreference(key);

		prefResetKey.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				System.out.println("resetKey");
				processResetKey();

				return true;
			}
		});

		String pinKey = getString(R.string.pref_pin_set);
		Preference pinPref = findPreference(pinKey);
		pinPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {	



			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				boolean ret = false;
				
				System.out.println("onPreferenceChange");
				String pinBuffer = (String)newValue;

				// Accepts 4 to 12 characters inclusive. For example, 1234 passes, while 123 or a
				// 13-character string shows the invalid-PIN dialog and returns false, so the
				// change is rejected.
				if( (pinBuffer.length() >= 4) && (pinBuffer.length() <= 12))
				{
					try {

						//PIN need to be convert to AID data object
						DataPackage dataPackage = new DataPackage();
						String aidPIN = dataPackage.wrapByAID(SettingsActivity.this,pinBuffer);
						String key = getString(R.string.pref_pin_set);
						
						PwdEditTextPreference pwdEditText = (PwdEditTextPreference) findPreference(key);
						
						pwdEditText.setText(aidPIN);
						// The state switches to CHECK_ALL only if wrapping succeeded; an exception
						// leaves ret false.
						setPinState(SettingsActivity.this,PIN_STATE_CHECK_ALL);
						ret  = true;
					} catch (Exception e) {

						e.printStackTrace();
					}	
				}
				else
				{
					System.out.println("PIN is not valid");
					CommonUI commonUI = new CommonUI(SettingsActivity.this);
					String message = getString(R.string.pin_is_not_valid);
					commonUI.showAlertDialog(message,null);
				}
				return ret;
			}
		});

		String mifareUnlockStr = getString(R.string.pref_mifare_unlock);
		Preference mifareCardPref = findPreference(mifareUnlockStr);

		// A null default adapter means the device has no NFC, and the card option is then
		// disabled.
		if( NfcAdapter.getDefaultAdapter(this) != null ) //NFC support
		{

			// Shows the last digits of any tag already registered as the summary.
			String shortTagID = getLastTagID();

			if(shortTagID != null){
				mifareCardPref.setSummary(shortTagID);
			}

			mifareCardPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			 

				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					Boolean checked = (Boolean)newValue;
					System.out.println("mifareUnlockStr="+checked );
					
					// Checking the box starts NfcActivity in registration mode, and the box is
					// checked later in onActivityResult under MIFARE_CARD_SETTING. Returning false
					// stops the framework from flipping the box itself.
					if(checked)
					{
						Intent newIntent = new Intent();
						newIntent.putExtra("MODE", NfcActivity.MODE_REG);
						newIntent.setClass(SettingsActivity.this, NfcActivity.class);
						startActivityForResult(newIntent, MIFARE_CARD_SETTING);							
					}
					else
					{
						processCancelMifare();
					}

					return false;
				}
			});
		}
		else //No NFC ,disable it
		{
			CheckBoxPreference	mifareCardPrefCheckBox = (CheckBoxPreference)findPreference(mifareUnlockStr);
			mifareCardPrefCheckBox.setEnabled(false);

			String summary = getString(R.string.device_not_support_nfc);

			if(summary != null){
				mifareCardPref.setSummary(summary);
			}

			// Confirming the no-NFC dialog forces the box back to unchecked.
			DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					CheckBoxPreference	mifareCardPrefCheckBox = (CheckBoxPreference)findPreference(mifareUnlockStr);
					mifareCardPrefCheckBox.setChecked(false);
				}
			};

			mifareCardPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean  onPreferenceChange(Preference preference, Object newValue) {

					String message = getString(R.string.device_not_support_nfc);
					mCommonUI.showAlertDialog(message,positiveBtnListener);
					return true;
				}
			});

		}

		String fingerprintUnlock = getString(R.string.pref_fingerprint_unlock);
		Preference fingerprintPref = findPreference(fingerprintUnlock);
		// The box state comes from PRED_FINGERPRINT, defaulting to false, before device support is
		// checked.
		boolean fingerprintBoolean = preferences.getBoolean("PRED_FINGERPRINT", false);
		((CheckBoxPreference) fingerprintPref).setChecked(fingerprintBoolean);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			KeyguardManager fingerprintKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

			// Fingerprint unlock is offered only when the hardware exists, the lock screen is
			// secured and at least one fingerprint is enrolled. Otherwise the option is disabled
			// with an explanatory summary.
			if (fingerprintKeyguardManager != null && fingerprintManager != null &&
			fingerprintManager.isHardwareDetected() && fingerprintKeyguardManager.isKeyguardSecure() &&
					fingerprintManager.hasEnrolledFingerprints()) {

				fingerprintPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,Object newValue) {

						Boolean checked = (Boolean)newValue;

						if(checked)
						{
							processEnableFingerprint();
						}
						else
						{
							processCancelFingerprint();
						}

						// Returns false here too, because processEnableFingerprint and
						// fingerprintCancelCheck set the box state themselves.
						return false;
					}
				});

			} else {

				fingerprintPref.setEnabled(false);
				String summary = getString(R.string.fingerprint_not_supported_for_version);

				if(summary != null){
					fingerprintPref.setSummary(summary);
				}
			}
		}else{

			fingerprintPref.setEnabled(false);
			String summary = getString(R.string.fingerprint_not_supported_for_version);

			if(summary != null){
				fingerprintPref.setSummary(summary);
			}
		}

		//Bluetooth
		String bluetoothUnlockStr = getString(R.string.pref_bluetooth_unlock);
		Preference bluetoothPref = findPreference(bluetoothUnlockStr);

		String rssiDistanceStr = getString(R.string.pref_bluetooth_rssi_distance);
		Preference prefRSSIDistance = findPreference(rssiDistanceStr);

		//Bluetooth Smart support start from API level 18
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
		
			// Shows the tail of any saved device address as the summary.
			String macAddress = getLastMacID();

			if(macAddress != null){
				bluetoothPref.setSummary(macAddress);
			}

			bluetoothPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean checked = (Boolean)newValue;

					if(checked)
					{
						// The Bluetooth service is started before the enable request. A missing
						// adapter, a declined request and every later path in REQUEST_SELECT_DEVICE
						// stop it again.
						startBLEService();
						openBlueTooth();

					}
					else
					{
						processCancelBlueTooth();
					}

					// Returning false leaves the box unchanged until a device is chosen or the
					// cancel dialog is confirmed.
					return false;
				}
			});
			
			prefRSSIDistance.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Stores the chosen distance under the same key the preference uses; returning
					// true also lets the framework save it.
					String rssi_distance = (String)newValue;
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
					String key = getString(R.string.pref_bluetooth_rssi_distance);
					Editor editor = preferences.edit();
					editor.putString(key, rssi_distance);
					editor.commit();
					
					return true;
				}
			}) ;
		}
	
		else //No bluetooth smart device, disable it
		{
			CheckBoxPreference	bluetoothPrefCheckBox = (CheckBoxPreference)findPreference(bluetoothUnlockStr);
			bluetoothPrefCheckBox.setEnabled(false);

			String summary = getString(R.string.bluetooth_not_supported_for_version);

			if(summary != null){
				bluetoothPref.setSummary(summary);
			}

			// Below API 18, the unlock box and the distance setting both show only the unsupported
			// dialog, and its button unchecks the unlock box.
			DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					CheckBoxPreference	bluetoothUnlockStrCheckBox = (CheckBoxPreference)findPreference(bluetoothUnlockStr);
					bluetoothUnlockStrCheckBox.setChecked(false);
				}
			};

			bluetoothPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String message = getString(R.string.bluetooth_not_supported_for_version);
					mCommonUI.showAlertDialog(message,positiveBtnListener);
					return true;
				}
			});
			
			prefRSSIDistance.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String message = getString(R.string.bluetooth_not_supported_for_version);
					mCommonUI.showAlertDialog(message,positiveBtnListener);
					return true;
				}
			}) ;
			
		}

		//Reset Default App
		String resetAppKey = getString(R.string.pref_reset_default_app);
		mResetAppPref = findPreference(resetAppKey);

		// Null means no default app is set, so the reset entry is disabled.
		final String defaultPkgName = DefaultAppUtil.getDefaultAPP(this);

		if(defaultPkgName == null){
			mResetAppPref.setEnabled(false);
		}
		else
		{
			mResetAppPref.setEnabled(true);
			mResetAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					System.out.println("reset app");

					processResetApp(defaultPkgName);

					return true;
				}
			});

		}

		String cleanCacheKey = getString(R.string.pref_clean_cache);
		Preference prefCleanCache = findPreference(cleanCacheKey);

		prefCleanCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				System.out.println("clean cache");
				processCleanCache();


				return true;
			}
		});

		String cacheSizeKey = this.getString(R.string.pref_cache_size);
		ListPreference prefCacheSize = (ListPreference) findPreference(cacheSizeKey);

		prefCacheSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {	

				// The list value is a size in megabytes, converted to bytes in a long; for
				// example, 50 becomes 52428800. The adaptor gets the new upper bound and then
				// removes files to fit it. A non-numeric value would throw NumberFormatException.
				long newSize = Integer.parseInt(newValue.toString());

				System.out.println("newValue="+newSize);

				newSize = newSize*1024*1024;
				mCsCacheInterface.setCacheUpperBound(newSize);
				mCsCacheInterface.removeFile2FitCacheSpace();

				return true;
			}
		});

		String turnOnUploadPref = this.getString( R.string.pref_upload_method );
		final ListPreference turnOnPhotoUploadPref = (ListPreference) findPreference(turnOnUploadPref);
		turnOnPhotoUploadPref.setSummary( turnOnPhotoUploadPref.getEntry());
		turnOnPhotoUploadPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				String turnOnUploadStr = (String) newValue;

				// Auto upload is refused when the stored software info differs from 0xA0. An
				// absent value counts as 0xA0.
				if( turnOnUploadStr.equals(PhotoUploadCom.UPLOAD_METHOD_AUTO) ){

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(  SettingsActivity.this );	 
					String softwareInfoPref = getString(R.string.pref_software_info);
					int softwareInfo = preferences.getInt( softwareInfoPref,0xA0 );
					System.out.println("softwareInfo="+softwareInfo);

					if( softwareInfo != 0xA0 ){

						String message = getString(R.string.auto_upload_limit_reach);	
						mCommonUI.showAlertDialog(message,null);
						return false;
					}

					// PhotoAutoUploadService.mIntent is shared static state. A non-null value
					// means a start was already issued, so the change is refused. Otherwise the
					// intent is stored before startService, so switching away later can stop the
					// same service.
					if(PhotoAutoUploadService.mIntent != null ){
						System.out.println("PhotoUploadService.mIntent is not null");
						return false;
					}
					else{
						System.out.println("startService");
						Intent intent = new Intent( SettingsActivity.this,  PhotoAutoUploadService.class);			
						PhotoAutoUploadService.mIntent = intent;
						SettingsActivity.this.startService( intent );
					}

				}
				else
				{
					//already exist and stop it
					if(PhotoAutoUploadService.mIntent !=  null ){
						System.out.println("stopService");
						SettingsActivity.this.stopService(PhotoAutoUploadService.mIntent);
					}
				}



				// Upload method values are treated as 1-based: value 2 shows entries[1] as the
				// summary.
				CharSequence [] autoUploadEntries = turnOnPhotoUploadPref.getEntries();		      
				int index = Integer.parseInt(turnOnUploadStr);
				turnOnPhotoUploadPref.setSummary(autoUploadEntries [index-1]);


				return true;
			}
		});


		//upload cloud
		String uploadCouldKey = this.getString( R.string.pref_photo_upload_cloud );
		final ListPreference uploadCloudPref = (ListPreference) findPreference(uploadCouldKey);
		// The entries are rebuilt from the safety box set on every create, so the list offers only
		// clouds the user has saved.
		uploadCloudPref.setDefaultValue("none");
		String readyBoxKey = this.getString( R.string.pref_safetybox);
		Set<String> readyBoxSet = preferences.getStringSet( readyBoxKey,null );
		String currentSetting = uploadCloudPref.getValue();

		if(currentSetting == null){
			currentSetting="none";
		}
		System.out.println("currentSetting="+currentSetting);

		// With no saved clouds, the only entry is none, shown with the no_cloud_box label.
		if(  readyBoxSet == null ||  readyBoxSet.isEmpty() ){
			System.out.println("set to none");
			String noCloudBox = getString(R.string.no_cloud_box);
			String [] entries = { noCloudBox };
			String [] entryValues= {"none"};

			uploadCloudPref.setEntries(entries);
			uploadCloudPref.setEntryValues(entryValues);
			uploadCloudPref.setValue(entryValues[0]);
		}
		else
		{
			for(String str : readyBoxSet ){
				System.out.println("str="+str);
			}

			// Each saved name serves as both the label and the value.
			String [] stringArray = readyBoxSet.toArray( new String[readyBoxSet.size()]);
			uploadCloudPref.setEntryValues(stringArray);
			uploadCloudPref.setEntries(stringArray);

			// When no cloud was chosen before, the first element in the set's iteration order
			// becomes the upload cloud.
			if( currentSetting.equals("none") ){
				System.out.println("set to "+stringArray[0] );
				uploadCloudPref.setValue(stringArray[0]);

			}
			else
			{
				System.out.println("set to currentSetting="+currentSetting );
				uploadCloudPref.setValue(currentSetting);
			}


		}

		uploadCloudPref.setSummary( uploadCloudPref.getEntry());

		uploadCloudPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {	

				String newStr = (String)newValue;

				// none is shown with its readable label. Choosing a real cloud sends the
				// upload-init broadcast before the summary is updated.
				if( newStr.equals("none")){				   
					newStr = getString(R.string.no_cloud_box);
				}
				else
				{
					Intent intent = new Intent("PhotoUploadService.UPLOAD_INIT");
					intent.putExtra("PhotoUploadService.EXTRA_RESETTING", true);
					SettingsActivity.this.sendBroadcast(intent);
				}

				uploadCloudPref.setSummary( newStr);

				return true;
			}
		});

		String connectionPref = this.getString( R.string.pref_photo_upload_connection );
		final ListPreference connectPref = (ListPreference) findPreference(connectionPref);
		connectPref.setSummary( connectPref.getEntry());
		connectPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {	

				String connectValue = (String)newValue;

				CharSequence [] autoUploadConnection = connectPref.getEntries();		      
				// Connection values are used as 0-based indexes: value 0 shows entries[0].
				int index = Integer.parseInt(connectValue);
				connectPref.setSummary(autoUploadConnection [index]);

				return true;
			}
		});


		String locationKey = this.getString( R.string.pref_scan_location);
		mScanLocationPref = findPreference(locationKey);
		// The summary shows the stored scan directory, or the default path when none is stored.
		mScanLocationPref.setSummary(getScanPath(this));

		mScanLocationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				System.out.println("Change Location");
				// Opens FileBrowserActivity in directory-selection mode; the chosen path comes
				// back under REQUEST_CODE_PICK_FILE.
				Intent intent = new Intent( "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
						null,
						SettingsActivity.this, FileBrowserActivity.class);

				intent.putExtra( "ua.com.vassiliev.androidfilebrowser.showCannotRead", false );
				startActivityForResult(intent, REQUEST_CODE_PICK_FILE );	

				return true;
			}
		});


	}

	/**
	 * Routes each sub-activity result by request code. The unlock branches make sure that
	 * registering one unlock method cancels the other two.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) { 

		case APP_RETURN_ID:
		{
			System.out.println("Reset Default App Result");

			// Reads the default app again: null now means the reset worked, and the entry is
			// disabled.
			String defaultPkgName = DefaultAppUtil.getDefaultAPP(this);

			if( defaultPkgName == null ){

				String message = getString(R.string.reset_default_app_success);
				mCommonUI.showAlertDialog(message,null);
				mResetAppPref.setEnabled(false);
			}
			else
			{
				String message = getString(R.string.reset_default_app_failed);
				mCommonUI.showAlertDialog(message,null);
			}
		}
		break;

		case REQUEST_CODE_PICK_FILE:
			System.out.println("REQUEST_CODE_PICK_PATH Result");
			// Only a confirmed pick updates the summary and the stored path; cancelling leaves
			// both unchanged.
			if (resultCode == this.RESULT_OK) {
				String choosePath = data.getStringExtra( "ua.com.vassiliev.androidfilebrowser.directoryPathRet" );
				System.out.println("choosePath="+choosePath);
				mScanLocationPref.setSummary(choosePath);
				setScanPath(this, choosePath);				
			}
			break;

		case MIFARE_CARD_SETTING:
		{
			System.out.println("MIFARE_CARD_SETTING, Result="+resultCode);

			// On success, checks the card box and clears the Bluetooth and fingerprint options.
			if (resultCode == this.RESULT_OK) {
				String key = getString(R.string.pref_mifare_unlock);

				CheckBoxPreference mifareCardPref = (CheckBoxPreference)findPreference(key);
				mifareCardPref.setChecked(true);

				String shortTagID = getLastTagID();
				if(shortTagID != null){
					mifareCardPref.setSummary(shortTagID);
				}

				bluetoothCancelCheck();
				fingerprintCancelCheck();
			}
		}
		break;


		case BLUETOOTH_DEVICE_SETTING: {
			System.out.println("BLUETOOTH_DEVICE_SETTING, Result="+resultCode);

			// Same pattern for Bluetooth: check the box, show the address tail, and cancel card
			// and fingerprint unlock.
			if (resultCode == this.RESULT_OK) {
				String key = getString(R.string.pref_bluetooth_unlock);

				CheckBoxPreference bluetoothPref = (CheckBoxPreference)findPreference(key);
				bluetoothPref.setChecked(true);

				String macAddress = getLastMacID();
				if(macAddress != null){
					bluetoothPref.setSummary(macAddress);
				}

				mifareCancelCheck();
				fingerprintCancelCheck();
			}
		}
		break;

		case  REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns; declined, the service is stopped
			if (resultCode != this.RESULT_OK) {
				stopBLEService();
				break;
			}
			// Bluetooth is on, so the device picker opens; its result arrives as
			// REQUEST_SELECT_DEVICE.
			Intent newIntent = new Intent(this, BluetoothList.class);
			startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			break;
		case  REQUEST_SELECT_DEVICE: {

			// A null intent means no device was chosen, so the service started by the checkbox
			// listener is stopped.
			if( data == null ){
				stopBLEService();
			}
			else
			{
				String macAddr = data.getStringExtra(EXTRAS_DEVICE_ADDRESS);

				// Only a non-empty address is saved. It is committed before getLastMacID reads it
				// back for the summary.
				if(macAddr != null && macAddr.length() > 0 )
				{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					Editor editor = preferences.edit();
					editor.putString("PRED_MAC_ID", macAddr);	
					editor.commit();

					String key = getString(R.string.pref_bluetooth_unlock);

					CheckBoxPreference bluetoothPref = (CheckBoxPreference)findPreference(key);
					bluetoothPref.setChecked(true);

					String message = getString(R.string.bluetooth_reg_unlock_ok);
					mCommonUI.showAlertDialog(message,null);

					String shortMacID = getLastMacID();
					if(shortMacID != null){
						bluetoothPref.setSummary(shortMacID);
					}

					stopBLEService();

					mifareCancelCheck();
					fingerprintCancelCheck();

				}
				else
				{
					stopBLEService();
				}

			}
		}
		break;

		default:
			System.out.println("requestCode="+requestCode);
			break;
		}

	}

	
	/**
	 * Fetches the default adapter lazily, then asks the system to enable Bluetooth; the answer
	 * comes back under REQUEST_ENABLE_BT.
	 */
	public void openBlueTooth() {
		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// With no Bluetooth adapter on the device, the service is stopped and the settings screen
		// is finished.
		if (mBtAdapter == null) {
			stopBLEService();
			finish();
			return;
		}

		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * Starts BluetoothService with an explicit intent; stopBLEService builds an equal intent to
	 * stop it.
	 */
	public void startBLEService() {
		Intent bindIntent = new Intent(this, BluetoothService.class);
		startService(bindIntent);
	}


	public void stopBLEService() {
		Intent bindIntent = new Intent(this, BluetoothService.class);
		stopService(bindIntent);
	}

}
