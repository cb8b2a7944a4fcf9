// Stand-in for the Microsoft account (MSA) sign-in library's LiveAuthException, which no registry
// serves: why a sign-in failed.
package com.microsoft.services.msa;

public class LiveAuthException extends Exception {
    private final String error;

    LiveAuthException(String error, String message) {
        super(message);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
