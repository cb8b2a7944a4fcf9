/*
 * At boot, starts PhotoAutoUploadService when the stored upload mode equals UPLOAD_METHOD_AUTO. It
 * starts nothing if the service's static mIntent is already set.
 */
package com.miterio.guardkeyapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start upload photo when system boot
        System.out.println("BootCompleteReceiver start");

        PhotoUploadCom photoUploadCom = new PhotoUploadCom(context);

        if(photoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)){
            if(PhotoAutoUploadService.mIntent == null) {
                System.out.println("BootCompleteReceiver start service");
                Intent intentService = new Intent(context, PhotoAutoUploadService.class);     // start the Auto Upload Service
                // Saves the intent in the static field before starting, so later broadcasts see
                // the service as already started.
                PhotoAutoUploadService.mIntent =  intentService;
                context.startService(intentService);
            }else{
                System.out.println("PhotoUploadService is already turn on");
            }
        }else {
            System.out.println("BootCompleteReceiver do nothing");
        }

    }
}
