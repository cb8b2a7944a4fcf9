/*
 * onCreate makes or restores mSharedRandomStr, the hex binding code, and shows it. importKey
 * parses the pasted JSON, opens its masterKey record with that code through KeyManager, and checks
 * checkSum. It then writes the licence fields to the default preferences and moves on to
 * StartActivity. The code has to be loaded before importKey runs, since it is the only key to the
 * record.
 */
package com.miterio.guardkeyapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miterio.utils.CommonUI;
import com.miterio.utils.HexUtils;
import com.miterio.utils.Utilities;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Binds the phone to a key. The binding code is made the first time this screen opens and kept
 * wrapped in pref_shared_random; the user takes it to the desktop side and pastes back the
 * activation text made for it. Only a valid activation for this code, whose checksum matches its
 * licence fields, stores the binding.
 */
public class ImportKeyActivity extends Activity {
    private CommonUI mCommonUI;
    private String mSharedRandomStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_key);
        mCommonUI = new CommonUI(ImportKeyActivity.this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String sharedRandomPref = getString(R.string.pref_shared_random);
        String sharedRandomWrapped = sharedPref.getString(sharedRandomPref, null);
        DataPackage dataPackage = new DataPackage();
        try {
            if (sharedRandomWrapped == null) {
                // first time shown: make the binding code, keep it, and show the tutorial
                byte[] random = new byte[16];
                // 16 random bytes give the hex binding code the user copies.
                new SecureRandom().nextBytes(random);
                mSharedRandomStr = HexUtils.encode(random);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Stored wrapped with the program key. KeyManager.getMasterKey(Context) unwraps
                // this same preference, so the two must use the same wrapping.
                editor.putString(sharedRandomPref, dataPackage.wrapByProgramKey(mSharedRandomStr));
                // commit writes synchronously, so the code is saved before the tutorial starts.
                editor.commit();

                Intent intent = new Intent(this, FirstUseActivity.class);
                startActivity(intent);
            } else {
                mSharedRandomStr = dataPackage.unwrapByProgramKey(sharedRandomWrapped);
            }
        } catch (Exception e) {
            // On failure mSharedRandomStr stays null, and the screen goes on without a binding
            // code.
            e.printStackTrace();
        }

        TextView codeTV = (TextView)findViewById(R.id.bindingCodeTV);
        codeTV.setText(mSharedRandomStr);

        Button buttonOK = (Button)findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importKey();
            }
        });
    }

    private void importKey() {
        EditText editText = (EditText)findViewById(R.id.etActivation);
        // Trimmed so that whitespace around pasted text does not defeat the empty check or the
        // JSON parse.
        String activation = editText.getText().toString().trim();
        if (activation.length() == 0) {
            mCommonUI.showAlertDialog(getString(R.string.import_empty_activation), null);
            return;
        }

        try {
            // A missing field or a field of the wrong type throws JSONException. The catch below
            // turns it into the wrong-activation alert.
            JSONObject json = new JSONObject(activation);
            String serialNumber = json.getString("serialNumber");
            String versionClass = json.getString("versionClass");
            int softwareInfo = json.getInt("softwareInfo");
            String masterKeyBase64 = json.getString("masterKey");

            KeyManager kManager = new KeyManager();
            byte[] encMasterKeyData = Base64.decode(masterKeyBase64, Base64.DEFAULT);
            // Tested on the Base64 text before decoding. A leading '$' makes the code's UTF-8
            // bytes the key material; otherwise the code is hex-decoded. An empty field throws
            // here and is handled like any other bad activation.
            boolean isNewCode = (masterKeyBase64.charAt(0) == '$');
            byte[] masterKey = kManager.getMasterKey(encMasterKeyData, mSharedRandomStr, isNewCode);
            if (masterKey == null) {
                throw new Exception("master key does not open with this binding code");
            }
            // the licence fields are taken only with the checksum the desktop side made over them
            byte[] checkSum = kManager.getCheckSum(masterKey,
                    (serialNumber + versionClass + softwareInfo).getBytes("UTF-8"));
            if (!HexUtils.encode(checkSum).equals(json.getString("checkSum"))) {
                throw new Exception("the activation's checksum differs");
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The record is kept as the original Base64 text, so getMasterKey(Context) can test
            // the same '$' and open it again later.
            editor.putString(getString(R.string.pref_master_key), masterKeyBase64);
            editor.putString(getString(R.string.pref_serial_number), serialNumber);
            editor.putString(getString(R.string.pref_version_class), versionClass);
            editor.putInt(getString(R.string.pref_software_info), softwareInfo);
            // getVersion returns the two version bytes of the record just opened, so this has to
            // come after getMasterKey.
            editor.putString(getString(R.string.pref_version),
                    Base64.encodeToString(kManager.getVersion(), Base64.NO_WRAP));
            editor.putString(getString(R.string.pref_meta_data),
                    Base64.encodeToString(Utilities.genMetaDataKey(serialNumber), Base64.NO_WRAP));
            // Nothing is stored unless every check above passes, and all the values go in one
            // commit.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            mCommonUI.showAlertDialog(getString(R.string.import_wrong_activation), null);
            return;
        }

        // Reached only after a successful commit; finish removes the import screen from the back
        // stack.
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }
}
