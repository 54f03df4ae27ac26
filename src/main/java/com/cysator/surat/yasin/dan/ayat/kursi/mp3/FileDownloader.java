/*
 * Handles one download request at a time on the IntentService worker thread, writing to a temp
 * file beside the target and renaming it into place only when complete. It broadcasts DOWNLOADING
 * first, then PROGRESS zero or more times, then one of DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries the request's extras, and ERROR adds ERROR_MESSAGE.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH plus TEMP_SUFFIX, then moves it to TO_PATH. Each step is
 * broadcast with the request's extras; stopping the service mid-download cancels it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.";
    /** The download goes to TO_PATH plus this first; AudioCacheMap.getTempPath names the same file. */
    static final String TEMP_SUFFIX = ".tmp";

    /**
     * onDestroy sets this while the worker thread may still be copying, so the copy loop checks it
     * once per block.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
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
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File temp = new File(toPath + TEMP_SUFFIX);
        // Compared against the bare MIME type, without parameters.
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so it arrives even when the connection then fails.
        broadcaster.sendBroadcast(result(intent, "DOWNLOADING"));

        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing type becomes "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // The status is checked before the type, with a message such as "HTTP 404 Not Found".
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            if (unacceptable != null && unacceptable.contains(type)) {
                error(intent, "Unacceptable content type " + type);
                return;
            }

            // -1 when the server gives no length, which makes every block send PROGRESS.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked after each read and before writing, so the block just read is
                    // dropped.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // one broadcast for each percent, or each block when the length is unknown
                    if (total <= 0 || done * 100 / total != (done - n) * 100 / total) {
                        broadcaster.sendBroadcast(result(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The partial temp file is removed and no rename happens, so any file already at
            // TO_PATH is untouched.
            if (cancelled) {
                temp.delete();
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
                return;
            }

            File to = new File(toPath);
            // An existing file at TO_PATH is deleted first; if the rename then fails, the catch
            // deletes the temp file as well, leaving neither path with a file.
            to.delete();
            if (!temp.renameTo(to)) {
                throw new IOException("Unable to move " + temp + " to " + to);
            }
            broadcaster.sendBroadcast(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Runs for connection and read failures and for the rename failure thrown above.
            temp.delete();
            error(intent, e.toString());
        }
    }

    private void error(Intent request, String message) {
        broadcaster.sendBroadcast(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private Intent result(Intent request, String name) {
        // Each reply copies all of the request's extras.
        Intent result = new Intent("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result.putExtras(request);
    }
}
