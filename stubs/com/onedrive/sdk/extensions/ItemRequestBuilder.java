// Stand-in for the OneDrive SDK's item request builder and request, which no registry serves: reads
// one item of the local drive (null when there is none).
package com.onedrive.sdk.extensions;

import java.io.File;
import java.util.Calendar;

public class ItemRequestBuilder {
    final File root;
    final String id;

    ItemRequestBuilder(File root, String id) {
        this.root = root;
        this.id = id;
    }

    File file() {
        return id.equals("root") ? root : new File(root, id);
    }

    String childId(String name) {
        return id.equals("root") ? name : id + "/" + name;
    }

    public ItemRequestBuilder buildRequest() {
        return this;
    }

    public Item get() {
        File file = file();
        if (!file.exists()) {
            return null;
        }
        Item item = new Item();
        item.id = id;
        item.name = file.getName();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(file.lastModified());
        item.lastModifiedDateTime = time;
        if (file.isDirectory()) {
            item.folder = new Folder();
            item.size = 0L;
        } else {
            item.size = file.length();
            item.webUrl = file.toURI().toString();
        }
        return item;
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(this);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(this);
    }
}
