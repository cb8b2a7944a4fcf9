// Stand-in for the OneDrive SDK's children request builder and request, which no registry serves:
// lists a folder of the local drive and makes folders in it.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemCollectionRequestBuilder {
    private final ItemRequestBuilder parent;

    ItemCollectionRequestBuilder(ItemRequestBuilder parent) {
        this.parent = parent;
    }

    public ItemCollectionRequestBuilder buildRequest() {
        return this;
    }

    public ItemRequestBuilder byId(String name) {
        return new ItemRequestBuilder(parent.root, parent.childId(name));
    }

    public IItemCollectionPage get() {
        String[] names = parent.file().list();
        if (names == null) {
            throw new ClientException("Not a folder: " + parent.id, null);
        }
        final List<Item> items = new ArrayList<Item>();
        for (String name : names) {
            items.add(byId(name).get());
        }
        return () -> items;
    }

    /** Makes the folder that newItem names (or finds it there) and returns it. */
    public Item post(Item newItem) {
        File folder = new File(parent.file(), newItem.name);
        if (!folder.mkdir() && !folder.isDirectory()) {
            throw new ClientException("Cannot make folder " + newItem.name + " in " + parent.id, null);
        }
        return byId(newItem.name).get();
    }
}
