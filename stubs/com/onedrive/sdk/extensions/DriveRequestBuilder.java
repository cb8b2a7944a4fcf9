// Stand-in for the OneDrive SDK's drive request builder, which no registry serves: the way to the
// drive's items. An item's id is its path under the drive's folder; "root" is the drive's folder.
package com.onedrive.sdk.extensions;

import java.io.File;

public class DriveRequestBuilder {
    private final File root;

    DriveRequestBuilder(File root) {
        this.root = root;
    }

    public ItemRequestBuilder getRoot() {
        return getItems("root");
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(root, id);
    }
}
