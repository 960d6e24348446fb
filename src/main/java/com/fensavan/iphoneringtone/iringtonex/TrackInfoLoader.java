package com.fensavan.iphoneringtone.iringtonex;

/**
 * Holds the listener type for track-info lookups.
 */
final class TrackInfoLoader {

    /**
     * No instances; the class only holds the Listener type.
     */
    private TrackInfoLoader() {
    }

    interface Listener {
        void onTrackInfoLoaded(TrackMetadata track);

        void onTrackInfoError(String file, int error);
    }
}
