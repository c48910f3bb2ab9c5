/*
 * Shows the photos bundled as app assets in a swipeable pager, with one PhotoViewerFragment per
 * entry of the photo-files string array, and lets the user toggle captions, share the current
 * photo or set it as wallpaper. Sharing copies the asset into private app files and hands it out
 * through a FileProvider content URI. Setting a wallpaper copies the asset into a public Pictures
 * subfolder, then finds or inserts its MediaStore row and offers an attach-data chooser, falling
 * back to WallpaperManager. Caption visibility lives in captionsVisible, survives recreation under
 * "CaptionState", and is pushed to the live fragments that the adapter tracks by position. A
 * receiver that is registered in onCreate and unregistered in onDestroy shows a toast when a
 * wallpaper change arrives while wallpaperPending is set.
 */
package com.mivorio.dev902825.app1033807;

import android.Manifest;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity listens to its own pager, so caption state follows every scroll and page selection.
 */
public class Gallery217603_Content extends MivorioActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Shared by all instances; it is read only by isParentReachable to test for the "material"
     * theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int currentPosition = -1;
    /**
     * When true, onCreate jumps to the "index_position" extra, but only on a fresh start.
     */
    private boolean useIndexExtra = true;
    /**
     * Wallpaper actions are hidden and ignored whenever DeviceCheck.isWallpaperDisabled() returns
     * true.
     */
    private boolean wallpaperEnabled = !DeviceCheck.isWallpaperDisabled();
    /**
     * Gates the share entries in both menus as well as the building of the intent itself.
     */
    private boolean shareEnabled = true;
    /**
     * When false, the captions menu item is removed; it also gives the default caption visibility
     * before any saved state exists.
     */
    private boolean captionsEnabled = true;
    /**
     * Kept in a field so that onDestroy unregisters the same object that onCreate registered.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery217603_Content.WallpaperChangedReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on an IOException or when the change
     * broadcast arrives, so at most one success toast follows each attempt.
     */
    private boolean wallpaperPending = false;
    /**
     * Only an initial value; onCreate overwrites it from the saved state or from captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Null until onCreate creates it. getItem passes it to every fragment, so it must exist before
     * the pager asks for pages.
     */
    private BitmapLoader bitmapLoader = null;
    /**
     * Always PERMISSION_REQUEST_WALLPAPER, the case handled in onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    private Uri saveImageToGallery(int index, boolean isWallpaper)
    {

        String absoluteUrl = getPhotoPath(index);

        Uri savedUri = null;

        // getPhotoPath returns "" for an index out of range or a blank array entry.
        if (absoluteUrl != "")
        {
            Uri uri = Uri.parse(absoluteUrl);
            if (uri != null) {

                // get the image's filename
                String filename = uri.getLastPathSegment();
                // The extension keeps its dot, so "sunset.jpg" gives ".jpg".
                String extension = filename.substring(filename.lastIndexOf("."));
                // Wallpaper copies always take the base name "wallpaper" plus the source
                // extension. For example, "sunset.jpg" becomes "wallpaper.jpg", or
                // "wallpaper1.jpg" once that name is taken.
                if (isWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }

                // create a File object for the output file
                File outputDir = null;
                // From Froyo on, the public Pictures directory comes from the platform API; older
                // builds assemble the same path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(Environment
                            .getExternalStoragePublicDirectory(Environment
                                            .DIRECTORY_PICTURES),
                            File.separator + "PUBG - Ringtones & Wallpapers");
                } else {
                    outputDir = new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator
                                    + "Pictures"
                                    + File.separator + "PUBG - Ringtones & Wallpapers");
                }

                // The result of mkdirs is not checked. If the folder cannot be made, opening the
                // output stream throws and the catch below handles it.
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                String outputFilePath = outputDir.getAbsolutePath();

                if (outputFilePath != null) {
                    outputFilePath = buildUniqueFilePath(outputFilePath, filename, extension);
                }

                File outputFile = null;
                if (outputFilePath != null) {
                    savedUri = Uri.parse(outputFilePath);
                    if (savedUri != null) {
                        outputFile = new File(savedUri.getPath());
                    }
                }

                if (outputFile != null) {
                    try {
                        // openFd works only on assets stored uncompressed; a compressed asset
                        // throws here and is handled by the same catch.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(absoluteUrl);
                        copyAssetToFile(afd, outputFile);
                        // broadcast an intent to inform any interested apps
                        //   that a new photo has been added to the gallery
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri);
                        this.sendBroadcast(intent);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A copy cut short (a full disk, say) is not offered; the caller reports the failure.
                        outputFile.delete();
                    }
                }
            }
        }

        return savedUri;
    }

    private static String buildUniqueFilePath(String outputDir, String filename, String extension) {
        String fileName = filename + extension;

        File file = new File(outputDir, fileName);

        int limitCheck = 0; // add an incremented digit to the filename if the
        // file already exists
        while (file.exists()) {
            limitCheck++;
            fileName = filename + limitCheck + extension;
            file = new File(outputDir, fileName);
        }

        return "file://" + outputDir + File.separator + fileName;
    }

    /**
     * Sets the wallpaper at once when storage write permission is held. Otherwise it asks for it,
     * first showing a rationale dialog if the platform suggests one. A grant arrives in
     * onRequestPermissionsResult under PERMISSION_REQUEST_WALLPAPER.
     */
    private void checkWallpaperPermission() {

        // Set before either request path, so the dialog's listener and onRequestPermissionsResult
        // both see the same code.
        permissionRequestCode = Gallery217603.PERMISSION_REQUEST_WALLPAPER;

        int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {

            // The platform suggests a rationale after an earlier denial that was not marked as
            // permanent.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // Cancel sends no request, so the wallpaper is simply not set.
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery217603_Content.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .create()
                        .show();
            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

            }
        } else {

            // Permission is already held, so the page on screen is used at once.
            setAsWallpaper(this.viewPager.getCurrentItem());

        }
    }

    /**
     * The bounds check lets callers pass position+1 past the last page without effect.
     * instantiateItem returns the existing fragment for the position or creates one, and the
     * override below records it in fragmentRefs.
     */
    private void updateFragmentAt(int position, boolean visible, boolean refresh) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment f = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, position);
            if (f != null) {
                f.setCaptionsVisible(visible, refresh);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery217603_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }

    /**
     * Only the two unpinned variants are swapped for their pinned counterparts; any other style id
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overrides = super.getDetailOverridesResId();
        if (overrides == com.mivorio.dev902825.app1033807.R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            overrides = com.mivorio.dev902825.app1033807.R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (overrides == com.mivorio.dev902825.app1033807.R.style.DetailOverrides_UnpinnedNoImage)
            overrides = com.mivorio.dev902825.app1033807.R.style.DetailOverrides_PinnedNoImage;
        return overrides;
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev902825.app1033807.R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The up/parent navigation is offered only under the "material" theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }    

    /**
     * Streams the asset through an 8 KB buffer. Errors are rethrown so that saveImageToGallery can
     * delete the partly written file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns null when sharing is off or createShareIntent could not prepare the file, so callers
     * must test before starting it.
     */
    private Intent createShareChooser(int position) {
        Intent result = null;
        if (shareEnabled) {
            Intent intent = createShareIntent(position);
            if (intent != null) {
                result = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return result;
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * millisecond count plus the source extension. It then attaches that copy as a FileProvider
     * content URI with authority "<package>.provider". Any exception during the copy or the URI
     * lookup yields null.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String absoluteUrl = this.getPhotoPath(position);
            if (absoluteUrl != "") {
                // The extension is taken from the asset path with its dot, for example ".png", so
                // the receiving app sees a matching file type.
                String extension = absoluteUrl.substring(absoluteUrl.lastIndexOf("."));
                String filename = System.currentTimeMillis() + extension;
                try {
                    File outputFile = new File(getFilesDir(), filename);
                    int size = 1024;
                    byte[] buffer = new byte[size];
                    int length;

                    // Both streams are closed however the copy ends.
                    try (InputStream inputStream = getAssets().open(absoluteUrl);
                         FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                        // Reads at most 1024 bytes per pass and stops as soon as read returns 0 or
                        // -1.
                        while ((length = inputStream.read(buffer, 0, size)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                    }
                    Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
                    // The read grant lets the receiving app open the content URI without any
                    // storage permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                } catch (Exception e) {
                    intent = null;
                }
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Maps a pager position to its asset path by prefixing the gallery folder. For example,
     * position 2 with entry "c.jpg" gives "Gallery217603/gallery_1033807_902825_217603/c.jpg".
     * getItem builds paths with the same prefix, so the two must stay in sync.
     */
    private String getPhotoPath(int position) {
        String[] paths = getResources().getStringArray(R.array.Gallery217603_photo_files);
        String result;
        // Out-of-range positions and blank entries both give "", which every caller treats as "no
        // photo".
        if (position < 0 || position >= paths.length || paths[position] == "") {
            result = "";
        } else {
            result = "Gallery217603/gallery_1033807_902825_217603/" + paths[position];
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = this.viewPager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed with no action.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    checkWallpaperPermission();
                }
                return true;
            case 3:
                if (shareEnabled) {
                    Intent intent = createShareChooser(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 2:
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Gallery217603_activity_title);

        // A saved "CaptionState" takes precedence and defaults to true if the key is absent;
        // without saved state, captionsEnabled decides.
        captionsVisible = (state != null) ? state.getBoolean("CaptionState", true) : captionsEnabled;
        // Must come before the adapter is attached, because getItem hands this loader to each new
        // fragment.
        bitmapLoader = BitmapLoader.create(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy. Broadcasts are received only while the
        // activity exists.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // The 16 dp gap between pages is converted to pixels; at density 2.0 it becomes 32 px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // A recreated pager restores its own page and pages; the index is for a fresh start.
        if (useIndexExtra && state == null) {
            Bundle b = getIntent().getExtras();
            // -1 stands for a missing extra or missing extras, and leaves the pager on its first
            // page.
            int position = (b != null) ? b.getInt("index_position", -1) : -1;
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }
        findViewById(R.id.contentAdLayout);
        int adMode = com.mivorio.dev902825.app1033807.ads.AdSettings.mode;
        // The same ad load runs again from onDelayedAdLoad.
        AdLoader.load();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group 1 is dispatched to the wallpaper flow in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            // Group 3 is dispatched to the share chooser in onContextItemSelected.
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Disabled features are removed from the inflated menu rather than hidden.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code, not inflated, and is always shown as a toolbar
            // action with its icon.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adMode = com.mivorio.dev902825.app1033807.ads.AdSettings.mode;
        AdLoader.load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called even though super.onDestroy has already run; it matches the registration made in
        // onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Unlike the context menu, this path does not check wallpaperEnabled here;
                // setAsWallpaper checks it itself.
                checkWallpaperPermission();
                break;
            case R.id.share:
                // A failed copy gives no chooser, and then there is nothing to share.
                Intent chooser = createShareChooser(this.viewPager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                break;
            case R.id.captions:
                // The current page is refreshed with the new state. Every other live fragment
                // receives the state without a refresh, so pages kept by the pager are already
                // correct when they are swiped in.
                this.captionsVisible = !(this.captionsVisible);
                int currentPosition = this.viewPager.getCurrentItem();
                updateFragmentAt(currentPosition, this.captionsVisible, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    PhotoPagerAdapter adapter = this.pagerAdapter;
                    Fragment fragment = null;
                    // Only fragments the adapter has instantiated and not yet destroyed are
                    // reached; positions never instantiated or already cleared give null and are
                    // skipped.
                    WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;
                    if (i != currentPosition && f != null) {
                        f.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both the outgoing page and the next page are partly visible, so each gets
        // the current caption state; position+1 on the last page is ignored by the bounds check.
        updateFragmentAt(position, this.captionsVisible, false);
        updateFragmentAt(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        this.viewPager.pendingItem = null;
        // A newly selected page gets the caption state without a refresh.
        updateFragmentAt(position, this.captionsVisible, false);
    }


    /**
     * Shows a single success toast for any wallpaper change, including one made by another app,
     * that arrives while this activity's wallpaperPending flag is set.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery217603_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery217603_Content.this.wallpaperPending = false;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case Gallery217603.PERMISSION_REQUEST_WALLPAPER:
                // grantResults can be empty when the request is interrupted. A denial sets nothing
                // and shows nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(this.viewPager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)  {
        if (state != null) {
            // onCreate has already read this key. Reading it again here keeps the field in step
            // with the same saved bundle.
            this.captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Saved under the same key that onCreate and onRestoreInstanceState read, with a
            // default of true when it is absent.
            bundle.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * On Gingerbread and later, or when WallpaperHelper allows a chooser, the image is copied to
     * the gallery, a MediaStore content URI is found for it, and an attach-data chooser is
     * offered. If no app answers, WallpaperHelper's alternative or WallpaperManager is tried.
     * Otherwise the legacy branch sets the wallpaper directly from the asset stream.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.canUseChooser())
            {
                if (wallpaperEnabled) {

                    String absoluteUrl = getPhotoPath(position);

                    if (absoluteUrl != "") {
                        // wallpaperEnabled is true at this point, so the copy is always named
                        // "wallpaper…".
                        Uri savedUri = saveImageToGallery(position, wallpaperEnabled);

                        Uri imageContentUri = null;

                        // savedUri is non-null here, because the path was non-empty and
                        // saveImageToGallery returns null only for an empty path.
                        File imageFile = new File(savedUri.getPath());
                        String filePath = imageFile.getAbsolutePath();

                        // Looks up the MediaStore row by file path. The scanner broadcast may not
                        // have indexed the new copy yet, in which case the insert branch below
                        // registers it.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);


                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt
                                    (cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = Uri.parse("content://media/external/images/media");
                            imageContentUri = Uri.withAppendedPath(baseUri, "" + id);
                        } else if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);

                            imageContentUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageContentUri != null) {

                            Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(imageContentUri, "image/*");
                            // The MIME type is also passed as a "mimeType" extra, alongside the
                            // intent's own type.
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent intent = Intent.createChooser(wallpaperIntent, getString(
                                    R.string.set_as_chooser_title));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {

                                // ActivityNotFoundException is thrown when nothing can handle the
                                // chooser; the fallbacks below take over.
                                startActivity(intent);

                            } catch (ActivityNotFoundException ex) {

                                // No app can set wallpaper from an image so fall-back to another method
                                if (WallpaperHelper.hasAlternative()) {
                                    WallpaperHelper.openAlternative(this);
                                } else {
                                    try {
                                        if (absoluteUrl != "") {
                                            try {
                                                // The flag is raised before setStream so that the
                                                // change broadcast, once it arrives, finds it set
                                                // and shows the success toast.
                                                wallpaperPending = true;
                                                InputStream resourceStream = getResources()
                                                        .getAssets().open(absoluteUrl);
                                                WallpaperManager manager = WallpaperManager
                                                        .getInstance(this);
                                                manager.setStream(resourceStream);
                                                resourceStream.close();

                                                getActivityTitleForAnalytics();

                                            } catch (IOException ex2) {
                                                wallpaperPending = false;
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ex2) {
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
            else {
                // set via legacy approach
                String absoluteUrl = getPhotoPath(position);

                // Without the chooser, the wallpaper is set straight from the asset stream, with
                // no copy to the gallery.
                if (absoluteUrl != "") {
                    try {
                        wallpaperPending = true;
                        InputStream resourceStream = getResources().getAssets().open(absoluteUrl);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(resourceStream);
                        resourceStream.close();

                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Builds one PhotoViewerFragment per photo entry and keeps a weak reference per position, so
     * the caption toggle can reach live fragments without holding them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by pager position. Entries are cleared, not removed, when a page is destroyed, so
         * a lookup can give a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The fragment is released from tracking once the pager drops it, so later caption
            // updates skip that position.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null){
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The photo-files array is read afresh on each call; its length is the page count.
            return getResources().getStringArray(R.array.Gallery217603_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] paths = resources.getStringArray(R.array.Gallery217603_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery217603_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery217603_photo_captions);
                // Titles and captions are indexed with the same position as paths, so both arrays
                // need at least as many entries as the photo-files array.
                if (paths != null && titles != null && captions != null) {
                    String path = "Gallery217603/gallery_1033807_902825_217603/" + paths[position];
                    // Each new fragment starts with the current captionsVisible value and the
                    // shared bitmapLoader.
                    fragment = PhotoViewerFragment.newInstance(path, titles[position], captions[position], captionsVisible, bitmapLoader);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // This can return a fragment restored by the FragmentManager rather than one made by
            // getItem; either way it is recorded.
            Object result = super.instantiateItem(container, position);
            PhotoViewerFragment instance = result != null ? (PhotoViewerFragment) result : null;
            if (instance != null){
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null){
                    fragmentRef.clear();
                }
                // Replaces any earlier reference for this position, so the map holds at most one
                // per page.
                fragmentRefs.put(position,new WeakReference<>(instance));
            }
            return result;
        }
    }

}
