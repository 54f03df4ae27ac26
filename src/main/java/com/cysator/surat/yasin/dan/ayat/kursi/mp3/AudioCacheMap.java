/*
 * Tracks, for each source URI, where its audio file lives, its temp path, the downloaded flag,
 * status and progress, and stores that table in a binary file. Every setter goes through item(),
 * so setting anything on an unknown URI starts tracking it with default state and a path in the
 * audio directory. The backing ConcurrentHashMap lets single gets and puts come from different
 * threads; writeTo copies it first so the count it writes matches the entries. readFrom and
 * writeTo share one field order.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map of one cache file: the CacheItem of each URI, stored in the app's private files.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String filePath, boolean deleted);
    }

    /**
     * A map with no delete callback, for callers that need a map without a file behind it.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    /**
     * When null, setStatus only stores the status.
     */
    CacheStatusListener.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The tracked item of the URI, made when first needed. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /** Items of the other map replace this map's items of the same URI. */
    final void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    final boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** Tracked, downloaded and its file on disk. */
    final boolean exists(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.downloaded && new File(item.filePath).exists();
    }

    /**
     * An unknown URI gets a fresh default item that is not stored, so changes to it are lost.
     */
    final CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** A tracked item's path, or where the URI's last path segment goes in the directory. */
    final String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An empty filePath counts as unset and falls through to the directory path.
        if (item != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
    }

    final void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    /** Where FileDownloader writes the file first. */
    final String getTempPath(String fromUri) {
        // Derived from getFilePath, not from the tempPath field that setTempPath stores.
        return getFilePath(fromUri) + FileDownloader.TEMP_SUFFIX;
    }

    final void setTempPath(String fromUri, String tempPath) {
        item(fromUri).tempPath = tempPath;
    }

    /** The app's folder for cached audio on this device. */
    final String getDirectory() {
        // Needs NetworkChecker.context set first; it is read here without a check.
        return new File(NetworkChecker.context.getFilesDir(), "audio").getPath();
    }

    final void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    final void setDownloadProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * The status is stored before the callback runs, so the callback sees it through getItem; the
     * URI is passed as the callback's filename argument.
     */
    final void setStatus(String fromUri, CacheItem.CacheItemState status) {
        item(fromUri).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(fromUri, status);
        }
    }

    /** Reads the map stored under the filename; a missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in =
                     new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less yields an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.filePath = in.readUTF();
                item.tempPath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
        }
        return map;
    }

    final void writeTo(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Copied first so that the size written matches the entries written, even if other
            // threads add items meanwhile.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.tempPath);
                out.writeBoolean(item.downloaded);
                // Stored by name for readFrom's valueOf, so renaming an enum constant makes older
                // files unreadable.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
