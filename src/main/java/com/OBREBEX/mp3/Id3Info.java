package com.OBREBEX.mp3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

// The fields of a file's ID3v1 tag. The tag is the file's last 128 bytes: "TAG", then title (30),
// artist (30), album (30), year (4) and comment (30) in ISO-8859-1, padded with NULs, then a genre byte.
final class Id3Info {
    private static final int TAG_SIZE = 128;
    // StandardCharsets needs API 19; the app starts at 16
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    // Offset and width of each text field, in the order title, artist, album, year, comment
    private static final int[] OFFSETS = {3, 33, 63, 93, 97};
    /**
     * Title 3..32, artist 33..62, album 63..92, year 93..96, comment 97..126. Byte 127 is the
     * genre.
     */
    private static final int[] WIDTHS = {30, 30, 30, 4, 30};
    // Genre of a new tag: 255 stands for none
    private static final byte NO_GENRE = (byte) 255;

    String title;
    String artist;
    String album;
    String year;
    String comment;

    Id3Info(String title, String artist, String album, String year, String comment) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.comment = comment;
    }

    // Returns null when the file has no ID3v1 tag.
    static Id3Info read(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] tag = readTag(in);
            if (tag == null) return null;
            return new Id3Info(text(tag, 0), text(tag, 1), text(tag, 2), text(tag, 3), text(tag, 4));
        } finally {
            in.close();
        }
    }

    // Replaces the file's tag (its genre, and an ID3v1.1 track number, are kept), or appends a new one
    // when it has none.
    void write(File file) throws IOException {
        // Mode "rw" would create a missing file, and a tag alone is no track
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        try {
            byte[] tag = readTag(out);
            // With a tag, the new one is written in place at length - 128. Without one, it is
            // appended and the file grows by 128 bytes.
            long at = out.length();
            if (tag != null) {
                at -= TAG_SIZE;
            } else {
                tag = new byte[TAG_SIZE];
                System.arraycopy("TAG".getBytes(LATIN_1), 0, tag, 0, 3);
                tag[TAG_SIZE - 1] = NO_GENRE;
            }
            // ID3v1.1: a NUL then the track number end the comment, which keeps its first 28 bytes
            byte track = tag[TAG_SIZE - 3] == 0 ? tag[TAG_SIZE - 2] : 0;
            // track is taken before put, which overwrites bytes 125 and 126 with comment text or
            // NULs. A zero track byte means none, and the comment then keeps all 30 bytes.
            String[] values = {title, artist, album, year, comment};
            for (int field = 0; field < values.length; field++) {
                put(tag, field, values[field]);
            }
            if (track != 0) {
                tag[TAG_SIZE - 3] = 0;
                tag[TAG_SIZE - 2] = track;
            }
            out.seek(at);
            out.write(tag);
        } finally {
            out.close();
        }
    }

    // The file's last 128 bytes when they start with "TAG", otherwise null
    private static byte[] readTag(RandomAccessFile file) throws IOException {
        long length = file.length();
        // A file shorter than 128 bytes cannot hold a tag.
        if (length < TAG_SIZE) return null;
        byte[] tag = new byte[TAG_SIZE];
        file.seek(length - TAG_SIZE);
        file.readFully(tag);
        return tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? tag : null;
    }

    // A field's text up to its first NUL (ID3v1.1 keeps a track number after a NUL in the comment),
    // without trailing spaces
    private static String text(byte[] tag, int field) {
        int start = OFFSETS[field];
        // Scanning stops at the first NUL or at the field's width, so a field filled to its width
        // needs no NUL. Trailing spaces are dropped for tags padded with spaces.
        int end = start;
        while (end < start + WIDTHS[field] && tag[end] != 0) end++;
        while (end > start && tag[end - 1] == ' ') end--;
        return new String(tag, start, end - start, LATIN_1);
    }

    // Writes the text cut to the field's width and padded with NULs; characters outside
    // ISO-8859-1 become '?'
    private static void put(byte[] tag, int field, String text) {
        // A null value clears the field to NULs.
        byte[] bytes = (text == null ? "" : text).getBytes(LATIN_1);
        for (int i = 0; i < WIDTHS[field]; i++) {
            tag[OFFSETS[field] + i] = i < bytes.length ? bytes[i] : 0;
        }
    }
}
