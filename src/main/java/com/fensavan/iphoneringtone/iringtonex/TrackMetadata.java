package com.fensavan.iphoneringtone.iringtonex;

/**
 * Metadata of a track: a stream server's status line (listeners, status, bitrate, song title), or
 * the song title read from a tone.
 */
public class TrackMetadata {
    /**
     * Shared and mutable: setting a field on it changes every empty result handed out.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int streamStatus;

    public int currentListeners;

    public int uniqueListeners;

    public int peakListeners;

    public int maxListeners;

    public int bitrate;

    public String songTitle;

    /** The one shared instance meaning "no metadata"; callers compare with ==. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // Never null, so callers can show it without a check.
        return songTitle != null ? songTitle : "";
    }
}
