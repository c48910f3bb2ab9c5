/*
 * Robolectric tests drive the photo grid Gallery217603 and the pager Gallery217603_Content from
 * start to finish. They cover grid sizing, background thumbnail loading and caching, bitmap
 * sampling, opening the pager from a tap, caption toggling across recreation, setting a wallpaper,
 * sharing, and the asset content provider. A test builds a Host, launches the grid from it, and
 * reaches cells, pages and menus through the static helpers at the bottom. A pager is always
 * obtained by capturing the intent that a cell tap starts and building the pager activity from
 * that intent. Image decoding and menu actions finish later on other threads or the main looper,
 * so helpers poll or idle the looper before asserting.
 */
package com.mivorio.dev902825.app1033807;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset-relative folder holding harbour.jpg, meadow.jpg and skyline.jpg, which sit at grid
     * positions 0, 1 and 2. It is joined with a file name both for AssetManager.open and for
     * provider URIs.
     */
    private static final String FOLDER = "Gallery217603/gallery_1033807_902825_217603/";
    /**
     * Prefix of FileAssetProvider URIs; the asset path follows it directly, so harbour's URI is
     * PROVIDER + FOLDER + "harbour.jpg".
     */
    private static final String PROVIDER = "content://com.mivorio.dev902825.app1033807.provider.FileAssetProvider/";
    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void gridShowsEveryThumbnailInSquareSpacedCellsLoadedInTheBackgroundAndCached() throws Exception {
        // launch returns an activity controller, and get gives the running grid activity.
        Activity grid = new Host().launch("Gallery217603").get();
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        // 320x470 px: a third of the smaller side is 106, and 320/106 rounds up to 4 columns of 80.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // One laid-out child per photo, so all three cells fit on screen.
        assertEquals(3, recycler.getChildCount());
        List<Bitmap> loaded = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = thumbnail(grid, i);
            loaded.add(awaitBitmap(thumbnail));
            // The source is 480 px wide, so a 120 px thumbnail means it was decoded at a quarter
            // of its width for the small cell.
            assertEquals(120, loaded.get(i).getWidth());
            // A square cell that leaves 2 px of spacing on each side inside its column.
            assertEquals(76, thumbnail.getWidth());
            assertEquals(76, thumbnail.getHeight());
            // Each cell starts at its column's left edge plus 2 px of spacing; for i = 2 that is
            // 160 + 2 = 162.
            assertEquals(80 * i + 2, cell(grid, i).getLeft());
            assertEquals(76, cell(grid, i).getWidth());
            // Clearing the drawable forces the rebind below to set it again; otherwise assertSame
            // could pass on the old drawable.
            thumbnail.setImageDrawable(null);
        }
        // Bound again, the cells take the same bitmaps from the cache.
        recycler.getAdapter().notifyDataSetChanged();
        // The rebind only needs time on the main looper, because cache hits skip the background
        // decode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < 3; i++) {
            // assertSame checks identity, not equal pixels, so it proves the cache handed back the
            // very same Bitmap objects.
            assertSame(loaded.get(i), ((BitmapDrawable) thumbnail(grid, i).getDrawable()).getBitmap());
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xxhdpi")
    public void aLandscapeGridRoundsItsColumnsUpToFillTheWidth() throws Exception {
        Activity grid = new Host().launch("Gallery217603").get();
        // 1920x1080 px: cells of 360 fit 5.33 times, so 6 columns of 320.
        assertEquals(6, ((GridLayoutManager) ((RecyclerView) grid.findViewById(R.id.recycler)).getLayoutManager()).getSpanCount());
        // A 320 px column minus 2 px of spacing on each side gives 316.
        assertEquals(316, thumbnail(grid, 0).getWidth());
    }

    @Test
    public void bitmapLoaderDecodesInTheBackgroundWithinTheDisplayBoundsAndCaches() throws Exception {
        Host host = new Host();
        // Zeroed so that the bounds checked below come from this run and not from an earlier test
        // in the same process.
        BitmapUtils.maxWidth = 0;
        BitmapUtils.maxHeight = 0;
        BitmapLoader loader = BitmapLoader.create(host.app);
        String path = FOLDER + "harbour.jpg";
        ImageView view = new ImageView(host.app);
        view.setTag(path);
        // An uncached path returns null at once, and the decoded image reaches the view later
        // through the callback.
        assertNull(loader.load(path, new ImageLoadCallback(view, path)));
        assertNull(view.getDrawable());
        Bitmap bitmap = awaitBitmap(view);
        // The bounds are 470x470 and the source is 480x320, so the sample size is 1 (the same case
        // as the check on 480, 320 below) and the full width is kept.
        assertEquals(480, bitmap.getWidth());
        // The bounds are the longer side of the 320x470 display.
        assertEquals(470, BitmapUtils.getMaxWidth());
        assertEquals(470, BitmapUtils.getMaxHeight());
        // With the bitmap now cached, a second load returns it at once and needs no callback.
        assertSame(bitmap, loader.load(path, null).getBitmap());

        // Halved while both sides stay at least as large as asked; without bounds, not at all.
        assertEquals(2, BitmapUtils.calculateSampleSize(4000, 3000, 1000, 1000));
        // Against 1000x700, the second halving gives 1000x750, which still meets both sides; the
        // third would give 500 in width, so the size stops at 4.
        assertEquals(4, BitmapUtils.calculateSampleSize(4000, 3000, 1000, 700));
        assertEquals(1, BitmapUtils.calculateSampleSize(480, 320, 470, 470));
        assertEquals(1, BitmapUtils.calculateSampleSize(4000, 3000, 0, 0));
        // Tracing 480x320 against 100x100: halving once gives 240x160; halving again would give 80
        // in height, so the size is 2 and the width is 240.
        assertEquals(240, BitmapUtils.decodeSampledBitmap(host.app.getAssets().open(path), 100, 100).getWidth());
    }

    @Test
    public void tappingACellOpensThePagerThereWhoseCaptionsToggleAndSurviveRecreation() throws Exception {
        Host host = new Host();
        // Taps cell 1, the meadow photo, and returns the pager started from that tap.
        ActivityController<Gallery217603_Content> controller = openPager(host, 1);
        Gallery217603_Content pager = controller.get();
        assertEquals(1, pager.viewPager.getCurrentItem());
        View page = currentPage(pager);
        assertEquals("Meadow", text(page, R.id.photo_title));
        assertEquals("A green meadow in spring.", text(page, R.id.photo_caption));
        assertEquals(480, awaitBitmap((ImageView) page.findViewById(R.id.photo)).getWidth());

        // Smooth-scrolls to the skyline page; settling lets the scroll and the new page finish
        // before the title is read.
        pager.viewPager.setCurrentItem(2, true);
        host.settle();
        assertEquals("Skyline", text(currentPage(pager), R.id.photo_title));

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(pager).clickMenuItem(R.id.captions));
        assertCaptions(pager, View.GONE);
        // Recreation destroys and rebuilds the activity, so the current page and the hidden
        // captions must come back from saved state.
        controller.recreate();
        host.settle();
        // recreate makes a new activity instance, so the old reference would point at the
        // destroyed one.
        pager = controller.get();
        assertEquals(2, pager.viewPager.getCurrentItem());
        assertCaptions(pager, View.GONE);
        assertTrue(shadowOf(pager).clickMenuItem(R.id.captions));
        assertCaptions(pager, View.VISIBLE);
    }

    @Test
    public void gridWallpaperAsksLeaveThenCopiesThePhotoUniquelyAndOffersItsMediaStoreRow() throws Exception {
        Host host = new Host();
        ContentResolver resolver = host.app.getContentResolver();
        // Registers MediaStoreStandIn under the "media" authority that MediaStore URIs use, so the
        // resolver calls on EXTERNAL_CONTENT_URI below reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File folder = wallpaperFolder();
        // A row left by an earlier copy of the same name: it is found and offered again.
        ContentValues left = new ContentValues();
        // The row's DATA path is exactly the file the first wallpaper copy will write.
        left.put(MediaStore.MediaColumns.DATA, new File(folder, "wallpaper.jpg").getAbsolutePath());
        Uri leftRow = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, left);
        Activity grid = host.launch("Gallery217603").get();

        choose(cell(grid, 1), R.string.photo_context_menu_wallpaper);
        ShadowActivity.PermissionsRequest request = shadowOf(grid).getLastRequestedPermission();
        // The wallpaper action asks for write permission with request code 2, and the grant below
        // is returned under the same code.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity, and consuming it here
        // leaves the chooser as the next started intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(grid).getNextStartedActivity().getAction());
        shadowOf(host.app).grantPermissions(WRITE);
        // Robolectric does not call back after a request, so the grant result is delivered to the
        // activity by hand.
        grid.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent attach = chosen(shadowOf(grid).getNextStartedActivity(), Intent.ACTION_ATTACH_DATA);
        // The existing row's URI is offered and no second row is added for the same path.
        assertEquals(leftRow, attach.getData());
        assertEquals("image/*", attach.getType());
        // The copy holds the exact bytes of cell 1's asset.
        assertArrayEquals(asset("meadow.jpg"), read(new FileInputStream(new File(folder, "wallpaper.jpg"))));

        // The next copy takes the next free name and is added to the media store.
        choose(cell(grid, 2), R.string.photo_context_menu_wallpaper);
        attach = chosen(shadowOf(grid).getNextStartedActivity(), Intent.ACTION_ATTACH_DATA);
        File copy = new File(folder, "wallpaper1.jpg");
        assertArrayEquals(asset("skyline.jpg"), read(new FileInputStream(copy)));
        Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {copy.getAbsolutePath()}, null);
        assertTrue(row.moveToFirst());
        // A media row's URI is the collection URI with its _id appended, and that URI is what the
        // attach intent carries.
        assertEquals(attach.getData(), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0)));
    }

    @Test
    public void pagerWallpaperExplainsThePermissionAndWithNoAppForItSetsItOrOpensThePicker() throws Exception {
        Host host = new Host();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // With a rationale wanted, the pager first shows an explaining dialog before any request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Gallery217603_Content pager = openPager(host, 0).get();

        assertTrue(shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(pager).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(host.app).grantPermissions(WRITE);
        // No app takes the chooser and there is no wallpaper picker: the photo is written.
        shadowOf(host.app).checkActivities(true);
        pager.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowWallpaperManager wallpapers = Shadow.extract(WallpaperManager.getInstance(host.app));
        // The fallback hands the decoded photo straight to WallpaperManager and also writes the
        // copy to the wallpaper folder.
        assertEquals(480, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertTrue(new File(wallpaperFolder(), "wallpaper.jpg").exists());
        // The success toast appears only once WALLPAPER_CHANGED arrives, so the test sends that
        // broadcast itself.
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.settle();
        assertEquals(pager.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.wallpapers";
        picker.activityInfo.name = "com.example.wallpapers.Picker";
        // With an activity registered for ACTION_SET_WALLPAPER, the same failed chooser now leads
        // to that picker instead of a direct set.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        // The permission was granted earlier, so choosing the item goes straight to the wallpaper
        // flow.
        choose(currentPage(pager).findViewById(R.id.photo), R.string.photo_context_menu_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(pager).getNextStartedActivity().getAction());
    }

    @Test
    public void aPhotoThatCannotBeCopiedOutGivesTheFailureToast() throws Exception {
        Host host = new Host();
        shadowOf(host.app).grantPermissions(WRITE);
        // A file stands where the wallpaper folder goes.
        wallpaperFolder().getParentFile().mkdirs();
        new FileOutputStream(wallpaperFolder()).close();
        Activity grid = host.launch("Gallery217603").get();
        choose(cell(grid, 0), R.string.photo_context_menu_wallpaper);
        assertEquals(grid.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        // After a failed copy nothing is started, neither a permission screen nor a chooser.
        assertNull(shadowOf(grid).getNextStartedActivity());

        Gallery217603_Content pager = openPager(host, 0).get();
        // Reset so that the toast checked next can only come from the pager.
        ShadowToast.reset();
        assertTrue(shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper));
        assertEquals(grid.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGridSharesItsAssetThroughFileAssetProviderAndThePagerACopyThroughFileProviderWrapper() throws Exception {
        Host host = new Host();
        Activity grid = host.launch("Gallery217603").get();
        choose(cell(grid, 0), R.string.photo_context_menu_share);
        Uri asset = chosen(shadowOf(grid).getNextStartedActivity(), Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        // The grid shares the asset itself, so the stream URI is the provider prefix followed by
        // the asset path.
        assertEquals(PROVIDER + FOLDER + "harbour.jpg", asset.toString());
        assertArrayEquals(asset("harbour.jpg"), read(host.app.getContentResolver().openInputStream(asset)));

        Gallery217603_Content pager = openPager(host, 2).get();
        assertTrue(shadowOf(pager).clickMenuItem(R.id.share));
        Intent send = chosen(shadowOf(pager).getNextStartedActivity(), Intent.ACTION_SEND);
        Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The pager shares a copy through the FileProvider authority and grants read access on the
        // intent.
        assertEquals(host.app.getPackageName() + ".provider", copy.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Page 2 is the skyline photo, and reading the copy back returns its exact bytes.
        assertArrayEquals(asset("skyline.jpg"), read(host.app.getContentResolver().openInputStream(copy)));

        // Where the copy cannot be written, there is nothing to share and the pager stays.
        File files = pager.getFilesDir();
        for (File file : files.listFiles()) {
            assertTrue(file.delete());
        }
        // Replacing the files directory with a plain file makes writing the copy fail.
        assertTrue(files.delete() && files.createNewFile());
        assertTrue(shadowOf(pager).clickMenuItem(R.id.share));
        // No chooser is started when the copy fails.
        assertNull(shadowOf(pager).getNextStartedActivity());
    }

    @Test
    public void fileAssetProviderGivesNameSizeAndTypeAndRefusesMissingAssets() throws Exception {
        ContentResolver resolver = new Host().app.getContentResolver();
        Uri meadow = Uri.parse(PROVIDER + FOLDER + "meadow.jpg");
        Cursor cursor = resolver.query(meadow, null, null, null, null);
        // For a present asset the cursor holds name, size, type and data columns, in that order.
        assertArrayEquals(new String[] {"_display_name", "_size", "mime_type", "_data"}, cursor.getColumnNames());
        assertTrue(cursor.moveToFirst());
        assertEquals("meadow.jpg", cursor.getString(0));
        assertEquals(asset("meadow.jpg").length, cursor.getLong(1));
        assertEquals("image/jpeg", cursor.getString(2));
        assertEquals("image/jpeg", resolver.getType(meadow));
        // Of an asset that is not there, no size is known and nothing opens.
        Uri missing = Uri.parse(PROVIDER + FOLDER + "missing.jpg");
        cursor = resolver.query(missing, null, null, null, null);
        // For a missing asset the _size column is left out entirely rather than filled with a
        // placeholder value.
        assertArrayEquals(new String[] {"_display_name", "mime_type", "_data"}, cursor.getColumnNames());
        try {
            resolver.openInputStream(missing);
            // Reached only if the missing asset opened, which must not happen.
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void whereWallpaperIsNotAllowedNeitherScreenOffersIt() throws Exception {
        Host host = new Host();
        // Kept so that the finally block can restore the value for the other tests in the same
        // process.
        boolean loaded = ReflectionHelpers.getStaticField(Gallery217603.class, "wallpaperEnabled");
        ShadowWallpaperManager wallpapers = Shadow.extract(WallpaperManager.getInstance(host.app));
        wallpapers.setIsSetWallpaperAllowed(false);
        // The grid reads DeviceCheck once, when its class loads.
        ReflectionHelpers.setStaticField(Gallery217603.class, "wallpaperEnabled", !DeviceCheck.isWallpaperDisabled());
        try {
            Activity grid = host.launch("Gallery217603").get();
            // The wallpaper entry is dropped and only Share remains.
            assertEquals(List.of("Share"), contextMenu(cell(grid, 0)));
            Gallery217603_Content pager = openPager(host, 0).get();
            Toolbar toolbar = (Toolbar) pager.findViewById(R.id.toolbar);
            // The toolbar menu leaves out the wallpaper item but keeps the captions toggle.
            assertNull(toolbar.getMenu().findItem(R.id.set_as_wallpaper));
            assertNotNull(toolbar.getMenu().findItem(R.id.captions));
            assertEquals(List.of("Share"), contextMenu(currentPage(pager).findViewById(R.id.photo)));
        } finally {
            ReflectionHelpers.setStaticField(Gallery217603.class, "wallpaperEnabled", loaded);
        }
    }

    /** Taps the grid's cell and starts the pager with the intent the tap sent. */
    private static ActivityController<Gallery217603_Content> openPager(Host host, int index) throws Exception {
        Activity grid = host.launch("Gallery217603").get();
        cell(grid, index).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        // The -1 default makes a missing "index_position" extra fail the check.
        assertEquals(index, open.getIntExtra("index_position", -1));
        // setup runs the pager through create, start and resume with the captured intent.
        ActivityController<Gallery217603_Content> controller = Robolectric.buildActivity(Gallery217603_Content.class, open).setup();
        host.settle();
        return controller;
    }

    private static View cell(Activity grid, int position) {
        // The position must already be laid out; findViewHolderForAdapterPosition returns null for
        // other positions, and the field access then throws.
        return ((RecyclerView) grid.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static ImageView thumbnail(Activity grid, int position) {
        return (ImageView) cell(grid, position).findViewById(R.id.thumbnail);
    }

    private static View currentPage(Gallery217603_Content pager) {
        // Takes the adapter's held reference for the current position and dereferences it to reach
        // the fragment's view.
        return pager.pagerAdapter.fragmentRefs.get(pager.viewPager.getCurrentItem()).get().getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The captions of every page the pager holds, the current one and its live neighbours. */
    private static void assertCaptions(Gallery217603_Content pager, int visibility) {
        // Requiring more than one child makes sure neighbouring pages are checked, not only the
        // current one.
        assertTrue(pager.viewPager.getChildCount() > 1);
        for (int i = 0; i < pager.viewPager.getChildCount(); i++) {
            assertEquals(visibility, pager.viewPager.getChildAt(i).findViewById(R.id.photo_captions).getVisibility());
        }
    }

    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about five seconds, running main-looper work each
        // round so the posted image can land.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no image ever arrived, this cast fails on the null drawable and the test errors.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Long-presses the view and lists the titles of the context menu that opens. */
    private static List<String> contextMenu(View view) {
        // The long press must be handled, and it leaves the context menu as the latest alert
        // dialog.
        assertTrue(view.performLongClick());
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    private static void choose(View view, int title) {
        // Looks up the item by its localized title, so the position in the menu does not matter.
        int index = contextMenu(view).indexOf(view.getContext().getString(title));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(index);
        // Runs the work the menu choice posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent chosen(Intent chooser, String action) {
        // A chooser wraps the real intent in EXTRA_INTENT; the helper unwraps it and checks its
        // action.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    private static File wallpaperFolder() {
        // The folder under the public Pictures directory where wallpaper copies are written.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PUBG - Ringtones & Wallpapers");
    }

    private static byte[] asset(String name) throws IOException {
        // Reads the raw asset bytes, which the copies and provider streams must match exactly.
        return read(org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(FOLDER + name));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at end of stream, writing only the n bytes filled each
        // time.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
