/*
 * Computes panel window sizes from the activity's decor view minus system insets and a 48dp
 * margin, with width capped at 560dp and both dimensions at least 1 px. fit applies those sizes to
 * a window and moves bottom-gravity windows to bottom centre, 16dp up. It also adds a layout
 * listener that clamps the window to the maximum height whenever its decor grows taller.
 */
package io.github.zenleza;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
    Sizes app panel windows to the window minus system insets and a margin,
    with a capped width, and lifts bottom-docked panels off the edge.
**/
final class AppPanelBounds {

    private AppPanelBounds() { }

    static int width(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Before the first layout the decor has zero size, so display metrics stand in.
        int width = root.getWidth() > 0 ? root.getWidth()
            : activity.getResources().getDisplayMetrics().widthPixels;
        WindowInsets insets = root.getRootWindowInsets();
        if (insets != null)
            width -= insets.getSystemWindowInsetLeft() + insets.getSystemWindowInsetRight();
        // For example, at density 2 a 1080 px wide window with no insets gives min(1080 - 96,
        // 1120), which is 984. The max(1, …) keeps very narrow windows from getting zero or
        // negative widths.
        return Math.max(1, Math.min(width - dp(activity, 48), dp(activity, 560)));
    }

    static int maxHeight(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int height = root.getHeight() > 0 ? root.getHeight()
            : activity.getResources().getDisplayMetrics().heightPixels;
        WindowInsets insets = root.getRootWindowInsets();
        if (insets != null)
            height -= insets.getSystemWindowInsetTop() + insets.getSystemWindowInsetBottom();
        return Math.max(1, height - dp(activity, 48));
    }

    static void fit(Activity activity, Window window, int preferredHeight) {
        fit(activity, window, width(activity), preferredHeight);
    }

    static void fit(Activity activity, Window window, int preferredWidth,
        int preferredHeight) {
        if (window == null) return;
        ToastMotion.watchWindow(window);
        // A non-positive preferred width means use the full panel width.
        int width = Math.min(width(activity), preferredWidth > 0 ? preferredWidth
            : width(activity));
        // Non-positive heights such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) pass through
        // unchanged; only positive heights are capped.
        int height = preferredHeight <= 0 ? preferredHeight : Math.min(preferredHeight,
            maxHeight(activity));
        window.setLayout(width, height);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Only windows already docked at the bottom are centred and lifted; with bottom gravity, y
        // counts up from the bottom edge.
        if ((attributes.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            attributes.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            attributes.y = dp(activity, 16);
            window.setAttributes(attributes);
        }
        View decor = window.getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Once the activity is finishing or destroyed, layout passes are ignored.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                int bounded = maxHeight(activity);
                // The height check stops the window from being re-laid out on every pass once it
                // already sits at the bound.
                if (decor.getHeight() > bounded && window.getAttributes().height != bounded)
                    window.setLayout(Math.min(width(activity), window.getAttributes().width), bounded);
            }
        });
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to whole pixels with rounding; 16dp at density 2.625 gives 42 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

}
