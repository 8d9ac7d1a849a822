package io.github.zenleza;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * A drawable that strokes a blurred rim around a rounded rectangle; the rim style is fixed at
 * construction by the dark flag, except that Super Dark switches drawing to exactRim on each draw.
 */
final class GlassRim extends Drawable {
    static final int NONE = 0;
    static final int LIGHT = 1;
    static final int DARK = 2;

    /**
     * The Super Dark toggle is re-read at most this often, in milliseconds.
     */
    private static final long REFRESH = 500;

    // Cached Super Dark toggle and the uptime it was last read at.
    private static long sdAt;
    /**
     * Shared by every rim and read without locking; sdAt of 0 forces the first read.
     */
    private static boolean sdOn;

    /**
     * Used instead of the paints below while Super Dark is in effect.
     */
    final SuperDarkPalette.Rim exactRim = new SuperDarkPalette.Rim();
    /**
     * Reused on each Super Dark draw so no Rect is allocated per frame.
     */
    final Rect exactBounds = new Rect();

    final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Set by {@link #of}; needed to check whether Super Dark is in effect.
     */
    Context context;
    /**
     * Upper bound on the corner radius; draw(Canvas) clamps it to half the shorter side.
     */
    final float radius;
    final float width;
    final boolean dark;

    /**
     * Height the gradient shaders were last built for, so they are only
     * rebuilt when the height changes.
     */
    private int shaderH = -1;
    /**
     * Kept here because the paints' own alpha is overwritten on every draw.
     */
    private int alpha = 255;

    GlassRim(float radius, float width) {
        this(radius, width, false);
    }

    GlassRim(float radius, float width, boolean dark) {
        this.radius = radius;
        this.width = width;
        this.dark = dark;
        edge.setDither(true);
        shine.setDither(true);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(width);
        // The blur scales with the stroke, so a 3 px width gives a 2.7 px blur radius.
        edge.setMaskFilter(new BlurMaskFilter(width * 0.9f, BlurMaskFilter.Blur.NORMAL));
        shine.setStyle(Paint.Style.STROKE);
        // The shine is wider and softer than the edge: a 3 px width strokes 4.8 px blurred by 4.2
        // px.
        shine.setStrokeWidth(width * 1.6f);
        shine.setMaskFilter(new BlurMaskFilter(width * 1.4f, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Which rim style applies: DARK when dark with Super Dark on, otherwise
     * DARK or LIGHT only for surface style FROSTED, else NONE.
     */
    static int mode(Context c) {
        if (c == null) return NONE;
        try {
            boolean dark = FrostedSurface.dark(c);
            long now = SystemClock.uptimeMillis();
            // Elapsed uptime is compared rather than a deadline, so the toggle is re-read once
            // more than 500 ms have passed.
            if (sdAt == 0 || now - sdAt > REFRESH) {
                sdOn = Feature.on(c, "zenleza_super_dark");
                sdAt = now;
            }
            // Super Dark forces the dark rim whatever the surface style; outside it only FROSTED
            // gets a rim.
            if (dark && sdOn) return DARK;
            if (SurfaceStyle.get(c) != SurfaceStyle.FROSTED) return NONE;
            return dark ? DARK : LIGHT;
        } catch (Throwable ignored) {
            return NONE;
        }
    }

    static boolean wanted(Context c) {
        return mode(c) != NONE;
    }

    /**
     * False only when Super Dark is not in effect and the surface style is OFF;
     * true on a missing context or any failure.
     */
    static boolean superDarkRims(Context c) {
        try {
            // A null context counts as wanting the rims, the same as a failure.
            if (c == null || SuperDark.inEffect(c)) return true;
            return SurfaceStyle.get(c) != SurfaceStyle.OFF;
        } catch (Throwable ignored) {
            return true;
        }
    }

    static boolean superDarkRims() {
        try {
            // Looked up by reflection because no context is passed in; any failure falls back to
            // true.
            Context c = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return superDarkRims(c);
        } catch (Throwable ignored) {
            return true;
        }
    }

    static GlassRim of(Context c, float radius) {
        // The dark flag is captured here, so a later theme change needs a new rim, not an update
        // to this one.
        GlassRim r = new GlassRim(radius, FrostedSurface.dp(c, 1.5f), mode(c) == DARK);
        r.context = c;
        // Registered with AppSurfaces after the context is set, so the watcher sees a complete
        // rim.
        AppSurfaces.watch(r);
        return r;
    }

    /**
     * Layers a rim over the background when a rim is wanted.
     */
    static Drawable over(Context c, Drawable background, float radius) {
        // Without a rim the background is returned unwrapped rather than inside a one-layer
        // LayerDrawable.
        if (!wanted(c)) return background;
        return new LayerDrawable(new Drawable[]{background, of(c, radius)});
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty() || alpha == 0) return;
        // Clamped so the corners never exceed a pill: bounds of 40 by 20 with radius 16 give 10.
        float fullRadius = Math.min(radius, Math.min(b.width(), b.height()) / 2f);
        draw(canvas, b.left, b.top, b.right, b.bottom, fullRadius, alpha);
    }

    /**
     * Draws the rim into the given rectangle with the given corner radius and alpha.
     */
    void draw(Canvas canvas, float left, float top, float right, float bottom,
              float radius, int alpha) {
        // Checked on every draw, not cached, so turning Super Dark on or off shows on the next
        // frame.
        if (context != null && SuperDark.inEffect(context)) {
            exactBounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            exactRim.paint.setAlpha(alpha);
            exactRim.draw(canvas, exactBounds, radius, context.getResources().getDisplayMetrics().density);
            return;
        }
        if (dark) {
            // The gradient is in canvas coordinates from top to bottom, so it is rebuilt when the
            // height changes; a move of the same height reuses the old gradient with the old top.
            if (shaderH != Math.round(bottom - top)) {
                shaderH = Math.round(bottom - top);
                shine.setShader(new LinearGradient(0, top, 0, bottom,
                        new int[]{0x30FFFFFF, 0x12FFFFFF, 0x0CFFFFFF, 0x16FFFFFF},
                        new float[]{0f, 0.35f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            }
            shine.setAlpha(alpha);
            // Insetting by half the stroke keeps the stroke inside the bounds; the corner radius
            // shrinks by the same amount so the curves stay concentric, floored at 0.
            float inset = width * 0.5f;
            canvas.drawRoundRect(left + inset, top + inset,
                    right - inset, bottom - inset,
                    Math.max(0, radius - inset), Math.max(0, radius - inset), shine);
            // The dark rim draws only the shine; the edge paint is unused in this style.
            return;
        }
        // The light style shares shaderH with the dark style; a rim's dark flag never changes, so
        // only one pair of shaders is ever built for it.
        if (shaderH != Math.round(bottom - top)) {
            shaderH = Math.round(bottom - top);
            shine.setShader(new LinearGradient(0, top, 0, bottom,
                    new int[]{0xE6FFFFFF, 0x8CFFFFFF, 0x66FFFFFF, 0x80FFFFFF},
                    new float[]{0f, 0.3f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            edge.setShader(new LinearGradient(0, top, 0, bottom,
                    new int[]{0x14000000, 0x1F000000, 0x29000000},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        }
        edge.setAlpha(alpha);
        shine.setAlpha(alpha);
        float inset = width * 0.5f;
        canvas.drawRoundRect(left + inset, top + inset,
                right - inset, bottom - inset,
                Math.max(0, radius - inset), Math.max(0, radius - inset), edge);
        // The shine sits further in than the edge, so with 1.4 times the width the highlight falls
        // inside the shadow line.
        float shineInset = width * 1.4f;
        canvas.drawRoundRect(left + shineInset, top + shineInset,
                right - shineInset, bottom - shineInset,
                Math.max(0, radius - shineInset), Math.max(0, radius - shineInset), shine);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Color filters are ignored; the rim keeps its own colors.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) {
    }
}
