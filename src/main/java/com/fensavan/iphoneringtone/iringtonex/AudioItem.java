/*
 * Plain holder for a track's uri, descriptive strings and type, passed between components as a
 * Parcelable. Instances come from Builder or empty(), because the constructor is private. Two
 * kinds of equality exist: equals and hashCode compare every field, while same compares only the
 * trimmed uri without regard to case.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset tone, a file, a link or a live stream.
 */
public final class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri, title, description, artist, album, year;
    public Type type;

    private AudioItem() {
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for http and https uris, whatever their case.
     */
    public boolean isLink() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only links are downloaded to the cache.
     */
    public boolean isCacheable() {
        return isLink();
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static String normalizeUri(String uri) {
        // Null becomes "", so same() treats a null uri and a blank uri as equal.
        return uri == null ? "" : uri.trim();
    }

    /**
     * Both null, or the same uri ignoring case and surrounding blanks.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // Exactly one null argument gives false; two nulls give true.
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // All seven fields must match, type included, so two items that are the same() can still
        // differ here by title.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null type is written as a null string so it reads back as null.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields must be read in the order writeToParcel wrote them; any change to one side
            // needs the same change to the other.
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Each build() makes a new item from the builder's current fields, so one builder can produce
     * several items.
     */
    public static final class Builder {
        public String uri, title, description, artist, album, year;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }
}
