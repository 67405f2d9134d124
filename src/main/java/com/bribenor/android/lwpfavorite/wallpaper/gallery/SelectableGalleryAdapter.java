package com.bribenor.android.lwpfavorite.wallpaper.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements a media adapter that allows selection of images for the cache.
 */
public final class SelectableGalleryAdapter extends BaseAdapter {

	/** The items to be displayed in the grid. */
	private List<SelectionItem> items;

	private Context context;
	
	private Map<String, SoftReference<Bitmap>> thumbnails;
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
	public SelectableGalleryAdapter(Context context, GridView gv, Handler handler) {
		this.context = context;
		this.gridView = gv;
		// The scan appends from its own thread while the grid reads, so the list is synchronized.
		this.items = Collections.synchronizedList(new ArrayList<SelectionItem>());
      	this.inflater = LayoutInflater.from(this.context);
		// Four columns. With the default of 700 this is 700 / 4 - 4 = 171 pixels.
		this.thumbSize = Prefs.getInt(context, "8", 700) / 4 - 4;
        // Loader threads store thumbnails while the UI thread reads them, so both maps are used
        // through their synchronized wrappers.
        this.thumbnails = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
        this.handler = handler;
        this.loading = Collections.synchronizedMap(new HashMap<String, Boolean>());
		this.cropToFill = Prefs.getBoolean(this.context, "A", false);
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Every item reports the same id, so ids cannot tell items apart.
		return -1;
	}

	/**
	 * Marks the items in the given range as selected (1) or unselected (-1)
	 * depending on whether they are already in the picture cache.
	 */
	public final void updateSelection(int first, int last) {
		SelectionItem item = null;

		int pos = first;
		// last is inclusive. A range that runs past the end stops at the first missing index.
		int max = last + 1;
        while (pos < max) {
        	try {
        		item = items.get(pos);
        	}
        	catch (IndexOutOfBoundsException e) {
        		break;
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        		item = null;
        	}

        	// Only items not yet checked are looked up. Items already at 1 or -1 keep their state
        	// even if the cache has changed since.
        	if (item.getState() == 0) {
        		if (PictureCache.getInstance().containsPath(item.getPath())) {
        			item.setState(1);
        		}
        		else {
        			item.setState(-1);
        		}
        	}
        	pos++;
        }
        notifyDataSetChanged();
    }
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View v;
		ViewHolder holder;
		Bitmap bitmap;

		if (convertView == null) {
			v = inflater.inflate(R.layout.gallery_adder_item, null);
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
			// Unlike the picture grid, the reference is dereferenced directly. The loader always
			// stores a non-null SoftReference, so the null ref case does not arise.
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

		// State -1 and state 0 both draw the unselected background.
		if (items.get(position).getState() == 1) {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gallery_image_selected));
		}
		else {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gallery_image_unselected));
		}
		
		if (cropToFill) {
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else {
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		return v;
	}

	public void setCropToFill(boolean crop) {
		this.cropToFill = crop;
	}
	
	class ViewHolder {
		ImageView imageView;
	}

	private void loadThumbnail(final int pos, final ImageView iv)
    {
	    synchronized(loading) {
	       // The mark is cleared when the loader's result reaches the UI thread, also after a failed
	       // decode.
	       if(loading.containsKey(String.valueOf(pos))) return;
	        loading.put(String.valueOf(pos), true);
        }

        Thread thread = new Thread(new ThumbnailLoader(iv, pos));
        thread.start();
    }

	public final void loadItems() {
		MediaScanTask task = new MediaScanTask();

		// The task runs asynchronously, so items is still empty, or filling, when this returns.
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
					PictureGridAdapter.showThumbnail(gridView, view, position, bitmap);
					synchronized(loading) {
						loading.remove(String.valueOf(position));
					}
				}

				});
		}

	}
    
	/**
	 * Decode the thumbnail image.
	 * 
	 * @param position Position in the item list to decode.
	 * @param size Thumbnail size.
	 * @return the images bitmap.
	 */
	private Bitmap decodeThumbnail(int position, int size) {
		Bitmap bitmap = null;
		InputStream boundsStream = null;
		InputStream bitmapStream = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
		// Items hold file system paths from the media store, so a plain file stream is opened here
		// rather than going through PictureCache.
		boundsStream = new BufferedInputStream(new FileInputStream(items.get(position).getPath()));
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (boundsStream != null) {
			// Bounds-only pass. It consumes boundsStream, which is why the same file is opened again
			// for the real decode.
			BitmapFactory.decodeStream(boundsStream, null, options);
		    
			BitmapFactory.Options thumbnailOptions = new BitmapFactory.Options();
			// Same rule as the favorites grid. At size 171 a 1600-pixel-wide image gives
			// round(9.36) = 9.
			thumbnailOptions.inSampleSize = Math.round((float)options.outWidth / size);
			thumbnailOptions.inPurgeable = true;
			try {
				bitmapStream = new BufferedInputStream(new FileInputStream(items.get(position).getPath()));
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bitmap = BitmapFactory.decodeStream(bitmapStream, null, thumbnailOptions);

			try {
				boundsStream.close();
				bitmapStream.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

    private final class MediaScanTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(Object... params) {
			String[] columns = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
			Cursor c = null;
			int i = 0;

			long start = System.currentTimeMillis();
		    // Newest first by modification time. Only the id and file path columns are read.
		    c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		    if (c != null) { 
		    	if (c.moveToFirst()) {
		    		do {
						// Items are appended from the background thread while the grid may already
						// be reading the synchronized list.
						items.add(new SelectionItem(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))));
				    	i++;
				    	// The grid is refreshed after every fourth row instead of after every row.
				    	if ((i % 4) == 0) {
				    		publishProgress();
				    	}
		    		}
		    		while (c.moveToNext());
		    	}
		        Log.i("taken", "checklog:" + (System.currentTimeMillis() - start));
		        c.close();
		    }
			return null;
		}

	    @Override
		protected final void onPreExecute() { 
	    	super.onPreExecute();
	        // The adapter is attached before scanning, so the grid fills in as progress updates
	        // arrive.
	        gridView.setAdapter(SelectableGalleryAdapter.this);
	    }

	    @Override
		protected final void onProgressUpdate(Object... values) { 
	    	super.onProgressUpdate(values);
	    	notifyDataSetChanged();
	    }


	    @Override
		protected final void onPostExecute(Object result) { 
			super.onPostExecute(result);
			// Only positions 0 to 50 get their selection state here. Other ranges depend on later
			// updateSelection calls.
			updateSelection(0, 50);
		}
	}
}
