// Stand-in for the OneDrive SDK's ClientException, which no registry serves: a drive call that
// failed.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
