package com.miterio.guardkeyapp;

import android.os.Environment;

public class Definitions {
	// Encrypted copies and files opened from other apps are kept here until SplashActivity
	// clears them; TempFileActivity lists them.
	public static final String DECRYPTION_APP_CACHE_DIR = Environment.getExternalStorageDirectory()
			+ "/Android/data/com.miterio.guardkeyapp/temp";

	// Version field of the .GKCFS header (bytes 16-17 after the leading block count).
	public static final byte[] HEADER_VERSION = {0x00, 0x01};
}
