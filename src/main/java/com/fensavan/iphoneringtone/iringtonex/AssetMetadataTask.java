/*
 * Reads the title tag of one asset tone off the caller's thread and hands back a TrackMetadata,
 * falling back to TrackMetadata.empty() when reading fails.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset tone's title.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(AudioService.MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            AssetFileDescriptor fd = fds[0];

            // The descriptor may point into a packed asset, so the start offset and length bound
            // the read to that tone's bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

            TrackMetadata metadata = new TrackMetadata();

            metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            return metadata;
        } catch (Exception e) {
            return TrackMetadata.empty();
        } finally {
            // Releases the retriever and closes fds[0] on success and on failure, so the caller
            // must not use the descriptor after passing it in.
            try {
                retriever.release();
                fds[0].close();
            } catch (Exception ignored) {
            }
        }
    }
}
