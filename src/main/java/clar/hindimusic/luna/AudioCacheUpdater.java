package clar.hindimusic.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (its registered map,
 * else the file, else a new map) and writes that file, then broadcasts SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service,
 * so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager localBroadcast;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if ("clar.hindimusic.luna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("clar.hindimusic.luna.extra.KEY");
            File file = getFileStreamPath(fileName);
            String result = "SAVED";
            try {
                // A registered map is changed in place, so its holders see the download at once.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // A new map is made only when the file is missing; a file that cannot be read
                    // gives ERROR and is not overwritten.
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // ready is set before the status, so a status listener that is notified already
                // sees the item as downloaded.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                // Writes the whole map over the file.
                map.writeTo(file);
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("clar.hindimusic.luna.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The request extras go back, so the receiver can still autoplay the track.
            broadcast.putExtras(intent);
            localBroadcast.sendBroadcast(broadcast);
        }
    }
}
