package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;


/**
 * Text boxes in the screenshot editor: finds the selected text on the caption page, ends typing
 * on a tap away from it or on Done, keeps the picture in view above the keyboard while typing
 * (CropKeep pauses its kept place meanwhile), and lets the text's own menu have its touches.
 */
final class TextTool {
    /**
     * Written by pageSet and read when touches are handled.
     */
    private static volatile String page;
    /** The running gesture began on the selected text's menu. */
    private static boolean menu;
    /** The running gesture ended typing and is swallowed to its end. */
    private static boolean swallowing;
    /** CropKeep was paused here for typing. */
    private static boolean paused;
    /**
     * The last keyboard state acted on; layout passes that do not change it do nothing.
     */
    private static boolean wasTyping;

    private TextTool() {}

    /** Watches each new canvas for the keyboard coming and going. */
    static void install(ClassLoader loader) {
        try {
            // Every canvas gets its own watcher as it is built, so a later editor canvas is
            // covered too.
            Xp.hookAllConstructors(StudioNames.cls("view", loader), new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    final View canvas = (View) p.thisObject;
                    canvas.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        // One listener instance per canvas, so the removal on detach matches what
                        // was added.
                        final ViewTreeObserver.OnGlobalLayoutListener watch = () -> typingChanged(canvas);

                        @Override public void onViewAttachedToWindow(View v) {
                            v.getViewTreeObserver().addOnGlobalLayoutListener(watch);
                        }

                        @Override public void onViewDetachedFromWindow(View v) {
                            // Removed on detach, so a canvas that leaves the window stops being
                            // watched.
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(watch);
                        }
                    });
                }
            });
        } catch (Throwable ignored) {}
    }

    /** The keyboard came up: the kept place pauses and the picture fits between the top bar and
     *  the keyboard. It went down: the kept place returns. */
    private static void typingChanged(View canvas) {
        try {
            Activity activity = ScreenshotEditor.activity();
            // Layout passes come for every canvas; only the editor's current canvas acts.
            if (activity == null || canvas != ScreenshotEditor.canvasView.get()) return;
            boolean typing = StudioItems.typing(activity);
            if (typing == wasTyping) return;
            wasTyping = typing;
            if (!typing) {
                resume();
                return;
            }
            // If CropKeep refuses to pause, nothing is fitted and paused stays false, so resume()
            // leaves CropKeep alone.
            if (!CropKeep.suspend()) return;
            paused = true;
            StudioZoom.reset(canvas, false);
            View decor = activity.getWindow().getDecorView();
            WindowInsets insets = decor.getRootWindowInsets();
            int[] d = new int[2], c = new int[2];
            decor.getLocationOnScreen(d);
            canvas.getLocationOnScreen(c);
            int top = StudioToolbar.topBarBottom(activity);
            // A negative value means the top bar was not found.
            if (top < 0) top = StudioToolbar.topBarGuess(activity);
            // Without insets the keyboard counts as zero high.
            int keyboard = insets == null ? 0 : insets.getInsets(WindowInsets.Type.ime()).bottom;
            float gap = DoodleOverlay.dpOf(activity, 16f);
            // From screen to the canvas's own coordinates, where the picture's rectangle lives.
            RectF room = new RectF(gap, d[1] + top + gap, canvas.getWidth() - gap,
                    d[1] + decor.getHeight() - keyboard - gap);
            room.offset(0, -c[1]);
            CropKeep.fitCut(room);
        } catch (Throwable ignored) {}
    }

    private static void resume() {
        // Only a pause made here is resumed, so a pause that CropKeep made for other reasons
        // stays.
        if (!paused) return;
        paused = false;
        CropKeep.resume();
    }

    /** The text tool's look at a touch in the canvas activity; true swallows it. */
    static boolean touch(Activity activity, View canvas, MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset on every press, so swallowing never carries into the next gesture.
            swallowing = false;
            float x = ev.getRawX(), y = ev.getRawY();
            // Decided at the press and kept for the whole gesture; menuTouching() reports it.
            menu = textSelected() && menuAt(canvas, x, y);
            // Touches on the text's menu, touches while not typing, and touches on the selected
            // text itself go through.
            if (menu || !StudioItems.typing(activity) || onSelectedText(x, y)) return false;
            // While typing, a tap on the picture away from the text ends the typing and places
            // nothing new.
            RectF paper = DoodleOverlay.Bridge.sceneRect(canvas);
            // A press off the picture passes, so the editor's buttons still work while typing.
            if (paper == null || !CropGrab.onScreen(canvas, paper).contains(x, y)) return false;
            stopEditing(false);
            // The rest of this gesture is swallowed, so the tap places no new item.
            swallowing = true;
            return true;
        }
        if (!swallowing) return false;
        // The last event is swallowed too; only the flag is cleared.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) swallowing = false;
        return true;
    }

    static boolean menuTouching() {
        return menu;
    }

    /** A text is selected on the caption page. */
    static boolean textSelected() {
        return "CAPTION".equals(page) && frame() != null;
    }

    /** The selected text's frame on screen, as zoomed; null without one. */
    private static RectF frame() {
        View canvas = ScreenshotEditor.canvasView.get();
        ComposeTree.Node text = selectedText(canvas);
        // Item bounds are as laid out; they are moved to where the zoomed canvas draws them.
        return text == null ? null : zoomed(canvas, text.bounds);
    }

    /** The selected item with words on the picture. */
    private static ComposeTree.Node selectedText(View canvas) {
        if (canvas == null || !canvas.isAttachedToWindow()) return null;
        for (ComposeTree.Node n : StudioItems.items(canvas)) {
            // The first selected item with a non-blank label; labels of spaces only do not count.
            if (n.selected && n.label != null && n.label.trim().length() > 0) return n;
        }
        return null;
    }

    /** Laid-out screen bounds as the zoomed canvas shows them. */
    private static RectF zoomed(View canvas, Rect bounds) {
        int[] at = new int[2];
        canvas.getLocationOnScreen(at);
        float cx = at[0] - canvas.getTranslationX(), cy = at[1] - canvas.getTranslationY();
        RectF r = new RectF(bounds);
        // Taken to the canvas's own coordinates, the space CropGrab.onScreen converts from.
        r.offset(-cx, -cy);
        return CropGrab.onScreen(canvas, r);
    }

    static boolean onSelectedText(float x, float y) {
        RectF f = frame();
        return f != null && f.contains(x, y);
    }

    /** Within reach of the selected text's frame and its handles. */
    static boolean nearSelectedFrame(float x, float y) {
        RectF f = frame();
        if (f == null) return false;
        // 28 dp, using the system's display density.
        float reach = 28f * Resources.getSystem().getDisplayMetrics().density;
        // A negative inset grows the frame by the reach on every side.
        f.inset(-reach, -reach);
        return f.contains(x, y);
    }

    /** The text's menu: the editor's buttons beside the selected text, within two of its heights
     *  above or below it, other than the text itself. */
    private static boolean menuAt(View canvas, float x, float y) {
        ComposeTree.Node text = selectedText(canvas);
        if (text == null) return false;
        RectF near = new RectF(text.bounds);
        // Grows the box vertically by two heights on each side. Example: a text 100 high from 500
        // to 600 gives 300 to 800.
        near.inset(0, -2f * near.height());
        for (ComposeTree.Node n : ComposeTree.clickables(ComposeTree.composeView(canvas))) {
            // The text's own node is recognised by equal bounds and skipped; a node must lie under
            // the point to count.
            if (n.bounds.equals(text.bounds) || !n.bounds.contains(Math.round(x), Math.round(y))) continue;
            if (RectF.intersects(near, new RectF(n.bounds))) return true;
        }
        return false;
    }

    /** Ends typing; deselect also clears the text's selection, as leaving the caption page does. */
    static void stopEditing(boolean deselect) {
        Activity activity = ScreenshotEditor.activity();
        if (activity == null) return;
        try {
            // The focused view is taken before the keyboard is hidden and is cleared afterwards.
            View focus = activity.getCurrentFocus();
            InputMethodManager ime = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ime != null) ime.hideSoftInputFromWindow(
                    activity.getWindow().getDecorView().getWindowToken(), 0);
            if (focus != null) focus.clearFocus();
        } catch (Throwable ignored) {}
        // Deselecting happens only while a text is really selected.
        if (deselect && textSelected()) CaptionDeselect.tapAway(true);
    }

    /** A crop drag begins from the caption page: the picture goes back to its kept place first,
     *  so the crop starts from there. */
    static void cropDragFromText() {
        // With wasTyping cleared, the next layout that still has the keyboard up counts as the
        // keyboard coming up again.
        wasTyping = false;
        resume();
    }

    static void pageSet(String name) {
        // A null name leaves the last known page in place.
        if (name == null) return;
        page = name;
        // Off the caption page no text is typed, so the kept place returns.
        if (!"CAPTION".equals(name)) {
            wasTyping = false;
            resume();
        }
    }

    /** Done while typing ends the typing only; the editor's own Done waits for the next press. */
    static boolean donePressed() {
        Activity activity = ScreenshotEditor.activity();
        if (activity == null || !StudioItems.typing(activity)) return false;
        stopEditing(false);
        // True tells the caller this press was used up ending the typing.
        return true;
    }

    /** Whether the touch lands on a text item (an item with words). */
    static boolean textAt(View canvas, MotionEvent ev) {
        ComposeTree.Node n = StudioItems.itemAt(canvas, ev.getRawX(), ev.getRawY());
        return n != null && n.label != null && n.label.trim().length() > 0;
    }
}
