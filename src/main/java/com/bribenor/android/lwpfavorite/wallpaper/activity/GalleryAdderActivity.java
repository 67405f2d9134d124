/*
 * Lets the user pick pictures from a grid of SelectionItem entries and mirrors each pick into the
 * WallpaperDatabase as it happens. A tap flips one item's state and at once calls insertPicture or
 * removePicture for its path. The add and delete buttons set every item's state on the UI thread,
 * then write all paths in one transaction on a background thread. The save button returns the
 * paths whose state is 1 to the caller in a "DATA_ARRAY" extra. The boolean preference "A" chooses
 * the zoom icon and the adapter's crop-to-fill mode, and the popup menu reuses the buttons by
 * clicking them.
 */
package com.bribenor.android.lwpfavorite.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.SelectableGalleryAdapter;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.SelectionItem;
import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.popup.MenuItem2;
import com.bribenor.android.lwpfavorite.wallpaper.popup.ActionMenu;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdderActivity extends Activity implements ActionMenu.ActionListener {

  /**
   * Holds the items and their states; the click handler, the scroll listener, setAllSelected and
   * onSaveClick all read it by position.
   */
  SelectableGalleryAdapter pictureAdapter;
  WallpaperDatabase database;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gallery_adder);

    // The database is opened once here and shared by the click listener and by the background
    // thread started in setAllSelected.
    database = WallpaperDatabase.getInstance(this);
    database.open();

    final GridView gridView = findViewById(R.id.gridview);

    pictureAdapter = new SelectableGalleryAdapter(getApplicationContext(), gridView, new Handler());
    gridView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view,
                              int position, long id) {
        if (database != null) {

          SelectionItem item = (SelectionItem) pictureAdapter.getItem(position);
          // States 0 and -1 both become 1, and 1 becomes -1, so a fresh item's first tap always
          // selects it: state 0 goes to 1 and its path is inserted, and a second tap takes it to
          // -1 and removes it.
          if (item.getState() == 0 || item.getState() == -1) {
            item.setState(1);
          } else {
            item.setState(-1);
          }
          // The database write follows the new state. The "added" toast and insertPicture run only
          // when the item has just become 1.
          if (item.getState() == 1) {
            Toast.makeText(GalleryAdderActivity.this, "added", Toast.LENGTH_LONG).show();
            GalleryActivity.insertPicture(database,
                    item.getPath());
          } else {
            WallpaperUtils.removePicture(database,
                    item.getPath());
          }
          // Redraws the grid so the item's new state shows.
          pictureAdapter.notifyDataSetChanged();

        }
      }
    });
    gridView.setOnScrollListener(new OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load the visible range once scrolling has stopped
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
          // For example, if the grid shows positions 12 to 23, only that range is passed to
          // updateSelection.
          int firstIndex = gridView.getFirstVisiblePosition();
          int lastIndex = gridView.getLastVisiblePosition();
          Log.i("statechanged", "checklog:" + firstIndex + ":" + lastIndex);
          pictureAdapter.updateSelection(firstIndex,
                  lastIndex);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }

    });

    // Items are loaded only after both listeners are attached.
    pictureAdapter.loadItems();

  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Keeps the img_ratio icon in step with the stored preference: true shows zoom_disabled and
    // false shows zoom_enabled, the same pairing onToggleClick sets.
    if (Prefs.getBoolean(getApplicationContext(), "A", false)) {
      ImageView image = findViewById(R.id.img_ratio);
      Drawable nextDrawable = getResources().
          getDrawable(R.drawable.zoom_disabled);
      image.setImageDrawable(nextDrawable);
    } else {
      ImageView image = findViewById(R.id.img_ratio);
      Drawable nextDrawable = getResources().
          getDrawable(R.drawable.zoom_enabled);
      image.setImageDrawable(nextDrawable);
    }
  }

  public void onAddClick(View v) {
    setAllSelected(1);
  }

  /**
   * Takes 1 to select everything or -1 to clear everything. States change first on the UI thread
   * so the grid redraws at once, then a worker thread writes each path: inserted when selected is
   * 1, removed for any other value.
   */
  private void setAllSelected(final int selected) {

    int length = pictureAdapter.getCount();
    for (int i = 0; i < length; i++) {
      SelectionItem current = (SelectionItem) pictureAdapter.getItem(i);
      current.setState(selected);
    }
    pictureAdapter.notifyDataSetChanged();
    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        // The whole loop runs inside one transaction, and the elapsed time is logged after it
        // ends.
        database.beginTransaction();
        long startTime = System.currentTimeMillis();
        // The count is read again on the worker thread, so it reflects the adapter at the moment
        // the thread runs.
        int length = pictureAdapter.getCount();

        for (int i = 0; i < length; i++) {

          SelectionItem item = (SelectionItem) pictureAdapter.getItem(i);
          if (selected == 1) {
            GalleryActivity.insertPicture(database,
                    item.getPath());
          } else {
            WallpaperUtils.removePicture(database,
                    item.getPath());
          }
        }
        database.endTransaction();
        long takenTime = System.currentTimeMillis() - startTime;
        Log.i("time taken", "checklog:" + takenTime);
      }
    });
    t.start();

  }

  public void onDelClick(View v) {
    setAllSelected(-1);
  }

  // Back
  public void onBackClick(View v) {
    finish();
  }

  // Home
  public void onHomeClick(View v) {
    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and removes the activities
    // above it; this one also finishes.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

    finish();
  }

  // slide
  public void onSlideClick(View v) {
    Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class);
    // The slideshow and full-image screens are both opened with an "id" extra of 0.
    intent.putExtra("id", 0);
    startActivity(intent);
  }

  // full view
  public void onFullClick(View v) {
    Intent intent = new Intent(getApplicationContext(), FullImageActivity.class);
    intent.putExtra("id", 0);
    startActivity(intent);
  }

  /**
   * Collects the paths of items in state 1, in adapter order, and finishes with RESULT_OK. With
   * nothing selected, an empty array is still returned.
   */
  public void onSaveClick(View v) {
    Intent data = new Intent();
    int length = pictureAdapter.getCount();
    List<String> favArray = new ArrayList<>();
    for (int i = 0; i < length; i++) {

      if (((SelectionItem) pictureAdapter.getItem(i)).getState() == 1) {

        favArray.add(
                ((SelectionItem) pictureAdapter.getItem(i)).getPath());
      }
    }

    // The list is copied into an array because the extra is stored as String[].
    String[] dataArray = new String[favArray.size()];
    for (int i = 0; i < dataArray.length; i++) {

      dataArray[i] = favArray.get(i);
    }

    data.putExtra("DATA_ARRAY", dataArray);
    setResult(RESULT_OK, data);
    finish();
  }

  public void onToggleClick(View v) {
    // The adapter gets the new value, while the icon is chosen from the old one: when zoom was
    // false it becomes true and the icon switches to zoom_disabled, the pairing onResume also
    // uses.
    boolean zoom = Prefs.getBoolean(getApplicationContext(), "A", false);
    Prefs.putBoolean(getApplicationContext(), "A", !zoom);
    pictureAdapter.setCropToFill(!zoom);
    pictureAdapter.notifyDataSetChanged();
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
   * Builds a four-entry popup whose fourth label and icon depend on the "A" preference.
   */
  public void onListClick(View v) {

    // Ids 1-4 must match the cases in onActionSelected.
    MenuItem2 save = new MenuItem2(1, getResources().getString(R.string.add_selected), getResources().getDrawable(
            R.drawable.save));

    MenuItem2 add = new MenuItem2(2, getResources().getString(R.string.select_all), getResources().getDrawable(
            R.drawable.add));
    MenuItem2 del = new MenuItem2(3, getResources().getString(R.string.unselect_all), getResources().getDrawable(
            R.drawable.del));
    MenuItem2 toggle = null;
    if (Prefs.getBoolean(getApplicationContext(), "A", false)) {
      toggle = new MenuItem2(4,
              getResources().getString(R.string.original_view), getResources().getDrawable(
              R.drawable.zoom_disabled));
    } else {
      toggle = new MenuItem2(4, getResources().getString(R.string.full_view),
              getResources().getDrawable(R.drawable.zoom_enabled));
    }
    ActionMenu menu = new ActionMenu(this);
    menu.addItem(save);
    menu.addItem(add);
    menu.addItem(del);
    menu.addItem(toggle);

    menu.setActionListener(this);
    menu.show(v);

  }

  @Override
  public void onActionSelected(int actionId) {
    // Each id clicks the matching layout view, so the menu runs the same handlers as the buttons:
    // 1 save, 2 add, 3 del, 4 img_ratio.
    switch (actionId) {
      case 1:
        findViewById(R.id.save).performClick();
        break;
      case 2:
        findViewById(R.id.add).performClick();
        break;
      case 3:
        findViewById(R.id.del).performClick();
        break;
      case 4:
        findViewById(R.id.img_ratio).performClick();
      default:
        break;
    }
  }

}
