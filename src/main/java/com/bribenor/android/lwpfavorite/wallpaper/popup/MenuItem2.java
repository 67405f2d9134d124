package com.bribenor.android.lwpfavorite.wallpaper.popup;

import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionMenu: the id handed to the listener, its title and icon.
 */
public class MenuItem2 {

    final int id;

    final String title;

    final Drawable icon;

    public MenuItem2(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
