/*
 * Runs a background service that takes requests by broadcast to prepare a cloud storage connection
 * and to encrypt and upload photo files into a per-device cloud folder. An init request builds a
 * PhotoUploadCom, which supplies the storage adaptor, and InitTask then authenticates, finds the
 * folder matching the last six characters of the stored serial number, reads the permission
 * metadata and makes sure the photo folder exists. It records the outcome in mInitState,
 * mUserPermission, mEncodeNameFlag and retFileMeta. Upload requests run PhotoUploadTask, which
 * encrypts the file with the master key from shared preferences, waits for that state to settle
 * and then uploads into retFileMeta. A handler repeats initialization every 57 minutes while the
 * service lives, and state queries are answered with a RETURN_INIT_STATE broadcast.
 */
package com.miterio.guardkeyapp;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miterio.cs.adaptor.CSCacheAdaptor;
import com.miterio.cs.adaptor.DropBoxAdaptorV2;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.adaptor.SkyDriveAdaptor;
import com.miterio.cs.interfaces.CSCacheInterface;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.utils.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadService extends Service{
	
	/**
	 * Action names the receiver listens for; a sender puts the photo path under EXTREA_FILE with
	 * UPLOAD_PHOTO and may put EXTRA_RESETTING with UPLOAD_INIT.
	 */
	public final static String UPLOAD_PHOTO = "PhotoUploadService.UPLOAD_PHOTO";
	public final static String UPLOAD_INIT = "PhotoUploadService.UPLOAD_INIT";
	public final static String GET_INIT_STATE = "PhotoUploadService.GET_INIT_STATE";  //get init state
	public final static String EXTREA_FILE = "PhotoUploadService.EXTREA_FILE";
	/**
	 * Broadcast actions the service sends back: RETURN_INIT_STATE answers GET_INIT_STATE, the
	 * others report the permission outcome or that the device folder was not found.
	 */
	public final static String RETURN_INIT_STATE = "PhotoUploadService.RETURN_INIT_STATE";  //the init state
	public final static String RETURN_NO_PERMISSION = "PhotoUploadService.RETURN_NO_PERMISSION";
	public final static String RETURN_HAVE_PERMISSION = "PhotoUploadService.RETURN_HAVE_PERMISSION";
	public final static String RETURN_NO_GK_FILE = "PhotoUploadService.RETURN_NO_GK_FILE";
	public final static String EXTRA_RESETTING = "PhotoUploadService.EXTRA_RESETTING";
	/**
	 * Delay between scheduled re-initializations: 1000 * 60 * 57 = 3,420,000 ms, that is 57
	 * minutes.
	 */
	public final static int REINIT_TIME = 1000*60*57;
	public final static String PERMISSION_UPLOAD = "com.miterio.guardkeyapp.permission.PHOTO_UPLOAD";	//signature permission, so only this app can send the actions
	
	/**
	 * Extras carried by RETURN_INIT_STATE, holding one STATE_ value and one PERMISSION_ value.
	 */
	public final static String EXTRA_INIT_STATE = "PhotoUploadService.EXTRA_INIT_STATE";  //the init state
	public final static String EXTRA_PERMISSION = "PhotoUploadService.RETURN_PERMISSION";  //the user permission
	
	private ArrayList<File> uploadFileList = new ArrayList<File>();

	/**
	 * Rebuilt on each UPLOAD_INIT so that initCloud and getTargetCould read the current settings;
	 * it also performs the actual upload.
	 */
	private PhotoUploadCom mPhotoUploadCom;
	
	private boolean mEncodeNameFlag;
	/**
	 * Cloud folder entry for the photo folder, filled by InitTask or OpenMetaDataAsyncTask;
	 * uploads target it, so it only holds a folder after an init has got that far.
	 */
	private FileMeta retFileMeta;
	/**
	 * Storage adaptor chosen by initCloud in InitTask.onPreExecute; the background steps and
	 * loadMetaData all call through it.
	 */
	private CloudStorageInterface mCsInterface;
	/**
	 * Initialization states reported through GET_INIT_STATE; STATE_RESETTING is never stored in
	 * mInitState, it is substituted in the reply while mReset is set.
	 */
	public final static int STATE_NO_INIT = 0;
	public final static int STATE_INITING = 1;
	public final static int STATE_INIT_FINISH = 2;
	public final static int STATE_INIT_FAIL = 3;
	public final static int STATE_NO_FIND_FILE = 4;
	public final static int STATE_RESETTING = 6;	// reset GK
	public int mInitState = STATE_NO_INIT;
	
	
	/**
	 * Upload permission states; PhotoUploadTask waits while the value is
	 * PERMISSION_STATE_NOT_READY and refuses to upload on PERMISSION_NO_PERMISSION.
	 */
	public final static int PERMISSION_STATE_NOT_READY = 0;
	public final static int PERMISSION_STATE_GETTING = 1;
	public final static int PERMISSION_HAVE_PERMISSION = 2;
	public final static int PERMISSION_NO_PERMISSION = 3;
	public int mUserPermission = PERMISSION_STATE_NOT_READY;
	
	/**
	 * Set by an UPLOAD_INIT carrying EXTRA_RESETTING and cleared when an init or metadata check
	 * finishes or an error is broadcast.
	 */
	public boolean mReset = false;
	
	/**
	 * Binding is not offered; clients talk to the service only through the broadcasts registered
	 * in onCreate.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		mPhotoUploadCom = new PhotoUploadCom(this);
		
		mEncodeNameFlag = false;	//set to no encode name
		
        // Registering with PERMISSION_UPLOAD makes Android deliver only broadcasts whose sender
        // holds that permission.
        registerReceiver(mActionReceiver, makeIntentFilter(), PERMISSION_UPLOAD, null);
        
        // Schedules the first periodic re-init; no init runs at creation, so the state stays
        // STATE_NO_INIT until an UPLOAD_INIT arrives or the timer fires.
        handler.postDelayed(run, REINIT_TIME);
        mUserPermission = PERMISSION_STATE_NOT_READY;
	}
	
	/**
	 * Each run starts a fresh InitTask and reschedules itself, so re-initialization repeats every
	 * REINIT_TIME until onDestroy removes the callback.
	 */
	Runnable run = new Runnable() {
	    public void run() {
	        new InitTask().execute();
	        
	        handler.postDelayed(run, REINIT_TIME);
	    }
	};
	
	/**
	 * Created when the service object is constructed, so it posts to that thread's looper, the
	 * main thread for a service.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Both the receiver and the pending re-init callback are removed here, otherwise the
        // receiver stays registered and run keeps firing after the service is destroyed.
        unregisterReceiver(mActionReceiver);
        handler.removeCallbacks(run);
	}

	/**
	 * Only these three actions reach mActionReceiver.
	 */
	private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPLOAD_INIT);
        intentFilter.addAction(UPLOAD_PHOTO);
        intentFilter.addAction(GET_INIT_STATE);
        return intentFilter;
    }
	
	private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        final String strAction = intent.getAction();
	        final Bundle bundle = intent.getExtras();
	         
	        if (strAction.equals(UPLOAD_INIT)) 
	        {
	        	//First GK connected start to init
	        	if(bundle != null) {
	        		// A missing bundle leaves both mReset and mUserPermission as they were;
	        		// InitTask.onPreExecute still resets the permission to not ready.
	        		mReset = bundle.getBoolean(EXTRA_RESETTING, false);	
	        		mUserPermission = PERMISSION_STATE_NOT_READY;	//user permission clear for reset GK
		        }
	        	
	        	// A new PhotoUploadCom picks up the cloud target chosen since the last init; when
	        	// that target is "none" no InitTask is started and the state fields stay as
	        	// before.
	        	mPhotoUploadCom = new PhotoUploadCom(PhotoUploadService.this);
				if(!mPhotoUploadCom.getTargetCould().equals("none"))
				{
					new InitTask().execute();
				}
			}
	        else if (strAction.equals(UPLOAD_PHOTO) && (bundle != null)) {
	        	//Upload photo to cloud storage
	        	String path = bundle.getString(EXTREA_FILE);				
				// The encrypt and upload run on an AsyncTask so the receiver returns at once; a
				// missing EXTREA_FILE makes the File constructor throw here.
				File file = new File(path);
				new PhotoUploadTask().execute(file);
			}
	        else if (strAction.equals(GET_INIT_STATE)) {
	        	//return current init state and permission
	        	Intent returnIntent = new Intent(RETURN_INIT_STATE);
	        	// While a reset is in progress the caller sees STATE_RESETTING (6) instead of the
	        	// stored state; the permission value is sent as stored either way.
	        	if(mReset == true) {
	        		returnIntent.putExtra(EXTRA_INIT_STATE, STATE_RESETTING);//set to waiting state	
	        	}
	        	else {
	        		returnIntent.putExtra(EXTRA_INIT_STATE, mInitState);
	        	}
	        	
	        	returnIntent.putExtra(EXTRA_PERMISSION, mUserPermission);
	            sendBroadcast(returnIntent);
			}
	    }
	};
	
	/**
	 * Checks on a worker thread whether this device is listed in the downloaded permission
	 * metadata, ensuring the photo folder exists along the way; 0 means permitted and 1 means any
	 * failure.
	 */
	class OpenMetaDataAsyncTask extends AsyncTask<FileMeta, Void, Integer> {

		@Override
		protected void onPreExecute() {
			System.out.println("onPreExecute");
			
			// Runs on the main thread before doInBackground; since GETTING is not NOT_READY,
			// PhotoUploadTask can leave its wait loop while this check is still running.
			mUserPermission = PERMISSION_STATE_GETTING;
		}
		
		@Override
		protected Integer doInBackground(FileMeta... params) {
			String tokenID;
			String randomNumber = "";
			FileMeta param = params[0];
			int i;
			byte[] key = null;
			
			int ret = 1;
			// With no metadata entry the result is 1, which onPostExecute reports as no
			// permission.
			if (param == null) {
				return ret;
			}
			
			try {
				//check metadata permission
				String cachePath = getCacheDir().getCanonicalPath() + "/";
				// The cache adaptor names a local file for this metadata entry under the app cache
				// directory; the download is written there and then read back.
				CSCacheInterface csCacheInterface = new CSCacheAdaptor();
				csCacheInterface.setCachePath(cachePath);
				String cachePathFile = cachePath + "/" + csCacheInterface.getCacheFileName(param);
				System.out.println("cachePath="+cachePathFile);
				
			    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PhotoUploadService.this);    
			    String tokenIDPref = getString(R.string.pref_serial_number);   
			    tokenID = sharedPref.getString(tokenIDPref, null);
			    
				String sharedRandomPref = getString(R.string.pref_shared_random);   
			    randomNumber = sharedPref.getString(sharedRandomPref, null);
			    
				String metaDataKey = getString(R.string.pref_meta_data);
				String keyStr = sharedPref.getString(metaDataKey, null);
				
				// The metadata key is stored Base64 encoded in preferences.
				key = Base64.decode(keyStr, Base64.DEFAULT);    
			    
			    // Both the serial number and the shared random value must have been saved earlier;
			    // without them the device cannot be matched and 1 is returned.
			    if((randomNumber==null) || (tokenID==null))
			    {
			    	return ret;
			    }
			    

				DataPackage dataPackage = new DataPackage();			    
				// The stored random value is wrapped; the unwrapped form is what the metadata's
				// bindingCode entries are compared against.
				randomNumber = dataPackage.unwrapByProgramKey(randomNumber);
			    
				File cacheFile = new File(cachePathFile);
				FileOutputStream outputStream = new FileOutputStream(cacheFile);
				BufferedOutputStream bos = new BufferedOutputStream(outputStream);
				
				// Closing the buffered stream flushes it, so the whole download is on disk before
				// the file is reopened for reading.
				mCsInterface.downloadFile(param, bos);
				bos.close();

			    
				FileInputStream in = new FileInputStream(cacheFile);
				int size = in.available(); 
			    byte[] metaData = new byte[size];
			    in.read(metaData);
			    in.close();
			    
			    byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			    // The metadata is AES-decrypted with the preference key and the fixed IV above,
			    // then parsed as JSON text.
			    byte[] decrypted = Utilities.DecryptAES(iv, key, metaData);
			    
			    String jsonText = new String(decrypted);
			    
			    String serialNumber = new JSONObject(jsonText).getString("serialNumber");
			    
			    // Metadata belonging to a different serial number is rejected with 1.
			    if(!serialNumber.equals(tokenID)) {
			    	return ret;
			    }
			    
			    boolean encFileName = new JSONObject(jsonText).getBoolean("encFileName");
			    mEncodeNameFlag = encFileName;
			    
				// Only the last six characters of the serial select the device folder, e.g. a
				// serial ending in 123456 gives the path prefix plus _123456/, so the serial needs
				// at least six characters.
				String mSerialNumber = serialNumber.substring(serialNumber.length()-6);
				String cloudPath = Utilities.getGuardKeyPath(PhotoUploadService.this) +  "_" + mSerialNumber + "/";
				
				// The photo folder is looked up and created if absent with the same steps as
				// InitTask, so retFileMeta holds a folder whenever this task returns 0.
				String strPhotoUploadDirName = "ProtectedPhotos";
				if(mEncodeNameFlag == true) {
					XorNameEncryption xorNameEncryption = new XorNameEncryption();
	        		//encode folder name
					strPhotoUploadDirName = xorNameEncryption.encrypt(strPhotoUploadDirName);	
				}
				
				FileMeta fileMeta = new FileMeta();
				fileMeta.setPath(cloudPath + strPhotoUploadDirName);
				fileMeta.setFileName(strPhotoUploadDirName);
				
				retFileMeta = mCsInterface.getPhotoFolderInfo(fileMeta);
				if(retFileMeta == null){
					//createFolder if not exist
					System.out.println("createFolder start");
					PathBean pathBean = new PathBean();
					pathBean.setPath(cloudPath);
					pathBean.setName(strPhotoUploadDirName);
					
					String guardKeyRootName = Utilities.getGuardKeyName(PhotoUploadService.this);
	        		
				    String folderName = guardKeyRootName +  "_" + mSerialNumber;  
	        		pathBean.setFolderName(folderName);
					
					retFileMeta = mCsInterface.createFolder(pathBean);
			    	if(retFileMeta==null) {
			    		
			    		System.out.println("createFolder failed");
			    		return ret;
			    	}
			    	else {
			    		System.out.println("createFolder SUCCESS");
			    	}
				}
				else {
					String path = retFileMeta.getPath();
					System.out.println("Cloud Folder is exist, path="+path);
				}
				
			    // The device is permitted only when some mobileDevices entry has a bindingCode
			    // equal to the unwrapped random value; with no match the loop ends and 1 is
			    // returned.
			    JSONArray mobileDevices = new JSONObject(jsonText).getJSONArray("mobileDevices");
			    
			    //loop array
				for ( i = 0; i < mobileDevices.length(); i++)
				{
					JSONObject js = mobileDevices.getJSONObject(i);
					String str=js.getString("bindingCode");
					if(str.equals(randomNumber))
					{
						return 0;
					}
				}
			}
            catch (FileNotFoundException e) {
				// Every failure, including a missing JSON field, is logged and falls through to
				// the return of 1.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Clearing mReset ends the STATE_RESETTING reply to GET_INIT_STATE in both outcomes.
			mReset = false;
			// Failure broadcasts RETURN_NO_PERMISSION through showMetaDataError, success
			// broadcasts RETURN_HAVE_PERMISSION; the permission field is set to match for
			// PhotoUploadTask to read.
			if(result == 1)
			{
				//return cloud storage cannot get metadata
				showMetaDataError();
				mUserPermission = PERMISSION_NO_PERMISSION;
			}
			else
			{
				mUserPermission = PERMISSION_HAVE_PERMISSION;
				Intent returnIntent = new Intent(RETURN_HAVE_PERMISSION);
	            sendBroadcast(returnIntent);
			}
		}
	}
	
	
	/**
	 * Connects to the cloud and prepares upload state; doInBackground returns 0 on success, 1 for
	 * authentication or listing failure, 2 when no serial number is known, 3 when the photo folder
	 * cannot be created and 5 when the device folder or its listing is missing.
	 */
	class InitTask extends AsyncTask<Void, Void, Integer>{
		/**
		 * Last six characters of the serial number, used both in the cloud path and to match
		 * folder names.
		 */
		private String mSerialNumber;
		/**
		 * When set, onPostExecute passes it to OpenMetaDataAsyncTask after a successful init.
		 */
		public FileMeta metaData = null;
	    @Override
	    protected void onPreExecute() {
	        getString(R.string.Initializing);
			
			// The adaptor is chosen here on the main thread, and the SkyDriveAdaptor case also
			// starts its sign-in here before doInBackground waits for it.
			mCsInterface = mPhotoUploadCom.initCloud();
			
			if (mCsInterface instanceof SkyDriveAdaptor)
			{
                SkyDriveAdaptor sdAdapter = (SkyDriveAdaptor) mCsInterface;
                sdAdapter.initByService(PhotoUploadService.this);
			}
			
			// Marking the state as initializing and the permission as not ready makes
			// PhotoUploadTask wait until onPostExecute or the permission steps settle them.
			mInitState = STATE_INITING;
			
			//start to init
			mUserPermission = PERMISSION_STATE_NOT_READY;
	    }
	     
	    @Override
	    protected Integer doInBackground(Void... params) {


			if (mCsInterface instanceof SkyDriveAdaptor) {

                SkyDriveAdaptor sdAdapter = (SkyDriveAdaptor) mCsInterface;
                System.out.println("SkyDriveAdaptor doInBackground");

                int i, ret = -1;
                // endAuth is polled up to 10 times with one second between tries, so sign-in may
                // take about ten seconds before failing with 1.
                for (i=0; i<10; i++) {
                    ret = sdAdapter.endAuth();

                    if (ret == 0)
			        {
			        	System.out.println("auth success");
                        break;
			        }
			        else {
    					try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
			        }
                }
       		 	
       		 	if (ret != 0) {
   				 	System.out.println("initByService failed");
   				 	return 1;	// return errorcode	
       		 	}
			}
			else
			{			
	   		 	// Other adaptors initialize in one call; any nonzero result fails the task with 1.
	   		 	int ret = mCsInterface.initByService(PhotoUploadService.this);
	   		 	if (ret != 0) {
				 	System.out.println("initByService failed");
				 	return 1;	// return errorcode	
	   		 	}
			}
   		 	
   		 	// The serial number comes from PhotoUploadCom; null fails with 2, which onPostExecute
   		 	// reports as an init failure.
   		 	String serialNumber = mPhotoUploadCom.getSerialNumber();
	   		if(serialNumber == null){
	   			System.out.println("no serialNumber"); 
	   			return 2;
	        }
	   		
   			mSerialNumber = serialNumber.substring(serialNumber.length()-6);
    		String cloudPath = Utilities.getGuardKeyPath(PhotoUploadService.this) + "_" + mSerialNumber + "/";
    		
            String boxPathID = null;

   			// The root is listed to find the device folder among its directories.
   			PathBean rootPathBean = mCsInterface.getRootPath();	// get root path first
   			
   			ArrayList<FileMeta> fileList = mCsInterface.listDir(rootPathBean);
        	if(fileList==null)
    		{
    			return 1;	//return failed
    		}
        	else
        	{
    			int i;
    			for(i=0;i<fileList.size();i++){
    				FileMeta fileMeta = fileList.get(i);
    				if(fileMeta.isDir()){
    					String dirName = fileMeta.getFileName();
					    // A directory matches when its name contains the base name from
					    // getGuardKeyName and ends with the six serial characters, e.g. a name
					    // ending _123456 for a serial ending 123456; the first match supplies
					    // boxPathID.
					    boolean isStartGKName = dirName.contains(Utilities.getGuardKeyName(PhotoUploadService.this));
					    if(isStartGKName){
					    	String getSerial = dirName.substring(dirName.length()-mSerialNumber.length());
			        		System.out.println("getSerial="+getSerial);
					    	
			        		if(mSerialNumber.equals(getSerial)){
			        			boxPathID = fileMeta.getId();
			        			break;
			        		}
					    }
    				}
    			}
    			
    			// DropBoxAdaptorV2 continues with a null folder ID and the cloudPath; every other
    			// adaptor needs the ID and returns 5.
    			if((boxPathID == null) && (!(mCsInterface instanceof DropBoxAdaptorV2))){
		        	return 5;	//not found @gkfile
    			}
	        	 //search file
	    		PathBean GKPathBean = new PathBean(cloudPath, boxPathID);
	    			
	    		// The device folder is listed; an @encname file among plain files turns name
	    		// encoding on, while its absence leaves the flag as it was.
	    		fileList = mCsInterface.listDir(GKPathBean);
	    		if(fileList != null){ 
	    			for(i=0;i<fileList.size();i++){
	    				FileMeta fileMeta = fileList.get(i);
	    				if(!fileMeta.isDir()){
	    					String fileName = fileMeta.getFileName();
	    					if(fileName.equals("@encname")){
	    						mEncodeNameFlag = true;
		    					break;
	    					}
	    				}
	    			}
	    			

			        // The version class preference, default "00", decides whether the metadata
			        // result is enforced.
			        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PhotoUploadService.this);    
			        String versionClassKey = getString(R.string.pref_version_class);   
			        String versionClassValue = sharedPref.getString(versionClassKey, "00");
        			FileMeta permissionMetaData = new FileMeta();
        			permissionMetaData.setPath(cloudPath + "@gkmetadata");
        			permissionMetaData.setFileName("@gkmetadata");
			        permissionMetaData = mCsInterface.getFileInfo(permissionMetaData);
			        
			        // With @gkmetadata present, loadMetaData checks the binding; only version
			        // class "01" lets a failed check deny uploads, any other class grants
			        // permission regardless.
			        if(permissionMetaData != null){
        				boolean ret = loadMetaData(permissionMetaData);
        				if((versionClassValue != null) && (versionClassValue.equals("01"))) {
                			if(ret) {
                				mUserPermission = PERMISSION_HAVE_PERMISSION;
                			}
                			else {
                				mUserPermission = PERMISSION_NO_PERMISSION;
                			}
        				}
        				else {
            				//set permission to success for flow process
                			mUserPermission = PERMISSION_HAVE_PERMISSION;
        				}
                	}
                	else {
            			// Without metadata the encoding flag is set strictly from whether @encname
            			// exists with an ID, and this branch leaves mUserPermission unchanged.
            			FileMeta encodeNameMeta = new FileMeta();
                        encodeNameMeta.setPath(cloudPath + "@encname");
                        encodeNameMeta.setFileName("@encname");
                        encodeNameMeta = mCsInterface.getFileInfo(encodeNameMeta);
                        boolean isEncodeExist = encodeNameMeta != null && encodeNameMeta.getId() != null;
                        if(isEncodeExist)
                        {
        					mEncodeNameFlag = true;
                        }
                        else
                        {
            				mEncodeNameFlag = false;
                        }
            			
                	}
	    		}
	    		else
	    		{
	    			// A null listing of the device folder is treated like a missing folder.
	    			return 5;	//not found @gkfile
	    		}
				// The photo folder name is encoded with XorNameEncryption when encoding is on, so
				// the looked-up and created names follow the flag settled above.
				String strPhotoUploadDirName = "ProtectedPhotos";
				if(mEncodeNameFlag == true) {
					XorNameEncryption xorNameEncryption = new XorNameEncryption();
	        		//encode folder name
					strPhotoUploadDirName = xorNameEncryption.encrypt(strPhotoUploadDirName);	
				}
				
				FileMeta fileMeta = new FileMeta();
				fileMeta.setPath(cloudPath + strPhotoUploadDirName);
				fileMeta.setFileName(strPhotoUploadDirName);
				
				// An existing folder is reused; otherwise it is created under cloudPath with a
				// folder name built from the base name and the six serial characters, and a failed
				// creation returns 3.
				retFileMeta = mCsInterface.getPhotoFolderInfo(fileMeta);
				if(retFileMeta == null){
					//createFolder if not exist
					System.out.println("createFolder start");
					PathBean pathBean = new PathBean();
					pathBean.setPath(cloudPath);
					pathBean.setName(strPhotoUploadDirName);
					
					String guardKeyRootName = Utilities.getGuardKeyName(PhotoUploadService.this);
	        		
				    String folderName = guardKeyRootName +  "_" + serialNumber.substring(serialNumber.length()-6);  
	        		pathBean.setFolderName(folderName);
					
					retFileMeta = mCsInterface.createFolder(pathBean);
			    	if(retFileMeta==null){
			    		
			    		System.out.println("createFolder failed");
			    		return 3;
			    	}
			    	else {
			    		System.out.println("createFolder SUCCESS");
			    	}
				}
				else {
					String path = retFileMeta.getPath();
					System.out.println("Cloud Folder is exist, path="+path);
				}
				return 0;
        	}

	    }
	     
	    @Override
		protected void onPostExecute(Integer result)
		{

			super.onPostExecute(result);
			// Code 4 reports no permission but marks init finished.
			if(result == 4){
				showMetaDataError();
				mInitState = STATE_INIT_FINISH;
				
				//user have no access. reject user to upload to cloud
				mUserPermission = PERMISSION_NO_PERMISSION;
			}
			else if(result == 5){
	        	// Code 5 broadcasts RETURN_NO_GK_FILE, denies uploads and leaves mInitState at
	        	// STATE_NO_FIND_FILE, the later assignment overriding STATE_INIT_FINISH.
	        	Intent returnIntent = new Intent(RETURN_NO_GK_FILE);
	            sendBroadcast(returnIntent);
				mInitState = STATE_INIT_FINISH;
				
				//user have no access. reject user to upload to cloud
				mUserPermission = PERMISSION_NO_PERMISSION;
				
				//no @gkfile found
				mInitState = STATE_NO_FIND_FILE;
			}
			else if(result != 0){
 	        	//init failed
				showMetaDataError();
				// Codes 1, 2 and 3 broadcast RETURN_NO_PERMISSION and leave the permission field
				// unchanged.
				mInitState = STATE_INIT_FAIL;
			}
			else{

				// On success an optional metadata check is started; the state becomes finished
				// straight away without waiting for it.
				if(metaData != null) {
					//start async job
					OpenMetaDataAsyncTask asyncTask = new OpenMetaDataAsyncTask();
    		        asyncTask.execute(metaData);
				}
	            
				//reset init state
				mInitState = STATE_INIT_FINISH;
	            
    		    mReset = false;
			}
 	    }
	}
	
	/**
	 * Broadcasts RETURN_NO_PERMISSION and ends any reset state, so a later GET_INIT_STATE reports
	 * the stored state again.
	 */
	private void showMetaDataError(){
        Intent returnIntent = new Intent(RETURN_NO_PERMISSION);
        sendBroadcast(returnIntent);
        mReset = false;
	}
	
	/**
	 * Builds the file encryption key from preferences: the shared random value and the Base64
	 * master key must both be present, otherwise an Exception carrying the no_bind_yet text is
	 * thrown; a null result from KeyManager throws with no_bind_information.
	 */
	private byte[] getMasterKey() throws Exception 
    {
		KeyManager kManager = new KeyManager();
		
		byte[] masterKey = null;    		
		
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);    
	    String sharedRandomPref = getString(R.string.pref_shared_random);   
	    String sharedRandomStr = sharedPref.getString(sharedRandomPref, null);        
	    
	    if(sharedRandomStr != null)
	    {
	    }
	    else
	    {
	    	System.out.println("sharedRandomStr == null");
	    	String msg = getString(R.string.no_bind_yet);
	        throw new Exception(msg);    		
	    }            
	    
	    String masterKeyPref = getString(R.string.pref_master_key);        
	    String masterKeyBase64 = sharedPref.getString(masterKeyPref, null);
	    
	    if(masterKeyBase64 != null)
	    {
	    }
	    else
	    {
	    	String msg = getString(R.string.no_bind_yet);
	        throw new Exception(msg);    		
	    }            
	    
	    boolean isNewCode = false;
	    // A leading '$' marks the stored key format passed to KeyManager as isNewCode; the check
	    // reads the first character, so the stored string must not be empty.
	    if(masterKeyBase64.charAt(0) == '$')
	    {
	    	isNewCode = true;
	    }
	
	    byte[] encMasterKeyData = Base64.decode(masterKeyBase64, Base64.DEFAULT);
		
	    DataPackage dataPackage = new DataPackage();
	    
	    // KeyManager receives the unwrapped random value, the same unwrapped form used for
	    // bindingCode matching.
	    sharedRandomStr = dataPackage.unwrapByProgramKey(sharedRandomStr);
	    
	    masterKey = kManager.getMasterKey(encMasterKeyData, sharedRandomStr, isNewCode);
	    
	    if(masterKey != null)
	    {
	    }
	    else
	    { 
	    	String msg = getString(R.string.no_bind_information);
	        throw new Exception(msg);  
	    }
	    
	    return masterKey;
    }
	
	/**
	 * Encrypts one photo file and uploads the encrypted copy once initialization has settled; the
	 * plain source file is deleted before upload, and the encrypted copy is deleted when the
	 * upload is abandoned.
	 */
	class PhotoUploadTask extends AsyncTask<File, Void, Void>{
	    private ProgressDialog cmProDiag;
	    
	    @Override
	    protected void onPreExecute() {
	    }


		@Override
		protected Void doInBackground(File... params) 
		{
			File file = params[0];
			
			byte[] masterKey = null;
			try {
				// Any exception from key lookup, encryption or upload is only logged; if it comes
				// before the deletion below, the original file stays in place.
				masterKey = getMasterKey();
				FileEncrypt fe = new FileEncrypt(masterKey);
				
				Long date0 = file.lastModified();
				// Encryption happens before waiting, so the encrypted copy exists even if the wait
				// later times out.
				File encFile = fe.makeEncryptFile(file);
				Long date1 = encFile.lastModified();
				
				int i = 0;
				// Waits in 500 ms steps until init is past STATE_NO_INIT and STATE_INITING and the
				// permission is no longer PERMISSION_STATE_NOT_READY; after 20 steps, about 10
				// seconds, the encrypted copy is deleted and nothing is uploaded.
				do {
					if((mInitState != STATE_NO_INIT) && (mInitState != STATE_INITING) && (mUserPermission != PERMISSION_STATE_NOT_READY)) {
						break;
					}
					else {
						try { Thread.sleep(500); } catch (InterruptedException e1) {e1.printStackTrace();}
					}
					
					if(++i >= 20) {
						//waiting timeout cannot upload to cloud
						encFile.delete();
						return null;
					}
					
				} while(true);
				
				// An explicit denial discards the encrypted copy; any other settled state,
				// including a failed init, goes on to upload.
				if(mUserPermission == PERMISSION_NO_PERMISSION) {
					//user have no access. reject user to upload to cloud
					encFile.delete();
					return null;
				}
				
				// The unencrypted original is removed before the upload call, so only the
				// encrypted copy remains from here on.
				if(file.exists())
				{
					//delete original file
					file.delete();
				}
				
				//photoUpload
				mPhotoUploadCom.photoUpload(retFileMeta, encFile, true, mEncodeNameFlag);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
         
        @Override
		protected void onPostExecute(Void result)
		{
        	super.onPostExecute(result);
        }
	 
	}


	/**
	 * Copies inFile to outString in 1024-byte chunks and then deletes the source; the result is
	 * the delete outcome, and false is returned on any exception.
	 */
	public static boolean moveFile(File inFile, String outString) throws IOException {
        try {
    	   File newfile =new File(outString);
           InputStream in = null;
           OutputStream out = null;
               in = new FileInputStream(inFile);
               out = new FileOutputStream(newfile);

               byte[] buf = new byte[1024];
               int len;
               while ((len = in.read(buf)) > 0) {
                   out.write(buf, 0, len);
               }
               if (in != null) {
                   in.close();
               }
               if (out != null) {
                   out.close();
               }
               return inFile.delete();
           }
         catch(Exception e){
           e.printStackTrace();
          }
        return false;
       }
	    
	    //return true: check ok
	    //return false: no permission
	    public boolean loadMetaData(FileMeta fileMeta) {
	    	// Returns true when the downloaded @gkmetadata names this device, using the same
	    	// download, decrypt and bindingCode steps as OpenMetaDataAsyncTask but without
	    	// touching the photo folder; it sets mEncodeNameFlag from encFileName once the serial
	    	// number matches.
	    	String tokenID;
	    	String randomNumber = "";
	        FileInputStream in;
			try {
				//check metadata permission
				String cachePath = getCacheDir().getCanonicalPath() + "/";
				CSCacheInterface csCacheInterface = new CSCacheAdaptor();
				csCacheInterface.setCachePath(cachePath);
				String cachePathFile = cachePath + "/" + csCacheInterface.getCacheFileName(fileMeta);
				System.out.println("cachePath="+cachePathFile);
				
			    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);    
			    String tokenIDPref = getString(R.string.pref_serial_number);   
			    tokenID = sharedPref.getString(tokenIDPref, null);
			    
				String sharedRandomPref = getString(R.string.pref_shared_random);   
			    randomNumber = sharedPref.getString(sharedRandomPref, null);
			    
				String metaDataKey = getString(R.string.pref_meta_data);
				String keyStr = sharedPref.getString(metaDataKey, null);
				
				byte[] key = Base64.decode(keyStr, Base64.DEFAULT);    
			    
			    if((randomNumber==null) || (tokenID==null))
			    {
			    	return false;
			    }
			    

				DataPackage dataPackage = new DataPackage();			    
				randomNumber = dataPackage.unwrapByProgramKey(randomNumber);
			    
				File cacheFile = new File(cachePathFile);
				FileOutputStream outputStream = new FileOutputStream(cacheFile);
				BufferedOutputStream bos = new BufferedOutputStream(outputStream);
				
				mCsInterface.downloadFile(fileMeta, bos);
				bos.close();

			    
				in = new FileInputStream(cacheFile);
				int size = in.available(); 
			    byte[] metaData = new byte[size];
			    in.read(metaData);
			    in.close();
			    
			    byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			    byte[] decrypted = Utilities.DecryptAES(iv, key, metaData);
			    // A failed decryption gives false here, before any JSON parsing.
			    if(decrypted == null)
			    {
			    	return false;
			    }
			    
			    String jsonText = new String(decrypted);
			    
			    String serialNumber = new JSONObject(jsonText).getString("serialNumber");
			    
			    if(!serialNumber.equals(tokenID)) {
			    	return false;
			    }
			    
			    boolean encFileName = new JSONObject(jsonText).getBoolean("encFileName");
			    mEncodeNameFlag = encFileName;
			    
			    JSONArray mobileDevices = new JSONObject(jsonText).getJSONArray("mobileDevices");
			    
			    //loop array
				int i;
				
				for ( i = 0; i < mobileDevices.length(); i++)
				{
					JSONObject js = mobileDevices.getJSONObject(i);
					String str=js.getString("bindingCode");
					if(str.equals(randomNumber))
					{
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

			// Reached when no bindingCode matched or any step threw.
			return false;
	    }

}
