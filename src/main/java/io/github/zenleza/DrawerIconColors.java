/*
 * Clears the lowest bit of the first Integer argument of BitmapInfo.newIcon while icons for drawer
 * items are built, when the option is on. A thread-local flag links three hooks: applyIconAndLabel
 * on BubbleTextView raises it for drawer views, ItemInfoWithIcon.newIcon raises it for
 * drawer-member items while saving and restoring the earlier value across nested calls, and
 * BitmapInfo.newIcon reads it and strips the bit. Each hook is installed in its own try block, so
 * a failed type lookup leaves the others active.
 */
package io.github.zenleza;

import android.view.View;

/**
 * While the option is on, drawer icons are built with the lowest bit of the
 * first int argument of BitmapInfo.newIcon cleared.
 */
final class DrawerIconColors {
    static final String KEY = "zenleza_drawer_icon_colors";

    /** Set while a drawer icon is being built on this thread. */
    private static final ThreadLocal<Boolean> plain = new ThreadLocal<>();

    private DrawerIconColors() {}

    static void install() {
        try {
            Xp.hookAllMethods(LauncherFeatures.type("BubbleTextView"),
                    "applyIconAndLabel", new Xp.Callback() {
                        @Override protected void beforeHookedMethod(Xp.Param param) {
                            try {
                                if (!LauncherFeatures.on(KEY)) return;
                                // The first argument is taken as the item being shown; without
                                // one, drawerView falls back to the view's tag.
                                if (drawerView(param.thisObject, param.args.length > 0
                                        ? param.args[0] : null)) plain.set(true);
                            } catch (Throwable ignored) {}
                        }

                        @Override protected void afterHookedMethod(Xp.Param param) {
                            // Removes the flag unconditionally, including a value that was set
                            // before this call began.
                            plain.remove();
                        }
                    });
        } catch (Throwable ignored) {}
        try {
            Xp.hookAllMethods(LauncherFeatures.type("model.data.ItemInfoWithIcon"),
                    "newIcon", new Xp.Callback() {
                        @Override protected void beforeHookedMethod(Xp.Param param) {
                            try {
                                if (!LauncherFeatures.on(KEY)
                                        || !drawerMember(param.thisObject)) return;
                                // Saves the caller's flag on the item so nested newIcon calls can
                                // restore it instead of clearing it; the array wrapper lets a null
                                // value, meaning no outer flag, be stored. Nested calls on the same
                                // item only count their depth so the outermost call restores it.
                                Object saved = Xp.getAdditionalInstanceField(param.thisObject,
                                        "zenleza_plain_before");
                                // Example trace: the outer call saves {null, 0}, a nested call
                                // raises it to {null, 1}, the nested after-hook drops it back to 0
                                // and returns, and the outer after-hook clears the field and
                                // removes the flag because the saved value was null.
                                if (saved instanceof Object[]) {
                                    Object[] s = (Object[]) saved;
                                    s[1] = (Integer) s[1] + 1;
                                } else Xp.setAdditionalInstanceField(param.thisObject,
                                        "zenleza_plain_before",
                                        new Object[]{ plain.get(), 0 });
                                plain.set(true);
                            } catch (Throwable ignored) {}
                        }

                        @Override protected void afterHookedMethod(Xp.Param param) {
                            try {
                                Object previous = Xp.getAdditionalInstanceField(
                                        param.thisObject, "zenleza_plain_before");
                                // Nothing saved means the before-hook did not mark this call
                                // (option off, not a drawer member, or it threw), so the flag is
                                // left alone.
                                if (!(previous instanceof Object[])) return;
                                Object[] s = (Object[]) previous;
                                if ((Integer) s[1] > 0) {
                                    s[1] = (Integer) s[1] - 1;
                                    return;
                                }
                                Xp.setAdditionalInstanceField(param.thisObject,
                                        "zenleza_plain_before", null);
                                Object outer = s[0];
                                if (outer == null) plain.remove();
                                else plain.set((Boolean) outer);
                            } catch (Throwable ignored) {}
                        }
                    });
        } catch (Throwable ignored) {}
        try {
            Xp.hookAllMethods(LauncherFeatures.type("icons.BitmapInfo"),
                    "newIcon", new Xp.Callback() {
                        @Override protected void beforeHookedMethod(Xp.Param param) {
                            // Only reads the flag; setting and clearing it belong to the other two
                            // hooks.
                            if (Boolean.TRUE.equals(plain.get())) strip(param.args);
                        }
                    });
        } catch (Throwable ignored) {}
    }

    /** Clears the lowest bit of the first Integer argument. */
    private static void strip(Object[] args) {
        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof Integer)) continue;
            // Replaced in the argument array so the hooked method receives the changed value; for
            // example 7 becomes 6 and 6 stays 6.
            args[i] = (Integer) args[i] & ~1;
            return;
        }
    }

    private static boolean drawerView(Object view, Object item) {
        int display = ((Number) LauncherFeatures.get(view, "mDisplay")).intValue();
        // Display values 1, 8 and 9 always count as drawer views, 2 depends on the item's
        // container, and any other value never does.
        if (display == 1 || display == 8 || display == 9) return true;
        if (display != 2) return false;
        return drawerMember(item == null ? ((View) view).getTag() : item);
    }

    private static boolean drawerMember(Object item) {
        if (item == null) return false;
        try {
            int container = ((Number) LauncherFeatures.get(item, "container")).intValue();
            // Both bounds are exclusive; an item without a readable numeric container makes the
            // lookup throw and counts as not a member.
            return container < DrawerFolders.CONTAINER && container > -2100000;
        } catch (Throwable ignored) {}
        return false;
    }
}
