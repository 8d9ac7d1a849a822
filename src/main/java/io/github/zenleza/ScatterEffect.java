/*
 * Plays a scatter animation over a home-screen folder as it is removed: a hook on
 * Launcher.removeItem fires only for the info object last passed to arm, within 30 seconds and
 * with no folder drag in progress. play snapshots the folder's on-screen pixels through PixelCopy,
 * optionally clears everything outside a circle around the icon, and hands the bitmap to a Piece
 * drawable on the decor overlay. A 720 ms animator drives Piece.progress, so the snapshot shrinks
 * and fades while sampled colour squares fly outward. The bitmap is owned by that path: it is
 * recycled on copy failure or when the animation ends.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;

final class ScatterEffect {

    static final String KEY = "zenleza_folder_scatter";

    /**
     * Shared by every Piece draw: the decelerating curve eases each square's flight, the
     * accelerating one drives the snapshot's shrink and fade.
     */
    private static final PathInterpolator EMPHASIZED_DECELERATE = new PathInterpolator(0.05f, 0.7f, 0.1f, 1.0f);
    private static final PathInterpolator EMPHASIZED_ACCELERATE = new PathInterpolator(0.3f, 0.0f, 0.8f, 0.15f);

    /**
     * Written by arm and read by the removeItem hook, which can run on other threads, hence
     * volatile; the match is by reference identity, not equals.
     */
    private static volatile Object armedFolder;
    private static volatile long armedAt;

    private ScatterEffect() {}

    static void play(View folderView) {
        try {
            // Each check short-circuits the next, so a null view never reaches isAttachedToWindow
            // and the first failing reason is the one logged.
            String reason = folderView == null ? "no folder view"
                    : !folderView.isAttachedToWindow() ? "folder view not on screen"
                    : folderView.getWidth() <= 0 || folderView.getHeight() <= 0 ? "folder view not laid out"
                    : null;
            if (reason != null) {
                Module.log("Folder remove animation skipped: " + reason);
                return;
            }
            Activity activity = LauncherFeatures.activity.get();
            if (activity == null) {
                return;
            }
            float scale = Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
            // A zero animator duration scale means system animations are switched off, so the
            // effect is skipped rather than played instantly.
            if (scale == 0.0f) {
                return;
            }
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            int[] onScreen = new int[2];
            int[] decorOnScreen = new int[2];
            int[] inWindow = new int[2];
            folderView.getLocationOnScreen(onScreen);
            decor.getLocationOnScreen(decorOnScreen);
            folderView.getLocationInWindow(inWindow);
            // Offset between folder and decor on screen, used to place the snapshot in decor
            // coordinates, where the overlay draws.
            float offsetX = onScreen[0] - decorOnScreen[0];
            float offsetY = onScreen[1] - decorOnScreen[1];
            float density = folderView.getContext().getResources().getDisplayMetrics().density;
            Rect folderRect = new Rect(inWindow[0], inWindow[1], inWindow[0] + folderView.getWidth(), inWindow[1] + folderView.getHeight());
            // Clamps the window-space rectangle to the decor. Example: a 120 px wide view at
            // window x -20 becomes left 0, width 100, and left below becomes 0 - (-20) + offsetX,
            // so the bitmap lands exactly on the visible part.
            if (!folderRect.intersect(0, 0, decor.getWidth(), decor.getHeight())) {
                return;
            }
            // Guards the bitmap allocation, which rejects zero dimensions.
            if (folderRect.width() <= 0 || folderRect.height() <= 0) {
                Module.log("Folder remove animation skipped: folder outside the window");
                return;
            }
            // ARGB_8888 keeps the alpha channel that clip writes and that Piece later tests when
            // sampling.
            final Bitmap picture = Bitmap.createBitmap(folderRect.width(), folderRect.height(), Bitmap.Config.ARGB_8888);
            float left = folderRect.left - inWindow[0] + offsetX;
            float top = offsetY + (folderRect.top - inWindow[1]);
            // Circle (center x, center y, radius) around the folder icon, in bitmap coordinates.
            float[] pocket = null;
            try {
                if (folderView instanceof FrameLayout) {
                    int[] cell = DrawerFolderAlignment.reference((FrameLayout) folderView);
                    if (cell != null && cell[1] > 0) {
                        // Centre x is the view's horizontal centre, centre y is cell[0] + cell[1]
                        // / 2 in view space; both are shifted by the clipped-off amount into
                        // bitmap space, and the radius is half of cell[1] plus one dp.
                        pocket = new float[]{folderView.getWidth() / 2f - (folderRect.left - inWindow[0]), (cell[0] + cell[1] / 2f) - (folderRect.top - inWindow[1]), cell[1] / 2f + density};
                    }
                }
            } catch (Throwable ignored) {
            }
            // An effectively final copy so the anonymous listener can capture it.
            final float[] keep = pocket;
            // PixelCopy is reached through reflection and a proxy listener.
            Class<?> pixelCopyClass = Class.forName("android.view.PixelCopy");
            Class<?> listenerClass = Class.forName("android.view.PixelCopy$OnPixelCopyFinishedListener");
            // Only onPixelCopyFinished is acted on; any other interface method falls through to
            // return null.
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if ("onPixelCopyFinished".equals(method.getName())) {
                        try {
                            // A result code of 0 is PixelCopy.SUCCESS; the decor is rechecked
                            // because the copy completes asynchronously and the window may have
                            // closed meanwhile.
                            if (args != null && ((Number) args[0]).intValue() == 0 && decor.isAttachedToWindow()) {
                                if (keep != null) {
                                    clip(picture, keep);
                                }
                                start(decor, picture, left, top, density);
                            } else {
                                // No Piece takes ownership on this branch, so the bitmap is freed
                                // here.
                                picture.recycle();
                                Module.log("Folder remove animation skipped: screen copy failed or window closed");
                            }
                        } catch (Throwable t) {
                            LauncherFeatures.logOnce("Folder remove animation unavailable", t);
                        }
                    }
                    return null;
                }
            });
            // The main-looper handler makes the callback, and so clip and start, run on the UI
            // thread, where the overlay and animator must be touched.
            pixelCopyClass.getMethod("request", Window.class, Rect.class, Bitmap.class, listenerClass, Handler.class)
                    .invoke(null, activity.getWindow(), folderRect, picture, listener, new Handler(Looper.getMainLooper()));
        } catch (Throwable t) {
            LauncherFeatures.logOnce("Folder remove animation unavailable", t);
        }
    }

    /** Clears every pixel outside the given circle. */
    private static void clip(Bitmap bitmap, float[] pocket) {
        Canvas canvas = new Canvas(bitmap);
        Path outside = new Path();
        // The inverse fill makes the path cover everything outside the circle; drawing it with
        // CLEAR makes those pixels transparent, so Piece's alpha threshold later samples none of
        // them.
        outside.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        outside.addCircle(pocket[0], pocket[1], pocket[2], Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(outside, paint);
    }

    private static void start(final ViewGroup decor, Bitmap picture, float left, float top, float density) {
        final Piece effect = new Piece(picture, left, top, density);
        // Bounds span the whole decor because Piece draws at absolute left and top and its squares
        // fly beyond the snapshot.
        effect.setBounds(0, 0, decor.getWidth(), decor.getHeight());
        decor.getOverlay().add(effect);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Piece.DURATION);
        // Linear on purpose: Piece.draw applies its own easing per phase from the raw progress.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                effect.progress = (float) animation.getAnimatedValue();
                decor.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The drawable is removed before release recycles its bitmap, so no later frame
                // draws a recycled bitmap.
                decor.getOverlay().remove(effect);
                decor.invalidate();
                effect.release();
            }
        });
        animator.start();
        Module.log("Folder remove animation: " + effect.count + " pieces at " + Math.round(left) + "," + Math.round(top));
    }

    /**
     * One-shot marker: the hook consumes it on the first matching removeItem and ignores it after
     * 30 seconds.
     */
    static void arm(Object folderInfo) {
        armedFolder = folderInfo;
        armedAt = SystemClock.uptimeMillis();
    }

    static void install() {
        try {
            Class<?> launcherClass = LauncherFeatures.type("Launcher");
            // An empty result means no removeItem method was hooked, so the effect never fires.
            if (Xp.hookAllMethods(launcherClass, "removeItem", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        // Expects the removed view as the first argument and its info object as
                        // the second.
                        if (param.args.length < 2 || !(param.args[0] instanceof View)) {
                            return;
                        }
                        Object info = param.args[1];
                        if (info == null || info != armedFolder || SystemClock.uptimeMillis() - armedAt > 30000L) {
                            return;
                        }
                        // Cleared before the drag check, so a removal during a drag still consumes
                        // the armed marker.
                        armedFolder = null;
                        Activity activity = LauncherFeatures.activity.get();
                        if (activity != null && FolderDrag.dragging(activity)) {
                            return;
                        }
                        ScatterEffect.play((View) param.args[0]);
                    } catch (Throwable t) {
                        LauncherFeatures.logOnce("Home folder remove animation unavailable", t);
                    }
                }
            }).isEmpty()) {
                Module.log("Launcher.removeItem not found: home folders remove without the animation");
            }
        } catch (Throwable t) {
            LauncherFeatures.logOnce("Home folder remove animation unavailable", t);
        }
    }

    /**
     * Overlay drawable holding the snapshot and up to 110 particles; progress runs from 0 to 1 and
     * is set by the animator before each invalidate.
     */
    private static final class Piece extends Drawable {

        static final long DURATION = 720L;

        final Bitmap picture;
        final float left;
        final float top;
        final float density;
        final int count;
        final float[] x;
        final float[] y;
        final float[] dx;
        final float[] dy;
        final float[] size;
        final float[] spin;
        final float[] delay;
        final int[] color;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        float progress;

        Piece(Bitmap picture, float left, float top, float density) {
            this.picture = picture;
            this.left = left;
            this.top = top;
            this.density = density;
            int width = picture.getWidth();
            int height = picture.getHeight();
            // Sampling grid cell of about 5 dp, at least 2 px; at density 2.75 it is round(13.75)
            // = 14 px.
            int step = Math.max(2, Math.round(5 * density));
            // The seed depends only on the bitmap size, so same-sized folders scatter identically.
            long seed = 0x5ca77e2L ^ (width * 31L + height);
            Random random = new Random(seed);
            float[] xs = new float[110];
            float[] ys = new float[110];
            int[] colors = new int[110];
            int found = 0;
            // Ceiling division so a partial last cell still counts: width 130 with step 14 gives
            // 10 columns.
            int columns = (width + step - 1) / step;
            int rows = (height + step - 1) / step;
            // Visit the grid cells in shuffled order and sample one pixel per cell.
            int[] cells = new int[columns * rows];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = i;
            }
            // Fisher–Yates shuffle, so the 110-sample cap is spread across the whole picture
            // instead of filling from the top rows.
            for (int i = cells.length - 1; i > 0; i--) {
                int swap = random.nextInt(i + 1);
                int held = cells[i];
                cells[i] = cells[swap];
                cells[swap] = held;
            }
            // Cells whose sampled pixel has alpha below 90 are skipped, so count can end below
            // 110, even 0, and cleared areas contribute nothing.
            for (int i = 0; i < cells.length && found < 110; i++) {
                // The clamp keeps the random offset inside the bitmap in the last partial row or
                // column.
                int x = Math.min(width - 1, (cells[i] % columns) * step + random.nextInt(step));
                int y = Math.min(height - 1, (cells[i] / columns) * step + random.nextInt(step));
                int color = picture.getPixel(x, y);
                if (color >>> 24 >= 90) {
                    xs[found] = x;
                    ys[found] = y;
                    // Stored fully opaque; transparency comes later from the paint alpha during
                    // fading.
                    colors[found] = color | 0xFF000000;
                    found++;
                }
            }
            count = found;
            x = new float[count];
            y = new float[count];
            dx = new float[count];
            dy = new float[count];
            size = new float[count];
            spin = new float[count];
            delay = new float[count];
            color = new int[count];
            float centerX = width / 2f;
            // Same 42%-height pivot that draw scales the snapshot around, so squares fly away from
            // the shrink centre.
            float centerY = height * 0.42f;
            for (int i = 0; i < count; i++) {
                x[i] = xs[i];
                y[i] = ys[i];
                color[i] = colors[i];
                float fromX = xs[i] - centerX;
                float fromY = ys[i] - centerY;
                float distance = (float) Math.max(1, Math.hypot(fromX, fromY));
                // Direction points outward from the centre with up to ±0.45 rad of jitter.
                float angle = (float) Math.atan2(fromY, fromX) + (random.nextFloat() - 0.5f) * 0.9f;
                // Speed spans 46 to 166 dp of travel; dy also gets up to 14 dp of extra upward
                // lift.
                float speed = (46f + random.nextFloat() * 120f) * density;
                dx[i] = (float) Math.cos(angle) * speed;
                dy[i] = (float) Math.sin(angle) * speed - 14f * density * random.nextFloat();
                size[i] = (2.2f + random.nextFloat() * 3.6f) * density;
                spin[i] = (random.nextFloat() - 0.5f) * 360f;
                // Up to 0.16 of the timeline, scaled by distance over half the width, so outer
                // squares start later; corner pieces can exceed 0.16.
                delay[i] = random.nextFloat() * 0.16f * (distance / Math.max(1f, width / 2f));
            }
        }

        void release() {
            try {
                picture.recycle();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void draw(Canvas canvas) {
            float t = progress;
            float width = picture.getWidth();
            float height = picture.getHeight();
            // For the first 12% the snapshot grows to 1.06 scale (t = 0.06 gives 1.03); it then
            // shrinks along the accelerating curve to scale 0 at t = 0.62.
            float shrink = t < 0.12f
                    ? (t / 0.12f) * 0.06f
                    : 0.06f - EMPHASIZED_ACCELERATE.getInterpolation(Math.min(1f, (t - 0.12f) / 0.50f)) * 1.06f;
            float scale = 1f + shrink;
            // Fades from full at t = 0.08 to nothing at t = 0.5.
            float alpha = 1f - EMPHASIZED_ACCELERATE.getInterpolation(Math.min(1f, Math.max(0f, (t - 0.08f) / 0.42f)));
            // Skips the bitmap draw once it can no longer be seen.
            if (alpha > 0.01f && scale > 0.02f) {
                canvas.save();
                canvas.translate(left + width / 2f, top + height * 0.42f);
                canvas.scale(scale, scale);
                canvas.translate(-width / 2f, -height * 0.42f);
                paint.setAlpha(Math.round(255 * alpha));
                canvas.drawBitmap(picture, 0f, 0f, paint);
                canvas.restore();
            }
            for (int i = 0; i < count; i++) {
                // Each square starts at t = 0.06 + delay and reaches p = 1 at t = 0.92 whatever
                // its delay; with delay 0.1 it runs from t = 0.16 to 0.92.
                float p = Math.min(1f, Math.max(0f, (t - 0.06f - delay[i]) / (0.86f - delay[i])));
                if (p <= 0f) {
                    continue;
                }
                float eased = EMPHASIZED_DECELERATE.getInterpolation(p);
                // Fully opaque until p = 0.35, then linear down to zero at p = 1.
                float fade = 1f - Math.max(0f, (p - 0.35f) / 0.65f);
                if (fade <= 0.01f) {
                    continue;
                }
                float cx = left + x[i] + dx[i] * eased;
                // The p² term adds a falling drift of up to 10 dp on top of the eased flight.
                float cy = top + y[i] + dy[i] * eased + 10f * density * p * p;
                float half = size[i] * (1f - p * 0.55f);
                // setColor overwrites the paint's alpha, so the fade must be applied after it; the
                // same paint also carries the snapshot alpha above.
                paint.setColor(color[i]);
                paint.setAlpha(Math.round(255 * fade));
                canvas.save();
                canvas.rotate(p * spin[i], cx, cy);
                rect.set(cx - half, cy - half, cx + half, cy + half);
                canvas.drawRoundRect(rect, half * 0.45f, half * 0.45f, paint);
                canvas.restore();
            }
        }

        /**
         * External alpha and colour filters are ignored; all transparency comes from progress.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
