/*
 * Models a list of AudioItems with a current position, and two ways to obtain one. Builder fills
 * items from parallel arrays and can be cancelled from another thread through its volatile state;
 * build copies its fields into a new Playlist. Storage writes a Playlist as one UTF-8 JSON object
 * and load parses it back, publishing the result only when not cancelled; the Playlist(Storage,
 * Context) constructor then copies it out. The index is -1 when no item is current, and the
 * accessors recheck it against the current size.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a current index, a shuffle mode and a repeat mode.
 */
public class Playlist {

    public enum Type { MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Advance { MANUAL }

    private static final int VERSION = 1;

    /**
     * Each construction path derives folder from path through folderOf rather than storing it
     * separately.
     */
    public String id, title, author, show, summary, email, folder, path;
    public Type type;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public Builder.State state;
    public long createdAt;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public int serviceState;

    /**
     * A value of -1 means no current item. A stored index can fall out of range if items shrinks,
     * so the getters recheck it.
     */
    private int currentIndex = -1;

    /**
     * Used by Builder.build and Storage.load.
     */
    private Playlist() {
    }

    /**
     * The playlist a finished {@link Storage#load} read.
     */
    public Playlist(Storage loaded, Context context) {
        // Takes its fields from the playlist that a completed load published.
        copyFrom(loaded.playlist);
    }

    private void copyFrom(Playlist p) {
        id = p.id;
        title = p.title;
        author = p.author;
        show = p.show;
        summary = p.summary;
        email = p.email;
        path = p.path;
        // folder is recomputed from path rather than copied.
        folder = folderOf(path);
        type = p.type;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        state = p.state;
        createdAt = p.createdAt;
        // This is a new list holding the same AudioItem objects, so adding or removing items here
        // leaves the loaded playlist's list unchanged.
        items = new ArrayList<AudioItem>(p.items);
    }

