/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and answers
 * with a local broadcast whose action ends in the outcome. A receiver can register for each ending
 * and read back the extras it sent.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored under FILENAME, registers it with AudioCacheService and replies
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy and checked only after the read, so a read already under way finishes but
     * its map is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
        String reply;
        try {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file is told apart from a truncated or unreadable one.
            AudioCacheMap map = AudioCacheMap.readFrom(this, filename);
            if (cancelled) {
                reply = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                reply = "LOADED";
            }
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            reply = "ERROR";
        }

        Intent result = new Intent("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast." + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras onto the reply lets a receiver match the reply to its own
        // request, for example by FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtras(intent));
    }
}
