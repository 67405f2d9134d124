package com.bribenor.android.lwpfavorite.wallpaper.ads;

import android.app.Activity;

/**
 * Stand-in for the ad banner: ad services are not rebuilt in this project, so it shows no ad.
 */
public class AdBanner {

    public AdBanner(Activity activity) {
    }
}
