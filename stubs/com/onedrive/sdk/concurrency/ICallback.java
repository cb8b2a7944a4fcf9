// Stand-in for the OneDrive SDK's ICallback, which no registry serves: the result of a call.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
