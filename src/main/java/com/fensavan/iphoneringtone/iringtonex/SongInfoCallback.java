package com.fensavan.iphoneringtone.iringtonex;

/**
 * Receives a song lookup's result (null when none).
 */
interface SongInfoCallback {
    void onSongInfo(SongInfo song);
}
