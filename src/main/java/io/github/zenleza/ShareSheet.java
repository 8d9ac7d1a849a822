package io.github.zenleza;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The share sheet's pinned apps in the user's order (zenleza_share_sheet). Android lists pinned
 * apps alphabetically; here they keep the order they were pinned in, a new pin going last. The
 * order is kept in the share sheet's own zenleza_share preferences, which Backup saves with it.
 */
final class ShareSheet {
    static final String KEY = "zenleza_share_sheet";
    static final String PREFS = "zenleza_share";
    static final String ORDER = "pinned_order";
    // Where the share sheet keeps its pins: one boolean per flattened component.
    private static final String PINS = "chooser_pin_settings";

    // The share sheet's ranking comparator, then the framework's copy it grew from.
    private static final String[] COMPARATORS = {
            "com.android.intentresolver.model.AbstractResolverComparator",
            "com.android.internal.app.AbstractResolverComparator"};

    private static final Feature.Cached sOn = new Feature.Cached(KEY);
    private static final List<String> order = new ArrayList<>();
    private static SharedPreferences prefs;
    // Held here: preferences keep their listeners only weakly.
    private static SharedPreferences.OnSharedPreferenceChangeListener pinned;

    private ShareSheet() {
    }

    static void install(ClassLoader cl) {
        // A comparator class that is missing throws and is skipped, so the other class is still
        // tried.
        for (String name : COMPARATORS) {
            try {
                Class<?> comparator = Xp.findClass(name, cl);
                for (Method method : comparator.getDeclaredMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    // compare(ResolvedComponentInfo, ResolvedComponentInfo): the one that puts
                    // pinned apps first and breaks ties between two of them by name.
                    if (!"compare".equals(method.getName()) || types.length != 2
                            || types[0] == Object.class || types[0] == ResolveInfo.class) continue;
                    Xp.hookMethod(method, new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                // This runs after the original compare, so a null from rank leaves
                                // the framework's result in place.
                                Integer result = rank(param.args[0], param.args[1]);
                                if (result != null) param.setResult(result);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Two pinned apps by their place in the order; one the order doesn't know yet goes after.
    private static Integer rank(Object left, Object right) throws Exception {
        Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (context == null || !sOn.on(context)) return null;
        if (!Boolean.TRUE.equals(Xp.callMethod(left, "isPinned"))
                || !Boolean.TRUE.equals(Xp.callMethod(right, "isPinned"))) return null;
        int a;
        int b;
        // The listener changes the order under this same lock, so both indexes come from one
        // consistent list.
        synchronized (order) {
            load(context);
            a = order.indexOf(name(left));
            b = order.indexOf(name(right));
        }
        // When neither app is in the order, null keeps the share sheet's own alphabetical result.
        if (a < 0 && b < 0) return null;
        // One app the order doesn't know yet goes after one it does. With order [A, B], comparing
        // B with A gives 1 against 0, so B sorts after A.
        if (a < 0) return 1;
        if (b < 0) return -1;
        return Integer.compare(a, b);
    }

    // Reads the order once, then follows each pin and unpin as the share sheet writes it.
    private static void load(Context context) {
        // A non-null prefs means the order is already loaded and the listener registered. This is
        // only reached while holding the order lock.
        if (prefs != null) return;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        order.clear();
        // An empty stored value splits to a single empty string, which the check below skips.
        for (String part : prefs.getString(ORDER, "").split(",")) {
            if (!part.isEmpty()) order.add(part);
        }
        pinned = (pins, component) -> {
            // A null key comes from a clear() of the pin preferences. The order is left as it is.
            if (component == null) return;
            synchronized (order) {
                // Removing first means a re-pin moves the app to the end, an unpin drops it, and
                // no entry is ever duplicated.
                order.remove(component);
                if (pins.getBoolean(component, false)) order.add(component);
                prefs.edit().putString(ORDER, String.join(",", order)).apply();
            }
        };
        context.getSharedPreferences(PINS, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(pinned);
    }

    // The flattened component of a ResolvedComponentInfo, however its version exposes it.
    private static String name(Object info) {
        Object name = null;
        try {
            name = Xp.getObjectField(info, "name");
        } catch (Throwable ignored) {
        }
        if (name == null) {
            try {
                name = Xp.callMethod(info, "getName");
            } catch (Throwable ignored) {
            }
        }
        if (name == null) {
            ActivityInfo activity = ((ResolveInfo) Xp.callMethod(info, "getResolveInfoAt", 0))
                    .activityInfo;
            name = new ComponentName(activity.packageName, activity.name);
        }
        // The flattened form matches the pin preference keys that the order is built from.
        return ((ComponentName) name).flattenToString();
    }
}
