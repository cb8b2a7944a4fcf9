/*
 * Shows the installed app version, the serial number stored in the default shared preferences, and
 * a verification status line on an about screen. It also makes the privacy-policy text view's
 * links clickable.
 */
package com.miterio.guardkeyapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    /**
     * 使actionbar的返回键功能生效
     * */
    @Override
    public Intent getSupportParentActivityIntent() {
        // Calls finish() and returns null instead of a parent intent, so the action bar's up arrow
        // just closes this screen.
        System.out.println("getSupportParentActivityIntent");
        finish();
        return null;
    }

    /**
     * 主要功能為初始化各項數值
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        //設定能顯示左上的回上一頁圖示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView versionTv = (TextView) findViewById(R.id.versionTV);
        TextView privacyPolicyUrl = (TextView) findViewById(R.id.tvPrivacyPolicy);
        privacyPolicyUrl.setMovementMethod(LinkMovementMethod.getInstance());
        //顯示版本號碼
        try
        {
            // If the package lookup throws NameNotFoundException, the stack trace is printed and
            // the version view keeps its layout text.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;
            versionTv.setText(versionName);
        }catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        //顯示序號
        TextView serialNumberTv = (TextView) findViewById(R.id.serialNumberTV);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String serialNumberPref = getResources().getString(R.string.pref_serial_number);
        // Null when no serial number has been saved, which leaves the text view empty.
        String serialNumberStr = sharedPref.getString(serialNumberPref,null);
        serialNumberTv.setText(serialNumberStr);

        //顯示驗證狀態
        String softwareInfoKey = getString(R.string.pref_software_info);
        // A missing value defaults to 240, so the status text is replaced only when exactly 160
        // was stored; any other value leaves the layout's text.
        int softwareInfoInt = sharedPref.getInt(softwareInfoKey, 240);
        if(softwareInfoInt == 160)
        {
            TextView authStatusTv = (TextView)findViewById(R.id.authStatusTV);
            String authStr = getString(R.string.auth_normal);
            authStatusTv.setText(authStr);
        }

    }


}
