// Test-side stand-in: Robolectric 4.18.1's WallpaperManager shadow refers to this SDK 36 class,
// which android-all 15 lacks; an empty class lets WallpaperManager.getInstance load on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
