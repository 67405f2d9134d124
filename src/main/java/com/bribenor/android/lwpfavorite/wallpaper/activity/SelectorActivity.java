/*
 * Shows the saved favorites in a grid and lets the user mark each one on or off through the
 * "dynamic" column of picture_tbl. The state lives in the PictureCache singleton, which the
 * FavoriteGridAdapter draws from. Each change updates the cache first and then writes the same
 * value to the database, opening and closing it around the write. A tap flips one picture, and the
 * add and delete buttons set all of them. The "A" preference picks the zoom icon and the adapter's
 * crop-to-fill mode, and the popup menu triggers the buttons by id.
 */
package com.bribenor.android.lwpfavorite.wallpaper.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.FavoriteGridAdapter;
import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.popup.MenuItem2;
import com.bribenor.android.lwpfavorite.wallpaper.popup.ActionMenu;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;

public class SelectorActivity extends Activity implements ActionMenu.ActionListener {
    /**
     * Draws from PictureCache; notifyDataSetChanged after each change makes the grid show the
     * cache's new states.
     */
    FavoriteGridAdapter selectorAdapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector);

        GridView gridView = (GridView) findViewById(R.id.gridview);
        selectorAdapter = new FavoriteGridAdapter(getApplicationContext(),
                gridView, new Handler());
        /**
         * On Click event for Single Gridview Item
         * */
        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowId) {
                WallpaperDatabase database = openDatabase();
                // The grid position is used directly as the PictureCache index, so the cache order
                // must match the adapter's order for the right row to be updated.
                long id = PictureCache.getInstance().getId(position);
                // Negating flips the sign: 1 becomes -1 and -1 becomes 1, while a state of 0 stays
                // 0 and is written back unchanged.
                int newState = PictureCache.getInstance().getState(position) * -1;
                PictureCache.getInstance().setState(position, newState);

                ContentValues values = new ContentValues();
                values.put("dynamic", newState);
                // Updates only the row whose _id equals the cached id, passed as a bound string
                // argument.
                database.update("picture_tbl", values, "_id=?",
                        new String[]{String.valueOf(id)});
                // The database is closed after every write and reopened by openDatabase on the
                // next one.
                database.close();
                selectorAdapter.notifyDataSetChanged();
            }
        });
        // Loads the grid contents once the click listener is in place.
        selectorAdapter.refresh();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Callers own the returned handle and close it once their update is done.
     */
    private WallpaperDatabase openDatabase() {
        WallpaperDatabase database = WallpaperDatabase.getInstance(getApplicationContext());
        database.open();
        return database;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The icon follows the stored preference: true shows zoom_disabled and false shows
        // zoom_enabled.
        if (Prefs.getBoolean(getApplicationContext(), "A", false)) {
            ImageView image = (ImageView) findViewById(R.id.img_ratio);
            Drawable nextDrawable = getResources().
                    getDrawable(R.drawable.zoom_disabled);
            image.setImageDrawable(nextDrawable);
        } else {
            ImageView image = (ImageView) findViewById(R.id.img_ratio);
            Drawable nextDrawable = getResources().
                    getDrawable(R.drawable.zoom_enabled);
            image.setImageDrawable(nextDrawable);
        }
    }

    public void onAddClick(View v) {
        setAllDynamic(1);
    }

    /**
     * Takes 1 for add or -1 for delete. The cache is changed before the database so the redraw at
     * the end shows the new state.
     */
    private void setAllDynamic(final int toState) {
        WallpaperDatabase database = openDatabase();
        // Update in cache
        PictureCache.getInstance().setAllStates(toState);

        // Update database
        ContentValues values = new ContentValues();
        values.put("dynamic", toState);
        // A null where clause updates every row in picture_tbl, not only the ones shown.
        database.update("picture_tbl", values, null, null);
        database.close();
        selectorAdapter.notifyDataSetChanged();
    }

    public void onDelClick(View v) {
        setAllDynamic(-1);
    }

    // Back
    public void onBackClick(View v) {
        finish();
    }

    // Home
    public void onHomeClick(View v) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and drops the activities above it
        // before this one finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    // slide
    public void onSlideClick(View v) {
        Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class);
        intent.putExtra("id", 0);
        startActivity(intent);
    }

    // full view
    public void onFullClick(View v) {
        Intent intent = new Intent(getApplicationContext(), FullImageActivity.class);
        intent.putExtra("id", 0);
        startActivity(intent);
    }

    public void onGalleryClick(View v) {
        Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
        startActivity(intent);
    }

    public void onToggleClick(View v) {
        // The adapter gets the new value and the icon the old one flipped: false becomes true and
        // shows zoom_disabled, the pairing onResume uses.
        boolean zoom = Prefs.getBoolean(getApplicationContext(), "A", false);
        Prefs.putBoolean(getApplicationContext(), "A", !zoom);
        selectorAdapter.setCropToFill(!zoom);
        selectorAdapter.notifyDataSetChanged();
        if (zoom) {
            ImageView image = (ImageView) v;
            Drawable nextDrawable = getResources().
                    getDrawable(R.drawable.zoom_enabled);
            image.setImageDrawable(nextDrawable);
        } else {
            ImageView image = (ImageView) v;
            Drawable nextDrawable = getResources().
                    getDrawable(R.drawable.zoom_disabled);
            image.setImageDrawable(nextDrawable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Five entries; the fourth's label and icon depend on the "A" preference.
     */
    public void onListClick(View v) {

        // Ids 1-5 must match the cases in onActionSelected.
        MenuItem2 add = new MenuItem2(1, getResources().getString(R.string.add_all), getResources().getDrawable(
                R.drawable.add));
        MenuItem2 del = new MenuItem2(2, getResources().getString(R.string.del_all), getResources().getDrawable(
                R.drawable.del));
        MenuItem2 full = new MenuItem2(3, getResources().getString(R.string.full_screen),
                getResources().getDrawable(R.drawable.view));
        MenuItem2 toggle = null;
        if (Prefs.getBoolean(getApplicationContext(), "A", false)) {
            toggle = new MenuItem2(4,
                    getResources().getString(R.string.original_view), getResources().getDrawable(
                    R.drawable.zoom_disabled));
        } else {
            toggle = new MenuItem2(4, getResources().getString(R.string.full_view),
                    getResources().getDrawable(R.drawable.zoom_enabled));
        }

        MenuItem2 clip = new MenuItem2(5, getResources().getString(R.string.slide), getResources().getDrawable(
                R.drawable.clip));
        ActionMenu menu = new ActionMenu(this);
        menu.addItem(add);
        menu.addItem(del);
        menu.addItem(full);
        menu.addItem(toggle);
        menu.addItem(clip);
        menu.setActionListener(this);
        menu.show(v);

    }

    @Override
    public void onActionSelected(int actionId) {
        // Ids map to views as 1 add, 2 del, 3 full, 4 img_ratio and 5 clip; a simulated click runs
        // each view's own handler.
        switch (actionId) {
            case 1:
                findViewById(R.id.add).performClick();
                break;
            case 2:
                findViewById(R.id.del).performClick();
                break;
            case 3:
                findViewById(R.id.full).performClick();
                break;
            case 4:
                findViewById(R.id.img_ratio).performClick();

                break;
            case 5:
                findViewById(R.id.clip).performClick();
                break;
            default:
                break;
        }
    }

}
