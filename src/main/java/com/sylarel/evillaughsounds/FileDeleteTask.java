package com.sylarel.evillaughsounds;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path it is run with off the main thread, then reports on the main thread. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean wasDeleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected final void onPostExecute(Boolean wasDeleted) {
        callback.onComplete(wasDeleted);
    }
}
