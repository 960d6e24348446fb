package com.fensavan.iphoneringtone.iringtonex;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to the callback, unless cancelled.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final AudioService.MetadataCallback callback;

    MetadataTask(AudioService.MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // The first argument is always null here; a cancelled task delivers nothing.
        if (!isCancelled() && callback != null) {
            callback.metadataAvailable(null, result);
        }
    }
}
