// Stand-in for the OneDrive SDK's ADALAuthenticator, which no registry serves: the app's business
// account client id and redirect URL.
package com.onedrive.sdk.authentication;

public abstract class ADALAuthenticator {
    protected abstract String getClientId();

    protected abstract String getRedirectUrl();
}
