package com.bribenor.android.lwpfavorite.wallpaper.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * Displays thumbnail images from the favorites list.
 */
public final class PictureGridAdapter extends BaseAdapter {

	/** The context. */
	private Context context;

	/** The cached thumbnail bitmaps, keyed by position. */
	private Map<String, SoftReference<Bitmap>> thumbnails;
    /**
     * Positions whose thumbnail is being decoded, so that repeated getView calls start at most one
     * thread per position.
     */
    private Map<String, Boolean> loading;

	/** Used to perform tasks on the UI thread. */
	private Handler handler;

	/** The thumbnail size. */
	private int thumbSize;

	private LayoutInflater inflater;

	private GridView gridView;

	private boolean cropToFill;

	/**
	 * Constructor.
	 * 
	 * @param context The application context.
	 */
	public PictureGridAdapter(Context context, GridView gv, Handler handler) {
		this.context = context;
		this.gridView = gv;
      	this.inflater = LayoutInflater.from(this.context);
		// Three columns. With the default of 700 this is 700 / 3 - 2 = 231 pixels.
		this.thumbSize = Prefs.getInt(context, "8", 700) / 3 - 2;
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
		SoftReference<Bitmap> ref;
		
		if (convertView == null) {
			v = inflater.inflate(R.layout.gallery_item, null);
			v.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			holder = new ViewHolder();
			holder.imageView = (ImageView)v.findViewById(R.id.tv);
			v.setTag(holder);
		}
		else {
			v = convertView;
			holder = (ViewHolder)v.getTag();
		}
		holder.imageView.setTag(position);

		// Thumbnails are keyed by position, not by path, so they stay correct only while cache
		// positions stay fixed.
		if (thumbnails.containsKey("image" + position)) {
			ref = thumbnails.get("image" + position);
			if (ref != null) {
				bitmap = ref.get();
				// A soft reference may have been cleared under memory pressure. The bitmap is then
				// decoded again.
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
		}
		else {
			loadThumbnail(position, holder.imageView);
		}

		if (cropToFill) {
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else {
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}		
		
		return v;
	}

	/**
	 * Shift the thumbnail images down by one position.
	 * @param chosen The first position to receive the next position's thumbnail.
	 */
	public final void shiftThumbnails(int chosen) {
		// Shifts keys chosen..size-2 from their successors. With 5 entries and chosen 1:
		// image1←image2, image2←image3, image3←image4. image4 is dropped, so a picture added
		// later at that position gets its own thumbnail.
		int max = PictureCache.getInstance().size() - 1;

		for (int i=chosen; i<max; i++) {
			thumbnails.put("image"+i, thumbnails.get("image"+(i+1)));
		}
		thumbnails.remove("image"+max);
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
			
			// A null bitmap is cached as well. The next getView finds the empty reference and
			// calls loadThumbnail, which loads the position again once the result below is handled.
			thumbnails.put("image" + position, ref);

			// ImageView may only be touched on the UI thread, so the bitmap is posted through the
			// handler.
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
						showThumbnail(gridView, view, position, bitmap);
					}
				}

				});
		}

	}
    
	/**
	 * Shows a loaded thumbnail in the grid cell that shows its position now. The grid may have
	 * reused the loader's view for another position meanwhile, handed the position to another
	 * cell, or only measured the view. With no such cell, the view gets the bitmap while it still
	 * shows the position.
	 */
	static void showThumbnail(GridView grid, ImageView view, int position, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		ImageView cell = (ImageView) grid.findViewWithTag(position);
		if (cell != null) {
			cell.setImageBitmap(bitmap);
		}
		else if (Integer.valueOf(position).equals(view.getTag())) {
			view.setImageBitmap(bitmap);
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
		// First pass reads only the image size. This consumes boundsStream, so the pixels are decoded
		// from a second stream.
		options.inJustDecodeBounds = true;
		boundsStream = PictureCache.getInstance().openStream(context, position);

		if (boundsStream != null) {
			BitmapFactory.decodeStream(boundsStream, null, options);

			BitmapFactory.Options thumbnailOptions = new BitmapFactory.Options();
			// Sample size follows from width alone. A 1600-pixel-wide picture at size 231 gives
			// round(6.93) = 7. A picture narrower than half the size gives 0, which the decoder
			// treats as 1.
			thumbnailOptions.inSampleSize = Math.round((float)options.outWidth / size);
			thumbnailOptions.inPurgeable = true;
			// openStream may delete the entry when the file is gone. The position can then refer
			// to the next picture.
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
}
