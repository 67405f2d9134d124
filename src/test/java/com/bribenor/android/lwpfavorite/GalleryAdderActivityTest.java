/*
 * Drives the picture-picker screen under Robolectric against the fake MediaStore. It checks that
 * images are listed newest first, that each item's mark follows whether its path is in the shared
 * picture cache and in picture_tbl, and that saving returns the marked paths. The tap, pop, await,
 * crop, recycle, media and data helpers and CACHE come from the gallery test through the static
 * import, so their view ids and the cache singleton are shared with it. markCycle swaps the
 * AsyncTask executor so the test can run the background scan itself before its result is posted.
 */
package com.bribenor.android.lwpfavorite;

import static com.bribenor.android.lwpfavorite.GalleryActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.GridView;

import com.bribenor.android.lwpfavorite.wallpaper.activity.*;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.SelectableGalleryAdapter;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.SelectionItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdderActivityTest extends AppTestBase {

    GalleryAdderActivity act;
    GridView grid;

    private void open() {
        act = Robolectric.buildActivity(GalleryAdderActivity.class).setup().get();
        grid = act.findViewById(R.id.gridview);
    }

    /**
     * Reads the SelectionItem state at adapter position i. Across these tests 1 goes with a stored
     * picture, -1 with an unstored one, and 0 with a scan result not yet delivered.
     */
    private int state(int i) {
        return ((SelectionItem) grid.getAdapter().getItem(i)).getState();
    }

    /**
     * Row count of picture_tbl, the table side of a mark; the cache side is checked through CACHE.
     */
    private int rows() {
        return queryInt("select count(*) from picture_tbl");
    }

    /** MediaStore images newest first, marked when cached; a tap stores one; popup 3/2 unmark/mark all on a thread, 4 crops, 1 saves. */
    @Test
    public void picker() throws Exception {
        // Modified dates 100, 300 and 200 are inserted out of order, so the expected listing top,
        // mid, old (300, 200, 100) shows the sort follows the date, not insertion order.
        String old = data(app, media(app, png("old.png", 12, 12, 0), 100));
        String top = data(app, media(app, png("top.png", 12, 12, 0), 300));
        String mid = data(app, media(app, png("mid.png", 12, 12, 0), 200));
        // Only top is stored before opening, so only position 0 starts at state 1 and the other
        // two at -1.
        GalleryActivity.insertPicture(database, top);
        open();
        String[] order = {top, mid, old};
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(order[i], ((SelectionItem) grid.getAdapter().getItem(i)).getPath());
            assertEquals(i == 0 ? 1 : -1, state(i));
        }
        // Tapping the unmarked oldest picture stores it at once: old enters the cache and the
        // table grows from 1 row to 2.
        tap(grid, 2);
        assertEquals(1, state(2));
        assertTrue(CACHE.containsPath(old));
        assertEquals(2, rows());
        // Item 3 clears the marks on another thread, so await polls until the table is empty
        // instead of asserting straight away.
        popup(act, 3);
        await(() -> rows() == 0);
        assertEquals(0, CACHE.size());
        popup(act, 2);
        await(() -> rows() == 3);
        assertEquals(3, CACHE.size());
        popup(act, 4);
        crop(act, grid, true);
        ListAdapter own = grid.getAdapter();
        // loadItems sets this second adapter on the grid, so the screen's own adapter is put back
        // before recycle exercises view reuse on the second one.
        SelectableGalleryAdapter other = new SelectableGalleryAdapter(app, grid, new Handler(Looper.getMainLooper()));
        other.loadItems(); // attaches itself to the grid
        grid.setAdapter(own);
        recycle(other, grid);
        // Item 2 marked all three, so item 1 returns every path in listing order and finishes the
        // screen.
        popup(act, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertArrayEquals(order, shadowOf(act).getResultIntent().getStringArrayExtra("DATA_ARRAY"));
        assertTrue(act.isFinishing());
    }

    /** Taps cycle a mark 0 -> 1 -> -1 -> 1, storing / removing the picture at once; Save returns only state-1 paths. */
    @Test
    public void markCycle() throws Exception {
        String a = data(app, media(app, png("a.png", 12, 12, 0), 200));
        media(app, png("b.png", 12, 12, 0), 100);
        List<Runnable> scan = new ArrayList<>();
        // The executor only queues the task, so the scan runs when the test calls it and its
        // result stays pending on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(scan::add);
        open();
        scan.get(0).run(); // the scan is done, its updateSelection not yet delivered
        assertEquals(0, state(0));
        // From state 0 the taps give 1 (stored), -1 (removed from cache and table), then 1 (stored
        // again).
        for (int s : new int[] {1, -1, 1}) {
            tap(grid, 0);
            assertEquals(s, state(0));
            assertEquals(s == 1, CACHE.containsPath(a));
            assertEquals(s == 1 ? 1 : 0, queryInt("select count(*) from picture_tbl where path='" + a + "'"));
        }
        // Idling delivers the pending scan result, which leaves b, never stored, at -1.
        idle();
        assertEquals(-1, state(1));
        act.findViewById(R.id.save).performClick();
        assertArrayEquals(new String[] {a}, shadowOf(act).getResultIntent().getStringArrayExtra("DATA_ARRAY"));
    }
}
