// Stand-in for the OneDrive SDK's content request builder and request, which no registry serves:
// reads and writes a file's bytes on the local drive.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ItemStreamRequestBuilder {
    private final ItemRequestBuilder item;

    ItemStreamRequestBuilder(ItemRequestBuilder item) {
        this.item = item;
    }

    public ItemStreamRequestBuilder buildRequest() {
        return this;
    }

    public InputStream get() {
        try {
            return new FileInputStream(item.file());
        } catch (IOException e) {
            throw new ClientException("Cannot read " + item.id, e);
        }
    }

    public Item put(byte[] content) {
        try (FileOutputStream out = new FileOutputStream(item.file())) {
            out.write(content);
        } catch (IOException e) {
            throw new ClientException("Cannot write " + item.id, e);
        }
        return item.get();
    }
}
