package clar.hindimusic.luna;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: where it plays from and what is known about it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the track types of the playlist resources, in
     * upper case.
     */
    public enum Source {
        /** A file packaged in the app's assets. */
        ASSET,
        /** An audio file on a web server; it can be downloaded. */
        STREAM,
        /** A live (Shoutcast) stream; it has no end and cannot be downloaded. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * @param trackType a track type of the resources: "asset", "stream" or "live"
         */
        public static Source fromTrackType(String trackType) {
            // Locale.US keeps the upper-casing the same on every device locale. A type with other
            // letters throws IllegalArgumentException, and a null type throws
            // NullPointerException.
            return valueOf(trackType.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The read order has to match writeToParcel() field for field.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        // The source travels as its enum name, so writing needs a non-null source.
        source = Source.valueOf(in.readString());
    }

    /**
     * @return an item that plays nothing and is the same as no track of any playlist
     */
    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    /** @return true for a network source (an audio file on a server or a live stream) */
    public boolean isStream() {
        // LIVE counts as a stream, but only STREAM is downloadable.
        return source == Source.STREAM || source == Source.LIVE;
    }

    /** @return true for a file packaged in the app's assets */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** @return true when the audio cache can download the track */
    public boolean isDownloadable() {
        return source == Source.STREAM;
    }

    /**
     * @return true when the other item is the same track: same source and uri
     */
    public boolean isSameAs(AudioItem other) {
        // Title, artist and other tags are not compared, so an edited item is still the same
        // track.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri);
    }

    /**
     * @return true when both items are given and are the same track
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Null on either side gives false.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
