/*
 * Robolectric tests for the picture selector screen. Each test stores pictures, opens
 * SelectorActivity and drives its grid, popup entries and buttons. The checks cover the picture
 * cache, the "dynamic" column of picture_tbl and the intents the activity starts. expect ties the
 * cache and the table together, so every check fails unless both agree. Shared helpers and the
 * CACHE handle come from AppTestBase and the static members of GalleryActivityTest.
 */
package com.bribenor.android.lwpfavorite;

import static com.bribenor.android.lwpfavorite.GalleryActivityTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;

import com.bribenor.android.lwpfavorite.wallpaper.activity.*;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.FavoriteGridAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectorActivityTest extends AppTestBase {

    /**
     * Runs the full create/start/resume/visible lifecycle and returns a new activity on each call,
     * so a test can reopen the screen after finishing it.
     */
    private SelectorActivity open() {
        return Robolectric.buildActivity(SelectorActivity.class).setup().get();
    }

    /** Each picture's "dynamic" in cache and row. */
    private void expect(int... s) {
        // Position i is mapped to its row through CACHE.getId(i), so both asserts look at the same
        // picture; for example, expect(1, -1, 1) requires position 1 to be -1 in the cache and in
        // its row.
        for (int i = 0; i < s.length; i++) {
            assertEquals(s[i], CACHE.getState(i));
            assertEquals(s[i], queryInt("select dynamic from picture_tbl where _id=" + CACHE.getId(i)));
        }
    }

    /** Grid of the stored pictures; popup 2/1 none/all, 4 crop, 3 full screen, 5 slide show; gallery, home, back. */
    @Test
    public void selector() throws Exception {
        addPicture("a.png", 20, 20, 0xffff0000);
        addPicture("b.png", 30, 20, 0xff0000ff);
        SelectorActivity act = open();
        GridView g = act.findViewById(R.id.gridview);
        assertEquals(2, g.getAdapter().getCount());
        // Fresh adapters bound to the same grid post work to the main looper, as the activity's
        // own adapter would.
        recycle(new FavoriteGridAdapter(app, g, new Handler(Looper.getMainLooper())), g);
        measured(new FavoriteGridAdapter(app, g, new Handler(Looper.getMainLooper())), g);
        // Entry 2 (none) must turn position 1 to -1, and entry 1 (all) must bring it back to 1.
        popup(act, 2);
        assertEquals(-1, CACHE.getState(1));
        popup(act, 1);
        assertEquals(1, CACHE.getState(1));
        popup(act, 4);
        crop(act, g, true);
        popup(act, 3);
        // The -1 default makes a missing "id" extra fail the check, not pass as 0.
        assertEquals(0, started(act, FullImageActivity.class).getIntExtra("id", -1));
        popup(act, 5);
        assertEquals(0, started(act, SlideShowActivity.class).getIntExtra("id", -1));
        click(act, "onGalleryClick");
        started(act, GalleryActivity.class);
        click(act, "onHomeClick");
        assertTrue((started(act, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(act.isFinishing());
        // The previous activity is finishing after the home click, so the back button is checked
        // on a new one.
        act = open();
        click(act, "onBackClick");
        assertTrue(act.isFinishing());
    }

    /** A picture whose file is gone leaves the grid and the table. */
    @Test
    public void fileGone() throws Exception {
        GalleryActivityTest.fileGone(this, SelectorActivity.class);
    }

    /** A tap flips only its own picture 1 <-> -1 in cache and row; add / del set all to 1 / -1. */
    @Test
    public void flipAndAll() throws Exception {
        // All three pictures start at 1, as the first expect shows by leaving positions 0 and 2
        // unchanged.
        for (int i = 0; i < 3; i++) addPicture(i + ".png", 10, 10, 0xff000000);
        SelectorActivity act = open();
        GridView g = act.findViewById(R.id.gridview);
        tap(g, 1);
        expect(1, -1, 1);
        tap(g, 2);
        // A second tap on position 1 restores it to 1, so a tap toggles rather than only clearing.
        tap(g, 1);
        expect(1, 1, -1);
        act.findViewById(R.id.add).performClick();
        expect(1, 1, 1);
        // Position 0 is -1 before del, which shows that del sets every picture to -1 whatever its
        // own state.
        tap(g, 0);
        act.findViewById(R.id.del).performClick();
        expect(-1, -1, -1);
    }
}
