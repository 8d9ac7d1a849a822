/*
 * Translucent grain overlay that tiles one shared 64x64 bitmap through a repeating BitmapShader
 * and scales its alpha by a strength from 0 to 255. There are three ways to paint it: a static
 * one-off draw that builds its own Paint, an instance draw that multiplies strength by a caller's
 * alpha, and the Drawable draw, which fills the bounds with a corner radius clamped to fit.
 */
package io.github.zenleza;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class NoiseGrain extends Drawable {

    /**
     * Cached tile shared by all instances; it is only read or rebuilt inside the synchronized
     * tile(), which regenerates it once it has been recycled.
     */
    private static Bitmap sTile;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float radius;
    private int strength;

    NoiseGrain(float radius, int strength) {
        this.radius = radius;
        // Clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
        this.strength = Math.max(0, Math.min(255, strength));
        paint.setShader(new BitmapShader(tile(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        paint.setAlpha(this.strength);
    }

    /**
     * Builds the tile from a fixed seed with a 48-bit linear congruential step, so the pattern is
     * the same every time. Bits 40 to 47 of each step pick black below 128 and white otherwise,
     * and the low three bits give an alpha of 8 to 15. The grain is therefore faint before the
     * paint's alpha is applied.
     */
    static synchronized Bitmap tile() {
        if (sTile != null && !sTile.isRecycled()) return sTile;
        final int n = 64;
        int[] px = new int[n * n];
        long s = 0x5DEECE66DL;
        for (int i = 0; i < px.length; i++) {
            s = s * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
            int b = (int) (s >>> 40) & 0xFF;
            int v = b < 128 ? 0 : 0xFF;
            int a = 8 + (b & 7);
            px[i] = (a << 24) | (v << 16) | (v << 8) | v;
        }
        return sTile = Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888);
    }

    /**
     * Builds a fresh Paint on each call and touches no instance state; a radius of 0 or less draws
     * a plain rectangle.
     */
    static void draw(Canvas c, RectF bounds, float radius, int strength) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(tile(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        p.setAlpha(Math.max(0, Math.min(255, strength)));
        if (radius > 0f) c.drawRoundRect(bounds, radius, radius, p);
        else c.drawRect(bounds, p);
    }

    void draw(Canvas canvas, RectF bounds, int baseAlpha) {
        // Strength is scaled by the clamped base alpha with integer division: strength 40 and
        // baseAlpha 128 give 40*128/255 = 20.
        paint.setAlpha(strength * Math.max(0, Math.min(255, baseAlpha)) / 255);
        if (radius > 0f) canvas.drawRoundRect(bounds, radius, radius, paint);
        else canvas.drawRect(bounds, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        box.set(getBounds());
        // The radius is capped at half the shorter side: bounds of 100x30 with radius 24 give 15.
        float r = Math.min(radius, Math.min(box.width(), box.height()) / 2f);
        canvas.drawRoundRect(box, r, r, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Scales strength rather than replacing it: strength 60 and alpha 255 keep 60, while alpha
        // 0 hides the grain.
        paint.setAlpha(strength * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
