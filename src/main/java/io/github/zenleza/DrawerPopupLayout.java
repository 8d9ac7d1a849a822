package io.github.zenleza;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** App / folder quick-action popup inside the drawer. */
final class DrawerPopupLayout {
    private static final int ROW_DP = 48;
    /** Shrink-floor: a row may compress only to this height. */
    private static final int MIN_ROW_DP = 38;

    /** Gate to drawer entries: app icons and drawer folder members always;
     *  any other popup only while the app list is visible. */
    static boolean eligible(Object popup) {
        // A popup that is not a PopupContainer is never eligible; private items are excluded
        // before any other check.
        if (!LauncherFeatures.type("popup.PopupContainer").isInstance(popup)) return false;
        Object info = LauncherFeatures.get(popup, "itemInfo");
        if (LauncherFeatures.privateItem(info)) return false;
        if (!LauncherFeatures.type("model.data.AppInfo").isInstance(info)
                && !DrawerFolders.isDrawerMember(info)) {
            Activity a = LauncherFeatures.activity.get();
            if (a == null) return false;
            View appsView = (View) LauncherFeatures.call(a, "getAppsView");
            // The list counts as visible only when it is shown, not fully transparent and at least
            // partly on screen.
            return appsView.isShown() && appsView.getAlpha() > 0f
                    && appsView.getLocalVisibleRect(new Rect());
        }
        return true;
    }

    /** Top limit for the popup: below the search pill or the search container,
     *  else the top inset, plus a 12dp margin. */
    static int floor(ViewGroup dl) {
        View pill = DrawerHomeTarget.pill;
        // The pill is used only when it sits directly in this layer, because its "y" params are
        // layer-relative.
        if (pill != null && pill.getParent() == dl) {
            return ((Number) LauncherFeatures.get(pill.getLayoutParams(), "y")).intValue()
                    + pill.getLayoutParams().height
                    + FrostedSurface.dp(dl.getContext(), 12);
        }
        try {
            Object apps = LauncherFeatures.call(
                    LauncherFeatures.activity.get(), "getAppsView");
            View search = (View) LauncherFeatures.get(apps, "mSearchContainer");
            if (search.getHeight() > 0) {
                int[] a = new int[2], b = new int[2];
                search.getLocationOnScreen(a);
                dl.getLocationOnScreen(b);
                int base = FrostedSurface.dp(dl.getContext(), 54f);
                // The search bar is measured as its 54dp base height centred in the container; the
                // floor lies at the bottom of that centred base.
                return a[1] - b[1] + (search.getHeight() - base) / 2 + base
                        + FrostedSurface.dp(dl.getContext(), 12);
            }
        } catch (Throwable ignored) {}
        return ((Rect) LauncherFeatures.call(dl, "getInsets")).top
                + FrostedSurface.dp(dl.getContext(), 12);
    }

