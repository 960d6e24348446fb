package com.fensavan.iphoneringtone.iringtonex;

import android.content.Context;

final class PodcastPreferences {
    /** This app streams and plays its tones itself: the only player type. */
    static PlayerType getPlayerType(Context context) {
        // The context goes unused; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
