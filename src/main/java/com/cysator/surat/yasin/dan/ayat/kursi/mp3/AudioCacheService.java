/*
 * Keeps the download cache for audio files: an AudioCacheMap for the current cache filename, plus
 * a process-wide static table of every AudioCacheMap registered so far, keyed by filename.
 * Downloads, loads, saves and updates to other files' maps are handed to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by intent. Four inner
 * receivers, registered in onCreate, take those services' local broadcasts, update item states in
 * cacheMap and re-broadcast results under AudioCache actions. Status changes pass through
 * statusBroadcaster, which stamps lastActivityTime; isDirty compares that with lastSaveTime, which
 * is set when a save reports SAVED. activeDownloads and pendingDownloads track queued downloads,
 * so that the map is saved and the foreground notification dropped once the last one ends.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.CacheItem.CacheItemState.CANCELLED;
import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.CacheItem.CacheItemState.DOWNLOADED;
import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.CacheItem.CacheItemState.DOWNLOADING;
import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.CacheItem.CacheItemState.ERROR;
import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.CacheItem.CacheItemState.QUEUED;
import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.CacheItem.CacheItemState.READY;

/**
 * Manages a cache of audio files downloaded to disk, together with the cache maps that track their status.
 *
 * Long-running operations (loading, saving, downloading) are started by sending intents to other services. Their
 * results are received as local broadcasts and re-broadcast for any interested listeners.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Each receiver is created and registered with the local broadcaster in onCreate only while
     * its field is null. onDestroy unregisters it and nulls the field, so a repeated onCreate
     * never registers a second copy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is held in cacheMap, and empty until setCurrentFile runs.
     * Downloader broadcasts tagged with this name count as the current map's own. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no filename extra is given.
     */
    String currentFilename = "";
    /**
     * Filename of the load in flight, or empty. startLoader skips a request for this same name,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR handlers act only when the reported
     * name matches it.
     */
    private String loadingFilename;
    /**
     * Filename of the save in flight, or empty. startSaver drops a request for this name, and
     * saver results are acted on only when their filename matches it.
     */
    private String savingFilename;
    /**
     * Wall-clock millis of the last SAVED result that matched savingFilename. With
     * lastActivityTime it forms the dirty test: a save stamped at 4000 followed by a status change
     * at 5000 makes isDirty() true until a later SAVED stamps a newer time.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change routed through statusBroadcaster, and after a loaded or
     * merged map is applied.
     */
    private long lastActivityTime;
    /**
     * Set in onCreate and used for both sending and receiving, so every broadcast here stays
     * inside the process.
     */
    LocalBroadcastManager localBroadcaster;

    /** Used for loaded cache maps for all local audio files that have been accessed since the process started. */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Used to re-post download progress under the same id that startForeground uses, so each
     * update replaces the foreground notification instead of adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates only change its text
     * and bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads queued by downloadFile and not yet finished. Completion handlers decrement it and
     * clamp it at zero; reaching zero saves the map if it is dirty and leaves the foreground
     * state.
     */
    private int activeDownloads;

    /**
     * URIs that are queued or reported as downloading. The field is set back to null rather than
     * kept as an empty set, so isPending checks for null first. downloadFile returns early for any
     * URI in it, which prevents queueing the same file twice.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, each status change is forwarded here after the local STATUS_CHANGE broadcast.
     */
    private CacheStatusListener.StatusCallback externalListener;

    /**
     * Starts a save of cacheMap under currentFilename only when isDirty is true. startSaver still
     * drops the request if the name is empty, the map is null, or a save of the same name is
     * already in flight.
     */
    private void saveCurrentIfChanged() {
        // check if any cache map state has changed since the last save operation; if so then save the map to disk.
        if (isDirty()) {
            startSaver(currentFilename,cacheMap);
        }
    }

    /**
     * Name of a load that waits behind a save. A finished, cancelled or failed save starts its
     * loader, and startLoader clears it once a load of that name begins.
     */
    private String queuedFilename = "";
    /**
     * Reads the flag that markNotFound stores in the private AudioCacheService preferences under
     * the key notfound_ followed by the filename. It returns false for an empty name or when no
     * flag was stored. The filename must be non-null, because it is checked only for length.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Stores the flag with apply(), which writes asynchronously; null and empty names are ignored.
     * It is called when a merge-and-delete load completes or reports FILE_NOT_FOUND, so isNotFound
     * reads true for that name afterwards.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /** Callback function that will be invoked when a disk file deletion operation has been completed. */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public final void onDeleteResult(String fromUri, String filePath, boolean deleted) {
                    // A successful deletion by the map becomes a DELETED broadcast with URI and
                    // path. A failed one becomes an ERROR broadcast whose message is the localized
                    // unable-to-delete text formatted with the path.
                    if (deleted) {
                        broadcastDeleted(fromUri, filePath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            };

    /** Cache map of the current file. */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /** Sets the current file filename and uses its cache map, loading it from disk if it hasn't been seen yet. */
    final void setCurrentFile(String filename, boolean mergeExistingMap) {
        // Looks the filename up in the static cacheMaps first, so a map already registered in this
        // process is reused instead of being loaded again.
        AudioCacheMap newMap = getCacheMap(filename);
        // For an unknown name, a fresh map is registered at once, so a second call before the load
        // finishes finds it and does not start another load. The loader's LOADED result later
        // re-enters setCurrentFile with merging on.
        if (null == newMap) {
            // we've never seen the filename before; replace the current map with a new one.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusBroadcaster;
            putCacheMap(filename, cacheMap);

            // also kick off load operation for the cache info on disk.
            startLoader(filename);
        } else {
            // A map taken from cacheMaps may have had its callbacks cleared by onDestroy, so both
            // callbacks are attached again before it becomes current.
            newMap.deleteCallback = deleteCallback;
            newMap.statusCallback = statusBroadcaster;
            // With mergeExistingMap, changes in the outgoing map are folded into the found map,
            // and the identity check stops a map from merging into itself. Without it, the
            // outgoing map's unsaved changes are not carried over.
            if (mergeExistingMap) {
                // Merge any info that may have changed in the current map back into the cache. Don't start clean!
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }

        // Set after cacheMap, so both refer to the new file when the method returns.
        currentFilename = filename;
    }

    /**
     * Installed as the statusCallback of each map this service makes current. Every change stamps
     * lastActivityTime, which is what makes isDirty true. The change is then sent as a
     * STATUS_CHANGE broadcast carrying the state's enum name and the item key.
     */
    private CacheStatusListener.StatusCallback statusBroadcaster = new StatusCallback() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemState status) {
            lastActivityTime = System.currentTimeMillis();
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.STATUS_CHANGE");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.STATUS", status.name());
            resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILE", filename);
            localBroadcaster.sendBroadcast(resultIntent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Creates the shared ConcurrentHashMap on the first put. A null map removes the entry instead
     * of storing it, since ConcurrentHashMap rejects null values. Null or empty filenames are
     * ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been put, or for a name that was
     * never registered. setCurrentFile treats null as a file it has not seen.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Applies only to the current map; a URI that lives in another file's map is not reached
     * through this method.
     */
    public final void setDownloadProgress(String fromUri, int progress) {
        if (null != cacheMap) {
            cacheMap.setDownloadProgress(fromUri, progress);
        }
    }

    /** Starts the FileDownloader service for the given URI.
     * Returns true if the download was queued or the file is already cached; false otherwise. */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already queued or downloading returns true before any other check, so even
        // an overwrite request is not queued again while it is pending.
        if (isPending(fromUri)) { return true; }

        if (null != cacheMap) {
            if (null != fromUri && fromUri.length() > 0) {
                // Without overwrite, a URI the map lists whose file is still on disk needs no
                // download: it is set READY and ALREADY_IN_CACHE is broadcast with its path. If
                // the map lists it but the file is gone, control falls through and the file is
                // downloaded again.
                if (!overwrite && cacheMap.exists(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, READY);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI", fromUri);
                        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH", filePath);
                        localBroadcaster.sendBroadcast(resultIntent);

                        return true;
                    }
                }

                // Offline, nothing is queued and the method returns false. It also returns false
                // for a null map or an empty URI.
                if (NetworkChecker.isOnline()) {
                    Notification notification;
                    notification = getNotificationBuilder().setContentText("").build();
                    // Counted only for a download that is queued. The completion handlers
                    // decrement it, and the foreground notification is removed only when it
                    // reaches zero.
                    activeDownloads++;
                    // Every queued download calls startForeground with the same id, so repeated
                    // calls replace one notification. Its text is reset to empty here, and
                    // PROGRESS broadcasts fill it in later.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(fromUri, QUEUED);
                    // Creates the cache directory before the downloader writes into it; mkdirs
                    // simply returns false when the directory already exists.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The temp path is recorded on the item before the downloader starts.
                    String tempPath = cacheMap.getTempPath(fromUri);
                    cacheMap.setTempPath(fromUri, tempPath);

                    Intent downloadIntent = new Intent(this,FileDownloader.class);
                    downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY", autoplay);
                    // The current filename travels with the request and returns on the
                    // downloader's broadcasts. There FileDownloaderReceiver compares it with
                    // currentFilename to decide whose map the file belongs to.
                    downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.OVERWRITE", overwrite);

                    // this list is used to prevent downloading of error pages (HTML).
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    startService(downloadIntent);
                    // Adding the URI here makes later calls for it return true at the top, until a
                    // DOWNLOADED, CANCELLED or ERROR handler removes it.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    /** Deletes the downloaded file for the given URI in the background. */
    public final boolean deleteDownload(final String fromUri) {
        // Returns true whenever the map lists the URI, whether or not a file was found. It returns
        // false for a null map, an empty URI, a URI the map does not list, or when offline; the
        // online check runs before the map is consulted.
        if ((null != cacheMap) && (null != fromUri) && (fromUri.length() > 0)) {
            if (!NetworkChecker.isOnline()) { return false; }

            if (cacheMap.exists(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);

                if (null != filePath && filePath.length() > 0) {
                    File file = new File(filePath);
                    // An existing file is deleted by a FileDeleteTask, and the listener below
                    // applies the result when the task reports back.
                    if (file.exists()) {

                        // delete the file in the background; on success the item is reset and a DELETED
                        // broadcast is sent.

                        FileDeleteTask deleter =
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        // cacheMap is read when the listener fires, not when it
                                        // was created, so the reset applies to whatever map is
                                        // current at that moment.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });

                        deleter.execute(filePath);
                        return true;
                    } else {
                        // No file on disk: the item is reset at once and true is returned, with no
                        // DELETED broadcast.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheItemState status) {
        if (null != cacheMap) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * With no current map, for example after onDestroy, this returns CacheItem.empty() rather than
     * null.
     */
    public final CacheItem getItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * isTracked asks the map's contains and isCached asks its exists. downloadFile relies on
     * exists to decide whether a download can be skipped.
     */
    public final boolean isTracked(String fromUri) {
        return (cacheMap != null) && cacheMap.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return (cacheMap != null) && cacheMap.exists(fromUri);
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getFilePath(String fromUri) {
        String filePath = "";
        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(fromUri);
        }
        return filePath;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Gives NetworkChecker its static context before any method here calls
        // NetworkChecker.isOnline.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id audio_cache must match the id
        // passed to the builder in getNotificationBuilder. Low importance, no lights, vibration or
        // badge, and a secret lock-screen setting keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel
                    = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // If the cache map is null then create a new one, replacing EMPTY_MAP.

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
        {
            // Replaces a null map or the EMPTY_MAP placeholder, so the status callback below is
            // installed on a map owned by this service.
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusBroadcaster;

        // Each filter lists every action its receiver's onReceive tests for, so handling a new
        // action means adding it to the matching filter here as well.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFilename on registration means no save counts as in flight, so
                // the first startSaver call goes through.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load counts as in flight, so the first startLoader call is not
                // skipped.
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save starts, so that save's SAVED reply does
        // not reach this instance and lastSaveTime is not updated by it.
        if (null != downloaderReceiver) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrentIfChanged below, so startSaver does not skip the final
            // save because an earlier save of the same file was still marked in flight.
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save current cache map if there are changes before destroying it.
        saveCurrentIfChanged();

        // The map can stay reachable through the static cacheMaps, so its callbacks are detached
        // before the field is dropped. Otherwise later changes would still call into this
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true requests a call to onRebind() when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START_NOT_STICKY at the end means the system
        // does not restart the service with a null intent after killing it.
        final String action = intent.getAction();

        if (action.equals("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.action.START")) {

            // nothing to do; starting the service is enough.

        } else if (action.equals("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // startSaver receives an empty name and nothing is saved.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only while isDirty is true. When the extra
            // is false or missing, the save runs regardless.
            boolean ifChanged = intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || isDirty()) {
                saveCache(filename);
            }

        } else if (action.equals("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // startLoader ignores this request if a load of the same filename is already in
            // flight.
            startLoader(filename);

        } else if (action.equals("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.action.SET_ITEM")) {

            // nothing to do.

        } else if (action.equals("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY_INTENT");
            // Takes the same path as a direct call, but the boolean result is discarded, so an
            // offline request simply does nothing.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI");
            deleteDownload(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message. Loader and saver failures use
     * it, and so do downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILE", "");
        localBroadcaster.sendBroadcast(resultIntent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.ERROR_MESSAGE", msg);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILE", file);
        localBroadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename; startSaver
     * also registers the map in cacheMaps under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. loadingFilename is set
     * before startService, so the loader's result broadcasts can be matched to this request.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                // A load started directly also satisfies a queued request for the same name. The
                // queue entry is cleared so the name is not loaded again when the pending save
                // finishes.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Only one save per name can be in flight; another request for the name held in savingFilename
     * is dropped until the saver reports SAVED, CANCELLED or ERROR. A save for a different name is
     * not blocked and takes over savingFilename, so the earlier save's result then no longer
     * matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Before starting the saver service, make the map available to it by filename.
                    putCacheMap(filename, cacheMap);

                    intent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME", filename);
                    savingFilename = filename;
                    // On API 26 and later, ContextCompat.startForegroundService requires the
                    // started service to call startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * These helpers re-send worker results under AudioCache actions, so listeners register only
     * for this service's action names.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(resultIntent);
    }

    /**
     * CANCELLED carries the filename of the cancelled load or save in FILENAME, not a URI.
     */
    final void broadcastCancelled(String filename) {
        Intent result = new Intent();
        result.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(result);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(resultIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Dirty means a status change or an applied load happened after the last confirmed save. Both
     * times start at zero, so a new service is clean until its first change.
     */
    private boolean isDirty() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Built once and reused. PROGRESS updates change only its text and bar, and downloadFile
     * resets the text to empty. setOnlyAlertOnce keeps frequent progress re-posts from alerting
     * again, and the channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the ArraySet lazily. Because it is a set, a URI added both by downloadFile and by a
     * later DOWNLOADING broadcast appears only once.
     */
    private void addPendingDownload(String fromUri) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe: returns false for a null URI or when no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Queues a download without overwrite or autoplay. It returns true if the file is already
     * cached, already pending or newly queued.
     */
    public final boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Handles the five FileDownloader actions registered in onCreate. Each handler needs a
     * non-empty FROM_URI and acts only when the event is tagged with the current file or the
     * current map contains the URI. It then updates the item and, for DOWNLOADED, CANCELLED and
     * ERROR, also the pending set and activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // whether the event belongs to a download requested for the current audio file
            String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUDIO_CACHE_FILENAME");
            boolean isFromCurrentFilename = ((filename != null) && filename.equals(currentFilename));

            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // cacheMap is dereferenced here without a null check, so this receiver depends
                    // on being unregistered in onDestroy before cacheMap is set to null.
                    if (isFromCurrentFilename || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH");

                        cacheMap.setStatus(fromUri,DOWNLOADING);

                        // DOWNLOADING also marks the URI pending, so a download this instance did
                        // not queue still makes downloadFile return early for it while it runs.
                        addPendingDownload(fromUri);

                        // broadcast copy of downloading message so other components can observe this status change
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI", fromUri);
                        resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(resultIntent);
                    }
                }
            }

            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentFilename || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH");

                        // The item's downloaded flag and DOWNLOADED status are set before the
                        // autoplay intent is sent.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri,DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    autoplayIntent.send(); // kick off the autoplayer
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore exception
                                }
                            }
                        }

                        // update pending downloads set
                        boolean currentFilenameRequestedFile = isFromCurrentFilename || isPending(fromUri);
                        // Whether to decrement is decided before the URI is removed, because
                        // isPending is false afterwards. For example, a URI that was queued for
                        // another file is still pending, so its completion decrements; a URI that
                        // was never queued and is tagged with a foreign filename does not.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // At zero, the counter is clamped, the map is saved if dirty, and
                        // stopForeground(true) removes the notification. With a count of 2, two
                        // completions are needed before this runs.
                        if (currentFilenameRequestedFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the file was downloaded for a filename other than the current one, then kick
                    // off an asynchronous cache update operation for that filename.
                    if (!isFromCurrentFilename) {
                        // Runs for each DOWNLOADED event tagged with another filename, even when
                        // the current map also holds the URI and was updated above. The updater
                        // receives all the original extras plus that filename, the URI as KEY and
                        // the path as PATH, and is started as a foreground service. Its reply is
                        // handled by AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updaterIntent = new Intent(
                                        "com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra(
                                        "com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentFilename || cacheMap.contains(fromUri)) {
                        // Byte counts arrive as longs, default to 0 when absent, and are narrowed
                        // to int for setProgress.
                        long progress = intent.getLongExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.TO_PATH");
                        String displayName = "";
                        if (filePath != null) {
                            // The display name is the part after the last '/', or after the last
                            // backslash if there is no '/'. For example, /x/y/a.mp3 shows a.mp3,
                            // and a path with neither separator is shown whole.
                            int lastSlash = filePath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filePath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                displayName = filePath.substring(++lastSlash);
                            } else {
                                displayName = filePath;
                            }
                        }

                        Notification notification;
                        notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posted under the id used by startForeground, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentFilename || cacheMap.contains(fromUri)) {
                        // CANCELLED and ERROR repeat the pending-set and counter bookkeeping of
                        // DOWNLOADED, so each of the three end states releases its download's
                        // share of the foreground state.
                        cacheMap.setStatus(fromUri,CANCELLED);

                        // update pending downloads set
                        boolean currentFilenameRequestedFile = isFromCurrentFilename || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (currentFilenameRequestedFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentFilename || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri,ERROR);
                        String msg = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is re-sent as ERROR carrying only
                        // ERROR_MESSAGE, with no FILE extra; otherwise the generic broadcastError
                        // is used.
                        if (null != msg && msg.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.ERROR_MESSAGE", msg);
                            localBroadcaster.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }

                        // update pending downloads set
                        boolean currentFilenameRequestedFile = isFromCurrentFilename || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (currentFilenameRequestedFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives outcomes of the updater runs started by the DOWNLOADED handler for downloads tagged
     * with another filename. It reads the URI from KEY and the path from PATH, the extras this
     * service set on the updater intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send(); // kick off the autoplayer
                            } catch (PendingIntent.CanceledException e) {
                                // ignore exception
                            }
                        }
                    }

                    // Only a URI that is still pending decrements activeDownloads here. If the
                    // DOWNLOADED handler already removed it because the current map also held it,
                    // this SAVED only re-broadcasts DOWNLOADED, so the counter is not decremented
                    // twice.
                    if (isPending(fromUri)) {

                        // update pending downloads set

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates release a pending URI's count without sending any
                // broadcast of their own.
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // update pending downloads set
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // update pending downloads set
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader outcomes; in each branch, ordinary loads and merge-and-delete
     * loads are handled separately.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load brings in another cache file's map, combines it with
                    // the current one, then deletes that file and flags its name as not found.
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean merged = false;

                        // Skipped when the name is the current file or no map is registered under
                        // it. In both cases merged stays false and nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap oldMap = getCacheMap(filename);
                            if (oldMap != null) {
                                if (null != oldMap) {
                                    oldMap.deleteCallback = deleteCallback;
                                    oldMap.statusCallback = statusBroadcaster;
                                    // The loaded map becomes current, with the outgoing current
                                    // map's data merged into it. It is re-registered under
                                    // currentFilename, so later lookups of the current name find
                                    // the combined map.
                                    if (oldMap != cacheMap) {
                                        if (cacheMap != null) {
                                            oldMap.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = oldMap;
                                    putCacheMap(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file there is deleted in the
                                // background, and the result is ignored.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleter =
                                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public final void onResult(boolean result) {
                                                    // nothing to do once the old cache file has been deleted.
                                                }
                                            });

                                    deleter.execute(filePath);
                                }

                                // Flagging the name as not found and dropping its cacheMaps entry
                                // leaves the combined map reachable only under currentFilename,
                                // and isNotFound returns true for the old name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0) {
                                    if (null != cacheMaps) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                merged = true;
                            }
                        }

                        // Stamping lastActivityTime makes isDirty true, so the next
                        // saveCurrentIfChanged or ONLY_IF_CHANGED save writes the combined map.
                        if (merged) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // An ordinary load is applied only when it is for the current file.
                        // setCurrentFile looks the name up in cacheMaps again; if the entry there
                        // is a different map from cacheMap, it merges cacheMap's changes into that
                        // map and makes it current.
                        if (filename.equals(currentFilename)) { setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The new stamp marks the loaded map dirty, so the next conditional
                            // save writes it back.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
                // Cancelled, not-found and error results are acted on only for the load in flight;
                // a result for any other filename is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only flagged as not found, with
                // no error broadcast. The ERROR branch below ignores such loads entirely.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver outcomes; every branch first checks the reported filename against
     * savingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
                // SAVED stamps lastSaveTime, which clears isDirty until the next status change,
                // and is re-broadcast as AudioCache SAVED.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent result = new Intent();
                    result.setAction("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(result);

                    // Clearing savingFilename lets the next save of any name go through, and a
                    // load queued behind this save is started now.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
                // Cancelled and failed saves also release savingFilename and start any queued
                // load, but lastSaveTime stays unchanged. The map therefore stays dirty, and a
                // later conditional save tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cysator.surat.yasin.dan.ayat.kursi.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.surat.yasin.dan.ayat.kursi.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
