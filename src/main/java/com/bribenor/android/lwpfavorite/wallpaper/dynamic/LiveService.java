/*
 * Runs a live wallpaper in one of two modes: square or round sprites cut from stored pictures that
 * drift across a black screen, or one stored picture drawn full screen that changes on a timer or
 * on a horizontal fling. On service creation it records the display size once in preferences and
 * fills the picture table from assets if the table is empty. Each engine reads its settings from
 * preferences in onCreate and keeps them current through a change listener. A Handler posts
 * tickRunnable, which advances the picture or starts a sprite load and then draws;
 * drawDynamicFrame reposts it while the wallpaper is visible. Pictures are walked in _id order,
 * with the last one read kept in preference "6".
 */
package com.bribenor.android.lwpfavorite.wallpaper.dynamic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.bribenor.android.lwpfavorite.wallpaper.database.WallpaperDatabase;
import com.bribenor.android.lwpfavorite.wallpaper.gallery.Sprite;
import com.bribenor.android.lwpfavorite.wallpaper.image.Prefs;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperFlags;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 动态壁纸服务
 */
@SuppressWarnings("static-access")
public class LiveService extends WallpaperService {

    @Override
    public void onCreate() {
        super.onCreate();

        // 获得当前设备的分辨率
        if (Prefs.getInt(this.getApplicationContext(), "8", 0) == 0) {
            WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            // 转化为正常横屏 width>height的情况
            if (width <= height) {
                int temp = width;
                width = height;
                height = temp;
            }

            Prefs.putInt(this, "8", height);
            Prefs.putInt(this, "7", width);
        }
        // 图片表为空时导入图片
        WallpaperDatabase database = WallpaperUtils.openDatabase(this.getApplicationContext());

        // If any row exists, the cursor is closed and the method returns, so assets are imported
        // only into an empty table.
        Cursor cursor = database.rawQuery("select count(_id) from picture_tbl");
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            cursor.close();
            return;
        }
        cursor.close();
        WallpaperUtils.importAssetPictures(database, this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Each call builds a new engine with its own sprite list, timer and preference listener.
        return new WallpaperEngine();
    }

