/*
 * Adds frosted fade edges above and below scrolling regions in the packages listed in PACKAGES,
 * and strips and refrosts toolbars and button bars so the fades read through them. install
 * registers callbacks with Xp.hookAllMethods. The onResume callback marks qualifying activities in
 * allowed and scans their decor trees, the onAttachedToWindow callback catches views added later,
 * the drawChild callback lets a Chrome paint the top fade behind its bar, and the onDestroy
 * callback puts bars back. attach gives each scrolling view one Edge in the decor overlay, or a
 * ComposeProbe wrapping an Edge for a Compose host. All Edges of an activity share one Chrome,
 * which tracks the bars and the top and bottom chrome limits. On every pre-draw an Edge recomputes
 * fade strengths from the scroll position, rebuilds its shaders when geometry or color changes,
 * and may capture a blurred copy of the content.
 */
package io.github.zenleza;

import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Optional frosted soft edges for Settings and its system surfaces. */
final class SettingsScrollEdges {
    /**
     * Package names for which install proceeds; in onResume the same set decides which referrers
     * count. scopeNote lists the same eight packages, so the two must be changed together.
     */
    private static final Set<String> PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.settings",
            "com.google.android.settings.intelligence",
            "com.google.android.gms",
            "com.google.android.apps.wallpaper",
            "com.google.android.permissioncontroller",
            "com.google.android.apps.wellbeing",
            "com.google.android.apps.pixel.support",
            "com.google.android.apps.safetyhub"));
    /**
     * Task ids of activities that passed the onResume check. It is static and never cleared, so a
     * later activity in a recorded task can pass through its referrer alone.
     */
    private static final Set<Integer> tasks = new HashSet<>();

    /**
     * User-facing text naming the same packages as PACKAGES, with display names.
     */
    static String scopeNote() {
        return "Settings soft scrolling edges (Frosted Glass only):\n"
                + "• **Settings** (com.android.settings)\n"
                + "• **Settings Services** (com.google.android.settings.intelligence)\n"
                + "• **Google Play services** (com.google.android.gms)\n"
                + "• **Wallpaper & style** (com.google.android.apps.wallpaper)\n"
                + "• **Permission Controller** (com.google.android.permissioncontroller)\n"
                + "• **Digital Wellbeing** (com.google.android.apps.wellbeing)\n"
                + "• **Pixel Troubleshooting** (com.google.android.apps.pixel.support)\n"
                + "• **Personal Safety** (com.google.android.apps.safetyhub)\n\n"
                + "Enable these scopes in LSPosed and reboot. Only verified Settings-origin "
                + "activities and safely identified scrolling regions are styled. Unsupported "
                + "regions are skipped.\n\n";
    }

    /**
     * Exact membership test against PACKAGES; a null package is simply not contained and returns
     * false.
     */
    static boolean supports(String pkg) {
        return PACKAGES.contains(pkg);
    }

    /**
     * Activities that passed the onResume check. Keys are weak, and the value is always true while
     * present; readers compare with Boolean.TRUE so a missing key counts as not allowed.
     */
    private static final WeakHashMap<Activity, Boolean> allowed = new WeakHashMap<>();
    /**
     * Identity map from each registered bar view to its Chrome, so the drawChild callback can find
     * the owner of the child being drawn without walking the tree. Keys are held strongly and are
     * removed in the onDestroy callback.
     */
    private static final Map<View, Chrome> barOwners = new IdentityHashMap<>();
    /**
     * One Chrome per activity, created by the first Edge built for that activity and shared by all
     * later ones.
     */
    private static final WeakHashMap<Activity, Chrome> chromeByActivity = new WeakHashMap<>();
    /**
     * Views that already carry an Edge. attach uses it to skip duplicates and nested scrollers,
     * and Edge removes its own entry on detach.
     */
    private static final WeakHashMap<View, Edge> installed = new WeakHashMap<>();

    /**
     * Returns at once outside PACKAGES, and any throw while registering is swallowed so the host
     * app keeps running without the effect.
     */
    static void install(final ClassLoader loader, final String pkg) {
        if (!supports(pkg)) return;
        try {
            Xp.hookAllMethods(ViewGroup.class, "drawChild",
                    new Xp.Callback() {
                        @Override protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                // Only overloads whose first two arguments are a Canvas and a View
                                // are handled; other calls pass through untouched.
                                if (p.args.length < 2 || !(p.args[0] instanceof Canvas)
                                        || !(p.args[1] instanceof View)) return;
                                // The lookup is keyed by the child about to draw, so drawBehind
                                // runs in the before-callback and paints the top fade under the
                                // bar before the bar draws its own content.
                                Chrome chrome = barOwners.get((View) p.args[1]);
                                if (chrome != null)
                                    chrome.drawBehind((Canvas) p.args[0], (View) p.thisObject,
                                            (View) p.args[1]);
                            } catch (Throwable ignored) {}
                        }});
            Xp.hookAllMethods(Activity.class, "onResume",
                    new Xp.Callback() {
                        @Override protected void afterHookedMethod(Xp.Param p) {
                            try {
                                Activity activity = (Activity) p.thisObject;
                                // In these two packages every resumed activity qualifies, whatever
                                // its referrer.
                                boolean settingsActivity = "com.android.settings".equals(pkg)
                                        || "com.google.android.settings.intelligence".equals(pkg);
                                // The host of the referrer Uri is used as the referring package
                                // name; with no referrer it stays null.
                                Uri referrer = activity.getReferrer();
                                String referrerPkg = referrer == null ? null : referrer.getHost();
                                // Other packages pass when referred by Settings, or when referred
                                // by any listed package inside a task already recorded. Example:
                                // Settings opens a permission screen in task 7, which passes and
                                // records 7; a following screen in task 7 referred by the
                                // permission controller then passes through tasks.
                                if (!settingsActivity
                                        && !"com.android.settings".equals(referrerPkg)
                                        && (referrerPkg == null
                                                || !PACKAGES.contains(referrerPkg)
                                                || !tasks.contains(activity.getTaskId()))) {
                                    // Dropping the entry stops an activity that was allowed before
                                    // but now fails from drawing fades on later frames.
                                    allowed.remove(activity); return;
                                }
                                tasks.add(activity.getTaskId());
                                allowed.put(activity, true);
                                // Views attached before this point were rejected by the attach
                                // callback because allowed was not yet set, so the existing tree
                                // is scanned here.
                                scan(activity.getWindow().getDecorView(), activity);
                            } catch (Throwable ignored) {}
                        }});
            Xp.hookAllMethods(android.view.View.class, "onAttachedToWindow",
                    new Xp.Callback() {
                        @Override protected void afterHookedMethod(Xp.Param p) {
                            try {
                                View view = (View) p.thisObject;
                                // Views built on wrapped contexts are traced back to their
                                // Activity; views whose context is no activity are ignored.
                                Activity activity = activity(view.getContext());
                                if (activity == null || !Boolean.TRUE.equals(allowed.get(activity)))
                                    return;
                                attach(view, activity);
                            } catch (Throwable ignored) {}
                        }});
            Xp.hookAllMethods(Activity.class, "onDestroy",
                    new Xp.Callback() {
                        // Runs before destruction, while the bar views still exist, so their saved
                        // backgrounds and scrims can be put back.
                        @Override protected void beforeHookedMethod(Xp.Param p) {
                            Activity activity = (Activity) p.thisObject;
                            allowed.remove(activity);
                            Chrome chrome = chromeByActivity.remove(activity);
                            if (chrome != null) {
                                chrome.restore();
                                // Bars are removed from barOwners here; Edges remove themselves
                                // when their views detach.
                                for (int i = 0; i < chrome.bars.size(); i++)
                                    barOwners.remove(chrome.bars.get(i).view);
                            }
                        }});
        } catch (Throwable ignored) {}
    }

    /**
     * Matches by class-name suffix along the superclass chain, so any subclass of a class ending
     * in RecyclerView counts without a compile-time dependency on it.
     */
    private static boolean recycler(View view) {
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass())
            if (type.getName().endsWith("RecyclerView")) return true;
        return false;
    }

    /**
     * Unwraps ContextWrapper layers up to 12 deep, stopping when a wrapper returns itself as base;
     * non-wrapper, non-Activity contexts give null.
     */
    private static Activity activity(Context context) {
        for (int depth = 0; depth < 12 && context != null; depth++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) break;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return null;
    }

    /**
     * Depth-first and parent before children, so an outer scroller is installed before attach
     * looks at the views inside it.
     */
    private static void scan(View view, Activity activity) {
        attach(view, activity);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++)
            scan(group.getChildAt(i), activity);
    }

    /**
     * Skips views already installed and views whose root is not this activity's decor view, such
     * as content in windows with their own root.
     */
    private static void attach(View view, Activity activity) {
        if (installed.containsKey(view) || activity.getWindow() == null
                || view.getRootView() != activity.getWindow().getDecorView()) return;
        String name = view.getClass().getName();
        ViewParent parent = view.getParent();
        // A view nested inside an installed view is skipped unless it is a RecyclerView; a nested
        // RecyclerView still gets its own Edge, and Edge.onPreDraw then silences the outer one
        // while the inner can scroll.
        while (parent instanceof View) {
            if (installed.containsKey(parent) && !recycler(view)) return;
            parent = parent.getParent();
        }
        // Platform scrollers are matched by type; RecyclerView and NestedScrollView are matched by
        // class name.
        if (view instanceof ScrollView || view instanceof AbsListView
                || recycler(view) || name.endsWith("NestedScrollView")) {
            // The Edge lives in the decor overlay so it can paint across the whole window instead
            // of being clipped to the scrolling view.
            final Edge edge = new Edge(view, activity);
            installed.put(view, edge);
            activity.getWindow().getDecorView().getOverlay().add(edge);
            // The pre-draw listener recomputes the fades every frame; the attach-state listener
            // undoes everything on detach.
            view.getViewTreeObserver().addOnPreDrawListener(edge);
            view.addOnAttachStateChangeListener(edge);
        } else if (name.endsWith("AndroidComposeView")) {
            ComposeProbe probe = new ComposeProbe(view, activity);
            installed.put(view, probe.edge);
            view.getViewTreeObserver().addOnPreDrawListener(probe);
            activity.getWindow().getDecorView().getOverlay().add(probe.edge);
            // Keeping the probe on the Edge lets the Edge's detach handler remove both listeners.
            probe.edge.probe = probe;
            view.addOnAttachStateChangeListener(probe.edge);
        }
    }

    /**
     * Polls the Compose semantics tree for the largest vertically scrollable node and feeds its
     * bounds and scroll range to the shared edge.
     */
    private static final class ComposeProbe
            implements ViewTreeObserver.OnPreDrawListener,
                       View.OnAttachStateChangeListener {
        final View host;
        final Edge edge;
        /**
         * Best scrollable node found in the current walk and its area; a later node must have a
         * larger area to replace it.
         */
        final RectF found = new RectF(); float area;
        /**
         * Earliest uptime at which the next semantics walk may run, so the tree is walked at most
         * once per second.
         */
        long nextScanTime;
        /**
         * The objects returned by getValue and getMaxValue of the chosen range. Edge.number calls
         * invoke on them every frame, so the scroll position stays current between walks.
         */
        Object valueHolder, maxHolder;

        ComposeProbe(View host, Activity activity) {
            this.host = host;
            edge = new Edge(host, activity);
            edge.compose = true;
        }

        /**
         * Both callbacks are empty; teardown happens in the shared Edge's detach handler.
         */
        @Override public void onViewAttachedToWindow(View view) {}
        @Override public void onViewDetachedFromWindow(View view) {}

        @Override public boolean onPreDraw() {
            try {
                long now = SystemClock.uptimeMillis();
                if (now >= nextScanTime) {
                    nextScanTime = now + 1000L;
                    // Clearing the best match before walking lets a scroller that has vanished
                    // turn the fades off instead of keeping stale bounds.
                    area = 0; valueHolder = maxHolder = null;
                    walk(Xp.callMethod(Xp.callMethod(
                            host, "getSemanticsOwner"), "getUnmergedRootSemanticsNode"), 0);
                    // With no match the viewport is null, and Edge.onPreDraw then zeroes both
                    // fades.
                    if (valueHolder == null) edge.viewport = null;
                    else {
                        if (edge.viewport == null) edge.viewport = new RectF();
                        // The bounds are copied into the Edge's own RectF, so found can be reused
                        // on the next walk.
                        edge.viewport.set(found);
                        edge.valueFn = valueHolder;
                        edge.maxFn = maxHolder;
                    }
                }
                // Runs on every frame, not only after a walk, so the fade strengths follow
                // scrolling between walks.
                edge.onPreDraw();
            } catch (Throwable ignored) {
                // Any failure in the walk or the Edge hides both fades for this frame.
                edge.viewport = null; edge.upper = edge.lower = 0;
            }
            return true;
        }

        /**
         * Recursive search of the semantics tree, capped at depth 32; a throw anywhere in a node
         * abandons that node and all its children.
         */
        void walk(Object node, int depth) {
            if (node == null || depth > 32) return;
            try {
                Object props = Xp.callMethod(node, "getConfig");
                if (props instanceof Iterable<?>) {
                    for (Object entry : (Iterable<?>) props) {
                        if (!(entry instanceof Map.Entry<?, ?>)) continue;
                        Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                        // Only entries whose key name is VerticalScrollAxisRange mark a vertically
                        // scrollable node.
                        if (!"VerticalScrollAxisRange".equals(
                                Xp.callMethod(pair.getKey(), "getName"))) continue;
                        Object range = pair.getValue();
                        Object rect = Xp.callMethod(node, "getBoundsInRoot");
                        float left = readFloat(rect, "getLeft"), top = readFloat(rect, "getTop");
                        float right = readFloat(rect, "getRight"), bottom = readFloat(rect, "getBottom");
                        float candidateArea = (right - left) * (bottom - top);
                        // A node needs its top at least 48dp below the root, its bottom inside the
                        // host, positive width, more than 96dp of height and more area than the
                        // best so far. Example at density 2.75: top must be at least 132px and
                        // height more than 264px.
                        if (top < edge.density * 48f || bottom > host.getHeight()
                                || right <= left || bottom - top <= edge.density * 96f
                                || candidateArea <= area) continue;
                        Object value = Xp.callMethod(range, "getValue");
                        Object maxValue = Xp.callMethod(range, "getMaxValue");
                        // Both providers are needed later, so a node missing either one is not
                        // taken.
                        if (value == null || maxValue == null) continue;
                        area = candidateArea; found.set(left, top, right, bottom);
                        valueHolder = value; maxHolder = maxValue;
                    }
                }
                // Children come from getChildren with three false flags, and if that yields
                // nothing, from getReplacedChildren; whichever works is walked.
                Object children = null;
                try {
                    children = Xp.callMethod(node, "getChildren",
                            Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
                } catch (Throwable ignored) {}
                if (children == null) {
                    try { children = Xp.callMethod(node, "getReplacedChildren"); }
                    catch (Throwable ignored) {}
                }
                if (children instanceof Iterable<?>)
                    for (Object child : (Iterable<?>) children) walk(child, depth + 1);
            } catch (Throwable ignored) {}
        }

        /**
         * Throws when the result is not a Number, which makes walk skip the rest of that node.
         */
        float readFloat(Object rect, String name) {
            return ((Number) Xp.callMethod(rect, name)).floatValue();
        }
    }

    /**
     * Builds a vertical gradient with 129 stops whose alpha falls from 255 at start to 0 at end
     * along a smootherstep curve. With dark set, the first scrimAlpha fraction stays fully opaque:
     * for scrimAlpha 0.25, stop 0.25 gives t 0 and alpha 255, and stop 0.625 gives t 0.5, eased
     * 0.5 and alpha 128. The alpha flag uses white RGB for masks.
     */
    private static Shader smoothTop(float start, float end, int color, float scrimAlpha,
                                    boolean dark, boolean alpha) {
        final int STEPS = 128; int[] colors = new int[STEPS + 1]; float[] stops = new float[STEPS + 1];
        for (int i = 0; i <= STEPS; i++) {
            float t = i / (float) STEPS; stops[i] = t;
            if (dark) t = Math.max(0f, Math.min(1f, (t - scrimAlpha)
                    / Math.max(0.0001f, 1f - scrimAlpha)));
            // Smootherstep 6t^5 - 15t^4 + 10t^3: it maps 0 to 0 and 1 to 1 with zero slope at both
            // ends, so the fade has no visible start or end line.
            float eased = t * t * t * (t * (6f * t - 15f) + 10f);
            // The eased alpha is packed into the top byte over the 24-bit RGB; 255 shifted left 24
            // gives a negative int, which is still a valid ARGB color.
            colors[i] = (alpha ? 0xffffff : color & 0xffffff)
                    | (Math.round((1f - eased) * 255f) << 24);
        }
        // End is forced at least one pixel past start, so the gradient never has zero length.
        return new LinearGradient(0, start, 0, Math.max(start + 1f, end),
                colors, stops, Shader.TileMode.CLAMP);
    }

    /**
     * Per-activity state shared by all its Edges: the detected bars, the bottom of the top chrome
     * and top of the bottom chrome in decor coordinates, the window bar colors to give back, and
     * the Edge whose top fade is painted behind the bars.
     */
    private static final class Chrome {
        final Activity activity; final View decor; final int[] parentAt = new int[2];
        final TypedValue surfaceValue = new TypedValue();
        final Rect visible = new Rect();
        final ArrayList<Bar> bars = new ArrayList<>();
        final int[] at = new int[2]; final int[] root = new int[2];
        /**
         * statusColor and navColor hold the window colors read at construction for restore; the
         * other ints are recomputed on each update.
         */
        int statusColor, navColor, topEdge, bottomEdge, topStart, bottomEnd;
        /**
         * topDrawn is reset on each update and set once drawBehind paints the top fade, so
         * Edge.draw and ChromeFrost do not paint it again. changed forces the Edges to invalidate.
         */
        Edge edge; boolean enabled, topDrawn, changed; long nextScan;

        Chrome(Activity activity) {
            this.activity = activity; decor = activity.getWindow().getDecorView();
            statusColor = activity.getWindow().getStatusBarColor();
            navColor = activity.getWindow().getNavigationBarColor();
        }

        /**
         * Called from Edge.onPreDraw each frame with whether the effect should show.
         */
        void update(boolean active) {
            changed = false; topDrawn = false;
            if (!active) {
                // On turning off, the bars are restored and the activity is recreated once so its
                // views rebuild with their own styling; a finishing activity or one already
                // recreating for a configuration change is left alone.
                if (enabled) {
                    restore();
                    if (!activity.isFinishing() && !activity.isChangingConfigurations())
                        activity.recreate();
                }
                return;
            }
            // First activation clears nextScan so the bar scan below runs at once.
            if (!enabled) { enabled = true; nextScan = 0L; changed = true; }
            long now = SystemClock.uptimeMillis();
            // Bars are searched for at most once per second; positions are still read on every
            // call.
            if (now >= nextScan) { nextScan = now + 1000L; scan(decor); }
            decor.getLocationInWindow(root);
            // top starts at 0 and bottom at the decor height, and each shown bar tightens them.
            // Example: a toolbar at window y 88 with height 154 gives top 242; a button bar at y
            // 2000 with height 120 gives bottom 2000 and bottomEnd 2120.
            int top = 0, bottom = decor.getHeight();
            topStart = decor.getHeight(); bottomEnd = 0;
            for (int i = 0; i < bars.size(); i++) {
                Bar bar = bars.get(i); if (!bar.view.isShown()) continue;
                // Bars are cleared every frame because the host may set their backgrounds,
                // elevation or scrims again.
                bar.clear(); bar.view.getLocationInWindow(at);
                if (bar.bottom) {
                    bottom = Math.min(bottom, at[1] - root[1]);
                    bottomEnd = Math.max(bottomEnd, at[1] - root[1] + bar.view.getHeight());
                } else {
                    top = Math.max(top, at[1] - root[1] + bar.view.getHeight());
                    // topStart is the highest visible top among the top bars and bounds the
                    // separate fade drawn above them.
                    if (bar.view.getGlobalVisibleRect(visible))
                        topStart = Math.min(topStart, visible.top - root[1]);
                }
            }
            // A moved limit marks the Chrome changed, so the Edges rebuild their shaders and
            // invalidate.
            if (topEdge != top || bottomEdge != bottom) {
                topEdge = top; bottomEdge = bottom; changed = true;
            }
            // Only outermost bars get a ChromeFrost background; a bar nested in another bar, such
            // as a toolbar inside an app bar, stays cleared with no background.
            for (int i = 0; i < bars.size(); i++) {
                Bar bar = bars.get(i); boolean child = false;
                for (int j = 0; j < bars.size(); j++)
                    if (i != j && ancestor(bars.get(j).view, bar.view)) child = true;
                if (!child) {
                    if (bar.frost == null) bar.frost = new ChromeFrost(this, bar.view, bar.bottom);
                    // Comparing first avoids resetting the same background on every frame.
                    if (bar.view.getBackground() != bar.frost) bar.view.setBackground(bar.frost);
                }
            }
            // Transparent system bars let the fades drawn in the decor show under them.
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        /**
         * Classifies each view by class-name suffix and by its lowercased resource entry name; a
         * view without an id, or whose name lookup throws, gets an empty id.
         */
        void scan(View view) {
            String name = view.getClass().getName();
            String id = "";
            try {
                if (view.getId() != View.NO_ID)
                    id = view.getResources().getResourceEntryName(view.getId())
                            .toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {}
            boolean top = name.endsWith("Toolbar") || name.endsWith("AppBarLayout")
                    || name.endsWith("CollapsingToolbarLayout")
                    || "app_bar".equals(id) || "app_bar_container".equals(id)
                    || "appbar".equals(id) || "collapsing_toolbar".equals(id)
                    || "toolbar".equals(id);
            boolean bottom = name.endsWith("ButtonBarLayout")
                    || "button_bar".equals(id) || "bottom_app_bar".equals(id)
                    || "bottom_button_bar".equals(id);
            // Bars inside scrolling containers are list content, not chrome, and are skipped;
            // identity checks stop a bar being added twice.
            if ((top || bottom) && !insideScroll(view)) {
                boolean unique = true;
                for (int i = 0; i < bars.size(); i++)
                    if (bars.get(i).view == view) unique = false;
                if (unique) {
                    bars.add(new Bar(view, bottom));
                    // Registering the owner lets the drawChild callback route this bar to
                    // drawBehind.
                    barOwners.put(view, this);
                    changed = true;
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    scan(group.getChildAt(i));
            }
        }

        /**
         * Uses the same scroller tests as attach, checking every ancestor up to the root.
         */
        boolean insideScroll(View view) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                String name = parent.getClass().getName();
                if (parent instanceof ScrollView
                        || parent instanceof AbsListView
                        || name.endsWith("RecyclerView") || name.endsWith("NestedScrollView"))
                    return true;
                parent = parent.getParent();
            }
            return false;
        }

        /**
         * topBottom gives the bottom of the top chrome and bottomTop the top of the bottom chrome,
         * both in decor coordinates.
         */
        int topBottom() { return topEdge; }
        int bottomTop() { return bottomEdge; }

        /**
         * Returns the first fully opaque color from a top bar's saved background, either a
         * ColorDrawable or a drawable whose getFillColor gives a ColorStateList. Otherwise it
         * returns the theme's colorBackground when that resolves to a color, and else fallback.
         * The saved background is read because the live one is the frost.
         */
        int surfaceColor(int fallback) {
            for (int i = 0; i < bars.size(); i++) {
                Bar bar = bars.get(i);
                if (bar.bottom) continue;
                Drawable background = bar.background;
                if (background instanceof ColorDrawable) {
                    int color = ((ColorDrawable) background).getColor();
                    if (Color.alpha(color) == 255) return color;
                }
                try {
                    Object holder = Xp.callMethod(background, "getFillColor");
                    if (holder instanceof ColorStateList) {
                        int color = ((ColorStateList) holder).getDefaultColor();
                        if (Color.alpha(color) == 255) return color;
                    }
                } catch (Throwable ignored) {}
            }
            if (activity.getTheme().resolveAttribute(
                    android.R.attr.colorBackground, surfaceValue, true)
                    && surfaceValue.type >= TypedValue.TYPE_INT_COLOR_ARGB8
                    && surfaceValue.type <= TypedValue.TYPE_INT_COLOR_RGB4)
                return 0xff000000 | surfaceValue.data;
            return fallback;
        }

        /**
         * Puts every bar and both window colors back and marks the Chrome disabled and changed.
         */
        void restore() {
            for (int i = 0; i < bars.size(); i++) bars.get(i).restore();
            activity.getWindow().setStatusBarColor(statusColor);
            activity.getWindow().setNavigationBarColor(navColor);
            enabled = false; changed = true;
        }

        /**
         * Paints the current top fade into the bar's parent canvas just before the outermost
         * visible top bar draws, at most once per frame.
         */
        void drawBehind(Canvas canvas, View container, View child) {
            if (edge == null || !enabled || topDrawn) return;
            Bar bar = null;
            for (int i = 0; i < bars.size(); i++)
                if (bars.get(i).view == child) bar = bars.get(i);
            // Only shown top bars that are not nested in another registered bar qualify.
            if (bar == null || bar.bottom || !child.isShown()) return;
            for (int i = 0; i < bars.size(); i++)
                if (bars.get(i).view != child && ancestor(bars.get(i).view, child)) return;
            container.getLocationInWindow(parentAt);
            int save = canvas.save();
            // The container canvas starts at parentAt minus its scroll, so adding root minus
            // parentAt plus the scroll puts the decor origin there, and the Edge origin moves to
            // the scrolling view. Example: root 0, parentAt 0, no scroll and originY 242 give a
            // shift of 242.
            canvas.translate(root[0] - parentAt[0] + container.getScrollX() + edge.originX,
                    root[1] - parentAt[1] + container.getScrollY() + edge.originY);
            edge.edge(canvas, edge.top, edge.shadeTop, edge.maskTop, edge.upper, edge.captured);
            canvas.restoreToCount(save);
            // Blocks ChromeFrost and Edge.draw from painting the top fade a second time this
            // frame.
            topDrawn = true;
        }

        /**
         * True only when parentView is a strict ancestor of view.
         */
        boolean ancestor(View parentView, View view) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                if (parent == parentView) return true; parent = parent.getParent();
            }
            return false;
        }
    }

    /**
     * Records a bar's own decoration so clear can strip it each frame and restore can give it
     * back.
     */
    private static final class Bar {
        final View view; final boolean bottom; final ViewOutlineProvider outline;
        final float translationZ; final float elevation; final StateListAnimator animator;
        Drawable background, foreground, contentScrim, statusScrim, statusForeground;
        /**
         * lift stays null when isLiftOnScroll is unavailable, and then the lift setting is never
         * touched. cleared gates the one-time steps in clear and makes restore a no-op until clear
         * has run.
         */
        ChromeFrost frost; Boolean lift; boolean cleared;

        /**
         * Optional getters are tried one by one; a failure leaves that field null.
         */
        Bar(View view, boolean bottom) {
            this.view = view; this.bottom = bottom;
            outline = view.getOutlineProvider(); background = view.getBackground();
            foreground = view.getForeground(); translationZ = view.getTranslationZ();
            try { statusForeground = (Drawable) Xp.callMethod(
                    view, "getStatusBarForeground"); } catch (Throwable ignored) {}
            try { lift = (Boolean) Xp.callMethod(view, "isLiftOnScroll"); }
            catch (Throwable ignored) {}
            elevation = view.getElevation(); animator = view.getStateListAnimator();
            try { contentScrim = (Drawable) Xp.callMethod(view, "getContentScrim"); }
            catch (Throwable ignored) {}
            try { statusScrim = (Drawable) Xp.callMethod(view, "getStatusBarScrim"); }
            catch (Throwable ignored) {}
        }

        /**
         * Safe to call every frame: each step compares before it sets, and values the host
         * reapplies are saved again before removal.
         */
        void clear() {
            // The newest foreground is kept so restore gives back what the host set last.
            if (view.getForeground() != null) { foreground = view.getForeground(); view.setForeground(null); }
            if (view.getOutlineProvider() != null) view.setOutlineProvider(null);
            // With elevation forced to 0 below, this leaves the bar at Z 1, so it still draws
            // after siblings at Z 0 even with its outline gone.
            if (view.getTranslationZ() != 1f) view.setTranslationZ(1f);
            // Lift-on-scroll and the status bar foreground are turned off once per cleared period.
            if (!cleared) {
                if (lift != null) {
                    try { Xp.callMethod(view, "setLiftOnScroll", Boolean.FALSE); }
                    catch (Throwable ignored) {}
                }
                try { Xp.callMethod(view, "setStatusBarForeground", new Object[] {null}); }
                catch (Throwable ignored) {}
            }
            // The frost itself is never saved as the background, so restore cannot install it.
            if (view.getBackground() != null && view.getBackground() != frost) {
                background = view.getBackground(); view.setBackground(null);
            }
            if (view.getElevation() != 0f) view.setElevation(0f);
            if (view.getStateListAnimator() != null) view.setStateListAnimator(null);
            // Content and status bar scrims are saved and removed on every call because the host
            // may set them again while collapsing.
            try {
                Object value = Xp.callMethod(view, "getContentScrim");
                if (value instanceof Drawable) {
                    contentScrim = (Drawable) value;
                    Xp.callMethod(view, "setContentScrim", new Object[] {null});
                }
            } catch (Throwable ignored) {}
            try {
                Object value = Xp.callMethod(view, "getStatusBarScrim");
                if (value instanceof Drawable) {
                    statusScrim = (Drawable) value;
                    Xp.callMethod(view, "setStatusBarScrim", new Object[] {null});
                }
            } catch (Throwable ignored) {}
            cleared = true;
        }

        /**
         * No-op unless clear has run since the last restore, so restoring twice does not overwrite
         * state.
         */
        void restore() {
            if (!cleared) return;
            view.setBackground(background); view.setForeground(foreground);
            view.setTranslationZ(translationZ);
            view.setOutlineProvider(outline);
            if (lift != null) {
                try { Xp.callMethod(view, "setLiftOnScroll", lift); }
                catch (Throwable ignored) {}
            }
            try { Xp.callMethod(view, "setStatusBarForeground", statusForeground); }
            catch (Throwable ignored) {}
            view.setElevation(elevation); view.setStateListAnimator(animator);
            try { Xp.callMethod(view, "setContentScrim", contentScrim); }
            catch (Throwable ignored) {}
            try { Xp.callMethod(view, "setStatusBarScrim", statusScrim); }
            catch (Throwable ignored) {}
            cleared = false;
        }
    }

    /**
     * Background for outermost bars that draws the Chrome's current Edge fade shifted into bar
     * coordinates, so the fade stays continuous across the bar.
     */
    private static final class ChromeFrost extends Drawable {
        final Chrome chrome; final View bar; final boolean bottom;
        final Paint backing = new Paint(); final int[] location = new int[2];

        ChromeFrost(Chrome chrome, View bar, boolean bottom) {
            this.chrome = chrome; this.bar = bar; this.bottom = bottom;
        }

        @Override public void draw(Canvas canvas) {
            Edge edge = chrome.edge;
            // Draws nothing when disabled or without an Edge; the top frost also stays blank once
            // drawBehind has painted the top this frame.
            if (!chrome.enabled || edge == null || !bottom && chrome.topDrawn) return;
            bar.getLocationInWindow(location);
            int save = canvas.save();
            // The bar canvas starts at its window location, so shifting by root minus location,
            // then by the Edge origin, lines up the fade rects.
            canvas.translate(edge.originX + chrome.root[0] - location[0],
                    edge.originY + chrome.root[1] - location[1]);
            edge.edge(canvas, bottom ? edge.bottom : edge.top,
                    bottom ? edge.shadeBottom : edge.shadeTop,
                    bottom ? edge.maskBottom : edge.maskTop,
                    bottom ? edge.lower : edge.upper,
                    !bottom && edge.captured);
            canvas.restoreToCount(save);
        }

        /**
         * Alpha and color filter requests are ignored; intensity comes from the Edge.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Overlay drawable and listener pair for one scrolling view: on pre-draw it measures the
     * scroll, lays out the fade rects and shaders, and on draw paints the top and bottom fades
     * around the chrome limits.
     */
    private static final class Edge extends Drawable
            implements ViewTreeObserver.OnPreDrawListener,
                       View.OnAttachStateChangeListener {
        final View view; final View decor; boolean compose; final Chrome chrome;
        /**
         * Clip flags as found; a non-ViewGroup counts as true. They are put back whenever the
         * effect is inactive.
         */
        final boolean originalClipChildren, originalClipPadding;
        final WeakReference<Activity> owner; final float density;
        /**
         * Scroll metrics and dispatchDraw found on the view's class chain; any of them may be
         * null, and read then falls back.
         */
        final Method offset, range, extent, contentDraw;
        /**
         * capturePad is the number of rows added above the content in the captured blur, and
         * edge() shifts them away again.
         */
        SoftScrollEdges.NativeBlur blur; int capturePad;
        ViewTreeObserver.OnPreDrawListener probe;
        RectF viewport; Object valueFn, maxFn;
        final int[] rootAt = new int[2]; final RectF top = new RectF(); final RectF bottom = new RectF();
        final Paint backingTop = new Paint();
        final Paint shadeTop = new Paint(), shadeBottom = new Paint(), maskTop = new Paint(), maskBottom = new Paint();
        final Paint layer = new Paint(); final int[] at = new int[2]; float upper, lower;
        final RectF lastViewport = new RectF(); int lastComposeColor;
        /**
         * Reused argument arrays avoid allocating on every frame.
         */
        final Object[] drawArgs = new Object[1]; final Object[] empty = new Object[0];
        /**
         * recording stops draw from running while capture renders the view; failed stops blur
         * creation from being retried after it threw once.
         */
        boolean recording, captured, failed, reported; int originX, originY;
        int height; int lastStyle = -1; int lastOffset = -1; int width = 0;
        /**
         * Cached inputs from the last shader rebuild; the -1 starts force a rebuild on the first
         * frame.
         */
        int lastColor, lastChromeBottom = -1, lastChromeTop = -1, lastOriginY = -1;

        /**
         * The first Edge of an activity creates its Chrome, and each new Edge becomes the Chrome's
         * current edge.
         */
        Edge(View view, Activity activity) {
            originalClipChildren = !(view instanceof ViewGroup) || ((ViewGroup) view).getClipChildren();
            originalClipPadding = !(view instanceof ViewGroup) || ((ViewGroup) view).getClipToPadding();
            this.view = view; decor = activity.getWindow().getDecorView();
            Chrome shared = chromeByActivity.get(activity);
            if (shared == null) { shared = new Chrome(activity); chromeByActivity.put(activity, shared); }
            chrome = shared; chrome.edge = this; owner = new WeakReference<>(activity);
            density = view.getResources().getDisplayMetrics().density;
            offset = metric(view, "computeVerticalScrollOffset");
            range = metric(view, "computeVerticalScrollRange");
            extent = metric(view, "computeVerticalScrollExtent");
            contentDraw = contentMethod(view);
        }

        /**
         * Nearest declared dispatchDraw(Canvas) up the class chain, made accessible because it is
         * protected; null if none is found.
         */
        static Method contentMethod(View view) {
            for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod("dispatchDraw", Canvas.class);
                    method.setAccessible(true);
                    return method;
                } catch (Throwable ignored) {}
            }
            return null;
        }

        /**
         * Same search for a no-argument metric method by name.
         */
        static Method metric(View view, String name) {
            for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method;
                } catch (Throwable ignored) {}
            }
            return null;
        }

        /**
         * Falls back to missing when the method is null, which makes invoke throw, or when the
         * call fails or returns no Number.
         */
        int read(Method method, int missing) {
            try { return ((Number) method.invoke(view, empty)).intValue(); }
            catch (Throwable ignored) { return missing; }
        }

        /**
         * Calls invoke on the provider from the semantics range; 0 on null or any failure.
         */
        static float number(Object provider) {
            try { return ((Number) Xp.callMethod(provider, "invoke")).floatValue(); }
            catch (Throwable ignored) { return 0f; }
        }

        @Override public void onViewAttachedToWindow(View attached) {}
        @Override public boolean onPreDraw() {
            // Snapshot of the previous frame, used at the end to decide whether to invalidate.
            float oldTop = upper, oldBottom = lower; int oldWidth = width, oldHeight = height; int oldColor = lastColor;
            try {
                Activity activity = owner.get();
                if (activity == null || activity.isFinishing()) return true;
                // The effect shows only for allowed activities whose SurfaceStyle is FROSTED.
                boolean active = Boolean.TRUE.equals(allowed.get(activity))
                        && SurfaceStyle.get(view.getContext()) == SurfaceStyle.FROSTED;
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    // Clipping is forced on while active and returned to the original flags when
                    // inactive.
                    boolean clipChildren = active || originalClipChildren;
                    boolean clipPadding = active || originalClipPadding;
                    if (group.getClipChildren() != clipChildren) group.setClipChildren(clipChildren);
                    if (group.getClipToPadding() != clipPadding) group.setClipToPadding(clipPadding);
                }
                // An outer scroller hides its fades while a nested RecyclerView can scroll either
                // way. It returns before chrome.update, so the inner Edge drives the Chrome.
                if (active && !SettingsScrollEdges.recycler(view)) {
                    for (Edge other : installed.values()) {
                        if (other == this || !SettingsScrollEdges.recycler(other.view)
                                || !chrome.ancestor(view, other.view)) continue;
                        if (other.view.canScrollVertically(-1) || other.view.canScrollVertically(1)) {
                            upper = lower = 0f; return true;
                        }
                    }
                }
                // Must run before the inactive return, so turning the effect off restores the
                // bars.
                chrome.update(active);
                if (!active) {
                    if (upper != 0f || lower != 0f) { upper = lower = 0f; invalidateSelf(); }
                    return true;
                }
                // A Compose host with no found scroller shows nothing.
                if (compose && viewport == null) {
                    upper = lower = 0f; return true;
                }
                view.getLocationInWindow(at); decor.getLocationInWindow(rootAt);
                // Origin of the scrolling view in decor coordinates; all rects below are relative
                // to it.
                originX = at[0] - rootAt[0]; originY = at[1] - rootAt[1];
                int height = view.getHeight(), below = decor.getHeight() - originY - height;
                WindowInsets decorInsets = decor.getRootWindowInsets();
                int navigation = decorInsets == null ? 0 : decorInsets.getSystemWindowInsetBottom();
                // A non-Compose view ending just above the navigation area is treated as reaching
                // the decor bottom. Example: decor 2400, originY 242, height 2030 gives below 128;
                // with a 132 inset and density 2.75 the limit is 143, so height becomes 2158.
                if (!compose && below >= 0 && below <= navigation + density * 4f) height += below;
                // Views under 120dp wide or 96dp tall get no new layout, and the fade values are
                // left as they were.
                if (view.getWidth() < density * 120f || height < density * 96f) return true;
                boolean dark = SuperDark.inEffect(view.getContext());
                boolean lowLightSurface = FrostedSurface.dark(view.getContext());
                // Under SuperDark the color is black; otherwise it is FrostedSurface.composite of
                // two resource colors chosen by the low-light check, forced opaque.
                int color = dark ? 0xff000000 : FrostedSurface.composite(FrostedSurface.resourceColor(view.getContext(),
                        "blur_shade_panel_fg", lowLightSurface ? 0x522c303d : 0x66dedee8),
                        FrostedSurface.resourceColor(view.getContext(), "blur_shade_panel_bg",
                        lowLightSurface ? 0x520e0e0f : 0x66f9f9fe)) | 0xff000000;
                // A solid top bar color, or the theme background, replaces the computed color
                // unless dark.
                if (!dark) color = chrome.surfaceColor(color);
                int drawnTop = chrome.topBottom(), drawnBottom = chrome.bottomTop();
                // Rects and shaders are rebuilt only when size, color, chrome limits or vertical
                // origin change.
                if (width != view.getWidth() || height != this.height || color != lastColor
                        || drawnTop != lastChromeBottom || drawnBottom != lastChromeTop
                        || originY != lastOriginY) {
                    lastChromeBottom = drawnTop; lastChromeTop = drawnBottom; lastOriginY = originY;
                    // Emptying lastViewport forces the Compose branch below to rebuild over these
                    // defaults.
                    lastViewport.setEmpty();
                    width = view.getWidth();
                    // Bounds cover the whole decor because the overlay drawable paints outside the
                    // view's own box.
                    this.height = height; lastColor = color; setBounds(0, 0, decor.getWidth(), decor.getHeight());
                    // With top chrome, the top rect spans the decor width from the decor top to
                    // 32dp below the chrome, and is at least 24dp tall. Example: originY 242,
                    // drawnTop 242, density 2.75 gives -242 to 88.
                    top.set(drawnTop > 0 ? -originX : 0, drawnTop > 0 ? -originY : 0,
                            drawnTop > 0 ? decor.getWidth() - originX : width,
                            Math.max(density * 24f, drawnTop - originY + density * 32f));
                    // The bottom rect runs from 32dp above the lower of the view bottom and the
                    // bottom chrome down to the decor bottom. Example: height 2000, drawnBottom
                    // 2400, originY 242 gives a top of 1912.
                    bottom.set(-originX, Math.min(height - density * 32f,
                                    drawnBottom - originY - density * 32f),
                            decor.getWidth() - originX, decor.getHeight() - originY);
                    int opaqueRgb = color & 0xffffff;
                    // Fraction of the top rect covered by chrome, clamped to 0.01 to 0.98.
                    // Example: rect -242 to 88 with chrome ending at 0 gives 242 / 330, about
                    // 0.73.
                    float scrimStart = drawnTop > 0 ? Math.max(0.01f, Math.min(0.98f,
                            (drawnTop - originY - top.top) / (top.bottom - top.top))) : 0.01f;
                    // For views, the backing fades from 28dp above the chrome bottom to 4dp below
                    // it; for Compose it spans the rect with the scrim held opaque first.
                    backingTop.setShader(smoothTop(compose ? top.top : Math.max(top.top, drawnTop - originY - density * 28f),
                            compose ? top.bottom : Math.min(top.bottom, drawnTop - originY + density * 4f), color, compose ? scrimStart : 0f, true, false));
                    // Outside SuperDark the shade sits 4dp higher than the rect.
                    shadeTop.setShader(smoothTop(top.top - (SuperDark.inEffect(view.getContext()) ? 0 : density * 4f),
                            top.bottom - (SuperDark.inEffect(view.getContext()) ? 0 : density * 4f), color, scrimStart, SuperDark.inEffect(view.getContext()), false));
                    // The bottom shade goes from the color at zero alpha to fully opaque color.
                    shadeBottom.setShader(new LinearGradient(0, bottom.top, 0, bottom.bottom, opaqueRgb, color, Shader.TileMode.CLAMP));
                    maskTop.setShader(smoothTop(compose ? top.top : Math.max(top.top, drawnTop - originY - density * 24f), top.bottom, Color.WHITE, compose ? scrimStart : 0f, SuperDark.inEffect(view.getContext()), true));
                    maskBottom.setShader(new LinearGradient(0, bottom.top, 0, bottom.bottom, 0xffffff, Color.WHITE, Shader.TileMode.CLAMP));
                    // DST_IN keeps the blurred layer only where the mask gradient has alpha.
                    maskTop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    maskBottom.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                }
                // Compose fades follow the semantics viewport instead of the host view. The
                // shaders are rebuilt when the viewport or color changes, or after the block above
                // reset them.
                if (compose) {
                    if (lastComposeColor != color || !lastViewport.equals(viewport)) {
                        lastComposeColor = color; lastViewport.set(viewport);
                        // The top fade is 24dp tall or the viewport height if that is smaller; the
                        // bottom fade is 32dp and never starts above the top fade's end.
                        top.set(viewport.left, viewport.top, viewport.right,
                                Math.min(viewport.bottom, viewport.top + density * 24f));
                        bottom.set(viewport.left, Math.max(top.bottom, viewport.bottom - density * 32f),
                                viewport.right, viewport.bottom);
                        int opaqueRgb = color & 0xffffff;
                        float scrimStart = drawnTop > 0 ? Math.max(0.01f, Math.min(0.98f,
                                (drawnTop - originY - top.top) / (top.bottom - top.top))) : 0.01f;
                        backingTop.setShader(smoothTop(compose ? top.top : Math.max(top.top, drawnTop - originY - density * 28f),
                                compose ? top.bottom : Math.min(top.bottom, drawnTop - originY + density * 4f), color, compose ? scrimStart : 0f, true, false));
                        shadeTop.setShader(smoothTop(top.top - (SuperDark.inEffect(view.getContext()) ? 0 : density * 4f),
                                top.bottom - (SuperDark.inEffect(view.getContext()) ? 0 : density * 4f), color, scrimStart, SuperDark.inEffect(view.getContext()), false));
                        shadeBottom.setShader(new LinearGradient(0, bottom.top, 0, bottom.bottom, opaqueRgb, color, Shader.TileMode.CLAMP));
                        maskTop.setShader(smoothTop(compose ? top.top : Math.max(top.top, drawnTop - originY - density * 24f), top.bottom, Color.WHITE, compose ? scrimStart : 0f, SuperDark.inEffect(view.getContext()), true));
                        maskBottom.setShader(new LinearGradient(0, bottom.top, 0, bottom.bottom, 0xffffff, Color.WHITE, Shader.TileMode.CLAMP));
                    }
                    // Strength reaches 1 after 16dp of scroll. Example at density 2.75: 22px
                    // scrolled of 44 gives an upper strength of 0.5.
                    float current = number(valueFn), maximum = number(maxFn);
                    upper = Math.min(1f, Math.max(0f, current) / (density * 16f));
                    lower = Math.min(1f, Math.max(0f, maximum - current) / (density * 16f));
                } else {
                    // Uses the view's compute methods, or falls back to scrollY and height;
                    // remaining is range minus extent minus offset.
                    int scroll = read(offset, view.getScrollY());
                    int remaining = read(range, height) - read(extent, height) - scroll;
                    // Math.max(1, ...) keeps a small nonzero fade whenever canScrollVertically
                    // says yes but the metric reads 0. Example: offset 0, density 2.75 gives 1/44,
                    // about 0.023.
                    upper = view.canScrollVertically(-1) ? Math.min(1f, Math.max(1, scroll) / (density * 16f)) : 0f;
                    lower = view.canScrollVertically(1) ? Math.min(1f, Math.max(1, remaining) / (density * 16f)) : 0f;
                }
                // The blur is created once on API 31 and up, with a radius of at least 24dp; a
                // throw sets failed so it is not tried again.
                if (!failed && blur == null && Build.VERSION.SDK_INT >= 31) {
                    try { blur = new SoftScrollEdges.NativeBlur(Math.max(Math.round(density * 24f),
                            FrostedSurface.depthBlurRadius(view.getContext()))); }
                    catch (Throwable ignored) { failed = true; }
                }
                // The Edge currently showing a top fade becomes the one drawBehind and the frosts
                // draw from.
                if (upper > 0f) chrome.edge = this;
                // A new capture is taken on each pre-draw while either fade shows, never while a
                // capture is already running.
                if ((upper > 0f || lower > 0f) && !recording) capture();
                int drawOffset = compose ? Math.round(number(valueFn)) : read(offset, view.getScrollY());
                // Any change in strength, size, color, chrome state or scroll offset invalidates
                // this drawable and every bar frost.
                if (oldTop != upper || oldBottom != lower || oldWidth != width || oldHeight != this.height
                        || oldColor != lastColor || chrome.changed || lastOffset != drawOffset) {
                    lastOffset = drawOffset;
                    invalidateSelf();
                    for (int i = 0; i < chrome.bars.size(); i++) {
                        ChromeFrost frost = chrome.bars.get(i).frost;
                        if (frost != null) frost.invalidateSelf();
                    }
                }
            } catch (Throwable ignored) {
                // Any failure hides both fades until a later frame succeeds.
                upper = lower = 0f;
            }
            return true;
        }

        /**
         * Renders the view's content through dispatchDraw into the canvas from blur.begin, sized
         * to the view width by height plus capturePad. The content is shifted down by capturePad
         * and back by its scroll so it lines up with the screen.
         */
        void capture() {
            if (blur == null) return;
            try {
                recording = true; capturePad = Math.max(0, originY);
                Canvas canvas = blur.begin(width, height + capturePad);
                canvas.translate(-view.getScrollX(), capturePad - view.getScrollY());
                drawArgs[0] = canvas;
                contentDraw.invoke(view, drawArgs);
                drawArgs[0] = null;
                // captured stays true after the first success and lets later draws use the blur.
                blur.end(); captured = true;
            } catch (Throwable ignored) {
                // On failure the capture is closed with finish instead of end.
                blur.finish();
            } finally { recording = false; }
        }

        @Override public void draw(Canvas canvas) {
            // Drawing is skipped during capture, so the overlay never draws into its own capture,
            // and when there is no layout yet or both fades are zero.
            if (recording || width == 0 || upper == 0f && lower == 0f) return;
            if (SurfaceStyle.get(view.getContext()) != SurfaceStyle.FROSTED) return;
            // The captured blur is drawn only on hardware-accelerated canvases.
            boolean native_ = captured && blur != null && canvas.isHardwareAccelerated();
            int local = canvas.save();
            canvas.translate(originX, originY);
            // When drawBehind has not painted, a plain top fade is drawn above the chrome, clipped
            // from the decor top down to topStart.
            if (!chrome.topDrawn && chrome.topBottom() > 0) {
                int save = canvas.save(); canvas.clipRect(-originX, -originY,
                        decor.getWidth() - originX, chrome.topStart - originY);
                edge(canvas, top, shadeTop, maskTop, upper, false); canvas.restoreToCount(save);
            }
            int save = canvas.save();
            // The blurred top fade is clipped to below the top chrome so it does not cover the
            // bar.
            if (chrome.topBottom() > 0) canvas.clipRect(-originX, chrome.topBottom() - originY,
                    decor.getWidth() - originX, decor.getHeight() - originY);
            if (!chrome.topDrawn) edge(canvas, top, shadeTop, maskTop, upper, native_);
            canvas.restoreToCount(save);
            save = canvas.save();
            // The blurred bottom fade is clipped to end at the bottom chrome; a second plain pass
            // then fills from bottomEnd to the decor bottom.
            if (chrome.bottomTop() < decor.getHeight())
                canvas.clipRect(-originX, -originY, decor.getWidth() - originX,
                        chrome.bottomTop() - originY);
            edge(canvas, bottom, shadeBottom, maskBottom, lower, native_);
            canvas.restoreToCount(save);
            if (chrome.bottomTop() < decor.getHeight()) {
                save = canvas.save();
                canvas.clipRect(-originX, chrome.bottomEnd - originY,
                        decor.getWidth() - originX, decor.getHeight() - originY);
                edge(canvas, bottom, shadeBottom, maskBottom, lower, false);
                canvas.restoreToCount(save);
            }
            canvas.restoreToCount(local);
        }

        /**
         * Paints one fade in order: the top backing, then the masked blur layer when captured,
         * then the shade, each scaled by intensity; zero intensity draws nothing.
         */
        void edge(Canvas canvas, RectF rect, Paint shade, Paint mask,
                  float intensity, boolean captured) {
            if (intensity <= 0f) return;
            if (rect == top) {
                backingTop.setAlpha(Math.round(intensity * 255f));
                canvas.drawRect(rect, backingTop);
            }
            if (captured) {
                int clip = canvas.save(); canvas.clipRect(rect);
                layer.setAlpha(Math.round(intensity * 255f));
                // The layer alpha carries the intensity, and the DST_IN mask drawn into it cuts
                // the blur to the gradient.
                int save = canvas.saveLayer(rect, layer);
                try {
                    int move = canvas.save();
                    // Shifts the blur back up by capturePad, and also by originY for the top rect,
                    // before drawing it.
                    canvas.translate(0, -capturePad - (rect == top
                            ? Math.max(0, originY) : 0));
                    blur.draw(canvas); canvas.restoreToCount(move);
                    canvas.drawRect(rect, mask);
                } catch (Throwable ignored) {}
                canvas.restoreToCount(save); canvas.restoreToCount(clip);
            }
            shade.setAlpha(Math.round(intensity * 255f));
            canvas.drawRect(rect, shade);
        }

        /**
         * Removes both listeners, the overlay drawable and the installed entry, and releases the
         * blur.
         */
        @Override public void onViewDetachedFromWindow(View detached) {
            // A dead ViewTreeObserver throws on removal, so removal is attempted only while it is
            // alive.
            if (view.getViewTreeObserver().isAlive()) {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (probe != null) view.getViewTreeObserver().removeOnPreDrawListener(probe);
            }
            decor.getOverlay().remove(this);
            view.removeOnAttachStateChangeListener(this);
            installed.remove(view);
            if (blur != null) blur.release();
        }

        /**
         * Alpha and color filter requests are ignored; intensity comes from onPreDraw.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
