// Stand-in for the OneDrive SDK's OneDriveClient and its Builder, which no registry serves: the
// drive is the local folder that the system property "onedrive.root" names.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;

import java.io.File;

public class OneDriveClient implements IOneDriveClient {
    private final File root;

    private OneDriveClient(File root) {
        this.root = root;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(root);
    }

    public static class Builder {
        private DefaultClientConfig config;

        public Builder fromConfig(DefaultClientConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Hands a client over the local drive to the callback; the account is the one signed in
         * already. Reports the failure while the drive's folder is not there, as sign-in does.
         */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            if (config == null) {
                callback.failure(new ClientException("No client config", null));
                return;
            }
            String root = System.getProperty("onedrive.root");
            if (root == null || !new File(root).isDirectory()) {
                callback.failure(new ClientException("Cannot reach the drive", null));
                return;
            }
            callback.success(new OneDriveClient(new File(root)));
        }
    }
}
