/*
 * Shows a grid of bundled photo thumbnails and lets the user open one, share it, or set it as
 * wallpaper. onCreate sizes square cells from the display and hands them to PhotoAdapter. Its view
 * holders send taps to onItemClick and long presses to a context menu. That menu encodes the
 * action as group id and the position as item id, and both come back in onContextItemSelected.
 * Wallpaper first secures storage write permission, then setAsWallpaper either streams the asset
 * to WallpaperManager or copies it into the public Pictures folder and offers its MediaStore URI
 * through a chooser. wallpaperPending is shared with the broadcast receiver registered in onCreate
 * and unregistered in onDestroy, so the success toast follows only a change made while one of this
 * activity's attempts is pending.
 */
package com.mivorio.dev902825.app1033807;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery217603 extends MivorioActivity implements ItemClickListener {

    /**
     * Static, so the nested PhotoViewHolder reads them as well as the activity; wallpaperEnabled
     * is fixed once, when the class loads, from DeviceCheck.
     */
    private static boolean shareEnabled = true;
    private static boolean wallpaperEnabled = !DeviceCheck.isWallpaperDisabled();

    /**
     * Chooses the layout manager in onCreate; layoutMode starts as LAYOUT_MODE_GRID, which also
     * adds the spacing decoration.
     */
    private static final int LAYOUT_MODE_LIST = 0;
    private static final int LAYOUT_MODE_GRID = 1;

    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Request code used by the rationale dialog's OK button when it asks for permission; set to
     * PERMISSION_REQUEST_WALLPAPER just before the dialog can appear.
     */
    int pendingAction;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only in that case.
     */
    int resolvedColor = -1;

    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    static final int PERMISSION_REQUEST_WALLPAPER = 2;
    /**
     * Adapter position picked in the context menu, kept across the permission round trip so
     * onRequestPermissionsResult can pass it to setAsWallpaper.
     */
    private int selectedItemId;
    private int lastIndex = -1;

    /**
     * Raised just before each attempt to change the wallpaper, and lowered on failure or after the
     * receiver's toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    private int itemWidth = 0;
    private int spanCount = 0;
    private int layoutMode = LAYOUT_MODE_GRID;

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Confirms a wallpaper change that this activity started.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Lowered so later wallpaper changes, made outside this activity, bring no toast.
                wallpaperPending = false;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperChangeIntent
            = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, wallpaperChangeIntent);

        if (resolvedColor == -1) {
            resolvedColor = ThemeHelper.resolveColor(this);
        }

        setToolbarTitle(R.string.Gallery217603_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Each cell is sized to a third of the shorter side, then widened to fill the width
            // exactly. On a 1080x1920 display this gives min(360, 640)=360 and 1080/360=3 columns,
            // and the width stays 360. On a 1920x1080 display it gives min(640, 360)=360, then
            // 1920/360=5; since 5.33 > 5 the count becomes 6 columns, each 1920/6=320 wide.
            int rows = 3;
            int cellWidth = display.getWidth() / rows;
            int cellHeight = display.getHeight() / rows;
            itemWidth = Math.min(cellWidth, cellHeight);
            spanCount = display.getWidth() / itemWidth;
            double factor = (double)display.getWidth() / (double)itemWidth;
            // Integer division truncates, so when the exact ratio is larger one more column is
            // added and the cells shrink rather than leaving a gap.
            if ((double) spanCount < factor) {
                // round the column count up
                spanCount += 1;
            }
            // Recomputed so that spanCount cells of itemWidth span the display width, short only
            // of the remainder of the integer division.
            itemWidth = display.getWidth() / spanCount;
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // layoutMode is GRID here, so a GridLayoutManager with spanCount columns is used; any
            // other value falls back to a single-column list.
            switch (layoutMode) {
                case LAYOUT_MODE_LIST:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case LAYOUT_MODE_GRID:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // These pixels are taken off each thumbnail's edge and, in grid mode, given to
            // SpacingItemDecoration.
            float decorationPx = 4;
            // specify an adapter; its square cells leave room for the spacing around them
            adapter = new Gallery217603.PhotoAdapter(this, itemWidth - (int) decorationPx, this);

            // The spacing is added only for the grid; in list mode the thumbnails still lose the 4
            // px.
            if (layoutMode == LAYOUT_MODE_GRID) {
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, decorationPx));
            }

            recyclerView.setAdapter(adapter);

        }

        findViewById(R.id.contentAdLayout);
        // Refreshes ads at creation; onDelayedAdLoad repeats this when ads load later.
        AdHelper.refreshAds();

    }

    /**
     * Does nothing unless wallpaperEnabled. Both callers reach it only once storage write
     * permission is granted. The branch below chooses between setting the wallpaper directly from
     * the asset stream and copying the file out so another app can set it through a chooser.
     */
    private void setAsWallpaper(int index) {
        if (!wallpaperEnabled) {
            return;
        }

        boolean canUseWallpaperManager = false;
        // Older devices set the wallpaper straight from the assets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                && !WallpaperHelper.canUseChooser()) {
            canUseWallpaperManager = true;
        }

        String fileName;

        // Direct path: the asset stream goes straight to WallpaperManager. wallpaperPending is
        // raised first so the receiver can confirm, and lowered again if the asset cannot be read
        // or applied.
        if (canUseWallpaperManager) {
            fileName = getAssetPath(index);
            if (fileName != "") {
                try {
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(fileName);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    wm.setStream(is);
                    is.close();
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            if (!wallpaperEnabled) {
                return;
            }

            fileName = getAssetPath(index);
            if (fileName != "") {
                // Passing wallpaperEnabled, which is true here, names the copy wallpaper,
                // wallpaper1 and so on, keeping the asset's extension.
                Uri destinationUri = copyAssetToPictures(index, wallpaperEnabled);
                File destination = new File(destinationUri.getPath());

                Uri contentUri = null;
                // The chooser needs a content URI, so the copied file's MediaStore row is looked
                // up by its absolute path.
                String path = destination.getAbsolutePath();
                Cursor c = this.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String [] { MediaStore.Images.ImageColumns._ID },
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[] { path }, null);
                // A matching row gives .../images/media/<id>. With no row, for instance before the
                // requested media scan has indexed the copy, a row is inserted for the path as
                // long as the file exists. A failed copy was deleted, so unless a row already
                // matches, no URI results.
                if (c != null && c.moveToFirst()) {
                    int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(id));
                } else if (destination.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, path);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // The cursor is closed whichever branch built, or failed to build, the URI.
                if (c != null) {
                    c.close();
                }

                if (contentUri != null) {
                    // ACTION_ATTACH_DATA lets the user pick an app that can use the image, such as
                    // a wallpaper setter. The read and write grants let that app open the
                    // MediaStore URI.
                    Intent wallpaperIntent =
                            new Intent(Intent.ACTION_ATTACH_DATA);
                    String mime = "image/*";
                    wallpaperIntent.setDataAndType(contentUri, mime);
                    wallpaperIntent.putExtra("mimeType", mime);
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    getActivityTitleForAnalytics();

                    // If no activity can take the chooser, WallpaperHelper's alternative is tried
                    // first. Failing that, the same direct WallpaperManager path as above is used
                    // on the original asset.
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        if (WallpaperHelper.hasAlternative()) {
                            WallpaperHelper.openAlternative(this);
                        } else {
                            try {
                                if (fileName != "") {
                                    wallpaperPending = true;
                                    InputStream is = getResources().getAssets().open(fileName);
                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                    wm.setStream(is);
                                    is.close();
                                    getActivityTitleForAnalytics();
                                }
                            } catch (IOException e) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                } else {
                    // The copy failed, so there is nothing to offer.
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Maps an adapter position to an asset path by prefixing the gallery's asset folder. A blank
     * array entry gives "", which callers treat as nothing to act on, and the index must lie
     * within the array.
     */
    private String getAssetPath(int index) {
        String[] files = getResources().getStringArray(R.array.Gallery217603_photo_files);
        String fileName = "";
        if (files[index] != "") {
            fileName = "Gallery217603/gallery_1033807_902825_217603/" + files[index];
        }

        return fileName;
    }

    private static String uniqueFilePath(String targetDirectory,
                                        String baseName, final String extension) {

        int numericSuffix = 0;
        String fileName = baseName + extension;
        File check = new File(targetDirectory, fileName);
        while (check.exists()) {
            numericSuffix++;
            fileName = baseName + numericSuffix + extension;
            check = new File(targetDirectory, fileName);
        }

        String filePath = "file://" + targetDirectory + File.separator + fileName;
        return filePath;

    }

    /**
     * Returns the destination URI even when the copy fails; the IOException is logged and no file
     * is left there. A media scan is requested only after a successful copy.
     */
    private Uri copyAssetToPictures(int index, boolean isWallpaper) {
        AssetFileDescriptor assetFile;
        String assetFileString = getAssetPath(index);
        String extension = ".jpg";
        String filename;
        Uri assetUri;

        File destinationFile = null;
        String destinationPathString;

        if (assetFileString == "") {
            return null;
        }

        // The asset path is parsed as a URI only to take its last segment; the extension runs from
        // that segment's last dot, so photo7.png gives .png.
        if (assetFileString != null) {
            assetUri = Uri.parse(assetFileString);
            if (assetUri != null) {
                filename = assetUri.getLastPathSegment();
                extension = filename.substring(filename.lastIndexOf("."));
            } else {
                return null;
            }
        }
        else {
            return null;
        }

        // A wallpaper copy is named wallpaper with the asset's extension, so photo7.png becomes
        // wallpaper.png before uniqueFilePath adds any counter. When the segment is empty,
        // image.jpg is the fallback for other copies.
        if (isWallpaper) {
            if (filename != null && !"".equals(filename)) {
                extension = filename.substring(filename.lastIndexOf("."));
                filename = "wallpaper";
            } else {
                filename = "wallpaper";
                extension = ".jpg";
            }
        }
        else if (filename == null || "".equals(filename)) {
            filename = "image";
            extension = ".jpg";
        }

        File destinationDirectory;
        // From FROYO on, the platform supplies the public Pictures directory; older releases build
        // external storage/Pictures by hand. Both use the same subfolder, which is created when
        // absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            destinationDirectory
                    = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                    File.separator + "PUBG - Ringtones & Wallpapers");
        }
        else {
            destinationDirectory
                    = new File(
                    Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "PUBG - Ringtones & Wallpapers");

        }
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdirs();
        }

        destinationPathString = destinationDirectory.getAbsolutePath();
        if (destinationPathString != null) {
            destinationPathString = uniqueFilePath(destinationPathString, filename, extension);
        }
        Uri destinationUri = null;
        if (destinationPathString != null) {
            destinationUri = Uri.parse(destinationPathString);
            if (destinationUri != null) {
                destinationFile = new File(destinationUri.getPath());
            }
        }

        if (destinationFile != null) {
            try {
                // openFd needs the asset stored uncompressed and throws an IOException otherwise,
                // which lands in the catch below. Only after a full copy is the media scanner
                // asked to index the new file.
                assetFile = getResources().getAssets().openFd(assetFileString);
                copyStream(assetFile, destinationFile);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
                sendBroadcast(scanFileIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // A copy cut short (a full disk, say) is not offered; the caller reports the failure.
                destinationFile.delete();
            }
        }

        return destinationUri;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and closes the streams in the finally block. An
     * IOException from reading, writing or closing is printed and rethrown, so copyAssetToPictures
     * can delete the partial file.
     */
    private static void copyStream(AssetFileDescriptor source, File dest)
            throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(source.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dest));
            int n = 0;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }


    /**
     * Supplies one square thumbnail per entry in R.array.Gallery217603_photo_index_files. The
     * adapter position is the index that onItemClick and the context menu pass on, and
     * getAssetPath resolves that same index against R.array.Gallery217603_photo_files, so the two
     * arrays are indexed alike.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        int photoArrayResId = R.array.Gallery217603_photo_index_files;
        String[] photoFiles;
        Resources resources;

        private final LayoutInflater inflater;
        private BitmapLoader imageCache = null;
        /**
         * Edge length in pixels of each square thumbnail: the cell width less the 4 px spacing.
         */
        private int thumbSize;
        private ItemClickListener clickListener;

        public PhotoAdapter(Context context, int thumbSizeIn, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = BitmapLoader.create(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayResId);
            thumbSize = thumbSizeIn;
            clickListener = listener;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            // Every holder gets the same thumbnail size and the same click listener, the activity.
            return new PhotoViewHolder(view, thumbSize, clickListener);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {

            // Tags the view with the path it now shows before loading. If the cache returns a
            // drawable at once, it is shown and the tag is cleared. Otherwise the view keeps the
            // tag and the result is left to loadCallback, which holds the view and the path.
            if (holder != null && holder.thumbnail != null) {
                String file = "Gallery217603/gallery_1033807_902825_217603/"
                        + photoFiles[position];
                ImageLoadCallback loadCallback
                        = new ImageLoadCallback(holder.thumbnail, file);
                holder.thumbnail.setTag(file);
                BitmapDrawable bitmap = imageCache.load(file, loadCallback);
                if (bitmap != null) {
                    holder.thumbnail.setImageDrawable(bitmap);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The item count follows the thumbnail array, not the full-file array that
            // getAssetPath reads.
            return photoFiles.length;
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                        implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener listener;

            public PhotoViewHolder(View itemView, int size, ItemClickListener clickListener) {
                super(itemView);
                listener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu is attached only when it would have at least one entry.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square thumbnail of the computed size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // This adapter position is the index the detail screen receives as
                    // index_position.
                    int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id, and the group id names the action
                // (1 wallpaper, 3 share); onContextItemSelected reads both back.
                int id = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, id, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, id, 0, R.string.photo_context_menu_share);
                }
            }

        }
    }

    @Override
    public final void onItemClick(int position) {
        try {
            Class<?> detailClass = Class.forName("com.mivorio.dev902825.app1033807.Gallery217603_Content");
            Intent i = new Intent(this, detailClass);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("index_position", position);
            ActivityNavigator.start(this, i);
        }
        catch (ClassNotFoundException e) {
        }
    }

    /**
     * Parent navigation is offered only under the material theme.
     */
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad refresh from onCreate for ads that load late.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.refreshAds();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }


    protected void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        // Unregisters the receiver registered in onCreate; without this the registration would
        // outlive the activity.
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery217603_activity_title);
    }

    /**
     * A fixed label for analytics, unlike the localized title above.
     */
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the wallpaper request code is handled here. On a grant it resumes with the position
        // saved in selectedItemId; on a denial nothing happens and no message is shown.
        switch (requestCode) {
            case PERMISSION_REQUEST_WALLPAPER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedItemId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        // The item id is the adapter position set in onCreateContextMenu; -1 means the holder had
        // no position, so the base class handles it.
        int position = item.getItemId();
        if (position != -1) {
            // Group ids match those added in onCreateContextMenu; group 2 is never added there and
            // does nothing.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Both the request code and the position are stored before asking, because
                        // the permission result arrives later in onRequestPermissionsResult.
                        pendingAction = PERMISSION_REQUEST_WALLPAPER;
                        selectedItemId = position;
                        int permissionStatus = ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                            // When the system says a rationale should be shown, a dialog explains
                            // it first and only OK sends the request; otherwise the request goes
                            // out at once.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK falls through into the empty negative case, so the
                                        // fall-through adds nothing.
                                        switch(whichButton){
                                            case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                ActivityCompat.requestPermissions(Gallery217603.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingAction);
                                            }
                                            // no break
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            {
                                            }
                                        }
                                    }
                                };
                                String rationale = getString(R.string.file_save_permission_request);
                                new AlertDialog.Builder(this)
                                        .setMessage(rationale)
                                        .setPositiveButton(android.R.string.ok, buttonClick)
                                        .setNegativeButton(android.R.string.cancel, buttonClick)
                                        .create()
                                        .show();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_REQUEST_WALLPAPER);
                            }
                        }
                        else {
                            // Permission is already granted, so the wallpaper is set right away.
                            setAsWallpaper(selectedItemId);
                         }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        if (shareEnabled) {
                            // Shares the asset without copying it. The stream extra is a content
                            // URI whose path is the asset path, typed image/jpeg and offered
                            // through a chooser.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            String mimeType = "image/jpeg";
                            sendIntent.setType(mimeType);
                            String fileName = getAssetPath(position);
                            if (fileName != "") {
                                Uri uri = Uri.parse("content://com.mivorio.dev902825.app1033807.provider.FileAssetProvider/"
                                        + fileName);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                String selectorTitle = getString(R.string.share_using);
                                shareIntent = Intent.createChooser(sendIntent, selectorTitle);
                            }
                        }

                        // A blank array entry leaves shareIntent null, and the item still counts
                        // as handled.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }
}
