/*
 * AsyncTask that deletes paths on a worker thread and passes one combined result to an optional
 * listener on the main thread.
 */
package com.mivorio.dev902825.app1033807;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried. With three paths where the second
            // fails, the third is still deleted and the result is false. An empty list of paths
            // gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
