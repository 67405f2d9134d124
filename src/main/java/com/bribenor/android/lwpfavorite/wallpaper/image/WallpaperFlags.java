package com.bribenor.android.lwpfavorite.wallpaper.image;

/**
 * Defaults of the wallpaper's modes.
 */
public final class WallpaperFlags {

    /** Default of "F": flying mode. */
    public static final boolean ENABLED_FLAG = true;

    /** Default of "G": gestures switch pictures. */
    public static final boolean ACTIVE_FLAG = true;

    private WallpaperFlags() {
    }
}
