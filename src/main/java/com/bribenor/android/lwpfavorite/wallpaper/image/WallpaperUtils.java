package com.bribenor.android.lwpfavorite.wallpaper.image;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.CachedPicture;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Database, picture, wallpaper and store-page helpers shared by the screens and the service.
 */
public final class WallpaperUtils {

    /** The assets folder whose pictures come with the app. */
    private static final String ASSET_FOLDER = "pictures";

    private static final String STORE_URL = "https://play.google.com/store/apps/";

    private static final String DEVELOPER = "bribenor";

    private WallpaperUtils() {
    }

    /** Returns the shared database, opened. */
    public static WallpaperDatabase openDatabase(Context context) {
        WallpaperDatabase database = WallpaperDatabase.getInstance(context);
        database.open();
        return database;
    }

    /**
     * Stores each bundled asset picture as a type 0 favourite and adds it to the cache, only while
     * the table is empty, so a picture the user removed stays removed.
     */
    public static void importAssetPictures(WallpaperDatabase database, Context context) {
        Cursor count = database.rawQuery("select count(_id) from picture_tbl");
        boolean empty = !count.moveToFirst() || count.getInt(0) == 0;
        count.close();
        if (!empty) {
            return;
        }
        String[] names;
        try {
            names = context.getAssets().list(ASSET_FOLDER);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        for (String name : names) {
            String path = ASSET_FOLDER + "/" + name;
            ContentValues values = new ContentValues();
            values.put("type", 0);
            values.put("path", path);
            values.put("dynamic", 1);
            long rowId = database.insert("picture_tbl", values);
            if (rowId > 0) {
                PictureCache.getInstance().addEntry(new CachedPicture(rowId, 0, path, 1));
            }
        }
    }

    /**
     * The file path behind a picked image: a file URI gives its own path, a content URI the media
     * store's DATA column. Throws when there is no path, so the caller stores nothing.
     */
    public static String getPathFromUri(Context context, Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException("no file path for " + uri);
        }
        return path;
    }

    /** Deletes the picture's row and its cache entry. */
    public static void removePicture(WallpaperDatabase database, String path) {
        database.delete("picture_tbl", "path=?", new String[] { path });
        PictureCache.getInstance().removeEntry(new CachedPicture(path));
    }

    /** Sets the stream's picture as the static wallpaper and closes the stream. */
    public static void setWallpaperFromStream(Context context, InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            WallpaperManager.getInstance(context).setStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The picture the live wallpaper showed last (its row id is kept under "6"), to stand as the
     * static wallpaper once the live one is removed; null when there is none.
     */
    public static Bitmap getWallpaperBitmap(Context context) {
        WallpaperDatabase database = openDatabase(context);
        Cursor cursor = database.queryWhere("picture_tbl", new String[] { "type", "path" }, "_id=?",
                String.valueOf(Prefs.getInt(context, "6", -1)));
        Bitmap bitmap = null;
        try {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(1);
                InputStream stream = cursor.getInt(0) == 0 ? context.getAssets().open(path)
                        : new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }
        return bitmap;
    }

    /** Opens this app's page in the store. */
    public static void openAppStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(STORE_URL + "details?id=" + activity.getPackageName())));
    }

    /** Opens the developer's page in the store. */
    public static void openDeveloperPage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(STORE_URL + "developer?id=" + DEVELOPER)));
    }
}
