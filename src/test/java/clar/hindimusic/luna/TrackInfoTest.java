/*
 * Opens the track-info entry of a row's context menu on the sample playlist and checks the dialog
 * it produces. For the live entry, a ShoutcastStandIn on the port of that entry's URL supplies the
 * stats; when that server is absent, the dialog shows the plain title. For the asset, tags come
 * from Robolectric's metadata retriever. Two tests hold the look-up in a paused AsyncTask executor
 * to test cancelling it and recreating the screen mid look-up. Each test calls startActivity
 * first; tearDown then finishes the host, closes the listener socket and stops the server,
 * skipping any a test did not create.
 */
package clar.hindimusic.luna;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row context menu's "track info" entry, as a user opens it on the sample playlist. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The menu group that onContextItemSelected handles as track info; the item id carries the
     * row.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The dialog id of the progress dialog shown while the look-up runs.
     */
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShoutcastStandIn standIn;
    private Socket listener;
    private AppHost host;
    private ActivityController<Audio528079> controller;
    private Audio528079 activity;
    private String[] files;
    private List<String> types;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.finish();
        }
        if (listener != null) {
            listener.close();
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void liveEntryShowsTheStandInStats() throws Exception {
        startActivity();
        int live = types.indexOf("live");
        // Writes 4096 zero bytes so the server's stream finds an .ogg file to loop; its content
        // does not matter.
        try (FileOutputStream out = new FileOutputStream(folder.newFile("radio.ogg"))) {
            out.write(new byte[4096]);
        }
        // Binding to the port of the live entry's URL makes the activity's stats request reach
        // this server.
        standIn = new ShoutcastStandIn(folder.getRoot(), Uri.parse(files[live]).getPort());
        standIn.setMaxListeners(50);
        standIn.setBitrate(96);
        standIn.setTitle("Raga hour");
        standIn.start();
        // one listener on the stream
        listener = new Socket("127.0.0.1", standIn.getPort());
        listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
        listener.getInputStream().read();

        Dialog dialog = openTrackInfo(live);

        String nl = System.getProperty("line.separator");
        // The expected lines are joined with the platform line separator. Listener counts are 1
        // from the socket above; max 50 and bitrate 96 come from the settings.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                        + activity.getString(R.string.metadata_current_listeners, 1, 1) + nl
                        + activity.getString(R.string.metadata_peak_listeners, 1) + nl
                        + activity.getString(R.string.metadata_max_listeners, 50) + nl
                        + activity.getString(R.string.metadata_bitrate, 96),
                text(dialog, R.id.shoutcast_text));
        // The title text ends with a blank line and then the song title from the stats line.
        assertTrue(text(dialog, R.id.title_text).endsWith(nl + nl + "Raga hour"));
    }

    @Test
    public void liveEntryWithTheStandInDownShowsThePlainTitle() throws Exception {
        startActivity();
        int live = types.indexOf("live");

        // No server listens on that port here, so the look-up fails. The dialog falls back to the
        // resource title, hides the stats view and records the live URL in lastBadUri.
        Dialog dialog = openTrackInfo(live);

        assertEquals(activity.getResources().getStringArray(R.array.Audio528079_track_titles)[live],
                text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(files[live], activity.lastBadUri);
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        startActivity();
        int asset = types.indexOf("asset");
        // the asset's data source, as a device's decoder would read its tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd(files[asset]);
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        // Only the start offset was needed, so the descriptor is closed right away.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bhairav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Luna Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn Ragas");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        Dialog dialog = openTrackInfo(asset);

        assertEquals("Bhairav", text(dialog, R.id.title_text));
        assertEquals("Luna Ensemble", text(dialog, R.id.artist_text));
        assertEquals("Dawn Ragas", text(dialog, R.id.album_text));
        assertEquals("1998", text(dialog, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        startActivity();
        // the look-up is still under way when the user cancels
        List<Runnable> lookUps = new ArrayList<>();
        // The executor collects AsyncTask work instead of running it, so the look-up stays pending
        // until the test runs the list.
        ShadowPausedAsyncTask.overrideExecutor(lookUps::add);
        selectTrackInfo(types.indexOf("asset"));
        // The task is read before cancelling because the activity clears this field.
        TrackInfoTask task = activity.trackInfoTask;

        // Cancel, idle, then run the held look-ups and idle again, so any late result is delivered
        // after the cancel.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        lookUps.forEach(Runnable::run);
        idle(0);

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void turningTheScreenDuringAnAssetLookupStillShowsTheTrackInfo() throws Exception {
        startActivity();
        int asset = types.indexOf("asset");
        List<Runnable> lookUps = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookUps::add);
        selectTrackInfo(asset);

        // the new screen restores the progress dialog, as the system does, while its playlist is
        // still loading
        activity = controller.recreate().get();
        activity.showDialog(DIALOG_PROGRESS_TRACK_INFO);
        lookUps.forEach(Runnable::run);
        idle(0);

        // After the held look-up finishes, the dialog on the new screen still shows the asset's
        // title from the resources.
        assertEquals(activity.getResources().getStringArray(R.array.Audio528079_track_titles)[asset],
                text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Starts the screen in its host, which runs the playlist manager's jobs. */
    private void startActivity() {
        host = new AppHost();
        // launch() returns the controller, which is later used to recreate the screen.
        controller = host.launch();
        activity = controller.get();
        files = activity.getResources().getStringArray(R.array.Audio528079_track_files);
        types = Arrays.asList(activity.getResources().getStringArray(R.array.Audio528079_track_types));
    }

    private void selectTrackInfo(int row) {
        // The item id is the row number; the group id selects the track-info action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(GROUP_TRACK_INFO);
        activity.onContextItemSelected(item);
    }

    private Dialog openTrackInfo(int row) throws InterruptedException {
        selectTrackInfo(row);
        // Polls up to 500 times with 20 ms sleeps, about 10 s. It accepts the latest dialog only
        // once it is showing and has title_text, which skips the progress dialog. If no such
        // dialog appears, it fails with an AssertionError.
        for (int i = 0; i < 500; i++) {
            idle(20);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no track info dialog");
    }

    private static void idle(long millis) throws InterruptedException {
        // The sleep gives background threads time to post their results before idle runs the main
        // looper's queued tasks.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        // Throws a NullPointerException when the dialog has no view with that id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
