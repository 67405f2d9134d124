/*
 * Runs a timed cycle over PictureCache: onResume calls showNext, which decodes the picture at
 * position, shows it, recycles the bitmap it replaces, advances position and posts ticker to call
 * itself again after INTERVAL_MS. onPause removes the pending ticker, so the cycle stops while the
 * screen is hidden and resumes at the following index.
 */
package com.bribenor.android.lwpfavorite.wallpaper.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.PictureCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the cached pictures one after another from the index in extra "id", wrapping at the end,
 * until the screen is left.
 */
public class SlideShowActivity extends Activity {

    /** The same pace as the main screen's right image. */
    private static final long INTERVAL_MS = 5000L;

    /** The cache index of the picture shown next. */
    int position;

    ImageView imageView;

    /**
     * The bitmap now on screen, kept only so it can be recycled once the next one replaces it.
     */
    Bitmap bitmap;

    final Handler handler = new Handler();

    /**
     * Posted and removed by this same instance, so removeCallbacks in onPause finds the pending
     * run.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_show);
        imageView = (ImageView) findViewById(R.id.slide_image);
        // Without the extra the show starts at index 0.
        position = getIntent().getIntExtra("id", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume calls showNext directly, so a post left pending here would run a second cycle
        // beside the new one.
        handler.removeCallbacks(ticker);
    }

    private void showNext() {
        int size = PictureCache.getInstance().size();
        // With an empty cache nothing is posted, so the cycle stops until the next onResume.
        if (size == 0) {
            return;
        }
        // Wraps the index and follows a cache that shrank, e.g. size 3 and position 3 gives 0.
        position = position % size;
        Bitmap next = null;
        InputStream stream = PictureCache.getInstance().openStream(this, position);
        if (stream != null) {
            next = BitmapFactory.decodeStream(stream);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // next is null when the stream is missing or cannot be decoded, which clears the view.
        imageView.setImageBitmap(next);
        if (bitmap != null) {
            // Recycled only after the view holds the new bitmap, so the old one is no longer
            // drawn.
            bitmap.recycle();
        }
        bitmap = next;
        position = position + 1;
        handler.postDelayed(ticker, INTERVAL_MS);
    }
}
