/*
 * Reads the fixed 128-byte ID3v1 block at the end of a file into strings; read checks and slices
 * the block, and text decodes each fixed-width field.
 */
package com.moe.anasheed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The fields of a track's ID3v1 tag.
 */
public class TrackInfo {
    private static final int TAG_SIZE = 128;

    public String title;
    public String artist;
    public String album;
    public String year;
    public String comment;
    public String genre;

    /**
     * Reads the tag from the last 128 bytes of the file; null when the file has none.
     */
    static TrackInfo read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // A file shorter than the block cannot hold a tag, so it yields null rather than an
            // error.
            if (in.length() < TAG_SIZE) {
                return null;
            }
            byte[] tag = new byte[TAG_SIZE];
            in.seek(in.length() - TAG_SIZE);
            in.readFully(tag);
            // Without the "TAG" marker at the start of the block there is no tag.
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = text(tag, 3, 30);
            trackInfo.artist = text(tag, 33, 30);
            trackInfo.album = text(tag, 63, 30);
            trackInfo.year = text(tag, 93, 4);
            trackInfo.comment = text(tag, 97, 30);
            // The last byte is the genre number; masking makes it unsigned, so byte -1 gives
            // "255".
            trackInfo.genre = Integer.toString(tag[127] & 0xff);
            return trackInfo;
        }
    }

    /**
     * A field ends at its first zero byte.
     */
    private static String text(byte[] tag, int offset, int length) throws IOException {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        // Decoded as ISO-8859-1, so each byte is one character, then trimmed of padding spaces:
        // "Abc" followed by two spaces and then zeros gives "Abc".
        return new String(tag, offset, end - offset, "ISO-8859-1").trim();
    }
}
