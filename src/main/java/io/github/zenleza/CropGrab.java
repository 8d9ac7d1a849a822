package io.github.zenleza;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Keeps drag-from-the-marks editing alive for Material crop. */
final class CropGrab {

  private CropGrab() {}

  private static final Handler main = new Handler(Looper.getMainLooper());
  // A mark grab is in progress.
  static boolean busy() { return active; }

  private static boolean active;
  private static boolean started;
  // The confirmed gesture has ended (up or cancel); cleared by the next press.
  private static boolean ended;
  private static float lastX, lastY, downX, downY;
  private static long downAt;
  private static long injectedDown;
  // Label of the tool to restore once the drag has landed (the one that was
  // selected when the grab began).
  private static String toolLabel;

  static boolean touch(Activity act, View canvas, MotionEvent e) {
    int a = e.getActionMasked();
    // Each new press resets the state, so a gesture left unfinished cannot leak into the next one.
    if (a == MotionEvent.ACTION_DOWN) {
      active = false;
      started = false;
      ended = false;
      String page = TopBarKeep.currentPage();
      if (!CropKeep.keeping() || "CROP_TOOL".equals(page))
        return false;
      RectF cut = CropKeep.lastCut;
      if (cut == null) return false;
      // A press on a mark, or near a corner of the cut while text is selected,
      // starts crop editing.
      if (!onMark(canvas, cut, e.getRawX(), e.getRawY())
          && !(TextTool.textSelected() && wouldTake(canvas, e.getRawX(), e.getRawY())))
        return false;
      // On SELECTED TEXT the drag itself belongs to the text (its handles,
      // its move): a mark grab must not steal it.
      if (TextTool.onSelectedText(e.getRawX(), e.getRawY())) return false;
      active = true;
      downX = lastX = e.getX();
      downY = lastY = e.getY();
      downAt = e.getDownTime();
      // Remembered before stopEditing() below clears the text selection, which would change what
      // the row shows as selected.
      toolLabel = "CAPTION".equals(page) ? toolNamed(canvas, "caption", "text")
          : selectedTool(canvas);
      // Leaving Text: the selection must not survive into another tool.
      if ("CAPTION".equals(page)) {
        TextTool.stopEditing(true);
        TextTool.cropDragFromText();
      }
      CropRemember.pressCrop();
      waitForCrop(act, 0);
      return true; // a confirmed mark press: consume it whole
    }
    // Only gestures that began with a confirmed mark press are handled; all others go on
    // unchanged.
    if (!active) return false;
    lastX = e.getX();
    lastY = e.getY();
    // Until the crop tool is live (started), moves only update lastX/lastY; waitForCrop replays
    // the last position in one move.
    if (started && (a == MotionEvent.ACTION_MOVE
        || a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL))
      inject(act, a == MotionEvent.ACTION_MOVE ? MotionEvent.ACTION_MOVE : a, lastX, lastY);
    if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
      active = false;
      ended = true;
      // If the gesture ends before the replay started, waitForCrop sees !active and lands it
      // together with the down event.
      if (started) backToTool(act);
    }
    return true; // swallow everything until the gesture ends
  }

  /** Label of the first canvas-row button whose label contains one of {@code keys}, or null. */
  private static String toolNamed(View root, String... keys) {
    try {
      for (ComposeTree.Node n : ComposeTree.clickables(ComposeTree.composeView(root))) {
        String l = n.label == null ? "" : n.label.toLowerCase(java.util.Locale.ROOT);
        for (String k : keys) if (l.contains(k)) return n.label;
      }
    } catch (Throwable ignored) { }
    return null;
  }

  /** Label of whatever non-crop tool is selected in the canvas row, else the stroke tool's. */
  private static String selectedTool(View root) {
    try {
      Iterable<ComposeTree.Node> nodes = ComposeTree.clickables(
          ComposeTree.composeView(root));
      for (ComposeTree.Node n : nodes) {
        if (n.selected && n.label != null && n.label.length() > 0
            && !n.label.toLowerCase(java.util.Locale.ROOT).contains("crop")) return n.label;
      }
      // Second pass over a fresh node list, since the first iteration may already be used up.
      for (ComposeTree.Node n : ComposeTree.clickables(ComposeTree.composeView(root)))
        if (n.label != null && n.label.toLowerCase(java.util.Locale.ROOT)
            .contains("stroke")) return n.label;
    } catch (Throwable ignored) { }
    return null;
  }

  /** Return to the remembered tool after the grab lands. */
  private static void backToTool(final Activity act) {
    final String label = toolLabel;
    toolLabel = null;
    if (label == null) return;
    main.postDelayed(new Runnable() {
      @Override public void run() {
        try {
          // Runs only if the crop tool is still the page after the 120 ms wait; otherwise the
          // remembered tool is not pressed.
          if (!"CROP_TOOL".equals(TopBarKeep.currentPage())) return;
          View root = ComposeTree.composeView(ScreenshotEditor.canvasView.get());
          for (ComposeTree.Node n : ComposeTree.clickables(root))
            if (label.equals(n.label)) { ComposeTree.press(act, root, n); return; }
        } catch (Throwable ignored) { }
      }
    }, 120L);
  }

  /** Is this screen point within 48 dp of a corner of the remembered cut? */
  static boolean wouldTake(View parent, float x, float y) {
    try {
      if (!CropKeep.keeping() || "CROP_TOOL".equals(TopBarKeep.currentPage())) return false;
      RectF cut = CropKeep.lastCut;
      if (cut == null) return false;
      // 48 dp is wider than the 30 dp mark radius in onMark(), so near-corner presses with text
      // selected are accepted more loosely.
      float r = 48 * parent.getResources().getDisplayMetrics().density;
      RectF rr = onScreen(parent, cut);
      float[] c = {rr.left, rr.top, rr.right, rr.top, rr.left, rr.bottom,
          rr.right, rr.bottom};
      for (int i = 0; i < 8; i += 2)
        if (Math.abs(x - c[i]) <= r && Math.abs(y - c[i + 1]) <= r) return true;
    } catch (Throwable ignored) { }
    return false;
  }

  private static boolean onMark(View parent, RectF box, float x, float y) {
    float r = 30 * parent.getResources().getDisplayMetrics().density;
    RectF rr = onScreen(parent, box);
    float[] c = {rr.left, rr.top, rr.right, rr.top, rr.left, rr.bottom,
        rr.right, rr.bottom};
    for (int i = 0; i < 8; i += 2)
      if (Math.abs(x - c[i]) <= r && Math.abs(y - c[i + 1]) <= r) return true;
    return false;
  }

  /** The box on screen: measured render offset minus translation, plus matrix. */
  static RectF onScreen(View parent, RectF box) {
    int[] xy = new int[2];
    parent.getLocationOnScreen(xy);
    // Translation is subtracted because getMatrix() already contains it; without this it would be
    // counted twice.
    float dx = xy[0] - parent.getTranslationX();
    float dy = xy[1] - parent.getTranslationY();
    RectF rr = new RectF(box);
    parent.getMatrix().mapRect(rr);
    rr.offset(dx, dy);
    return rr;
  }

  /** Poll until the crop tool is live, then replay the gesture into it. */
  private static void waitForCrop(final Activity act, final int tries) {
    main.postDelayed(new Runnable() {
      @Override public void run() {
        // A gesture that ended before the tool came up is still replayed; only a state reset by a
        // new press stops the polling.
        if (!active && !ended) return;
        // Wait a few polls after the crop tool is live before replaying the gesture.
        if ("CROP_TOOL".equals(TopBarKeep.currentPage()) && tries >= 2) {
          started = true;
          inject(act, MotionEvent.ACTION_DOWN, downX, downY);
          if (lastX != downX || lastY != downY)
            inject(act, MotionEvent.ACTION_MOVE, lastX, lastY);
          // A click already ended the gesture: land the same frame.
          if (!active) {
            inject(act, MotionEvent.ACTION_UP, lastX, lastY);
            backToTool(act);
          }
        } else if (tries < 60) {
          waitForCrop(act, tries + 1);
        }
      }
    }, 16L);
  }

  private static void inject(Activity act, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // All injected events share the down time of the last injected down, so the crop tool sees
    // them as one gesture.
    if (action == MotionEvent.ACTION_DOWN) injectedDown = t;
    MotionEvent src = MotionEvent.obtain(injectedDown, t, action, x, y, 0);
    // Mapped through StudioZoom for the crop tool; the plain event if that fails.
    MotionEvent ev;
    try { ev = StudioZoom.injectedCrop(act, src); } catch (Throwable th) { ev = src; }
    // The flag marks these events as injected while they pass through the window.
    StudioItems.injecting = true;
    try { act.getWindow().superDispatchTouchEvent(ev); }
    catch (Throwable ignored) { }
    finally { StudioItems.injecting = false; src.recycle(); if (ev != src) ev.recycle(); }
  }

}
