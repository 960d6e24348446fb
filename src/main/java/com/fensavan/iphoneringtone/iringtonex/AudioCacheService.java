/*
 * Keeps one in-memory audio cache map current for a chosen cache file. It saves, loads and
 * downloads by starting AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater
 * with intents, then handles their local broadcasts in four inner receivers that update the map
 * and re-broadcast AudioCache events. savingFilename and loadingFilename hold off a second save or
 * load of the same name, and pendingDownloads holds off a second download of the same uri.
 * activeDownloads keeps the service in the foreground with a progress notification until it drops
 * to zero; the map is then saved if it changed and the notification removed. onCreate must run
 * first, since it creates broadcastManager and registers the receivers that every result comes
 * back through.
 */
package com.fensavan.iphoneringtone.iringtonex;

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

/**
 * Service that owns the current audio cache map, keeps saves, loads and downloads apart by
 * filename or uri, and relays their results as local broadcasts.
 */
public class AudioCacheService
        extends Service
        implements CacheStatusObserver {
    /**
     * Name of the cache file whose map is held in cacheMap; empty means none. It is the fallback
     * name for SAVE_CACHE and LOAD_CACHE and the name saveIfChanged writes to. It also travels
     * with each download as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell whether a
     * result belongs to the current map.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Stamped by the status listener on every change and after each load or merge;
     * hasPendingChanges compares it with lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Start time, not finish time, of the last save that reported SAVED for the name then in
     * savingFilename.
     */
    private long lastSaveMillis;
    /**
     * Taken just before a save service is started and copied into lastSaveMillis only when that
     * same save reports SAVED.
     */
    private long savingStartMillis;
    /**
     * Raised in startDownload and lowered on each end event that is current or pending. It is
     * clamped so it never goes below zero, and reaching zero ends foreground mode after a save if
     * changed.
     */
    private int activeDownloads;
    /**
     * Uris that are queued or downloading; created on first add and set back to null once emptied,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the save now in flight, empty when none. A second save of the same name is
     * dropped, and saver results naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load now in flight, empty when none. A load of the same name is dropped, and
     * CANCELLED, FILE_NOT_FOUND and ERROR results for other names are ignored.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save ends. The saver receiver starts and clears it after
     * SAVED, CANCELLED or ERROR, and startLoad clears it when it starts that same name.
     */
    private String queuedLoadFilename = "";
    /**
     * Built once and reused, so startDownload and each progress update change one notification
     * instead of making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Called with the result of deleting a cache entry
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String filename, String path, boolean deleted) {
            // Given to every map this service creates or adopts. A successful delete becomes a
            // DELETED broadcast with filename and path; a failed one becomes an ERROR broadcast
            // whose message names the path.
            if (deleted) {
                notifyDeleted(filename, path);
            } else {
                notifyErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The cache map
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteCallback);
    /**
     * All cache maps, referenced by filename
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stores callback for cache statuses
     */
    private CacheStatusObserver.StatusListener cacheStatusListener = new CacheStatusObserver.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // Each change makes hasPendingChanges true until a save that started later reports
            // SAVED. The change is then broadcast as STATUS_CHANGE with the status name and the
            // name the map passed.
            lastChangeMillis = System.currentTimeMillis();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.STATUS", status.name());
            broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcast);
            // Optional second receiver of status changes; while it is null only the broadcast is
            // sent.
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Stores callback object
     */
    private CacheStatusObserver.StatusListener externalListener;

    /**
     * broadcastManager is set first because every receiver registration and every notify method
     * uses it. Each receiver is registered only while its field is null, and onDestroy sets the
     * fields back to null after unregistering, so a recreated instance registers afresh.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder, so download notifications post to this
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            final String channelId = "audio_cache";
            // Low importance with no badge, lights or vibration and secret lockscreen visibility
            // keeps the download progress quiet and off the lockscreen.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The current map is replaced later by selectFile and by a merge-and-delete load, and set
        // to null in onDestroy. Here a usable map is ensured so the wrapper methods and
        // startDownload have one to act on.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
        }
        // Attaching the listener is what turns the map's status changes into lastChangeMillis
        // stamps and STATUS_CHANGE broadcasts.
        cacheMap.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            // One receiver handles all five FileDownloader results; saver, loader and updater get
            // filters of the same shape below, each with the default category.
            final IntentFilter downloadFilter = new IntentFilter("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saveFilter = new IntentFilter("com.fensavan.iphoneringtone.iringtonex.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.fensavan.iphoneringtone.iringtonex.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.fensavan.iphoneringtone.iringtonex.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Cleared on registration so the first startSave finds no save in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loadFilter = new IntentFilter("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter updateFilter = new IntentFilter("com.fensavan.iphoneringtone.iringtonex.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.fensavan.iphoneringtone.iringtonex.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.fensavan.iphoneringtone.iringtonex.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. A string extra missing from the intent reads as null and a
     * flag as false, and the empty-name fallbacks below cover the null case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond getting the service created and running.
        if (action.equals("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.START")) {
            // ignore
        } else if (action.equals("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
            // An empty filename extra falls back to the current file; if both are empty, saveFile
            // returns without doing anything.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only if a status changed after the start of the
            // last save that reported SAVED. Without it the request always reaches startSave,
            // which still drops a name already saving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
            // Same fallback as for saving; an empty name with no current file makes startLoad
            // return without starting anything.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed on to the downloader. The receivers send it
            // when the download, or the update of another cache file, completes with AUTOPLAY set.
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI");
            // The result is discarded; a file actually removed from disk is reported by a DELETED
            // broadcast.
            deleteDownload(uri);
        }
        // if killed, don't restart
        return START_NOT_STICKY;
    }

    /**
     * Writes the current map under currentFilename only when it has pending changes. An empty
     * currentFilename makes startSave return, so nothing is written.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The map is registered under filename before AudioCacheSaver starts, so it can be found with
     * getCacheMap by that name. Example: while "a" is saving, another save of "a" is dropped. A
     * save of "b" replaces savingFilename with "b", after which the SAVED result for "a" is
     * ignored and does not move lastSaveMillis.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            // do not queue
            return;
        }
        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        saveIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartMillis = System.currentTimeMillis();
        // ContextCompat.startForegroundService calls startForegroundService on API 26 and above
        // and startService below.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Unlike startSave it registers no map. The LOADED result is handled by
     * AudioCacheLoaderReceiver, which looks the map up by name.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            // do not queue
            return;
        }
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        // Clears the queued name once that same load has started, so the saver receiver will not
        // start it a second time.
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * Static, so the registry outlives any one service instance, and it is created on first
     * registration. A null map removes the name instead of storing it, since ConcurrentHashMap
     * rejects null values. An empty or null name is ignored.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name never registered.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * When no map is registered under filename, a fresh empty map with this service's listener is
     * made current and registered, and a load is started to fill it. Otherwise the registered map
     * takes over this service's callbacks. With doMerge, merge is called on it with the map that
     * was current, and it becomes the current map. Either way filename becomes currentFilename.
     */
    final void selectFile(final String filename, final boolean doMerge) {
        final AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            map.deleteCallback = cacheDeleteCallback;
            map.statusListener = cacheStatusListener;
            if (doMerge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Example: a change at 1000 after a save that started at 900 gives true. A save started at
     * 1200 that reports SAVED sets lastSaveMillis to 1200, so the result turns false. A change at
     * 1250 during that save makes it true again even after SAVED.
     */
    private boolean hasPendingChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * ArraySet ignores a uri that is already present, so the set never holds duplicates.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Queues uri with no overwrite and no autoplay; the result has the same meaning as for
     * startDownload.
     */
    public final boolean download(final String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Ongoing with alert-once keeps the notification up without sounding again on each progress
     * update. The channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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
     * Returns true when the uri is already downloading, already cached on disk, or queued now;
     * returns false when it is invalid or there is no connection. The service is put in the
     * foreground only for a download that it queues.
     */
    public final boolean startDownload(final String uri, final boolean overwrite,
                                       final boolean autoPlay, final PendingIntent autoPlayIntent) {
        // see if already downloading
        if (isPendingDownload(uri)) {
            return true;
        }
        // The text is reset before any check, so a filename left from an earlier download's
        // progress is not shown. The built notification is posted only if a download is queued
        // below.
        final NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();

        // Returns false with nothing changed when there is no map or the uri is empty.
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A cached entry whose file still exists is set READY and reported with ALREADY_IN_CACHE,
        // and is not counted as a download. If the file has gone from disk, the entry falls
        // through and is downloaded again.
        if (!overwrite && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (new File(path).exists()) {
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", uri);
                broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }
        // Without a connection nothing is queued and false is returned. Otherwise the directory is
        // created before createPath, so the downloader can write there. The new path is stored on
        // the entry and read back into TO_PATH.
        if (ConnectionChecker.isConnected()) {
            // mark as queued:
            cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
            // create directory:
            new File(cacheMap.getDirectory()).mkdirs();
            // create a path and store it:
            final String path = cacheMap.createPath(uri);
            cacheMap.setPath(uri, path);
            // start the download service:
            final Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH", cacheMap.getPath(uri));
            downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY", autoPlay);
            // Lets FileDownloaderReceiver compare the download's cache file with the current one
            // when results arrive, even if another file was selected meanwhile.
            downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            downloadIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.OVERWRITE", false);
            // The downloader gets an audio Accept header and a list that marks text/html as a
            // response type not to accept.
            final ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.fensavan.iphoneringtone.iringtonex.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // Counted before startForeground, and every end event for this uri lowers it again.
            // Example: two downloads raise it to 2. The first DOWNLOADED lowers it to 1 and the
            // service stays in the foreground. The second lowers it to 0, the map is saved if
            // changed, and stopForeground(true) removes the notification.
            activeDownloads++;
            // Each queued download calls startForeground again with the same id, so the one
            // notification is replaced rather than a second one added.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // register pending download:
            addPendingDownload(uri);
            // The uri has just been added as pending, so a repeat call for it returns true at the
            // top without counting it twice.
            return true;
        }
        return false;
    }

    /**
     * Needs a connection even though it only deletes a local file. Returns true when the uri was
     * cached, even if no file existed.
     */
    public final boolean deleteDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0
                || !ConnectionChecker.isConnected()) {
            return false;
        }
        // Returns true for any cached uri, even one whose stored path is empty, in which case
        // nothing is changed.
        if (cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // A successful delete resets the entry to READY and broadcasts DELETED.
                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                        // The callback goes through the wrapper methods, so it acts on whichever
                        // map is current when the delete finishes. It skips the flag and status
                        // writes if onDestroy has cleared cacheMap; the broadcast is still sent.
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                setFlag(uri, false);
                                setStatus(uri, CacheItem.Status.READY);
                                notifyDeleted(uri, path);
                            } else {
                                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // No file on disk: the entry is reset without a DELETED broadcast.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Leaves the named cache file, which is then no longer the current one.
     */
    final void closeCache(String filename) {
        // Only the name is cleared and cacheMap stays loaded. With an empty name, saveIfChanged no
        // longer writes it.
        if (filename != null && filename.equals(currentFilename)) {
            currentFilename = "";
        }
    }

    /**
     * Resolves fileName inside the current map's directory; cacheMap must be non-null.
     */
    final String getCacheFilePath(String fileName) {
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Cancels the entry's download, if one is running or queued, and marks the entry stopped.
     */
    final void stopEntry(String uri, int progress) {
        // Entries not in the current map are ignored. The cancel is sent to FileDownloader, and
        // pendingDownloads and activeDownloads are left for its CANCELLED broadcast to update.
        // Progress and STOPPED are set at once, which fires the status listener.
        if (uri == null || !hasEntry(uri)) {
            return;
        }
        if (isPendingDownload(uri)) {
            final Intent cancelIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.FileDownloader.action.CANCEL",
                    null, this, FileDownloader.class);
            cancelIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
        setProgress(uri, progress);
        setStatus(uri, CacheItem.Status.STOPPED);
    }

    /**
     * These wrappers act on the current map. While cacheMap is null they return an empty item,
     * false or an empty path, or do nothing.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final void setFlag(String key, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, isCached);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, then saveIfChanged runs while cacheMap is still set. That
     * save registers the map under currentFilename, so the map stays reachable through the static
     * registry after cacheMap is cleared. Its result is not handled here, since the saver receiver
     * is gone. Callbacks are detached so the map no longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // sent when main activity removed from recents/task manager
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // sent when device is low on memory
        super.onLowMemory();
    }

    /**
     * Sent for every completed download that either the downloader receiver or the updater
     * receiver relays.
     */
    final void notifyDownloaded(String uri, String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", uri);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void notifyLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void notifyCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void notifyDeleted(String uri, String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", uri);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE and no message; notifyErrorMessage below carries both.
     */
    final void notifyError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void notifyErrorMessage(String uri, String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Utility method to store in shared preferences that a cache file was not found
     *
     * @param context  for shared preferences
     * @param filename to mark
     */
    private static void markNotFound(final Context context, final String filename) {
        // Stores true under "notfound_" plus filename in the private "AudioCacheService"
        // preferences; apply writes to disk in the background.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the key written by markNotFound; false when it was never set.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        boolean isNotFound = false;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            isNotFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return isNotFound;
    }

    /**
     * Handles results from AudioCacheUpdater, which is started for downloads that finished for a
     * cache file other than the current one. SAVED sends the autoplay intent if requested and
     * always broadcasts DOWNLOADED. CANCELLED and ERROR matter only for uris still pending here
     * and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.PATH");
                final boolean autoPlay = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY", false);
                if (autoPlay) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // send throws CanceledException when the PendingIntent has been
                            // cancelled; playback is then skipped.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // nothing to do.
                        }
                    }
                }
                // A pending uri is removed and the counter lowered. At zero the map is saved if
                // changed and foreground mode ends; a download started meanwhile keeps the count
                // above zero.
                if (isPendingDownload(key)) {
                    // remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    notifyDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // do not stop service if a new download has started (activeDownloads >0)
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    notifyDownloaded(key, path);
                }
            } else if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // only handle pending downloads:
                if (!isPendingDownload(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    // do not stop service if a new download has started (activeDownloads >0)
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // only handle pending downloads:
                if (!isPendingDownload(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    // do not stop service if a new download has started (activeDownloads >0)
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Relays FileDownloader events. isCurrent means the download was started while the same cache
     * file was current, so it belongs to this map even if it has no entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // An event for another cache file is still handled here when the current map has
                // an entry for the uri.
                if (!isCurrent && !cacheMap.hasEntry(uri)) {
                    // ignore since not current and not in this cache
                    return;
                }
                // update cache file:
                final String path = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH");
                cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                // register pending download:
                addPendingDownload(uri);
                // The uri is made pending here too, which covers downloads started elsewhere.
                // activeDownloads is not raised for them, and the clamp at zero keeps the later
                // decrement from going negative.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", uri);
                broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // A current or known uri is flagged cached and set DOWNLOADED, and the autoplay
                // intent is sent if requested.
                if (isCurrent || cacheMap.hasEntry(uri)) {
                    // update cache file:
                    final String path = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH");
                    cacheMap.setFlag(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    final boolean autoPlay = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do.
                            }
                        }
                    }
                    // Read before the uri is removed from the pending set; otherwise the counter
                    // would never be lowered for it.
                    boolean postBroadcast = isCurrent || isPendingDownload(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Sent for any current or known uri, whether or not it was pending.
                    notifyDownloaded(uri, path);
                    if (postBroadcast) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // do not stop service if a new download has started (activeDownloads >0)
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download started under another cache file is handed to the updater to record
                // there, even when the current map also had an entry and was updated above. The
                // updater's outcome comes back through AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // let the updater record the download in the other cache file
                    final String path = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH");
                    if (cacheFilename == null || cacheFilename.isEmpty()) {
                        return;
                    }
                    if (uri == null || uri.isEmpty()) {
                        return;
                    }
                    if (path == null || path.isEmpty()) {
                        return;
                    }
                    final Intent updateIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);
                    if (intent != null) {
                        // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied. The cache filename, key and path are then set under the
                        // updater's extra names.
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updateIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.KEY", uri);
                    updateIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.PATH", path);
                    ContextCompat.startForegroundService(
                            AudioCacheService.this, updateIntent);
                }
            }
            if ("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // only handle downloads that are current or in this cache:
                if (!isCurrent && !cacheMap.hasEntry(uri)) {
                    return;
                }
                final long currentBytes = intent.getLongExtra("com.fensavan.iphoneringtone.iringtonex.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.fensavan.iphoneringtone.iringtonex.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.TO_PATH");
                // Takes the last path segment for the notification text. Example: "/music/a.m4a"
                // gives "a.m4a". "C:\tones\b.mp3" has no '/', so the backslash gives "b.mp3". A
                // path with neither separator is used whole.
                String filename = "";
                if (path != null) {
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        filename = path.substring(pos + 1);
                    } else {
                        filename = path;
                    }
                }
                // update status in notification
                final NotificationCompat.Builder builder = getNotificationBuilder();
                // Posted with the same id as startForeground, so the foreground notification
                // itself shows the filename and progress; both byte counts are cast to int for
                // setProgress.
                builder.setContentText(filename)
                        .setProgress((int) totalBytes, (int) currentBytes, false);
                Notification notification = builder.build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !cacheMap.hasEntry(uri)) {
                    return;
                }
                // Every current or known uri is set CANCELLED, but only a current or pending one
                // is removed from the set and lowers the counter.
                cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                if (isCurrent || isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // do not stop service if a new download has started (activeDownloads >0)
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.fensavan.iphoneringtone.iringtonex.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !cacheMap.hasEntry(uri)) {
                    return;
                }
                // A message from the downloader is passed on with the uri; without one a generic
                // ERROR with an empty FILE is sent.
                cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                final String message = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    notifyErrorMessage(uri, message);
                } else {
                    notifyError();
                }
                if (isCurrent || isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // do not stop service if a new download has started (activeDownloads >0)
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each result counts only for the save named in savingFilename. It clears that name, so the
     * next save of the file can start, then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Marks the time the save began, so changes made during the save are still
                // pending.
                lastSaveMillis = savingStartMillis;
                final Intent broadcast = new Intent();
                broadcast.setAction("com.fensavan.iphoneringtone.iringtonex.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                savingFilename = "";
                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // A cancelled or failed save leaves lastSaveMillis unchanged, so the changes stay
                // pending for the next saveIfChanged.
                notifyCancelled(filename);
                savingFilename = "";
                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                notifyError();
                savingFilename = "";
                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * LOADED either merges another file's map into the current one or finishes a normal load.
     * CANCELLED, FILE_NOT_FOUND and ERROR mostly end the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // With MERGE_AND_DELETE, merge is called on the map registered under the other
                // filename with the current map. That map becomes current and is registered under
                // currentFilename. The other file is deleted, marked not found and dropped from
                // the registry. A name equal to currentFilename, or one with no registered map,
                // stops this without any change.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (filename == null
                            || filename.length() <= 0
                            || filename.equals(currentFilename)) {
                        return;
                    }
                    final AudioCacheMap map = getCacheMap(filename);
                    if (map == null) {
                        return;
                    }
                    map.deleteCallback = cacheDeleteCallback;
                    map.statusListener = cacheStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    registerCacheMap(currentFilename, cacheMap);
                    // delete the cache file
                    final File file = getFileStreamPath(filename);
                    // getFileStreamPath resolves the name in the app's private files directory.
                    // FileDeleteCallback ignores the delete result, so a failed delete is not
                    // broadcast.
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteCallback(AudioCacheService.this, path))
                                .execute(path);
                    }
                    // remember that the file is gone:
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    // Stamping a change makes hasPendingChanges true, so the merged map is written
                    // under the current name at the next saveIfChanged.
                    lastChangeMillis = System.currentTimeMillis();
                    notifyLoaded(filename);
                } else {
                    // Loads that finish after the user picked another file are ignored, but the
                    // load is over.
                    if (!filename.equals(currentFilename)) {
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                        return;
                    }
                    // selectFile with merge adopts the map registered under this name, merging in
                    // the one current before. If none is registered it makes an empty map and
                    // calls startLoad. Since loadingFilename still holds this name at that point,
                    // that load is dropped.
                    selectFile(filename, true);
                    if (filename.equals(queuedLoadFilename)) {
                        queuedLoadFilename = "";
                    }
                    // Stamped so the loaded map counts as changed and is written back at the next
                    // saveIfChanged.
                    lastChangeMillis = System.currentTimeMillis();
                    notifyLoaded(filename);
                    loadingFilename = "";
                }
            }
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                notifyCancelled(filename);
                loadingFilename = "";
            }
            // For a merge, a missing file is only recorded as not found. For a normal load, it
            // ends the load with a generic ERROR if it is the one in flight.
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (filename == null || filename.length() <= 0) {
                        return;
                    }
                    // remember that the file is gone:
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    notifyError();
                    loadingFilename = "";
                }
            }
            if ("com.fensavan.iphoneringtone.iringtonex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.fensavan.iphoneringtone.iringtonex.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped without a broadcast and leave
                // loadingFilename as it was.
                if (mergeAndDelete) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                notifyError();
                loadingFilename = "";
            }
        }
    }
}