    /**
     * Holds per-wallpaper state: mode flags mirrored from preferences, the sprite list, the
     * current background id and the cached screen size. Touch events reach the GestureDetector
     * only in tiled mode with gestures enabled, and of the listener callbacks only onFling does
     * anything.
     */
    final class WallpaperEngine extends Engine implements
            GestureDetector.OnGestureListener {
        /**
         * tickRunnable is posted on this handler and removed when the wallpaper is hidden, when
         * the surface is destroyed and when the engine is destroyed.
         */
        private final Handler handler = new Handler();
        // 刷新间隔时间(毫秒)
        private int changeIntervalMs;
        private final int frameRate = 30;
        // 记录精灵对象的集合
        List<Sprite> sprites;
        // 当前背景id
        private long currentPictureId = 0;
        // 是否可见
        private boolean visible;
        // 动态壁纸类型:   true:飞精灵图片   false:图片平铺
        private boolean dynamicMode = WallpaperFlags.DEFAULT_FLYING_MODE;
        // 飞精灵移动的速度范围
        public int speedRange;
        // 精灵图片的大小默认为屏幕高/divisor
        private final int divisor = 3;
        // 是否使用手势控制壁纸的切换
        private boolean gestureEnabled = WallpaperFlags.DEFAULT_GESTURES;
        // 动态壁纸是否刷新
        private boolean autoRefresh = true;
        // 图片平铺是否定时切换
        private boolean scrollEnabled = true;
        // 飞精灵图片是否为圆形
        private boolean circleShape = true;
        // 锁定,防止重复读取精灵资源
        public AtomicBoolean loading;
        // 最大出现的飞精灵图片数
        private int maxSprites = 10;
        /**
         * Both stay -1 until onCreate loads preferences "8" and "7"; the service fills "8" with
         * the smaller display dimension and "7" with the larger.
         */
        int screenHeight = -1;
        int screenWidth = -1;

        WallpaperEngine() {
            super();

            // prefListener is a field initializer, so it is already assigned when it is registered
            // here; it is unregistered in onDestroy.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(prefListener);

            gestureDetector = new GestureDetector(LiveService.this, this);

            sprites = new ArrayList<Sprite>();

            // The flag starts false, so the first loadSprite call may start a loader thread.
            loading = new AtomicBoolean();
        }

        // 接口监听
        SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // Each key is checked on its own and only the fields tied to it are refreshed. Keys
            // that affect speed or tick interval go through applySettings so the derived values
            // are recomputed. Keys "E", "H", "G" and "1" only set fields that take effect on the
            // next frame, load or touch.
            public final void onSharedPreferenceChanged(SharedPreferences prefs, String prefName) {
                if ("E".equals(prefName)) {
                    // 设置圆形图片
                    circleShape = Prefs.getBoolean(getApplicationContext(), "E", true);
                }
                if ("I".equals(prefName)) {
                    // 设置飞精灵速度
                    applySettings();
                }
                if ("H".equals(prefName)) {
                    // 飞精灵数量
                    maxSprites = Prefs.getInt(getApplicationContext(), "H", 10);
                }
                if ("F".equals(prefName)) {
                    // 切换动态壁纸类型
                    dynamicMode = Prefs.getBoolean(getApplicationContext(), "F", WallpaperFlags.DEFAULT_FLYING_MODE);
                    applySettings();
                    // Switching to tiled mode draws the current picture at once instead of waiting
                    // for the next tick.
                    if (!dynamicMode) {
                        drawStaticFrame();
                    }
                }
                if ("G".equals(prefName)) {
                    // 手势是否使用
                    gestureEnabled = Prefs.getBoolean(getApplicationContext(), "G", WallpaperFlags.DEFAULT_GESTURES);
                }
                if ("C".equals(prefName)) {
                    // 更新当前动态壁纸背景
                    currentPictureId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong(
                            "C", 0);

                    // In sprite mode the new id is only stored; it is drawn when tiled mode is
                    // next used.
                    if (!dynamicMode) {
                        drawStaticFrame();
                    }
                }
                if ("1".equals(prefName)) {
                    // 切换是否刷新
                    autoRefresh = Prefs.getBoolean(getApplicationContext(), "1", true);
                }
                if ("2".equals(prefName)) {
                    // 平铺是否定时切换
                    scrollEnabled = Prefs.getBoolean(getApplicationContext(), "2", true);
                    applySettings();
                }
                if ("5".equals(prefName)) {
                    // 设置平铺刷屏间隔时间
                    applySettings();
                }
            }
        };

        /**
         * In sprite mode this sets a 25 ms tick and rerolls each sprite's speed to 1..speedRange
         * on each axis, keeping the sign of its direction, e.g. with "I" = 2 a sprite moving (-1,
         * 2) may become (-2, 1). Random.nextInt needs speedRange above 0. In tiled mode the tick
         * is preference "5" in seconds, so the default 10 gives 10000 ms, and sprite speeds are
         * left alone.
         */
        public final void applySettings() {
            if (dynamicMode) {
                speedRange = Prefs.getInt(getApplicationContext(), "I", 2);
                changeIntervalMs = 25;
                Random random = new Random();
                // A loader thread adds sprites under the same lock, so the list is walked under it.
                synchronized (sprites) {
                    for (Iterator<Sprite> iterator = sprites.iterator(); iterator.hasNext();) {
                        int dx = random.nextInt(speedRange) + 1;
                        int dy = random.nextInt(speedRange) + 1;
                        Sprite sprite = iterator.next();
                        if (sprite.dx < 0) {
                            sprite.dx = -(dx);
                        } else {
                            sprite.dx = dx;
                        }
                        if (sprite.dy < 0) {
                            sprite.dy = -(dy);
                        } else {
                            sprite.dy = dy;
                        }
                    }
                }

            } else { // 平铺图片
                changeIntervalMs = 1000 * Prefs.getInt(getApplicationContext(), "5", 10);
            }
        }

