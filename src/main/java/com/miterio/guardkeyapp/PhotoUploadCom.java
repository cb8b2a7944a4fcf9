/*
 * Uploads photos to a cloud or NAS backend chosen from shared preferences and reports progress and
 * the outcome in a status-bar notification. initCloud must run before any upload: it picks the
 * storage adaptor and records the target cloud ID and upload mode. Each upload loop re-reads both
 * after every file and stops when either has changed. Unless forced, each loop also stops when
 * isNetworkConnected returns a nonzero code, and the loop's final code picks the notification
 * text. The single-file variant queues files in a shared list; the list variants first encrypt
 * each file with a master key built from stored binding data.
 */
package com.miterio.guardkeyapp;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.miterio.cs.adaptor.CSCacheAdaptor;
import com.miterio.cs.adaptor.DropBoxAdaptorV2;
import com.miterio.cs.adaptor.GoogleDriveAdaptor;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.adaptor.SkyDriveAdaptor;
import com.miterio.cs.interfaces.CSCacheInterface;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.nas.adaptor.SynologyAdaptor;
import com.miterio.utils.CommonUI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PhotoUploadCom {
 
	/**
	 * Values stored under the upload-method preference; getUploadMode falls back to the manual
	 * value when nothing is stored.
	 */
	public static final String UPLOAD_METHOD_AUTO = "2";
	public static final String UPLOAD_METHOD_MANUALLY = "1";

	private Context mContext			= null;

	private CloudStorageInterface mCsIf;
	/**
	 * Read once in the constructor with a default of 160; every upload variant bumps the stored
	 * upload count only when this is not 160.
	 */
	private int mSoftwareInfo;

	private String mTargetCloudID;
	/**
	 * Snapshot taken by initCloud; the loops compare it with the live preference after each file
	 * and end with code 2 on a mismatch.
	 */
	private String mUploadMode;

	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Queue shared by calls to the single-file photoUpload, with mUploadFileSize counting files
	 * added since the last reset; that count is the progress-bar maximum.
	 */
	private ArrayList<File> mUploadFileList = new ArrayList<File>();
	private int mUploadFileSize = 0;
	/**
	 * Never assigned in the code shown, so the single-file variant posts under id 0 while the list
	 * variants use id 1.
	 */
	private int mId;
	private int oneDriveRet = -1;
	
	/**
	 * These codes differ from 0, 1 and 2, which the upload loops use for success, upload failure
	 * and cancel, so the final status switch can tell all five apart.
	 */
	private static int NETWORK_ERROR_NO_NETWORK = 4;
	private static int NETWORK_ERROR_ONLY_WIFI  = 5;
	
	public PhotoUploadCom(Context context) {
		mContext = context;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String softwareInfoPref = mContext.getString(R.string.pref_software_info);
		mSoftwareInfo = sharedPref.getInt(softwareInfoPref, 160);
	}

	/**
	 * Returns 0 when uploading may go on. No active network, or one not connected, gives 4. With
	 * the connection preference at its default "0" (Wi-Fi only), any type other than Wi-Fi gives
	 * 5; with any other value, only Bluetooth or dummy types give 4.
	 */
	int isNetworkConnected () {

		int ret = 0;
		ConnectivityManager connectivityMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();

		if ( networkInfo == null ) {
			System.out.println("networkInfo is null");
			ret = NETWORK_ERROR_NO_NETWORK;
		}
		else {
			boolean isConnected = networkInfo.isConnected();

			if( ! isConnected ) {
				System.out.println("isConnected = " + isConnected);
				ret = NETWORK_ERROR_NO_NETWORK;
			}
			else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
				String connectionPref = mContext.getString(R.string.pref_photo_upload_connection);
				String connectionMethod = sharedPref.getString(connectionPref, "0");
				// A non-numeric stored value makes parseInt throw; inside the upload loops the
				// catch blocks turn that into the failure notification.
				int method = Integer.parseInt(connectionMethod);
				int type = networkInfo.getType();

				if (method == 0) {   // only Wi-Fi
					switch(type){
						case ConnectivityManager.TYPE_WIFI:
							break;
						default:
							ret = NETWORK_ERROR_ONLY_WIFI;
							break;
					};
				} else {	// Wi-Fi + cellular network
					switch(type){
						case ConnectivityManager.TYPE_BLUETOOTH:
						case ConnectivityManager.TYPE_DUMMY:
							ret = NETWORK_ERROR_NO_NETWORK;
							break;
					};
				}
			}
		}
		return ret;
	}

	/**
	 * True only when there is an active network, the preference is Wi-Fi only and the network is
	 * not Wi-Fi; unlike isNetworkConnected it does not check isConnected, and no active network
	 * gives false.
	 */
	boolean isNotifyUserWhenUpload () {

		boolean ret = false;
		ConnectivityManager connectivityMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();

		if ( networkInfo == null ) {
			System.out.println("networkInfo is null");
		}
		else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String connectionPref = mContext.getString(R.string.pref_photo_upload_connection);
			String connectionMethod = sharedPref.getString(connectionPref, "0");
			int method = Integer.parseInt(connectionMethod);
			int type = networkInfo.getType();

			if (method == 0) {   // only Wi-Fi
				switch(type){
					case ConnectivityManager.TYPE_WIFI:
						break;
					default:
						ret = true;
						break;
				};
			}
		}
		return ret;
	}

	String getUploadMode() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String turnOnUploadPref = mContext.getString(R.string.pref_upload_method);
		String uploadMethodStr = sharedPref.getString(turnOnUploadPref, UPLOAD_METHOD_MANUALLY);	// "1":manually, "2":auto
		return uploadMethodStr;
	}

	/**
	 * Builds the cloud name from the file's last-modified time down to milliseconds, then its own
	 * extension and ".GKCFS", so a JPEG becomes "<timestamp>.jpg.GKCFS"; two files modified in the
	 * same millisecond get the same name.
	 */
	String getUploadFileName(File file) {
		long time = file.lastModified();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SS");
		String filename = sdf.format(time);
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String fullFilename = filename + "." + ext + ".GKCFS";
		return fullFilename;
	}

	String getUploadFileName() {
		long time = System.currentTimeMillis();
		// The digits "00" are not pattern letters, so SimpleDateFormat writes them literally in
		// place of milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-00");
		String filename = sdf.format(time);
		String fullFilename = filename + ".jpg";
		return fullFilename;
	}

	/**
	 * Needs both the shared random and the master key preferences and throws with the no_bind_yet
	 * text if either is missing. The shared random is unwrapped with the program key before
	 * KeyManager derives the key, and a null result throws with no_bind_information; callers catch
	 * this and show the failure notification.
	 */
	private byte[] getMasterKey() throws Exception {
		KeyManager kManager = new KeyManager();
		byte[] master_key;
		byte[] encMasterKeyData;
		boolean strToBytes;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String sharedRandomPref = mContext.getString(R.string.pref_shared_random);
		String sharedRandomStr = sharedPref.getString(sharedRandomPref, null);

		if (sharedRandomStr == null) {
			System.out.println("sharedRandomStr == null");
			String msg = mContext.getString(R.string.no_bind_yet);
			throw new Exception(msg);
		}

		String masterKeyPref = mContext.getString(R.string.pref_master_key);
		String masterKeyBase64 = sharedPref.getString(masterKeyPref, null);

		if (masterKeyBase64 == null) {
			String msg = mContext.getString(R.string.no_bind_yet);
			throw new Exception(msg);
		}

		// The flag comes from the stored Base64 text before decoding: a leading '$' tells
		// KeyManager to treat the random string differently.
		strToBytes = (masterKeyBase64.charAt(0) == '$');
		encMasterKeyData = Base64.decode(masterKeyBase64, Base64.DEFAULT);

		DataPackage dataPackage = new DataPackage();
		sharedRandomStr = dataPackage.unwrapByProgramKey(sharedRandomStr);

		master_key = kManager.getMasterKey(encMasterKeyData, sharedRandomStr, strToBytes);

		if (master_key == null) {
			String msg = mContext.getString(R.string.no_bind_information);
			throw new Exception(msg);
		}
		
		return master_key;
	}

	/**
	 * Returns null when listDir returns null, so callers can tell a failed listing from an empty
	 * folder, which gives an empty list.
	 */
	ArrayList<String> getPhotoInfoFromCloud (CloudStorageInterface csIf, FileMeta fileMeta) {

		PathBean pathBean = new PathBean(fileMeta.getPath(), fileMeta.getId());
		ArrayList<FileMeta> fileMetas = csIf.listDir (pathBean);
		ArrayList<String> csfileNameList = new ArrayList<String>();

		if (fileMetas == null) {
			csfileNameList = null;
		}
		else {
			for (FileMeta fm: fileMetas) {
				csfileNameList.add(fm.getFileName());
			}
		}
		return csfileNameList;
	}

	public String getSerialNumber () {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String serialNumberPref = mContext.getString(R.string.pref_serial_number);
		String serialNumberStr = sharedPref.getString(serialNumberPref, null);
		if (serialNumberStr == null) {
			System.out.println("serialNumberStr=" + serialNumberStr);
		}
		return serialNumberStr;
	}

	/**
	 * A missing preference and the value "0" both map to "none".
	 */
	public String getTargetCould () {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String uploadCloudPref = mContext.getString(R.string.pref_photo_upload_cloud);

		String cloudID = sharedPref.getString(uploadCloudPref, "none");    // return id
		if (cloudID.equals("0")) {
			cloudID = "none";
		}
		return cloudID;

	}

	/**
	 * Tests run in order: the Dropbox name, the Google Drive name, then any ID starting with
	 * "Synology", which is passed whole to the NAS adaptor. Anything else, "none" included, gets
	 * SkyDriveAdaptor. The upload methods and photoUploadCancel use the fields set here, so this
	 * must be called first.
	 */
	CloudStorageInterface initCloud() {
		mTargetCloudID = getTargetCould ();
		mUploadMode = getUploadMode();

		String dropBoxStr = mContext.getString(R.string.dropBox);
		String googleDriveStr = mContext.getString(R.string.google_drive);

		if ( mTargetCloudID.equals(dropBoxStr) ) {
			System.out.println("DropBoxAdaptor");
			mCsIf = new DropBoxAdaptorV2();
		}
		else if (mTargetCloudID.equals(googleDriveStr)) {
			System.out.println("GoogleDriveAdaptor");
			mCsIf = new GoogleDriveAdaptor();
		}
		else if(mTargetCloudID.startsWith("Synology")) {
			System.out.println("SynologyAdaptor");
			mCsIf = new SynologyAdaptor(mTargetCloudID);
		}
		else {
			System.out.println("SkyDriveAdaptor");
			mCsIf = new SkyDriveAdaptor();
		}
		return mCsIf;
	}

	String getInitTargetCloudID () {
		return mTargetCloudID;
	}
	// upload one file
	void photoUpload (FileMeta fileMeta, File uploadFile, boolean force, boolean bEncName) {

		int res = 0;
		
		// The file is appended before the size test, so only the call that finds the queue empty
		// builds the notification and runs the loop. A call made while the queue is non-empty only
		// appends, and its file is taken up by the loop already running.
		mUploadFileList.add(uploadFile);
		mUploadFileSize++;
		if (mUploadFileList.size() == 1) {
			// New Notification
			mNotifyManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(mContext);
			String title = mContext.getString(R.string.app_name) + " " +mContext.getString(R.string.camera_upload);
			String contentText = mContext.getString(R.string.upload_in_progress);
			mBuilder.setContentTitle(title)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.ic_action_upload);

			try {

				int index = 0;
				res = 0;
				String cachePath;
				String statusStr;
				String uploadFileName;

				// Upload queued files until the list is empty
				while (mUploadFileList.size() > 0) {
					File plainfile = mUploadFileList.get(0);
					mBuilder.setContentText(contentText + plainfile.getName());
					// Displays the progress bar for the first time.
					mBuilder.setProgress(mUploadFileSize, index++, false);
					// Issues the notification
					mNotifyManager.notify(mId, mBuilder.build());
					if (plainfile != null) {
						// file name for upload
						
						uploadFileName = plainfile.getName();
						
						String encName = uploadFileName;
						
						// Only the name is scrambled here; the plain file's own path is passed to
						// uploadFile with no FileEncrypt step.
						if(bEncName){
							XorNameEncryption xorNameEncryption = new XorNameEncryption();
							encName = xorNameEncryption.encrypt(encName);
						}
						
						// fileMeta is shared and mutated: it carries the encrypted name for the
						// upload and gets the plain name back after success.
						fileMeta.setFileName(encName);
						FileMeta FM = mCsIf.uploadFile(fileMeta, plainfile.getCanonicalPath(), null, null);
						if(FM == null ){
							System.out.println("uploadFile failed");
							res = 1;
							break;
						} else {
							CSCacheInterface csCacheInterface = new CSCacheAdaptor();
							// After a successful upload the local file is moved into the app cache
							// directory, under a name the cache adaptor derives from the returned
							// metadata and its Unix time.
							cachePath = mContext.getCacheDir().getCanonicalPath() + "/";
							fileMeta.setFileName(uploadFileName);
							cachePath += csCacheInterface.getCacheFileName(FM, FM.getUnixTime());
							PhotoUploadService.moveFile(plainfile, cachePath);
							// commit writes synchronously, so the counter is stored before the
							// next file starts.
							if(mSoftwareInfo != 160) {
								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
								String uploadCountKey = mContext.getString(R.string.pref_upload_count);
								int uploadCount = sharedPref.getInt(uploadCountKey, 0);
								uploadCount++;
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putInt(uploadCountKey, uploadCount);
								editor.commit();
							}
						}
					}

					// Checked after the current file has been uploaded, so a target change made
					// during an upload still counts that file as done but ends the run with code
					// 2.
					String targetCloudID = getTargetCould ();
					if ( ! mTargetCloudID.equals(targetCloudID) ) {
						System.out.println("targetCloudID is changing");
						mTargetCloudID = targetCloudID;
						res = 2;
						break;
					}

					String uploadMethod = getUploadMode();
					if ( ! mUploadMode.equals(uploadMethod) ) {
						System.out.println("Preference is turn off");
						mUploadMode = uploadMethod;
						res = 2;
						break;
					}

					// force skips the network test; otherwise its code 4 or 5 becomes the final
					// result.
					if (!force) {
						res = isNetworkConnected();
						if (res != 0) {
							System.out.println("networkConnectedProcess isConnected == false");
							break;
						}
					}
					// A file leaves the queue only after every check passes. On any break, it and
					// the files behind it are dropped with the rest of the queue below.
					mUploadFileList.remove(0);
				}
				// Resetting both lets the next call start a fresh notification with a new progress
				// total.
				mUploadFileSize = 0;
				mUploadFileList.clear();

				// Code 0 completed, 1 upload failed, 2 cancel, 4 cancel plus a network hint, 5
				// Wi-Fi-only plus a network hint, any other value failed.
				if (res==0)
					statusStr = mContext.getString(R.string.upload_completed);
				else if(res==1)
					statusStr = mContext.getString(R.string.upload_failed);
				else if(res==2)
					statusStr = mContext.getString(R.string.upload_cancel);
				else if(res==NETWORK_ERROR_NO_NETWORK)
					statusStr = mContext.getString(R.string.upload_cancel) + " " + mContext.getString(R.string.check_network_connect);
				else if(res==NETWORK_ERROR_ONLY_WIFI)
					statusStr = mContext.getString(R.string.upload_wifi_only) + " " + mContext.getString(R.string.check_network_connect);
				else 
					statusStr = mContext.getString(R.string.upload_failed);				

				// When the loop is finished, updates the notification
				mBuilder.setContentText(statusStr)
						.setProgress(0, 0, false);
				mNotifyManager.notify(mId, mBuilder.build());

				// Returning here skips the generic failure notice below, which is reached only
				// when an exception was caught.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mUploadFileList.clear();
			String statusStr = mContext.getString(R.string.upload_failed);
			mBuilder.setContentText(statusStr)
					.setProgress(0, 0, false);
			mNotifyManager.notify(mId, mBuilder.build());

		}
	}

	/**
	 * Asks the adaptor picked by initCloud to stop its current upload; the loops then see a null
	 * result and end with code 1.
	 */
	void photoUploadCancel() {
		mCsIf.cancelUploadFile();
	}

	// upload multiple files
	void photoUpload (FileMeta fileMeta, ArrayList<File> uploadFileList, boolean force, boolean bEncName) {

		String statusStr;
		// Unlike the single-file variant, the whole list is known up front, so max is fixed and no
		// shared queue is used.
		int max = uploadFileList.size();
		int index = 0;
		int res = 0;
		int id =1;

		// New Notification
		mNotifyManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext);
		String title = mContext.getString(R.string.app_name) + " " +mContext.getString(R.string.camera_upload);
		String contentText = mContext.getString(R.string.upload_in_progress);
		mBuilder.setContentTitle(title)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.ic_action_upload);
		
		try {

			// The key is fetched once before the loop; with no binding data it throws and no file
			// is processed.
			byte[] master_key = getMasterKey();

			FileEncrypt fileEncrypt = new FileEncrypt(master_key);

			String uploadFileName;

			for (File plainfile : uploadFileList) {

				// Displays the progress bar for the first time.
				mBuilder.setProgress(max, index++, false);
				// Issues the notification
				mNotifyManager.notify(id, mBuilder.build());

				// A null encrypted file skips the upload and the counter, but the preference and
				// network checks below still run for that file.
				File encFile = fileEncrypt.makeEncryptFile(plainfile);
				if (encFile != null) {
					// file name for upload
					uploadFileName = getUploadFileName(plainfile);

					System.out.println("plainfile=" + plainfile.getCanonicalPath());
					System.out.println("uploadFileName=" + uploadFileName);

					if(bEncName){
						XorNameEncryption xorNameEncryption = new XorNameEncryption();
						uploadFileName = xorNameEncryption.encrypt(uploadFileName);
					}
					fileMeta.setFileName(uploadFileName);
					FileMeta FM = mCsIf.uploadFile(fileMeta, encFile.getCanonicalPath(), null, null);
					// The encrypted copy is deleted before the result is checked, so it is removed
					// whether or not the upload worked; the plain file stays where it is.
					encFile.delete();

					if(FM == null ){
						System.out.println("uploadFile failed");
						res = 1;
						break;
					} else {
						if(mSoftwareInfo != 160) {
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
							String uploadCountKey = mContext.getString(R.string.pref_upload_count);
							int uploadCount = sharedPref.getInt(uploadCountKey, 0);
							uploadCount++;
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putInt(uploadCountKey, uploadCount);
							editor.commit();
						}
					}
				}
				// With force false and the Wi-Fi-only preference on mobile data, a three-file list
				// stops after the first file with code 5, and the notification shows the
				// Wi-Fi-only text.
				String targetCloudID = getTargetCould ();
				if ( ! mTargetCloudID.equals(targetCloudID) ) {
					System.out.println("targetCloudID is changing");
					mTargetCloudID = targetCloudID;
					res = 2;
					break;
				}

				String uploadMethod = getUploadMode();
				if ( ! mUploadMode.equals(uploadMethod) ) {
					System.out.println("Preference is turn off");
					mUploadMode = uploadMethod;
					res = 2;
					break;
				}

				if (!force) {
					res = isNetworkConnected();
					if (res != 0) {
						System.out.println("networkConnectedProcess isConnected == false");
						break;
					}
				}

			}
			
			if (res==0)
				statusStr = mContext.getString(R.string.upload_completed);
			else if(res==1)
				statusStr = mContext.getString(R.string.upload_failed);
			else if(res==2)
				statusStr = mContext.getString(R.string.upload_cancel);
			else if(res==NETWORK_ERROR_NO_NETWORK)
				statusStr = mContext.getString(R.string.upload_cancel) + " " + mContext.getString(R.string.check_network_connect);
			else if(res==NETWORK_ERROR_ONLY_WIFI)
				statusStr = mContext.getString(R.string.upload_wifi_only) + " " + mContext.getString(R.string.check_network_connect);
			else
				statusStr = mContext.getString(R.string.upload_failed);	
				
			// When the loop is finished, updates the notification
			mBuilder.setContentText(statusStr)
					.setProgress(0, 0, false);
			mNotifyManager.notify(id, mBuilder.build());


			return;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		statusStr = mContext.getString(R.string.upload_failed);
		mBuilder.setContentText(statusStr)
				.setProgress(0, 0, false);
		mNotifyManager.notify(id, mBuilder.build());

	}
	
	// upload multiple files (show progress)
	FileMeta photoUpload (FileMeta fileMeta, ArrayList<File> uploadFileList, boolean force, boolean bEncName, CommonUI commonUI, ProgressDialog cmProDiag) {

		String statusStr;
		// Same flow as the list variant above, but it passes the UI helper and dialog to the
		// adaptor and returns upload metadata.
		int max = uploadFileList.size();
		int index = 0;
		int res = 0;
		int id =1;

		// Holds the latest upload result. It is null for an empty list or a failed upload, and it
		// keeps the previous file's metadata when a later file's encryption returns null.
		FileMeta FM = null;
		// New Notification
		mNotifyManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext);
		String title = mContext.getString(R.string.app_name) + " " +mContext.getString(R.string.camera_upload);
		String contentText = mContext.getString(R.string.upload_in_progress);
		mBuilder.setContentTitle(title)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.ic_action_upload);
		
		try {

			byte[] master_key = getMasterKey();

			FileEncrypt fileEncrypt = new FileEncrypt(master_key);

			String uploadFileName;

			for (File plainfile : uploadFileList) {

				// Displays the progress bar for the first time.
				mBuilder.setProgress(max, index++, false);
				// Issues the notification
				mNotifyManager.notify(id, mBuilder.build());

				File encFile = fileEncrypt.makeEncryptFile(plainfile);
				if (encFile != null) {
					// file name for upload
					uploadFileName = getUploadFileName(plainfile);

					System.out.println("plainfile=" + plainfile.getCanonicalPath());
					System.out.println("uploadFileName=" + uploadFileName);
					
					if(bEncName){
						XorNameEncryption xorNameEncryption = new XorNameEncryption();
						uploadFileName = xorNameEncryption.encrypt(uploadFileName);
					}
					fileMeta.setFileName(uploadFileName);
					FM = mCsIf.uploadFile(fileMeta, encFile.getCanonicalPath(), commonUI, cmProDiag);
					encFile.delete();

					if(FM == null ){
						System.out.println("uploadFile failed");
						res = 1;
						break;
					} else {
						if(mSoftwareInfo != 160) {
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
							String uploadCountKey = mContext.getString(R.string.pref_upload_count);
							int uploadCount = sharedPref.getInt(uploadCountKey, 0);
							uploadCount++;
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putInt(uploadCountKey, uploadCount);
							editor.commit();
						}
					}
				}
				String targetCloudID = getTargetCould ();
				if ( ! mTargetCloudID.equals(targetCloudID) ) {
					System.out.println("targetCloudID is changing");
					mTargetCloudID = targetCloudID;
					res = 2;
					break;
				}

				String uploadMethod = getUploadMode();
				if ( ! mUploadMode.equals(uploadMethod) ) {
					System.out.println("Preference is turn off");
					mUploadMode = uploadMethod;
					res = 2;
					break;
				}

				if (!force) {
					res = isNetworkConnected();
					if (res != 0) {
						System.out.println("networkConnectedProcess isConnected == false");
						break;
					}
				}

			}
			
			if (res==0)
				statusStr = mContext.getString(R.string.upload_completed);
			else if(res==1)
				statusStr = mContext.getString(R.string.upload_failed);
			else if(res==2)
				statusStr = mContext.getString(R.string.upload_cancel);
			else if(res==NETWORK_ERROR_NO_NETWORK)
				statusStr = mContext.getString(R.string.upload_cancel) + " " + mContext.getString(R.string.check_network_connect);
			else if(res==NETWORK_ERROR_ONLY_WIFI)
				statusStr = mContext.getString(R.string.upload_wifi_only) + " " + mContext.getString(R.string.check_network_connect);
			else
				statusStr = mContext.getString(R.string.upload_failed);	
				
			// When the loop is finished, updates the notification
			mBuilder.setContentText(statusStr)
					.setProgress(0, 0, false);
			mNotifyManager.notify(id, mBuilder.build());

			// After a check stops the loop, this is still the metadata of the file just uploaded.
			return FM;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		statusStr = mContext.getString(R.string.upload_failed);
		mBuilder.setContentText(statusStr)
				.setProgress(0, 0, false);
		mNotifyManager.notify(id, mBuilder.build());
		
		// Only the exception path reaches here, so callers get null even if some files were
		// uploaded.
		return null;
	}
	
}
