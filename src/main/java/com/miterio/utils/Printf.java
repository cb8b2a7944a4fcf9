/*
 * Sends debug messages to the platform log under one fixed tag.
 */
package com.miterio.utils;

import android.util.Log;

public class Printf {
	private static String TAG = "GK";
	private boolean DEBUG = true;
	
	public static void d(String msg)
	  {
	    Log.d(TAG, msg); 
	  }
}
