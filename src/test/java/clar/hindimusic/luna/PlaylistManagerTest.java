/*
 * Starts the playlist manager services through an AppHost with the LOAD, EXPAND and SAVE intents
 * the activity sends. It records the last segment of every local broadcast action for both
 * managers' prefixes. start() clears the record, starts the service and settles the host, so each
 * returned list holds only that job's broadcasts, in order. Each manager class holds its current
 * playlist statically. Tests set it before EXPAND or SAVE and null it before LOAD, so a loaded
 * playlist must come from the saved file.
 */
package clar.hindimusic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist managers' jobs, through their own intents as the activity sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of the first manager; "action." and "broadcast." names are appended to it.
     */
    private static final String A = "clar.hindimusic.luna.Audio528079.PlaylistManager.";
    private static final String B = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.";
    /**
     * Extra prefix shared by both managers.
     */
    private static final String EXTRA = "clar.hindimusic.luna.PlaylistManager.extra.";
    private static final String FILE = "Audio528079_playlist.json";

    private final AppHost host = new AppHost();
    private final List<String> received = new ArrayList<>();
    /**
     * Last STATUS extra seen; start() does not reset it, so tests read it right after the job that
     * set it.
     */
    private String status;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {A, B}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything through the last dot, so
                // "...broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                received.add(intent.getAction().replaceAll(".*\\.", ""));
                if (intent.hasExtra(EXTRA + "STATUS")) {
                    status = intent.getStringExtra(EXTRA + "STATUS");
                }
            }
        }, filter);
    }

    private List<String> start(Intent intent) {
        received.clear();
        host.app.startService(intent);
        host.settle();
        return received;
    }

    /**
     * Max age is in milliseconds; 86400000 is one day.
     */
    private Intent load(long maxAge) {
        return new Intent(A + "action.LOAD", null, host.app, Audio528079_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * SAVE_AFTER_EXPANDING makes a single EXPAND broadcast both PLAYLIST_EXPANDED and
     * PLAYLIST_SAVED.
     */
    private Intent expand(String action, Class<?> manager, String file) {
        return new Intent(action, null, host.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528079_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528079_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528079_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528079_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Tracks match on identity through isSameAs, plus title and description, position by position.
     */
    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); ++i) {
            assertTrue(actual.itemAt(i).isSameAs(expected.itemAt(i)));
            assertEquals(expected.itemAt(i).title, actual.itemAt(i).title);
            assertEquals(expected.itemAt(i).description, actual.itemAt(i).description);
        }
    }

    @Test
    public void firstStartFindsNoFileThenExpandsSavesAndLoadsTheSavedPlaylist() {
        // With no file yet, LOAD broadcasts PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), start(load(86400000L)));
        assertEquals("NOT_FOUND", status);

        // the activity's expandPlaylist: an empty playlist is current before EXPAND
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The key becomes the expanded playlist's id, checked right after EXPAND.
        expander.key = Audio528079.PLAYLIST_ID;
        Audio528079_PlaylistManager.setCurrentPlaylist(expander.build());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                start(expand(A + "action.EXPAND", Audio528079_PlaylistManager.class, FILE)));
        Playlist expanded = Audio528079_PlaylistManager.getCurrentPlaylist();
        assertEquals(Audio528079.PLAYLIST_ID, expanded.id);
        // Four tracks: the third can be downloaded and the fourth has a live source.
        assertEquals(4, expanded.size());
        assertTrue(expanded.itemAt(2).isDownloadable());
        assertTrue(expanded.itemAt(3).source.isLive());

        // Clearing the current playlist means the second LOAD can only succeed by reading the
        // saved file.
        Audio528079_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), start(load(86400000L)));
        assertEquals(PlaylistStatus.FRESH, Audio528079_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio528079_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertSameTracks(expanded, loaded);
    }

    @Test
    public void otherPlayersManagerExpandsSavesAndLoads() {
        Class<?> manager = Audioplayer_1628367083_475b2bd3a7_PlaylistManager.class;
        // The player exists before EXPAND, so the manager has a running player to hand the result
        // to.
        AudioService player = host.service(AudioService.class);
        Audioplayer_1628367083_475b2bd3a7_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("other/playlist", "Other").build());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                start(expand(B + "action.EXPAND", manager, "other.json")));
        Playlist expanded = Audioplayer_1628367083_475b2bd3a7_PlaylistManager.getCurrentPlaylist();
        // the running player, which had no tracks, is handed the expanded playlist
        assertSameTracks(expanded, player.getPlaylist());

        Audioplayer_1628367083_475b2bd3a7_PlaylistManager.setCurrentPlaylist(null);
        // createLoadIntent builds the LOAD intent for "other.json"; the loaded id and name must
        // match those given to the expander.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                start(Audioplayer_1628367083_475b2bd3a7_PlaylistManager.createLoadIntent(host.app, "other.json")));
        Playlist loaded = Audioplayer_1628367083_475b2bd3a7_PlaylistManager.getCurrentPlaylist();
        assertEquals("other/playlist", loaded.id);
        assertEquals("Other", loaded.name);
        assertSameTracks(expanded, loaded);
        host.finish();
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndNotLoaded() throws InterruptedException {
        Audio528079_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(host.app).build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), start(new Intent(A + "action.SAVE", null, host.app,
                Audio528079_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE)));
        // Sleeping 20 ms makes the saved file older than the 10 ms max age used next, so LOAD
        // reports STALE.
        Thread.sleep(20);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), start(load(10L)));
        assertEquals("STALE", status);
    }
}
