// Stand-in for the Microsoft account (MSA) sign-in library's LiveAuthListener, which no registry
// serves: where a sign-in or sign-out reports its end.
package com.microsoft.services.msa;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
