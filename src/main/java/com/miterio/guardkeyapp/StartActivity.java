/*
 * Routes each launch to the right screen. On every resume, start reads flags from the default
 * shared preferences. A pending end-app flag closes the activity; an unverified session is sent to
 * card, Bluetooth or PIN verification according to the stored PIN state and unlock settings. After
 * that, a stored master key leads to CloudStorageActivity and its absence leads to
 * ImportKeyActivity. Verification runs as activities for result: onActivityResult records failures
 * in forcePinVerify or finishes on a failed PIN, and the next onResume calls start again to
 * continue. PhotoUploadService is started in onCreate and stopped in onDestroy, so it runs for
 * this activity's lifetime.
 */
package com.miterio.guardkeyapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class StartActivity extends Activity {
    private static final String TAG = "BlueToothTest";
    private static final int ID_REQUEST_VERIFY_PIN = 0;
    private static final int ID_REQUEST_VERIFY_MIFARE = 1;
    private static final int ID_REQUEST_VERIFY_BLUETOOTH = 2;
    private Intent serviceIntent;
    private PhotoUploadCom mPhotoUploadCom;
    /**
     * Set when card or Bluetooth verification fails, after which start goes straight to PIN
     * verification. Nothing in this class clears it, so it lasts for this instance.
     */
    private boolean forcePinVerify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("StartActivity onCreate");
        mPhotoUploadCom = new PhotoUploadCom(this);
        serviceIntent = new Intent(this, PhotoUploadService.class);
        startService(serviceIntent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Running start on every resume, not only in onCreate, is what continues the flow after a
        // verification activity returns.
        start();
    }

    public void start() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String masterKeyPref = this.getString(R.string.pref_master_key);

        String pinVerifiedKey = this.getString(R.string.pref_pin_verified);
        boolean pinVerified = sharedPref.getBoolean(pinVerifiedKey, false);

        String endAppKey = this.getString(R.string.pref_bluetooth_end_app);
        boolean endApp = sharedPref.getBoolean(endAppKey, false);

        // The end-app flag is one-shot: it is reset to false before finishing, so the next launch
        // proceeds normally.
        if (endApp) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean(endAppKey, false);
            edit.commit();
            finish();
        } else {
            if (!pinVerified) {
                String pinCheckState = SettingsActivity.getPinState(this);
                // A state of "PIN_STATE_CHECK_NO" means no check is needed and falls through to
                // the routing below. A null state with a stored master key closes the app; a null
                // state without one also falls through.
                if (pinCheckState != null) {
                    if (!pinCheckState.equals("PIN_STATE_CHECK_NO")) {
                        String key = this.getString(R.string.pref_mifare_unlock);
                        boolean mifareEnable = sharedPref.getBoolean(key, false);

                        key = this.getString(R.string.pref_bluetooth_unlock);
                        boolean bluetoothEnable = sharedPref.getBoolean(key, false);

                        // Priority is card, then Bluetooth, then PIN. For example, with both card
                        // and Bluetooth unlock enabled, the card screen opens first. If it fails,
                        // forcePinVerify makes the next pass open VerifyPinActivity instead of
                        // Bluetooth.
                        if (mifareEnable && !forcePinVerify) {
                            System.out.println("Go to Mifare verify");
                            Intent intent = new Intent(this, NfcActivity.class);
                            intent.putExtra("MODE", NfcActivity.MODE_VERIFY_CALL);
                            startActivityForResult(intent, ID_REQUEST_VERIFY_MIFARE);
                            // Returning here leaves the rest of start for the next resume, after
                            // the verification result has been handled.
                            return;
                        } else if (bluetoothEnable && !forcePinVerify) {
                            System.out.println("Go to Bluetooth Verify");
                            Intent intent = new Intent(this, BluetoothActivity.class);
                            intent.putExtra("MODE", BluetoothActivity.MODE_VERIFY);
                            startActivityForResult(intent, ID_REQUEST_VERIFY_BLUETOOTH);
                            return;
                        } else {
                            System.out.println("Go to verify pin");
                            Intent intent = new Intent(this, VerifyPinActivity.class);
                            startActivityForResult(intent, ID_REQUEST_VERIFY_PIN);
                            return;
                        }

                    }
                } else {
                    System.out.println("pinCheckState != null");
                    if (sharedPref.contains(masterKeyPref)) {
                        System.out.println("pinCheckState shoud not null, finish APP");
                        finish();
                        return;
                    }
                }
            } else {
                // Reached only when the PIN is already verified; it records that the guarded part
                // of the app was entered.
                String guardAppEnterKey = this.getString(R.string.pref_guardapp_enter);
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putBoolean(guardAppEnterKey, true);
                edit.commit();

            }

            String masterKeyBase64 = sharedPref.getString(masterKeyPref, null);
            if (masterKeyBase64 != null) {
                Intent intent;
                boolean isTurnOnUpload;
                isTurnOnUpload = mPhotoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO);
                if (isTurnOnUpload) {
                    // The static mIntent serves as a started marker, so repeated resumes do not
                    // start the auto-upload service again.
                    if (PhotoAutoUploadService.mIntent == null) {
                        Intent intentService = new Intent(this, PhotoAutoUploadService.class);
                        PhotoAutoUploadService.mIntent = intentService;
                        startService(intentService);
                    }
                } else {
                    System.out.println("isTurnOnUpload is false");
                }

                // The init broadcast is sent whether or not auto upload is on.
                Intent initIntent = new Intent("PhotoUploadService.UPLOAD_INIT");
                sendBroadcast(initIntent);

                intent = new Intent(this, CloudStorageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            } else {
                String pinStateKey = this.getString(R.string.pref_pin_status);
                // first time APP start
                if (!sharedPref.contains(masterKeyPref) && !sharedPref.contains(pinStateKey)) {
                    System.out.println("First time APP start");
                    SettingsActivity.setPinState(this, "PIN_STATE_CHECK_NO");
                }
                Intent intent = new Intent(this, ImportKeyActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        System.out.printf("onActivityResult, requestCode=%d, resultCode=%d\n", requestCode, resultCode);
        switch (requestCode) {
            case ID_REQUEST_VERIFY_BLUETOOTH:
                if (resultCode == RESULT_OK) {
                    System.out.println("Verify Bluetooth ok");
                } else {
                    System.out.println("Verify Bluetooth failed");
                    // Failure only sets the flag; the activity stays open and the next resume
                    // retries with PIN verification.
                    forcePinVerify = true;
                }
                break;
            case ID_REQUEST_VERIFY_MIFARE:
                if (resultCode == RESULT_OK) {
                    System.out.println("Verify mifare ok");
                } else {
                    System.out.println("Verify mifare failed");
                    forcePinVerify = true;
                }
                break;
            case ID_REQUEST_VERIFY_PIN:
                // A null result intent closes the app. An intent without extras is ignored, and
                // RET_VERIFY_PIN false also closes the app.
                if (intent == null) {
                    System.out.println("intent == null");
                    finish();
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    System.out.println("bundle == null");
                } else {
                    boolean result = bundle.getBoolean("RET_VERIFY_PIN");
                    if (!result) {
                        System.out.println("result==false finish");
                        finish();
                    }
                }
                break;
            default:
                System.out.println("unsupport requestCode=" + requestCode);

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("StartActivity onDestroy");
        stopService(serviceIntent);
    }


}
