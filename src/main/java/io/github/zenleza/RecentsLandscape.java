/*
 * Keeps the status bar hidden while Recents is drawn sideways and keeps each task's icon chip
 * centred over its content, by registering callbacks on launcher Recents classes through install.
 * Three inputs feed one shared state: TaskView layouts drive centreChips; in-place rotations and
 * orientation-sensor readings go through turned; RecentsView state, visibility and configuration
 * changes go through refresh and then update. The static fields hold the followed RecentsView, the
 * last rotation sensed and the bar state. Both bar paths end in set, which is the only caller of
 * StatusBarFade.send.
 */
package io.github.zenleza;

import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Hides the status bar while the Recents view is shown sideways and re-centres task icon chips. */
final class RecentsLandscape {
    /**
     * Assigned at the start of install before the later class lookups in it.
     */
    private static ClassLoader cl;
    /**
     * Held weakly so a discarded RecentsView can be collected; a cleared reference counts as no
     * anchor, so any instance may take over.
     */
    private static WeakReference<View> last;      // the RecentsView our hooks follow
    /**
     * Mirrors the last value passed to StatusBarFade.send; it starts false, so nothing is sent
     * until the first hide.
     */
    private static boolean barHidden;
    /**
     * Both are uptime milliseconds; a turn at 1000 sets turnUntil to 2200, and update leaves the
     * bar alone until then.
     */
    private static long sensorAt, turnUntil;      // last bar flip from a turn + short settle lock
    /**
     * Reset to -1 by update whenever Recents is found closed.
     */
    private static volatile int sensed = -1;      // last known rotation (0-3), -1 = unknown

    private RecentsLandscape() {}

    static void install(ClassLoader cl) {
        RecentsLandscape.cl = cl;
        // Re-centre the icon chips over the task content after each task layout.
        try {
            Class<?> tv = Xp.findClass("com.android.quickstep.views.TaskView", cl);
            Xp.hookAllMethods(tv, "onLayout", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    // Throwables are swallowed so a failure here never propagates into the
                    // launcher's layout pass.
                    try { centreChips((View) p.thisObject); } catch (Throwable ignored) {}
                }
            });

            final Class<?> rv = Xp.findClass("com.android.quickstep.views.RecentsView", RecentsLandscape.cl);

