package com.OBREBEX.mp3;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

// A playlist: its details and its tracks, each with a file, a title, a description and a type.
public class Playlist implements Serializable {
    String id;
    String name;
    String date;
    String author;
    String description;
    String version;
    // {file, title, description} of each track, in the order the tracks were added
    ArrayList<String[]> tracks = new ArrayList<>();
    // The play order, as positions in tracks
    ArrayList<Integer> trackOrder = new ArrayList<>();
    // The position in tracks of each track's file
    HashMap<String, Integer> trackIndex = new HashMap<>();
    // The type of each track, by position in tracks
    ArrayList<String> trackTypes = new ArrayList<>();

    // Builds a playlist from an existing one by adding tracks; a file already in the playlist is skipped.
    static class Expander extends Playlist {
        /**
         * Volatile so that a cancel from another thread stops the addTracks loop.
         */
        private volatile FileHandler.State state = FileHandler.State.READY;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only READY becomes RUNNING, so a cancelled expander stays cancelled.
            if (state == FileHandler.State.READY) state = FileHandler.State.RUNNING;
            // titles, descriptions and types must be at least as long as files. A cancel stops the
            // loop, and the tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A file repeated within files is also added only once, at its first position.
                if (trackIndex.containsKey(files[i])) continue;
                // The new track's position is the current size. With 3 tracks, the next file gets
                // position 3 in trackIndex and trackOrder.
                trackIndex.put(files[i], tracks.size());
                trackOrder.add(tracks.size());
                tracks.add(new String[] {files[i], titles[i], descriptions[i]});
                trackTypes.add(types[i]);
            }
            return this;
        }

        // Returns null when cancelled.
        Playlist build() {
            if (isCancelled()) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.date = date;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            // The lists are handed over, not copied, so the built playlist and the expander share
            // them.
            playlist.tracks = tracks;
            playlist.trackOrder = trackOrder;
            playlist.trackIndex = trackIndex;
            playlist.trackTypes = trackTypes;
            state = FileHandler.State.DONE;
            return playlist;
        }

        void cancel() {
            state = FileHandler.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == FileHandler.State.CANCELLED;
        }

        boolean isStarted() {
            return state == FileHandler.State.STARTED;
        }

        boolean isRunning() {
            return state == FileHandler.State.RUNNING;
        }
    }

    // Reads a playlist from, or writes it to, a private file of the app (Java serialization).
    static class FileHandler {
        enum State { READY, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * PlaylistManager sets this directly from the main thread to cancel, hence volatile.
         */
        volatile State state = State.READY;
        // Last-modified time of the opened file
        long timestamp;
        private Playlist playlist;
        private String fileName;

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        void open(Context context, String name) throws FileNotFoundException {
            File file = context.getFileStreamPath(name);
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            fileName = name;
            // Taken at open. PlaylistManager measures the file's age from it.
            timestamp = file.lastModified();
            moveTo(State.STARTED);
        }

        // Returns null when cancelled.
        Playlist read(Context context) throws IOException {
            moveTo(State.RUNNING);
            if (isCancelled()) return null;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                playlist = (Playlist) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                moveTo(State.FAILED);
                // Every read failure leaves the handler FAILED and reaches the caller as an
                // IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            moveTo(State.DONE);
            // A cancel during the read still returns null, though the playlist was read.
            return isCancelled() ? null : playlist;
        }

        void write(Context context, String name) throws IOException {
            moveTo(State.RUNNING);
            // MODE_PRIVATE replaces any existing file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
            moveTo(State.DONE);
        }

        // A cancelled handler stays cancelled.
        private void moveTo(State next) {
            if (state != State.CANCELLED) state = next;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
