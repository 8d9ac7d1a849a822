/*
 * Takes over the drawing of themed launcher icons by hooking ThemedIconDelegate.drawContent. It
 * draws the shadow bitmap, then the icon shape and the mono bitmap together in one offscreen
 * layer, shrunk by the launcher's visible area factor, with the mono bitmap limited to the shape's
 * pixels. The hook sets the result only after every step succeeds; any failure leaves the original
 * drawing to run. The SRC_ATOP transfer mode and the visible area factor are each built once and
 * kept in static fields.
 */
package io.github.zenleza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;

import java.lang.reflect.Method;

final class ThemedIconEdges {

    private static Xfermode atop;

    /**
     * Cached visible area factor; a value at or below zero means it has not been read yet.
     */
    private static float visible = -1f;

    private ThemedIconEdges() {
    }

    static void install() {
        try {
            Class<?> delegate =
                    LauncherFeatures.type(
                            "icons.mono.ThemedIconDelegate");
            Xp.hookAllMethods(delegate, "drawContent",
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(
                                Xp.Param param) {
                            try {
                                // Uses index 1 as the drawable that holds the shape, 2 as the
                                // canvas, 3 as the target bounds and 4 as the paint.
                                if (param.args.length < 5) {
                                    return;
                                }
                                Object drawable = param.args[1];
                                Canvas canvas = (Canvas) param.args[2];
                                Rect bounds = (Rect) param.args[3];
                                Paint paint = (Paint) param.args[4];
                                // Empty bounds would also lead to a zero scale below.
                                if (drawable == null || canvas == null
                                        || bounds == null
                                        || paint == null
                                        || bounds.isEmpty()) {
                                    return;
                                }
                                Object renderer = LauncherFeatures
                                        .get(drawable, "shapeRenderer");
                                if (renderer == null) {
                                    return;
                                }
                                Method shape;
                                // getMethod finds only public methods, inherited ones included.
                                // Without render, the hook returns and the original drawing runs.
                                try {
                                    shape = renderer.getClass()
                                            .getMethod("render",
                                                    Canvas.class,
                                                    Paint.class);
                                } catch (Throwable ignored) {
                                    return;
                                }
                                Bitmap shadow = (Bitmap) LauncherFeatures
                                        .get(drawable, "shadowLayer");
                                float pathSize = ((Number) LauncherFeatures
                                        .get(drawable, "pathSize"))
                                        .floatValue();
                                Object owner = param.thisObject;
                                Bitmap mono = (Bitmap)
                                        LauncherFeatures
                                                .get(owner, "monoIcon");
                                Rect live = (Rect) LauncherFeatures
                                        .get(owner, "shapeBounds");
                                Paint monoPaint = (Paint)
                                        LauncherFeatures
                                                .get(owner, "monoPaint");
                                // Draw the shadow layer first, then the shape and the mono icon.
                                if (shadow != null) {
                                    // A null source rect stretches the whole shadow bitmap over
                                    // bounds.
                                    canvas.drawBitmap(shadow, null,
                                            bounds, paint);
                                }
                                int save = canvas.save();
                                try {
                                    // Maps path units to pixels, then shrinks the drawing around
                                    // the path center. With bounds 120 px square, pathSize 100 and
                                    // factor 0.92, the scale is 1.2 and the shape spans path units
                                    // 4 to 96, which land 4.8 to 115.2 px from bounds.left.
                                    canvas.translate(bounds.left,
                                            bounds.top);
                                    canvas.scale(bounds.width() / pathSize,
                                            bounds.height() / pathSize);
                                    float area = visibleArea();
                                    canvas.scale(area, area,
                                            pathSize / 2f, pathSize / 2f);
                                    // The layer reaches one path unit past each side, so
                                    // anti-aliased shape edges stay inside it. It also gives
                                    // SRC_ATOP a transparent backdrop that holds only the shape.
                                    int layer = canvas.saveLayer(
                                            -1f, -1f,
                                            pathSize + 1f, pathSize + 1f,
                                            null);
                                    try {
                                        boolean old =
                                                paint.isAntiAlias();
                                        // Anti-aliasing is forced for a smooth edge, then
                                        // restored, because the paint comes from the caller.
                                        paint.setAntiAlias(true);
                                        try {
                                            shape.invoke(renderer,
                                                    canvas, paint);
                                        } finally {
                                            paint.setAntiAlias(old);
                                        }
                                        // Clip the mono icon to the rendered shape with SRC_ATOP.
                                        if (mono != null && live != null
                                                && monoPaint != null
                                                && !mono.isRecycled()) {
                                            // The mono paint belongs to the delegate, so its
                                            // earlier transfer mode is put back even if drawing
                                            // throws.
                                            Xfermode previous =
                                                    monoPaint
                                                            .getXfermode();
                                            monoPaint.setXfermode(
                                                    atop());
                                            try {
                                                // live is drawn in the same scaled space as the
                                                // shape, so the mono bitmap shrinks by the same
                                                // factor.
                                                canvas.drawBitmap(
                                                        mono, null,
                                                        live,
                                                        monoPaint);
                                            } finally {
                                                monoPaint
                                                        .setXfermode(
                                                                previous);
                                            }
                                        }
                                    } finally {
                                        // Restoring the layer composites the shape and the mono
                                        // bitmap onto the canvas; the outer restore then undoes
                                        // the translate and both scales.
                                        canvas.restoreToCount(layer);
                                    }
                                } finally {
                                    canvas.restoreToCount(save);
                                }
                                // Reached only when all drawing has finished. An exception above
                                // skips this line, so the original method still runs.
                                param.setResult(null);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Created on first use and then shared by every draw.
     */
    private static Xfermode atop() {
        if (atop == null) {
            atop = new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_ATOP);
        }
        return atop;
    }

    private static float visibleArea() {
        if (visible > 0f) {
            return visible;
        }
        // Fallback used when IconNormalizer.ICON_VISIBLE_AREA_FACTOR can't be read. Either value
        // is cached, so a failed read is not retried. A value of zero or less is still returned,
        // but the field is read again on the next call.
        float value = 0.92f;
        try {
            value = LauncherFeatures
                    .type("icons.IconNormalizer")
                    .getField("ICON_VISIBLE_AREA_FACTOR")
                    .getFloat(null);
        } catch (Throwable ignored) {
        }
        visible = value;
        return visible;
    }
}
