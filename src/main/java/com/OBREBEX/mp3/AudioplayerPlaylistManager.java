package com.OBREBEX.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves a playlist to a file, or loads a playlist from a file, or expands the current playlist.
 *
 * Saves the status of the service/playlist after every status-change (so that the status
 * can be read whether or not the playlist-manager is still running).
 *
 * Broadcasts the results of loading, saving or expanding locally.
 */
public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Constants
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Each broadcast action is sent only through the local broadcast manager, so receivers must
     * register for these exact strings with that manager.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.broadcast.ERROR";
    // Actions recognized by this service itself...
    private static final String ACTION_LOAD = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager.action.CANCEL";
    // Keys in the extras...
    private static final String EXTRA_FILENAME = "com.OBREBEX.mp3.PlaylistManager.extra.FILENAME";
    /**
     * Expansion broadcasts and errors carry the playlist id under this key, while load broadcasts
     * carry both id and filename.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.OBREBEX.mp3.PlaylistManager.extra.PLAYLIST_ID"; // String for the playlist's id
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.OBREBEX.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86,400,000 ms, used only when a load intent has no max-age extra; createLoadIntent always
     * sends 0, which disables the age check.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // a day...just in case  no value is passed in the intent
    private static final String EXTRA_FILES_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.OBREBEX.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.OBREBEX.mp3.PlaylistManager.extra.STATUS";
    // Preference keys and file names
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate; the broadcast helpers would throw if called before it.
     */
    private LocalBroadcastManager mBroadcastManager = null;

    /**
     * Persistent state variables
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Non-persistent state variables
     */
    private static Playlist sCurrentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.FileHandler mPlaylistStore = null;
    private volatile Playlist.Expander mExpander = null;
    /**
     * Never reset to false, so once a cancel arrives every later load or expand handled by this
     * same instance reports as cancelled.
     */
    private volatile boolean mCancelled = false;
	
	/**
	 * Creates an IntentService, passing a name for its worker thread to super
	 */
    public AudioplayerPlaylistManager() {
        super("AudioplayerPlaylistManager");
    }

    /**
     * Just a helper to create intents for ACTION_LOAD in some limited way (not all the parameters)
     * @param filename the filename to load
     * @return the intent with the action and extras taken care of
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Passing 0 as max age makes loadPlaylist accept a file of any age, for example one last
        // written a week ago.
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled; the status saved by
     * setStatus tells which of these happened.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The store is kept in a field so onDestroy and onStartCommand can cancel it while it is
        // opening or loading.
        mPlaylistStore = new Playlist.FileHandler();
        try {
            // The current time is taken before the open, so a slow open does not make the file
            // look older than it is.
            long nowMilliSecs = System.currentTimeMillis();
            mPlaylistStore.open(this, filename);
            if (!mPlaylistStore.isCancelled() && !mPlaylistStore.isFailed()) {
                // For example, a file written 90,000,000 ms ago is stale under the one-day
                // default, because 90,000,000 is more than 86,400,000.
                long ageMilliSecs = nowMilliSecs - mPlaylistStore.timestamp;
                // A max age of zero or less accepts a playlist of any age
                if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                    playlist = mPlaylistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service receives the playlist before the caller stores it in
                    // sCurrentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (mPlaylistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Getters/Setters
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Defaults to UNKNOWN when no status has ever been saved.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws if the stored name does not match a constant of the enum.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // The trailing dot lets other keys be built by appending a suffix to the preferences name.
        return PLAYLIST_MANAGER_SHARED_PREFS_NAME + ".";
    }

    /**
     * Set the current playlist.
     * @param playlist to set as default/current
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file.
     * @param playlist containing the playlist information to be saved
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A separate store for the playlist being saved
            mPlaylistStore = new Playlist.FileHandler(playlist);
            try {
                mPlaylistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException, because the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status and store it in the shared preferences...
     * @param status is the new state
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;
        // Each change is written to disk right away, so readers in other components see the latest
        // state.
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Notify/broadcast that the playlist has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status under the given key in the shared preferences
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; this runs on the worker thread for every status
                // change.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns the reason for the error only from this status name.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These checks read the persisted status, not mStatus, so they work without a running
        // instance; a status left from a killed process may be stale.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel anything going on in this service...this will be a no-op if we've completed our work already
        if (mStatus != PlaylistStatus.SAVING) {
            if (mPlaylistStore != null && (mPlaylistStore.isStarted() || mPlaylistStore.isRunning())) {
                mPlaylistStore.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        if (mExpander != null && (mExpander.isStarted() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Hook method called by IntentService when a request arrives.  Requests arrive one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so an empty filename goes from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel check comes before the null check on the playlist, so a cancelled
                    // load is reported as an error even if a playlist was returned.
                    if (mCancelled || (mPlaylistStore != null && mPlaylistStore.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Notify/broadcast that the playlist has been loaded
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current only when the load was not
                        // cancelled.
                        sCurrentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(playlistLoadedIntent);
                    } else {
                        // Notify/broadcast that the playlist has NOT been loaded
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The not-loaded broadcast carries the reason, such as STALE or NOT_FOUND,
                        // as set by loadPlaylist.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Just like saving, expanding SHOULD save the playlist's status to the shared prefs
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist, to be expanded
                Playlist expandablePlaylist = sCurrentPlaylist;
                if (expandablePlaylist != null) {
                    String playlistId = expandablePlaylist.id;
                    // Resources (playlist file) information
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                        return;
                    } else {
                        // Expanding...
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the original id and name, and the fields below
                            // copy the remaining metadata, so the expanded playlist matches the
                            // original apart from its tracks.
                            mExpander = new Playlist.Expander(expandablePlaylist.id, expandablePlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            mExpander.date = expandablePlaylist.date;
                            mExpander.author = expandablePlaylist.author;
                            mExpander.description = expandablePlaylist.description;
                            mExpander.version = expandablePlaylist.version;
                            playlist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The expander is kept in a field, so this check can also see an expander left
                    // by an earlier request.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        Intent playlistExpandedIntent;

                        // To broadcast the expanded playlist for use by the activity
                        // Notify/broadcast that the playlist has been expanded
                        playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before listeners are
                        // notified, so they can read it with getCurrentPlaylist.
                        sCurrentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(playlistExpandedIntent);

                        if (saveAfterExpanding) {
                            // Save the expanded playlist to the file named in our Intent
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input; this earlier call also covers the
                // invalid input case.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancellation for onHandleIntent() and stop the work in progress
                mCancelled = true;
                if (mPlaylistStore != null) {
                    mPlaylistStore.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // stopSelf also triggers onDestroy, which cancels again; these calls are harmless
                // when nothing is running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
