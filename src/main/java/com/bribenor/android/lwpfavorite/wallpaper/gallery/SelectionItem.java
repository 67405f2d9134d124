package com.bribenor.android.lwpfavorite.wallpaper.gallery;

/**
 * Implements a media item that can be selected or unselected.
 */

public final class SelectionItem {
 /** The fully-qualified path where this item is stored. */
 private String path;

 /** The "selected" status. */
 private int state = 0;

 /**
  * Constructor.
  * 
  * @param p The fully-qualified path to this item.
  */
 SelectionItem(String p) {
	    this.path = p;
	    // State 0 means not yet checked against the picture cache. updateSelection only fills in
	    // items still at 0, with 1 for cached and -1 for not cached.
	    this.state = 0;
	 }

 public final String getPath() {
    return path;
 }

 public final int getState() {
    return state;
 }

 public final void setState(int state) {
    this.state = state;
 }
}
