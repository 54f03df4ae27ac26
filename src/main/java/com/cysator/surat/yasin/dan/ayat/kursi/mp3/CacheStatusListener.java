/*
 * Holds only the callback type that AudioCacheMap.setStatus calls with a URI and its new state.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * Something that follows the status of cached items.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.CacheItemState status);
    }
}
