/*
 * Draws a looping preview animation in four phases: an action sweep of progress from 0 to 1, a
 * hold pause, a reset sweep, and a start pause before the next cycle. Lifecycle callbacks and the
 * pre-draw listener all funnel into check, which stops motion when canRun fails, otherwise posts
 * the pause continuation or starts a ValueAnimator for the current sweep. The phase, progress and
 * reset fields are shared by the animator listeners, the delayed runnable and onDraw, which hands
 * them to the scenes object for drawing. Stopping keeps these fields, so a later check resumes
 * mid-cycle.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;

final class FeaturePreview extends View implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Phases run in the order ACTION, HOLD, RESET, START, then ACTION again; HOLD and START are
     * timed pauses, the other two are animated sweeps.
     */
    private static final int ACTION = 0;
    private static final int HOLD = 1;
    private static final int RESET = 2;
    private static final int START = 3;
    /**
     * HOLD_MS and START_MS are fixed pause lengths; RESET_MS is the full reset sweep length,
     * shortened in proportion when a sweep resumes partway.
     */
    private static final long HOLD_MS = 1100L;
    private static final long RESET_MS = 240L;
    private static final long START_MS = 220L;
    private static final LinearInterpolator LINEAR = new LinearInterpolator();

    private final PreviewScenes scenes;
    private final PreviewIcons icons;
    /**
     * Reused by canRun for getGlobalVisibleRect, so the visibility test allocates no new Rect on
     * each frame.
     */
    private final Rect visible = new Rect();
    private final int normalSurface;
    /**
     * Non-null only while a sweep is running; together with waiting it keeps check from starting a
     * second sweep or pause.
     */
    private ValueAnimator animator;
    private boolean active;
    /**
     * Starts true so motion can begin before the first focus callback arrives.
     */
    private boolean focused = true;
    /**
     * Cached result of motionAllowed, refreshed only when the host becomes active or the window
     * gains focus; it starts false, so nothing animates before one of those happens.
     */
    private boolean allowed;
    /**
     * True while the continuation is posted for a HOLD or START pause.
     */
    private boolean waiting;
    private boolean disposed;
    private int phase = ACTION;
    /**
     * Fraction from 0 to 1 of the action sweep; reset below is the same for the reset sweep.
     */
    private float progress;
    private float reset;

    FeaturePreview(
            Context context,
            String title,
            int first,
            int second,
            int colorA,
            int colorB,
            int colorC,
            boolean compact
    ) {
        super(context);
        normalSurface = AppSurfaces.normalCard(context);
        icons = new PreviewIcons(context);
        scenes = new PreviewScenes(title, first, second, colorA, colorB, colorC, compact, icons);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setCompact(boolean value) {
        scenes.compact(value);
        invalidate();
    }

    /**
     * Becoming active re-reads the motion settings before trying to start, since they may have
     * changed while inactive.
     */
    void setHostActive(boolean value) {
        active = value;
        if (value) {
            allowed = motionAllowed();
            check();
        } else {
            stop();
        }
    }

    /**
     * Once disposed, onIconsReady and canRun refuse to start motion until onAttachedToWindow
     * clears the flag. The listener is removed only from a live observer, because calling it on a
     * dead one throws.
     */
    void dispose() {
        disposed = true;
        active = false;
        stop();
        if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
    }

    /**
     * Icon changes redraw at once and may let motion start, since canRun requires icons.ready().
     */
    void onIconsReady() {
        if (disposed) return;
        icons.refresh();
        invalidate();
        check();
    }

    /**
     * Returns false when the animator duration scale is zero, battery saver is on, or touch
     * exploration is on. Any exception while reading these falls through to true, so motion is
     * allowed.
     */
    private boolean motionAllowed() {
        try {
            float scale = Settings.Global.getFloat(
                    getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            );
            if (scale == 0f) return false;
            PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (power != null && power.isPowerSaveMode()) return false;
            AccessibilityManager accessibility = (AccessibilityManager) getContext()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibility != null && accessibility.isTouchExplorationEnabled()) return false;
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching undoes an earlier dispose, and the pre-draw listener added here is removed
        // again by dispose on detach.
        disposed = false;
        getViewTreeObserver().addOnPreDrawListener(this);
        PreviewIcons.load(getContext(), this);
    }

    @Override
    protected void onDetachedFromWindow() {
        dispose();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Leaving visibility only pauses; progress and phase stay as they were for the next check.
        if (visibility != VISIBLE) stop();
        else check();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        if (hasFocus) {
            allowed = motionAllowed();
            check();
        } else {
            stop();
        }
    }

    @Override
    public boolean onPreDraw() {
        check();
        return true;
    }

    /**
     * Requires at least half the view height on screen, using integer division. Example: height
     * 300 needs a visible height of 150, so 149 fails; height 301 also needs 150.
     */
    private boolean canRun() {
        return !disposed
                && active
                && focused
                && allowed
                && icons.ready()
                && getWindowVisibility() == VISIBLE
                && isShown()
                && getHeight() > 0
                && getGlobalVisibleRect(visible)
                && visible.height() >= getHeight() / 2;
    }

    private void check() {
        if (!canRun()) {
            stop();
            return;
        }
        // A sweep in progress or a pending pause already drives the cycle forward.
        if (animator != null || waiting) return;

        if (phase == HOLD || phase == START) {
            waiting = true;
            // Pauses are resumed from the start of their delay, not from where they were stopped.
            postDelayed(continuation, phase == HOLD ? HOLD_MS : START_MS);
        } else {
            animate(phase == RESET);
        }
    }

    private void animate(boolean resetPhase) {
        // A sweep resumes from its stored fraction and only the remaining share of its duration is
        // used. Example: a 2000 ms action with progress 0.25 runs 1500 ms from 0.25 to 1. The max
        // keeps the duration at least 1 ms when the start is already 1.
        float start = resetPhase ? reset : progress;
        animator = ValueAnimator.ofFloat(start, 1f);
        long fullDuration = resetPhase ? RESET_MS : scenes.duration();
        animator.setDuration(Math.max(1L, (long) (fullDuration * (1f - start))));
        animator.setInterpolator(LINEAR);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator value) {
                float current = (Float) value.getAnimatedValue();
                if (resetPhase) reset = current;
                else progress = current;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Cancelling a ValueAnimator calls onAnimationCancel and then onAnimationEnd, so this
            // flag keeps a cancelled sweep from advancing the phase.
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator ignored) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator ignored) {
                animator = null;
                if (cancelled) return;
                // A finished reset moves the scenes to their next cycle and zeroes both fractions
                // for the START pause; a finished action pins progress at 1 for the HOLD pause.
                if (resetPhase) {
                    scenes.nextCycle();
                    phase = START;
                    progress = 0f;
                    reset = 0f;
                } else {
                    phase = HOLD;
                    progress = 1f;
                }
                invalidate();
                // Chains straight into the next phase, or stops if conditions no longer allow
                // motion.
                check();
            }
        });
        animator.start();
    }

    /**
     * Removes any pending pause and cancels a running sweep, leaving phase and fractions in place.
     * The field is cleared before cancel so the view no longer counts that animator as running
     * while its cancel callbacks fire.
     */
    private void stop() {
        removeCallbacks(continuation);
        waiting = false;
        if (animator == null) return;
        ValueAnimator running = animator;
        animator = null;
        running.cancel();
    }

    /**
     * Ends a pause; canRun is checked again because the view may have become hidden, unfocused or
     * disposed during the delay.
     */
    private final Runnable continuation = new Runnable() {
        @Override
        public void run() {
            waiting = false;
            if (!canRun()) return;
            if (phase == HOLD) {
                phase = RESET;
                reset = 0f;
                animate(true);
            } else if (phase == START) {
                phase = ACTION;
                progress = 0f;
                animate(false);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rim mode and surface colour are read on every draw, so a change shows on the next
        // invalidate; the surface is a fixed near-black when AppSurfaces.active reports true,
        // otherwise the card colour read in the constructor.
        scenes.rimMode(GlassRim.mode(getContext()));
        scenes.surfaceColor(AppSurfaces.active(getContext()) ? 0xFF0B0B0B : normalSurface);
        // The reset fraction is passed only during RESET; in all other phases the scenes receive
        // 0.
        scenes.draw(canvas, getWidth(), getHeight(), progress, phase == RESET ? reset : 0f);
    }
}
