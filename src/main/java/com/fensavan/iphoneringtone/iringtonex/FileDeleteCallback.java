package com.fensavan.iphoneringtone.iringtonex;

/**
 * Delete callback for cache files removed after a merge.
 */
final class FileDeleteCallback
        implements FileDeleteTask.ResultCallback {
    final AudioCacheService service;
    final String path;

    /**
     * A callback that ignores the delete result
     *
     * @param service owning service, currently unused
     * @param path    currently unused
     */
    FileDeleteCallback(final AudioCacheService service, final String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(final boolean deleted) {
    }
}