        /**
         * Round robin over rows with dynamic > -1: it takes the smallest _id larger than the id in
         * "6", or wraps to the smallest such _id when none is larger, and writes the pick back to
         * "6". E.g. with ids 3, 5 and 9 and "6" = 9, it returns 3 and then 5. It returns -1 and
         * leaves "6" unchanged when the database does not open or no row qualifies.
         */
        public final int nextPictureId() {
            int pictureId = -1;
            Context appContext = getApplicationContext();
            WallpaperDatabase database = WallpaperDatabase.getInstance(appContext);
            if (database.open()) {
                // 获得最新的序列中的一张图片,如果没有则重新读取最小的代表重新轮询,有序的轮询
                StringBuilder query = new StringBuilder();
                query.append("select _id from picture_tbl where _id>");
                // currentId存放最新的ID,读取比当前大的ID　实现轮询
                int pictureCurrent = Prefs.getInt(appContext, "6", -1);
                query.append(pictureCurrent);
                query.append(" and dynamic >-1 order by _id LIMIT 1");
                Cursor cursor = database.rawQuery(query.toString());
                if (cursor.moveToFirst()) {
                    pictureId = cursor.getInt(0);
                } else { // 如果没找到则读取最小的一个ID
                    cursor.close();
                    cursor = database.rawQuery("select _id from picture_tbl where dynamic>-1 order by _id LIMIT 1");
                    if (cursor.moveToFirst()) {
                        pictureId = cursor.getInt(0);
                    } else {
                        pictureId = -1;
                    }
                }
                cursor.close();
                if (pictureId != -1) {
                    // 记录为上一次被读取的ID
                    Prefs.putInt(appContext, "6", pictureId);
                }
            }
            return pictureId;
        }

        /**
         * Starts at most one background load at a time, and only while the list holds fewer than
         * maxSprites; the caller returns at once. The worker takes the next picture, decodes it
         * subsampled, crops it to a square of screenHeight/divisor (e.g. 1080/3 = 360 px), can
         * mask it to a circle, and appends a sprite placed just off the left or right edge. Every
         * exit clears loading so a later tick can try again.
         */
        protected final void loadSprite() {
            if (sprites.size() < maxSprites && !loading.get()) {
                loading.set(true);
                new Thread(new Runnable() {
                    public final void run() {
                        int id = nextPictureId();
                        if (id == -1) {
                            loading.set(false);
                            return;
                        }
                        try {
                            // 得到一张已准备好的图片资源的流
                            InputStream inputStream = openPictureStream(id);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first pass reads only the image bounds so a subsampling factor
                            // can be chosen before the full decode. It consumes the stream, so the
                            // stream is closed and reopened for the real decode.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(inputStream, null, options);
                            int inSampleSize = calculateInSampleSize(options, screenHeight / divisor, screenHeight / divisor);
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = inSampleSize;
                            inputStream.close();

                            inputStream = openPictureStream(id);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                            inputStream.close();

                            // A non-positive screenHeight means the size was never loaded, so the
                            // sprite is dropped.
                            if ((screenHeight <= 0) || bitmap == null) {
                                loading.set(false);
                                return;
                            }
                            Bitmap cropScaledBitmap;
                            // 根据设置选择缩放方式
                            if (Prefs.getBoolean(LiveService.this.getApplicationContext(), "9", true)) {
                                // 按宽缩放并裁剪
                                cropScaledBitmap = scaleAndCrop(bitmap, screenHeight / divisor, screenHeight / divisor);
                            } else {
                                // 居中裁剪
                                cropScaledBitmap = centerCrop(bitmap, screenHeight / divisor, screenHeight / divisor);
                            }
                            // scaleAndCrop hands back the decoded bitmap itself when it already fits.
                            if (cropScaledBitmap != bitmap) {
                                bitmap.recycle();
                            }
                            if (cropScaledBitmap == null) {
                                loading.set(false);
                                return;
                            }
                            Random random = new Random();
                            // With s = screenHeight/divisor, x is random in [-s, screenHeight) and
                            // only picks the side. At or past screenHeight/2 the sprite starts at
                            // screenHeight moving left, otherwise at -s moving right. E.g.
                            // screenHeight 1080 and s 360 give x from -360 to 1079, and 540 or
                            // more means the right edge.
                            int x = -(screenHeight / divisor) + (random.nextInt(screenHeight + screenHeight / divisor));
                            // y is random in [-s, screenWidth) and is kept; a start past
                            // screenWidth/2 makes the sprite move toward smaller y.
                            int y = -(screenHeight / divisor) + (random.nextInt(screenWidth + screenHeight / divisor));
                            int dx = (random.nextInt(speedRange) + 1);
                            int dy = (random.nextInt(speedRange) + 1);
                            // 从屏幕左侧或右侧进入
                            if (x >= screenHeight / 2) {
                                x = screenHeight;
                                dx *= -1;
                            } else {
                                x = -1 * (screenHeight / divisor);
                            }
                            if (y > screenWidth / 2) {
                                dy *= -1;
                            }

                            Sprite sprite;
                            // toCircle draws into a new bitmap, so the square one can be recycled
                            // at once.
                            if (circleShape) {
                                Bitmap circleBitmap = toCircle(cropScaledBitmap);
                                cropScaledBitmap.recycle();
                                sprite = new Sprite(x, y, dx, dy, circleBitmap);
                            } else {
                                sprite = new Sprite(x, y, dx, dy, cropScaledBitmap);
                            }
                            // The add and the flag reset happen under the same monitor that
                            // drawDynamicFrame and applySettings hold while walking the list.
                            synchronized (sprites) {
                                sprites.add(sprite);
                                loading.set(false);
                            }

                        } catch (Exception e) {
                            // Any exception in the worker drops this attempt and frees the flag.
                            loading.set(false);
                        }
                    }
                }).start();
            }
        }

