/*
 * Lets the user pick which apps a launcher folder holds, and applies that choice through
 * reflection on launcher classes. choose snapshots the folder's app items and the offered apps,
 * then opens a picker whose save callback compares the selection with the folder's current
 * contents. Newly chosen apps become workspace items appended to the folder. Deselected apps are
 * removed from the folder and deleted from the database inside a ModelWriter.execute block built
 * as a dynamic proxy. verifyBindings runs before any change, so a missing launcher method makes
 * the save fail with the folder untouched.
 */
package io.github.zenleza;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HomeFolderApps {
    private HomeFolderApps() {}

    static void choose(final Object folder) {
        // Without a live activity there is nothing to show the picker on, so the call does
        // nothing.
        final Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        final Object info = LauncherFeatures.get(folder, "mInfo");
        // The contents are copied into a fixed snapshot for the initial selection. Items with no
        // app key are left out of that selection.
        List<Object> contents = new ArrayList<>((List<?>) LauncherFeatures.get(info, "contents"));
        final Set<String> selected = new HashSet<>();
        for (Object item : contents) {
            String id = appKey(item);
            if (id != null) selected.add(id);
        }
        final List<Object> apps = LauncherFeatures.apps();
        // Ids of the apps the picker offers. A folder item whose id is not in this set is never
        // added or removed by a save.
        final Set<String> available = new HashSet<>();
        for (Object a : apps) {
            String id = LauncherFeatures.identity(a);
            if (id != null) available.add(id);
        }
        final AppPicker.Save save = new AppPicker.Save() {
            @Override
            public boolean save(List<String> ids) {
                // Contents are read again at save time, so items that changed while the picker was
                // open are counted.
                List<Object> now = new ArrayList<>((List<?>) LauncherFeatures.get(info, "contents"));
                Set<String> kept = new HashSet<>();
                int preserved = 0;
                for (Object item : now) {
                    String id = appKey(item);
                    // Items with no app key, or whose app is not offered, stay whatever the user
                    // selects and count toward the folder's size.
                    if (id == null || !available.contains(id)) {
                        preserved++;
                    } else {
                        kept.add(id);
                    }
                }
                // The folder must end with at least two items. With three apps and one chosen, 0 +
                // 1 refuses the save; one kept shortcut plus one chosen app gives 1 + 1 and goes
                // ahead.
                if (preserved + ids.size() < 2) return false;
                try {
                    // This throws if any reflected method is missing, so the catch returns false
                    // before the folder is touched.
                    verifyBindings();
                    List<Object> add = new ArrayList<>();
                    // Every new item is built before any is added, so an id with no matching app
                    // returns false with the folder unchanged.
                    for (String id : ids) {
                        if (kept.contains(id)) continue;
                        Object app = find(apps, id);
                        if (app == null) return false;
                        add.add(LauncherFeatures.call(app, "makeWorkspaceItem", activity));
                    }
                    for (Object item : add) add(folder, info, item);
                    List<Object> remove = new ArrayList<>();
                    // Say the folder holds A, B and a shortcut, and B and C are chosen: C was
                    // added above, A is removed here, and B and the shortcut stay.
                    for (Object item : now) {
                        String id = appKey(item);
                        if (id != null && available.contains(id) && !ids.contains(id)) remove.add(item);
                    }
                    if (!remove.isEmpty()) remove(activity, folder, remove);
                    Object icon = LauncherFeatures.get(folder, "mFolderIcon");
                    // Errors while refreshing the preview are ignored, because the folder and
                    // database have already changed.
                    try {
                        LauncherFeatures.call(icon, "updatePreviewItems", false);
                        ((View) icon).invalidate();
                    } catch (Throwable t) {
                    }
                    LauncherFeatures.refresh();
                    ((View) folder).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LauncherFeatures.call(folder, "animateOpen", 0,
                                        new ArrayList<>((List<?>) LauncherFeatures.get(info, "contents")));
                            } catch (Throwable t) {
                            }
                        }
                    });
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            }
        };
        AppPicker.show(activity, "Add apps", apps, selected, 2, save);
    }

    /**
     * Returns an identity only for plain app items. Private items, items whose itemType can't be
     * read as a number, and any itemType other than 0 give null.
     */
    static String appKey(Object item) {
        if (LauncherFeatures.privateItem(item)) return null;
        int type;
        try {
            type = ((Number) LauncherFeatures.get(item, "itemType")).intValue();
        } catch (Throwable t) {
            return null;
        }
        if (type != 0) return null;
        return LauncherFeatures.identity(item);
    }

    /**
     * Linear search by identity; null when no app matches.
     */
    static Object find(List<Object> apps, String id) {
        for (Object app : apps) {
            if (id.equals(LauncherFeatures.identity(app))) return app;
        }
        return null;
    }

    static void add(Object folder, Object info, Object item) {
        List<?> contents = (List<?>) LauncherFeatures.get(info, "contents");
        // The current size of contents is used as the position, which places the item at the end
        // of the list at call time.
        LauncherFeatures.call(folder, "addFolderContent", item, contents.size(), false);
    }

    /**
     * Looks up every method that add, remove and callbackType call, with their exact parameter
     * types, so a launcher lacking any of them throws before changes are made.
     */
    static void verifyBindings() throws Exception {
        Class<?> item = LauncherFeatures.type("model.data.ItemInfo");
        Class<?> folder = LauncherFeatures.type("folder.Folder");
        Class<?> items = Array.newInstance(item, 0).getClass();
        folder.getMethod("addFolderContent", item, Integer.TYPE, Boolean.TYPE);
        folder.getMethod("removeFolderContent", Boolean.TYPE, items);
        folder.getMethod("updateItemLocationsInDatabaseBatch", Boolean.TYPE);
        callbackType().getMethod("invoke", Object.class);
        LauncherFeatures.type("model.TransactionContext")
                .getMethod("deleteItemsFromDatabase", String.class, List.class);
    }

    /**
     * Returns the interface parameter of the first public ModelWriter.execute method that takes a
     * single interface argument. Throws NoSuchMethodException if there is none.
     */
    static Class<?> callbackType() throws Exception {
        for (java.lang.reflect.Method method : LauncherFeatures.type("model.ModelWriter").getMethods()) {
            if (method.getName().equals("execute") && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].isInterface()) return method.getParameterTypes()[0];
        }
        throw new NoSuchMethodException("ModelWriter.execute(block)");
    }

    /**
     * Returns the Kotlin Unit instance for the proxy's invoke, trying kotlin.Unit first. The
     * second lookup is accepted only if its string form is "kotlin.Unit"; otherwise the result is
     * null.
     */
    static Object unit() {
        try {
            return Class.forName("kotlin.Unit", false, LauncherFeatures.loader).getField("INSTANCE").get(null);
        } catch (Throwable ignored) {
        }
        try {
            Object fallback = Xp.findClass("oa.i", LauncherFeatures.loader).getField("a").get(null);
            return fallback != null && "kotlin.Unit".equals(String.valueOf(fallback)) ? fallback : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Removes the items from the folder and deletes their rows through a ModelWriter.execute block.
     */
    static void remove(final Activity activity, final Object folder, final List<Object> items)
            throws Exception {
        final Object unit = unit();
        Class<?> callback = callbackType();
        Object block = java.lang.reflect.Proxy.newProxyInstance(LauncherFeatures.loader,
                new Class<?>[] {callback}, new java.lang.reflect.InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                        // invoke receives the transaction context as its only argument and deletes
                        // the removed items' rows through it. Identity-based toString, hashCode
                        // and equals let the proxy behave as an ordinary object; any other method
                        // returns null.
                        if (method.getName().equals("invoke")) {
                            LauncherFeatures.call(args[0], "deleteItemsFromDatabase",
                                    "Pixel Suite: removed in Add apps", items);
                            return unit;
                        }
                        if (method.getName().equals("toString")) return "ZenleZaFolderEdit";
                        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (method.getName().equals("equals")) return proxy == args[0];
                        return null;
                    }
                });
        // A typed ItemInfo array is built because removeFolderContent was verified with that array
        // type, not Object[].
        Object array = Array.newInstance(LauncherFeatures.type("model.data.ItemInfo"), items.size());
        for (int i = 0; i < items.size(); i++) Array.set(array, i, items.get(i));
        // The folder is updated first, then the rows are deleted through the writer block, then
        // updateItemLocationsInDatabaseBatch runs on the reduced contents.
        LauncherFeatures.call(folder, "removeFolderContent", false, array);
        Object writer = LauncherFeatures.call(activity, "getModelWriter");
        LauncherFeatures.call(writer, "execute", block);
        LauncherFeatures.call(folder, "updateItemLocationsInDatabaseBatch", false);
    }
}
