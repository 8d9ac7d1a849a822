/*
 * Sets an icon label's text size and side padding from the launcher's device profile. Labels
 * flagged as drawer folder labels or two-line cells are left alone. When zenleza_icon_label_size
 * is on, the size is scaled and the side padding capped. The first call records the original
 * padding under zenleza_native_label_padding, and later calls start from it. Any failure ends the
 * update silently.
 */
package io.github.zenleza;

import android.util.TypedValue;
import android.widget.TextView;

final class LauncherLabelSizing {
    static void apply(TextView view) {
        try {
            if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(view,
                    "zenleza_drawer_folder_label")) || Boolean.TRUE.equals(Xp.getAdditionalInstanceField(view, "zenleza_two_line_cell")))
                return;
            int display = ((Number) LauncherFeatures.get(view, "mDisplay")).intValue();
            // Display 0 uses the workspace profile; 1, 8 and 9 use the all-apps profile. Any other
            // display leaves the view untouched.
            String field = display == 0 ? "mWorkspaceProfile" : display == 1 || display == 8 || display == 9 ? "mAllAppsProfile" : null;
            if (field == null) return;
            float base = ((Number) LauncherFeatures.get(LauncherFeatures.get(LauncherFeatures.get(view, "mDeviceProfile"), field), "iconTextSizePx")).floatValue();
            boolean custom = LauncherFeatures.on("zenleza_icon_label_size");
            float size = base * (custom ? IconLabelScale.factor(LauncherFeatures.labelLevel) : 1f);
            // The 0.1px tolerance skips setting an unchanged size, which would otherwise trigger a
            // new layout on every call.
            if (Math.abs(view.getTextSize() - size) > 0.1f) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Remember the launcher's own horizontal padding so it can be restored later.
            Object saved = Xp.getAdditionalInstanceField(view, "zenleza_native_label_padding");
            // Recorded only once, so padding trimmed by an earlier call is never taken as the
            // original.
            if (!(saved instanceof int[])) {
                saved = new int[]{view.getPaddingLeft(), view.getPaddingRight()};
                Xp.setAdditionalInstanceField(view, "zenleza_native_label_padding", saved);
            }
            int[] p = (int[]) saved;
            int max = LauncherFeatures.dp(view.getContext(), 2f);
            // With the feature on, each side is capped at max. With max 4, a 12px side becomes 4
            // and a 3px side stays 3. With it off, the recorded values come back.
            int left = custom ? Math.min(p[0], max) : p[0];
            int right = custom ? Math.min(p[1], max) : p[1];
            if (left != view.getPaddingLeft() || right != view.getPaddingRight())
                view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
        } catch (Throwable ignored) {
        }
    }
}
