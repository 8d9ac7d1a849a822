/*
 * ImageView that shows a dollar badge drawable and draws two small four-pointed stars over it. The
 * badge is blue, gold, or a blend whose lower part fades into gold. While the view is attached,
 * shown, focused and PatronPaper.motion allows it, an endless 2.8 s linear animator drives phase
 * so the stars pulse in turn. Otherwise the animator is dropped and the stars are drawn still at
 * full size. AppMotion.watch triggers motionChanged so the view rechecks motion when that setting
 * changes. Star positions are given in a 52 by 68 unit space mapped onto the drawable's bounds.
 */
package io.github.zenleza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

final class DollarBadgeView extends ImageView {
    private final android.graphics.Paint paint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * A four-pointed star centred on the origin with tips at ±5 units; drawStar scales and moves
     * it.
     */
    private final android.graphics.Path star = new android.graphics.Path();
    private final Rect visible = new Rect();
    private android.animation.ValueAnimator shimmer;
    private float phase;
    /**
     * Registered with AppMotion while attached; it reevaluates the animator and redraws.
     */
    private final Runnable motionChanged = new Runnable() {
        @Override public void run() { updateMotion(); invalidate(); }
    };

    private final boolean gold;
    private final boolean mixed;

    DollarBadgeView(Context context) {
        this(context, false);
    }

    DollarBadgeView(Context context, boolean gold) {
        this(context, gold, false);
    }

    DollarBadgeView(Context context, boolean gold, boolean mixed) {
        super(context);
        this.gold = gold;
        this.mixed = mixed;
        // A missing drawable makes getIdentifier return 0, and the view is then left without an
        // image.
        int icon = getResources().getIdentifier(gold ? "ic_ps_watch_dollar"
                : "ic_ps_patron_dollar", "drawable", context.getPackageName());
        if (icon != 0) setImageResource(icon);
        setScaleType(ScaleType.FIT_CENTER);
        // Mixed badges replace the image with the blended bitmap, built from the blue drawable
        // just set.
        if (mixed) setImageBitmap(blendedBadge(context));
        star.moveTo(0f, -5f);
        star.lineTo(1.3f, -1.5f);
        star.lineTo(5f, 0f);
        star.lineTo(1.5f, 1.3f);
        star.lineTo(0f, 5f);
        star.lineTo(-1.4f, 1.5f);
        star.lineTo(-5f, 0f);
        star.lineTo(-1.4f, -1.5f);
        star.close();
    }

