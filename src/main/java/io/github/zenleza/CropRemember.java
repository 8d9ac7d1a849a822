package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Keeps the crop box the user made across rebuilt crop states, and
 * presses the crop button again after a text item started from the crop
 * tool is done.
 */
final class CropRemember {
    static volatile boolean pendingPress;
    static volatile boolean sawCaption;
    private static volatile boolean textFromCrop;
    /**
     * Step at which the tap-away was sent for the current press; -1 means none yet.
     */
    private static int tappedAt = -1;

    private static Object pending;
    private static long pendingUntil;
    private static RectF userBox;
    private static RectF userLimits;
    private static boolean applied;
    private static WeakReference<Object> editor = new WeakReference<>(null);
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static WeakReference<View> composeRef = new WeakReference<>(null);

    /** The next crop state is taken as it comes, without restoring the
     *  remembered box. */
    static void applied() {
        // Consumed by the next newState, which clears it again whatever the outcome.
        applied = true;
        textFromCrop = false;
    }

    /** The compose host, cached while it stays attached. */
    private static View compose() {
        View cached = composeRef.get();
        if (cached != null && cached.isAttachedToWindow()) return cached;
        View hosted = ComposeTree.composeView(ScreenshotEditor.canvasView.get());
        composeRef = new WeakReference<>(hosted);
        return hosted;
    }

    private static String[] toolLabels() {
        // Studio's own, localized tool labels first, then the English ones.
        java.util.List<String> labels = new java.util.ArrayList<>();
        try {
            Context ctx = ScreenshotEditor.app();
            if (ctx != null) {
                for (String key : new String[]{
                        "edit_menu_icon_normal_stroke_accessibility",
                        "edit_menu_icon_highlight_stroke_accessibility",
                        "edit_menu_icon_eraser_accessibility",
                        "edit_menu_icon_caption_accessibility"}) {
                    // Looked up by name in Studio's package; a missing name gives 0 and is
                    // skipped.
                    int id = ctx.getResources().getIdentifier(key, "string",
                            "com.google.android.apps.pixel.creativeassistant");
                    if (id != 0) labels.add(ctx.getString(id));
                }
            }
        } catch (Throwable ignored) {}
        labels.add("Normal stroke");
        labels.add("Highlight stroke");
        labels.add("Eraser");
        labels.add("Add caption");
        return labels.toArray(new String[0]);
    }

    /** The crop button among the given clickables. */
    private static ComposeTree.Node cropButton(List<ComposeTree.Node> nodes) {
        return ComposeTree.cropButton(nodes, toolLabels());
    }

    /** Remembers that an item was tapped while the crop tool was open. */
    static void itemTapped() {
        try {
            String page = TopBarKeep.currentPage();
            ComposeTree.Node crop = cropButton(ComposeTree.clickables(compose()));
            if ("CROP_TOOL".equals(page) || (crop != null && crop.selected))
                textFromCrop = true;
        } catch (Throwable ignored) {}
    }

    /** After Done on an item tapped from the crop tool, presses the crop
     *  button again once the text is placed. */
    static void donePressed() {
        // Read and cleared first, so a second Done does not start a second press.
        boolean following = textFromCrop;
        textFromCrop = false;
        if (!following) return;
        pendingPress = true;
        sawCaption = false;
        tappedAt = -1;
        pressWhenPlaced(0);
    }


    /**
     * Step 0 runs at once and every later step after 25 ms, so 60 steps cover about 1.5 s.
     */
    private static void pressWhenPlaced(int step) {
        main.postDelayed(new Runnable() { public void run() {
            if (!pendingPress) return;
            String pg = TopBarKeep.currentPage();
            // Placed: the page reads READY (or is unknown), and a caption
            // was seen or three steps have passed.
            boolean committed = "READY".equals(pg) || pg == null;
            if (!committed || (step < 3 && !sawCaption)) {
                // Stops when the crop tool is already open or the step limit is reached; otherwise
                // keeps waiting.
                if ("CROP_TOOL".equals(pg) || step >= 60) pendingPress = false;
                else pressWhenPlaced(step + 1);
                return;
            }
            // Without a caption seen, tap away once, then wait two steps.
            if (tappedAt < 0 && !sawCaption) {
                tappedAt = step;
                CaptionDeselect.tapAway(true);
                pressWhenPlaced(step + 1);
                return;
            }
            if (tappedAt >= 0 && step < tappedAt + 2) {
                pressWhenPlaced(step + 1);
                return;
            }
            // Press; retry while the button is missing, up to step 60.
            if (pressCrop() == 0 && step < 60) pressWhenPlaced(step + 1);
            else pendingPress = false;
        }}, step == 0 ? 0 : 25);
    }

