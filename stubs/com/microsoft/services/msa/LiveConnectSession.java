// Stand-in for the Microsoft account (MSA) sign-in library's LiveConnectSession, which no registry
// serves: the session a sign-in hands to its listener.
package com.microsoft.services.msa;

public class LiveConnectSession {
    private final String authenticationToken;

    LiveConnectSession(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