            // A rotation handled in place by Recents: remember it and flip the bar right away.
            Xp.hookAllMethods(rv, "animateRecentsRotationInPlace", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        View rv = (View) p.thisObject;
                        // A hidden Recents is ignored so rotations while it is off screen cannot
                        // change the bar.
                        if (p.args.length != 1 || !(p.args[0] instanceof Integer) || !rv.isShown()) return;
                        int rot = (Integer) p.args[0];
                        sensed = rot;
                        // Rotation values 1 and 3 are the quarter turns; a landscape configuration
                        // also counts as sideways.
                        turned(rv, rot == 1 || rot == 3 || landscape(rv));
                    } catch (Throwable ignored) {}
                }
            });

            // Shared tail for the RecentsView hooks: reconcile the bar with the view's current state.
            final Xp.Callback refresh = new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    try {
                        final View rv = (View) p.thisObject;
                        // attach a layout watcher once per RecentsView instance …
                        if (Xp.getAdditionalInstanceField(rv, "zenleza_bar_watch") == null) {
                            ViewTreeObserver.OnGlobalLayoutListener vl = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override public void onGlobalLayout() {
                                    View anchor = last == null ? null : last.get();
                                    if (anchor == null || anchor == rv) update(rv);
                                    else {
                                        try { rv.getViewTreeObserver().removeOnGlobalLayoutListener(this); } catch (Throwable ignored) {}
                                    }
                                }};
                            rv.getViewTreeObserver().addOnGlobalLayoutListener(vl);
                            Xp.setAdditionalInstanceField(rv, "zenleza_bar_watch", vl);
                        }
                        // …then follow this instance unless another one is still the attached one.
                        View anchor = last == null ? null : last.get();
                        // The caller becomes the anchor unless a different, still-attached anchor
                        // exists and the caller is detached, so a detached instance cannot take
                        // over from an attached one.
                        if (anchor == null || anchor == rv || rv.isAttachedToWindow() || !anchor.isAttachedToWindow()) {
                            last = new WeakReference<>(rv);
                        }
                        // Posted so update reads the view after the hooked call has returned.
                        rv.post(new Runnable() { @Override public void run() { update(rv); }});
                    } catch (Throwable ignored) {}
                }
            };
            Xp.hookAllMethods(rv, "setOverviewStateEnabled", refresh);

            // Device orientation sensor: track the rotation and, with auto-rotate on, flip the bar.
            try {
                // Wrapped on its own so that, if these classes are not found, the setVisibility
                // and onConfigurationChanged hooks below are still installed.
                final Class<?> state = Xp.findClass("com.android.quickstep.util.RecentsOrientedState", RecentsLandscape.cl);
                Xp.hookAllMethods(Xp.findClass("com.android.quickstep.util.RecentsOrientedState$1", RecentsLandscape.cl),
                        "onOrientationChanged", new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param p) {
                        try {
                            final View c = last == null ? null : last.get();
                            if (c == null || !c.isShown() || p.args.length != 1 || !(p.args[0] instanceof Integer)) return;
                            int userDegrees = (Integer) p.args[0];
                            if (userDegrees < 0) return;
                            Object oriented = Xp.getObjectField(p.thisObject, "this$0");
                            // The previous rotation comes from sensed, else from the state
                            // object's fields, else 0, and is passed with the degrees to the
                            // static helper.
                            int previous = sensed >= 0 ? sensed : phoneRotation(oriented);
                            final int r = ((Number) Xp.callStaticMethod(state, "getRotationForUserDegreesRotated",
                                    (float) userDegrees, previous >= 0 ? previous : 0)).intValue();
                            // Stored before the auto-rotate check, so sideways still sees the
                            // latest rotation.
                            sensed = r;
                            if (!autoRotate(c)) return;
                            c.post(new Runnable() { @Override public void run() {
                                try {
                                    Object enabled = Xp.getObjectField(c, "mOverviewStateEnabled");
                                    // A missing or non-Boolean field is treated as enabled.
                                    if (!(enabled instanceof Boolean) || (Boolean) enabled) {
                                        turned(c, r == 1 || r == 3 || landscape(c));
                                    }
                                } catch (Throwable ignored) {}
                            }});
                        } catch (Throwable ignored) {}
                    }
                });
            } catch (Throwable ignored) {}

            Xp.hookAllMethods(rv, "setVisibility", refresh);
            Xp.hookAllMethods(rv, "onConfigurationChanged", refresh);
        } catch (Throwable ignored) {}
    }

    private static boolean autoRotate(View view) {
        // A missing setting reads as 0 (off); a failure answers true so the bar still follows
        // turns.
        try { return Settings.System.getInt(view.getContext().getContentResolver(),
                "accelerometer_rotation", 0) == 1; } catch (Throwable e) { return true; }
    }

    static boolean landscape(View view) {
        // 2 is Configuration.ORIENTATION_LANDSCAPE; errors count as portrait.
        try { return view.getResources().getConfiguration().orientation == 2; }
        catch (Throwable e) { return false; }
    }

    static float degrees(View view) {
        try {
            // Returns 0 on failure, so sideways then relies on landscape alone.
            return ((Number) Xp.callMethod(Xp.callMethod(view, "getPagedOrientationHandler"), "getDegreesRotated"))
                    .floatValue();
        } catch (Throwable e) { return 0f; }
    }

    /** True when Recents is in landscape, or laid out rotated while the device is held sideways. */
    static boolean sideways(View view) {
        if (landscape(view)) return true;
        // For -270, abs gives 270, which is inside (45, 315); for 360, the remainder is 0, so the
        // view is not rotated.
        float turn = Math.abs(degrees(view)) % 360f;
        if (!(turn > 45f && turn < 315f)) return false;
        if (!autoRotate(view)) return false;
        int rot = sensed >= 0 ? sensed : phoneRotation(orientationState(view));
        // An unknown rotation (-1) counts as sideways, so a rotated layout is enough when no
        // rotation can be read.
        return rot < 0 || rot == 1 || rot == 3;
    }

    private static Object orientationState(View view) {
        try { return Xp.getObjectField(view, "mOrientationState"); }
        catch (Throwable e) { return null; }
    }

    /** Reads the device rotation from a RecentsOrientedState, -1 when unknown. */
    static int phoneRotation(Object oriented) {
        if (oriented == null) return -1;
        // The first field holding a Number wins, so the order sets the priority.
        String[] fields = {"mPreviousRotation", "mRotation", "mDeviceRotation"};
        for (String field : fields) {
            try {
                Object value = Xp.getObjectField(oriented, field);
                if (value instanceof Number) return ((Number) value).intValue();
            } catch (Throwable ignored) {}
        }
        return -1;
    }

    /** The view's drawn bounds (after its transform) in its parent's coordinates. */
    static RectF drawn(View view) {
        // With a 100x40 view rotated 90 degrees about its centre pivot, mapRect yields
        // (30,-30,70,70), which is then moved by left and top into parent coordinates.
        RectF r = new RectF(0f, 0f, view.getWidth(), view.getHeight());
        view.getMatrix().mapRect(r);
        r.offset(view.getLeft(), view.getTop());
        return r;
    }

    private static void centreChips(View view) {
        for (Object container : RecentsLock.containers(view)) {
            try {
                View icon = (View) Xp.callMethod(container, "getIconView");
                View content = (View) Xp.callMethod(container, "getTaskContentView");
                // Both rects are in parent coordinates, so they are only comparable when icon and
                // content share a parent.
                if (icon == null || content == null || icon.getWidth() <= 0 || icon.getParent() != content.getParent()) continue;
                // Normalises negatives: -90 becomes 270, which counts as vertical.
                float rot = (icon.getRotation() % 360f + 360f) % 360f;
                boolean vertical = rot > 45f && rot < 315f;
                // Horizontal chips are only adjusted when the Recents view is in landscape.
                if (!vertical && !landscape(view)) continue;
                RectF iconRect = drawn(icon);
                RectF contentRect = drawn(content);
                if (vertical) {
                    // Content centreY 200 and icon centreY 180 give dy 20, moving the icon down 20
                    // pixels; this runs after each TaskView onLayout.
                    int dy = Math.round(contentRect.centerY() - iconRect.centerY());
                    if (dy != 0) icon.offsetTopAndBottom(dy);
                } else {
                    int dx = Math.round(contentRect.centerX() - iconRect.centerX());
                    if (dx != 0) icon.offsetLeftAndRight(dx);
                }
            } catch (Throwable ignored) {}
        }
    }

    private static void update(View view) {
        View anchor = last == null ? null : last.get();
        if (anchor != null && anchor != view) return;
        // Open means shown and attached, and also not marked disabled by mOverviewStateEnabled.
        boolean open = view.isShown() && view.isAttachedToWindow();
        try {
            Object enabled = Xp.getObjectField(view, "mOverviewStateEnabled");
            if (enabled instanceof Boolean && !(Boolean) enabled) open = false;
        } catch (Throwable ignored) {}
        boolean hide;
        if (!open) {
            // Clearing sensed makes the next open read the rotation again.
            sensed = -1;
            hide = false;
        } else {
            // a recent turn owns the bar until its settle lock runs out
            if (SystemClock.uptimeMillis() < turnUntil) return;
            hide = sideways(view);
        }
        set(view, hide);
    }

    private static void turned(View view, boolean hide) {
        long now = SystemClock.uptimeMillis();
        boolean hidden = barHidden;
        // ignore a flip that follows the previous flip too closely
        if (hide != hidden && now - sensorAt < 350L) return;
        if (hide != hidden) sensorAt = now;
        turnUntil = now + 1200L;
        set(view, hide);
    }

    private static void set(View view, boolean hide) {
        // Repeated values are dropped, so StatusBarFade only receives changes.
        if (hide == barHidden) return;
        barHidden = hide;
        StatusBarFade.send(view.getContext(), hide);
    }
}
