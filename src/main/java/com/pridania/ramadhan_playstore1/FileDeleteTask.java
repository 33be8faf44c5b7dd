/*
 * An `AsyncTask` that takes one path, deletes it in `doInBackground`, and passes the result of
 * `File.delete` to the callback in `onPostExecute`.
 */
package com.pridania.ramadhan_playstore1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only `paths[0]` is used. The result is also false when nothing exists at the path or
        // when the path is a directory that is not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted) {
        // `onPostExecute` runs on the main thread, so the callback may touch views.
        callback.onDeleted(fileDeleted);
    }
}
