/*
 * Handles one intent at a time on the IntentService worker thread, so loads queue in the order
 * they were started. AudioCacheMap.load does the reading, AudioCacheService keeps the result, and
 * listeners learn the outcome only from the local broadcast.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the context file FILENAME into a new map, registers it with AudioCacheService under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.fensavan.iphoneringtone.iringtonex.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so a null or empty filename and any IOException other than a missing
        // file still broadcast ERROR, for example an unknown file version.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // ERROR
            }
        }
        // The action ends in the result word, for example the prefix followed by
        // "AudioCacheLoader.broadcast.LOADED".
        final Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed back, defaulting to false; this service neither merges nor
        // deletes anything.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
