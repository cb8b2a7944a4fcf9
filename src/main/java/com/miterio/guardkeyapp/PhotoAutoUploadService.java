/*
 * Background IntentService that keeps uploading new local images to a cloud folder for as long as
 * the upload-mode preference stays on auto. onHandleIntent loops, waiting for network and then
 * calling networkConnectedProcess. networkConnectedProcess initialises the cloud backend and
 * locates the device folder, named from the guard-key path plus the last six serial characters. It
 * decides access from the "@gkmetadata" file through loadMetaData, or reads name encoding from the
 * "@encname" marker. It then makes sure the photo folder exists and polls every three seconds,
 * uploading images whose names are not yet in the cloud listing. mCsInterface, retFileMeta,
 * mEncodeNameFlag and mPermissionFlag are set during setup and read by the polling loop.
 */
package com.miterio.guardkeyapp;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.miterio.cs.adaptor.CSCacheAdaptor;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.adaptor.SkyDriveAdaptor;
import com.miterio.cs.interfaces.CSCacheInterface;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.utils.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAutoUploadService extends IntentService {

    /**
     * Cleared to null when the upload loop ends because auto mode was turned off.
     */
    public static Intent mIntent;

    private CloudStorageInterface mCsInterface;
    private PhotoUploadCom mPhotoUploadCom;
    private FileMeta retFileMeta;

    /**
     * Set by the first onHandleIntent. IntentService handles intents one at a time on its worker
     * thread, so an intent queued behind the running loop only logs once the loop has exited.
     */
    private boolean mServiceStartFlag = false;
    private boolean  mEncodeNameFlag;
    private int mPermissionFlag = 0;

    public PhotoAutoUploadService() {
        super("PhotoUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("PhotoUploadService onCreate");
        mPhotoUploadCom = new PhotoUploadCom(this);
        mEncodeNameFlag = false;
    }

    private ArrayList<File> getLocalFiles(String path) {
        ArrayList<File> fileList = new ArrayList<File>();
        String dir;
        ArrayList<File> dirList = new ArrayList<File>();
        File file = new File(path);
        File[] directories = file.listFiles();
        if (directories != null) {
            dirList.add(file);
            for (File dirs : directories) {
                if (dirs.isDirectory()) {
                    dir = dirs.getName();
                    if(dir.equals(".thumbnails"))
                        continue;

                    dirList.add(dirs);
                }
            }

            for (File dirs : dirList) {
                File[] files = dirs.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            Uri fileUri = Uri.fromFile(f);
                            String strFileExt = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                            // Lowercasing lets upper-case extensions such as JPG match the
                            // lowercase keys of MimeTypeMap.
                            strFileExt = strFileExt.toLowerCase();
                            MimeTypeMap singleton = MimeTypeMap.getSingleton();
                            String extFile = singleton.getMimeTypeFromExtension(strFileExt);

                            if(extFile != null) {
                                String strs[] = extFile.split("/");
                                if(strs != null && strs.length == 2) {
                                    String ext = strs[0];
                                    if (ext.equals("image")) {
                                        fileList.add(f);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return fileList;
    }

    /**
     * Returns 1 for init or auth failure, 2 with no serial number, 3 when folder creation fails, 4
     * with no cloud listing, and 5 with no local images. It returns -1 when the loop stops because
     * the target cloud, mode, network or permission flag changed. Otherwise it never returns.
     */
    private int  networkConnectedProcess(){
        String retStr;

        mCsInterface = mPhotoUploadCom.initCloud();
        int ret = mCsInterface.initByService(getApplicationContext());
        if (ret != 0) {
            System.out.println("initByService failed");
            return 1;
        }

        if (mCsInterface instanceof SkyDriveAdaptor) {
            // For SkyDrive, endAuth is retried up to ten times one second apart, which allows
            // about ten seconds for authorisation to finish.
            for (int i = 0; i < 10; ++i) {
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
        }
        // For other adaptors ret still holds the successful initByService result, so this check
        // can only fail after the SkyDrive retries.
        if (ret != 0) {
            System.out.println("anth failed");
            return 1;
        }

        String serialNumber = mPhotoUploadCom.getSerialNumber();
        if (serialNumber==null) {
            System.out.println("no serialNumber");
            return 2;
        }

        // With serial "ABC123456789", the suffix "456789" gives "<guardKeyPath>_456789/". A serial
        // shorter than six characters makes substring throw.
        retStr = Utilities.getGuardKeyPath(this)+"_"+serialNumber.substring(serialNumber.length()-6)+"/";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String versionClassKey = getString(R.string.pref_version_class);
        String versionClassValue = sharedPref.getString(versionClassKey,"00");

        FileMeta permissionMetaData = new FileMeta();
        permissionMetaData.setPath(retStr+"@gkmetadata");
        permissionMetaData.setFileName("@gkmetadata");
        permissionMetaData = mCsInterface.getFileInfo(permissionMetaData);
        // With version class "01", access depends on loadMetaData. With any other version class, a
        // found metadata file alone allows uploads. loadMetaData may also set mEncodeNameFlag.
        if (permissionMetaData != null ) {
            boolean metaData = loadMetaData(permissionMetaData);
            if (versionClassValue != null && versionClassValue.equals("01")) {
                if (metaData) {
                    mPermissionFlag = 2;
                } else {
                    mPermissionFlag = 3;
                }
            } else{
                mPermissionFlag = 2;
            }
        }
        else if(permissionMetaData == null)
        {
            FileMeta encodeNameMeta = new FileMeta();
            encodeNameMeta.setPath(retStr+"@encname");
            encodeNameMeta.setFileName("@encname");
            encodeNameMeta = mCsInterface.getFileInfo(encodeNameMeta);
            if (encodeNameMeta != null) {
                mEncodeNameFlag = true;
            } else {
                mEncodeNameFlag = false;
            }
        }

        String strPhotoUploadDirName = "ProtectedPhotos";

        // The folder name is encoded the same way as file names so the lookup matches how the
        // folder is named in the cloud.
        if(mEncodeNameFlag) {
            XorNameEncryption xorNameEncryption = new XorNameEncryption();
            strPhotoUploadDirName = xorNameEncryption.encrypt(strPhotoUploadDirName);
        }

        FileMeta finderFileMeta = new FileMeta();
        finderFileMeta.setPath(retStr + strPhotoUploadDirName);
        finderFileMeta.setFileName(strPhotoUploadDirName);

        // A missing folder is created under the device path, with a folder name built from the
        // guard-key name and the same six-character serial suffix.
        retFileMeta = mCsInterface.getPhotoFolderInfo(finderFileMeta);
        if(retFileMeta == null) {
            System.out.println("createFolder start");

            PathBean mPathBean = new PathBean();
            mPathBean.setPath(retStr);
            mPathBean.setName(strPhotoUploadDirName);

            String guardKeyRootName = Utilities.getGuardKeyName(this);
            String folderName = guardKeyRootName + "_" + serialNumber.substring(serialNumber.length()-6);
            mPathBean.setFolderName(folderName);

            retFileMeta = mCsInterface.createFolder(mPathBean);
            if( retFileMeta == null ) {
                System.out.println("createFolder failed");
                return 3;
            }
            System.out.println("createFolder SUCCESS");
        }else{
            String path = retFileMeta.getPath();
            System.out.println("Cloud Folder is exist, path="+path);
        }

        // The cloud listing is fetched once here and then refreshed only after an upload.
        ArrayList<String> csfileNameList = mPhotoUploadCom.getPhotoInfoFromCloud(mCsInterface, retFileMeta);
        ArrayList<File> files;
        ArrayList<File> uploadFileList = new ArrayList<File>();

        while(true)
        {
            // The target cloud, mode, network and permission are checked again on every pass
            // before scanning, so a change ends the loop within one poll interval.
            String initCloudID = mPhotoUploadCom.getInitTargetCloudID();
            String cloudID = mPhotoUploadCom.getTargetCould();
            if(!initCloudID.equals(cloudID))
            {
                System.out.println("targetCloudID is changing");
                return -1;
            }

            String uploadMethod = mPhotoUploadCom.getUploadMode();
            if(!uploadMethod.equals(PhotoUploadCom.UPLOAD_METHOD_AUTO))
            {
                System.out.println("Preference is turn off");
                return -1;
            }

            int res = mPhotoUploadCom.isNetworkConnected();
            if(res != 0)
            {
                System.out.println("networkConnectedProcess isConnected == false");
                return -1;
            }

            if (mPermissionFlag != 2)
                return -1;

            String scanLocationsKey = getString(R.string.pref_scan_location);
            String scanPath = sharedPref.getString(scanLocationsKey, "default");

            // The "default" setting means the public DCIM directory.
            if (scanPath.equals("default")) {
                File rootFile=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                scanPath=rootFile.getAbsolutePath();
            }
            System.out.println("scanPath="+scanPath);

            files = getLocalFiles(scanPath);

            uploadFileList.clear();

            if(csfileNameList == null)
            {
                System.out.println("csfileNameList is null");
                return 4;
            }
            if(files.isEmpty())
            {
                System.out.println("files is null");
                return 5;
            }
            for(File plainfile : files) {
                // Each local file is compared by its upload name, encoded when names are encoded,
                // so a file already in the cloud under an encoded name is not uploaded again.
                String file = mPhotoUploadCom.getUploadFileName(plainfile);

                if(mEncodeNameFlag) {
                    XorNameEncryption xorNameEncryption = new XorNameEncryption();
                    file = xorNameEncryption.encrypt(file);
                }

                boolean isExist = csfileNameList.contains(file);

                if (isExist == false) {
                    uploadFileList.add(plainfile);
                }
            }

            if(!uploadFileList.isEmpty()) {
                System.out.println("Upload photos");
                mPhotoUploadCom.photoUpload(retFileMeta, uploadFileList, false, mEncodeNameFlag, null, null);
                // Re-reading the listing after uploading stops the same files from being queued
                // again on the next pass.
                csfileNameList = mPhotoUploadCom.getPhotoInfoFromCloud(mCsInterface,retFileMeta);
            }
            else {
                System.out.println("No new photo");
            }

            try {// wait 3 second
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the metadata file into the cache directory, decrypts it with the Base64 key stored
     * in preferences, and parses the result as JSON. It returns true only when "serialNumber"
     * equals the stored serial and some "mobileDevices" entry has a "bindingCode" equal to the
     * unwrapped shared random. It returns false without downloading when either preference is
     * missing, and false on any exception.
     */
    public boolean  loadMetaData(FileMeta fileMeta){
        try {
            String cachePath = getCacheDir().getCanonicalPath()+"/";

            CSCacheInterface csCacheInterface = new CSCacheAdaptor();
            csCacheInterface.setCachePath(cachePath);
            String cachePathFile= cachePath + "/" + csCacheInterface.getCacheFileName(fileMeta);
            System.out.println("cachePath="+cachePathFile);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String tokenIDPref=getString(R.string.pref_serial_number);
            String tokenID= sharedPref.getString(tokenIDPref,null);

            String sharedRandomPref = getString(R.string.pref_shared_random);
            String randomNumber = sharedPref.getString(sharedRandomPref,null);

            String metaDataKey = getString(R.string.pref_meta_data);
            String keyStr = sharedPref.getString(metaDataKey,null);
            byte[] key=Base64.decode(keyStr,Base64.DEFAULT);

            if (randomNumber != null && tokenID != null) {
                DataPackage dataPackage = new DataPackage();
                // The shared random is stored wrapped and must be unwrapped before it can match a
                // binding code.
                randomNumber = dataPackage.unwrapByProgramKey(randomNumber);

                File cacheFile = new File(cachePathFile);
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                mCsInterface.downloadFile(fileMeta, bos);
                bos.close();

                FileInputStream in = new FileInputStream(cacheFile);
                int size = in.available();
                byte[] metaData = new byte[size];
                in.read(metaData);
                in.close();
                byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
                byte[] ans = Utilities.DecryptAES(iv,key,metaData);
                String TEXT = new String(ans);
                String serialNumber = new JSONObject(TEXT).getString("serialNumber");
                // A serial mismatch returns before "encFileName" is read, leaving mEncodeNameFlag
                // unchanged.
                if(!serialNumber.equals(tokenID)){
                    return false;
                }

                boolean encFileName = new JSONObject(TEXT).getBoolean("encFileName");
                // Set before the binding check, so the flag takes effect even when this method
                // ends up returning false.
                mEncodeNameFlag = encFileName;

                JSONArray mobileDevices = new JSONObject(TEXT).getJSONArray("mobileDevices");
                for (int i=0;i<mobileDevices.length();i++){
                    JSONObject js = mobileDevices.getJSONObject(i);
                    String str = js.getString("bindingCode");
                    if(str.equals(randomNumber))
                        return true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the IntentService worker thread and blocks it for as long as auto mode stays on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(!mServiceStartFlag){
            System.out.println("PhotoUploadService start");
            mServiceStartFlag = true;

            while(mPhotoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)) {
                int isConnected = mPhotoUploadCom.isNetworkConnected();
                if(isConnected == 0){
                    int ret = networkConnectedProcess();
                    // A positive code waits three seconds before retrying setup; -1 loops straight
                    // back to recheck the mode and network.
                    if(ret > 0) {
                        try {// wait 3 second
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    System.out.println("Waiting for network connect");
                    try {// wait 3 second
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            System.out.println("Preference is turn off");
            mIntent = null;
        }
        else{
            System.out.println("PhotoUploadService already start");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("PhotoUploadService destory");
    }
}
