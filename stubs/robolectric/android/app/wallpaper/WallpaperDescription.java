// Stand-in for an Android 16 class, for tests and runs only: Robolectric 4.18.1's WallpaperManager
// shadow names it in its fields, and the SDK 35 android-all that the tests run on lacks it, so
// WallpaperManager cannot load without it. Nothing calls it. See the README.
package android.app.wallpaper;

/**
 * Has no members, unlike Android 16's class of this name.
 */
public final class WallpaperDescription {
}
