package com.bribenor.android.lwpfavorite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bribenor.android.lwpfavorite.wallpaper.activity.*;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureGridAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.function.BooleanSupplier;

public class GalleryActivityTest extends AppTestBase {

    static final PictureCache CACHE = PictureCache.getInstance();

    GalleryActivity act;
    GridView grid;

    private void open() {
        act = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        grid = act.findViewById(R.id.gridview);
    }

    /** The grid counts the cached pictures with their thumbnails; img_ratio / popup 6 flip the crop; popup 5 opens full screen at 0. */
    @Test
    public void grid() throws Exception {
        int[] w = {40, 60, 20};
        for (int i = 0; i < 3; i++) addPicture(i + ".png", w[i], 30, 0xff00ff00);
        open();
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) assertEquals(w[i], thumb(grid, i).getWidth());
        act.findViewById(R.id.img_ratio).performClick();
        crop(act, grid, true);
        popup(act, 6);
        crop(act, grid, false);
        popup(act, 5);
        assertEquals(0, started(act, FullImageActivity.class).getIntExtra("id", -1));
        recycle(new PictureGridAdapter(app, grid, new Handler(Looper.getMainLooper())), grid);
        measured(new PictureGridAdapter(app, grid, new Handler(Looper.getMainLooper())), grid);
    }

    /** A picture whose file is gone leaves the grid and the table. */
    @Test
    public void fileGone() throws Exception {
        fileGone(this, GalleryActivity.class);
    }

    /** The item popup sets the wallpaper (1), takes the picture out of / into the live wallpaper (3, 2), shows it full screen (4), removes it (9). */
    @Test
    public void itemPopup() throws Exception {
        addPicture("a.png", 20, 20, 0xffff0000);
        addPicture("b.png", 30, 20, 0xff0000ff);
        open();
        thumb(grid, 0);
        thumb(grid, 1);
        long id = CACHE.getId(1);
        String dynamic = "select dynamic from picture_tbl where _id=" + id;
        pop(grid, 1, 1);
        assertEquals(30, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        pop(grid, 1, 3);
        assertEquals(-1, CACHE.getState(1));
        assertEquals(-1, queryInt(dynamic));
        pop(grid, 1, 2);
        assertEquals(1, CACHE.getState(1));
        assertEquals(1, queryInt(dynamic));
        pop(grid, 1, 4);
        assertEquals(1, started(act, FullImageActivity.class).getIntExtra("id", -1));
        pop(grid, 1, 9);
        assertEquals(1, CACHE.size());
        assertEquals(0, queryInt("select count(*) from picture_tbl where _id=" + id));
    }

    /** Removing position 1 shifts the thumbnails with the cache: each remaining cell, and a cell added later, shows its own picture. */
    @Test
    public void removeKeepsThumbnailsAligned() throws Exception {
        for (int i = 0; i < 4; i++) addPicture(i + ".png", 20 + 10 * i, 40 - 5 * i, 0xff0000ff);
        open();
        for (int i = 0; i < 4; i++) thumb(grid, i);
        pop(grid, 1, 9);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(CACHE.openStream(app, i), null, o);
            Bitmap b = thumb(grid, i);
            assertEquals("cell " + i, o.outWidth + "x" + o.outHeight, b.getWidth() + "x" + b.getHeight());
        }
        popup(act, 8);
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("DATA_ARRAY", new String[] {png("new.png", 15, 45, 0)}));
        Bitmap b = thumb(grid, 3); // a picture added later gets its own thumbnail, not a stale one
        assertEquals("new cell", "15x45", b.getWidth() + "x" + b.getHeight());
    }

    /** Popup 7 starts the chooser (100) whose content URI is stored; popup 8 starts the picker (200) whose DATA_ARRAY is saved once per path. */
    @Test
    public void addPictures() throws Exception {
        Uri uri = media(app, png("m.png", 10, 10, 0), 1);
        String m = data(app, uri), a = png("a.png", 10, 10, 0), b = png("b.png", 10, 10, 0);
        open();
        popup(act, 7);
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(100, r.requestCode);
        assertEquals("image/*", ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, queryInt("select count(*) from picture_tbl where type=1 and dynamic=1 and path='" + m + "'"));
        assertTrue(CACHE.containsPath(m));
        popup(act, 8);
        r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(200, r.requestCode);
        assertEquals(GalleryAdderActivity.class.getName(), r.intent.getComponent().getClassName());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra("DATA_ARRAY", new String[] {a, b, a, m}));
        idle();
        assertEquals(3, queryInt("select count(*) from picture_tbl"));
        assertEquals(3, CACHE.size());
        assertTrue(CACHE.containsPath(a) && CACHE.containsPath(b));
    }

    // Helpers, also used by the picker and selector tests.

    static void tap(GridView g, int pos) {
        g.performItemClick(g.getChildAt(pos), pos, 0);
    }

    /** Taps grid item pos and picks id in its popup. */
    static void pop(GridView g, int pos, int id) {
        tap(g, pos);
        menu(id);
    }

    static void menu(int id) {
        assertTrue("item " + id, ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0));
    }

    /** "A", the img_ratio icon and the first cell's scale follow the crop state. */
    static void crop(Activity a, GridView g, boolean on) {
        idle();
        assertEquals(on, PreferenceManager.getDefaultSharedPreferences(a).getBoolean("A", !on));
        Drawable icon = ((ImageView) a.findViewById(R.id.img_ratio)).getDrawable();
        assertEquals(on ? R.drawable.zoom_disabled : R.drawable.zoom_enabled, shadowOf(icon).getCreatedFromResId());
        ImageView cell = g.getChildAt(0).findViewById(R.id.tv);
        assertEquals(on ? ScaleType.CENTER_CROP : ScaleType.CENTER_INSIDE, cell.getScaleType());
    }

    /** Polls (up to ~5 s) for work on the app's own threads, idling the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int t = 0; t < 500 && !done.getAsBoolean(); t++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static Bitmap thumb(GridView g, int i) throws InterruptedException {
        return thumb(g.getAdapter(), g, i);
    }

    /** Renders cell i until the thumbnail the adapter decodes on its own thread is shown. */
    static Bitmap thumb(Adapter a, GridView g, int i) throws InterruptedException {
        Drawable[] d = new Drawable[1];
        await(() -> (d[0] = ((ImageView) a.getView(i, null, g).findViewById(R.id.tv)).getDrawable()) != null);
        return ((BitmapDrawable) d[0]).getBitmap();
    }

    /** A cell that the grid reuses for cell 1 while cell 0 still loads keeps cell 1's thumbnail. */
    static void recycle(Adapter a, GridView g) throws Exception {
        thumb(g, 0); // the screen's own loaders are done
        Bitmap one = thumb(a, g, 1);
        idle();
        View cell = a.getView(0, null, g);
        for (int t = 0; t < 500 && shadowOf(Looper.getMainLooper()).isIdle(); t++) Thread.sleep(10);
        a.getView(1, cell, g);
        idle();
        assertSame(one, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.tv)).getDrawable()).getBitmap());
    }

    /** On a relayout the grid first measures a new view, then binds its own cell: the cell gets the thumbnail. */
    static void measured(Adapter a, GridView g) throws Exception {
        View cell = g.getChildAt(0);
        ImageView shown = cell.findViewById(R.id.tv);
        shown.setImageDrawable(null);
        synchronized (CACHE) { // the loader waits until both calls are made
            a.getView(0, null, g);
            a.getView(0, cell, g);
        }
        await(() -> shown.getDrawable() != null);
    }

    /** Of three pictures the first has lost its file: the screen drops it and shows the next two in cells 0 and 1. */
    static void fileGone(AppTestBase t, Class<? extends Activity> screen) throws Exception {
        assertTrue(new File(t.addPicture("a.png", 20, 20, 0)).delete());
        t.addPicture("b.png", 30, 20, 0);
        t.addPicture("c.png", 40, 20, 0);
        GridView g = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.gridview);
        assertEquals(30, thumb(g, 0).getWidth());
        assertEquals(40, thumb(g, 1).getWidth());
        assertEquals(2, g.getCount());
        assertEquals(2, t.queryInt("select count(*) from picture_tbl"));
    }

    /** A MediaStore image row (the provider picks its _data path) with the given PNG moved there. */
    static Uri media(Context c, String png, long date) {
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, new File(png).getName());
        v.put(Media.MIME_TYPE, "image/png");
        v.put(Media.DATE_MODIFIED, date);
        Uri uri = c.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        File f = new File(data(c, uri));
        f.getParentFile().mkdirs();
        assertTrue(new File(png).renameTo(f));
        return uri;
    }

    static String data(Context c, Uri uri) {
        try (Cursor k = c.getContentResolver().query(uri, new String[] {Media.DATA}, null, null, null)) {
            k.moveToFirst();
            return k.getString(0);
        }
    }
}