    /** Presses the crop button once: 1 pressed, 0 no button found, -1
     *  nothing to press or the press failed. */
    static int pressCrop() {
        try {
            // The crop tool is already open, so there is nothing to press.
            if ("CROP_TOOL".equals(TopBarKeep.currentPage())) return -1;
            View host = compose();
            ComposeTree.Node cb = cropButton(ComposeTree.clickables(host));
            if (cb == null) return 0;
            // A selected button means the crop tool is active, and pressing it would toggle it
            // off.
            if (cb.selected) return -1;
            return ComposeTree.press(ScreenshotEditor.activity(), host, cb)
                    ? 1 : -1;
        } catch (Throwable ignored) { return -1; }
    }

    /** Presses the crop button, retrying every 100 ms while it is
     *  missing. */
    private static void pressCropSoon(int presses) {
        main.postDelayed(new Runnable() { public void run() {
            // A call with 1 runs at once and later calls after 100 ms, up to 15 presses; only a
            // missing button is retried.
            if (pressCrop() == 0 && presses < 15)
                pressCropSoon(presses + 1);
        }}, presses == 1 ? 0 : 100);
    }

    static void newState(Object state) {
        try {
            Activity act = ScreenshotEditor.activity();
            // A new editor activity forgets the previous box.
            if (act != editor.get()) {
                editor = new WeakReference<>(act);
                userBox = null;
                userLimits = null;
                applied = false;
            }
            // Taken and cleared together, so only one state after applied() is left as it is.
            boolean adopted = applied;
            applied = false;
            if (adopted || userBox == null || userLimits == null
                    || same(userBox, userLimits)) {
                pending = null;
                return;
            }
            // Restore the user's box into this state within 1.5 s.
            pending = state;
            pendingUntil = SystemClock.uptimeMillis() + 1500;
            main.post(CropRemember::put);
        } catch (Throwable ignored) {}
    }

    /** Puts the user's box back into the pending state while it has not
     *  expired and its box still fills the bounds. */
    private static void put() {
        try {
            Object st = pending;
            if (st == null || SystemClock.uptimeMillis() > pendingUntil) {
                pending = null;
                return;
            }
            RectF cur = ScreenshotEditor.cropRect(st);
            RectF lim = ScreenshotEditor.cropBounds();
            // Missing data leaves pending set, so a later boxDrew can retry before the deadline.
            if (cur == null || lim == null || userBox == null || userLimits == null) return;
            // Other bounds: the remembered box no longer applies.
            if (!same(lim, userLimits)) { pending = null; return; }
            // The box is replaced only while the state still shows the full bounds, so a box the
            // user has since changed is kept.
            if (same(cur, lim)) ScreenshotEditor.setCropBox(st, userBox);
        } catch (Throwable ignored) {}
    }

    /** Called with each drawn crop state: remembers its box and bounds,
     *  or, while a restore is pending, retries it. */
    static void boxDrew(Object drawnState) {
        try {
            RectF box = ScreenshotEditor.cropRect(drawnState);
            RectF lim = ScreenshotEditor.cropBounds();
            if (box == null || lim == null || lim.isEmpty()) return;
            if (pending != null) {
                // Past the deadline the restore is dropped, and this draw is remembered as the
                // user's box.
                if (SystemClock.uptimeMillis() > pendingUntil) { pending = null; }
                else {
                    if (drawnState == pending && same(box, lim)) main.post(CropRemember::put);
                    // While a restore is pending, drawn boxes are not remembered, so the default
                    // full box cannot overwrite the user's box.
                    return;
                }
            }
            userBox = box;
            userLimits = lim;
        } catch (Throwable ignored) {}
    }

    private static boolean same(RectF a, RectF b) {
        // Edges within 1.5 px count as the same, which absorbs rounding between states.
        float e = 1.5f;
        return Math.abs(a.left - b.left) < e && Math.abs(a.top - b.top) < e
                && Math.abs(a.right - b.right) < e && Math.abs(a.bottom - b.bottom) < e;
    }

    /** Tracks Studio's page; INITIAL starts a new picture. */
    static private String lastPage;
    static void pageSeen(String page) {
        // Repeated or null pages change nothing; INITIAL is checked before pageChanged runs.
        if (page == null || page.equals(lastPage)) return;
        if ("INITIAL".equals(page)) CropKeep.newPicture();
        CropKeep.pageChanged();
        lastPage = page;
    }


}
