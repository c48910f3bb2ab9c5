/*
 * An immutable, parcelable description of one playlist track, built through a mutable Builder
 * whose defaults are an empty uri and the TRACK type. It sorts its uri into remote http(s), an
 * asset with no scheme, or neither. It compares items two ways: equals matches every field
 * exactly, while isSame matches normalized uris without regard to case.
 */
package com.mivorio.dev902825.app1033807;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset name relative to the playlist's folder, or an
 * http(s) address for remote files and live streams.
 */
public final class AudioItem implements Parcelable {
    /**
     * The names are those of the Audio594060_track_types resource.
     */
    public enum TrackType {
        TRACK,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built once from the builder's defaults: uri "" and type TRACK, with all other fields null,
     * so it is neither an asset nor remote.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    private AudioItem(String uri, String title, String description, String artist, String album,
                      String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        // A null type, which the builder allows, becomes TRACK, so type is never null and
        // writeToParcel can call name() on it.
        this.type = type != null ? type : TrackType.TRACK;
    }

    public static final class Builder {
        /**
         * Starts as "" rather than null, so a built item's uri is non-null unless it is set to
         * null.
         */
        public String uri = "";
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public TrackType type = TrackType.TRACK;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, type);
        }
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasRemoteUri() {
        String u = uri != null ? uri.trim().toLowerCase() : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * An item with a uri and no scheme is an asset of the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /**
     * Only http(s) items can be downloaded; assets and other schemes can't.
     */
    public boolean isDownloadable() {
        return hasRemoteUri();
    }

    /**
     * Trims the uri and drops a trailing slash, so two spellings of one address compare equal
     * (ignoring case).
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether the two items name the same track: their uris match once normalized, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The same reference, including two nulls, always matches.
        if (a == b) {
            return true;
        }
        // An item with a null uri matches nothing but itself.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Stricter than isSame: the title, the type and the uri's exact spelling must all match.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses only uri, compared exactly as equals does, so equal items hash alike; items that
        // are only isSame-equal, e.g. differing in case, may hash differently.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of the fields here must match the order of the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written as the enum name, which createFromParcel turns back into the enum with valueOf.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the fields are read in the order
            // writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
