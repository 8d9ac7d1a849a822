/*
 * Walks a view's accessibility node provider breadth-first, either to collect every clickable
 * virtual node or to find the first node with a given label. It can also choose a crop button by
 * position, and presses a node through an accessibility click or a synthetic tap. composeView
 * finds the view used as the root, clickables feeds cropButton and describe, and press accepts a
 * node from either. The reflective child-id methods are cached in static fields shared by both
 * walks. Every failure yields an empty list, null or false instead of an exception.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Finds clickable nodes inside a Compose view's AccessibilityNodeProvider and presses them.
 *
 * <p>All of this is reached by reflection and degrades to "not found" rather than throwing.
 */
final class ComposeTree {

    /**
     * Both are resolved on the first walk and reused by clickables and boundsOf; getChildId gives
     * a long child id, and the static getVirtualDescendantId turns it into the int id the provider
     * accepts.
     */
    private static Method mChildId;
    private static Method mVirtualId;

    /** One clickable node. */
    static final class Node {
        String label;
        final Rect bounds = new Rect();
        /**
         * Virtual node id that press hands back to the provider; cropButton sets -1 on a guessed
         * node, so press can only tap it.
         */
        int id;
        boolean clickable;
        boolean selected;

        @Override
        public String toString() {
            return "'" + label + "'" + (selected ? " selected" : "") + (clickable ? " clickable" : "")
                    + " " + bounds.toShortString();
        }
    }

    private ComposeTree() {
    }

