/*
 * Draws a rim around dialog cards once a dialog has started, when Super Dark is in effect and rims
 * are enabled. install() hooks Dialog.onStart and posts rim() to the decor view. rim() checks the
 * content size, skips near-full-height or already marked content and takes a corner radius from
 * the window background. It then attaches a DoodleOverlay.Rim as the content's foreground or, for
 * full-width content, as an overlay sized to a card found by composed(). An additional instance
 * field on the content view marks it, so later starts do not add a second rim.
 */
package io.github.zenleza;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a rim around dialog cards while Super Dark is in effect and rims are enabled.
 */
final class SuperDarkDialogs {
    private SuperDarkDialogs() {}

    static void install() {
        // Errors in the callback are swallowed so the dialog's own start is not disturbed.
        Xp.hookAllMethods(Dialog.class, "onStart", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param p) {
                try {
                    final Dialog d = (Dialog) p.thisObject;
                    Window w = d.getWindow();
                    if (w == null) return;
                    final View deco = w.getDecorView();
                    // Deferred to the decor view's message queue so sizes may be known by then;
                    // rim() still returns if the content has no width or height.
                    deco.post(new Runnable() {
                        @Override public void run() {
                            try { rim(d, deco); } catch (Throwable ignored) {}
                        }
                    });
                } catch (Throwable ignored) {}
            }
        });
    }

    private static void rim(Dialog d, View deco) {
        Context ctx = d.getContext();
        // Rechecked when the posted task runs, since the dialog may have been dismissed in the
        // meantime.
        if (!d.isShowing() || !SuperDark.inEffect(ctx) || !GlassRim.superDarkRims(ctx)) return;
        View content = deco.findViewById(android.R.id.content);
        if (content == null || content.getWidth() <= 0 || content.getHeight() <= 0) return;
        // already rimmed?
        if (content.getForeground() instanceof DoodleOverlay.Rim
                || Xp.getAdditionalInstanceField(content, "zenleza_rim") != null) return;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // skip content that fills almost the whole screen height.
        if (content.getHeight() >= dm.heightPixels * 0.9f) return;

        float radius = cornerRadius(deco.getBackground());
        if (radius <= 0f) radius = FrostedSurface.dp(ctx, 28f); // default when no corner radius is found
        DoodleOverlay.Rim rim = new DoodleOverlay.Rim(radius, FrostedSurface.dp(ctx, 1.5f));
        // narrower than the screen: the content itself is the card, so the rim becomes its foreground.
        if (content.getWidth() < dm.widthPixels * 0.97f) {
            // An existing foreground is kept and the content is not marked, so the check runs
            // again on the next onStart.
            if (content.getForeground() == null) {
                content.setForeground(rim);
                Xp.setAdditionalInstanceField(content, "zenleza_rim", rim);
            }
        } else {
            // Full-width content: find the card bounds through accessibility, with a fixed inset fallback
            // for dialogs whose class name contains "compose".
            Rect bounds = composed(content);
            if (bounds == null && d.getClass().getName().contains("compose")) {
                // Example: 1080 px wide content gets an 81 px inset per side, giving a card from
                // 81 to 999 across the full height.
                int inset = Math.round(content.getWidth() * 0.075f);
                bounds = new Rect(inset, 0, content.getWidth() - inset, content.getHeight());
            }
            if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0) return;
            // Overlay drawables are drawn at their own bounds, so these are set before adding.
            rim.setBounds(bounds);
            content.getOverlay().add(rim);
            Xp.setAdditionalInstanceField(content, "zenleza_rim", rim);
        }
    }

    /**
     * Walks the view tree's accessibility nodes for a card narrower than 97% of the content and taller
     * than 80dp, so a full-screen node never wins. Bounds are relative to the content view.
     */
    private static Rect composed(View content) {
        List<View> pending = new ArrayList<>();
        pending.add(content);
        // Breadth-first over the view tree, visiting at most 60 views; children are appended as
        // each group is visited.
        for (int q = 0; q < pending.size() && q < 60; q++) {
            View v = pending.get(q);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pending.add(((ViewGroup) v).getChildAt(i));
            }
            try {
                AccessibilityNodeProvider p = v.getAccessibilityNodeProvider();
                if (p == null) continue;
                // getChildId is not public API, so it is reached by reflection; if the lookup
                // fails, the catch moves on to the next view.
                Method child = AccessibilityNodeInfo.class.getDeclaredMethod("getChildId", int.class);
                child.setAccessible(true);
                List<AccessibilityNodeInfo> nodes = new ArrayList<>();
                // View.NO_ID asks the provider for its root node.
                AccessibilityNodeInfo h = p.createAccessibilityNodeInfo(View.NO_ID);
                if (h == null) continue;
                nodes.add(h);
                int[] loc = new int[2];
                content.getLocationOnScreen(loc);
                // A second breadth-first walk over virtual nodes, capped at 40 collected nodes;
                // the root at index 0 is never returned.
                for (int i = 0; i < nodes.size() && i < 40; i++) {
                    AccessibilityNodeInfo n = nodes.get(i);
                    Rect b = new Rect();
                    n.getBoundsInScreen(b);
                    // Screen bounds are shifted by the content's screen position so the result is
                    // in content coordinates.
                    b.offset(-loc[0], -loc[1]);
                    if (i > 0 && b.width() > 0 && b.width() < content.getWidth() * 0.97f
                            && b.height() > FrostedSurface.dp(content.getContext(), 80f)) return b;
                    for (int c = 0; c < n.getChildCount() && nodes.size() < 40; c++) {
                        long id = (Long) child.invoke(n, c);
                        // The upper 32 bits of the long child id are passed as the virtual view
                        // id.
                        AccessibilityNodeInfo cn = p.createAccessibilityNodeInfo((int) (id >>> 32));
                        if (cn != null) nodes.add(cn);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Follows up to four wrapper levels (an InsetDrawable's inner drawable or a LayerDrawable's
     * first layer) until a GradientDrawable gives its radius; anything else, a deeper chain or an
     * error yields 0, which rim() replaces with 28dp.
     */
    private static float cornerRadius(Drawable bg) {
        for (int i = 0; i < 4 && bg != null; i++) {
            try {
                if (bg instanceof GradientDrawable) return (Float) Xp.callMethod(bg, "getCornerRadius");
                if (bg instanceof InsetDrawable) bg = ((InsetDrawable) bg).getDrawable();
                else if (bg instanceof LayerDrawable && ((LayerDrawable) bg).getNumberOfLayers() > 0)
                    bg = ((LayerDrawable) bg).getDrawable(0);
                else return 0f;
            } catch (Throwable e) {
                return 0f;
            }
        }
        return 0f;
    }
}
