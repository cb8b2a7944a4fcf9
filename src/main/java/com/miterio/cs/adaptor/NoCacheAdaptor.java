/*
 * Implements the cache interface with no storage at all: no file is reported as cached, any size
 * fits, removals report success without doing anything, and the cache file name is the source file
 * name.
 */
package com.miterio.cs.adaptor;

import com.miterio.cs.interfaces.CSCacheInterface;
import com.miterio.cs.interfaces.FileMeta;

public class NoCacheAdaptor implements CSCacheInterface {

    public NoCacheAdaptor() {

    }

    // 檔案是否有在快取中
    @Override
    public boolean isFileInCache(FileMeta fileMeta){

        return false;
    }

    // 在下載 fileSize 前, 先確認這檔案在 cache 裡會放得下
    @Override
    public boolean isCacheEnough(long fileSize){

        return true;
    }

    @Override
    public boolean removeFileFormCache(long fileSize){

        return true;
    }

    @Override
    public void removeFile2FitCacheSpace() {

    }

    @Override
    public void removeFileOverCache(){

    }

    @Override
    public void setCacheUpperBound(long lenInBytes){

    }

    @Override
    public void setCachePath(String cachePath) {

    }

    // 全部都傳來源檔名即可
    @Override
    public String getCacheFileName(FileMeta fileMeta){

        return fileMeta.getFileName();
    }

    // don't need in Cloud Storage
    @Override
    public String getCacheFileName(FileMeta fileMeta, long serverTime){
        // serverTime is ignored, so every version of a file maps to the same name.
        return fileMeta.getFileName();
    }

    @Override
    public void cleanCache(){

    }

    @Override
    public long getCacheFileSize(FileMeta fileMeta) {
        // Every file reports size 0, since nothing is ever stored.
        return 0;
    }

}
