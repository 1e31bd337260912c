/*
 * Exists only so the class name resolves when Robolectric inspects its wallpaper shadow; no test
 * uses an instance.
 */
package android.app.wallpaper;

/**
 * Test-only placeholder for the Android 16 class of this name. Robolectric 4.18.1's
 * ShadowWallpaperManager declares fields and methods of this type, so reflecting over the shadow
 * (which happens when {@code android.app.WallpaperManager} is first loaded) fails with
 * NoClassDefFoundError on the SDK 35 android-all jar, which does not have it. Only its name is
 * needed; nothing under SDK 35 creates one.
 */
public final class WallpaperDescription {
    /**
     * Private and empty, so nothing can create one.
     */
    private WallpaperDescription() {
    }
}
