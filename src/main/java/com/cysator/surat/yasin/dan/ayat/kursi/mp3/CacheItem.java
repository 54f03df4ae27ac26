/*
 * Mutable per-URI record that AudioCacheMap changes in place and stores field by field.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * The cache state of one URI: where its file goes, whether it is downloaded, its status and
 * progress.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty rather than null, so writeUTF always has a value and AudioCacheMap.getFilePath can
     * treat empty as unset.
     */
    String filePath = "";
    String tempPath = "";
    boolean downloaded;
    CacheItemState status = CacheItemState.READY;
    int progress;

    /**
     * Each call makes a new item, so a caller's changes never reach a shared instance.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
