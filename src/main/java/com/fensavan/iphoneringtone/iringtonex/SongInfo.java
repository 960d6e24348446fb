package com.fensavan.iphoneringtone.iringtonex;

/**
 * A song lookup's result.
 */
class SongInfo {
    /**
     * Each field is null until the lookup sets it.
     */
    String artist;

    String album;

    String year;
}
