/*
 * Builds floating drop targets over the app drawer's search bar when a drawer app is dragged, and
 * tracks the drag against them. arm creates the add pill, plus a narrower remove pill beside it
 * when the dragged item is a drawer-folder member but not itself a folder. update and updateRemove
 * take drag-layer coordinates and each reports whether its own pill is the nearer one within
 * reach, so at most one of them returns true. All state is static and shared: the pill views,
 * their backgrounds, the hover states and the intro flag that holds back hover motion until the
 * entry animation ends. hide removes both pills and resets that state; it runs when arming fails,
 * and from the popup-close hook and release whenever no drawer drag is active.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Target pills shown while dragging a drawer app: add to home screen, and remove from its folder. */
final class DrawerHomeTarget {
    static final Rect bounds = new Rect();
    /**
     * Scratch buffer shared by every getLocationOnScreen call here; distance overwrites it, so arm
     * must use it before any later call.
     */
    static final int[] position = new int[2];
    static final int[] origin = new int[2];
    /**
     * Activity the current pills belong to; together with a non-null pill it makes repeated arm
     * calls in the same activity do nothing.
     */
    static Activity owner;
    static LinearLayout pill;
    private static GradientDrawable pillBackground;
    static GradientDrawable background;
    static LinearLayout removePill;
    static GradientDrawable removeBackground;
    /**
     * -1 while no pill is shown, 0 when idle, 2 when hovered; update compares against it so
     * stroke, motion and haptics change only on transitions.
     */
    static int hover = -1;
    static int removeHover;
    /**
     * intro is true while the add pill's entry animation runs, during which update skips motion.
     */
    static boolean intro, overRemove;

