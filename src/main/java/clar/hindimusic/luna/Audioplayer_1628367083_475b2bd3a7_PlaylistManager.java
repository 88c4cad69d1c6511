package clar.hindimusic.luna;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving of
 * playlists off the UI thread.
 */
public class Audioplayer_1628367083_475b2bd3a7_PlaylistManager extends IntentService {

  /**
   * An action to load a {@link Playlist} object
   * from a file asynchronously on a separate thread.
   */
  public static final String ACTION_LOAD = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.action.LOAD";

  /**
   * An action to load a {@link Playlist} object
   * from built-in resources asynchronously on a separate thread.
   */
  public static final String ACTION_EXPAND = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.action.EXPAND";

  /**
   * An action to save a {@link Playlist} object
   * to a file on disk asynchronously on a separate thread.
   */
  public static final String ACTION_SAVE = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.action.SAVE";
  /**
   * An action to cancel loading/expanding of the playlist in progress, if any.
   */
  public static final String ACTION_CANCEL = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.action.CANCEL";

  /**
   * Broadcasted when a {@link Playlist} object is successfully saved to disk.
   * <p/>
   * The file name is broadcasted with the extra name
   * {@link #EXTRA_FILENAME}.
   */
  public static final String BROADCAST_PLAYLIST_SAVED = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Broadcasted when a {@link Playlist} is successfully loaded from a file.
   * <p/>
   * An extra is provided that is the Playlist Id, to easily identify the associated Playlist object.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Broadcasted if a valid {@link Playlist} was not found or successfully loaded from a file.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcasted when a {@link Playlist} is successfully expanded from resources.
   * <p/>
   * An extra is provided that is the Playlist Id of the expanded playlist.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcasted if an error occurred when loading or expanding a file, or saving a
   * {@link Playlist} to disk as a file.
   * <p/>
   * Extras hold the status name and, when available, the file name and the playlist id.
   */
  public static final String BROADCAST_ERROR = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager.broadcast.ERROR";

  /**
   * An extra holding the name of the current status.
   */
  private static final String EXTRA_STATUS = "clar.hindimusic.luna.PlaylistManager.extra.STATUS";

  /**
   * The extra name for including the Playlist ID in a broadcast.
   */
  private static final String EXTRA_PLAYLIST_ID = "clar.hindimusic.luna.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * An extra that is the name of the playlist file to load from or save to.
   */
  private static final String EXTRA_FILENAME = "clar.hindimusic.luna.PlaylistManager.extra.FILENAME";

  /**
   * An extra that provides the maximum age in milliseconds that is acceptable
   * for reusing the saved version of the playlist.
   * <p/>
   * If the saved version is outside of this range, the status is set to STALE and no playlist is loaded.
   */
  public static final String EXTRA_MAX_AGE_IN_MILLISECS = "clar.hindimusic.luna.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Extra that is the resource id for the string array of the files to expand.
   */
  public static final String EXTRA_FILES_RES_ID = "clar.hindimusic.luna.PlaylistManager.extra.FILES_RES_ID";

  /**
   * Extra that is the resource id for the string array of the titles of the files.
   */
  public static final String EXTRA_TITLES_RES_ID = "clar.hindimusic.luna.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * Extra that is the resource id for the string array of the descriptions of the files.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "clar.hindimusic.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Extra that is the resource id for the string array of the track types of the files.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "clar.hindimusic.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Extra to indicate if the expanded playlist should be saved to disk.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "clar.hindimusic.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preference key for the status of the Playlist Manager.
   */
  private static final String KEY_PLAYLIST_STATUS = "STATUS";

  /**
   * The key for the Shared Preferences set associated with the Playlist Manager .
   */
  private static final String PREFS_NAME = "clar.hindimusic.luna.Audioplayer_1628367083_475b2bd3a7.PlaylistManager";

  // Stores current playlist, so it doesn't have to be retrieved from disk
  private static Playlist currentPlaylist;

  // Set when a cancel request arrives; checked after loading and expanding.
  private volatile boolean cancelled;

  /**
   * The current loading/expanding status of the Playlist Manager.
   */
  private volatile PlaylistStatus status;

  /**
   * The Local broadcaster to broadcast a signal when the playlist is loaded, expanded or saved,
   * or if errors occur.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * The current playlist store object used while loading/saving.
   * <p/>
   * This is volatile because cancel requests reach it from the main thread.
   */
  private volatile Playlist.PlaylistStore store;

