/*
 * Reorders the icons of an open folder while one or more icons are dragged inside it, and stores
 * the new order. start snapshots the icons in reading order, and over is called with drag
 * positions: it resolves a target rank and, after a short delay, shows a preview with empty slots
 * at that rank. commit writes the final order into the stored folder record and the folder's
 * contents, while restore and leave put the original arrangement back. The instance keeps shared
 * state in done, arranged, shownRank and pendingRank, and once done is set, over, commit, restore
 * and leave do nothing. layout records icon positions before rearranging and animates from them on
 * the next pre-draw.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class FolderReorder {

    /**
     * Debounce for previews: over reposts its runnable whenever the hovered rank changes, so a
     * preview appears only after the pointer stays on one rank for 250 ms.
     */
    private static final long DELAY = 250;
    private static final long MOVE_MS = 230;
    private static final DecelerateInterpolator EASE = new DecelerateInterpolator(1.6f);

    private final View folder;
    private final ViewGroup paged;
    private final View source;
    /**
     * Icons in reading order at drag start. Every split into rest and group, and every revert, is
     * derived from this list.
     */
    private final List<View> original;
    /**
     * Index of the source in original. start already checked that the source is present, so the
     * clamp to 0 only guards the -1 case.
     */
    private final int startRank;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable pending;
    /**
     * Rank of the preview on screen. It starts at startRank, so hovering the icon's own slot shows
     * nothing.
     */
    private int shownRank;
    /**
     * Group size when the last preview was drawn. groupChanged compares against it, so a change in
     * the multi-drag selection repaints the preview even at an unchanged rank.
     */
    private int lastGroupSize = 1;
    /**
     * True once show has laid out a preview. It tells commit, restore and leave whether the grid
     * must be put back.
     */
    private boolean arranged;
    private boolean done;
    /**
     * Screen point (horizontal centre, top edge) of the drag view at drop time. layout's pre-draw
     * uses it once to slide the source icon in from there, then clears it.
     */
    private int[] dropFrom;

    /**
     * Returns null when the folder has no record, its record has sort mode AUTO, the source is not
     * among the folder's icons, or any reflective lookup throws; callers must treat null as "no
     * reordering".
     */
    static FolderReorder start(View folder, View source) {
        try {
            LauncherData.Folder record = DrawerFolders.record(
                    LauncherFeatures.get(folder, "mInfo"));
            if (record == null || record.sort == FolderSort.AUTO) {
                return null;
            }
            ViewGroup content = (ViewGroup) LauncherFeatures.get(folder, "mContent");
            List<View> order = new ArrayList<>();
            for (Object view : (List<?>) LauncherFeatures.call(folder, "getIconsInReadingOrder")) {
                if (view instanceof View) {
                    order.add((View) view);
                }
            }
            if (!order.contains(source)) {
                return null;
            }
            return new FolderReorder(folder, content, source, order);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private FolderReorder(View folder, ViewGroup paged, View source, List<View> order) {
        this.folder = folder;
        this.paged = paged;
        this.source = source;
        this.original = order;
        this.startRank = Math.max(0, order.indexOf(source));
        this.shownRank = startRank;
    }

    /**
     * Called for each drag-over event. A new rank cancels the runnable already posted and posts
     * another after DELAY. A rank equal to pendingRank returns early, so jitter inside one cell
     * does not restart the timer. When it runs, the runnable checks done again and skips ranks
     * already shown, unless the group size has changed.
     */
    void over(Object dropTarget, int screenX, int screenY) {
        if (done) {
            return;
        }
        int rank = targetRank(dropTarget, screenX, screenY);
        if (rank < 0 || rank == pendingRank) {
            return;
        }

        pendingRank = rank;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override public void run() {
                pending = null;
                if (done || (rank == shownRank && !groupChanged())) {
                    return;
                }
                show(rank);
            }
        };
        handler.postDelayed(pending, DELAY);
    }

    /**
     * Ends the session and returns true only when the new order was saved. Any failure after the
     * order differs lays out original again and returns false.
     */
    boolean commit(Object dragObject) {
        if (done) {
            return false;
        }

        try {
            // Captures where the drag view is before the drop, so layout can animate the source
            // from that point.
            View dragView = (View) LauncherFeatures.get(dragObject, "dragView");
            if (dragView != null && dragView.getWidth() > 0) {
                int[] screen = new int[2];
                dragView.getLocationOnScreen(screen);
                dropFrom = new int[]{
                        screen[0] + Math.round(dragView.getWidth() * dragView.getScaleX() / 2f),
                        screen[1]
                };
            }
        } catch (Throwable ignored) {
        }
        cancelPending();

        // Uses the last hovered rank even if its preview never ran. For example, with original
        // [A,S,B,C], source S and rank 3, rest is [A,B,C] and next is [A,B,C,S].
        int rank = pendingRank >= 0 ? pendingRank : shownRank;
        List<View> rest = rest();
        List<View> group = group();
        rank = Math.max(0, Math.min(rank, rest.size()));

        List<View> next = new ArrayList<>(rest);
        next.addAll(rank, group);
        done = true;
        // If the order is unchanged, nothing is saved. A preview already shown is still undone by
        // laying out the unchanged order.
        if (next.equals(original)) {
            if (arranged) {
                layout(next);
            }
            return false;
        }

        try {
            // Collects each icon's identity string once, in the new visual order. Icons whose
            // identity is null are left out.
            List<String> order = new ArrayList<>();
            for (View view : next) {
                String cls = LauncherFeatures.identity(view.getTag());
                if (cls != null && !order.contains(cls)) {
                    order.add(cls);
                }
            }
            Object info = LauncherFeatures.get(folder, "mInfo");
            Integer id = DrawerFolders.folderIds.get(info);
            if (id == null) {
                layout(original);
                return false;
            }
            List<LauncherData.Folder> records = LauncherFeatures.data.folders();
            boolean found = false;
            // In each record entry with this id, apps become the new order, followed by the
            // entry's remaining apps in their previous order.
            for (LauncherData.Folder entry : records) {
                if (entry.id != id) {
                    continue;
                }
                List<String> sorted = new ArrayList<>(order);
                for (String app : entry.apps) {
                    if (!sorted.contains(app)) {
                        sorted.add(app);
                    }
                }
                entry.apps.clear();
                entry.apps.addAll(sorted);
                found = true;
            }
            if (!found || !LauncherFeatures.data.save(records)) {
                layout(original);
                return false;
            }

            // The grid is laid out only after the save succeeds, so a failed save leaves the
            // original order on screen.
            layout(next);
            try {
                List<Object> contents = (List<Object>) LauncherFeatures.get(info, "contents");
                List<Object> sorted = new ArrayList<>();
                for (View view : next) {
                    Object item = view.getTag();
                    if (item != null && contents.contains(item) && !sorted.contains(item)) {
                        sorted.add(item);
                    }
                }
                for (Object item : contents) {
                    if (!sorted.contains(item)) {
                        sorted.add(item);
                    }
                }
                // Sizes differ only if contents held duplicates that the dedupe collapsed. In that
                // case contents is left untouched, and rank fields are rewritten only when the
                // lists match.
                if (sorted.size() == contents.size()) {
                    contents.clear();
                    contents.addAll(sorted);
                    for (int i = 0; i < sorted.size(); i++) {
                        try {
                            LauncherFeatures.set(sorted.get(i), "rank", i);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // The launcher refresh is stored on the folder to run after close, not now.
            Xp.setAdditionalInstanceField(folder, "zenleza_after_close", new Runnable() {
                @Override public void run() {
                    LauncherFeatures.refresh();
                }
            });
            return true;
        } catch (Throwable ignored) {
            try {
                layout(original);
            } catch (Throwable layoutFailed) {
            }
            return false;
        }
    }

    /**
     * Ends the session without saving. The grid is reverted only if a preview was drawn.
     */
    void restore() {
        if (done) {
            return;
        }
        done = true;
        cancelPending();
        if (!arranged) {
            return;
        }
        try {
            layout(original);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The pointer left the folder. This drops the pending and shown preview but leaves done unset,
     * so a later over can start previewing again.
     */
    void leave() {
        if (done) {
            return;
        }
        cancelPending();
        pendingRank = -1;
        if (arranged) {
            try {
                layout(original);
            } catch (Throwable ignored) {
            }
            arranged = false;
        }
        shownRank = startRank;
    }

    /**
     * Last rank resolved by over, or -1 when there is none. It stays set after the preview runs
     * and is only reset by leave.
     */
    private int pendingRank = -1;

    private void cancelPending() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    /**
     * Dragged icons: the source first, then the picked icons in original order. Together with
     * rest, this splits original with no overlap.
     */
    private List<View> group() {
        List<View> group = new ArrayList<>();
        group.add(source);
        for (View view : original) {
            if (view != source && picked(view)) {
                group.add(view);
            }
        }
        return group;
    }

    private List<View> rest() {
        List<View> rest = new ArrayList<>();
        for (View view : original) {
            if (view != source && !picked(view)) {
                rest.add(view);
            }
        }
        return rest;
    }

    /**
     * Icons count as picked only while a multi-drag is active.
     */
    private static boolean picked(View view) {
        return MultiDrag.active()
                && Boolean.TRUE.equals(Xp.getAdditionalInstanceField(view, "zenleza_picked"));
    }

    private boolean groupChanged() {
        return group().size() != lastGroupSize;
    }

    /**
     * Maps a drag position to an insertion rank, or returns -1. When the drag view has a size, its
     * scaled centre, relative to the folder's parent, replaces x and y.
     */
    private int targetRank(Object dropTarget, int x, int y) {
        try {
            View dragView = (View) LauncherFeatures.get(dropTarget, "dragView");
            if (dragView != null && dragView.getWidth() > 0) {
                int[] screen = new int[2];
                dragView.getLocationOnScreen(screen);
                int[] parent = new int[2];
                ((View) folder.getParent()).getLocationOnScreen(parent);
                x = screen[0] - parent[0] + Math.round(dragView.getWidth() * dragView.getScaleX() / 2f);
                y = screen[1] - parent[1] + Math.round(dragView.getHeight() * dragView.getScaleY() / 2f);
            }
        } catch (Throwable ignored) {
        }

        try {
            int[] pagedPosition = new int[2];
            paged.getLocationOnScreen(pagedPosition);
            int[] folderPosition = new int[2];
            ((View) folder.getParent()).getLocationOnScreen(folderPosition);
            // Moves the point from the coordinates of the folder's parent into the paged view's
            // coordinates.
            int pagedX = x - (pagedPosition[0] - folderPosition[0]);
            int pagedY = y - (pagedPosition[1] - folderPosition[1]);

            try {
                int nearest = ((Number) LauncherFeatures.call(paged, "findNearestArea", pagedX, pagedY)).intValue();
                return clampRank(nearest);
            } catch (Throwable grid) {
                // Fall back to asking the visible page's cell layout, in its own unscaled coordinates.
                int page = page();
                View container = paged.getChildAt(page);
                if (container == null) {
                    return -1;
                }

                int[] containerPosition = new int[2];
                container.getLocationOnScreen(containerPosition);
                View content = container;
                float mx = 1f;
                float my = 1f;
                // Multiplies the scales of the page and all its ancestors, so on-screen offsets
                // can be divided back into the page's unscaled coordinates.
                while (content != null) {
                    mx *= content.getScaleX();
                    my *= content.getScaleY();
                    content = content.getParent() instanceof View ? (View) content.getParent() : null;
                }
                // A zero or negative total scale would make the division meaningless, so there is
                // no rank.
                if (mx <= 0 || my <= 0) {
                    return -1;
                }
                int localX = Math.round((x + folderPosition[0] - containerPosition[0]) / mx);
                int localY = Math.round((y + folderPosition[1] - containerPosition[1]) / my);
                int[] cell = new int[2];
                LauncherFeatures.call(container, "findNearestArea", localX, localY, 1, 1, 1, 1, true, cell, null);
                int columns = ((Number) LauncherFeatures.get(paged, "mGridCountX")).intValue();
                // In right-to-left layouts the column is mirrored: with 4 columns, cell 0 becomes
                // 3.
                if (Boolean.TRUE.equals(LauncherFeatures.call(folder, "isLayoutRtl"))) {
                    cell[0] = columns - cell[0] - 1;
                }
                // For example, page 1 with 9 items per page, 3 columns and cell (2,1) gives 9 + 3
                // + 2 = 14, which is then clamped.
                return clampRank(page * itemsPerPage() + cell[1] * columns + cell[0]);
            }
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Allows ranks up to rest().size(), which means inserting after every remaining icon.
     */
    private int clampRank(int rank) {
        return Math.max(0, Math.min(rank, rest().size()));
    }

    /**
     * Draws a preview with one empty slot per dragged icon at the rank. For rest [A,B,C], a group
     * of 2 and rank 1, the preview is [A,null,null,B,C]. shownRank and arranged change only if
     * layout does not throw.
     */
    private void show(int rank) {
        List<View> rest = rest();
        List<View> group = group();
        lastGroupSize = group.size();
        rank = Math.max(0, Math.min(rank, rest.size()));

        List<View> preview = new ArrayList<>(rest);
        for (int i = 0; i < group.size(); i++) {
            preview.add(rank, null);
        }
        try {
            layout(preview);
            arranged = true;
            shownRank = rank;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Applies an order, where null entries are empty slots, and animates the change. Each attached
     * icon's visual position, meaning layout position plus translation, and its page are recorded
     * first. Translations are then cleared and non-dragged icons made opaque, so arrangeChildren
     * and the later measurements see plain positions.
     */
    private void layout(List<View> next) {
        final int page = page();
        final int perPage = Math.max(1, itemsPerPage());

        class State {
            int x;
            int y;
            int page;
        }
        final Map<View, State> before = new IdentityHashMap<>();
        for (View view : original) {
            if (view.getParent() == null) {
                continue;
            }
            view.animate().cancel();
            State state = new State();
            int[] position = local(view);
            state.x = Math.round(position[0] + view.getTranslationX());
            state.y = Math.round(position[1] + view.getTranslationY());
            state.page = pageOf(view);
            before.put(view, state);
            view.setTranslationX(0);
            view.setTranslationY(0);
            if (!picked(view) && view != source) {
                view.setAlpha(1f);
            }
        }

        for (int i = 0; i < next.size(); i++) {
            View view = next.get(i);
            if (view == null) {
                continue;
            }
            State state = before.get(view);
            // Page the icon lands on: with 9 per page, index 9 goes to page 1.
            int destination = i / perPage;
            // An icon visible on the current page that is moving to another page gets an image
            // copy that slides out, because the icon itself disappears from this page.
            if (state != null && state.page == page && destination != page
                    && view.isShown() && view.getAlpha() > 0) {
                ghost(view, destination > page ? 1 : -1);
            }
        }

        LauncherFeatures.call(paged, "arrangeChildren", next);
        try {
            // Marks the folder's item list as outdated after the children were rearranged.
            LauncherFeatures.set(folder, "mItemsInvalidated", Boolean.TRUE);
        } catch (Throwable ignored) {
        }

        final List<View> moved = new ArrayList<>();
        for (View view : next) {
            if (view != null) {
                moved.add(view);
            }
        }
        ViewTreeObserver observer = folder.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                try {
                    (observer.isAlive() ? observer : folder.getViewTreeObserver()).removeOnPreDrawListener(this);
                } catch (Throwable ignored) {
                }

                // Staggers the animations: successive icons start at 0, 30, 57, 81, 103 ms,
                // because the step shrinks by 10% each time.
                long delay = 0;
                float step = 30f;
                for (View view : moved) {
                    State state = before.get(view);
                    if (state == null || view.getParent() == null) {
                        continue;
                    }
                    // Only icons now on the visible page are animated.
                    if (pageOf(view) != page) {
                        continue;
                    }

                    // The dropped icon slides from the drop point to its new cell. dy is measured
                    // to the top padding because dropFrom holds the drag view's top edge.
                    if (view == source && dropFrom != null) {
                        int[] screen = new int[2];
                        view.getLocationOnScreen(screen);
                        float dx = dropFrom[0] - (screen[0] + view.getWidth() / 2f);
                        float dy = dropFrom[1] - (screen[1] + view.getPaddingTop());
                        view.setTranslationX(dx);
                        view.setTranslationY(dy);
                        view.animate().translationX(0).translationY(0).setDuration(200).setStartDelay(0)
                                .setInterpolator(EASE).start();
                        dropFrom = null;
                        continue;
                    }

                    // The source and picked icons are not slid, so they can appear directly in
                    // place.
                    if (view == source || picked(view)) {
                        continue;
                    }
                    if (state.page == page) {
                        int[] current = local(view);
                        float dx = state.x - current[0];
                        float dy = state.y - current[1];
                        // Sub-pixel moves are skipped, and they do not advance the stagger.
                        if (Math.abs(dx) < 1f && Math.abs(dy) < 1f) {
                            continue;
                        }
                        view.setTranslationX(dx);
                        view.setTranslationY(dy);
                        view.animate().translationX(0).translationY(0).setDuration(MOVE_MS)
                                .setStartDelay(delay).setInterpolator(EASE).start();
                    } else {
                        // An icon arriving from another page enters from that side, offset by 60%
                        // of its width, while fading in.
                        int direction = state.page > page ? 1 : -1;
                        view.setTranslationX(direction * view.getWidth() * 0.6f);
                        view.setAlpha(0f);
                        view.animate().translationX(0).alpha(1f).setDuration(MOVE_MS)
                                .setStartDelay(delay).setInterpolator(EASE).start();
                    }
                    delay += Math.round(step);
                    step *= 0.9f;
                }
                return true;
            }
        });
    }

    /**
     * Draws the view into a bitmap and adds it to the folder overlay at the view's position
     * relative to the folder. The copy moves one view width in the given direction while its alpha
     * falls from 255 to 0; at half progress the alpha is 128. It is removed on end or cancel.
     */
    private void ghost(View view, int direction) {
        try {
            final int width = view.getWidth();
            final int height = view.getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            final BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);

            int[] viewPosition = new int[2];
            view.getLocationOnScreen(viewPosition);
            int[] folderPosition = new int[2];
            folder.getLocationOnScreen(folderPosition);
            final Rect start = new Rect(
                    viewPosition[0] - folderPosition[0],
                    viewPosition[1] - folderPosition[1],
                    viewPosition[0] - folderPosition[0] + width,
                    viewPosition[1] - folderPosition[1] + height);
            drawable.setBounds(start);
            final ViewOverlay overlay = folder.getOverlay();
            overlay.add(drawable);
            final int distance = direction * width;

            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(MOVE_MS);
            animator.setInterpolator(EASE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator value) {
                    float progress = (Float) value.getAnimatedValue();
                    int offset = Math.round(distance * progress);
                    drawable.setBounds(start.left + offset, start.top, start.right + offset, start.bottom);
                    drawable.setAlpha(Math.round(255 * (1f - progress)));
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    overlay.remove(drawable);
                }
                @Override public void onAnimationCancel(Animator animation) {
                    overlay.remove(drawable);
                }
            });
            animator.start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Page the paged view is showing or moving to, or 0 if the call fails.
     */
    private int page() {
        try {
            return ((Number) LauncherFeatures.call(paged, "getNextPage")).intValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Reads the organizer's per-page maximum, falls back to the paged view's itemsPerPage, and
     * never returns less than 1.
     */
    private int itemsPerPage() {
        try {
            Object organizer = LauncherFeatures.get(paged, "mOrganizer");
            return Math
                    .max(1, ((Number) LauncherFeatures.get(organizer, "mMaxItemsPerPage")).intValue());
        } catch (Throwable ignored) {
            return Math.max(1, ((Number) LauncherFeatures.call(paged, "itemsPerPage")).intValue());
        }
    }

    /**
     * Icons sit two levels under the paged view, so the page index is the position of the
     * grandparent. A detached icon gives -1.
     */
    private int pageOf(View view) {
        try {
            View parent = (View) view.getParent();
            if (parent == null) {
                return -1;
            }
            View container = (View) parent.getParent();
            return container == null ? -1 : paged.indexOfChild(container);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Position in the page container's coordinates: the icon's offset plus its parent's offset.
     * This makes positions taken before and after arrangeChildren comparable.
     */
    private static int[] local(View view) {
        View parent = (View) view.getParent();
        int x = view.getLeft();
        int y = view.getTop();
        if (parent != null) {
            x += parent.getLeft();
            y += parent.getTop();
        }
        return new int[]{x, y};
    }
}
