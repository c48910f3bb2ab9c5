/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands it to a
 * MetadataCallback on the UI thread. doInBackground passes the first descriptor to
 * MediaMetadataRetriever. onPostExecute forwards the result unless the task was cancelled, and
 * cancelling also drops the callback reference. Read failures yield Metadata.empty() instead of an
 * exception.
 */
package com.mivorio.dev902825.app1033807;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, Metadata>
        implements CancelableAction {

    private MetadataCallback callback = null;

    public MetadataLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final void onCancelled() {
        callback = null;
    }

    @Override
    protected final Metadata doInBackground(AssetFileDescriptor... afd) {
        return extractMetadata(afd);
    }

    /**
     * Only the first descriptor is read; a null one skips the retriever and returns the empty
     * metadata.
     */
    private static Metadata extractMetadata(AssetFileDescriptor... afd) {
        if (afd[0] != null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor myFd = afd[0];
                mmr.setDataSource(myFd.getFileDescriptor(), myFd.getStartOffset(), myFd.getLength());
                // Artist falls back to album artist when the artist tag is absent. Any field is
                // null when the file lacks that tag; duration stays the retriever's string.
                return new Metadata.Builder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                // A bad descriptor or unreadable data lands here and falls through to the empty
                // result once the retriever is released.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The finally block also runs after the success value is built, so the
                    // retriever is released on every path.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Metadata.empty();
    }

    @Override
    protected final void onPostExecute(Metadata metadata) {
        // Both checks stop delivery for a cancelled task and for a task built with a null
        // callback.
        if (!isCancelled() && callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }
}
