/*
 * Robolectric tests of the LiveService wallpaper engine. Each test creates the service, builds an
 * engine and calls onCreate by hand. The tests then drive visibility, synthetic touch events and
 * the main looper clock. Results are read from single-character Prefs keys, picture_tbl, public
 * engine fields and private fields reached by reflection. Flying mode loads sprites off the main
 * thread, so that test polls with real sleeps before it asserts.
 */
package com.bribenor.android.lwpfavorite.wallpaper.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bribenor.android.lwpfavorite.AppTestBase;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.Sprite;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

public class LiveServiceTest extends AppTestBase {

    private LiveService.WallpaperEngine startEngine() {
        // setupService creates and starts the service. onCreateEngine does not call onCreate, so
        // startEngine calls it with the engine's own surface holder.
        LiveService service = Robolectric.setupService(LiveService.class);
        LiveService.WallpaperEngine engine = (LiveService.WallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    private int shownId() {
        // Reads the _id of the picture on show; -1 means nothing has been shown yet.
        return Prefs.getInt(app, "6", -1);
    }

    /**
     * Builds a horizontal down/move/up sequence at y = 100 over 20 ms, with the move at the
     * midpoint; fromX greater than toX gives a leftward swipe.
     */
    private void fling(LiveService.WallpaperEngine engine, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private Object field(Object engine, String name) throws Exception {
        // Reads a private engine field by name; a renamed field throws NoSuchFieldException and
        // fails the test.
        Field field = LiveService.WallpaperEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    /** The first start stores the display's sides (longer in "7") and imports the bundled pictures. */
    @Test
    public void firstStartMeasuresDisplayAndImportsBundledPictures() throws Exception {
        startEngine();
        // "8" must hold a positive side, and "7" must be at least as large as it.
        assertTrue(Prefs.getInt(app, "8", 0) > 0);
        assertTrue(Prefs.getInt(app, "7", 0) >= Prefs.getInt(app, "8", 0));
        assertEquals(app.getAssets().list("pictures").length, queryInt("select count(*) from picture_tbl where type=0 and dynamic=1"));
    }

    /** Tile mode walks the favourites in _id order, skipping dynamic -1, wrapping; flings go next/previous. */
    @Test
    public void tileModeWalksFavouritesInOrderAndFlingsBothWays() throws Exception {
        Prefs.putBoolean(app, "F", false);
        addPicture("a.png", 20, 20, Color.RED);
        addPicture("b.png", 20, 20, Color.GREEN);
        addPicture("c.png", 20, 20, Color.BLUE);
        ContentValues off = new ContentValues();
        off.put("dynamic", -1);
        // Switching off _id 2 leaves 1 and 3 as the only favourites, so the walk alternates 1, 3,
        // 1.
        database.update("picture_tbl", off, "_id=2", null);
        LiveService.WallpaperEngine engine = startEngine();
        assertEquals("a table with rows gets no bundled pictures", 3, queryInt("select count(*) from picture_tbl"));

        // Becoming visible must show the first favourite at once. Each 10-second advance then
        // moves to the next one.
        engine.onVisibilityChanged(true);
        assertEquals(1, shownId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, shownId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, shownId());

        // With only two favourites, next and previous both lead to the other picture, so these
        // flings check that each swipe moves, in either direction.
        fling(engine, 300, 100);
        assertEquals(3, shownId());
        fling(engine, 100, 300);
        assertEquals(1, shownId());
        fling(engine, 100, 300);
        assertEquals(3, shownId());
    }

    /** Flying mode loads favourites as round sprites of side "8" / 3, at most "H", speed within "I". */
    @Test
    @SuppressWarnings("unchecked")
    public void flyingModeLoadsRoundSpritesUpToMaximum() throws Exception {
        // With "8" set to 300, the sprite side is 300 / 3 = 100, so the 200 by 200 pictures are
        // scaled down. "H" 2 caps the sprites below the three favourites.
        Prefs.putInt(app, "8", 300);
        Prefs.putInt(app, "7", 600);
        Prefs.putInt(app, "H", 2);
        Prefs.putInt(app, "I", 3);
        addPicture("a.png", 200, 200, Color.RED);
        addPicture("b.png", 200, 200, Color.GREEN);
        addPicture("c.png", 200, 200, Color.BLUE);
        LiveService.WallpaperEngine engine = startEngine();
        engine.onVisibilityChanged(true);
        // Loading runs on another thread, so each round sleeps 10 ms of real time and advances the
        // looper by 25 ms, for at most 200 rounds, until two sprites exist.
        for (int i = 0; i < 200 && engine.sprites.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Twenty more frames give the engine the chance to add a third sprite, which the size
        // check must not find.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Waits for the loading flag to clear so the sprite list no longer changes while it is
        // read.
        while (engine.loading.get()) {
            Thread.sleep(10);
        }
        assertEquals(2, engine.sprites.size());
        for (Sprite sprite : engine.sprites) {
            assertEquals(100, sprite.bitmap.getWidth());
            // A transparent corner and an opaque centre show that a round mask was applied.
            assertEquals(Color.TRANSPARENT, sprite.bitmap.getPixel(0, 0));
            assertNotEquals(Color.TRANSPARENT, sprite.bitmap.getPixel(50, 50));
            // Each speed component must have a magnitude between 1 and the "I" value of 3.
            assertTrue(Math.abs(sprite.dx) >= 1 && Math.abs(sprite.dx) <= 3);
            assertTrue(Math.abs(sprite.dy) >= 1 && Math.abs(sprite.dy) <= 3);
        }
    }

    /** Settings saved by the app reach a running engine through the preference listener. */
    @Test
    public void changedSettingsReachRunningEngine() throws Exception {
        // The engine starts before the settings change, so the new values can only arrive through
        // its preference listener.
        LiveService.WallpaperEngine engine = startEngine();
        Prefs.putBoolean(app, "F", false);
        Prefs.putInt(app, "H", 7);
        Prefs.putInt(app, "5", 60);
        Prefs.putBoolean(app, "G", false);
        assertEquals(false, field(engine, "dynamicMode"));
        assertEquals(7, field(engine, "maxSprites"));
        // "5" set to 60 must become 60000, so the engine keeps the interval in milliseconds.
        assertEquals(60000, field(engine, "changeIntervalMs"));
        assertEquals(false, field(engine, "gestureEnabled"));
    }

    /** Rules: sample size is the smaller rounded ratio, 1 when it fits; scaleAndCrop and centerCrop sizes. */
    @Test
    public void sampleSizeAndCropSizes() throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the out sizes are set, as a bounds-only decode would leave them.
        options.outWidth = 3000;
        options.outHeight = 2000;
        // 3000 / 360 ≈ 8.3 rounds to 8, and 2000 / 360 ≈ 5.6 rounds to 6; the smaller value, 6, is
        // expected.
        assertEquals(6, LiveService.WallpaperEngine.calculateInSampleSize(options, 360, 360));
        assertEquals(1, LiveService.WallpaperEngine.calculateInSampleSize(options, 3000, 2000));

        Method scaleAndCrop = LiveService.WallpaperEngine.class.getDeclaredMethod("scaleAndCrop", Bitmap.class, int.class, int.class);
        scaleAndCrop.setAccessible(true);
        // A 2000 by 3000 bitmap must come out as exactly 360 by 360.
        Bitmap tall = (Bitmap) scaleAndCrop.invoke(null, Bitmap.createBitmap(2000, 3000, Bitmap.Config.ARGB_8888), 360, 360);
        assertEquals(360, tall.getWidth());
        assertEquals(360, tall.getHeight());
        // 900 by 300 into 300 by 300 scales by one third, giving 300 by 100 with no crop.
        Bitmap wide = (Bitmap) scaleAndCrop.invoke(null, Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888), 300, 300);
        assertEquals(300, wide.getWidth());
        assertEquals(100, wide.getHeight());
        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // A bitmap already smaller than the target must come back as the same instance.
        assertSame(small, scaleAndCrop.invoke(null, small, 300, 300));

        // For a 1000 by 500 source with arguments 360 and 240, the result is asserted to be 240
        // wide and 360 high.
        Bitmap covered = LiveService.WallpaperEngine.centerCrop(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 360, 240);
        assertEquals(240, covered.getWidth());
        assertEquals(360, covered.getHeight());
    }
}
