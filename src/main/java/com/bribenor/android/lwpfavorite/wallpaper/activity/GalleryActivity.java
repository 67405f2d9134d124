/*
 * Shows every picture in PictureCache in a grid through PictureGridAdapter and lets the user act
 * on one. Tapping a cell records its index in position and opens an ActionMenu, whose choice
 * returns to onActionSelected. Actions write picture_tbl through WallpaperDatabase and update the
 * cache alongside it; removal and inserts then notify the adapter so the grid redraws. New
 * pictures come from the system content picker (request 100) or from GalleryAdderActivity (request
 * 200, saved on an AsyncTask), and both paths go through insertPicture. Pref "A" is shared with
 * FullImageActivity and sets the grid's crop mode.
 */
package com.bribenor.android.lwpfavorite.wallpaper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.CachedPicture;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureGridAdapter;
import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.popup.ActionMenu;
import com.bribenor.android.lwpfavorite.wallpaper.popup.MenuItem2;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

@SuppressLint("ServiceCast")
public class GalleryActivity extends Activity implements ActionMenu.ActionListener {

	/**
	 * This is the index of the cell last tapped. It is set before the popup opens, so
	 * onActionSelected acts on that picture.
	 */
	int position;

	PictureGridAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		GridView gridview = (GridView) findViewById(R.id.gridview);