        // 裁剪为圆形
        public static Bitmap toCircle(Bitmap bitmap) {
            // Draws the source into a same-sized ARGB_8888 bitmap clipped to a circle of radius
            // min(w, h)/2 around the centre, so the corners stay transparent, e.g. a 360x360
            // square gives radius 180. The source is not recycled here. Any exception returns
            // null.
            Bitmap output = null;

            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Path path = new Path();
                int x = width / 2;
                int y = height / 2;
                int radius = Math.min(width, height) / 2;
                path.addCircle(x, y, radius, Path.Direction.CCW);
                Canvas canvas = new Canvas(output);
                canvas.clipPath(path);
                canvas.drawBitmap(bitmap, 0, 0, null);
            } catch (Exception e) {
                e.printStackTrace();
                output = null;
            }

            return output;
        }

        // 下一张
        protected final void advanceToNextPicture() {
            // When no picture qualifies (-1), currentPictureId keeps its old value.
            int nextPictureId = nextPictureId();
            if (nextPictureId != -1) {
                currentPictureId = nextPictureId;
            }
        }

        /**
         * Built in the constructor with this engine as the listener.
         */
        GestureDetector gestureDetector;

        @Override
        public final void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);

            circleShape = Prefs.getBoolean(getApplicationContext(), "E", true);
            maxSprites = Prefs.getInt(getApplicationContext(), "H", 10);
            // dynamicMode has to be read before applySettings, because applySettings picks its
            // branch from it. With the sprite list still empty, that call only sets the speed
            // range and tick interval.
            dynamicMode = Prefs.getBoolean(getApplicationContext(), "F", WallpaperFlags.DEFAULT_FLYING_MODE);
            applySettings();
            gestureEnabled = Prefs.getBoolean(getApplicationContext(), "G", WallpaperFlags.DEFAULT_GESTURES);
            autoRefresh = Prefs.getBoolean(getApplicationContext(), "1", true);
            scrollEnabled = Prefs.getBoolean(getApplicationContext(), "2", true);
            // Both default to -1 when unset. While screenHeight is not positive, drawStaticFrame
            // skips the picture and loadSprite drops its sprite.
            screenHeight = Prefs.getInt(getApplicationContext(), "8", -1);
            screenWidth = Prefs.getInt(getApplicationContext(), "7", -1);
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
            // Removing the pending tick stops further frames after destruction.
            handler.removeCallbacks(tickRunnable);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(prefListener);
        }

        @Override
        public final void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The superclass receives half the reported width. Drawing uses the stored screen
            // size, not these values.
            super.onSurfaceChanged(holder, format, width / 2, height);
        }

        @Override
        public final void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing visible makes drawStaticFrame return early and keeps drawDynamicFrame from
            // reposting the tick.
            visible = false;
            handler.removeCallbacks(tickRunnable);
        }

        @Override
        public final void onVisibilityChanged(boolean visible) {
            // When the wallpaper becomes visible with autoRefresh on, it advances the picture or
            // starts a sprite load and then draws, which restarts the tick. Hiding only cancels
            // the tick; sprites stay in the list with their positions.
            this.visible = visible;
            if (visible) {
                if (autoRefresh) {
                    if (!dynamicMode) { // 未使用精灵图片
                        advanceToNextPicture();
                    } else {
                        loadSprite();
                    }
                }
                drawDynamicFrame();
            } else {
                handler.removeCallbacks(tickRunnable);
            }
        }

        @Override
        public final void onTouchEvent(MotionEvent event) {
            // The superclass still receives every event; only tiled mode with gestures enabled
            // feeds the detector.
            if (!dynamicMode && gestureEnabled) {
                gestureDetector.onTouchEvent(event);
            }
            super.onTouchEvent(event);
        }

        /**
         * One tick advances the picture or starts a load, then draws. The draw posts the next
         * tick, so in sprite mode a load can start about every 25 ms until maxSprites is reached.
         */
        private final Runnable tickRunnable = new Runnable() {
            public final void run() {
                if (!dynamicMode) { // 画图片平铺
                    advanceToNextPicture();
                } else { // 画精灵
                    loadSprite();
                }
                drawDynamicFrame();
            }
        };

        /**
         * In sprite mode it clears to black, draws each sprite, moves it by (dx, dy) and drops it
         * once it passes an edge. In tiled mode it hands off to drawStaticFrame. Both paths end by
         * rescheduling the tick, so the loop keeps running even while the surface is invalid.
         */
        final void drawDynamicFrame() {
            Canvas c = null;
            if (dynamicMode) {
                SurfaceHolder holder = getSurfaceHolder();
                // 表面无效时跳过绘制,但仍继续定时刷新
                boolean surfaceValid = false;
                if (holder != null) {
                    try {
                        surfaceValid = holder.getSurface().isValid();
                    } catch (Exception e) {
                        surfaceValid = false;
                    }
                }
                if (surfaceValid) {
                    try {
                        c = holder.lockCanvas();
                        if (c != null) {
                            c.save();
                            c.drawColor(Color.BLACK);
                            // The list is pruned through iterator.remove while being walked, under
                            // the monitor shared with the loader thread and applySettings.
                            synchronized (sprites) {
                                for (Iterator<Sprite> iterator = sprites.iterator(); iterator.hasNext();) {
                                    Sprite sprite = iterator.next();
                                    if (sprite == null) {
                                        iterator.remove();
                                        continue;
                                    }
                                    try {
                                        if (sprite.bitmap.isRecycled()) {
                                            iterator.remove();
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        iterator.remove();
                                        continue;
                                    }
                                    c.drawBitmap(sprite.bitmap, sprite.x, sprite.y, null);
                                    sprite.x += sprite.dx;
                                    sprite.y += sprite.dy;
                                    // A sprite is dropped when x reaches screenHeight or y reaches
                                    // screenWidth, or either falls to -screenHeight/divisor or
                                    // below. E.g. with screenHeight 1080, a sprite starting at x
                                    // -360 moving right is moved to -359 before this check and
                                    // survives.
                                    if ((sprite.y >= screenWidth) || (sprite.x >= screenHeight) || (sprite.y <= 0 - screenHeight / divisor)
                                            || (sprite.x <= 0 - screenHeight / divisor)) {
                                        iterator.remove();
                                        // The bitmap is recycled and nulled after removal, so it
                                        // cannot be drawn again.
                                        sprite.bitmap.recycle();
                                        sprite.bitmap = null;
                                    }
                                }
                            }
                        }
                    } finally {
                        // The canvas is unlocked only if lockCanvas returned one.
                        if (c != null) {
                            holder.unlockCanvasAndPost(c);
                        }
                    }
                }
            } else {
                drawStaticFrame();
            }

            // 清除循环任务，重设循环时间间隔
            handler.removeCallbacks(tickRunnable);
            // Removing before posting keeps at most one tick pending. Sprite mode keeps ticking
            // whenever visible, and tiled mode only when scrollEnabled is also on.
            if ((dynamicMode || scrollEnabled) && visible) {
                handler.postDelayed(tickRunnable, changeIntervalMs);
            }
        }

        @SuppressWarnings("deprecation")
        final void drawStaticFrame() {
            // Draws currentPictureId on black. It returns early if hidden, if there is no holder
            // or if the surface is invalid, and it skips the picture while screenHeight is not
            // positive. The decode uses the same bounds-then-sample passes as loadSprite, then
            // scaleAndCrop or centerCrop per preference "9", and the result is centred.
            if (!visible) {
                return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            if (holder == null) {
                return;
            }
            try {
                if (!holder.getSurface().isValid()) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c == null) {
                    return;
                }
                // Locally, height is the stored smaller dimension and width the larger.
                int height = screenHeight;
                int width = screenWidth;

                c.save();
                c.drawColor(Color.BLACK);

                if (height > 0) {
                    try {
                        InputStream inputStream = openPictureStream(currentPictureId);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(inputStream, null, options);
                        int inSampleSize = calculateInSampleSize(options, height, width);
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = inSampleSize;
                        inputStream.close();

                        inputStream = openPictureStream(currentPictureId);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                        if (bitmap == null) {
                            return;
                        }
                        Bitmap cropScaledBitmap;
                        if (Prefs.getBoolean(getApplicationContext(), "9", true)) {
                            cropScaledBitmap = scaleAndCrop(bitmap, height, width);
                        } else {
                            cropScaledBitmap = centerCrop(bitmap, width, height);
                        }
                        if (cropScaledBitmap == null) {
                            return;
                        }

                        // These locals shadow the fields and hold the cropped bitmap's size. The
                        // offsets centre it, e.g. a 1080x1500 crop with height 1080 and width 2340
                        // is drawn at x 0, y 420.
                        int screenWidth = cropScaledBitmap.getWidth();
                        int screenHeight = cropScaledBitmap.getHeight();
                        if (cropScaledBitmap != null && !cropScaledBitmap.isRecycled()) {
                            c.drawBitmap(cropScaledBitmap, (height - screenWidth) / 2, (width - screenHeight) / 2, null);
                        }
                        bitmap.recycle();
                        cropScaledBitmap.recycle();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

        }

        /**
         * Never enlarges. Wider images are scaled to maxWidth keeping their aspect, then only the
         * top maxHeight rows are kept, e.g. 2000x3000 with 360, 360 becomes 360x540 and then
         * 360x360. The input is recycled whenever a new bitmap replaces it, and a bitmap needing
         * neither step is returned as the same object. Returns null if any step throws.
         */
        private static Bitmap scaleAndCrop(Bitmap bitmap, int maxWidth, int maxHeight) {
            Bitmap cropBitmap = null;
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // scale
                if (width > maxWidth) {
                    int scaleWidth = maxWidth;
                    int scaleHeight = height * scaleWidth / width;
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
                int newWidth = bitmap.getWidth();
                // crop
                if (bitmap.getHeight() > maxHeight) {
                    cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth, maxHeight);
                    bitmap.recycle();
                    return cropBitmap;
                }
                return bitmap;
            } catch (Exception e) {
                cropBitmap = null;
            }
            return cropBitmap;
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only if it travels more than 30 px horizontally. A leftward fling
            // advances. A rightward one mirrors nextPictureId in reverse: the largest eligible _id
            // below "6", wrapping to the largest eligible _id, stored back to "6". Either way the
            // frame is redrawn and the fling is consumed; shorter flings return false.
            boolean consumed = false;
            if (Math.abs(e1.getX() - e2.getX()) > 30) {
                if (e1.getX() > e2.getX()) {
                    advanceToNextPicture();
                } else {
                    // 向右滑动设置前一个
                    int pictureId = -1;
                    Context appContext = getApplicationContext();
                    WallpaperDatabase database = WallpaperDatabase.getInstance(appContext);
                    if (database.open()) {
                        StringBuilder query = new StringBuilder();
                        query.append("select _id from picture_tbl where _id<");
                        int pictureCurrent = Prefs.getInt(appContext, "6", -1);
                        query.append(pictureCurrent);
                        query.append(" and dynamic >-1 order by _id desc LIMIT 1");

                        Cursor cursor = database.rawQuery(query.toString());
                        if (cursor.moveToFirst()) {
                            pictureId = cursor.getInt(0);
                        } else {
                            cursor.close();
                            cursor = database.rawQuery("select _id from picture_tbl where dynamic>-1 order by _id desc LIMIT 1");
                            if (cursor.moveToFirst()) {
                                pictureId = cursor.getInt(0);
                            } else {
                                pictureId = -1;
                            }
                        }
                        cursor.close();
                        if (pictureId != -1) {
                            Prefs.putInt(appContext, "6", pictureId);
                        }
                    }
                    if (pictureId != -1) {
                        currentPictureId = pictureId;
                    }
                }
                // Redrawn even when the id did not change.
                drawStaticFrame();
                consumed = true;
            }
            return consumed;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public final void onShowPress(MotionEvent e) {
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        // 用于读取显示的图片数据流  他没有压缩哦
        public final InputStream openPictureStream(long pictureId) {
            // Looks up the row's type and path. Type 0 opens the path as an asset and any other
            // type opens it as a file. A FileNotFoundException from either source deletes the row,
            // so later nextPictureId calls skip it, and returns null. Other IO errors, or a
            // database that does not open, also return null. The caller owns the returned stream
            // and must close it.
            InputStream inputStream = null;
            WallpaperDatabase database = WallpaperDatabase.getInstance(getApplicationContext());
            if (database.open()) {
                // The id is a long, so it is joined into the where clause as a number.
                Cursor cursor = database.queryWhere("picture_tbl", new String[] { "type", "path" }, "_id=" + pictureId);
                int type = 0;
                String path = "";
                if (cursor.moveToFirst()) {
                    type = cursor.getInt(cursor.getColumnIndex("type"));
                    path = cursor.getString(cursor.getColumnIndex("path"));
                }
                try {
                    if (type == 0) {
                        inputStream = getAssets().open(path);
                    } else {
                        File file = new File(path);
                        inputStream = new BufferedInputStream(new FileInputStream(file));
                    }
                } catch (FileNotFoundException e) {
                    database.delete("picture_tbl", "_id=" + pictureId, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return inputStream;
        }

        /**
         * Scales the source to cover newWidth x newHeight and crops it around the centre, e.g.
         * 1000x500 to 360x360: xScale 0.36 and yScale 0.72 give 0.72, so 720x360 is drawn at left
         * -180, top 0. The source is recycled on success. On an exception it returns null and
         * leaves the source as is. Note the parameter order (newHeight, newWidth).
         */
        public static Bitmap centerCrop(Bitmap source, int newHeight, int newWidth) {
            int sourceWidth, sourceHeight;
            Bitmap bitmap = null;

            try {
                sourceWidth = source.getWidth();
                sourceHeight = source.getHeight();
                // Compute the scaling factors to fit the new height and width, respectively.
                // To cover the final image, the final scaling will be the bigger
                // of these two.
                float xScale = (float) newWidth / sourceWidth;
                float yScale = (float) newHeight / sourceHeight;
                float scale = Math.max(xScale, yScale);

                // Now get the size of the source bitmap when scaled
                float scaledWidth = scale * sourceWidth;
                float scaledHeight = scale * sourceHeight;

                // Let's find out the upper left coordinates if the scaled bitmap
                // should be centered in the new size give by the parameters
                float left = (newWidth - scaledWidth) / 2;
                float top = (newHeight - scaledHeight) / 2;

                // The target rectangle for the new, scaled version of the source bitmap will now
                // be
                RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

                // Finally, we create a new bitmap of the specified size and draw our new,
                // scaled bitmap onto it.
                @SuppressWarnings("deprecation")
                Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
                Canvas canvas = new Canvas(dest);
                canvas.drawBitmap(source, null, targetRect, null);

                source.recycle();
                return dest;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Returns 1 when the image fits both targets. Otherwise it returns the smaller of the
         * rounded height and width ratios, e.g. 4000x3000 against 360x360 gives round(8.33) = 8
         * and round(11.1) = 11, so 8. The smaller ratio can round to 0 when one side is well under
         * its target, e.g. height 400 against 1080.
         */
        public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int outHeight = options.outHeight;
            final int outWidth = options.outWidth;
            int inSampleSize = 1;

            if (outHeight > reqHeight || outWidth > reqWidth) {
                final int heightRatio = Math.round((float) outHeight / reqHeight);
                final int widthRatio = Math.round((float) outWidth / reqWidth);
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
            return inSampleSize;
        }

    }

}
