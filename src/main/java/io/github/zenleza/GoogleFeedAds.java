package io.github.zenleza;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.Reference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/** Hides sponsored cards in the Google app's Discover feed.
 *
 *  The feed is built from Litho views. When a LithoView inside the feed
 *  measures, the data behind its component tree is searched for a drawn
 *  text layout that reads as an ad label; if one is found the view is
 *  measured to zero height and its feed item is collapsed. */
final class GoogleFeedAds {

    private GoogleFeedAds() {
    }

    /**
     * Name of the secure setting read by read(); only the value "0" switches hiding off.
     */
    static final String KEY = "zenleza_google_feed_ads";

    static final String PACKAGE = "com.google.android.googlequicksearchbox";

    /* Settled answers per data object. Weak keys, so rows that are let
     * go drop out. */
    private static final Map<Object, Boolean> sVerdict =
        new WeakHashMap<Object, Boolean>();

    /* How often a data object has been searched without any drawn text
     * in it; guarded by sVerdict. */
    private static final Map<Object, Integer> sTries =
        new WeakHashMap<Object, Integer>();

    /* Empty searches before a row is settled as not an ad, and the number
     * of verdicts before the safety check below may trip. */
    private static final int CONFIDENT = 6;

    /**
     * -1 means the recycler id has not been looked up yet; 0 means the lookup found nothing or
     * failed.
     */
    private static int sRecyclerId = -1;

    /**
     * Count of settled verdicts. It feeds the more-than-half check in look().
     */
    private static int sChecked;

    /**
     * How many of the settled verdicts were ads.
     */
    private static int sAds;

    /**
     * Once set, it is never cleared in this class, so hiding stays off for the rest of the
     * process.
     */
    private static volatile boolean sUnsafe;

    private static Class<?> sLithoView;

    private static Class<?> sComponentTree;

    private static Class<?> sContextClass;

    private static Field[] sTreeFields;

    private static Field[] sStateFields;

    private static final Map<Class<?>, Field[]> sFields =
        new HashMap<Class<?>, Field[]>();

    /* setMeasuredDimension is protected, so it is reached reflectively
     * and cached. */
    private static Method sSetMeasured;

    /* Ad labels in several languages, matched case-insensitively against
     * the whole drawn text. */
    static final String[] LABELS = {
        "Sponsored", "\u0625\u0639\u0644\u0627\u0646",
        "\u0645\u064f\u0645\u0648\u064e\u0651\u0644", "\u0645\u0645\u0648\u0644", "\u0645\u0645\u0648\u0651\u0644",
        "\u0628\u0631\u0639\u0627\u064a\u0629", "Sponsoris\u00e9", "Gesponsert", "Patrocinado",
        "Sponsorizzato", "Gesponsord", "Sponsorowane", "Sponsorlu",
        "\u0421\u043f\u043e\u043d\u0441\u043e\u0440\u0441\u043a\u0430\u044f \u0440\u0435\u043a\u043b\u0430\u043c\u0430",
        "\u0420\u0435\u043a\u043b\u0430\u043c\u0430", "\u30b9\u30dd\u30f3\u30b5\u30fc", "\u8d5e\u52a9",
        "\u8d0a\u52a9", "\uc2a4\ud3f0\uc11c"
    };

    static void install(ClassLoader loader) {
        try {
            // Loaded without initialising, so nothing in Litho runs here. If either class is
            // missing, the whole install is skipped.
            sLithoView = Class.forName(
                "com.facebook.litho.LithoView", false, loader);
            sComponentTree =
                Class.forName("com.facebook.litho.ComponentTree", false, loader);

            /* Instance fields of LithoView (and its supers up to View)
             * that hold the ComponentTree. */
            List<Field> trees = new ArrayList<Field>();
            // The walk stops at View, so platform fields are never made accessible or read.
            for (Class<?> c = sLithoView; c != null && c != View.class;
                 c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == sComponentTree
                        && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        trees.add(f);
                    }
                }
            }
            sTreeFields = trees.toArray(new Field[0]);

