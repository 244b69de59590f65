/*
 * Runs both playlist manager services through the same scenarios, one test run per class, each
 * with its own action and broadcast name prefix. Intents are named prefix + ".action." + action
 * and carry extras under EXTRA. The managers' static helpers are reached by reflection through
 * call(). A local broadcast receiver registered before each test collects every broadcast. run()
 * starts the service once per test, passes each intent to that same instance, and pumps the main
 * looper until the expected number of broadcasts has arrived.
 */
package com.OBREBEX.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

// Both playlist managers, driven by the intents and read through the broadcasts that the app uses.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extras share one prefix for both managers; only the action and broadcast names differ.
     */
    private static final String EXTRA = "com.OBREBEX.mp3.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds the service class and its name prefix; "{0}" names each run after the
        // class.
        return Arrays.asList(new Object[][] {
                {AudioplayerPlaylistManager.class, "com.OBREBEX.mp3.Audioplayer_1580137604_151db07ebb.PlaylistManager"},
                {PlaylistManager.class, "com.OBREBEX.mp3.Audioplayer_1580151249_7411dff735.PlaylistManager"}});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Created by the first run() and reused, so later intents in the same test, including CANCEL,
     * reach the running instance.
     */
    private IntentService service;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        // All five broadcast suffixes a manager can send, each under this run's prefix.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + ".broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each test starts with no current playlist.
        call("setCurrentPlaylist", (Playlist) null);
    }

    private Object call(String name, Object... args) throws Exception {
        // The first declared method with a matching name is used, so overloads are not told apart.
        // invoke(null) works only for static methods, and setAccessible reaches private ones.
        for (Method method : manager.getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String fileName) {
        Intent intent = new Intent(prefix + ".action." + action, null, app, manager);
        // A null name leaves out the FILENAME extra, which SAVE needs.
        return fileName == null ? intent : intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expandIntent(String fileName) {
        // The resource arrays describe the tracks. SAVE_AFTER_EXPANDING makes an expansion send
        // two broadcasts: PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return intent("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.track_list)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // Starts the manager, or hands the intent to the running one, and waits for `count` broadcasts;
    // returns the last one's action suffix.
    private String run(Intent intent, int count) throws InterruptedException {
        int expected = broadcasts.size() + count;
        if (service == null) service = Robolectric.buildService(manager, intent).create().get();
        // The start id increases with each delivered intent; the IntentService does the work on
        // its own thread.
        service.onStartCommand(intent, 0, 1);
        // Waits up to five seconds, then requires exactly the expected count, so a missing or an
        // extra broadcast fails.
        for (long end = System.currentTimeMillis() + 5000; broadcasts.size() < expected && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(expected, broadcasts.size());
        String action = broadcasts.get(expected - 1).getAction();
        // For example, "….broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void savedPlaylistLoadsBackAsCurrent() throws Exception {
        Playlist playlist = new Playlist.Expander("p1", "Mine").build();
        call("setCurrentPlaylist", playlist);
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "list"), 1));
        call("setCurrentPlaylist", (Playlist) null);

        assertEquals("PLAYLIST_LOADED", run((Intent) call("createLoadIntent", app, "list"), 1));
        assertEquals("p1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("Mine", loaded.name);
        // Loading also gives the playlist to AudioService, as the same object.
        assertSame(loaded, AudioService.playlist);
        assertEquals("FRESH", call("readStatus", app).toString());
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED", run((Intent) call("createLoadIntent", app, "absent"), 1));
        assertEquals("NOT_FOUND", status(last()));

        call("setCurrentPlaylist", new Playlist.Expander("p1", "Old").build());
        run(intent("SAVE", "old"), 1);
        // Back-dates the saved file by 60 s. With a maximum age of 1000 ms, loading it reports
        // STALE.
        assertTrue(app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 60000));
        assertEquals("PLAYLIST_NOT_LOADED", run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L), 1));
        assertEquals("STALE", status(last()));

        // An empty file name fails the load, and the failure is also stored as the saved status.
        assertEquals("ERROR", run(intent("LOAD", ""), 1));
        assertEquals("ERROR_LOADING", status(last()));
        assertEquals("ERROR_LOADING", call("readStatus", app).toString());
    }

    @Test
    public void expandedTracksAreSavedAndLoadBack() throws Exception {
        call("setCurrentPlaylist", new Playlist.Expander("p2", "New").build());
        assertEquals("PLAYLIST_SAVED", run(expandIntent("tracks"), 2));
        // ".broadcast." is 11 characters, so the substring leaves "PLAYLIST_EXPANDED".
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(prefix.length() + 11));
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, ((Playlist) call("getCurrentPlaylist")).tracks.size());
        assertSame(call("getCurrentPlaylist"), AudioService.playlist);

        call("setCurrentPlaylist", (Playlist) null);
        assertEquals("PLAYLIST_LOADED", run((Intent) call("createLoadIntent", app, "tracks"), 1));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        String[] files = app.getResources().getStringArray(R.array.track_list);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        for (int i = 0; i < files.length; i++) {
            // trackOrder gives each position's key into tracks, where track[0] is the file and
            // track[1] the title. trackIndex maps a file name to its position in trackTypes.
            String[] track = loaded.tracks.get(loaded.trackOrder.get(i));
            assertEquals(files[i], track[0]);
            assertEquals(titles[i], track[1]);
            assertEquals("mp3", loaded.trackTypes.get(loaded.trackIndex.get(files[i])));
        }
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        // No current playlist, since @Before cleared it, so the expansion fails.
        assertEquals("ERROR", run(expandIntent("x"), 1));
        assertEquals("ERROR_EXPANDING", status(last()));

        call("setCurrentPlaylist", new Playlist.Expander("p3", "Unnamed").build());
        // With no file name the save fails, and the failed expansion above created no "x" file.
        assertEquals("ERROR", run(intent("SAVE", null), 1));
        assertEquals("ERROR_SAVING", status(last()));
        assertFalse(app.getFileStreamPath("x").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        call("setCurrentPlaylist", new Playlist.Expander("p4", "Cancelled").build());
        run(intent("SAVE", "saved"), 1);
        // CANCEL is delivered without waiting, because no broadcast is expected for it.
        service.onStartCommand(intent("CANCEL", null), 0, 2);

        assertEquals("ERROR", run((Intent) call("createLoadIntent", app, "saved"), 1));
        assertEquals("CANCELLED_LOADING", status(last()));
        assertEquals("ERROR", run(expandIntent(null), 1));
        assertEquals("CANCELLED_EXPANDING", status(last()));
        // Queued behind the expansion: nothing more was reported for it
        assertEquals("ERROR", run(intent("SAVE", null), 1));
        assertEquals("ERROR_SAVING", status(last()));
        // The cancelled expansion added no tracks to the current playlist.
        assertTrue(((Playlist) call("getCurrentPlaylist")).tracks.isEmpty());
    }

    @Test
    public void busyHelpersAnswerFromTheSavedStatus() throws Exception {
        String[] statuses = {"UNKNOWN", "LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Columns are isExpanding, isLoadingOrExpanding and isSavingOrExpanding, one row per
        // status. For example, EXPANDING answers true to all three, and SAVING only to the third.
        boolean[][] answers = {{false, false, false}, {false, true, false}, {true, true, true},
                {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the manager's preferences under "STATUS". commit()
            // is synchronous, so the helpers read the new value.
            app.getSharedPreferences(prefix, Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], answers[i][0], call("isExpanding", app));
            assertEquals(statuses[i], answers[i][1], call("isLoadingOrExpanding", app));
            assertEquals(statuses[i], answers[i][2], call("isSavingOrExpanding", app));
        }
    }
}
