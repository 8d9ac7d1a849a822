/*
 * Draws small stroked line icons as a Drawable, choosing the shape by the kind number given at
 * construction. The stroke color starts as the theme's primary text color, or gray if that can't
 * be read, and can be replaced by setTintList, setAlpha or setColorFilter, each of which requests
 * a redraw. draw() maps the bounds onto a 24x24 design grid and runs the branch for the kind;
 * unmatched kinds get the last shape. Only kind 9 moves: flip() animates the shared turn field and
 * invalidates on every frame, and draw() reads turn to resize lines and rotate the arrow.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.animation.OvershootInterpolator;

final class LauncherGlyph extends Drawable {
    /**
     * Selects the branch in draw(): 53 to 55 draw grids, listed values draw single shapes,
     * anything else falls to the final branch.
     */
    private final int kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ValueAnimator turning;
    /**
     * Animation progress for kind 9, heading to 0 or 1; the overshoot interpolator briefly carries
     * it past the target.
     */
    private float turn;

    LauncherGlyph(Context c, int kind) {
        this.kind = kind;
        TypedValue v = new TypedValue();
        // If the attribute does not lead to a color resource, the lookup below throws and the gray
        // fallback is used.
        c.getTheme().resolveAttribute(android.R.attr.textColorPrimary, v, true);
        try { paint.setColor(c.getResources().getColorStateList(v.resourceId).getDefaultColor()); }
        catch (Exception ignored) { paint.setColor(Color.GRAY); }
        paint.setStyle(Paint.Style.STROKE);
        // Width is in design units, scaled with the canvas, so on 48px bounds the stroke is 4px
        // wide.
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void flip(boolean descending) {
        // Cancelling and starting from the current turn lets a flip issued mid-animation continue
        // from where the arrow is instead of jumping.
        if (turning != null) turning.cancel();
        turning = ValueAnimator.ofFloat(turn, descending ? 1f : 0f);
        turning.setDuration(340);
        turning.setInterpolator(new OvershootInterpolator(1.1f));
        turning.addUpdateListener(animation -> {
            turn = (Float) animation.getAnimatedValue();
            invalidateSelf();
        });
        turning.start();
    }

    // Glyphs are drawn on a 24x24 grid scaled to the bounds.
    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Example: 48x48 bounds give a scale of 2, so design point (12, 12) lands at (24, 24) from
        // the top-left corner.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // n is 3, 4 or 5 cells per side, drawn as n+1 lines each way spaced 16/n apart between 4
        // and 20. Kind 54 gives lines at 4, 8, 12, 16 and 20.
        if (kind >= 53 && kind <= 55) {
            int n = kind - 50;
            for (int i = 0; i <= n; ++i) {
                float p = 4 + (16f * i / n);
                canvas.drawLine(p, 4, p, 20, paint);
                canvas.drawLine(4, p, 20, p, paint);
            }
        } else if (kind == 7) {
            canvas.drawLine(12, 4, 12, 20, paint);
            canvas.drawLine(4, 12, 20, 12, paint);
        } else if (kind == 8) {
            canvas.drawLine(4, 6, 20, 6, paint);
            canvas.drawLine(9, 3, 15, 3, paint);
            canvas.drawLine(6, 6, 7, 21, paint);
            canvas.drawLine(7, 21, 17, 21, paint);
            canvas.drawLine(17, 21, 18, 6, paint);
            canvas.drawLine(10, 10, 10, 17, paint);
            canvas.drawLine(14, 10, 14, 17, paint);
        } else if (kind == 0) {
            canvas.drawRoundRect(3, 7, 21, 20, 2, 2, paint);
            canvas.drawLine(3, 7, 3, 4, paint);
            canvas.drawLine(3, 4, 10, 4, paint);
            canvas.drawLine(10, 4, 13, 7, paint);
            canvas.drawLine(12, 11, 12, 17, paint);
            canvas.drawLine(9, 14, 15, 14, paint);
        } else if (kind == 3) {
            canvas.drawLine(3, 10, 12, 3, paint);
            canvas.drawLine(12, 3, 21, 10, paint);
            canvas.drawLine(6, 9, 6, 21, paint);
            canvas.drawLine(6, 21, 18, 21, paint);
            canvas.drawLine(18, 21, 18, 9, paint);
            canvas.drawLine(12, 12, 12, 18, paint);
            canvas.drawLine(9, 15, 15, 15, paint);
        } else if (kind == 4) {
            canvas.drawArc(5, 5, 19, 19, -135, 300, false, paint);
            canvas.drawLine(7, 7, 7, 3, paint);
            canvas.drawLine(7, 7, 11, 7, paint);
        } else if (kind == 2) {
            canvas.drawRoundRect(3, 3, 21, 21, 3, 3, paint);
            canvas.drawCircle(8, 8, 1.5f, paint);
            canvas.drawLine(4, 18, 11, 11, paint);
            canvas.drawLine(11, 11, 15, 15, paint);
            canvas.drawLine(15, 15, 18, 12, paint);
            canvas.drawLine(18, 12, 21, 15, paint);
        } else if (kind == 10) {
            canvas.drawLine(3, 6, 5.6f, 6, paint);
            canvas.drawLine(10.4f, 6, 21, 6, paint);
            canvas.drawCircle(8, 6, 2.4f, paint);
            canvas.drawLine(3, 12, 13.6f, 12, paint);
            canvas.drawLine(18.4f, 12, 21, 12, paint);
            canvas.drawCircle(16, 12, 2.4f, paint);
            canvas.drawLine(3, 18, 7.6f, 18, paint);
            canvas.drawLine(12.4f, 18, 21, 18, paint);
            canvas.drawCircle(10, 18, 2.4f, paint);
        } else if (kind == 11) {
            canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
            canvas.drawLine(15.3f, 15.3f, 20.5f, 20.5f, paint);
        } else if (kind == 12) {
            canvas.drawLine(6, 6, 18, 18, paint);
            canvas.drawLine(18, 6, 6, 18, paint);
        } else if (kind == 9) {
            // Clamped to 0..1 so overshoot does not stretch the lines. As turn goes 0 to 1, the
            // top line shrinks from ending at 13 to 9 and the bottom grows from 9 to 13, reversing
            // the stair shape.
            float c = 4 * Math.max(0, Math.min(1, turn));
            canvas.drawLine(4, 6, 13 - c, 6, paint);
            canvas.drawLine(4, 12, 11, 12, paint);
            canvas.drawLine(4, 18, 9 + c, 18, paint);
            canvas.save();
            // Rotation uses the unclamped turn and pivots on the arrow's centre (18, 12). At turn
            // 1 the downward arrowhead points up. The surrounding save and restore keep this
            // rotation off the rest of the drawing.
            canvas.rotate(turn * 180, 18, 12);
            canvas.drawLine(18, 4, 18, 20, paint);
            canvas.drawLine(15, 17, 18, 20, paint);
            canvas.drawLine(18, 20, 21, 17, paint);
            canvas.restore();
        } else if (kind == 13) {
            canvas.drawLine(3.5f, 10.5f, 6.25f, 3.5f, paint);
            canvas.drawLine(6.25f, 3.5f, 9f, 10.5f, paint);
            canvas.drawLine(4.6f, 7.8f, 7.9f, 7.8f, paint);
            canvas.drawLine(3.5f, 13.5f, 9f, 13.5f, paint);
            canvas.drawLine(9f, 13.5f, 3.5f, 20.5f, paint);
            canvas.drawLine(3.5f, 20.5f, 9f, 20.5f, paint);
            canvas.drawLine(16.5f, 4, 16.5f, 20, paint);
            canvas.drawLine(13.5f, 17, 16.5f, 20, paint);
            canvas.drawLine(16.5f, 20, 19.5f, 17, paint);
        } else if (kind == 14) {
            canvas.drawRoundRect(3.5f, 3.5f, 10f, 10f, 1.8f, 1.8f, paint);
            canvas.drawRoundRect(14f, 3.5f, 20.5f, 10f, 1.8f, 1.8f, paint);
            canvas.drawRoundRect(3.5f, 14f, 10f, 20.5f, 1.8f, 1.8f, paint);
            canvas.drawRoundRect(14f, 14f, 20.5f, 20.5f, 1.8f, 1.8f, paint);
        } else {
            canvas.drawLine(5, 18, 17, 6, paint);
            canvas.drawLine(17, 6, 20, 9, paint);
            canvas.drawLine(20, 9, 8, 21, paint);
            canvas.drawLine(8, 21, 4, 22, paint);
            canvas.drawLine(4, 22, 5, 18, paint);
            canvas.drawLine(4, 4, 13, 4, paint);
            canvas.drawLine(8, 4, 8, 12, paint);
        }
        // Undoes the translate and scale so later drawing on the same canvas is unaffected.
        canvas.restore();
    }

    @Override public void setTintList(ColorStateList tint) {
        if (tint != null) {
            // A null tint is ignored. The color is picked once for the drawable's current state,
            // and Paint.setColor also resets any alpha set earlier through setAlpha.
            paint.setColor(tint.getColorForState(getState(), tint.getDefaultColor()));
            invalidateSelf();
        }
    }

    @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
    /**
     * TRANSLUCENT because the strokes cover only part of the bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
