/*
 * Catalogue of cloud storage providers, each with an icon and title resource, an optional app
 * package or web URL, a type code and an API flag. getArrayAllList fixes which providers are
 * offered, and getArrayList trims that list by the providers already set up. Each constant is one
 * shared instance, so a change made through a setter lasts for the rest of the process and is seen
 * by every caller.
 */
package com.miterio.csMgmt;

import com.miterio.guardkeyapp.R;

import java.util.ArrayList;

public enum CloudStorageEnum {
	/**
	 * Only the three entries built with the boolean argument have apiEnable true; every other
	 * entry starts with it false.
	 */
	DROP_BOX(R.drawable.dropbox_logo, R.string.dropBox,"com.dropbox.android", null, true),	
	GOOGLE_DRIVE(R.drawable.googledrive_logo, R.string.google_drive, "com.google.android.apps.docs", null, true),
	SKY_DRIVE(R.drawable.skydrive_logo, R.string.sky_drive, "com.microsoft.skydrive", null, true),
	BOX(R.drawable.box_logo, R.string.box, null, "https://m.app.box.com/"),
	SUGAR_SYNC(R.drawable.sugarsync_logo, R.string.sugar_sync, null, "https://www.sugarsync.com/login"),
	ASUS(R.drawable.asus_logo, R.string.asus_storage, null, "https://asuswebstorage.com"),	
	C360(R.drawable.c360_logo, R.string.cloud_360, "com.qihoo.yunpan", null),
	KUAIPAN(R.drawable.kuaipan_logo, R.string.kuaipan, "cn.kuaipan.google", null),
	BAIDU(R.drawable.baidu_logo, R.string.baidu_storage, null, "http://pan.baidu.com/"),	
	KANBOX(R.drawable.kanbox_logo, R.string.Kanbox, "com.kanbox.wp", null),
	/**
	 * SYNOLOGY is the only entry given a type; the others start at 0.
	 */
	SYNOLOGY(R.drawable.synology_logo, R.string.synology, null, null, CloudStorageMgmt.TYPE_NAS),
	OTHER(R.drawable.other_logo, R.string.custom_cloud_storage, null, null);
	
	private int iconResID;
	private int title;
	private String packageName;
	private String url;
	private int type;	
	private boolean apiEnable;
	
	/**
	 * Used by entries that have no type and no API access, so type is 0 and apiEnable is false.
	 */
	private CloudStorageEnum(int iconResID, int text, String packageName,
			String url) {
		this.iconResID = iconResID;
		this.title = text;
		this.packageName = packageName;
		this.url = url;
		this.type = 0;
		setApiEnable(false);
	}
	
	private CloudStorageEnum(int iconResID, int text, String packageName,
			String url, int type) {
		this.iconResID = iconResID;
		this.title = text;
		this.packageName = packageName;
		this.url = url;
		this.type = type;
		setApiEnable(false);
	}
	
	private CloudStorageEnum(int iconResID, int text, String packageName,
			String url, boolean apiEnable) {
		this.iconResID = iconResID;
		this.title = text;
		this.packageName = packageName;
		this.url = url;
		this.type = 0;
		this.apiEnable = apiEnable;
	}

	public int getIconResID() {
		return this.iconResID;
	}

	public int getTitle() {
		return this.title;
	}

	public String getPackageName() {
		return this.packageName;
	}
	
	/**
	 * Changes the shared constant, not a copy, so every later lookup sees the new package name.
	 */
	public void setPackageName(String inPackageName) {
		this.packageName = inPackageName;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Only these five entries are offered, in this order; the others never appear. A new list is
	 * built on every call.
	 */
	public static ArrayList<CloudStorageEnum> getArrayAllList() {
		ArrayList<CloudStorageEnum> arrayList = new ArrayList<CloudStorageEnum>();
		arrayList.add(DROP_BOX);
		arrayList.add(GOOGLE_DRIVE);
		arrayList.add(SKY_DRIVE);
		arrayList.add(SYNOLOGY);
		arrayList.add(OTHER);
				
		return arrayList;
	}
	
	/**
	 * Removes each offered provider already in exixtList, except OTHER and any NAS-type entry,
	 * which stay so they can be added more than once. For example, [DROP_BOX, SYNOLOGY] yields
	 * [GOOGLE_DRIVE, SKY_DRIVE, SYNOLOGY, OTHER]. Entries that are not offered, such as BOX, have
	 * no effect, and a null exixtList throws NullPointerException.
	 */
	public static ArrayList<CloudStorageEnum> getArrayList(ArrayList<CloudStorageEnum> exixtList) {
		ArrayList<CloudStorageEnum> arrayList = getArrayAllList();
				
		for(CloudStorageEnum cs : exixtList){
			// The check reads the current type, so a setType call on a constant changes whether it
			// is kept here.
			if( !cs.equals(OTHER) && cs.getType() !=  CloudStorageMgmt.TYPE_NAS){
				if (arrayList.contains(cs)) {
					arrayList.remove(cs);
				}
			}			
		}

		return arrayList;
	}	

	public boolean isApiEnable() {
		return apiEnable;
	}

	public void setApiEnable(boolean apiEnable) {
		this.apiEnable = apiEnable;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
}
