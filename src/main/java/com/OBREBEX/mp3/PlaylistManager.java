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

// The PlaylistManager performs long-running playlist management tasks on a separate worker thread.
public class PlaylistManager extends IntentService {
    // The PlaylistManager can be started with an Intent that specifies the action to be taken:
    
    // Loads a playlist from storage; if the playlist is successfully retrieved from storage, it is also handed to the AudioService.
    private static final String ACTION_LOAD = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.action.LOAD";
    // Adds new tracks from the resources to the current playlist, and optionally saves the expanded playlist to storage.
    static final String ACTION_EXPAND = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.action.EXPAND";
    // Saves the current playlist to storage.
    private static final String ACTION_SAVE = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.action.SAVE";
    // Attempts to cancel the current load/expansion operation.
    private static final String ACTION_CANCEL = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.action.CANCEL";

    // Name of the shared preferences in which the status is kept.
    private static final String PREFS_NAME = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager";
    
    // Intent extras:
    
    /**
     * (String) The name of the local private file to which to read and/or write a playlist.
     * <ol><li>For LOAD, if the file name is not provided, the method fails.</li>
     * <li>For EXPAND, the file name is used when the playlist is saved after expanding.</li>
     * <li>For SAVE, if the file name is not provided, the method fails.</li></ol>
     */
    static final String EXTRA_FILENAME = "com.OBREBEX.mp3.PlaylistManager.extra.FILENAME";
    // (long) The maximum allowable age in milliseconds of a playlist that is loaded; zero or less accepts any age.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.OBREBEX.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // (int) The ID of the array of track file names. For example, if <audio>R.array.track_list</audio>, use:
    // <code>.putExtra(EXTRA_FILES_RES_ID, R.array.track_list)</code>
    static final String EXTRA_FILES_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.FILES_RES_ID";
    // (int) The ID of the array of titles, to be associated one on one with those in EXTRA_FILES_RES_ID. For exampe, if
    // <audio>R.array.track_titles</audio>, use:
    // <code>.putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)</code>
    static final String EXTRA_TITLES_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.TITLES_RES_ID";
    // (int) The ID of the array of descriptions, to be associated one on one with those in EXTRA_FILES_RES_ID. For exampe, if
    // <audio>R.array.track_descriptions</audio>, use:
    // <code>.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)</code>
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // (int) The ID of the array of track types, to be associated one on one with those in EXTRA_FILES_RES_ID.
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.OBREBEX.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // (boolean): If this is true, the playlist is saved after it has been expanded by adding new tracks.
    // This extra is used only with the ACTION_EXPAND action.
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.OBREBEX.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * (String) The ID of the playlist that is broadcast on success for LOAD or EXPAND, and on some errors.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.OBREBEX.mp3.PlaylistManager.extra.PLAYLIST_ID";
    // (String) The name of the manager status, sent with error and not-loaded broadcasts.
    public static final String EXTRA_STATUS = "com.OBREBEX.mp3.PlaylistManager.extra.STATUS";

    // Broadcast message actions:
    // A broadcast is sent by onHandleIntent when the playlist is loaded successfully.
    public static final String ACTION_PLAYLIST_LOADED = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // A broadcast is sent by onHandleIntent when the playlist could not be loaded.
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // A broadcast is sent by onHandleIntent when the playlist has been saved.
    public static final String ACTION_PLAYLIST_SAVED = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // A broadcast is sent by onHandleIntent when the playlist has been expanded.
    public static final String ACTION_PLAYLIST_EXPANDED = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // A broadcast is sent by onHandleIntent when the playlist has encountered an error, including when loading is cancelled, or it is not expanded, or not saved.
    public static final String ACTION_ERROR = "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager.broadcast.ERROR";

