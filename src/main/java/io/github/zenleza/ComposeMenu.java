/*
 * Adds extra rows to the launcher's Compose long-press popup by finding its private types through
 * reflection and hooking three methods. install resolves the row constructor, label type, action
 * interface and category once, then registers the getText and showComposePopup hooks, plus an
 * optional loadAppShortcuts hook. Each time the popup opens, add builds the drawer's own rows into
 * a throwaway layout and copies the tagged ones into the item list as proxy-backed items. The
 * labels map is shared state: add writes it through labelIndex and the getText hook reads it. The
 * reflective handles set in install must exist before add runs, which holds because the hooks are
 * registered after they are filled.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds Pixel Suite rows to the launcher's Compose long-press menu.
 *
 * <p>The menu's rows are {@code PopupItem(iconResId, label, onClick, category)} objects passed to
 * {@code showComposePopup(mode, List<PopupItem>)}. Each added row's label gets a synthetic resource
 * id, and {@link Resources#getText(int)} returns the label for that id.
 *
 * <p>Missing or renamed private members disable only this group; {@link #active} then stays
 * {@code false}.
 */
final class ComposeMenu {

    /**
     * A synthetic id is BASE_ID plus the label's position in labels; for example, the third
     * distinct label gets BASE_ID + 2.
     */
    private static final int BASE_ID = 0x7FFE_0100;
    /**
     * Written from the popup hook and read from the getText hook, hence a concurrent map; entries
     * are never removed, so a label keeps its id for the life of the process.
     */
    private static final Map<Integer, String> labels = new ConcurrentHashMap<>();
    /**
     * The handles below are filled once by install and then read by add and unit.
     */
    private static Constructor<?> newItem;
    private static Constructor<?> newString;
    private static Object fixedCategory;
    private static Object unitValue;
    private static Class<?> actionType;
    /**
     * Set to true only at the end of a successful install and never reset to false.
     */
    static volatile boolean active;

    private ComposeMenu() {
    }

