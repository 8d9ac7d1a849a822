package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The screenshot editor's items layer: the captions and other items placed on the picture, as the
 * editor's Compose tree shows them. The items' layer does not follow the canvas zoom, so while the
 * canvas is zoomed a grab on an item is replayed where the item really lies.
 */
final class StudioItems {
    /**
     * Set while events made by the Studio helpers pass through the window, so the touch hooks
     * leave them alone.
     */
    static volatile boolean injecting;

    /**
     * Held weakly, so a canvas left behind after its grab is not kept in memory.
     */
    private static WeakReference<View> grabbed = new WeakReference<>(null);
    private static long grabDown;

    private StudioItems() {}

    /** A grab still running when its canvas leaves the window is cancelled, so the editor is
     *  never left with half a gesture. */
    static void install(ClassLoader loader) {
        try {
            // Every view's detach runs through here; only the grabbed canvas acts on it.
            Xp.hookMethod(View.class.getDeclaredMethod("dispatchDetachedFromWindow"), new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        View canvas = grabbed.get();
                        if (canvas == null || p.thisObject != canvas) return;
                        Activity owner = activityOf(canvas.getContext());
                        // A negative x tells end() there is no finger position.
                        if (owner != null) end(owner, canvas, MotionEvent.ACTION_CANCEL, -1f, -1f);
                        // Cleared, so a later grabMove or grabEnd from the same gesture sends
                        // nothing.
                        grabbed = new WeakReference<>(null);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** The item nodes on the picture, screen bounds as laid out (before the canvas zoom). */
    static List<ComposeTree.Node> items(View canvas) {
        List<ComposeTree.Node> out = new ArrayList<>();
        if (canvas == null) return out;
        RectF paper = DoodleOverlay.Bridge.sceneRect(canvas);
        if (paper == null || paper.isEmpty()) return out;
        int[] at = new int[2];
        canvas.getLocationOnScreen(at);
        // Moves the picture from canvas coordinates to screen coordinates as laid out, the space
        // that node bounds use.
        paper.offset(at[0] - canvas.getTranslationX(), at[1] - canvas.getTranslationY());
        float whole = paper.width() * paper.height();
        for (ComposeTree.Node n : ComposeTree.clickables(ComposeTree.composeView(canvas))) {
            Rect b = n.bounds;
            // Items sit on the picture and are smaller than it; the editor's buttons lie around it.
            if (b.isEmpty() || !paper.contains(b.exactCenterX(), b.exactCenterY())
                    || (float) b.width() * b.height() > whole * 0.8f) continue;
            out.add(n);
        }
        return out;
    }

    /** A screen point on the zoomed canvas, taken back to where it lies unzoomed. Example: scale
     *  2, translation -100 and an origin of 0 take x 300 to 200. */
    static float[] unzoom(View canvas, float x, float y) {
        // A scale of zero or less is taken as 1, so the division below never divides by zero.
        float s = canvas.getScaleX() > 0 ? canvas.getScaleX() : 1f;
        int[] at = new int[2];
        canvas.getLocationOnScreen(at);
        // The canvas's laid-out screen corner: the on-screen location less the current
        // translation.
        float cx = at[0] - canvas.getTranslationX(), cy = at[1] - canvas.getTranslationY();
        return new float[]{(x - cx - canvas.getTranslationX()) / s + cx,
                (y - cy - canvas.getTranslationY()) / s + cy};
    }

    /** Whether the touch lands on an item. */
    static boolean onItem(View canvas, MotionEvent ev) {
        return itemAt(canvas, ev.getRawX(), ev.getRawY()) != null;
    }

    static ComposeTree.Node itemAt(View canvas, float x, float y) {
        if (canvas == null) return null;
        float[] p = unzoom(canvas, x, y);
        List<ComposeTree.Node> found = items(canvas);
        // The nodes come top to bottom; the last one under the point is the one drawn above.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i).bounds.contains(Math.round(p[0]), Math.round(p[1]))) return found.get(i);
        }
        return null;
    }

    /** Whether the keyboard is up for an item being typed into. */
    static boolean typing(Activity activity) {
        try {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            // With no insets yet (not attached) the keyboard counts as down.
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        } catch (Throwable t) {
            return false;
        }
    }

    /** On a zoomed canvas, a press on an item starts a grab that is replayed unzoomed. */
    static boolean grabStart(Activity activity, View canvas, MotionEvent ev) {
        if (!StudioZoom.zoomed(canvas) || !onItem(canvas, ev)) return false;
        grabbed = new WeakReference<>(canvas);
        // Every injected event of this grab uses this time as its down time, so the editor sees
        // one gesture.
        grabDown = SystemClock.uptimeMillis();
        inject(activity, canvas, MotionEvent.ACTION_DOWN, ev.getRawX(), ev.getRawY());
        return true;
    }

    static void grabMove(Activity activity, MotionEvent ev) {
        View canvas = grabbed.get();
        if (canvas != null) inject(activity, canvas, MotionEvent.ACTION_MOVE, ev.getRawX(), ev.getRawY());
    }

    static void grabEnd(Activity activity, MotionEvent ev, boolean cancelled) {
        View canvas = grabbed.get();
        // Cleared before end(), so a detach during the replay cannot cancel the grab a second
        // time.
        grabbed = new WeakReference<>(null);
        if (canvas != null) end(activity, canvas,
                cancelled ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, ev.getRawX(), ev.getRawY());
    }

    private static void end(Activity activity, View canvas, int action, float x, float y) {
        // Negative x marks a call with no finger position, as from the detach hook.
        if (x < 0) {
            // Without a finger position the gesture is cancelled over the canvas's middle.
            int[] at = new int[2];
            canvas.getLocationOnScreen(at);
            x = at[0] + canvas.getWidth() / 2f;
            y = at[1] + canvas.getHeight() / 2f;
        }
        inject(activity, canvas, action, x, y);
    }

    /** Sends one event of the grab at the unzoomed place, in window coordinates. */
    private static void inject(Activity activity, View canvas, int action, float x, float y) {
        float[] p = unzoom(canvas, x, y);
        int[] decor = new int[2];
        activity.getWindow().getDecorView().getLocationOnScreen(decor);
        // Coordinates are made relative to the decor view, because the window dispatch expects
        // window coordinates.
        MotionEvent e = MotionEvent.obtain(grabDown, SystemClock.uptimeMillis(), action,
                p[0] - decor[0], p[1] - decor[1], 0);
        // Reset in finally, so a throwing dispatch never leaves the touch hooks ignoring real
        // touches.
        injecting = true;
        try {
            // Dispatches through the window, skipping Activity.dispatchTouchEvent.
            activity.getWindow().superDispatchTouchEvent(e);
        } catch (Throwable ignored) {
        } finally {
            injecting = false;
            // The event was obtained here, so it is recycled here once dispatch returns.
            e.recycle();
        }
    }

    private static Activity activityOf(Context context) {
        // Unwraps context wrappers until an Activity turns up; any other base context gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }
}
