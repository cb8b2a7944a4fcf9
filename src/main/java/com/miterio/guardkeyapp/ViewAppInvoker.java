package com.miterio.guardkeyapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class ViewAppInvoker {
    public void startViewer(Activity activity, int returnCode, String vDir, String vFile) {
        File file = new File(vDir + "/" + vFile);
        try {
            System.out.println("file=" + file.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //get mimeType
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        // The authority must match the provider declared for this package, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        if (ext != null && ext.equals("") == false) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            System.out.printf("ext=%s, mimeType=%s\n", ext, mimeType);
            if (mimeType == null) {
                intent.setDataAndType(uri, "application/*");
            } else {
                intent.setDataAndType(uri, mimeType);
            }
        } else {
            intent.setDataAndType(uri, "application/*");
        }
        try {
            // returnCode comes back to the caller's onActivityResult when the viewer closes.
            activity.startActivityForResult(intent, returnCode);
        } catch (ActivityNotFoundException e) {
            intent.setDataAndType(uri, "application/*");
            try {
                activity.startActivityForResult(intent, returnCode);
            } catch (ActivityNotFoundException e2) {
                // DecryptActivity also calls this from its decrypting thread, so the message goes to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.unsupport_file_type, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
