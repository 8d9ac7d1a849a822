package io.github.zenleza;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes the drawer folder cells aside while a folder is dragged over them.
 *
 * <p>The real drawer cells are translated by small offsets so that the dragged
 * folder appears to sit at the hovered position; on drop the move is persisted
 * through {@link DrawerFolders#moveFolder}.
 */
final class FolderPush {

    private static final long DELAY = 250L;
    private static final long MOVE_MS = 230L;

    // Decelerating eases: the motion starts fast and slows into its rest position.
    private static final android.view.animation.DecelerateInterpolator EASE_FOLLOW =
            new android.view.animation.DecelerateInterpolator(1.6f);
    private static final android.view.animation.DecelerateInterpolator EASE_MAGNET =
            new android.view.animation.DecelerateInterpolator(1.6f);
    private final View source;
    private final android.view.ViewGroup layer;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable task;
    private final java.util.Map<View, Boolean> moved = new java.util.IdentityHashMap<>();
    private int shown = -1;
    private int pending = -1;
    private boolean done;

    FolderPush(View held, android.view.ViewGroup overlay) {
        this.source = cellOf(held);
        this.layer = overlay;
    }

    /** The outermost enclosing folder cell of the held view. */
    private static View cellOf(View child) {
        ViewParent p = child.getParent();
        // Climbs while the parent is itself a folder-tagged view, so a nested cell resolves to the
        // outermost one; a held view with no such parent is returned unchanged.
        while (p instanceof View && ((View) p).getTag() != null
                && DrawerFolders.isFolder(((View) p).getTag())) {
            child = (View) p;
            p = child.getParent();
        }
        return child;
    }

    /** The finger moved: re-evaluate the hovered cell (finger position only). */
    void over(int fx, int fy) {
        if (done) {
            return;
        }
        List<View> cells = cells();
        // Pushing needs at least one other cell, and the source must still be among the collected
        // cells; otherwise the drag is ignored without undoing anything.
        if (cells.size() < 2 || !cells.contains(source)) {
            return;
        }
        // Only react while the finger is over the folder rows; elsewhere treat
        // it exactly like letting go.
        if (!overFolders(cells, fx, fy)) {
            away();
            return;
        }
        int best = -1;
        long bd = Long.MAX_VALUE;
        for (int i = 0; i < cells.size(); i++) {
            int[] c = centre(cells.get(i));
            // Squared distance in long, so the sum cannot overflow int for large screen offsets;
            // ties keep the earlier cell in sorted order.
            long d = (long) (c[0] - fx) * (c[0] - fx) + (long) (c[1] - fy) * (c[1] - fy);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        // Re-hovering the already pending cell must not restart the delay, or a slowly moving
        // finger would never trigger a push.
        if (best < 0 || best == pending) {
            return;
        }
        pending = best;
        if (task != null) {
            handler.removeCallbacks(task);
        }
        final int target = best;
        task = new Runnable() {
            public void run() {
                task = null;
                // The cell may already be shown, or the drag may have ended while this was queued,
                // so both are checked again when it runs.
                if (!done && target != shown) {
                    show(target);
                }
            }
        };
        // The push only happens after the finger rests on one cell for DELAY ms.
        handler.postDelayed(task, DELAY);
    }

    /** Whether the point sits within the pushable folder rows (vertically). */
    private boolean overFolders(List<View> cells, int fx, int fy) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        int slack = 0;
        for (View c : cells) {
            int[] b = base(c);
            top = Math.min(top, b[1]);
            bottom = Math.max(bottom, b[1] + c.getHeight());
            // The band is widened by a quarter of the tallest cell on each side, e.g. 120 px cells
            // give 30 px of slack above the top row and below the bottom row.
            slack = Math.max(slack, c.getHeight() / 4);
        }
        return fy >= top - slack && fy <= bottom + slack;
    }

    /** The finger left the pushable area: undo the pending/shown push before any
     *  drop commits, so the icon goes back to its original order. */
    private void away() {
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
        // Nothing was pending or shown, so there are no offsets to undo.
        if (pending < 0 && shown < 0) {
            return;
        }
        pending = -1;
        shown = -1;
        reset(true);
    }

    boolean active() {
        // False once committed or restored, even if indices are still set.
        return !done && (pending >= 0 || shown >= 0);
    }

    /**
     * Drop the source at the hovered cell and persist the move.
     */
    boolean commit() {
        if (done) {
            return false;
        }
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
        List<View> cells = cells();
        int from = cells.indexOf(source);
        // A pending target wins over the shown one, so a drop during the delay still lands where
        // the finger is.
        int to = pending >= 0 ? pending : shown;
        // Set before any early return so later over() calls and a second commit() are ignored.
        done = true;
        Integer movedId = from < 0 ? null : DrawerFolders.folderIds.get(source.getTag());
        Integer anchorId = (to < 0 || to >= cells.size())
                ? null : DrawerFolders.folderIds.get(cells.get(to).getTag());
        // Any unresolved index or id, or dropping onto the source's own slot, leaves the order
        // untouched.
        if (from < 0 || to < 0 || to == from || movedId == null || anchorId == null) {
            reset(true); // settled in place, nothing to persist
            return false;
        }

        // Hide the source until the drawer has been rebound with the new order.
        source.setAlpha(0f);
        View preRoot = (View) source.getParent();
        // The boolean tells moveFolder whether the source moves forward past the anchor; on
        // failure offsets are cleared at once and the source is shown again.
        if (!DrawerFolders.moveFolder(movedId, anchorId, to > from)) {
            source.setAlpha(1f);
            reset(false);
            return false;
        }
        settleAfterRebind(preRoot);
        return true;
    }

    /**
     * Clears the offsets and shows the source again after the next global
     * layout, or after a timeout if no layout happens.
     */
    private void settleAfterRebind(View preRoot) {
        final View root = preRoot != null ? preRoot : source;
        final View anchor = root.getRootView();
        // Whichever fires first, the layout listener or the timeout, settles; the flag makes the
        // other a no-op.
        final boolean[] settled = new boolean[1];
        final Runnable settle = new Runnable() {
            public void run() {
                if (settled[0]) {
                    return;
                }
                settled[0] = true;
                reset(false);
                source.setAlpha(1f);
            }
        };
        final ViewTreeObserver.OnGlobalLayoutListener lis =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        try {
                            anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (Throwable t) {
                            // ignore
                        }
                        settle.run();
                    }
                };
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(lis);
        // Fallback after 500 ms in case no global layout follows the rebind.
        handler.postDelayed(settle, 500);
    }

    void restore() {
        if (done) {
            return;
        }
        done = true;
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
        reset(true);
    }

    /** Show the source settled at {@code to}, every other cell shifted to
     *  vacate/fill it. */
    private void show(int to) {
        List<View> cells = cells();
        int from = cells.indexOf(source);
        if (from < 0 || to >= cells.size()) {
            return;
        }
        List<int[]> base = new ArrayList<>();
        for (View c : cells) {
            base.add(base(c));
        }
        // Each moved cell starts after the previous one, with a decaying stagger.
        long delay = 0L;
        float step = 30f;
        for (int i = 0; i < cells.size(); i++) {
            View c = cells.get(i);
            if (c == source) {
                continue;
            }
            int slotFrom;
            if (from < to) {
                // Moving forward, cells between from and to shift back one slot; e.g. from 1 to 3
                // sends cells 2 and 3 to slots 1 and 2.
                slotFrom = (i > from && i <= to) ? i - 1 : i;
            } else {
                // Moving backward, cells from to up to from shift forward one slot into the
                // vacated positions.
                slotFrom = (i >= to && i < from) ? i + 1 : i;
            }
            float tx = base.get(slotFrom)[0] - base.get(i)[0];
            float ty = base.get(slotFrom)[1] - base.get(i)[1];
            // Within one pixel of the target offset counts as already placed, so it is neither
            // re-animated nor staggered.
            if (Math.abs(c.getTranslationX() - tx) < 1f
                    && Math.abs(c.getTranslationY() - ty) < 1f) {
                continue; // already drawn at that offset (settled by a prior pass)
            }
            // Every cell given an offset is recorded, so reset() can return it to zero.
            moved.put(c, Boolean.TRUE);
            c.animate().cancel();
            c.animate().translationX(tx).translationY(ty).setDuration(MOVE_MS)
                    .setStartDelay(delay).setInterpolator(EASE_FOLLOW).start();
            delay += Math.round(step);
            // geometric: 30, 27, 24.3, 21.9 …
            step *= 0.9f;
        }
        shown = to;
    }

    private void reset(boolean animate) {
        for (View c : moved.keySet()) {
            c.animate().cancel();
            // Detached views are snapped back directly instead of animated.
            if (animate && c.isAttachedToWindow()) {
                c.animate().translationX(0f).translationY(0f).setDuration(MOVE_MS)
                        .setStartDelay(0).setInterpolator(EASE_MAGNET).start();
            } else {
                c.setTranslationX(0f);
                c.setTranslationY(0f);
            }
        }
        // Identity map keyed by view, so cells that compare equal are still tracked separately.
        moved.clear();
    }

    private List<View> cells() {
        List<View> out = new ArrayList<>();
        try {
            // Any failure to reach the drawer yields an empty list, which over() treats as nothing
            // to push.
            collect((View) LauncherFeatures.call(LauncherFeatures.activity.get(), "getAppsView"), out);
        } catch (Throwable t) {
            // ignore
        }
        // Order by base positions, i.e. ignoring any current push translation.
        final java.util.Map<View, int[]> pos = new java.util.IdentityHashMap<>();
        for (View c : out) {
            pos.put(c, base(c));
        }
        java.util.Collections.sort(out, new java.util.Comparator<View>() {
            public int compare(View a, View b) {
                int[] pa = pos.get(a);
                int[] pb = pos.get(b);
                // Cells whose tops differ by more than half a cell height are in different rows;
                // otherwise they are ordered left to right.
                if (Math.abs(pa[1] - pb[1]) > a.getHeight() / 2) {
                    return pa[1] < pb[1] ? -1 : 1;
                }
                if (pa[0] < pb[0]) {
                    return -1;
                }
                if (pa[0] > pb[0]) {
                    return 1;
                }
                return 0;
            }
        });
        return out;
    }

    private void collect(View v, List<View> out) {
        if (v == null || v.getVisibility() == View.GONE) {
            return;
        }
        if (v instanceof FrameLayout && v.getTag() != null
                && DrawerFolders.isFolder(v.getTag())) {
            if (v.isAttachedToWindow() && v.getWidth() > 0
                    && (v == source || v.isShown())) {
                out.add(v);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private int[] base(View v) {
        int[] vr = new int[2];
        int[] ar = new int[2];
        v.getLocationOnScreen(vr);
        layer.getLocationOnScreen(ar);
        // Position relative to the overlay minus the current translation, i.e. the un-pushed slot
        // position.
        return new int[]{Math.round(vr[0] - ar[0] - v.getTranslationX()),
                Math.round(vr[1] - ar[1] - v.getTranslationY())};
    }

    private int[] centre(View v) {
        int[] b = base(v);
        return new int[]{b[0] + v.getWidth() / 2, b[1] + v.getHeight() / 2};
    }
}
