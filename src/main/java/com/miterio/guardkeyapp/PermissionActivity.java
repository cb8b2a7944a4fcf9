/*
 * Asks the user for one runtime permission chosen by the Q_PERMISSION extra and reports the
 * outcome as the activity result. onCreate maps CAMERA_PERMISSIONS_REQUEST to the camera
 * permission and ACCOUNT_PERMISSIONS_REQUEST to GET_ACCOUNTS. Any other value, including the
 * PERMISSIONS_REQUEST default, requests nothing. Both requests go out under request code
 * PERMISSIONS_REQUEST, and onRequestPermissionsResult finishes with RESULT_OK only when the
 * permission was granted. The static selfPermissionGranted lets other code check a permission
 * without launching this activity.
 */
package com.miterio.guardkeyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.miterio.utils.CommonUI;

public class PermissionActivity extends Activity {

    public static final int CAMERA_PERMISSIONS_REQUEST = 1;
    public static final int ACCOUNT_PERMISSIONS_REQUEST = 2;
    public static final int PERMISSIONS_REQUEST = 700;
    /**
     * Extra key whose int value picks which permission onCreate requests.
     */
    public static String Q_PERMISSION = "Q_PERMISSION";
    public static String REQUEST = "REQUEST";
    private CommonUI mCommonUI;
    private boolean request = false;
    private boolean start = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        mCommonUI = new CommonUI(this);

        Intent intent = getIntent();
        int qPermission = intent.getIntExtra(Q_PERMISSION,PERMISSIONS_REQUEST);
        if(qPermission == CAMERA_PERMISSIONS_REQUEST){
            getPermission(Manifest.permission.CAMERA);
        }
        else if(qPermission == ACCOUNT_PERMISSIONS_REQUEST)
        {
            getPermission(Manifest.permission.GET_ACCOUNTS);
        }

    }

    /**
     * Returns true on devices below Android M. From M on, it asks Context#checkSelfPermission when
     * the app targets M or later, and PermissionChecker otherwise.
     */
    public static boolean selfPermissionGranted(Context context, String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    /**
     * Both branches end in a request with code PERMISSIONS_REQUEST, so the result callback handles
     * camera and account requests alike.
     */
    public void getPermission(String permission) {
        String msg = "";

        if (permission.equals(Manifest.permission.CAMERA)) {
            msg = getString(R.string.privacy_camera);
        }
        else if(permission.equals(Manifest.permission.GET_ACCOUNTS)){
            msg = getString(R.string.privacy_account);
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this
                , permission)) {

            showExplanation("", msg, permission, PERMISSIONS_REQUEST);
        } else {
            requestPermission(permission, PERMISSIONS_REQUEST);
        }

    }

    /**
     * Goes straight to the system request using the given request code.
     */
    private void showExplanation(String title,
                                 String message,
                                 String permission,
                                 int permissionRequestCode) {

        // No explanation needed, we can request the permission.
        requestPermission(permission, permissionRequestCode);
    }

    /**
     * A one-element array means grantResults[0] in the callback belongs to this permission.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        request = false;

        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    finish();
                }

            default:
                break;
        }

    }
}
