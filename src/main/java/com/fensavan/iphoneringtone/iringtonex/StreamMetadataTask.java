/*
 * Fetches a stream server's status page in the background and turns it into TrackMetadata.
 * doInBackground builds the page address from the first uri's host and port, then reads the body
 * as UTF-8. parse strips the tags and splits the text into six numbers and a title. A non-200
 * reply, any exception or malformed text yields the shared empty instance.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the stream server's status page 7.html at the stream's host and port.
 */
class StreamMetadataTask extends MetadataTask<String> {

    StreamMetadataTask(AudioService.MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;

        try {
            Uri uri = Uri.parse(uris[0]);
            int port = uri.getPort();
            // A stream on port 8000 gives host:8000/7.html. Without a port, the default HTTP port
            // is used. The stream's own scheme and path are dropped.
            URL url = new URL("http://" + uri.getHost() + (port != -1 ? ":" + port : "") + "/7.html");

            connection = (HttpURLConnection) url.openConnection();
            // Five-second limits on connecting and on each read keep a dead server from stalling
            // the task.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            // Cancelling stops the read early, and whatever text arrived so far is still parsed.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, count);
            }

            in.close();

            return parse(out.toString("UTF-8"));
        } catch (Exception e) {
            // A missing uri, a uri without a host, a timeout or an I/O error all end here.
            return TrackMetadata.empty();
        } finally {
            // Runs on every path, including the early return for a non-200 reply.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page's text without tags is "current,status,peak,max,unique,bitrate,song title"; the
     * title may itself hold commas. Fewer fields or non-numbers give the empty metadata.
     */
    static TrackMetadata parse(String html) {
        if (html == null) {
            return TrackMetadata.empty();
        }

        // The tags are removed before splitting. The limit of 7 keeps later commas in the title:
        // "3,1,10,50,7,128,Song, Live" gives the title "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return TrackMetadata.empty();
        }

        try {
            TrackMetadata metadata = new TrackMetadata();

            // Each number is trimmed first. A field such as "abc" throws, and the empty metadata
            // is returned.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();

            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
