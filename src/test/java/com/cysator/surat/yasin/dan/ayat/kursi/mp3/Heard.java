/*
 * Registers a recorder on the application's LocalBroadcastManager for actions given as suffixes of
 * P. It keeps every intent it receives in arrival order, so a test can look one up by suffix or
 * check whether anything has arrived.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions. */
final class Heard extends BroadcastReceiver {
    static final String P = "com.cysator.surat.yasin.dan.ayat.kursi.mp3.";
    /**
     * Copy-on-write, so a test can iterate or clear the list while onReceive adds to it without a
     * ConcurrentModificationException.
     */
    final List<Intent> intents = new CopyOnWriteArrayList<>();

    static Heard of(String... actions) {
        Heard heard = new Heard();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // Broadcasts that carry the default category still match, and intents with no categories
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(heard, filter);
        return heard;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** The first broadcast heard of the action, or null. */
    Intent get(String action) {
        for (Intent intent : intents) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }
}
