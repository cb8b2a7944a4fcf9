package com.miterio.cs.interfaces;

/**
 * Same lookup as the one-argument overload below, with a reservedSpace value also passed to the
 * implementation.
 */
public interface CSCacheInterface {
	public void cleanCache();
	public String getCacheFileName(FileMeta fileMeta);
	public String getCacheFileName(FileMeta fileMeta, long reservedSpace);
	public long getCacheFileSize(FileMeta fileMeta);
	public boolean isCacheEnough(long moreNeedSpace);
	public boolean isFileInCache(FileMeta fileMeta);
	public void removeFile2FitCacheSpace();
	public boolean removeFileFormCache(long moreNeedSpace);
	public void removeFileOverCache();
	public void setCachePath(String cachePath);
	public void setCacheUpperBound(long cacheUpperBound);

}
