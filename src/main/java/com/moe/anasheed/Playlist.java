/*
 * Holds a playlist's eleven string fields and its tracks, and moves them to and from a CSV file in
 * the app's private storage. PlaylistLoader reads in two steps: open parses every record and
 * checks the header, then read turns the remaining records into tracks, checking its volatile
 * state between records so that another thread can cancel. write does the reverse for the playlist
 * given to its constructor. PlaylistExpander builds tracks from parallel arrays with the same
 * cancellable state, and build copies the result into a plain Playlist.
 */
package com.moe.anasheed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its fields and its tracks. A playlist file in the app's private files is CSV: a
 * first record "playlist", the time it was written and the fields, then one record a track.
 */
public class Playlist {
    private static final String RECORD_TYPE = "playlist";
    /**
     * Must equal the number of values in fields() and setFields; a header record holds this many
     * plus two.
     */
    private static final int FIELD_COUNT = 11;

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String source;
    public String remoteDir;
    public String mediaDir;
    public String options;
    public final List<AudioItem> tracks = new ArrayList<>();

    String[] fields() {
        // This order is the CSV column order after the record type and the time, and setFields
        // reads values in the same order.
        return new String[] { id, title, description, author, imageUrl, link, category, source, remoteDir, mediaDir, options };
    }

    void setFields(List<String> values) {
        // Needs at least 11 values in this order; extra values are ignored, and fewer throw
        // IndexOutOfBoundsException.
        id = values.get(0);
        title = values.get(1);
        description = values.get(2);
        author = values.get(3);
        imageUrl = values.get(4);
        link = values.get(5);
        category = values.get(6);
        source = values.get(7);
        remoteDir = values.get(8);
        mediaDir = values.get(9);
        options = values.get(10);
    }

    /**
     * Reads a playlist file (open, then read) or writes one. Another thread may set the state to
     * CANCELLED; read stops there.
     */
    static final class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while read or write runs; finish keeps
         * a CANCELLED or FAILED state that was set meanwhile.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The header's second value after open; after write, the System.currentTimeMillis() value
         * taken when writing began.
         */
        long timestamp;
        private Playlist playlist;
        /**
         * The records after the header, as a view on open's list; null until an open succeeds.
         */
        private List<List<String>> trackRecords;

        PlaylistLoader() {
        }

        /**
         * For write: the playlist to save.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's records. A first record that is not a playlist's leaves the loader
         * failed.
         */
        void open(Context context, String filename) throws IOException {
            // The whole file is read before it is checked; an IOException from opening or reading
            // passes to the caller with the state left RUNNING.
            state = LoaderState.RUNNING;
            List<List<String>> records = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                for (List<String> record = Csv.readRecord(in); record != null; record = Csv.readRecord(in)) {
                    records.add(record);
                }
            }
            List<String> header = records.isEmpty() ? null : records.get(0);
            // A valid header has 13 values: "playlist", the time, then the 11 fields. An empty
            // file, a different count or a different type marks the loader failed without
            // throwing.
            if (header == null || header.size() != FIELD_COUNT + 2 || !RECORD_TYPE.equals(header.get(0))) {
                state = LoaderState.FAILED;
                return;
            }
            try {
                // A time that is not a whole number, such as "12.5", also fails the load.
                timestamp = Long.parseLong(header.get(1));
            } catch (NumberFormatException e) {
                state = LoaderState.FAILED;
                return;
            }
            // A new playlist is made here even when the loader was built with one.
            playlist = new Playlist();
            playlist.setFields(header.subList(2, header.size()));
            trackRecords = records.subList(1, records.size());
        }

        /**
         * Needs a successful open first, since it reads the playlist and trackRecords that open
         * sets.
         */
        Playlist read(Context context) throws IOException {
            for (List<String> record : trackRecords) {
                // Checked before each record: a cancel stops adding tracks, and the partial
                // playlist is still returned with the state left CANCELLED.
                if (state == LoaderState.CANCELLED) {
                    break;
                }
                // Each track record must have exactly four values; the first bad one fails the
                // whole read, and tracks added before it stay in the playlist.
                if (record.size() != 4) {
                    state = LoaderState.FAILED;
                    throw new IOException("Malformed track record: " + record);
                }
                playlist.tracks.add(new AudioItem(record.get(0), record.get(1), record.get(2), record.get(3)));
            }
            finish();
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The header time is taken once, before the file is opened.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer out = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))) {
                // The header mirrors what open expects: the type, the time, then the fields in
                // fields() order.
                List<String> header = new ArrayList<>(Arrays.asList(RECORD_TYPE, Long.toString(timestamp)));
                header.addAll(Arrays.asList(playlist.fields()));
                Csv.writeRecord(out, header.toArray(new String[0]));
                for (AudioItem track : playlist.tracks) {
                    // The column order is title, location, description, type.
                    Csv.writeRecord(out, track.title, track.location, track.description, track.type);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                // A write failure sets FAILED and rethrows the exception.
                throw e;
            }
            finish();
        }

        private void finish() {
            // Only RUNNING becomes DONE, so a CANCELLED or FAILED state set meanwhile is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        boolean isPending() { return state == LoaderState.PENDING; }

        boolean isRunning() { return state == LoaderState.RUNNING; }

        boolean isCancelled() { return state == LoaderState.CANCELLED; }

        boolean hasFailed() { return state == LoaderState.FAILED; }
    }

    /**
     * Builds a playlist with the expander's fields and one track per entry of files; the title,
     * description and type of a track stand at the same index of their arrays.
     */
    static final class PlaylistExpander extends Playlist {
        /**
         * The expander's own state, separate from any PlaylistLoader; it is volatile so that the
         * loop sees a cancel made on another thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * titles, descriptions and types must be at least as long as files; a shorter one throws
         * ArrayIndexOutOfBoundsException part way, and the tracks added before it stay.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // Cancellation is checked before each track, so a cancel keeps the tracks added so
            // far.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            // Returns itself so that expand and build can be chained.
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // build copies the fields and the current tracks into a plain Playlist, so tracks
            // added to the expander later do not reach it.
            playlist.setFields(Arrays.asList(fields()));
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() { state = PlaylistLoader.LoaderState.CANCELLED; }

        boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }

        boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }

        boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }
    }
}
