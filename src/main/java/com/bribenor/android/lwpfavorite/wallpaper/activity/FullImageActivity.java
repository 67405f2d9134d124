/*
 * Shows one picture from the shared PictureCache full screen and lets the user move through the
 * list with horizontal flings, toggle its favorite state, set it as wallpaper, start a slide show
 * or open other screens. The starting index comes from the launching intent's "id" extra and is
 * kept in position, which every action reads. navigate changes that index, wraps it at both ends,
 * decodes the picture through loadBitmap and refreshes the favorite buttons. Favorite state is
 * kept both in the cache entry and in the "dynamic" column of picture_tbl, and updateFavorite
 * writes both. Preferences "A" and "B" choose the scale type and whether moves animate, and popup
 * ids are turned back into clicks on the matching buttons.
 */
package com.bribenor.android.lwpfavorite.wallpaper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;
import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.popup.ActionMenu;
import com.bribenor.android.lwpfavorite.wallpaper.popup.MenuItem2;
import com.bribenor.android.lwpfavorite.wallpaper.image.AnimationFactory;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ServiceCast")
public class FullImageActivity extends Activity implements GestureDetector.OnGestureListener, ActionMenu.ActionListener {

	// The flinging threshold.
	private final int flingThreshold = 30;

	/**
	 * This is an index into PictureCache, not a database row id; getId(position) converts it for
	 * database writes, and navigate keeps it within 0 to size-1 for steps of one.
	 */
	int position;

	ImageView imageView;

	GestureDetector gestureDetector;

