/*
 * Drawable that paints a rounded glass panel: a vertical gradient fill inside an inset frame, plus
 * a rim. The look depends on kind, on the active surface style and on whether the dark or black
 * theme is on. draw reads those three inputs on every call and rebuilds the fill and rim shaders
 * only when one of them changes or the bounds move. Black surfaces get a flat fill and pass the
 * rim to SuperDarkPalette.Rim.
 */
package io.github.zenleza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class ThemeGlass extends Drawable {

    /**
     * Kind values for the constructor. SOCIAL gets a blurred rim and a wider inset; FIELD gets its
     * own black fill and no rim on black.
     */
    static final int PANEL = 0;

    static final int SOCIAL = 1;

    static final int FIELD = 2;

    private final Context context;

    /**
     * Display density, which turns each dp size here into pixels.
     */
    private final float d;

    private final float radius;

    private final int kind;

    private final Paint fill = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint rim = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final SuperDarkPalette.Rim exactRim =
            new SuperDarkPalette.Rim();

    private final RectF frame = new RectF();

    /**
     * Inputs the current shaders were built for; -1 marks them stale.
     */
    private int lastStyle = -1;

    private boolean lastBlack;

    private boolean lastDark;

    ThemeGlass(Context context, float radiusDp, int kind) {
        this.context = context;
        // Register with AppSurfaces so it can track this drawable.
        AppSurfaces.watch(this);
        d = context.getResources()
                .getDisplayMetrics().density;
        // e.g. radiusDp 16 at density 3 gives a 48 px corner radius.
        radius = radiusDp * d;
        this.kind = kind;
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(1.1f * d);
        if (kind == SOCIAL) {
            // The blur spreads the 1.6 dp stroke about 2.2 dp past the frame edge, which the 4 dp
            // SOCIAL inset in onBoundsChange still contains.
            rim.setMaskFilter(new android.graphics.BlurMaskFilter(
                    1.4f * d, android.graphics.BlurMaskFilter.Blur.NORMAL));
        }
    }

    @Override
    protected void onBoundsChange(android.graphics.Rect bounds) {
        super.onBoundsChange(bounds);
        frame.set(bounds);
        // Inset the frame so the rim stays inside the bounds.
        float inset = (kind == SOCIAL ? 4.0f : 1.2f) * d;
        frame.inset(inset, inset);
        // Gradients are built in frame coordinates, so new bounds force a rebuild on the next
        // draw.
        lastStyle = -1;
    }

    @Override
    public void draw(Canvas canvas) {
        boolean black = AppSurfaces.active(context);
        boolean dark = FrostedSurface.dark(context);
        // Rebuild the shaders only when the style or theme changes.
        int style = SurfaceStyle.get(context);
        if (lastStyle != style || lastBlack != black
                || lastDark != dark) {
            lastStyle = style;
            lastBlack = black;
            lastDark = dark;
            // Pick the top and bottom fill colors for the kind and theme.
            int top = dark ? 0xFF303137 : 0xFFFAF8FC;
            int bottom = dark ? 0xFF222329 : 0xFFEEECF1;
            // On black, both gradient ends share one color, so the fill is flat.
            if (black) {
                top = kind == FIELD ? SuperDarkPalette.FIELD : 0xFF000000;
                bottom = top;
            } else if (kind == SOCIAL) {
                top = dark ? 0xFFA3A5AB : 0xFFFEFEFF;
                bottom = dark ? 0xFF777A82 : 0xFFEAE8ED;
            }
            // Only the frosted style keeps a vertical gradient; other styles fill flat.
            if (style != SurfaceStyle.FROSTED && !black) {
                bottom = top;
            }
            // The end point is at least one pixel below the start, so the gradient stays valid
            // when the frame has no height, e.g. bounds shorter than twice the inset.
            fill.setShader(new LinearGradient(0, frame.top,
                    0, Math.max(frame.top + 1, frame.bottom),
                    top, bottom, Shader.TileMode.CLAMP));
            int edge = 0x20FFFFFF;
            if (kind == SOCIAL) {
                // Social panels use one rim color from top to bottom.
                edge = black
                        ? 0x30FFFFFF
                        : (dark ? 0x20FFFFFF : 0x20000000);
                rim.setShader(new LinearGradient(0, frame.top,
                        0, Math.max(frame.top + 1, frame.bottom),
                        edge, edge, Shader.TileMode.CLAMP));
            } else {
                // Other kinds fade the rim from top to bottom.
                rim.setShader(new LinearGradient(0, frame.top,
                        0, Math.max(frame.top + 1, frame.bottom),
                        black
                                ? new int[] {0x2AFFFFFF, 0x10FFFFFF, 0x08FFFFFF}
                                : dark
                                ? new int[] {0x40FFFFFF, 0x20FFFFFF, 0x18FFFFFF}
                                : new int[] {0x30000000, 0x18000000, 0x24000000},
                        new float[] {0f, 0.45f, 1f},
                        Shader.TileMode.CLAMP));
            }
        }
        // The fill is drawn on the inset frame for every kind before any rim.
        canvas.drawRoundRect(frame, radius, radius, fill);
        if (black) {
            // Black surfaces use the exact rim, except fields.
            if (kind != FIELD) {
                // The exact rim gets the full bounds rather than the inset frame.
                exactRim.draw(canvas, getBounds(), radius, d);
            }
            return;
        }
        if (kind == SOCIAL) {
            // Social panels draw a single blurred rim.
            rim.setStrokeWidth(1.6f * d);
            rim.setAlpha(255);
            // The blur mask set in the constructor softens this single stroke.
            canvas.drawRoundRect(frame, radius, radius, rim);
            return;
        }
        // Three strokes, from wide and faint to thin and strong.
        rim.setStrokeWidth(3.1f * d);
        rim.setAlpha(40);
        canvas.drawRoundRect(frame, radius, radius, rim);
        rim.setStrokeWidth(1.9f * d);
        rim.setAlpha(80);
        canvas.drawRoundRect(frame, radius, radius, rim);
        rim.setStrokeWidth(0.9f * d);
        rim.setAlpha(150);
        canvas.drawRoundRect(frame, radius, radius, rim);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        rim.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the fill is filtered; the rim keeps its own colors.
        fill.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
