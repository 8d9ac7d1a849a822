/*
 * Raises the display refresh rate while the user is really scrolling and puts back the earlier
 * rate once scrolling stops. A touch down and every real scroll change call boost, which takes a
 * target from rate() and applies it. When the reflected setRequestedFrameRate exists, boost
 * applies it per view; otherwise it sets the activity window's preferredRefreshRate. Lifting the
 * finger and each scroll change call settle, which reschedules the idle runnable so that release
 * runs 300 ms after the last activity. The touching and boosted flags and the saved rates are
 * shared state that pair one boost with one restore, and losing focus, visibility or the window
 * forces a release.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import java.lang.reflect.Method;

// =====================================================================
// Scroll view - demand high refresh for real scrolling
// =====================================================================

final class SmoothScrollView extends ScrollView {
    private final Activity activity;
    /**
     * Null when View has no public setRequestedFrameRate(float); boost and release then use the
     * window attribute path instead.
     */
    private final Method setRate;
    /**
     * Runs only after the idle delay; if a finger is still down the boost stays, because the next
     * touch-up reschedules this runnable.
     */
    private final Runnable idle = new Runnable() { public void run() {
        if (!touching) release();
    } };
    private boolean touching;
    /**
     * True from the start of a boost until the matching release, so boost acts once per cycle and
     * the saved rates are captured only before the first raise.
     */
    private boolean boosted;
    /**
     * Window preferredRefreshRate saved by the fallback path; the next two fields hold the
     * per-view values saved by the reflective path.
     */
    private float windowRate;
    private float restoreRate;
    private float restoreChildRate;

    SmoothScrollView(Activity activity) {
        super(activity);
        this.activity = activity;
        // Attach the shared scroll motion handling explicitly.
        ToastMotion.watchScroll(this);
        Method method = null;
        try { method = View.class.getMethod("setRequestedFrameRate", Float.TYPE); } catch (Throwable ignored) { }
        setRate = method;
    }

    /**
     * Returns the target rate, or 0 meaning no boost: in power save mode, with no display, when
     * any call throws, or when the result is not above 60.5.
     */
    private float rate() {
        try {
            PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (power != null && power.isPowerSaveMode()) return 0f;
            Display display = getDisplay();
            if (display == null) return 0f;
            // Use the highest supported mode for the current resolution as the base.
            Display.Mode current = display.getMode();
            float panel = current.getRefreshRate();
            // Only modes with the current physical resolution count, so the target never implies a
            // resolution change; e.g. current 60 Hz with modes 60 and 120 at the same size gives
            // 120.
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                    panel = Math.max(panel, mode.getRefreshRate());
                }
            }
            // The peak_refresh_rate setting caps the panel maximum, and when it is missing the
            // panel value is the default, so no cap applies. A 120 Hz panel with a setting of 90
            // gives 90; with a setting of 60 the result becomes 0.
            float preference = Settings.System.getFloat(getContext().getContentResolver(),
                "peak_refresh_rate", panel);
            if (preference > 0f) panel = Math.min(panel, preference);
            return panel > 60.5f ? panel : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * Reads the view's requested frame rate reflectively so release can restore it; any failure
     * yields 0.
     */
    private float currentRate(View view) {
        try {
            return (Float) View.class.getMethod("getRequestedFrameRate").invoke(view);
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private void boost() {
        // Skips when already boosted, or when the window is unfocused or not visible, since those
        // states trigger a release anyway.
        if (boosted || !hasWindowFocus() || getWindowVisibility() != View.VISIBLE) return;
        float target = rate();
        if (target <= 0f) return;
        try {
            // Set before any change, so a failure part-way lets release undo whatever was already
            // applied.
            boosted = true;
            if (setRate == null) {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                windowRate = attrs.preferredRefreshRate;
                attrs.preferredRefreshRate = target;
                activity.getWindow().setAttributes(attrs);
                return;
            }
            // This view and its first child both get the target, and each one's prior value is
            // saved separately.
            restoreRate = currentRate(this);
            setRate.invoke(this, target);
            if (getChildCount() > 0) {
                View content = getChildAt(0);
                restoreChildRate = currentRate(content);
                setRate.invoke(content, target);
            }
        } catch (Throwable ignored) {
            release();
        }
    }

    private void release() {
        // Cancelling the pending idle first means a release caused by focus or detach leaves no
        // later callback behind.
        removeCallbacks(idle);
        if (!boosted) return;
        boosted = false;
        try {
            if (setRate != null) {
                // Restore the rates captured before boosting.
                setRate.invoke(this, restoreRate);
                if (getChildCount() > 0) setRate.invoke(getChildAt(0), restoreChildRate);
                return;
            }
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.preferredRefreshRate = windowRate;
            activity.getWindow().setAttributes(attrs);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each call pushes the idle deadline 300 ms past the latest event; while touching nothing is
     * posted, and the next touch-up schedules it instead.
     */
    private void settle() {
        removeCallbacks(idle);
        if (!touching) postDelayed(idle, 300);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A touch down raises the rate; lifting the finger lets it settle.
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            // An idle pending from an earlier fling is cancelled so it cannot release during this
            // new touch.
            removeCallbacks(idle);
            // Boosting before super.dispatchTouchEvent raises the rate ahead of the first scrolled
            // frame.
            boost();
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // touching clears only after the view has handled the up or cancel event, so settle
            // then posts the idle runnable.
            touching = false;
            settle();
        }
        return handled;
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Calls with unchanged coordinates are ignored, so they neither boost nor extend the
        // deadline.
        if (l == oldl && t == oldt) return;
        boost();
        // A fling can outlive its touch sequence. Keep high rate only while real
        // scroll callbacks are still arriving, then release without requiring a
        // finger event.
        settle();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss also clears touching, because the matching up event may never arrive.
        if (!hasFocus) { touching = false; release(); }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) { touching = false; release(); }
    }

    @Override protected void onDetachedFromWindow() {
        touching = false;
        release();
        super.onDetachedFromWindow();
    }
}
