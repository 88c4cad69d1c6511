/*
 * Drives AudioService directly through onStartCommand with play, pause and next intents, on
 * Robolectric's ShadowMediaPlayer. Every data source reports a 5000 ms duration unless a test
 * makes it fail. setUp collects every local broadcast of five player actions into one ordered
 * list. It builds the four-track sample playlist from the same resource arrays the playlist
 * manager uses and creates the service with track 0 selected. After each intent the main looper is
 * idled so that preparation and playback callbacks run. Tests then read the sequence of states and
 * the last broadcast of a kind, or advance the looper clock to let playback time pass.
 */
package clar.hindimusic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService playing the sample playlist with the host's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra the service reads or sends, joined with names such as TRACK_INDEX,
     * STATE or SEEK_POSITION.
     */
    private static final String EXTRA = "clar.hindimusic.luna.extra.";
    /**
     * In milliseconds. The repeat test advances the clock by exactly this much to play a track to
     * its end.
     */
    private static final int DURATION = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Never cleared within a test, so states() returns the whole history since setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // every source decodes as a 5 s track, unless a test makes it fail
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction("clar.hindimusic.luna.broadcast." + name);
        }
        // An intent carrying a category is matched only if the filter lists it, so the default
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // the playlist as Audio528079_PlaylistManager expands it from the resources
        Resources resources = app.getResources();
        playlist = new Playlist.PlaylistExpander(Audio528079.PLAYLIST_ID, Audio528079.class.getName())
                .setTracks(resources.getStringArray(R.array.Audio528079_track_files),
                        resources.getStringArray(R.array.Audio528079_track_titles),
                        resources.getStringArray(R.array.Audio528079_track_descriptions),
                        resources.getStringArray(R.array.Audio528079_track_types))
                .build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        // Sets the starting track directly; send() still passes TRACK_INDEX with every intent.
        service.trackIndex = 0;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        // Calling onStartCommand directly, with start id 1, skips startService; idling the main
        // looper then runs whatever the service posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Keeps the last match in arrival order. The leading dot stops a name from matching only the
     * tail of a longer action name.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheFirstTrackFromTheAssets() {
        send(service.getPlayAction(), 0);

        // A local asset goes through Preparing to Playing, and the foreground notification names
        // the track.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Morning Raga", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals("Morning Raga", service.getTitle());
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Listening to Morning Raga", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText());

        // One second of clock time makes the shadow player report 1000 ms, which the position
        // broadcast carries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
    }

    @Test
    public void pausesAndPlaysOnFromThePausedPosition() {
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Pausing takes the service out of the foreground.
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service.getPlayAction(), 0);

        // Resuming adds only Playing, with no second Preparing, and keeps the 2000 ms reached
        // before the pause.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void aCompletedLastTrackWrapsWithRepeatAllAndNextStopsWithRepeatOff() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Track 3 is the live stream in this playlist, so isStreaming is true.
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        // Playing the full 5000 ms completes the last track; with ALL_TRACKS the index wraps to 0
        // and Morning Raga plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(0, playlist.currentIndex());
        assertEquals("Morning Raga", service.getTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        // With repeat off, next from the last track stops playback: the index stays at 3, the
        // position reads -1, and the playlist records Stopped.
        send(service.getNextAction(), 0);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(3, playlist.currentIndex());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void anUnplayableStreamBroadcastsAnError() {
        // Only this exact source throws on setDataSource; it is track 2's URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/sample_night.ogg"),
                new IOException("no decoder for this source"));

        send(service.getPlayAction(), 2);

        // The failed preparation goes straight to Stopped and broadcasts an error message naming
        // the track title.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("Unable to play Night Raga", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
