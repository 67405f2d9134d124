package com.bribenor.android.lwpfavorite.wallpaper.gallery;

import android.graphics.Bitmap;

/**
 * A picture flying across the live wallpaper: its position, its step per frame and its bitmap.
 */
public class Sprite {

    public int x;

    public int y;

    public int dx;

    public int dy;

    public Bitmap bitmap;

    public Sprite(int x, int y, int dx, int dy, Bitmap bitmap) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.bitmap = bitmap;
    }
}
