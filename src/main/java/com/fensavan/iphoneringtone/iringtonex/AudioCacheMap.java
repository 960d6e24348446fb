package com.fensavan.iphoneringtone.iringtonex;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by uri. Read from the main thread and the services' worker
 * threads, so the entries sit in a concurrent map and changes are made under the map's lock.
 * <p>
 * File format (context file, DataOutputStream): int version (1), int count, then per entry
 * UTF uri, boolean cached, UTF path, UTF status name.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleteResult(String filename, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int VERSION = 1;

    public DeleteCallback deleteCallback;
    public CacheStatusObserver.StatusListener statusListener;
    /**
     * The concurrent map lets unsynchronized readers such as find run alongside the synchronized
     * writers.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes the other map's entries this one lacks, and its cached entries over uncached ones.
     */
    public synchronized void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem mine = items.get(entry.getKey());
            // An existing entry is replaced only when it is uncached and the other's is cached;
            // otherwise this map's entry wins. The other map's item object is stored, not a copy,
            // so later changes through either map show in both.
            if (mine == null || (!mine.cached && entry.getValue().cached)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public boolean hasEntry(String uri) {
        return find(uri) != null;
    }

    public boolean isCached(String uri) {
        final CacheItem item = find(uri);
        return item != null && item.cached;
    }

    /** The entry itself, or a new empty one when there is none. */
    public CacheItem getItem(String uri) {
        final CacheItem item = find(uri);
        // The empty item is new on each call and is not put into the map, so changes to it are not
        // stored.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        final CacheItem item = find(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** The full path of the uri's file, "" if none. */
    public String getPath(String uri) {
        final CacheItem item = find(uri);
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        // Setters add the entry for an unknown uri; a null uri is ignored.
        final CacheItem item = obtain(uri);
        if (item != null) {
            item.path = path != null ? path : "";
            // fileName is derived from path and must be kept in step with it here and in load.
            item.fileName = new File(item.path).getName();
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        final CacheItem item = obtain(uri);
        if (item != null) {
            item.cached = cached;
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        final CacheItem item = obtain(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Creates the entry if missing; statusListener hears of it only when the status changes.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        if (status == null) {
            return;
        }
        // The status is compared and set under the lock. The listener is called after the lock is
        // released, so it does not hold up other writers.
        synchronized (this) {
            final CacheItem item = obtain(uri);
            if (item == null || item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener is read once, so a concurrent reassignment cannot null it between the check
        // and the call.
        final CacheStatusObserver.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * A path under getDirectory() named by the uri's MD5 hash, keeping the uri's extension.
     */
    public String createPath(String uri) {
        final String name = uri != null ? uri : "";
        final StringBuilder hash = new StringBuilder();
        try {
            // The 16 digest bytes become 32 lowercase hex characters; Locale.US keeps the digits
            // ASCII.
            for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8))) {
                hash.append(String.format(Locale.US, "%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // The fallback name comes from String.hashCode and is used only when MD5 is not
            // available.
            hash.append(Integer.toHexString(name.hashCode()));
        }
        // the path part of the uri, without scheme, host, query and fragment:
        final String path = name.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", "").replaceFirst("[?#].*$", "");
        final String last = path.substring(path.lastIndexOf('/') + 1);
        final int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).toLowerCase(Locale.US) : "";
        // The extension must be a dot plus 1 to 5 lowercase letters or digits after lowercasing.
        // ".backup1" has 7 characters after the dot and is dropped.
        if (!extension.matches("\\.[a-z0-9]{1,5}")) {
            extension = "";
        }
        return new File(getDirectory(), hash + extension).getPath();
    }

    /** The app's external files folder for audio. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fensavan.iphoneringtone.iringtonex/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /** Writes the map into the context file filename. */
    void save(Context context, String filename) throws IOException {
        // The entries are snapshotted so the count written matches the entries written, even if
        // the map changes meanwhile.
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
                // 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.status.name());
            }
        } finally {
            // close flushes the buffer, so the file is complete only after this call.
            out.close();
        }
    }

    /**
     * Reads the context file filename into a new map; throws FileNotFoundException when it is
     * missing. A download that was running when the file was saved is read back as QUEUED.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Any other version fails the whole load; no partial map is returned.
            if (in.readInt() != VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            // A count of zero or less gives an empty map. A truncated file ends in EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                final String uri = in.readUTF();
                final CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                item.path = in.readUTF();
                item.fileName = new File(item.path).getName();
                try {
                    // Unknown status names are read as NONE instead of failing the load.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.Status.NONE;
                }
                if (item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.QUEUED;
                }
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem obtain(String uri) {
        if (uri == null) {
            return null;
        }
        // Only called under the map's lock, which keeps the get and the put together.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