    /**
     * The nearest view, starting at the given one and walking up its parents, that exposes an
     * accessibility node provider.
     */
    static View composeView(View seen) {
        View v = seen;
        while (v != null) {
            try {
                // Errors from one view's provider are ignored so the walk continues with its
                // parent.
                if (v.getAccessibilityNodeProvider() != null) return v;
            } catch (Throwable ignored) {
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return null;
    }

    /**
     * Every clickable node in the Compose hierarchy, found breadth-first (at most 400 nodes
     * visited) and sorted top to bottom, then left to right.
     */
    static List<Node> clickables(View root) {
        List<Node> out = new ArrayList<>();
        if (root == null) return out;
        try {
            AccessibilityNodeProvider p = root.getAccessibilityNodeProvider();
            if (p == null) return out;
            // Both handles are assigned together, so checking one is enough.
            if (mChildId == null) {
                mChildId = AccessibilityNodeInfo.class.getMethod("getChildId", int.class);
                mVirtualId = AccessibilityNodeInfo.class.getMethod(
                        "getVirtualDescendantId", long.class);
            }
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(AccessibilityNodeProvider.HOST_VIEW_ID);
            // Visits are capped at 400 ids, and ids whose node comes back null still count because
            // continue runs seen++.
            for (int seen = 0; !queue.isEmpty() && seen < 400; seen++) {
                int id = queue.poll();
                AccessibilityNodeInfo n = p.createAccessibilityNodeInfo(id);
                if (n == null) continue;
                try {
                    if (n.isClickable()) {
                        Node node = new Node();
                        node.id = id;
                        node.clickable = true;
                        node.selected = n.isSelected();
                        CharSequence desc = n.getContentDescription();
                        CharSequence text = n.getText();
                        // A non-empty content description wins over text, and a node with neither
                        // gets an empty label rather than null.
                        node.label = desc != null && desc.length() > 0 ? desc.toString()
                                : text != null ? text.toString() : "";
                        n.getBoundsInScreen(node.bounds);
                        out.add(node);
                    }
                    int childCount = n.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        long childId = (Long) mChildId.invoke(n, i);
                        queue.add((Integer) mVirtualId.invoke(null, childId));
                    }
                } finally {
                    try {
                        // Each node is recycled in finally, even when reading it throws, and
                        // errors from recycle itself are ignored.
                        n.recycle();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Nodes are ordered by top edge, with ties broken by left edge; for example, top
            // 100/left 40 comes before top 100/left 200, and both come after top 80.
            Collections.sort(out, new Comparator<Node>() {
                @Override
                public int compare(Node a, Node b) {
                    return a.bounds.top != b.bounds.top
                            ? a.bounds.top - b.bounds.top : a.bounds.left - b.bounds.left;
                }
            });
        } catch (Throwable ignored) {
        }
        // A failure partway through the walk returns the nodes gathered up to then, still in
        // breadth-first order and unsorted.
        return out;
    }

    /**
     * The crop button on the same row as the node labelled by {@code words}.
     *
     * <p>When a node matching the first word or "Normal stroke" is found, the first row node that
     * ends left of it is taken, or else a place one button step to its left. Without such a node,
     * the leftmost row node is taken unless it is the labelled node itself.
     */
    static Node cropButton(List<Node> nodes, String[] words) {
        Node target = null;
        Node anchor = null;
        for (Node n : nodes) {
            // anchor is the first node matching words[0] or the stroke label, while target is the
            // first node matching any of the words, so the two can be the same node.
            if (anchor == null && matches(n.label,
                    new String[]{words.length > 0 ? words[0] : null, "Normal stroke"})) {
                anchor = n;
            }
            if (target == null && matches(n.label, words)) target = n;
        }
        if (target == null) return null;
        int centerY = target.bounds.centerY();
        // A node belongs to the row when its vertical centre is within half the target's height.
        // For example, a target from 100 to 160 has centre 130 and accepts centres from 100 to
        // 160. Nodes with empty bounds are excluded.
        int height = Math.max(1, target.bounds.height());
        List<Node> row = new ArrayList<>();
        for (Node n : nodes) {
            if (Math.abs(n.bounds.centerY() - centerY) <= height / 2 && !n.bounds.isEmpty()) row.add(n);
        }
        Collections.sort(row, new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                return a.bounds.left - b.bounds.left;
            }
        });
        if (row.isEmpty()) return null;
        if (anchor != null) {
            for (Node n : row) {
                // With the row sorted by left edge, this returns the leftmost node ending at or
                // before the anchor's left edge; the 2-pixel slack accepts a node that overlaps
                // slightly.
                if (n.bounds.right <= anchor.bounds.left + 2) return n;
            }
            // Smallest positive distance between neighbouring row nodes.
            int step = 0;
            // For example, centres at 100, 220 and 340 give gaps of 120 and 120, so step is 120.
            for (int i = 1; i < row.size(); i++) {
                int gap = row.get(i).bounds.centerX() - row.get(i - 1).bounds.centerX();
                if (gap > 0 && (step == 0 || gap < step)) step = gap;
            }
            if (step <= 0) {
                // With fewer than two distinct centres, step is the anchor's width plus 10%,
                // rounded; for example, width 96 gives 96 + 10 = 106.
                step = Math.round(anchor.bounds.width() * 0.1F) + anchor.bounds.width();
            }
            Node guess = new Node();
            guess.id = -1;
            guess.label = "(crop, by place)";
            guess.clickable = true;
            guess.selected = false;
            guess.bounds.set(anchor.bounds.left - step, anchor.bounds.top,
                    anchor.bounds.right - step, anchor.bounds.bottom);
            // A guess that would begin left of the screen edge is rejected.
            return guess.bounds.left >= 0 ? guess : null;
        }
        // Without an anchor the leftmost row node is used, unless it is the target itself.
        if (row.get(0) == target) return null;
        return row.get(0);
    }

    /**
     * Finds the first node, breadth-first, whose label matches one of {@code words} and returns
     * its screen bounds, or null.
     */
    static Rect boundsOf(View root, String[] words) {
        if (root == null) return null;
        try {
            AccessibilityNodeProvider p = root.getAccessibilityNodeProvider();
            if (p == null) return null;
            if (mChildId == null) {
                mChildId = AccessibilityNodeInfo.class.getMethod("getChildId", int.class);
                mVirtualId = AccessibilityNodeInfo.class.getMethod(
                        "getVirtualDescendantId", long.class);
            }
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(AccessibilityNodeProvider.HOST_VIEW_ID);
            for (int seen = 0; !queue.isEmpty() && seen < 400; seen++) {
                int id = queue.poll();
                AccessibilityNodeInfo n = p.createAccessibilityNodeInfo(id);
                if (n == null) continue;
                try {
                    CharSequence desc = n.getContentDescription();
                    CharSequence text = n.getText();
                    // Unlike clickables, a node without a label gets null and never matches, and
                    // clickability is not checked here.
                    String label = desc != null && desc.length() > 0 ? desc.toString()
                            : text != null ? text.toString() : null;
                    if (matches(label, words)) {
                        Rect r = new Rect();
                        n.getBoundsInScreen(r);
                        // Returning inside try still runs the finally, so the node is recycled
                        // after its bounds have been copied into r.
                        return r;
                    }
                    int childCount = n.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        long childId = (Long) mChildId.invoke(n, i);
                        queue.add((Integer) mVirtualId.invoke(null, childId));
                    }
                } finally {
                    try {
                        n.recycle();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    static String describe(List<Node> nodes) {
        StringBuilder out = new StringBuilder();
        for (Node n : nodes) {
            // The length is checked before each node is appended, so the result can run past 700
            // characters by one node's text.
            if (out.length() > 700) break;
            out.append(n).append(" | ");
        }
        return out.toString();
    }

    /**
     * Case-insensitive whole-word match: the word equals the label, or sits at its start, end or
     * middle bounded by spaces. For example, crop matches Crop image but not Cropped. Null words
     * are skipped.
     */
    private static boolean matches(String label, String[] words) {
        if (label == null) return false;
        String l = label.toLowerCase(java.util.Locale.ROOT).trim();
        for (String word : words) {
            if (word == null) continue;
            String w = word.toLowerCase(java.util.Locale.ROOT).trim();
            if (l.equals(w) || l.startsWith(w + " ") || l.endsWith(" " + w) || l.contains(" " + w + " "))
                return true;
        }
        return false;
    }

    /** Press a node: prefer Compose's own click action, fall back to input at its bounds. */
    static boolean press(Activity activity, View root, Node node) {
        if (node == null) return false;
        try {
            AccessibilityNodeProvider p = root.getAccessibilityNodeProvider();
            // Only ids of 0 or more go to the provider; a false result or an exception falls
            // through to the tap.
            if (node.id >= 0 && p != null
                    && p.performAction(node.id, AccessibilityNodeInfo.ACTION_CLICK, null)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Fall back to a tap at the node's centre. Accessibility bounds are screen coordinates,
        // so the decor view's location on screen converts them to window coordinates.
        if (activity == null || node.bounds.isEmpty()) return false;
        try {
            int[] loc = new int[2];
            activity.getWindow().getDecorView().getLocationOnScreen(loc);
            float cx = node.bounds.exactCenterX() - loc[0];
            float cy = node.bounds.exactCenterY() - loc[1];
            // Down and up share one down time, with the up 40 ms later, so together they form a
            // single tap.
            long t = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0);
            MotionEvent up = MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, cx, cy, 0);
            // The flag is raised only while the two events are dispatched and is cleared in
            // finally, even if dispatch throws.
            StudioItems.injecting = true;
            try {
                // superDispatchTouchEvent delivers the events to the window's view hierarchy
                // without going through the activity's dispatchTouchEvent.
                activity.getWindow().superDispatchTouchEvent(down);
                activity.getWindow().superDispatchTouchEvent(up);
            } finally {
                StudioItems.injecting = false;
                down.recycle();
                up.recycle();
            }
            // true means both events were dispatched, not that any view handled them.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
