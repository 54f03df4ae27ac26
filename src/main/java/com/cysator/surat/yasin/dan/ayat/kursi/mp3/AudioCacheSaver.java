/*
 * Writes one registered cache map to its file on the worker thread, one request at a time, and
 * announces the outcome by a local broadcast named after the running class. The write and reply
 * methods are reused by AudioCacheUpdater, whose replies therefore carry its own class name. The
 * notification posted in onCreate on the "audio_cache" channel stays up while the service runs.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to its file and replies SAVED, ERROR or
 * CANCELLED with the request's extras. A foreground service, as startForegroundService needs.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix shared with AudioCacheUpdater for all request extras.
     */
    static final String EXTRA = "com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.";

    /**
     * Set when the service is destroyed; write checks it before writing anything.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA + "FILENAME");
            reply(intent, write(filename, AudioCacheService.getCacheMap(filename)));
        }
    }

    /** Writes the map and gives the reply's name. */
    final String write(String filename, AudioCacheMap map) {
        if (cancelled) {
            return "CANCELLED";
        }
        if (map == null) {
            return "ERROR";
        }
        try {
            map.writeTo(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }

    final void reply(Intent request, String name) {
        // For an AudioCacheUpdater request the action ends up as its full class name followed by
        // ".broadcast.SAVED", for example.
        Intent result = new Intent(getClass().getName() + ".broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtras(request));
    }
}
