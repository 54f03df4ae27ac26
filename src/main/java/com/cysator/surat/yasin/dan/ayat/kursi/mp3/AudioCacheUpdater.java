/*
 * Records one finished download in a cache map and writes that map to its file. The map registered
 * with AudioCacheService is changed in place when there is one, so the running cache sees the
 * change too; otherwise the file is read, and a missing file starts an empty map. Any other read
 * failure answers ERROR and changes nothing.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME, taken
 * from the registry or from disk, writes that map and replies SAVED, ERROR or CANCELLED with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a reply.
        if (intent == null || !"com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) {
                map = AudioCacheMap.readFrom(this, filename);
            }
        } catch (FileNotFoundException e) {
            // This new map is only written to the file, not registered with AudioCacheService.
            map = new AudioCacheMap(null);
        } catch (IOException e) {
            reply(intent, "ERROR");
            return;
        }
        // The setters start tracking KEY if it was unknown; setStatus also calls the map's status
        // callback, if it has one.
        map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
        // write checks cancellation only now, after the in-memory map was changed, so a registered
        // map keeps the update even when the reply is CANCELLED.
        reply(intent, write(filename, map));
    }
}
