/*
 * Reads an NFC tag's ID and either stores it as the registered card or checks it against the
 * stored one, depending on the mode passed in the launching intent. onCreate reads the mode and
 * builds a PendingIntent that relaunches this same activity single-top. With that PendingIntent,
 * foreground dispatch in onResume delivers later scans to onNewIntent on this instance.
 * onNewIntent and onResume both call handleIntent, which turns the tag ID bytes into mTagID.
 * Android resumes the activity after onNewIntent, so onResume then acts on a nonzero mTagID
 * according to mMode, using the default shared preferences. onPause turns foreground dispatch off
 * again.
 */
package com.miterio.guardkeyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.miterio.utils.CommonUI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NfcActivity extends Activity {

    /**
     * Intent extra key for the mode; onCreate falls back to MODE_VERIFY when it is absent.
     */
    public static final String MODE = "MODE";

    public static final int MODE_VERIFY=0;
    public static final int MODE_REG=1;
    // Verify the card and hand the result back to the caller
    public static final int MODE_VERIFY_CALL=2;

    public static final String TAG = "NfcDemo";
    public static final String MIME_TEXT_PLAIN = "text/plain";

    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;

    private CommonUI mCommonUI;

    /**
     * Zero means no tag ID has been parsed yet, and onResume skips all tag handling while it stays
     * zero.
     */
    private int mTagID = 0;
    private int mMode = MODE_VERIFY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        mCommonUI = new CommonUI(this);

        Intent intent = getIntent();
        mMode=intent.getIntExtra(MODE,MODE_VERIFY);

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Check whether device support NFC
        if (mAdapter == null) {
            String msg = getString(R.string.device_not_support_nfc);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag reach onNewIntent on the running
            // instance instead of stacking a new activity.
            mPendingIntent = PendingIntent.getActivity(this, 0,
                       new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    protected void onResume() {
        System.out.println("onResume");
        super.onResume();
        // With NFC off, only the settings prompt is shown here; otherwise the scan prompt is shown
        // and the current intent is parsed.
        if (!mAdapter.isEnabled()) {
            showWirelessSettingsDialog();
        }
        else {

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            String msg,cancel;
            // Registration offers a plain Cancel button; the verify modes label the same button as
            // switching to PIN unlock. Both listeners just finish.
            if (mMode== MODE_REG) {
                msg = getString(R.string.reg_mifare_unlock);
                cancel=getString(android.R.string.cancel);
            }
            else {
                msg = getString(R.string.use_mifare_unlock);
                cancel=getString(R.string.switch_2_pin_unlock);
            }
            mCommonUI.showAlertDialog(null, msg, cancel, cancelListener, null, null);
            // getIntent returns either the launching intent or the one stored by setIntent in
            // onNewIntent, so a fresh scan is parsed here too.
            handleIntent(getIntent());
        }

        if (mTagID != 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String mifareUnlockStr=getString(R.string.pref_mifare_unlock);
            boolean enable = sharedPref.getBoolean(mifareUnlockStr, false);
            // Previously registered tag ID, or 0 when no card was ever registered.
            int targetTagID = sharedPref.getInt("PREF_TAG_ID", 0);

            String pinVerifiedKey=getString(R.string.pref_pin_verified);

            System.out.println("Got mTagID=" + mTagID);
            switch (mMode) {
                case MODE_REG:
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Registration overwrites any earlier card. commit writes synchronously, so
                    // the ID is stored before the confirmation dialog appears.
                    editor.putInt("PREF_TAG_ID", mTagID);
                    editor.commit();

                    DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caller sees RESULT_OK only after the user confirms the dialog.
                            setResult(RESULT_OK);
                            finish();
                        }
                    };

                    String msg = getString(R.string.reg_mifare_unlock_ok);
                    mCommonUI.showAlertDialog(msg, positiveBtnListener);
                    break;

                case MODE_VERIFY:
                // Verification is ignored unless card unlock is enabled in preferences; the
                // activity then closes without setting a result.
                if (!enable) {
                    System.out.println("NFC card unlock is not enable");
                    finish();
                    return;
                }

                // A match sets both the PIN-verified and app-enter flags before opening
                // CloudStorageActivity. This lets later screens treat the card as equivalent to a
                // PIN.
                if (mTagID == targetTagID) {
                    System.out.println("Go to Main Page");
                    editor=sharedPref.edit();
                    editor.putBoolean(pinVerifiedKey, true);
                    String guardAppEnterKey=getString(R.string.pref_guardapp_enter);
                    editor.putBoolean(guardAppEnterKey, true);
                    editor.commit();

                    Intent intent = new Intent(this, CloudStorageActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };

                    msg = getString(R.string.card_is_not_correct);
                    mCommonUI.showAlertDialog(msg, listener);
                }
                break;

                // Unlike MODE_VERIFY, this mode does not check the enable preference and hands
                // RESULT_OK back to the caller instead of starting a screen. On a mismatch, the
                // dialog has no listener, so the activity stays open for another scan.
                case MODE_VERIFY_CALL:
                    if (mTagID == targetTagID) {
                        editor=sharedPref.edit();
                        editor.putBoolean(pinVerifiedKey, true);
                        editor.commit();
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                    else {
                        msg = getString(R.string.card_is_not_correct);
                        mCommonUI.showAlertDialog(msg, null);
                    }
                    break;

                default:
                    System.out.println("Unsupport, mMode="+mMode);
                    break;
            }

        }

        if (mAdapter != null) {
            if (!mAdapter.isEnabled()) {
                showWirelessSettingsDialog();
            }
            // Passing null filters and tech lists makes the foreground activity receive every tag
            // as ACTION_TAG_DISCOVERED, the only action handleIntent accepts.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        System.out.println("onPause");
        super.onPause();
        if (mAdapter != null) {
            // Foreground dispatch must be disabled before the activity leaves the foreground, so
            // it is paired with the enable call in onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        /*
         * This method gets called, when a new Intent gets associated with the
         * current activity instance. Instead of creating a new activity,
         * onNewIntent will be called.
         *
         * In our case this method gets called, when the user attaches a Tag to
         * the device.
         */
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        System.out.println("action="+action);

        // Tags that carry NDEF messages are only logged and leave mTagID unchanged; only tags
        // without NDEF data yield an ID.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    System.out.println("msgs="+msgs[i]);
                }
            }
            else {
                System.out.println("Unknown tag type");
                byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                // Only the first four ID bytes are used, with byte 0 as least significant. For
                // example, ID 04 A1 B2 C3 … gives 0xC3B2A104, which is negative as an int. An ID
                // shorter than four bytes makes getInt throw BufferUnderflowException.
                ByteBuffer buffer = ByteBuffer.wrap(id);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                mTagID = buffer.getInt();
                System.out.println("tagID="+mTagID);
            }
        }
        else {
            System.out.println("unsupport action="+action);
        }
    }

    /**
     * OK opens system settings and leaves this activity in place, so onResume runs again on
     * return; Cancel closes the activity.
     */
    private void showWirelessSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.nfc_disabled);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.create().show();
    }
}
