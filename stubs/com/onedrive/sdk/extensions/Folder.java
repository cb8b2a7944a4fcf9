// Stand-in for the OneDrive SDK's Folder, which no registry serves: the facet that marks an Item
// as a folder.
package com.onedrive.sdk.extensions;

public class Folder {
}
