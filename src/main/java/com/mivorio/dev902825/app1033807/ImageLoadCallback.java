/*
 * Connects an asynchronous bitmap load to an ImageView, guarded by the view's tag so that a
 * recycled view keeps its newer image.
 */
package com.mivorio.dev902825.app1033807;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows a loaded bitmap in its view, unless the view has been bound to another file since the
 * load was asked for: the view's tag names the file it waits for.
 */
public final class ImageLoadCallback implements BitmapLoader.LoadCallback {
    private final ImageView view;
    private final String file;

    public ImageLoadCallback(ImageView view, String file) {
        this.view = view;
        this.file = file;
    }

    @Override
    public void onLoaded(BitmapDrawable bitmapDrawable) {
        if (file.equals(view.getTag())) {
            view.setImageDrawable(bitmapDrawable);
            // Clearing the tag makes any later callback for the same file do nothing.
            view.setTag(null);
        }
    }
}
