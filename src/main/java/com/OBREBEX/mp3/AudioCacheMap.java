package com.OBREBEX.mp3;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URL. At most capacity entries are kept; past that the least recently used
 * entry is dropped and its file deleted. Methods are synchronized because the saver and the
 * updater use a map from their worker threads.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean deleted);
    }

    /** Capacity 0: anything put into it is dropped at once, so it stays empty. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheEventSource.CacheStatusListener statusListener;
    public FileDeleteListener fileDeleteListener;

    /**
     * A capacity of 0 or less keeps the map empty.
     */
    private final int capacity;
    // Access order, so that the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after every put into items. The entry's file is deleted before the entry
            // is dropped.
            if (size() <= capacity) return false;
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileDeleteListener listener) {
        this.capacity = capacity;
        this.fileDeleteListener = listener;
    }

    private void deleteFile(String url, CacheItem item) {
        // An empty file name means the entry has nothing on disk.
        if (item.fileName.length() == 0) return;
        File f = new File(getDirectory(), item.fileName);
        if (f.exists()) {
            boolean deleted = f.delete();
            // This is reported only for a file that existed, with whether the delete succeeded.
            if (fileDeleteListener != null) fileDeleteListener.onFileDeleted(url, f.getPath(), deleted);
        }
    }

    /** The entry of url, created READY when there is none. */
    private CacheItem item(String url) {
        // In an access-ordered map, get counts as a use and moves the entry to the most recently
        // used end.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            // This put can evict the eldest entry and delete its file.
            items.put(url, item);
        }
        return item;
    }

    private void statusChanged(String url, CacheItem.Status s) {
        // The listener is called while this map's lock is held.
        if (statusListener != null) statusListener.onStatusChanged(url, s);
    }

    public synchronized void setStatus(String url, CacheItem.Status s) {
        item(url).status = s;
        statusChanged(url, s);
    }

    public synchronized void setProgress(String url, int p) {
        item(url).progress = p;
    }

    public synchronized void setProgressAndStatus(String url, int p, CacheItem.Status s) {
        CacheItem item = item(url);
        item.progress = p;
        item.status = s;
        statusChanged(url, s);
    }

    public synchronized void setCompleted(String url, boolean b) {
        item(url).completed = b;
    }

    public synchronized void setFileName(String url, String fileName) {
        // Null is stored as "", which marks an entry with no file.
        item(url).fileName = fileName != null ? fileName : "";
    }

    public synchronized boolean isComplete(String url) {
        CacheItem item = items.get(url);
        return item != null && item.completed;
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    /** A copy of the entry, or an empty item for an unknown URL. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        // Unlike get, containsKey leaves the least recently used order as it is.
        return items.containsKey(url);
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    /** The file's full path in the cache directory, or "" when the URL has no file name yet. */
    public synchronized String getFilePath(String url) {
        String fileName = getFileName(url);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * No Context is at hand here, so the folder "audio" under java.io.tmpdir is used: Android
     * points java.io.tmpdir at the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A name that is safe on any file system and unique per URL: SHA-1 hex plus the extension. */
    public String makeFileName(String url) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives two hex digits, so the 20-byte SHA-1 gives 40 characters.
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1; this is only the compiler's demand.
            name.append(String.format("%08x", url.hashCode()));
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // Only an extension of 1 to 8 letters or digits is kept: "a/song.mp3" gives the hash plus
        // ".mp3". Without a usable extension the name is the bare hash.
        if (ext != null && ext.matches("[A-Za-z0-9]{1,8}")) name.append('.').append(ext);
        return name.toString();
    }

    /** Copies the other map's entries that this one lacks; entries already here are kept. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        // A snapshot first, so that the two maps are never locked at once.
        Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                entries.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                // Merged entries go in as the most recently used. Past capacity, this map's own
                // oldest entries are evicted and their files deleted.
                if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * One line per entry, least recently used first: url, file name, completed, status, separated
     * by tabs (URLs carry no raw tabs or line breaks). The stream is flushed, not closed.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        // Iterating the entries does not change the access order.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // An entry without a file name is written with two tabs side by side.
            w.write(e.getKey() + "\t" + item.fileName + "\t" + item.completed + "\t" + item.status.name() + "\n");
        }
        // The buffered text only reaches out when flushed. The caller closes only the underlying
        // stream.
        w.flush();
    }

    /** Adds the entries written by writeTo. A line that does not parse makes it an IOException. */
    public synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            // Blank lines, such as a trailing one, are skipped.
            if (line.length() == 0) continue;
            // A limit of -1 keeps trailing empty fields, so a line with a stray tab at the end
            // gives five fields and is rejected.
            String[] f = line.split("\t", -1);
            if (f.length != 4) throw new IOException("Bad cache line: " + line);
            CacheItem item = CacheItem.empty();
            item.fileName = f[1];
            // Any text other than "true", in any case, reads as false.
            item.completed = Boolean.parseBoolean(f[2]);
            try {
                item.status = CacheItem.Status.valueOf(f[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache status: " + line);
            }
            // A later line for the same URL replaces the earlier one. Lines read before a bad line
            // stay in the map.
            items.put(f[0], item);
        }
    }
}
