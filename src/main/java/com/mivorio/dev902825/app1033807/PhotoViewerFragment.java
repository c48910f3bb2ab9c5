/*
 * Fragment that shows one photo with its title and caption. newInstance stores the page data in
 * the arguments, which survive recreation, and passes the pager's BitmapLoader as a plain field,
 * which does not. onCreateView binds the views and starts the load. setCaptionsVisible can change
 * the captions later, even when no view exists.
 */
package com.mivorio.dev902825.app1033807;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo pager: the photo, loaded off the main thread, with its title and caption.
 * A long press on the photo opens the pager's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private BitmapLoader loader;
    private View captionsView;

    /**
     * Create pages through this method, because onCreateView reads the arguments without a null
     * check.
     */
    public static PhotoViewerFragment newInstance(String path, String title, String caption,
                                                  boolean captionsVisible, BitmapLoader loader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.loader = loader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View page = inflater.inflate(R.layout.photo_viewer_page, container, false);
        ((TextView) page.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) page.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionsView = page.findViewById(R.id.photo_captions);
        captionsView.setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);

        ImageView image = page.findViewById(R.id.photo);
        // Long-pressing the photo opens the activity's context menu, so the activity builds that
        // menu and handles its choices.
        getActivity().registerForContextMenu(image);
        // A page restored by the pager has lost the activity's loader and takes its own.
        if (loader == null) {
            loader = BitmapLoader.create(getActivity());
        }
        String path = args.getString(ARG_PATH);
        // The tag is set before the load so that ImageLoadCallback can tell whether the view still
        // wants this path.
        image.setTag(path);
        BitmapDrawable cached = loader.load(path, new ImageLoadCallback(image, path));
        // A drawable returned at once is shown directly and the tag is cleared, so a later
        // callback for it does nothing.
        if (cached != null) {
            image.setImageDrawable(cached);
            image.setTag(null);
        }
        return page;
    }

    @Override
    public void onDestroyView() {
        // Dropped together with the view, so a call to setCaptionsVisible after this point only
        // updates the arguments.
        captionsView = null;
        super.onDestroyView();
    }

    /**
     * The choice is kept for the page's next view; refresh also redraws the page at once.
     */
    public void setCaptionsVisible(boolean visible, boolean refresh) {
        // Stored in the arguments so the next onCreateView uses it.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (captionsView != null) {
            captionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (refresh) {
                captionsView.getRootView().invalidate();
            }
        }
    }
}
