// Stand-in for the Microsoft account (MSA) sign-in library's LiveAuthClient, which no registry
// serves. A plain sign-in: login connects at once (with a new session after a logout) while the drive folder that
// the system property "onedrive.root" names (the OneDrive stand-in's server) is there, and reports
// the communication error otherwise; logout drops the session.
package com.microsoft.services.msa;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.UUID;

public class LiveAuthClient {
    private LiveConnectSession session;

    public LiveAuthClient(Context context, String clientId, Iterable<String> scopes) {
    }

    public void login(Activity activity, LiveAuthListener listener) {
        String root = System.getProperty("onedrive.root");
        if (root == null || !new File(root).isDirectory()) {
            listener.onAuthError(new LiveAuthException("server_error",
                    "An error occured while communicating with the server during the operation. Please try again later."),
                    null);
            return;
        }
        if (session == null) {
            session = new LiveConnectSession(UUID.randomUUID().toString());
        }
        listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
    }

    public void logout(LiveAuthListener listener) {
        session = null;
        listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
    }
}
