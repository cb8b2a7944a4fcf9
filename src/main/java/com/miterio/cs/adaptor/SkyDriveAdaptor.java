/*
 * Connects the app's cloud storage interface to OneDrive. The Live auth client signs the user in
 * first, and onAuthComplete then builds the OneDrive client (mClient) asynchronously. Listing,
 * metadata, download, upload and folder creation all go through mClient, so callers must call init
 * or initByService, then startAuth, and wait for the auth result activity before using them.
 * getPhotoFolderInfo and getFileInfo record the top-level folder id that createFolder(PathBean)
 * builds under. The download loop and cancelDownloadFile coordinate through two volatile flags,
 * with the cancel call made from a second thread while a download runs.
 */
package com.miterio.cs.adaptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.DownloadProgressListener;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.guardkeyapp.R;
import com.miterio.utils.CommonUI;
import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveAuthException;
import com.microsoft.services.msa.LiveAuthListener;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveStatus;
import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public class SkyDriveAdaptor implements CloudStorageInterface,
		LiveAuthListener {
	/**
	 * Stamped onto every FileMeta that copyMetaData builds, and returned by getCloudName.
	 */
	public static final String CS_NAME = "OneDrive";
	/**
	 * onAuthError compares the auth exception message with this exact text to choose the IO error
	 * request code instead of the cancel code.
	 */
	private static final String IO_ERROR = "An error occured while communicating with the server during the operation. Please try again later.";

	/**
	 * listDir replaces this id with an empty path, so loadFolder asks for the drive root;
	 * searchDir passes it to loadFolder unchanged, where it is used as an item id.
	 */
	private static final String ROOT_PATH = "root";
	/**
	 * Set by the success callback in onAuthComplete and cleared on every auth failure path;
	 * endAuth reports success only while it is non-null, and loadFolder returns null while it is
	 * null.
	 */
	private IOneDriveClient mClient;

	private Context mContext;
	private Activity mActivity;
	private LiveAuthClient auth;
	/**
	 * Navigation stack owned by callers through pushPath, popPath and clearPath; init and
	 * initByService create a new one.
	 */
	private Stack<PathBean> mPathStack;

	/**
	 * listDir resets this to 0 after a successful listing; no other method here changes it.
	 */
	private int mErrorCode = 0;
	private CommonUI mCommonUI;
	private ProgressDialog cmProDiag;

	/**
	 * Highest percent reported so far; it is reset to -1 at the start of each download so that the
	 * first chunk always reports.
	 */
	private int mCurrentProgress = -1;
	private DownloadProgressListener mDpListener = new DownloadProgressListener();
	/**
	 * Both flags are volatile because cancelDownloadFile polls them while downloadFile reads on
	 * another thread.
	 */
	private volatile boolean isCancelDownload = false;
	private volatile boolean isDownloading = false;
	private FileInputStream fileStream;
	/**
	 * Holds the id of the top-level folder found by getPhotoFolderInfo or getFileInfo;
	 * createFolder(PathBean) returns null until one of them has set it.
	 */
	private String mGKRootPathId;
	public int uploadStatus = -1;

	/**
	 * Passed to LiveAuthClient by init and initByService; these are the same three scopes that
	 * msaAuthenticator returns.
	 */
	Iterable<String> scopes = Arrays.asList("onedrive.appfolder",
			"onedrive.readwrite", "offline_access");

	@Override
	public int init(Activity act) {
		// Stores the activity as both the activity and the context, and prepares a fresh auth
		// client without signing in; startAuth must follow.
		mActivity = act;
		mContext = act;
		mCommonUI = new CommonUI(mContext);
		mPathStack = new Stack<PathBean>();
		auth = new LiveAuthClient(act, "YOUR_CLIENT_ID", scopes);
		return 0;
	}

	@Override
	public int startAuth() {
		// Login
		String msg = mContext.getString(R.string.check_authing);
		// The dialog is stopped again in onAuthComplete or onAuthError.
		if (mActivity != null)
			cmProDiag = mCommonUI.showProgressDialog(null, msg);
		// The sign-in result arrives later in onAuthComplete or onAuthError, because this object
		// is the listener, so AUTHING is returned at once.
		auth.login(mActivity, this);
		return AUTHING;
	}

	@Override
	public int endAuth() {
		// Succeeds only after the OneDrive client build callback has stored a client.
		if (mClient != null) {
			System.out.println("endAuth success");
			return 0;
		} else {
			return -1;
		}
	}

	private Item loadFileMeta(String id) {
		assert (id != null);
		// A single GET of the item by its id.
		return mClient.getDrive().getItems(id)
				.buildRequest().get();
	}

	/**
	 * A null or empty path lists the drive root; any other path is used as an item id. Only the
	 * children in the first page the service returns are included, and the result is null when no
	 * client exists.
	 */
	private List<Item> loadFolder(String path) {
		List<Item> items = null;

		if (mClient == null) {
			items = null;
		} else {
			IItemCollectionPage itemPage = null;
			if (path == null || path.equals("")) {
				itemPage = mClient.getDrive().getRoot().getChildren()
						.buildRequest().get();
			} else {
				itemPage = mClient.getDrive().getItems(path)
						.getChildren().buildRequest().get();
			}
			items = itemPage.getCurrentPage();
		}
		return items;
	}

	private void displayFileMeta(FileMeta fMeta) {
		if (fMeta != null) {
			System.out.println("Id=" + fMeta.getId());
			System.out.println("name=" + fMeta.getFileName());
			System.out.println("isDir=" + fMeta.isDir());
			System.out.println("Time=" + fMeta.getUnixTime());
			System.out.println("===================================");
		}
	}

	private FileMeta copyMetaData(Item item) {
		// A null item gives null. A file is recognised by a null folder facet, and only files get
		// the webUrl as their download URL. The time is epoch milliseconds taken from the item's
		// Calendar.
		FileMeta cloudMeta = new FileMeta();

		if (item == null) {
			cloudMeta = null;
		} else {
			cloudMeta.setCsName(CS_NAME);
			cloudMeta.setFileName(item.name);
			cloudMeta.setId(item.id);
			cloudMeta.setUnixTime(item.lastModifiedDateTime.getTime().getTime());

			if (item.folder == null) {
				cloudMeta.setIsDir(false);

				cloudMeta.setDownloadUrl(item.webUrl);
			} else {
				cloudMeta.setIsDir(true);
			}

			cloudMeta.setSize(item.size);
		}
		return cloudMeta;
	}

	@Override
	public ArrayList<FileMeta> listDir(PathBean path) {
		String targetPath = path.getId();
		ArrayList<FileMeta> resultArray = new ArrayList<FileMeta>();
		List<Item> items = null;
		// The root sentinel becomes "" here, so loadFolder calls getRoot instead of looking up an
		// item id.
		if (targetPath.equals(ROOT_PATH)) {
			items = loadFolder("");
		} else {
			items = loadFolder(targetPath);
		}

		// Null means not signed in; mErrorCode is left unchanged in that case.
		if (items == null) {
			resultArray = null;
		} else {
			for (Item item : items) {
				FileMeta aMeta = copyMetaData(item);
				if (aMeta != null)
					resultArray.add(aMeta);
			}
			mErrorCode = 0;
		}
		return resultArray;
	}

	@Override
	public FileMeta getMetaData(FileMeta meta) {
		FileMeta cloudMeta = null;
		System.out.println("getMetaData start");
		// Only the id of the passed meta is used.
		Item item = loadFileMeta(meta.getId());
		if (item != null) {
			cloudMeta = copyMetaData(item);
			displayFileMeta(cloudMeta);
		} else {
			// When no item comes back, an empty FileMeta with size 0 is returned instead of null.
			cloudMeta = new FileMeta();
			cloudMeta.setSize(0L);
		}
		return cloudMeta;
	}

	private void updateDownloadProgress(long totalReadSize, long fileSize) {
		int currentProgress;
		// Example: 32768 of 131072 bytes gives 0.25, which becomes 25 percent; the listener hears
		// only values above the last one, so repeated percents are suppressed.
		float sliceSize = (float) totalReadSize / (float) fileSize;
		currentProgress = (int) (sliceSize * 100);
		if (currentProgress > mCurrentProgress) {
			mCurrentProgress = currentProgress;
			mDpListener.onProgressUpdate(mCurrentProgress);
		}
	}

	private InputStream downloadFile(FileMeta meta) {
		// Opens the content stream of the item looked up by id.
		String id = meta.getId();
		return mClient.getDrive().getItems(id)
				.getContent().buildRequest().get();
	}

	@Override
	public int downloadFile(FileMeta meta, OutputStream os) {
		int result = 0;
		// Directories are rejected with -1 before any network call.
		if (meta.isDir()) {
			result = -1;
			System.out.println("cannot download a dir");
		} else {
			InputStream dis = null;
			BufferedInputStream br = null;
			long fileSize = meta.getSize();
			long totalReadSize = 0;
			mCurrentProgress = -1;
			boolean isSpaceFail = false;
			System.out.println("fileSize=" + fileSize);
			// Set before the stream opens, so a cancel also waits through the connection; the
			// finally block clears it even if the open or a read throws.
			isDownloading = true;
			try {
				br = new BufferedInputStream(downloadFile(meta));

				int bufferSize = 1024 * 64;
				byte[] inbuf = new byte[bufferSize];
				int readSize = 0;

				// The cancel flag is checked before each 64 KB read, so a cancel takes effect at
				// most one buffer later. Result codes are 0 for complete, -1 for a directory, 2
				// for cancelled, 3 for quota exceeded and 5 for another read or write error.
				while (!isCancelDownload && (readSize = br.read(inbuf)) > 0) {
					os.write(inbuf, 0, readSize);
					totalReadSize = totalReadSize + readSize;
					updateDownloadProgress(totalReadSize, fileSize);
				}
				if (isCancelDownload) {
					System.out.println("Cancel Action start");
					// Clearing the flag here, or the download ending, releases the wait loop in
					// cancelDownloadFile.
					isCancelDownload = false;
					System.out.println("Cancel Action end");
					result = DONWLOAD_CANCELED;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				result = IO_FAILED;
				// Running out of quota is recognised only by this exact message on the
				// IOException.
				if ("write failed: EDQUOT (Quota exceeded)".equals(e1.getMessage())) {
					isSpaceFail = true;
				}
			} finally {
				isDownloading = false;
				try {
					System.out.println("Release Resource");
					if (br != null) {
						br.close();
					}
					if (dis != null) {
						dis.close();
					}
					System.out.println("Release Resource end");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Applied after the finally block, so it replaces IO_FAILED with OUT_OF_SPACE.
			if (isSpaceFail) {
				result = OUT_OF_SPACE;
			}
		}
		return result;
	}

	@Override
	public int cancelDownloadFile(int transferId) {
		// The transferId is not used. The method returns 0 when it raised the flag and waited, and
		// 1 when a cancel was already pending.
		int result = 1;
		System.out.println("Cancel start");
		if (!isCancelDownload) {

			isCancelDownload = true;

			// Wait until the download loop clears the flag or no download runs
			while (isCancelDownload && isDownloading) {
				if (isCancelDownload) {
					System.out.println("Waiting for cancel finish");
					try {
						// Polls every 300 ms until the download loop clears the flag or
						// isDownloading turns false.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("Cancel finish");
					break;
				}

			}
			// Clearing here covers the case where no download was running; a raised flag would
			// otherwise stop the next download before its first read.
			isCancelDownload = false;
			return 0;
		}
		return result;

	}

	@Override
	public int cancelUploadFile() {
		// Always returns 0, whether or not there was a stream to close.
		int result = 0;
		if (fileStream != null) {
			try {
				fileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public void setDownloadProgressListener(DownloadProgressListener aDpListener) {
		mDpListener = aDpListener;
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public int logout() {
		// Drops the session, then signs in again as the other adaptors do.
		auth.logout(this);
		startAuth();
		return AUTHING;
	}

	@Override
	public int reset() {
		// Drops the session as logout does, without signing in again; results come back through
		// this listener.
		auth.logout(this);
		// Returns 1, unlike logout, which returns AUTHING.
		return 1;
	}

	@Override
	public int setAccount(String accountInfo) {
		// The account info is ignored.
		return 0;
	}

	@Override
	public void pushPath(PathBean aPath) {
		mPathStack.push(aPath);
	}

	@Override
	public PathBean popPath() {
		PathBean chkNode = null;
		// An empty stack yields null instead of an exception.
		try {
			chkNode = mPathStack.pop();
		} catch (EmptyStackException e) {
			System.out.println("EmptyStackException");
			chkNode = null;
		}
		return chkNode;
	}

	@Override
	public void clearPath() {
		mPathStack.clear();
	}

	@Override
	public PathBean getRootPath() {
		// ROOT_PATH is the id that listDir maps to the drive root.
		PathBean rootPath = new PathBean("/", ROOT_PATH);
		return rootPath;
	}

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session,
			Object userState) {
		// The progress dialog from startAuth is stopped whatever the status.
		mCommonUI.stopProgressDialog(cmProDiag);
		System.out.println("onAuthComplete");
		// When connected, a OneDrive client is built from both the MSA and ADAL authenticators;
		// loginAndBuildClient reports back through the success or failure callback.
		if (status == LiveStatus.CONNECTED) {

			ADALAuthenticator adalAuthenticator = new ADALAuthenticator() {
				@Override
				protected String getClientId() {
					return "YOUR_CLIENT_ID";
				}

				@Override
				protected String getRedirectUrl() {
					return null;
				}
			};

			OneDriveClient.Builder builder = new OneDriveClient.Builder();

			builder.fromConfig(DefaultClientConfig.createWithAuthenticators(
					msaAuthenticator, adalAuthenticator));
			builder.loginAndBuildClient(mActivity,
					new ICallback<IOneDriveClient>() {

						@Override
						public void success(IOneDriveClient result) {
							// The client is stored before the result activity starts, so calls
							// made after REQUEST_AUTHORIZATION_FINISH can use it.
							mClient = result;
							if (mActivity != null) {
								Intent intent = new Intent(mContext,
										AuthFinishActivity.class);
								mActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION_FINISH);
							}
						}

						@Override
						public void failure(ClientException error) {
							// As onAuthError does for errors other than IO_ERROR.
							mClient = null;
							if (mActivity != null) {
								Intent intent = new Intent(mContext,
										AuthFinishActivity.class);
								mActivity.startActivityForResult(intent, REQUEST_AUTH_CANCEL);
							}
						}

					});
		} else {
			System.out.println("onAuthComplete not connected");
			// Any status other than CONNECTED leaves the adaptor without a client.
			mClient = null;
			if (mActivity != null) {
			}
		}
	}

	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
		System.out.println("onAuthError");
		mCommonUI.stopProgressDialog(cmProDiag);
		String errCode = exception.getError();
		System.out.println("error=" + errCode);

		String message = exception.getMessage();
		System.out.println("msg=" + message);
		// Every auth error clears the client, so endAuth fails afterwards.
		mClient = null;

		Intent intent = new Intent(mContext, AuthFinishActivity.class);
		if (mActivity != null) {
			// IO_ERROR starts request code 4; every other error starts 5.
			if (message != null
					&& message.equals(IO_ERROR)) {
				mActivity.startActivityForResult(intent, REQUEST_AUTH_IO_ERROR);
			} else {
				mActivity.startActivityForResult(intent, REQUEST_AUTH_CANCEL);
			}
		}
	}

	/**
	 * Initialised when the adaptor is constructed, so onAuthComplete can pass it to the client
	 * config.
	 */
	MSAAuthenticator msaAuthenticator = new MSAAuthenticator() {
		// Insert your client ID here
		@Override
		public String getClientId() {
			return "YOUR_CLIENT_ID";
		}

		// Set permission scopes
		@Override
		public String[] getScopes() {
			return new String[] { "onedrive.appfolder", "onedrive.readwrite",
					"offline_access" };
		}
	};

	public String createFolder(String parentPath, String folderName) {
		// parentPath is an item id, not a path. A new item with a Folder facet is posted as a
		// child of that id, and the id the server assigns is returned.
		Item itemToCreate = new Item();
		itemToCreate.name = folderName;
		itemToCreate.folder = new Folder();

		// Send the request to create the new item
		Item createdItem = mClient.getDrive().getItems(parentPath)
				.getChildren().buildRequest().post(itemToCreate);
		return createdItem.id;
	}

	@Override
	public FileMeta createFolder(PathBean rootPath) {

		FileMeta cloudMeta = null;

		// Unset until getPhotoFolderInfo or getFileInfo has found the top-level folder; the new
		// folder is created inside that folder, named after the PathBean.
		if (mGKRootPathId != null) {
			String id = createFolder(mGKRootPathId, rootPath.getName());

			if (id != null) {
				cloudMeta = new FileMeta();
				cloudMeta.setId(id);
			}

		}

		return cloudMeta;
	}

	@Override
	public FileMeta uploadFile(FileMeta folderMeta, String uploadFilePath,
			CommonUI commonUI, ProgressDialog pd) {

		// Reads the whole file into one array and sends it in a single PUT. A missing file or a
		// read error returns null before any network call.
		FileMeta cloudMeta = null;
		Item createdFile = null;
		File uploadFile = new File(uploadFilePath);
		int fileSize = (int) uploadFile.length();
		byte[] bytes = new byte[fileSize];

		BufferedInputStream buf;
		try {
			buf = new BufferedInputStream(new FileInputStream(uploadFile));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// folderMeta supplies both the parent id and the child name that the content is written
		// to.
		createdFile = mClient.getDrive().getItems(folderMeta.getId())
				.getChildren().byId(folderMeta.getFileName()).getContent()
				.buildRequest().put(bytes);

		cloudMeta = new FileMeta();
		cloudMeta.setId(createdFile.id);

		// The metadata is fetched again by the new id to fill in the name, size and time from the
		// server.
		cloudMeta = getMetaData(cloudMeta);
		return cloudMeta;
	}

	@Override
	public int initByService(Context context) {
		// Unlike init, this starts authentication itself before returning.
		mContext = context;
		// A service passes itself or the application context, which has no Activity; then no dialog
		// shows and no AuthFinishActivity starts. Authentication starts immediately.
		mActivity = mContext instanceof Activity ? (Activity) mContext : null;
		mCommonUI = new CommonUI(mContext);
		auth = new LiveAuthClient(mContext, "YOUR_CLIENT_ID",
				scopes);
		startAuth();
		return 0;
	}

	private FileMeta searchDir(String baseRootId, String searchFileName) {

		FileMeta result = null;
		List<Item> items = loadFolder(baseRootId);
		if (items != null) {
			for (Item item : items) {
				FileMeta aMeta = copyMetaData(item);
				if (aMeta != null) {
					String targetName = aMeta.getFileName();

					if (targetName.equals(searchFileName)) {
						result = aMeta;
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public FileMeta getPhotoFolderInfo(FileMeta targetFileMeta) {
		FileMeta result = null;
		String path = targetFileMeta.getPath();
		String folderName = targetFileMeta.getFileName();
		// Example: "/Photos/a.jpg" splits into "", "Photos" and "a.jpg", so index 1 is the first
		// segment; the path must therefore begin with "/" followed by a segment.
		String gkPath[] = path.split("/");
		String targetRootPath = gkPath[1];

		/* Find the first path segment under the drive root */
		FileMeta gkRootPath = searchDir(ROOT_PATH, targetRootPath);
		if (gkRootPath != null) {
			// Recorded for createFolder(PathBean), which creates new folders under this id.
			mGKRootPathId = gkRootPath.getId();

			/* Find the named item inside that folder */
			FileMeta gkRootFolder = searchDir(gkRootPath.getId(), folderName);
			result = gkRootFolder;
		}
		return result;
	}

	@Override
	public FileMeta getFileInfo(FileMeta targetFileMeta) {
		FileMeta result = null;
		String path = targetFileMeta.getPath();
		String fileName = targetFileMeta.getFileName();
		String gkPath[] = path.split("/");
		String targetRootPath = gkPath[1];

		// Find the first path segment under the drive root
		FileMeta gkRootPath = searchDir(ROOT_PATH, targetRootPath);
		if (gkRootPath != null) {
			mGKRootPathId = gkRootPath.getId();

			// Find the named item inside that folder
			FileMeta gkRootFolder = searchDir(gkRootPath.getId(), fileName);
			result = gkRootFolder;
		}
		return result;
	}

	@Override
	public String getCloudName() {
		return CS_NAME;
	}
}
