package com.bribenor.android.lwpfavorite.wallpaper.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays a grid of favorite images. This adapter is used to present a grid
 * of images that are displayed as scaled bitmaps.
 */

public final class FavoriteGridAdapter extends BaseAdapter {

	/** The context. */
	private Context context;

	/** The grid view. */
	private GridView gridView;

	private Map<String, SoftReference<Bitmap>> thumbnails;
    private Map<String, Boolean> loading;

	/** Used to perform tasks on the UI thread. */
	private Handler handler;

	/** The thumbnail size. */
	private int thumbSize;

	private LayoutInflater inflater;

	private boolean cropToFill;

	/**
	 * Constructor.
	 * 
	 * @param context The application context.
	 */
	public FavoriteGridAdapter(Context context, GridView gv, Handler handler) {
		this.context = context;
		this.gridView = gv;
      	this.inflater = LayoutInflater.from(this.context);
		// Two columns. With the default of 700 this is 700 / 2 - 8 = 342 pixels.
		this.thumbSize = Prefs.getInt(context, "8", 700) / 2 - 8;
        // Loader threads store thumbnails while the UI thread reads them, so both maps are used
        // through their synchronized wrappers.
        this.thumbnails = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
        this.handler = handler;
        this.loading = Collections.synchronizedMap(new HashMap<String, Boolean>());
		this.cropToFill = Prefs.getBoolean(this.context, "A", false);
	}

	@Override
	public final int getCount() {
		return PictureCache.getInstance().size();
	}

	@Override
	public final Object getItem(int position) {
		return PictureCache.getInstance().getEntry(position);
	}

	@Override
	public final long getItemId(int position) {
		return PictureCache.getInstance().getId(position);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View v;
		ViewHolder holder;
		Bitmap bitmap;
		
		if (convertView == null) {
			v = inflater.inflate(R.layout.selector_item, null);
			v.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			holder = new ViewHolder();
			holder.imageView = (ImageView)v.findViewById(R.id.tv);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			v.setTag(holder);
		}
		else {
			v = convertView;
			holder = (ViewHolder)v.getTag();
		}
		holder.imageView.setTag(position);

		if (thumbnails.containsKey("image" + position)) {
			// The loader always stores a non-null reference, so get() is called without a null
			// check.
			bitmap = thumbnails.get("image" + position).get();
			if (bitmap == null || bitmap.isRecycled()) {
				loadThumbnail(position, holder.imageView);
			}
			else {
				holder.imageView.setImageBitmap(bitmap);
			}
		}
		else {
			loadThumbnail(position, holder.imageView);
		}

		// Only state 1 shows as selected. Any other value draws the unselected background.
		if (PictureCache.getInstance().getState(position) == 1) {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fav_selected));
		}
		else {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fav_unselected));
		}
		
		if (cropToFill) {
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else {
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		
		return v;
	}

	class ViewHolder {
		ImageView imageView;
	}

	/**
	 * Loads the thumbnail image for the image at the specified position.
	 * 
	 * @param pos The position of the image in the selection list.
	 * @param iv The ImageView to receive this image's thumbnail bitmap.
	 */
	private void loadThumbnail(final int pos, final ImageView iv)
    {
	    synchronized(loading) {
	       // The key is removed when the loader's result reaches the UI thread, also after a
	       // failed decode, so a later getView loads the position again.
	       if(loading.containsKey(String.valueOf(pos))) return;
	        loading.put(String.valueOf(pos), true);
        }

        Thread thread = new Thread(new ThumbnailLoader(iv, pos));
        thread.start();
    }

	public final void refresh() {
		RefreshTask task = new RefreshTask();

		task.execute();
	}

    /*
     * Run as thread.
     */
    final class ThumbnailLoader implements Runnable
    {

		Bitmap bitmap;

		ImageView view;

		int position;


		ThumbnailLoader(ImageView iv, int pos)
        {
			bitmap = null;
			this.view = iv;
			this.position = pos;
		}

		@Override
        public final void run()
        {
			SoftReference<Bitmap> ref;
			// The cache size when loading began. If it differs when the result arrives, an entry
			// was added or removed meanwhile, and the position-keyed thumbnails no longer line up.
			final int count = getCount();

			try {
				bitmap = decodeThumbnail(position, thumbSize);
			}
			catch (Exception e) {
				e.printStackTrace();
			}			

			ref = new SoftReference<Bitmap>(bitmap);
			
			thumbnails.put("image" + position, ref);

			handler.post(new Runnable()
															{
				@Override
				public final void run()
				{
					synchronized(loading) {
						loading.remove(String.valueOf(position));
					}
					if (count != getCount()) {
						thumbnails.clear();
						notifyDataSetChanged();
					}
					else {
						PictureGridAdapter.showThumbnail(gridView, view, position, bitmap);
					}
				}

				});
		}

	}
    
	/**
	 * Decodes the thumbnail image.
	 * 
	 * @param position Position in the cache to decode.
	 * @param size Thumbnail size.
	 * @return the images bitmap.
	 */
	private Bitmap decodeThumbnail(int position, int size) {
		Bitmap bitmap = null;
		InputStream boundsStream, bitmapStream;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// If the file is missing, openStream removes this entry from the cache and the database
		// and returns null.
		boundsStream = PictureCache.getInstance().openStream(context, position);

		if (boundsStream != null) {
			BitmapFactory.decodeStream(boundsStream, null, options);

			BitmapFactory.Options thumbnailOptions = new BitmapFactory.Options();
			// At size 342 a 1600-pixel-wide image gives round(4.68) = 5.
			thumbnailOptions.inSampleSize = Math.round((float)options.outWidth / size);
			thumbnailOptions.inPurgeable = true;
			// The bounds pass used up boundsStream, so a fresh stream is needed for the pixel decode.
			bitmapStream = PictureCache.getInstance().openStream(context, position);
			bitmap = BitmapFactory.decodeStream(bitmapStream, null, thumbnailOptions);

			try {
				boundsStream.close();
				bitmapStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public void setCropToFill(boolean crop) {
		this.cropToFill = crop;
	}

	/** Detaches and reattaches the adapter so the grid redraws all items. */
	final class RefreshTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(Object... params) {
			// No background work. The task only puts the reattach in a later UI-thread message,
			// after the detach in onPreExecute.
			return null;
		}

	    @Override
		protected final void onPreExecute() { 
	    	super.onPreExecute();
	        // Detaching drops all current item views, so none are reused with stale thumbnails or
	        // backgrounds.
	        gridView.setAdapter(null);
	    }

	    @Override
		protected final void onPostExecute(Object result) { 
			super.onPostExecute(result);
	        gridView.setAdapter(FavoriteGridAdapter.this);
		}
	}
}
