/*
 * Collects a NAS address, port, protocol, account and password, validates them, and signs in
 * through SynologyManager on a background AsyncTask. The button handler checks the input, builds a
 * manager from the fields and starts LoginTask. The task returns an integer outcome plus strMsg,
 * and onPostExecute turns that into an alert or, on success, saves the connection details under
 * the NAS name and opens CSBrowserActivity. mType holds the spinner position and is read when the
 * button builds the manager.
 */
package com.miterio.nas.synology;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.miterio.cs.CSBrowserActivity;
import com.miterio.guardkeyapp.R;
import com.miterio.utils.CommonUI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SynologyLoginActivity extends Activity {

    SynologyManager mSynology;

    ProgressDialog loginProgressDialog;

    CommonUI mCommonUI;

    Button btnOK;
    Spinner spinner;
    EditText etIP,etPort, etAccount, etPassword;

    private String mIP;
    private String mAccount;
    private String mPassword;
    private String mNasName;
    private String mPort;
    private int mType;
    private int mID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synology_login);

        mCommonUI = new CommonUI(this);

        Intent intent = getIntent();
        // mID and mNasName come from the launching Intent and are passed on unchanged to
        // CSBrowserActivity after login; the NAS name is also the key the details are saved under.
        // A missing CS_ID_STR gives 0.
        mID = intent.getIntExtra("CS_ID_STR", 0);
        mNasName = intent.getStringExtra("NAS_NAME");

        etIP = (EditText) findViewById(R.id.etIP);
        etPort = (EditText) findViewById(R.id.etPort);
        etAccount = (EditText) findViewById(R.id.etAccount);
        etPassword = (EditText) findViewById(R.id.etPassword);

        btnOK = (Button) findViewById(R.id.buttonOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] strArr = etIP.getText().toString().split("\\.");

                if(strArr.length == 4) {
                    for(int i = 0; i < strArr.length; i++) {
                        String str = strArr[i];

                        if (str.length() <= 0 || str.length() >= 4 || !isNumeric(str)) {
                            mCommonUI.showAlertDialog(getString(R.string.input_ip_error), null);

                            return;
                        }
                    }

                    // The remaining checks stop at the first empty field and show one alert for
                    // it.
                    if(etIP.getText().length() <= 0 || etPort.getText().length() <= 0) {
                        mCommonUI.showAlertDialog(getString(R.string.not_input_ip), null);

                        return;
                    }

                    if(etAccount.getText().length() <= 0) {
                        mCommonUI.showAlertDialog(getString(R.string.not_input_account), null);

                        return;
                    }

                    if(etPassword.getText().length() <= 0) {
                        mCommonUI.showAlertDialog(getString(R.string.not_input_password), null);

                        return;
                    }

                    // The values are copied into fields here because LoginTask and onPostExecute
                    // read them later, after the user may have edited the form.
                    mIP = etIP.getText().toString();
                    mPort = etPort.getText().toString();
                    mAccount = etAccount.getText().toString();
                    mPassword = etPassword.getText().toString();

                    mSynology = new SynologyManager(mIP, mPort, mAccount, mPassword, mType);

                    SynologyLoginActivity.LoginTask loginTask = new SynologyLoginActivity.LoginTask();
                    loginTask.execute();
                } else {
                    mCommonUI.showAlertDialog(getString(R.string.input_ip_error), null);
                }
            }
        });

        String protocols[] = {"http", "https"};
        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> httpList = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, protocols);

        spinner.setAdapter(httpList);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is http and 1 is https, matching the protocols array. mType keeps the
                // raw position; a position equal to SynologyManager.TYPE_HTTP sets port 5000 and
                // any other sets 5001, overwriting a port the user typed.
                Log.d("DEBUG", "變" + position);

                mType = position;

                if(mType == SynologyManager.TYPE_HTTP){
                    etPort.setText("5000");
                }else{
                    etPort.setText("5001");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    DialogInterface.OnClickListener clickOK = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * The pattern "[0-9]*" also matches an empty string, so callers rely on their own length check
     * to reject empty parts.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);

        return isNum.matches();
    }

    /**
     * Result codes: 1 means no usable answer (activity finishing, a null response, a response
     * starting with SynologyManager.ERROR, or any exception such as a JSON parse failure). 2 means
     * the server replied with success false, and 0 means logged in. strMsg carries the detail for
     * each case: the error text, the server's error code, or the session id.
     */
    class LoginTask extends AsyncTask<Void, Void, Integer> {

        String strMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(!isFinishing()) {
                loginProgressDialog = mCommonUI.showProgressDialog(null, getString(R.string.loging_in));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(isFinishing()){
                return 1;
            }

            try {
                String jsonString = mSynology.login();

                int result = 1;

                if(jsonString == null) {
                    strMsg = "";
                    return result;
                }

                if(jsonString.startsWith(SynologyManager.ERROR)) {
                    strMsg = jsonString;
                    return result;
                }

                JSONObject jsonObj = new JSONObject(jsonString);
                Boolean bSuccess = jsonObj.getBoolean("success");

                // On failure the server's error.code string, for example "400", is stored for
                // onPostExecute to translate.
                if(!bSuccess) {
                    JSONObject error = jsonObj.getJSONObject("error");
                    String code = error.getString("code");

                    strMsg = code;

                    return 2;
                }

                JSONObject data = jsonObj.getJSONObject("data");

                strMsg = data.getString("sid");

                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);

            if(isFinishing()){
                return;
            }

            // This runs only while the activity is still alive, and the progress dialog is
            // dismissed before any alert is shown.
            mCommonUI.stopProgressDialog(loginProgressDialog);

            if(res == 1) {
                Log.d("debug", "失敗");
                mCommonUI.showAlertDialog(getString(R.string.login_error_ip), null);
            } else if(res == 2) {

                // Known codes become readable text; any other code, such as "405", is shown as the
                // raw string.
                switch (strMsg) {
                    case "400":
                        strMsg = SynologyErrorMsg.ERROR_400;
                        break;
                    case "401":
                        strMsg = SynologyErrorMsg.ERROR_401;
                        break;
                    case "402":
                        strMsg = SynologyErrorMsg.ERROR_402;
                        break;
                    case "403":
                        strMsg = SynologyErrorMsg.ERROR_403;
                        break;
                    case "404":
                        strMsg = SynologyErrorMsg.ERROR_404;
                        break;
                }

                mCommonUI.showAlertDialog(strMsg, null);
            } else {
                JSONObject synologyObject = null;
                JSONObject nasObject = null;
                // On success, the stored JSON of all saved NAS logins is loaded, or a new object
                // is started when none exists. This NAS's details are then put under mNasName,
                // replacing any earlier entry with that name.
                String jsonString = SynologyManager.getData(SynologyLoginActivity.this);

                try {
                    nasObject = SynologyManager.createLoginJson(mIP, mPort, mAccount, mPassword, mType);

                    if(jsonString == null) {
                        synologyObject = new JSONObject();
                    } else {
                        synologyObject = new JSONObject(jsonString);
                    }

                    synologyObject.put(mNasName, nasObject);
                } catch (JSONException e) {
                    e.printStackTrace();

                    // If the JSON cannot be built, an alert is shown and the activity closes
                    // without saving or opening the browser.
                    mCommonUI.showAlertDialog(strMsg, null);
                    finish();

                    return;
                }

                if(synologyObject == null) {
                    mCommonUI.showAlertDialog(strMsg, null);
                    finish();

                    return;
                }

                String data = synologyObject.toString();
                // The whole object is written back, so the other NAS entries loaded above are
                // kept.
                SynologyManager.saveData(SynologyLoginActivity.this, data);

                Intent intent = new Intent(SynologyLoginActivity.this, CSBrowserActivity.class);
                intent.putExtra("CS_ID_STR", mID);
                intent.putExtra("NAS_NAME", mNasName);

                startActivity(intent);
                // finish removes the login screen, so going back from the browser does not return
                // here.
                finish();
            }
        }
    }
}
