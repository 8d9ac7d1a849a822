package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Google Photos feedback surfaces. Two jobs:
 * 1) snackbars are seated above the floating tab bar and narrowed to it (or to their text);
 * 2) actionable toasts that would show at the bottom are moved to the TOP, with their slide
 *    animation mirrored.
 */
final class PhotosToasts {

    static final String SNACK = "com.google.android.material.snackbar.Snackbar$SnackbarLayout";
    static final String TOAST = "com.google.android.apps.photos.actionabletoast.ToastRootView";

    /** Cached tab-bar geometry (screen px). Survives process death via a cache file. */
    static int tabLeft = -1;
    static int tabRight = -1;
    static int tabScreenW = -1;
    static int tabColour;          // solid colour sampled from the live tab bar (0 = never sampled)
    static boolean tabDark;        // whether that colour was sampled in dark mode
    /** Toasts currently mirrored to the top; the setTranslationY hook flips the sign of
     *  their translations so they slide down into view and dismiss back up. */
    static final Map<View, Boolean> mirrored = new WeakHashMap<>();
    static Object translationHook;
    static final Map<View, Integer> tries = new WeakHashMap<>();
    static final Map<View, Boolean> searched = new WeakHashMap<>();
    static final Map<View, Boolean> frosted = new WeakHashMap<>();

    private PhotosToasts() {}

