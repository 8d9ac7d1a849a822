/*
 * Marks settings rows for paid features and keeps their appearance in step with unlock state.
 * decorate tags a row with "paid.row:" plus its key and inserts a badge before the trailing
 * control. When that control is a Switch, decorate wraps it with a clickable cover that shows the
 * purchase prompt. apply walks any view tree and acts on these string tags: it shows badges, hides
 * covers for unlocked keys, disables locked switches and dims a locked row's children. intercept
 * lets callers stop an action for a locked key and show the prompt instead.
 */
package io.github.zenleza;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

final class PatronUi {
    private PatronUi() {}

    private static void prompt(Activity activity, String key) {
        // Only the Watch eSIM key leads to the one-time eSIM purchase; every other key opens
        // PatronPaper with 0.
        if ("zenleza_watch_esim_qr".equals(key)) EsimPurchase.open(activity);
        else PatronPaper.open(activity, 0, null);
    }

    static void decorate(Activity activity, LinearLayout row, String key) {
        // Rows for keys that are not protected are left untouched.
        if (!PatronAccess.protectedKey(key)) return;
        row.setTag("paid.row:" + key);
        boolean watch = "zenleza_watch_esim_qr".equals(key);
        DollarBadgeView badge = new DollarBadgeView(activity, watch);
        badge.setContentDescription(watch ? "$10 one-time eSIM purchase" : "Patreon feature");
        badge.setTag("patron.badge");
        // The row's trailing control is taken to be its last child.
        View control = row.getChildAt(row.getChildCount() - 1);
        if (control instanceof Switch) {
            // Wrap the switch with a touch cover that opens the purchase prompt while locked
            ViewGroup.LayoutParams params = control.getLayoutParams();
            float density = activity.getResources().getDisplayMetrics().density;
            // The width is at least 64 dp, or the switch's minimum track width plus padding if
            // that is larger. For example, at density 2 that is 128 px versus 100 + 20. The height
            // is fixed at 48 dp.
            params.width = Math.max(Math.round(64 * density), ((Switch) control).getSwitchMinWidth()
                    + control.getPaddingLeft() + control.getPaddingRight());
            params.height = Math.round(48 * density);
            // The switch must leave the row before joining the holder, because a view can have
            // only one parent.
            row.removeView(control);
            FrameLayout holder = new FrameLayout(activity);
            control.setTag("patron.switch");
            holder.addView(control, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            View touch = new View(activity);
            touch.setTag("patron.cover");
            touch.setContentDescription(watch ? "Unlock Watch eSIM · $10 one-time purchase"
                    : "Unlock this feature with Patreon");
            touch.setClickable(true);
            touch.setFocusable(true);
            touch.setOnClickListener(v -> prompt(activity, key));
            // Added after the switch, so the full-size cover sits on top and takes taps across the
            // holder.
            holder.addView(touch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            row.addView(holder, params);
        }
        int width = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                Math.round(32 * activity.getResources().getDisplayMetrics().density));
        // The margin is a third of the badge width, e.g. 24 dp at density 2 is 48 px, so the
        // margin is 16 px.
        params.leftMargin = width / 3;
        // Index count minus 1 puts the badge just before the last child, which is the switch
        // holder when one was built; Math.max keeps the index at 0 for an empty row.
        row.addView(badge, Math.max(0, row.getChildCount() - 1), params);
        // Applies the current unlock state at once, so a new cover and switch start in the right
        // state.
        apply(row);
    }

    static void navigationBadge(Activity activity, LinearLayout row, String key) {
        DollarBadgeView badge = new DollarBadgeView(activity, "Pixel watch".equals(key), "Google apps".equals(key));
        badge.setTag("patron.badge");
        badge.setContentDescription("Pixel watch".equals(key) ? "$10 one-time eSIM purchase"
                : "Patreon feature");
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Math.round(28 * density), Math.round(34 * density));
        params.leftMargin = Math.round(8 * density);
        params.rightMargin = Math.round(2 * density);
        // Uses the same placement as decorate, just before the row's last child.
        row.addView(badge, Math.max(0, row.getChildCount() - 1), params);
        apply(row);
    }

    static void apply(View root) { apply(root, null); }

    // Walks the tree; a paid row's key applies to all views below it
    private static void apply(View view, String inherited) {
        Object raw = view.getTag();
        String tag = raw instanceof String ? (String) raw : "";
        // "paid.row:" is 9 characters, so the rest of the tag is the key. That key is handed down
        // to every descendant, and views outside any paid row carry null and use the global
        // unlocked state.
        String key = tag.startsWith("paid.row:") ? tag.substring(9) : inherited;
        boolean unlocked = key == null ? PatronAccess.unlocked() : PatronAccess.allowed(view.getContext(), key);
        if ("patron.badge".equals(tag)) { view.setVisibility(View.VISIBLE); view.setAlpha(1f); }
        if ("patron.cover".equals(tag)) view.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        if ("patron.switch".equals(tag) && !unlocked) view.setEnabled(false);
        if (tag.startsWith("paid.row:")) {
            view.setAlpha(1f);
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // In a locked row each child except the badge drops to 0.68 alpha; in an unlocked
                // row all children return to 1.
                child.setAlpha("patron.badge".equals(child.getTag()) || unlocked ? 1f : .68f);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Passes the resolved key down, so covers and switches nested in a paid row are judged
            // by that row's key.
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i), key);
        }
        view.invalidate();
    }
    static boolean intercept(Activity activity, String key) {
        // False means the caller may go ahead; true means the prompt was shown and the action
        // should stop.
        if (!PatronAccess.protectedKey(key) || PatronAccess.allowed(activity, key)) return false;
        prompt(activity, key);
        return true;
    }
}
