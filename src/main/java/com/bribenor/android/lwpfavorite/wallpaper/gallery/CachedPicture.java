/*
 * Holds one picture's id, source, path and state. Equality and hash use only the path, so a
 * path-only instance matches any entry with the same path.
 */
package com.bribenor.android.lwpfavorite.wallpaper.gallery;

public final class CachedPicture {
	 long id;

	 int state;

	 int source;


	 String path;

	 public CachedPicture(long id, int source, String path, int state) {
	    this.id = id;
	    this.path = path;
	    this.state = state;
	    this.source = source;
	 }
	 
	 /**
	  * Leaves id, state and source at zero, since equality compares only the path.
	  */
	 public CachedPicture(String path) {
 	   this.path = path;
     }

	 @Override
	 public boolean equals(Object o) {
	     if (this == o) return true;
	     if (o == null || getClass() != o.getClass()) return false;

	     CachedPicture that = (CachedPicture) o;

	     return path != null ? path.equals(that.path) : that.path == null;

	 }

	 @Override
	 public int hashCode() {
	     return path != null ? path.hashCode() : 0;
	}
}
