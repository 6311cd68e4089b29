/*
 * An AsyncTask that deletes a file in doInBackground and hands the boolean result to its listener
 * in onPostExecute.
 */
package com.ixlerel.dev499794.app950031;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, and tells its listener on the main
 * thread whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean isSuccess);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete() returns false, not an exception, when the
        // file is missing or can't be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The listener is called even when the delete failed, with false.
        listener.onResult(deleted);
    }
}
