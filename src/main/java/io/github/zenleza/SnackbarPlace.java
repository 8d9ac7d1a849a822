/*
 * After a launcher snackbar is shown, finds the snackbar view in the drag layer and shifts it
 * vertically so its center sits midway between the lowest visible workspace label and the top of
 * the hotseat icons. The callback first applies PillFrost to the view when SuperDark is in effect,
 * then calls place. place stops unless the hotseat and workspace are shown and nearly opaque and
 * neither All Apps nor a floating view is open. The two recursive searches return NaN when they
 * find no visible BubbleTextView, and NaN blocks the move. Every failure is swallowed, which
 * leaves the snackbar where it was.
 */
package io.github.zenleza;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*
 * Moves launcher snackbars into the gap between the lowest workspace label
 * and the top of the hotseat icons.
 */
final class SnackbarPlace {
    private SnackbarPlace() { }

    static void install() {
        try {
            final Class<?> snackbar = LauncherFeatures.type("views.Snackbar");
            Xp.hookAllMethods(snackbar, "show", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    try {
                        // Only show calls whose first argument is an Activity are handled, because
                        // that activity supplies the drag layer and the launcher fields.
                        if (param.args.length == 0 || !(param.args[0] instanceof Activity)) return;
                        Activity activity = (Activity) param.args[0];
                        ViewGroup layer = (ViewGroup) LauncherFeatures.call(activity, "getDragLayer");
                        View view = null;
                        // Searches from the topmost child down, so the most recently added
                        // snackbar instance is the one moved.
                        for (int i = layer.getChildCount() - 1; i >= 0; i--) {
                            if (snackbar.isInstance(layer.getChildAt(i))) {
                                view = layer.getChildAt(i);
                                break;
                            }
                        }
                        if (view != null) {
                            if (SuperDark.inEffect(activity)) {
                                try { PillFrost.apply(view, view, true); }
                                catch (Throwable ignored) { }
                            }
                            place(activity, layer, view);
                        }
                    } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }
    }

    private static void place(Activity activity, ViewGroup layer, View view) throws Exception {
        View hotseat = (View) LauncherFeatures.get(activity, "mHotseat");
        ViewGroup pages = (ViewGroup) LauncherFeatures.get(activity, "mWorkspace");
        // An alpha below 0.9 on either view counts as hidden or mid-transition, and the snackbar
        // is then left untouched.
        if (hotseat == null || pages == null || !hotseat.isShown() || hotseat.getAlpha() < 0.9f
            || !pages.isShown() || pages.getAlpha() < 0.9f) return;
        // Leave the snackbar alone while All Apps is visibly open.
        try {
            View apps = (View) LauncherFeatures.call(activity, "getAppsView");
            // All Apps counts as open when it is shown, not nearly transparent, and slid up above
            // half the layer height.
            if (apps != null && apps.isShown() && apps.getAlpha() > 0.1f
                && apps.getTranslationY() < layer.getHeight() * 0.5f) return;
        } catch (Throwable ignored) { }
        // Leave the snackbar alone while a floating launcher view is open.
        try {
            Class<?> abstractFloatingView = LauncherFeatures.type("AbstractFloatingView");
            if (Xp.callStaticMethod(abstractFloatingView, "getOpenView", activity, 1) != null) return;
        } catch (Throwable ignored) { }

        int[] layerOrigin = new int[2];
        layer.getLocationOnScreen(layerOrigin);
        // Only the current workspace page is searched for labels, and both searches measure
        // positions relative to the drag layer's screen origin.
        float labelBottom = lowestLabel(pages.getChildAt(((Number) LauncherFeatures.call(pages, "getCurrentPage")).intValue()), layerOrigin);
        float rowTop = highestIcon(hotseat, layerOrigin);
        // A move needs a real gap: if either search found nothing, or the icons start at or above
        // the label bottom, nothing changes.
        if (Float.isNaN(labelBottom) || Float.isNaN(rowTop) || rowTop <= labelBottom) return;
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // natural is the snackbar center with no translation, taken as resting on the layer bottom
        // above its bottom margin. E.g. labels end at 1500, icons start at 1700, layer 2000 high,
        // margin 100, height 80: target 1600, natural 1860, translation -260.
        float target = (labelBottom + rowTop) / 2f;
        float natural = layer.getHeight() - p.bottomMargin - p.height / 2f;
        view.setTranslationY(target - natural);
    }

    /**
     * Returns the largest label bottom among visible BubbleTextViews under view, measured as
     * baseline plus font descent scaled by scaleY and offset from the layer origin; NaN when there
     * are none.
     */
    private static float lowestLabel(View view, int[] layer) {
        if (view instanceof TextView && LauncherFeatures.type("BubbleTextView").isInstance(view) && view.isShown()) {
            TextView text = (TextView) view;
            int[] screen = new int[2];
            text.getLocationOnScreen(screen);
            float descent = text.getBaseline() + text.getPaint().getFontMetrics().descent;
            return screen[1] - layer[1] + descent * text.getScaleY();
        }
        float result = Float.NaN;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                float value = lowestLabel(group.getChildAt(i), layer);
                if (!Float.isNaN(value) && (Float.isNaN(result) || value > result)) result = value;
            }
        }
        return result;
    }

    /**
     * Returns the smallest icon top among visible BubbleTextViews under view, taken as the view
     * top plus its scaled top padding; NaN when there are none.
     */
    private static float highestIcon(View view, int[] layer) {
        if (view instanceof TextView && LauncherFeatures.type("BubbleTextView").isInstance(view) && view.isShown()) {
            int[] bounds = new int[2];
            view.getLocationOnScreen(bounds);
            return bounds[1] - layer[1] + view.getPaddingTop() * view.getScaleY();
        }
        float result = Float.NaN;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                float value = highestIcon(group.getChildAt(i), layer);
                if (!Float.isNaN(value) && (Float.isNaN(result) || value < result)) result = value;
            }
        }
        return result;
    }
}
