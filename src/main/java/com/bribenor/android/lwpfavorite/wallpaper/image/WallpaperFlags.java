package com.bribenor.android.lwpfavorite.wallpaper.image;

/**
 * Defaults of the wallpaper's modes.
 */
public final class WallpaperFlags {

    /** Default of "F": flying mode. */
    public static final boolean DEFAULT_FLYING_MODE = true;

    /** Default of "G": gestures switch pictures. */
    public static final boolean DEFAULT_GESTURES = true;

    private WallpaperFlags() {
    }
}
