package clar.hindimusic.luna;

import android.media.MediaMetadataRetriever;

/** The tags of one audio file or stream; a missing tag is an empty string. */
class AudioInfo {
    private final String title;
    private final String album;
    private final String artist;
    private final String date;

    AudioInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The year tag (ID3 TYER, Vorbis YEAR); files that only carry a Vorbis DATE give that.
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A year tag that is missing or only whitespace trims to empty, and the date tag is used
        // instead.
        date = year.length() > 0 ? year : tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the retriever lacks comes back null and becomes an empty string; getters never
        // return null.
        return value != null ? value.trim() : "";
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getDate() {
        return date;
    }
}
