/*
 * Deletes each given path on a background thread and hands one boolean to the listener on the main
 * thread.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener on the main thread whether all went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after a failure; a missing file
            // counts as a failure because delete returns false, and zero paths give true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
