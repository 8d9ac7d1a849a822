package io.github.zenleza;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

///
/// Swap the Google Photos share page's off-white to the system theme surface.
final class PhotosShareColors {

  // Decor views of open share pages with their sheet colour, and how many are
  // open.
  private static final Map<Object, Integer> pages =
      new WeakHashMap<Object, Integer>();
  private static int resumed;

  // One tag keeps the layout listener from being stacked on one decor view.
  private static final int TAG = 0x7F7FFD31;
  private static final int DUMPED = 0x7F7FFD32;
  private static int notes;

  // Sheet colour of the page whose view root is drawing on this thread.
  private static final ThreadLocal<Integer> drawing = new ThreadLocal<Integer>();
  private static final List<Object> handles = new ArrayList<Object>();

  // ViewRootImpl.mView, read to find the page being drawn.
  private static Field rootView;

  // Fill paints recoloured for the duration of one draw call.
  private static final ThreadLocal<Object[]> saved = new ThreadLocal<Object[]>();

  /**
   * Fill recolours the paint just before a recorded fill and puts its colour back just after, so
   * the paint object is never left tinted once the call returns.
   */
  private static final class Fill extends Xp.Callback {
    @Override
    protected void beforeHookedMethod(Xp.Param param) {
      // This is only set inside performDraw of a share page's view root, so fills drawn by any
      // other window or thread pass through untouched.
      Integer target = drawing.get();
      if (target == null) return;
      // A call made from inside an already recoloured fill keeps the outer entry and its original
      // colour.
      if (saved.get() != null) return;
      try {
        // Every hooked overload takes the paint as its last argument.
        Paint pt = (Paint) param.args[param.args.length - 1];
        if (pt == null
            || pt.getStyle() != Paint.Style.FILL
            || pt.getShader() != null) return;
        int color = pt.getColor();

        Object first = param.args[0];
        float width = Float.MAX_VALUE;
        float top = -1;
        // drawPaint has only the paint, so width stays at Float.MAX_VALUE and always passes the
        // width test.
        if (param.args.length == 1) {
        } else if (first instanceof RectF) {
          width = ((RectF) first).width();
          top = ((RectF) first).top;
        } else if (first instanceof Rect) {
          width = ((Rect) first).width();
          top = ((Rect) first).top;
        } else {
          // The float overloads give left, top, right first: width is right minus left, and top is
          // the second argument.
          width = (Float) param.args[2] - (Float) first;
          top = (Float) param.args[1];
        }
        // Fills narrower than the page are left alone.
        if (width < Resources.getSystem().getDisplayMetrics().widthPixels * 0.9F) return;

        // Fills with alpha below 0xE0 (224 of 255), or that are not near-grey, are kept.
        if ((color >>> 24) < 0xE0 || !pageColour(color)) {
          note(param.method.getName(), color, width, top);
          return;
        }
        // The RGB comes from the sheet colour and the alpha from the original: 0xF0FFFFFF with a
        // target of 0xFF211F26 gives 0xF0211F26.
        pt.setColor((target & 0x00FFFFFF) | (color & 0xFF000000));
        saved.set(new Object[] {pt, color});
      } catch (Throwable t) {
      }
    }

    @Override
    protected void afterHookedMethod(Xp.Param param) {
      // Only a recoloured call leaves an entry, and it is cleared before restoring so a later call
      // never restores a stale paint.
      Object[] entry = saved.get();
      if (entry == null) return;
      saved.set(null);
      try {
        ((Paint) entry[0]).setColor((Integer) entry[1]);
      } catch (Throwable t) {
      }
    }
  }

  private PhotosShareColors() {}

  static void install(ClassLoader loader) {
    try {
      Xp.Callback openPage =
          new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
              try {
                Activity page = (Activity) param.thisObject;
                // onStart and onPostResume both land here, and track ignores a decor view it
                // already holds.
                if (!isSharePage(page) || !Feature.on(page, "zenleza_share_sheet")) return;
                apply(page);
                track(page, true);
              } catch (Throwable t) {
              }
            }
          };
      Xp.hookAllMethods(Activity.class, "onStart", openPage);
      Xp.hookAllMethods(Activity.class, "onPostResume", openPage);

