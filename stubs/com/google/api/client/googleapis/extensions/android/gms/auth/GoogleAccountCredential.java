// Stand-in for google-api-client-android's GoogleAccountCredential (Google sign-in through Play
// services). It is the request initializer of the Drive client: it sends the selected account as
// the bearer token, turns a 401 into UserRecoverableAuthIOException, and, when the Java system
// property "drive.url" names a server (e.g. http://127.0.0.1:8090), sends every request there
// instead of to Google (scheme, host and port rewritten). The account picker is the host's.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Collection<String> scopes;
    private String accountName;

    private GoogleAccountCredential(Collection<String> scopes) {
        this.scopes = scopes;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(scopes);
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public final Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null);
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(new HttpExecuteInterceptor() {
            @Override
            public void intercept(HttpRequest request) {
                String driveUrl = System.getProperty("drive.url");
                if (driveUrl != null && !driveUrl.isEmpty()) {
                    GenericUrl target = new GenericUrl(driveUrl);
                    GenericUrl url = request.getUrl();
                    url.setScheme(target.getScheme());
                    url.setHost(target.getHost());
                    url.setPort(target.getPort());
                }
                if (accountName != null) {
                    request.getHeaders().setAuthorization("Bearer " + accountName);
                }
            }
        });
        request.setUnsuccessfulResponseHandler(new HttpUnsuccessfulResponseHandler() {
            @Override
            public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry)
                    throws IOException {
                if (response.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                    throw new UserRecoverableAuthIOException("account " + accountName + " not authorized for "
                            + scopes, newChooseAccountIntent());
                }
                return false;
            }
        });
    }
}
