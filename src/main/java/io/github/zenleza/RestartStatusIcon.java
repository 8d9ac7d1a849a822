/*
 * Draws a three-stage icon: an arrow glyph, a rotating open arc and a tick, blended by a float
 * state from 0 to 2. show() picks the stage, and setActive() gates animation. While inactive, or
 * when the animator duration scale is 0, the state snaps to the target. Otherwise a morph animator
 * eases the state while a separate endless spin turns the arc. Both write shared fields that
 * draw() reads to weight each layer.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

final class RestartStatusIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Context context;
    private final LauncherGlyph arrow;
    private final Path tick = new Path();

    private boolean active;
    /**
     * Blend position from 0 to 2; it equals target once a morph finishes or is skipped.
     */
    private float state;
    private int target;
    /**
     * Alpha from setAlpha, multiplied by each layer's blend weight at draw time instead of being
     * set on the paint.
     */
    private int alpha = 255;
    /**
     * Arc rotation in degrees, kept between spins so a new spin resumes from where the last one
     * stopped.
     */
    private float angle;

    private ValueAnimator morph;
    private ValueAnimator spin;

    RestartStatusIcon(Context context, int colour) {
        this.context = context;
        arrow = new LauncherGlyph(context, 4);
        arrow.setTintList(ColorStateList.valueOf(colour));
        paint.setColor(colour);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void setColor(int colour) {
        arrow.setTintList(ColorStateList.valueOf(colour));
        paint.setColor(colour);
        invalidateSelf();
    }

    /**
     * False when the animator duration scale is 0, in which case every stage change snaps instead
     * of animating.
     */
    boolean motion() {
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    void setActive(boolean active) {
        this.active = active;
        if (active) {
            if (target == 1) startSpin();
        } else {
            // Going inactive stops both animators and jumps to the target, so the icon rests on
            // the final stage with nothing running.
            cancel();
            state = target;
        }
        invalidateSelf();
    }

    void show(int target) {
        this.target = target;
        // Cancelling fires the old listener's end callback, which clears morph, before the new
        // animator is assigned; the new morph then starts from the current mid-way state.
        if (morph != null) {
            morph.cancel();
            morph = null;
        }
        if (!active || !motion()) {
            state = target;
            cancel();
            invalidateSelf();
            return;
        }
        // The spin starts before the morph so the arc is already turning as it fades in.
        if (target == 1) startSpin();
        morph = ValueAnimator.ofFloat(state, target);
        morph.setDuration(320);
        morph.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        morph.addUpdateListener(animation -> {
            state = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
        morph.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                morph = null;
                // A morph cut short by a newer show() leaves the spin alone; a completed morph
                // away from the arc stops the spin only after the arc has fully faded.
                if (!cancelled && RestartStatusIcon.this.target != 1 && spin != null) {
                    spin.cancel();
                    spin = null;
                }
            }
        });
        morph.start();
    }

    private void startSpin() {
        // At most one spin runs, and only while active with animations on.
        if (spin != null || !active || !motion()) return;
        spin = ValueAnimator.ofFloat(angle, angle + 360);
        spin.setDuration(800);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
        spin.start();
    }

    private void cancel() {
        if (morph != null) {
            morph.cancel();
            morph = null;
        }
        if (spin != null) {
            spin.cancel();
            spin = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        if (width <= 0 || height <= 0) return;
        // State 0 shows the arrow, 1 the spinning arc, 2 the tick; values between cross-fade.
        float first = Math.max(0f, 1f - state);
        float second = Math.max(0f, 1f - Math.abs(state - 1f));
        float third = Math.max(0f, state - 1f);
        // Example: state 0.5 gives arrow 0.5 and arc 0.5; state 1.5 gives arc 0.5 and tick 0.5, so
        // at most two layers show at once.
        if (first > 0f) {
            arrow.setBounds(bounds);
            arrow.setAlpha(Math.round(alpha * first));
            arrow.draw(canvas);
        }
        // Stroke is 10.5% of the shorter side, so the arc and tick scale with the bounds.
        paint.setStrokeWidth(Math.min(width, height) * 0.105f);
        if (second > 0f) {
            paint.setAlpha(Math.round(alpha * second));
            float inset = width * 0.15f;
            float vertical = height * 0.15f;
            RectF arc = new RectF(bounds.left + inset, bounds.top + vertical,
                    bounds.right - inset, bounds.bottom - vertical);
            // A 245° open arc starting at angle - 90, so at angle 0 it begins at the top and runs
            // clockwise.
            canvas.drawArc(arc, angle - 90f, 245f, false, paint);
        }
        if (third > 0f) {
            paint.setAlpha(Math.round(alpha * third));
            tick.reset();
            float sx = bounds.left + width * 0.20f;
            float sy = bounds.top + height * 0.52f;
            tick.moveTo(sx, sy);
            // The tick draws itself in. The first 35% of its weight grows the short stroke, so
            // third 0.175 reaches half of it. The rest grows the long stroke: third 0.675 gives
            // end 0.5, putting the tip 62.5% across and 50.5% down.
            if (third < 0.35f) {
                tick.lineTo(sx + width * 0.23f * third / 0.35f, sy + height * 0.23f * third / 0.35f);
            } else {
                tick.lineTo(bounds.left + width * 0.43f, bounds.top + height * 0.75f);
                float end = (third - 0.35f) / 0.65f;
                tick.lineTo(bounds.left + width * (0.43f + 0.39f * end),
                        bounds.top + height * (0.75f - 0.49f * end));
            }
            canvas.drawPath(tick, paint);
        }
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        arrow.setColorFilter(filter);
        invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
