package com.fensavan.iphoneringtone.iringtonex;

/**
 * Implemented by what relays the status changes of cache entries.
 */
public interface CacheStatusObserver {
    interface StatusListener {
        /**
         * @param filename the uri of the entry whose status changed
         * @param status   its new status
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
