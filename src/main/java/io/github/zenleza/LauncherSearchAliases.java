/*
 * Lets launcher search match apps by their custom aliases, and refreshes labels on search result
 * icons. install() sets up two callbacks. The beforeHookedMethod one for
 * SearchEditText.onSearchResult builds an index of all apps, makes an adapter item for each app
 * whose alias contains the query, and replaces the result-list argument with
 * SearchResultMerge.merge's output. The after callback on SearchResultIcon's b refreshes the
 * item's label. rowKeys tells merge which apps an existing row stands for, using itemInfo and the
 * SearchTarget fields found by fields(); addTarget maps each target back to an app key through the
 * index.
 */
package io.github.zenleza;

import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class LauncherSearchAliases {
    /**
     * One app's key, target component and user, captured once per search so addTarget can match
     * targets against them.
     */
    static final class App {
        final Object info;
        final String key;
        final ComponentName component;
        final Object user;

        App(Object info) {
            this.info = info;
            key = LauncherFeatures.identity(info);
            component = (ComponentName) LauncherFeatures.call(info, "getTargetComponent");
            user = LauncherFeatures.get(info, "user");
        }
    }

    /**
     * Per-class cache for fields(). Two threads computing the same class just store equal lists.
     */
    static final Map<Class<?>, List<Field>> fields = new ConcurrentHashMap<>();

    // Instance fields holding a SearchTarget or a list, cached per class.
    static List<Field> fields(Class<?> c) {
        List<Field> result = fields.get(c);
        if (result != null) return result;
        result = new ArrayList<>();
        // Walks superclasses so inherited fields are included; static fields are skipped, and any
        // field that can't be made accessible is left out.
        for (Class<?> klass = c; klass != null; klass = klass.getSuperclass())
            for (Field f : klass.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && (f.getType().getName().equals("android.app.search.SearchTarget") || List.class.isAssignableFrom(f.getType())))
                    try {
                        f.setAccessible(true);
                        result.add(f);
                    } catch (Throwable ignored) {
                    }
        fields.put(c, result);
        return result;
    }

    static void install() {
        Xp.hookAllMethods(Xp.findClass("com.google.android.apps.nexuslauncher.search.SearchEditText", LauncherFeatures.loader), "onSearchResult",
                new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param param) {
                        // Runs only with the rename feature on and when the first two arguments
                        // are a String and an ArrayList.
                        if (!LauncherFeatures.on("zenleza_rename_apps") || param.args.length < 2 || !(param.args[0] instanceof String) || !(param.args[1] instanceof ArrayList))
                            return;
                        String query = LauncherFeatures.searchText(((String) param.args[0]).trim());
                        // An empty normalized query adds nothing and leaves the result list as it
                        // is.
                        if (query.isEmpty()) return;
                        List<App> index = new ArrayList<>();
                        // Keyed by app key in app order, so each app gets at most one alias entry.
                        Map<String, Object> entries = new LinkedHashMap<>();
                        for (Object info : LauncherFeatures.apps()) {
                            App app = new App(info);
                            // Apps without a key are left out of the index too, so no search
                            // target can resolve to them.
                            if (app.key == null) continue;
                            index.add(app);
                            String custom = LauncherFeatures.data.alias(app.key);
                            // Both the alias and the query go through searchText, so matching is a
                            // substring test on the normalized forms.
                            if (!custom.isEmpty() && LauncherFeatures.searchText(custom).contains(query)) {
                                // Built with the constructor argument 2, with the app's info
                                // attached as itemInfo.
                                Object entry = Xp.newInstance(LauncherFeatures.type("allapps.BaseAllAppsAdapter$AdapterItem"), 2);
                                LauncherFeatures.set(entry, "itemInfo", info);
                                entries.put(app.key, entry);
                            }
                        }
                        param.args[1] = SearchResultMerge.merge((List<Object>) param.args[1], entries, new SearchResultMerge.Keys<Object>() {
                            @Override public boolean ordinary(Object row) {
                                // Exact class comparison, so subclasses of AdapterItem don't count
                                // as ordinary rows.
                                return row.getClass() == LauncherFeatures.type("allapps.BaseAllAppsAdapter$AdapterItem");
                            }

                            @Override public Set<String> keys(Object row) {
                                return rowKeys(row, index);
                            }
                        });
                    }
                });
        Xp.hookAllMethods(Xp.findClass("com.google.android.apps.nexuslauncher.allapps.SearchResultIcon", LauncherFeatures.loader), "b", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                View view = (View) param.thisObject;
                Object item = view.getTag();
                // Tags that are missing or not ItemInfoWithIcon are left alone.
                if (item == null || !LauncherFeatures.type("model.data.ItemInfoWithIcon").isInstance(item)) return;
                LauncherFeatures.label(item);
                // Only itemType 0 gets reapplied, and setText runs last so the title it reads is
                // what shows.
                if (((Number) LauncherFeatures.get(item, "itemType")).intValue() == 0) {
                    LauncherFeatures.call(view, "applyIconAndLabel", item);
                    ((TextView) view).setText((CharSequence) LauncherFeatures.get(item, "title"));
                }
            }
        });
    }

    // Collects the app keys a search row stands for, from its item info and any SearchTarget fields.
    static Set<String> rowKeys(Object row, List<App> index) {
        Set<String> keys = new HashSet<>();
        try {
            Object info = LauncherFeatures.get(row, "itemInfo");
            // Private items and itemType other than 0 add no key. A failure here is swallowed, so
            // the SearchTarget fields below are still checked.
            if (info != null && !LauncherFeatures.privateItem(info) && ((Number) LauncherFeatures.get(info, "itemType")).intValue() == 0) {
                String key = LauncherFeatures.identity(info);
                if (key != null) keys.add(key);
            }
        } catch (Throwable ignored) {
        }
        for (Field field : fields(row.getClass())) {
            try {
                if (field.getType().getName().equals("android.app.search.SearchTarget")) {
                    field.setAccessible(true);
                    addTarget(field.get(row), index, keys);
                } else if (List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(row);
                    // In list fields, only non-null elements whose class is exactly SearchTarget
                    // are used; other contents are ignored.
                    if (value instanceof List<?>)
                        for (Object target : (List<?>) value)
                            if (target != null && target.getClass().getName().equals("android.app.search.SearchTarget"))
                                addTarget(target, index, keys);
                }
            } catch (Throwable ignored) {
            }
        }
        return keys;
    }

    // Adds the key of the app an app-type SearchTarget points to; without a class name the package must match exactly one app.
    static void addTarget(Object target, List<App> index, Set<String> keys) {
        if (target == null) return;
        try {
            // Only result type 1 without shortcut info goes on, and layout types containing
            // "header" are skipped next.
            if (((Number) LauncherFeatures.call(target, "getResultType")).intValue() != 1 || LauncherFeatures.call(target, "getShortcutInfo") != null) return;
            String type = (String) LauncherFeatures.call(target, "getLayoutType");
            if (type != null && type.contains("header")) return;
            String packageName = (String) LauncherFeatures.call(target, "getPackageName");
            Object user = LauncherFeatures.call(target, "getUserHandle");
            Bundle extras = (Bundle) LauncherFeatures.call(target, "getExtras");
            String className = extras == null ? null : extras.getString("class");
            // A non-empty "class" extra requests an exact component match; without it only the
            // package is used.
            ComponentName component = className != null && !className.isEmpty() ? new ComponentName(packageName, className) : null;
            String packageKey = null;
            int packageCount = 0;
            // With a component, the first exact match for the same user and package adds its key
            // and returns; if none matches, nothing is added. Without one, one matching app adds
            // its key, but two apps in the package leave packageCount at 2 and add nothing.
            for (App app : index) {
                if (!app.user.equals(user) || !app.component.getPackageName().equals(packageName)) continue;
                if (component != null && app.component.equals(component)) {
                    keys.add(app.key);
                    return;
                }
                packageKey = app.key;
                packageCount++;
            }
            if (component == null && packageCount == 1) keys.add(packageKey);
        } catch (Throwable ignored) {
        }
    }
}