    static void install() {
        try {
            Method show = null;
            // The loop does not break, so if several declared methods match showComposePopup(int,
            // List), the last one wins.
            for (Method m : LauncherFeatures.type("popup.PopupContainer").getDeclaredMethods()) {
                if (m.getName().equals("showComposePopup") && m.getParameterTypes().length == 2
                        && m.getParameterTypes()[0] == int.class
                        && List.class.isAssignableFrom(m.getParameterTypes()[1])) show = m;
            }
            // A missing popup method returns silently, before anything is hooked, and leaves
            // active false.
            if (show == null) return;
            for (Constructor<?> c : LauncherFeatures.type("popup.ui.PopupItem")
                    .getDeclaredConstructors()) {
                // Any four-argument constructor whose first parameter is an int is taken as the
                // row constructor; its third and fourth parameter types then supply the action
                // interface and the category enum.
                if (c.getParameterTypes().length == 4 && c.getParameterTypes()[0] == int.class)
                    newItem = c;
            }
            // Unlike a missing popup method, a missing row constructor is thrown, so the outer
            // catch logs it and no hook is registered.
            if (newItem == null) throw new NoSuchMethodException("PopupItem(int, label, action, category)");
            newItem.setAccessible(true);
            actionType = newItem.getParameterTypes()[2];
            newString = LauncherFeatures.type("popup.ui.StringContainer$ResourceString")
                    .getDeclaredConstructor(int.class);
            newString.setAccessible(true);
            Class<?> category = newItem.getParameterTypes()[3];
            // The category is treated as an enum; if it is not, getEnumConstants gives null, the
            // loop throws, and the outer catch disables the group.
            Object[] categories = category.getEnumConstants();
            for (Object candidate : categories) {
                if (((Enum<?>) candidate).name().equals("SYSTEM_SHORTCUT_FIXED"))
                    fixedCategory = candidate;
            }
            // If no SYSTEM_SHORTCUT_FIXED constant exists, the first declared constant is used
            // instead.
            if (fixedCategory == null) fixedCategory = category.getEnumConstants()[0];

            // getText is hooked before the popup method, so if this hook fails the outer catch
            // also skips the popup hook, and no row is ever built with an id that has no label.
            Xp.hookMethod(Resources.class.getDeclaredMethod("getText", int.class),
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param param) {
                            // Ids missing from labels get no result here and resolve normally;
                            // only the synthetic ids receive the stored label.
                            String label = labels.get((Integer) param.args[0]);
                            if (label != null) param.setResult(label);
                        }
                    });
            Xp.hookMethod(show, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    // Errors while adding rows are only logged; args[1] is replaced at the very
                    // end of add, so a failure there leaves the original item list.
                    try {
                        add(param);
                    } catch (Throwable t) {
                        log("Compose app menu rows unavailable: " + t);
                    }
                }
            });
            // Optional: hide the app's shortcuts when the drawer option asks for it. If this
            // method is missing, the rows added above still work.
            try {
                // Every one-parameter loadAppShortcuts overload is hooked; a failure here is
                // caught separately and does not stop the rows above from working.
                for (Method m : LauncherFeatures.type("popup.PopupContainerWithArrow")
                        .getDeclaredMethods()) {
                    if (m.getName().equals("loadAppShortcuts") && m.getParameterTypes().length == 1) {
                        Xp.hookMethod(m, new Xp.Callback() {
                            @Override
                            protected void beforeHookedMethod(Xp.Param param) {
                                try {
                                    // When hidesShortcuts holds for the call's argument, param is
                                    // given a null result; any error in this check is swallowed.
                                    if (hidesShortcuts(param.args[0])) {
                                        param.setResult(null);
                                        log("App shortcuts hidden in the Compose app menu");
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                    }
                }
            } catch (Throwable t) {
                log("Compose app menu shortcuts hook unavailable: " + t);
            }
            // Reaching this line means both the getText and popup hooks are registered, whether or
            // not the shortcuts hook succeeded.
            active = true;
            log("Compose app menu: Pixel Suite rows added to it");
        } catch (Throwable t) {
            log("Compose app menu unavailable: " + t);
        }
    }

    /**
     * Rewrites the popup call's arguments in place: args[0] may be set to 0, and args[1] is
     * replaced with a copy of the items plus one new item per tagged drawer row.
     */
    private static void add(Xp.Param param) throws Exception {
        Object container = param.thisObject;
        Object info = LauncherFeatures.get(container, "itemInfo");
        if (info == null) return;
        // The mode argument is set to 0 before the folder and privacy checks below, so it still
        // applies when no rows end up being added.
        if (hidesShortcuts(info)) param.args[0] = 0;
        // Folders, items without an identity and private items get no extra rows.
        if (LauncherFeatures.type("model.data.FolderInfo").isInstance(info)
                || LauncherFeatures.identity(info) == null || LauncherFeatures.privateItem(info)) return;
        // The popup container is also a View; its context builds the throwaway layout and resolves
        // the row icons.
        Context context = ((View) container).getContext();
        LinearLayout drawerRows = new LinearLayout(context);
        drawerRows.setOrientation(LinearLayout.VERTICAL);
        // Builds the drawer's own rows into a throwaway layout; only rows tagged "zenleza_…"
        // are turned into menu items below.
        LauncherFeatures.appRows(container, info, drawerRows);
        // If the drawer produced no rows at all, the original list is left untouched.
        if (drawerRows.getChildCount() == 0) return;
        @SuppressWarnings("unchecked") List<Object> original = (List<Object>) param.args[1];
        // The caller's list is copied rather than modified, and the copy is swapped into args[1]
        // at the end.
        List<Object> items = new ArrayList<>(original);
        // Rows without an icon of their own borrow the first existing item's iconResId; with an
        // empty list the fallback is 0.
        int defaultIcon = items.isEmpty() ? 0 : (Integer) field(items.get(0), "iconResId");
        for (int i = 0; i < drawerRows.getChildCount(); i++) {
            View row = drawerRows.getChildAt(i);
            Object tag = row.getTag();
            // Only views tagged with a String starting with zenleza_ become items; any other
            // drawer view is skipped.
            if (!(tag instanceof String) || !((String) tag).startsWith("zenleza_")) continue;
            String label = text(row);
            if (label == null) continue;
            String action = (String) tag;
            // Repeated label text reuses its id; for example, a label seen in two popups keeps one
            // labels entry.
            int resource = BASE_ID + labelIndex(label);
            int icon = icon(context, action, defaultIcon);
            // The proxy implements the row's action type. Object's methods get identity equals and
            // hashCode and a fixed toString, and every other call clicks the original drawer view,
            // which runs that view's click listener.
            Object listener = Proxy.newProxyInstance(actionType.getClassLoader(), new Class[]{actionType},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                if (method.getName().equals("equals")) return proxy == args[0];
                                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                                return "ZenleZaMenuAction";
                            }
                            try {
                                row.performClick();
                            } catch (Throwable t) {
                                log("Menu action failed: " + t);
                            }
                            // unit yields kotlin.Unit.INSTANCE, or null when that class cannot be
                            // loaded through the action type's class loader.
                            return unit();
                        }
                    });
            items.add(newItem.newInstance(icon, newString.newInstance(resource), listener, fixedCategory));
        }
        param.args[1] = items;
    }

    /**
     * @return true when the drawer's hide-shortcuts option is on and the item is a non-private app
     * or drawer member.
     */
    private static boolean hidesShortcuts(Object item) throws Exception {
        // The option check comes before the type checks, so with the option off no further lookups
        // are made for the item.
        return item != null && LauncherFeatures.on("zenleza_drawer_hide_shortcuts")
                && (LauncherFeatures.type("model.data.AppInfo").isInstance(item)
                || DrawerFolders.isDrawerMember(item)) && !LauncherFeatures.privateItem(item);
    }

    /**
     * Linear scan for an existing label, otherwise the next index is labels.size(); for example,
     * with two labels stored, a new one gets index 2 and id BASE_ID + 2.
     */
    private static int labelIndex(String label) {
        for (Map.Entry<Integer, String> entry : labels.entrySet()) {
            if (entry.getValue().equals(label)) return entry.getKey() - BASE_ID;
        }
        int next = labels.size();
        labels.put(BASE_ID + next, label);
        return next;
    }

    /**
     * Prefers the row's mBubbleText field; if reading it fails or it is not a TextView, the first
     * TextView found depth-first supplies the label, and null means the row is skipped.
     */
    private static String text(View row) {
        try {
            Object labelView = LauncherFeatures.get(row, "mBubbleText");
            if (labelView instanceof TextView) return ((TextView) labelView).getText().toString();
        } catch (Throwable ignored) {
        }
        return findText(row);
    }

    private static String findText(View root) {
        if (root instanceof TextView) return ((TextView) root).getText().toString();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String text = findText(((ViewGroup) root).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    /**
     * Each of the four known actions names a drawable that is looked up in the context's own
     * package. Unknown actions, or a drawable that resolves to id 0, return the fallback.
     */
    private static int icon(Context context, String action, int fallback) {
        String name = action.equals("zenleza_create") ? "ic_create_new_folder"
                : action.equals("zenleza_icon") ? "ic_palette"
                : action.equals("zenleza_rename") ? "ic_create"
                : action.equals("zenleza_privacy") ? "ic_lock" : null;
        int resource = name == null ? 0 : context.getResources().getIdentifier(
                name, "drawable", context.getPackageName());
        return resource != 0 ? resource : fallback;
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared on a
        // superclass throws NoSuchFieldException, which aborts add.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Object unit() {
        // The value is cached after the first successful lookup; a failed lookup leaves null and
        // is tried again on the next call.
        if (unitValue == null) {
            try {
                unitValue = Class.forName("kotlin.Unit", false, actionType.getClassLoader())
                        .getField("INSTANCE").get(null);
            } catch (Throwable ignored) {
            }
        }
        return unitValue;
    }

    private static void log(String message) {
    }
}
