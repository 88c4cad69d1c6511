/*
 * Shows a list of audio tracks with transport controls and drives a playback service and a
 * download cache service, both bound from onStart. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by the playlist manager service, whose local
 * broadcasts reach PlaylistManagerReceiver, which passes the list to the playback service through
 * applyPlaylist. AudioServiceReceiver updates the seek bar, title and play/pause buttons, but only
 * while this activity's playlist is the one the service holds. Shuffle and repeat modes persist in
 * shared preferences, and per-track actions such as track info, system sounds, sharing and
 * downloads come from a context menu.
 */
package clar.hindimusic.luna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio528079 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Shared by all instances and created in the static initializer; isParentReachable asks it
	 * whether the parent screen named "material" can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Refresh action from the options menu. It is null when needRefreshAction is false or the menu
     * is not built yet, and while it is null startRefreshIndicator sets startProgressPending
     * instead of expanding it.
     */
    protected MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and its cancel both
     * clear it, and it is saved so that a recreated activity knows a restored dialog must be
     * filled from the trackInfo fields.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the view, and
     * onPrepareDialog reapplies it through a posted scrollTo that runs once the description text
     * is laid out. Each fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for the track info dialog; onPrepareDialog hides a
     * section's heading, divider line and text whenever its string is null or empty, so setting
     * one to "" removes that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	private static boolean enabledFlag;
    private TextView trackTitleView;
    /**
     * Key for the first fully visible row, stored in the activity's own getPreferences file rather
     * than in the PREFS_NAME file that holds the shuffle and repeat modes.
     */
    private static final String AUDIO_LIST_POSITION = "listIndex";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; clicks and
     * broadcasts can arrive before the connection exists, so each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection is made. Together with bindRequested it
     * keeps onStart from issuing a second bindService while one is still pending, and onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound in onStart and released only in onDestroy; while it is null, download and delete
     * actions fall back to start-command intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingCacheRequest;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    boolean refreshOnResume;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest background pass that reconciles cache entries with files on disk; refreshPlaylistView
     * starts a new one each time and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Uri of the last live stream whose station lookup came back empty. It is written inside the
     * lookup callback and read by hasChanged, and volatile makes that write visible to whichever
     * thread reads it next. It is saved under STATE_LAST_BAD_7_HTML.
     */
    volatile String lastBadUri;
    /**
     * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it; each
     * result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_PROGRESS_TRACK_INFO) because onPrepareDialog reads it to start the lookup,
     * and it is saved so the lookup starts again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
	private int toolbarColor;
    private static final String AUDIO_NAME = "Audio";
    /**
     * Resolves to "clar.hindimusic.luna.AudioActivity"; this preferences file stores the
     * REPEAT_MODE and PLAYLIST_MODE values.
     */
    static final String PREFS_NAME = "clar.hindimusic.luna." + AUDIO_NAME + "Activity";
    /**
     * Key given to each PlaylistExpander built here, so the resource-built and the
     * manager-expanded playlists carry the same key.
     */
    static final String PLAYLIST_ID = "Audio528079/playlist_0";
    /**
     * Name of the JSON file the playlist manager loads, expands into and saves; loadPlaylist,
     * expandPlaylist, savePlaylist and the download-and-play load intent all pass it.
     */
    private static final String JSON_PLAYLIST = "Audio528079_playlist.json";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. loadPlaylist passes it as the allowed age of the saved
     * file, except that onCreate passes 0 while a track info dialog is showing or being restored.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // refresh every day
    /**
     * The three request codes also select the sound type: setSoundWithPermission and
     * onRequestPermissionsResult map 1 to ringtone, 2 to notification sound and 3 to alarm sound.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    /**
     * Context menu group ids. Each menu item's id carries the track position, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_FROM_BEGINNING = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Sound action and track waiting on a permission prompt or on the write-settings screen; -1
     * means nothing is pending, and each outcome of the prompts sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackPosition = -1;
    /**
     * Stays -1 until onCreate fills it with AppTheme.defaultId; it is used only to name the theme
     * in the fallback share text.
     */
    int themeId = -1;
    /**
     * One toast reused by showToast, so repeated mode toggles replace its text instead of stacking
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for controls and text. applyThemeColors overwrites it, so this starting value remains
     * only when no toolbar theme resolves and no swatch color arrives.
     */
    private int activeColor = -536870913;
    /**
     * These flags decide which sound and share entries onCreateItemMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar as an action with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it
     * from lookup callbacks run where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and elapsed time once a second while playing.
     */
    private Runnable progressRunnable;
    private String statusText;
    private int rotation = -1;
    /**
     * Set when the refresh indicator is requested before the options menu exists;
     * onCreateOptionsMenu then expands the refresh item. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Track to play from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * onServiceConnected or refreshPlaylistView consumes it once, whichever runs with both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * True when Playlist.needsRefresh reports that the resource tracks must be expanded; the
     * playlist is then loaded, expanded and saved through the manager, and onStop and onRestart
     * act on it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh action; saved across recreation.
     */
    private boolean needRefreshAction;
    private int inactiveColor = -536870913;
    /**
     * Works like autoPlayTrack but starts the first track; it is cleared once acted on.
     */
    private boolean autoPlayPending;

    /**
     * The constructor only builds progressRunnable, which copies the service position into the
     * seek bar and elapsed-time label and reposts itself every 1000 ms while the service is
     * playing.
     */
    public Audio528079() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns quietly when the service is unbound or onStop has dropped the seek bar,
                // which also ends the repost loop.
                if (audioService == null || seekBar == null) {
                    return;
                }
                int progress = audioService.getPosition();
                String text;
                // A position of -1 means the service has none; the bar still receives -1, which
                // SeekBar clamps to its minimum, and the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormatter.format(progress);
                }
                else {
                    seekBar.setProgress(progress);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                // Reposting only while playing means a pause or stop ends the loop;
                // refreshPlayerUi posts it again when it sees playback running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        };
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track and
     * player state. A service without a playlist simply receives it. When the service holds a
     * different list that does not match the new one, it returns without handing anything over.
     * Otherwise the service's current index is carried over, or, if that index no longer points at
     * the service's current item, the item is searched for in the new list by item and then by
     * uri.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing to apply before the service is bound or when no list was delivered.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service list that does not match the new one belongs to other playback;
                // returning here leaves it in place.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int serviceIndex = servicePlaylist.currentIndex();
                // The index is trusted only while the item at it is still the service's current
                // track. Example: the service reports index 3, but its current item now sits at
                // index 5 of the new list; the lookup finds 5 and that index is used.
                if (serviceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(serviceIndex),
                        audioService.getCurrentItem())) {
                    int trackIndex = -1;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        // Falls back to matching by uri when the item itself is not found.
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    }
                    serviceIndex = trackIndex;
                }
                // A result of -1 or an out-of-range index leaves the new list's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(serviceIndex)) {
                    newPlaylist.setCurrentIndex(serviceIndex);
                }
            }
            // Carries the service's player state over so the rows reflect whether it is playing,
            // paused or stopped.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        // Each setPlaylist call in this activity is followed by trackIndex = 0.
        audioService.trackIndex = 0;
    }

    /**
     * Yields "audio_event" from AUDIO_NAME.
     */
    private static String analyticsEventName() {
        return AUDIO_NAME.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_NAME;
    }

    /**
     * On connection it refreshes the controls, starts the pause blink when this list is paused in
     * the service, and reconciles playlists: an empty service receives this list without playing,
     * and a matching service list replaces this one so activity, adapter and service share the
     * service's instance. Any pending auto-play runs next, then the mode indicators repaint.
     * onStart begins this bind and onStop ends it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference; the code below still checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused track on this list starts blinking at once, as the Paused broadcast would
            // have done.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service has nothing to keep, so it takes this list, and
                // setPlayImmediately(false) keeps it from starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlayImmediately(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setPlayImmediately(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits for the connection because playTrackAt needs the service; each
                // flag is consumed here so the request runs at most once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Reapplied after binding because getShuffleMode and getRepeatMode can fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Opens the shared cache file "audio_cache.dat" first and then hands this activity's own
     * "Audio528079_cache.dat" to mergeAndDelete. Disconnection clears the bound flag and any
     * pending cache request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio528079_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * TitleBlinker calls this runnable to toggle the elapsed-time label between visible and
     * invisible, so a paused track blinks its time; stopTitleBlink restores visibility because the
     * toggling can stop on an invisible frame.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    /**
     * Parent screen class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
	  return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    static {
		// Runs once when the class loads, before any instance can call isParentReachable.
		parentChecker = new AndromoActivity.ParentChecker();
		enabledFlag = true;
    }
    
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

    /**
     * Builds the "listening to" text for an item. The title comes first, with whichever of artist,
     * album and year are present in parentheses: "Song", "A" and "1999" give "Song (A, 1999)", and
     * album "B" with year "1999" but no artist give "Song (B, 1999)". Without a title the uri
     * alone is used. The pieces are always wrapped in the listening_to string, also for a null
     * item.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty fields count, so "" behaves like null.
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = title + " (";
                    if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasAlbum) {
                            itemText = itemText + ", " + album;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText = itemText + year;
                    }
                    itemText = itemText + ")";
                }
                else {
                    itemText = title;
                }

                // Only items whose isStream() is true get their uri appended after a space; others
                // are described by their tags alone.
                if (item.isStream()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else {
                // An untitled item is shown by its uri, whether or not it is a stream.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = itemText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Second step of setting a system sound, after write-settings access. The pending code and
     * track are stored first because the rationale dialog and onRequestPermissionsResult read them
     * later. Without storage permission it either explains and then asks, or asks directly, and
     * the answer arrives in onRequestPermissionsResult. With permission already granted it calls
     * setAsSound with the matching sound type and clears the pending pair.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackPosition = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
            // explanation dialog comes before the new request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code sent here comes back in onRequestPermissionsResult,
                                // which picks the sound type from it.
                                ActivityCompat.requestPermissions(Audio528079.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            // Cancel, and any other button, drops the pending action so a later
                            // result cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackPosition = -1;
                        }
                    }
                };

                // Dismissing with back or a touch outside also drops the pending action.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                    }
                };

                // The dialog answers later, so the method returns here with the pending pair still
                // set.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            // Already granted: the code is mapped to its sound type, and an unknown code does
            // nothing.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(permissionTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setAsSound(permissionTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setAsSound(permissionTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the allowed age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("clar.hindimusic.luna.Audio528079.PlaylistManager.action.LOAD", null, this,
                Audio528079_PlaylistManager.class);
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.FILENAME", JSON_PLAYLIST);
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the check passes.
     */
    static boolean canWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. PHONE_TYPE_NONE, as on devices
     * without a voice radio, gives false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    static boolean hasTelephony(Context context) {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card returns false.
     */
    static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // true when the cache service knows a local file for this path and it exists
    boolean cacheFileExists(String path) {
        // getItemPath is called only after the null and empty checks, so a missing path
        // never reaches the File constructor.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Shows the track info dialog for a live stream. Clearing the task and pending item first
     * leaves a late cancel of the progress dialog nothing to cancel. The work is posted to the
     * handler so the progress dialog is removed and the info dialog shown from the main thread.
     * The empty-info sentinel is compared by identity and leads to a dialog with only title and
     * description.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    String shoutcastInfoText;
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        // The station description is appended to the title after a blank line:
                        // "Radio" and "Hits" give "Radio", two line separators, then "Hits".
                        if (shoutcastInfo.getDescription().length() > 0) {
                            title = title + lineSeparator + lineSeparator + shoutcastInfo.getDescription();
                        }
                        trackInfoTitle = title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // string resource.
                        shoutcastInfoText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        shoutcastInfoText = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    // Live streams get no artist, album or year here, so those dialog sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields above into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * Routes the transport buttons and mode indicators by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play always hands this list to the service first, so tapping it switches the service
            // to this screen's playlist, then sends the play action for the list's current index,
            // or 0 without a list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null? playlist.currentIndex() : 0;
                    intent.putExtra("clar.hindimusic.luna.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("clar.hindimusic.luna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing another list, previous and next only move this
                // list's cursor and redraw the rows; otherwise the service itself moves between
                // tracks.
                if (!isCurrentPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next) {
                if (!isCurrentPlaylistActive()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle, saving the mode
                // and showing a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three supported types.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Validates the request, then hands the work to SetRingtoneService with the item, the playlist
     * folder and the sound type. The checks run in order: external storage mounted, playlist
     * present, index valid, track not live, and telephony present when the type is ringtone; each
     * failure shows its own toast. Notification and alarm sounds skip the telephony check.
     */
    private void setAsSound(int trackPosition, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.itemAt(trackPosition);
                }
                if (item != null) {
                    // Live streams cannot become system sounds; the toast names the sound type
                    // that was asked for.
                    if (!item.source.isLive()) {
                        if (hasTelephony(this) || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("clar.hindimusic.luna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("clar.hindimusic.luna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("clar.hindimusic.luna.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's list, so playback of another list still shows Play here. Buttons are looked up on
     * first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; a layout without it is ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private boolean hasChanged(String uri) {
        // True when uri is non-null and differs from the last uri that returned no stream info. A
        // live uri that failed once is not queried again until the saved value changes.
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Puts the bar and elapsed label back to zero when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Besides the dialog texts, saves the pending lookup item so onCreate can restart the lookup.
     * The scroll position is read only while the dialog is showing; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Present only while a lookup is in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadUri);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Fields are restored in onCreate from the same bundle, so this only calls through.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children. Cancelling the progress
     * dialog cancels the running lookup and removes the dialog, so the next showDialog builds and
     * prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Indeterminate, since it only signals that a lookup is running.
            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog, and also when the framework restores managed dialogs after
     * recreation. For the info dialog it fills each section from the trackInfo fields; for the
     * progress dialog it starts the lookup chosen by the pending item's kind: a station lookup for
     * live streams, a tag read from an asset file descriptor for assets, or a lookup by uri
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        CharSequence title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The five sections follow the same rule: a non-empty value shows heading,
                    // divider and text; otherwise all three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied only when a description is
                            // shown; the post defers it until the new text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            // Set by onContextItemSelected before showDialog, or restored from the bundle in
            // onCreate.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A uri that already came back empty is not looked up again; the dialog then
                    // opens with title and description only.
                    if (hasChanged(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfo.InfoReceiver infoReceiver = new ShoutcastInfo.InfoReceiver() {
                            @Override
                            public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
                                // An empty result records the uri in lastBadUri before the plain
                                // info is shown.
                                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                                else {
                                    lastBadUri = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog can stop it.
                        final TrackLookupTask task = new TrackLookupTask(infoReceiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    // Shared by the asset and stream lookups. It clears the task fields, then
                    // posts to the handler to remove the progress dialog and show the info dialog.
                    // A null result shows only title and description.
                    InfoReceiver infoReceiver = new InfoReceiver() {
                        @Override
                        public final void onInfoReceived(final AudioInfo audioInfo) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                        if (audioInfo != null) {
                                            // A non-empty tag title wins: tag "Intro" replaces
                                            // item title "Track 1", while an empty tag title keeps
                                            // "Track 1". Album, artist and date come from the tags
                                            // as they are.
                                            trackInfoTitle = audioInfo.getTitle().length() > 0? audioInfo.getTitle() : item.title;
                                            trackInfoAlbum = audioInfo.getAlbum();
                                            trackInfoArtist = audioInfo.getArtist();
                                            trackInfoYear = audioInfo.getDate();
                                        }
                                        else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        // Non-live tracks have no station text, so that section
                                        // stays hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through an AssetFileDescriptor; anything else is looked up
                    // by its uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoReceiver);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            // Asset paths are resolved relative to the playlist folder when one is
                            // set. For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            // A dialog restored while the playlist still loads has no folder yet.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            // openFd throws when the asset is missing or stored compressed; the
                            // catch below then shows the dialog with title and description only.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoReceiver);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed through a post, after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Private preferences named PREFS_NAME, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Builds the options menu from audio_list_options_menu, pins or removes share, and keeps the
     * refresh action only when needRefreshAction is set. If the refresh indicator was requested
     * before the menu existed, which startProgressPending records, it is started now that the item
     * is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes; repeat marks the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu actions; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Scrolls to the current track only when the list has a valid current index;
                // otherwise a toast says there is none.
                if (playlist != null && playlist.isValidIndex(playlist.currentIndex())) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                handled = true;
                // Share text is chosen in order: the service's title, unless it is the no_track
                // placeholder, plus the uri for a stream; else the local current item through
                // describeItem; else a listening_to text naming the theme from AppTheme.themeName.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Stream uris are appended after a space, as describeItem does.
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem audioItem = playlist.currentItem();
                    shareText = describeItem(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.themeName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Refresh stores the scroll position so restoreListPosition can return to it once the
            // expanded list is shown, then asks the manager to expand again; the indicator stops
            // on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        refreshOnResume = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The saved preference comes first; the playlist's mode, then the service's, then OFF serve as
     * fallbacks when no saved mode is read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedPlaylistMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF when unset; a stored string that is not a RepeatMode
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE" the same way, defaulting to SEQUENTIAL, with the same exception for an
     * unknown name.
     */
    private Playlist.ShuffleMode readSavedPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, repaints the indicator, saves
     * the mode and shows toastText when it is non-empty; the options menu passes null for no
     * toast. The service's list is reshuffled only when it is not the same as this list according
     * to sameAs, so one list is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = playlist == null || !servicePlaylist.sameAs(playlist);
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, so the stored mode is in place before
                // the toast shows.
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, repaints the indicator, saves it under
     * "REPEAT_MODE" and shows toastText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the icon
     * and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
     * gets the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(DisplayUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager, which
     * saves the result to JSON afterwards. An expander-built list with the current modes and this
     * class as owner becomes the manager's current playlist before the EXPAND intent is sent, so
     * it is in place when the manager handles the intent. The refresh indicator runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("clar.hindimusic.luna.Audio528079.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio528079_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        Audio528079_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528079_track_files);
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528079_track_titles);
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528079_track_descriptions);
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528079_track_types);

        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.FILENAME", JSON_PLAYLIST);
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top (0) when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(AUDIO_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row and, once a playlist exists, its player state name and
     * current index under PREF_PLAYER_STATE and PREF_CURRENT_TRACK, all in getPreferences rather
     * than in PREFS_NAME.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example an empty list, and is stored
            // as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(AUDIO_LIST_POSITION, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when bound, loaded, and this list matches the service's; many controls change
     * behavior on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Makes position current, then asks the service to play it with this list. Nothing is sent
     * when the adapter is missing or has no item there. When the service is not bound yet, the
     * same play intent also binds it so the controls connect once playback starts; otherwise the
     * controls refresh at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setPlayImmediately(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("clar.hindimusic.luna.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi treat the title as unset and
            // take the service's title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * statusText keeps the title for instance state and for comparisons with the no_track
     * placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with row layout
     * audio_list_row_audio528079 and this activity in its first three arguments. It then restores
     * the scroll position, starts a CacheSyncTask and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(Audio528079.this,
                    Audio528079.this,
                    Audio528079.this,
                    playlist, R.layout.audio_list_row_audio528079);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // activity must be set before execute, since doInBackground reads everything through it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is loading, or is paused on another list;
                // a service already playing, or paused on this list, is left alone. The request is
                // cleared either way. Example: another list is playing, so the condition is false
                // and autoPlayTrack becomes -1 without playing.
                if (audioService.isLoading() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener mainListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, mainListener)
                .setNegativeButton(android.R.string.cancel, mainListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Sets this list as the manager's current playlist, then asks the manager to save it to the
     * JSON file; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("clar.hindimusic.luna.Audio528079.PlaylistManager.action.SAVE", null,
                this, Audio528079_PlaylistManager.class);
        intent.putExtra("clar.hindimusic.luna.PlaylistManager.extra.FILENAME", JSON_PLAYLIST);
        Audio528079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.startBlink();
        }
    }

    /**
     * Forces the label visible after stopping, since the blinker may stop while it is hidden; does
     * nothing before the label has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stopBlink();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empty or null text shows nothing; the single toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again because onStop
     * clears it. When this list is the service's, the bar is enabled with the track duration as
     * maximum, position and total time are shown, and the progress loop starts if playing.
     * Otherwise the bar is disabled, both times read 0:00, the title becomes no_track, blinking
     * stops and the rows redraw.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken when no title view is cached, no title is set,
                    // or the placeholder is showing.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    String value;
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 with the bar at 0; a duration of -1 below
                    // likewise shows 0:00 as total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        value = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }
                    setCurrentTimeText(value);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        value = TimeFormatter.format(duration);
                    }
                    else {
                        value = "0:00";
                    }
                    setTotalTimeText(value);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is the service's; the elapsed
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns from the write-settings screen. If access was granted and an action is pending, it
     * continues into the storage permission step; if not, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings(this)) {
                if (permissionRequestCode != -1 && permissionTrackPosition != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackPosition);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each sound code runs setAsSound only when the first result is granted; an empty
     * grantResults, which the platform sends when the request is interrupted, counts as refused.
     * The pending pair is cleared afterwards in every case, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackPosition = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs off the main thread to bring cache entries in line with files on disk and with the
     * service's playback, returning true when any entry changed so onPostExecute redraws the rows.
     * When the service is bound it also starts queued downloads while the network is available,
     * marks stale PLAYING or STREAMING entries as STOPPED, and marks the service's current item as
     * STREAMING, PLAYING or PAUSED. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by refreshPlaylistView before execute.
         */
        Audio528079 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Needs both a playlist and the cache service; without them it returns false and
            // nothing redraws.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean network = NetworkChecker.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceAudioItem = null;
                    // Another list's current item must not mark rows here, so items are compared
                    // against an empty item instead.
                    if (currentPlaylist) {
                        serviceAudioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceAudioItem = AudioItem.emptyItem();
                    }
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(serviceAudioItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.ready) {
                                    // A file counts as present while it is on disk. Missing
                                    // ready items are marked not downloaded, and missing
                                    // DOWNLOADED items are reset to NONE.
                                    boolean exists = activity.cacheFileExists(cacheItem.path);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean exists = activity.cacheFileExists(cacheItem.path);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // A queued entry starts downloading only with network available
                                // and only for downloadable, non-live items.
                                if (network && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.ItemStatus.PLAYING ||
                                        status == CacheItem.ItemStatus.STREAMING) {
                                    // A row still marked as playing is set to STOPPED when this
                                    // list is not the service's or the row is not the service's
                                    // current item.
                                    if (!currentPlaylist || !isPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row that is the service's current item takes the service's
                            // state: STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (currentPlaylist) {
                                if (isPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.ItemStatus.STREAMING);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.ItemStatus.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Unbound path: only presence on disk is reconciled, since playback state is
                    // unknown.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.ready) {
                                    boolean exists = activity.cacheFileExists(cacheItem.path);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean exists = activity.cacheFileExists(cacheItem.path);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw; otherwise the rows redraw only when something
            // changed.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts and ignores each one while this list is not
     * the service's, so playback of another list leaves these controls alone. STATE_CHANGED
     * updates buttons, blink, bar and title by state and then redraws the rows; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("clar.hindimusic.luna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("clar.hindimusic.luna.extra.STATE");
                intent.getIntExtra("clar.hindimusic.luna.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing already shows Pause and clears the bar, before playback actually
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows Play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("clar.hindimusic.luna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int position = intent.getIntExtra("clar.hindimusic.luna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("clar.hindimusic.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("clar.hindimusic.luna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while
                // stopped becomes "" if a real title is shown, matching the Stopped handling
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("clar.hindimusic.luna.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("clar.hindimusic.luna.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("clar.hindimusic.luna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.hindimusic.luna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("clar.hindimusic.luna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved modes, pass it through applyPlaylist and refresh the list and
     * indicators; LOADED also saves it and refreshes the controls, while EXPANDED stops the
     * refresh indicator. NOT_LOADED expands from resources instead, and an ERROR with status
     * ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service held no
                // list or this screen's previous list.
                boolean currentPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager holds the delivered playlist as its static current one; a null
                // result changes nothing.
                Playlist current = Audio528079_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    // Saved preference modes override whatever modes the delivered list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service held this screen's old list, it now receives the new
                    // instance too.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio528079_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The indicator stops whether or not a playlist was delivered.
                stopRefreshIndicator();
            }
            else if ("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("clar.hindimusic.luna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Coming back from a stopped state, an expandable list is brought up to date from the
     * manager's last status: EXPANDED starts another expansion and SAVED a load with the one-day
     * age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio528079_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListPosition();
        refreshOnResume = false;
    }

    /**
     * Reads the player type, binds the playback service with the START action unless a bind is
     * done or pending, binds the cache service, and registers the three local receivers once each;
     * onStop undoes all of these except the cache binding. broadcastManager must already be set,
     * which onCreate does. The final refreshPlayerUi shows disabled controls until the connection
     * arrives, or the live state when already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("clar.hindimusic.luna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("clar.hindimusic.luna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("clar.hindimusic.luna.broadcast.STATE_CHANGED");
            filter.addAction("clar.hindimusic.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("clar.hindimusic.luna.broadcast.POSITION_CHANGED");
            filter.addAction("clar.hindimusic.luna.broadcast.TRACK_CHANGED");
            filter.addAction("clar.hindimusic.luna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("clar.hindimusic.luna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("clar.hindimusic.luna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("clar.hindimusic.luna.Audio528079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio528079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Flags are reset after unbinding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh item and clears startProgressPending, so a later menu build does
        // not restart it.
        stopRefreshIndicator();
    }

    /**
     * Cancels a running info lookup, drops the service reference, stops blinking and releases the
     * cache service, which stays bound from onStart until here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stopBlink();
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * Loads the ad into contentAdLayout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the screen in order: the local broadcast manager needed by onStart, the inflated
     * control bar and its click listeners, the recycler view, the theme id, restored instance
     * state, auto-play from the intent, then the playlist. While the manager is expanding, the
     * list arrives later through PlaylistManagerReceiver; otherwise an expandable list is loaded
     * from JSON and a fixed list is built from resources and shown at once. Volume keys, ads,
     * rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528079_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler and its linear layout manager are set before any playlist view refresh,
        // which needs both.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.defaultId(this);
        }

        // Either a showing dialog or a pending lookup counts as restoring track info, which
        // changes the age passed to loadPlaylist below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is expanding, no new load or build starts; the running expansion
        // delivers the list.
        if (!Audio528079_PlaylistManager.isExpanding(this)) {
            int trackTypesArrayId = R.array.Audio528079_track_types;
            int trackSourcesArrayId = R.array.Audio528079_track_files;

            playlistExpandable = Playlist.needsRefresh(this,
                    trackTypesArrayId, trackSourcesArrayId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start loads with the one-day age of 86,400,000 ms; restoring track info
                // passes 0 instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo?
                        MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Fixed list: built from the four resource arrays with the saved modes and shown
                // at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, trackSourcesArrayId,
                        R.array.Audio528079_track_titles,
                        R.array.Audio528079_track_descriptions, trackTypesArrayId);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start during expansion the flags are derived here; after recreation they
            // came from the bundle.
            if (savedInstanceState == null) {
                int trackTypesArrayId = R.array.Audio528079_track_types;
                int trackSourcesArrayId = R.array.Audio528079_track_files;
                playlistExpandable = Playlist.needsRefresh(this,
                        trackTypesArrayId, trackSourcesArrayId);
                needRefreshAction = playlistExpandable;
            }
            // The indicator shows while the manager is busy and stops on PLAYLIST_EXPANDED,
            // ERROR_EXPANDING or onStop.
            if (Audio528079_PlaylistManager.isSavingOrExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    // -1 derives the colors from the toolbar theme
    private void applyThemeColors(int color) {
        // Sets activeColor from the toolbar theme or from the given color, and derives
        // inactiveColor by adjusting it with the toolbar theme; without a resolvable theme
        // inactive equals active. Transport buttons and the time and title texts take the active
        // color, while shuffle and repeat indicators get the inactive tint until
        // updateShuffleIndicator and updateRepeatIndicator repaint them for the current mode.
        if (color == -1) {
            int resolvedRes = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resolvedRes != 0) {
                activeColor = DisplayUtils.themeColor(DisplayUtils.themeContext(Audio528079.this, resolvedRes));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int resolvedRes = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resolvedRes != 0) {
            inactiveColor = DisplayUtils.adjustColor(
                    DisplayUtils.themeContext(this, resolvedRes), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch gave no background, so the control bar keeps its color; the
        // foreground value then goes to applyThemeColors, where -1 means derive from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Expands the refresh item when it exists; otherwise startProgressPending records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Adds per-track entries whose item id is the track position; an invalid position or missing
     * playlist leaves the menu empty. Track info needs a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony(this)) {
            menu.add(GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemMenu; -1 goes to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound entries first need write-settings access on API 23 and later;
                        // without it the user is sent to the settings screen, and onActivityResult
                        // continues from there into the storage permission step.
                        if (canWriteSettings(this)) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings(this)) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings(this)) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                    position);
                        }
                    }
                    break;
                case GROUP_SHARE: {
                    if (shareEnabled) {
                        // Sharing a row uses describeItem; a missing playlist or item shows a
                        // toast instead of opening the chooser.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.themeName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Builds a service PendingIntent for AudioService PLAY carrying the track index,
                // playlist id, manager prefix, title and a nested PendingIntent that reloads the
                // JSON playlist. The cache service receives it with the download, directly when
                // bound or as the AUTOPLAY_INTENT extra of a DOWNLOAD start command. Each
                // PendingIntent takes its own code from RequestCodes.nextCode, so they do not
                // replace each other.
                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int requestId = RequestCodes.nextCode();
                            Playlist playlist = this.playlist;
                            String extraTitle = audioItem.title;
                            Intent intent = new Intent("clar.hindimusic.luna.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("clar.hindimusic.luna.extra.TRACK_INDEX", position);
                            intent.putExtra("clar.hindimusic.luna.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("clar.hindimusic.luna.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("clar.hindimusic.luna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio528079_PlaylistManager.getActionPrefix());
                            if (extraTitle != null && !extraTitle.isEmpty()) {
                                intent.putExtra("clar.hindimusic.luna.extra.TITLE", extraTitle);
                            }
                            Intent loadIntent = Audio528079_PlaylistManager.createLoadIntent(this, JSON_PLAYLIST);
                            intent.putExtra("clar.hindimusic.luna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestId, intent, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pi);
                                }
                                else {
                                    Intent cacheIntent = new Intent("clar.hindimusic.luna.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("clar.hindimusic.luna.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("clar.hindimusic.luna.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("clar.hindimusic.luna.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD: {
                    // Download only: the bound service downloads directly, otherwise a DOWNLOAD
                    // command with AUTOPLAY false is started.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("clar.hindimusic.luna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("clar.hindimusic.luna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("clar.hindimusic.luna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both play entries call playTrackAt with the row's position.
                case GROUP_PLAY:
                case GROUP_PLAY_FROM_BEGINNING:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE: {
                    // Pause and stop act only on this list's current track while the service holds
                    // this list.
                    if (audioService != null && playlist != null
                            && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                        audioService.trackIndex = 0;
                        audioService.setPlayImmediately(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                        audioService.trackIndex = 0;
                        audioService.setPlayImmediately(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Resetting the current track of the active list seeks the player to 0 and clears
                // its cached progress; any other track only has its cached progress set to 0,
                // which needs the cache service. Rows redraw when something changed.
                case GROUP_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                            audioService.trackIndex = 0;
                            audioService.setPlayImmediately(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.uriAt(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.uriAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE start
                // command when unbound.
                case GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("clar.hindimusic.luna.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("clar.hindimusic.luna.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * First step of setting a system sound on API 23 and later: stores the pending code and track,
     * then explains why write-settings access is needed. OK opens ACTION_MANAGE_WRITE_SETTINGS for
     * this package with request code 50, whose result reaches onActivityResult; Cancel or
     * dismissing drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionTrackPosition = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page of this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:clar.hindimusic.luna"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Row taps play the tapped track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
}
