/*
 * Immutable set of track tags read from a MediaMetadataRetriever. from() reads each key and passes
 * the values to a Builder. build() copies the builder's values into a new Metadata, so changing
 * the builder afterwards does not affect it. Any field may be null, because the retriever returns
 * null for keys the source lacks.
 */
package com.mivorio.dev902825.app1033807;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track.
 */
public final class Metadata {
    /**
     * Shared instance whose fields are all null.
     */
    private static final Metadata EMPTY = new Builder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    /**
     * Kept as the retriever's text, which for METADATA_KEY_DURATION is a number of milliseconds.
     */
    final String duration;
    final String genre;

    private Metadata(Builder b) {
        title = b.title;
        artist = b.artist;
        album = b.album;
        year = b.year;
        duration = b.duration;
        genre = b.genre;
    }

    public static Metadata empty() {
        return EMPTY;
    }

    /**
     * The tags of the retriever's source; artist falls back to album artist.
     */
    static Metadata from(MediaMetadataRetriever mmr) {
        // Read first, so the album-artist key is queried only when the artist key is missing.
        String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        return new Builder()
                .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(artist != null ? artist : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    /**
     * Each setter returns the builder so calls can be chained; values that are never set stay
     * null.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Can be called again to make another Metadata with the same values.
         */
        public Metadata build() {
            return new Metadata(this);
        }
    }
}
