// Stand-in for the OneDrive SDK's IItemCollectionPage, which no registry serves: the children of
// a folder (all of them, as one page).
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {
    List<Item> getCurrentPage();
}
