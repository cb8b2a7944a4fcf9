/*
 * Shows a splash screen that, on Android M and later, takes the user through location and then
 * storage permission before moving on; below M it moves on directly. Each missing permission is
 * preceded by an explanation dialog whose button triggers the system request. The result callback
 * re-runs the same step, so a denied permission brings its dialog back. Once both are granted,
 * start schedules the switch to StartActivity and empties the decryption cache directory. The
 * start and request flags keep navigation from being scheduled twice and stop a second request
 * from opening while one is pending.
 */
package com.miterio.guardkeyapp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.miterio.utils.CommonUI;

import java.io.File;

public class SplashActivity extends Activity {
    /**
     * Set once start has scheduled navigation; later calls to start do nothing.
     */
    private boolean start = false;
    /**
     * True while an explanation dialog or permission request is outstanding; both permission steps
     * return early until onRequestPermissionsResult clears it.
     */
    private boolean request = false;
    private boolean check = false;
    private final int SPLASH_DISPLAY_LENGHT = 1000;
    private CommonUI mCommonUI;

    private static final int STORAGE_PERMISSIONS_REQUEST = 3;
    private static final int LOCATION_PERMISSIONS_REQUEST = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mCommonUI = new CommonUI(this);

        if (!check) {
            check = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getLocationPermission();
            } else
            {
                start();
            }
        }
    }


    public void start() {
        if (!start) {
            start = true;
            // Navigation waits SPLASH_DISPLAY_LENGHT milliseconds (1000) and then finishes the
            // splash, so Back from StartActivity does not return here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(SplashActivity.this, StartActivity.class);
                    SplashActivity.this.startActivity(mainIntent);
                    SplashActivity.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT);

            // clear all temp files
            File tempDir = new File(Definitions.DECRYPTION_APP_CACHE_DIR);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // listFiles returns null if the path is not a readable directory, hence the check;
            // only the directory's direct entries are deleted.
            File[] tempFiles = tempDir.listFiles();
            if (tempFiles != null) {
                for (File tempFile : tempFiles) {
                    System.out.println("delete temp file=" + tempFile.getName());
                    tempFile.delete();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed so the user cannot leave during the permission flow or the delay.
        System.out.println("Do nothing");
    }

    public void getLocationPermission() {
        if (!request) {
            // Location is checked first; only once it is granted does the flow go on to the
            // storage step.
            if (PermissionActivity.selfPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                getStorePermission();
            } else {
                request = true;
                mCommonUI.showAlertDialog(getString(R.string.privacy_location), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
                    }
                });
            }
        }
    }

    public void getStorePermission() {
        if (!request) {
            if (PermissionActivity.selfPermissionGranted(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                start();
            } else {
                request = true;
                mCommonUI.showAlertDialog(getString(R.string.privacy_storage), new DialogInterface.OnClickListener() {
                     @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                         ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
                     }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clearing the flag before re-entering the step lets it check the permission again and
        // either advance or show its dialog again.
        request = false;
        switch(requestCode) {
            case STORAGE_PERMISSIONS_REQUEST:
                getStorePermission();
                break;
            case LOCATION_PERMISSIONS_REQUEST:
                getLocationPermission();
                break;
        }
    }
}
