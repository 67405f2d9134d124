/*
 * Robolectric test of the slide show timing. It stores three pictures whose widths (10, 20, 30)
 * identify them and starts SlideShowActivity with extra "id" 1. It then advances the main looper's
 * virtual clock in 5-second steps and reads the width of the bitmap shown in slide_image. Pausing
 * the activity must stop any further changes.
 */
package com.bribenor.android.lwpfavorite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bribenor.android.lwpfavorite.wallpaper.activity.SlideShowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class SlideShowActivityTest extends AppTestBase {

    /** Starts at extra "id", moves on every 5 s, wraps to the first, stops once paused. */
    @Test
    public void showsInTurnUntilPaused() throws Exception {
        for (int i = 1; i <= 3; i++) {
            addPicture("p" + i + ".png", 10 * i, 10, 0xff000000 + i);
        }
        // With "id" 1, the first picture expected is the one of width 20, so the order checked is
        // 20, 30, then a wrap back to 10.
        Intent intent = new Intent(app, SlideShowActivity.class).putExtra("id", 1);
        ActivityController<SlideShowActivity> c =
                Robolectric.buildActivity(SlideShowActivity.class, intent).setup();
        ImageView view = c.get().findViewById(R.id.slide_image);
        for (int width : new int[] {20, 30, 10}) {
            assertEquals(width, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            // idleFor advances the paused main looper's clock and runs whatever the activity
            // scheduled within those 5 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        c.pause();
        Object last = view.getDrawable();
        // Fifteen seconds is three slide periods; after pause the very same drawable object must
        // still be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(last, view.getDrawable());
    }
}
