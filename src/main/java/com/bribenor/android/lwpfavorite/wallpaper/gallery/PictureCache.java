package com.bribenor.android.lwpfavorite.wallpaper.gallery;

import android.content.Context;

import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements a cache of selected pictures.
 */
public class PictureCache {

	/** The entries. */
	private ArrayList<CachedPicture> entries;

	/**
	 * One shared list backs every grid adapter. Loader threads read and change it too, so every
	 * list operation holds this cache's lock.
	 */
	private static PictureCache instance;

	/**
	 * Constructor.
	 */
	private PictureCache() {
		if (entries == null) {
			entries = new ArrayList<CachedPicture>();
		}
	}

	public static PictureCache getInstance() {
		if (instance == null) {
			synchronized(PictureCache.class) {
				if (instance == null) {
					instance = new PictureCache();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Adds an entry to the cache.
	 * 
	 * @param entry The cachedPicture entry to be added.
	 */
	public final synchronized void addEntry(CachedPicture entry) {
		this.entries.add(entry);
	}

	public final synchronized void removeEntry(CachedPicture entry) {
		// Removes the first entry with an equal path (see CachedPicture.equals), not necessarily
		// this object.
		this.entries.remove(entry);
	}
	
	public final synchronized void removeEntryAt(int pos) {
		// Every later entry moves down one position, so position-keyed thumbnails must be shifted
		// to match.
		this.entries.remove(pos);
	}

	/**
	 * Gets the number of entries in the cache.
	 * 
	 * @return The number of entries in the cache.
	 */
	public final synchronized int size() {
		return (this.entries == null ? 0 : this.entries.size());
	}

	public final synchronized CachedPicture getEntry(int pos) {
		return entries.get(pos);
	}
	
	/**
	 * Gets the media ID for the entry associated with the specified position.
	 * 
	 * @param pos The position of the entry in the cache.
	 * @return The media ID for the item.
	 */
	public final synchronized long getId(int pos) {
		return entries.get(pos).id;
	}

	/**
	 * Gets the cache state for a media item at the specified position.
	 * 
	 * @param pos The position of the entry in the cache.
	 * @return The state of the item at that position.
	 */
	public final synchronized int getState(int pos) {
		return entries.get(pos).state;
	}

	public final synchronized void setState(int pos, int state) {
		this.entries.get(pos).state = state;
	}

	public final synchronized void setAllStates(int state) {
		int max = this.entries.size();
		for (int i=0; i<max; i++) {
			this.entries.get(i).state = state;
		}
	}
	
	private synchronized String getPath(int pos) {
		return entries.get(pos).path;
	}
	
	/** Clears the cache. */
	public final synchronized void clear() {
		if (this.entries != null) {
			this.entries.clear();
		}
	}

	/**
	 * Opens a stream to the specified item. A picture file that no longer
	 * exists is removed from the cache and from the database.
	 * 
	 * @param context The application context.
	 * @param pos The position in the cache of the picture to be opened.
	 * @return an InputStream for the picture; null if there was an error.
	 */
	public final synchronized InputStream openStream(Context context, int pos) {
		InputStream input = null;
		int source;
		try {
			// A position outside the list returns null instead of throwing.
			source = this.entries.get(pos).source;
		}
		catch (Exception e) {
			return input;
		}
		
		try {
			// Source 0 means the path names an asset in the APK. Any other value means a file
			// system path.
			if (source == 0) {
				input = context.getAssets().open(getInstance().getPath(pos));
			}
			else {
		        File file = new File(getInstance().getPath(pos));
				input = new BufferedInputStream(new FileInputStream(file));
			}
		}
		catch (FileNotFoundException e) {
			WallpaperDatabase db = WallpaperDatabase.getInstance(context);
			db.open();
			// The id must be read before the entry is removed, because afterwards the position
			// holds the next entry.
			long id = this.getId(pos);
			// Later positions shift down by one here. A grid adapter that sees the count change
			// clears its thumbnails and redraws.
			this.entries.remove(pos);
			db.delete("picture_tbl", "_id=" + id, null);
			db.close();
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return input;
	}

	public final synchronized void shuffle() {
		if (this.entries != null) {
			Collections.shuffle(this.entries);
		}
	}
	
	public final synchronized boolean containsPath(String check) {
		boolean result = false;
		// The probe matches by path alone, because of how CachedPicture defines equality.
		CachedPicture e = new CachedPicture(check);
		if (this.entries != null) {
			result = entries.contains(e);
		}
		return result;
	}
}
