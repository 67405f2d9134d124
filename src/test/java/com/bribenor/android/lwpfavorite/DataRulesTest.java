package com.bribenor.android.lwpfavorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.bribenor.android.lwpfavorite.wallpaper.activity.GalleryActivity;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;

import org.junit.Test;

import java.io.File;

public class DataRulesTest extends AppTestBase {

    /** A path stored twice is one row and one cache entry. */
    @Test
    public void repeatedPathIsNotDoubled() throws Exception {
        String path = addPicture("a.png", 10, 10, Color.RED);
        GalleryActivity.insertPicture(database, path);
        assertEquals(1, queryInt("select count(*) from picture_tbl"));
        assertEquals(1, PictureCache.getInstance().size());
    }

    /** Opening a file picture that is gone drops its cache entry and row, and keeps the others. */
    @Test
    public void openingMissingFileDropsThePicture() throws Exception {
        String gone = addPicture("a.png", 10, 10, Color.RED);
        String kept = addPicture("b.png", 10, 10, Color.BLUE);
        new File(gone).delete();
        assertNull(PictureCache.getInstance().openStream(app, 0));
        assertEquals(1, queryInt("select count(*) from picture_tbl"));
        assertEquals(1, PictureCache.getInstance().size());
        assertFalse(PictureCache.getInstance().containsPath(gone));
        assertEquals(true, PictureCache.getInstance().containsPath(kept));
    }
}
