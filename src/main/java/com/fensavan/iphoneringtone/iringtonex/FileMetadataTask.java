/*
 * Reads the title tag of an audio file path on a background thread and leaves delivery of the
 * result to MetadataTask.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.media.MediaMetadataRetriever;

/**
 * Reads a file tone's title.
 */
class FileMetadataTask extends MetadataTask<String> {

    FileMetadataTask(AudioService.MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the first path is used.
            retriever.setDataSource(paths[0]);

            TrackMetadata metadata = new TrackMetadata();

            // extractMetadata gives null when the file has no title tag.
            metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            return metadata;
        } catch (Exception e) {
            // Any failure, such as an unreadable file, yields empty metadata instead of an
            // exception.
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
