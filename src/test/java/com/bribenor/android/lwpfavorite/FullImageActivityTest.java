/*
 * Checks FullImageActivity against three stored pictures whose widths 10, 20 and 30 tell them
 * apart, covering flings, zoom and animation toggles, favourite state in cache and table, setting
 * the wallpaper, and navigation to other screens.
 */
package com.bribenor.android.lwpfavorite;

import static android.widget.ImageView.ScaleType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.ImageView;
import android.widget.Toolbar;

import com.bribenor.android.lwpfavorite.wallpaper.activity.*;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class FullImageActivityTest extends AppTestBase {

    private FullImageActivity open(int id) throws Exception {
        // Cache positions 0, 1 and 2 get widths 10, 20 and 30 and distinct colours.
        for (int i = 1; i <= 3; i++) addPicture(i + ".png", 10 * i, 10, 0xff000000 + i);
        return Robolectric.buildActivity(FullImageActivity.class,
                new Intent(app, FullImageActivity.class).putExtra("id", id)).setup().get();
    }

    private static ImageView image(Activity a) {
        return a.findViewById(R.id.full_image_view);
    }

    private static int shown(Activity a) {
        // The width of the shown bitmap names its position: 10, 20 or 30 is 0, 1 or 2.
        return ((BitmapDrawable) image(a).getDrawable()).getBitmap().getWidth();
    }

    /** Returns the shown picture's width after the fling. */
    private static int fling(FullImageActivity a, float from, float to) {
        // A fling whose events are 90 ms apart at the same height; a smaller end x is a leftward
        // fling.
        a.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 50, 0),
                MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, to, 50, 0), to - from, 0);
        return shown(a);
    }

    /** Where the image's slide starts, in parent widths. */
    private static float startX(Activity a) {
        // Reads the TranslateAnimation's start offset; AnimationFactory uses 1 for a slide from
        // the right and -1 from the left.
        return ReflectionHelpers.<Float>getField(image(a).getAnimation(), "mFromXValue");
    }

    /** Shows extra "id"; flings go next/previous with their slide; zoom and anim toggles. */
    @Test
    public void showsFlingsAndToggles() throws Exception {
        FullImageActivity a = open(1);
        assertEquals(20, shown(a));
        // A leftward fling goes from position 1 to 2 and slides in from the right.
        assertEquals(30, fling(a, 200, 100));
        assertTrue(startX(a) > 0);
        assertEquals(20, fling(a, 100, 200));
        assertTrue(startX(a) < 0);

        assertEquals(CENTER_INSIDE, image(a).getScaleType());
        a.findViewById(R.id.full).performClick();
        // The full button stores "A" as true and switches the image to CENTER_CROP; popup item 5
        // turns both back.
        assertTrue(Prefs.getBoolean(app, "A", false));
        assertEquals(CENTER_CROP, image(a).getScaleType());
        popup(a, 5);
        assertFalse(Prefs.getBoolean(app, "A", true));
        assertEquals(CENTER_INSIDE, image(a).getScaleType());
        // The anim button turns "B" off, and popup item 6 turns it on again.
        a.findViewById(R.id.anim).performClick();
        assertFalse(Prefs.getBoolean(app, "B", true));
        popup(a, 6);
        assertTrue(Prefs.getBoolean(app, "B", false));
    }

    /** Favourite buttons, options menu and popup; set wallpaper; slide show; navigation. */
    @Test
    public void favouritesMenusAndNavigation() throws Exception {
        FullImageActivity a = open(2);
        View add = a.findViewById(R.id.add), del = a.findViewById(R.id.del);
        // Removing the favourite sets state -1; the add button then shows in place of del.
        del.performClick();
        assertFavourite(-1);
        assertTrue(add.isShown() && !del.isShown());
        add.performClick();
        assertFavourite(1);
        assertTrue(!add.isShown() && del.isShown());
        shadowOf(a).clickMenuItem(R.id.item2);
        assertFavourite(-1);
        idle();
        // The action bar's toolbar is found by the platform's id; with the picture no longer a
        // favourite, item2 should show the add icon.
        Toolbar bar = a.findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        assertEquals(R.drawable.add, shadowOf(bar.getMenu().findItem(R.id.item2).getIcon()).getCreatedFromResId());
        popup(a, 2);
        assertFavourite(1);
        popup(a, 3);
        assertFavourite(-1);

        a.findViewById(R.id.set_as).performClick();
        // set_as makes the shown picture, width 30, the system wallpaper; the next fling wraps
        // from position 2 to 0.
        assertEquals(30, wallpaper());
        assertEquals(10, fling(a, 200, 100));
        shadowOf(a).clickMenuItem(R.id.item1);
        assertEquals(10, wallpaper());
        assertEquals(30, fling(a, 100, 200));
        popup(a, 1);
        assertEquals(30, wallpaper());

        shadowOf(a).clickMenuItem(R.id.item3);
        // The slide show is started at the shown position, 2.
        assertEquals(2, started(a, SlideShowActivity.class).getIntExtra("id", -1));
        popup(a, 4);
        assertEquals(2, started(a, SlideShowActivity.class).getIntExtra("id", -1));
        click(a, "onStarClick");
        started(a, SelectorActivity.class);
        click(a, "onGalleryClick");
        started(a, GalleryActivity.class);
        click(a, "onBackClick");
        assertTrue(a.isFinishing());
        shadowOf(a).resetIsFinishing();
        click(a, "onHomeClick");
        assertTrue(a.isFinishing());
        // Home finishes this screen and starts the main screen with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((started(a, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private int wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app))
                .getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth();
    }

    /**
     * State and table must agree for position 2: the cache state and its row's dynamic column are
     * both compared.
     */
    private void assertFavourite(int state) {
        assertEquals(state, PictureCache.getInstance().getState(2));
        assertEquals(state, queryInt("select dynamic from picture_tbl where _id="
                + PictureCache.getInstance().getId(2)));
    }

    /** Rules: wrap-around both ways; only flings over 30 px move; no slide when "B" is off. */
    @Test
    public void wrapsAndKeepsThreshold() throws Exception {
        FullImageActivity a = open(0);
        // With "B" off the flings below set no animation on the image.
        a.findViewById(R.id.anim).performClick();
        // From position 0 a rightward fling wraps back to 2 (width 30), and a leftward one wraps
        // on to 0.
        assertEquals(30, fling(a, 100, 200));
        assertEquals(10, fling(a, 200, 100));
        assertNull(image(a).getAnimation());
        // A 30 px move (130 to 100) leaves position 0; 31 px (131 to 100) moves to 1, and
        // rightward the same 30 and 31 px split holds.
        assertEquals(10, fling(a, 130, 100));
        assertEquals(20, fling(a, 131, 100));
        assertEquals(20, fling(a, 100, 130));
        assertEquals(10, fling(a, 100, 131));
    }
}
