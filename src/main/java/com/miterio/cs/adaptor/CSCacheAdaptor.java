/*
 * Stores cached remote files as plain files in one directory, named from the meta's csName, a
 * timestamp and the file name, and keeps the directory's total size under a byte bound.
 * setCachePath and setCacheUpperBound set the state every other method reads, so they come first.
 * Space is freed by deleting in FileTimeComparator order until a request fits, in listing order
 * until the total fits, or by dropping files larger than the whole bound.
 */
package com.miterio.cs.adaptor;

import com.miterio.cs.interfaces.CSCacheInterface;
import com.miterio.cs.interfaces.FileMeta;

import java.io.File;
import java.util.Arrays;

public class CSCacheAdaptor implements CSCacheInterface{
	
	private String mCachePath;	
	/**
	 * Byte limit compared against the summed lengths of the directory's entries.
	 */
	private long mCacheUpperBound;
	
	@Override
	public boolean isFileInCache(FileMeta fmt) {
		boolean isInCache = false;
		String name;
		boolean isEqual = false;

		// Directories are never reported as cached.
		if (!fmt.isDir()){

			String cacheFileName = getCacheFileName(fmt);
				
			File f = new File(mCachePath);
			if (f.exists()){
				File[] files = f.listFiles();
				for (File file:files){
					if (!file.isDirectory()) {
						name = file.getName();
						isEqual = name.equals(cacheFileName);
		
						if (isEqual){
							isInCache = true;
							break;
						}
					}
				}
			}
		}

		return isInCache;
	}

	@Override
	public long getCacheFileSize(FileMeta fmt) {
		long fileSize = 0;
		
		String cacheFileName = getCacheFileName(fmt);
			
		File fdir = new File(mCachePath);
		File ff = new File(fdir, cacheFileName);

		// File.length returns 0 for a missing file, so an uncached meta reports size 0.
		fileSize = ff.length();
	
		return fileSize;		
	}

	private File[] getRemoveCandidates(){
		
		File dir = new File(mCachePath);
		File[] candidates = dir.listFiles();
		// Deletion order in removeFileFormCache is whatever FileTimeComparator defines.
		Arrays.sort(candidates, new FileTimeComparator());
				
		return candidates;
	}
	
	@Override
	public boolean removeFileFormCache(long fileSize) {
		
		boolean sizeIsEnough = false;
		
		File[] candidates = getRemoveCandidates();
		for (File candidate: candidates){
			// Space is rechecked before each deletion, so removal stops once the request fits;
			// false means every candidate was tried and the request still does not fit.
			if (isCacheEnough(fileSize)) {
				sizeIsEnough = true;
				break;
			}
			System.out.println("remove name="+candidate.getName());
			candidate.delete();
		}
		// The final check catches the case where the last deletion made enough room, since the
		// loop only checks before deleting.
		return sizeIsEnough || isCacheEnough(fileSize);		
	}
	
	@Override
	public void setCacheUpperBound(long lenInBytes) {
		mCacheUpperBound = lenInBytes;
	}

	@Override
	public void setCachePath(String pathToCachedFile) {
		mCachePath = pathToCachedFile;
	}

	@Override
	public String getCacheFileName(FileMeta fmt) {
		StringBuffer sbname = new StringBuffer();
		String csName = fmt.getCsName();
		long stime = fmt.getUnixTime();
		String fileName = fmt.getFileName();
		// Example: csName "a", unix time 5, file name "x.txt" gives "[a][5]_x.txt".
		sbname.append("[");
		sbname.append(csName);
		sbname.append("]");
		sbname.append("[");
		sbname.append(stime);
		sbname.append("]");
		sbname.append("_");
		sbname.append(fileName);
		return sbname.toString();
	}
	
	@Override
	public String getCacheFileName(FileMeta fmt, long serverTime){
		StringBuffer sbname = new StringBuffer();
		String csName = fmt.getCsName();
		String fileName = fmt.getFileName();
		sbname.append("[");
		sbname.append(csName);
		sbname.append("]");
		sbname.append("[");
		sbname.append(serverTime);
		sbname.append("]");
		sbname.append("_");
		sbname.append(fileName);
		return sbname.toString();
	}
	
	private long getCacheUsedSize() {
		
		long usedSize = 0;
		File fdir = new File(mCachePath);
		File[] files = fdir.listFiles();

		for (File file:files) {
			usedSize = usedSize + file.length();
		}
		return usedSize;
	}
	
	@Override
	public boolean isCacheEnough(long reqSize) {
		boolean ans = false;
		long usedSize = getCacheUsedSize();
		// The bound is inclusive: with bound 100 and 70 used, a request of 30 fits and 31 does
		// not.
		if ((reqSize+usedSize) <= mCacheUpperBound ){
			ans = true;
		}
		return ans;
	}

	@Override
	public void removeFileOverCache() {
		File fdir = new File(mCachePath);
		File[] files = fdir.listFiles();
		System.out.println("mCacheUpperBound="+Long.toString(mCacheUpperBound));
		for (File f:files) {
			long fileSize = f.length();

			// Only files that could never fit even in an empty cache are dropped.
			if ( f.isFile() && fileSize > mCacheUpperBound){
				System.out.println("Delete file="+f.getName());
				f.delete();
			}
		}	
	}
	
	@Override
	public void cleanCache() {
		File fdir = new File(mCachePath);
		File[] files = fdir.listFiles();
		for (File file:files){
			// Subdirectories are left in place.
			if(file.isFile()) {
				file.delete();
			}
		}	
	}
	
	@Override
	public void removeFile2FitCacheSpace(){
		
		File fdir = new File(mCachePath);
		File[] files = fdir.listFiles();
		long cacheSize = getCacheUsedSize();
		
		for (File file:files) {
			if (cacheSize > mCacheUpperBound) {
				if (file.isFile()) {
					// Total updated by subtraction, not rescanning: bound 100, total 150, files of
					// 30 then 40 leave 80.
					cacheSize = cacheSize - file.length();
					file.delete();
					System.out.println("delete file="+file.getName());
				}
			} else {
				System.out.println("removeFile2FitCacheSpace finish");
				break;
			}
		}
	}

}
