/*
 * Shows the user's saved cloud storage entries and sends a tap to the right place. API-enabled
 * storage opens the in-app browser, after the account permission for Google Drive. Synology opens
 * its browser or its login, and the rest open a tutorial, an app or a web page. onResume checks
 * that the keys exist, re-reads the saved order and refreshes the list and the upload menu item.
 * The options menu leads to the other screens. onDestroy clears the PIN flags unless the user
 * moved to the OTP screen.
 */
package com.miterio.guardkeyapp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.miterio.cs.CSBrowserActivity;
import com.miterio.csMgmt.CloudStorageEnum;
import com.miterio.csMgmt.CloudStorageItem;
import com.miterio.csMgmt.CloudStorageMgmt;
import com.miterio.csMgmt.OrderPreference;
import com.miterio.nas.synology.SynologyLoginActivity;
import com.miterio.nas.synology.SynologyManager;
import com.miterio.utils.CommonUI;
import com.miterio.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen after unlocking: the user's cloud storage entries in their saved order. Tapping an
 * entry opens its browser, its login, its tutorial or its own app or web page.
 */
public class CloudStorageActivity extends AppCompatActivity {

    /**
     * List rows map to this list by position; it is replaced on every resume.
     */
    private ArrayList<CloudStorageItem> mCsOrder;
    private CommonUI mCommonUI;
    private PhotoUploadCom mPhotoUploadCom;
    /**
     * Null until the options menu is built, so onResume updates the item only when it exists.
     */
    private MenuItem mItemUpload;
    /**
     * Read by onDestroy to decide whether the PIN flags are cleared; set to false only when
     * switching to the OTP screen.
     */
    private boolean mClearPin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage);
        mCommonUI = new CommonUI(this);
        mPhotoUploadCom = new PhotoUploadCom(this);

        Button mgmtButton = (Button) findViewById(R.id.mgmtButton);
        mgmtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CloudStorageActivity.this, CloudStorageMgmt.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a stored shared random or master key (the key was reset) control goes back to
        // StartActivity, as in GuardKeyActivity.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getString(getString(R.string.pref_shared_random), null) == null
                || sharedPref.getString(getString(R.string.pref_master_key), null) == null) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }
        // The list is re-read on every resume, so changes made in CloudStorageMgmt show at once.
        // With no saved order an empty one is saved, since CloudStorageMgmt only manages a saved
        // order.
        OrderPreference orderPref = new OrderPreference(this);
        mCsOrder = orderPref.readCloudStorageOrder();
        if (mCsOrder == null) {
            mCsOrder = new ArrayList<CloudStorageItem>();
            orderPref.saveCloudStorageOrder(mCsOrder);
        }
        updateListView();

        if (mItemUpload != null) {
            // The manual upload item is hidden while uploads run automatically.
            if (mPhotoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)) {
                mItemUpload.setVisible(false);
            } else {
                mItemUpload.setVisible(true);
            }
        }
    }

    /**
     * One row per entry, named as CloudStorageMgmt names it: the custom name for OTHER, the NAS
     * name for NAS-type entries and the title otherwise.
     */
    private void updateListView() {
        ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
        for (CloudStorageItem csItem : mCsOrder) {
            HashMap<String, Object> item = new HashMap<>();
            CloudStorageEnum csEnum = csItem.getCsEnum();
            item.put(CloudStorageMgmt.ICON_KEY, csEnum.getIconResID());
            if (csEnum.equals(CloudStorageEnum.OTHER)) {
                item.put(CloudStorageMgmt.TEXT_KEY, csItem.getCustomName());
            } else if (csEnum.getType() == CloudStorageMgmt.TYPE_NAS) {
                // For NAS entries the package-name field holds the NAS name, as CloudStorageItem
                // keeps it.
                item.put(CloudStorageMgmt.TEXT_KEY, csItem.getValuePackageName());
            } else {
                item.put(CloudStorageMgmt.TEXT_KEY, getString(csEnum.getTitle()));
            }
            arrayList.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, arrayList, R.layout.mylistview2,
                new String[]{CloudStorageMgmt.ICON_KEY, CloudStorageMgmt.TEXT_KEY},
                new int[]{R.id.imageView, R.id.textView1});
        ListView list = (ListView) findViewById(R.id.listView1);
        list.setAdapter(adapter);
        // The listener reads mCsOrder at click time, so it always indexes the list from the latest
        // resume.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCloudStorage(mCsOrder.get(position));
            }
        });
    }

    private void openCSBrowser(int csID) {
        Intent intent = new Intent(this, CSBrowserActivity.class);
        intent.putExtra(CSBrowserActivity.CS_ID_STR, csID);
        startActivity(intent);
    }

    private void openCloudStorage(CloudStorageItem csItem) {
        CloudStorageEnum csEnum = csItem.getCsEnum();
        Intent intent;
        // API-enabled storage is browsed inside the app, identified by its title resource id.
        if (csEnum.isApiEnable()) {
            // Google Drive picks its account, so GET_ACCOUNTS is asked for first where it is
            // missing; onActivityResult opens the browser once it is granted.
            if (csEnum.equals(CloudStorageEnum.GOOGLE_DRIVE)
                    && !PermissionActivity.selfPermissionGranted(this, Manifest.permission.GET_ACCOUNTS)) {
                intent = new Intent(this, PermissionActivity.class);
                intent.putExtra(PermissionActivity.Q_PERMISSION, PermissionActivity.ACCOUNT_PERMISSIONS_REQUEST);
                startActivityForResult(intent, PermissionActivity.ACCOUNT_PERMISSIONS_REQUEST);
            } else {
                openCSBrowser(csEnum.getTitle());
            }
        } else if (csEnum.equals(CloudStorageEnum.SYNOLOGY)) {
            String nasName = csItem.getValuePackageName();
            // With a saved login the browser opens directly, otherwise the login screen; both get
            // the storage id and the NAS name.
            if (SynologyManager.has(this, nasName)) {
                intent = new Intent(this, CSBrowserActivity.class);
            } else {
                intent = new Intent(this, SynologyLoginActivity.class);
            }
            intent.putExtra(CSBrowserActivity.CS_ID_STR, csEnum.getTitle());
            intent.putExtra(CSBrowserActivity.NAS_NAME, nasName);
            startActivity(intent);
        } else {
            // customUrl stays null for every entry but OTHER, so those entries use the enum's own
            // URL.
            String customUrl = null;
            if (csEnum.equals(CloudStorageEnum.OTHER)) {
                customUrl = csItem.getCustomUrl();
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String displayTeachingKey = getString(R.string.pref_diplay_teaching);
            // The tutorial shows until the user turns this preference off; it defaults to on.
            if (sharedPref.getBoolean(displayTeachingKey, true)) {
                intent = new Intent(this, TeachingActivity.class);
                intent.putExtra(TeachingActivity.COULD_ID_KEY, csEnum);
                if (csEnum.equals(CloudStorageEnum.OTHER)) {
                    intent.putExtra(TeachingActivity.COULD_NAME_KEY, csItem.getCustomName());
                    intent.putExtra(TeachingActivity.COULD_URL_KEY, customUrl);
                }
                startActivity(intent);
            } else {
                startCloudStorage(csEnum, customUrl);
            }
        }
    }

    /**
     * What TeachingActivity's start button does: the web page where there is no package name (the
     * custom URL before the enum's), else the app, offering Google Play where it is not installed.
     */
    private void startCloudStorage(CloudStorageEnum csEnum, String customUrl) {
        final String packageName = csEnum.getPackageName();
        if (packageName == null) {
            // A custom URL takes precedence; for example OTHER with a custom URL opens that URL,
            // while a storage with neither a package name nor any URL does nothing.
            String url = (customUrl == null) ? csEnum.getUrl() : customUrl;
            if (url == null)
                return;
            Utilities.startNativeBrowser(this, url);
        } else if (!Utilities.startCloudStorageAPP(this, packageName)) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utilities.startGooglePlay(CloudStorageActivity.this, packageName);
                }
            };
            String title = getResources().getString(R.string.message);
            String msg = getResources().getString(R.string.download_cs_app);
            mCommonUI.showAlertDialog(title, msg, positiveListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.printf("onActivityResult, requestCode=%d, resultCode=%d\n", requestCode, resultCode);
        // Only a granted account permission continues to Google Drive; a refusal leaves the user
        // on this screen.
        if (requestCode == PermissionActivity.ACCOUNT_PERMISSIONS_REQUEST && resultCode == Activity.RESULT_OK) {
            openCSBrowser(CloudStorageEnum.GOOGLE_DRIVE.getTitle());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guard_key, menu);

        MenuItem moreItem = menu.findItem(R.id.a_More);
        // Relies on the upload entry being the first item in the More submenu.
        mItemUpload = moreItem.getSubMenu().getItem(0);
        if (mPhotoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)) {
            mItemUpload.setVisible(false);
        } else {
            mItemUpload.setVisible(true);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String versionClassKey = getString(R.string.pref_version_class);
        // The camera item is made visible only for version class "01".
        String versionClassValue = sharedPref.getString(versionClassKey, "00");
        MenuItem cameraItem = menu.findItem(R.id.camera);
        // Any value other than "01" leaves the camera item as the menu resource defines it.
        if (versionClassValue != null) {
            if (versionClassValue.equals("01"))
                cameraItem.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnBool = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.description:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.camera:
                intent = new Intent(this, CameraActivity.class);
                startActivity(intent);
                break;
            case R.id.cloud_storage:
                // Already on this screen, so the item is consumed with no action.
                break;
            case R.id.unlock_guard_key:
                // Opens the OTP screen last used: 0 is GuardKeyActivity, 1 is GuardKeyActivityCR.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                if (sharedPref.getInt("PREF_OTP_MODE", 0) == 1) {
                    intent = new Intent(this, GuardKeyActivityCR.class);
                } else {
                    intent = new Intent(this, GuardKeyActivity.class);
                }
                startActivity(intent);
                // Set before finish so onDestroy keeps the PIN flags while moving to the OTP screen.
                mClearPin = false;
                finish();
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
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                // Items not handled above fall back to the superclass's handling.
                returnBool = super.onOptionsItemSelected(item);
                break;
        }
        return returnBool;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any other exit removes the PIN-verified and app-enter flags.
        if (mClearPin) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            String pinVerifiedKey = getResources().getString(R.string.pref_pin_verified);
            String guardAppEnterKey = getResources().getString(R.string.pref_guardapp_enter);
            // The keys are removed rather than set, so readers afterwards see their default
            // values.
            editor.remove(pinVerifiedKey);
            editor.remove(guardAppEnterKey);
            // commit stores the removal before onDestroy returns.
            editor.commit();
        }
    }
}
