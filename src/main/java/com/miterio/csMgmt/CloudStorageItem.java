package com.miterio.csMgmt;

/**
 * One entry of the user's cloud storage list, stored as JSON by OrderPreference. The enum's
 * package name is copied when the item is made, because a Synology entry keeps its NAS name there
 * and the shared enum constant is changed again for the next one.
 */
public class CloudStorageItem {
    private CloudStorageEnum csEnum;
    private String valuePackageName;
    private String customName;
    private String customUrl;

    public CloudStorageItem(CloudStorageEnum csEnum) {
        this.csEnum = csEnum;
        this.valuePackageName = csEnum.getPackageName();
    }

    public CloudStorageEnum getCsEnum() {
        return csEnum;
    }

    public String getValuePackageName() {
        return valuePackageName;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }
}
