/*
 * Adapts Dropbox's v2 files API to the app's cloud storage calls. init stores the activity and a
 * fresh path stack. startAuth, endAuth or initByService then build mClient from the kept token,
 * and every file call goes through that client, so one of them must succeed first. Caller paths
 * pass through toDropboxPath before each request, and results become FileMeta through
 * copyMetaData. downloadFile and cancelDownloadFile run on different threads and coordinate
 * through two volatile flags. An upload is stopped by closing the shared fileStream.
 */
package com.miterio.cs.adaptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.DownloadProgressListener;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.utils.CommonUI;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;

import standin.dropbox.AuthActivity;

/**
 * CloudStorageInterface over the Dropbox API v2 files calls. Dropbox is addressed by path (the
 * FileMeta/PathBean path), not by id. The access token from sign-in is kept in the default
 * SharedPreferences. Only listDir sets mErrorCode, and one download and one upload are tracked per
 * instance.
 */
public class DropBoxAdaptorV2 implements CloudStorageInterface {
    /**
     * Returned by getCloudName and written into the csName of every FileMeta that copyMetaData
     * builds.
     */
    public static final String CS_NAME = "Dropbox";
    /**
     * Key of the access token in the default SharedPreferences: endAuth writes it, getToken reads
     * it and removeToken deletes it.
     */
    private static final String PREF_DROPBOX_TOKEN = "PREF_DROPBOX_TOKEN";
    /**
     * Root handed out by getRootPath; toDropboxPath turns it into the empty string the API uses
     * for the root.
     */
    private static final String ROOT_PATH = "/";

    /**
     * Holds 0 after a good listing, or AUTH_FAILED, FILE_NOT_EXIST or IO_FAILED after a failed
     * one; callers read it through getErrorCode when listDir returns null.
     */
    private int mErrorCode = 0;
    private Context mContext;
    private Activity mActivity;
    /**
     * Null until startAuth, endAuth or initByService builds it, and null again after removeToken;
     * a file call made while it is null throws NullPointerException.
     */
    private DbxClientV2 mClient;
    /**
     * Created only in init (initByService leaves it unset), so the path stack methods need init to
     * have run.
     */
    private Stack<PathBean> mPathStack;
    /**
     * Starts as a default listener so updataDownloadProgress has a target before
     * setDownloadProgressListener is called.
     */
    private DownloadProgressListener mDpListener = new DownloadProgressListener();
    /**
     * Written by cancelDownloadFile and polled by the download loop on another thread; volatile so
     * each thread sees the other's writes.
     */
    private volatile boolean isCancelDownload = false;
    /**
     * True only while downloadFile runs, because its finally clears it; cancelDownloadFile waits
     * on it.
     */
    private volatile boolean isDownloading = false;
    /**
     * Source of the running upload, kept in a field so cancelUploadFile can close it from another
     * thread.
     */
    private FileInputStream fileStream;
    /**
     * Last percentage sent to the listener; each download resets it to -1 so that a first update
     * of 0% is still sent.
     */
    private int mCurrentProgress = -1;

    @Override
    public int init(Activity ac) {
        // The same activity launches the sign-in screen and serves as the context for preferences.
        mActivity = ac;
        mContext = ac;
        // A new stack on each init, dropping any earlier path history.
        mPathStack = new Stack<PathBean>();
        return 0;
    }

    /**
     * Builds the client for a token. The setting "dropbox.host" (host:port) sends every call to
     * that server instead of Dropbox's, trusting the JVM's trust store instead of the SDK's pinned
     * Dropbox certificates; DbxHost carries no port, so the requests get the setting's port.
     */
    private DbxClientV2 newClient(String token) {
        // The package name becomes the client identifier the SDK sends with each request.
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(mContext.getPackageName());
        String setting = System.getProperty("dropbox.host");
        if (setting == null) {
            // Without the property, the SDK's standard Dropbox hosts and its default requestor are
            // used.
            return new DbxClientV2(config.build(), token, DbxHost.DEFAULT);
        }
        // The https scheme is added only so URI can split host from port; for example
        // "localhost:8443" gives host localhost and port 8443, and a setting with no port gives
        // -1, which new URL takes as the protocol's default port.
        final URI server = URI.create("https://" + setting);
        String host = server.getHost();
        config.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming)
                    throws IOException {
                URL u = new URL(url);
                // Rebuilds each URL with the same protocol, host and file (path plus query) but
                // with the setting's port, since the SDK builds URLs from DbxHost names alone.
                return super.prepRequest(new URL(u.getProtocol(), u.getHost(), server.getPort(), u.getFile()).toString(),
                        headers, streaming);
            }

