/*
 * Prepares a MediaPlayer for a file path in the background and reports through a ResultListener.
 * On success the prepared player is handed over, and the listener then owns it and must release
 * it.
 */
package com.moe.anasheed;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a track's file on a MediaPlayer. On failure the listener hears onError first, then
 * onResult with no player.
 */
public final class ResultLoader {
    public interface ResultListener {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    static final int ERROR_UNABLE_TO_OPEN = -1;
    static final int ERROR_PLAYER = -3;

    private ResultLoader() {
    }

    static void load(final Context context, final String path, final ResultListener listener) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            player.release();
            listener.onError(context.getString(R.string.unable_to_open_file, path), ERROR_UNABLE_TO_OPEN);
            listener.onResult(new LoadResult(null));
            return;
        }
        // Called when preparation succeeds; from here the player belongs to the listener.
        player.setOnPreparedListener(mediaPlayer -> listener.onResult(new LoadResult(mediaPlayer)));
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            // The failed player is released here, and returning true marks the error as handled,
            // so no completion callback follows.
            mediaPlayer.release();
            listener.onError(context.getString(R.string.unable_to_play, path), ERROR_PLAYER);
            listener.onResult(new LoadResult(null));
            return true;
        });
        // Returns at once; the prepared or error callback comes later, posted to a Looper rather
        // than run inside this call.
        player.prepareAsync();
    }
}