  /**
   * The current expander object used for expanding a playlist from string array resources.
   * <p/>
   * This is volatile because cancel requests reach it from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Creates and returns an Intent to load a saved playlist object with a specified file name.
   * <p/>
   * This does not actually start the service to perform the actual loading.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1628367083_475b2bd3a7_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // Passing 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age is
    // accepted. Without this extra the handler falls back to one day.
    long maxAge = 0;     // 0 disables the age check.
    intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, maxAge);

    return intent;
  }

  /**
   * A default Playlist Manager constructor.
   */
  public Audioplayer_1628367083_475b2bd3a7_PlaylistManager() {
    super("Audioplayer_1628367083_475b2bd3a7_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Loads and returns a saved playlist on the service background thread.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
    Playlist playlist =  null;

    // A new store replaces any earlier one, so a later cancel request reaches only the store of
    // the current load.
    store = new Playlist.PlaylistStore();

    if (store == null) {
      return playlist;
    }

    try {
      // The time is taken before reading, so a slow read does not add to the measured age of the
      // saved copy.
      long now = System.currentTimeMillis();

      store.load(this, fileName);

      // A cancelled or waiting store returns null without setting a status. The caller then
      // reports CANCELLED_LOADING instead of NOT_LOADED.
      if (store.isCancelled() || store.isWaiting()) {
        // The store was cancelled or waiting on a write; the caller checks for cancellation.
        return playlist;
      }

      // A negative age means the saved time lies in the future, for example after the clock moved
      // back. With a positive limit this counts as STALE: a limit of 86400000 and an age of -5 is
      // rejected, and so is an age of 90000000.
      long age = now - store.savedTimeMillis;

      if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
        setStatus(PlaylistStatus.STALE);
      } else {
        playlist =  store.readPlaylist(this);

        // The playlist was read, so set the state to FRESH.
        setStatus(PlaylistStatus.FRESH);
        // The status is FRESH before the audio service is told, so anything reading the status
        // from that call sees the new state.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException fnf) {
      // A missing file is NOT_FOUND instead of an error, since no playlist may have been saved
      // yet. No stack trace is printed for it.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Returns the last status saved by the Playlist Manager.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus updatedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null && settings.contains(KEY_PLAYLIST_STATUS)) {
      // valueOf throws if the stored name no longer matches a PlaylistStatus constant, for example
      // after a constant is renamed.
      updatedStatus
        = PlaylistStatus.valueOf(settings.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return updatedStatus;
  }

  /**
   * Returns the package path to use for the broadcast of actions
   */
  public static String getActionPrefix() {
    // For example this gives PREFS_NAME with a trailing dot.
    return PREFS_NAME + ".";
  }

  /**
   * Sets the current playlist for retrieval.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the playlist to a file with the given name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null or empty file name is still sent in the error broadcast. sendErrorBroadcast leaves
    // out only a null name.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);

      return;
    }

    // SAVING keeps onDestroy from cancelling the store while the write is in progress.
    setStatus(PlaylistStatus.SAVING);

    store = new Playlist.PlaylistStore(playlist);

    if (store == null) {
      return;
    }

    try {
      store.save(this, fileName);
      // SAVED is set before the broadcast, so receivers that read the status see the final value.
      setStatus(PlaylistStatus.SAVED);
      sendSavedBroadcast(fileName);
    } catch (IOException e) {
      e.printStackTrace();

      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
    }
  }

  /**
   * Sets the current playlist status.
   * <p/>
   * Caller should notify any listeners so they can update the user interface.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // Every change is also written to shared preferences, so that the static getStatus and the
    // is-methods can read it from other components.
    status = newStatus;
    saveStatus(KEY_PLAYLIST_STATUS, newStatus);
  }

  /**
   * Stores the status in the shared preferences under the given key.
   */
  private void saveStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        // commit writes synchronously on this worker thread, so the stored status is current
        // before the next step broadcasts.
        editor.commit();
      }
    }
  }

  /**
   * Sends a broadcast that the playlist was saved with the specified file name.
   */
  private void sendSavedBroadcast(String fileName) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    savedIntent.putExtra(EXTRA_FILENAME, fileName);

