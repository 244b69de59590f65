package com.OBREBEX.mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The launcher: shows the current playlist's tracks in a grid; a tap opens the editor on the track's
// ID3v1 tag, a long press opens it on what the media store knows of the track.
public class AudioplayerActivity extends Activity {
    // The app's private file in which the playlist manager keeps the playlist
    static final String PLAYLIST_FILE = "playlist";
    // The dialogs shown through showDialog
    static final int DIALOG_TAG_EDITOR = 2;
    /**
     * The dialog ids must differ, because showDialog keeps one dialog per id.
     */
    static final int DIALOG_LOADING = 3;

    // The file whose tag could not be read; set by AudioplayerActivityItemLoadCallback on the worker
    volatile String failedPath;
    // What the tag editor shows, and the file it saves to
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagYear;
    String tagComment;
    String tagPath;
    // True while the tag editor is open
    boolean editingTags;

    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * The adapter is set in onCreate and is null before that.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    // A single thread, so that the reads and writes of a tag happen in the order they were asked for
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // The editor built last; the dismissal of an older one must not end the editing
    private Dialog tagEditor;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts the expansion, whose EXPANDED broadcast later lands in
            // showPlaylist. LOADED and EXPANDED refresh the grid.
            if (PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass is needed.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The item is captured at each bind, so a recycled view acts on the track it shows
                // now.
                final AudioItem item = items.get(position);
                ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTrackInfo(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        lookUpTags(item);
                        // Returning true consumes the long press, so it does not also count as a
                        // tap.
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // The manager's broadcasts carry this category, and a filter must list every category to match
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the load's broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Tag writes already asked for still finish
        worker.shutdown();
        super.onDestroy();
    }

    // No saved playlist: start one from the placeholder tracks in the resources, and keep it
    private void expandPlaylist() {
        // An empty playlist under PLAYLIST_FILE is made current before the expansion is requested.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander(PLAYLIST_FILE, getString(R.string.app_name)).build());
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null,
                this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_list);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    // Shows the current playlist's tracks in play order
    private void showPlaylist() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        items.clear();
        if (playlist != null) {
            File music = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            // The values in trackOrder index tracks. In each track, [0] is the file name in the
            // music folder and [1] is the title.
            for (Integer position : playlist.trackOrder) {
                String[] track = playlist.tracks.get(position);
                items.add(new AudioItem(track[1], new File(music, track[0]).getPath()));
            }
        }
        // The whole list is rebuilt, so every visible view binds again.
        adapter.notifyDataSetChanged();
    }