    /**
     * "Audio432476/playlist_x" gives "Audio432476"; a path without a folder gives "".
     */
    private static String folderOf(String path) {
        if (path == null) {
            // No path gives a null folder, unlike the empty folder of a path with no slash.
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * This app's list is built from its resources by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        // Always true, whatever the context.
        return true;
    }

    /**
     * The storage format version.
     */
    public static int version() {
        return VERSION;
    }

    /**
     * The same list: same id and same path.
     */
    public boolean matches(Playlist other) {
        // Objects.equals treats two null ids, or two null paths, as equal.
        return other != null && Objects.equals(id, other.id) && Objects.equals(path, other.path);
    }

    public int size() {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of the item: its uri.
     */
    public String getEntry(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * An invalid index leaves no current item.
     */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 is stored, but 3 or -5 store -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        // The index is rechecked because items may have changed since it was set.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even for an empty list.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the previous item; before the first, ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        // From index 2 it moves to 1. From 0, or with no current item, ALL_TRACKS jumps to
        // size()-1, while OFF and ONE_TRACK leave the index and return false.
        int index = getCurrentIndex();
        if (index > 0) {
            currentIndex = index - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next item; after the last, ALL_TRACKS wraps to the first.
     */
    public boolean next(Advance advance) {
        // With no current item, -1 + 1 = 0 selects the first item of a non-empty list. At the last
        // of 3 items, ALL_TRACKS goes to 0, while OFF and ONE_TRACK keep the index and return
        // false. An empty list always gives false.
        int index = getCurrentIndex();
        if (index + 1 < size()) {
            currentIndex = index + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Collects a playlist's fields; build() makes the playlist.
     */
    public static class Builder {

        public enum State { PENDING, RUNNING, STARTED, CANCELLED, FINISHED }

        public String path, show, summary, email, title, ownerClassName;
        /**
         * volatile, so a cancel set from another thread is seen by the addTracks loop between
         * items.
         */
        public volatile State state = State.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public Type type = Type.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Set only by the two-argument constructor.
         */
        private String id, author;

        /**
         * The id is left unset: build() uses the path.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String author) {
            this.id = id;
            this.author = author;
            // The id doubles as the path, so build derives folder from it.
            this.path = id;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Builds the items from four arrays of equal length (unequal ones give no items); a track
         * type is an {@link AudioItem.Type} name. Stops, unfinished, when cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before the call keeps its items and state.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // Cleared first, so null or unequal arrays leave items null, and build then gives an
            // empty list.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    // A cancel mid-loop returns with the items built so far, state CANCELLED and
                    // the timestamp unchanged.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for null, which aborts with state left RUNNING.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = State.FINISHED;
            return this;
        }

        /**
         * A cancelled builder stays cancelled; otherwise it is FINISHED.
         */
        public Playlist build() {
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            // A timestamp of 0 means addTracks never finished, so build stamps the time itself.
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis();
            }
            Playlist p = new Playlist();
            // Builder(Context) leaves id null, so the path becomes the id.
            p.id = id != null ? id : path;
            p.author = author;
            p.title = title;
            p.show = show;
            p.summary = summary;
            p.email = email;
            p.path = path;
            p.folder = folderOf(path);
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.state = state;
            p.createdAt = timestamp;
            // When items is null, the playlist keeps the empty list from its field initialiser.
            if (items != null) {
                p.items = new ArrayList<AudioItem>(items);
            }
            return p;
        }
    }

    /**
     * Reads and writes a playlist as UTF-8 JSON with the storage version and its timestamp (the
     * time the list was built).
     */
    public static class Storage {

        public enum State { LOADING, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * volatile: a cancel set from another thread is checked before load publishes its result.
         */
        public volatile State state;
        public long timestamp;

        /**
         * Set by the one-argument constructor or by a load that finished without being cancelled.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
            // The stored timestamp is the list's build time.
            this.timestamp = playlist.createdAt;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, a malformed one leaves
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory, and try-with-resources
            // closes the stream even when a read fails.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Any read failure, including a missing file, sets FAILED and rethrows the
                // exception.
                state = State.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A version other than VERSION is rejected without reading further. A missing
                // version key throws JSONException, which also ends in FAILED.
                if (json.getInt("version") != VERSION) {
                    state = State.FAILED;
                    return;
                }
                Playlist p = new Playlist();
                // optString with a null fallback gives null for an absent key, which is how null
                // fields come back after write, since org.json's put drops a key whose value is
                // null.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.show = json.optString("show", null);
                p.summary = json.optString("summary", null);
                p.email = json.optString("email", null);
                p.path = json.optString("path", null);
                p.folder = folderOf(p.path);
                p.type = enumOf(Type.class, json, "type");
                p.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
                p.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
                p.state = enumOf(Builder.State.class, json, "state");
                // createdAt, items and timestamp are required: getLong and getJSONArray throw
                // JSONException when they are missing.
                p.createdAt = json.getLong("createdAt");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.uri = o.optString("uri", null);
                    b.title = o.optString("title", null);
                    b.description = o.optString("description", null);
                    b.artist = o.optString("artist", null);
                    b.album = o.optString("album", null);
                    b.year = o.optString("year", null);
                    b.type = enumOf(AudioItem.Type.class, o, "type");
                    p.items.add(b.build());
                }
                long stamp = json.getLong("timestamp");
                // If the load was cancelled while parsing, the parsed list is discarded and state
                // stays CANCELLED.
                if (!isCancelled()) {
                    playlist = p;
                    timestamp = stamp;
                    state = State.SAVED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String key) {
            String name = json.optString(key, null);
            // An absent key gives null; an unknown name throws IllegalArgumentException.
            return name != null ? Enum.valueOf(type, name) : null;
        }

        public void write(DataOutputStream out) throws IOException {
            // This needs a playlist; a Storage made with no arguments has one only after a
            // successful load.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("version", VERSION);
                // load copies timestamp back into Storage.timestamp, and createdAt into the
                // Playlist.
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("author", p.author);
                json.put("show", p.show);
                json.put("summary", p.summary);
                json.put("email", p.email);
                json.put("path", p.path);
                json.put("type", p.type != null ? p.type.name() : null);
                json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
                json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
                json.put("state", p.state != null ? p.state.name() : null);
                json.put("createdAt", p.createdAt);
                JSONArray array = new JSONArray();
                // p.size() is 0 when items is null, so the array is then written empty.
                for (int i = 0; i < p.size(); ++i) {
                    AudioItem item = p.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type != null ? item.type.name() : null);
                    array.put(o);
                }
                json.put("items", array);
                // The whole object is written as raw UTF-8 bytes, with no length prefix or
                // terminator.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException.
                throw new IOException(e);
            }
        }
    }
}
