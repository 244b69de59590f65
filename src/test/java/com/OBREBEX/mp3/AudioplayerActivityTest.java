/*
 * Runs AudioplayerActivity under Robolectric: its start-up playlist flow, its grid span on two
 * screen configurations, and the tag editor reached by tap or long press. launch() builds the
 * activity and then plays the system's part for every PlaylistManager intent it starts, handling
 * each one on the test thread and counting them in intentsHandled. Track files are written to the
 * app's external music folder. Tag reading happens off the main thread, so awaitEditor and
 * awaitToasts pump the main looper until the dialog or toast appears. The static playlist state
 * and mediaRow are shared across tests, and tearDown resets them.
 */
package com.OBREBEX.mp3;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    // A few bytes of an MPEG audio frame, for the files the tests put in the music folder
    private static final byte[] AUDIO = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44, 0, 0, 0, 0};
    /**
     * Order of the editor's fields as fields() returns them: the first five match the indices of
     * the edited values, and the path comes last and is never typed into.
     */
    private static final int[] EDITOR = {R.id.tag_title, R.id.tag_artist, R.id.tag_album, R.id.tag_year, R.id.tag_comment, R.id.tag_path};

    // The media store's row: {path, artist, album, year}
    static Object[] mediaRow;

    /**
     * Media store for the long-press test, registered under the "media" authority. It answers only
     * an equality query on the DATA column whose argument equals mediaRow[0]. It then returns
     * artist, album and year as one row in the projection's columns.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other selection or path gives an empty cursor, and the editor then shows empty
            // artist, album and year fields.
            if ((MediaStore.Audio.Media.DATA + "=?").equals(selection) && args[0].equals(mediaRow[0])) {
                cursor.addRow(Arrays.copyOfRange(mediaRow, 1, 4));
            }
            return cursor;
        }

        /**
         * onCreate must return true for the provider to be set up; the other operations are never
         * used by these tests.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Every launched activity is kept so that tearDown can pause, stop and destroy it in lifecycle
     * order.
     */
    private final List<ActivityController<AudioplayerActivity>> controllers = new ArrayList<>();
    private int intentsHandled;

    @After
    public void tearDown() {
        for (ActivityController<AudioplayerActivity> controller : controllers) controller.pause().stop().destroy();
        // The current playlist and the service's playlist are static, so clearing them stops one
        // test's loaded playlist from satisfying the next test's LOAD.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        mediaRow = null;
    }

    @Test
    public void startShowsPlaceholderTracksThenTheSavedPlaylist() {
        assertEquals(Arrays.asList("Track one", "Track two", "Track three"), titles(launch()));
        assertEquals(2, intentsHandled); // LOAD found nothing, EXPAND made and saved the playlist
        // Next start, in a new process: the saved playlist is loaded, not expanded again
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("Track one", "Track two", "Track three"), titles(launch()));
        // Only one more intent was handled: a LOAD that found the saved file.
        assertEquals(3, intentsHandled);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletGridSpanFollowsItsWidth() {
        // Columns as wide as 2 would be on the screen: 6 across three screens
        assertEquals(6, spanOfGridThreeScreensWide());
    }

    @Test
    public void phoneGridKeepsTwoColumns() {
        // With the default phone configuration, the span stays at 2 even though the grid is three
        // screens wide.
        assertEquals(2, spanOfGridThreeScreensWide());
    }

    @Test
    public void tapOpensEditorOnTagAndSavedEditsShowOnNextTap() throws Exception {
        AudioplayerActivity activity = launch();
        // The title is padded with spaces, and the editor shows it trimmed to "Song".
        byte[] tag = tag("Song  ", "Singer", "Record", "1999", "Fine");
        tag[126] = 9; // ID3v1.1 track number, after the comment's NUL
        File file = mp3("track01.mp3", tag);
        item(activity, 0).performClick();
        AlertDialog editor = awaitEditor();
        assertEquals(Arrays.asList("Song", "Singer", "Record", "1999", "Fine", file.getPath()), fields(editor));

        String[] edited = {"Other song", "Band", "Album", "2024", "Better"};
        for (int i = 0; i < edited.length; i++) ((TextView) editor.findViewById(EDITOR[i])).setText(edited[i]);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(); // the button's click reaches its listener through the main looper
        item(activity, 0).performClick();
        assertEquals(Arrays.asList("Other song", "Band", "Album", "2024", "Better", file.getPath()), fields(awaitEditor()));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(AUDIO.length + 128, bytes.length); // the tag was replaced, not added
        // The last three bytes are the comment's terminating NUL, track 9 and genre 12, so saving
        // kept the old tag's track number and genre.
        assertArrayEquals(new byte[] {0, 9, 12}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
    }

    @Test
    public void tapOnMissingOrUntaggedFileShowsToast() throws Exception {
        AudioplayerActivity activity = launch();
        item(activity, 0).performClick(); // track01.mp3 is not there
        awaitToasts(1);
        // A file with audio but no tag gives the second toast.
        mp3("track02.mp3", new byte[0]);
        item(activity, 1).performClick();
        awaitToasts(2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressFillsEditorFromMediaStoreOrLeavesItEmpty() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AudioplayerActivity activity = launch();
        String path = music("track01.mp3").getPath();
        // Set after launch; the provider matches on this exact path, and the file need not exist.
        mediaRow = new Object[] {path, "Singer", "Record", 1999};
        item(activity, 0).performLongClick();
        // The title comes from the track list rather than the media store, and the comment is
        // empty because the row has none.
        assertEquals(Arrays.asList("Track one", "Singer", "Record", "1999", "", path), fields(awaitEditor()));
        // No row for the second track: its editor replaces the first one, with nothing carried over
        item(activity, 1).performLongClick();
        assertEquals(Arrays.asList("Track two", "", "", "", "", music("track02.mp3").getPath()), fields(awaitEditor()));
    }

    @Test
    public void longPressWithoutMediaStoreShowsTitleAndPathAndSaveAddsTag() throws Exception {
        AudioplayerActivity activity = launch();
        // An empty tag leaves a file with no tag to read.
        File file = mp3("track03.mp3", new byte[0]);
        item(activity, 2).performLongClick();
        AlertDialog editor = awaitEditor();
        assertEquals(Arrays.asList("Track three", "", "", "", "", file.getPath()), fields(editor));

        ((TextView) editor.findViewById(R.id.tag_artist)).setText("Band");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.editingTags);
        item(activity, 2).performClick();
        assertEquals(Arrays.asList("Track three", "Band", "", "", "", file.getPath()), fields(awaitEditor()));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(AUDIO.length + 128, bytes.length);
        // A tag created from scratch gets genre byte 255.
        assertEquals((byte) 255, bytes[bytes.length - 1]); // no genre
    }

    // Starts the activity, playing the system's part for the playlist manager it starts
    private AudioplayerActivity launch() {
        // setup() runs create, start, resume and visible, which lets the activity start its
        // playlist service.
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        controllers.add(controller);
        Intent intent;
        // Handling one intent can start another (LOAD finding nothing starts EXPAND), so the loop
        // runs until none is queued.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<PlaylistManager> manager =
                    Robolectric.buildService(PlaylistManager.class, intent).create();
            // onHandleIntent is called directly, so the work finishes here. The following idle()
            // then delivers its broadcasts to the activity.
            manager.get().onHandleIntent(intent);
            manager.destroy();
            intentsHandled++;
            idle();
        }
        return controller.get();
    }

    private int spanOfGridThreeScreensWide() {
        // Only created, so the grid's width can be set before its first layout.
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).create();
        controllers.add(controller);
        RecyclerView grid = controller.get().findViewById(R.id.track_grid);
        // For example, on the mdpi 1280dp tablet the screen is 1280 px, so the grid is 3840 px
        // wide.
        grid.getLayoutParams().width = 3 * controller.get().getResources().getDisplayMetrics().widthPixels;
        controller.start().resume().visible();
        idle();
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    private static List<String> titles(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        // Item views exist only for bound positions; all three tracks are bound after launch.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) titles.add(((TextView) item(activity, i)).getText().toString());
        return titles;
    }

    private static android.view.View item(AudioplayerActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not bound, so this
        // needs the item on screen.
        return ((RecyclerView) activity.findViewById(R.id.track_grid)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> fields(Dialog editor) {
        List<String> fields = new ArrayList<>();
        for (int id : EDITOR) fields.add(((TextView) editor.findViewById(id)).getText().toString());
        return fields;
    }

    private static File music(String name) {
        // The same file the editor shows as the track's path.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MUSIC), name);
    }

    private static File mp3(String name, byte[] tag) throws Exception {
        File file = music(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AUDIO);
            // The tag goes after the audio bytes, so the file is AUDIO.length + 128 bytes when a
            // tag is given.
            out.write(tag);
        }
        return file;
    }

    // An ID3v1 tag as a tagger writes it: title, artist, album, year, comment, genre 12
    private static byte[] tag(String... fields) {
        byte[] tag = new byte[128];
        // Byte offsets of "TAG", title, artist, album, year and comment. Only each string's own
        // length is copied, so the rest of every field stays zero-filled; ISO_8859_1 gives one
        // byte per character.
        int[] offsets = {0, 3, 33, 63, 93, 97};
        String[] texts = {"TAG", fields[0], fields[1], fields[2], fields[3], fields[4]};
        for (int i = 0; i < texts.length; i++) {
            System.arraycopy(texts[i].getBytes(ISO_8859_1), 0, tag, offsets[i], texts[i].length());
        }
        tag[127] = 12;
        return tag;
    }

    private static void idle() {
        // Runs every task already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The worker thread's answer reaches the main looper: wait a few seconds at most for the editor
    private static AlertDialog awaitEditor() throws InterruptedException {
        // 500 tries of 10 ms wait about five seconds. A ProgressDialog that is still showing is
        // skipped until the editor replaces it.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) return (AlertDialog) dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no tag editor");
    }

    private static void awaitToasts(int count) throws InterruptedException {
        // Waits until at least count toasts are shown, then requires exactly count, so an extra
        // toast also fails.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() < count; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(count, ShadowToast.shownToastCount());
    }
}
