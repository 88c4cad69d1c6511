package clar.hindimusic.luna;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A list of tracks with a current track, a shuffle mode and a repeat mode.
 * <p/>
 * Built by a {@link PlaylistExpander} from the track resource arrays, and saved to / loaded from a
 * JSON file in the app's files by a {@link PlaylistStore}.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: a user's request, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    // The random numbers of every shuffle; reset() starts a new sequence.
    private static Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    public String baseUrl;
    public String imageUrl;
    public String trackType;
    /**
     * PlaylistExpander does not set this; saving and loading carry it through.
     */
    public String folder;
    public List<AudioItem> tracks = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    /**
     * Saved to and loaded from the file along with the playlist.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * -1 means no current track. setCurrentIndex does not check the range; currentItem gives null
     * for any index out of range.
     */
    private int currentIndex = -1;
    // Play order of the track indexes in SHUFFLE mode; made by shuffle().
    private List<Integer> shuffledOrder;

    /**
     * Starts a new sequence of random numbers for the following shuffles.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * @return true when any track of the resource arrays is not a packaged asset: such a
     * playlist can change, so it is expanded, saved and loaded through the playlist manager.
     */
    public static boolean needsRefresh(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // The loop runs over files, so types needs at least as many entries. Note the argument
        // order: types come before files, unlike withResources.
        for (int i = 0; i < files.length; ++i) {
            // A single non-asset track is enough.
            if (AudioItem.Source.fromTrackType(types[i]) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem itemAt(int index) {
        return tracks.get(index);
    }

    /** @return the index of the current track, -1 for none */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** @return the current track, null for none */
    public AudioItem currentItem() {
        return isValidIndex(currentIndex) ? tracks.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** @return the index of the same track (see {@link AudioItem#isSameAs}), -1 if none */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first track with this uri, -1 if none */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); ++i) {
            // TextUtils.equals lets a null uri match a track whose uri is null.
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the key of the track at the index in the audio cache: its uri
     */
    public String uriAt(int index) {
        return tracks.get(index).uri;
    }

    public boolean isCurrentTrack(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /**
     * Makes a new random play order for SHUFFLE mode, starting with the current track.
     */
    public void shuffle() {
        List<Integer> order = listOrder();
        Collections.shuffle(order, random);
        // The current track is put first so that advance moves on to the other tracks. With no
        // current track the whole order is random.
        if (isValidIndex(currentIndex)) {
            // The Integer object makes this remove(Object), which removes the value rather than
            // the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A new order is made only when there is none or the track count has changed. A list
            // with the same count but different tracks keeps the old order.
            if (shuffledOrder == null || shuffledOrder.size() != tracks.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        return listOrder();
    }

    // The track indexes in list order.
    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); ++i) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. With ONE_TRACK a completed track is played
     * again (a MANUAL advance still moves on); with ALL_TRACKS the last track is followed by the
     * first.
     *
     * @return the index of the new current track, or -1 when there is no next track (the end
     * of the list with repeat OFF or ONE_TRACK, or an empty list); the current track is then
     * left as it was.
     */
    public int advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return -1;
        }
        // Only a completed track repeats. With no valid current track, the play order is followed
        // instead.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and next is 0, the first track of the order. For
        // example, with order [2, 0, 1] and current 0: position 1, next 2, so track 1.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        // The current index changes only here, after every -1 return has been passed.
        currentIndex = order.get(next);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order; with ALL_TRACKS the first track is preceded
     * by the last.
     *
     * @return the index of the new current track, or -1 when there is no previous track (the
     * current track is then left as it was).
     */
    public int previous() {
        if (tracks.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        int previous = position - 1;
        // With no current track, or one not in the order, the first track of the order is taken.
        if (position == -1) {
            previous = 0;
        }
        else if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            previous = order.size() - 1;
        }
        currentIndex = order.get(previous);
        return currentIndex;
    }

    /** @return true when the other playlist is the same playlist (same id), maybe another copy */
    public boolean matches(Playlist other) {
        // Two playlists that both have a null id match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** @return true when the other playlist is this very instance */
    public boolean sameAs(Playlist other) {
        return this == other;
    }

    /** @return true when the other object is this very instance */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a {@link Playlist} from the track arrays (files, titles, descriptions, types). The
     * expansion can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        /**
         * The states go LOADING, EXPANDING, EXPANDED. cancel can set CANCELLED at any time, and
         * setTracks does not leave CANCELLED once it sees it.
         */
        private enum State {
            LOADING, EXPANDING, EXPANDED, CANCELLED
        }

        /** The id of the playlist. */
        public String key;
        /** The name of the playlist: the class that owns it. */
        public String owner;
        public String title;
        public String subtitle;
        public String description;
        public String artwork;
        public String baseUrl;
        public String imageUrl;
        public String trackType;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        // LOADING until the tracks are handed in.
        private volatile State state = State.LOADING;

        /** An expander for a playlist owned by the context. */
        public PlaylistExpander(Context context) {
            // The runtime class name, so a subclass gives its own name.
            owner = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            key = id;
            owner = name;
        }

        /**
         * Takes the tracks from the four parallel string array resources.
         */
        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return setTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Makes one track of each entry of the parallel arrays; types are "asset", "stream" or
         * "live". Stops early when cancelled.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.EXPANDING;
            // titles, descriptions and types each need at least files.length entries, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; ++i) {
                // Checked for every track so a cancel stops early. Tracks already added are kept
                // and build still returns them.
                if (state == State.CANCELLED) {
                    return this;
                }
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Source.fromTrackType(types[i])));
            }
            // A cancel during the last track stays CANCELLED rather than becoming EXPANDED.
            if (state != State.CANCELLED) {
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * @return a new playlist with the tracks so far (none before setTracks); the first track
         * is the current one.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = owner;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.baseUrl = baseUrl;
            playlist.imageUrl = imageUrl;
            playlist.trackType = trackType;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Each build gets its own list, but the AudioItem objects are shared with the
            // expander.
            playlist.tracks.addAll(tracks);
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** @return true until the tracks are handed in */
        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files, with the time it
     * was saved. A file that is being written is not read: the loading store waits instead.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState {
            READY, READING, WAITING, WRITING, DONE, CANCELLED
        }

        // Names of the files that some store is writing now.
        private static final Set<String> filesBeingWritten = new HashSet<>();

        /**
         * Public so it can be set to CANCELLED from outside; finish does not overwrite CANCELLED.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.READY;
        /** When the loaded or saved playlist was saved. */
        public long savedTimeMillis;

        private Playlist playlist;
        private JSONObject json;

        /** A store to load with. */
        public PlaylistStore() {
        }

        /** A store to save the playlist with. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time. Nothing is read when the store is cancelled, or
         * while another store writes the file (the state is then WAITING).
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // The check and the move to READING happen together, under the same lock that save
            // uses to mark the file.
            synchronized (filesBeingWritten) {
                if (state == PlaylistStoreState.CANCELLED) {
                    return;
                }
                if (filesBeingWritten.contains(filename)) {
                    state = PlaylistStoreState.WAITING;
                    // Nothing is read and finish is not called, so the state stays WAITING and the
                    // caller can load again later.
                    return;
                }
                state = PlaylistStoreState.READING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The file is one JSON object holding savedTimeMillis and playlist.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException e) {
                // Malformed JSON is reported as an IOException, the same as a failed read.
                throw new IOException(e);
            } finally {
                // Runs on failure too, so the state leaves READING; a cancelled store stays
                // CANCELLED.
                finish();
            }
        }

        /**
         * @return the playlist of the loaded file
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Call only after load has read the file: json is set only there.
                JSONObject object = json.getJSONObject("playlist");
                Playlist playlist = new Playlist();
                // An absent key reads as null. JSONObject.put drops a key whose value is null, so
                // a null field saved by save also comes back as null.
                playlist.id = object.optString("id", null);
                playlist.name = object.optString("name", null);
                playlist.title = object.optString("title", null);
                playlist.subtitle = object.optString("subtitle", null);
                playlist.description = object.optString("description", null);
                playlist.artwork = object.optString("artwork", null);
                playlist.baseUrl = object.optString("baseUrl", null);
                playlist.imageUrl = object.optString("imageUrl", null);
                playlist.trackType = object.optString("trackType", null);
                playlist.folder = object.optString("folder", null);
                // These names must be enum constant names. An unknown name throws
                // IllegalArgumentException, which is turned into an IOException below.
                playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                // expandMode is optional, because save writes it only when it is set.
                if (object.has("expandMode")) {
                    playlist.expandMode = ExpandMode.valueOf(object.getString("expandMode"));
                }
                playlist.playerState = AudioService.PlayerState.valueOf(object.getString("playerState"));
                JSONArray tracks = object.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    playlist.tracks.add(item);
                }
                // Read back exactly as saved, without any check against the track count.
                playlist.currentIndex = object.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist and the time now to the file, replacing it.
         */
        public void save(Context context, String filename) throws IOException {
            synchronized (filesBeingWritten) {
                // The file is marked before writing, so a load of it waits instead of reading part
                // of a file.
                filesBeingWritten.add(filename);
                state = PlaylistStoreState.WRITING;
            }
            try {
                // The same time goes into the file and into savedTimeMillis.
                long now = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("title", playlist.title);
                object.put("subtitle", playlist.subtitle);
                object.put("description", playlist.description);
                object.put("artwork", playlist.artwork);
                object.put("baseUrl", playlist.baseUrl);
                object.put("imageUrl", playlist.imageUrl);
                object.put("trackType", playlist.trackType);
                object.put("folder", playlist.folder);
                // Enums are stored by name, so renaming a constant makes older files fail in
                // readPlaylist.
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                if (playlist.expandMode != null) {
                    object.put("expandMode", playlist.expandMode.name());
                }
                object.put("playerState", playlist.playerState.name());
                object.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                object.put("tracks", tracks);
                JSONObject file = new JSONObject();
                file.put("savedTimeMillis", now);
                file.put("playlist", object);
                // MODE_PRIVATE replaces any earlier contents of the file.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Set only after the write succeeded.
                savedTimeMillis = now;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // The mark is removed even on failure, so later loads are not left WAITING.
                synchronized (filesBeingWritten) {
                    filesBeingWritten.remove(filename);
                }
                finish();
            }
        }

        private void finish() {
            synchronized (filesBeingWritten) {
                // A cancel that arrived during load or save is kept.
                if (state != PlaylistStoreState.CANCELLED) {
                    state = PlaylistStoreState.DONE;
                }
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean isReading() {
            return state == PlaylistStoreState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistStoreState.WRITING;
        }

        /** @return true when load found the file being written and read nothing */
        public boolean isWaiting() {
            return state == PlaylistStoreState.WAITING;
        }
    }
}
