/*
 * Holds a fixed set of Super Dark colours and a cached rim renderer. The int constants are opaque
 * greys from black up to 0xff1a1a1a plus translucent whites for veils and ripples. Rim draws a
 * softly blurred rounded-rectangle outline into an offscreen bitmap and copies that bitmap to the
 * canvas at the requested bounds.
 */
package io.github.zenleza;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

final class SuperDarkPalette {
    static final int BACKGROUND = 0xff000000;
    static final int LOW = 0xff060606;
    static final int CARD = 0xff0b0b0b;
    static final int VARIANT = 0xff161616;
    static final int FIELD = 0xff1a1a1a;
    static final int MENU = 0xff0a0a0a;
    static final int SHEET = 0xff121212;
    static final int DIALOG = 0xff0e0e0e;
    static final int VEIL = 0x14ffffff;
    static final int LIGHT_VEIL = 0x0fffffff;
    static final int RIPPLE = 0x33ffffff;
    static final float DIM = 0.72156864f;

    static final class Rim {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap bitmap;
        int width;
        int height;
        int left;
        int top;
        float radius;
        float density;

        void draw(Canvas canvas, Rect bounds, float radius, float density) {
            int width = bounds.width();
            int height = bounds.height();
            if (width <= 0 || height <= 0) return;
            // The bitmap is redrawn only when size, radius or density change; otherwise the
            // earlier image is reused, so repeated frames cost one bitmap draw.
            if (bitmap == null || this.width != width || this.height != height
                    || this.radius != radius || this.density != density) {
                this.width = width;
                this.height = height;
                this.radius = radius;
                this.density = density;
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas surface = new Canvas(bitmap);
                // At density 2 the stroke is 4.8 px wide and blurred with a 4 px radius.
                float stroke = 2.4f * density;
                Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
                outline.setStyle(Paint.Style.STROKE);
                outline.setStrokeWidth(stroke);
                outline.setMaskFilter(new BlurMaskFilter(2.0f * density, BlurMaskFilter.Blur.NORMAL));
                // A vertical white gradient, strongest at the top edge, faintest around
                // three-quarters down and slightly stronger again at the bottom.
                outline.setShader(new LinearGradient(0f, 0f, 0f, Math.max(1, height),
                        new int[]{0x30ffffff, 0x12ffffff, 0x0cffffff, 0x16ffffff},
                        new float[]{0f, .35f, .75f, 1f}, Shader.TileMode.CLAMP));
                // Insetting by the stroke width keeps the blurred stroke inside the bitmap; the
                // corner radius shrinks by the same amount, floored at 0, so the outline follows
                // the outer curve.
                float inset = stroke;
                surface.drawRoundRect(inset, inset, width - inset, height - inset,
                        Math.max(0f, radius - stroke), Math.max(0f, radius - stroke), outline);
            }
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
        }
    }
}