            /* Fields of the ComponentTree whose type holds an
             * AccessibilityManager - these lead to the row's data. */
            List<Field> states = new ArrayList<Field>();
            // A ComponentTree field counts only if its type directly declares an
            // AccessibilityManager field. Static, primitive, java.* and View-typed fields are
            // never inspected.
            for (Field f : sComponentTree.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())
                    || f.getType().isPrimitive()
                    || f.getType().getName().startsWith("java")
                    || View.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                boolean hasA11y = false;
                for (Field down : f.getType().getDeclaredFields()) {
                    if (down.getType() == AccessibilityManager.class) {
                        hasA11y = true;
                    }
                }
                if (hasA11y) {
                    f.setAccessible(true);
                    states.add(f);
                }
            }
            sStateFields = states.toArray(new Field[0]);

            /* The single-argument constructor that does not take a
             * Context takes Litho's own context type. */
            for (Constructor<?> c : sLithoView.getDeclaredConstructors()) {
                Class<?>[] args = c.getParameterTypes();
                if (args.length == 1
                    && !Context.class.isAssignableFrom(args[0])) {
                    sContextClass = args[0];
                }
            }

            // This runs after the original onMeasure, so the zero height set here replaces the
            // host's result. Every error is swallowed so a failed lookup never breaks the host's
            // measure pass.
            Xp.hookAllMethods(sLithoView, "onMeasure",
                new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(Xp.Param p) {
                        try {
                            measured((View) p.thisObject);
                        } catch (Throwable ignored) {
                        }
                    }
                });
        } catch (Throwable ignored) {
        }
    }

    static boolean enabled(Context context) {
        return on(context);
    }

    /* ---- gate -------------------------------------------------------- */

    private static boolean on(Context context) {
        /* On unless switched off, and only with the Patron grant. */
        return switchOn(context)
            && PatronGate.ok(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /* Cached, and kept current by observing the setting. */
    private static volatile Boolean sOn;

    private static boolean switchOn(Context context) {
        // Only the first call reads the setting and registers the observer; later calls use the
        // cached value.
        Boolean cached = sOn;
        if (cached != null) {
            return cached;
        }
        Context app = context.getApplicationContext() != null
            ? context.getApplicationContext() : context;
        boolean fresh = read(app);
        sOn = fresh;
        try {
            // The observer runs on the main looper and refreshes sOn, so the cache follows later
            // changes to the setting.
            app.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(KEY), false,
                new ContentObserver(
                    new Handler(Looper.getMainLooper()))
                {
                    @Override
                    public void onChange(boolean selfChange) {
                        sOn = read(app);
                    }
                });
        } catch (Throwable ignored) {
        }
        return fresh;
    }

    private static boolean read(Context app) {
        try {
            // An unset setting (null) or any value other than "0" counts as on.
            return !"0".equals(Settings.Secure.getString(
                app.getContentResolver(), KEY));
        } catch (Throwable ignored) {
            // A failed read also counts as on.
            return true;
        }
    }

    /* ---- measurement ------------------------------------------------- */

    private static void measured(View view) throws Throwable {
        View card = feedItem(view);
        if (card == null) {
            /* Not inside the feed. */
            return;
        }
        // The switch is checked first, so the reflective search never runs while hiding is off.
        // sUnsafe also vetoes a positive match.
        if (on(view.getContext()) && isAd(view) && !sUnsafe) {
            setMeasured(view, view.getMeasuredWidth(), 0);
            if (card != view) {
                /* Collapse the whole feed item, not just this view. */
                collapse(card);
            }
        } else if (card != view) {
            // Feed items are reused for other rows, so an item collapsed earlier is given back its
            // height once it no longer shows an ad.
            restore(card);
        }
    }

    /* Climbs at most 8 parents and returns the view directly under the
     * feed recycler, or null when there is none. */
    private static View feedItem(View view) {
        View card = view;
        ViewParent parent = view.getParent();
        int up = 0;
        // Only 8 levels are climbed, so a LithoView nested deeper than that is treated as outside
        // the feed.
        while (parent instanceof View && up < 8) {
            View p = (View) parent;
            if (isFeed(p)) {
                // When the view sits directly in the recycler, the view itself is returned. In
                // that case measured() shrinks it without touching layout params.
                return card;
            }
            parent = p.getParent();
            card = p;
            up++;
        }
        return null;
    }

    private static boolean isFeed(View p) {
        if (sRecyclerId == -1) {
            try {
                // getIdentifier returns 0 for an unknown name, which then disables the id test and
                // leaves only the class-name test.
                sRecyclerId = p.getResources().getIdentifier(
                    "googleapp_discover_recycler_view", "id", PACKAGE);
            } catch (Throwable ignored) {
                sRecyclerId = 0;
            }
        }
        if (sRecyclerId != 0 && p.getId() == sRecyclerId) {
            return true;
        }
        /* Fall back to the recycler's class name. */
        return p.getClass().getName().endsWith(".DiscoverRecyclerView");
    }

    /* Looks at every data object reachable through the view's component
     * trees; cached verdicts are used where present. */
    private static boolean isAd(View view) throws Throwable {
        boolean ad = false;
        // The loop does not stop at the first ad, so every data object in the view gets a verdict
        // or a try counted.
        for (Field tf : sTreeFields) {
            Object tree = tf.get(view);
            if (tree == null) {
                continue;
            }
            for (Field sf : sStateFields) {
                Object state = sf.get(tree);
                if (state == null) {
                    continue;
                }
                Boolean cached;
                synchronized (sVerdict) {
                    cached = sVerdict.get(state);
                }
                if (cached == null) {
                    cached = look(state);
                }
                if (cached != null && cached) {
                    ad = true;
                }
            }
        }
        return ad;
    }

    /**
     * Returns TRUE or FALSE once settled, or null while still undecided; only settled answers are
     * cached.
     */
    private static Boolean look(Object data) {
        int[] read = new int[1];
        boolean ad = search(data, read);
        Boolean verdict;
        if (ad) {
            verdict = Boolean.TRUE;
        } else if (read[0] > 0) {
            /* Text was found and none of it was a label. */
            verdict = Boolean.FALSE;
        } else {
            /* Nothing drawn yet: ask again on later passes, and give up
             * as "not an ad" after a few tries. */
            synchronized (sVerdict) {
                Integer done = sTries.get(data);
                // For example, a row with no drawn text gets null on tries 1 to 5 and is settled
                // as FALSE on try 6.
                int tries = done == null ? 1 : done + 1;
                sTries.put(data, tries);
                verdict = tries < CONFIDENT ? null : Boolean.FALSE;
            }
        }
        if (verdict != null) {
            synchronized (sVerdict) {
                sVerdict.put(data, verdict);
                sTries.remove(data);
            }
            // These counters are touched outside the lock; only the maps are guarded.
            sChecked++;
            if (ad) {
                sAds++;
            }
            /* If more than half of the settled rows look like ads, the
             * matching is presumed wrong and hiding stops. */
            if (!sUnsafe && sChecked >= CONFIDENT
                && sAds * 2 > sChecked) {
                sUnsafe = true;
            }
        }
        return verdict;
    }

    private static boolean search(Object obj, int[] read) {
        /* Walked by identity; the budget bounds the whole walk. */
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
        // One budget of 6000 visited objects is shared by all list fields, together with the cap
        // of 600 items per list.
        int[] budget = {6000};
        boolean any = false;
        // Only List-valued fields of the data object are searched; other fields at this level are
        // ignored.
        for (Field f : fields(obj.getClass())) {
            Object val;
            try {
                val = f.get(obj);
            } catch (Throwable ignored) {
                continue;
            }
            if (!(val instanceof List)) {
                continue;
            }
            Object[] kids;
            try {
                kids = ((List<?>) val).toArray();
            } catch (Throwable ignored) {
                continue;
            }
            for (int j = 0; j < kids.length && j < 600; j++) {
                if (drawn(kids[j], 0, seen, read, budget)) {
                    any = true;
                }
            }
        }
        return any;
    }

    /* Searches an object graph, up to three levels deep, for a text
     * Layout whose text is one of LABELS. read[0] counts layouts with
     * text; objects already seen are not opened again. */
    private static boolean drawn(Object root, int depth, Map<Object, Boolean> seen, int[] read, int[] budget) {
        // The budget is spent even on objects that turn out to be already seen.
        if (root == null || --budget[0] < 0) {
            return false;
        }
        // put returns the previous value, so a non-null result means this object was already
        // visited; this also breaks cycles.
        if (seen.put(root, Boolean.TRUE) != null) {
            return false;
        }
        // A Layout is read at any depth, including depth 3, where no fields are opened.
        if (root instanceof Layout) {
            CharSequence said = ((Layout) root).getText();
            if (said == null) {
                return false;
            }
            read[0]++;
            String line = said.toString().trim();
            // Texts longer than 40 characters are counted as read but never matched against
            // LABELS.
            if (line.length() <= 40) {
                for (String word : LABELS) {
                    if (word.equalsIgnoreCase(line)) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Containers and arrays are not opened here, even though skip() would let platform
        // containers through.
        if (depth >= 3 || root instanceof CharSequence
            || root instanceof Collection
            || root instanceof Map || root instanceof Object[]
            || skip(root, null)) {
            return false;
        }
        boolean any = false;
        Class<?> type = root.getClass();
        for (Field f : fields(type)) {
            try {
                if (drawn(f.get(root), depth + 1, seen, read, budget)) {
                    any = true;
                }
            } catch (Throwable ignored) {
            }
        }
        return any;
    }

    private static boolean skip(Object obj, Object owner) {
        if (obj instanceof CharSequence) {
            return false;
        }
        if (obj instanceof View || obj instanceof Context
            || obj instanceof Drawable || obj instanceof Bitmap
            || obj instanceof Resources || obj instanceof Handler
            || obj instanceof Looper || obj instanceof Thread
            || obj instanceof ClassLoader || obj instanceof Class
            || obj instanceof Reference || obj instanceof Number
            || obj instanceof Boolean || obj instanceof Enum
            || obj instanceof Executor
            || obj instanceof Paint) {
            return true;
        }
        /* Do not walk back into the tree or Litho's context. */
        if (sComponentTree.isInstance(obj)) {
            return true;
        }
        if (sContextClass != null && sContextClass.isInstance(obj)) {
            return true;
        }
        // A Layout passes this check so it is still read, but the View, Context and Paint checks
        // above come first.
        if (obj instanceof Layout) {
            return false;
        }
        Class<?> type = obj.getClass();
        if (type.isArray()) {
            // Primitive arrays hold no objects worth walking. Object arrays are let through here.
            return type.getComponentType().isPrimitive();
        }
        String name = type.getName();
        if (name.startsWith("com.google.android.libraries.elements.")
            || name.contains("CppProxy")) {
            return true;
        }
        if (name.startsWith("java.") || name.startsWith("javax.")
            || name.startsWith("kotlin.") || name.startsWith("android.")
            || name.startsWith("dalvik.") || name.startsWith("sun.")) {
            /* Platform classes are skipped, except containers. */
            return !(obj instanceof Collection)
                && !(obj instanceof Map)
                && !(obj instanceof SparseArray);
        }
        return false;
    }

    /* Instance, non-primitive fields of a class and its supers, stopping
     * at platform classes; cached per class. */
    private static Field[] fields(Class<?> kls) {
        synchronized (sFields) {
            Field[] cached = sFields.get(kls);
            if (cached != null) {
                return cached;
            }
            List<Field> out = new ArrayList<Field>();
            // Fields declared by java., android. and kotlin. superclasses are left out, along with
            // everything above them.
            for (Class<?> c = kls; c != null && c != Object.class; c = c.getSuperclass()) {
                String n = c.getName();
                if (n.startsWith("java.") || n.startsWith("android.")
                    || n.startsWith("kotlin.")) {
                    break;
                }
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())
                        || f.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        // A field that cannot be made accessible is dropped from the cached list.
                        f.setAccessible(true);
                        out.add(f);
                    } catch (Throwable ignored) {
                    }
                }
            }
            Field[] result = out.toArray(new Field[0]);
            sFields.put(kls, result);
            return result;
        }
    }

    private static void setMeasured(View view, int w, int h) throws Throwable {
        if (sSetMeasured == null) {
            // The lookup happens once. Later calls reuse the accessible Method.
            sSetMeasured = View.class.getDeclaredMethod(
                "setMeasuredDimension", int.class, int.class);
            sSetMeasured.setAccessible(true);
        }
        sSetMeasured.invoke(view, w, h);
    }

    /* ---- collapse ---------------------------------------------------- */

    /* Original height and top/bottom margins of collapsed items, so they
     * can be restored when the view is reused for something else. */
    private static final Map<View, int[]> sCollapsed =
        new WeakHashMap<View, int[]>();

    private static void collapse(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A second collapse is ignored, so the saved values are never overwritten with the zeros
        // set below.
        if (lp == null || sCollapsed.containsKey(view)) {
            return;
        }
        int mt = 0;
        int mb = 0;
        boolean hasMargins = lp instanceof ViewGroup.MarginLayoutParams;
        if (hasMargins) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
            mt = mp.topMargin;
            mb = mp.bottomMargin;
        }
        sCollapsed.put(view, new int[]{lp.height, mt, mb});
        lp.height = 0;
        if (hasMargins) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
            mp.topMargin = 0;
            mp.bottomMargin = 0;
        }
        // Posted rather than called directly, because this runs inside a measure pass.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestLayout();
            }
        });
    }

    private static void restore(View view) {
        // The entry is removed before checking lp, so a view without layout params also loses its
        // saved values.
        int[] saved = sCollapsed.remove(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (saved == null || lp == null) {
            return;
        }
        lp.height = saved[0];
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
            mp.topMargin = saved[1];
            mp.bottomMargin = saved[2];
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestLayout();
            }
        });
    }
}
