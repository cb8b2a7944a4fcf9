/*
 * Default download progress callback that only prints each percent.
 */
package com.miterio.cs.interfaces;

public class DownloadProgressListener {
	public void onProgressUpdate(int percent) {
		System.out.println("onProgressUpdate percent=" + percent);
	}
}