	/**
	 * Owned here; loadBitmap recycles it before each new decode, so the ImageView must be given
	 * the new bitmap at once.
	 */
	Bitmap bitmap;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_image);

		// Activate the gesture detector.
		gestureDetector = new GestureDetector(this, this);

		// getExtras() must be non-null; GalleryActivity passes either 0 or the tapped grid index
		// under "id".
		position = getIntent().getExtras().getInt("id");

		imageView = (ImageView) findViewById(R.id.full_image_view);

		// A delta of 0 loads the starting picture without moving the index and without animation.
		navigate(0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * When pref "A" is true, the image is cropped to fill the view with CENTER_CROP and the
	 * zoom_disabled icon is shown; when false, the whole picture fits with CENTER_INSIDE and
	 * zoom_enabled is shown.
	 */
	private void updateZoomView(){
		if (Prefs.getBoolean(getApplicationContext(), "A",false)) {
			((ImageView)findViewById(R.id.full)).setImageDrawable(getResources().getDrawable(R.drawable.zoom_disabled));
			imageView.setScaleType(ScaleType.CENTER_CROP);
		} else {
			((ImageView)findViewById(R.id.full)).setImageDrawable(getResources().getDrawable(R.drawable.zoom_enabled));
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
		}
		
	}

	@Override
	protected void onResume() {
	super.onResume();
	
	// GalleryActivity can change the state at this index, so the buttons are recomputed on every
	// return to this screen.
	updateFavoriteButtons();
	
	// "B" defaults to true, and the icon is the inverse of the setting: with animation on,
	// anim_disabled is shown.
	if(Prefs.getBoolean(getApplicationContext(), "B",true)){
		((ImageView)findViewById(R.id.anim)).setImageDrawable(getResources().getDrawable(R.drawable.anim_disabled));
	}else{
		((ImageView)findViewById(R.id.anim)).setImageDrawable(getResources().getDrawable(R.drawable.anim_enabled));
	}

	updateZoomView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Recycles the previous bitmap before decoding the next one, so only one full image is held at
	 * a time. The field is cleared first, so if decoding throws OutOfMemoryError, or the file is
	 * gone, this returns null.
	 */
	private Bitmap loadBitmap(int position) {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		InputStream stream = null;
		try {
			stream = PictureCache.getInstance().openStream(this,position);

			// decodeStream returns null for data it cannot decode, and that null is what navigate
			// hands to the ImageView.
			bitmap = BitmapFactory.decodeStream(stream);

		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		} finally {
			try {
				// The stream is null when the picture's file is gone.
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch is fed to the detector, which calls back onFling; returning false leaves the
		// event unconsumed.
		gestureDetector.onTouchEvent(event);
		return false;
	}

	/**
	 * Callers pass -1, 0 or +1, and the two checks wrap one step past either end. For example,
	 * with 5 pictures, 4 + 1 gives 5, which becomes 0, and 0 - 1 gives -1, which becomes 4.
	 */
	private void navigate(int delta) {

		position += delta;

		if (position < 0) {
			position = PictureCache.getInstance().size() - 1;
		}

		if (position == PictureCache.getInstance().size()) {
			position = 0;
		}

		// loadBitmap has already stored the result in the field, so this assignment keeps the same
		// object.
		bitmap = loadBitmap(position);

		imageView.setImageBitmap(bitmap);
		
		// Each picture has its own favorite state, so the buttons must follow the new index.
		updateFavoriteButtons();

		if(Prefs.getBoolean(getApplicationContext(), "B",true)){
			// The first load (delta 0) never animates; +1 plays the forward animation and -1 the
			// backward one.
			if (!(delta == 0)) {
				if (delta == 1) {
					imageView.setAnimation(AnimationFactory.forwardAnimation());
				} else {
					imageView.setAnimation(AnimationFactory.backwardAnimation());
				}
			}
		}
	}
	

	public void onToggleClick(View view){
		
		// cropToFill is read before the flip, so the stored value becomes its opposite;
		// GalleryActivity reads the same key.
		boolean cropToFill = Prefs.getBoolean(getApplicationContext(), "A",false);
		
		Prefs.putBoolean(getApplicationContext(), "A", !cropToFill);
	
		updateZoomView();
					
	}
	
	/**
	 * animated holds the value before the flip. If animation was on, it is now off, so the button offers
	 * anim_enabled, matching onResume.
	 */
	public void onAnimClick(View view) {

		boolean animated = Prefs.getBoolean(getApplicationContext(), "B", true);

		Prefs.putBoolean(getApplicationContext(), "B", !animated);

		if (animated) {
			((ImageView) view)
					.setImageDrawable(getResources().getDrawable(R.drawable.anim_enabled));
		} else {
			((ImageView) view)
					.setImageDrawable(getResources().getDrawable(R.drawable.anim_disabled));
		}

	}

	@Override
	public boolean onDown(MotionEvent event){
	return false;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,float velocityX, final float velocityY) {

		// Only horizontal distance decides; both velocities are ignored.
		final float distance = Math.abs(e1.getX() - e2.getX());

		if (distance > flingThreshold) {
			// A finger moving left, for example from x 300 to x 200, gives a distance of 100,
			// which is over 30, so it advances; a move to the right goes back one.
			if (e1.getX() > e2.getX()) {
				navigate(1);
			} else {
				navigate(-1);
			}
		}
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent event){
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
	return false;
	}

	@Override
	public void onShowPress(final MotionEvent event){
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent event){
	return false;
	}
	
	
	/**
	 * The cache entry at position is set first, so updateFavoriteButtons, which reads the cache,
	 * shows the new state at once; then the "dynamic" column is written for the row whose _id
	 * matches id.
	 */
	private void updateFavorite(long id, int val){
		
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
	}
	
		
	@Override
	public boolean onOptionsItemSelected(
			android.view.MenuItem item){
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.item1:
			// The stream is handed to WallpaperUtils, which consumes it.
			WallpaperUtils.setWallpaperFromStream(getApplicationContext(), PictureCache.getInstance().openStream(this,position));
			break;
		case R.id.item2:
			// This toggles the state: -1 becomes 1, and any other value becomes -1.
			if (PictureCache.getInstance().getState(position)==-1){
				updateFavorite(PictureCache.getInstance().getId(position), 1);
			}else{
				updateFavorite(PictureCache.getInstance().getId(position), -1);
			}
			updateFavoriteButtons();
			break;
		case R.id.item3:
			startSlideShow();
			break;
		default:
			break;
		}

		return true;
	
}
	
	/**
	 * Exactly one of add and del is visible. invalidateOptionsMenu makes the framework call
	 * onPrepareOptionsMenu again, so the action bar icon follows the same state.
	 */
	private void updateFavoriteButtons() {
		if (PictureCache.getInstance().getState(position)==-1) {
			findViewById(R.id.del).setVisibility(View.GONE);
			findViewById(R.id.add).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.add).setVisibility(View.GONE);
			findViewById(R.id.del).setVisibility(View.VISIBLE);
		}
		invalidateOptionsMenu();
    }
		
public void onAddClick(View view){
	updateFavorite(PictureCache.getInstance().getId(position), 1);
	updateFavoriteButtons();
	}

public void onDelClick(View view){
	updateFavorite(PictureCache.getInstance().getId(position), -1);
	updateFavoriteButtons();
	}

public void onSlideClick(View view){
	startSlideShow();
}

public void onSetClick(View view){
	WallpaperUtils.setWallpaperFromStream(getApplicationContext(), PictureCache.getInstance().openStream(this,position));
}

public void onStarClick(View view){
	startActivity(new Intent(this, SelectorActivity.class));
}

public void onBackClick(View view){
	finish();
}

public void onHomeClick(View view){
	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	// FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity in the task and closes the
	// screens above it instead of stacking a new one.
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(intent);
	finish();
}

public void onGalleryClick(View view){
	startActivity(new Intent(this, GalleryActivity.class));
}

private void startSlideShow(){
	Intent intent = new Intent(getApplicationContext(),
			SlideShowActivity.class);
	// The slide show starts at the picture currently shown, passed under the same "id" key this
	// screen reads.
	intent.putExtra("id", position);
	startActivity(intent);
}


public void onListClick(View view){
	
	// The popup is rebuilt from the current state on each open. Ids 1 to 6 are later routed by
	// onActionSelected, and only one of ids 2 and 3 is ever offered.
	MenuItem2 setItem = new MenuItem2(1,
			getResources().getString(R.string.set_text),
			getResources()
					.getDrawable(R.drawable.set_as));
	MenuItem2 favoriteItem;
	
	if(PictureCache.getInstance().getState(position)==-1){

		favoriteItem = new MenuItem2(
				2,
				getResources().getString(R.string.add_to_lwp),
				getResources()
						.getDrawable(R.drawable.add));
	}else{

		favoriteItem = new MenuItem2(
				3,
				getResources().getString(R.string.del_from_lwp),
				getResources()
						.getDrawable(R.drawable.del));
		
	}
	
	MenuItem2 slideItem = new MenuItem2(
			4,
			getResources().getString(R.string.slide),
			getResources().getDrawable(R.drawable.clip));
	
	MenuItem2 zoomItem;
	
	if (Prefs.getBoolean(getApplicationContext(), "A",false)) {
		zoomItem = new MenuItem2(
				5,
				getResources().getString(R.string.original_view),
				getResources().getDrawable(R.drawable.zoom_disabled));
	}else{
		zoomItem = new MenuItem2(
				5,
				getResources().getString(R.string.full_view),
				getResources().getDrawable(R.drawable.zoom_enabled));
	}

	MenuItem2 animItem;
	
	if (Prefs.getBoolean(getApplicationContext(), "B",true)) {
		animItem = new MenuItem2(
				6,
				getResources().getString(R.string.disable_anim),
				getResources().getDrawable(R.drawable.anim_disabled));

	}else{
		animItem = new MenuItem2(
				6,
				getResources().getString(R.string.enable_anim),
				getResources().getDrawable(R.drawable.anim_enabled));
	}
	
	
	ActionMenu menu = new ActionMenu(this);
	menu.addItem(setItem);
	menu.addItem(favoriteItem);
	menu.addItem(slideItem);
	menu.addItem(zoomItem);
	menu.addItem(animItem);
	menu.setActionListener(this);
	menu.show(view);
	
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.activity_main, menu);
	return true;
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	
	// Indexes 0 and 1 refer to the inflated activity_main menu. Only item 1's icon follows the
	// favorite state; its title is the same in both branches.
	menu.getItem(0).setVisible(true);
	
	if (PictureCache.getInstance().getState(position)==-1){
		
		menu.getItem(1).setTitle(getResources().getString(R.string.dynamic_group_text));			
		menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.add));
	}else{
		menu.getItem(1).setTitle(getResources().getString(R.string.dynamic_group_text));
		menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.del));
	}
	
	
	return super.onPrepareOptionsMenu(menu);
}

@Override
public final void onActionSelected(int id) {
	
	// Each popup id performs a click on the view that owns that action, so the handler bound to
	// that view in the layout runs and the popup and on-screen buttons share one path.
	switch (id) {
	case 1:
		findViewById(R.id.set_as).performClick();
		break;
	case 2:
		findViewById(R.id.add).performClick();
		break;
	case 3:
		findViewById(R.id.del).performClick();
		break;
	case 4:
		findViewById(R.id.clip).performClick();
		break;
	case 5:
		findViewById(R.id.full).performClick();
		break;
	case 6:
		findViewById(R.id.anim).performClick();
		break;		
	default:
		break;
	}
	
}

@Override
protected void onPause() {
	super.onPause();

}



}
