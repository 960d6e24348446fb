/*
 * Runs on the IntentService worker thread as a foreground service, updating one entry after a
 * download finishes. It prefers the map registered with AudioCacheService so the in-memory copy
 * changes too, otherwise it reads the file or starts from an empty map, and it always writes the
 * result back before broadcasting.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED at PATH in the cache file AUDIO_CACHE_FILENAME
 * (its registered map, else the file itself), saves that file and broadcasts SAVED or ERROR with
 * the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.fensavan.iphoneringtone.iringtonex.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Runs for every start request, before the intent is queued, so the startForegroundService
     * deadline is met even while earlier intents are still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with ContextCompat.startForegroundService
        AudioCacheSaver.startInForeground(this, 4202);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents end silently, without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        // Requests with a missing or empty filename or key skip the update and broadcast ERROR.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // setPath creates the entry when it is missing; a null PATH extra is stored as "".
                map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // ERROR
            }
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the starting intent is copied, so receivers get back the filename, KEY
        // and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
