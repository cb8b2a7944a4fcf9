/*
 * Asks the user for a PIN, or for a fingerprint when that is enabled, and reports the outcome to
 * the calling activity. The typed PIN is compared with the stored one after unwrapping it through
 * DataPackage. On a match, or on a successful fingerprint read, the pref_pin_verified preference
 * is set to true and return2Caller finishes with RET_VERIFY_PIN true. Cancel finishes with false,
 * while a wrong PIN leaves the screen open with the field cleared. The fingerprint prompt starts
 * in onCreate, and its CancellationSignal is shared with the dialog's cancel button and onDestroy.
 */
package com.miterio.guardkeyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miterio.utils.CommonUI;

public class VerifyPinActivity extends Activity {
    public final static String RET_MODE_KEY = "RET_MODE_KEY";
    public final static String RET_VERIFY_PIN = "RET_VERIFY_PIN";
    /**
     * Set when the fingerprint prompt is shown and cleared only by its cancel button, so the error
     * callback that cancelling causes shows no error alert.
     */
    private boolean mFingerprinting = false;
    private CommonUI mCommonUI;

    // Fingerprint
    private KeyguardManager mKeyguardManager;
    private FingerprintManager mFingerprintManager;
    /**
     * Created just before authenticate() and used to stop listening from the cancel button and
     * from onDestroy; stays null when fingerprint is not in use.
     */
    private android.os.CancellationSignal mCancellationSignal;

    /**
     * Stops any pending fingerprint listening so the sensor is not left active after this screen
     * is gone, and drops the signal.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
                mCancellationSignal = null;
            }
        }
    }

    /**
     * Returns false when no PIN has been stored (missing or empty preference) or when unwrapping
     * throws any exception. Otherwise it returns true only if the unwrapped PIN equals the typed
     * text exactly, including case and whitespace.
     */
    private boolean verifyPin() {
        EditText editText = (EditText)findViewById(R.id.etInput);
        String inputPin = editText.getText().toString();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String pinKey = getResources().getString(R.string.pref_pin_set);
        String pinSet  = sharedPref.getString(pinKey, "");
        if (pinSet == null || pinSet.equals("")) {
            return false;
        }
        try {
            DataPackage dataPackage = new DataPackage();
            String unwrapPin = dataPackage.unwrapByAID(pinSet);
            return unwrapPin.equals(inputPin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The result code is RESULT_CANCELED whether or not verification passed, so the outcome
     * travels only in the RET_VERIFY_PIN boolean extra.
     */
    private void return2Caller(boolean result) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(RET_VERIFY_PIN, result);

        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);

        setResult(Activity.RESULT_CANCELED, mIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pin);

        mCommonUI = new CommonUI(VerifyPinActivity.this);
        System.out.println("VerifyPinActivity");

        EditText editText = (EditText)findViewById(R.id.etInput);
        // Picks the text colour by API level: white from Honeycomb on, black before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setTextColor(getResources().getColor(R.color.White));
        } else {
            editText.setTextColor(getResources().getColor(R.color.Black));
        }

        // Any editor action, such as pressing Done on the soft keyboard, hides the keyboard and
        // runs the same check as the OK button; returning true consumes the action.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // hide virtual keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()){ //if keyboard is already hidden than it does noting
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                startVerifyPin();

                return true;
            }
        });

        Button buttonOK = (Button)findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVerifyPin();
            }
        });

        Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports false without touching pref_pin_verified.
                return2Caller(false);
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //使用指紋辨識功能 (android version 23 (M) or introduction)
        boolean enable;
        // Fingerprint is offered only when the PRED_FINGERPRINT preference is on and the device
        // runs M or later, has the hardware, has a secure lock screen and has at least one
        // enrolled finger; otherwise only the PIN field is used.
        enable = sharedPreferences.getBoolean("PRED_FINGERPRINT", false);
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                mFingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

                if (mKeyguardManager != null &&
                        mFingerprintManager != null &&
                        mFingerprintManager.isHardwareDetected() &&
                        mKeyguardManager.isKeyguardSecure() &&
                        mFingerprintManager.hasEnrolledFingerprints()) {


                    mFingerprinting = true;
                    //Custom alert dialog
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPinActivity.this);
                    alertDialog.setTitle(getString(R.string.fingerprint_title));
                    alertDialog.setMessage(getString(R.string.fingerprint_unlock));
                    // Not cancelable, so the prompt can be left only through its cancel button or
                    // an authentication callback.
                    alertDialog.setCancelable(false);
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                // Clearing the flag before cancelling means the cancellation,
                                // which the framework reports through onAuthenticationError,
                                // closes the prompt without an error alert.
                                mFingerprinting = false;
                                mCancellationSignal.cancel();
                            }
                        }
                    });
                    final AlertDialog fingerprintAlert = alertDialog.show();

                    //Fingerprint
                    mCancellationSignal = new CancellationSignal();
                    FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // Errors that arrive while the activity is finishing are ignored.
                            // Otherwise the message is shown only if the user did not cancel, and
                            // the prompt is closed either way.
                            if (!isFinishing()) {
                                if (mFingerprinting) {
                                    mCommonUI.showAlertDialog(getString(R.string.fingerprint_title), errString.toString(), null);
                                }
                                if(fingerprintAlert != null) {
                                    fingerprintAlert.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // A non-matching finger only shows an alert; the prompt stays up and
                            // listening continues, so the user can try again.
                            mCommonUI.showAlertDialog(getString(R.string.fingerprint_title), "驗證失敗，請重試", null);
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            // Marks the PIN as verified exactly as a correct PIN would, then
                            // closes the prompt and returns true.
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VerifyPinActivity.this);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            String pinVerifiedKey = getString(R.string.pref_pin_verified);
                            editor.putBoolean(pinVerifiedKey, true);

                            editor.commit();

                            fingerprintAlert.dismiss();
                            return2Caller(true);
                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        }
                    };
                    // No CryptoObject is passed, so success only shows that an enrolled finger
                    // matched; no key is unlocked by it.
                    mFingerprintManager.authenticate(null, mCancellationSignal, 0, authenticationCallback, null);

                }
            }
        }
    }

    /**
     * On success, commit() stores pref_pin_verified synchronously before the activity finishes. On
     * failure an alert is shown and the field is emptied, leaving the screen open for another try.
     */
    public void startVerifyPin() {
        if (verifyPin() == true) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            String pinVerifiedKey = getString(R.string.pref_pin_verified);
            editor.putBoolean(pinVerifiedKey, true);
            editor.commit();

            return2Caller(true);
        } else {
            String msg = getResources().getString(R.string.verify_pin_failed);
            new CommonUI(VerifyPinActivity.this).showAlertDialog(msg, null);
            // clear text
            EditText editText = (EditText)findViewById(R.id.etInput);
            editText.setText("");
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the about menu; its description item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.about, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.description:
                System.out.println("description");
                // Opens AboutActivity on top, with this screen kept in place underneath.
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