    static void install(ClassLoader cl) {
        try {
            Class<?> snack = Class.forName(SNACK, false, cl);
            Class<?> bar = snack.getSuperclass();
            Xp.hookAllMethods(bar, "onAttachedToWindow", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    attached((View) p.thisObject);
                }
            });
            Xp.hookAllMethods(bar, "onLayout", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    seat((View) p.thisObject);
                }
            });
        } catch (Throwable ignored) {}
        try {
            Class<?> wm = Class.forName("android.view.WindowManagerImpl");
            Xp.hookAllMethods(wm, "addView", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length < 2 || !(p.args[0] instanceof View)
                            || !(p.args[1] instanceof WindowManager.LayoutParams)) return;
                    View v = (View) p.args[0];
                    if (!TOAST.equals(v.getClass().getName())) return;
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p.args[1];
                    // Only toasts anchored at the bottom are moved. Top and centre gravities keep
                    // their place.
                    if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM) return;
                    lp.gravity = Gravity.TOP;
                    // 8dp below the top edge, replacing whatever bottom offset the app set.
                    lp.y = dp(v, 8);
                    toast(v);
                }
            });
        } catch (Throwable ignored) {}
        // Re-locate the tab bar whenever an activity resumes, so its span is known before
        // the first snackbar or toast appears.
        try {
            Xp.hookAllMethods(Activity.class, "onResume", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    prewarm((Activity) p.thisObject);
                }
            });
        } catch (Throwable ignored) {}
        // Follow every layout of Material's FloatingToolbarLayout: when it is the tab bar,
        // record its span and colour and frost it.
        try {
            Class<?> toolbarClass = Class.forName("com.google.android.material.floatingtoolbar.FloatingToolbarLayout", false, cl);
            Xp.hookAllConstructors(toolbarClass, new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    final View v = (View) p.thisObject;
                    v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override public void onLayoutChange(View vv, int l, int t, int r, int b,
                                int ol, int ot, int orr, int ob) {
                            barLaidOut(v);
                        }
                    });
                }
            });
        } catch (Throwable ignored) {}
    }

    static void attached(View v) {
        try {
            // Frost the snackbar unless it already is, and match the tab bar's colour.
            if (!(v.getBackground() instanceof PillFrost))
                matchBar(v, PillFrost.apply(v, v, true));
            // The tab bar may not be laid out yet; retry locating it twice.
            final View snackbar = v;
            final int screenW = v.getResources().getDisplayMetrics().widthPixels;
            for (int delay : new int[]{400, 900}) {
                snackbar.postDelayed(new Runnable() {
                    @Override public void run() {
                        // The runnable may fire after the snackbar is dismissed, and a detached
                        // view is not searched from.
                        if (!snackbar.isAttachedToWindow()) return;
                        // Retries are skipped when a span for this screen width is already known.
                        if (tabLeft < 0 || tabScreenW != screenW) {
                            findTabBar(snackbar, screenW);
                            // Clearing the retry count lets narrow adjust margins again for the
                            // newly known span. Without it, earlier text-fit passes may have used
                            // up the cap.
                            if (tabLeft >= 0) { tries.remove(snackbar); snackbar.invalidate(); }
                        }
                    }
                }, delay);
            }
            // Keep seating and narrowing on every pre-draw until the snackbar is detached.
            final ViewTreeObserver vto = v.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    if (!snackbar.isAttachedToWindow()) {
                        if (vto.isAlive()) vto.removeOnPreDrawListener(this);
                        return true;
                    }
                    seat(snackbar);
                    // false = we just inset the margins; re-measure once more, then settle.
                    return narrow(snackbar);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Hard seat for a snackbar: move it so its bottom sits bar-tall + margin + 12dp
     *  above the root's bottom less the stable bottom inset, regardless of where
     *  Material's bottom-inset push left it. */
    static void seat(View v) {
        try {
            // It waits for a measured view with a View parent, since both height and position are
            // needed.
            if (!(v.getParent() instanceof View) || v.getHeight() <= 0) return;
            View root = v.getRootView();
            Resources res = v.getResources();
            String pkg = v.getContext().getPackageName();
            int h = res.getIdentifier("photos_tabbar_floating_tabbar_height", "dimen", pkg);
            int m = res.getIdentifier("photos_tabbar_floating_tabbar_vertical_margin", "dimen", pkg);
            int barH = h != 0 ? res.getDimensionPixelSize(h) : dp(v, 64);
            int margin = m != 0 ? res.getDimensionPixelSize(m) : dp(v, 24);
            // Root bottom in screen coords minus the stable bottom inset (the nav area the
            // bar sits above).
            WindowInsets wi = root.getRootWindowInsets();
            int navBottom = wi != null ? wi.getStableInsetBottom() : 0;
            int[] o = new int[2], flat = new int[2];
            root.getLocationOnScreen(o);
            v.getLocationOnScreen(flat);   // includes translationY
            // Worked example at density 3 with no resource dimens: root top 0, height 2400, stable
            // inset 72, margin 72, bar 192, extra 36. That gives 2400 - 72 - 72 - 192 - 36 = 2028.
            int desiredBottom = (o[1] + root.getHeight() - navBottom) - margin - barH - dp(v, 12);
            // Bottom as laid out, without translationY: getLocationOnScreen includes the
            // translation, so it is subtracted back out. Only the layout position is moved by
            // offsetTopAndBottom, and a running slide animation keeps its own offset.
            int cur = flat[1] - Math.round(v.getTranslationY()) + v.getHeight();
            if (desiredBottom != cur) v.offsetTopAndBottom(desiredBottom - cur);
        } catch (Throwable ignored) {}
    }

    /** Align the snackbar's side margins with the tab bar on screen, or, while the bar is
     *  unknown, shrink it around its text. Returns false once the margins changed, so the
     *  pre-draw loop re-measures a pass later. */
    static boolean narrow(View v) {
        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) || !(v.getParent() instanceof View)) return true;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        View parent = (View) v.getParent();
        int parentW = parent.getWidth();
        if (parentW <= 0) return true;
        int screenW = v.getResources().getDisplayMetrics().widthPixels;
        // The tab bar is searched from here at most once per snackbar. After that, the delayed
        // retries in attached and barLaidOut are the only updates.
        if (tabScreenW != screenW || tabLeft < 0) {
            if (!searched.containsKey(v)) { searched.put(v, Boolean.TRUE); findTabBar(v, screenW); }
        }
        int left, right;
        if (tabLeft >= 0 && tabScreenW == screenW) {
            // Line the snackbar's edges up with the tab bar's.
            int[] loc = new int[2];
            parent.getLocationOnScreen(loc);
            left = tabLeft - loc[0];
            right = (loc[0] + parentW) - tabRight;
        } else {
            TextView text = byName(v, "snackbar_text");
            TextView action = byName(v, "snackbar_action");
            if (text == null) return true;
            float textWidth = text.getPaint().measureText(String.valueOf(text.getText()));
            float actionWidth = (action != null && action.getVisibility() == View.VISIBLE)
                    ? action.getPaint().measureText(String.valueOf(action.getText())) + dp(v, 40)
                    : 0f;
            // The width fits text plus action plus 56dp of padding, capped at the parent width
            // less 32dp. Centering keeps at least 16dp on each side. Example: 300px of text, no
            // action, density 3, parent 1080 gives w=468, so each margin is 306.
            int w = (int) Math.min(parentW - dp(v, 32), textWidth + actionWidth + dp(v, 56));
            left = right = Math.max(dp(v, 16), (parentW - w) / 2);
        }
        // A negative margin, or a pair leaving less than 100dp for the snackbar, is rejected. An
        // example is a cached span from another layout with the same width.
        if (left < 0 || right < 0 || left + right > parentW - dp(v, 100)) return true;
        if (lp.leftMargin == left && lp.rightMargin == right) return true;
        // Cap re-measures: a position that keeps shifting each pass must eventually settle
        // at its last value rather than fight forever.
        Integer n = tries.get(v);
        if (n != null && n >= 4) return true;
        tries.put(v, n == null ? 1 : n + 1);
        lp.leftMargin = left; lp.rightMargin = right; v.setLayoutParams(lp);
        return false;
    }

    /** Locate the Photos tab bar: a view of the floating tab bar's height (±3dp), at most
     *  160dp above the root's bottom, between 150dp wide and the screen width less 20dp.
     *  Its horizontal span is cached and persisted when it changes. */
    static void findTabBar(View from, int screenW) {
        try {
            Resources res = from.getResources();
            int h = res.getIdentifier("photos_tabbar_floating_tabbar_height", "dimen",
                    from.getContext().getPackageName());
            // The fallback height here is 56dp, while seat falls back to 64dp.
            int barH = h != 0 ? res.getDimensionPixelSize(h) : dp(from, 56);
            View root = from.getRootView();
            int[] o = new int[2];
            root.getLocationOnScreen(o);
            // The 160dp window is measured from the root's bottom edge. A view whose top is higher
            // up is never taken, even if its size fits.
            View bar = scan(root, from, barH, dp(from, 3), o[1] + root.getHeight() - dp(from, 160),
                    screenW - dp(from, 20), dp(from, 150));
            if (bar != null) {
                int[] loc = new int[2];
                bar.getLocationOnScreen(loc);
                // The file is rewritten only when the span or screen width really changes.
                // Repeated layouts then cost no I/O.
                if (tabLeft != loc[0] || tabRight != loc[0] + bar.getWidth() || tabScreenW != screenW) {
                    tabLeft = loc[0]; tabRight = loc[0] + bar.getWidth(); tabScreenW = screenW;
                    remember(from.getContext());
                }
            }
        } catch (Throwable ignored) {}
    }

    /** On every resume: restore the cached tab-bar span if none is known yet, then locate
     *  the tab bar after a couple of delays to cover inflate lag. */
    static void prewarm(Activity act) {
        try {
            // The disk cache is read only while no span is known, so it never overwrites one found
            // in this process.
            if (tabLeft < 0) load(act);
            // Re-locate the tab bar twice once the UI has settled.
            final View decor = act.getWindow().getDecorView();
            for (int delay : new int[]{600, 1500}) {
                decor.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (!decor.isAttachedToWindow()) return;
                        findTabBar(decor, decor.getResources().getDisplayMetrics().widthPixels);
                    }
                }, delay);
            }
        } catch (Throwable ignored) {}
    }

    /** Give a snackbar/toast frost the tab bar's sampled colour. Only applies when surfaces
     *  aren't restyled and the sampled colour is for the current mode. */
    static void matchBar(View bar, PillFrost frost) {
        try {
            if (frost == null || SurfaceStyle.restyled(bar.getContext())) return;   // restyled surfaces keep their own fill
            // A colour sampled in light mode is not applied in dark mode, or the other way round,
            // until the bar is sampled again.
            if (tabColour == 0 || tabDark != FrostedSurface.dark(bar.getContext())) return;
            // Alpha is forced opaque. A sampled 0 is treated as "never sampled" and is never
            // applied.
            frost.fill.setColor(0xFF000000 | tabColour);
            frost.invalidateSelf();
        } catch (Throwable ignored) {}
    }

    /** Called on every layout of Google's floating toolbar. When it has the tab bar's size,
     *  samples its solid colour, frosts it (and the search FAB) and records its span. */
    static void barLaidOut(View v) {
        try {
            int screenW = v.getResources().getDisplayMetrics().widthPixels;
            // Only a wide bar, about 56dp tall, counts as the tab bar.
            if (v.getWidth() < dp(v, 150) || v.getWidth() > screenW - dp(v, 20)) return;
            if (Math.abs(v.getHeight() - dp(v, 56)) > dp(v, 3)) return;
            int[] o = new int[2];
            v.getLocationOnScreen(o);
            // When our own frost is the background, sampling would read back the colour we set.
            // The last real sample is kept instead.
            if (!(v.getBackground() instanceof PillFrost)) {   // skip capturing our own frost
                // Sample the bar's solid fill so matched toasts take the same colour.
                Integer c = ComposeFrost.fillOf(v.getBackground());
                if (c != null) { tabColour = c; tabDark = FrostedSurface.dark(v.getContext()); }
            }
            frostBar(v);                                        // frost the tab bar + FAB homogeneously
            if (tabLeft != o[0] || tabRight != o[0] + v.getWidth() || tabScreenW != screenW) {
                tabLeft = o[0]; tabRight = o[0] + v.getWidth(); tabScreenW = screenW;
                remember(v.getContext());
            }
        } catch (Throwable ignored) {}
    }

    /** Frost the tab bar and the Photos search FAB, only when surfaces are restyled.
     *  Gated once per view so it doesn't re-fire on every relayout. */
    static void frostBar(View bar) {
        try {
            if (!SurfaceStyle.restyled(bar.getContext())) return;
            // Each view is frosted once. The WeakHashMap lets entries go when the view is
            // collected.
            if (!frosted.containsKey(bar)) {
                frosted.put(bar, Boolean.TRUE);
                PillFrost.frost(bar, true);
            }
            // The FAB isn't inside the tab bar, so look it up from the root view.
            View fab = byId(bar.getRootView(), "search_fab");
            if (fab != null && !frosted.containsKey(fab)) {
                frosted.put(fab, Boolean.TRUE);
                PillFrost.frost(fab, true);
            }
        } catch (Throwable ignored) {}
    }

    // Tab-bar span cache, so a new process can use it before the bar is found again.
    static File cacheFile(Context c) {
        return new File(c.getCacheDir(), "zenleza-photos-tabbar");
    }

    /** Best-effort: cache the tab-bar span as a tiny text blob; failures are silently fine. */
    static void remember(Context c) {
        try (FileOutputStream out = new FileOutputStream(cacheFile(c))) {
            // The format is "screenWidth left right", space separated. load expects exactly these
            // three tokens.
            out.write((tabScreenW + " " + tabLeft + " " + tabRight).getBytes("UTF-8"));
        } catch (Throwable ignored) {}
    }

    /** Restore the span cached by a previous run. Callers ignore it when the screen width
     *  differs from the cached one. */
    static void load(Context c) {
        try {
            File f = cacheFile(c);
            if (!f.isFile()) return;
            // At most 64 bytes are read. A larger or damaged file fails the 3-token or parse check
            // and leaves the fields untouched.
            byte[] b = new byte[(int) Math.min(64, f.length())];
            try (FileInputStream in = new FileInputStream(f)) {
                in.read(b);
            }
            String[] p = new String(b, "UTF-8").trim().split(" ");
            if (p.length == 3) {
                tabScreenW = Integer.parseInt(p[0]);
                tabLeft = Integer.parseInt(p[1]);
                tabRight = Integer.parseInt(p[2]);
            }
        } catch (Throwable ignored) {}
    }

    /** Depth-first search for a non-gone view other than {@code self} whose height is
     *  {@code h} ± {@code hTol}, whose width lies in [minW, maxW] and whose top is at or
     *  below {@code minTop} on screen. */
    static View scan(View v, View self, int h, int hTol, int minTop, int maxW, int minW) {
        // The search skips the asking view with its whole subtree, and GONE subtrees. The first
        // match in depth-first order wins.
        if (v == self || v.getVisibility() == View.GONE) return null;
        if (Math.abs(v.getHeight() - h) <= hTol && v.getWidth() >= minW && v.getWidth() <= maxW) {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            // A size match that sits too high does not stop the search. Its children are still
            // scanned.
            if (loc[1] >= minTop) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = scan(g.getChildAt(i), self, h, hTol, minTop, maxW, minW);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** A toast moved to the top: mirror its toast bar's vertical slide while it is
     *  attached, and match its frost to the tab bar. */
    static void toast(View toast) {
        try {
            final View toastBar = byId(toast, "toastbar");
            if (toastBar != null) mirror(toastBar, true);
            toast.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}
                @Override public void onViewDetachedFromWindow(View v) {
                    // The listener removes itself, so each toast un-mirrors exactly once, on its
                    // first detach.
                    if (toastBar != null) mirror(toastBar, false);
                    v.removeOnAttachStateChangeListener(this);
                }
            });
            if (toastBar != null) matchBar(toastBar, PillFrost.apply(toastBar, toast, false));
        } catch (Throwable ignored) {}
    }

    /**
     * Synchronized because the map and the hook handle are updated together. A toast can attach or
     * detach while another toast is mirrored.
     */
    static synchronized void mirror(View v, boolean on) {
        if (on) mirrored.put(v, Boolean.TRUE); else mirrored.remove(v);
        // One app-wide hook is installed lazily for the first mirrored view. It is shared by all
        // of them, since the map decides which calls are flipped.
        if (!mirrored.isEmpty() && translationHook == null) {
            try {
                translationHook = Xp.hookMethod(View.class.getDeclaredMethod("setTranslationY", float.class),
                        new Xp.Callback() {
                            @Override protected void beforeHookedMethod(Xp.Param p) {
                                if (mirrored.containsKey(p.thisObject) && p.args[0] instanceof Float) {
                                    // The sign flips on every setTranslationY of a mirrored view,
                                    // so a slide up from below becomes a slide down from above. A
                                    // dismiss toward positive Y leaves upward instead.
                                    p.args[0] = -(Float) p.args[0];
                                }
                            }
                        });
            } catch (Throwable ignored) {}
        } else if (mirrored.isEmpty() && translationHook != null) {
            // Last toast gone: lift the hook instead of leaving it flipping setTranslationY
            // calls app-wide, tolerating an unknown handle type.
            try {
                if (translationHook instanceof XposedInterface.HookHandle)
                    ((XposedInterface.HookHandle) translationHook).unhook();
            } catch (Throwable ignored) {}
            translationHook = null;
        }
    }

    static View byId(View v, String name) {
        int id = v.getResources().getIdentifier(name, "id", v.getContext().getPackageName());
        // A missing resource name yields null instead of a lookup of id 0.
        return id == 0 ? null : v.findViewById(id);
    }

    static TextView byName(View v, String name) {
        View t = byId(v, name);
        return t instanceof TextView ? (TextView) t : null;
    }

    static int dp(View v, float dp) {
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }
}
