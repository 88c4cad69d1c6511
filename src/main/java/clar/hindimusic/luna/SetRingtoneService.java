package clar.hindimusic.luna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the device's ringtone, notification or alarm sound: copies it to the matching
 * public folder, registers the copy with the MediaStore and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "clar.hindimusic.luna.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "clar.hindimusic.luna.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "clar.hindimusic.luna.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_BROADCAST_RINGTONE_SET = "clar.hindimusic.luna.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_BROADCAST_ERROR = "clar.hindimusic.luna.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean result = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // -1 matches no RingtoneManager type, so a missing type makes setAsSound return false
            // and ERROR is sent.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            // Live sources are refused before any copying, so they always broadcast ERROR.
            result = item != null && !item.source.isLive() && setAsSound(item, folder, type);
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result ? ACTION_BROADCAST_RINGTONE_SET : ACTION_BROADCAST_ERROR);
        // Every category of an intent must be in the receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * False for a type outside the three sound types, or when the MediaStore insert gives no uri.
     * Throws IOException when the source cannot be opened or copied.
     */
    private boolean setAsSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        // Assets are named relative to the playlist folder, as the activity opens them.
        InputStream in;
        if (item.isAsset()) {
            String assetName = item.uri;
            // A null or empty folder leaves the name as it is: folder "raga" and uri "a.ogg" open
            // "raga/a.ogg".
            if (folder != null && !"".equals(folder)) {
                assetName = folder + "/" + assetName;
            }
            in = getAssets().open(assetName);
        }
        else {
            // A stream plays from the audio cache's file for its uri, once downloaded; an empty
            // map gives that file's path. No file is a FileNotFoundException, so ERROR.
            in = new FileInputStream(AudioCacheMap.EMPTY.getItemPath(item.uri));
        }

        // The copy is named by the uri's last path segment, so two tracks with the same file name
        // share one target.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown or missing extension gives a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the MediaStore makes the file in the folder it is given (it no
            // longer takes a DATA path), and the copy is written through the new entry.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            soundUri = getContentResolver().insert(contentUri, values);
            copy(in, getContentResolver().openOutputStream(soundUri));
        }
        else {
            File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored. A folder that cannot be made fails in FileOutputStream below
            // with an IOException.
            soundFolder.mkdirs();
            File soundFile = new File(soundFolder, name);
            // An earlier file of the same name is overwritten.
            copy(in, new FileOutputStream(soundFile));
            String path = soundFile.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // A copy set before is registered already: its old entry goes, so the path stays unique.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            soundUri = getContentResolver().insert(contentUri, values);
        }
        if (soundUri == null) {
            return false;
        }
        // type is one of the three switch cases by now, so it names a real default sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Closes both streams, whether the copy finishes or throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end. The loop also stops on 0.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
            out.close();
        }
    }
}
