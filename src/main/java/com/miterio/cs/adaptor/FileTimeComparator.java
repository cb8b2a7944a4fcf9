package com.miterio.cs.adaptor;

import java.io.File;
import java.util.Comparator;

/**
 * Orders cache files by last modification time, oldest first.
 */
public class FileTimeComparator implements Comparator<File> {

	@Override
	public int compare(File lhs, File rhs) {
		long lTime = lhs.lastModified();
		long rTime = rhs.lastModified();
		return (lTime < rTime) ? -1 : (lTime > rTime) ? 1 : 0;
	}

}
