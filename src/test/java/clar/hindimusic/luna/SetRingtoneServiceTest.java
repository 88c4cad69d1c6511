/*
 * Runs SetRingtoneService as the activity does and reads the result from its local broadcasts. For
 * an asset item it checks that a MediaStore copy of the asset becomes the default notification
 * sound. For a live stream item it checks that the error action is broadcast and no default is
 * set.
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
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as Audio528079.setAsSound does and returns the action it broadcasts. */
    private String setAsNotification(AudioItem item) throws InterruptedException {
        // A one-element array lets the anonymous receiver write the action. It stays null until a
        // matching broadcast arrives.
        final String[] action = {null};
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_BROADCAST_ERROR);
        // Every category an intent carries must be in the filter, so adding DEFAULT keeps
        // broadcasts with that category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action[0] = intent.getAction();
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // create() runs onCreate, and startCommand(0, 1) delivers the intent with flags 0 and
        // start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms, about 5 s. Each pass idles the main looper so queued
        // work and local broadcasts get delivered. If nothing arrives, it returns null.
        for (int i = 0; i < 500 && action[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return action[0];
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        AudioItem item = new AudioItem("sample_morning.ogg", "Morning Raga", "", AudioItem.Source.ASSET);
        assertEquals(SetRingtoneService.ACTION_BROADCAST_RINGTONE_SET, setAsNotification(item));

        // the default notification sound is the new MediaStore entry, a copy of the asset
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor entry = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals("Morning Raga", entry.getString(0));
        // The entry is flagged as a notification sound (1) and not as a ringtone (0).
        assertEquals(1, entry.getInt(1));
        assertEquals(0, entry.getInt(2));
        assertEquals("audio/ogg", entry.getString(3));
        File copy = new File(entry.getString(4));
        entry.close();
        // The copy lives in a folder named after DIRECTORY_NOTIFICATIONS.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        try (AssetFileDescriptor asset = app.getAssets().openFd("sample_morning.ogg")) {
            // Equal lengths show that the whole asset was copied, not just part of it.
            assertEquals(asset.getLength(), copy.length());
        }
    }

    @Test
    public void liveStreamIsAnError() throws Exception {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/", "Luna Live Radio", "", AudioItem.Source.LIVE);
        assertEquals(SetRingtoneService.ACTION_BROADCAST_ERROR, setAsNotification(item));
        // The environment starts with no default notification sound, so null shows the service set
        // none for the live item.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
