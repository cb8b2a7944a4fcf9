// Stand-in for the OneDrive SDK's MSAAuthenticator, which no registry serves: the app's Microsoft
// account client id and scopes.
package com.onedrive.sdk.authentication;

public abstract class MSAAuthenticator {
    public abstract String getClientId();

    public abstract String[] getScopes();
}
