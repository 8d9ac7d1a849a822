/*
 * Rearranges the navigation bar shown with the on-screen keyboard while the secure setting
 * zenleza_keyboard_bar is "1": the ime_switcher slot goes and the back slot moves to the end of
 * the last group. install registers callbacks through Xp that rewrite the layout string the
 * inflater class receives and returns, and that force the ends group to left-to-right. After the
 * bar's onFinishInflate, fixViews rearranges views that already exist. An ArrowPlacement is
 * attached to every bar regardless of that setting, and it positions the back slot under a second
 * setting. Class lookups that fail are swallowed, so the tweak does nothing on devices without
 * these classes.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

final class KeyboardBarTweak {
    static final String KEY = "zenleza_keyboard_bar";
    private static final String NAV = "android.inputmethodservice.navigationbar.";
    /**
     * Stays null until an Application context is available, so on() keeps retrying until then;
     * once read, the value is kept and later changes to the setting are not seen in this process.
     */
    private static Boolean on;
    private static boolean installed;

    private KeyboardBarTweak() {}

    private static boolean on() {
        Boolean c = on;
        if (c != null) return c;
        boolean v = false;
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Context app = (Context) at.getMethod("currentApplication").invoke(null);
            if (app != null) {
                v = "1".equals(Settings.Secure.getString(app.getContentResolver(), KEY));
                on = v;
            }
        } catch (Throwable ignored) {
        }
        return v;
    }

    /**
     * The flag, checked under the class lock, makes registration happen only once per process,
     * however often install is called.
     */
    static synchronized void install(String target) {
        if (installed) return;
        installed = true;

        try {
            Class<?> inflaterClass =
                    Class.forName(NAV + "NavigationBarInflaterView");

            // The before-callback rewrites a String first argument so the layout spec is already
            // rearranged, and the after-callback pins the ends group to left-to-right.
            Xp.hookAllMethods(inflaterClass, "inflateLayout",
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param param) {
                            if (param.args.length > 0
                                    && param.args[0] instanceof String && on()) {
                                param.args[0] = rewrite((String) param.args[0]);
                            }
                        }

                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            if (param.thisObject instanceof View && on()) {
                                keepLeftToRight((View) param.thisObject);
                            }
                        }
                    });

            // The String result is rewritten as well, so callers reading the default layout see
            // the same arrangement.
            Xp.hookAllMethods(inflaterClass, "getDefaultLayout",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            Object result = param.getResult();
                            if (result instanceof String && on()) {
                                param.setResult(rewrite((String) result));
                            }
                        }
                    });

            Xp.deoptimizeAll(inflaterClass, "inflateLayout");
            Xp.deoptimizeAll(inflaterClass, "onFinishInflate");
        } catch (Throwable ignored) {
        }

        try {
            Class<?> barClass = Class.forName(NAV + "NavigationBarView");
            // fixViews runs only while the setting is on, but installNavArrow runs for every bar;
            // failures are caught so nothing escapes the callback.
            Xp.hookAllMethods(barClass, "onFinishInflate",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                if (!(param.thisObject instanceof View)) return;
                                View bar = (View) param.thisObject;
                                if (on()) fixViews(bar);
                                installNavArrow(bar);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    private static void installNavArrow(View bar) {
        // A value stored under this key is set just below, so a bar inflated again gets no second
        // ArrowPlacement.
        if (Xp.getAdditionalInstanceField(
                bar, "zenleza_nav_arrow") != null) return;
        Resources r = bar.getResources();
        View back = find(bar,
                id(r, "input_method_nav_back"));
        if (back == null) return;
        ViewGroup endsGroup = group(bar,
                id(r, "input_method_nav_ends_group"));
        // Moving the ends group's direct child that contains back shifts the whole slot, not just
        // the icon; back itself is used when no such child exists.
        View item = endsGroup == null ? back : childOf(endsGroup, back);
        if (item == null) item = back;
        ArrowPlacement hook = new ArrowPlacement(bar, back, item);
        Xp.setAdditionalInstanceField(bar, "zenleza_nav_arrow", hook);
        bar.addOnAttachStateChangeListener(hook);
        // The listener only reacts to future attaches, so a bar that is already attached is
        // started by hand; the attached flag prevents a double start.
        if (bar.isAttachedToWindow()) hook.onViewAttachedToWindow(bar);
    }

    /**
     * While "zenleza_navbuttons" is "1", shifts item each frame so the center of back sits 36dp
     * from the root's right edge. Turning the setting off or detaching restores the translation
     * captured at construction.
     */
    private static final class ArrowPlacement
            implements ViewTreeObserver.OnPreDrawListener,
                    View.OnAttachStateChangeListener {
        final View bar;
        final View back;
        final View item;
        /**
         * Translation captured at construction and restored whenever positioning is switched off
         * or the bar detaches.
         */
        final float original;
        final int[] at = new int[2];
        final int[] rootAt = new int[2];
        /**
         * Runs on the main looper, so nav and the item's translation are updated on the UI thread
         * whenever the setting changes while attached.
         */
        final ContentObserver observer = new ContentObserver(
                new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                read();
            }
        };
        boolean attached;
        boolean nav;

        ArrowPlacement(View bar, View back, View item) {
            this.bar = bar;
            this.back = back;
            this.item = item;
            this.original = item.getTranslationX();
        }

        /**
         * Any failure to read the setting counts as off; invalidate requests a new frame so
         * onPreDraw re-evaluates the position.
         */
        void read() {
            try {
                nav = "1".equals(Settings.Secure.getString(
                        bar.getContext().getContentResolver(),
                        "zenleza_navbuttons"));
            } catch (Throwable ignored) {
                nav = false;
            }
            if (!nav) item.setTranslationX(original);
            bar.invalidate();
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            if (attached) return;
            attached = true;
            read();
            bar.getContext().getContentResolver()
                    .registerContentObserver(Settings.Secure
                                    .getUriFor("zenleza_navbuttons"),
                            false, observer);
            bar.getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (!attached) return;
            attached = false;
            bar.getContext().getContentResolver().unregisterContentObserver(observer);
            // Calling into a ViewTreeObserver that is no longer alive throws
            // IllegalStateException, so removal is skipped in that case.
            if (bar.getViewTreeObserver().isAlive()) {
                bar.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            item.setTranslationX(original);
        }

        @Override
        public boolean onPreDraw() {
            if (nav && back.isShown()) {
                View root = bar.getRootView();
                back.getLocationOnScreen(at);
                root.getLocationOnScreen(rootAt);
                // Example: density 2.75 gives a 99px margin; a root at x=0 and 1080 wide gives
                // target 981; back at x=900 and 126 wide has center 963, so delta is 18 and the
                // item shifts 18px right.
                float margin = 36 * bar.getResources().getDisplayMetrics().density;
                float target = rootAt[0] + root.getWidth() - margin;
                float backCenter = at[0] + back.getWidth() / 2f;
                float delta = target - backCenter;
                // The measured position already includes the current translation, so a settled
                // item yields a delta near zero, and the half-pixel threshold stops repeated tiny
                // adjustments.
                if (Math.abs(delta) > 0.5f) {
                    item.setTranslationX(item.getTranslationX() + delta);
                }
            }
            // Returning true lets the frame draw.
            return true;
        }
    }

    /**
     * Works only on a spec of exactly three semicolon-separated sections; anything else is
     * returned unchanged. Empty and ime_switcher slots are dropped, and the first back slot is
     * moved to the end of the third section.
     */
    static String rewrite(String layout) {
        if (layout == null) return null;
        // Limit -1 keeps trailing empty sections, so "a;b;" still counts as three.
        String[] sections = layout.split(";", -1);
        if (sections.length != 3) return layout;
        List<List<String>> groups = new ArrayList<>();
        String back = null;
        for (String g : sections) {
            List<String> slots = new ArrayList<>();
            for (String slot : g.split(",", -1)) {
                String name = slot.trim();
                int bracket = name.indexOf('[');
                // A bracketed suffix is ignored for matching, but the slot text is kept whole, so
                // "back[1.2]" moves with its suffix.
                if (bracket >= 0) name = name.substring(0, bracket).trim();
                if (name.isEmpty() || "ime_switcher".equals(name)) continue;
                if ("back".equals(name)) {
                    // Only the first back slot is kept, and any later back slots are dropped.
                    if (back == null) back = slot.trim();
                } else {
                    slots.add(slot.trim());
                }
            }
            groups.add(slots);
        }
        // Example: "left,back;home;ime_switcher,recent" becomes "left;home;recent,back".
        if (back != null) groups.get(2).add(back);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (i > 0) out.append(';');
            List<String> slots = groups.get(i);
            for (int j = 0; j < slots.size(); j++) {
                if (j > 0) out.append(',');
                out.append(slots.get(j));
            }
        }
        return out.toString();
    }

    /**
     * Applies the same arrangement to views that already exist; nothing changes when the ends
     * group cannot be found.
     */
    private static void fixViews(View bar) {
        Resources r = bar.getResources();
        ViewGroup ends =
                group(bar,
                        id(r, "input_method_nav_ends_group"));
        if (ends == null) return;
        ViewGroup center =
                group(bar,
                        id(r, "input_method_nav_center_group"));
        View ime = find(bar,
                id(r, "input_method_nav_ime_switcher"));
        // removeFrom takes out the group's direct child that contains the switcher, wrapper
        // included; if neither group contains it, the switcher is only hidden.
        if (ime != null && !removeFrom(ends, ime) && !removeFrom(center, ime)) {
            ime.setVisibility(View.GONE);
        }
        View back =
                find(bar, id(r, "input_method_nav_back"));
        if (back != null) {
            View inEnds = childOf(ends, back);
            if (inEnds == null) {
                if (center != null) {
                    View inCenter = childOf(center, back);
                    if (inCenter != null) {
                        center.removeView(inCenter);
                        ends.addView(inCenter);
                    }
                }
            } else if (ends.indexOfChild(inEnds) != ends.getChildCount() - 1) {
                ends.removeView(inEnds);
                ends.addView(inEnds);
            }
        }
        keepLeftToRight(bar);
    }

    private static void keepLeftToRight(View bar) {
        ViewGroup ends = group(bar,
                id(bar.getResources(), "input_method_nav_ends_group"));
        if (ends != null) ends.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    private static int id(Resources r, String name) {
        // Looks up framework ids in the "android" package; 0 means absent, and find then returns
        // null without searching.
        return r.getIdentifier(name, "id", "android");
    }

    private static View find(View root, int id) {
        return id == 0 ? null : root.findViewById(id);
    }

    private static ViewGroup group(View root, int id) {
        View v = find(root, id);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /**
     * Returns the ancestor of view, or view itself, that is a direct child of group, and null when
     * group is not an ancestor. Example: back wrapped in a FrameLayout inside ends yields that
     * FrameLayout.
     */
    private static View childOf(ViewGroup group, View view) {
        if (group == null || view == null) return null;
        ViewParent p = view.getParent();
        while (p instanceof View) {
            if (p == group) return view;
            view = (View) p;
            p = view.getParent();
        }
        return null;
    }

    private static boolean removeFrom(ViewGroup group, View view) {
        View c = childOf(group, view);
        if (c == null) return false;
        group.removeView(c);
        return true;
    }
}
