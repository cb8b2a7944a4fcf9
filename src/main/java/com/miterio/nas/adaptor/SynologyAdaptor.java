/*
 * Connects one named Synology NAS to the app's CloudStorageInterface. init or initByService must
 * run first: it reads the stored settings for this NAS and builds the SynologyManager that every
 * later call uses. startAuth logs in on a background task; success opens the browser screen, and
 * failure clears the settings and returns to the login screen. listDir maps app paths under /home
 * and caches the result, which getFileInfo and getPhotoFolderInfo search by name. FileMeta paths
 * are kept relative to /home, and ROOT_PATH is added back before download, upload and folder
 * creation.
 */
package com.miterio.nas.adaptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.miterio.cs.CSBrowserActivity;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.DownloadProgressListener;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.guardkeyapp.R;
import com.miterio.nas.synology.SynologyErrorMsg;
import com.miterio.nas.synology.SynologyLoginActivity;
import com.miterio.nas.synology.SynologyManager;
import com.miterio.utils.CommonUI;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynologyAdaptor implements CloudStorageInterface {

    /**
     * NAS-side prefix. jsonToFileMeta strips it from listed paths, and downloadFile, uploadFile
     * and createFolder put it back.
     */
    private static String ROOT_PATH = "/home";
    private SynologyManager mSynology;
    /**
     * Reset to 0 by listDir and set to IO_FAILED or AUTH_FAILED by LoginTask; read through
     * getErrorCode.
     */
    private int mErrorCode = 0;
    /**
     * Set by init or initByService; logout casts it to Activity, so logout needs an Activity here.
     */
    private Context mContext;
    /**
     * The constructor always overwrites this default with the NAS name, which is also stamped on
     * each FileMeta.
     */
    private String mCSName = "Synology";
    private String mNasName;
    private Stack<PathBean> mPathStack;
    private ArrayList<FileMeta> mArrayList;


    /**
     * nasName is the key that selects this NAS's entry in the stored settings JSON.
     */
    public SynologyAdaptor(String nasName) {
        this.mNasName = nasName;
        mCSName = mNasName;
    }

    @Override
    public int init(Activity activity) {
        mContext = activity;
        mPathStack = new Stack<>();

        // The stored JSON holds one object per NAS name. If parsing fails, the stack trace is
        // printed and mSynology keeps its earlier value, so it is null on the first call.
        String json = SynologyManager.getData(activity);
        try {
            JSONObject jo = new JSONObject(json);
            mSynology = new SynologyManager(jo.getJSONObject(mNasName));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int reset() {
        return 0;
    }

    @Override
    public int startAuth() {
        // Login runs off the calling thread and its outcome arrives later in onPostExecute, so
        // only AUTHING is returned here.
        new LoginTask().execute();
        return AUTHING;
    }

    @Override
    public int endAuth() {

        return 0;
    }

    /**
     * doInBackground returns 0 on success, 1 on a missing, error-prefixed or unparseable response,
     * and 2 when the server reports success false; strMsg holds the session id or the error code.
     */
    class LoginTask extends AsyncTask<Void, Void, Integer> {

        String strMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            int result;
            try {
                // login yields null, a string starting with SynologyManager.ERROR, or JSON
                // carrying a success flag.
                String json = mSynology.login();

                if (json == null) {
                    strMsg = "";
                    result = 1;
                } else if (json.startsWith(SynologyManager.ERROR)) {
                    strMsg = json;
                    result = 1;
                } else {
                    JSONObject jo = new JSONObject(json);
                    boolean success = jo.getBoolean("success");
                    if (!success) {
                        strMsg = jo.getJSONObject("error").getString("code");
                        result = 2;
                    } else {
                        strMsg = jo.getJSONObject("data").getString("sid");
                        result = 0;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = 1;
            }

            return result;

        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);

            if (res == 1) {
                Log.d("debug", "失敗");
                mErrorCode = IO_FAILED;
                // On a failed login, logout removes the saved settings and sends the user back to
                // the login screen.
                logout();
            } else if (res == 2) {
                // Error codes 400 to 404 are replaced by their message text; any other code keeps
                // its raw string.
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


                mErrorCode = AUTH_FAILED; // Synology Error
                logout();
            } else {
                // success
                Intent intent = new Intent(mContext, CSBrowserActivity.class);
                // REORDER_TO_FRONT brings an existing CSBrowserActivity in the task forward
                // instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mContext.startActivity(intent);
            }

        }
    }

    /**
     * Requires isdir, name, path, additional.size and additional.time.mtime; a missing key returns
     * null. The path loop skips the first two split segments, for example "/home/docs/a.txt"
     * splits to ["", "home", "docs", "a.txt"] and becomes "/docs/a.txt", used for both id and
     * path.
     */
    private FileMeta jsonToFileMeta(JSONObject jo) {

        FileMeta fileMeta = null;
        try {
            JSONObject additional = jo.getJSONObject("additional");
            long mtime = additional.getJSONObject("time").getLong("mtime");
            fileMeta = new FileMeta();
            boolean isDir = jo.getBoolean("isdir");
            fileMeta.setIsDir(isDir);
            fileMeta.setFileName(jo.getString("name"));

            String[] pa = jo.getString("path").split("/");
            String temp = "";
            for (int i = 2; i < pa.length; i++) {
                temp += "/" + pa[i];
            }

            fileMeta.setId(temp);
            fileMeta.setPath(temp);
            fileMeta.setCsName(mCSName);
            fileMeta.setSize(additional.getLong("size"));
            fileMeta.setUnixTime(mtime);

        } catch (JSONException e) {
            e.printStackTrace();
            fileMeta = null;
        }

        return fileMeta;

    }

    /**
     * Path mapping: "/" becomes "/home". "/docs/a" splits to ["", "docs", "a"], so ROOT_PATH is
     * prefixed, giving "/home/docs/a". "/home/docs" is kept as "/home/docs". Empty segments are
     * dropped, so doubled slashes collapse. The path must start with "/" followed by a segment,
     * because pa[1] is read.
     */
    @Override
    public ArrayList<FileMeta> listDir(PathBean pathBean) {

        ArrayList<FileMeta> r = null;
        mErrorCode = 0; // initial
        String path = pathBean.getPath();
        if ("/".equals(path)) {
            path = ROOT_PATH;
        } else {
            String[] pa = path.split("/");
            if (!pa[1].equals("home")) {
                path = ROOT_PATH;
            } else {
                path = "";
            }
            for (int i = 0; i < pa.length; i++) {
                String temp = pa[i];
                if (temp == null || temp.equals("") || temp.isEmpty())
                    continue;

                path += "/" + temp;
            }
        }
        // The cache is replaced before the request, so after a failed call it holds an empty list
        // rather than the previous listing.
        mArrayList = new ArrayList<>(); // clear the data
        String json = mSynology.listDir(path);

        // A null response or unparseable JSON returns null; mErrorCode stays 0 in both cases.
        if (json == null) {
            r = null;
        } else {
            try {
                JSONObject jo = new JSONObject(json);

                JSONArray files = jo.getJSONObject("data").getJSONArray("files");

                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = (JSONObject) files.get(i);
                    FileMeta fileMeta = jsonToFileMeta(file);
                    mArrayList.add(fileMeta);
                }
                r = mArrayList;
            } catch (JSONException e) {
                e.printStackTrace();
                r = null;
            }
        }

        return r;
    }


    /**
     * Returns the argument as-is without asking the NAS.
     */
    @Override
    public FileMeta getMetaData(FileMeta fileMeta) {
        return fileMeta;
    }

    @Override
    public int downloadFile(FileMeta fileMeta, OutputStream os) {
        int result;
        try {
            // Stored paths are relative, so "/docs/a.txt" is fetched as "/home/docs/a.txt". Only
            // an IOException maps to SERVER_ERR.
            mSynology.download(ROOT_PATH + fileMeta.getPath(), os);
            result = SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            result = SERVER_ERR;
        }

        return result;
    }

    @Override
    public int cancelDownloadFile(int id) {
        return 0;
    }

    @Override
    public int cancelUploadFile() {
        return 0;
    }

    /**
     * The listener is not stored, so this adaptor sends no progress callbacks.
     */
    @Override
    public void setDownloadProgressListener(DownloadProgressListener dpListener) {

    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public int logout() {

        // Deletes this NAS's saved settings before reopening the login screen for the same NAS
        // name, then finishes the current activity.
        SynologyManager.remove(mContext, mNasName);
        Intent intent = new Intent(mContext, SynologyLoginActivity.class);
        // Passes the resource id as an int, not the resolved string.
        intent.putExtra("CS_ID_STR", R.string.synology);
        intent.putExtra("NAS_NAME", mNasName);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();

        return 0;
    }

    @Override
    public int setAccount(String account) {
        return 0;
    }

    @Override
    public FileMeta createFolder(PathBean pathBean) {
        // Returns the new folder as listDir lists it (path relative to ROOT_PATH), or null when
        // the NAS did not make it.
        String remotePath = ROOT_PATH + pathBean.getPath();
        // The path and name are joined with no separator added, so "/docs/" plus "new" gives
        // "/docs/new", and the NAS call targets "/home/docs/".
        String folderName = pathBean.getName();
        String res = mSynology.createFolder(remotePath, folderName);
        try {
            // A null response, success false, or JSON that cannot be parsed all return null.
            if (res == null || !new JSONObject(res).getBoolean("success"))
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        FileMeta folder = new FileMeta();
        folder.setIsDir(true);
        folder.setFileName(folderName);
        folder.setId(pathBean.getPath() + folderName);
        folder.setPath(pathBean.getPath() + folderName);
        folder.setCsName(mCSName);
        return folder;
    }

    /**
     * Searches only the listing cached by the last listDir and returns the first entry whose name
     * matches.
     */
    @Override
    public FileMeta getPhotoFolderInfo(FileMeta fileMeta) {
        FileMeta retMeta = null;
        for (int i = 0; i < mArrayList.size(); i++) {
            FileMeta fm = mArrayList.get(i);
            String tempName = fm.getFileName();
            if (tempName.equals(fileMeta.getFileName())) {
                retMeta = fm;
                break;
            }
        }
        return retMeta;
    }

    /**
     * Only when nothing is cached yet, the parent directory is listed first. For path
     * "/docs/a.txt" and name "a.txt", the last segment matches and is dropped, so "/docs" is
     * listed. Otherwise the current cache is searched by name, whichever directory it came from.
     */
    @Override
    public FileMeta getFileInfo(FileMeta fileMeta) {
        FileMeta retMeta = null;

        if (mArrayList == null) {
            String path = fileMeta.getPath();
            String fileName = fileMeta.getFileName();
            String[] t = path.split("/");
            int len = t.length;
            String tempPath = "";
            if (t[len - 1].equals(fileName)) {
                len--;
            }
            for (int i = 0; i < len; i++) {
                String temp = t[i];
                if (temp == null || temp.equals("") || temp.isEmpty())
                    continue;
                tempPath += "/" + temp;
            }
            PathBean pathBean = new PathBean();
            pathBean.setPath(tempPath);
            listDir(pathBean);
        }

        // find the file information
        for (int i = 0; i < mArrayList.size(); i++) {
            FileMeta fm = mArrayList.get(i);
            String tempName = fm.getFileName();
            if (tempName.equals(fileMeta.getFileName())) {
                retMeta = fm;
                break;
            }
        }


        return retMeta;
    }

    @Override
    public FileMeta uploadFile(FileMeta fileMeta, String filePath, CommonUI commonUI, ProgressDialog pd) {
        // Uploads into ROOT_PATH plus the target directory under fileMeta's name; on success the
        // same fileMeta is returned, not fresh server data.
        boolean res = mSynology.upload(ROOT_PATH + fileMeta.getPath(), new File(filePath), fileMeta.getFileName());

        if (res)
            return fileMeta;
        else
            return null;
    }

    /**
     * Same setup as init, but logs in on the caller's thread and returns 0, 1 or 2 with the
     * LoginTask meanings, starting no activity and not logging out.
     */
    @Override
    public int initByService(Context context) {
        int result = 1; // internal error
        mContext = context;
        mPathStack = new Stack<>();

        String json = SynologyManager.getData(context);
        try {
            JSONObject jo = new JSONObject(json);
            mSynology = new SynologyManager(jo.getJSONObject(mNasName));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String s = mSynology.login();
            if (s == null || s.startsWith(SynologyManager.ERROR)) {
                result = 1;
            } else {
                JSONObject jo = new JSONObject(s);
                boolean success = jo.getBoolean("success");
                if (!success) {
                    // Reading error.code means a reply without it throws and ends as result 1.
                    jo.getJSONObject("error").getString("code");
                    result = 2; // auth. error
                } else {
                    result = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 1;
        }

        return result;
    }

    @Override
    public void pushPath(PathBean pathBean) {
        mPathStack.push(pathBean);
    }

    @Override
    public PathBean popPath() {
        PathBean pathBean = null;
        try {
            // An empty stack gives null instead of an exception.
            pathBean = mPathStack.pop();
        } catch (EmptyStackException e) {
        }
        return pathBean;
    }

    @Override
    public void clearPath() {
        mPathStack.clear();
    }

    @Override
    public PathBean getRootPath() {
        // "/" stands for the root, and listDir maps it to ROOT_PATH.
        return new PathBean("/", null);
    }

    @Override
    public String getCloudName() {

        return mCSName;
    }
}
