/*
 * Runs the main screen: a large preview picture that changes every five seconds beside a grid of
 * nine thumbnails, plus controls that store slideshow settings through Prefs and open the other
 * screens. Pictures come from the shared PictureCache, which LoadTask fills on a worker thread
 * from the picture table, after the storage permission is granted on newer platforms. The preview
 * state is a set of indexes into that cache. advanceRightImage steps rightIndex, and after every
 * nine steps refreshLeftImages loads the next thumbnail batch and points rightIndex at its start.
 * The dataLoaded flag and a single queued rightTicker keep the loader, onResume and the timer from
 * running two rotations at once.
 */
package com.bribenor.android.lwpfavorite.wallpaper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.CachedPicture;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.ads.AdBanner;
import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.popup.ActionMenu;
import com.bribenor.android.lwpfavorite.wallpaper.popup.MenuItem2;
import com.bribenor.android.lwpfavorite.wallpaper.dynamic.LiveService;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperFlags;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity implements ActionMenu.ActionListener {
    /**
     * Removes the managed dialog when it is cancelled, so the next showDialog with this id builds
     * a fresh one in onCreateDialog with the current preferences instead of reusing the cached
     * dialog.
     */
    final class DialogCancelListener implements
            DialogInterface.OnCancelListener {
        int dialogId;

        public DialogCancelListener(int id) {
            dialogId = id;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            removeDialog(dialogId);
        }
    }

    /**
     * Handles taps in all four choice dialogs; dialogId chooses which preference the tapped row
     * index is converted into and stored under.
     */
    final class DialogClickListener implements
            DialogInterface.OnClickListener {
        int dialogId;

        public DialogClickListener(int id) {
            dialogId = id;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The OK and Cancel buttons also call here, with negative "which" values: they store
            // nothing and only close the dialog.
            int value = 1;
            switch (which < 0 ? -1 : dialogId) {
                default:
                    break;

                // Row index maps to a multiplier: row 0 keeps 1, row 1 gives 60 and row 2 gives
                // 3600. For example, picking minutes with amount 10 makes saveInterval store 600.
                case 0:
                    // time unit in seconds: second, minute or hour
                    if (which == 1) {
                        value = 60;
                    } else if (which == 2) {
                        value = 3600;
                    }
                    Prefs.putInt(MainActivity.this, "3", value);
                    showTimeUnit();
                    saveInterval();
                    break;

                // Rows list the amounts 1 to 59, so row index 4 stores 5; the interval is then
                // recomputed with the unchanged unit.
                case 1:
                    value = which;
                    Prefs.putInt(MainActivity.this, "4", value + 1);
                    showTimeAmount();
                    saveInterval();
                    break;
                // Rows are the labels 1 to 50 from maxImageOptions, stored as index plus one; only
                // the label is refreshed and the interval is left alone.
                case 2:
                    value = which + 1;
                    Prefs.putInt(MainActivity.this, "H", value);
                    showMaxImage();
                    break;

                // Rows are the labels 1 to 10 from speedOptions, so row 1 stores speed 2.
                case 3:
                    value = which + 1;
                    Prefs.putInt(MainActivity.this, "I", value);
                    showSpeed();
                    break;
            }

            // Runs for every tap, including OK and Cancel, so one row tap both saves the value and
            // closes the dialog.
            removeDialog(dialogId);
        }
    }

    /**
     * Rebuilds PictureCache on a worker thread, then shows pictures on the UI thread as soon as
     * nine are loaded, or at the end if fewer arrive.
     */
    final class LoadTask extends AsyncTask<Object, Object, Object> {
        long startTime;
        int loadedCount;

        @Override
        protected final Object doInBackground(Object params[]) {
            PictureCache.getInstance().clear();
            // The database opened here is closed at the end of doInBackground.
            WallpaperDatabase wallpaperDatabase = WallpaperUtils.openDatabase(MainActivity.this);
            WallpaperUtils.importAssetPictures(wallpaperDatabase, MainActivity.this);
            // The table is queried only when the asset import left the cache empty.
            if (PictureCache.getInstance().size() <= 0) {
                startTime = System.currentTimeMillis();
                // RANDOM() ordering gives a new picture order each time the cache is built.
                Cursor cursor = wallpaperDatabase.rawQuery("select * from picture_tbl order by RANDOM()");
                Log.i("taken to Query", "checklog:" + (System.currentTimeMillis() - startTime));
                if (cursor != null) {
                    int idColumn = cursor.getColumnIndex("_id");
                    int typeColumn = cursor.getColumnIndex("type");
                    int pathColumn = cursor.getColumnIndex("path");
                    int dynamicColumn = cursor.getColumnIndex("dynamic");

                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(idColumn);
                        int type = cursor.getInt(typeColumn);
                        String path = cursor.getString(pathColumn);
                        // drop file entries whose file no longer exists
                        if (type == 1 && !new File(path).exists()) {
                            wallpaperDatabase.delete("picture_tbl", "_id=" + id, null);
                        } else {
                            loadedCount = loadedCount + 1;
                            CachedPicture cachedItem = new CachedPicture(id, type, path, cursor.getInt(dynamicColumn));
                            PictureCache.getInstance().addEntry(cachedItem);
                            // Publishing at the ninth entry lets the UI fill the preview and all
                            // nine thumbnails while the remaining rows are still being read. The
                            // count keeps rising past nine, so this fires at most once per load.
                            if (loadedCount == 9) {
                                Log.i("taken to add 10 items", "checklog:" + (System.currentTimeMillis() - startTime));
                                publishProgress();
                            }
                        }
                    }
                }
                cursor.close();
            }
            wallpaperDatabase.close();
            return null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onProgressUpdate(Object values[]) {
            super.onProgressUpdate(values);
            // Setting dataLoaded here tells onPostExecute that the screen already shows pictures.
            dataLoaded.set(true);
            Log.i("taken to publish", "checklog:" + (System.currentTimeMillis() - startTime));
            advanceRightImage();
            refreshLeftImages();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.i("taken to finish", "checklog:" + (System.currentTimeMillis() - startTime));
            // Covers a load with fewer than nine pictures, where no progress update was published.
            if (!dataLoaded.get()) {
                dataLoaded.set(true);
                advanceRightImage();
                refreshLeftImages();
            }
        }

        LoadTask() {
            startTime = System.currentTimeMillis();
            loadedCount = 0;
        }
    }


    private final int modeNone = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    /**
     * rightIndex is the cache index the preview shows next, leftIndex the first index of the next
     * thumbnail batch, and rotationCount the preview steps since the last refresh. lastShownIndex
     * is the index now in the preview, which onFullClickWithId opens.
     */
    int rightIndex = 0;
    /**
     * Matches the nine thumbnail views wired in onCreate, and is also the number of preview steps
     * between thumbnail refreshes.
     */
    int leftCount = 9;
    int leftIndex = 0;
    int rotationCount = 0;
    int lastShownIndex = 0;
    /**
     * Posted with a five second delay by advanceRightImage and removed in onPause.
     */
    private final Runnable rightTicker = new Runnable() {

        public final void run() {
            advanceRightImage();
        }
    };
    Handler handler;
    ImageView rightImageView;
    ImageView leftImages[];
    int displayWidth;
    int displayHeight;
    /**
     * Null until onCreate. It becomes true once pictures are shown, and onResume uses it to decide
     * whether to redraw.
     */
    AtomicBoolean dataLoaded;
    AdBanner adBanner;
    List<String> items;

    public MainActivity() {
        dataLoaded = null;
        items = new ArrayList<>();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.main_screen);
        handler = new Handler();
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            // Keeps the highest version code seen under key D, so the stored value never goes
            // down.
            if (versionCode > Prefs.getInt(this, "D", 0)) {
                Prefs.putInt(this, "D", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((CheckBox) findViewById(R.id.cb_swipe_enable)).setChecked(Prefs.getBoolean(this, "G", WallpaperFlags.DEFAULT_GESTURES));
        ((CheckBox) findViewById(R.id.cb_circular)).setChecked(Prefs.getBoolean(this, "E", true));
        ((CheckBox) findViewById(R.id.cb_ratio)).setChecked(Prefs.getBoolean(this, "9", true));
        ((CheckBox) findViewById(R.id.cb_screen_on)).setChecked(Prefs.getBoolean(this, "1", true));
        ((CheckBox) findViewById(R.id.cb_on_each)).setChecked(Prefs.getBoolean(this, "2", true));
        // The full screen size is stored under keys 8 and 7 before being halved. The half width
        // sizes the views: a 720 pixel wide display gives a 360 by 354 preview and 120 by 118
        // thumbnails.
        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        Prefs.putInt(this, "8", displayWidth);
        Prefs.putInt(this, "7", displayHeight);
        displayWidth = displayWidth / 2;
        displayHeight = displayHeight / 2;
        rightImageView = (ImageView) findViewById(R.id.slide_gallery_right);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(displayWidth, displayWidth - 6);
        rightImageView.setLayoutParams(rightParams);
        leftImages = new ImageView[leftCount];
        leftImages[0] = (ImageView) findViewById(R.id.slide_gallery_left_1);
        leftImages[1] = (ImageView) findViewById(R.id.slide_gallery_left_2);
        leftImages[2] = (ImageView) findViewById(R.id.slide_gallery_left_3);
        leftImages[3] = (ImageView) findViewById(R.id.slide_gallery_left_4);
        leftImages[4] = (ImageView) findViewById(R.id.slide_gallery_left_5);
        leftImages[5] = (ImageView) findViewById(R.id.slide_gallery_left_6);
        leftImages[6] = (ImageView) findViewById(R.id.slide_gallery_left_7);
        leftImages[7] = (ImageView) findViewById(R.id.slide_gallery_left_8);
        leftImages[8] = (ImageView) findViewById(R.id.slide_gallery_left_9);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(displayWidth / 3, displayWidth / 3 - 2);

        for (int j = 0; j < leftCount; j++) {
            leftImages[j].setLayoutParams(leftParams);
        }

        // Created before the permission branch because loadImages and LoadTask both set it.
        dataLoaded = new AtomicBoolean(false);
        // On API 23 and later, images load only after the read permission is granted.
        if (android.os.Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 ties the answer to onRequestPermissionsResult; read and write storage
            // are requested together.
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 1);
        } else {
            loadImages();
        }
        // The scale type and the ad banner are set up 100 ms later, posted on the same handler
        // that drives the slideshow.
        handler.postDelayed(new Runnable() {

            public final void run() {
            applyScaleType();
            adBanner = new AdBanner(MainActivity.this);
            }
        }, 100L);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. Any other outcome, including an empty result, closes
        // the activity.
        if (requestCode == 1 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            Toast.makeText(this, getString(R.string.app_name) + " will work only if you grant the permission", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * When the shared cache already has entries, they are shuffled and shown after 10 ms instead
     * of being read again from the database; otherwise LoadTask builds them.
     */
    private void loadImages() {
        if (PictureCache.getInstance().size() == 0) {
            (new LoadTask()).execute();
        } else {
            PictureCache.getInstance().shuffle();
            dataLoaded.set(true);
            handler.postDelayed(new Runnable() {

                public final void run() {
                advanceRightImage();
                refreshLeftImages();
                }
            }, 10L);
        }
    }

    public void onFlyingClick(View view) {
        // Flips the stored flying flag, then reads it back to switch between the two layouts.
        Prefs.putBoolean(this, "F", !Prefs.getBoolean(this, "F", WallpaperFlags.DEFAULT_FLYING_MODE));
        updateFlyingMode(Prefs.getBoolean(this, "F", WallpaperFlags.DEFAULT_FLYING_MODE));
    }

    public void onEachIntervalClick(View view) {
        Prefs.putBoolean(this, "2", ((CheckBox) view).isChecked());
    }

    /**
     * The interval in seconds is unit times amount, with defaults 1 and 10; for example, unit 3600
     * with amount 2 stores 7200 under key 5.
     */
    public final void saveInterval() {
        Prefs.putInt(this, "5", Prefs.getInt(this, "3", 1) * Prefs.getInt(this, "4", 10));
    }

    public final void showTimeAmount() {
        ((TextView) findViewById(R.id.et_time)).setText(String.valueOf(Prefs.getInt(this, "4", 10)));
    }

    /**
     * Any unit other than 1 or 60 is labelled as hours.
     */
    private void showTimeUnit() {
        int unit = Prefs.getInt(this, "3", 1);
        if (unit == 1) {
            ((TextView) findViewById(R.id.btn_unit)).setText(getString(R.string.second));
        } else if (unit == 60) {
            ((TextView) findViewById(R.id.btn_unit)).setText(getString(R.string.minute));
        } else {
            ((TextView) findViewById(R.id.btn_unit)).setText(getString(R.string.hour));
        }
    }

    public void onScreenOnClick(View view) {
        Prefs.putBoolean(this, "1", ((CheckBox) view).isChecked());
        updateLiveWallpaperState();
    }

    private void showSpeed() {
        int speed = Prefs.getInt(this, "I", 2);
        ((TextView) findViewById(R.id.txt_speed)).setText(String.valueOf(speed));
    }

    private void showMaxImage() {
        ((TextView) findViewById(R.id.et_max_image)).setText(String.valueOf(Prefs.getInt(this, "H", 10)));
    }

    /**
     * Shows one of the two option layouts and swaps the indicator background to match.
     */
    private void updateFlyingMode(boolean flying) {
        if (flying) {
            findViewById(R.id.layout_flying).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_usual).setVisibility(View.GONE);
            findViewById(R.id.imageFilterBackground).setBackgroundDrawable(getResources().getDrawable(R.drawable.enabled));
        } else {
            findViewById(R.id.layout_flying).setVisibility(View.GONE);
            findViewById(R.id.layout_usual).setVisibility(View.VISIBLE);
            findViewById(R.id.imageFilterBackground).setBackgroundDrawable(getResources().getDrawable(R.drawable.disabled));
        }
    }

    public void onGalleryClick(View view) {
        if (!isGalleryEmpty()) {
            startActivity(new Intent(this, GalleryActivity.class));
        }
    }

    /**
     * Shared guard for actions that need pictures. On an empty cache it shows a toast, opens
     * GalleryAdderActivity so pictures can be added, and returns true.
     */
    private boolean isGalleryEmpty() {
        boolean empty = false;
        if (PictureCache.getInstance().size() == 0) {
            Toast.makeText(this, "Gallery is empty, add some images first", Toast.LENGTH_SHORT).show();
            onMultipleClick(null);
            empty = true;
        }
        return empty;
    }


    public void onAddClick(View view) {
        if (!isGalleryEmpty()) {
            startActivity(new Intent(this, SelectorActivity.class));
        }
    }

    public void onSlideClick(View view) {
        if (!isGalleryEmpty()) {
            Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class);
            intent.putExtra("id", 0);
            startActivity(intent);
        }
    }

    public void onFullClick(View view) {
        if (!isGalleryEmpty()) {
            openFullImage(0);
        }
    }

    private void openFullImage(int position) {
        Intent intent = new Intent(getApplicationContext(), FullImageActivity.class);
        intent.putExtra("id", position);
        startActivity(intent);
    }

    /**
     * Opens the picture now shown in the large preview.
     */
    public void onFullClickWithId(View view) {
        if (!isGalleryEmpty()) {
            openFullImage(lastShownIndex);
        }
    }

    public void onSwipeClick(View view) {
        Prefs.putBoolean(this, "G", ((CheckBox) view).isChecked());
    }

    public void onCircularClick(View view) {
        Prefs.putBoolean(this, "E", ((CheckBox) view).isChecked());
    }

    /**
     * Tapping the label toggles the box and stores its new state, like a tap on the box itself.
     */
    public void onCircularTextClick(View view) {
        CheckBox box = (CheckBox) findViewById(R.id.cb_circular);
        box.setChecked(!box.isChecked());
        Prefs.putBoolean(this, "E", box.isChecked());
    }

    public void onSwipeTextClick(View view) {
        CheckBox box = (CheckBox) findViewById(R.id.cb_swipe_enable);
        box.setChecked(!box.isChecked());
        Prefs.putBoolean(this, "G", box.isChecked());
    }

    public void onScreenOnTextClick(View view) {
        CheckBox box = (CheckBox) findViewById(R.id.cb_screen_on);
        box.setChecked(!box.isChecked());
        Prefs.putBoolean(this, "1", box.isChecked());
    }

    /**
     * Rereads every settings label and the live wallpaper state each time the screen returns. The
     * slideshow restarts only when pictures were already shown, and an emptied cache blanks every
     * view instead.
     */
    protected void onResume() {
        super.onResume();
        showTimeAmount();
        showMaxImage();
        showSpeed();
        updateFlyingMode(Prefs.getBoolean(this, "F", WallpaperFlags.DEFAULT_FLYING_MODE));
        showTimeUnit();
        updateLiveWallpaperState();
        if (dataLoaded.get()) {
            if (PictureCache.getInstance().size() == 0) {
                rightImageView.setImageBitmap(null);
                for (int i = 0; i < leftCount; i++) {
                    leftImages[i].setImageBitmap(null);
                }
            } else {
                handler.removeCallbacks(rightTicker);
                advanceRightImage();
                refreshLeftImages();
            }
        }
    }

    protected void onPause() {
        super.onPause();
        // Stops the five second rotation while the screen is hidden; onResume restarts it.
        handler.removeCallbacks(rightTicker);
    }

    public void onRatioClick(View view) {
        Prefs.putBoolean(this, "9", ((CheckBox) view).isChecked());
        applyScaleType();
    }

    public void onInfoClick(View view) {
        startActivityForResult(new Intent(getApplicationContext(), InfoActivity.class), 200);
    }

    /**
     * Fills the nine thumbnails with consecutive cache indexes from leftIndex, wrapping modulo the
     * cache size. It first sets rightIndex to that start, so the preview then steps through the
     * same batch. With 4 pictures and leftIndex 2, the thumbnails show 2, 3, 0, 1, 2, 3, 0, 1, 2
     * and leftIndex ends at 3.
     */
    public final void refreshLeftImages() {
        try {
            rightIndex = leftIndex;

            for (int i = 0; i < leftCount; i++) {
                Bitmap bitmap = decodeScaledBitmap(leftIndex, displayWidth / 3 - 2);
                leftImages[i].setImageBitmap(bitmap);
                leftIndex = leftIndex + 1;
                leftIndex = leftIndex % PictureCache.getInstance().size();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows rightIndex in the preview and moves to the next index modulo the cache size. Every
     * ninth call refreshes the thumbnails, which also resets rightIndex to the new batch. The next
     * tick is then scheduled five seconds later, unless an exception skips the post.
     */
    public final void advanceRightImage() {
        try {
            Bitmap bitmap = decodeScaledBitmap(rightIndex, displayWidth - 6);
            rightImageView.setImageBitmap(bitmap);
            lastShownIndex = rightIndex;
            rightIndex = rightIndex + 1;
            rightIndex = rightIndex % PictureCache.getInstance().size();
            rotationCount = rotationCount + 1;
            // Clearing any queued tick before posting leaves exactly one rightTicker waiting,
            // whether this call came from the timer, the loader or onResume.
            handler.removeCallbacks(rightTicker);
            if (rotationCount == leftCount) {
                rotationCount = 0;
                refreshLeftImages();
            }
            handler.postDelayed(rightTicker, 5000L);
        } catch (Exception e) {
            Log.i("fillrightone", "checklog:" + e.getMessage());
            e.printStackTrace();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public final void applyScaleType() {
        // The ratio setting, on by default, uses CENTER_INSIDE so the whole picture stays visible;
        // off uses CENTER_CROP, which crops the picture to fill the view.
        boolean scaleType = Prefs.getBoolean(this, "9", true);
        if (scaleType) {
            rightImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            rightImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        for (int i = 0; i < leftCount; i++) {
            if (scaleType) {
                leftImages[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                leftImages[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    // decodes the image twice: first for its bounds, then downsampled to about reqWidth
    private Bitmap decodeScaledBitmap(int index, int reqWidth) {
        Bitmap bitmap = null;
        // An index past the end of the cache is walked back to the last entry.
        while (index >= PictureCache.getInstance().size()) {
            index = index - 1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream boundsStream = PictureCache.getInstance().openStream(this, index);
        // When no stream can be opened, the method returns null, and setImageBitmap(null) clears
        // the view.
        if (boundsStream != null) {
            BitmapFactory.decodeStream(boundsStream, null, options);
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            // The sample size is the rounded ratio of picture width to target width; a 1080 pixel
            // wide picture for a 354 pixel preview gives round(3.05) = 3. BitmapFactory treats
            // values below 1 as 1, so narrower pictures decode at full size.
            sampleOptions.inSampleSize = Math.round((float) options.outWidth / reqWidth);
            sampleOptions.inPurgeable = true;
            // A second stream is opened because the bounds pass already read the first one.
            InputStream bitmapStream = PictureCache.getInstance().openStream(this, index);
            bitmap = BitmapFactory.decodeStream(bitmapStream, null, sampleOptions);

            try {
                boundsStream.close();
                bitmapStream.close();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        return bitmap;
    }


    /**
     * Builds a fresh popup on each tap, with ids 1 to 5 that onActionSelected maps back to views.
     */
    public void onListClick(View view) {
        MenuItem2 rateItem = new MenuItem2(1, getResources().getString(R.string.rate), getResources().getDrawable(R.drawable.rate));
        MenuItem2 moreItem = new MenuItem2(2, getResources().getString(R.string.more), getResources().getDrawable(R.drawable.search));
        MenuItem2 editItem = new MenuItem2(3, getResources().getString(R.string.edit_dynamic), getResources().getDrawable(R.drawable.star));
        MenuItem2 fullItem = new MenuItem2(4, getResources().getString(R.string.full_screen), getResources().getDrawable(R.drawable.view));
        MenuItem2 slideItem = new MenuItem2(5, getResources().getString(R.string.slide), getResources().getDrawable(R.drawable.clip));
        ActionMenu actionMenu = new ActionMenu(this);
        actionMenu.addItem(rateItem);
        actionMenu.addItem(moreItem);
        actionMenu.addItem(editItem);
        actionMenu.addItem(fullItem);
        actionMenu.addItem(slideItem);
        actionMenu.setActionListener(this);
        actionMenu.show(view);
    }

    /**
     * Forwards each menu id as a click on a view in the layout; ids outside 1 to 5 do nothing.
     */
    @Override
    public final void onActionSelected(int id) {
        switch (id) {
            default:
                break;

            case 1:
                findViewById(R.id.rate).performClick();
                break;

            case 2:
                findViewById(R.id.search).performClick();
                break;

            case 3:
                findViewById(R.id.add).performClick();
                break;

            case 4:
                findViewById(R.id.full).performClick();
                break;

            case 5:
                findViewById(R.id.clip).performClick();
                break;
        }
    }

    /**
     * LiveService counts as active when the current wallpaper's service name equals this package
     * plus .wallpaper.dynamic.LiveService, ignoring case. A static wallpaper has no WallpaperInfo
     * and counts as inactive.
     */
    public final void updateLiveWallpaperState() {
        WallpaperInfo wallpaperinfo = WallpaperManager.getInstance(this).getWallpaperInfo();
        String servicename = null;
        if (wallpaperinfo != null) {
            servicename = wallpaperinfo.getServiceName();
        }
        boolean active;
        if (servicename != null && servicename.equalsIgnoreCase(getPackageName() + ".wallpaper.dynamic.LiveService")) {
            active = true;
        } else {
            active = false;
        }
        if (active) {
            // Only one of the two buttons shows at a time.
            findViewById(R.id.need_live).setVisibility(View.GONE);
            findViewById(R.id.remove_live).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.need_live).setVisibility(View.VISIBLE);
            findViewById(R.id.remove_live).setVisibility(View.GONE);
        }
    }

    public void onSearchClick(View view) {
        WallpaperUtils.openDeveloperPage(this);
    }

    /**
     * Fetches the bitmap and sets it as the wallpaper on a new thread, which replaces any live
     * wallpaper with a static one. It then restores the label and updates the buttons on the UI
     * thread.
     */
    public void onRemoveLiveClick(View view) {
        ((TextView) findViewById(R.id.remove_live)).setText("Removing..");
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                final Bitmap wallpaper = WallpaperUtils.getWallpaperBitmap(MainActivity.this);
                try {
                    WallpaperManager wallpapermanager = WallpaperManager.getInstance(MainActivity.this);
                    wallpapermanager.setBitmap(wallpaper);
                } catch (MalformedURLException malformedURLException) {
                    malformedURLException.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ((TextView) findViewById(R.id.remove_live)).setText("Remove Wallpaper");
                        updateLiveWallpaperState();
                    }
                });
            }
        })).start();
    }

    /**
     * On API 16 and later, the change intent names LiveService directly. Older versions open the
     * general chooser, with a toast saying what to pick. onActivityResult handles only request
     * code 100, so this result goes to the superclass.
     */
    public void onSetLiveClick(View view) {
        if (!isGalleryEmpty()) {
            Intent intent = new Intent();
            if (android.os.Build.VERSION.SDK_INT > 15) {
                intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                String canonicalName = LiveService.class.getCanonicalName();
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(getPackageName(), canonicalName));
            } else {
                Toast.makeText(this, getString(R.string.pls_select) + " " + getString(R.string.app_name) + " " + getString(R.string.from_list), Toast.LENGTH_LONG).show();
                intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
            }
            startActivityForResult(intent, 0);
        }
    }

    public void onBackPressed() {
        finish();
    }

    public void onRateClick(View view) {
        WallpaperUtils.openAppStorePage(this);
    }

    /**
     * Dialog ids 0 to 3 are shared with onCreateDialog and DialogClickListener.
     */
    public void onUnitClick(View view) {
        showDialog(0);
    }

    public void onTimeAmountClick(View view) {
        showDialog(1);
    }

    public void onMaxImageClick(View view) {
        showDialog(2);
    }

    public void onSpeedClick(View view) {
        showDialog(3);
    }

    /**
     * Builds each dialog with its current preference preselected as a row index. Ids 2 and 3 have
     * no buttons, so a row tap saves and closes them. The cancel listener removes the dialog so it
     * is rebuilt next time.
     */
    @Deprecated
    protected Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.popup_theme));
        DialogClickListener clickListener = new DialogClickListener(id);
        switch (id) {
            default:
                break;

            case 0:
                builder.setTitle("Set time");
                // Converts the stored multiplier back to a row: 60 is row 1, 3600 is row 2 and
                // anything else is row 0. Each row repeats the current amount with a unit, such as
                // 10 second, 10 minute or 10 hour.
                int unit = Prefs.getInt(this, "3", 1);
                int selectedUnit = 0;
                if (unit == 60) {
                    selectedUnit = 1;
                } else if (unit == 3600) {
                    selectedUnit = 2;
                }
                int amount = Prefs.getInt(this, "4", 10);
                CharSequence unitChoices[] = {amount + " " + getString(R.string.second), amount + " " + getString(R.string.minute), amount + " " + getString(R.string.hour)};
                builder.setSingleChoiceItems(unitChoices, selectedUnit, clickListener);
                builder.setPositiveButton("OK", clickListener);
                builder.setNegativeButton("Cancel", clickListener);
                break;

            case 1:
                builder.setTitle("Set time");
                // Lists the amounts 1 to 59 in the current unit. The stored amount minus one is
                // the preselected row, so the default 10 selects row 9.
                CharSequence amountChoices[] = new CharSequence[59];
                int currentUnit = Prefs.getInt(this, "3", 1);
                String unitLabel = getString(R.string.second);
                if (currentUnit == 60) {
                    unitLabel = getString(R.string.minute);
                } else if (currentUnit == 3600) {
                    unitLabel = getString(R.string.hour);
                }

                for (int count = 1; count <= 59; count++) {
                    amountChoices[count - 1] = count + " " + unitLabel;
                }
                int selectedAmount = Prefs.getInt(this, "4", 10) - 1;
                builder.setSingleChoiceItems(amountChoices, selectedAmount, clickListener);
                builder.setPositiveButton("OK", clickListener);
                builder.setNegativeButton("Cancel", clickListener);
                break;
            case 2:
                builder.setTitle(getString(R.string.max_flying_image_text));
                // The stored maximum minus one is the row, so the default 10 selects the tenth of
                // the 50 options.
                int selectedMax = Prefs.getInt(this, "H", 10) - 1;
                builder.setSingleChoiceItems(maxImageOptions(), selectedMax, clickListener);
                break;

            case 3:
                builder.setTitle(getString(R.string.set_speed_text));
                int selectedSpeed = Prefs.getInt(this, "I", 2) - 1;
                builder.setSingleChoiceItems(speedOptions(), selectedSpeed, clickListener);
                break;
        }
        builder.setOnCancelListener(new DialogCancelListener(id));
        return builder.create();
    }

    /**
     * Labels 1 to 10 sit at row indexes 0 to 9, so a row index plus one is the speed.
     */
    private static CharSequence[] speedOptions() {
        CharSequence options[] = new CharSequence[10];
        for (int i = 1; i <= 10; i++) {
            options[i - 1] = String.valueOf(i);
        }
        return options;
    }

    private static CharSequence[] maxImageOptions() {
        CharSequence options[] = new CharSequence[50];
        for (int i = 1; i <= 50; i++) {
            options[i - 1] = String.valueOf(i);
        }
        return options;
    }

    /**
     * Request code 100 marks a single picked image for onActivityResult.
     */
    public void onSingleClick(View view) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_title)), 100);
    }

    /**
     * Request code 200, also used by onInfoClick, is passed on to the superclass in
     * onActivityResult.
     */
    public void onMultipleClick(View view) {
        Intent intent = new Intent(getApplicationContext(), GalleryAdderActivity.class);
        startActivityForResult(intent, 200);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            // A single picked image is resolved to a file path and inserted into the picture
            // table. The return skips the superclass call, but the finally block still closes the
            // database.
            if (requestCode == 100) {
                Uri uri = Uri.parse(intent.getDataString());
                WallpaperDatabase wallpaperDatabase = null;
                try {
                    String pathFromUri = WallpaperUtils.getPathFromUri(this, uri);
                    wallpaperDatabase = WallpaperDatabase.getInstance(getApplicationContext());
                    wallpaperDatabase.open();
                    GalleryActivity.insertPicture(wallpaperDatabase, pathFromUri);
                    return;
                } catch (Exception exception) {
                    // A failure while resolving or inserting is only printed; the method then
                    // falls through to the superclass call.
                    exception.printStackTrace();
                } finally {
                    if (wallpaperDatabase != null) {
                        wallpaperDatabase.close();
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        } else {
            return;
        }
    }

}
