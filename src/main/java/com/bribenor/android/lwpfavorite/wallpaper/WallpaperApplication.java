/*
 * Keeps the running Application in a static field and registers a LifecycleTracker to receive
 * activity lifecycle callbacks.
 */
package com.bribenor.android.lwpfavorite.wallpaper;

import android.app.Application;

import com.bribenor.android.lwpfavorite.wallpaper.dynamic.LifecycleTracker;

public class WallpaperApplication extends Application {
    private static WallpaperApplication instance = null;

    LifecycleTracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // Class.forName initializes AsyncTask here, on the main thread, before other use; any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}

        tracker = new LifecycleTracker();
        registerActivityLifecycleCallbacks(tracker);
    }

}
