/*
 * Replaces the launcher drop-target bar's show and hide animation with staggered scale-and-alpha
 * animations on each visible button. install hooks animateToVisibility and sends single-Boolean
 * calls to bar, skipping the original method. bar collects the buttons, then runs inflate on each
 * when showing, or deflate on each when hiding, and calls finish once the last deflate ends. Each
 * button's running ValueAnimator is kept in the "zenleza_balloon" additional instance field, so
 * stop, busy and a new animation can find and cancel it.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.List;

/** Owns the Launcher drop-target balloon animation in place of the platform fade. */
final class Balloon {

    /**
     * Eased curve shared by both animations to shape each phase's progress.
     */
    private static final PathInterpolator EASE = new PathInterpolator(0.3f, 0f, 0.2f, 1f);

    private Balloon() {}

    /**
     * Starts from scale 0.55 and alpha 0; alpha reaches 1 a third of the way in (min(1, 3t)),
     * while scale follows inflateScale over 440 ms.
     */
    static void inflate(final View v, long delay, final Runnable end) {
        stop(v);
        apply(v, 0.55f, 0f);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(440);
        a.setStartDelay(delay);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator u) {
                float t = u.getAnimatedFraction();
                // A button that MultiDrag is hiding has its animation cancelled mid-way instead of
                // being shown.
                if (stopped(v, u)) return;
                apply(v, inflateScale(t), Math.min(1f, t * 3f));
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also fires after cancel, so this flag keeps a cancelled run from
            // snapping to full size or running end.
            boolean cancelled;
            @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
            @Override public void onAnimationEnd(Animator animation) {
                forget(v);
                if (!cancelled) { apply(v, 1f, 1f); if (end != null) end.run(); }
            }
        });
        keep(v, a);
        a.start();
    }

    static void deflate(final View v, long delay, final Runnable end) {
        stop(v);
        final float from = v.getAlpha();
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(240);
        a.setStartDelay(delay);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator u) {
                float t = u.getAnimatedFraction();
                // Scale rises from 1 to 1.04 over the first quarter, then falls to 0.50 by t = 1.
                float s = t < .25f
                        ? 1f + .04f * EASE.getInterpolation(t / .25f)
                        : 1.04f - .54f * EASE.getInterpolation((t - .25f) / .75f);
                // Alpha holds at its starting value until t = 0.3, then eases to 0.
                apply(v, s, t < .3f ? from : from * (1f - EASE.getInterpolation((t - .3f) / .7f)));
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;
            @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
            @Override public void onAnimationEnd(Animator animation) {
                forget(v);
                if (!cancelled && end != null) end.run();
            }
        });
        keep(v, a);
        a.start();
    }

    /**
     * Overshoots, then settles: t = 0 gives 0.55, t = 0.6 gives 1.06, and t = 1 gives 1.0.
     */
    static float inflateScale(float t) {
        return t < .6f
                ? .55f + .51f * EASE.getInterpolation(t / .6f)
                : 1.06f - .06f * EASE.getInterpolation((t - .6f) / .4f);
    }

    static void apply(View v, float scale, float alpha) {
        // The pivot is centred only once the view has a measured width.
        if (v.getWidth() > 0) {
            v.setPivotX(v.getWidth() / 2f);
            v.setPivotY(v.getHeight() / 2f);
        }
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setAlpha(alpha);
        Drawable d = v.getBackground();
        if (d instanceof LayerDrawable) {
            LayerDrawable l = (LayerDrawable) d;
            // With more than one layer, the bottom layer's alpha follows the view alpha, mapped to
            // 0 to 255.
            if (l.getNumberOfLayers() > 1) l.getDrawable(0).setAlpha(Math.round(alpha * 255f));
        }
    }

    static void stop(View v) {
        Object a = Xp.getAdditionalInstanceField(v, "zenleza_balloon");
        if (a instanceof ValueAnimator) ((ValueAnimator) a).cancel();
        v.animate().cancel();
    }

    private static boolean stopped(View v, ValueAnimator a) {
        if (!MultiDrag.hiding(v)) return false;
        a.cancel();
        return true;
    }

    static boolean busy(View v) {
        Object a = Xp.getAdditionalInstanceField(v, "zenleza_balloon");
        return a instanceof ValueAnimator && ((ValueAnimator) a).isStarted();
    }

    private static void keep(View v, ValueAnimator a) {
        Xp.setAdditionalInstanceField(v, "zenleza_balloon", a);
    }

    private static void forget(View v) {
        Xp.setAdditionalInstanceField(v, "zenleza_balloon", null);
    }

    static void install() {
        try {
            Xp.hookAllMethods(
                    LauncherFeatures.type("DropTargetBar"), "animateToVisibility",
                    new Xp.Callback() {
                        @Override protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                if (p.args.length == 1 && p.args[0] instanceof Boolean) {
                                    bar((ViewGroup) p.thisObject, (Boolean) p.args[0]);
                                    // A null result skips the launcher's own animateToVisibility.
                                    p.setResult(null);
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
        } catch (Throwable ignored) {}
    }

    static void bar(final ViewGroup bar, boolean visible) {
        // Repeated calls with the current visibility do nothing, so running animations are not
        // restarted.
        if (Boolean.valueOf(visible).equals(LauncherFeatures.get(bar, "mVisible"))) return;
        LauncherFeatures.set(bar, "mVisible", visible);
        Object prior = LauncherFeatures.get(bar, "mCurrentAnimation");
        if (prior instanceof ViewPropertyAnimator) ((ViewPropertyAnimator) prior).cancel();
        LauncherFeatures.set(bar, "mCurrentAnimation", null);
        bar.animate().cancel();
        final List<View> buttons = new ArrayList<>();
        buttons(bar, buttons);
        if (visible) {
            MultiDrag.unlight();
            settle(bar);
            bar.setVisibility(View.VISIBLE);
            bar.setAlpha(1f);
            for (int i = 0; i < buttons.size(); i++) {
                View v = buttons.get(i);
                // Buttons start 45 ms apart after 110 ms: the third button (i = 2) starts at 200
                // ms.
                if (!MultiDrag.hiding(v)) inflate(v, 110L + i * 45L, null);
            }
            return;
        }
        // If the bar is already invisible or has no visible buttons, it is finished at once with
        // no animation.
        if (bar.getAlpha() <= 0f || bar.getVisibility() != View.VISIBLE || buttons.isEmpty()) {
            finish(bar, buttons);
            return;
        }
        // Shared countdown of pending deflates; the last one to finish runs finish, unless the bar
        // was made visible again meanwhile.
        final int[] left = {buttons.size()};
        for (int i = 0; i < buttons.size(); i++) {
            deflate(buttons.get(i), i * 25L, new Runnable() {
                @Override public void run() {
                    if (--left[0] != 0
                            || Boolean.TRUE.equals(LauncherFeatures.get(bar, "mVisible"))) return;
                    finish(bar, buttons);
                }
            });
        }
    }

    private static void finish(ViewGroup bar, List<View> buttons) {
        bar.setAlpha(0f);
        // Buttons are reset to full scale and alpha while the bar is transparent, ready for the
        // next show.
        for (View v : buttons) { stop(v); apply(v, 1f, 1f); }
        settle(bar);
        // Runs the bar's stored fade-end runnable, which the skipped original animation would
        // otherwise have triggered.
        Object end = LauncherFeatures.get(bar, "mFadeAnimationEndRunnable");
        if (end instanceof Runnable) ((Runnable) end).run();
    }

    private static void settle(View v) {
        try {
            if (LauncherFeatures.type("ButtonDropTarget").isInstance(v)) {
                // Clears a leftover horizontal offset unless MultiDrag holds the button; recursion
                // stops at drop-target buttons.
                if (!MultiDrag.holds(v) && v.getTranslationX() != 0f) v.setTranslationX(0f);
                return;
            }
        } catch (Throwable ignored) {}
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) settle(g.getChildAt(i));
        }
    }

    static void buttons(View v, List<View> out) {
        try {
            if (LauncherFeatures.type("ButtonDropTarget").isInstance(v)) {
                // Collects only visible drop-target buttons in child order, which sets each
                // button's stagger position; children of a button are not searched.
                if (v.getVisibility() == View.VISIBLE) out.add(v);
                return;
            }
        } catch (Throwable ignored) {}
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) buttons(g.getChildAt(i), out);
        }
    }
}
