/*
 * Draws a small live preview: a painted wallpaper bitmap clipped to a rounded frame, a card and a
 * bottom bar filled in a surface style, and a three-stop slider with a caption. A timed cycle
 * moves the style forward one step at a time. It cross-fades between neighbouring styles through
 * the fractional renderedStyle, which onDraw splits into two alpha-blended layers. Attach, focus,
 * window visibility and every pre-draw all call check(), which either stops the cycle or posts the
 * advance runnable for resumeAt. stop() cancels any pending step or running animation and snaps
 * the drawn state back to style.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A small demo of the surface styles: a painted wallpaper with a card and a slider bar,
 * both drawn in the current style and cycling through the styles while visible.
 */
final class SurfacePreview extends View implements ViewTreeObserver.OnPreDrawListener {
    /**
     * The settled style, 0 to 2; what is actually drawn mid-transition comes from renderedStyle.
     */
    int style = SurfaceStyle.FROSTED;

    final boolean dark;
    final int accent;
    final int text;
    final int frost;
    /**
     * off and stock are solid fills; stock is forced opaque by its alpha mask.
     */
    final int off;
    final int stock;

    /**
     * Four dot colours; onDraw splits the card width into four columns, so these arrays must stay
     * four long to fill it.
     */
    private static final int[] DOTS_LIGHT = {0xffe53935, 0xff00897b, 0xffff8f00, 0xff3949ab};
    private static final int[] DOTS_DARK = {0xffef9a9a, 0xff80cbc4, 0xffffcc80, 0xff9fa8da};
    /**
     * Built together with wall in onSizeChanged, so onDraw's wall null check also guarantees
     * layout is set.
     */
    private SurfaceDemoLayout layout;

    /**
     * Shared by drawSurface and the wallpaper draw; drawSurface resets it to opaque white after
     * use.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics captionMetrics = new Paint.FontMetrics();

    /**
     * One path reused in turn for the frame, card and bar clips.
     */
    final Path clip = new Path();
    final RectF all = new RectF();
    final RectF card = new RectF();

    /**
     * Both bitmaps are a quarter of the view size and are scaled up when drawn.
     */
    Bitmap wall;
    Bitmap blurred;

    final GlassRim lightRim;
    final GlassRim darkRim;

    SurfacePreview(Context context, boolean dark, int accent, int text) {
        super(context);
        this.dark = dark;
        this.accent = accent;
        this.text = text;
        // Colours come from the same resources the real surfaces use, with built-in fallbacks.
        int panelFg = FrostedSurface.resourceColor(context, "blur_shade_panel_fg",
                dark ? 0x522c303d : 0x66dedee8);
        int panelBg = FrostedSurface.resourceColor(context, "blur_shade_panel_bg",
                dark ? 0x520e0e0f : 0x66f9f9fe);
        // frost is the single tint from compositing the panel foreground over the panel
        // background.
        frost = FrostedSurface.composite(panelFg, panelBg);
        off = dark ? FrostedSurface.offDark(context) : 0xffffffff;
        stock = 0xff000000 | LauncherFeatures.surface(context,
                dark ? "system_surface_container_high_dark" : "system_surface_container_high_light",
                dark ? 0xff2f3036 : 0xfff3edf7);
        textPaint.setColor(text);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float density = context.getResources().getDisplayMetrics().density;
        lightRim = new GlassRim(24f, 1.5f * density, false);
        // Both rims are built once; drawSurface uses darkRim in dark mode or when app surfaces are
        // active, lightRim otherwise.
        darkRim = new GlassRim(24f, 1.5f * density, true);
    }

    void setStyle(int value) {
        // Cancels any running transition first, so its end listener sees the cancel and does not
        // overwrite the new style.
        stop();
        // Out-of-range values clamp, e.g. 5 becomes 2 and -1 becomes 0.
        style = Math.max(0, Math.min(2, value));
        cycleFrom = style;
        cycleTo = style;
        cycleMix = 1f;
        renderedStyle = style;
        // The next automatic step waits the full hold after an explicit choice.
        resumeAt = SystemClock.uptimeMillis() + HOLD_MS;
        invalidate();
        check();
    }

    /** While the user interacts, the cycle pauses; it resumes after a hold. */
    void setInteracting(boolean value) {
        interacting = value;
        // Touch down stops and snaps to the settled style; release restarts the hold before
        // check() may reschedule.
        if (value) stop(); else { resumeAt = SystemClock.uptimeMillis() + HOLD_MS; check(); }
    }

