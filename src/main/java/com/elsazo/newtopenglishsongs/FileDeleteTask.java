/*
 * Does one delete per task on a background thread. Only paths[0] is used, and the result is false
 * when the file is missing or cannot be deleted.
 */
package com.elsazo.newtopenglishsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file given to execute(path) off the main thread and hands the result to the
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // callback must not be null; it runs on the main thread.
        callback.onDeleteComplete(deleted);
    }
}
