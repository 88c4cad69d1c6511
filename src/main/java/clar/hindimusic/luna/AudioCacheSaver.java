package clar.hindimusic.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * directory on its own thread and broadcasts SAVED or ERROR with the file name. It is started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager localBroadcast;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done in onStartCommand(), before super queues the intent, so the service is in the
        // foreground before the worker thread writes. The notification goes away when the service
        // stops itself after the queue empties.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // When no map is registered under the name, nothing is written and ERROR is sent.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                //reported as ERROR
            }
        }
        Intent broadcast = new Intent("clar.hindimusic.luna.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, not the other request extras.
        broadcast.putExtra("clar.hindimusic.luna.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcast);
    }
}
