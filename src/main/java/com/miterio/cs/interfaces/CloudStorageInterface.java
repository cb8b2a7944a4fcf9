/*
 * Contract for one cloud storage backend. The int methods appear to report results with the status
 * codes declared here, and the REQUEST_ codes belong to the authorization flow. Browsing keeps a
 * path stack that callers drive with pushPath, popPath and clearPath, starting from getRootPath;
 * listDir, downloadFile and uploadFile work with FileMeta records.
 */
package com.miterio.cs.interfaces;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.miterio.cs.adaptor.PathBean;
import com.miterio.utils.CommonUI;

import java.io.OutputStream;
import java.util.ArrayList;

public interface CloudStorageInterface {
	
	/**
	 * Status codes; values 1 to 5 are also used by the REQUEST_ codes below, so a number only has
	 * meaning in the context that produced it.
	 */
	public static final int SUCCESS = 0;
	public static final int AUTHING = 1;
	public static final int DONWLOAD_CANCELED = 2;
	public static final int OUT_OF_SPACE = 3;
	public static final int AUTH_FAILED = 4;
	public static final int IO_FAILED = 5;
	public static final int CHOOSE_USER = 6;
	public static final int INIT_FAILED = 7;
	
	public static final int FILE_NOT_EXIST = 11;
	
	/**
	 * Authorization request codes, numbered apart from the status codes; REQUEST_ACCOUNT_PICKER
	 * and AUTHING are both 1.
	 */
	public static final int REQUEST_ACCOUNT_PICKER = 1;
    public static final int REQUEST_AUTHORIZATION = 2;
    public static final int REQUEST_AUTHORIZATION_FINISH = 3;
    public static final int REQUEST_AUTH_IO_ERROR = 4;
    public static final int REQUEST_AUTH_CANCEL = 5;
    
    public static final int UPLOADING = 55;

	public static final int UNKNOW_ERROR = -1;
	
	public static final int SERVER_ERR = 10;
	
	int cancelDownloadFile(int downloadID);
	
	int cancelUploadFile();
	
	void clearPath();
	
	FileMeta createFolder(PathBean inPathBean);

	int downloadFile(FileMeta cloudFileMeta, OutputStream outputStream);
	
	int endAuth();
	
	String getCloudName();

	int getErrorCode();
	
	FileMeta getFileInfo(FileMeta cloudFileMeta);

	FileMeta getMetaData(FileMeta cloudFileMeta);
	
	FileMeta getPhotoFolderInfo(FileMeta inMetaData);
	
	PathBean getRootPath();
	int init(Activity referenceActivity);
	int initByService(Context referenceActivity);
	
	ArrayList<FileMeta> listDir(PathBean curPath);

	int logout();

	PathBean popPath();

	public void pushPath(PathBean curPath);

	int reset();

	int setAccount(String accountName);
	
	void setDownloadProgressListener(DownloadProgressListener inListener);
	
	int startAuth();
	
	FileMeta uploadFile(FileMeta inFileInfo, String filePath, CommonUI mCommonUI, ProgressDialog mProgessDlg);
	
}
