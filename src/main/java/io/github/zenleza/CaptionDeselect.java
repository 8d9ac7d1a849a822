/*
 * Clears the selection on the screenshot editor's caption page by sending a synthetic tap to a
 * canvas spot that has no item under it. donePressed stamps a time. If the caption page then opens
 * within 800 ms while CropRemember.pendingPress is set, pageSet posts tapAway to the main thread.
 * tapAway first tries fixed spots on the scene rectangle, then a grid over the visible canvas. It
 * skips points too near the screen's top or bottom and points over an item, then sends a down/up
 * pair through the window with StudioItems.injecting set around the dispatch.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

final class CaptionDeselect {

    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Written by donePressed and read in pageSet; volatile so the value written on one thread is
     * seen by the other.
     */
    private static volatile long doneAt;
    private static boolean placed;

    private CaptionDeselect() {
    }

    static void donePressed() {
        doneAt = SystemClock.uptimeMillis();
    }

    static void pageSet(String name) {
        if (!"CAPTION".equals(name)) return;
        // Acts only if Done was pressed at most 800 ms ago and a press is pending; a page change
        // 900 ms after Done is ignored.
        if (SystemClock.uptimeMillis() - doneAt > 800 || !CropRemember.pendingPress) return;
        CropRemember.sawCaption = true;
        // Clearing the stamp means one Done press triggers at most one tap.
        doneAt = 0L;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                tapAway(false);
            }
        }, CropRemember.pendingPress ? 0 : 120);
    }

    // Injects a tap on an empty spot of the canvas to clear the current selection.
    static boolean tapAway(boolean force) {
        try {
            // Without force this acts only while the caption page is current; force skips that
            // check.
            if (!force && !"CAPTION".equals(TopBarKeep.currentPage())) return false;
            View canvas = ScreenshotEditor.canvasView.get();
            Activity act = ScreenshotEditor.activity();
            if (canvas == null || act == null || !canvas.isAttachedToWindow()) return false;
            int[] origin = new int[2];
            canvas.getLocationOnScreen(origin);
            RectF paper = DoodleOverlay.Bridge.sceneRect(canvas);
            // Falls back to the whole view bounds when there is no scene rectangle or it is empty.
            if (paper == null || paper.isEmpty()) {
                paper = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            // Only screen y between 12% and 85% of the root view's height qualifies; on a 2000 px
            // root view that is 240 to 1700.
            int height = canvas.getRootView().getHeight();
            // Corners first, then edge midpoints, each as x and y fractions of the scene
            // rectangle.
            float[][] spots = { { .10f, .90f }, { .90f, .90f }, { .10f, .10f }, { .90f, .10f },
                    { .50f, .95f }, { .50f, .05f }, { .05f, .50f }, { .95f, .50f } };
            for (float[] spot : spots) {
                float[] point = new float[] {
                    paper.left + paper.width() * spot[0],
                    paper.top + paper.height() * spot[1]
                };
                // Scene coordinates go through the canvas matrix to view pixels, then add the
                // view's screen origin less the matrix offset that the origin already holds.
                canvas.getMatrix().mapPoints(point);
                float[] zero = new float[2];
                canvas.getMatrix().mapPoints(zero);
                // For example, screen origin x 100, matrix offset 40 and mapped point 340 give a
                // screen x of 100 - 40 + 340 = 400.
                float bx = origin[0] - zero[0] + point[0];
                float by = origin[1] - zero[1] + point[1];
                if (by < height * 0.12f || by > height * 0.85f) continue;
                long now = SystemClock.uptimeMillis();
                // A throwaway ACTION_DOWN in screen coordinates asks StudioItems whether an item
                // lies there; the spot is skipped if so.
                MotionEvent probe = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bx,
                        by, 0);
                boolean onItem;
                try {
                    onItem = StudioItems.onItem(canvas, probe);
                } finally {
                    probe.recycle();
                }
                if (onItem) continue;
                int[] decor = new int[2];
                // The dispatched events use decor-view coordinates, so the decor view's screen
                // position is subtracted.
                act.getWindow().getDecorView().getLocationOnScreen(decor);
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                        bx - decor[0], by - decor[1], 0);
                MotionEvent up = MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP,
                        bx - decor[0], by - decor[1], 0);
                // injecting is true only during the dispatch, and the finally block resets it and
                // recycles both events even if a dispatch throws.
                StudioItems.injecting = true;
                try {
                    act.getWindow().superDispatchTouchEvent(down);
                    act.getWindow().superDispatchTouchEvent(up);
                } finally {
                    StudioItems.injecting = false;
                    down.recycle();
                    up.recycle();
                }
                placed = true;
                return true;
            }
            // Fallback: sample a grid over the visible canvas area.
            Rect screen = new Rect();
            if (!canvas.getGlobalVisibleRect(screen)) return false;
            RectF shown = new RectF(paper);
            canvas.getMatrix().mapRect(shown);
            // shown is the scene mapped to screen pixels; grid points outside it are skipped so
            // the tap lands on the scene.
            shown.offset(origin[0] - canvas.getTranslationX(),
                    origin[1] - canvas.getTranslationY());
            // Points are tried row by row, each row through the columns in order, so the first is
            // (0.12, 0.80) and the next is (0.88, 0.80).
            float[] rows = { .80f, .20f, .65f, .35f, .50f };
            float[] cols = { .12f, .88f, .30f, .70f, .50f };
            for (float row : rows) {
                for (float col : cols) {
                    float bx = screen.left + screen.width() * col;
                    float by = screen.top + screen.height() * row;
                    if (by < height * 0.12f || by > height * 0.85f) continue;
                    if (!shown.contains(bx, by)) continue;
                    if (TextTool.nearSelectedFrame(bx, by)) continue;

                    long now = SystemClock.uptimeMillis();
                    MotionEvent probe = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bx,
                            by, 0);
                    boolean onItem;
                    try {
                        onItem = StudioItems.onItem(canvas, probe);
                    } finally {
                        probe.recycle();
                    }
                    if (onItem) continue;
                    int[] decor = new int[2];
                    act.getWindow().getDecorView().getLocationOnScreen(decor);
                    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                            bx - decor[0], by - decor[1], 0);
                    MotionEvent up = MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP,
                            bx - decor[0], by - decor[1], 0);
                    StudioItems.injecting = true;
                    try {
                        act.getWindow().superDispatchTouchEvent(down);
                        act.getWindow().superDispatchTouchEvent(up);
                    } finally {
                        StudioItems.injecting = false;
                        down.recycle();
                        up.recycle();
                    }
                    placed = true;
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when no spot qualifies or anything throws.
        return false;
    }
}
