/*
 * Reopens a folder that was open when the launcher's theme resource changed, once a different
 * Launcher instance comes up. A hook before WallpaperThemeManager.onConfigurationChanged records
 * the folder's id, the time and the old activity in static state. An onResume hook moves the new
 * launcher to the all-apps state when that folder lived in the drawer. A hook on
 * FolderIcon.inflateFolderAndIcon waits until the matching icon is laid out, clears the record and
 * opens its folder. The record expires after 15 seconds, and the restore hooks act only on an
 * activity other than the recorded one.
 */
package io.github.zenleza;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class ThemeFolderRestore {

    /**
     * Id of the folder to reopen, or -1 when nothing is pending. For drawer folders this is the id
     * that DrawerFolders.record returns.
     */
    static int pending = -1;

    /**
     * Uptime in milliseconds when the record was made, used for the 15-second expiry.
     */
    static long captured;

    /**
     * True when the recorded folder came from the app drawer. clear leaves it as is, but it is
     * written on every capture that reaches the folder check.
     */
    static boolean drawer;

    /**
     * Launcher activity seen at capture, held weakly. The restore hooks skip it, so only a newer
     * instance reopens the folder.
     */
    static WeakReference<Activity> previous =
            new WeakReference<>(null);

    static boolean pending() {
        if (pending < 0) {
            return false;
        }
        // Expired records are cleared here. For example, with a capture at uptime 100000, a check
        // at 115001 is 15001 ms later and clears the state; a check at 115000 still counts as
        // pending.
        if (SystemClock.uptimeMillis() - captured > 15000) {
            clear();
            return false;
        }
        return true;
    }

    /**
     * Leaves captured and drawer untouched; pending at -1 is enough to stop every hook.
     */
    static void clear() {
        pending = -1;
        previous.clear();
    }

    static void install() {
        // A failed class lookup or hook call ends install silently, and hooks installed before the
        // failure stay in place.
        try {
            Class<?> wallpaperTheme =
                    LauncherFeatures.type("util.WallpaperThemeManager");
            Xp.hookAllMethods(wallpaperTheme,
                    "onConfigurationChanged",
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(
                                Xp.Param param) {
                            // Only the activity LauncherFeatures holds as current takes part, and
                            // only in frosted mode.
                            Activity launcher = (Activity) LauncherFeatures.get(
                                    param.thisObject, "activity");
                            if (launcher
                                    != LauncherFeatures.activity
                                    .get()
                                    || !LauncherFeatures.frosted()) {
                                return;
                            }
                            // Nothing is recorded unless the stored theme resource differs from
                            // the one Themes now gives for the activity. Configuration changes
                            // that keep the theme leave any earlier record alone.
                            int theme = ((Number)
                                    LauncherFeatures.get(
                                            param.thisObject,
                                            "themeRes")).intValue();
                            int current = ((Number)
                                    Xp.callStaticMethod(
                                            LauncherFeatures.type(
                                                    "util.Themes"),
                                            "getActivityThemeRes",
                                            launcher)).intValue();
                            if (theme == current) {
                                return;
                            }
                            // Looks up the open floating view for type flag 1 and goes on only if
                            // it is a Folder.
                            Object frame =
                                    Xp.callStaticMethod(
                                            LauncherFeatures.type(
                                                    "AbstractFloatingView"),
                                            "getOpenView",
                                            launcher, 1);
                            if (frame == null
                                    || !LauncherFeatures
                                    .type("folder.Folder")
                                    .isInstance(frame)) {
                                return;
                            }
                            Object info =
                                    LauncherFeatures.get(frame, "mInfo");
                            // Drawer folders are keyed by the id DrawerFolders.record predicts,
                            // and a null prediction records nothing. Other folders use the id on
                            // their info.
                            drawer = DrawerFolders.isFolder(info);
                            if (drawer) {
                                LauncherData.Folder predicted =
                                        DrawerFolders.record(info);
                                if (predicted == null) {
                                    return;
                                }
                                pending = predicted.id;
                            } else {
                                pending = ((Number)
                                        LauncherFeatures.get(
                                                info, "id"))
                                        .intValue();
                            }
                            // Set only after an id is stored, so the time and activity belong to
                            // the same capture as pending.
                            captured =
                                    SystemClock.uptimeMillis();
                            previous =
                                    new WeakReference<>(
                                            launcher);
                        }
                    });
            Class<?> launcher =
                    LauncherFeatures.type("Launcher");
            Xp.hookAllMethods(launcher, "onResume",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(
                                Xp.Param param) {
                            // Acts only for a drawer folder, on a Launcher other than the recorded
                            // one, with zenleza_drawer_folders on. The record stays pending for
                            // the icon hook.
                            if (!pending() || !drawer
                                    || previous.get()
                                    == param.thisObject
                                    || !LauncherFeatures
                                    .on("zenleza_drawer_folders")) {
                                return;
                            }
                            try {
                                // ALL_APPS is read as a static field of LauncherState and passed
                                // to the state manager without animation, then
                                // LauncherFeatures.refresh runs.
                                Object all =
                                        LauncherFeatures
                                                .type("LauncherState")
                                                .getField("ALL_APPS")
                                                .get(null);
                                Object manager =
                                        LauncherFeatures.call(
                                                param.thisObject,
                                                "getStateManager");
                                LauncherFeatures.call(manager,
                                        "goToState", all, false);
                                LauncherFeatures.refresh();
                            } catch (Throwable ignored) {
                                // If the switch fails, the record is dropped, so the icon hook
                                // will not reopen the folder either.
                                clear();
                            }
                        }
                    });
            Xp.hookAllMethods(LauncherFeatures.type(
                            "folder.FolderIcon"),
                    "inflateFolderAndIcon",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(
                                Xp.Param param) {
                            // The inflated result must be a View, and the current activity must
                            // differ from the recorded one, so icons built by the old launcher
                            // never match.
                            if (!pending() || !(param.getResult()
                                    instanceof View)
                                    || LauncherFeatures.activity.get()
                                    == previous.get()) {
                                return;
                            }
                            View icon = (View) param.getResult();
                            Object info = LauncherFeatures.get(
                                    icon, "mInfo");
                            int identity;
                            // The icon's id is worked out the same way as at capture: the
                            // predicted id for drawer captures, the info id otherwise. A drawer
                            // folder never matches a capture of a non-drawer folder.
                            if (drawer) {
                                LauncherData.Folder predicted =
                                        DrawerFolders.record(info);
                                if (predicted == null) {
                                    return;
                                }
                                identity = predicted.id;
                            } else if (DrawerFolders.isFolder(
                                    info)) {
                                return;
                            } else {
                                identity = ((Number)
                                        LauncherFeatures.get(
                                                info, "id"))
                                        .intValue();
                            }
                            // Only the icon whose id equals pending goes on.
                            if (identity != pending) {
                                return;
                            }
                            // Opening waits until the icon is attached and then laid out, so it
                            // runs once the icon has a window and a layout.
                            icon.addOnAttachStateChangeListener(
                                    new View
                                            .OnAttachStateChangeListener() {
                                        @Override
                                        public void onViewAttachedToWindow(
                                                View attached) {
                                            // Removed on first attach, so a later reattach adds no
                                            // further layout listeners.
                                            attached
                                                    .removeOnAttachStateChangeListener(
                                                            this);
                                            attached
                                                    .getViewTreeObserver()
                                                    .addOnGlobalLayoutListener(
                                                            new android
                                                                    .view
                                                                    .ViewTreeObserver
                                                                    .OnGlobalLayoutListener() {
                                                                @Override
                                                                public void onGlobalLayout() {
                                                                    // Also runs once. It is removed through icon, which
                                                                    // is the same view as attached.
                                                                    icon
                                                                            .getViewTreeObserver()
                                                                            .removeOnGlobalLayoutListener(
                                                                                    this);
                                                                    // Checked again, because between inflation and
                                                                    // layout the record can expire or be used up by
                                                                    // another icon.
                                                                    if (!pending()
                                                                            || LauncherFeatures
                                                                            .activity
                                                                            .get()
                                                                            == previous
                                                                            .get()) {
                                                                        return;
                                                                    }
                                                                    // Cleared before opening, so no other icon with the
                                                                    // same id opens a second folder.
                                                                    clear();
                                                                    // Posted so that animateOpen runs after the current
                                                                    // layout callback returns.
                                                                    icon
                                                                            .post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Object folder =
                                                                                                LauncherFeatures
                                                                                                        .get(icon,
                                                                                                                "mFolder");
                                                                                        // Passes 0 and a copy of the folder info's contents
                                                                                        // list to animateOpen. Any failure is ignored, since
                                                                                        // the record is already cleared.
                                                                                        LauncherFeatures.call(
                                                                                                folder,
                                                                                                "animateOpen",
                                                                                                0,
                                                                                                new ArrayList<Object>(((List<?>)
                                                                                                        LauncherFeatures
                                                                                                                .get(info,
                                                                                                                        "contents"))));
                                                                                    } catch (Throwable ignored) {
                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                            });
                                        }

                                        @Override
                                        public void onViewDetachedFromWindow(
                                                View detached) {
                                        }
                                    });
                        }
                    });
        } catch (Throwable ignored) {
        }
    }
}
