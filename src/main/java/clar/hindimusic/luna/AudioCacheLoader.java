package clar.hindimusic.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file of the app's files directory on its own thread, registers the map with
 * AudioCacheService under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcast;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
        // The name has to be a bare file name; one with a path separator makes getFileStreamPath
        // throw.
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // A map is registered only when the file parses; on FILE_NOT_FOUND and ERROR
                // nothing is registered.
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(file));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("clar.hindimusic.luna.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers get FILENAME and MERGE_AND_DELETE with
        // the result.
        broadcast.putExtras(intent);
        localBroadcast.sendBroadcast(broadcast);
    }
}
