/*
 * Base for the player screens. On create it registers for its playlist manager's local broadcasts,
 * and only then, if the manager holds no playlist yet, starts the manager service to load the
 * screen's CSV; a LOADED or EXPANDED broadcast then fills the list, and NOT_LOADED starts building
 * one. Each bound row sends a tap through ResultLoader to the screen's listener, which ends in
 * playLoadResult. A long press starts a background tag read whose outcome reaches the screen's
 * callbacks and then setTrackInfo. The activity keeps one MediaPlayer and one pending tag request
 * at a time, and clears both in onDestroy.
 */
package com.moe.anasheed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens do alike: list the tracks of the playlist that their playlist manager
 * loads (or builds and saves on the first start), play a track on a tap and show its track info on
 * a long press. Each screen joins this to its own manager and its callbacks $16..$19.
 */
public abstract class PlayerActivity extends Activity {
    /**
     * Extras always carry this fixed prefix, while actions use getManagerActionPrefix(), so the
     * manager service must agree with each of them separately.
     */
    private static final String EXTRA_PREFIX = "com.moe.anasheed.PlaylistManager.extra.";
    private static final int DEFAULT_SPAN_COUNT = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog: 3 is the progress dialog shown during a
     * tag read and 2 holds the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Copy of the manager playlist's tracks that the adapter reads; showPlaylist replaces it as a
     * whole.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private TextView nowPlaying;
    private MediaPlayer player;
    /**
     * Text for dialog 2, kept here because onCreateDialog builds that dialog later from it.
     */
    private String trackInfoText = "";
    /**
     * Set for the whole tag read, and while it is true long presses do nothing; only
     * clearTrackInfoPending resets it.
     */
    private boolean trackInfoPending;
    /**
     * Token of the tag read whose result may still be delivered; a result whose token no longer
     * matches is dropped.
     */
    private Object trackInfoRequest;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(16, 16, 16, 16);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // A tap prepares the item's file, resolved by fileOf, and hands the outcome to a fresh
            // listener that the screen makes for this item.
            view.setOnClickListener(v -> ResultLoader.load(PlayerActivity.this, fileOf(item).getPath(), newResultListener(item)));
            view.setOnLongClickListener(v -> {
                requestTrackInfo(item);
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched by suffix because the prefix comes from the screen; NOT_LOADED
            // starts building the playlist, while LOADED and EXPANDED both just show what the
            // manager now holds.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                buildPlaylist();
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String filename);

    abstract String getManagerActionPrefix();

    abstract ResultLoader.ResultListener newResultListener(AudioItem item);

    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    abstract Runnable newMissingFileCallback(AudioItem item);

    abstract Runnable newTrackInfoErrorCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        nowPlaying = findViewById(R.id.now_playing);
        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // Each action is prefix + "broadcast." + event, so with prefix "x." the first is
        // "x.broadcast.PLAYLIST_LOADED"; these must match what the manager sends.
        for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(getManagerActionPrefix() + "broadcast." + event);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it, so this
        // keeps such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the result broadcast cannot arrive while
        // nobody is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        Playlist playlist = getManagerPlaylist();
        // A playlist the manager already holds is shown at once, with no service round trip.
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            startService(createLoadIntent(getPlaylistFilename()));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Clearing the token makes a tag read that is still running drop its result instead of
        // touching a destroyed activity.
        endTrackInfoRequest();
        if (player != null) {
            // The activity owns the last started player, so it is released here.
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private String getPlaylistFilename() {
        // One file per screen class: a class named FooActivity uses FooActivity.csv. buildPlaylist
        // passes the same name, which is what the next onCreate asks to load.
        return getClass().getSimpleName() + ".csv";
    }

    /**
     * Makes an empty playlist the manager's current one and has the manager expand it with the
     * track arrays and save it, so that the next start loads it.
     */
    private void buildPlaylist() {
        // The expander takes the screen class's simple name as its id and the app name as its
        // title; build() is called without expand, so the manager first gets an empty playlist
        // with those fields.
        setManagerPlaylist(new Playlist.PlaylistExpander(getClass().getSimpleName(), getString(R.string.app_name)).build());
        String filename = getPlaylistFilename();
        // The expand intent reuses the load intent's component, so it reaches the same manager
        // service.
        Intent intent = new Intent(getManagerActionPrefix() + "action.EXPAND")
                .setComponent(createLoadIntent(filename).getComponent());
        // Resource ids are sent rather than the arrays themselves; the four arrays must line up
        // index by index for the expander.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // The tracks are copied into the adapter's own list, so the rows change only when
        // showPlaylist runs again.
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    private File fileOf(AudioItem item) {
        File file = new File(item.location);
        // Relative locations resolve under the app's private files directory: "a.mp3" becomes
        // filesDir/a.mp3, while "/x/a.mp3" is used as it is.
        return file.isAbsolute() ? file : new File(getFilesDir(), item.location);
    }

    /**
     * Where a screen's load-result method hands on, with the error message that its $16 kept.
     */
    final void playLoadResult(AudioItem item, LoadResult result, String errorMessage) {
        // Nothing is released on failure, because ResultLoader has already released the failed
        // player.
        if (result.player == null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (player != null) {
            // Only one track plays at a time: the previous player is released before the new one
            // takes its place.
            player.release();
        }
        player = result.player;
        player.start();
        nowPlaying.setText(getString(R.string.playing, item.title));
    }

    /**
     * Shows dialog 3 while a background thread reads the track's tag, then runs the screen's
     * callback on the main thread. While a request is pending, another is ignored.
     */
    private void requestTrackInfo(AudioItem item) {
        if (trackInfoPending) {
            return;
        }
        trackInfoPending = true;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // A fresh token for each request. The check on the UI thread compares identity, so
        // endTrackInfoRequest invalidates this request.
        final Object request = new Object();
        trackInfoRequest = request;
        // The file and the three callbacks are obtained here on the main thread, so the background
        // thread only reads the file.
        final File file = fileOf(item);
        final TrackInfoListener listener = newTrackInfoListener(item);
        final Runnable missingFile = newMissingFileCallback(item);
        final Runnable error = newTrackInfoErrorCallback();
        new Thread(() -> {
            Runnable result;
            // A missing file goes straight to the screen's missing-file callback without being
            // opened.
            if (!file.exists()) {
                result = missingFile;
            } else {
                try {
                    // read returns null for a file without a tag, so the listener can receive
                    // null.
                    final TrackInfo trackInfo = TrackInfo.read(file);
                    result = () -> listener.onTrackInfo(trackInfo);
                } catch (IOException e) {
                    // On a read error this class ends the request and clears the pending flag
                    // itself before running the screen's error callback; after the other two
                    // outcomes those steps are left to the screen's callbacks.
                    result = () -> {
                        endTrackInfoRequest();
                        clearTrackInfoPending();
                        error.run();
                    };
                }
            }
            final Runnable callback = result;
            runOnUiThread(() -> {
                // Runs only while the request is still current; after onDestroy or
                // endTrackInfoRequest the result is discarded.
                if (trackInfoRequest == request) {
                    callback.run();
                }
            });
        }).start();
    }

    final void endTrackInfoRequest() {
        trackInfoRequest = null;
    }

    final void clearTrackInfoPending() {
        trackInfoPending = false;
    }

    /**
     * Where a screen's apply method hands its fields on: dialog 2 shows those that are not blank,
     * a line each. The old dialog 2 is dropped, so that the next one is built with them.
     */
    final void setTrackInfo(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Null and empty fields are skipped, so ("Song", "", null, "Singer") gives
            // "Song\nSinger".
            if (field != null && !field.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        trackInfoText = text.toString();
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog, so dialog 2 takes
        // whatever trackInfoText holds when it is first shown after setTrackInfo.
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
