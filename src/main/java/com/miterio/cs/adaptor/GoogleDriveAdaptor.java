/*
 * Adapts the Drive v2 REST client to the app's cloud-storage interface. It covers authorization,
 * listing a folder's children by parent id, metadata lookup, streaming downloads into a caller's
 * OutputStream, chunked uploads, folder creation and a stack of browsed paths. init must run
 * first, since it stores the Activity and creates the path stack. The picked account name lives in
 * default SharedPreferences, and startAuth, setAccount or initByService must build the static
 * Drive service from it before any remote call. downloadFile and cancelDownloadFile coordinate
 * across threads through two volatile flags, and listDir reports failures through getErrorCode
 * instead of exceptions.
 */
package com.miterio.cs.adaptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.DownloadProgressListener;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.guardkeyapp.R;
import com.miterio.utils.CommonUI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public class GoogleDriveAdaptor implements CloudStorageInterface {

    /**
     * Written only by listDir: 0 after a successful listing, AUTH_FAILED or IO_FAILED after a
     * failed one. It keeps that value until the next listDir call and is read through
     * getErrorCode.
     */
    private int mErrorCode = 0;
    private Activity mActivity;
    /**
     * Static, so it is shared by every instance, and the static helpers retrieveFiles and
     * searchDir read it directly. It stays null until startAuth finds a stored account, setAccount
     * runs, or initByService finds an account.
     */
    private static Drive service;
    private GoogleAccountCredential mCredential;
    private DownloadProgressListener mDpListener = new DownloadProgressListener();
    /**
     * Set by cancelDownloadFile on one thread and polled by downloadFile on another, so it is
     * volatile. Both methods clear it once the cancel has been handled.
     */
    private volatile boolean isCancelDownload=false;
    /**
     * True from the start of downloadFile until its finally block; cancelDownloadFile keeps
     * waiting while this is true.
     */
    private volatile boolean isDownloading=false;
    /**
     * The local file stream opened by insertFile, kept in a field so cancelUploadFile can close it
     * while insert.execute is still running.
     */
    private FileInputStream fileStream;
    /**
     * Starts at -1 so the first computed percentage, even 0, is greater and gets reported.
     */
    private int mCurrentProgress = -1;
    private static final String CS_NAME = "Google Drive";
    private static final String ROOT_PATH = "root";
    /**
     * Created in init, so pushPath, popPath and clearPath throw NullPointerException if init has
     * not been called.
     */
    private Stack<PathBean> mPathStack;
    private InputStreamContent mediaContent;
    /**
     * 初始化, 檢查 Google Play Services 是否可用.
     * 此初始化不會跳出 Login 視窗
     * @param ac
     * @return 0 : 成功, 7 : Google Play Services 無法使用
     */

    @Override
    public int init(Activity ac){
        mActivity=ac;
        mPathStack=new Stack<>();
        // Only checks that Play Services are usable and does not sign in. Any status other than
        // SUCCESS, including one the user could resolve, returns INIT_FAILED.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);


        if(status == ConnectionResult.SUCCESS)
            return 0;
        else
            return INIT_FAILED;
    }

    /**
     * Retrieve a list of File resources.
     *
     * @param folderId ID of the folder to print files from.
     * @return List of File resources.
     */
    private static List<com.google.api.services.drive.model.File> retrieveFiles(String folderId)
            throws IOException {
        List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
        Drive.Files.List request = service.files().list();
        // Selects the items that list folderId among their parents and are not in the trash. Drive
        // accepts "root" as the id of the My Drive root, which is how getRootPath and the lookups
        // below start.
        request.setQ("'" + folderId + "' in parents" + " and trashed=false");




        // Follows nextPageToken until it is missing or empty, adding every page to the result. An
        // IOException on any page propagates and discards the pages already read.
        do {
            FileList files = request.execute();

            result.addAll(files.getItems());
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        return result;
    }

    /**
     * 若尚未設定 google account, 開啟選擇帳號的 Activity;
     * 否則在背景檢查授權, 結果會回到 onActivityResult.
     * @return 6 : 已開啟選擇帳號的 Activity, 1 : 已開始背景檢查授權
     */
    @Override
    public int startAuth(){
        // Stays AUTHING when an account is already stored; in that case the real outcome arrives
        // later as an activity result.
        int res = AUTHING;

        // Initialize credentials.
        mCredential =
                GoogleAccountCredential.usingOAuth2(mActivity.getApplicationContext(), Arrays.asList(DriveScopes.DRIVE));
        //探看是否有設定google account
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String googleAccountPref = mActivity.getString(R.string.pref_google_account);

        String googleAccount =
                sharedPref.getString(googleAccountPref, null);


        // With no stored account, the account picker is opened and its result goes to the
        // Activity's onActivityResult under REQUEST_ACCOUNT_PICKER. In this class the service is
        // then only built, and the name only saved, once setAccount receives that name.
        if(googleAccount==null){
            System.out.println("googleAccount == null");
            Intent intent=null;

                intent = mCredential.newChooseAccountIntent();
                mActivity.startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);


            res = CHOOSE_USER;
        }else{
            System.out.println("googleAccount="+googleAccount);
            mCredential.setSelectedAccountName(googleAccount);
            // Rebuilt before the task starts because CheckAuthAsyncTask reads the static service
            // on its worker thread.
            service = getDriveService(mCredential);


            // Returns without waiting for the check; CheckAuthAsyncTask reports the outcome by
            // starting an activity for a result.
            new CheckAuthAsyncTask().execute();

        }




        return res;
    }

    /**
     * 為 startAuth 收尾
     * @return 0 : success
     */
    @Override
    public int endAuth(){
        return 0;
    }

    /**
     * Builds a FileMeta from a Drive item: the cloud name, title, id, modified time in epoch
     * milliseconds, the folder flag, the download URL for files only, and the size, with a missing
     * size stored as 0.
     */
    private FileMeta copyMetaData(com.google.api.services.drive.model.File file){

        FileMeta fileMeta=new FileMeta();

        fileMeta.setCsName(getCloudName());
        fileMeta.setFileName(file.getTitle());
        fileMeta.setId(file.getId());
        // 修改時間 (毫秒)
        DateTime dataTime = file.getModifiedDate();
        long time = dataTime.getValue();
        fileMeta.setUnixTime(time);
        // 若mimeType = "application/vnd.google-apps.folder",即為資料夾
        if(file.getMimeType().equals("application/vnd.google-apps.folder")){
            fileMeta.setIsDir(true);
        }else{
            fileMeta.setIsDir(false);
            fileMeta.setDownloadUrl(file.getDownloadUrl());
        }


        Long fileSize = file.getFileSize();
        if(fileSize!=null)
            fileMeta.setSize(fileSize.longValue());
        else
            fileMeta.setSize(0L);

        return fileMeta;


    }


    /**
     * 列出 Path 路徑下的所有檔案, 包含檔案與資料夾
     * @param pathBean 要列出的路徑
     * @return 若整個過程都正常沒有問題,則回傳list,若list data count > 0,表示有東西,
     *       若list data count <= 0 表示沒東西
     *         若回傳null pointer,則要取 errCode 來查看哪裡有問題
     *            4 : 需要重新授權
     *            5 : 回傳前, 可能網路錯誤或伺服器內部錯誤
     */
    @Override
    public ArrayList<FileMeta> listDir(PathBean pathBean){
        String path = pathBean.getPath();
        String id = pathBean.getId();
        System.out.printf("Path=%s, ID=%s\n", path, id);
        // The query uses only the id; the path is only printed.
        ArrayList<FileMeta> list = new ArrayList<FileMeta>();

        try {
            List<File> children = retrieveFiles(id);
            for (File child : children) {
                FileMeta fileMeta = copyMetaData(child);
                list.add(fileMeta);

            }
            // Reset on success so an earlier failure code is not reported after a good listing.
            mErrorCode = 0;
            return list;
        } catch (UserRecoverableAuthIOException e) {
            System.out.println("UserRecoverableAuthIOException");

            mErrorCode = AUTH_FAILED;
        } catch (IOException e) {
            mErrorCode = IO_FAILED;

        }

        return null;
    }


    /**
     * 取得檔案的meta data(大小/檔案修改日期...)
     * 只會用到 FileMeta.id, 其他欄位不需要存取
     * @return 檔案的meta data
     */
    @Override
    public FileMeta getMetaData(FileMeta fileMeta){
        String itemId = fileMeta.getId();



        FileMeta retFileMeta = null;

        try {
            // A single files.get request by id; no other field of the argument is read.
            File file = service.files().get(itemId).execute();

            if (file == null) {
                return null;
            } else {
                File.Labels labels = file.getLabels();
                // A trashed item yields a FileMeta with only its size set to 0, so the caller gets
                // no id or name for it.
                if(labels.getTrashed()){
                    System.out.println("File is trashed");

                    retFileMeta = new FileMeta();
                    retFileMeta.setSize(0L);
                } else {

                    retFileMeta = copyMetaData(file);
                }
            }

        } catch (IOException e) {
            // On failure the result stays null and mErrorCode is not changed.
            System.out.println("An error occured: " + e);
        }
        return retFileMeta;
    }

    /**
     * Sends a GET to the item's download URL through the service's request factory, so the request
     * carries the account's OAuth credential. It returns the response body stream, or null when
     * there is no URL, the size is negative, or the request throws.
     */
    private InputStream downloadFile(FileMeta fileMeta) {
        java.io.InputStream is = null;
        String downloadUrl = fileMeta.getDownloadUrl();
        if (downloadUrl != null && fileMeta.getSize() >= 0) {
            try {
                HttpResponse resp =
                        service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl))
                                .execute();
                is = resp.getContent();
            } catch (IOException e) {
                // An error occurred.
                e.printStackTrace();
            }
        }
        return is;
    }

    /**
     * Turns bytes read into a whole percentage and notifies the listener only when it rises, so
     * each value is reported at most once per download. For example, 32768 bytes of 100000 gives
     * 0.32768, then 32.768, truncated to 32. A fileSize of 0 gives Infinity, which the int cast
     * turns into Integer.MAX_VALUE.
     */
    private void updataDownloadProgress(long readSize, long fileSize) {
        float downloadProgress=  (float)readSize / (float)fileSize;
        int currentProgress = (int)(downloadProgress * 100);

        if(currentProgress > mCurrentProgress) {
            mCurrentProgress = currentProgress;
            mDpListener.onProgressUpdate(mCurrentProgress);
        }
    }

    /**
     * 下載fileMeta所指定的檔案,存至os指定的位置
     * 此函式會blocking, 直到下載完成或錯誤
     * @param fileMeta 要下載哪個檔案.
     * @param os       OutputStream類別, 下載來的資料予以填入此串流
     * @return  0 : success
     *         -1 : 不能下載資料夾
     *          2 : 已取消下載
     *          3 : 超過配額
     *          5 : 非配額的讀寫錯誤
     */
    @Override
    public int downloadFile(FileMeta fileMeta, final OutputStream os){
     /*
        1. 取得要下載的檔案大小
        2. 取得檔案來源
        3. 將檔案寫入至OutputStream
      */


        if(fileMeta.isDir()){

            System.out.println("cannot download a dir");
            return -1;
        }

        InputStream inputStream =null;
        // Reads go through a 64 KiB buffer.
        final int  BUFFER_LEN = 64*1024;
        final long fileSize = fileMeta.getSize();

        BufferedInputStream bis = null;
        long readSize = 0;
        // Reset for each download so progress is reported again from its first percentage.
        mCurrentProgress = -1;
        System.out.println("fileSize="+fileSize);
        // Set before the request is made, so a cancel issued while the connection is still opening
        // also waits for this method to finish.
        isDownloading = true;
        try {
            inputStream = downloadFile(fileMeta);
            bis = new BufferedInputStream(inputStream);

            byte[] buffer = new byte[BUFFER_LEN];
            int size;

            // The flag is checked only between reads, so a cancel takes effect after the current
            // read returns. Clearing it at the end, or the download ending, releases the wait in
            // cancelDownloadFile.
            while (!isCancelDownload) {
                size = bis.read(buffer);

                // The stream returns -1 at its end, which ends the loop with SUCCESS. That return
                // still runs the finally block, which clears isDownloading.
                if (size > 0) {
                    os.write(buffer, 0, size);
                    readSize += size;

                    updataDownloadProgress(readSize, fileSize);
                }else{
                    return SUCCESS;
                }

            }

            System.out.println("Cancel Download");
            // Cleared here so the next download does not stop at once on a stale flag.
            isCancelDownload = false;
            return DONWLOAD_CANCELED;

        } catch (IOException e) {
            e.printStackTrace();
            String errMsg = e.getMessage();

            // Only this exact message maps to 3. Every other IOException, including the read of
            // the null stream left by a failed request, returns 5.
            if("write failed: EDQUOT (Quota exceeded)".equals(errMsg)) {

                return OUT_OF_SPACE;
            }

            return IO_FAILED;
        } finally {
            // Clearing this releases the waiting loop in cancelDownloadFile. The caller's
            // OutputStream is neither flushed nor closed here; only the two input streams are
            // closed.
            isDownloading = false;
            try {
                System.out.println("Release Resource");
                if (bis != null) bis.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * 取消下載, 會等到下載結束才返回
     * @param id
     * @return  0 : 成功取消下載
     *          1 : 該檔案已經取消下載,無法再繼續取消
     */
    @Override
    public int cancelDownloadFile(int id){
        System.out.println("Cancel start");
        // Waits, polling every 300 ms, while downloadFile runs on another thread and has not yet
        // cleared the flag; the flag is cleared here too for a download that ended without seeing
        // it. The id argument is not used.
        if(!isCancelDownload) {
            isCancelDownload = true;

            // When no download is running, the first check exits the loop, so 0 is returned even
            // though nothing was cancelled. A second caller that arrives while a cancel is pending
            // gets 1.
            while (true) {
                if (isCancelDownload && isDownloading) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("Cancel finish");

                    break;
                }

            }
            isCancelDownload = false;
            return 0;
        }else
            return 1;
    }

    @Override
    public int cancelUploadFile(){

        // Closes the stream that the uploader reads from, and always returns 0, whether or not an
        // upload is running.
        if(fileStream!=null) {
            try {

                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * 當下載進行中,會將fileMeta下載進度1~100%,回報回DownloadProgressListener
     * @param dpListener : 下載進度更新時,需要通知的listener,當用戶沒有設定時,使用預設的 DownloadProgressListener
     */
    @Override
    public void setDownloadProgressListener(DownloadProgressListener dpListener){
        // Replaces the default listener. Notifications come from the thread that runs
        // downloadFile, not necessarily the UI thread.
        mDpListener=dpListener;
    }

    /**
     * 當有錯誤發生時,去呼叫 getErrorCode 來得到錯誤代碼,此值若=0,表示沒有錯誤
     * 可以透過此方法的回覆值,而知道哪個操作發生了錯誤
     * eg: if(listDir() == null) System.out.println("err code="+getErrorCode());
     * @return 哪個功能的錯誤值
     */
    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 登出google drive
     * @return
     */
    @Override
    public int logout(){
        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPref.edit();

        String googleAccountPref = mActivity.getString(R.string.pref_google_account);

        editor.remove(googleAccountPref);
        // commit writes synchronously, so the startAuth call below already finds no stored account
        // and opens the account picker. AUTHING is returned regardless of what startAuth returns.
        editor.commit();

        startAuth();
        return AUTHING;
    }

    @Override
    public int reset(){
        // Forgets the stored account without starting authorization again; the static service
        // built earlier is left as it is.
        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPref.edit();

        String googleAccountPref = mActivity.getString(R.string.pref_google_account);

        editor.remove(googleAccountPref);
        editor.commit();
        return 1;

    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        // The credential is the request initializer, so every request from this service carries
        // the selected account's OAuth token.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .build();
    }

    @Override
    public int setAccount(String account){
        System.out.println("setAccount="+account);
        // Requires mCredential, which only startAuth and initByService create; calling this first
        // throws NullPointerException.
        mCredential.setSelectedAccountName(account);
        service = getDriveService(mCredential);

        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        String googleAccountPref = mActivity.getString(R.string.pref_google_account);
        // Saved so later calls to startAuth or initByService use this account instead of opening
        // the picker.
        editor.putString(googleAccountPref, account);
        editor.commit();

        return 0;
    }


    /**
     * 呼叫它把 PathBean 放入 Stack 中.
     * @param pathBean
     */
    @Override
    public void pushPath(PathBean pathBean){
        mPathStack.push(pathBean);
    }


    /**
     * 呼叫它把 PathBean 從 Stack 中取出,若 Stack 為 Empty,則回傳 null;
     */
    @Override
    public PathBean popPath(){
        PathBean  pathBean = null;
        try{
            // An empty stack yields null instead of propagating the exception.
            pathBean=mPathStack.pop();
        }catch(EmptyStackException e){
            System.out.println("EmptyStackException");

        }


        return pathBean;
    }


    /**
     * 呼叫它 清空 Stack
     */
    @Override
    public void clearPath(){
        mPathStack.clear();
    }

    /**
     *
     * @return 傳回 CS root path PathBean
     */
    @Override
    public PathBean getRootPath(){


        // "/" is the displayed path and "root" is the Drive alias that retrieveFiles accepts as a
        // folder id.
        PathBean pathBean = new PathBean("/", ROOT_PATH);

        return pathBean;

    }

    @Override
    public FileMeta createFolder(PathBean pathBean)
    {
        FileMeta retFileMeta=null;

        List<File> list = null;


        try {

            // The parent is found by title search. An IOException leaves list null, and the method
            // then returns null without creating anything.
            list = searchDir(pathBean.getFolderName());
        } catch (IOException e) {

            e.printStackTrace();
        }

        if(list == null){
            System.out.println("list == null");
        }else if(list.isEmpty()==true){
            System.out.println("searchDir no result");
        }else{

            // Takes the first folder whose title contains getFolderName as a substring; Drive
            // decides which match comes first. The new folder is titled getName and placed under
            // that match.
            File file=list.get(0);
            String id=file.getId();
            String name = pathBean.getName();
            System.out.println("name=" + name);

            File body = new File();
            body.setTitle(name);
            body.setMimeType("application/vnd.google-apps.folder");
            body.setParents(Arrays.asList(new ParentReference().setId(id)));

            File retFile=null;
            try {
                retFile = service.files().insert(body).execute();
                retFileMeta=copyMetaData(retFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return retFileMeta;

    }

    //被 uploadFile 調用
    private File insertFile(Drive service, String title, String description,
                            String parentId, String mimeType, String filename, final CommonUI commonUI, final ProgressDialog progressDialog) {
        // File's metadata.
        File body = new File();
        body.setTitle(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

                // Set the parent folder.
        if (parentId != null && parentId.length() > 0) {
            body.setParents(
                    Arrays.asList(new ParentReference().setId(parentId)));
        }

        // File's content.
        java.io.File fileContent = new java.io.File(filename);
        // The size is used only in the log lines below.
        final float fileSize = (float) fileContent.length();
        try {
            fileStream = new FileInputStream(fileContent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // The length is set because MediaHttpUploader can report getProgress only when the content
        // length is known. This local shadows the mediaContent field, which stays unset.
        InputStreamContent mediaContent = new InputStreamContent(mimeType, new BufferedInputStream(fileStream));
        mediaContent.setLength(fileContent.length());

        File file=null;
        try {
            Drive.Files.Insert insert=service.files().insert(body, mediaContent);
            MediaHttpUploader uploader =insert.getMediaHttpUploader();

            //returns a com.google.api.client.googleapis.media.MediaHttpUploader object.
            //It has a number of interesting methods, such as isDirectUploadEnabled() and getNumBytesUploaded().
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(256 * 1024);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
                    if(commonUI!=null){
                        Log.d("miterio","1.目前"+mediaHttpUploader.getNumBytesUploaded()+",總共"+fileSize);
                        Log.d("miterio","2.目前"+mediaHttpUploader.getProgress()*1000+",總共"+fileSize);
                        // Runs on the thread that called insert.execute. Any exception from the
                        // dialog update is swallowed so it cannot abort the upload.
                        try
                        {commonUI.updateProgressDialog(progressDialog, (int) (mediaHttpUploader.getProgress()*100));}
                        catch (Exception e)
                        {e.printStackTrace();}

                    }
                }
            });
            // Blocks until every chunk is sent. An IOException, including one from a stream closed
            // by cancelUploadFile, leaves file null.
            file = insert.execute();


        } catch (IOException e) {
            e.printStackTrace();
        }


        return file;
    }


    /**
     * 上傳本地檔案filePath 至 fileMeta 指定的雲端資料夾
     * 此函式會blocking, 直到上傳完成或錯誤
     * @param fileMeta 要上傳至哪個雲端資料夾 (id) 及檔名
     * @param filePath 要上傳哪個本地檔案
     * @return 上傳失敗, 則 return null
     *         若上傳成功, 回傳雲端的 FileMeta(size,time), 以便更新本地的db
     */
    @Override
    public FileMeta uploadFile(FileMeta fileMeta, String filePath, CommonUI commonUI, ProgressDialog progressDialog){

        FileMeta respFileMeta = null;
        String mimeType = "";
        java.io.File jFile = new java.io.File(filePath);
        String title=fileMeta.getFileName();
        // Here the id is the target folder's id, not the id of an item being replaced.
        String parentId = fileMeta.getId();
        String description = "";


        try {
            // Takes the extension from the file URI and maps it to a MIME type, for example
            // ".../a.jpg" to "jpg" to "image/jpeg". An unknown extension leaves mimeType null, and
            // it is passed on as null.
            mimeType = MimeTypeMap.getFileExtensionFromUrl(jFile.toURI().toURL().toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        }

        File file=insertFile(service, title, description, parentId, mimeType, filePath, commonUI, progressDialog);
        if(file!=null) {
            String fileID = file.getId();
            long unixTime=file.getModifiedDate().getValue();
            FileMeta newfileMeta = new FileMeta();
            newfileMeta.setId(fileID);
            // A second request fetches fresh metadata for the new item by id.
            respFileMeta=getMetaData(newfileMeta);
            // The upload is done even when that request fails; the insert response holds the meta.
            if(respFileMeta == null) respFileMeta = copyMetaData(file);
            // The modified time and title are overwritten with the insert response's time and the
            // requested name.
            respFileMeta.setUnixTime(unixTime);
            respFileMeta.setFileName(fileMeta.getFileName());

        }

        return respFileMeta;
    }

    /**
     * 在背景服務中使用前被呼叫，需提供應用程式的Context以及已儲存的帳號
     * @param ac 應用程式的Context
     * @return 成功初始化: 0
     *         應用程式還未登入以取得Authorization: 7
     */
    @Override
    public int initByService(Context ac){
        // Works from any Context, such as a background service. It never opens the picker or a
        // consent screen, so an account missing or not yet authorized just yields INIT_FAILED.
        mCredential =
                GoogleAccountCredential.usingOAuth2(ac, Arrays.asList(DriveScopes.DRIVE));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ac);
        String googleAccountPref = ac.getString(R.string.pref_google_account);

        String googleAccount =
                sharedPref.getString(googleAccountPref, null);
        int res=INIT_FAILED;
        if(googleAccount==null){
            System.out.println("googleAccount == null");
        }else{
            System.out.println("googleAccount="+googleAccount);
            mCredential.setSelectedAccountName(googleAccount);
            service = getDriveService(mCredential);


            try{
                // A blocking network request, so this method has to run off the main thread. An
                // about request is used only to prove that the token is accepted.
                service.about().get().execute();
                res= 0;
            }catch (UserRecoverableAuthIOException e) {
                System.out.println("UserRecoverableAuthIOException");

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return res;
    }


    /**
     * Checks the stored account's authorization off the UI thread while a progress dialog is
     * shown; onPreExecute and onPostExecute run on the UI thread. Each outcome starts an activity
     * for a result: AuthFinishActivity with REQUEST_AUTHORIZATION_FINISH on success, Google's
     * consent screen with REQUEST_AUTHORIZATION when consent is needed, and AuthFinishActivity
     * with REQUEST_AUTH_IO_ERROR on other I/O failures.
     */
    class CheckAuthAsyncTask extends AsyncTask<Void, Void, Void>{
        private ProgressDialog cmProDiag;
        private CommonUI mCommonUI;

        @Override
        protected void onPreExecute() {
            mCommonUI=new CommonUI(mActivity);
            String str = mActivity.getString(R.string.check_authing);
            cmProDiag = mCommonUI.showProgressDialog(null, str);

        }

        @Override
        protected Void doInBackground(Void... params){


            try{
                service.about().get().execute();


                Intent intent = new Intent(mActivity, AuthFinishActivity.class);

                mActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION_FINISH);
            }catch (UserRecoverableAuthIOException e) {
                System.out.println("UserRecoverableAuthIOException");
                // The exception's intent opens the consent screen; its result returns to the
                // Activity under REQUEST_AUTHORIZATION.
                mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);

            } catch (IOException e) {
                e.printStackTrace();
                Intent intent = new Intent(mActivity, AuthFinishActivity.class);
                mActivity.startActivityForResult(intent, REQUEST_AUTH_IO_ERROR);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mCommonUI.stopProgressDialog(cmProDiag);

        }



    }

    private static List<File> searchDir(String name) throws IOException {
        List<File> result = new ArrayList<File>();
        Drive.Files.List request = service.files().list();

        // This limits each page to one item, but the loop below follows page tokens, so the result
        // can still hold every match, fetched one request per item.
        request.setMaxResults(1);

        // escape backslashes and quotes for the Drive query string
        String escapedName = name == null ? null : name.replace("\\", "\\\\").replace("'", "\\'");
        // A null name puts the word null into the query through string concatenation.
        String strQ = "title contains '" +escapedName+ "' and mimeType = 'application/vnd.google-apps.folder'" + " and trashed=false";
        System.out.println("Q="+strQ);

        request.setQ(strQ);

        do {
            FileList files = request.execute();
            result.addAll(files.getItems());

            request.setPageToken(files.getNextPageToken());
        }

        while (request.getPageToken() != null && request.getPageToken().length() > 0);

        return result;
    }

    /**
     * Returns the first item in list order whose title equals name exactly, or null if none does.
     * It does not check whether the item is a folder.
     */
    private File searchDirInList(List<File> list, String name){
        File res=null;
        File file;
        for(int i=0 ; i<list.size() ; i++){
            file=list.get(i);
            String title=file.getTitle();

            if(title.equals(name)){
                System.out.println("Got "+title);
                res=file;
                break;
            }
        }

        return res;
    }

    /**
     * 取得 CS 的雲端檔案資料夾: 根目錄下 path 第一層資料夾中名為 filename 的資料夾
     *
     * @param fileMeta 相關的檔案資訊, 其中只會用到  path + filename
     * @return 若存在, 回傳該資料夾之 FileMeta, 否則回傳 null
     */
    @Override
    public FileMeta getPhotoFolderInfo(FileMeta fileMeta){
        FileMeta retFileMeta=null;

        String path=fileMeta.getPath();
        String folderName=fileMeta.getFileName();



        // Requires a path that starts with "/". For "/A/B", split gives "", "A" and "B", so index
        // 1 is "A". A path of "/" splits into an empty array, and index 1 then throws
        // ArrayIndexOutOfBoundsException.
        String[] pathArr= path.split("/");


        String targetRootPath=pathArr[1];


        List<File> list = null;

        try {

           // Lists every item in the root, files as well as folders, and matches titles exactly
           // instead of querying by name.
           list = retrieveFiles(ROOT_PATH);
        } catch (IOException e) {

            e.printStackTrace();
            return retFileMeta;
        }

        if(list == null){
            System.out.println("list == null");
        }else if(list.isEmpty()==true){
            System.out.println("searchDir no result");
        }else{

            // Only the first root item titled like the first path segment is searched; a later
            // item with the same title is never examined.
            File file=searchDirInList(list, targetRootPath);

            if(file==null){
                System.out.println("No GuardKeySafetybox");
            }else{
                String id = file.getId();
                try {

                    list = retrieveFiles(id);
                } catch (IOException e) {

                    e.printStackTrace();
                    return retFileMeta;
                }

                if(list == null){
                    System.out.println("list == null");
                }else if(list.isEmpty()==true){
                    System.out.println("searchDir no result");
                }else{
                    // The child is matched by title alone, so a plain file with that name is
                    // returned as well as a folder.
                    File childFile=searchDirInList(list, folderName);
                    if(childFile==null){
                        System.out.println("No photoDir");
                    }else{
                        System.out.println("Got photoDir");
                        retFileMeta=copyMetaData(childFile);
                    }
                }
            }


        }
        return retFileMeta;
    }

    /*
     * 取得存放免密碼登入應用程式的圖片檔案資訊
     * @param fileMeta.getPath()=路徑，fileMeta.getFileName()=圖片檔名
     * @return 當找不到圖片時，回傳null
     *         若存在, 回傳該圖片檔案之 FileMeta
     */
    @Override
    public FileMeta getFileInfo(FileMeta fileMeta){
        FileMeta retFileMeta=null;

        String path=fileMeta.getPath();
        String folderName=fileMeta.getFileName();

        String[] pathArr= path.split("/");
        // Uses the same two-level lookup as getPhotoFolderInfo, with the same requirement that the
        // path starts with "/". The first path segment is matched among the root items, and
        // getFileName among that folder's children.
        String targetRootPath=pathArr[1];


        List<File> list = null;

        try {
            list = retrieveFiles(ROOT_PATH);
        } catch (IOException e) {
            e.printStackTrace();
            return retFileMeta;
        }

        if(list == null){
            System.out.println("list == null");
        }else if(list.isEmpty()==true){
            System.out.println("searchDir no result");
        }else{

            File file=searchDirInList(list, targetRootPath);
            if(file==null){
                System.out.println("No GuardKeySafetybox");
            }else{
                String id = file.getId();
                try {
                    list = retrieveFiles(id);
                } catch (IOException e) {
                    e.printStackTrace();
                    return retFileMeta;
                }

                if(list == null){
                    System.out.println("list == null");
                }else if(list.isEmpty()==true){
                    System.out.println("searchDir no result");
                }else{
                    File childFile=searchDirInList(list, folderName);
                    if(childFile==null){
                        System.out.println("No photoDir");
                    }else{
                        System.out.println("Got photoDir");
                        retFileMeta=copyMetaData(childFile);
                    }
                }
            }


        }
        return retFileMeta;
    }


    @Override
    public String getCloudName() {


        return CS_NAME;
    }
}
