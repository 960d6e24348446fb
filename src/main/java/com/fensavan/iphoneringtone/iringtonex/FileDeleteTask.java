package com.fensavan.iphoneringtone.iringtonex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface ResultCallback {
        /**
         * @param deleted true when the file was deleted
         */
        void onResult(boolean deleted);
    }

    private final ResultCallback callback;

    FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the first path is used; no path, a null path, a missing file or a refused delete all
     * give false.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    /**
     * Runs on the main thread; with no callback the result is dropped.
     */
    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
