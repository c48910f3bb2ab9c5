/*
 * doInBackground points a MediaMetadataRetriever at the URL, builds a Metadata from it and
 * releases the retriever in every case; the listener gets the result on the main thread, or a
 * cancel notice instead.
 */
package com.mivorio.dev902825.app1033807;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track through its URL off the main thread. A source that cannot be
 * read gives Metadata.empty().
 */
public final class UrlMetadataTask extends AsyncTask<String, Void, Object> implements CancelableAction {
    private final AsyncTaskListener<Object> listener;

    public UrlMetadataTask(AsyncTaskListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The empty header map sends the request with no extra headers.
            mmr.setDataSource(urls[0], new HashMap<String, String>());
            return Metadata.from(mmr);
        } catch (RuntimeException e) {
            // A source that cannot be opened throws IllegalArgumentException, a RuntimeException,
            // and yields the empty Metadata.
            return Metadata.empty();
        } finally {
            try {
                mmr.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener.onAsyncTaskCanceled();
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onAsyncTaskFinished(result);
    }
}
