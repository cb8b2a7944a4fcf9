/*
 * Static helpers for the app's file decryption, browser and store launching, and the stored format
 * version. genMetaDataKey derives a 32-byte key from a token ID with PBKDF2, and DecryptAES uses
 * such a key to reverse AES-CBC. startNativeBrowser uses BrowserUtil's browser list to pick an
 * explicit browser and falls back to an implicit view intent. The version helpers read a Base64
 * byte array from default shared preferences and branch on its first byte.
 */
package com.miterio.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miterio.guardkeyapp.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Utilities {
	/**
	 * These constants are compared with the first byte of the stored version array. Value 3 takes
	 * the default branch in getGuardKeyName and getOTPMethod.
	 */
	public static final byte CG_VERSION_5_3 = 3;
	public static final byte CG_VERSION_5 = 0x05;
	public static final byte SEEDLING_VERSION = 0x30;

	/**
	 * The IV must be 16 bytes and the key 16, 24 or 32 bytes. Any of the caught crypto failures,
	 * such as wrong padding from a wrong key, is printed and returns null.
	 */
	public static byte[] DecryptAES(byte[] iV, byte[] keyBytes, byte[] newContent) {
		AlgorithmParameterSpec mAlgorithmParameterSpec;
		SecretKeySpec mSecretKeySpec;
		Cipher mCipher;
		try {
			mAlgorithmParameterSpec = new IvParameterSpec(iV);
			mSecretKeySpec = new SecretKeySpec(keyBytes, "AES");
			mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec,
					mAlgorithmParameterSpec);
			return mCipher.doFinal(newContent);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}

  /**
   * Returns a 256-bit (32-byte) key, fit for DecryptAES, or null if the algorithm is unavailable.
   * A null tokenID throws NullPointerException.
   */
  public static byte[] genMetaDataKey(String tokenID){
	    int iterations = 512;
		char[] chars = tokenID.toCharArray();
		// The salt is fixed, so the same tokenID always yields the same key. getBytes uses the
		// platform default charset.
		byte[] salt = "16325089".getBytes();
		PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 256);
		SecretKeyFactory skf;
		byte[] hash = null;
		try {
			skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			hash = skf.generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	    return hash;
	  }

	/**
	 * For "report.pdf.gkcfs" the last dot-separated part upper-cases to GKCFS, and the code cuts
	 * its 5 letters plus the dot, giving "report.pdf". Any other ending returns null.
	 */
	public static String removeCrytSubName(String fileName){
		String decFileName = null;
		String[] strs = fileName.split("\\.");
		if(strs != null){
			//The last element must be the "GKCFS" extension
			if((strs[(strs.length - 1)].toUpperCase()).equals("GKCFS") == true){
				decFileName = fileName.substring(0, fileName.length() - ("GKCFS".length() + 1));
			}
		}
		return decFileName;
	}
	
	/**
	 * Returns the text after the last dot. A name without a dot comes back whole.
	 */
	public static String getFileExt(String fileName){
		String[] filenameArray = fileName.split("\\.");
		return filenameArray[filenameArray.length-1];
	}
	
	/**
	 * Implicit intent, so the system or the user picks the handler. startActivity throws
	 * ActivityNotFoundException if none exists.
	 */
	public static void startBrowser(Activity activity, String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
	}

	/**
	 * searchFlag is needed because after a loop with no match, name still holds the last list
	 * entry, which must not be returned.
	 */
	private static ComponentName getComponentName(Activity activity, String targetBrowserPkgName){
		if (targetBrowserPkgName != null) {
			ComponentName name = null;
			boolean searchFlag = false;
			BrowserUtil bUtil = new BrowserUtil(activity);
			// Each call builds a fresh browser list, so startNativeBrowser may query the
			// PackageManager up to three times.
			ArrayList<ComponentName> browserList = bUtil.getBrowserList();
			for (int i = 0; i < browserList.size(); i++) {
				name = browserList.get(i);
				String browserPkgName = name.getPackageName();
				if (browserPkgName.equals(targetBrowserPkgName)) {
					searchFlag = true;
					break;
				}
			}
			if (searchFlag) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Tries three browser package names in a fixed order and uses the first one installed.
	 */
	public static void startNativeBrowser(Activity activity, String url) {
		//Chrome
		ComponentName cName = getComponentName(activity, new String("com.android.chrome"));
		if(cName != null){	
		}else{
			cName = getComponentName(activity, new String("com.android.browser"));
			if(cName != null){
			}else{
				cName =getComponentName(activity,new String("com.google.android.browser"));
			}
		}
		if(cName != null){
			Intent intent = new Intent();
			intent.setComponent(cName);
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			// This extra passes the target package name as the application id.
			intent.putExtra("com.android.browser.application_id",cName.getPackageName());
			activity.startActivity(intent);
		}else{
			startBrowser(activity, url);
		}
	}
	
	/**
	 * Returns false when the package has no launch intent, for example when it is not installed.
	 */
	public static boolean startCloudStorageAPP(Activity activity, String packageName){
		boolean ret;
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			ret = false;
		}else{
			// setFlags replaces every flag the launch intent already carried, leaving only
			// SINGLE_TOP.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns false when nothing on the device handles market: links.
	 */
	public static boolean startGooglePlay(Activity activity, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packageName));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * An unset preference or an unlisted first byte gives "$GuardKeySafetybox", and a first byte
	 * of 0x05 or 0x30 gives "$Safebox". The stored value must decode to at least one byte.
	 */
	public static String getGuardKeyName(Context context){
		String guardKeyRootPath;
		SharedPreferences sharedPref = 
				PreferenceManager.getDefaultSharedPreferences(context);
		String pref_version = context.getString(R.string.pref_version);
		String b64Version = sharedPref.getString(pref_version, null);
		if(b64Version == null){
			guardKeyRootPath = "$GuardKeySafetybox";
		}else{
			byte[] version = Base64.decode(b64Version, Base64.DEFAULT);
			if(version[0] == CG_VERSION_5){
				guardKeyRootPath = "$Safebox";
			}else if(version[0] == SEEDLING_VERSION){
				guardKeyRootPath = "$Safebox";
			}else{
				guardKeyRootPath = "$GuardKeySafetybox";
			}
			System.out.println("guardKeyRootPath=" + guardKeyRootPath);
		}
		return guardKeyRootPath;
	}
	
	/**
	 * Returns the decoded stored bytes, or null when the preference was never written.
	 */
	public static byte[] getVersion(Context context){
		byte[] version;
		SharedPreferences sharedPref = 
				PreferenceManager.getDefaultSharedPreferences(context);
		String pref_version = context.getString(R.string.pref_version);
		String b64Version = sharedPref.getString(pref_version, null);
		if(b64Version == null){
			version = null;
		}else{
			version = Base64.decode(b64Version, Base64.DEFAULT);
		}
		
		return version;
	}
	
	public static String getGuardKeyPath(Context context){
		String guardKeyRootPath = getGuardKeyName(context);
		return "/"+guardKeyRootPath;
	}
	
	/**
	 * Returns true only for 0x05 and 0x30. Every other version, including 3, returns false.
	 */
	public static boolean getOTPMethod(byte version){
		boolean isTOTP;
		switch (version) {
		case CG_VERSION_5:
			isTOTP = true;
			break;
		case SEEDLING_VERSION:
			isTOTP = true;
			break;
		default:
			isTOTP = false;
			break;
		}
		return isTOTP;
	}
}
