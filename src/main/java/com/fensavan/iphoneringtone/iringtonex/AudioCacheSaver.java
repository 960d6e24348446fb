package com.fensavan.iphoneringtone.iringtonex;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) into the context file
 * of that name and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.fensavan.iphoneringtone.iringtonex.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with ContextCompat.startForegroundService
        startInForeground(this, 4201);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A filename with no registered map reports ERROR. This service never reads the file.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // save replaces the file's whole content, since it is opened in MODE_PRIVATE
                // without append.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // ERROR
            }
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * From API 26 a service started with startForegroundService must call startForeground. The
     * channel "audio_cache" is made by AudioCacheService, which starts these services. The
     * notification goes when the service stops.
     */
    static void startInForeground(Service service, int id) {
        // Below API 26 the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build());
        }
    }
}
