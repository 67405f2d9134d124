/*
 * Robolectric tests of the main screen: the permission request and its result, loading the picture
 * cache from picture_tbl, the timed right image and paged thumbnails, settings dialogs and check
 * boxes stored in the default shared preferences under one-character keys, the live-wallpaper
 * buttons, and the intents behind each button and popup item. The PictureCache singleton and the
 * database from AppTestBase are shared with the screen, so several tests clear the cache before
 * starting it. Small helpers turn visibilities, scale types and started intents into strings so
 * each check is one string comparison.
 */
package com.bribenor.android.lwpfavorite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribenor.android.lwpfavorite.wallpaper.activity.MainActivity;
import com.bribenor.android.lwpfavorite.wallpaper.dynamic.LiveService;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * Same order as the result arrays passed in grant and permissionDenied, whose entries match
     * these names by index.
     */
    static final String[] PERMS = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    ActivityController<MainActivity> controller;
    MainActivity a;

    /**
     * setup() takes the activity through create, start and resume; pictureStrip shows it has asked
     * for a permission by then.
     */
    void start() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        a = controller.get();
    }

    /**
     * Grants only the read permission up front, then idles the main looper so work posted during
     * start-up has run before a test inspects the screen.
     */
    void open() {
        shadowOf(app).grantPermissions(PERMS[1]);
        start();
        idle();
    }

    /**
     * Delivers the permission result straight to the callback with request code 1; 0 is
     * PERMISSION_GRANTED for both entries.
     */
    void grant() {
        a.onRequestPermissionsResult(1, PERMS, new int[] {0, 0});
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * An absent key reads as 0 here and as false in on(), so tests that need to tell a stored
     * false from a missing key use contains or a true default.
     */
    int pref(String key) {
        return prefs().getInt(key, 0);
    }

    boolean on(String key) {
        return prefs().getBoolean(key, false);
    }

    void click(String method) {
        click(a, method);
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the list dialog behind a view and clicks a position; intervalArithmetic shows the
     * stored value is the position plus 1.
     */
    void pick(int id, int position) {
        click(id);
        shadowOf(dialog()).clickOnItem(position);
    }

    // "Screen:id" or "action data"
    String started() {
        // Explicit intents become "SimpleName:id" (the regex drops everything up to the last dot,
        // id -1 when absent), implicit ones "action data"; each call consumes one started intent.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent() == null ? i.getAction() + " " + i.getData()
                : i.getComponent().getClassName().replaceAll(".*\\.", "") + ":" + i.getIntExtra("id", -1);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // 0 visible, 8 gone
    String buttons() {
        // View visibility codes, so "8 0" means need_live is gone and remove_live is visible.
        return a.findViewById(R.id.need_live).getVisibility() + " " + a.findViewById(R.id.remove_live).getVisibility();
    }

    String scales() {
        return ((ImageView) a.findViewById(R.id.slide_gallery_right)).getScaleType() + " "
                + ((ImageView) a.findViewById(R.id.slide_gallery_left_9)).getScaleType();
    }

    /**
     * lastShownIndex is private, so it is read by reflection; renaming the field breaks this
     * helper at run time.
     */
    int lastShown() throws Exception {
        Field f = MainActivity.class.getDeclaredField("lastShownIndex");
        f.setAccessible(true);
        return f.getInt(a);
    }

    /**
     * Advances the paused main looper clock, running every callback due within that span.
     */
    static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the first matching _id, or -1 when no row matches.
     */
    int id(String where) {
        Cursor c = database.rawQuery("select _id from picture_tbl where " + where);
        int id = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return id;
    }

    /**
     * The component setter is called through reflection and needs SET_WALLPAPER_COMPONENT; the
     * pause and resume cycle lets the screen pick up the new wallpaper before buttons() is read.
     */
    void setLiveWallpaper() throws Exception {
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.class.getMethod("setWallpaperComponent", ComponentName.class)
                .invoke(WallpaperManager.getInstance(app), new ComponentName(app, LiveService.class));
        controller.pause().resume();
    }

    // Once granted, LoadTask fills the cache from picture_tbl; the right image ticks, the thumbnails page.
    @Test
    public void pictureStrip() throws Exception {
        // Bundled pictures are imported first; their slots in colors stay 0, and the loop below
        // skips any cell whose colour is 0.
        WallpaperUtils.importAssetPictures(database, app);
        int[] colors = new int[100];
        for (int i = 0; i < 12; i++) {
            // Red grows by 20 per picture with alpha set, so no colour is 0; e.g. i = 3 gives 60
            // << 16, 0xFF3C0040.
            int color = 0xFF000040 | i * 20 << 16;
            colors[id("path='" + addPicture("p" + i + ".png", 60, 40, color) + "'")] = color;
        }
        PictureCache cache = PictureCache.getInstance();
        // Cleared so the size check counts only what the load after the grant puts in.
        cache.clear();
        start();
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        grant();
        idle();
        int n = app.getAssets().list("pictures").length + 12;
        assertEquals(n, cache.size());
        assertNotNull(((ImageView) a.findViewById(R.id.slide_gallery_right)).getDrawable());
        // The first thumbnail's grandparent holds three row groups of three thumbnails each.
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.slide_gallery_left_1).getParent().getParent();
        List<Integer> shown = new ArrayList<>();
        // Step 0 is the state right after loading; each later step waits 5 s. Steps 0 to 7 check
        // cache positions 0 to 8, step 8 checks 9 to 17.
        for (int step = 0; step <= 8; step++) {
            if (step > 0) tick(5);
            shown.add(lastShown());
            for (int i = 0; i < 9; i++) { // positions 0..8 until the ninth picture, then 9..17
                ImageView thumb = (ImageView) ((ViewGroup) rows.getChildAt(i / 3)).getChildAt(i % 3);
                Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
                int color = colors[(int) cache.getId(step < 8 ? i : i + 9)]; // 0: a bundled picture
                if (color != 0) assertEquals("step " + step, color, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
            }
        }
        // Once the thumbnails fill, the right image restarts at their first picture, then moves one a tick.
        for (int step = 2; step <= 8; step++) assertEquals(shown.toString(), shown.get(step - 1) + 1, (int) shown.get(step));
    }

    // Tile-mode dialogs, check boxes and labels store and show their keys.
    @Test
    public void tileSettings() throws Exception {
        open();
        // Unit position 1 and amount position 4 store "3" = 60, "4" = 5 and "5" = 60 × 5 = 300,
        // shown as "5" and the minute label.
        pick(R.id.btn_unit, 1);
        pick(R.id.et_time, 4);
        assertEquals("60 5 300", pref("3") + " " + pref("4") + " " + pref("5"));
        assertEquals("5 " + a.getString(R.string.minute), text(R.id.et_time) + " " + text(R.id.btn_unit));
        // Opening either dialog and pressing the positive or negative button without choosing an
        // item leaves all three keys unchanged.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            for (int id : new int[] {R.id.btn_unit, R.id.et_time}) {
                click(id);
                dialog().getButton(button).performClick();
                idle();
            }
        }
        assertEquals("60 5 300", pref("3") + " " + pref("4") + " " + pref("5"));
        // Each click stores false under the letter at the same index of "G921": swipe G, ratio 9,
        // on each 2, screen on 1.
        int[] boxes = {R.id.cb_swipe_enable, R.id.cb_ratio, R.id.cb_on_each, R.id.cb_screen_on};
        for (int i = 0; i < 4; i++) {
            click(boxes[i]);
            String key = "G921".substring(i, i + 1);
            assertTrue(key, prefs().contains(key) && !on(key));
        }
        // With the ratio key stored false both images crop; one more click switches them to
        // CENTER_INSIDE.
        assertEquals("CENTER_CROP CENTER_CROP", scales());
        click(R.id.cb_ratio);
        assertEquals("CENTER_INSIDE CENTER_INSIDE", scales());
        // The label handlers set swipe and screen-on back to true and tick the screen-on box.
        click("onSwipeTextClick");
        click("onScreenOnTextClick");
        assertTrue(on("G") && on("1") && ((CheckBox) a.findViewById(R.id.cb_screen_on)).isChecked());
    }

    // Mode toggle, max images and speed dialogs, circular box and label.
    @Test
    public void flyingSettings() throws Exception {
        open();
        View toggle = a.findViewById(R.id.imageFilterBackground);
        // The first click turns flying off (usual layout shown), the second on (flying layout
        // shown); the background is matched by constant state, not by instance.
        for (boolean flying : new boolean[] {false, true}) {
            toggle.performClick();
            assertEquals(flying, on("F"));
            assertEquals(flying ? "0 8" : "8 0", a.findViewById(R.id.layout_flying).getVisibility() + " "
                    + a.findViewById(R.id.layout_usual).getVisibility());
            int res = flying ? R.drawable.enabled : R.drawable.disabled;
            assertSame(a.getDrawable(res).getConstantState(), toggle.getBackground().getConstantState());
        }
        // Positions 49 and 0 store "H" = 50 and "I" = 1, and the texts show the same numbers.
        pick(R.id.et_max_image, 49);
        pick(R.id.txt_speed, 0);
        assertEquals("50 1", pref("H") + " " + pref("I"));
        assertEquals("50 1", text(R.id.et_max_image) + " " + text(R.id.txt_speed));
        click(R.id.cb_circular);
        // The default is true here, so a false result proves a false value was stored.
        assertFalse(prefs().getBoolean("E", true));
        click("onCircularTextClick");
        assertTrue(on("E") && ((CheckBox) a.findViewById(R.id.cb_circular)).isChecked());
    }

    // Need_live opens the picker preset to LiveService; the buttons follow the wallpaper.
    @Test
    public void setLive() throws Exception {
        open();
        // need_live starts the system live-wallpaper change action with LiveService preset as the
        // component extra.
        click(R.id.need_live);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", i.getAction());
        assertEquals(new ComponentName(app, LiveService.class),
                i.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        setLiveWallpaper();
        assertEquals("8 0", buttons());
    }

    // Remove_live sets pref "6"'s picture as the static wallpaper; the buttons follow.
    @Test
    public void removeLive() throws Exception {
        open();
        // Pref "6" holds the row id of w.png, the picture remove_live is expected to set.
        prefs().edit().putInt("6", id("path='" + addPicture("w.png", 48, 32, 0xFFFF0000) + "'")).commit();
        setLiveWallpaper();
        click(R.id.remove_live);
        // The wallpaper is set away from the main looper, so this polls for up to 5 s, idling each
        // time, until the buttons flip; the 48x32 bitmap then shows which picture was used.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (buttons().equals("0 8")) break;
        }
        Bitmap set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals("48x32", set.getWidth() + "x" + set.getHeight());
        assertEquals("0 8", buttons());
        assertEquals("Remove Wallpaper", text(R.id.remove_live));
    }

    // Buttons, the right image and the popup's five items open their screens.
    @Test
    public void navigation() throws Exception {
        open();
        click("onGalleryClick");
        assertEquals("GalleryActivity:-1", started());
        click(R.id.add);
        assertEquals("SelectorActivity:-1", started());
        click(R.id.clip);
        // clip and full both open at picture 0 while the other screens get no id.
        assertEquals("SlideShowActivity:0", started());
        click(R.id.full);
        assertEquals("FullImageActivity:0", started());
        // Ten seconds of ticks move the right image past 0, so tapping it opens full screen at the
        // current index.
        tick(10);
        assertTrue(lastShown() > 0);
        click(R.id.slide_gallery_right);
        assertEquals("FullImageActivity:" + lastShown(), started());
        click("onInfoClick");
        assertEquals("InfoActivity:-1", started());
        click("onListClick");
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        String[] expected = {"details?id=" + app.getPackageName(), "developer?id=bribenor",
                "SelectorActivity:-1", "FullImageActivity:0", "SlideShowActivity:0"};
        // Items 1 to 5 match expected by index; endsWith allows the full store URL before each
        // suffix.
        for (int id = 1; id <= 5; id++) {
            menu.performIdentifierAction(id, 0);
            String s = started();
            assertTrue(id + ": " + s, s.endsWith(expected[id - 1]));
        }
    }

    // The chooser (request 100) returns a media URI; its file becomes a type-1 favourite.
    @Test
    public void addOneImage() throws Exception {
        open();
        click("onSingleClick");
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        // The fake media provider refuses a given DATA and picks one; the PNG is written there.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            Files.copy(Paths.get(png("picked.png", 30, 20, 0xFF0000FF)), out);
        }
        // The path is resolved from the URI the same way the screen resolves the chosen picture,
        // so it matches the stored row.
        String path = WallpaperUtils.getPathFromUri(app, uri);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(id("type=1 and dynamic=1 and path='" + path + "'") > 0);
        assertTrue(PictureCache.getInstance().containsPath(path));
    }

    // Rate and more apps open the app's and the developer's store pages.
    @Test
    public void rateAndMore() {
        open();
        click(R.id.rate);
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                started());
        click(R.id.search);
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/developer?id=bribenor", started());
    }

    // Rule: "5" = unit x amount, whichever is set last; dialog position = stored value - 1.
    @Test
    public void intervalArithmetic() {
        open();
        // Position 58 stores amount 59; with the default unit "5" becomes 59, and hour (position
        // 2) then gives 3600 × 59 = 212400.
        pick(R.id.et_time, 58);
        assertEquals(59, pref("5"));
        pick(R.id.btn_unit, 2);
        assertEquals(3600 * 59, pref("5"));
        assertEquals(a.getString(R.string.hour), text(R.id.btn_unit));
        click(R.id.et_time);
        // The amount dialog reopens checked at 59 - 1 = 58; choosing position 0 makes "5" = 3600 ×
        // 1.
        assertEquals(58, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(3600, pref("5"));
        click(R.id.btn_unit);
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
    }

    // Rule: a denied permission shows the toast and closes the screen.
    @Test
    public void permissionDenied() {
        start();
        // -1 is PERMISSION_DENIED for both entries.
        a.onRequestPermissionsResult(1, PERMS, new int[] {-1, -1});
        assertEquals(a.getString(R.string.app_name) + " will work only if you grant the permission",
                ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // Rule: an empty gallery shows a toast and opens the image picker (request 200) instead.
    @Test
    public void emptyGalleryOpensPicker() throws Exception {
        open();
        // Emptying the cache after loading makes the gallery click take its empty branch.
        PictureCache.getInstance().clear();
        click("onGalleryClick");
        assertEquals("Gallery is empty, add some images first", ShadowToast.getTextOfLatestToast());
        // The for-result picker is the only started activity: the next plain entry is the same
        // picker and after it the queue is empty, so GalleryActivity never starts.
        assertEquals(200, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertEquals("GalleryAdderActivity:-1", started());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Rule: LoadTask deletes a type-1 row whose file is gone and keeps the others.
    @Test
    public void loadDropsMissingFile() throws Exception {
        WallpaperUtils.importAssetPictures(database, app);
        String keep = addPicture("keep.png", 20, 20, 0xFF00FF00);
        // gone.png gets a row and its file is then deleted, while keep.png keeps both.
        String gone = addPicture("gone.png", 20, 20, 0xFF00FF00);
        assertTrue(new File(gone).delete());
        PictureCache cache = PictureCache.getInstance();
        cache.clear();
        start();
        grant(); // the task runs inline here, before anything is drawn (drawing drops missing files too)
        assertEquals(-1, id("path='" + gone + "'"));
        assertTrue(id("path='" + keep + "'") > 0);
        assertFalse(cache.containsPath(gone));
        // The cache holds the bundled pictures plus keep.png only.
        assertEquals(app.getAssets().list("pictures").length + 1, cache.size());
    }
}
