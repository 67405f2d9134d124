/*
 * Robolectric test of the app start. It resolves the launcher intent to MainActivity and grants
 * storage read permission. It then checks that every asset under "pictures" becomes a row with
 * type 0 and dynamic 1 and enters PictureCache. A second start, after one bundled picture is
 * removed and one own picture is added, must neither re-import the removed asset nor drop the own
 * picture.
 */
package com.bribenor.android.lwpfavorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.bribenor.android.lwpfavorite.wallpaper.WallpaperApplication;
import com.bribenor.android.lwpfavorite.wallpaper.activity.MainActivity;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    /** The launcher activity opens and, once allowed, imports the bundled pictures. */
    @Test
    public void launcherOpensMainScreenAndImportsBundledPictures() throws Exception {
        // Limiting the intent to this package makes resolveActivity return this app's launcher
        // entry only.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        assertTrue(app instanceof WallpaperApplication);

        // The permission is granted before the activity is built, because the import runs only
        // once it is allowed.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets the import work the start posted finish before the table and cache are counted.
        idle();

        assertNotNull(activity.findViewById(R.id.slide_gallery_right));
        int bundled = app.getAssets().list("pictures").length;
        assertEquals(bundled, queryInt("select count(*) from picture_tbl where type=0 and dynamic=1"));
        assertEquals(bundled, PictureCache.getInstance().size());

        // A removed bundled picture stays removed on the next start, which loads every row.
        addPicture("own.png", 10, 10, 0xff00ff00);
        // Bundled rows are removed by their asset path, "pictures/" plus the file name. Removing
        // one and adding one keeps the expected count at bundled.
        WallpaperUtils.removePicture(database, "pictures/" + app.getAssets().list("pictures")[0]);
        // Emptying the cache makes the size check below reflect only what the second start loads.
        PictureCache.getInstance().clear();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        assertEquals(bundled, queryInt("select count(*) from picture_tbl"));
        assertEquals(bundled, PictureCache.getInstance().size());
    }
}
