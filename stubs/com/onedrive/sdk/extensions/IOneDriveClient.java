// Stand-in for the OneDrive SDK's IOneDriveClient, which no registry serves: a signed-in client.
package com.onedrive.sdk.extensions;

public interface IOneDriveClient {
    DriveRequestBuilder getDrive();
}
