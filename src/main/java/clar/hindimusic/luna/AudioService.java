/*
 * Drives one MediaPlayer through a playlist. Start commands pick an action, startTrack builds a
 * fresh player for each track and prepares it asynchronously, and onPrepared, onCompletion and
 * onError carry playback on to a new track or to a stop. Every state change goes through setState,
 * which copies it into the playlist and broadcasts it, while a handler repeats position broadcasts
 * during play. A static reference to the running instance lets playlist managers hand over
 * playlists, which are applied through the service's handler. Each track's source is chosen in
 * turn: a downloaded cache file first, then an asset, otherwise the URI itself.
 */
package clar.hindimusic.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}: packaged assets, files that
 * the audio cache has downloaded, and http streams. It is started with the actions below, bound
 * through a {@link ServiceBinder}, and broadcasts every change with a LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the state at first and after stop or a failure; Preparing lasts from startTrack
     * until onPrepared.
     */
    public enum PlayerState {
        Preparing, Paused, Playing, Stopped
    }

    private static final String ACTION_PLAY = "clar.hindimusic.luna.audio.action.PLAY";
    private static final String ACTION_PAUSE = "clar.hindimusic.luna.audio.action.PAUSE";
    private static final String ACTION_STOP = "clar.hindimusic.luna.audio.action.STOP";
    private static final String ACTION_PREV = "clar.hindimusic.luna.audio.action.PREV";
    private static final String ACTION_NEXT = "clar.hindimusic.luna.audio.action.NEXT";
    /**
     * Arrives with PLAY and is echoed in every STATE_CHANGED broadcast; a PLAY without it keeps
     * the previous value, 0 at first.
     */
    private static final String EXTRA_PLAYER_TYPE = "clar.hindimusic.luna.extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * A single id, so each startForeground call replaces the ongoing notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    // The shared cache file that the activity opens in AudioCacheService.
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running service, which the playlist managers hand their playlists to.
    private static AudioService liveService;

    /**
     * The track that a PLAY waiting for a playlist plays once one is handed over; it waits only
     * while playImmediately is set.
     */
    public int trackIndex;
    /**
     * Set by a PLAY that arrives before any playlist, or by setPlayImmediately; handOver clears it
     * when it starts the waiting track.
     */
    private boolean playImmediately;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only when the data source is the raw URI, neither a cached file nor an asset.
     */
    private boolean streaming;
    private int playerType;
    /**
     * Created as the service is constructed on the main thread, so posted runnables and the
     * position loop run there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    // Broadcasts the position every second while playing.
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                // Reached only while Playing, when the player exists; the loop ends by itself once
                // the state changes, and pause, stop and startTrack also remove it.
                intent.putExtra("clar.hindimusic.luna.extra.SEEK_POSITION", player.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Hands a playlist that a playlist manager has loaded to the running service.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands the playlist that a playlist manager has expanded to the running service.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The managers call from their worker threads; the service takes the playlist on its own.
    // It keeps a playlist it already has, which the activity replaces itself.
    private static void handOver(final Playlist newPlaylist) {
        // Read once into a local so that onDestroy clearing liveService cannot null it between the
        // check and the post.
        final AudioService service = liveService;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == null || service.playlist.size() == 0) {
                        service.playlist = newPlaylist;
                        if (service.playImmediately) {
                            service.playImmediately = false;
                            // Plays the index stored by the waiting PLAY; play falls back to the
                            // current or first track when it is -1 or out of range.
                            service.play(service.trackIndex);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the instance reachable to handOver as soon as it exists, before any start command.
        liveService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; older versions need none for the
        // builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionRunnable);
        releasePlayer();
        // Cleared only if it still points here, so an older instance's teardown cannot unregister
        // a newer one.
        if (liveService == this) {
            liveService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when absent, which play treats as the current or first track.
            int index = intent.getIntExtra("clar.hindimusic.luna.extra.TRACK_INDEX", -1);
            if (playlist == null) {
                // The track plays once a playlist is handed over; the intent may say how to load it.
                trackIndex = index;
                playImmediately = true;
                // Sending this intent is all the service does to get a playlist; the track then
                // waits for handOver.
                PendingIntent loadIntent = intent.getParcelableExtra("clar.hindimusic.luna.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent is only logged, and the track keeps waiting with
                        // playImmediately set.
                        e.printStackTrace();
                    }
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // previous gives -1 when there is no earlier track, and then nothing changes.
            int index = playlist.previous();
            if (index != -1) {
                startTrack(index);
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // Same path as a finished track but with MANUAL as the reason; when there is no next
            // track the service stops.
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // START_NOT_STICKY: a killed service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index (the playlist's current track, or the first, for an index that
     * is not valid); a paused track resumes where it was.
     */
    private void play(int index) {
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current track 3 gives 3; a negative current index becomes 0
            // through Math.max, the first track.
            index = Math.max(playlist.currentIndex(), 0);
        }
        // An empty playlist fails even index 0, so nothing plays.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Resuming needs a paused player and the same source and uri; any other track, or the same
        // one after a stop, is rebuilt.
        if (state == PlayerState.Paused && AudioItem.sameTrack(currentItem, playlist.itemAt(index))) {
            playlist.setCurrentIndex(index);
            // The paused player is still prepared, so start resumes at its position without
            // another prepareAsync.
            player.start();
            onStarted();
        }
        else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released first so that two players never play at once.
        releasePlayer();
        handler.removeCallbacks(positionRunnable);
        // The playlist already points at the new track when TRACK_CHANGED goes out.
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set, so a failure right after still
        // goes from Preparing to Stopped.
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("clar.hindimusic.luna.extra.NOW_PLAYING_TEXT", getTitle());
        broadcastManager.sendBroadcast(textIntent);
        try {
            setDataSource(currentItem);
            // The asynchronous prepare keeps network buffering off the main thread; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any setup exception, such as the IOException of openFd for a missing asset, ends in
            // the same stop and ERROR broadcast as a player error.
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Looked up for each track, so a file downloaded after the playlist opened is used the
        // next time its track starts; null while no map is registered under this name.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        streaming = false;
        // A downloaded copy wins even for a STREAM track, which then plays from the file with
        // streaming left false.
        if (cache != null && cache.isDownloaded(item.uri)) {
            player.setDataSource(cache.getItemPath(item.uri));
        }
        else if (item.isAsset()) {
            // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; an empty
            // folder opens "a.mp3".
            String name = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(name);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // Closing right after setDataSource is allowed for MediaPlayer, which keeps its own
            // reference to the descriptor.
            descriptor.close();
        }
        else {
            // Anything else, LIVE included, is handed to the player as a URI.
            player.setDataSource(item.uri);
            streaming = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // onStarted is shared by a fresh start and a resume from pause.
        onStarted();
    }

    private void onStarted() {
        setState(PlayerState.Playing);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.listening_to, getTitle()))
                .setOngoing(true)
                .build();
        // Foreground while playing keeps the service alive with the app in the background; pause
        // and stop leave it again and remove the notification.
        startForeground(NOTIFICATION_ID, notification);
        // Removing before posting keeps a single position loop after a resume.
        handler.removeCallbacks(positionRunnable);
        handler.post(positionRunnable);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(Playlist.AdvanceReason.TRACK_COMPLETED);
    }

    // Starts the next track of the playlist's order, or stops when there is none.
    private void advance(Playlist.AdvanceReason reason) {
        // -1 means the playlist has no further track for this reason.
        int index = playlist.advance(reason);
        if (index != -1) {
            startTrack(index);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    // Stops and reports that the current track cannot be played.
    private void fail() {
        String message = getString(R.string.error_unable_to_play, getTitle());
        // The ERROR broadcast follows the Stopped state change, so receivers see the stop first.
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra("clar.hindimusic.luna.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // In Preparing a pause is ignored, and the track still starts once prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionRunnable);
            setState(PlayerState.Paused);
            // true removes the notification; the service stays started, so a later PLAY can resume
            // it.
            stopForeground(true);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionRunnable);
        // currentItem is kept, so getTitle and hasTrack still report the last track after a stop.
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        // Ends the started service; it stays alive while clients are bound, and onDestroy then
        // releases the rest.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling lets the next release do nothing; other uses of player check the state
            // first.
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist keeps a copy of the state, but only while one is set.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("clar.hindimusic.luna.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        // Example: "ERROR" becomes the action clar.hindimusic.luna.broadcast.ERROR.
        Intent intent = new Intent("clar.hindimusic.luna.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * These getters let clients build start intents without the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Playback does not change; the new playlist is used from the next play, skip or
        // completion.
        this.playlist = playlist;
    }

    public void setPlayImmediately(boolean playImmediately) {
        this.playImmediately = playImmediately;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return the current track's title (its uri when it has none), or the no-track text
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isLoading() {
        return state == PlayerState.Preparing;
    }

    /** @return true while the current track plays from the network */
    public boolean isStreaming() {
        return streaming;
    }

    /** @return the position in milliseconds, -1 when nothing is playing or paused */
    public int getPosition() {
        // Guarded by state because the player is null when Stopped and not yet prepared while
        // Preparing.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in milliseconds, -1 when unknown */
    public int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks in any other state are dropped.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when no playlist is set; setRepeatMode does nothing until one is.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is set; with no setter here, the mode comes from the
        // playlist itself.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
