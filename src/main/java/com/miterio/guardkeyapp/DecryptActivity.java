/*
 * Decrypts a file handed to this activity by an intent into the app's private files directory,
 * then hands the result to a viewer app. onResume may first send the user through PIN
 * verification, then starts a worker thread that derives the output name from the URI, copies
 * content from other apps into a cache directory, and runs mainProcess, which reads the header,
 * recovers the session key from stored preferences and decrypts the body in 1 MiB chunks. The
 * worker never touches views directly; it posts to Handlers created on the main thread for
 * progress, a busy dialog, error alerts and the completion dialog. The worker thread and the
 * lifecycle callbacks share mDecryptFileName and the flags, and onDestroy deletes the decrypted
 * file after a short delay.
 */
package com.miterio.guardkeyapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miterio.guardkeyapp.exception.HeaderParseException;
import com.miterio.utils.CommonUI;
import com.miterio.utils.TimeMeasure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import javax.crypto.Cipher;

public class DecryptActivity extends Activity {
    /**
     * Intent extra key; when true, the URI's path is opened directly as a file path instead of
     * through the ContentResolver, and the copy to the cache directory is skipped.
     */
    public static final String CALL_BY_ITSELF = "CALL_BY_ITSELF";
    /**
     * Intent extra key; when true, parseFileName runs the last path segment through
     * XorNameEncryption.decrypt before checking its extensions.
     */
    public static final String DEC_NAME = "DEC_NAME";
    /**
     * Bundle key that carries the error text from the worker thread to mMessageHandler.
     */
    private static final String MESSAGE_KEY = "MESSAGE_KEY";

    private ProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    private TextView mProgressTV;
    private CommonUI mCommonUI;
    /**
     * Canonical path of getFilesDir(), set in onCreate; decrypted output is written here and
     * deleted from here in onDestroy.
     */
    private String mTempDirStr;
    /**
     * Set while the worker thread runs, so that a later onResume (for example after returning from
     * the PIN screen) does not start a second decryption.
     */
    private boolean mThreadProcessFlag = false;
    /**
     * Set by onBackPressed; the decrypt loop checks it before each chunk and returns early.
     */
    private boolean mStopThreadFlag = false;
    /**
     * Cleared when the viewer, or an unexpected request, returns; the next onResume then finishes
     * the activity instead of decrypting again.
     */
    private boolean mProcessFlag = true;
    /**
     * Output name from parseFileName; startView opens this file and onDestroy deletes it.
     */
    private String mDecryptFileName = null;
    /**
     * Time at which startView launched the viewer; onDestroy uses it to choose how long to wait
     * before deleting the output.
     */
    private long mStartViewAPPTime;
    /**
     * Loaded from preferences in onCreate with 160 as the default; any other value limits the
     * input to 10 MiB in mainProcess.
     */
    private int mSoftwareInfo = 160;

    // Activity ID
    private static final int ID_REQUEST_VERIFY_PIN = 0x0,
            ID_REQUEST_VIEW_APP = 0x01;

