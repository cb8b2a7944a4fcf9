/*
 * Takes one photo with the camera app and queues it for upload. onCreate starts
 * PhotoUploadService, then either takes the picture at once or first asks PermissionActivity for
 * the camera permission. onActivityResult handles both results. The camera writes the photo
 * straight into the app's private files directory through a FileProvider URI. On success, two
 * broadcasts ask the service to initialise and then to upload that file; on failure the file is
 * deleted.
 */
package com.miterio.guardkeyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes a photo with the phone's camera app and hands the file to PhotoUploadService, which
 * encrypts it, deletes the plain copy and uploads the encrypted one.
 */
public class CameraActivity extends Activity {

    /**
     * The two request codes keep the permission result and the capture result apart in
     * onActivityResult.
     */
    private static final int ID_REQUEST_PERMISSION = 1;
    private static final int ID_REQUEST_IMAGE_CAPTURE = 2;
    /**
     * Set in takePicture and read when the capture result comes back.
     */
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startService(new Intent(this, PhotoUploadService.class));

        if (PermissionActivity.selfPermissionGranted(this, Manifest.permission.CAMERA)) {
            takePicture();
        } else {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.putExtra(PermissionActivity.Q_PERMISSION, PermissionActivity.CAMERA_PERMISSIONS_REQUEST);
            startActivityForResult(intent, ID_REQUEST_PERMISSION);
        }
    }

    private void takePicture() {
        PhotoUploadCom photoUploadCom = new PhotoUploadCom(this);
        // The file name is supplied by PhotoUploadCom.
        mPhotoFile = new File(getFilesDir(), photoUploadCom.getUploadFileName());
        // The camera app cannot write to private storage directly; this content URI, with the
        // write grant added below, lets it. The authority must match the app's FileProvider.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, ID_REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ID_REQUEST_PERMISSION:
                if (resultCode == RESULT_OK) {
                    takePicture();
                } else {
                    // Permission refused, so the activity ends without a photo.
                    finish();
                }
                break;
            case ID_REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK && mPhotoFile.exists()) {
                    // Init is asked here: the service started in onCreate registers its receiver
                    // only after onCreate returns, so a request sent there is lost.
                    sendBroadcast(new Intent(PhotoUploadService.UPLOAD_INIT));
                    Intent intent = new Intent(PhotoUploadService.UPLOAD_PHOTO);
                    intent.putExtra(PhotoUploadService.EXTREA_FILE, mPhotoFile.getAbsolutePath());
                    sendBroadcast(intent);
                } else {
                    // Cancelled or failed capture: any file that was made is removed so no unused
                    // file stays behind.
                    mPhotoFile.delete();
                }
                // The activity ends after either outcome; the service does the remaining work.
                finish();
                break;
            default:
                break;
        }
    }
}