    // Tap: read the track's tag off the main thread; the callback opens the editor, or records the failure
    private void showTrackInfo(final AudioItem item) {
        // showLoadedTag removes this dialog once the tag has been read.
        showDialog(DIALOG_LOADING);
        final AudioplayerActivityItemLoadCallback callback = new AudioplayerActivityItemLoadCallback(this, item);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A failure recorded by an earlier load must not count for this one
                failedPath = null;
                // failedPath is checked right after this call, so the callback must have run by
                // the time load returns.
                Id3InfoLoader.load(item.path, callback);
                // The check compares paths, so a failure recorded for another file does not count.
                if (item.path.equals(failedPath)) {
                    runOnUiThread(new AudioplayerActivityLoadFailedRunnable(AudioplayerActivity.this));
                }
            }
        });
    }

    // Long press: ask the media store for the track's artist, album and year off the main thread
    private void lookUpTags(final AudioItem item) {
        showDialog(DIALOG_LOADING);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The match is on the DATA column, the file's path, so only a track the media
                // store has indexed at item.path is found.
                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR},
                        MediaStore.Audio.Media.DATA + "=?", new String[] {item.path}, null);
                // Without a cursor the lookup is skipped and the info runnable is posted instead.
                if (cursor == null) {
                    runOnUiThread(new AudioplayerActivityItemInfoRunnable(AudioplayerActivity.this, item));
                    return;
                }
                TagLookupResult found = null;
                try {
                    // Only the first matching row is used. With no row, found stays null.
                    if (cursor.moveToFirst()) {
                        found = new TagLookupResult(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                    }
                } finally {
                    // The cursor is closed before posting, whether or not a row was read.
                    cursor.close();
                }
                // The result is copied to a final local so that the inner Runnable can capture it.
                final TagLookupResult result = found;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // result is null when no row matched.
                        new AudioplayerActivityItemInfoCallback(AudioplayerActivity.this, item).onResult(result);
                    }
                });
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id once and then reuses the dialog. Only removeDialog makes the
        // next call build it again.
        if (id == DIALOG_LOADING) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == DIALOG_TAG_EDITOR) return createTagEditor();
        return super.onCreateDialog(id);
    }

    // The editor shows the tag fields as they are now; it is removed and rebuilt for each track
    private Dialog createTagEditor() {
        final View view = getLayoutInflater().inflate(R.layout.tag_editor, null);
        final int[] fields = {R.id.tag_title, R.id.tag_artist, R.id.tag_album, R.id.tag_year, R.id.tag_comment};
        String[] values = {tagTitle, tagArtist, tagAlbum, tagYear, tagComment};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) view.findViewById(fields[i])).setText(values[i]);
        }
        ((TextView) view.findViewById(R.id.tag_path)).setText(tagPath);
        // The file this editor was built for
        final String path = tagPath;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.edit_tags)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] texts = new String[fields.length];
                        for (int i = 0; i < fields.length; i++) {
                            // The texts are read from the views when Save is pressed, so the
                            // user's edits are what gets saved.
                            texts[i] = ((EditText) view.findViewById(fields[i])).getText().toString();
                        }
                        // The order is title, artist, album, year, comment, the same as fields.
                        saveTags(path, new Id3Info(texts[0], texts[1], texts[2], texts[3], texts[4]));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissals arrive posted: an older editor's may come after a newer one has opened
                if (dialog == tagEditor) editingTags = false;
            }
        });
        // This is set before the dialog is returned, so the dismiss check compares against the
        // newest editor.
        tagEditor = dialog;
        return dialog;
    }

    // Writes the tag on the worker, after any read of the same file asked for earlier
    private void saveTags(final String path, final Id3Info info) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs after any read of the file queued earlier on the single worker.
                    info.write(new File(path));
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AudioplayerActivity.this, R.string.unable_to_save_tags, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // AudioplayerActivityItemLoadCallback calls this on the worker with the tag it read; the fields
    // are filled on the main thread, where the editor reads them.
    static void showLoadedTag(final AudioplayerActivity activity, final AudioItem item, final Id3Info info) {
        // The tag fields and the dialogs are touched only on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_LOADING);
                removeTagEditor(activity);
                activity.tagTitle = info.title;
                activity.tagArtist = info.artist;
                activity.tagAlbum = info.album;
                activity.tagYear = info.year;
                activity.tagComment = info.comment;
                activity.tagPath = item.path;
                // Nulls become "" before the editor is built from these fields.
                replaceNullTagFields(activity);
                // This is set before showDialog replaces tagEditor, so a late dismissal of the
                // removed editor leaves it true.
                activity.editingTags = true;
                clearFailedPath(activity);
                activity.showDialog(DIALOG_TAG_EDITOR);
            }
        });
    }

    static void replaceNullTagFields(AudioplayerActivity activity) {
        // Media store columns can be null: the editor shows them as empty text
        if (activity.tagTitle == null) activity.tagTitle = "";
        if (activity.tagArtist == null) activity.tagArtist = "";
        if (activity.tagAlbum == null) activity.tagAlbum = "";
        if (activity.tagYear == null) activity.tagYear = "";
        if (activity.tagComment == null) activity.tagComment = "";
    }

    static void removeTagEditor(AudioplayerActivity activity) {
        // An editor built for an earlier track goes, so that the next one is built afresh from the fields
        activity.removeDialog(DIALOG_TAG_EDITOR);
    }

    static void clearFailedPath(AudioplayerActivity activity) {
        // The editor opens for a track, so a failure recorded for an earlier load is stale
        activity.failedPath = null;
    }
}
