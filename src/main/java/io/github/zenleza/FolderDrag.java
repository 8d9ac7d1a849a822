/*
 * Hooks the launcher so that an item being dragged can navigate without letting go. `install`
 * widens an open folder's hit rect, lengthens the folder's exit alarm while `onDragExit` runs, and
 * routes the launcher's touch dispatch into `touch`. During a drag, `touch` adopts a second finger
 * into static fields shared across calls. Its moves go to `navigate`, which turns folder or
 * workspace pages or scrolls the drawer. Its release goes to `flingDrawer` or counts as a
 * `MultiDrag` tap. `Stay` is driven separately by repeated `update` calls and posts main-looper
 * timers that turn folder pages at its edges and flag when the drag has left.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

// Navigation while an item is being dragged: a second finger turns folder
// or workspace pages and scrolls or flings the app drawer, and an open
// folder turns its pages when the drag rests at its left or right edge.
final class FolderDrag {
  /**
   * Preference key read through `LauncherFeatures.on`; it gates page turning, drawer scrolling and
   * drawer flings by the second finger.
   */
  static final String TWO_FINGER = "zenleza_two_finger_drag";
  /**
   * Delay in `Stay.setEdge` before the first page turn once the drag rests in an edge strip.
   */
  static final long EDGE_MS = 500;
  /**
   * Interval between further page turns while the drag stays in the same edge strip.
   */
  static final long REPEAT_MS = 800;
  // Minimum delay for the folder's exit alarm and for marking a folder as left.
  static final long EXIT_MS = 250;

  private FolderDrag() {
  }

  /**
   * Short forwarders to `LauncherFeatures`, so the reflective field reads, method calls and class
   * lookups below stay brief.
   */
  private static Object get(Object receiver, String field) {
    return LauncherFeatures.get(receiver, field);
  }

  private static Object call(Object receiver, String method, Object... args) {
    return LauncherFeatures.call(receiver, method, args);
  }

  private static Class<?> type(String name) {
    return LauncherFeatures.type(name);
  }

  /**
   * Each hook group sits in its own try, so a missing class or method stops only that group and
   * the others are still installed.
   */
  static void install() {
    // Widen the folder's hit rect by 16dp on every side.
    try {
      Xp.hookAllMethods(
          type("folder.Folder"),
          "getHitRectRelativeToDragLayer",
          new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
              try {
                Rect out = (Rect) param.args[0];
                // A negative inset grows the rect; at density 2 this is -32px, so a 400px wide hit
                // rect becomes 464px wide.
                int grace = -LauncherFeatures.dp(((View) param.thisObject).getContext(), 16);
                out.inset(grace, grace);
              } catch (Throwable t) {
              }
            }
          });
    } catch (Throwable t) {
    }
    // While onDragExit runs, raise any shorter exit alarm delay to EXIT_MS.
    try {
      Xp.hookAllMethods(
          type("folder.Folder"),
          "onDragExit",
          new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param param) {
              // Set before the `setAlarm` hook may be installed below, so the very first exit is
              // already covered by it.
              exiting.set(Boolean.TRUE);
              // The `setAlarm` hook is installed once, on the class of the first non-null
              // `mOnExitAlarm` found. The flag is set before hooking, so a failed hook is not
              // retried on later exits.
              if (alarmHooked) {
                return;
              }
              try {
                Object exit = get(param.thisObject, "mOnExitAlarm");
                if (exit == null) {
                  return;
                }
                alarmHooked = true;
                Xp.hookAllMethods(
                    exit.getClass(),
                    "setAlarm",
                    new Xp.Callback() {
                      @Override
                      protected void beforeHookedMethod(Xp.Param param) {
                        // Only single numeric-argument calls made during `onDragExit` are changed:
                        // a 100 ms alarm becomes 250 ms, while a 400 ms alarm is left as it is.
                        if (exiting.get() != null
                            && param.args.length == 1
                            && param.args[0] instanceof Number
                            && ((Number) param.args[0]).longValue() < EXIT_MS) {
                          param.args[0] = EXIT_MS;
                        }
                      }
                    });
              } catch (Throwable t) {
              }
            }

            @Override
            protected void afterHookedMethod(Xp.Param param) {
              // Cleared after `onDragExit` returns, so `setAlarm` calls on this thread outside it
              // keep their own delays.
              exiting.remove();
            }
          });
    } catch (Throwable t) {
    }
    // Watch touches in the launcher's dispatch; fall back to Activity's if
    // the launcher declares none.
    try {
      Xp.Callback dispatch =
          new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param param) {
              try {
                touch(param);
              } catch (Throwable t) {
              }
            }
          };
      // `hookAllMethods` returns the installed hooks, and the set is empty when `Launcher`
      // declares no `dispatchTouchEvent`. The fallback hooks `Activity` itself, which fires for
      // every activity; `touch` therefore filters on the launcher instance.
      if (Xp.hookAllMethods(type("Launcher"), "dispatchTouchEvent", dispatch).isEmpty()) {
        Xp.hookMethod(
            android.app.Activity.class.getMethod("dispatchTouchEvent", MotionEvent.class), dispatch);
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Prefers the controller's `isDragging`; if that call throws, a non-null `mDragObject` counts as
   * dragging. Any other failure, such as no `mDragController` field, gives false.
   */
  static boolean dragging(Activity context) {
    try {
      Object ctrl = get(context, "mDragController");
      try {
        return Boolean.TRUE.equals(call(ctrl, "isDragging"));
      } catch (Throwable e) {
        // No isDragging method: look at the drag object instead.
        return get(ctrl, "mDragObject") != null;
      }
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Pointer id of the adopted second finger, or -1 when none is being tracked.
   */
  private static int second = -1;
  private static float downX;
  private static float downY;
  /**
   * Point that `navigate` measures from; it moves to the finger after each page turn or scroll
   * step, so every further turn needs another full 56dp.
   */
  private static float anchorX;
  private static float anchorY;
  private static long downAt;
  /**
   * Largest straight-line distance the second finger has reached from its down point; this is not
   * the length of its path.
   */
  private static float travel;
  /**
   * True when the second finger's down stopped a scrolling drawer. Such a touch is never treated
   * as a tap.
   */
  private static boolean stoppedFling;
  private static VelocityTracker velocity;

  private static void touch(Xp.Param param) {
    final Activity context = LauncherFeatures.activity.get();
    // Drops events of other activities and non-motion arguments, which matters when the hook sits
    // on `Activity.dispatchTouchEvent`.
    if (context == null || param.thisObject != context || !(param.args[0] instanceof MotionEvent)) {
      return;
    }
    MotionEvent event = (MotionEvent) param.args[0];
    boolean twoFinger = LauncherFeatures.on(TWO_FINGER);
    boolean pick = MultiDrag.on();
    int action = event.getActionMasked();
    // `MultiDrag` follows every move while it is on, before any check that a drag is in progress.
    if (pick && action == MotionEvent.ACTION_MOVE) {
      MultiDrag.follow();
    }
    // Reads as (neither feature on) or (no drag). Clearing `second` stops a pointer tracked in an
    // earlier drag from carrying into a later one.
    if (!twoFinger && !pick || !dragging(context)) {
      second = -1;
      return;
    }
    // The second finger's down and up are consumed and never reach the launcher.
    if (action == MotionEvent.ACTION_POINTER_DOWN) {
      // A third finger's down is still consumed, but the first adopted finger keeps being tracked.
      if (second < 0) {
        int i = event.getActionIndex();
        second = event.getPointerId(i);
        downX = anchorX = event.getX(i);
        downY = anchorY = event.getY(i);
        downAt = event.getEventTime();
        travel = 0;
        stoppedFling = stopFling(context);
        // A tracker left over from an earlier gesture is recycled before a fresh one replaces it.
        if (velocity != null) {
          velocity.recycle();
        }
        velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
      }
      param.setResult(Boolean.TRUE);
      return;
    }
    if (action == MotionEvent.ACTION_POINTER_UP) {
      int i = event.getActionIndex();
      // Only the adopted finger's release is handled here; any other pointer's up passes through
      // to the launcher.
      if (event.getPointerId(i) != second) {
        return;
      }
      if (velocity != null) {
        velocity.addMovement(event);
      }
      // `flingDrawer` takes the tracker and clears `velocity`, so the tracker is recycled exactly
      // once.
      flingDrawer(context, event.getPointerId(i), travel);
      second = -1;
      param.setResult(Boolean.TRUE);
      if (pick) {
        // A short, quick second-finger touch counts as a tap.
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // With a touch slop of 24px, a tap means no fling was stopped, the finger travelled under
        // 48px, and it was released within 400 ms.
        if (!stoppedFling
            && travel < slop << 1
            && event.getEventTime() - downAt < 400) {
          MultiDrag.tap(context, downX, downY);
        }
      }
      return;
    }
    if (action == MotionEvent.ACTION_MOVE && second >= 0) {
      int i = event.findPointerIndex(second);
      // The adopted pointer is missing from this event, so tracking stops instead of reading a
      // wrong index.
      if (i < 0) {
        second = -1;
        return;
      }
      travel = Math.max(travel, (float) Math.hypot(event.getX(i) - downX, event.getY(i) - downY));
      if (velocity != null) {
        velocity.addMovement(event);
      }
      if (twoFinger) {
        navigate(context, event.getX(i), event.getY(i));
      }
      return;
    }
    // The gesture's final up or a cancel ends second-finger tracking.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      second = -1;
    }
  }

  // Stops a scrolling drawer list; returns whether it was scrolling.
  private static boolean stopFling(Activity context) {
    // Scroll state 0 is idle, so an idle list reports false and is left alone. The hover target is
    // refreshed after stopping, because the items under the drag have moved.
    try {
      Object list = drawerList(context);
      if (list == null) {
        return false;
      }
      if (((Number) call(list, "getScrollState")).intValue() == 0) {
        return false;
      }
      call(list, "stopScroll");
      DrawerDrag.refreshHover();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Returns null for drags that began in a folder, and when the drawer is neither under an active
   * drawer drag nor in the `ALL_APPS` state.
   */
  private static Object drawerList(Activity context) {
    if (DrawerDrag.fromFolder()) {
      return null;
    }
    boolean alive = DrawerDrag.active();
    if (!alive) {
      try {
        if (LauncherFeatures.launcherState(call(context, "getStateManager"))
            == type("LauncherState").getField("ALL_APPS").get(null)) {
          alive = true;
        }
      } catch (Throwable t) {
      }
    }
    if (!alive) {
      return null;
    }
    try {
      return call(call(context, "getAppsView"), "getActiveRecyclerView");
    } catch (Throwable t) {
      return null;
    }
  }

  private static void flingDrawer(final Activity context, int pointerId, float travel) {
    // The tracker is taken out of the static field before any early return; the finally block then
    // recycles it on every path.
    VelocityTracker vt = velocity;
    velocity = null;
    if (vt == null) {
      return;
    }
    try {
      // Flings only with the two-finger feature on and after the finger moved at least one touch
      // slop, so a tap never flings.
      if (!LauncherFeatures.on(TWO_FINGER)
          || travel < ViewConfiguration.get(context).getScaledTouchSlop()) {
        return;
      }
      final Object recycler = drawerList(context);
      if (recycler == null) {
        return;
      }
      ViewConfiguration config = ViewConfiguration.get(context);
      // Units of 1000 give pixels per second, capped at the platform's maximum fling velocity.
      vt.computeCurrentVelocity(1000, config.getScaledMaximumFlingVelocity());
      // Negated to match scrolling: a finger moving up at -3000 px/s gives `vy` 3000, which flings
      // toward later items.
      int vy = Math.round(-vt.getYVelocity(pointerId));
      int min = config.getScaledMinimumFlingVelocity();
      if (Math.abs(vy) < min) {
        return;
      }
      call(recycler, "fling", 0, vy);
      // Refresh the hover target every frame while the list settles, for at most 4 seconds.
      final long until = SystemClock.uptimeMillis() + 4000;
      Choreographer.getInstance()
          .postFrameCallback(
              new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                  try {
                    DrawerDrag.refreshHover();
                    // Reposting stops when the list goes idle, after four seconds, or when the
                    // drawer drag ends.
                    if (((Number) call(recycler, "getScrollState")).intValue() == 0
                        || SystemClock.uptimeMillis() >= until
                        || !DrawerDrag.active()) {
                      return;
                    }
                    Choreographer.getInstance().postFrameCallback(this);
                  } catch (Throwable t) {
                  }
                }
              });
    } catch (Throwable t) {
    } finally {
      vt.recycle();
    }
  }

  // Moves of the second finger: in an open folder or on the workspace a
  // horizontal move past 56dp turns one page; in the drawer the list
  // scrolls with the finger.
  private static void navigate(Activity context, float x, float y) {
    float moved = x - anchorX;
    float movedY = y - anchorY;
    int line = LauncherFeatures.dp(context, 56);
    Object top = null;
    try {
      // On failure `top` stays null, so the drawer or workspace branch decides instead.
      top = Xp.callStaticMethod(type("AbstractFloatingView"), "getTopOpenView", context);
    } catch (Throwable t) {
    }
    if (top != null && type("folder.Folder").isInstance(top)) {
      // The move must pass 56dp and be more horizontal than vertical. At density 3 the limit is
      // 168px, so moving -200, 50 turns one page forward (step +1).
      if (Math.abs(moved) > line && Math.abs(moved) > Math.abs(movedY)) {
        page(get(top, "mContent"), moved < 0 ? 1 : -1);
        anchorX = x;
        anchorY = y;
      }
      return;
    }
    boolean alive = DrawerDrag.active();
    if (!alive) {
      try {
        if (LauncherFeatures.launcherState(call(context, "getStateManager"))
            == type("LauncherState").getField("ALL_APPS").get(null)) {
          alive = true;
        }
      } catch (Throwable t) {
      }
    }
    if (alive) {
      if (!DrawerDrag.fromFolder()) {
        try {
          Object recycler = call(call(context, "getAppsView"), "getActiveRecyclerView");
          // Scrolls opposite the finger: moving down 12px calls `scrollBy(0, -12)`. The anchor
          // moves only when the step is nonzero, so smaller moves add up until they round to a
          // pixel.
          int step = Math.round(-movedY);
          if (step != 0) {
            call(recycler, "scrollBy", 0, step);
            anchorX = x;
            anchorY = y;
            DrawerDrag.refreshHover();
          }
        } catch (Throwable t) {
        }
      }
      return;
    }
    // Neither a folder nor the drawer is active, so the workspace takes the page turn.
    if (Math.abs(moved) > line && Math.abs(moved) > Math.abs(movedY)) {
      page(get(context, "mWorkspace"), moved < 0 ? 1 : -1);
      anchorX = x;
      anchorY = y;
    }
  }

  /**
   * Counts from `getNextPage`, the target of any snap in progress, so quick repeated turns add up.
   * Pages do not wrap, and the method returns false when the target is out of range or a call
   * fails. A failed haptic still returns true.
   */
  static boolean page(Object pages, int step) {
    try {
      int count = ((Number) call(pages, "getPageCount")).intValue();
      int target = ((Number) call(pages, "getNextPage")).intValue() + step;
      if (target < 0 || target >= count) {
        return false;
      }
      call(pages, "snapToPage", target);
    } catch (Throwable t) {
      return false;
    }
    try {
      ((View) pages).performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    } catch (Throwable t) {
    }
    return true;
  }

  // The topmost open, visible folder on the drag layer whose info is a folder.
  static View openFolder(Activity context) {
    try {
      ViewGroup layer = (ViewGroup) call(context, "getDragLayer");
      // Children are scanned from the last one drawn, so the topmost matching folder wins.
      for (int i = layer.getChildCount() - 1; i >= 0; i--) {
        View child = layer.getChildAt(i);
        if (type("folder.Folder").isInstance(child)
            && DrawerFolders.isFolder(get(child, "mInfo"))
            && child.getVisibility() == View.VISIBLE
            && Boolean.TRUE.equals(get(child, "mIsOpen"))) {
          return child;
        }
      }
    } catch (Throwable t) {
    }
    return null;
  }

  // Tracks a drag over an open folder: resting at its left or right edge
  // turns pages after EDGE_MS and then every REPEAT_MS, and staying outside
  // its border for EXIT_MS marks it as left.
  static final class Stay {
    final View folder;
    final ViewGroup layer;
    /**
     * `border` is the 16dp band outside the folder that still counts as near. `edge` is the 28dp
     * strip inside each side that turns pages.
     */
    final int border;
    final int edge;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable leave;
    private int dir;
    private Runnable turn;
    /**
     * Set by the `leave` runnable once the drag has stayed beyond the border for `EXIT_MS`;
     * cleared as soon as it comes back near.
     */
    volatile boolean left;

    Stay(View folder, ViewGroup layer) {
      this.folder = folder;
      this.layer = layer;
      border = LauncherFeatures.dp(folder.getContext(), 16);
      edge = LauncherFeatures.dp(folder.getContext(), 28);
    }

    /**
     * The folder's bounds in the drag layer's coordinates, which is the space `update` expects its
     * x and y in.
     */
    Rect bounds() {
      Rect rect = new Rect(0, 0, folder.getWidth(), folder.getHeight());
      layer.offsetDescendantRectToMyCoords(folder, rect);
      return rect;
    }

    /**
     * For a folder spanning 100 to 700 with a 56px edge: x=120 gives -1, x=400 gives 0, x=680
     * gives 1.
     */
    void update(int x, int y) {
      Rect rect = bounds();
      Rect near = new Rect(rect);
      near.inset(-border, -border);
      if (near.contains(x, y)) {
        if (leave != null) {
          handler.removeCallbacks(leave);
          leave = null;
        }
        left = false;
        setEdge(x <= rect.left + edge ? -1 : x >= rect.right - edge ? 1 : 0);
        return;
      }
      setEdge(0);
      // At most one `leave` timer is pending at a time. Coming back near cancels it.
      if (!left && leave == null) {
        leave =
            new Runnable() {
              @Override
              public void run() {
                leave = null;
                left = true;
              }
            };
        handler.postDelayed(leave, EXIT_MS);
      }
    }

    private void setEdge(final int next) {
      // An unchanged direction keeps its pending timer, so calling `update` on every move does not
      // restart the delay.
      if (next == dir) {
        return;
      }
      if (turn != null) {
        handler.removeCallbacks(turn);
        turn = null;
      }
      dir = next;
      if (next == 0) {
        return;
      }
      turn =
          new Runnable() {
            @Override
            public void run() {
              if (dir == 0) {
                return;
              }
              page(get(folder, "mContent"), dir);
              // Reposts itself, which is the same object held in `turn`, so `setEdge` and `stop`
              // can still remove it.
              handler.postDelayed(this, REPEAT_MS);
            }
          };
      handler.postDelayed(turn, EDGE_MS);
    }

    /**
     * Turns layer-relative x, y into screen coordinates by adding the layer's on-screen location.
     * `find` compares these with each view's `getGlobalVisibleRect`.
     */
    View memberAt(int x, int y) {
      int[] loc = new int[2];
      layer.getLocationOnScreen(loc);
      return find((View) get(folder, "mContent"), x + loc[0], y + loc[1]);
    }

    /**
     * Depth-first search, with later children tried first. A view whose tag has an identity is
     * returned before its own children are searched.
     */
    private View find(View view, int x, int y) {
      if (view.getVisibility() != View.VISIBLE) {
        return null;
      }
      Rect bounds = new Rect();
      if (!view.getGlobalVisibleRect(bounds) || !bounds.contains(x, y)) {
        return null;
      }
      Object info = view.getTag();
      if (info != null && LauncherFeatures.identity(info) != null) {
        return view;
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
          View member = find(group.getChildAt(i), x, y);
          if (member != null) {
            return member;
          }
        }
      }
      return null;
    }

    void stop() {
      // `NONE` is never posted, so passing it when nothing is pending removes nothing.
      handler.removeCallbacks(leave != null ? leave : NONE);
      handler.removeCallbacks(turn != null ? turn : NONE);
      leave = null;
      turn = null;
      // Resetting `dir` lets the next non-zero edge start a fresh `EDGE_MS` delay.
      dir = 0;
    }
  }

  /**
   * Never-posted runnable used by `stop` when a timer field is null.
   */
  private static final Runnable NONE =
      new Runnable() {
        @Override
        public void run() {
        }
      };
  // Set while Folder.onDragExit runs, so the setAlarm hook only acts then.
  private static final ThreadLocal<Boolean> exiting = new ThreadLocal<Boolean>();
  /**
   * Records that `setAlarm` has been hooked, or that hooking was tried.
   */
  private static boolean alarmHooked;
}
