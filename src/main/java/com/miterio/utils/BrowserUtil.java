/*
 * Finds which installed apps can open web links and which of them the user has set as the default.
 * getDefaultBrowser matches the platform's preferred-activity records against the apps that
 * resolve a test https link. getBrowserList returns every activity that can take a plain http view
 * intent as a default action. Both methods query the PackageManager of the Activity passed to the
 * constructor and keep no other state.
 */
package com.miterio.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BrowserUtil {
	private final static String TAG = "BrowserUtil";
	private Activity activity;
	
	public BrowserUtil(Activity context){
		this.activity = context;
	}
	
	/**
	 * Returns the package name of the first preferred activity that both handles the test link and
	 * belongs to an app in the resolver list, or null when the user has set no matching default.
	 */
	public String getDefaultBrowser(){
		 //創建一個測式用的intent
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
		    //獲取PackageManager
		    PackageManager pm = activity.getPackageManager();
		    //通過PackageManager獲取能與該intent相匹配的Activity
		    List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		 
		    //filters收到每個偏好Activity的IntentFilter, 與preferredActivities一一對應
		    List<IntentFilter> filters = new ArrayList<IntentFilter>();
		 
		    List<ComponentName> preferredActivities = new ArrayList<ComponentName>();
		    // A null package name asks for the preferred activities of all packages. Filters and
		    // components come back as parallel lists, so index i of one belongs to index i of the
		    // other.
		    pm.getPreferredActivities(filters, preferredActivities, null);
		 
		    for (int i = 0; i < preferredActivities.size(); i++) {
		        ComponentName cName = preferredActivities.get(i);
		        // A negative match result means this preferred entry is not registered for web
		        // links, so it is skipped.
		        if (filters.get(i).match(activity.getContentResolver(), intent, false, TAG) < 0) {
		            continue;
		        }
		        // Requiring the preferred package to also be among the resolvers ignores stale
		        // preferences for apps that can no longer open the link.
		        for (ResolveInfo rinfo : list) {
		            if (rinfo.activityInfo.applicationInfo.packageName.equals(cName.getPackageName())) {
		            	// If the package cannot be found, the stack trace is printed and the
		            	// search moves on to the next resolver and preferred entry instead of
		            	// failing.
		            	try {
			                PackageInfo pi = pm.getPackageInfo(cName.getPackageName(), 0);
			                Log.e(TAG,"package name= "+ pi.packageName + ", default browser = " + 
			                		pm.getApplicationLabel(pi.applicationInfo));
			                return pi.packageName;
		            	}catch(PackageManager.NameNotFoundException ne){
		            		ne.printStackTrace();
		            	}
		            }
		        }
		    }    
		return null;
	}
	
	
	/**
	 * Never returns null. If any step throws, the components collected so far, possibly none, are
	 * returned.
	 */
	public ArrayList<ComponentName> getBrowserList() {
		ArrayList<ComponentName> list = new ArrayList<ComponentName>();
		try {
			PackageManager pm = activity.getPackageManager();

			// This result is only logged and has no effect on the returned list.
			List<PackageInfo> packInfo = pm.getPreferredPackages(-1);
			for (PackageInfo r : packInfo) {
				Log.e(TAG, "getPreferredPackages, name = " + r.packageName);
			}

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.google.com"));
			// MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which
			// are the ones an implicit view intent can reach.
			List<ResolveInfo> mainLauncherList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			ComponentName comp;
			for (ResolveInfo r : mainLauncherList) {
				Log.e(TAG, "r.match = " +  r.match);
				Log.e(TAG, "r.isDefault = " +  r.isDefault);
				Log.e(TAG, "r.activityInfo.packageName = " +  r.activityInfo.packageName);
				Log.e(TAG, "r.activityInfo.name = " +  r.activityInfo.name);
				Log.e(TAG, "r.preferredOrder = " +  r.preferredOrder);
				Log.e(TAG, "---------------------------------------------");
				// Builds an explicit package plus class name that a caller can put on an intent to
				// target this exact activity.
				comp = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
				list.add(comp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
}