    static void install() {
        Xp.hookAllMethods(LauncherFeatures.type("popup.ArrowPopup"), "closeComplete",
                new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param param) {
                        // Keeps the pills up while the drag that armed them is still running.
                        if (!DrawerDrag.active()) hide();
                    }
                });
    }

    static void arm(View view) {
        if (!LauncherFeatures.on("zenleza_drawer_home_target")
                || LauncherFeatures.privateItem(view.getTag())) return;
        Activity activity = LauncherFeatures.activity.get();
        // Already armed for this activity, so keep the existing pills instead of rebuilding them.
        if (activity == null || (owner == activity && pill != null)) return;
        hide();
        try {
            ViewGroup dragLayer = (ViewGroup) LauncherFeatures.call(activity, "getDragLayer");
            Object apps = LauncherFeatures.call(activity, "getAppsView");
            View search = (View) LauncherFeatures.get(apps, "mSearchContainer");
            // A search bar with no size has not been laid out, so there is nothing to anchor the
            // pills to.
            if (search.getWidth() == 0 || search.getHeight() == 0) return;
            boolean folder = DrawerFolders.isDrawerMember(view.getTag())
                    && !DrawerFolders.isFolder(view.getTag());
            search.getLocationOnScreen(position);
            dragLayer.getLocationOnScreen(origin);
            int height = FrostedSurface.dp(activity, 54f);
            // Example at density 3 with a 1000px search bar and 1080px drag layer: a folder member
            // gets min(940, 1080-96) = 940, other items get min(840, 1080-144) = 840.
            int width = Math.min(folder
                    ? (int) (search.getWidth() * .94f) : (int) (search.getWidth() * .84f),
                    dragLayer.getWidth() - FrostedSurface.dp(activity, folder ? 32f : 48f));
            int gap = FrostedSurface.dp(activity, 8f);
            // Continuing the folder example: gap 24, mainWidth round(916 * .6) = 550, removeWidth
            // 940 - 24 - 550 = 366.
            int mainWidth = folder ? Math.round((width - gap) * .6f) : width;
            int removeWidth = width - gap - mainWidth;
            // Converts the search bar's screen position into drag-layer coordinates and centres
            // the combined pill width under it.
            int left = position[0] - origin[0] + (search.getWidth() - width) / 2;
            int top = position[1] - origin[1] + (search.getHeight() - height) / 2;
            LinearLayout addPill = makePill(activity, "Add to home screen", 3, folder,
                    "Drag here to add to home screen");
            // makePill stores the new background in pillBackground, so it must be copied out
            // before the next makePill call replaces it.
            background = pillBackground;
            addPill(dragLayer, addPill, mainWidth, height, left, top);
            owner = activity;
            pill = addPill;
            hover = 0;
            intro = true;
            animateIn(addPill, height, true);
            // The remove pill starts 45ms later and does not end the intro phase.
            if (folder) {
                LinearLayout removeDrop = makePill(activity, "Remove", 12, true,
                        "Drag here to take out of the folder");
                removeBackground = pillBackground;
                addPill(dragLayer, removeDrop, removeWidth, height,
                        left + mainWidth + gap, top);
                removePill = removeDrop;
                removeHover = 0;
                animateIn(removeDrop, height, false);
            }
        } catch (Throwable ignored) { hide(); }
    }

    /**
     * Builds one pill: frosted background, glyph and single-line label. As a side effect it leaves
     * the background in pillBackground for the caller to keep.
     */
    private static LinearLayout makePill(Activity activity, String text, int icon,
            boolean compact, String description) {
        LinearLayout pill = new LinearLayout(activity);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(FrostedSurface.dp(activity, compact ? 12f : 18f), 0,
                FrostedSurface.dp(activity, compact ? 12f : 18f), 0);
        pillBackground = FrostedSurface.drawable(activity, 40f);
        pill.setBackground(pillBackground);
        pill.setElevation(FrostedSurface.dp(activity, 9f));
        ((BackdropSurface) pillBackground).bind(pill);
        int small = FrostedSurface.dp(activity, compact ? 22f : 24f);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new LauncherGlyph(activity, icon));
        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(small, small);
        imageParams.rightMargin = FrostedSurface.dp(activity, compact ? 7f : 10f);
        pill.addView(image, imageParams);
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(compact ? 14.5f : 16);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setTextColor(LauncherFeatures.surface(activity,
                FrostedSurface.dark(activity) ? "system_on_surface_dark" : "system_on_surface_light",
                FrostedSurface.dark(activity) ? 0xffeee9f1 : 0xff202027));
        label.setSingleLine(true);
        pill.addView(label);
        pill.setContentDescription(description);
        // The description is set but the pill itself is excluded from accessibility.
        pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return pill;
    }

    /**
     * Uses the drag layer's own layout params so customPosition with x and y places the pill in
     * drag-layer coordinates, ignoring insets.
     */
    private static void addPill(ViewGroup dragLayer, View pill, int width, int height,
            int left, int top) throws Exception {
        Object params = LauncherFeatures.call(dragLayer, "generateLayoutParams",
                new FrameLayout.LayoutParams(width, height));
        LauncherFeatures.set(params, "customPosition", Boolean.TRUE);
        LauncherFeatures.set(params, "ignoreInsets", Boolean.TRUE);
        LauncherFeatures.set(params, "x", left);
        LauncherFeatures.set(params, "y", top);
        dragLayer.addView(pill, (ViewGroup.LayoutParams) params);
    }

    private static void animateIn(View pill, int height, boolean first) {
        pill.setTranslationY(0);
        Balloon.inflate(pill, first ? 0L : 45L, () -> {
            // Checking that this pill is still the current one keeps an end callback from a pill
            // already hidden from clearing the intro of a newer one.
            if (first && DrawerHomeTarget.pill == pill) {
                intro = false;
                motion();
            }
        });
    }

    /** Returns true while the drag is within reach of the folder-removal pill and not nearer to the home pill. */
    static boolean updateRemove(int x, int y, ViewGroup dragLayer) {
        LinearLayout pill = removePill;
        if (pill == null) { overRemove = false; return false; }
        dragLayer.getLocationOnScreen(origin);
        // Drag coordinates are relative to the drag layer; converting to screen space matches what
        // distance measures.
        int screenX = x + origin[0], screenY = y + origin[1];
        float remove = distance(pill, screenX, screenY);
        LinearLayout homePill = DrawerHomeTarget.pill;
        float home = homePill == null ? Float.MAX_VALUE : distance(homePill, screenX, screenY);
        // On equal distance the remove pill wins, matching the strict comparison in update, so
        // both methods never return true together.
        boolean nearest = remove <= reach(pill) && remove <= home;
        int state = nearest ? 2 : 0;
        if (state != removeHover) {
            removeHover = state;
            removeBackground.setStroke(FrostedSurface.dp(pill.getContext(), 1f),
                    state > 0 ? 0x66ffffff : 0x25ffffff);
            pill.animate().scaleX(state > 0 ? 1.035f : 1).scaleY(state > 0 ? 1.035f : 1)
                    .translationY(state > 0 ? -FrostedSurface.dp(pill.getContext(), 3f) : 0)
                    .setDuration(110).setInterpolator(new DecelerateInterpolator()).start();
        }
        // Feedback fires only on entry, as in update.
        if (nearest && !overRemove) pill.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        overRemove = nearest;
        return nearest;
    }

    /** Returns true while the drag is within reach of the home pill and nearer to it than to the removal pill. */
    static boolean update(int x, int y, ViewGroup dragLayer) {
        LinearLayout pill = DrawerHomeTarget.pill;
        if (pill == null) return false;
        dragLayer.getLocationOnScreen(origin);
        int screenX = x + origin[0], screenY = y + origin[1];
        float home = distance(pill, screenX, screenY);
        LinearLayout removeDrop = removePill;
        float remove = removeDrop == null ? Float.MAX_VALUE : distance(removeDrop, screenX, screenY);
        // Example at density 3: reach is 78px, so a point 62.8px outside the pill counts only if
        // the remove pill is farther still.
        boolean nearest = home <= reach(pill) && home < remove;
        int state = nearest ? 2 : 0;
        if (state != hover) {
            hover = state;
            background.setStroke(FrostedSurface.dp(pill.getContext(), 1f),
                    state > 0 ? 0x66ffffff : 0x25ffffff);
            // During intro the lift is skipped; the intro's end callback runs motion, which picks
            // up whatever hover is by then.
            if (!intro) motion();
            if (nearest) pill.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        return nearest;
    }

    private static float reach(View pill) {
        return FrostedSurface.dp(pill.getContext(), 26f);
    }

    /**
     * Distance from the point to the pill's rectangle, zero anywhere inside it. The hover lift is
     * subtracted so it does not shift the target. Example: rectangle 100..400 by 200..362 and
     * point (450, 400) give dx 50, dy 38 and about 62.8.
     */
    private static float distance(View pill, int x, int y) {
        pill.getLocationOnScreen(position);
        float left = position[0] - pill.getTranslationX();
        float top = position[1] - pill.getTranslationY();
        float right = left + pill.getWidth(), bottom = top + pill.getHeight();
        float dx = x < left ? left - x : x > right ? x - right : 0;
        float dy = y < top ? top - y : y > bottom ? y - bottom : 0;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    static void motion() {
        LinearLayout pill = DrawerHomeTarget.pill;
        if (pill == null) return;
        // Hovered pills scale up by 3.5% and rise 3dp; otherwise they return to rest.
        pill.animate().scaleX(hover > 0 ? 1.035f : 1)
                .scaleY(hover > 0 ? 1.035f : 1)
                .translationY(hover > 0 ? -FrostedSurface.dp(pill.getContext(), 3f) : 0)
                .setDuration(110).setInterpolator(new DecelerateInterpolator()).start();
    }

    static void release() {
        if (!DrawerDrag.active()) hide();
    }

    /** Removes both pills and resets the hover state. */
    static void hide() {
        // Fields are cleared before the deflate animations start, so update and updateRemove
        // return false at once while the views are still fading out.
        LinearLayout remove = removePill;
        removePill = null;
        removeBackground = null;
        removeHover = 0;
        overRemove = false;
        if (remove != null) {
            Balloon.deflate(remove, 0L, () -> {
                if (remove.getParent() instanceof ViewGroup) {
                    ((ViewGroup) remove.getParent()).removeView(remove);
                }
            });
        }
        LinearLayout old = pill;
        pill = null;
        owner = null;
        background = null;
        hover = -1;
        intro = false;
        if (old != null) {
            // Each view is detached from its parent only when its deflate finishes; the add pill
            // starts 25ms after the remove pill.
            Balloon.deflate(old, 25L, () -> { if (old.getParent() instanceof ViewGroup)
                ((ViewGroup) old.getParent()).removeView(old); });
        }
    }

}
