/*
 * Keeps one current AudioCacheMap of audio items, tied to a cache file name, and coordinates
 * separate services through local broadcasts: FileDownloader fetches items, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that belong
 * to a different cache file. Clients either send action intents to onStartCommand or bind and call
 * the AudioCacheApi methods, which mostly delegate to the current map. Each queued download raises
 * a foreground notification and adds one to activeDownloads; the receivers release that count on
 * completion, cancel or error, and once it reaches zero they save the cache if it changed and drop
 * the foreground state. Item status changes stamp lastChangeTime, and saves are skipped when
 * lastSaveTime is newer. A static registry shared with other classes maps cache file names to
 * AudioCacheMap objects, because the helper services receive only a file name.
 */
package clar.hindimusic.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Query methods return defaults ("" , false or CacheItem.empty()) whenever cache is null, which is
 * the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Receives FileDownloader broadcasts and acts only on items that belong to the current cache
     * file or are already present in the current map; others are ignored, except that a finished
     * download for another file is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.AUDIO_CACHE_FILENAME");
            // A null extra gives false; an empty extra matches while no cache file has been
            // opened, because currentFileName starts as "".
            boolean fromCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("clar.hindimusic.luna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
                // The same guard opens every handler below: a non-empty URI that either came from
                // a request tagged with the current file or is known to the current map.
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || cache.isInCache(fromUri))) {

                    String toPath = intent.getStringExtra("clar.hindimusic.luna.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    // Marks the item pending here as well, so that the matching DOWNLOADED,
                    // CANCELLED or ERROR broadcast is treated as one this service tracks.
                    markPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("clar.hindimusic.luna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || cache.isInCache(fromUri))) {

                    String toPath = intent.getStringExtra("clar.hindimusic.luna.extra.TO_PATH");

                    //mark it downloaded
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                    //autoplay the file
                    if (intent.getBooleanExtra("clar.hindimusic.luna.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent is swallowed so that the pending and
                        // foreground bookkeeping below still runs.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("clar.hindimusic.luna.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore
                            }
                        }
                    }

                    // Must be decided before the entry is removed from pendingDownloads below,
                    // since isPending would then return false.
                    boolean stopNotification = false;
                    if (fromCurrentFile || isPending(fromUri)) {
                        stopNotification = true;
                    }

                    // An emptied set is replaced by null; markPending recreates it on demand and
                    // isPending treats null as no pending items.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Listeners hear about the finished file before any save or notification
                    // removal happens.
                    broadcastDownloaded(fromUri, toPath);

                    if (stopNotification) {
                        // Clamped at zero so an extra release cannot drive the count negative.
                        // Example: two queued downloads give a count of 2; the first finish leaves
                        // 1 and keeps the notification, the second leaves 0, saves a changed cache
                        // and calls stopForeground(true), which also removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache file: let the updater record it there
                if (!fromCurrentFile) {
                    // Runs even when the block above also ran, because an item can be in the
                    // current map while the request was tagged with another file; toPath is read
                    // again because the earlier variable is scoped to that block.
                    String toPath = intent.getStringExtra("clar.hindimusic.luna.extra.TO_PATH");

                    if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        // Built with an explicit component, so this request goes straight to
                        // AudioCacheUpdater with the SET_DOWNLOADED action.
                        Intent updaterIntent = new Intent("clar.hindimusic.luna.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT; the three puts that follow then set the file name,
                            // KEY and PATH explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("clar.hindimusic.luna.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("clar.hindimusic.luna.extra.KEY", fromUri);
                        updaterIntent.putExtra("clar.hindimusic.luna.extra.PATH", toPath);

                        // From Android O on, a service started this way has to call
                        // startForeground shortly after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("clar.hindimusic.luna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || cache.isInCache(fromUri))) {

                    // Both default to 0 when the downloader leaves them out.
                    long progressBytes = intent.getLongExtra("clar.hindimusic.luna.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("clar.hindimusic.luna.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("clar.hindimusic.luna.extra.TO_PATH");

                    // Keeps only the last path segment for display. Example:
                    // "/data/audio/song.mp3" gives "song.mp3"; a path with only backslashes such
                    // as "a\b\c.mp3" gives "c.mp3"; a path without separators stays whole, and a
                    // null path shows an empty text.
                    String fileNameOnly = "";
                    if (toPath != null) {
                        fileNameOnly = toPath;
                        int separatorIdx = fileNameOnly.lastIndexOf('/');
                        if (separatorIdx < 0) {
                            separatorIdx = fileNameOnly.lastIndexOf('\\');
                        }
                        if (separatorIdx >= 0) {
                            fileNameOnly = fileNameOnly.substring(separatorIdx + 1);
                        }
                    }

                    // The builder is shared, so this replaces any earlier text and progress;
                    // posting under the same id as the foreground notification updates it in
                    // place. Example: 1,000,000 of 4,000,000 bytes shows a bar one quarter full.
                    Notification notification = getNotificationBuilder().setContentText(fileNameOnly).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Same pending and foreground release as DOWNLOADED, but the item is not marked
            // downloaded and no broadcast goes out.
            if ("clar.hindimusic.luna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || cache.isInCache(fromUri))) {

                    cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                    boolean stopNotification = false;
                    if (fromCurrentFile || isPending(fromUri)) {
                        stopNotification = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (stopNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("clar.hindimusic.luna.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || cache.isInCache(fromUri))) {

                    // The ERROR status is set before the error broadcast, so status listeners hear
                    // of it first.
                    cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra("clar.hindimusic.luna.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded with the item's URI as the FILE extra.
                    // Without one, the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // Release steps mirror the CANCELLED handler above.
                    boolean stopNotification = false;
                    if (fromCurrentFile || isPending(fromUri)) {
                        stopNotification = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (stopNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks only the save currently in flight (savingFileName); any outcome clears that name so
     * startSaver will accept the same name again, then starts a queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.hindimusic.luna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped only on success, so after CANCELLED or ERROR hasUnsavedChanges stays
                    // true and saveCacheIfChanged will try again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(fileName);
                    savingFileName = "";
                    // Loading is deferred until the save ends so the file is not read while it is
                    // being written.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCacheFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("clar.hindimusic.luna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged.
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCacheFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("clar.hindimusic.luna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCacheFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a plain load of the current file, and a
     * merge-and-delete load of another file whose entries are folded into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.hindimusic.luna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode never applies to the current file, and needs a map registered
                    // under the loaded name; with no such map nothing is merged, deleted or
                    // broadcast.
                    if (intent.getBooleanExtra("clar.hindimusic.luna.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            AudioCacheMap loadedCache = getCacheMap(fileName);
                            if (loadedCache != null) {

                                // the loaded cache takes over the current entries and becomes the current cache
                                if (loadedCache != null) {
                                    // The loaded map takes over the listeners so its deletes and
                                    // status changes still reach this service.
                                    loadedCache.deleteListener = cacheMapListener;
                                    loadedCache.statusListener = statusListener;
                                    if (loadedCache != cache && cache != null) {
                                        // Current entries are merged into the loaded map, which
                                        // then becomes the current map and is registered under
                                        // currentFileName, so the old file's items now live under
                                        // the current name.
                                        loadedCache.mergeFrom(cache);
                                    }
                                    cache = loadedCache;
                                    registerCacheMap(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs as a task and its result is
                                // ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            //nothing
                                        }
                                    }).execute(cacheFilePath);
                                }

                                // Flagging the name stops mergeAndDelete from requesting this file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    // Drops the registry entry for the old name, since its map is
                                    // now registered under currentFileName.
                                    cacheMaps.remove(fileName);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamping a change makes the merged cache count as unsaved, so the
                            // next saveCacheIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if it is still the current file. selectFile
                        // finds the map registered under the name and merges the previous map into
                        // it; if none is registered, its call to loadCacheFile is blocked because
                        // loadingFileName still holds this name until it is cleared below.
                        if (fileName.equals(currentFileName)) {
                            selectFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("clar.hindimusic.luna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
                // Only the load in flight is reported; a stale cancellation is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("clar.hindimusic.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
                // In merge mode a missing file is only flagged, so later mergeAndDelete calls skip
                // it; no error is broadcast for it.
                if (intent.getBooleanExtra("clar.hindimusic.luna.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);

                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("clar.hindimusic.luna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
                // Merge-mode errors are dropped without flagging the file, so mergeAndDelete may
                // request it again.
                if (intent.getBooleanExtra("clar.hindimusic.luna.extra.MERGE_AND_DELETE", false)) {
                    //do nothing
                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests sent to AudioCacheUpdater; items are keyed by the
     * KEY extra, and the current map is not updated here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.hindimusic.luna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // retrieve all the details from the intent extra, no need to check filename
                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("clar.hindimusic.luna.extra.PATH");

                    if (intent.getBooleanExtra("clar.hindimusic.luna.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("clar.hindimusic.luna.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore
                            }
                        }
                    }

                    boolean stopNotification = false;
                    // Only a pending URI releases the foreground count; in both branches listeners
                    // still get a DOWNLOADED broadcast.
                    if (isPending(fromUri)) {
                        stopNotification = true;
                    }

                    if (stopNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("clar.hindimusic.luna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.KEY");
                // Cancel and error only release the bookkeeping for a pending item and send no
                // broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("clar.hindimusic.luna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * "" means no cache file is open; this name tags download and cancel requests and is the
     * default target of save and load.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, "" when none; null until onCreate sets it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, "" when none; it blocks duplicate requests in loadCacheFile.
     */
    private String loadingFileName;
    /**
     * A cache file waiting to be loaded once the current save finishes; "" when none.
     */
    private String queuedFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose end this service waits for; null stands for an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Every outgoing broadcast and receiver registration goes through this in-process broadcaster.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Number of queued downloads that hold the foreground notification; raised only by
     * startForegroundNotification and lowered by the end-of-download handlers.
     */
    private int activeDownloads;
    /**
     * Called after the status broadcast when it is set.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * A status change or merge stamps lastChangeTime and a successful save stamps lastSaveTime;
     * their order decides whether unsaved changes exist.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Static, so it is shared by every instance and by other classes through registerCacheMap and
     * getCacheMap; created lazily on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }


    /**
     * A null or empty name is ignored; a null map removes the entry, which also keeps a null value
     * out of the ConcurrentHashMap, since it rejects nulls.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Writes the flag "notfound_" plus the name to the private preference file
     * "AudioCacheService"; apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name or when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Declared above the cache field, so it is already set when that field's initializer passes it
     * to the AudioCacheMap constructor; turns each delete result into a DELETED or an ERROR
     * broadcast.
     */
    private AudioCacheMap.DeleteResultListener cacheMapListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String item, String path, boolean result) {
            if (result) {
                broadcastDeleted(item, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(item, errorMessage);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Initialised here before startDownload and deleteCachedFile call
        // NetworkChecker.isAvailable.
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the id "audio_cache" must match the one
        // the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a new one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheMapListener);
        }

        // The cache field's initializer runs before statusListener is set, because statusListener
        // is declared later, so the listener has to be attached here.
        cache.statusListener = statusListener;

        // Each receiver is registered once per instance; the saver and loader names are reset to
        // "" so no stale save or load blocks new requests.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("clar.hindimusic.luna.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("clar.hindimusic.luna.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("clar.hindimusic.luna.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("clar.hindimusic.luna.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.hindimusic.luna.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }


        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("clar.hindimusic.luna.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("clar.hindimusic.luna.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.hindimusic.luna.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, broadcastFilter);
                savingFileName = "";
            }
        }


        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("clar.hindimusic.luna.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("clar.hindimusic.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("clar.hindimusic.luna.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.hindimusic.luna.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("clar.hindimusic.luna.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("clar.hindimusic.luna.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("clar.hindimusic.luna.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so no late broadcast reaches a service that is shutting
        // down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was reset above, so startSaver cannot be blocked by a save that was still
        // in flight.
        saveCacheIfChanged();

        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into the destroyed service; cache is then nulled so the API returns defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action; DOWNLOAD and DELETE forward to the same methods bound clients
        // call.
        String action = intent.getAction();

        if (action.equals("clar.hindimusic.luna.AudioCache.action.START")) {
            //service started - nothing to do
        } else if (action.equals("clar.hindimusic.luna.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("clar.hindimusic.luna.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("clar.hindimusic.luna.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCacheFile(fileName);
        } else if (action.equals("clar.hindimusic.luna.AudioCache.action.SET_ITEM")) {
            //no-op
        } else if (action.equals("clar.hindimusic.luna.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("clar.hindimusic.luna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("clar.hindimusic.luna.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("clar.hindimusic.luna.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("clar.hindimusic.luna.AudioCache.action.DELETE")) {
            // FROM_URI holds the item key passed to deleteCachedFile.
            String fileName = intent.getStringExtra("clar.hindimusic.luna.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }


    //AUDIO CACHE SERVICE API
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every notification shares the title, icon and ongoing flag
        // while callers only change the text and progress.
        if (notificationBuilder == null) {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call adds one to the count; startForeground with the same id replaces the visible
        // notification rather than adding one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // The saver intent carries only the file name, so the map is registered under that name
        // first; a save already running for the same name is not started again.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cache);
            saverIntent.putExtra("clar.hindimusic.luna.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void saveCacheIfChanged() {
        // Saves under currentFileName; with that name empty startSaver does nothing.
        if (hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    private boolean hasUnsavedChanges() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 give true; a SAVED broadcast stamped
        // 6000 makes it false until the next change. Equal stamps count as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void selectFile(String fileName, boolean mergeOldCache) {

        // With no registered map, a fresh empty map becomes current and a load is requested to
        // fill it; otherwise the registered map becomes current, optionally absorbing the previous
        // entries.
        AudioCacheMap loadedCache = getCacheMap(fileName);

        if (loadedCache == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheMapListener);
            cache.statusListener = statusListener;
            registerCacheMap(fileName, cache);
            loadCacheFile(fileName);
        } else {
            loadedCache.deleteListener = cacheMapListener;
            loadedCache.statusListener = statusListener;
            if (mergeOldCache && cache != null && loadedCache != cache) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }

        // Set in both branches, after the map switch.
        currentFileName = fileName;
    }

    final void loadCacheFile(String fileName) {

        // Skips a null, empty or already loading name; the loader is started as a plain service.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("clar.hindimusic.luna.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // A directly requested load satisfies any queued load of the same name.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    public final void mergeAndDelete(String fileName) {
        // Skips files flagged not found and the current file; the loader result arrives at
        // AudioCacheLoaderReceiver in merge mode.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("clar.hindimusic.luna.extra.FILENAME", fileName);
            loaderIntent.putExtra("clar.hindimusic.luna.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    public final void openCache(String fileName) {
        // Reopening the current file does nothing. With no open file the old entries are merged
        // into the new one; otherwise the old map is registered and saved under its own name and
        // no merge takes place.
        if (fileName.length() > 0) {
            boolean mergeOldCache = true;
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    //no file to save, merge the old cache
                } else {
                    registerCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                    mergeOldCache = false;
                }
            }
            selectFile(fileName, mergeOldCache);
        }
    }

    private void markPending(String fromUri) {
        // ArraySet ignores a duplicate add, so marking a URI twice keeps one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    public final boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items can be cancelled; the outcome comes back as a
        // FileDownloader CANCELLED broadcast handled above.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.ItemStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("clar.hindimusic.luna.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("clar.hindimusic.luna.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("clar.hindimusic.luna.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("clar.hindimusic.luna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the URI is already pending, already downloaded with its file present,
        // or newly queued; false for a null cache, an empty URI or no network.
        String toPath = null;
        boolean result = false;

        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // A downloaded flag whose file is gone on disk falls through to a fresh download.
                if (!overwrite && cache.isDownloaded(fromUri)) {
                    toPath = cache.getItemPath(fromUri);
                    File file = new File(toPath);
                    if (!file.exists()) {
                        //file was deleted
                    } else {
                        //already in cache
                        cache.setStatus(fromUri, CacheItem.ItemStatus.READY);

                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    }
                }

                if (!result && NetworkChecker.isAvailable()) {

                    // QUEUED is set before the request goes out, so cancelDownload can act on it
                    // right away.
                    cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                    //ensure that the directory exists
                    File dir = new File(cache.getDirectory());
                    // Creates the cache directory and any missing parents; the result is not
                    // checked.
                    dir.mkdirs();

                    // The temp path is stored on the item and also passed to the downloader.
                    String tempPath = cache.createTempPath(fromUri);
                    cache.setTempPath(fromUri, tempPath);

                    //download the file
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.TO_PATH", cache.getItemPath(fromUri));
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.TEMP_PATH", tempPath);
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("clar.hindimusic.luna.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("clar.hindimusic.luna.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptableTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable.
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("clar.hindimusic.luna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // Only a queued download counts in the foreground, because only it gets a
                    // completion broadcast that releases the count.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // The foreground notification is raised before the downloader starts.
                    startService(downloadIntent);

                    // Marked pending only after the request is sent; the end-of-download handlers
                    // rely on this entry to release the count.
                    markPending(fromUri);

                    result = true;
                }
            }
        }

        return result;
    }

    public final boolean deleteCachedFile(final String fileName) {
        boolean result = false;
        // Deletion needs a non-empty key, an item marked downloaded and an available network.
        if (cache != null && fileName != null && fileName.length() > 0 && NetworkChecker.isAvailable()
                && cache.isDownloaded(fileName)) {
            // True means a deletion was attempted; its outcome arrives later as a DELETED or ERROR
            // broadcast.
            result = true;
            final String path = cache.getItemPath(fileName);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {

                    //delete the file
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // Runs once the delete task finishes; on success the item stays in the
                            // map, marked not downloaded and READY.
                            if (result) {
                                cache.setDownloaded(fileName, false);
                                cache.setStatus(fileName, CacheItem.ItemStatus.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fileName, errorMessage);
                            }
                        }
                    }).execute(path);
                } else {
                    // A file already gone is handled synchronously and without a DELETED
                    // broadcast.
                    cache.setDownloaded(fileName, false);
                    cache.setStatus(fileName, CacheItem.ItemStatus.READY);
                }
            }
        }
        return result;
    }

    /**
     * This and the following setters do nothing while cache is null.
     */
    public final void setItemDownloaded(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    public final boolean isInCache(String fileName) {
        boolean result = false;
        if (cache != null) {
            result = cache.isInCache(fileName);
        }
        return result;
    }

    public final boolean isDownloaded(String fileName) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(fileName);
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active.
     */
    public final CacheItem getCacheItem(String fileName) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(fileName);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getItemPath(String fileName) {
        String result = "";
        if (cache != null) {
            result = cache.getItemPath(fileName);
        }
        return result;
    }

    public final String getItemTempPath(String fileName) {
        String result = "";
        if (cache != null) {
            result = cache.getItemTempPath(fileName);
        }
        return result;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    public final void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }


    //BROADCASTS
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheMapListener);
    /**
     * Each item status change marks the cache unsaved, broadcasts STATUS_CHANGE and then notifies
     * the external listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(fileName, status);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * All broadcasts below go through LocalBroadcastManager, so only receivers in this process see
     * them; each carries the DEFAULT category.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sends an ERROR with an empty FILE and no message, so receivers cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Same action as broadcastError, but it names the item and carries a message.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("clar.hindimusic.luna.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FROM_URI", fromUri);
        broadcast.putExtra("clar.hindimusic.luna.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FROM_URI", fromUri);
        broadcast.putExtra("clar.hindimusic.luna.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FROM_URI", fromUri);
        broadcast.putExtra("clar.hindimusic.luna.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.ItemStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so a receiver can rebuild it with
        // ItemStatus.valueOf.
        broadcast.putExtra("clar.hindimusic.luna.extra.STATUS", status.name());
        broadcast.putExtra("clar.hindimusic.luna.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(broadcast);
    }


    /**
     * Sent when startDownload finds the file already on disk, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("clar.hindimusic.luna.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.hindimusic.luna.extra.FROM_URI", fromUri);
        broadcast.putExtra("clar.hindimusic.luna.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

}
