/*
 * download() checks the HTTP status and MIME type before reading the body, tells the listener the
 * expected size, then copies the body into a .part file and reports progress each time another
 * getBufferSize() bytes have arrived. The return value of onProgress is the listener's only way to
 * cancel, and it is asked once more at the end. Only after a full copy is the .part file renamed
 * to the target name.
 */
package com.mivorio.dev902825.app1033807;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, reporting progress and polling for a cancel.
 */
public final class UrlDownloader {
    private static final int TIMEOUT_MS = 15000;

    public interface ProgressListener {
        /**
         * How many bytes are read between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long totalRead);

        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * The file is written under a temporary name and takes its own name only when complete; a
     * cancelled download leaves no file. An HTTP error status or a refused MIME type throws
     * IOException with the reason.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // The partial file sits beside the target: song.mp3 is written as song.mp3.part.
        File part = new File(file.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so Audio/MPEG; charset=x is checked as
                // audio/mpeg.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Refused type " + mime + ": " + fromUri);
                }
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            int reportEvery = listener.getBufferSize();
            boolean cancelled = false;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                // With reportEvery 100000 and full 8192-byte reads, the first report comes at
                // 106496 bytes and the next at or after 206496, so a report can overshoot its mark
                // by up to one read.
                long nextReport = reportEvery;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        cancelled = listener.onProgress(total);
                        nextReport = total + reportEvery;
                    }
                }
                if (!cancelled) {
                    // The final total is reported even if it was just reported, unless an earlier
                    // report already cancelled.
                    cancelled = listener.onProgress(total);
                }
            }
            // A cancel skips the rename; an existing target is deleted first because File.renameTo
            // may not replace a file.
            if (!cancelled && ((file.exists() && !file.delete()) || !part.renameTo(file))) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // After a rename the .part name no longer exists; after an error or a cancel this
            // removes the partial file.
            part.delete();
            connection.disconnect();
        }
    }
}