    private static final long HOLD_MS = 3500;
    private static final long CYCLE_MS = 500;
    private int cycleFrom = SurfaceStyle.FROSTED;
    private int cycleTo = SurfaceStyle.FROSTED;
    private float cycleMix = 1f;
    private float renderedStyle = SurfaceStyle.FROSTED;
    private boolean interacting;
    private boolean focused;
    private boolean attached;
    private boolean motionAllowed;
    /**
     * True while advance is posted, so check() never posts it twice.
     */
    private boolean waiting;
    private long resumeAt;
    private ValueAnimator animator;
    private final Rect visible = new Rect();
    /**
     * Re-tests canRun() because conditions may have changed while the step was posted.
     */
    private final Runnable advance = new Runnable() {
        public void run() {
            waiting = false;
            if (!canRun()) return;
            cycleFrom = style;
            // Wraps from 2 to 0, so renderedStyle runs 2 down to 0 and passes through 1: at mix
            // 0.5 the preview shows stock.
            cycleTo = (style + 1) % 3;
            cycleMix = 0f;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(CYCLE_MS);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    cycleMix = (float) a.getAnimatedValue();
                    renderedStyle = cycleFrom + (cycleTo - cycleFrom) * cycleMix;
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                // Needed because cancel() also ends the animation; without this flag a stopped
                // cycle would commit cycleTo in onAnimationEnd.
                boolean cancelled;
                @Override public void onAnimationCancel(Animator a) { cancelled = true; }
                @Override public void onAnimationEnd(Animator a) {
                    animator = null;
                    if (cancelled) return;
                    style = cycleTo;
                    cycleFrom = cycleTo;
                    cycleMix = 1f;
                    renderedStyle = style;
                    // Rest on the new style before the next transition, so the state is legible.
                    resumeAt = SystemClock.uptimeMillis() + 950;
                    invalidate();
                    // Schedule the next step.
                    check();
                }
            });
            animator.start();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        motionAllowed = motionAllowed();
        focused = hasWindowFocus();
        // The first automatic step comes 950 ms after attach.
        resumeAt = SystemClock.uptimeMillis() + 950;
        // Running check() every frame catches scrolling in or out of view, which has no callback
        // of its own.
        getViewTreeObserver().addOnPreDrawListener(this);
        check();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        stop();
        // Removing from an observer that is no longer alive throws, so the removal is guarded.
        if (getViewTreeObserver().isAlive())
            getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        // Reads the motion settings again on focus gain, so changes made in other screens take
        // effect.
        if (hasFocus) { motionAllowed = motionAllowed(); check(); }
        else stop();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) check();
        else stop();
    }

    @Override
    public boolean onPreDraw() {
        check();
        // Returning true lets the frame draw.
        return true;
    }

    /**
     * Needs at least half the view on screen: with height 400, 200 or more visible rows.
     */
    private boolean canRun() {
        return motionAllowed && !interacting && attached && focused
                && getWindowVisibility() == VISIBLE && isShown()
                && getHeight() > 0 && getGlobalVisibleRect(visible)
                && visible.height() >= getHeight() / 2;
    }

    /** Motion is off when animations are disabled, in power save mode, or with touch
     * exploration on. */
    private boolean motionAllowed() {
        // Any failure while reading these settings leaves motion allowed.
        try {
            // An unset scale reads as 1; only an exact 0 disables the cycle.
            if (Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f)
                return false;
            PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (power != null && power.isPowerSaveMode()) return false;
            AccessibilityManager accessibility = (AccessibilityManager)
                    getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibility != null && accessibility.isTouchExplorationEnabled()) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    /** Stops the cycle when it may not run, else schedules the next step if none is pending. */
    private void check() {
        if (!canRun()) { stop(); return; }
        if (animator != null || waiting) return;
        waiting = true;
        // A resumeAt already in the past posts with zero delay.
        postDelayed(advance, Math.max(0, resumeAt - SystemClock.uptimeMillis()));
    }

    private void stop() {
        removeCallbacks(advance);
        waiting = false;
        ValueAnimator running = animator;
        animator = null;
        // Only a running animation resets the drawn state; a posted step that has not started
        // leaves it as is.
        if (running != null) {
            running.cancel();
            cycleTo = style;
            cycleFrom = style;
            cycleMix = 1f;
            renderedStyle = style;
        }
    }

    /** One layer of the demo surface. With app surfaces active it is black; frosted draws the
     * blurred wallpaper under a frost tint; off and stock are plain fills. Alpha composites two
     * styles mid cycle. */
    private void drawSurface(Canvas canvas, RectF cropRect, RectF area, float r,
            int mode, int alpha) {
        if (alpha <= 0) return;
        // Drawing into an alpha layer fades the fill, bitmap and rim together as one image.
        int layer = canvas.saveLayerAlpha(area, alpha, Canvas.ALL_SAVE_FLAG);
        boolean support = AppSurfaces.active(getContext());
        if (support) {
            paint.setColor(0xff000000);
        } else if (mode == SurfaceStyle.FROSTED) {
            // The blurred bitmap is stretched over the whole view, not the card, so under the clip
            // it lines up with the sharp wallpaper behind it.
            canvas.drawBitmap(blurred, null, cropRect, paint);
            // The frost tint keeps its RGB but takes a fixed alpha of 0xcc.
            paint.setColor((frost & 0xffffff) | 0xcc000000);
        } else {
            paint.setColor(mode == SurfaceStyle.OFF ? off : stock);
        }
        canvas.drawRoundRect(area, r, r, paint);
        // Off never gets a rim; the others get one when frosted or with app surfaces active.
        if (mode != SurfaceStyle.OFF && (support || mode == SurfaceStyle.FROSTED)) {
            int rimSave = canvas.save();
            // The rim is drawn from the origin, so the canvas is moved to the area's corner first.
            canvas.translate(area.left, area.top);
            GlassRim rim = dark || support ? darkRim : lightRim;
            rim.draw(canvas, 0f, 0f, area.width(), area.height(), r, 255);
            canvas.restoreToCount(rimSave);
        }
        canvas.restoreToCount(layer);
        // drawBitmap uses the paint's alpha, so a leftover frost tint would make the next
        // wallpaper draw translucent.
        paint.setColor(0xffffffff);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size keeps the previous layout and bitmaps.
        if (w <= 0 || h <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12f * density);
        // Metrics are taken at 12dp, the same size onDraw uses for the caption, and feed both the
        // layout and the caption baseline.
        textPaint.getFontMetrics(captionMetrics);
        layout = new SurfaceDemoLayout(w, h, density,
                captionMetrics.descent - captionMetrics.ascent);

        // Quarter size with an 8px floor: 1080x600 gives 270x150.
        int pw = Math.max(8, w / 4);
        int ph = Math.max(8, h / 4);
        wall = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wall);
        Paint wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallPaint.setShader(new LinearGradient(0, 0, pw, ph,
                dark ? new int[]{0xff1b2a4a, 0xff4a1f5c, 0xff0e3d3a}
                     : new int[]{0xff8fb8ff, 0xffffc27a, 0xff7fd3c1},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, pw, ph, wallPaint);
        wallPaint.setShader(null);
        wallPaint.setColor(dark ? 0xffff8a65 : 0xffff5a3c);
        canvas.drawCircle(pw * 0.22f, ph * 0.3f, ph * 0.28f, wallPaint);
        wallPaint.setColor(dark ? 0xff64b5f6 : 0xff2a6df4);
        canvas.drawCircle(pw * 0.78f, ph * 0.68f, ph * 0.34f, wallPaint);
        wallPaint.setColor(dark ? 0xfffff176 : 0xffffd600);
        canvas.drawCircle(pw * 0.6f, ph * 0.22f, ph * 0.16f, wallPaint);
        wallPaint.setColor(dark ? 0xffce93d8 : 0xff7c4dff);
        RectF blade = new RectF(pw * 0.05f, ph * 0.7f, pw * 0.45f, ph * 0.95f);
        canvas.drawRoundRect(blade, ph * 0.08f, ph * 0.08f, wallPaint);

        // A copy, so the sharp wall stays for the backdrop; the radius is pw / 14, at least 2,
        // e.g. 19 for 270.
        blurred = wall.copy(Bitmap.Config.ARGB_8888, true);
        PillFrost.boxBlur(blurred, Math.max(2, pw / 14));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before the first non-zero size.
        if (wall == null || w <= 0) return;

        float density = getResources().getDisplayMetrics().density;
        float corner = 24f * density;
        all.set(0, 0, w, h);

        // The wallpaper is clipped to the rounded frame
        int clipped = canvas.save();
        float outer = 20f * density;
        clip.reset();
        clip.addRoundRect(all, outer, outer, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawBitmap(wall, null, all, paint);

        // The card spans the middle 72% of the width and ends 12dp above the bar.
        card.set(w * 0.14f, corner, w * 0.86f, layout.barTop - 12f * density);
        clip.reset();
        clip.addRoundRect(card, corner, corner, Path.Direction.CW);
        int cardSave = canvas.save();
        canvas.clipPath(clip);
        // renderedStyle 1.3 gives floor 1 at full alpha and ceil 2 at round(0.3 * 255) = 77; a
        // whole value gives lift 0 and only one layer.
        int cycleFloor = Math.max(0, Math.min(2, (int) Math.floor(renderedStyle)));
        int cycleCeil = Math.min(2, cycleFloor + 1);
        float cycleLift = renderedStyle - cycleFloor;
        drawSurface(canvas, all, card, corner, cycleFloor, 255);
        if (cycleLift > 0f)
            drawSurface(canvas, all, card, corner, cycleCeil, Math.round(cycleLift * 255));
        canvas.restoreToCount(cardSave);

        textPaint.setTextSize(13f * density);
        // Off is white in light mode, so it takes dark text.
        textPaint.setColor(style == SurfaceStyle.OFF && !dark ? 0xff1f1f1f : text);
        canvas.drawText("Folder", card.left + 18f * density, card.top + 26f * density, textPaint);
        int[] colors = dark ? DOTS_DARK : DOTS_LIGHT;
        float left = card.left + 18f * density;
        float right = card.right - 18f * density;
        float y = card.centerY() + 8f * density;
        float step = (right - left) / 4f;
        // Each dot sits centred in its quarter; the radius is 14dp or 32% of a quarter, whichever
        // is smaller.
        float radius = Math.min(14f * density, step * 0.32f);
        for (int i = 0; i < colors.length; i++) {
            fill.setColor(colors[i]);
            canvas.drawCircle(left + step * (i + 0.5f), y, radius, fill);
        }

        float trackY = layout.trackY;
        float trackLeft = layout.trackLeft;
        float trackRight = layout.trackRight;

        // The demo bar, drawn in the same surface and clipped to its own rounded shape
        RectF applist = new RectF(layout.barLeft, layout.barTop, layout.barRight, layout.barBottom);
        {
            int bar = canvas.save();
            clip.reset();
            clip.addRoundRect(applist, 16f * density, 16f * density, Path.Direction.CW);
            canvas.clipPath(clip);
            drawSurface(canvas, all, applist, 16f * density, cycleFloor, 255);
            if (cycleLift > 0f)
                drawSurface(canvas, all, applist, 16f * density, cycleCeil,
                        Math.round(cycleLift * 255));
            canvas.restoreToCount(bar);
        }

        fill.setColor(dark ? 0xff91939a : 0xff73757c);
        fill.setStrokeWidth(2f * density);
        canvas.drawLine(trackLeft, trackY, trackRight, trackY, fill);

        // The thumb follows renderedStyle, so it slides during a transition, back across the
        // middle on the 2 to 0 wrap.
        float thumb = layout.position(renderedStyle);
        for (int i = 0; i < 3; i++) {
            float tick = layout.position(i);
            // Ticks within 10dp of the thumb are skipped, so the thumb never sits on top of a
            // tick.
            if (Math.abs(tick - thumb) > 10f * density)
                canvas.drawCircle(tick, trackY, density * 3f, fill);
        }
        fill.setColor(accent);
        canvas.drawCircle(thumb, trackY, density * 7f, fill);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * density);
        textPaint.setColor(text);
        // Rounding switches the caption at the halfway point, e.g. 1.5 shows index 2.
        int label = Math.max(0, Math.min(2, Math.round(renderedStyle)));
        // Places the caption's descent 12dp above the bar's bottom edge.
        float baseline = layout.barBottom - 12f * density - captionMetrics.descent;
        canvas.drawText(SurfaceStyle.NAMES[label], applist.centerX(), baseline, textPaint);
        // Restores left alignment, which the card title expects on the next frame.
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.restoreToCount(clipped);
    }

}
