// Stand-in for the OneDrive SDK's Item, which no registry serves: a file or folder on the drive
// (folder is null for a file; size is 0 for a folder).
package com.onedrive.sdk.extensions;

import java.util.Calendar;

public class Item {
    public String id;
    public String name;
    public Folder folder;
    public Long size;
    public Calendar lastModifiedDateTime;
    public String webUrl;
}
