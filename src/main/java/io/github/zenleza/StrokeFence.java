package io.github.zenleza;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps a pen stroke from starting on the editor's own controls: with the stroke tool open, a
 * press on one of the editor's buttons around the picture never reaches the ink, and a tap there
 * presses the button through its accessibility click instead.
 */
final class StrokeFence {
    /**
     * Per-gesture state, shared by every editor window: only one gesture is followed at a time.
     */
    private static boolean fenced;
    private static ComposeTree.Node button;
    private static float downX, downY;
    private static long downAt;

    private StrokeFence() {}

    /** True swallows the touch. */
    static boolean touch(Activity activity, View canvas, MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Cleared on every press, so an up or cancel lost from an earlier gesture cannot leave
            // the fence on.
            fenced = false;
            button = null;
            if (DoodleOverlay.active() || !"STROKE_TOOL".equals(TopBarKeep.currentPage())) return false;
            button = control(canvas, ev.getRawX(), ev.getRawY());
            if (button == null) return false;
            fenced = true;
            downX = ev.getRawX();
            downY = ev.getRawY();
            downAt = ev.getEventTime();
            // The press is swallowed as well, so the canvas never sees the stroke begin.
            return true;
        }
        // Later events of a gesture that began off the controls pass through untouched.
        if (!fenced) return false;
        if (action == MotionEvent.ACTION_UP) {
            fenced = false;
            // A tap means the finger moved at most 12 dp and lifted within 600 ms of the press.
            float slop = DoodleOverlay.dpOf(activity, 12f);
            // Only a tap presses the button; a drag that began on it just ends.
            if (Math.hypot(ev.getRawX() - downX, ev.getRawY() - downY) <= slop
                    && ev.getEventTime() - downAt <= 600)
                ComposeTree.press(activity, ComposeTree.composeView(canvas), button);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            fenced = false;
        }
        // Every event of a fenced gesture is swallowed, moves included, up to its end.
        return true;
    }

    /** The clickable under the point that lies off the picture: one of the editor's controls. */
    private static ComposeTree.Node control(View canvas, float x, float y) {
        RectF paper = DoodleOverlay.Bridge.sceneRect(canvas);
        // Without a picture rectangle the on-picture test below is skipped, and any small
        // clickable counts as a control.
        RectF shown = paper == null ? null : CropGrab.onScreen(canvas, paper);
        for (ComposeTree.Node n : ComposeTree.clickables(ComposeTree.composeView(canvas))) {
            Rect b = n.bounds;
            if (b.isEmpty() || !b.contains(Math.round(x), Math.round(y))) continue;
            // Items on the picture take strokes like the picture does.
            if (shown != null && shown.contains(b.exactCenterX(), b.exactCenterY())) continue;
            // A node as large as the canvas is the canvas itself.
            if ((float) b.width() * b.height() > 0.5f * canvas.getWidth() * canvas.getHeight()) continue;
            return n;
        }
        return null;
    }
}
