/*
 * doInBackground fetches the page with a browser user agent and both timeouts, reads a bounded
 * amount and hands the text to StreamInfo.parse; the listener then gets the result on the main
 * thread through onPostExecute, or onAsyncTaskCanceled if the task was cancelled.
 */
package com.mivorio.dev902825.app1033807;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the /7.html status page of a live stream's host off the main thread. A host that does
 * not answer, or answers something else, gives StreamInfo.empty().
 */
public final class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> implements CancelableAction {
    private static final int TIMEOUT_MS = 10000;
    /**
     * More than any status line; the rest of a longer answer is not read.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    private final AsyncTaskListener<StreamInfo> listener;

    public StreamInfoTask(AsyncTaskListener<StreamInfo> listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The size is checked before each read, so the page can reach 16384 plus up to
                // 4095 bytes; a cancel stops reading and parses what has come.
                while (page.size() < MAX_PAGE_BYTES && !isCancelled() && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one character, so decoding never fails.
                return StreamInfo.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException and ends here.
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onCancelled() {
        listener.onAsyncTaskCanceled();
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        listener.onAsyncTaskFinished(result);
    }
}
