package com.miterio.cs;

import com.miterio.cs.interfaces.FileMeta;

import java.util.Comparator;

public class FileMetaComparator implements Comparator<FileMeta>{

	@Override
	public int compare(FileMeta lhs, FileMeta rhs) {
		boolean lIsYes = lhs.isDir();
		boolean rIsYes = rhs.isDir();
		String lFilename = lhs.getFileName();
		String rFilename = rhs.getFileName();
		// Directories sort before files; two of the same kind order by case-sensitive file name.
		return (lIsYes && !rIsYes) ? -1 : 
			   (rIsYes && !lIsYes) ? 1 : lFilename.compareTo(rFilename);
	}

}
