/*
 * Lets the user pick local photos and videos and upload them to the configured cloud folder, and
 * also keeps a queue, stored in preferences, of media shared from other apps. A launch that
 * carries a MIME type only adds the shared URIs to that queue and closes. A plain launch runs a
 * chain of AsyncTasks from onResume: InitTask authenticates and finds the serial-named folder,
 * OpenMetaDataAsyncTask checks the device binding when a @gkmetadata file exists, and CreateFolder
 * finds or creates the photo folder. The chain then either uploads the queued files or runs
 * PhotoCheckTask to fill the grid with media not yet in the cloud. The tasks share fields:
 * retFileMeta names the target folder, mEncodeNameFlag selects encoded names, uploadFileList holds
 * the files to send, and isProcessingFlag keeps onResume from restarting the chain.
 */
package com.miterio.guardkeyapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miterio.cs.adaptor.CSCacheAdaptor;
import com.miterio.cs.adaptor.DropBoxAdaptorV2;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.adaptor.SkyDriveAdaptor;
import com.miterio.cs.interfaces.CSCacheInterface;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.utils.CommonUI;
import com.miterio.utils.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// class PhotoUploadActivity to upload photo, video files to cloud
public class PhotoUploadActivity extends AppCompatActivity implements View.OnClickListener {
    private Button mUploadButton;
    private GridView mGrid;
    /**
     * Cloud name from PhotoUploadCom, or "none" when no cloud is set; it is only assigned on a
     * plain launch.
     */
    private String mTargetCloud;
    private PhotoUploadCom mPhotoUploadCom;
    /**
     * Storage adaptor from initCloud(); every task reaches the cloud through it, and its concrete
     * class (SkyDriveAdaptor, DropBoxAdaptorV2) changes how InitTask authenticates and checks
     * folders.
     */
    private CloudStorageInterface mCsInterface;

    /**
     * Target photo folder, set by CreateFolder or OpenMetaDataAsyncTask; PhotoCheckTask lists it
     * and PhotoUploadTask uploads into it, so those two must run only after one of the setters
     * succeeded.
     */
    private FileMeta retFileMeta;
    /**
     * Files for the next upload, filled from the grid selection in onClick or from the shared
     * queue in CreateFolder; trailLimitation counts its size against the daily cap.
     */
    private ArrayList<File> uploadFileList = new ArrayList<File>();
    private ArrayList<FileMeta> mArrayList;
    /**
     * Refers to the serial-named cloud folder; InitTask replaces it with a new PathBean, and
     * validRootDirectory writes its id, so it must exist before that method runs.
     */
    private PathBean mPathBean;

    /**
     * Read in onCreate with default 0xa0; any other value makes trailLimitation enforce the daily
     * cap.
     */
    private int mSoftwareInfo;
    /**
     * isProcessingFlag is true while a task or the share confirmation is active, and onResume
     * skips InitTask while it is set.
     */
    private boolean isProcessingFlag = false, isloaded = false;
    /**
     * True only when uploadFileList came from the shared-media queue, so removeUploadQueue knows
     * the stored URIs must be deleted.
     */
    private boolean mUploadQueued = false;
    /**
     * Dialog shared by InitTask and CreateFolder; CreateFolder opens a new one only when this is
     * null.
     */
    public ProgressDialog cmProDiag;
    private CommonUI mCommonUI;
    public boolean mEncodeNameFlag = false;
    /**
     * Names already present in the photo folder, as returned by getPhotoInfoFromCloud.
     */
    private ArrayList<String> csfileNameList;
    /**
     * Media shown in the grid; grid positions index this list directly, so onClick and the adapter
     * depend on it staying the same between display and click.
     */
    private ArrayList<ImageItem> mLocalImages;

    /**
     * Scans a listing for a directory whose name contains the guard key name and ends with serial.
     * It returns 0 and stores that folder's id in mPathBean on a match, 1 if only name-matching
     * folders were seen, and -1 if there were none. With serial 123456, a directory name ending in
     * 123456 yields getSerial 123456 and matches.
     */
    private int validRootDirectory(ArrayList<FileMeta> arrayList, String serial) {
        int retCode = -1;
        System.out.println("serial=" + serial);

        for (FileMeta fileMeta : arrayList) {
            System.out.println("fileName=" + fileMeta.getFileName() + ", dir=" + fileMeta.isDir());
            if (fileMeta.isDir() == false) continue;
            String dirName = fileMeta.getFileName();
            boolean isStartGKName = dirName.contains(Utilities.getGuardKeyName(this));
            if (isStartGKName == false) continue;
            retCode = 1;

            // Takes the last serial.length() characters; a directory name shorter than serial
            // gives a negative len, and substring then throws.
            int len = dirName.length() - serial.length();
            String getSerial = dirName.substring(len);
            System.out.println("getSerial=" + getSerial);
            if (serial.equals(getSerial)) {
                // Found
                mPathBean.setId(fileMeta.getId());
                retCode = 0;
                break;
            }
        }

        return retCode;
    }

    /**
     * Finishes the activity and returns null, so the action bar's Up button just closes this
     * screen instead of opening a parent activity.
     */
    public Intent getSupportParentActivityIntent() {
        System.out.println("getSupportParentActivityIntent");

        finish();

        return null;
    }