      Xp.Callback unwind =
          new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
              try {
                Activity page = (Activity) param.thisObject;
                // onStop and onDestroy both land here, and track ignores a decor view that is
                // already gone.
                if (isSharePage(page)) track(page, false);
              } catch (Throwable t) {
              }
            }
          };
      Xp.hookAllMethods(Activity.class, "onStop", unwind);
      Xp.hookAllMethods(Activity.class, "onDestroy", unwind);
    } catch (Throwable t) {
    }
  }

  static boolean isSharePage(Activity activity) {
    String name = activity.getClass().getName();
    return name.endsWith(".share.SharouselActivity")
        || name.endsWith(".share.BottomSheetShareActivity")
        || name.contains(".share.sharesheet.splitti.");
  }

  // Tracks open share pages by decor view; the draw hooks stay while any is
  // open.
  private static synchronized void track(Activity activity, boolean open) {
    View decor = activity.getWindow().getDecorView();
    if (open) {
      // A second open of the same decor must not bump the count, or the draw hooks would outlive
      // every page.
      if (pages.containsKey(decor)) return;
      pages.put(decor, sheetColor(activity));
      notes = 0;
      // The draw hooks are installed for the first open page only.
      if (resumed++ == 0) hookDraw();
    } else {
      // A decor view that is not tracked leaves the count alone, so a stop followed by a destroy
      // counts once.
      if (pages.remove(decor) == null) return;
      // Clamped at zero, and the hooks are dropped when the last page closes.
      if (--resumed <= 0) {
        resumed = 0;
        unhookDraw();
      }
    }
  }

  private static void hookDraw() {
    try {
      Class<?> viewRoot = Class.forName("android.view.ViewRootImpl");
      // The root view of a ViewRootImpl, used to find the page being drawn.
      rootView = viewRoot.getDeclaredField("mView");
      rootView.setAccessible(true);

      handles.addAll(
          Xp.hookAllMethods(
              viewRoot,
              "performDraw",
              new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                  try {
                    Object root = rootView.get(param.thisObject);
                    Integer sheetColour;
                    // This lock matches track, which is synchronized on the same class and
                    // writes pages.
                    synchronized (PhotosShareColors.class) {
                      // pages is a WeakHashMap, so a decor view that has been collected simply
                      // yields null.
                      sheetColour = pages.get(root);
                    }
                    drawing.set(sheetColour);
                  } catch (Throwable t) {
                    // On failure the thread-local is cleared, so this draw does not reuse the
                    // colour of an earlier one.
                    drawing.set(null);
                  }
                }

                @Override
                protected void afterHookedMethod(Xp.Param param) {
                  // Cleared after every draw, whatever happened, so later frames of other windows
                  // are not recoloured.
                  drawing.set(null);
                }
              }));

      // Fills recorded while a share page draws are recoloured.
      Class<?> rec = Class.forName("android.graphics.BaseRecordingCanvas");
      Fill fill = new Fill();
      add(rec.getDeclaredMethod("drawRect", Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Paint.class), fill);
      add(rec.getDeclaredMethod("drawRect", RectF.class, Paint.class), fill);
      add(rec.getDeclaredMethod("drawRect", Rect.class, Paint.class), fill);
      add(rec.getDeclaredMethod("drawRoundRect", Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Paint.class), fill);
      add(rec.getDeclaredMethod("drawRoundRect", RectF.class, Float.TYPE, Float.TYPE, Paint.class), fill);
      // drawPaint has only the paint, so Fill treats it as full width.
      add(rec.getDeclaredMethod("drawPaint", Paint.class), fill);

      Xp.Callback retint =
          new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param param) {
              Integer target = drawing.get();
              if (target == null || !(param.args[0] instanceof Integer)) return;
              int color = (Integer) param.args[0];
              // A near-opaque page colour takes the sheet colour, keeping its alpha.
              if ((color >>> 24) >= 0xE0 && pageColour(color))
                param.args[0] = (target & 0x00FFFFFF) | (color & 0xFF000000);
              else note("drawColor", color, -1f, -1f);
            }
          };
      // Every drawColor overload whose first argument is an int colour is hooked, whatever follows
      // it.
      for (Method method : rec.getDeclaredMethods())
        if (method.getName().equals("drawColor")
            && method.getParameterTypes().length >= 1
            && method.getParameterTypes()[0] == Integer.TYPE)
          add(method, retint);
    } catch (Throwable t) {
    }
  }

  private static void add(Method method, Xp.Callback callback) {
    Object handle = Xp.hookMethod(method, callback);
    if (handle != null) handles.add(handle);
  }

  private static void unhookDraw() {
    for (Object handle : handles)
      try {
        // Only handles of this type can be unhooked; anything else is just dropped when the list
        // is cleared.
        if (handle instanceof XposedInterface.HookHandle)
          ((XposedInterface.HookHandle) handle).unhook();
      } catch (Throwable t) {
      }
    handles.clear();
  }

  static void note(String op, int color, float width, float top) {
    if (notes >= 24) return;
    notes++;
  }

  ///
  /// True for the near-grey page colours that get recoloured.
  static boolean pageColour(int color) {
    // Alpha is ignored here, and callers check it on their own.
    int red = (color >> 16) & 0xFF;
    int green = (color >> 8) & 0xFF;
    int blue = color & 0xFF;
    int hi = Math.max(red, Math.max(green, blue));
    int lo = Math.min(red, Math.min(green, blue));
    // A spread above 24 between channels counts as tinted. 0xFFF5F5F7 gives hi 247 and lo 245, a
    // spread of 2 with lo of at least 242, so it is a page colour.
    if (hi - lo > 24) return false;
    // Near-white or near-black.
    return lo >= 242 || hi <= 38;
  }

  ///
  /// Night from the Configuration flag, then the theme's isLightTheme, then the
  /// brightness of textColorPrimary.
  static boolean night(Activity activity) {
    int mode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    if (mode == Configuration.UI_MODE_NIGHT_YES) return true;
    try {
      int id =
          Resources.getSystem()
              .getIdentifier("isLightTheme", "attr", "android");
      TypedValue flag = new TypedValue();
      // A resolved false isLightTheme means night.
      if (id != 0 && activity.getTheme().resolveAttribute(id, flag, true) && flag.type == TypedValue.TYPE_INT_BOOLEAN) return flag.data == 0;
    } catch (Throwable t) {
    }
    try {
      TypedValue ink = new TypedValue();
      if (!activity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, ink, true)) return false;
      int color = ink.resourceId != 0 ? activity.getColor(ink.resourceId) : ink.data;
      // The weights add up to 1000, so 128000 is mid-grey. White text gives 255000, which counts
      // as night, meaning light text on a dark theme.
      int bright = 299 * ((color >> 16) & 0xFF) + 587 * ((color >> 8) & 0xFF) + 114 * (color & 0xFF);
      return bright > 128000;
    } catch (Throwable t) {
      return false;
    }
  }

  static int sheetColor(Activity activity) {
    boolean night = night(activity);
    Resources system = Resources.getSystem();
    int id = system.getIdentifier(night ? "system_surface_container_dark" : "system_surface_container_light", "color", "android");
    if (id != 0)
      try {
        return activity.getColor(id);
      } catch (Throwable t) {
      }
    // Used when the system surface colour is missing or cannot be read.
    return night ? 0xFF211F26 : 0xFFF0EDF4;
  }

  private static void dump(View root) {
    // Only views starting in the top fifth of the screen are listed, to at most depth 12 and about
    // 3000 characters.
    int cap = Math.round(Resources.getSystem().getDisplayMetrics().heightPixels * 0.2F);
    StringBuilder out = new StringBuilder();
    dumpInto(root, 0, cap, out);
  }

  private static void dumpInto(View view, int depth, int cap, StringBuilder out) {
    if (depth > 12 || out.length() > 3000) return;
    int[] at = new int[2];
    view.getLocationInWindow(at);
    if (at[1] > cap) return;
    Drawable bg = view.getBackground();
    String desc;
    if (bg == null) desc = "-";
    else if (bg instanceof ColorDrawable) desc = "#" + Integer.toHexString(((ColorDrawable) bg).getColor());
    else desc = bg.getClass().getSimpleName();
    out.append(" | ").append(depth).append(':').append(view.getClass().getSimpleName()).append(' ').append(at[1]).append('+').append(view.getHeight()).append(" w").append(view.getWidth()).append(" bg=").append(desc);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dumpInto(((ViewGroup) view).getChildAt(i), depth + 1, cap, out);
  }

  static void apply(final Activity activity) {
    final int target = sheetColor(activity);
    final Set<Integer> page = new HashSet<Integer>();
    // The app's photos_daynight_white counts as a page colour.
    int backing =
        activity.getResources()
            .getIdentifier("photos_daynight_white", "color", activity.getPackageName());
    if (backing != 0)
      try {
        page.add(activity.getColor(backing));
      } catch (Throwable t) {
      }
    final View decor = activity.getWindow().getDecorView();
    Drawable bg = decor.getBackground();
    if (bg instanceof ColorDrawable)
      page.add(((ColorDrawable) bg).getColor());
    // In day mode plain white is a page colour too.
    if (!night(activity)) page.add(0xFFFFFFFF);
    // The target is taken out so views that already show it are not set again on every layout
    // pass.
    page.remove(target);
    // The window background is replaced before the view walk, so the decor's own colour has
    // already been read into page.
    activity.getWindow().setBackgroundDrawable(new ColorDrawable(target));
    // Opaque page-coloured system bars take the sheet colour.
    try {
      Window bars = activity.getWindow();
      // Both bars need a near-opaque, near-grey colour, so translucent or tinted bars are kept.
      if (pageColour(bars.getStatusBarColor()) && (bars.getStatusBarColor() >>> 24) >= 0xE0) bars.setStatusBarColor(target);
      if (pageColour(bars.getNavigationBarColor()) && (bars.getNavigationBarColor() >>> 24) >= 0xE0) bars.setNavigationBarColor(target);
    } catch (Throwable t) {
    }
    paint(decor, page, target);
    // The DUMPED tag makes the delayed listing run once per decor view, 900 ms after the first
    // apply.
    if (decor.getTag(DUMPED) == null) {
      decor.setTag(DUMPED, Boolean.TRUE);
      decor.postDelayed(() -> dump(decor), 150 * 6L);
    }
    // Container colours swapped after the first passes still want catching.
    if (decor.getTag(TAG) == null) {
      decor.setTag(TAG, Boolean.TRUE);
      decor
          .getViewTreeObserver()
          .addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  try {
                    // The listener stays on the decor view, so it does nothing once the activity
                    // is destroyed.
                    if (activity.isDestroyed()) return;
                    paint(decor, page, target);
                  } catch (Throwable t) {
                  }
                }
              });
    }
  }

  private static void paint(View view, Set<Integer> page, int target) {
    Drawable bg = view.getBackground();
    // Known page colours are swapped everywhere; wide views also lose any
    // near-opaque page colour, including a fill colour read by reflection.
    int width = view.getWidth();
    // Wide means at least 90% of the display width: on a 1080 px display that is 972 px or more.
    boolean broad = width >= Resources.getSystem().getDisplayMetrics().widthPixels * 0.9F;
    if (bg instanceof ColorDrawable) {
      int color = ((ColorDrawable) bg).getColor();
      if (page.contains(color) || (broad && (color >>> 24) >= 0xE0 && pageColour(color))) view.setBackgroundColor(target);
    } else if (bg != null && broad) try {
      // Any background type with getFillColor and setFillColor is handled by reflection. If it
      // lacks them, the exception is swallowed and the children are still walked.
      Object tint = bg.getClass().getMethod("getFillColor").invoke(bg);
      if (tint instanceof ColorStateList) {
        int fill = ((ColorStateList) tint).getDefaultColor();
        // The check against the target skips a set that would change nothing and trigger another
        // layout pass.
        if ((fill >>> 24) >= 0xE0 && pageColour(fill) && fill != target) bg.getClass().getMethod("setFillColor", ColorStateList.class).invoke(bg, ColorStateList.valueOf(target));
      }
    } catch (Throwable t) {
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) paint(((ViewGroup) view).getChildAt(i), page, target);
  }
}