    /**
     * Draws the current drawable into a 156 by 204 bitmap, three times the 52 by 68 star space.
     * The gold drawable goes onto a second layer whose alpha is multiplied by a vertical gradient
     * via DST_IN. That layer is then painted on top, so the blue shows above and the gold below.
     */
    private android.graphics.Bitmap blendedBadge(Context context) {
        int width = 156;
        int height = 204;
        android.graphics.Bitmap badge = android.graphics.Bitmap.createBitmap(
                width, height, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(badge);
        android.graphics.drawable.Drawable shadow =
                getDrawable().mutate();
        shadow.setBounds(0, 0, width, height);
        shadow.draw(canvas);
        android.graphics.Bitmap gradientLayer = android.graphics.Bitmap.createBitmap(
                width, height, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas gradientCanvas = new Canvas(gradientLayer);
        android.graphics.drawable.Drawable gold = context.getResources().getDrawable(
                context.getResources().getIdentifier("ic_ps_watch_dollar", "drawable",
                        context.getPackageName()), context.getTheme()).mutate();
        gold.setBounds(0, 0, width, height);
        gold.draw(gradientCanvas);
        android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        // With height 204 the gold stays clear down to y 102, fades in until about y 163 (80%),
        // and is fully opaque from there to the bottom.
        paint.setShader(new android.graphics.LinearGradient(
                0f, 0f, 0f, height,
                new int[] {0x00ffffff, 0x00ffffff, 0xffffffff, 0xffffffff},
                new float[] {0f, .5f, .8f, 1f},
                android.graphics.Shader.TileMode.CLAMP));
        paint.setXfermode(new android.graphics.PorterDuffXfermode(
                android.graphics.PorterDuff.Mode.DST_IN));
        gradientCanvas.drawRect(0f, 0f, width, height, paint);
        canvas.drawBitmap(gradientLayer, 0f, 0f, null);
        // The layer is released once its pixels are drawn into badge.
        gradientLayer.recycle();
        return badge;
    }

    /**
     * Creates the animator only once while every condition holds, and cancels and clears it
     * otherwise so drawStar switches to static stars.
     */
    private void updateMotion() {
        if (isAttachedToWindow() && isShown() && hasWindowFocus() && getWindowVisibility() == VISIBLE
                && PatronPaper.motion(getContext())) {
            if (shimmer == null) {
                shimmer = android.animation.ValueAnimator.ofFloat(0f, 1f);
                shimmer.setDuration(2800);
                shimmer.setRepeatCount(android.animation.ValueAnimator.INFINITE);
                shimmer.setInterpolator(new LinearInterpolator());
                shimmer.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(android.animation.ValueAnimator animator) {
                        phase = (float) animator.getAnimatedValue();
                        // getGlobalVisibleRect is false when the view is fully clipped, so
                        // off-screen frames skip the redraw.
                        if (getGlobalVisibleRect(visible)) invalidate();
                    }
                });
                shimmer.start();
            }
        } else if (shimmer != null) {
            shimmer.cancel();
            shimmer = null;
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppMotion.watch(motionChanged);
        updateMotion();
    }

    @Override protected void onDetachedFromWindow() {
        AppMotion.unwatch(motionChanged);
        // Detaching stops the animator as well as unregistering, so nothing keeps running for a
        // removed view.
        if (shimmer != null) { shimmer.cancel(); shimmer = null; }
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateMotion();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateMotion();
    }

    @Override protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateMotion();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rechecks motion on each draw to catch visibility changes that no callback reported.
        updateMotion();
        android.graphics.drawable.Drawable drawable = getDrawable();
        if (drawable == null) return;
        android.graphics.Rect bounds = drawable.getBounds();
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // Applies the same matrix ImageView uses for the drawable, so the stars stay aligned with
        // the badge at any size.
        canvas.concat(getImageMatrix());
        canvas.translate(bounds.left, bounds.top);
        // From here one unit equals 1/52 of the drawable's width and 1/68 of its height.
        canvas.scale(bounds.width() / 52f, bounds.height() / 68f);
        drawStar(canvas, 7f, 8f, 1f, phase);
        // The second star runs 0.43 of a cycle behind the first, so the two never pulse together.
        drawStar(canvas, 43f, 55f, .8f, (phase + 0.43f) % 1f);
        canvas.restore();
    }

    private void drawStar(Canvas canvas, float x, float y, float size, float offset) {
        // sin over one cycle clamped at 0 and raised to 0.7: offset 0.25 gives pulse 1, a scale of
        // 0.12 + 1.18 = 1.3 and alpha 255. Any offset from 0.5 to 1 gives 0, scale 0.12 and alpha
        // 0, so each star is hidden for half its cycle.
        float pulse = shimmer == null ? 1f : (float) Math.pow(
                Math.max(0d, Math.sin(offset * Math.PI * 2d)), 0.7d);
        size *= shimmer == null ? 1f : 0.12f + pulse * 1.18f;
        int alpha = shimmer == null ? 255 : Math.round(pulse * 255f);
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(size, size);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // Gold colours apply to gold badges, and on mixed badges only below y 34, the middle of
        // the 68-unit height where the blend turns gold; of the two stars only the one at y 55
        // qualifies.
        paint.setColor((gold || (mixed && y > 34f)) ? 0xffffd978 : 0xffa8dcff);
        paint.setAlpha(alpha);
        canvas.drawPath(star, paint);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(0.6f);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        paint.setColor((gold || (mixed && y > 34f)) ? 0xffab7724 : 0xff5a9dcc);
        paint.setAlpha(alpha);
        canvas.drawPath(star, paint);
        // The paint is shared by both passes and both stars, so alpha is reset after use.
        paint.setAlpha(255);
        canvas.restore();
    }
}