    /**
     * One grid entry: the MediaStore row id used to fetch the thumbnail, the file path used for
     * upload and for name comparison, and whether the entry is a video.
     */
    class ImageItem {
        int id;
        String filePath;
        Boolean removed;
        boolean selection;
        boolean isVideo;
    }


    /**
     * Appends every external video from MediaStore, newest modified first, with isVideo set; a
     * null cursor adds nothing.
     */
    private void addVideo(ArrayList<ImageItem> lcoalImages) {
        String[] projection = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA};

        Cursor imagecursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, "date_modified DESC");

        if (imagecursor != null) {
            int image_column_index = imagecursor.getColumnIndex(
                    MediaStore.Video.Media._ID);
            int count = imagecursor.getCount();
            for (int i = 0; i < count; i++) {
                // Rows are read by position, so exactly count items are added.
                imagecursor.moveToPosition(i);
                int id = imagecursor.getInt(image_column_index);
                ImageItem imageItem = new ImageItem();
                imageItem.id = id;

                imageItem.filePath = imagecursor.getString(imagecursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                imageItem.removed = false;
                imageItem.isVideo = true;

                System.out.printf("id=%d, filePath=%s\n", id, imageItem.filePath);

                lcoalImages.add(imageItem);
            }
            imagecursor.close();
        }
    }

    /**
     * Same query as addVideo, but over external images, with isVideo false.
     */
    private void addImage(ArrayList<ImageItem> lcoalImages) {
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA};
        Cursor imagecursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, "date_modified DESC");
        if (imagecursor != null) {
            int image_column_index = imagecursor.getColumnIndex(
                    MediaStore.Images.Media._ID);
            int count = imagecursor.getCount();
            for (int i = 0; i < count; i++) {
                imagecursor.moveToPosition(i);
                int id = imagecursor.getInt(image_column_index);
                ImageItem imageItem = new ImageItem();
                imageItem.id = id;

                imageItem.filePath = imagecursor.getString(imagecursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                imageItem.removed = false;
                imageItem.isVideo = false;

                lcoalImages.add(imageItem);
            }
            imagecursor.close();
        }
    }

    /**
     * Videos come first, then images; each group is sorted by date_modified descending, not the
     * combined list.
     */
    private ArrayList<ImageItem> getImages() {
        ArrayList<ImageItem> lcoalImages = new ArrayList<ImageItem>();
        addVideo(lcoalImages);
        addImage(lcoalImages);

        return lcoalImages;
    }

    /**
     * Adds the single shared URI from EXTRA_STREAM to the queued-upload set in preferences;
     * without that extra, nothing is stored.
     */
    private void handleSendImage(Intent intent) {
        System.out.println("handleSendImage");

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            String uriStr = imageUri.toString();
            System.out.println("imageUri = " + imageUri);

            Set<String> photoUriSet = new HashSet<String>();
            String uploadPref = getString(R.string.pref_upload_photos);
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // Copied into a new HashSet because the set returned by getStringSet must not be
            // modified in place.
            photoUriSet = new HashSet<String>(sharedPref.getStringSet(uploadPref, photoUriSet));

            // Because this is a set, sharing the same URI twice queues it only once.
            photoUriSet.add(uriStr);

            for (String str : photoUriSet) {
                System.out.println("str=" + str);

            }

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putStringSet(uploadPref, photoUriSet);
            // commit writes synchronously, so the queue is saved before the confirmation lets the
            // activity finish.
            editor.commit();
        }
    }

    /**
     * Works like handleSendImage but for ACTION_SEND_MULTIPLE: every URI in the EXTRA_STREAM list
     * joins the stored set.
     */
    private void handleSendMultipleImages(Intent intent) {
        System.out.println("handleSendMultipleImages");

        Set<String> photoUriSet = new HashSet<String>();
        String uploadPref = getString(R.string.pref_upload_photos);
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        photoUriSet = new HashSet<String>(sharedPref.getStringSet(uploadPref, photoUriSet));

        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        for (Uri imageUri : imageUris) {
            String uriStr = imageUri.toString();
            System.out.println("imageUri = " + imageUri);
            photoUriSet.add(uriStr);
        }

        for (String str : photoUriSet) {
            System.out.println("str=" + str);

        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(uploadPref, photoUriSet);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate");

        mCommonUI = new CommonUI(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        System.out.println("type=" + type);

        // A MIME type marks a share from another app. The URIs are queued and the activity ends
        // without building the grid.
        if (type != null) {

            // Runs when the user dismisses the confirmation, so the activity finishes only then
            // and not right away.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isProcessingFlag = false;
                    finish();
                }
            };

            String msg = getString(R.string.photo_add_queue_success);

            if (Intent.ACTION_SEND.equals(action)) {
                // ACTION_SEND is accepted only for image or video types; any other type falls
                // through to finish().
                if (type.startsWith("image/") || type.startsWith("video/")) {
                    handleSendImage(intent); // Handle single image being sent
                    mCommonUI.showAlertDialog(msg, listener);

                    // Set so that onResume, which runs right after onCreate, does not start
                    // InitTask while the queue confirmation is showing.
                    isProcessingFlag = true;
                    return;
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
                mCommonUI.showAlertDialog(msg, listener);

                isProcessingFlag = true;
                return;
            }

            // Reached for any typed intent that neither branch handled, for example ACTION_SEND
            // with a text type.
            finish();
        } else {
            // Plain launch: builds the grid screen and the cloud adaptor that the task chain
            // started in onResume will use.
            setContentView(R.layout.grid_1);

            mPhotoUploadCom = new PhotoUploadCom(this);
            mCsInterface = mPhotoUploadCom.initCloud();

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(this);
            String softwareInfoPref = getString(R.string.pref_software_info);
            mSoftwareInfo = sharedPref.getInt(softwareInfoPref, 0xa0);

            mUploadButton = (Button) findViewById(R.id.uploadButton);
            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            mTargetCloud = mPhotoUploadCom.getTargetCould();
            // With no cloud configured, the title says so, and once the alert is dismissed the
            // queued shared media is discarded and the activity closes.
            if (mTargetCloud.equals("none")) {
                String msg = getString(R.string.no_set_cloud_box);
                textViewTitle.append(" (" + msg + ")");

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String uploadPref = getString(R.string.pref_upload_photos);
                                SharedPreferences sharedPref =
                                        PreferenceManager.getDefaultSharedPreferences(PhotoUploadActivity.this);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.remove(uploadPref);
                                editor.commit();

                                finish();
                            }
                        };

                mCommonUI.showAlertDialog(msg, listener);
            } else {
                textViewTitle.append(" (" + mTargetCloud + ")");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume");

        // Runs on every resume, including right after onCreate. The flag prevents a second chain
        // while one is running, and any leftover dialog is closed before InitTask opens its own.
        if (!isProcessingFlag && !mTargetCloud.equals("none")) {
            mCommonUI.stopProgressDialog(cmProDiag);
            new InitTask().execute();
        }
    }

    // trail version can only upload 10 photos per day
    private boolean trailLimitation() {
        // Returns true and shows the remaining allowance when today's count plus this batch
        // exceeds 10. For example, 7 already uploaded today with 5 selected gives 12 > 10, so the
        // alert shows 10 - 7 = 3 and nothing is uploaded.
        if (mSoftwareInfo != 0xa0) {
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            String uploadCountKey = getString(R.string.pref_upload_count);
            String uploadDateKey = getString(R.string.pref_upload_date);
            int saveDay = sharedPref.getInt(uploadDateKey, -1);
            System.out.println("saveDay" + saveDay);

            Calendar now = Calendar.getInstance();
            int nowDay = now.get(Calendar.DAY_OF_YEAR);
            System.out.println("nowDay=" + nowDay);
            // A different DAY_OF_YEAR from the stored one stores today and removes the count,
            // which starts a fresh daily allowance.
            if ((saveDay == -1) || (nowDay != saveDay)) {
                editor.putInt(uploadDateKey, nowDay);
                editor.remove(uploadCountKey);
                editor.commit();
            }

            // Read after the commit above, so on a new day this gives 0.
            int uploadCount = sharedPref.getInt(uploadCountKey, 0);
            int uploadNum = uploadFileList.size();
            int TRAIL_UPLOAD_MAX_NUM = 10;
            if ((uploadCount + uploadNum) > TRAIL_UPLOAD_MAX_NUM) {
                String limitStr = getString(R.string.upload_limit_reach);
                String limitUnit = getString(R.string.upload_limit_unit);
                String displayStr = limitStr + (TRAIL_UPLOAD_MAX_NUM - uploadCount) + limitUnit;
                mCommonUI.showAlertDialog(displayStr, null);

                return true;
            }
        }

        return false;
    }

    // the shared photos' queue is removed once its upload starts, or when it cannot start,
    // so a declined upload keeps it for the next time
    private void removeUploadQueue() {
        // The guard makes this a no-op for grid-selected uploads, and clearing the flag first
        // makes repeated calls harmless.
        if (mUploadQueued) {
            mUploadQueued = false;
            String uploadPref = getString(R.string.pref_upload_photos);
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(uploadPref);
            editor.commit();
        }
    }

    /**
     * Checks the daily cap, then uploads uploadFileList, asking the user first when
     * isNotifyUserWhenUpload is true; the task starts only from the dialog's positive listener.
     */
    private void startUpload() {
        boolean result = trailLimitation();
        // Over the cap: a queued share is dropped rather than kept for later.
        if (result == true) {
            removeUploadQueue();
            return;
        }

        // An empty list, for example when no shared URI resolved to a path, also clears the queue
        // so it is not tried again.
        if (!uploadFileList.isEmpty()) {
            boolean isNofity = mPhotoUploadCom.isNotifyUserWhenUpload();

            if (isNofity) {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new PhotoUploadTask().execute();
                            }
                        };

                String msg = getString(R.string.upload_by_mobile_network);
                mCommonUI.showAlertDialog(null, msg, onClickListener, null);
            } else {
                new PhotoUploadTask().execute();
            }
        } else {
            removeUploadQueue();
        }
    }

    @Override
    public void onClick(View v) {
        {
            // Rebuilt on every click, so files from an earlier batch never carry over.
            uploadFileList.clear();

            // The array can also hold positions that were unchecked again, stored with a false
            // value, which is why valueAt is tested below.
            SparseBooleanArray checked = mGrid.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                // Item position in adapter
                int position = checked.keyAt(i);
                // Add the file if it is checked
                if (checked.valueAt(i)) {
                    System.out.println("clicked position=" + position);
                    // Adapter positions equal indexes into mLocalImages because getItem and
                    // getItemId use the position directly.
                    ImageItem imageItem = mLocalImages.get(position);
                    File file = new File(imageItem.filePath);
                    uploadFileList.add(file);
                }
            }

            startUpload();
        }
    }

    /**
     * Only logs the new orientation; the grid, the selection and the task state are left as they
     * are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("LANDSCAPE");
        } else {
            System.out.println("PORTRAIT");
        }
    }


    /**
     * Loads the MediaStore micro thumbnail for the item's id off the UI thread and sets it on iv
     * when done; a null thumbnail leaves the view without an image.
     */
    private void setBitmap(final ImageView iv, final ImageItem imageItem) {

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap;
                if (imageItem.isVideo) {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().
                                    getContentResolver(), imageItem.id,
                            MediaStore.Video.Thumbnails.MICRO_KIND, null);
                } else {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().
                                    getContentResolver(), imageItem.id,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                iv.setImageBitmap(result);
            }

        }.execute();
    }

    /**
     * Grid cell that implements Checkable, so a GridView in CHOICE_MODE_MULTIPLE drives its
     * checked state, and the background shows the selection as orange or transparent.
     */
    class CheckableLayout extends FrameLayout implements Checkable {
        private boolean mChecked;

        public CheckableLayout(Context context, int position) {
            super(context);
        }

        @Override
        public void setChecked(boolean checked) {
            mChecked = checked;

            if (mChecked) {
                setBackgroundResource(android.R.color.holo_orange_dark);
            } else {
                setBackgroundResource(android.R.color.transparent);
            }
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }
    }

    /**
     * Grid adapter over mLocalImages; an item's id is its position.
     */
    class AppsAdapter extends BaseAdapter {
        public AppsAdapter() {

        }

        @Override
        public final int getCount() {
            return mLocalImages.size();
        }

        @Override
        public final Object getItem(int position) {
            return mLocalImages.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Each cell is a CheckableLayout whose child 0 is the thumbnail and whose optional child 1
         * is the video badge. A recycled cell may have held an item of the other kind, so the
         * badge is added or removed to match the current item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            System.out.println("getView, position=" + position);
            CheckableLayout cl;
            ImageView i,v = null;
            ImageItem imageItem = mLocalImages.get(position);
            if (convertView == null) {
                cl = new CheckableLayout(PhotoUploadActivity.this, position);
                cl.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                System.out.println("getView, convertView=null, position=" + position);

                i = new ImageView(PhotoUploadActivity.this);
                i.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A 250x250 px cell with 20 px padding on each side leaves a 210x210 area for the
                // thumbnail.
                i.setLayoutParams(new ViewGroup.LayoutParams(250, 250));
                i.setPadding(20, 20, 20, 20);
                cl.addView(i);

                if (imageItem.isVideo) {
                    v = new ImageView(PhotoUploadActivity.this);
                    v.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
                    v.setImageResource(R.drawable.video_icon);
                    // The 100x100 px badge sits 30 px from the left and 110 px from the top, so it
                    // stays inside the 250 px cell.
                    v.setX(30);
                    v.setY(110);
                    cl.addView(v);
                }
            } else {
                System.out.println("getView, convertView=Y, position=" + position);

                cl = (CheckableLayout) convertView;
                i = (ImageView) cl.getChildAt(0);
                // getChildAt returns null when the recycled cell held an image, which leaves v
                // null.
                View temp = cl.getChildAt(1);
                if (temp != null) {
                    v = (ImageView) temp;
                }
            }

            // The thumbnail is reloaded on every bind because a recycled cell still shows the
            // previous item's bitmap.
            setBitmap(i, imageItem);
            if (imageItem.isVideo) {
                if (v == null) {
                    System.out.println("Add video icon again");
                    v = new ImageView(PhotoUploadActivity.this);
                    v.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
                    v.setImageResource(R.drawable.video_icon);
                    v.setX(30);
                    v.setY(110);
                    cl.addView(v);
                }
            } else {
                if (v != null) {
                    System.out.println("remove video icon");
                    cl.removeView(v);
                }
            }

            return cl;
        }
    }

    /**
     * Alert shown when the metadata is missing or does not match; dismissing it closes the
     * activity.
     */
    private void showMetaDataError() {
        mCommonUI.showAlertDialog(getString(R.string.no_permissions),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    class OpenMetaDataAsyncTask extends AsyncTask<FileMeta, Void, Integer> {
        private ProgressDialog cmDownloadDiag;

        @Override
        protected void onPreExecute() {
            if (isFinishing()) {
                return;
            }

            System.out.println("onPreExecute");
            String msg = getString(R.string.check_authing);
            cmDownloadDiag = mCommonUI.showProgressDialog(null, msg);
        }

        @Override
        protected Integer doInBackground(FileMeta... params) {
            if (isFinishing()) {
                return null;
            }

            FileMeta meta = params[0];
            if (meta == null) {
                return 1;
            }

            int error = 1;
            try {
                // The file is downloaded into the app cache directory under a name chosen by
                // CSCacheAdaptor for this meta.
                String cachePath = getCacheDir().getCanonicalPath() + "/";
                CSCacheInterface csCacheInterface = new CSCacheAdaptor();
                csCacheInterface.setCachePath(cachePath);
                String cachePathFile = cachePath + "/" + csCacheInterface.getCacheFileName(meta);
                System.out.println("cachePath=" + cachePathFile);

                SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(PhotoUploadActivity.this);
                String tokenIDPref = getString(R.string.pref_serial_number);
                String tokenID = sharedPref.getString(tokenIDPref, null);

                String sharedRandomPref = getString(R.string.pref_shared_random);
                String randomNumber = sharedPref.getString(sharedRandomPref, null);
                // Both the serial (token id) and the wrapped shared random must be stored; if
                // either is missing, the task fails before any download.
                if (randomNumber == null || tokenID == null) return 1;

                // Decrypt sharedRandom
                DataPackage dataPackage = new DataPackage();
                // The stored value is wrapped by DataPackage and is unwrapped here so it can be
                // compared with the bindingCode entries below.
                randomNumber = dataPackage.unwrapByProgramKey(randomNumber);

                File cacheFile = new File(cachePathFile);
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                // Closing bos flushes its buffer, so the file is complete before it is read back.
                mCsInterface.downloadFile(meta, bos);
                bos.close();

                FileInputStream in = new FileInputStream(cacheFile);
                int size = in.available();
                byte[] metaData = new byte[size];
                in.read(metaData);
                in.close();

                // decrypt
                byte[] iv = new byte[16];
                iv[0] = 0x00;
                iv[1] = 0x00;
                iv[2] = 0x00;
                iv[3] = 0x00;
                iv[4] = 0x00;
                iv[5] = 0x00;
                iv[6] = 0x00;
                iv[7] = 0x00;
                iv[8] = 0x00;
                iv[9] = 0x00;
                iv[10] = 0x00;
                iv[11] = 0x00;
                iv[12] = 0x00;
                iv[13] = 0x00;
                iv[14] = 0x00;
                iv[15] = 0x00;
                // The AES key is derived from the token id by genMetaDataKey; the decrypted bytes
                // must parse as JSON and carry a matching serialNumber to go on.
                byte[] key = Utilities.genMetaDataKey(tokenID);
                byte[] ans = Utilities.DecryptAES(iv, key, metaData);
                String TEXT = new String(ans);

                JSONObject jsonObject = new JSONObject(TEXT);
                String serialNumber = jsonObject.getString("serialNumber");
                // Rejects metadata that belongs to a different key serial.
                if (serialNumber.equals(tokenID) == false) {
                    return 1;
                }

                jsonObject = new JSONObject(TEXT);
                boolean encFileName = jsonObject.getBoolean("encFileName");
                // The metadata's encFileName value replaces whatever InitTask set from @encname,
                // and the folder name below depends on it.
                mEncodeNameFlag = encFileName;

                // The last six characters of the serial form the folder suffix; for example,
                // ABCD123456 gives 123456. A serial shorter than six characters throws, and the
                // catch below turns that into error 1.
                String mSerialNumber = serialNumber.substring(serialNumber.length() - 6);
                String cloudPath = Utilities.getGuardKeyPath(PhotoUploadActivity.this) + "_" +
                        mSerialNumber + "/";
                String strPhotoUploadDirName = "ProtectedPhotos";
                // The folder name is looked up in the same encoded form that PhotoCheckTask uses
                // for file names.
                if (mEncodeNameFlag) {
                    XorNameEncryption xorNameEncryption = new XorNameEncryption();
                    strPhotoUploadDirName = xorNameEncryption.encrypt(strPhotoUploadDirName);
                }
                FileMeta fileMeta = new FileMeta();
                fileMeta.setPath(cloudPath + strPhotoUploadDirName);
                fileMeta.setFileName(strPhotoUploadDirName);
                // Looks the photo folder up first and creates it only when it is missing, so
                // retFileMeta ends up pointing at the existing or the new folder.
                retFileMeta = mCsInterface.getPhotoFolderInfo(fileMeta);
                if (retFileMeta == null) {
                    System.out.println("createFolder start");
                    PathBean pathBean = new PathBean();
                    pathBean.setPath(cloudPath);
                    pathBean.setName(strPhotoUploadDirName);

                    String guardKeyRootName = Utilities.getGuardKeyName(PhotoUploadActivity.this);
                    String folderName = guardKeyRootName + "_" + mSerialNumber;
                    pathBean.setFolderName(folderName);
                    retFileMeta = mCsInterface.createFolder(pathBean);
                    if (retFileMeta == null) {
                        System.out.println("createFolder failed");
                        return 1;
                    } else {
                        System.out.println("createFolder SUCCESS");

                    }
                } else {
                    String path = retFileMeta.getPath();
                    System.out.println("Cloud Folder is exist, path=" + path);
                }

                jsonObject = new JSONObject(TEXT);
                // The folder step above runs before the binding check, so the folder can exist
                // even when the result is 1.
                JSONArray mobileDevices = jsonObject.getJSONArray("mobileDevices");
                for (int i = 0; i < mobileDevices.length(); i++) {
                    JSONObject js = mobileDevices.getJSONObject(i);
                    String str = js.getString("bindingCode");
                    if (str.equals(randomNumber)) {
                        // Binding Success
                        error = 0;
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                error = 1;
                e.printStackTrace();
            } catch (IOException e) {
                error = 1;
                e.printStackTrace();
            } catch (JSONException e) {
                error = 1;
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception, including runtime ones from substring or the crypto
                // helpers, also ends in error 1.
                error = 1;
                e.printStackTrace();
            }


            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The result is null when the activity was finishing; returning here first keeps it
            // from being unboxed.
            if (isFinishing()) {
                return;
            }
            mCommonUI.stopProgressDialog(cmDownloadDiag);

            if (result == 1) {
                showMetaDataError();
            } else {
                // Binding confirmed: CreateFolder continues the chain and then either uploads the
                // queue or shows the grid.
                new CreateFolder().execute();
            }
        }

    }

    /**
     * Builds the grid by fetching the names in the photo folder and dropping local media whose
     * upload name, encoded when mEncodeNameFlag is set, is already there.
     */
    class PhotoCheckTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog cmProDiag;

        @Override
        protected void onPreExecute() {
            if (isFinishing()) {
                return;
            }

            String msg = getString(R.string.check_photo);
            cmProDiag = mCommonUI.showProgressDialog(null, msg);

            // Set before the background work starts, so onResume does not launch a parallel
            // InitTask.
            isProcessingFlag = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (isFinishing()) {
                return null;
            }

            int error = 0;

            // Lists the folder in retFileMeta, so it needs that field set by an earlier task.
            csfileNameList = mPhotoUploadCom.getPhotoInfoFromCloud(mCsInterface, retFileMeta);

            mLocalImages = getImages();
            System.out.println("1 mLocalImages size=" + mLocalImages.size());

            // drop local items that already exist in the cloud folder
            for (int i = 0; i < mLocalImages.size(); i++) {
                ImageItem imageItem = mLocalImages.get(i);

                File file = new File(imageItem.filePath);
                String fileName = mPhotoUploadCom.getUploadFileName(file);
                if (PhotoUploadActivity.this.mEncodeNameFlag) {
                    XorNameEncryption xorNameEncryption = new XorNameEncryption();
                    fileName = xorNameEncryption.encrypt(fileName);
                }

                boolean isExist = csfileNameList.contains(fileName);
                if (isExist == true) {
                    // Stepping i back keeps the element that shifted into slot i from being
                    // skipped. With [a, b, c] and b already in the cloud, b is removed at index 1
                    // and c is checked at index 1 next.
                    mLocalImages.remove(i);
                    i--;
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }
            mCommonUI.stopProgressDialog(cmProDiag);
            isProcessingFlag = false;

            if (result != 0) {
                Toast.makeText(PhotoUploadActivity.this, R.string.photo_check_failed, Toast.LENGTH_LONG).show();
            } else {
                long startTime = System.currentTimeMillis();

                // The grid, adapter and click listener are set up only after the list is final, so
                // the upload button does nothing until the first check completes.
                mGrid = (GridView) findViewById(R.id.gridview);

                TextView noPhotoTextView = (TextView) findViewById(R.id.textViewNoPhoto);
                if (!(mLocalImages.isEmpty())) {
                    mGrid.setVisibility(View.VISIBLE);
                    noPhotoTextView.setVisibility(View.GONE);
                } else {
                    mGrid.setVisibility(View.GONE);
                    noPhotoTextView.setVisibility(View.VISIBLE);
                }

                mGrid.setAdapter(new AppsAdapter());
                // Multiple choice mode makes GridView track checks and call setChecked on each
                // CheckableLayout.
                mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

                mUploadButton.setOnClickListener(PhotoUploadActivity.this);

                long endTime = System.currentTimeMillis();
                System.out.println("Time spend = " + (endTime - startTime));
            }
        }
    }


    class InitTask extends AsyncTask<Void, Void, Integer> {
        final int ROOT_PATH_NOT_EXIST = 1;
        final int SERIAL_NUMBER_NOT_EXIST = 2;
        final int METADATA_NOT_EXIST = 4;
        final int MAPPING_ERROR = 5;

        public FileMeta metaData = null;
        private String mSerialNumber;

        @Override
        protected void onPreExecute() {
            if (isFinishing()) {
                return;
            }

            String msg = getString(R.string.Initializing);
            cmProDiag = mCommonUI.showProgressDialog(null, msg);

            // SkyDrive authentication starts here on the UI thread, and doInBackground then polls
            // endAuth for the result.
            if (mCsInterface instanceof SkyDriveAdaptor) {
                mCsInterface.initByService(PhotoUploadActivity.this);
            }

            isProcessingFlag = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (isFinishing()) {
                return null;
            }

            if (mCsInterface instanceof SkyDriveAdaptor) {
                System.out.println("SkyDriveAdaptor doInBackground");
                int ret = -1;
                // Polls up to 10 times with 1 s sleeps, so authentication gets about 10 seconds
                // before the task fails with ROOT_PATH_NOT_EXIST.
                for (int loop = 0; loop < 10; loop++) {
                    ret = mCsInterface.endAuth();
                    if (ret == 0) {
                        System.out.println("auth success");
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (ret != 0) {
                    System.out.println("initByService failed");
                    return ROOT_PATH_NOT_EXIST;
                }
            } else {
                int ret = mCsInterface.initByService(PhotoUploadActivity.this);
                if (ret != 0) {
                    System.out.println("initByService failed");
                    return ROOT_PATH_NOT_EXIST;
                }
            }

            String serialNumber = mPhotoUploadCom.getSerialNumber();
            if (serialNumber == null) {
                System.out.println("no serialNumber");
                return SERIAL_NUMBER_NOT_EXIST;
            }

            // Requires a serial of at least six characters; the suffix becomes the folder name
            // suffix.
            mSerialNumber = serialNumber.substring(serialNumber.length() - 6);
            String cloudPath = Utilities.getGuardKeyPath(PhotoUploadActivity.this) + "_"
                    + mSerialNumber + "/";
            String guardKeyPathID = null;

            PathBean rootPathBean = mCsInterface.getRootPath();
            mArrayList = mCsInterface.listDir(rootPathBean);
            if (mArrayList == null) {
                return ROOT_PATH_NOT_EXIST;
            }
            for (int i = 0; i < mArrayList.size(); i++) {
                FileMeta fileMeta = mArrayList.get(i);

                if (fileMeta.isDir() == false) {
                    continue;
                }

                String dirName = fileMeta.getFileName();
                boolean isStartGKName = dirName.contains(Utilities.getGuardKeyName(PhotoUploadActivity.this));
                if (isStartGKName == false) {
                    continue;
                }

                // Compares the trailing characters of each matching directory name with the
                // six-character suffix; a name ending in 123456 matches the suffix 123456.
                String getSerial = dirName.substring(dirName.length() - mSerialNumber.length());
                System.out.println("getSerial=" + getSerial);
                if (mSerialNumber.equals(getSerial)) {
                    // Found
                    guardKeyPathID = fileMeta.getId();
                    break;
                }
            }

            // skip this check for dropbox
            if ((guardKeyPathID == null) && (!(mCsInterface instanceof DropBoxAdaptorV2))) {
                return MAPPING_ERROR;
            }

            // For Dropbox, guardKeyPathID may still be null here, and the PathBean then identifies
            // the folder by cloudPath alone.
            mPathBean = new PathBean(cloudPath, guardKeyPathID);
            // Lists the serial-named folder itself to find the marker files.
            mArrayList = mCsInterface.listDir(mPathBean);
            if (mArrayList == null) {
                return MAPPING_ERROR;
            }
            boolean bEnc = false;
            boolean bMeta = false;
            for (int i = 0; i < mArrayList.size(); i++) {
                FileMeta fileMeta = mArrayList.get(i);

                if (fileMeta.isDir()) {
                    continue;
                }

                String fileName = fileMeta.getFileName();
                // The loop stops at @gkmetadata, so an @encname entry listed after it is not
                // reached; OpenMetaDataAsyncTask then sets mEncodeNameFlag from the metadata
                // instead.
                if (fileName.equals("@gkmetadata") && !bMeta) {
                    metaData = fileMeta;
                    break;
                } else if (fileName.equals("@encname") && !bEnc) {
                    mEncodeNameFlag = true;
                    bEnc = true;
                }

                if (bEnc && bMeta) {
                    break;
                }
            }

            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(PhotoUploadActivity.this);
            String versionClassKey = getString(R.string.pref_version_class);
            String versionClassValue = sharedPref.getString(versionClassKey, "00");
            // Version class 01 (the default is 00) requires the metadata file; any other class
            // goes on without it.
            if (versionClassValue != null && versionClassValue.equals("01")) {
                // @gkmetadata must exist
                if (metaData == null) {
                    return METADATA_NOT_EXIST;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            isProcessingFlag = false;

            if (result == METADATA_NOT_EXIST) {
                mCommonUI.stopProgressDialog(cmProDiag);
                showMetaDataError();
            } else if (result == MAPPING_ERROR) {
                mCommonUI.stopProgressDialog(cmProDiag);
                String msgHeader = getString(R.string.no_binded_safetybox_head);
                String msgTail = getString(R.string.no_binded_safetybox_tail);
                String msg = msgHeader + Utilities.getGuardKeyName(PhotoUploadActivity.this) + "_"
                        + mSerialNumber + msgTail;

                DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                mCommonUI.showAlertDialog(msg, exitListener);
            } else if (result != 0) {
                mCommonUI.stopProgressDialog(cmProDiag);
                Toast.makeText(PhotoUploadActivity.this, R.string.photo_check_failed, Toast.LENGTH_LONG).show();
            } else {
                // With metadata, this dialog is closed and cleared so the later tasks show their
                // own. Without metadata, CreateFolder sees cmProDiag is not null and keeps the
                // Initializing dialog open.
                if (metaData != null) {
                    mCommonUI.stopProgressDialog(cmProDiag);
                    cmProDiag = null;
                    new OpenMetaDataAsyncTask().execute(metaData);
                } else {
                    new CreateFolder().execute();
                }
            }
        }

    }

    /**
     * Finds or creates the photo folder in retFileMeta, returning 0 for ok, 2 for no serial and 3
     * when creation fails. It then either uploads the shared queue or runs PhotoCheckTask.
     */
    class CreateFolder extends AsyncTask<Void, Void, Integer> {
        private String mSerialNumber;

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.Initializing);
            // Reuses the dialog InitTask left open, so the user sees one continuous Initializing
            // dialog.
            if (cmProDiag == null) {
                cmProDiag = mCommonUI.showProgressDialog(null, msg);
            }

            isProcessingFlag = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String serialNumber = mPhotoUploadCom.getSerialNumber();
            if (serialNumber == null) {
                System.out.println("no serialNumber");
                return 2;
            }

            mSerialNumber = serialNumber.substring(serialNumber.length() - 6);
            String cloudPath = Utilities.getGuardKeyPath(PhotoUploadActivity.this) + "_"
                    + mSerialNumber + "/";
            String strPhotoUploadDirName = "ProtectedPhotos";
            if (mEncodeNameFlag) {
                XorNameEncryption xorNameEncryption = new XorNameEncryption();
                strPhotoUploadDirName = xorNameEncryption.encrypt(strPhotoUploadDirName);
            }
            FileMeta fileMeta = new FileMeta();
            fileMeta.setPath(cloudPath + strPhotoUploadDirName);
            fileMeta.setFileName(strPhotoUploadDirName);
            retFileMeta = mCsInterface.getPhotoFolderInfo(fileMeta);
            if (retFileMeta == null) {
                System.out.println("createFolder start");
                PathBean pathBean = new PathBean();
                pathBean.setPath(cloudPath);
                pathBean.setName(strPhotoUploadDirName);

                String guardKeyRootName = Utilities.getGuardKeyName(PhotoUploadActivity.this);
                String folderName = guardKeyRootName + "_"
                        + serialNumber.substring(serialNumber.length() - 6);
                pathBean.setFolderName(folderName);
                retFileMeta = mCsInterface.createFolder(pathBean);
                if (retFileMeta == null) {
                    System.out.println("createFolder failed");
                    return 3;
                } else {
                    System.out.println("createFolder SUCCESS");

                }
            } else {
                String path = retFileMeta.getPath();
                System.out.println("Cloud Folder is exist, path=" + path);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mCommonUI.stopProgressDialog(cmProDiag);

            if (result != 0) {
                Toast.makeText(PhotoUploadActivity.this, R.string.photo_check_failed, Toast.LENGTH_LONG).show();
            } else {
                Set<String> photoUriSet = new HashSet<String>();
                String uploadPref = getString(R.string.pref_upload_photos);
                SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(PhotoUploadActivity.this);
                // Used without copying because the set is only iterated here, never changed.
                photoUriSet = sharedPref.getStringSet(uploadPref, photoUriSet);
                if (photoUriSet.isEmpty()) {
                    new PhotoCheckTask().execute();
                } else {
                    uploadFileList.clear();

                    for (String uriStr : photoUriSet) {
                        Uri uri = Uri.parse(uriStr);
                        // URIs that cannot be turned into a file path are skipped, so the list may
                        // be shorter than the queue, or empty.
                        String uriAbsPath = MagicFileChooser.getAbsolutePathFromUri(PhotoUploadActivity.this, uri);
                        if (uriAbsPath != null) {
                            File uploadFile = new File(uriAbsPath);
                            uploadFileList.add(uploadFile);
                        }
                    }

                    // Marks the list as the shared queue, so removeUploadQueue deletes the stored
                    // URIs when the upload starts or cannot start.
                    mUploadQueued = true;
                    startUpload();
                }
            }
        }

    }

    /**
     * Uploads uploadFileList into the folder in retFileMeta behind a progress dialog, then
     * refreshes the grid.
     */
    class PhotoUploadTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog cmProDiag;

        @Override
        protected void onPreExecute() {
            if (isFinishing()) {
                return;
            }

            // The queue is removed as soon as the upload starts, before any file is sent, so a
            // failed upload is not retried from the queue.
            removeUploadQueue();
            String msg = getString(R.string.upload_in_progress);
            // OneDrive gets a plain progress dialog with no updates; other clouds get a percentage
            // dialog whose button calls photoUploadCancel.
            if (mCsInterface.getCloudName().equals("OneDrive")) {
                cmProDiag = mCommonUI.showProgressDialog("", msg);
            } else {
                cmProDiag = mCommonUI.startPercentDialog(msg,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                mPhotoUploadCom.photoUploadCancel();
                            }
                        });
            }

            isProcessingFlag = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isFinishing()) {
                return null;
            }

            int uploadNum = uploadFileList.size();
            System.out.println("Upload number=" + uploadNum);
            // Copies the id, path, name and cloud name into a fresh FileMeta, so photoUpload
            // receives only these four fields of the folder.
            FileMeta fileMeta = new FileMeta();
            fileMeta.setId(retFileMeta.getId());
            fileMeta.setPath(retFileMeta.getPath());
            fileMeta.setFileName(retFileMeta.getFileName());
            fileMeta.setCsName(retFileMeta.getCsName());

            if (mCsInterface.getCloudName().equals("OneDrive")) {
                mPhotoUploadCom.photoUpload(fileMeta,
                        uploadFileList, true, mEncodeNameFlag, null, null);
            } else {
                mPhotoUploadCom.photoUpload(fileMeta,
                        uploadFileList, true, mEncodeNameFlag, mCommonUI, cmProDiag);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            mCommonUI.stopProgressDialog(cmProDiag);
            isProcessingFlag = false;

            // Runs the check again so that uploaded files, now present in the cloud, drop out of
            // the grid.
            new PhotoCheckTask().execute();
        }
    }

}