    // Broadcasts the Intent to receivers in this app.
    broadcaster.sendBroadcast(savedIntent);
  }

  /**
   * Sends a broadcast containing the current status of the service with an
   * optional filename and playlist id, if available.
   */
  private void sendErrorBroadcast(String fileName, String playlistId) {
    Intent errorIntent = new Intent();

    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // This uses the status already set by the caller, so setStatus must come before this call.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) errorIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    // Broadcasts the Intent to receivers in this app.
    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * Returns the current playlist, or null if none has been loaded or expanded yet.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns <code>true</code> if the service is actively expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns <code>true</code> if the service is actively loading or expanding a playlist.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns <code>true</code> if the service is actively saving or expanding
   * a playlist.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Loads or retrieves a local broadcaster instance.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel a store that is still working, unless it is saving.
    if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting())) {
      store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
    }

    // Cancel an expander that is still working.
    if (expander != null && (expander.isLoading() || expander.isExpanding())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles loading Playlist object in a background thread. Requests will be queued and handled one
   * at a time in order.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored first, so isLoading is true for the whole read.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);

      // When the extra is absent, saved playlists older than one day are treated as STALE.
      // createLoadIntent always passes 0 instead.
      long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, AlarmManager.INTERVAL_DAY);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

        // Cancellation is checked first, because a cancelled load also returns null and would
        // otherwise be reported as NOT_LOADED.
        if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);

          return;

        } else if (playlist == null) {
          // Loading of playlist was unable to complete, for some reason.  This is not considered an error
          // even though no playlist may be available because no playlist may actually have been saved yet.
          // The state and broadcasts handle the error condition.

          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells why the playlist was not loaded.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

          broadcaster.sendBroadcast(notLoadedIntent);

          return;
        }

        if (playlist != null) {
          // Create a signal to notify others that the playlist loading is done now.
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The loaded playlist becomes the base that a later ACTION_EXPAND expands.
          setCurrentPlaylist(playlist);

          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcaster.sendBroadcast(loadedIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Expanding needs a playlist that was loaded earlier; expanding never creates one from
      // nothing.
      if (currentPlaylist == null) {
        // currentPlaylist should have been set by a load already.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);

        return;
      }

      // The id is kept before expanding, because currentPlaylist is replaced on success and error
      // broadcasts name the original.
      String originalPlaylistId = currentPlaylist.id;

      Playlist expandedPlaylist = null;
      // The resource ids default to 0 when the extra is absent, and getStringArray throws for an
      // id that does not exist.
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Save the expanded playlist when requested and the file name is not empty.
      boolean saveAfterExpanding =
        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, currentPlaylist.id);
        return;
      } else if (currentPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The expander is kept in a field so that onStartCommand or onDestroy can cancel it from
          // the main thread.
          expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
          if (expander != null) {
            // Reads the arrays into strings from the files specified by the resource ids.
            String[] filesArray = resources.getStringArray(filesResId);
            String[] titlesArray = resources.getStringArray(titlesResId);
            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

            expander.title = currentPlaylist.title;
            expander.subtitle = currentPlaylist.subtitle;
            expander.description = currentPlaylist.description;
            expander.artwork = currentPlaylist.artwork;

            expandedPlaylist = expander
              .setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
          }
        }
      }

      // The expander is checked for cancellation even after expand returned, so a cancel during
      // expansion wins over a result.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, originalPlaylistId);
      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // The audio service is handed the expanded playlist.
        AudioService.onPlaylistExpanded(expandedPlaylist);

        // Sends a broadcast that the playlist was expanded and is now available.
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(expandedPlaylist);

        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

        broadcaster.sendBroadcast(expandedIntent);

        if (saveAfterExpanding) {
          // This saves the expanded playlist, because setCurrentPlaylist has already replaced
          // currentPlaylist.
          savePlaylist(currentPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, originalPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    // Cancel right away instead of waiting for the queued intent, so that the work
    // in progress can stop.
    if (intent != null && ACTION_CANCEL.equals(action)) {
      // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
      // the flag is volatile.
      cancelled = true;

      if (store != null) {
        store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }
      // The queued ACTION_CANCEL still reaches onHandleIntent, where it does nothing.
      stopSelf();
    }

    // Non-cancel intents are passed on so that IntentService queues them for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