		// The Handler is created on the main thread, so it posts to the UI looper.
		adapter = new PictureGridAdapter(getApplicationContext(), gridview,
				new Handler());

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View v,
					final int pos, long id) {

				position = pos;

				MenuItem2 setItem = new MenuItem2(1,
						getResources().getString(R.string.set_text),
						getResources()
								.getDrawable(R.drawable.set_as));
				MenuItem2 favoriteItem;

				// Id 2 offers adding and id 3 offers removal, chosen from the cell's cache state,
				// where -1 means not yet added.
				if (PictureCache.getInstance().getState(pos) == -1) {

					favoriteItem = new MenuItem2(
							2,
							getResources().getString(R.string.add_to_lwp),
							getResources()
									.getDrawable(R.drawable.add));
				} else {

					favoriteItem = new MenuItem2(
							3,
							getResources().getString(R.string.del_from_lwp),
							getResources()
									.getDrawable(R.drawable.del));

				}

				MenuItem2 fullItem = new MenuItem2(
						4,
						getResources().getString(R.string.full_screen_lp),
						getResources().getDrawable(R.drawable.view));

				MenuItem2 removeItem = new MenuItem2(
						9,
						getResources().getString(R.string.remove_from_gallery),
						getResources().getDrawable(R.drawable.remove));

				ActionMenu menu = new ActionMenu(GalleryActivity.this);
				menu.addItem(setItem);
				menu.addItem(favoriteItem);
				menu.addItem(fullItem);
				menu.addItem(removeItem);
				menu.setActionListener(GalleryActivity.this);
				menu.show(v);

			}

		});

		gridview.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public final void onActionSelected(int id) {

		// Ids 1 to 4 and 9 come from the cell popup, and ids 5 to 8 come from onListClick; ids 5
		// to 8 click the matching on-screen buttons.
		switch (id) {
		case 1:
			WallpaperUtils.setWallpaperFromStream(getApplicationContext(),
					PictureCache.getInstance().openStream(this, position));
			break;
		case 2:
			updateFavorite(PictureCache.getInstance().getId(position), 1);
			break;
		case 3:
			updateFavorite(PictureCache.getInstance().getId(position), -1);
			break;
		case 4:

			Intent intent = new Intent(getApplicationContext(),
					FullImageActivity.class);
			intent.putExtra("id", position);
			startActivity(intent);

			break;
		case 5:
			findViewById(R.id.full).performClick();
			break;
		case 6:
			findViewById(R.id.img_ratio).performClick();
			break;
		case 7:
			findViewById(R.id.add_single).performClick();
			break;
		case 8:
			findViewById(R.id.add_multiple).performClick();
			break;
		case 9:

			// The row id is read before removeEntryAt, because afterwards position no longer
			// refers to this picture.
			long rowId = PictureCache.getInstance().getId(position);

			WallpaperDatabase database = WallpaperDatabase.getInstance(
					getApplicationContext());
			database.open();
			database.delete("picture_tbl", "_id=?",
					new String[] { String.valueOf(rowId) });

			database.close();

			// shiftThumbnails counts on the size before removal, so it runs first.
			adapter.shiftThumbnails(position);

			// The cache shrinks only after the database row is deleted, and notifyDataSetChanged
			// then rebinds the grid against the smaller list.
			PictureCache.getInstance().removeEntryAt(position);

			adapter.notifyDataSetChanged();

			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// FullImageActivity can flip "A", so the icon is recomputed on each return.
		if (Prefs.getBoolean(getApplicationContext(), "A", false)) {
			((ImageView) findViewById(R.id.img_ratio))
					.setImageDrawable(getResources().getDrawable(R.drawable.zoom_disabled));
		} else {
			((ImageView) findViewById(R.id.img_ratio))
					.setImageDrawable(getResources().getDrawable(R.drawable.zoom_enabled));
		}
	}

	private void updateFavorite(long id, int val) {

		// The cache is set even before the row write; this grid is not notified, and the new state
		// shows the next time the popup is built.
		PictureCache.getInstance().setState(position, val);

		WallpaperDatabase database = WallpaperDatabase.getInstance(
				getApplicationContext());
		database.open();
		ContentValues values = new ContentValues();
		values.put("dynamic", val);
		database.update("picture_tbl",
				values,
				"_id=?",
				new String[] { String.valueOf(id) });

		database.close();

	}

	public void onSlideClick(View view) {
		Intent intent = new Intent(getApplicationContext(),
				SlideShowActivity.class);
		// Both this and onFullClick start at index 0, not at the tapped cell.
		intent.putExtra("id", 0);
		startActivity(intent);
	}

	public void onFullClick(View view) {
		Intent intent = new Intent(getApplicationContext(),
				FullImageActivity.class);
		intent.putExtra("id", 0);
		startActivity(intent);
	}

	public void onSelectClick(View view) {
		startActivity(new Intent(getApplicationContext(),
				SelectorActivity.class));
	}

	public void onBackClick(View view) {
		finish();
	}

	public void onHomeClick(View view) {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	public void onSingleClick(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// createChooser shows a picker even if one app is the default, and request code 100 routes
		// the result back to onActivityResult.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_title)), 100);
	}

	public void onMultipleClick(View view) {
		startActivityForResult(new Intent(getApplicationContext(),
				GalleryAdderActivity.class),
				200);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and the data intent is read just inside this check.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				Uri uri = Uri.parse(data.getDataString());

				// An exception from the path lookup or the insert is printed and stops only this
				// add.
				try {

					String path = WallpaperUtils.getPathFromUri(this, uri);

					WallpaperDatabase database = WallpaperDatabase
							.getInstance(
									getApplicationContext());
					database.open();

					insertPicture(database, path);

					adapter.notifyDataSetChanged();

					database.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (requestCode == 200) {
				// The adder returns paths under "DATA_ARRAY", and the rows are inserted off the
				// main thread.
				new SaveImagesTask().execute(data.getStringArrayExtra("DATA_ARRAY"));
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * onPreExecute shows the progress dialog on the UI thread. doInBackground inserts each path on
	 * a worker thread with its own open and close, and onPostExecute, back on the UI thread,
	 * dismisses the dialog and refreshes the grid.
	 */
	final class SaveImagesTask extends AsyncTask<String, Object, Object> {
		ProgressDialog progressDialog;

		@Override
		protected final Object doInBackground(String... params) {

			WallpaperDatabase database = WallpaperDatabase.getInstance(
					getApplicationContext());
			database.open();
			for (String path : params) {
				insertPicture(database, path);
			}
			database.close();
			return null;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(GalleryActivity.this, "",
					"Saving...");
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * It is static so the background task can call it with the database it opened. New rows get
	 * type 1 and dynamic 1, so they are not in the -1 state. The cache gains an entry only when
	 * insert returns a positive row id.
	 */
	public static void insertPicture(WallpaperDatabase database, String path) {

		ContentValues values = new ContentValues();

		values.put("type",
				1);

		values.put("dynamic",
				1);

		values.put("path",
				path);

		long rowId = database.insert(
				"picture_tbl", values);

		if (rowId > 0) {

			CachedPicture picture = new CachedPicture(
					rowId,
					1,
					path,
					1);

			PictureCache.getInstance().addEntry(picture);
		}

	}

	public void onToggleClick(View view) {

		boolean cropToFill = Prefs.getBoolean(getApplicationContext(), "A", false);

		Prefs.putBoolean(getApplicationContext(), "A", !cropToFill);

		// The adapter gets the new value, and the icon follows it: if crop was off and is now on,
		// zoom_disabled is shown, matching onResume.
		adapter.setCropToFill(!cropToFill);

		adapter.notifyDataSetChanged();

		if (cropToFill) {
			((ImageView) view)
					.setImageDrawable(getResources().getDrawable(R.drawable.zoom_enabled));
		} else {
			((ImageView) view)
					.setImageDrawable(getResources().getDrawable(R.drawable.zoom_disabled));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onListClick(View view) {

		// Ids 5 to 8 are routed by onActionSelected to clicks on the full, img_ratio, add_single
		// and add_multiple views.
		MenuItem2 fullItem = new MenuItem2(
				5,
				getResources().getString(R.string.full_screen_lp),
				getResources().getDrawable(R.drawable.view));

		MenuItem2 zoomItem;

		if (Prefs.getBoolean(getApplicationContext(), "A", false)) {
			zoomItem = new MenuItem2(
					6,
					getResources().getString(R.string.original_view),
					getResources().getDrawable(R.drawable.zoom_disabled));
		} else {
			zoomItem = new MenuItem2(
					6,
					getResources().getString(R.string.full_view),
					getResources().getDrawable(R.drawable.zoom_enabled));
		}

		MenuItem2 singleItem = new MenuItem2(
				7,
				getResources().getString(R.string.pick_single_action),
				getResources().getDrawable(
						R.drawable.add_gallery));

		MenuItem2 multipleItem = new MenuItem2(
				8,
				getResources().getString(R.string.pick_multiple_action),
				getResources().getDrawable(
						R.drawable.add_add));

		ActionMenu menu = new ActionMenu(this);
		menu.addItem(fullItem);
		menu.addItem(zoomItem);
		menu.addItem(singleItem);
		menu.addItem(multipleItem);
		menu.setActionListener(this);
		menu.show(view);

	}

}
