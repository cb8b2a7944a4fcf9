/*
 * Lets the user browse one safety-box folder on a cloud or NAS backend and open its encrypted
 * files, using a CloudStorageInterface adaptor chosen from the launching intent and a local
 * CSCacheInterface cache. onCreate picks the adaptor and starts authorization, and onResume (after
 * any onActivityResult) finishes it. InitCheckAsyncTask then lists the backend root and looks for
 * the folder whose name ends with the serial suffix, and move2Dir runs ListDirAsyncTask, which
 * feeds updateListView. On the first listing, updateListView may pause to let
 * OpenMetaDataAsyncTask verify a metadata file before drawing rows. Tapping a file runs
 * OpenFileAsyncTask, which either opens the cached copy in DecryptActivity or hands off to
 * StartDownloadFileAsyncTask; the tasks share the activity's fields, chiefly mPathBean,
 * mArrayList, mDecNameFlag, mIsThreadDowning and the progress dialogs.
 */
package com.miterio.cs;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miterio.cs.adaptor.CSCacheAdaptor;
import com.miterio.cs.adaptor.DropBoxAdaptorV2;
import com.miterio.cs.adaptor.GoogleDriveAdaptor;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.adaptor.SkyDriveAdaptor;
import com.miterio.cs.interfaces.CSCacheInterface;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.DownloadProgressListener;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.guardkeyapp.DataPackage;
import com.miterio.guardkeyapp.DecryptActivity;
import com.miterio.guardkeyapp.PhotoAutoUploadService;
import com.miterio.guardkeyapp.PhotoUploadCom;
import com.miterio.guardkeyapp.R;
import com.miterio.guardkeyapp.XorNameEncryption;
import com.miterio.nas.adaptor.SynologyAdaptor;
import com.miterio.utils.CommonUI;
import com.miterio.utils.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The path history lives inside mCsInterface (pushPath/popPath/clearPath), while the current
 * folder is mPathBean; the inner AsyncTask classes are non-static and read or write these fields
 * from both worker and UI threads.
 */