    /** Narrows the popup to at most 240dp with 48dp rows, 20dp icons and 14sp
     *  labels, and moves its children into a scrolling wrapper. Runs once per
     *  popup, marked by an additional instance field. */
    static void compact(ViewGroup popup) {
        if (!eligible(popup)) return;
        // The marker field makes compaction run once per popup; a second call would wrap the
        // existing ScrollView inside another wrapper.
        if (Xp.getAdditionalInstanceField(popup,
                "zenleza_compact_menu") != null) return;
        ViewGroup dl = (ViewGroup) LauncherFeatures.call(
                LauncherFeatures.activity.get(), "getDragLayer");
        int target = Math.min(popup.getMeasuredWidth(),
                FrostedSurface.dp(popup.getContext(), 240));
        // A popup that has not been measured yet has width 0 and is left unchanged.
        if (target <= 0) return;
        compactRows(popup, target);
        // Loose rows can't scroll, so the wrapper takes all the children.
        LinearLayout inner = new LinearLayout(popup.getContext());
        inner.setOrientation(LinearLayout.VERTICAL);
        // Carry the popup's iterate-children tag onto the wrapper views.
        Object menuTag = LauncherFeatures.get(popup, "mIterateChildrenTag");
        inner.setTag(menuTag);
        // Index 0 is removed before it is re-added, because a view can have only one parent at a
        // time.
        while (popup.getChildCount() > 0) {
            View child = popup.getChildAt(0);
            popup.removeViewAt(0);
            inner.addView(child);
        }
        // When the menu is taller than the room beside the icon, rows shrink
        // toward MIN_ROW_DP; the height is then capped at the chosen slot.
        ScrollView scroll = new ScrollView(popup.getContext()) {
            @Override
            protected void onMeasure(int wSpec, int hSpec) {
                // Rows are reset to full height on every measure pass, so a popup that earlier
                // shrank its rows grows back when more room appears.
                int row = FrostedSurface.dp(getContext(), ROW_DP);
                fitRows(inner, row);
                // Measured with an unspecified height first, so getMeasuredHeight() is the full
                // natural height of every row at the given row size.
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(
                        0, MeasureSpec.UNSPECIFIED));
                int natural = popup.getPaddingTop()
                        + popup.getPaddingBottom() + getMeasuredHeight();
                int room = sideRoom(popup, dl, natural);
                int total = natural;
                if (room > 0 && natural > room) {
                    int rows = countRows(inner);
                    if (rows > 0) {
                        // Height outside the rows.
                        int fixed = getMeasuredHeight() - rows * row;
                        // The per-row height is room minus padding and non-row height, split
                        // across rows, but never below MIN_ROW_DP. With 240dp of room, 16dp of
                        // padding, 8dp fixed and 6 rows, that is (240-16-8)/6 = 36dp, raised to
                        // 38dp.
                        int compact = Math.max(
                                FrostedSurface.dp(getContext(), MIN_ROW_DP),
                                (room - popup.getPaddingTop()
                                        - popup.getPaddingBottom() - fixed) / rows);
                        // Rows are re-measured only when they actually shrink; otherwise the
                        // natural height stands as the total.
                        if (compact < row) {
                            fitRows(inner, compact);
                            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(
                                    0, MeasureSpec.UNSPECIFIED));
                            total = popup.getPaddingTop()
                                    + popup.getPaddingBottom() + getMeasuredHeight();
                        }
                    }
                }
                int[] slot = slot(popup, dl, total);
                // Without a known icon, the available height is the span between the floor and the
                // bottom limit (12dp above the bottom inset).
                int avail = slot != null ? slot[1]
                        : dl.getHeight()
                        - ((Rect) LauncherFeatures.call(dl, "getInsets")).bottom
                        - floor(dl) - FrostedSurface.dp(getContext(), 12);
                if (avail >= total) {
                    super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(
                            total - popup.getPaddingTop()
                                    - popup.getPaddingBottom(),
                            MeasureSpec.AT_MOST));
                } else {
                    // Too tall for the slot: cap a little under the available
                    // height and let the rows scroll.
                    int limit = (int) (avail / 1.03f)
                            - popup.getPaddingTop() - popup.getPaddingBottom();
                    super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(
                            Math.max(1, limit), MeasureSpec.AT_MOST));
                }
            }
        };
        // Clip the scrolled rows to the wrapper's bounds.
        scroll.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        scroll.setClipToOutline(true);
        scroll.setTag(menuTag);
        scroll.setFillViewport(false);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(FrostedSurface.dp(popup.getContext(), 28f));
        scroll.addView(inner, new FrameLayout.LayoutParams(target,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        popup.addView(scroll, new LinearLayout.LayoutParams(target,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Xp.setAdditionalInstanceField(popup,
                "zenleza_compact_menu", true);
        // Measure now so place() sees the final height.
        popup.measure(0, 0);
        place(popup);
        // Later layouts can move the popup again, so the position is reapplied after each layout
        // change.
        popup.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or, int ob) {
                place(popup);
            }
        });
    }

    /** Visible DeepShortcutViews in the tree — the rows the scrollable wrapper
     *  can resize. */
    static int countRows(View v) {
        if (LauncherFeatures.type("shortcuts.DeepShortcutView").isInstance(v)) {
            // A GONE row takes no space, so it is not counted when rows share the room.
            return v.getVisibility() == View.GONE ? 0 : 1;
        }
        if (v instanceof ViewGroup) {
            int n = 0;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                n += countRows(((ViewGroup) v).getChildAt(i));
            return n;
        }
        return 0;
    }

    /** Sets every DeepShortcutView's layout height in the tree and lowers its
     *  minimum height to match. */
    static void fitRows(View v, int h) {
        if (LauncherFeatures.type("shortcuts.DeepShortcutView").isInstance(v)) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Only the params field is changed, with no requestLayout, because this runs during
            // onMeasure and the caller measures right after.
            if (lp != null && lp.height != h) {
                lp.height = h;
            }
            if (v.getMinimumHeight() > h) {
                v.setMinimumHeight(h);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                fitRows(((ViewGroup) v).getChildAt(i), h);
        }
    }

    /** Largest height (with margin) the menu could occupy on either icon
     *  side — the height rows shrink to fit. -1 when the icon is unknown. */
    static int sideRoom(ViewGroup popup, ViewGroup dl, int height) {
        Rect icon = iconRect(popup, dl);
        if (icon == null) return -1;
        Rect insets = (Rect) LauncherFeatures.call(dl, "getInsets");
        int gap = FrostedSurface.dp(popup.getContext(), 8f);
        int bottomLimit = dl.getHeight() - insets.bottom
                - FrostedSurface.dp(popup.getContext(), 12f);
        int top = floor(dl);
        // The space below starts under the icon plus the gap, or at the floor if that is lower
        // down.
        int below = bottomLimit - Math.max(icon.bottom + gap, top);
        // The space above keeps a 3% slack of the popup height below the floor. For a 300px popup
        // that is ceil(9.0) = 9px.
        int above = icon.top - gap - top - (int) Math.ceil(height * 0.03f);
        return Math.max(below, above);
    }

    /** Sets DeepShortcutView rows to 48dp high and the given width, with 14sp
     *  labels and 20dp icons; other groups are capped at the width. Recurses. */
    static void compactRows(View v, int width) {
        if (LauncherFeatures.type("shortcuts.DeepShortcutView").isInstance(v)) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // The row height is set before the minimum height, so the minimum height matches the
            // compacted row.
            lp.height = FrostedSurface.dp(v.getContext(), ROW_DP);
            lp.width = width;
            v.setLayoutParams(lp);
            v.setMinimumHeight(lp.height);
            v.setPadding(v.getPaddingLeft(), 0,
                    v.getPaddingRight(), 0);
            ((TextView) LauncherFeatures.get(v, "mBubbleText")).setTextSize(14f);
            View icon = (View) LauncherFeatures.get(v, "mIconView");
            ViewGroup.LayoutParams ilp = icon.getLayoutParams();
            ilp.width = ilp.height = FrostedSurface.dp(v.getContext(), 20);
            icon.setLayoutParams(ilp);
        } else if (v instanceof ViewGroup) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Containers are only narrowed, never widened.
            if (lp != null && lp.width > width) {
                lp.width = width;
                v.setLayoutParams(lp);
            }
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                compactRows(((ViewGroup) v).getChildAt(i), width);
        }
    }

    /** The popup's original view — app icon or drawer folder — as a layer
     *  rect, or null. */
    static Rect iconRect(ViewGroup popup, ViewGroup dl) {
        try {
            View icon = (View) LauncherFeatures.get(popup, "originalView");
            // For drawer folder members, anchor to the held icon's on-screen
            // geometry, scaled by its ancestors.
            if (DrawerFolders.isDrawerMember(LauncherFeatures.get(popup, "itemInfo"))) {
                View held = DrawerFolders.heldView.get();
                if (held != null && held.isAttachedToWindow() && held.getWidth() > 0) {
                    int[] a = new int[2], b = new int[2];
                    held.getLocationOnScreen(a);
                    dl.getLocationOnScreen(b);
                    Rect heldRect = new Rect(a[0] - b[0], a[1] - b[1],
                            a[0] - b[0] + Math.round(held.getWidth() * held.getScaleX() * scaleOf(held)),
                            a[1] - b[1] + Math.round(held.getHeight() * held.getScaleY() * scaleOf(held)));
                    if (!heldRect.isEmpty()) return heldRect;
                }
            }
            if (icon == null || !icon.isAttachedToWindow()) return null;
            Rect r = new Rect();
            try {
                // This call gives the icon's rect in drag-layer coordinates, including transforms.
                // If it throws, screen locations with the icon's own scale are used instead.
                LauncherFeatures.call(dl, "getDescendantRectRelativeToSelf", icon, r);
            } catch (Throwable t) {
                // Fall back to screen locations.
                int[] a = new int[2], b = new int[2];
                icon.getLocationOnScreen(a);
                dl.getLocationOnScreen(b);
                r.set(a[0] - b[0], a[1] - b[1],
                        a[0] - b[0] + Math.round(icon.getWidth() * icon.getScaleX()),
                        a[1] - b[1] + Math.round(icon.getHeight() * icon.getScaleY()));
            }
            return r.isEmpty() ? null : r;
        } catch (Throwable t) {
            return null;
        }
    }

    private static float scaleOf(View v) {
        float s = 1f;
        ViewParent p = v.getParent();
        // Parents with a zero or negative scaleX are skipped, so a collapsed ancestor cannot zero
        // out the size.
        while (p instanceof View) { if (((View) p).getScaleX() > 0) s *= ((View) p).getScaleX(); p = p.getParent(); }
        return s;
    }

    /** Chosen [y, height] slot: below the icon when it fits; else above it;
     *  failing both, anywhere between the floor and the bottom limit; else
     *  the larger side. */
    static int[] slot(ViewGroup popup, ViewGroup dl, int needed) {
        Rect icon = iconRect(popup, dl);
        if (icon == null) return null;
        Rect insets = (Rect) LauncherFeatures.call(dl, "getInsets");
        int gap = FrostedSurface.dp(popup.getContext(), 8f);
        int bottomLimit = dl.getHeight() - insets.bottom
                - FrostedSurface.dp(popup.getContext(), 12f);
        int floor = floor(dl);
        int below = bottomLimit - Math.max(icon.bottom + gap, floor);
        int above = icon.top - gap - floor - (int) Math.ceil(needed * 0.03f);
        // A slot is {top y, available height}. Below is preferred; above is used only when below
        // cannot hold the needed height.
        if (below >= needed) return new int[]{Math.max(icon.bottom + gap, floor), below};
        // The y is placed so the popup ends one gap above the icon.
        if (above >= needed) return new int[]{icon.top - gap - needed, above};
        int slack = (int) Math.ceil(needed * 0.03f);
        // If neither side fits but the whole span between floor and bottom does, the popup is
        // pinned to the bottom limit or to the floor plus slack, whichever lies on the roomier
        // side, and may overlap the icon.
        if (bottomLimit - floor - slack >= needed)
            return new int[]{below >= above ? bottomLimit - needed : floor + slack,
                    needed};
        // When nothing fits, the larger side is returned with its full height, and the ScrollView
        // scrolls the rest.
        return below >= above ? new int[]{Math.max(icon.bottom + gap, floor), below}
                : new int[]{icon.top - gap - above, above};
    }

    /** Moves the popup to its slot, or keeps it between the floor and the
     *  bottom limit when the icon is unknown. */
    static void place(ViewGroup popup) {
        try {
            placeNow(popup);
        } catch (Throwable t) {
            // Positioning is cosmetic; failures are ignored.
        }
    }

    private static void placeNow(ViewGroup popup) {
        if (!eligible(popup)) return;
        if (!(popup.getParent() instanceof ViewGroup)) return;
        ViewGroup dl = (ViewGroup) popup.getParent();
        Rect insets = (Rect) LauncherFeatures.call(dl, "getInsets");
        int[] s = slot(popup, dl, popup.getMeasuredHeight());
        float y;
        if (s != null) {
            y = s[0];
        } else {
            // With no icon, the popup is clamped between the floor plus 3% slack and the bottom
            // limit. The floor wins when both cannot be met.
            int top = floor(dl) + (int) Math.ceil(popup.getMeasuredHeight() * 0.03f);
            int bottomLimit = dl.getHeight() - insets.bottom
                    - FrostedSurface.dp(popup.getContext(), 12f);
            y = Math.max(top, Math.min(popup.getY(), bottomLimit - popup.getMeasuredHeight()));
        }
        // Moves under half a pixel are ignored. Otherwise setY would trigger another layout and
        // loop through the layout listener.
        if (Math.abs(y - popup.getY()) > 0.5f) {
            popup.setY(y);
            // The arrow no longer points at the icon once the popup moved.
            View arrow = (View) LauncherFeatures.get(popup, "mArrow");
            if (arrow != null) arrow.setVisibility(View.INVISIBLE);
        }
    }

}
