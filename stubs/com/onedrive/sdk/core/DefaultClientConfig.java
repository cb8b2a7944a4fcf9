// Stand-in for the OneDrive SDK's DefaultClientConfig, which no registry serves: the
// authenticators a client is built with.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;

public class DefaultClientConfig {
    public final MSAAuthenticator msaAuthenticator;
    public final ADALAuthenticator adalAuthenticator;

    private DefaultClientConfig(MSAAuthenticator msaAuthenticator, ADALAuthenticator adalAuthenticator) {
        this.msaAuthenticator = msaAuthenticator;
        this.adalAuthenticator = adalAuthenticator;
    }

    public static DefaultClientConfig createWithAuthenticators(MSAAuthenticator msaAuthenticator,
            ADALAuthenticator adalAuthenticator) {
        return new DefaultClientConfig(msaAuthenticator, adalAuthenticator);
    }
}
