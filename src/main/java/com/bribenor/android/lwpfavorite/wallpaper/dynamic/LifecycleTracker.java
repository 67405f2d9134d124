/*
 * Implements each ActivityLifecycleCallbacks method with an empty body, so registering it changes
 * nothing for the activities it hears about.
 */
package com.bribenor.android.lwpfavorite.wallpaper.dynamic;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Receives the lifecycle callbacks of every activity; nothing in the app reads them yet.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * outState is left untouched, so nothing extra is saved with an activity's state.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
