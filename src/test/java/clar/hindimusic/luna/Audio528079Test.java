/*
 * Drives the playlist screen end to end under Robolectric: AppHost launches the activity, binds
 * the real AudioService and AudioCacheService, and runs each service start, while
 * ShadowMediaPlayer stands in for decoding. Each user action goes through tap or menu, which
 * settle the host afterwards, so service starts and broadcasts have run before the assertions read
 * both the service state and the views. The main looper's clock is advanced by hand wherever
 * playback time or scrolling must move.
 */
package clar.hindimusic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen as a user runs it, with the real services run by the test host. */
@RunWith(RobolectricTestRunner.class)
public class Audio528079Test {
    /**
     * A new host is made for every test, so no started service or cached state carries over from
     * another test.
     */
    private AppHost host;
    private ActivityController<Audio528079> controller;
    private Audio528079 activity;
    private AudioService service;

    /**
     * The media info provider is set before launch, so every player the service makes during the
     * test sees a 5000 ms track.
     */
    @Before
    public void setUp() {
        // every track of the sample playlist decodes as a 5 s track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new AppHost();
        controller = host.launch();
        activity = controller.get();
        // host.service returns the instance cached when launch bound it, so this is the same
        // service the activity talks to.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Without this, the activity's receivers stay on the static LocalBroadcastManager and
        // would hear the next test's broadcasts.
        host.finish();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this works
     * only for rows on screen.
     */
    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private TextView rowTitle(int position) {
        return (TextView) row(position).findViewById(R.id.title);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Settling after the click lets the started service run and its broadcasts update the views
     * before anything is checked.
     */
    private void tap(View view) {
        view.performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /**
     * Checks one track in three places: the service, the activity's title label and the list,
     * where exactly one of rows 0 to 2 must be activated.
     */
    private void assertShown(int position, String title) {
        assertEquals(title, service.getTitle());
        assertEquals(position, service.getPlaylist().currentIndex());
        assertEquals(title, text(R.id.track_title));
        for (int i = 0; i < 3; i++) {
            assertEquals(i == position, row(i).isActivated());
        }
    }

    /**
     * Before any tap, the sample playlist is loaded with its four items, but no track is chosen
     * yet.
     */
    @Test
    public void startShowsTheToolbarAndTheSamplePlaylist() {
        assertEquals("Hindi Music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        String[] titles = {"Morning Raga", "Evening Raga", "Night Raga", "Luna Live Radio"};
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }
        assertEquals("Morning Raga", rowTitle(0).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * The 5000 ms provider gives a total of "0:05". Advancing the looper's clock by 2000 ms moves
     * the shadow player to 2000 ms, and TimeFormatter shows that as "0:02".
     */
    @Test
    public void tappingARowPlaysItsTrackAndTheRowShowsIt() {
        tap(row(1));

        assertTrue(service.isPlaying());
        assertShown(1, "Evening Raga");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    /**
     * Starting at row 0, next steps through rows 1 and 2 and prev steps back to row 1, checked on
     * the service and on the screen each time.
     */
    @Test
    public void nextAndPreviousMoveTheShownTrack() {
        tap(row(0));

        tap(activity.findViewById(R.id.next));
        assertShown(1, "Evening Raga");
        tap(activity.findViewById(R.id.next));
        assertShown(2, "Night Raga");
        tap(activity.findViewById(R.id.prev));
        assertShown(1, "Evening Raga");
    }

    /**
     * Play with no track chosen still starts playback, since pause then finds the service paused.
     */
    @Test
    public void pauseSeekPlayAndStop() {
        tap(activity.findViewById(R.id.play));
        tap(activity.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would be: 3000 ms shows
        // "0:03" while paused.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals("0:03", text(R.id.time_current));
        tap(activity.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        // Position is divided by 1000, so the few milliseconds played after resuming still give 3.
        assertEquals(3, service.getPosition() / 1000);

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // After stop, the title label is empty, not the no_track text shown at start.
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    /**
     * The menu share sends only the title, while a row's share from the long-press dialog also
     * sends the row's uri.
     */
    @Test
    public void shareSendsTheCurrentTrackOrARowsTrack() {
        tap(row(1));
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Raga", share.getStringExtra(Intent.EXTRA_TEXT));

        // long press on a row: this build offers track info and share only
        row(2).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
        shadowOf(items).performItemClick(1);
        host.settle();
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night Raga http://127.0.0.1:8765/sample_night.ogg",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The menu sets shuffle on, then each indicator tap moves its mode one step and toasts the new
     * mode.
     */
    @Test
    public void shuffleAndRepeatModesReachTheService() {
        tap(row(0));
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    /**
     * onOptionsItemSelected is called directly, not through menu(), because menu() settles at once
     * and the spinner must be seen while the reload is still pending.
     */
    @Test
    public void refreshSpinsUntilThePlaylistIsExpandedAgain() {
        tap(row(1));
        activity.onOptionsItemSelected(activity.refreshMenuItem);
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());

        // Settling runs the reload to its end, and the expanded playlist collapses the spinner
        // again.
        host.settle();
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
        assertShown(1, "Evening Raga");
    }

    /**
     * The test checks that a refresh made without wifi does not drop a track already downloaded.
     */
    @Test
    public void aRefreshKeepsADownloadedTrackWithoutWifi() throws IOException {
        // the web track was downloaded earlier; the device has mobile data but no wifi
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(2)).uri;
        // The cache is told the track is downloaded, and an empty file is made at the cache's
        // path, so the item is backed by a real file.
        cache.setItemDownloaded(uri, true);
        File file = new File(cache.getItemPath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertFalse(NetworkChecker.isWifiAvailable());

        // the refreshed list syncs with the cache at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onOptionsItemSelected(activity.refreshMenuItem);
        host.settle();

        assertTrue(cache.isDownloaded(uri));
    }

    /**
     * Row 2 then next makes row 3 current. The list is scrolled back to the top and given 100 ms
     * to lay out, so row 3 starts off screen.
     */
    @Test
    public void goToCurrentTrackScrollsToIt() {
        tap(row(2));
        tap(activity.findViewById(R.id.next));
        list().scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 3);

        // The menu item scrolls until row 3, the last row, is visible.
        menu(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, layout.findLastVisibleItemPosition());
        assertEquals("Luna Live Radio", rowTitle(3).getText().toString());
    }

    /**
     * The recreated activity is a new object, so controller.get is read again; the service and
     * cache outlive it in the host.
     */
    @Test
    public void aRecreatedScreenKeepsThePlaylistAndTheCurrentTrack() throws InterruptedException {
        tap(row(2));

        controller.recreate();
        host.settle();
        activity = controller.get();

        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(service.isPlaying());
        assertShown(2, "Night Raga");
        // the reloaded list is synced with the bound cache: the row being played is streaming
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = service.getCurrentItem().uri;
        // The cache marks the streaming item off the main thread, so the loop polls for up to 300
        // rounds of 10 ms, about 3 s, and settles each round so queued work can run.
        for (int i = 0; i < 300 && cache.getCacheItem(uri).status != CacheItem.ItemStatus.STREAMING; i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertEquals(CacheItem.ItemStatus.STREAMING, cache.getCacheItem(uri).status);
    }
}
