/*
 * Checks for a connected active network through a static Context that must be set before isOnline
 * or AudioCacheMap.getDirectory runs.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands it the application context.
 */
final class NetworkChecker {
    /**
     * Null until assigned; both readers dereference it without a check.
     */
    static Context context;

    static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives false.
        return (info != null) && info.isConnected();
    }
}