    /**
     * Builds an intent that loads a playlist from a file.
     * @param context A Context for the application.
     * @param fileName String field used to identify the playlist of interest.
     * @return An intent to load a file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit class makes the intent reach only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero accepts a playlist of any age.
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file or I/O error. In every case except a plain
     * cancel, the reason is recorded as the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Save the loader so that it can be stopped
        playlistLoader = new Playlist.FileHandler();
        PlaylistStatus status;
        try {
            long loadMoment = System.currentTimeMillis();
            // A missing file throws FileNotFoundException here and gives NOT_FOUND.
            playlistLoader.open(this, fileName);
            // A cancel returns null without setting a status; the caller reports it.
            if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                return null;
            // Example: load at 10,000 ms and file modified at 4,000 ms give an age of 6,000 ms.
            // With a limit of 5,000 ms the file is STALE.
            long fileAge = loadMoment - playlistLoader.timestamp;
            // A file timestamp later than the load moment gives a negative age and is treated
            // as stale rather than fresh. The check applies only when a positive limit was
            // requested.
            if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // When a cancel comes during read, playlist is null here. FRESH is still set and
            // onPlaylistLoaded receives null, then the caller sets CANCELLED_LOADING.
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from the catch blocks, with playlist still null.
        setStatus(status);
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus. This lets activities query state across processes
     * or restarts; the result is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN both when nothing is stored and when the preferences are unavailable.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that EXPAND adds to and SAVE writes.
        currentPlaylist = playlist;
    }

    // Called for ACTION_SAVE, and for ACTION_EXPAND when saving after expanding
    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or missing name or a null playlist fails at once, with ERROR_SAVING and an
        // error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here, and broadcastError then leaves out the file name extra.
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Save the loader so that it can be stopped
            playlistLoader = new Playlist.FileHandler(playlist);
            // This loader replaces any earlier one, so a later CANCEL or onDestroy reaches only
            // it. Marking it cancelled does not stop write: the file is still written and SAVED
            // broadcast.
            try {
                playlistLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keeps the in-memory status used in broadcasts and the persisted status visible to readStatus
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        // Both copies are updated before this returns. broadcastError reads the in-memory one.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sent only after a successful write. Failures go through broadcastError.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private volatile Playlist.FileHandler playlistLoader;

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, which readStatus turns back with valueOf. Renaming a
                // PlaylistStatus constant makes an already stored name fail there.
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus that follows
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is sent as it stands at broadcast time, so setStatus must be called
        // before this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Null extras are left out, so receivers must allow for a missing file name or playlist
        // ID.
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    // The manager holds a reference to the current playlist so that it can be expanded at a later time.
    private static Playlist currentPlaylist = null;

     // The expander adds the tracks from the resources to the current playlist.
     private volatile Playlist.Expander playlistExpander;

    /**
     * currentPlaylist is static, so every instance of this service in the process sees the same
     * playlist, and it is lost with the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper to determine whether the manager is currently expanding.
     * @param cw Any ContextWrapper (activity or service).
     * @return true if the status is EXPANDING, otherwise false.
     */
    static boolean isExpanding(ContextWrapper cw) {
        // These helpers read the persisted status, which keeps its last value after the process
        // ends. A LOADING or EXPANDING stored before then still reads as such.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper to determine whether the manager is currently loading or expanding.
     * @param cw Any ContextWrapper (activity or service).
     * @return true if the status is LOADING or EXPANDING, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper to determine whether the manager is currently saving or expanding.
     * @param cw Any ContextWrapper (activity or service).
     * @return true if the status is SAVING or EXPANDING, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService handles intents one at a time on a single worker thread. Only onStartCommand,
     * on the main thread, sees a CANCEL while another intent runs.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // A LocalBroadcastManager keeps the broadcasts within the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // ACTION_CANCEL can be used to stop the load or expansion operation
    private volatile boolean cancelled;

    /**
     * While status is SAVING the loader is not marked cancelled, so a save can finish. A loader or
     * expander that is still started or running is cancelled.
     */
    @Override
    public void onDestroy() {
        // Shut down a loader or expander that is still working
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isStarted() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * The PlaylistManager performs the LOAD, EXPAND, or SAVE operation.
     * This method is not intended to be called directly by an activity; it is invoked on the worker thread for each started intent.
     *
     * @param intent The intent in which the action to be performed and related extras are specified.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // If the action is LOAD, load the playlist, and set the loaded items into the AudioService as needed.
                setStatus(PlaylistStatus.LOADING);

                // Retrieve the name of the file where the playlist was saved.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 1440 minutes * 60 * 1000 = 86,400,000
                // ms. createLoadIntent always passes 0, which disables the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000);

                // An empty or missing name fails before any file access, with ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Check whether a cancellation has been requested
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Any cancel wins over the load result: the service-wide flag, a cancelled
                    // loader, or an expander left cancelled by an earlier EXPAND. The flag is
                    // never cleared, so every later LOAD in this instance ends here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only when a load succeeds.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent unloadedIntent = new Intent();
                    unloadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
                    unloadedIntent.putExtra(EXTRA_STATUS, status.name());
                    unloadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(unloadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // If the action is EXPAND, add the tracks from the resources to the current playlist and broadcast the expanded playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // EXPAND needs a playlist loaded first or set through setCurrentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Import parameters from the intent
                int tracksResourcePtr = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourcePtr = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourcePtr = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResourcePtr = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Read here but used only for saving after expanding.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, so saving can be requested without a name;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                // This cancel arrived before this intent was handled, so no track is added.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    // Without resources, expandedPlaylist stays null and the result is
                    // ERROR_EXPANDING.
                    if (resources != null) {
                        // Build a new expander for the current playlist
                        this.playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                        // A missing extra yields resource ID 0, and getStringArray throws
                        // Resources.NotFoundException for it. All four arrays must be supplied
                        // and be the same length.
                        String[] files = resources.getStringArray(tracksResourcePtr);
                        String[] titles = resources.getStringArray(titlesResourcePtr);
                        String[] descriptions = resources.getStringArray(descriptionsResourcePtr);
                        String[] trackTypes = resources.getStringArray(trackTypeResourcePtr);
                        // The expander receives the same track collections as the current
                        // playlist, not separate ones. Tracks added by the expander may
                        // therefore also appear through the old playlist object.
                        this.playlistExpander.tracks = playlist.tracks;
                        this.playlistExpander.trackOrder = playlist.trackOrder;
                        this.playlistExpander.trackIndex = playlist.trackIndex;
                        this.playlistExpander.trackTypes = playlist.trackTypes;
                        // The expander copies only id and name, so the built playlist has null
                        // date, author, description and version. build returns null when a cancel
                        // came during addTracks, and the check below then reports
                        // CANCELLED_EXPANDING.
                        expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // This check runs even when the expander was not built in this call, so an
                // expander left from an earlier EXPAND that was cancelled still causes
                // CANCELLED_EXPANDING.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (expandedPlaylist != null) {
                    // A save that follows moves the status on to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist, which becomes currentPlaylist
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set after AudioService is told, so getCurrentPlaylist still returns the old
                    // playlist during onPlaylistExpanded.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                    // Saving happens after the EXPANDED broadcast, so listeners see the expansion
                    // before the PLAYLIST_SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If the action is SAVE, save the playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist is when this intent is handled. If it is null,
                // the result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, this action is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the caller asks to stop the operation, set the cancelled flag, which will stop the operation in progress as soon as possible.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread, while onHandleIntent runs on the worker thread. Both
            // fields are volatile so the worker sees the flags. The cancelled flag is never
            // cleared for the life of this service instance.
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf leads to onDestroy, which cancels any work that is still running.
            stopSelf();
        }
        // The CANCEL intent is also queued for onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
