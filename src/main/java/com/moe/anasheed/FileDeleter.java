/*
 * Runs File.delete on the AsyncTask background thread and passes its result to the listener on the
 * main thread.
 */
package com.moe.anasheed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean ok);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete also returns false when the file does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Runs on the main thread; the listener given at construction must not be null.
        listener.onDeleteResult(ok);
    }
}
