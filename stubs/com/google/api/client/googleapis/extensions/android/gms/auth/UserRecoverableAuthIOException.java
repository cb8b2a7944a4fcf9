// Stand-in for google-api-client-android's UserRecoverableAuthIOException: thrown by the stand-in
// GoogleAccountCredential when the server turns the account down (HTTP 401); its intent lets the
// user pick an account again.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public final Intent getIntent() {
        return new Intent(intent);
    }
}
