/*
 * Stand-in for the host, not the app: android.app.wallpaper.WallpaperDescription is an SDK 36
 * class that Robolectric 4.18.1's ShadowWallpaperManager names in its method signatures. SDK 35's
 * android-all lacks it, so without this empty class WallpaperManager cannot load under the test
 * host (NoClassDefFoundError) and Set Wallpaper cannot run.
 */
package android.app.wallpaper;

/**
 * Declared with no members, so only its fully qualified name is available to the class loader that
 * resolves the shadow's method signatures.
 */
public final class WallpaperDescription {
}