            @Override
            protected void configureConnection(HttpsURLConnection conn) {
                // Uses the platform's default socket factory in place of the one the SDK's
                // requestor would set.
                conn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            }
        });
        // All four host roles of DbxHost (api, content, web, notify) point at the one configured
        // server.
        return new DbxClientV2(config.build(), token, new DbxHost(host, host, host, host));
    }

    private String getToken(Context context) {
        // Returns null when no sign-in was kept or after removeToken.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(PREF_DROPBOX_TOKEN, null);
    }

    private void removeToken() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(PREF_DROPBOX_TOKEN);
        // commit writes synchronously, so the removal is stored before logout's startAuth runs.
        editor.commit();
        // Dropping the client makes every later file call fail until a new sign-in.
        mClient = null;
    }

    /**
     * With a kept token the client is built at once; otherwise the sign-in screen opens for
     * request code 3, and endAuth picks up its token when this activity resumes.
     * @return 0 : signed in, 1 : the sign-in screen is out
     */
    @Override
    public int startAuth() {
        String token = getToken(mContext);
        if (token == null) {
            AuthActivity.startOAuth2Authentication(mActivity, REQUEST_AUTHORIZATION_FINISH);
            return AUTHING;
        }
        // A kept token is not checked here; a revoked one shows up only later, for example as
        // AUTH_FAILED from listDir.
        mClient = newClient(token);
        return 0;
    }

    /**
     * Keeps the token of a finished sign-in.
     * @return 0 : signed in, -1 : no token (the sign-in was cancelled)
     */
    @Override
    public int endAuth() {
        String token = AuthActivity.getOAuth2Token();
        if (token != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PREF_DROPBOX_TOKEN, token);
            editor.commit();
        } else {
            // With no fresh token, a previously kept one is still used, so a cancelled re-sign-in
            // leaves the old session working.
            token = getToken(mContext);
        }
        if (token == null) {
            return -1;
        }
        mClient = newClient(token);
        return 0;
    }

    /**
     * Files get id, server modification time and size; anything else is marked as a folder with
     * size 0, and only FolderMetadata contributes an id, so other metadata kinds keep a null id.
     */
    private FileMeta copyMetaData(Metadata metadata) {
        FileMeta fileMeta = new FileMeta();
        fileMeta.setCsName(getCloudName());
        fileMeta.setFileName(metadata.getName());
        // The display path keeps the user's letter case; later calls pass it back through
        // toDropboxPath.
        fileMeta.setPath(metadata.getPathDisplay());
        if (metadata instanceof FileMetadata) {
            FileMetadata file = (FileMetadata) metadata;
            fileMeta.setId(file.getId());
            fileMeta.setIsDir(false);
            // 修改時間 (毫秒)
            fileMeta.setUnixTime(file.getServerModified().getTime());
            fileMeta.setSize(file.getSize());
        } else {
            if (metadata instanceof FolderMetadata) {
                fileMeta.setId(((FolderMetadata) metadata).getId());
            }
            fileMeta.setIsDir(true);
            fileMeta.setSize(0L);
        }
        return fileMeta;
    }

    /**
     * The API names the root "" and takes no trailing "/".
     */
    private String toDropboxPath(String path) {
        // For example "/" becomes "" (the root) and "/Photos//" becomes "/Photos".
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * 列出 Path 路徑下的所有檔案, 包含檔案與資料夾
     * @return 若回傳null pointer,則要取 errCode 來查看哪裡有問題
     *            4 : 需要重新授權
     *            5 : 網路錯誤或伺服器內部錯誤
     *           11 : 路徑不存在
     */
    @Override
    public ArrayList<FileMeta> listDir(PathBean pathBean) {
        String path = toDropboxPath(pathBean.getPath());
        System.out.printf("Path=%s\n", path);
        ArrayList<FileMeta> list = new ArrayList<FileMeta>();
        try {
            // Results arrive in pages; listFolderContinue with the cursor fetches the next page
            // until hasMore is false, so the list holds the whole folder rather than one page.
            ListFolderResult result = mClient.files().listFolder(path);
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    list.add(copyMetaData(metadata));
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = mClient.files().listFolderContinue(result.getCursor());
            }
            // Reset only on success, so a code left by an earlier failure is not reported for a
            // good listing.
            mErrorCode = 0;
            return list;
        } catch (InvalidAccessTokenException e) {
            System.out.println("InvalidAccessTokenException");
            mErrorCode = AUTH_FAILED;
        } catch (ListFolderErrorException e) {
            System.out.println("ListFolderErrorException " + e.errorValue);
            // Every ListFolderError, not only a missing path, is reported as FILE_NOT_EXIST.
            mErrorCode = FILE_NOT_EXIST;
        } catch (DbxException e) {
            e.printStackTrace();
            mErrorCode = IO_FAILED;
        }
        return null;
    }

    /**
     * 取得檔案的meta data, 只會用到 FileMeta.path
     * @return 檔案不存在時, 回傳 size 為 0 的 FileMeta; 其他錯誤回傳 null
     */
    @Override
    public FileMeta getMetaData(FileMeta fileMeta) {
        FileMeta retFileMeta = null;
        try {
            retFileMeta = copyMetaData(mClient.files().getMetadata(toDropboxPath(fileMeta.getPath())));
        } catch (GetMetadataErrorException e) {
            // Only a not-found path yields the size-0 marker; any other lookup error falls through
            // and null is returned.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                System.out.println("File is deleted");
                // The marker carries only size 0; every other field keeps its default value.
                retFileMeta = new FileMeta();
                retFileMeta.setSize(0L);
            }
        } catch (DbxException e) {
            System.out.println("An error occured: " + e);
        }
        return retFileMeta;
    }

    private void updataDownloadProgress(long readSize, long fileSize) {
        // The percentage is truncated and only rising values are sent; for example 3,300 of 10,000
        // bytes gives 33, and a later 33.9% is not sent again.
        float downloadProgress = (float) readSize / (float) fileSize;
        int currentProgress = (int) (downloadProgress * 100);
        if (currentProgress > mCurrentProgress) {
            mCurrentProgress = currentProgress;
            mDpListener.onProgressUpdate(mCurrentProgress);
        }
    }

    /**
     * 下載fileMeta所指定的檔案,存至os指定的位置, 此函式會blocking, 直到下載完成或錯誤
     * @return  0 : success
     *         -1 : 不能下載資料夾
     *          2 : 已取消下載
     *          3 : 超過配額
     *          5 : 讀寫錯誤
     *         10 : 伺服器錯誤
     *         11 : 檔案不存在
     */
    @Override
    public int downloadFile(FileMeta fileMeta, OutputStream os) {
        if (fileMeta.isDir()) {
            System.out.println("cannot download a dir");
            return -1;
        }
        final int BUFFER_LEN = 64 * 1024;
        // The expected size comes from the caller's FileMeta, not from the download response, so
        // progress is only as accurate as that value.
        final long fileSize = fileMeta.getSize();
        DbxDownloader<FileMetadata> downloader = null;
        long readSize = 0;
        mCurrentProgress = -1;
        System.out.println("fileSize=" + fileSize);
        // Set before the try so the finally clears it even when the download request itself
        // throws.
        isDownloading = true;
        try {
            downloader = mClient.files().download(toDropboxPath(fileMeta.getPath()));
            InputStream bis = new BufferedInputStream(downloader.getInputStream());
            byte[] buffer = new byte[BUFFER_LEN];
            int size;
            // The cancel flag is checked once per buffer, so a cancel takes effect after at most
            // one more read of up to 64 KiB.
            while (!isCancelDownload) {
                size = bis.read(buffer);
                // read returns -1 at the end of the stream, which ends the loop with SUCCESS.
                if (size > 0) {
                    os.write(buffer, 0, size);
                    readSize += size;
                    updataDownloadProgress(readSize, fileSize);
                } else {
                    return SUCCESS;
                }
            }
            System.out.println("Cancel Download");
            // Clearing the flag here is also what lets cancelDownloadFile's wait loop end, since
            // that loop polls this flag.
            isCancelDownload = false;
            return DONWLOAD_CANCELED;
        } catch (DownloadErrorException e) {
            System.out.println("DownloadErrorException " + e.errorValue);
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                return FILE_NOT_EXIST;
            }
            return SERVER_ERR;
        } catch (DbxException e) {
            e.printStackTrace();
            return SERVER_ERR;
        } catch (IOException e) {
            e.printStackTrace();
            // A full disk is recognised only by this exact message text; any other IOException,
            // read failures included, returns IO_FAILED.
            if ("write failed: EDQUOT (Quota exceeded)".equals(e.getMessage())) {
                return OUT_OF_SPACE;
            }
            return IO_FAILED;
        } finally {
            // Runs on every return, so a waiting cancelDownloadFile also stops waiting when a
            // download fails.
            isDownloading = false;
            System.out.println("Release Resource");
            // Only the downloader is closed here; the caller's output stream is left open for the
            // caller to close.
            if (downloader != null) downloader.close();
        }
    }

    /**
     * 取消下載, 會等到下載結束才返回; 沒有 downloadFile 在另一個執行緒進行時立即返回
     * @return  0 : 成功取消下載
     *          1 : 該檔案已經取消下載,無法再繼續取消
     */
    @Override
    public int cancelDownloadFile(int id) {
        System.out.println("Cancel start");
        // A second cancel while one is already pending returns 1 at once.
        if (!isCancelDownload) {
            isCancelDownload = true;
            // Polls every 300 ms until downloadFile clears isCancelDownload on seeing it, or
            // clears isDownloading on finishing; the id argument is not used.
            while (isCancelDownload && isDownloading) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared here too, so that when no download is running the flag cannot cancel the
            // next one.
            isCancelDownload = false;
            System.out.println("Cancel finish");
            return 0;
        } else
            return 1;
    }

    @Override
    public int cancelUploadFile() {
        // Closing the source stream makes the uploader's later reads throw, so uploadFile returns
        // null.
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns 0 whether or not an upload was running.
        return 0;
    }

    @Override
    public void setDownloadProgressListener(DownloadProgressListener dpListener) {
        mDpListener = dpListener;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 登出 Dropbox: 忘記 token, 再開啟登入畫面
     */
    @Override
    public int logout() {
        removeToken();
        // With the token just removed, startAuth opens the sign-in screen, so AUTHING is the
        // fitting return value.
        startAuth();
        return AUTHING;
    }

    @Override
    public int reset() {
        // Same removal as logout, but the sign-in screen is not opened.
        removeToken();
        return 1;
    }

    @Override
    public int setAccount(String account) {
        // Does nothing for Dropbox and always returns 0.
        return 0;
    }

    @Override
    public void pushPath(PathBean pathBean) {
        mPathStack.push(pathBean);
    }

    @Override
    public PathBean popPath() {
        PathBean pathBean = null;
        try {
            // An empty stack yields null instead of an exception.
            pathBean = mPathStack.pop();
        } catch (EmptyStackException e) {
            System.out.println("EmptyStackException");
        }
        return pathBean;
    }

    @Override
    public void clearPath() {
        mPathStack.clear();
    }

    @Override
    public PathBean getRootPath() {
        // The id is null because Dropbox is addressed by path.
        return new PathBean(ROOT_PATH, null);
    }

    /**
     * 在 pathBean.path 下建立名為 pathBean.name 的資料夾
     * @return 新資料夾之 FileMeta, 失敗回傳 null
     */
    @Override
    public FileMeta createFolder(PathBean pathBean) {
        FileMeta retFileMeta = null;
        // For example, path "/" with name "Box" gives "/Box", and path "/A/" gives "/A/Box".
        String path = toDropboxPath(pathBean.getPath()) + "/" + pathBean.getName();
        try {
            // Any failure, including a name that already exists, is only printed and makes the
            // method return null.
            retFileMeta = copyMetaData(mClient.files().createFolderV2(path).getMetadata());
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return retFileMeta;
    }

    /**
     * 上傳本地檔案filePath 至 fileMeta.path 資料夾, 檔名為 fileMeta.fileName; 此函式會blocking
     * @return 上傳失敗, 則 return null; 成功回傳雲端的 FileMeta(size,time)
     */
    @Override
    public FileMeta uploadFile(FileMeta fileMeta, String filePath, final CommonUI commonUI,
                               final ProgressDialog progressDialog) {
        FileMeta respFileMeta = null;
        java.io.File jFile = new java.io.File(filePath);
        // Held as a float so the progress division below is done in floating point; for example
        // 512 of 2048 bytes written gives 25.
        final float fileSize = (float) jFile.length();
        // The remote name is the caller's fileName, not the local file's name.
        String path = toDropboxPath(fileMeta.getPath()) + "/" + fileMeta.getFileName();
        try {
            fileStream = new FileInputStream(jFile);
            // OVERWRITE replaces an existing file at that path instead of failing or renaming the
            // new one.
            FileMetadata file = mClient.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(new BufferedInputStream(fileStream), new IOUtil.ProgressListener() {
                        @Override
                        public void onProgress(long bytesWritten) {
                            // Progress is shown only when a CommonUI is given; exceptions from the
                            // UI update are caught so they do not abort the upload.
                            if (commonUI != null) {
                                try {
                                    commonUI.updateProgressDialog(progressDialog, (int) (bytesWritten / fileSize * 100));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            respFileMeta = copyMetaData(file);
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed on every path; the field still refers to this stream afterwards.
                if (fileStream != null) fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return respFileMeta;
    }

    /**
     * 在背景服務中使用前被呼叫, 以已儲存的 token 檢查授權
     * @return 成功初始化: 0, 應用程式還未登入或授權失效: 7
     */
    @Override
    public int initByService(Context context) {
        // mActivity and mPathStack are left as they are, so this call alone does not prepare
        // sign-in or path navigation.
        mContext = context;
        String token = getToken(context);
        if (token == null) {
            System.out.println("dropbox token == null");
            return INIT_FAILED;
        }
        mClient = newClient(token);
        try {
            // A light account call shows whether the token still works; any failure, network
            // errors included, returns INIT_FAILED, while mClient stays built.
            mClient.users().getCurrentAccount();
            return 0;
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return INIT_FAILED;
    }

    /**
     * 以路徑取得資料夾 fileMeta.path
     * @return 若存在且為資料夾, 回傳其 FileMeta, 否則回傳 null
     */
    @Override
    public FileMeta getPhotoFolderInfo(FileMeta fileMeta) {
        FileMeta retFileMeta = getFileInfo(fileMeta);
        // A file found at that path counts as no folder.
        if (retFileMeta != null && !retFileMeta.isDir()) {
            System.out.println("No photoDir");
            retFileMeta = null;
        }
        return retFileMeta;
    }

    /**
     * 以路徑取得檔案或資料夾 fileMeta.path
     * @return 若存在, 回傳其 FileMeta, 否則回傳 null
     */
    @Override
    public FileMeta getFileInfo(FileMeta fileMeta) {
        FileMeta retFileMeta = null;
        try {
            // Unlike getMetaData, a missing path gives null here rather than a size-0 marker.
            retFileMeta = copyMetaData(mClient.files().getMetadata(toDropboxPath(fileMeta.getPath())));
        } catch (DbxException e) {
            System.out.println("getFileInfo: " + e);
        }
        return retFileMeta;
    }

    @Override
    public String getCloudName() {
        return CS_NAME;
    }
}
