package com.miterio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.miterio.guardkeyapp.SettingsActivity;

import java.io.File;

/**
 * Finds the app that the system opens decrypted files with by default, and opens its system
 * details screen, where the user can clear that default.
 */
public class DefaultAppUtil {

	/**
	 * Returns the package that a VIEW intent for a decrypted file resolves to, or null when no app
	 * handles it or the system would show its chooser ("android") instead of a default app.
	 */
	public static String getDefaultAPP(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Decrypted files of no known type are opened as "application/*" (ViewAppInvoker).
		intent.setDataAndType(Uri.fromFile(new File(context.getFilesDir(), "file")), "application/*");

		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null || resolveInfo.activityInfo == null) {
			return null;
		}
		String pkgName = resolveInfo.activityInfo.packageName;
		if (pkgName == null || pkgName.equals("android")) {
			return null;
		}
		return pkgName;
	}

	/**
	 * Opens the system details screen of the package for a result with
	 * SettingsActivity.APP_RETURN_ID.
	 */
	public static void showInstalledAppDetails(Activity activity, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", packageName, null));
		activity.startActivityForResult(intent, SettingsActivity.APP_RETURN_ID);
	}
}
