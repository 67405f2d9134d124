/*
 * Runs the launch in a fixed order: AsyncTasks are made inline before the activity is built, any
 * permission request is answered before the looper runs, and the screen is drawn only after layout
 * and pending work. The wallpaper part then creates LiveService and calls its engine's callbacks
 * by hand.
 */
package com.bribenor.android.lwpfavorite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import com.bribenor.android.lwpfavorite.wallpaper.dynamic.LiveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not a test): launches the manifest's MAIN/LAUNCHER activity as Android would,
 * grants the storage permission when asked, writes the main screen to target/main-screen.png, then
 * starts the wallpaper service and makes an engine visible. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity gives null when no activity matches, and the next line then fails.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, info.activityInfo.name);
        System.out.println("launching " + info.activityInfo.name);

        // AsyncTasks started while the activity sets up run at once on this thread instead of
        // waiting on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup takes the activity through create, start, post-create and resume and makes it
        // visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            System.out.println("granting " + String.join(", ", asked));
            shadowOf(app).grantPermissions(asked);
            // The int array holds zeros, which equal PackageManager.PERMISSION_GRANTED, so every
            // asked permission reads as granted; the request code is fixed at 1.
            activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        }
        // Advances the paused main looper's clock 200 ms, running work posted for that span, such
        // as results of the permission grant.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        View screen = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout done during setup; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen drawn to " + png.getPath());

        LiveService service = Robolectric.setupService(LiveService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // Called directly because no wallpaper host creates and shows the engine here.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        System.out.println("started " + service.getClass().getName() + " and made an engine visible");
    }
}