    /**
     * Receives the percentage (0–100) in msg.what from the worker and applies it to the bar and
     * the label on the main thread.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressBar != null)
                mProgressBar.setProgress(msg.what);
            if (mProgressTV != null)
                mProgressTV.setText(msg.what + "%");
        }
    };

    /**
     * A what of 1 shows the copying dialog and stores it in mProgressDialog; any other value
     * dismisses that stored dialog, so the show message must be sent before the dismiss message.
     */
    private Handler mTempingUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String title = getResources().getString(R.string.message);
                String msgStr = getResources().getString(R.string.file_temping);
                mProgressDialog = mCommonUI.showProgressDialog(title, msgStr);


            } else {
                mCommonUI.stopProgressDialog(mProgressDialog);
            }
        }
    };

    /**
     * Shows the error text stored under MESSAGE_KEY; confirming the alert finishes the activity,
     * so every error reported this way ends the screen.
     */
    private Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgStr = msg.getData().getString(MESSAGE_KEY);
            DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            };
            mCommonUI.showAlertDialog(msgStr, positiveBtnListener);
        }
    };

    /**
     * The completion dialog has to be built on the main thread, and mainProcess runs on the
     * worker, so it posts here.
     */
    private Handler mShowHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showCompileMsg();
        }

    };

    /**
     * Copies the content at uri into Definitions.DECRYPTION_APP_CACHE_DIR under the URI's last
     * path segment and returns the canonical path of the copy. On any exception it posts an error
     * alert and returns null; the caller then falls back to reading the original URI.
     */
    private String copyFile2TempSpace(Uri uri) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            String path = uri.getPath();
            System.out.println("Path=" + path);
            // For example, the path "/a/b/report.pdf.GKCFS" splits into ["", "a", "b",
            // "report.pdf.GKCFS"], and the last element becomes the cache file name.
            String[] strs = path.split("/");
            if (strs == null) {
                System.out.println("path is not correct");
                throw new Exception();
            }
            String encFileName = strs[strs.length - 1];
            System.out.println("encFileName=" + encFileName);

            File targetDir = new File(Definitions.DECRYPTION_APP_CACHE_DIR);
            // mkdir creates only the last directory level, so its parent must already exist.
            if (!targetDir.exists())
                targetDir.mkdir();
            File targetFile = new File(targetDir, encFileName);
            // An existing file of the same name is reused; the FileOutputStream below truncates it
            // before the copy.
            if (!targetFile.exists())
                targetFile.createNewFile();

            ContentResolver cr = getContentResolver();
            fis = (FileInputStream) cr.openInputStream(uri);
            fos = new FileOutputStream(targetFile);

            inputChannel = fis.getChannel();
            outputChannel = fos.getChannel();
            // Transfers from position 0 for the source channel's full size, so the whole content
            // is copied in a single call.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());

            return targetFile.getCanonicalPath();
        } catch (Exception ex) {
            ex.printStackTrace();

            String msgStr = getResources().getString(R.string.file_temping_error);
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_KEY, msgStr);
            Message msg = new Message();
            msg.setData(bundle);
            mMessageHandler.sendMessage(msg);
        } finally {
            try {
                if (inputChannel != null)
                    inputChannel.close();
                if (outputChannel != null)
                    outputChannel.close();
                if (fis != null)
                    fis.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Deletes dir/fileName only if it exists and its canonical path lies under dir, so a name
     * containing "../" cannot reach files outside it. A null dir or name does nothing.
     */
    private void deleteFile(String dir, String fileName) throws IOException {
        if ((dir != null) && (fileName != null)) {
            String deleteFileStr = dir + "/" + fileName;
            System.out.println("deleteFileStr=" + deleteFileStr);
            File file = new File(deleteFileStr);
            if (file.exists() && isInsideDir(dir, file)) {
                file.delete();
            }
        }
    }

    /**
     * Compares canonical paths with a separator appended to the base. Example: base "/data/files"
     * becomes "/data/files/", so "/data/files/x" passes while "/data/files2/x" fails, and the
     * directory itself also fails because it lacks the trailing separator.
     */
    private boolean isInsideDir(String dir, File file) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Derives the decrypted name from the URI's last segment: text up to the last "]_" is dropped,
     * the rest is optionally XOR-decrypted, and the result must end in .GKCFS in any letter case.
     * Returns null for any other suffix, and "temp" when the name has no dot at all.
     */
    private String parseFileName(Uri uri, boolean decName) {
        String uriStr = uri.toString();
        System.out.println("uriStr=" + uriStr);
        String path = uri.getPath();
        System.out.println("Path=" + path);
        String encFileName = null;
        String decFileName = null;
        String[] strs = path.split("/");
        if (strs != null)
            encFileName = strs[strs.length - 1];

        System.out.println("cache encFileName=" + encFileName);
        if (encFileName != null) {
            // Example: "[abc]_report.pdf.GKCFS" becomes "report.pdf.GKCFS"; a name without "]_"
            // stays whole.
            strs = encFileName.split("]_");
            if (strs != null)
                encFileName = strs[strs.length - 1];
        }
        System.out.println("encFileName=" + encFileName);
        if (encFileName != null) {
            if (decName) {
                XorNameEncryption xorNameEncryption = new XorNameEncryption();
                encFileName = xorNameEncryption.decrypt(encFileName);
            }

            // With three or more dot parts, the second-to-last part is the original extension,
            // possibly followed by a "-suffix" that is cut. Example: "report.v2.pdf-1.GKCFS" gives
            // ["report","v2","pdf-1","GKCFS"] and then "report.v2.pdf".
            strs = encFileName.split("\\.");
            if ((strs != null) && (strs.length >= 3)) {
                if (!strs[strs.length - 1].toUpperCase().equals("GKCFS"))
                    return null;

                String extName = strs[strs.length - 2];
                String[] extStrs = extName.split("-");
                if ((extStrs != null) && (extStrs.length == 2)) {
                    extName = extStrs[0];
                    System.out.println("extName=" + extName);
                }

                decFileName = "";
                for (int index = 0; index < strs.length - 2; index++)
                    decFileName += strs[index] + ".";
                decFileName += extName;
            } else if ((strs != null) && (strs.length == 2)) {
                if (!strs[1].toUpperCase().equals("GKCFS"))
                    return null;
                decFileName = strs[0];
            }
        }

        // A name with no dot leaves decFileName null, so it falls back here.
        if (decFileName == null)
            decFileName = "temp";
        System.out.println("decFileName=" + decFileName);

        return decFileName;
    }

    /**
     * Parses the 256-byte header and returns the file's session key, or null when the recomputed
     * checksum does not match. Throws HeaderParseException for a wrong identifier or version, and
     * a plain Exception with a localized message when binding data is missing; mainProcess shows
     * that message to the user.
     */
    private byte[] getFileSessionKey(byte[] headerBuffer) throws Exception {
        HeaderParser hParser = new HeaderParser();
        hParser.parse(headerBuffer);
        byte[] identifier = hParser.getIdentifier();
        // The expected identifier is the ASCII string zero-padded to 16 bytes, so the header field
        // has to match including the padding.
        byte[] targetID = new byte[16];
        Arrays.fill(targetID, (byte) 0);
        byte[] idStr = "CG_GUARDKEY_4".getBytes();
        System.arraycopy(idStr, 0, targetID, 0, idStr.length);
        if (!Arrays.equals(identifier, targetID)) {
            String msg = getString(R.string.header_identify_error);
            throw new HeaderParseException(msg);
        }

        byte[] version = hParser.getVersion();
        if (!Arrays.equals(version, Definitions.HEADER_VERSION)) {
            String msg = getString(R.string.enc_file_version_error);
            throw new HeaderParseException(msg);
        }

        KeyManager kManager = new KeyManager();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String sharedRandomPref = getResources().getString(R.string.pref_shared_random);
        // Both the shared random value and the master key come from the default shared
        // preferences; if either is absent the device is treated as not yet bound and decryption
        // stops.
        String sharedRandomStr = sharedPref.getString(sharedRandomPref, null);
        if (sharedRandomStr == null) {
            System.out.println("sharedRandomStr == null");
            String msg = getString(R.string.no_bind_yet);
            throw new Exception(msg);
        }

        String masterKeyPref = getResources().getString(R.string.pref_master_key);
        String masterKeyBase64 = sharedPref.getString(masterKeyPref, null);
        if (masterKeyBase64 == null) {
            String msg = getString(R.string.no_bind_yet);
            throw new Exception(msg);
        }
        // A leading '$' on the stored master key selects the newer derivation inside
        // KeyManager.getMasterKey.
        char tag = masterKeyBase64.charAt(0);
        boolean isNewCode = false;
        if (tag == '$') {
            isNewCode = true;
        }

        byte[] encMasterKeyData = Base64.decode(masterKeyBase64, Base64.DEFAULT);
        DataPackage dataPackage = new DataPackage();
        // The shared random is stored wrapped and has to be unwrapped by DataPackage before it is
        // used for key derivation.
        sharedRandomStr = dataPackage.unwrapByProgramKey(sharedRandomStr);
        byte[] masterKey = kManager.getMasterKey(encMasterKeyData, sharedRandomStr, isNewCode);
        if (masterKey == null) {
            String msg = getString(R.string.no_bind_information);
            throw new Exception(msg);
        }

        // The header carries the session key encrypted under the master key. After it is
        // decrypted, a checksum over it and the header's random data is compared with the header's
        // checksum, so a wrong master key or a damaged header yields null instead of a bad key.
        byte[] sessionKey = kManager.processSessionKey(Cipher.DECRYPT_MODE, masterKey, hParser.getSessionKey());
        byte[] checkSum = kManager.getCheckSum(sessionKey, hParser.getRandomData());
        if (!Arrays.equals(checkSum, hParser.getCheckSum())) {
            System.out.println("Check sum error");
            sessionKey = null;
        }

        return sessionKey;
    }

    /**
     * Decrypts the file at uri into mTempDirStr/mDecryptFileName. Layout read: one byte with the
     * header block count, a first 256-byte block parsed for the key, any further 256-byte blocks
     * skipped, then the AES-CTR body. isSelf selects a plain file path over the ContentResolver.
     * Any exception becomes an alert that finishes the activity.
     */
    private void mainProcess(Uri uri, boolean isSelf) {
        FileInputStream fis = null;
        BufferedInputStream bfis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bfos = null;

        System.out.println("getPath=" + uri.getPath());

        try {
            int fileSize = 0;
            int remainingSize = 0;
            byte[] encBuffer = null;

            if (isSelf) {
                fis = new FileInputStream(uri.getPath());
            } else {
                ContentResolver cr = getContentResolver();
                fis = (FileInputStream) cr.openInputStream(uri);
            }

            bfis = new BufferedInputStream(fis);

            int headerBlockNum = bfis.read();
            // Taken as the bytes left after the count byte. Example: a 557-byte file with one
            // header block gives 556 here and a fileSize of 556 - 256 = 300.
            int dataSize = bfis.available();
            // 10485760 bytes is 10 MiB; the size check happens before any key work.
            if ((mSoftwareInfo != 160) && (dataSize > 10485760)) {
                System.out.println("Trial cannot open a file that is over 10 MB");

                String sizeOverMsg = getString(R.string.size_limit_reach);
                throw new Exception(sizeOverMsg);
            }

            byte[] headerBuffer = new byte[256];
            bfis.read(headerBuffer);
            byte[] fileKey = getFileSessionKey(headerBuffer);
            if (fileKey == null) {
                System.out.println("fileKey == null");
                String msg = getString(R.string.LaunchAPP_DecryptFileError);
                throw new Exception(msg);
            }
            // Header blocks after the first are skipped, so the data starts where fileSize counts it.
            for (int i = 1; i < headerBlockNum; i++)
                bfis.read(new byte[256]);
            fileSize = dataSize - (headerBlockNum * 256);
            remainingSize = fileSize;
            // The body is read in 1 MiB chunks to bound memory; for the last chunk the buffer is
            // sized to the exact remainder. Example: a 2.5 MiB body is read as 1, 1 and 0.5 MiB.
            encBuffer = new byte[1048576];
            DataCipher dataDecrypt = new DataCipher(fileKey);

            File fileOut = new File(mTempDirStr + "/" + mDecryptFileName);
            // The name comes from the incoming URI, so the output path is checked to stay inside
            // the files directory before anything is written.
            if (!isInsideDir(mTempDirStr, fileOut)) {
                String msg = getString(R.string.unsupport_file_type);
                throw new Exception(msg);
            }
            if (!fileOut.exists())
                fileOut.createNewFile();
            // Readable with ownerOnly true, which limits read access to the owning app.
            fileOut.setReadable(true, true);
            fos = new FileOutputStream(fileOut);
            bfos = new BufferedOutputStream(fos);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (remainingSize > 0) {
                // Stopped by the user: close the streams and leave without opening the viewer
                if (mStopThreadFlag == true)
                    return;

                if (remainingSize > 1048576)
                    remainingSize -= 1048576;
                else {
                    encBuffer = new byte[remainingSize];
                    remainingSize = 0;
                }
                bfis.read(encBuffer);

                // baos is shared by every chunk and must be emptied first, otherwise the previous
                // chunk's output would be returned again.
                baos.reset();
                byte[] decryptedData = dataDecrypt.aesCtrOper(
                        Cipher.DECRYPT_MODE, encBuffer, baos);
                bfos.write(decryptedData);

                // Progress is the consumed fraction. Example: with a 3 MiB body, after the first
                // chunk 2 MiB remain, so 100 - 66.67 gives 33.
                float totalRemaining = (float) remainingSize / fileSize;
                int progress = (int) (100 - (totalRemaining * 100));
                mProgressHandler.sendEmptyMessage(progress);
            }

            if (bfos != null) {
                bfos.flush();
                bfos.close();
            }
            if (fos != null) {
                fos.flush();
                fos.close();
            }

            Thread.sleep(150L);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DecryptActivity.this);
            String nextNoShowKey = getString(R.string.pref_next_no_show_decrypt_msg);
            // The stored string "0" means the user chose to skip the completion dialog, and the
            // viewer then opens straight from this worker thread; the default "1" shows the dialog
            // through mShowHandler.
            int nextNoShowVal = Integer.valueOf(sharedPref.getString(nextNoShowKey, "1"));
            if (nextNoShowVal == 0) {
                startView();
            } else {
                mShowHandler.sendEmptyMessage(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            String msgStr = ex.getMessage();
            // FileNotFoundException and the quota-exceeded write message are mapped to localized
            // texts; any other exception shows its own message, which the checks above already set
            // from string resources.
            if (ex instanceof FileNotFoundException) {
                msgStr = getResources().getString(R.string.file_not_found);
            } else if (ex instanceof IOException) {
                String message = "write failed: EDQUOT (Quota exceeded)";
                if (message.equals(msgStr))
                    msgStr = getResources().getString(R.string.out_of_storage);
            }

            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_KEY, msgStr);
            Message msg = new Message();
            msg.setData(bundle);
            mMessageHandler.sendMessage(msg);
        } finally {
            try {
                if (bfis != null)
                    bfis.close();
                if (fis != null)
                    fis.close();
                if (bfos != null)
                    bfos.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Completion dialog with two buttons, and both open the viewer; the "next no show" button also
     * stores "0" so that mainProcess skips this dialog next time.
     */
    public void showCompileMsg() {
        DialogInterface.OnClickListener nextNoShowBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DecryptActivity.this);
                String nextNoShowKey = getString(R.string.pref_next_no_show_decrypt_msg);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(nextNoShowKey, "0");
                editor.commit();
                startView();
            }
        };

        DialogInterface.OnClickListener openBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                startView();
            }
        };
        String title = getString(R.string.decrypt_ok);
        String msg = getString(R.string.select_app);
        String nextNoShow = getString(R.string.next_no_show);
        String open = getString(R.string.Open);

        mCommonUI.showAlertDialog(title, msg, open, openBtnListener, nextNoShow, nextNoShowBtnListener);
    }

    /**
     * Records the launch time for onDestroy's delay and opens the decrypted file through
     * ViewAppInvoker with ID_REQUEST_VIEW_APP, whose result arrives in onActivityResult.
     */
    public void startView() {
        mStartViewAPPTime = System.currentTimeMillis();
        ViewAppInvoker viewer = new ViewAppInvoker();
        viewer.startViewer(this, ID_REQUEST_VIEW_APP, mTempDirStr, mDecryptFileName);
    }

    /**
     * Resolves the output directory, wires the progress views and CommonUI, and loads the software
     * info value that mainProcess checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.decrypt_activity);
        System.out.println("onCreate");
        try {
            // The canonical path is stored so that isInsideDir later compares canonical paths on
            // both sides.
            mTempDirStr = getFilesDir().getCanonicalPath();
            File dir = new File(mTempDirStr);
            if (!dir.exists())
                dir.mkdir();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mProgressBar.setMax(100);
        mProgressTV = (TextView) findViewById(R.id.progressTV);
        mProgressTV.setText("0%");
        mCommonUI = new CommonUI(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String softwareInfoPref = getString(R.string.pref_software_info);
        mSoftwareInfo = sharedPref.getInt(softwareInfoPref, 160);
    }

    /**
     * Entry point of every decryption run, in order: finish if the viewer has already returned,
     * require PIN verification when configured, skip while a worker is running, then start the
     * worker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("DEBUG", "DecryptActivity onResume");

        if (mProcessFlag == false) {
            System.out.println("mProcessFlag == false");
            finish();
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String pinCheckState = SettingsActivity.getPinState(this);
        // In PIN_STATE_CHECK_ALL mode without the verified flag, it returns and waits;
        // onActivityResult handles the PIN screen's result, and onResume runs again afterwards.
        if ((pinCheckState != null) && (pinCheckState.equals("PIN_STATE_CHECK_ALL"))) {
            String pinVerifiedKey = getString(R.string.pref_pin_verified);
            boolean pinVerified = sharedPref.getBoolean(pinVerifiedKey, false);
            if (!pinVerified) {
                System.out.println("Go to verify pin");
                Intent intent = new Intent(this, VerifyPinActivity.class);
                startActivityForResult(intent, ID_REQUEST_VERIFY_PIN);
                return;
            }
        }

        if (mThreadProcessFlag) {
            System.out.println("thread is processing");
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getType();
            System.out.println("intent, type=" + type);

            final Uri uri = intent.getData();
            final boolean isSelf = intent.getBooleanExtra(CALL_BY_ITSELF, false);
            System.out.println("isSelf=" + isSelf);
            final boolean decName = intent.getBooleanExtra(DEC_NAME, false);

            if (uri != null) {
                // Parsing, copying and decrypting all run here, off the main thread; results reach
                // the UI only through the Handlers.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Uri newUri = null;
                        mThreadProcessFlag = true;
                        mDecryptFileName = parseFileName(uri, decName);
                        if (mDecryptFileName == null) {
                            Bundle bundle = new Bundle();
                            String msgStr = getResources().getString(R.string.unsupport_file_type);
                            bundle.putString(MESSAGE_KEY, msgStr);
                            Message msg = new Message();
                            msg.setData(bundle);
                            mMessageHandler.sendMessage(msg);
                        } else {

                            // Content from another app is copied first; newUri then points at the
                            // copy as a plain path and mainProcess reads it with isSelf true. If
                            // the copy fails, newUri stays null and the original URI is read.
                            if (!isSelf) {
                                mTempingUiHandler.sendEmptyMessage(1);
                                TimeMeasure.startMeasure();
                                String path = copyFile2TempSpace(uri);
                                TimeMeasure.endMeasure("Copy Time");
                                if (path != null) {
                                    Uri.Builder builder = new Uri.Builder();
                                    newUri = builder.path(path).build();
                                }
                                mTempingUiHandler.sendEmptyMessage(0);
                            }
                            TimeMeasure.startMeasure();
                            if (newUri != null) {
                                mainProcess(newUri, true);
                            } else {
                                mainProcess(uri, isSelf);
                            }
                            TimeMeasure.endMeasure("Time");

                            // Cleared only after mainProcess returns, so any onResume during
                            // decryption returns early.
                            mThreadProcessFlag = false;
                        }
                    }
                };
                thread.start();
            } else {
                System.out.println("uri == null");
                DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                };
                String msg = getString(R.string.no_shared_file_support);
                mCommonUI.showAlertDialog(msg, positiveBtnListener);
            }
        } else {
            System.out.println("intent == null");
            DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            };
            String msg = getString(R.string.no_shared_file_support);
            mCommonUI.showAlertDialog(msg, positiveBtnListener);
        }
    }

    /**
     * Unless the guard-app-enter preference is set, removes the PIN-verified flag so the next
     * external open asks again. It then waits 500 ms if the viewer started over a second ago (or
     * never started, since the time is then 0), otherwise 1000 ms, before deleting the decrypted
     * file.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("DecryptActivity onDestroy");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String guardAppEnterKey = getResources().getString(R.string.pref_guardapp_enter);
        boolean isGuardAppEnter = sharedPref.getBoolean(guardAppEnterKey, false);
        if (!isGuardAppEnter) {
            SharedPreferences.Editor editor = sharedPref.edit();
            String pinVerifiedKey = getResources().getString(R.string.pref_pin_verified);
            editor.remove(pinVerifiedKey);
            editor.commit();
        }

        try {
            long period = System.currentTimeMillis() - mStartViewAPPTime;
            System.out.println("period=" + period);

            if (period > 1000L)
                Thread.sleep(500L);
            else
                Thread.sleep(1000L);
            deleteFile(mTempDirStr, mDecryptFileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null intent from the viewer clears mProcessFlag so the next onResume finishes; a null
     * intent from any other request, such as a cancelled PIN screen, finishes at once. A PIN
     * result of false finishes; true lets onResume continue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        System.out.printf("onActivityResult, requestCode=%d, resultCode=%d\n", requestCode, resultCode);
        if (intent == null) {
            System.out.println("intent == null");
            if (ID_REQUEST_VIEW_APP == requestCode) {
                System.out.println("ID_REQUEST_VIEW_APP == requestCode");
                mProcessFlag = false;
            } else
                this.finish();
        } else {
            switch (requestCode) {
                case ID_REQUEST_VERIFY_PIN:
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        System.out.println("bundle == null");
                        break;
                    }
                    boolean result = bundle.getBoolean("RET_VERIFY_PIN");
                    if (!result)
                        finish();
                    break;
                case ID_REQUEST_VIEW_APP:
                    System.out.println("ID_REQUEST_VIEW_APP");
                    mProcessFlag = false;
                    break;
                default:
                    System.out.println("unsupport requestCode=" + requestCode);
                    mProcessFlag = false;
                    break;
            }
        }
    }

    /**
     * The stop flag makes the worker return before its next chunk; finish leads to onDestroy,
     * which deletes the output file.
     */
    @Override
    public void onBackPressed() {
        System.out.println("onBackPressed");
        mStopThreadFlag = true;
        finish();
    }

    /**
     * Only logs the new orientation; no state is rebuilt here.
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
}
