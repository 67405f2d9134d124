package com.bribenor.android.lwpfavorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bribenor.android.lwpfavorite.wallpaper.activity.GalleryActivity;
import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Shared set-up: the app's singletons start empty for every test, AsyncTasks run inline, and
 * pictures are real PNG files in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;

    protected WallpaperDatabase database;

    @Before
    public void resetShared() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application and data folder; the database singleton must follow it.
        Field instance = WallpaperDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PictureCache.getInstance().clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        database = WallpaperUtils.openDatabase(app);
    }

    /** Writes a PNG of the given size and colour and returns its path. */
    protected String png(String name, int width, int height, int color) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Stores a file picture as the app does (type 1, dynamic 1, plus its cache entry). */
    protected String addPicture(String name, int width, int height, int color) throws Exception {
        String path = png(name, width, height, color);
        GalleryActivity.insertPicture(database, path);
        return path;
    }

    /** The first column of the first row that the query gives. */
    protected int queryInt(String sql) {
        try (Cursor cursor = database.rawQuery(sql)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The next activity started, checked to be the given screen. */
    protected static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the layout view whose android:onClick names the method. */
    protected static void click(Activity activity, String method) {
        View view = bound(activity.getWindow().getDecorView(), method);
        assertNotNull(method, view);
        view.performClick();
    }

    private static View bound(View view, String method) {
        Object listener = shadowOf(view).getOnClickListener();
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && method.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = bound(((ViewGroup) view).getChildAt(i), method);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the screen's popup (the view bound to onListClick) and picks the item with this id. */
    protected static void popup(Activity activity, int id) {
        click(activity, "onListClick");
        assertTrue("item " + id, ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0));
    }
}
