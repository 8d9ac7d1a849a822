/*
 * Draws a rounded panel in three passes over one shape: it erases what lies beneath, fills the
 * hole with a translucent tone, then lays a white veil on top, all scaled by the drawable's alpha.
 * The static helpers blend ARGB colours by hand, so callers can work out the opaque colour the
 * frost ends up as. They also share the erase, tint and veil steps through an Object[] shape
 * description. Each draw turns on PillFrost.DRAWING for its length, and paints are kept per
 * thread.
 */
package io.github.zenleza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A frosted rounded panel: punches out what lies below, then draws the
 *  tint and a light veil over the same shape. */
final class HoleFrost extends Drawable {

    /** Translucent white drawn over the tint. */
    static final int VEIL = 0x40FFFFFF;

    /** Alpha of the tint drawn in the punched-out shape. */
    static final int TINT_ALPHA = 204;

    /**
     * Keeps the tone's RGB and swaps in TINT_ALPHA, e.g. a tone of 0xFF336699 becomes 0xCC336699.
     */
    static int tint(Context context) {
        return (0x00FFFFFF & FrostedSurface.tone(context)) | (TINT_ALPHA << 24);
    }

    static int solid(Context context) {
        /* The opaque colour the frost resolves to over the plain tone. */
        int over = 0xFF000000 | FrostedSurface.tone(context);
        // Blends from the bottom up: the tint over the opaque tone first, then the veil over that
        // result.
        return ((0xFF << 24) | over(VEIL, over(tint(context), over)));
    }

    /**
     * Straight-alpha source-over per channel with integer division, ignoring under's own alpha,
     * and the result is always opaque; e.g. top 0x80FF0000 (a=128) over 0xFF0000FF gives red
     * (255*128)/255=128 and blue (255*127)/255=127, so 0xFF80007F.
     */
    static int over(int top, int under) {
        int a = top >>> 24, na = 255 - a;
        return (0xFF << 24)
            | (((((top >> 16) & 0xFF) * a + ((under >> 16) & 0xFF) * na) / 255) << 16)
            | (((((top >> 8) & 0xFF) * a + ((under >> 8) & 0xFF) * na) / 255) << 8)
            | ((((top & 0xFF) * a + (under & 0xFF) * na) / 255));
    }

    /**
     * Multiplies the colour's own alpha by alpha/255 and keeps its RGB; e.g. VEIL's 0x40 at alpha
     * 128 becomes 64*128/255=32, i.e. 0x20FFFFFF.
     */
    static int scaled(int argb, int alpha) {
        return (0x00FFFFFF & argb) | (((argb >>> 24) * alpha / 255) << 24);
    }

    /**
     * Index 0 erases with DST_OUT, 1 tints and 2 veils; the colour is reset on every use, so one
     * thread's draw never leaves a stale colour for another.
     */
    private static final ThreadLocal<Paint[]> PAINTS = new ThreadLocal<Paint[]>();

    private static Paint[] paints() {
        Paint[] ps = PAINTS.get();
        if (ps == null) {
            ps = new Paint[]{new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG)};
            ps[0].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            PAINTS.set(ps);
        }
        return ps;
    }

    private static Paint paint(int index, int color) {
        Paint p = paints()[index];
        p.setColor(color);
        return p;
    }

    /**
     * With DST_OUT only the paint's alpha counts: 255 clears the area fully and lower values leave
     * some of the content below.
     */
    static void punch(Canvas c, Object[] shape, int alpha) {
        shape(c, shape, paint(0, alpha << 24));
    }

    static void tint(Canvas c, Object[] shape, int alpha, int rgb) {
        shape(c, shape, paint(1, scaled(rgb, alpha)));
    }

    static int veil(int alpha) {
        return scaled(VEIL, alpha);
    }

    /**
     * A seven-entry shape is read as six floats for drawRoundRect, and a RectF with four entries
     * as rect plus x and y radii. A Rect, RectF, five-float or Path shape draws without rounding,
     * and anything else draws nothing. The previous flag is restored in finally so nested calls
     * keep the outer state.
     */
    private static void shape(Canvas c, Object[] shape, Paint p) {
        Object target = shape[0];
        /* Marks our own drawing so the canvas hooks leave it alone. */
        Boolean was = PillFrost.DRAWING.get();
        PillFrost.DRAWING.set(Boolean.TRUE);
        try {
            if (shape.length == 7) {
                c.drawRoundRect(((Float) shape[0]).floatValue(),
                    ((Float) shape[1]).floatValue(),
                    ((Float) shape[2]).floatValue(),
                    ((Float) shape[3]).floatValue(),
                    ((Float) shape[4]).floatValue(),
                    ((Float) shape[5]).floatValue(), p);
            } else if (target instanceof RectF && shape.length == 4) {
                /* A rect with x and y corner radii. */
                c.drawRoundRect((RectF) target,
                    ((Float) shape[1]).floatValue(),
                    ((Float) shape[2]).floatValue(), p);
            } else if (target instanceof RectF) {
                c.drawRect((RectF) target, p);
            } else if (target instanceof Rect) {
                c.drawRect((Rect) target, p);
            } else if (target instanceof Float && shape.length == 5) {
                c.drawRect(((Float) shape[0]).floatValue(),
                    ((Float) shape[1]).floatValue(),
                    ((Float) shape[2]).floatValue(),
                    ((Float) shape[3]).floatValue(), p);
            } else if (target instanceof Path) {
                c.drawPath((Path) target, p);
            }
        } finally {
            PillFrost.DRAWING.set(was);
        }
    }

    private final RectF box = new RectF();

    int alpha = 255;

    final float radius;

    final int tint;

    private HoleFrost(float radius, int tint) {
        this.radius = radius;
        this.tint = tint;
    }

    static HoleFrost panel(Context context, float radius) {
        return new HoleFrost(radius, tint(context));
    }

    @Override
    public void draw(Canvas c) {
        Rect r = getBounds();
        if (r.isEmpty()) {
            return;
        }
        box.set(r);
        // The trailing null pads the array to four entries, which selects the rect-with-radii
        // branch.
        Object[] shape = {box, radius, radius, null};
        // The erase must come first; otherwise it would also remove the tint and veil just drawn.
        punch(c, shape, alpha);
        tint(c, shape, alpha, tint);
        shape(c, shape, paint(2, veil(alpha)));
    }

    @Override
    public void getOutline(Outline out) {
        // The outline's own alpha stays at 1 whatever the drawable's alpha is.
        out.setRoundRect(getBounds(), radius);
        out.setAlpha(1f);
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    /**
     * Colour filters are ignored; colour comes only from the tint, the veil and alpha.
     */
    @Override
    public void setColorFilter(ColorFilter f) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
