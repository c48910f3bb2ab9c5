/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request's extras and calls downloadFile, which resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to UrlDownloader with a
 * DownloadProgressListener. Cancel requests arrive through onStartCommand on the main thread,
 * which sets the volatile cancelled flags on the service and on the current listener. The listener
 * returns its flag from onProgress, and onHandleIntent checks the service flag once the download
 * returns. fromUri and timestamp are shared between the two threads so a cancel can be matched to
 * the running download.
 */
package com.mivorio.dev902825.app1033807;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy reach through it to
     * flag the running transfer as cancelled.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread for each request and read on the main thread by onStartCommand
     * to match cancel requests; volatile so those reads see the latest request.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;

    private final class DownloadProgressListener implements UrlDownloader.ProgressListener
    {
        private String fromUri;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy, and read on the worker thread
         * in onProgress.
         */
        volatile boolean cancelled;
        /**
         * Its extras are copied into each progress broadcast, so receivers can tell which request
         * the progress belongs to.
         */
        private Intent sourceIntent;

        DownloadProgressListener(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            sourceIntent = intent;
        }

        // 5% of the total size, but never less than 2 MiB
        @Override
        public final int getBufferSize()
        {
            // For 100,000,000 total bytes this gives 5,000,000; for 10,000,000 bytes 5% is
            // 500,000, so 2097152 is used, as it also is while totalBytes is still 0.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long totalRead)
        {
            // Once cancelled, no more progress is broadcast, and true is returned to
            // UrlDownloader.
            if (!cancelled)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) broadcastIntent.putExtras(sourceIntent.getExtras());
                broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.PROGRESS_BYTES", totalRead);
                broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        { this.totalBytes = totalBytes; }
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false; returns
     * null for null arguments, or after an ERROR broadcast when the download throws IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        if (file.isDirectory())
        {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // An existing file is returned without touching the network or sending DOWNLOADING;
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                // If acquire fails, the error is logged and the download goes on without the lock.
                try { wifiLock.acquire(); }
                catch (UnsupportedOperationException exc) { exc.printStackTrace(); }
            }

            String toFullPath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH", toFullPath);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Built before the transfer starts so onStartCommand can flag it mid-download; it gets
            // its own copy of the request intent.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            broadcastError(fromUri, exc.getMessage(), intent);
            return null;
        }
        finally
        {
            // Runs on every exit path, including errors and cancellation.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return file;
    }

    private void broadcastError(String fromUri, String message, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel sent with its action alone has no extras to copy.
        if (intent != null && intent.getExtras() != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public FileDownloader()
    { super("FileDownloader"); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Destroying the service mid-download flags the transfer as cancelled, just as a CANCEL
        // request does.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel request was already handled in onStartCommand.
        if ("com.mivorio.dev902825.app1033807.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Reset for each request so an earlier cancellation doesn't carry over to this download.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
        // 0 means no timestamp, which turns off the age check on cancel requests.
        timestamp = intent.getLongExtra("com.mivorio.dev902825.app1033807.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev902825.app1033807.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the sender passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled transfer sends CANCELLED with the request's
        // extras even if downloadFile returned a file.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file here means downloadFile already broadcast ERROR.
        if (file != null)
        {
            String toFullPath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH", toFullPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev902825.app1033807.FileDownloader.action.CANCEL"))
            {
                String intentFromUri = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.mivorio.dev902825.app1033807.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean isTimestampValid = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // A cancel with no FROM_URI matches any download; otherwise the URI must equal the
                // current one. Example: cancel timestamp 100 against download 200 is ignored, 200
                // against 100 cancels, and 0 on either side cancels.
                if (intentFromUri == null || (intentFromUri.length() > 0 && intentFromUri.equals(fromUri) && isTimestampValid))
                {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Sent right away from the main thread, before the worker notices the flag.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }

        // Every intent, cancel requests included, is still passed on to IntentService, which stops
        // the service once its queue is done; downloads queued behind a cancelled one still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
