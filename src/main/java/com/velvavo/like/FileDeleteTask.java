/*
 * Deletes one file on a background thread and hands the result to an optional listener on the main
 * thread.
 */
package com.velvavo.like;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean succeeded);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // Only the first path is used. No path gives false, and so does a file that did not exist,
        // unlike AudioCacheMap.deleteFile.
        return (paths.length > 0) && (new File(paths[0])).delete();
    }

    @Override
    protected final void onPostExecute(Boolean succeeded) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null) {
            listener.onDeleteResult(succeeded);
        }
    }
}
