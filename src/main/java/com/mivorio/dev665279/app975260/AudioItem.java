/*
 * Describes one playlist track by uri, title, description, type and optional artist, album and
 * year, and tells how it can be played: from assets, by download or as a stream. Comparisons rest
 * on type, uri and title only, so items that differ only in description or metadata count as the
 * same track. The Parcelable methods write and read the fields in one fixed order that both sides
 * must keep.
 */
package com.mivorio.dev665279.app975260;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It is Parcelable, so screens keep it in their saved state and hand it
 * to SetRingtoneService in an intent.
 */
public class AudioItem implements Parcelable {
    /** The names of the _track_types arrays. */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a server, which can be downloaded to the cache. */
        FILE,
        /** A live stream on a server. */
        STREAM,
        /** A .pls or .m3u playlist file on a server; building the playlist replaces it by its streams. */
        PLAYLIST;

        /**
         * Only STREAM counts; a PLAYLIST type is not live by itself.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    /** The URL of a remote item, or the file name of an asset inside the playlist's folder. */
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no track of any playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null matches only null; a non-null a delegates to isSameAs, which treats a null b as
        // different.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A file on a server, which the cache can download. */
    public boolean isDownloadable() {
        // Both conditions are needed, so an ASSET with a web uri or a STREAM is never downloaded.
        return type == Type.FILE && isRemote();
    }

    /** The uri is a web address that can be shared. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same uri, type and title. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items of one type with null uris and null
        // titles match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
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
        // The type is written by name and must be non-null here.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote, uri, title, description, then type, since
            // Java evaluates constructor arguments left to right.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
