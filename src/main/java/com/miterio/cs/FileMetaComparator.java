/*
 * Sorts file entries with directories first; entries of the same kind are ordered by
 * case-sensitive String.compareTo on their file names.
 */
package com.miterio.cs;

import com.miterio.cs.interfaces.FileMeta;

import java.util.Comparator;

public class FileMetaComparator implements Comparator<FileMeta>{

	@Override
	public int compare(FileMeta lhs, FileMeta rhs) {
		boolean lIsDir = lhs.isDir();
		boolean rIsDir = rhs.isDir();
		String lFilename = lhs.getFileName();
		String rFilename = rhs.getFileName();
		return (lIsDir && !rIsDir) ? -1 : 
			   (rIsDir && !lIsDir) ? 1 : lFilename.compareTo(rFilename);
	}

}