public class CSBrowserActivity extends AppCompatActivity{
    /**
     * Intent extra whose int value is a string resource id: onCreate shows that string as the root
     * label and compares the id with R.string.dropBox, sky_drive and synology to pick the adaptor,
     * any other id choosing GoogleDriveAdaptor.
     */
    public static final String CS_ID_STR = "CS_ID_STR";
    /**
     * Read only when the backend id is R.string.synology; the name becomes both the root label and
     * the SynologyAdaptor constructor argument.
     */
    public final static String  NAS_NAME = "NAS_NAME";
    /**
     * Row map keys for the SimpleAdapter; they must match the "from" array built in updateListView
     * so icon and label bind to imageView and textView1.
     */
    public static final String TEXT_KEY = "TEXT_KEY";
    public static final String ICON_KEY = "ICON_KEY";
    /**
     * Sentinel placed in mDownResultStr by downloadFile on a cancel, so StartDownloadFileAsyncTask
     * can tell a user cancel (just redraw the list) from a real error message (show an alert).
     */
    private static final String USER_CANCEL_DOWNLOAD = "USER_CANCEL_DOWNLOAD";
    private CSCacheInterface mCsCacheInterface;
    private CloudStorageInterface mCsInterface;
    /**
     * Holds the status returned by startAuth, setAccount or logout, or set directly by
     * onActivityResult; onResume treats AUTHING and CHOOSE_USER as still waiting, 4 as "network
     * error dialog showing", and anything else as ready for endAuth.
     */
    private int mAuthStatus = -1;
    /**
     * Last result of ListDirAsyncTask, written on the worker thread; updateListView scans it for
     * marker files on the first listing, and a canceled download redraws from it.
     */
    private ArrayList<FileMeta> mArrayList;
    private TextView mPathTV;
    private String mRootName;
    /**
     * True only while a worker thread writes a download into the cache; the cancel button calls
     * cancelDownloadFile only while it is set, and onResume skips cache trimming and re-listing
     * while it is true.
     */
    private boolean mIsThreadDowning = false;
    private String mCachePath;
    /**
     * Result text of the last downloadFile call: "" on success, USER_CANCEL_DOWNLOAD on cancel,
     * otherwise a localized error string that is appended to the failure alert.
     */
    private String mDownResultStr = "";
    /**
     * Cleared when a folder click or a back navigation starts, set again when a listing or
     * download finishes; getSupportParentActivityIntent finishes only when it is true.
     */
    private boolean mCanActivityFinish = false;
    /**
     * Overwritten in onCreate from preferences with the same default; any value other than 160
     * turns on the size limit applied to file clicks.
     */
    private int mSoftwareInfo = 160;
    public boolean mDecNameFlag = false;
    /**
     * True until the first listing has been drawn; while true, updateListView scans for marker
     * files and may defer drawing to OpenMetaDataAsyncTask.
     */
    public boolean mFirstInFlag = true;
    /**
     * Each dialog field is checked for null before a new dialog is shown and reset to null after
     * stopping, so at most one instance of each is on screen; cmProDiag is shared by
     * OpenFileAsyncTask, StartDownloadFileAsyncTask and InitCheckAsyncTask.
     */
    private ProgressDialog mAuthProgressDialog = null;
    private ProgressDialog mListDirDialog = null;
    /**
     * Used only by OpenMetaDataAsyncTask for its "checking authorization" dialog.
     */
    private ProgressDialog cmDownloadDiag = null;
    private ProgressDialog cmProDiag = null;
    /**
     * True after onCreate and after logout, making the next successful onResume run
     * InitCheckAsyncTask instead of just re-listing mPathBean; cleared once the bound folder is
     * found.
     */
    private boolean mUpdataOnResume;
    /**
     * Base path from Utilities.getGuardKeyPath; the bound folder's path is this value with mSerial
     * appended, and replaceGuardKeyRoot strips both to build the header text.
     */
    private String mGuardKeyRootPath;
    private PathBean mPathBean;
    /**
     * "_" plus the last six characters of the stored serial number, e.g. "AB12345678" gives
     * "_345678"; it stays null until InitCheckAsyncTask succeeds, and replaceGuardKeyRoot needs it
     * for any path below the root.
     */
    private String mSerial;
    private CommonUI mCommonUI;
    private void setCanActivityFinish(boolean canFinish) {
        mCanActivityFinish = canFinish;
    }
    /**
     * Alert shown when metadata verification fails; pressing its button finishes the activity.
     */
    private void showMetaDataError() {
        mCommonUI.showAlertDialog(getString(R.string.no_permissions), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    /**
     * Records cloudName in the safety-box string set preference and, if no photo upload target has
     * ever been stored, makes this cloud the target.
     */
    private void addAuthStatus(String cloudName) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String safetyboxKey = getString(R.string.pref_safetybox);
        // The set from getStringSet may be the preference's own instance, which is then edited in
        // place below.
        Set<String> readyBoxSet = sharedPref.getStringSet(safetyboxKey, null);
        if (readyBoxSet!= null) {
            if (readyBoxSet.contains(cloudName) == false) {
                readyBoxSet.add(cloudName);
            }
        }else {
            readyBoxSet = new HashSet<String>();
            readyBoxSet.add(cloudName);
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        String uploadCloudKey = getString(R.string.pref_photo_upload_cloud);
        String uploadCloud = sharedPref.getString(uploadCloudKey, null);
        // Only a missing value is replaced; a stored choice, including the "none" written by
        // removeAuthStatus, is kept, so logging out and back in does not reselect this cloud as
        // the upload target.
        if(uploadCloud == null) {
            editor.putString(uploadCloudKey, cloudName);
        }
        // Writing null and committing before writing the set in a second commit makes the editor
        // see a change even when readyBoxSet is the same instance getStringSet returned and
        // already holds the new name; a single put of that instance might not be saved.
        editor.putStringSet(safetyboxKey, null);
        editor.commit();
        editor = sharedPref.edit();
        editor.putStringSet(safetyboxKey, readyBoxSet);
        editor.commit();
    }

    /**
     * Removes cloudName from the safety-box set and turns photo upload off ("none") when the set
     * is empty or when the removed cloud was the upload target.
     */
    private void removeAuthStatus(String cloudName) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String safetyboxKey = getString(R.string.pref_safetybox);
        String uploadCloudKey = getString(R.string.pref_photo_upload_cloud);
        Set<String> readyBoxSet = sharedPref.getStringSet(safetyboxKey, null);
        String uploadCloud = sharedPref.getString(uploadCloudKey, null);
        if(readyBoxSet == null || readyBoxSet.isEmpty()) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(uploadCloudKey, "none");
            editor.commit();
        }else {
            if (readyBoxSet.contains(cloudName)) {
                readyBoxSet.remove(cloudName);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Same null-then-set double commit as addAuthStatus, so the in-place removal is
                // written out.
                editor.putStringSet(safetyboxKey, null);
                editor.commit();
                editor = sharedPref.edit();
                editor.putStringSet(safetyboxKey, readyBoxSet);
                editor.commit();
            }
            if (uploadCloud.equals(cloudName)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(uploadCloudKey, "none");
                editor.commit();
            }
        }
    }
    /**
     * Resets browsing to the unverified root so the next onResume repeats the whole check: the
     * path stack is cleared, mPathBean returns to the base path with no id, and mUpdataOnResume is
     * set.
     */
    private void logout() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mUpdataOnResume = true;
        mCsInterface.clearPath();
        mPathBean = new PathBean(mGuardKeyRootPath, null);
        // The adaptor's logout result becomes mAuthStatus, which decides what the next onResume
        // does.
        mAuthStatus = mCsInterface.logout();
        removeAuthStatus(mCsInterface.getCloudName());
        // PhotoAutoUploadService.mIntent is a static field; the service is stopped only when it
        // holds an intent.
        if (PhotoAutoUploadService.mIntent != null) {
            System.out.println("stopService");
            stopService(PhotoAutoUploadService.mIntent);
        }
        // Removing the upload method preference turns the automatic upload setting back to its
        // default.
        String turnOnUploadPref = getString(R.string.pref_upload_method);
        SharedPreferences.Editor editor  = sharedPref.edit();
        editor.remove(turnOnUploadPref);
        editor.commit();
    }

    /**
     * Shared by the menu's logout confirmation and by the "no bound safety box" dialog's logout
     * button.
     */
    private DialogInterface.OnClickListener mLogoutListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            logout();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cs_api_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh reloads mPathBean without pushing it on the history stack; logout only asks for
     * confirmation and runs through mLogoutListener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh_id:
            System.out.println("refresh_id");
            move2Dir(mPathBean, false);
            break;
        case R.id.logout_id:
            System.out.println("logout_id");
            String title = getString(R.string.message);
            String msg = getString(R.string.logout_confirm);
            mCommonUI.showAlertDialog(title, msg, mLogoutListener, null);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the action bar Up button by returning null, so no parent activity is started; the
     * activity finishes only if mCanActivityFinish is true, otherwise the flag is set and a second
     * Up press finishes, e.g. while a listing is still loading.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        System.out.println("getSupportParentActivityIntent start");
        if(mCanActivityFinish == true) {
            System.out.println("getSupportParentActivityIntent finish");
            finish();
        }else {
            System.out.println("getSupportParentActivityIntent Cannot finish");
            setCanActivityFinish(true);
        }
        return null;
    }

    /**
     * Splits a MIME type such as "application/pdf" into group and subtype and picks an icon: known
     * office, pdf and archive subtypes under "application", or any audio, image, text or video
     * type; null, a value without exactly one "/", or an unlisted pair like "application/json"
     * keeps other_file.
     */
    private int getFileImageID(String mineType) {
        int id = R.drawable.other_file;
        if(mineType != null) {
            String [] strs = mineType.split("/");
            if(strs != null && strs.length == 2) {
                String group = strs[0];
                String subType = strs[1];
                if(group.equals("application")) {
                    if(subType.equals("msword")) {  //doc
                        id = R.drawable.doc;
                    }else if(subType.equals("vnd.openxmlformats-officedocument.wordprocessingml.document")) { //docx
                        id = R.drawable.doc;
                    }else if(subType.equals("vnd.ms-excel")) { //xls
                        id = R.drawable.xls;
                    }else if(subType.equals("vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {//xlsx
                        id = R.drawable.xls;
                    }else if(subType.equals("pdf")) {
                        id = R.drawable.pdf;
                    }else if(subType.equals("vnd.ms-powerpoint")) { 
                        id = R.drawable.ppt;
                    }else if(subType.equals("vnd.openxmlformats-officedocument.presentationml.presentation")) {//pptx
                        id = R.drawable.ppt;
                    }else if(subType.equals("zip")) {
                        id = R.drawable.zip;
                    }else if(subType.equals("rar")) {
                        id = R.drawable.zip;
                    }
                }else if(group.equals("audio")) {// audio/mpeg, audio/x-wav, audio/x-ogg
                    id = R.drawable.audio;
                }else if(group.equals("image")) {
                    id = R.drawable.image;
                }else if(group.equals("text")) {
                    id = R.drawable.txt;
                }else if(group.equals("video")) {
                    id = R.drawable.video;
                }
            }
        }
        return id;
    }
    /**
     * Builds one row map: folders always get the folder icon and their (possibly decrypted) name,
     * while files get a row only if Utilities.removeCrytSubName accepts the name, labeled with the
     * stripped name and an icon from its extension.
     */
    private void add2ArrayList(ArrayList<HashMap<String, Object>> listItem, FileMeta fileMeta) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String fileName = fileMeta.getFileName();
        if (mDecNameFlag == true) {
            XorNameEncryption xorName = new XorNameEncryption();
            fileName = xorName.decrypt(fileName);
            // A failed decrypt falls back to the raw name here, although updateListView already
            // drops entries whose decrypt returns null.
            if (fileName == null) fileName = fileMeta.getFileName();
        }
        if(fileMeta.isDir() == true) {
            map.put(ICON_KEY, R.drawable.folder);
            map.put(TEXT_KEY, fileName);
        }else { //Only files with the GKCFS extension are shown.
            String removeCryptFileName = Utilities.removeCrytSubName(fileName);
            if(removeCryptFileName == null) {
                System.out.println("Not type GKCFS");
                return;
            }else {
                String ext = Utilities.getFileExt(removeCryptFileName);
                // MimeTypeMap matches lowercase extensions, so "PDF" would otherwise map to null
                // and the generic icon.
                ext = ext.toLowerCase();
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                System.out.printf("ext=%s, mimeType=%s\n", ext, mimeType);
                map.put(ICON_KEY, getFileImageID(mimeType));
                map.put(TEXT_KEY, removeCryptFileName);
            }
        }
        listItem.add(map);
    }
    /**
     * Holds the listing while OpenMetaDataAsyncTask runs, so its onPostExecute can draw the list
     * that updateListView deferred.
     */
    ArrayList<FileMeta> mFileMetas;
    /**
     * Filters, sorts and displays fileMetas, and installs a click handler that opens folders or
     * files; on the first call it may instead start the metadata check and return without drawing.
     */
    private void updateListView(final ArrayList<FileMeta> fileMetas) {
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        ListView list;
        list = (ListView)findViewById(R.id.listView1);
        // The marker scan walks mArrayList, which is the same list object as fileMetas when called
        // from ListDirAsyncTask.
        if(mFirstInFlag == true) {
            // Returning here leaves mFirstInFlag true, so the scan runs again on the next listing.
            if(fileMetas == null) return; // listing failed: the box is checked at the next listing
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String versionClassKey = getString(R.string.pref_version_class);
            // A version class of "01" forces the metadata check even when no "@gkmetadata" file
            // exists; OpenMetaDataAsyncTask then receives null, returns 1, and the error dialog
            // closes the activity.
            String versionClassValue = sharedPref.getString(versionClassKey, "00");
            Utilities.getVersion(CSBrowserActivity.this);
            boolean verify_5_3 = false;
            if(versionClassValue != null && versionClassValue.equals("01")) verify_5_3 = true;
            boolean bEnc = false, bMeta = false; 
            FileMeta metaData = null;
            for(int i = 0;i < mArrayList.size();i++) {
                FileMeta fileMeta = mArrayList.get(i);
                if(fileMeta.isDir() == true) continue;
                String fileName = fileMeta.getFileName();
                // Finding "@encname" turns on name decryption before the metadata, if any, is
                // read; the metadata's encFileName value may later override it.
                if (fileName.equals("@encname")) {
                    if(bEnc == false) {
                        mDecNameFlag = true;
                        bEnc = true;
                    }
                }
                if (fileName.equals("@gkmetadata")) {
                    if(bMeta == false) {
                        metaData = fileMeta;
                        bMeta = true;
                    }
                }
                // Only the first match of each marker counts, and the loop stops once both are
                // found.
                if((bEnc & bMeta) == true) {
                    break;
                }
            }
            // Drawing is deferred: mFileMetas keeps the listing and OpenMetaDataAsyncTask calls
            // updateListView again after clearing mFirstInFlag, so this branch does not repeat.
            if (verify_5_3 == true || metaData != null) {
                mFileMetas = fileMetas;
                new OpenMetaDataAsyncTask().execute(metaData);
                return;
            }
        }
        // With no marker and no forced check, the first-listing scan is switched off for later
        // listings.
        mFirstInFlag = false;
        if (fileMetas != null) {
            // Filters fileMetas in place so its positions match the rows built by add2ArrayList,
            // which getView and the click handler rely on; after remove(i), i-- makes the loop
            // revisit the index, e.g. dropping entry 0 of [a, b] rechecks index 0, now b.
            for(int i = 0; i < fileMetas.size(); i++) {
                FileMeta fileMeta = fileMetas.get(i); 
                String fileName = fileMeta.getFileName();
                if (mDecNameFlag == true) {
                    XorNameEncryption xorName = new XorNameEncryption();
                    fileName = xorName.decrypt(fileName);
                }
                // Entries whose name fails to decrypt are dropped, folders included; files are
                // also dropped unless removeCrytSubName accepts the name, matching add2ArrayList's
                // own file filter.
                if (fileName == null) {
                    fileMetas.remove(i);
                    i--;
                }else if(fileMeta.isDir() == false) {// filter the files that are not crypt by program.
                    String removeCryptFileName = Utilities.removeCrytSubName(fileName);
                    if(removeCryptFileName == null){
                        System.out.println("Not GK file:" + fileName);
                        fileMetas.remove(i);
                        i--;
                    }
                }
            }
            // Sorting happens before the rows are built, so fileMetas and listItem share the same
            // order.
            Collections.sort(fileMetas, new FileMetaComparator());
            for(FileMeta fileMeta : fileMetas) {
                add2ArrayList(listItem, fileMeta);
            }
        }

        // With fileMetas null, listItem stays empty and an empty adapter replaces the old list.
        SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.file_list_item, new String[] {
                ICON_KEY, TEXT_KEY }, new int[] { R.id.imageView, R.id.textView1 }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Looks up the FileMeta by row position, which is valid only because fileMetas was
                // filtered and sorted exactly like listItem; rows already in the cache are drawn
                // cyan (0xFF00FFFF), others white.
                Boolean isInCache = mCsCacheInterface.isFileInCache(fileMetas.get(position));
                System.out.println("isInCache=" + isInCache);
                TextView textView = (TextView)view.findViewById(R.id.textView1);
                if (isInCache) {
                    textView.setTextColor(0xFF00FFFF);
                }else {
                    textView.setTextColor(0xFFFFFFFF);
                }
                return view;
            }
        };
        list.setAdapter(listItemAdapter);
        // Clearing mCanActivityFinish first means an Up press during the resulting task only
        // re-arms the flag instead of finishing.
        AdapterView.OnItemClickListener listViewItemClickListener = (new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                setCanActivityFinish(false);
                System.out.println("position="+position);
                FileMeta fileMeta = fileMetas.get(position);
                if(fileMeta.isDir() == true) {
                    String path = fileMeta.getPath();
                    String pid = fileMeta.getId();
                    // Backends that report no path for a folder get one built from the current
                    // path plus the raw, undecrypted name, while the folder id is still passed for
                    // id-based lookup.
                    if(path == null) {
                        String prePath = mPathBean.getPath();
                        path = prePath + "/" + fileMeta.getFileName();
                    }
                    // Passing true pushes the current folder so back navigation can return to it.
                    PathBean pathBean = new PathBean(path, pid);
                    move2Dir(pathBean, true);
                }else {
                    // the trial version cannot open files over 10 MB
                    if (mSoftwareInfo != 160 && fileMeta.getSize() > 10485760L) {
                        // Reached when mSoftwareInfo is not 160 and the size exceeds 10485760
                        // bytes (10 × 1024 × 1024); a file of exactly 10485760 bytes still opens.
                        System.out.println("Trial cannot open a file that is over 10 MB");
                        String sizeOverMsg = getString(R.string.size_limit_reach);
                        mCommonUI.showAlertDialog(sizeOverMsg, null);
                    }else {
                        // Folder listing and file opening both run as AsyncTasks; nothing here
                        // blocks the UI thread.
                        new OpenFileAsyncTask().execute(fileMeta);
                    }
                }
            }
        });
        list.setOnItemClickListener(listViewItemClickListener);
    }
    /**
     * Sets up views, the backend adaptor, the cache and authorization, but does not list anything;
     * listing starts from onResume once endAuth succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirstInFlag = true;
        System.out.println("onCreate");
        try {
            // The cache path ends in "/" and later joins add another "/", which the file system
            // treats as one separator.
            mCachePath = getCacheDir().getCanonicalPath() + "/";
            File dir = new File(mCachePath);
            if(dir.exists() == false) {
                dir.mkdir();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        mUpdataOnResume = true;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // The extra's int is used below both as a string resource id for the label and to choose
        // the adaptor.
        int csID = intent.getIntExtra(CS_ID_STR, 0);
        System.out.println("csID="+csID);
        LinearLayout filePathLayout = (LinearLayout)findViewById(R.id.filePathLayout);
        filePathLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                backDirectory(false);
            }
        });
        String csIDStr = getString(csID);
        // Synology replaces this label with the NAS name; every other backend shows the resource
        // string followed by "/".
        mRootName = csIDStr + "/";            
        mPathTV = (TextView)findViewById(R.id.textView1);
        mPathTV.setText(mRootName);
        mCommonUI = new CommonUI(this);
        if(csID == R.string.dropBox) {
            mCsInterface = new DropBoxAdaptorV2();
        }else if(csID == R.string.sky_drive) {
            mCsInterface = new SkyDriveAdaptor();
        }else if (csID == R.string.synology) {
            String nasName = intent.getStringExtra(NAS_NAME);
            mRootName = nasName + "/";
            mCsInterface = new SynologyAdaptor(nasName);
        }else {
            mCsInterface = new GoogleDriveAdaptor();
        }
        int ret = mCsInterface.init(this);
        // finish() is followed by return so no cache or auth setup runs for an adaptor that could
        // not initialize.
        if(ret == CloudStorageInterface.INIT_FAILED) { // Google Play services unavailable
            String msg = getString(R.string.no_google_play_service);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mCsCacheInterface = new CSCacheAdaptor();
        mCsCacheInterface.setCachePath(mCachePath);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String cacheSizePref = getResources().getString(R.string.pref_cache_size);
        // The preference is a string of megabytes, default "500"; lenInMB is a long, so 500 × 1024
        // × 1024 = 524288000 bytes is computed without int overflow.
        String lenInMBStr = sharedPref.getString(cacheSizePref, "500");
        System.out.println("lenInMBStr="+lenInMBStr);
        long lenInMB = Integer.parseInt(lenInMBStr);
        long maxCacheLen = lenInMB * 1024 * 1024;
        mCsCacheInterface.setCacheUpperBound(maxCacheLen);

        // startAuth may hand control to another screen; its result comes back through
        // onActivityResult and onResume reads the status it leaves.
        mAuthStatus = mCsInterface.startAuth();
        String softwareInfoPref = getString(R.string.pref_software_info);
        mSoftwareInfo = sharedPref.getInt(softwareInfoPref, 160);
        mGuardKeyRootPath = Utilities.getGuardKeyPath(this);
        // The start path has no id and no serial suffix; InitCheckAsyncTask appends mSerial and
        // validRootDirectory fills in the folder id.
        mPathBean = new PathBean(mGuardKeyRootPath, null);    
    }
    /**
     * Runs on a worker thread: streams the remote file into the cache file named by
     * getCacheFileName and returns that path on SUCCESS, or null with mDownResultStr describing
     * the failure.
     */
    private String downloadFile(FileMeta fileMeta){
        BufferedOutputStream bos = null;
        try {
            String targetPath = mCachePath + "/" + mCsCacheInterface.getCacheFileName(fileMeta);
            System.out.println("cachePath="+targetPath);
            File cacheFile = new File(targetPath);
            FileOutputStream outputStream = new FileOutputStream(cacheFile);
            bos = new BufferedOutputStream(outputStream);//buffer the data
            int ret = mCsInterface.downloadFile(fileMeta, bos);
            System.out.println("downloadFile finish");
            // Streams are closed before the result is examined, so a successful return points at a
            // fully flushed file.
            bos.close();
            outputStream.close();
            mDownResultStr = "";
            switch (ret) {
            case CloudStorageInterface.SUCCESS:
                System.out.println("downloadFile sucess");
                return targetPath;
            case CloudStorageInterface.DONWLOAD_CANCELED:
                System.out.println("downloadFile canceled");
                // A canceled download deletes its partial cache file so isFileInCache will not
                // report it later.
                cacheFile.delete();
                mDownResultStr = USER_CANCEL_DOWNLOAD;
                break;
            case CloudStorageInterface.OUT_OF_SPACE:
                mDownResultStr = getResources().getString(R.string.out_of_storage);
                break;
            case CloudStorageInterface.FILE_NOT_EXIST:
                mDownResultStr = getResources().getString(R.string.file_not_found);
                break;
            case CloudStorageInterface.SERVER_ERR:
                mDownResultStr = getResources().getString(R.string.server_error);
                break;
            default:
                mDownResultStr = getResources().getString(R.string.unknow_error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mDownResultStr = getResources().getString(R.string.unknow_error);
            try {
                if (bos != null) bos.close();
            } catch (IOException e1) {
            }
        }
        return null;
    }
    /**
     * Turns a backend path into header text: null stays null, the base path or base plus mSerial
     * becomes mRootName, and deeper paths lose base, serial and one "/" first, e.g. base "/Box",
     * serial "_456789", path "/Box_456789/Photos": substring(4 + 7 + 1 = 12) gives "Photos", shown
     * as "Dropbox/Photos".
     */
    private String replaceGuardKeyRoot(String path) {
        System.out.println("path="+path);
        System.out.println("mSerial="+mSerial);
        String result;
        if(path == null) {
            result = null;
        }else if(path.equals(mGuardKeyRootPath)) {
            result = mRootName;
        }else if(path.equals(mGuardKeyRootPath + mSerial)) {
            result = mRootName;
        }else {
            String tail = path.substring(mGuardKeyRootPath.length() + mSerial.length() + 1);
            System.out.println("tail="+tail);
            result = mRootName + tail;
        }
        return result;
    }
    /**
     * Hands the local cache path to DecryptActivity as the intent's Uri data, with CALL_BY_ITSELF
     * set and DEC_NAME carrying whether names are encrypted.
     */
    private void openTempFile(String path) {
        Uri.Builder builder = new Uri.Builder();
        Uri uri = builder.path(path).build();
        Intent intent = new Intent(CSBrowserActivity.this, DecryptActivity.class);
        intent.setData(uri);
        intent.putExtra("CALL_BY_ITSELF", true);
        intent.putExtra("DEC_NAME", mDecNameFlag);
        startActivity(intent);
    }
    /**
     * Only explicit navigation pushes the old folder; refresh and back pass false so the stack
     * gets no duplicate or popped entry.
     */
    private void move2Dir(PathBean pathBean, boolean isSavePrevious) {
        if(isSavePrevious == true && mPathBean != null) mCsInterface.pushPath(mPathBean);
        mPathBean = pathBean;
        new ListDirAsyncTask().execute();      
    }
    /**
     * Lists mPathBean on a worker thread, then updates the header, the empty-folder label and the
     * list.
     */
    class ListDirAsyncTask extends AsyncTask<Void, Void, ArrayList<FileMeta>>{
        protected void onPreExecute() {
            String msg = getString(R.string.fetch_file_list);
            // A dialog is shown only if none is already up, so overlapping listings share one
            // dialog.
            if(isFinishing() == false && mListDirDialog == null) {
                mListDirDialog = mCommonUI.showProgressDialog(null, msg);
            }
        };
        @Override
        protected ArrayList<FileMeta> doInBackground(Void... params) {
            System.out.println("list path="+mPathBean.getPath());
            if (isFinishing() == false) {
                // mArrayList is written here on the worker thread and read by updateListView's
                // first-listing scan.
                mArrayList = mCsInterface.listDir(mPathBean);
                return mArrayList;
            }else {
                return null;
            }
        }
        /**
         * Returns early when finishing so no dialog or view is touched on a closing activity.
         */
        protected void onPostExecute(ArrayList<FileMeta> result) {
            super.onPostExecute(result);
            if(isFinishing() == true) return;
            if(mListDirDialog != null) {
                mCommonUI.stopProgressDialog(mListDirDialog);
                mListDirDialog = null;
            }
            // Shortens the header to the first and last segments, e.g. "Dropbox/Photos/Trip"
            // becomes "Dropbox/.../Trip" and "Dropbox/Photos" stays; "Dropbox/" splits into one
            // element and is shown unchanged, and the last segment is decrypted when names are
            // encrypted.
            String path = replaceGuardKeyRoot(mPathBean.getPath());
            String[] pathArr = path.split("/");
            if(pathArr.length >= 2) {
                String temp = pathArr[pathArr.length - 1];
                path = pathArr[0];
                if(pathArr.length >= 3) path += "/...";
                if (mDecNameFlag == true) {
                    XorNameEncryption xorName = new XorNameEncryption();
                    temp = xorName.decrypt(temp);
                }
                path += "/" + temp;
            }
            mPathTV.setText(path);

            TextView noFileTV = (TextView)findViewById(R.id.noFileTestView);
            // The error code is read again when OK is pressed, and only AUTH_FAILED then logs out;
            // other errors just close the alert.
            if(result == null) {
                String title = getString(R.string.message);
                String msg;
                switch (mCsInterface.getErrorCode()) {
                case CloudStorageInterface.IO_FAILED:
                    msg = getString(R.string.check_network_connect);
                    break;
                default:
                    msg = getString(R.string.fetch_file_failed);
                }
                DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCsInterface.getErrorCode() == CloudStorageInterface.AUTH_FAILED) {
                            logout();
                        }
                    }
                };
                mCommonUI.showAlertDialog(title, msg, OkListener);
            }else if(result.isEmpty()) {
                noFileTV.setVisibility(View.VISIBLE);
            }else {
                noFileTV.setVisibility(View.GONE);
            }
            // Called even for a null result; on the first listing updateListView then returns
            // early, otherwise it draws an empty list.
            updateListView(result);
            setCanActivityFinish(true);
        }
    };
    // Shows the percent dialog, hooks the progress listener and downloads the file in the background.
    class StartDownloadFileAsyncTask extends AsyncTask<FileMeta, Void, String> {
        /**
         * Shows a cancelable percent dialog and routes the adaptor's progress callbacks into it
         * before the download starts.
         */
        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.download_file);
            if (isFinishing() == false) {
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("cancelListener");
                        if (mIsThreadDowning == true) {
                            // The cancel request is sent only while a worker is writing, so a
                            // cancel pressed before or after the download does nothing.
                            mCsInterface.cancelDownloadFile(0);
                        }
                    }
                };
                if (cmProDiag == null) {
                    cmProDiag = mCommonUI.startPercentDialog(msg, cancelListener);
                }
                DownloadProgressListener dpListener = new DownloadProgressListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        System.out.println("Override onProgressUpdate, percent=" + percent);
                        mCommonUI.updateProgressDialog(cmProDiag, percent);
                    }
                };
                // The listener is set on the shared adaptor, so it reports progress for any later
                // download through mCsInterface.
                mCsInterface.setDownloadProgressListener(dpListener);
            }
        }
        /**
         * Downloads the file into the cache.
         */
        @Override
        protected String doInBackground(FileMeta... params) {
            FileMeta fileMeta = params[0];
            if (isFinishing() == true) return null;
            // mIsThreadDowning brackets the download so the cancel button and onResume know a
            // worker is writing the cache.
            mIsThreadDowning = true;
            String targetPath = downloadFile(fileMeta);
            mIsThreadDowning = false;
            return targetPath;
        }

        /**
         * A non-null path opens the file in DecryptActivity; null means either a user cancel,
         * which redraws the list from mArrayList, or an error, shown with mDownResultStr appended
         * after a colon.
         */
        @Override
        protected void onPostExecute( String filePath) {
            super.onPostExecute(filePath);
            if(isFinishing() == true) return;
            if(cmProDiag != null) {
                mCommonUI.stopProgressDialog(cmProDiag);
                cmProDiag = null;
            }
            if(filePath != null) {
                openTempFile(filePath);
            }else {
                if(mDownResultStr.equals(USER_CANCEL_DOWNLOAD)) {
                    updateListView(mArrayList);
                }else {
                    String title = getString(R.string.message);
                    String msg = getString(R.string.download_failed);
                    if(mDownResultStr != null) msg += ":" + mDownResultStr;
                    mCommonUI.showAlertDialog(title, msg, null);
                }
            }
            // Re-arms the Up button once the download attempt ends, whatever its outcome.
            setCanActivityFinish(true);
        }
    }
    /**
     * Decides on a worker thread whether a tapped file can be opened from the cache or must be
     * downloaded, and reports the choice as one of the codes below.
     */
    class OpenFileAsyncTask extends AsyncTask<FileMeta, Void, Integer> {
        /**
         * USE_CACHE_FILE needs no action in onPostExecute because doInBackground has already
         * opened the cached copy.
         */
        private static final int NO_META_DATA = -1;
        private static final int FILE_IS_DELTED = -2;
        private static final int USE_CACHE_FILE = 1;
        private static final int DOWNLOAD_FILE = 0;
        private FileMeta cmFileMeta;
        @Override
        protected void onPreExecute() {
            System.out.println("onPreExecute");
            if (isFinishing() == false) {
                String msg = getString(R.string.get_file_info);
                if (cmProDiag == null) {
                    cmProDiag = mCommonUI.showProgressDialog(null, msg);
                }
            }
        }
        @Override
        protected Integer doInBackground(FileMeta... params) {
            System.out.println("doInBackground");
            // A null return only happens while finishing, and onPostExecute checks isFinishing
            // before using the result.
            if (isFinishing() == true) return null;
            FileMeta fileMeta = params[0];
            boolean isCache = mCsCacheInterface.isFileInCache(fileMeta);
            int result = 0;
            // A cached copy counts as current only if the server's name, Unix time and size all
            // equal the listed name, listed time and cached file length; a server size of 0 or a
            // different name is treated as deleted.
            if(isCache == true) {
                //first data
                long cacheTime = fileMeta.getUnixTime();
                long cacheLen = mCsCacheInterface.getCacheFileSize(fileMeta);
                String cacheName = fileMeta.getFileName();
                System.out.printf("time1=%d, fileLen1=%d\n", cacheTime, cacheLen);
                //compare using meta data
                FileMeta serverMeta = mCsInterface.getMetaData(fileMeta);
                if(serverMeta == null) {
                    System.out.println("fileMeta2 == null");
                    result = NO_META_DATA;
                }else if(serverMeta.getSize() == 0){
                    result = FILE_IS_DELTED;
                }else {
                    String serverName = serverMeta.getFileName();
                    if(!cacheName.equals(serverName)) {
                        result = FILE_IS_DELTED;
                    }else {
                        long serverTime = serverMeta.getUnixTime();
                        long serverLen = serverMeta.getSize();
                        System.out.printf("time2=%d, fileLen2=%d\n", serverTime, serverLen);
                        if(cacheTime == serverTime && cacheLen == serverLen) {
                            // The same path formula as downloadFile, so the cached copy is found
                            // where the download wrote it.
                            String path = mCachePath + "/" + mCsCacheInterface.getCacheFileName(fileMeta);
                            openTempFile(path);
                            result = USE_CACHE_FILE;
                        }else {
                            // On a time or size mismatch the download uses serverMeta, the
                            // server's current description, instead of the listed one.
                            cmFileMeta = serverMeta;
                            result = DOWNLOAD_FILE;
                        }
                    }
                }
            }else {
                // Files not in the cache are always downloaded with the listed FileMeta.
                cmFileMeta = fileMeta;
                result = DOWNLOAD_FILE;
            }
            return result;
        }
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(isFinishing() == true) return;
            if(cmProDiag != null) {
                mCommonUI.stopProgressDialog(cmProDiag);
                cmProDiag = null;
            }
            if (result == DOWNLOAD_FILE) {
                // When the cache cannot hold the file's size, removeFileFormCache is asked to free
                // that many bytes before the download starts.
                if(mCsCacheInterface.isCacheEnough(cmFileMeta.getSize()) == false) {
                    System.out.println("Cache is not enough");
                    mCsCacheInterface.removeFileFormCache(cmFileMeta.getSize());
                }
                new StartDownloadFileAsyncTask().execute(cmFileMeta);
            }else if(result == NO_META_DATA) {// fail to get meta data
                String title = getString(R.string.message);
                String msg = getString(R.string.fetch_file_failed);
                mCommonUI.showAlertDialog(title, msg, null);
            }else if(result == FILE_IS_DELTED) {// File is deleted
                String title = getString(R.string.message);
                String msg = getString(R.string.file_not_found);
                mCommonUI.showAlertDialog(title, msg, null);
            }
        }
    }
    /**
     * Pops the history stack and lists the popped folder; with an empty stack only the system back
     * button finishes, while a tap on the path bar does nothing.
     */
    private void backDirectory(boolean isSystemBackButton) {
        PathBean pathBean = mCsInterface.popPath();
        if(pathBean != null) {
            setCanActivityFinish(false);
            move2Dir(pathBean, false);
        }else {// if backed path is null, do nothing or finish activity
            if(isSystemBackButton == true) finish();
        }
    }
    @Override
    public void onBackPressed() {
        backDirectory(true);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("LANDSCAPE");
        } else {
            System.out.println("PORTRAIT");
        }
    }
    /**
     * Dismisses any dialog still open so none outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mListDirDialog != null) {
            mListDirDialog.dismiss();
            mListDirDialog = null;
        }
        if(cmDownloadDiag != null) {
            cmDownloadDiag.dismiss();
            cmDownloadDiag = null;
        }
        if(mAuthProgressDialog != null) {
            mAuthProgressDialog.dismiss();
            mAuthProgressDialog = null;    
        }
        if(cmProDiag != null) {
            cmProDiag.dismiss();
            cmProDiag = null;
        }
        System.out.println("onDestroy");
    }
    /**
     * Trims the cache unless a download is writing, then advances authorization: while
     * authorization is pending it only shows a checking dialog when this cloud is already
     * registered; otherwise it calls endAuth and, on 0, runs InitCheckAsyncTask or re-lists
     * mPathBean, and any other result finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume");
        if(mIsThreadDowning == false) {
            mCsCacheInterface.removeFileOverCache();
        }
        if (mAuthStatus == CloudStorageInterface.AUTHING || mAuthStatus == CloudStorageInterface.CHOOSE_USER) {
            System.out.println("STATUS_AUTHING, do nothing");
            // The status is reset to 0 so the next onResume, after the auth screen returns, takes
            // the endAuth branch.
            mAuthStatus = 0;
            new PhotoUploadCom(this);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String safetyboxKey = getString(R.string.pref_safetybox);
            Set<String> readyBoxSet = sharedPref.getStringSet(safetyboxKey, null);
            // The checking dialog is shown only for a cloud already in the safety-box set; the
            // return skips endAuth until the next onResume.
            if (readyBoxSet != null) {
                for (String cloudName : readyBoxSet) {
                    if (cloudName.equals(mCsInterface.getCloudName())) {
                        mAuthProgressDialog = mCommonUI.showProgressDialog(null, getString(R.string.check_authing));
                        return;
                    }
                }
            }
        }else if(mAuthStatus != 4) { // status 4: connection error dialog is showing
            // Dismisses the checking dialog from the waiting branch before endAuth runs.
            if (mAuthProgressDialog != null) {
                mCommonUI.stopProgressDialog(mAuthProgressDialog);
                mAuthProgressDialog = null;
            }
            int ret = mCsInterface.endAuth();
            System.out.println("ret="+ret);
            if(ret == 0) {
                // The full root check runs only after onCreate or logout; otherwise the current
                // folder is reloaded unless a download is still writing.
                if(mUpdataOnResume == true) {
                    new InitCheckAsyncTask().execute();
                }else {
                    if(mIsThreadDowning == false) move2Dir(mPathBean, false);
                }
            }else {
                System.out.println("UNKNOW_ERROR");
                finish();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers results before onResume, so the status written here decides what
        // onResume does next; a canceled or empty account pick, a refused authorization and
        // REQUEST_AUTH_CANCEL all finish the activity.
        System.out.println("onActivityResult="+requestCode);
        switch (requestCode) {
        case CloudStorageInterface.REQUEST_ACCOUNT_PICKER:
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if(accountName != null) {
                    System.out.println("accountName="+accountName);
                    mAuthStatus = mCsInterface.setAccount(accountName);
                    // The status from startAuth overwrites the one from setAccount, so the auth
                    // flow restarts with the chosen account.
                    mAuthStatus = mCsInterface.startAuth();
                }
            } else {
                finish();
            }
            break;
        case CloudStorageInterface.REQUEST_AUTHORIZATION:
            if (resultCode == RESULT_OK) {
                mAuthStatus = 0;
            }else {
                finish();
            }
            break;
        case CloudStorageInterface.REQUEST_AUTHORIZATION_FINISH:
            mAuthStatus = 0;
            break;
        case CloudStorageInterface.REQUEST_AUTH_IO_ERROR: 
        {
            String title = getString(R.string.message);
            String msg = getString(R.string.check_network_connect);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            mCommonUI.showAlertDialog(title, msg, okListener);
            // Status 4 keeps onResume from calling endAuth while the network error alert is up;
            // its OK button finishes the activity.
            mAuthStatus = 4;
        }
        break;
        case CloudStorageInterface.REQUEST_AUTH_CANCEL:
            finish();
            break;
        default:
            System.out.println("requestCode="+requestCode);
        }
    }
    /**
     * Lists the backend root, independent of mPathBean, and checks that the folder bound to this
     * device's serial exists before browsing starts.
     */
    class InitCheckAsyncTask extends AsyncTask<Void, Void, ArrayList<FileMeta>> {
        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.check_safety_box);
            if (isFinishing() == false) {
                if (cmProDiag == null) {
                    cmProDiag = mCommonUI.showProgressDialog(null, msg);
                }
            }
        }
        @Override
        protected ArrayList<FileMeta> doInBackground(Void... arg0) {
            if (isFinishing() == true) return null;
            PathBean pathBean = mCsInterface.getRootPath();
            ArrayList<FileMeta> list = mCsInterface.listDir(pathBean);
            return list;
        }
        /**
         * Unlike ListDirAsyncTask, OK on a listing error finishes the activity unless the error is
         * AUTH_FAILED, which logs out.
         */
        @Override
        protected void onPostExecute(ArrayList<FileMeta> rootList) {
            super.onPostExecute(rootList);
            String title, msg;
            if(isFinishing() == true) return;
            if (cmProDiag != null) {
                mCommonUI.stopProgressDialog(cmProDiag);
                cmProDiag = null;
            }
            if(rootList == null) {
                title = getString(R.string.message);
                switch (mCsInterface.getErrorCode()) {
                case CloudStorageInterface.IO_FAILED:
                    msg = getString(R.string.check_network_connect);
                    break;
                default:
                    msg = getString(R.string.fetch_file_failed);
                }
                DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(mCsInterface.getErrorCode() == CloudStorageInterface.AUTH_FAILED) {
                            logout();
                        }else {
                            finish();
                        }
                    }
                };
                mCommonUI.showAlertDialog(title, msg, OkListener);
                return;
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CSBrowserActivity.this);
            String serialNumberPref = getResources().getString(R.string.pref_serial_number);
            String serialNumberStr = sharedPref.getString(serialNumberPref, null);    
            // Without a stored serial number the bound folder cannot be identified, so the user
            // can only close the activity.
            if(serialNumberStr == null) {
                msg = getString(R.string.no_serial_number);
                DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                mCommonUI.showAlertDialog(msg, OkListener);
                return;
            }
            // Only the last six characters of the serial are used, and the same suffix is expected
            // at the end of the bound folder name.
            mSerial = "_" + serialNumberStr.substring(serialNumberStr.length() - 6);
            int ret = validRootDirectory(rootList, mSerial);
            title = getString(R.string.message);
            switch (ret) {
            // On success the cloud is recorded, the serial suffix is appended if mPathBean still
            // points at the bare base path, the folder is listed, and the root check is not
            // repeated on later resumes.
            case 0:
            {
                addAuthStatus(mCsInterface.getCloudName());
                String path = mPathBean.getPath();
                if(path.equals(mGuardKeyRootPath)) {
                    path += mSerial;
                    mPathBean.setPath(path);;
                }
                move2Dir(mPathBean, false);
                mUpdataOnResume = false;
            }
            break;
            // Both "no safety-box folder" (-1) and "only other devices' folders" (1) show the same
            // dialog, offering exit or logout.
            case -1:
            case 1: 
                msg = getString(R.string.no_binded_safetybox_head);
                msg += Utilities.getGuardKeyName(CSBrowserActivity.this) + mSerial;
                msg += getString(R.string.no_binded_safetybox_tail);
                DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                String exitStr = getString(R.string.exit);
                String logoutStr = getString(R.string.logout);
                mCommonUI.showAlertDialog(title, msg, exitStr, exitListener, logoutStr, mLogoutListener);
                break;
            default:
                msg = getString(R.string.unknow_error);
                DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                mCommonUI.showAlertDialog(title, msg, OkListener);
            }
        }
    }
    // Returns 0 if the bound safety box folder is found, 1 if only other safety box folders exist, -1 if none exist.
    private int validRootDirectory(ArrayList<FileMeta> arrayList, String serial) {
        int retCode = -1;
        System.out.println("serial="+serial);
        for(FileMeta fileMeta : arrayList) {
            System.out.println("fileName=" + fileMeta.getFileName() + ", dir=" + fileMeta.isDir());
            // Only folders whose name contains the name from Utilities.getGuardKeyName anywhere
            // count, and any such folder raises the result from -1 to 1.
            if(fileMeta.isDir() == false) continue;
            String dirName = fileMeta.getFileName();
            boolean isStartGKName = dirName.contains(Utilities.getGuardKeyName(this));
            if(isStartGKName == false) continue;
            retCode = 1;
            // Compares the last serial.length() characters, e.g. folder "Box_456789" with serial
            // "_456789" yields "_456789", a match.
            String getSerial = dirName.substring(dirName.length() - serial.length());
            System.out.println("getSerial="+getSerial);
            if(serial.equals(getSerial)) {
                // As a side effect the matching folder's id is stored in mPathBean, so id-based
                // backends can list it; the first match wins.
                mPathBean.setId(fileMeta.getId());
                retCode = 0;
                break;
            }
        }
        return retCode;
    }
    /**
     * Verifies the metadata file: downloads it into the cache, decrypts it with a key derived from
     * the stored serial number, and returns 0 only if its serial matches and one of its
     * mobileDevices binding codes equals the stored shared random value after unwrapByProgramKey;
     * every other path returns 1.
     */
    class OpenMetaDataAsyncTask extends AsyncTask<FileMeta, Void, Integer> {
        private FileMeta cmFileMeta;
        @Override
        protected void onPreExecute() {
            System.out.println("onPreExecute");
            String msg = getString(R.string.check_authing);
            if (cmDownloadDiag == null && isFinishing() == false) {
                cmDownloadDiag = mCommonUI.showProgressDialog(null, msg);
            }
        }
        @Override
        protected Integer doInBackground(FileMeta... params) {
            FileMeta fileMeta = params[0];
            Boolean isMatch = false;
            // fileMeta is null when the version class forced the check without a metadata file,
            // which counts as failure.
            if (fileMeta == null || isFinishing() == true) return 1;//Fail
            String cachePath = mCachePath + "/" + mCsCacheInterface.getCacheFileName(fileMeta);
            System.out.println("cachePath="+cachePath);
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CSBrowserActivity.this);
                String tokenIDPref = getString(R.string.pref_serial_number);
                String tokenID = sharedPref.getString(tokenIDPref, null);
                String sharedRandomPref = getString(R.string.pref_shared_random);
                String randomNumber = sharedPref.getString(sharedRandomPref, null);
                // Both the serial number and the shared random value must be stored; the latter is
                // kept wrapped and is unwrapped before comparison.
                if(randomNumber == null || tokenID == null) {
                    return 1;//Fail
                }else {
                    DataPackage dataPackage = new DataPackage();
                    randomNumber = dataPackage.unwrapByProgramKey(randomNumber);
                }
                File cacheFile = new File(cachePath);
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                BufferedOutputStream  bos = new BufferedOutputStream(outputStream);//buffer the data
                // Sets mIsThreadDowning like the file download does; no progress listener is set
                // for this download.
                mIsThreadDowning = true;
                if (mCsInterface.downloadFile(fileMeta, bos) != 0) {
                    mIsThreadDowning = false;
                    bos.close();
                    return 1;//Fail
                }
                mIsThreadDowning = false;
                bos.close();

                FileInputStream input = new FileInputStream(cacheFile);
                // Reads the whole local file in one call using the byte count from available().
                int size = input.available();
                byte[] metaData = new byte[size];
                input.read(metaData);
                input.close();
                byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                byte[] key = Utilities.genMetaDataKey(tokenID);
                byte[] ans = Utilities.DecryptAES(iv, key, metaData);
                String json = new String(ans);
                // The decrypted bytes must form a JSON object with "serialNumber", "encFileName"
                // and "mobileDevices"; a missing key throws JSONException, which returns 1.
                String serialNumber = new JSONObject(json).getString("serialNumber");
                if(serialNumber.equals(tokenID) == false) {
                    return 1;//Fail
                }
                boolean encFileName = new JSONObject(json).getBoolean("encFileName");
                // The metadata's value replaces whatever the "@encname" scan set, before any row
                // is drawn.
                mDecNameFlag = encFileName;
                JSONArray mobileDevices = new JSONObject(json).getJSONArray("mobileDevices");
                if(mobileDevices == null) {
                    return 1;//Fail
                }
                // this device is allowed if its binding code is listed
                for(int i = 0;i < mobileDevices.length(); i++) {
                    JSONObject device = mobileDevices.getJSONObject(i);
                    String bindingCode = device.getString("bindingCode");
                    if(bindingCode.equals(randomNumber) == true) {
                        isMatch = true;
                        break;
                    }
                }
                // Success requires a binding code match, after the serial number check has passed.
                return isMatch == true ? 0 : 1;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                return 1;
            }catch (Exception e) {
                e.printStackTrace();
            }
            return 1;//Fail
        }

        /**
         * On failure the error alert closes the activity when confirmed; either way mFirstInFlag
         * is cleared so the deferred list in mFileMetas is drawn without re-running the check.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(isFinishing() == true) return;
            if(cmDownloadDiag != null) {
                mCommonUI.stopProgressDialog(cmDownloadDiag);
                cmDownloadDiag = null;
            }
            if(result == 1) { //meta data is unmatch
                showMetaDataError();
            }
            mFirstInFlag = false;
            updateListView(mFileMetas);
        }
    }
}
