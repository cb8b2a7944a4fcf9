package com.miterio.cs.interfaces;

public interface CSCacheInterface {
	public void cleanCache();
	public String getCacheFileName(FileMeta fileMeta);
	/**
	 * Same cache file name as the one-argument overload above, with the time taken from serverTime
	 * instead of the metadata.
	 */
	public String getCacheFileName(FileMeta fileMeta, long serverTime);
	public long getCacheFileSize(FileMeta fileMeta);
	public boolean isCacheEnough(long moreNeedSpace);
	public boolean isFileInCache(FileMeta fileMeta);
	public void removeFile2FitCacheSpace();
	public boolean removeFileFormCache(long moreNeedSpace);
	public void removeFileOverCache();
	public void setCachePath(String cachePath);
	public void setCacheUpperBound(long cacheUpperBound);

}
