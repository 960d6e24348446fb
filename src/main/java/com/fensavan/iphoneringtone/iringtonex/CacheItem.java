package com.fensavan.iphoneringtone.iringtonex;

/**
 * One entry of an audio cache map: whether the uri's file is downloaded, where it is, and what is
 * happening to it now.
 */
public final class CacheItem {
    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

    /**
     * Starts false with path empty and status NONE, the state empty() returns.
     */
    public boolean cached;
    /** The name part of path. */
    public String fileName = "";
    /** The full path of the cached file; empty when none was made. */
    public String path = "";
    public Status status = Status.NONE;
    public int progress;

    /**
     * A new entry that is not cached and has no file; each call gives a fresh one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
