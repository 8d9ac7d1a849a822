/*
 * Hooks the launcher's own classes through the Xp helper to add app aliases, per-app icons, 4×4
 * and 5×5 folder grids, frosted folder and popup surfaces, and extra rows in long-press menus.
 * install runs with the launcher's class loader and registers every hook. The Launcher onCreate
 * and onResume hooks store the current activity in a weak reference, build LauncherData and reload
 * the enabled-feature map from Settings.Secure; a ContentObserver repeats reload and refresh when
 * a watched key changes. Hooks that must reach code deep inside a launcher call set ThreadLocals
 * such as activeGrid, activeFolderColors and folderTitleMinimum before proceeding and restore them
 * in finally, so the overrides apply only on that thread and only during that call.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds only static members, so all of its state is process-wide and tied to whichever launcher
 * activity was seen last.
 */
final class LauncherFeatures {
    /**
     * Package prefix that type() prepends, so type("folder.Folder") resolves
     * com.android.launcher3.folder.Folder in the launcher's class loader.
     */
    static final String ROOT = "com.android.launcher3.";
    /**
     * Settings.Secure keys. The boolean ones are read through Feature.on in reload, and each key
     * is also in the observer list so that a change triggers reload and refresh.
     */
    static final String GRID = "zenleza_folder_grid", DRAWER = "zenleza_drawer_folders";
    static final String RENAME = "zenleza_rename_apps", ICONS = "zenleza_change_icons";
    static final String DRAG_PILL = "zenleza_drawer_home_target";
    static final String HIDE_SHORTCUTS = "zenleza_drawer_hide_shortcuts", LABEL_SIZE = "zenleza_icon_label_size";
    static final String LABEL_LEVEL = "zenleza_icon_label_level";
    /**
     * Integer keys read directly where needed: GRID_SIZE in gridFor and DRAWER_GRID_SIZE in
     * defaultDrawerGrid, both defaulting to 3 and mapped through LauncherData.grid.
     */
    static final String GRID_SIZE = "zenleza_folder_grid_size", DRAWER_GRID_SIZE = "zenleza_drawer_folder_grid_size";
    // Gap in dp between an open folder's bottom and the dock icons.
    static final int DRAWER_5X5_GAP_DP = -20;
    /**
     * Fraction of the 4×4 grid's total height that fittedProfile keeps; a grid 1272px tall gives
     * up round(1272 × 0.13) ≈ 165px, taken first from row gaps.
     */
    static final float FOLDER_4X4_HEIGHT = 0.87f;
    /**
     * alignAboveDock keeps 20dp between a home 5×5 folder and the dock icons; DOCK_GAP_DP below is
     * used for every 4×4 folder.
     */
    static final int HOME_5X5_GAP_DP = 20;
    static final int DOCK_GAP_DP = 28;
    /**
     * Icon factors used by fittedProfile: 5×5 icons are trimmed by ICON_5X5_TRIM, then grown by
     * ICON_5X5_BOOST, and ICON_5X5_BASE sets the size below which a shrunk icon also shortens the
     * cell.
     */
    static final float ICON_5X5_BASE = 1.070f;
    static final float ICON_5X5_BOOST = 1.0272f;
    static final float ICON_5X5_TRIM = 0.965f;
    /**
     * The two 4×4 factors multiply together (about 1.049) on the starting icon size;
     * ICON_4X4_BOOST is then applied on top.
     */
    static final float ICON_4X4_SCALE = 1.013f;
    static final float ICON_4X4_MATCH = 1.036f;
    static final float ICON_4X4_BOOST = 1.042f;
    /**
     * Multiplier for the horizontal border space of 4×4 folders, so a 48px column gap becomes
     * 24px.
     */
    static final float FOLDER_4X4_COLUMN_GAP = 0.5f;

    /**
     * A weak reference so a destroyed launcher is not kept alive; hooks compare it by identity
     * with param.thisObject to ignore stale instances.
     */
    static WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Rebuilt on each onCreate and onResume; label and gridFor return early while it is still
     * null.
     */
    static LauncherData data;
    static ClassLoader loader;
    /**
     * Native title per item object, captured the first time label sees the object; weak keys let
     * entries go when the launcher drops the item.
     */
    static final Map<Object, CharSequence> originals = new WeakHashMap<>();
    static final Map<Object, CharSequence> originalAppTitles = new WeakHashMap<>();
    /**
     * Native titles keyed by identity string, so a new item object for the same app reuses the
     * real name instead of reading a title that may already hold an alias. All four title maps are
     * guarded by synchronized (originals).
     */
    static final Map<String, CharSequence> nativeTitles = new HashMap<>();
    static final Map<String, CharSequence> nativeAppTitles = new HashMap<>();
    /**
     * Grid size in force while a FolderPagedView arranges pages or the open/close animator is
     * built; the setContentSize hook reads it to force the organizer's counts.
     */
    static final ThreadLocal<Integer> activeGrid = new ThreadLocal<>();
    /**
     * Colours the getAttrColor hook hands back for the folder background and preview attributes
     * while a folder animator is being created.
     */
    static final ThreadLocal<Integer> activeFolderColors = new ThreadLocal<>(), activePreviewColor = new ThreadLocal<>();
    /**
     * Pair of {dimension resource id, pixel value}; while set, the getDimensionPixelSize hook
     * returns the value for that id on this thread.
     */
    static final ThreadLocal<int[]> folderTitleMinimum = new ThreadLocal<>();
    /**
     * Replaced as a whole by reload, so readers always see one complete snapshot; a missing key
     * reads as off in on().
     */
    static volatile Map<String, Boolean> enabled = Collections.emptyMap();
    /**
     * Typeface taken from a measured BubbleTextView; labelHeight uses it so computed label heights
     * match the real label font.
     */
    static volatile Typeface labelTypeface;
    /**
     * Label level from LABEL_LEVEL after IconLabelScale.level, defaulting to 2.
     */
    static volatile int labelLevel = 2;
    /**
     * restyle comes from SurfaceStyle.restyled; styleDisc is true when restyled or when the theme
     * is not dark, and gates disc styling in drawBackground and styledPreview.
     */
    static volatile boolean restyle = true;
    static volatile boolean styleDisc = true;
    /**
     * Set only while Folder.onDrop runs; drawerDrop is additionally set when the folder is a
     * drawer folder view, and goToState reads both.
     */
    static final ThreadLocal<Boolean> folderDrop = new ThreadLocal<>();
    static final ThreadLocal<Boolean> drawerDrop = new ThreadLocal<>();
    /**
     * Popup view to uptime deadline; the setAlpha hook keeps that popup opaque until the deadline,
     * then removes the entry.
     */
    static final Map<Object, Long> openingUntil = Collections.synchronizedMap(new WeakHashMap<>());
    // Bumped on every label or order refresh.
    static volatile int refreshes;

    /**
     * Null-safe: Boolean.TRUE.equals treats a missing or null value as off.
     */
    static boolean on(String key) { return Boolean.TRUE.equals(enabled.get(key)); }

    /**
     * Builds a fresh map of the boolean settings and assigns it only at the end, so on() calls
     * made during reload still see the previous snapshot. The label level and surface style are
     * read in between; styleDisc depends on restyle, so that order matters.
     */
    static void reload(Activity a) {
        Map<String, Boolean> values = new HashMap<>();
        for (String key : new String[] {
                GRID, DRAWER, RENAME, ICONS,
                DRAG_PILL, HIDE_SHORTCUTS, LABEL_SIZE, "zenleza_two_finger_drag", "zenleza_multi_drag",
                "zenleza_drawer_icon_colors"}) values.put(key, Feature.on(a, key));
        labelLevel = IconLabelScale.level(Settings.Secure.getInt(a.getContentResolver(),
                LABEL_LEVEL, 2));
        SurfaceStyle.refresh();
        restyle = SurfaceStyle.restyled(a);
        styleDisc = restyle || !FrostedSurface.dark(a);
        enabled = values;
    }

    // Whether launcher surfaces get the frosted restyle.
    static boolean frosted() {
        // Frosted styling needs the restyle setting and at least one of these five features;
        // HIDE_SHORTCUTS and LABEL_SIZE alone do not enable it.
        return restyle && (on(GRID) || on(DRAWER) || on(RENAME) || on(ICONS)
                || on(DRAG_PILL));
    }

    /**
     * The loader must be stored first because every type() call below resolves classes through it.
     * Hooks are grouped into separate Safe.run calls, followed by the feature installs in a fixed
     * order.
     */
    static void install(ClassLoader loader) {
        LauncherFeatures.loader = loader;
        Safe.run(() -> {
            Class<?> launcher = type("Launcher");
            Xp.hookAllMethods(launcher, "onCreate", new Xp.Callback() {
                // Runs before the launcher's own onCreate so that data and the enabled map exist
                // before the launcher binds views and triggers the label hooks.
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    Activity current = (Activity) param.thisObject;
                    activity = new WeakReference<>(current);
                    data = new LauncherData(current);
                    reload(current);
                }
                // One observer is registered for all keys after onCreate and kept as an additional
                // instance field so that the same activity's onDestroy can find and unregister it.
                @Override protected void afterHookedMethod(Xp.Param param) {
                    Activity current = (Activity) param.thisObject;
                    ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override public void onChange(boolean selfChange) {
                            // Only the launcher instance that is still current reacts.
                            if (activity.get() != current) return;
                            reload(current);
                            // After the fresh reload, drawer drags and the home target pill are
                            // torn down if their features were just switched off, before labels
                            // and order are refreshed.
                            if (!DrawerFolders.dragEnabled()) DrawerDrag.cancel();
                            if (!on(DRAG_PILL)) DrawerHomeTarget.hide();
                            refresh();
                        }
                    };
                    // This list is longer than reload's: grid sizes, label level and surface style
                    // are not boolean features but still need a reload and refresh when they
                    // change.
                    for (String key : new String[] {
                            GRID, DRAWER, RENAME, ICONS, DRAG_PILL, HIDE_SHORTCUTS,
                            LABEL_SIZE, LABEL_LEVEL, GRID_SIZE, DRAWER_GRID_SIZE,
                            "zenleza_two_finger_drag", "zenleza_multi_drag",
                            "zenleza_surface_style", "zenleza_drawer_icon_colors"}) {
                        // notifyForDescendants is false, so only the exact key URIs wake the
                        // observer.
                        current.getContentResolver().registerContentObserver(
                                Settings.Secure.getUriFor(key), false, observer);
                    }
                    Xp.setAdditionalInstanceField(
                            current, "zenleza_settings_observer", observer);
                    GoogleAliases.publish();
                }
            });
            // The observer is unregistered for whichever activity is destroyed, but shared drag
            // and drawer-folder state is cleared only when that activity is still the current one;
            // a newer launcher may already have replaced it.
            Xp.hookAllMethods(launcher, "onDestroy", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    Object holder = param.thisObject;
                    Object observer = Xp.getAdditionalInstanceField(
                            holder, "zenleza_settings_observer");
                    if (observer instanceof ContentObserver) {
                        ((Activity) holder).getContentResolver()
                                .unregisterContentObserver((ContentObserver) observer);
                    }
                    if (activity.get() == holder) {
                        MultiDrag.cancel();
                        DrawerDrag.cancel();
                        DrawerFolders.clearIconCache();
                        activity.clear();
                        DrawerFolders.known.clear();
                        DrawerFolders.cells.clear();
                        DrawerFolders.downs.clear();
                    }
                }
            });
            // Same setup as in onCreate, so returning to a launcher instance makes it current
            // again and picks up settings changed while it was paused.
            Xp.hookAllMethods(launcher, "onResume", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    Activity current = (Activity) param.thisObject;
                    activity = new WeakReference<>(current);
                    data = new LauncherData(current);
                    reload(current);
                }
            });
            // Drags, holds and menus do not outlive the paused launcher.
            Xp.hookAllMethods(launcher, "onPause", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    MultiDrag.cancel();
                    DrawerFolders.cancelHold();
                    DrawerFolderMenu.dismiss();
                    DrawerHomeTarget.hide();
                    DrawerDrag.pause();
                }
            });
        });

        // A device profile change (size or orientation) is followed by a refresh posted to the
        // decor view, so it runs after the pending layout and is skipped if another launcher
        // became current meanwhile.
        Safe.run(() -> Xp.hookAllMethods(type("views.ActivityContext"),
                "dispatchDeviceProfileChanged", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                Activity current = activity.get();
                if (current == param.thisObject && (on(GRID) || on(DRAWER) || on(LABEL_SIZE))) {
                    current.getWindow().getDecorView().post(new Runnable() {
                        @Override public void run() { if (activity.get() == current) refresh(); }
                    });
                }
            }
        }));
        Safe.run(LauncherFeatures::installAliases);
        Safe.run(LauncherIcon::install);
        Safe.run(DrawerIconColors::install);
        Safe.run(LauncherFeatures::installGrid);
        Safe.run(LauncherFeatures::installBackdropDrawing);
        Safe.run(DrawerFolders::install);
        Safe.run(DrawerDrag::install);
        Safe.run(DrawerHomeTarget::install);
        Safe.run(FolderDrag::install);
        Safe.run(LauncherFeatures::installFolderDropSettle);
        Safe.run(Balloon::install);
        Safe.run(ScatterEffect::install);
        Safe.run(MultiDrag::install);
        Safe.run(ShapeWatch::install);
        Safe.run(FolderCloseClip::install);
        Safe.run(ThemedIconEdges::install);
        Safe.run(SnackbarPlace::install);
        Safe.run(ThemeFolderRestore::install);
        Safe.run(LauncherFeatures::installMenus);
        Safe.run(HomeOptions::install);
    }

    /**
     * Resolves a launcher class by its suffix under ROOT using the loader stored by install.
     */
    static Class<?> type(String suffix) {
        return Xp.findClass(ROOT + suffix, loader);
    }

    // Redraws the parent when a frosted folder changes its clip, and lets the backdrop
    // and drop indicator draw around DragLayer children.
    static void installBackdropDrawing() {
        // Folder clip changes are followed by an invalidate of the parent only when the folder's
        // background is a BackdropSurface, since that surface is drawn by the parent.
        Class<?> folder = type("folder.Folder"), dragLayer = type("dragndrop.DragLayer");
        Xp.hookAllMethods(folder, "setClipPath", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                View view = (View) param.thisObject;
                if (get(view, "mBackground") instanceof BackdropSurface
                        && view.getParent() instanceof View) ((View) view.getParent())
                        .invalidate();
            }
        });
        // ViewGroup.drawChild is hooked for every view group in the process: DropIndicator sees
        // each child draw, while BackdropSurface brackets the draw only for children of the
        // DragLayer, with before and after calls that pair up around each child.
        Xp.hookAllMethods(ViewGroup.class, "drawChild", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                DropIndicator.beforeDrawChild((ViewGroup) param.thisObject,
                        (Canvas) param.args[0], (View) param.args[1]);
                if (dragLayer.isInstance(param.thisObject)) BackdropSurface.beforeDrawChild(
                        (ViewGroup) param.thisObject, (Canvas) param.args[0],
                        (View) param.args[1]);
            }

            @Override protected void afterHookedMethod(Xp.Param param) {
                if (dragLayer.isInstance(param.thisObject)) BackdropSurface.afterDrawChild(
                        (Canvas) param.args[0]);
            }
        });
    }

    /**
     * Thin reflective helpers over Xp used throughout to read and write launcher fields and call
     * launcher methods by name.
     */
    static Object get(Object target, String field) {
        return Xp.getObjectField(target, field);
    }

    static void set(Object target, String field, Object value) {
        Xp.setObjectField(target, field, value);
    }

    static Object call(Object target, String method, Object... args) {
        return Xp.callMethod(target, method, args);
    }

    // "serial|component" key of an app item, or null.
    static String identity(Object info) {
        try {
            ComponentName name = (ComponentName) call(info, "getTargetComponent");
            UserHandle user = (UserHandle) get(info, "user");
            Activity current = activity.get();
            if (name == null || user == null || current == null) return null;
            UserManager manager = (UserManager) current.getSystemService(Context.USER_SERVICE);
            long serial = manager.getSerialNumberForUser(user);
            return serial < 0 ? null : serial + "|" + name.flattenToString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing or unreadable runtimeStatusFlags field counts as not private.
     */
    static boolean privateItem(Object info) {
        try {
            // 0x2000: the item belongs to the private space.
            return (((Number) get(info, "runtimeStatusFlags")).intValue() & 0x2000) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Applies the stored alias to an item in place. Only items whose itemType is 0 and that have
     * an identity are touched; the custom icon is applied first, then the native titles are
     * captured and title, contentDescription, appTitle and sectionName are rewritten.
     */
    static void label(Object info) {
        if (data == null || info == null || privateItem(info)) return;
        try { if (((Number) get(info, "itemType")).intValue() != 0) return; }
        catch (Throwable ignored) { return; }
        String key = identity(info);
        if (key == null) return;
        LauncherIcon.apply(info, key);
        synchronized (originals) {
            // The first time this object is seen, its native titles come from the identity cache;
            // only when the app has no cached entry are the object's current fields read and
            // cached.
            if (!originals.containsKey(info)) {
                CharSequence title = nativeTitles.get(key), appTitle = nativeAppTitles.get(key);
                if (title == null) {
                    title = (CharSequence) get(info, "title");
                    appTitle = (CharSequence) get(info, "appTitle");
                    nativeTitles.put(key, title);
                    nativeAppTitles.put(key, appTitle);
                }
                originals.put(info, title);
                originalAppTitles.put(info, appTitle);
            }
            // An empty alias, either because RENAME is off or none is stored, restores the
            // captured native title, so switching the feature off undoes earlier renames on the
            // next refresh.
            String alias = on(RENAME) ? data.alias(key) : "";
            CharSequence result = alias.length() == 0 ? originals.get(info) : alias;
            // A null title leaves title and contentDescription as they are, while appTitle is
            // still written.
            if (result != null) {
                set(info, "title", result);
                set(info, "contentDescription", result);
            }
            set(info, "appTitle", alias.length() == 0 ? originalAppTitles.get(info) : alias);
            // The drawer's fast-scroll section becomes the first character in upper case, so an
            // alias "zoom" files under "Z" and an empty title under "#"; the try covers items
            // without a sectionName field.
            try {
                set(info, "sectionName", result == null || result.length() == 0
                        ? "#" : result.toString().substring(0, 1).toUpperCase(Locale.ROOT));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads the apps store's installed array, skips private-space items and labels each remaining
     * app before returning it; with no current launcher the list is empty.
     */
    static List<Object> apps() {
        Activity current = activity.get();
        if (current == null) return new ArrayList<>();
        Object container = call(current, "getActivityComponent");
        Object store = call(container, "getAppsStore");
        Object installed = get(store, "mApps");
        List<Object> apps = new ArrayList<>();
        for (Object app : (Object[]) installed) if (!privateItem(app)) {
            label(app);
            apps.add(app);
        }
        return apps;
    }

    /**
     * Full refresh: bumps the counter, clears the drawer-folder icon cache, relabels every view
     * under the window, then asks each drawer adapter holder's list to rebuild. A failure inside
     * the try skips the rest of it, but the rebind and publish still run.
     */
    static void refresh() {
        Activity current = activity.get();
        if (current == null) return;
        refreshes++;
        DrawerFolders.clearIconCache();
        try {
            refreshLabels(current.getWindow().getDecorView());
            Object appsView = call(current, "getAppsView");
            Object holders = get(appsView, "mAH");
            for (Object holder : (List<?>) holders) if (holder != null)
                call(get(holder, "mAppsList"), "onAppsUpdated");
        } catch (Throwable ignored) {}
        DrawerFolders.scheduleRebind();
        GoogleAliases.publish();
    }

    // Re-sorts the drawer lists without walking the view tree; falls back to a full refresh.
    static void refreshOrder() {
        Activity current = activity.get();
        if (current == null) return;
        refreshes++;
        try {
            Object appsView = call(current, "getAppsView");
            Object holders = get(appsView, "mAH");
            for (Object holder : (List<?>) holders) if (holder != null)
                call(get(holder, "mAppsList"), "onAppsUpdated");
        } catch (Throwable ignored) {
            refresh();
        }
    }

    /**
     * Walks the view tree depth first. Labels are resized, drawer folder icons are realigned after
     * layout through post, folder contents are relabelled with their preview redrawn, and item
     * views get the new title applied.
     */
    static void refreshLabels(View root) {
        if (type("BubbleTextView").isInstance(root)) {
            LauncherLabelSizing.apply((TextView) root);
            root.requestLayout();
        }
        if (type("folder.FolderIcon").isInstance(root) && DrawerFolderAlignment.drawer(root))
            root.post(new Runnable() {
                @Override public void run() {
                    try { DrawerFolderAlignment.align(root); } catch (Throwable ignored) {}
                }
            });
        Object tag = root.getTag();
        if (tag != null && type("model.data.FolderInfo").isInstance(tag)) {
            for (Object child : (List<?>) get(tag, "contents")) label(child);
            if (type("folder.FolderIcon").isInstance(root)) {
                call(root, "updatePreviewItems", false);
                root.invalidate();
            }
        }
        if (tag != null && type("model.data.ItemInfoWithIcon").isInstance(tag)) {
            label(tag);
            if (type("BubbleTextView").isInstance(root)) call(root, "applyIconAndLabel", tag);
            // The title is set directly as text as well, so even a TextView that is not a
            // BubbleTextView shows the alias.
            if (root instanceof TextView) ((TextView) root).setText((CharSequence) get(tag, "title"));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) refreshLabels(group.getChildAt(i));
        }
    }

    /**
     * Labels are applied wherever the launcher binds or sorts an item: before each BubbleTextView
     * apply method, before each drawer comparison so sorting uses aliases, and after IconCache
     * reloads a title.
     */
    private static void installAliases() {
        Xp.Callback labelOnUse = new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (param.args.length > 0) label(param.args[0]);
            }
        };
        for (String method : new String[] {
                "applyFromApplicationInfo", "applyFromWorkspaceItem",
                "applyFromItemInfoWithIcon"}) {
            Xp.hookAllMethods(type("BubbleTextView"), method, labelOnUse);
        }
        Xp.hookAllMethods(type("allapps.AppInfoComparator"), "compare",
                new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                label(param.args[0]); label(param.args[1]);
            }
        });
        Xp.hookAllMethods(type("icons.IconCache"), "getTitleAndIcon",
                new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                if (param.args.length != 0) {
                    if (!type("model.data.ItemInfoWithIcon").isInstance(param.args[0])) return;
                    // getTitleAndIcon has just written the launcher's fresh title, so the
                    // per-object captures are dropped and, for itemType 0, the fresh values become
                    // the native titles for the identity before label writes the alias back over
                    // them.
                    synchronized (originals) {
                        originals.remove(param.args[0]);
                        originalAppTitles.remove(param.args[0]);
                    }
                    String key = identity(param.args[0]);
                    if (key != null && ((Number) get(param.args[0], "itemType")).intValue() == 0) {
                        synchronized (originals) {
                            nativeTitles.put(key, (CharSequence) get(param.args[0], "title"));
                            nativeAppTitles.put(key, (CharSequence) get(param.args[0], "appTitle"));
                        }
                    }
                    LauncherIcon.nativeLoaded(param.args[0]);
                    label(param.args[0]);
                }
            }
        });
        LauncherSearchAliases.install();
        Xp.hookAllMethods(type("allapps.AllAppsStore"), "setApps", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) { GoogleAliases.publish(); }
        });
    }

    /**
     * Folds text for matching: NFKD splits accented letters into base plus combining mark, the
     * marks are stripped and the rest lower-cased, so "Café" becomes "cafe".
     */
    static String searchText(String text) {
        String folded = Normalizer.normalize(text, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "");
        return folded.toLowerCase(Locale.ROOT);
    }

    private static void installGrid() throws Exception {
        // For grids above 3 the folder's maximum content height is replaced by folderContentLimit
        // plus the profile's top padding; smaller grids keep the launcher's value.
        Xp.hookAllMethods(type("folder.Folder"), "getMaxContentAreaHeight",
                new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                if (gridFor(get(param.thisObject, "mInfo")) <= 3) return;
                Activity current = activity.get();
                if (current == null) return;
                Object deviceProfile = call(current, "getDeviceProfile");
                Object profile = get(deviceProfile, "mFolderProfile");
                int top = ((Number) get(profile, "contentPaddingTop")).intValue();
                param.setResult(folderContentLimit(deviceProfile, profile, current,
                        get(param.thisObject, "mInfo")) + top);
            }
        });
        // Runs on every BubbleTextView measure: label sizing is reapplied and the label typeface
        // is recorded from views whose mDisplay is 0, 1, 8 or 9. Only cells marked
        // zenleza_two_line_cell by fitFolderIcons get custom vertical placement.
        for (Method method : type("BubbleTextView").getDeclaredMethods())
        if (method.getName().equals("onMeasure")) Xp.x().hook(method).intercept(new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain chain) throws Throwable {
                TextView self = (TextView) chain.getThisObject();
                LauncherLabelSizing.apply(self);
                int display = ((Number) get(self, "mDisplay")).intValue();
                if (display == 0 || display == 1 || display == 8 || display == 9)
                    labelTypeface = self.getPaint().getTypeface();
                if (!Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                        self, "zenleza_two_line_cell")))
                    return chain.proceed();
                Boolean original = (Boolean) get(self, "mCenterVertically");
                set(self, "mCenterVertically", false);
                int height = View.MeasureSpec.getSize(((Number) chain.getArgs().get(1)).intValue());
                Paint.FontMetrics metrics = self.getPaint().getFontMetrics();
                Object requestedLines = Xp.getAdditionalInstanceField(
                        self, "zenleza_cell_lines");
                // Line count is clamped to 1..2, taken from zenleza_cell_lines when fitFolderIcons
                // stored it, otherwise from the view's max lines.
                int lines = Math.max(1, Math.min(2, requestedLines instanceof Integer
                        ? ((Integer) requestedLines).intValue() : self.getMaxLines()));
                // Label height is the font's top-to-bottom box plus one line height per extra
                // line; a 38.4px box and two lines of 40px give 39 + 40 = 79.
                int label = (int) Math.ceil(metrics.bottom - metrics.top)
                        + (lines - 1) * self.getLineHeight();
                // Continuing the example, a 120px icon with 8px drawable padding gives 207; in a
                // 300px cell with 10px bottom padding the top padding becomes (300 − 207 − 10) / 2
                // = 41.
                int content = ((Number) get(self, "mIconSize")).intValue()
                        + self.getCompoundDrawablePadding() + label;
                // Centres icon and label block vertically inside the cell.
                self.setPadding(self.getPaddingLeft(), Math.max(0,
                        (height - content - self.getPaddingBottom()) / 2),
                        self.getPaddingRight(), self.getPaddingBottom());
                // mCenterVertically is restored in finally, so a failing measure still leaves the
                // view's own setting intact.
                try {
                    return chain.proceed();
                } finally {
                    set(self, "mCenterVertically", original);
                }
            }
        });
        // Only acts while activeGrid is set, that is, inside the FolderPagedView and animator
        // hooks; it forces a square organizer of grid × grid items per page.
        Xp.hookAllMethods(type("folder.FolderGridOrganizer"), "setContentSize",
                new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                Integer grid = activeGrid.get();
                if (grid == null) return;
                set(param.thisObject, "mMaxCountX", grid);
                set(param.thisObject, "mMaxCountY", grid);
                set(param.thisObject, "mMaxItemsPerPage", grid * grid);
            }
        });
        // Sizes the organizer from the folder's own grid as soon as it is given a folder; a grid
        // of 0 leaves the launcher's layout. zenleza_full_rows is reset to false here.
        Xp.hookAllMethods(type("folder.FolderGridOrganizer"), "setFolderInfo",
                new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                int grid = gridFor(param.args[0]);
                if (grid == 0) return;
                set(param.thisObject, "mMaxCountX", grid);
                set(param.thisObject, "mMaxCountY", grid);
                set(param.thisObject, "mMaxItemsPerPage", grid * grid);
                set(param.thisObject, "mNumItemsInFolder", -1);
                Xp.setAdditionalInstanceField(
                        param.thisObject, "zenleza_full_rows", Boolean.FALSE);
            }
        });
        // When zenleza_full_rows is true and the grid has at least 4 rows, the row count is raised
        // to the full grid, so a 5×5 folder with two rows of apps still lays out five rows.
        Xp.hookAllMethods(type("folder.FolderGridOrganizer"), "setContentSize",
                new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                try {
                    if (!Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                            param.thisObject, "zenleza_full_rows")))
                        return;
                    int rows = ((Number) get(param.thisObject, "mMaxCountY")).intValue();
                    if (rows >= 4 && ((Number) get(param.thisObject, "mCountY")).intValue()
                            < rows) set(param.thisObject, "mCountY", rows);
                } catch (Throwable ignored) {}
            }
        });
        // Swaps in the fitted folder profile while pages are arranged or created.
        for (Method method : type("folder.FolderPagedView").getDeclaredMethods()) if (method.getName().equals(
                "arrangeChildren") || method.getName().equals("createNewView"))
        Xp.x().hook(method).intercept(new XposedInterface.Hooker() {
            // Grid 0 folders only get their page chrome updated from the native profile. For
            // resized grids the fitted profile's cell sizes are written straight into each
            // existing page and its ShortcutsAndWidgets, then the profile and activeGrid are
            // swapped in while the launcher arranges or creates pages.
            @Override public Object intercept(XposedInterface.Chain chain) throws Throwable {
                Object paged = chain.getThisObject();
                Object folder = get(paged, "mFolder");
                Object info = folder == null ? null : get(folder, "mInfo");
                int grid = gridFor(info);
                if (grid == 0) {
                    try {
                        Activity current = activity.get();
                        if (current != null && paged instanceof ViewGroup) applyChrome(
                                (ViewGroup) paged, get(call(current,
                                "getDeviceProfile"), "mFolderProfile"));
                    } catch (Throwable ignored) {}
                    return chain.proceed();
                }
                Activity current = activity.get();
                Object deviceProfile = call(current, "getDeviceProfile");
                Object original = get(deviceProfile, "mFolderProfile");
                Object fitted = fittedProfile(original, grid, current, info, folder instanceof View
                        ? (View) folder : null);
                if (paged instanceof ViewGroup) {
                    applyChrome((ViewGroup) paged, fitted);
                    ViewGroup pages = (ViewGroup) paged;
                    for (int i = 0; i < pages.getChildCount(); i++) {
                        View page = pages.getChildAt(i);
                        int cellWidth = ((Number) get(fitted, "cellWidthPx")).intValue();
                        int cellHeight = ((Number) get(fitted, "cellHeightPx")).intValue();
                        set(page, "mCellWidth", cellWidth);
                        set(page, "mFixedCellWidth", cellWidth);
                        set(page, "mCellHeight", cellHeight);
                        set(page, "mFixedCellHeight", cellHeight);
                        Object cells = get(page, "mShortcutsAndWidgets");
                        set(cells, "mCellWidth", cellWidth);
                        set(cells, "mCellHeight", cellHeight);
                    }
                }
                // The previous value is kept and restored, so nested or re-entrant calls on the
                // same thread see their own grid afterwards.
                Integer previous = activeGrid.get();
                activeGrid.set(grid);
                set(deviceProfile, "mFolderProfile", fitted);
                try {
                    // Incoming children are fitted before arranging; after proceeding, the created
                    // page, the whole pager and its chrome are fitted again with the same profile.
                    if (method.getName().equals("arrangeChildren")) for (Object child : (List<?>)
                            chain.getArgs().get(0)) if (child instanceof View)
                            fitFolderIcons((View) child, fitted);
                    Object result = chain.proceed();
                    if (result instanceof View) fitFolderIcons((View) result, fitted);
                    fitFolderIcons((View) paged, fitted);
                    if (paged instanceof ViewGroup) applyChrome((ViewGroup) paged, fitted);
                    return result;
                } finally {
                    set(deviceProfile, "mFolderProfile", original);
                    if (previous == null) activeGrid.remove(); else activeGrid.set(previous);
                }
            }
        });

        // Before the open animation: swaps in the frosted background, adds the options button,
        // shows the name for resized folders, lays out the footer, and finally styles the name.
        Xp.hookAllMethods(type("folder.Folder"), "animateOpen",
                new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                styleFolder(param.thisObject);
                attachFolderMenu(param.thisObject);
                if (gridFor(get(param.thisObject, "mInfo")) > 0)
                    ((View) get(param.thisObject, "mFolderName"))
                            .setVisibility(View.VISIBLE);
                FolderRules.layoutFooter(param.thisObject, false);
                folderNameLook(param.thisObject);
            }
        });
        // With the menu button in the footer, the folder title may shrink to 40dp.
        for (Method method : type("folder.Folder").getDeclaredMethods())
        if (method.getName().equals("onSizeChanged")) Xp.x().hook(method).intercept(new XposedInterface.Hooker() {
            // The min-width resource id is looked up by name; if it does not exist the id is 0 and
            // the getDimensionPixelSize hook ignores the override. Only folders whose footer
            // already holds the options button get the override.
            @Override public Object intercept(XposedInterface.Chain chain) throws Throwable {
                View folder = (View) chain.getThisObject();
                View footer = (View) get(folder, "mFooter");
                if (footer == null || footer.findViewWithTag("zenleza_folder_menu") == null)
                    return chain.proceed();
                int[] previous = folderTitleMinimum.get();
                Context context = folder.getContext();
                folderTitleMinimum.set(new int[] {
                        context.getResources().getIdentifier("folder_title_min_width", "dimen",
                                context.getPackageName()), dp(context, 40)});
                try {
                    return chain.proceed();
                } finally {
                    if (previous == null) folderTitleMinimum.remove();
                    else folderTitleMinimum.set(previous);
                }
            }
        });
        // Hooks Resources.getDimensionPixelSize process-wide but acts only on the thread and
        // during the call where folderTitleMinimum is set; for the matching id it returns dp(40),
        // 120px at density 3.
        Xp.hookAllMethods(Resources.class, "getDimensionPixelSize", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                int[] override = folderTitleMinimum.get();
                if (override != null && override[0] != 0
                        && ((Number) param.args[0]).intValue() == override[0])
                    param.setResult(override[1]);
            }
        });
        // After a folder finishes closing: a folder hidden for its close is made visible again,
        // and a callback stored by afterClose is cleared first and then posted, so it runs once
        // and after the launcher's close work.
        Xp.hookAllMethods(type("folder.Folder"), "closeComplete", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                        param.thisObject, "zenleza_hidden_close"))) {
                    Xp.setAdditionalInstanceField(
                            param.thisObject, "zenleza_hidden_close", false);
                    ((View) param.thisObject).setAlpha(1f);
                }
                Object callback = Xp.getAdditionalInstanceField(
                        param.thisObject, "zenleza_after_close");
                if (callback instanceof Runnable) {
                    Xp.setAdditionalInstanceField(
                            param.thisObject, "zenleza_after_close", null);
                    new Handler(Looper.getMainLooper()).post((Runnable) callback);
                }
            }
        });
        // Paints styled folder discs with an opaque surface colour, restoring the
        // original shader and colour after the draw.
        Xp.hookAllMethods(type("folder.PreviewBackground"), "drawBackground",
                new Xp.Callback() {
            // The original shader and colour are saved on every draw, styled or not, so the after
            // hook can always put them back. The gradient is cached per uiMode and rebuilt when
            // the theme mode changes.
            @Override protected void beforeHookedMethod(Xp.Param param) {
                Object preview = param.thisObject;
                Object delegate = get(preview, "mInvalidateDelegate");
                if (!(delegate instanceof View)) return;
                View view = (View) delegate;
                Object info = view.getTag();
                boolean styled = styleDisc && (DrawerFolders.isFolder(info) || on(GRID));
                Paint paint = (Paint) get(preview, "mPaint");
                Xp.setAdditionalInstanceField(
                        preview, "zenleza_original_shader", paint.getShader());
                Xp.setAdditionalInstanceField(
                        preview, "zenleza_draw_original_color", get(preview,
                                "mBgColor"));
                if (!styled) return;

                Object themeObject = view.getContext().getResources().getConfiguration().uiMode;
                Object themeCache = Xp.getAdditionalInstanceField(
                        preview, "zenleza_gradient_theme");
                if (themeCache == null || !themeCache.equals(themeObject)) {
                    Xp.setAdditionalInstanceField(
                            preview, "zenleza_gradient", null);
                    Xp.setAdditionalInstanceField(
                            preview, "zenleza_gradient_theme", themeObject);
                }
                Object shader = Xp.getAdditionalInstanceField(
                        preview, "zenleza_gradient");
                if (shader == null) {
                    int color = FrostedSurface.closedFolderColor(view.getContext());
                    int size = ((Number) get(preview, "previewSize")).intValue();
                    int offset = ((Number) get(preview, "basePreviewOffsetY")).intValue();
                    // Forcing the alpha byte makes the disc opaque; 0x80336699 becomes 0xFF336699.
                    // Start and end colours are equal, so the gradient paints a solid fill.
                    int opaque = color | 0xFF000000;
                    // Math.max(1, size) keeps the gradient at least 1px tall when previewSize is
                    // 0.
                    shader = new LinearGradient(0f, offset, 0f,
                            offset + Math.max(1, size), opaque, opaque,
                            Shader.TileMode.CLAMP);
                    Xp.setAdditionalInstanceField(
                            preview, "zenleza_gradient", shader);
                    Xp.setAdditionalInstanceField(
                            preview, "zenleza_surface_color", color);
                }
                paint.setShader((Shader) shader);
                set(preview, "mBgColor",
                        Xp.getAdditionalInstanceField(
                                preview, "zenleza_surface_color"));
            }

            // Restores the shader and colour saved by the before hook for this draw.
            @Override protected void afterHookedMethod(Xp.Param param) {
                Object preview = param.thisObject;
                ((Paint) get(preview, "mPaint")).setShader((Shader)
                        Xp.getAdditionalInstanceField(
                                preview, "zenleza_original_shader"));
                Object color = Xp.getAdditionalInstanceField(
                        preview, "zenleza_draw_original_color");
                if (color != null) set(preview, "mBgColor", color);
            }
        });
        // Runs the open/close animation with the folder colours and, for bigger grids,
        // the fitted profile; every override is restored afterwards.
        for (Method method : type("folder.FolderAnimationSpringBuilderManager").getDeclaredMethods())
        if (method.getName().equals("createAnimatorSet")) Xp.x().hook(method).intercept(new XposedInterface.Hooker() {
            // For 4×4 and 5×5 folders the folder is first aligned above the dock, and on close its
            // pages are settled. Colour overrides then cover every grid, and the fitted profile is
            // swapped in only for resized grids, with each override restored in finally.
            @Override public Object intercept(XposedInterface.Chain chain) throws Throwable {
                int grid = gridFor(get(get(chain.getThisObject(), "folder"), "mInfo"));
                if (grid == 4 || grid == 5) try {
                    View folder = (View) get(chain.getThisObject(), "folder");
                    boolean opening = isOpening(chain, folder);
                    alignAboveDock(folder);
                    if (!opening) settleBeforeClose(folder);
                } catch (Throwable ignored) {}
                Integer previousPreview = activePreviewColor.get();
                View folder = (View) get(chain.getThisObject(), "folder");
                activePreviewColor.set(styledPreview(get(folder, "mInfo"))
                        ? FrostedSurface.closedFolderColor(folder.getContext()) : null);
                Integer previousColors;
                try {
                    previousColors = activeFolderColors.get();
                    Object background = get(folder, "mBackground");
                    int color = FrostedSurface.colors(folder.getContext())[0];
                    // When the backdrop is disabled or failed, the colour is made opaque so no
                    // unblurred content shows through; without frosted styling the theme colour is
                    // always forced opaque.
                    if (background instanceof BackdropSurface &&
                            (!((BackdropSurface) background).allowed ||
                             ((BackdropSurface) background).failed))
                        color |= 0xFF000000;
                    activeFolderColors.set(frosted() ? color
                            : FrostedSurface.colors(folder.getContext())[0] | 0xFF000000);
                    // Grid 0 folders proceed with the colour overrides only, restoring the
                    // previous folder colour afterwards.
                    if (grid == 0) try { return chain.proceed(); }
                    finally { if (previousColors == null) activeFolderColors.remove();
                              else activeFolderColors.set(previousColors); }
                    Activity current = activity.get();
                    Object deviceProfile = call(current, "getDeviceProfile");
                    Object original = get(deviceProfile, "mFolderProfile");
                    Integer previousGrid = activeGrid.get();
                    activeGrid.set(grid);
                    set(deviceProfile, "mFolderProfile", fittedProfile(original, grid, current,
                            get(folder, "mInfo"), folder));
                    try { return chain.proceed(); }
                    finally {
                        set(deviceProfile, "mFolderProfile", original);
                        if (previousGrid == null) activeGrid.remove(); else activeGrid.set(previousGrid);
                        if (previousColors == null) activeFolderColors.remove();
                        else activeFolderColors.set(previousColors);
                    }
                } finally {
                    if (previousPreview == null) activePreviewColor.remove();
                    else activePreviewColor.set(previousPreview);
                }
            }
        });
        // Acts only while a folder colour override is set on this thread and the call has the
        // (attribute, Context) shape; attribute ids are looked up by name in the launcher package.
        Xp.hookAllMethods(type("icons.GraphicsUtils"), "getAttrColor",
                new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if ((activeFolderColors.get() == null && activePreviewColor.get() == null)
                        || param.args.length != 2 ||
                        !(param.args[1] instanceof Context)) return;
                Context context = (Context) param.args[1];
                int id = ((Number) param.args[0]).intValue();
                if (activeFolderColors.get() != null &&
                        id == context.getResources().getIdentifier("folderBackgroundColor",
                                "attr", context.getPackageName()))
                    param.setResult(activeFolderColors.get());
                else if (activePreviewColor.get() != null && id == context.getResources()
                        .getIdentifier("folderPreviewColor", "attr", context.getPackageName()))
                    param.setResult(activePreviewColor.get());
            }
        });
        // Styled previews report the closed-folder colour as their background colour, matching
        // what drawBackground paints.
        Xp.hookAllMethods(type("folder.PreviewBackground"), "getBgColor",
                new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                Object delegate = get(param.thisObject, "mInvalidateDelegate");
                if (delegate instanceof View && styledPreview(((View) delegate).getTag()))
                    param.setResult(FrostedSurface.closedFolderColor(((View) delegate).getContext()));
            }
        });
        // centerAboutIcon places the folder next to its icon, so the dock alignment is applied
        // again afterwards.
        Xp.hookAllMethods(type("folder.Folder"), "centerAboutIcon",
                new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                try { alignAboveDock((View) param.thisObject); }
                catch (Throwable ignored) {}
            }
        });
    }

    // Places a 4×4 or 5×5 folder just above the dock, centring 4×4 horizontally.
    static void alignAboveDock(View folder) {
        Object info = get(folder, "mInfo");
        int grid = gridFor(info);
        if (grid != 4 && grid != 5) return;
        Activity current = activity.get();
        if (current == null) return;
        ViewGroup.LayoutParams params = folder.getLayoutParams();
        if (params == null) return;
        ViewGroup drag = (ViewGroup) call(current, "getDragLayer");
        // Gap in dp below the folder: 28 for every 4×4, and for 5×5 either −20 for drawer folders
        // (the folder may overlap the dock) or 20 for home folders.
        int gap = grid == 4 ? DOCK_GAP_DP
                : DrawerFolders.isFolder(info) ? DRAWER_5X5_GAP_DP : HOME_5X5_GAP_DP;
        int[] dock = new int[1];
        int line = dockLine(current, drag, dock, gap);
        if (line <= 0) return;
        int height = params.height > 0 ? params.height : folder.getMeasuredHeight();
        if (height <= 0) return;
        Rect insets = (Rect) call(drag, "getInsets");
        int old = ((Number) get(params, "y")).intValue(), target = line - height;
        int width = params.width > 0 ? params.width : folder.getMeasuredWidth();
        int oldX = ((Number) get(params, "x")).intValue();
        int usableWidth = drag.getWidth() - insets.left - insets.right;
        // Only 4×4 folders are centred horizontally: usable width 1080 with a 900px folder gives x
        // = 90. Wider folders keep their x.
        int targetX = grid == 4 && width > 0 && usableWidth >= width
                ? insets.left + (usableWidth - width) / 2 : oldX;
        // The new y is used only if the folder still starts at least 8dp below the top inset;
        // otherwise the launcher's position stays.
        boolean topAligned = target >= insets.top + dp(current, 8) && target != old;
        boolean centered = targetX != oldX;
        if (!centered && !topAligned) return;
        // The pivot moves with the folder so the open/close scale keeps its origin.
        if (topAligned) {
            set(params, "y", target);
            // In the example the folder moves down 200px, so pivotY drops by 200 and the scale
            // origin stays at the same screen point.
            folder.setPivotY(folder.getPivotY() - (target - old));
        }
        if (centered) {
            set(params, "x", targetX);
            folder.setPivotX(folder.getPivotX() - (targetX - oldX));
        }
        folder.requestLayout();
    }

    // Snaps the folder content to its destination page before the close animation.
    static void settleBeforeClose(View folder) {
        try {
            Object content = get(folder, "mContent");
            // Pending page changes are finished first, and the content is then snapped to its
            // destination page; a failure in either is ignored.
            try { call(content, "completePendingPageChanges"); }
            catch (Throwable ignored) {}
            call(content, "snapToPageImmediately",
                    ((Number) call(content, "getDestinationPage")).intValue());
        } catch (Throwable ignored) {}
        // Drawer folders stop here; home folders also return the launcher to its normal state.
        if (DrawerFolders.drawerFolderView(folder)) return;
        settleHomePage("close");
    }

    /**
     * Finds the current launcher state through three fallbacks: the mState field, a getState()
     * call, then the first declared field holding a LauncherState; returns null when all fail.
     */
    static Object launcherState(Object stateManager) {
        try { return get(stateManager, "mState"); } catch (Throwable ignored) {}
        try { return call(stateManager, "getState"); } catch (Throwable ignored) {}
        try {
            Class<?> state = type("LauncherState");
            for (Field field : stateManager.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(stateManager);
                if (state.isInstance(value)) return value;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // Returns to the normal home state without animation when in NORMAL or SPRING_LOADED.
    static void settleHomePage(String reason) {
        try {
            Activity current = activity.get();
            if (current == null) return;
            Object stateManager = call(current, "getStateManager");
            Object state = launcherState(stateManager);
            Object normal = type("LauncherState").getField("NORMAL").get(null);
            Object spring = type("LauncherState").getField("SPRING_LOADED").get(null);
            // States are compared by identity with the static NORMAL and SPRING_LOADED values; any
            // other state is left alone.
            if (state == normal || state == spring)
                call(stateManager, "goToState", normal, false);
        } catch (Throwable ignored) {}
    }

    // During a folder drop the return to NORMAL is made instant; for drawer folders it is skipped.
    static void installFolderDropSettle() {
        try {
            Xp.hookAllMethods(type("folder.Folder"), "onDrop",
                    new Xp.Callback() {
                // The flags are set before the launcher's onDrop runs, so any goToState made
                // inside the drop sees them.
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    folderDrop.set(true);
                    if (DrawerFolders.drawerFolderView((View) param.thisObject)) drawerDrop.set(true);
                }

                @Override protected void afterHookedMethod(Xp.Param param) {
                    // Whether this was a drawer drop is read before the flags are removed; home
                    // drops post the settle to the main looper so it runs after the drop has
                    // finished.
                    boolean drawerRelease = drawerDrop.get() != null;
                    folderDrop.remove();
                    drawerDrop.remove();
                    if (!drawerRelease) new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                        @Override public void run() { settleHomePage("drop"); }
                    });
                }
            });
            Xp.hookAllMethods(type("statemanager.StateManager"),
                    "goToState", new Xp.Callback() {
                // Acts only during a folder drop and only for transitions to NORMAL. A drawer drop
                // cancels the transition by returning null; otherwise a Long or Integer second
                // argument is set to zero.
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    if (folderDrop.get() == null || param.args.length < 1) return;
                    try {
                        if (param.args[0] != type("LauncherState").getField("NORMAL").get(null))
                            return;
                        if (drawerDrop.get() != null) {
                            param.setResult(null);
                            return;
                        }
                        if (param.args.length >= 2 && param.args[1] instanceof Long)
                            param.args[1] = 0L;
                        else if (param.args.length >= 2 && param.args[1] instanceof Integer)
                            param.args[1] = 0;
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the animator's first argument when it is a Boolean, else the folder's mIsOpen field,
     * and false when that cannot be read.
     */
    static boolean isOpening(XposedInterface.Chain chain, View folder) {
        List<?> args = chain.getArgs();
        if (args.size() > 0 && args.get(0) instanceof Boolean)
            return (Boolean) args.get(0);
        try {
            return Boolean.TRUE.equals(get(folder, "mIsOpen"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Top of the dock icons in drag-layer coordinates minus the gap, or 0 when unknown.
    // The dock top itself is handed back through dock[0].
    static int dockLine(Activity activity, ViewGroup drag, int[] dock, int gapDp) {
        View hotseat;
        try { hotseat = (View) get(activity, "mHotseat"); }
        catch (Throwable ignored) { hotseat = (View) call(activity, "getHotseat"); }
        // A dock that is not laid out yet, or is taller than wide, yields 0 and callers leave the
        // folder where it is.
        if (hotseat == null || hotseat.getHeight() <= 0) return 0;
        // A vertical dock is a side dock.
        if (hotseat.getHeight() > hotseat.getWidth()) return 0;
        int hotseatTop = layoutTop(hotseat, drag);
        if (hotseatTop == Integer.MIN_VALUE) return 0;
        Object shortcuts = null;
        try { shortcuts = get(hotseat, "mShortcutsAndWidgets"); }
        catch (Throwable ignored) {}
        // Finds the highest icon top among visible dock cells: cells with a top compound drawable
        // use their top padding, others use getIconBounds when that rectangle lies inside the
        // cell.
        int bubbleTop = Integer.MAX_VALUE;
        if (shortcuts instanceof ViewGroup) {
            ViewGroup cells = (ViewGroup) shortcuts;
            for (int i = 0; i < cells.getChildCount(); i++) {
                View cell = cells.getChildAt(i);
                if (cell.getVisibility() != View.VISIBLE || cell.getHeight() <= 0)
                    continue;
                int cellTop = layoutTop(cell, drag);
                if (cellTop == Integer.MIN_VALUE) continue;
                int top = cell.getPaddingTop();
                if (!(cell instanceof TextView) || ((TextView) cell)
                        .getCompoundDrawables()[1] == null)
                    try {
                        Rect icon = new Rect();
                        call(cell, "getIconBounds", icon);
                        if (!icon.isEmpty() && icon.top >= 0 && icon.top < cell.getHeight())
                            top = icon.top;
                    } catch (Throwable ignored) {}
                bubbleTop = Math.min(bubbleTop, cellTop + top);
            }
        }
        // With no usable cell the dock's top padding stands in for the icon top. A cell at 1900
        // with its icon 30px down and a 28dp gap at density 3 gives 1930 − 84 = 1846.
        if (bubbleTop == Integer.MAX_VALUE) bubbleTop = hotseatTop + hotseat.getPaddingTop();
        dock[0] = bubbleTop;
        return bubbleTop - dp(activity, gapDp);
    }

    // Top of view relative to ancestor, or Integer.MIN_VALUE if ancestor is not above it.
    static int layoutTop(View view, View ancestor) {
        int top = 0;
        while (view != null && view != ancestor) {
            top += view.getTop();
            View parent = view.getParent() instanceof View
                    ? (View) view.getParent() : null;
            if (parent == null) return Integer.MIN_VALUE;
            if (parent != ancestor) top -= parent.getScrollY();
            view = parent;
        }
        return view == ancestor ? top : Integer.MIN_VALUE;
    }

    /**
     * Same rule as the disc check in drawBackground, plus a null check on the item.
     */
    static boolean styledPreview(Object info) {
        return styleDisc && info != null && (DrawerFolders.isFolder(info) || on(GRID));
    }

    /**
     * The callback is stored before close(true), and the closeComplete hook posts it once the
     * folder has closed.
     */
    static void afterClose(Object folder, Runnable callback) {
        Xp.setAdditionalInstanceField(folder, "zenleza_after_close", callback);
        call(folder, "close", true);
    }

    // Applies the fitted profile's icon, text and line settings to every folder icon.
    static void fitFolderIcons(View root, Object profile) {
        if (type("BubbleTextView").isInstance(root)) {
            set(root, "mIconSize", ((Number) get(profile, "childIconSizePx")).intValue());
            TextView label = (TextView) root;
            // Cells in grids of more than 3 columns are marked two-line, so the onMeasure hook
            // places their icon and label itself.
            boolean wrap = ((Number) get(profile, "numColumns")).intValue() > 3;
            Xp.setAdditionalInstanceField(root, "zenleza_two_line_cell", wrap);
            label.setTextSize(0, ((Number) get(profile, "childTextSizePx")).floatValue());
            label.setCompoundDrawablePadding(((Number) get(profile,
                    "childDrawablePaddingPx")).intValue());
            int lines = ((Number) get(profile, "maxChildTextLineCount")).intValue();
            Xp.setAdditionalInstanceField(root, "zenleza_cell_lines", lines);
            // A single word never wraps onto a second line.
            if (lines > 1 && label.getText().toString().indexOf(' ') < 0) lines = 1;
            label.setSingleLine(lines == 1);
            label.setHorizontallyScrolling(false);
            label.setMaxLines(lines);
            label.setEllipsize(TextUtils.TruncateAt.END);
            if (lines > 1) label.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            // Reapplying the compound drawable is what makes the new mIconSize visible.
            call(root, "applyCompoundDrawables", get(root, "mIcon"));
            root.requestLayout();
            return;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++)
                fitFolderIcons(group.getChildAt(index), profile);
        }
    }

    // Replaces the folder background with a frosted BackdropSurface.
    static void styleFolder(Object folder) {
        if (!frosted()) return;
        View view = (View) folder;
        Context context = view.getContext();
        GradientDrawable background = (GradientDrawable) get(folder, "mBackground");
        // The background is replaced only once; later opens reuse the BackdropSurface. The old
        // drawable's callback is detached, and the radius, bounds and the view's paddings carry
        // over.
        if (!(background instanceof BackdropSurface)) {
            float radius = ((Number) call(background, "getCornerRadius")).floatValue();
            int left = view.getPaddingLeft(), top = view.getPaddingTop();
            int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            Rect original = new Rect(background.getBounds());
            background.setCallback(null);
            background = new BackdropSurface(context, 0f);
            background.setCornerRadius(radius);
            background.setBounds(original);
            set(folder, "mBackground", background);
            view.setPadding(left, top, right, bottom);
        }
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        // A BackdropSurface set as the view's own background is removed; setBackground can change
        // padding, so the four values captured above are reapplied.
        if (view.getBackground() instanceof BackdropSurface) {
            view.setBackground(null);
            view.setPadding(left, top, right, bottom);
        }
        // Each open rebinds the surface to the view and resets gradient direction, colours, full
        // alpha and no stroke, so theme changes show on the next open.
        background.setCallback(view);
        background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        background.setColors(FrostedSurface.folderColors(context));
        background.setAlpha(255);
        background.setStroke(0, 0);
        ((BackdropSurface) background).bind(view);
        view.invalidate();
    }

    /**
     * Reads a framework colour by name with the context's theme; a missing name or failed lookup
     * returns the fallback.
     */
    static int surface(Context context, String name, int fallback) {
        int id = context.getResources().getIdentifier(name, "color", "android");
        if (id == 0) return fallback;
        try {
            return context.getResources().getColor(id, context.getTheme());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    // Grid size of a folder, or 0 when the folder keeps the launcher's own grid.
    static int gridFor(Object info) {
        if (info == null || data == null) return 0;
        int id = ((Number) get(info, "id")).intValue();
        // Drawer folders always get a grid: their stored record's grid, or 4 without a record,
        // capped by FolderRules.cap. Home folders get one only while GRID is on, from the
        // per-folder home grid with the setting as default.
        if (DrawerFolders.isFolder(info)) {
            LauncherData.Folder folder = DrawerFolders.record(info);
            return FolderRules.cap(info, folder == null ? 4 : folder.grid);
        }
        if (!on(GRID)) return 0;
        int value = Settings.Secure.getInt(activity.get().getContentResolver(), GRID_SIZE, 3);
        return FolderRules.cap(info, data.homeGrid(id, LauncherData.grid(value)));
    }

    /**
     * Falls back to 3 when no launcher is current.
     */
    static int defaultDrawerGrid() {
        Activity current = activity.get();
        if (current == null) return 3;
        return LauncherData.grid(Settings.Secure.getInt(current.getContentResolver(),
                DRAWER_GRID_SIZE, 3));
    }

    // Applies the profile's side padding (only while the page still has the native padding)
    // and border spacing to the folder pages.
    static void applyChrome(ViewGroup paged, Object profile) {
        try {
            Object recorded = Xp.getAdditionalInstanceField(
                    paged, "zenleza_native_pad");
            // The pager's native side padding is recorded once, on the first call, and kept for
            // later comparisons.
            if (recorded == null) {
                recorded = new int[] {paged.getPaddingLeft(), paged.getPaddingRight()};
                Xp.setAdditionalInstanceField(
                        paged, "zenleza_native_pad", recorded);
            }
            int[] nativePadding = (int[]) recorded;
            Activity current = activity.get();
            Object nativeProfile = current == null ? null
                    : get(call(current, "getDeviceProfile"), "mFolderProfile");
            int unfittedMargin = nativeProfile == null ? -1
                    : ((Number) get(nativeProfile, "contentPaddingLeftRight")).intValue();
            // Side padding is replaced only while the recorded native padding still equals the
            // native profile's margin; with 48 on both sides and a fitted margin of 12, both sides
            // become 12.
            if (nativePadding[0] == unfittedMargin && nativePadding[1] == unfittedMargin) {
                int containerMargin = ((Number) get(profile, "contentPaddingLeftRight")).intValue();
                if (paged.getPaddingLeft() != containerMargin
                        || paged.getPaddingRight() != containerMargin)
                    paged.setPadding(containerMargin, paged.getPaddingTop(), containerMargin,
                            paged.getPaddingBottom());
            }
            Point wantedShared = (Point) get(profile, "cellLayoutBorderSpacePx");
            for (int index = 0; index < paged.getChildCount(); index++) {
                View page = paged.getChildAt(index);
                Object ownPoint = null;
                try { ownPoint = get(page, "mBorderSpace"); }
                catch (Throwable ignored) {}
                // Border spacing is mutated in place on each page's Point, and layout is requested
                // only when it actually changes.
                if (ownPoint instanceof Point && !ownPoint.equals(wantedShared)) {
                    ((Point) ownPoint).set(wantedShared.x, wantedShared.y);
                    page.requestLayout();
                }
                Object cells = null, cellPoint = null;
                try { cells = get(page, "mShortcutsAndWidgets"); }
                catch (Throwable ignored) {}
                try { cellPoint = cells == null ? null : get(cells, "mBorderSpace"); }
                catch (Throwable ignored) {}
                // The cells container's spacing is set separately unless it shares the page's
                // Point object, which was already updated.
                if (cellPoint instanceof Point && cellPoint != ownPoint &&
                        !cellPoint.equals(wantedShared)) {
                    ((Point) cellPoint).set(wantedShared.x, wantedShared.y);
                    ((View) cells).requestLayout();
                }
            }
        } catch (Throwable ignored) {}
    }

    // Horizontal space taken by the folder's own padding and its pages' paddings.
    static int folderChrome(View folder, int basePadding, Activity current) {
        if (folder != null) try { return measuredChrome(folder, basePadding, current); }
        catch (Throwable ignored) {}
        // Without a folder view, or when measuring fails, only the base padding on both sides is
        // counted: 12 gives 24.
        return basePadding << 1;
    }

    /**
     * Adds the folder's paddings, the pager's native paddings (or twice basePadding while they
     * still equal the native profile margin) and the first page's paddings, which is the
     * horizontal space the columns cannot use.
     */
    static int measuredChrome(View folder, int basePadding, Activity current) {
        int chrome = folder.getPaddingLeft() + folder.getPaddingRight();
        Object content = null;
        try { content = get(folder, "mContent"); }
        catch (Throwable ignored) {}
        if (!(content instanceof ViewGroup)) return chrome + (basePadding << 1);
        ViewGroup pages = (ViewGroup) content;
        int paddingLeft, paddingRight, original;
        Object recorded = Xp.getAdditionalInstanceField(
                pages, "zenleza_native_pad");
        if (recorded instanceof int[]) {
            paddingLeft = ((int[]) recorded)[0];
            paddingRight = ((int[]) recorded)[1];
        } else {
            paddingLeft = pages.getPaddingLeft();
            paddingRight = pages.getPaddingRight();
        }
        original = ((Number) get(get(call(current, "getDeviceProfile"),
                "mFolderProfile"), "contentPaddingLeftRight")).intValue();
        chrome += paddingLeft == original && paddingRight == original
                ? basePadding << 1 : paddingLeft + paddingRight;
        if (pages.getChildCount() <= 0) return chrome;
        View firstPage = pages.getChildAt(0);
        return chrome + firstPage.getPaddingLeft() + firstPage.getPaddingRight();
    }

    // Builds a copy of the folder profile sized for a 4×4 or 5×5 grid.
    static Object fittedProfile(Object original, int grid, Activity current, Object info,
                                View folder) {
        if (grid == 3) return original;
        // Width is capped by the device profile's available width; grid 3 returned the original
        // profile unchanged above.
        int width = current.getResources().getDisplayMetrics().widthPixels;
        int height = current.getResources().getDisplayMetrics().heightPixels;
        Object deviceProfile = call(current, "getDeviceProfile");
        Object deviceProperties = get(deviceProfile, "mDeviceProperties");
        int availableWidth = Math.min(width,
                ((Number) get(deviceProperties, "availableWidthPx")).intValue());
        ((Number) get(deviceProperties, "availableHeightPx")).intValue();
        int contentPadding = ((Number) get(original, "contentPaddingLeftRight")).intValue();
        // 5×5 folders are tightened: side padding at most 4dp, column gap at most 2dp and row gap
        // at most 6dp.
        if (grid == 5) contentPadding = Math.min(contentPadding, dp(current, 4));
        int originalCellWidth = ((Number) get(original, "cellWidthPx")).intValue();
        int originalCellHeight = ((Number) get(original, "cellHeightPx")).intValue();
        Point space = (Point) get(original, "cellLayoutBorderSpacePx");
        Point fittedSpace = new Point(space);
        if (grid == 5) {
            fittedSpace.x = Math.min(fittedSpace.x, dp(current, 2));
            fittedSpace.y = Math.min(fittedSpace.y, dp(current, 6));
        }
        int chrome = folderChrome(folder, contentPadding, current);
        int cellWidth;
        // 4×4 cells share the width minus 40dp, both side paddings and three gaps: (1080 − 120 −
        // 96 − 144) / 4 = 180px, never wider than the native cell.
        if (grid == 5) cellWidth = FolderGridSizing.cellWidth(availableWidth, chrome,
                fittedSpace.x, dp(current, 12));
        else cellWidth = Math.min(originalCellWidth,
                (availableWidth - dp(current, 40) - (contentPadding << 1) -
                        (grid - 1) * fittedSpace.x) / grid);
        int contentLimit = folderContentLimit(deviceProfile, original, current, info);
        int gaps = grid - 1;
        // Cell height is capped by the content limit shared over the rows: (1400 − 3 × 24) / 4 =
        // 332px.
        int maxCellHeight = Math.max(1, (contentLimit - fittedSpace.y * gaps) / grid);
        int cellHeight = Math.min(originalCellHeight, maxCellHeight);
        int iconSize = ((Number) get(original, "childIconSizePx")).intValue();
        // Starting icon size: for 5×5 FolderGridSizing's size times the trim; for 4×4 the native
        // size limited to the cell width less 12dp, scaled, and kept at least 8dp narrower than
        // the cell.
        float icon = grid == 5
                ? Math.max(1, Math.round(FolderGridSizing.iconSize(iconSize, cellWidth, dp(current, 4))
                        * ICON_5X5_TRIM))
                : Math.max(1, Math.min(Math.round(Math.min(iconSize, cellWidth - dp(current, 12))
                        * ICON_4X4_SCALE * ICON_4X4_MATCH), cellWidth - dp(current, 8)));
        int boostedIcon = Math.max(1, Math.round(
                (grid == 5 ? ICON_5X5_BOOST : ICON_4X4_BOOST) * icon));
        if (grid == 5) {
            dp(current, 12);
        } else {
            dp(current, 20);
        }
        // When the boosted icon plus 4dp does not fit the cell, FolderGridSizing computes a wider
        // cell from a minimum gap; the result is only ever widened, never narrowed.
        if (cellWidth < boostedIcon + dp(current, 4)) {
            int layoutGap = fittedSpace.x;
            if (grid == 5) {
                int minimumGap = FolderGridSizing.marginFor(availableWidth,
                        chrome, layoutGap, 5,
                        boostedIcon + dp(current, 4), dp(current, 12),
                        dp(current, 8));
                cellWidth = Math.max(cellWidth, FolderGridSizing.cells(
                        availableWidth, chrome, fittedSpace.x, 5, minimumGap));
            } else {
                int padding = contentPadding << 1;
                int minimumGap = FolderGridSizing.marginFor(
                        availableWidth, padding, layoutGap, grid,
                        dp(current, 4) + boostedIcon, dp(current, 20),
                        dp(current, 12));
                cellWidth = Math.max(cellWidth, FolderGridSizing.cells(availableWidth, padding,
                        Math.round(fittedSpace.x * FOLDER_4X4_COLUMN_GAP), grid, minimumGap));
            }
        }
        int originalTextSize = ((Number) get(original, "childTextSizePx")).intValue();
        int originalTextPadding = ((Number) get(original, "childDrawablePaddingPx")).intValue();
        // Label text never goes below 10 scaled pixels; at scaledDensity 3 that is 30px.
        int floorPx = Math.round(current.getResources().getDisplayMetrics().scaledDensity * 10f);
        int childIcon = Math.max(1, Math.min(boostedIcon, cellWidth - dp(current, 2)));
        int textPadding = originalTextPadding;
        int maxLines = grid == 5 ? 1 : 2;
        int textSize = originalTextSize;
        // Shrinks the icon until icon, padding and label fit the available cell height.
        for (int attempt = 0; attempt < 4; attempt++) {
            // Text shrinks with the icon: fit is the icon's share of the native size, and the text
            // becomes 95% of the native size times fit, between the floor and the native size.
            float fit = Math.min(1f, (float) childIcon / Math.max(1, iconSize));
            textSize = Math.min(originalTextSize,
                    Math.max(floorPx, Math.round(originalTextSize * fit * 0.95f)));
            if (grid == 4) maxLines = 1;
            if (grid == 5) textPadding = dp(current, 3);
            else textPadding = Math.max(dp(current, 4), Math.round(originalTextPadding * fit));
            int required = childIcon + textPadding + labelHeight(textSize, maxLines)
                    + dp(current, 4);
            // Three ways out: the content fits the cell, the cell can grow up to maxCellHeight, or
            // the icon cannot shrink further. Otherwise the icon loses the overflow, e.g. needing
            // 214 of 210 turns a 150px icon into 146, and the loop retries at most four times.
            if (required <= cellHeight) break;
            if (required <= maxCellHeight) {
                cellHeight = required;
                break;
            }
            int smaller = Math.max(1, childIcon - (required - maxCellHeight));
            if (smaller == childIcon) {
                cellHeight = maxCellHeight;
                break;
            }
            childIcon = smaller;
            cellHeight = maxCellHeight;
        }
        // When 5×5 icons were shrunk below the base size, the cell gives up the same amount of
        // height, but never less than what icon, padding, one label line and 4dp need.
        if (grid == 5) {
            int baseIcon = Math.max(1, Math.round(ICON_5X5_BASE * icon));
            if (childIcon < baseIcon)
                cellHeight = Math.max(childIcon + textPadding + labelHeight(textSize, 1)
                        + dp(current, 4), cellHeight - (baseIcon - childIcon));
        }
        if (grid == 4) {
            // Trims the grid's total height to FOLDER_4X4_HEIGHT, first from the row gaps.
            int minimum = childIcon + textPadding + labelHeight(textSize, maxLines) + dp(current, 4);
            // With 300px cells and 24px gaps the grid is 1272px and 165px must go: gaps shrink by
            // min(55, 12) = 12 each, and the remaining 129px comes off the rows, rounded up to
            // 33px per row.
            int total = grid * cellHeight + fittedSpace.y * gaps;
            int excess = total - Math.round(total * FOLDER_4X4_HEIGHT);
            int gapShrink = Math.max(0, Math.min(excess / gaps, fittedSpace.y / 2));
            fittedSpace.y -= gapShrink;
            int rest = excess - gapShrink * gaps;
            if (rest > 0) cellHeight = Math.max(minimum, cellHeight - (rest + grid - 1) / grid);
            fittedSpace.x = Math.round(fittedSpace.x * FOLDER_4X4_COLUMN_GAP);
        }
        // Arguments in the order the profile class's constructor takes them, with grid passed
        // twice for columns and rows; newInstance builds a new object, so the launcher's own
        // profile is never modified.
        Object[] args = {
                get(original, "labelTextSizePx"),
                childIcon,
                textSize,
                maxLines,
                textPadding,
                new Point(fittedSpace),
                contentPadding,
                get(original, "contentPaddingTop"),
                get(original, "footerHeightPx"),
                cellWidth,
                cellHeight,
                get(original, "labelTextScale"),
                grid,
                grid,
                get(original, "folderIconSizePx"),
                get(original, "folderIconOffsetYPx")};
        return Xp.newInstance(original.getClass(), args);
    }

    /**
     * Same shape as the onMeasure hook's label height, with the chosen typeface: the font box plus
     * one integer line spacing per extra line, e.g. 39 + 40 = 79 for two lines.
     */
    static int labelHeight(int textSize, int maxLines) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        if (labelTypeface != null) paint.setTypeface(labelTypeface);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) Math.ceil(metrics.bottom - metrics.top)
                + Math.max(0, maxLines - 1) * paint.getFontMetricsInt(null);
    }

    // Height kept free for the folder options menu.
    static int menuReserve(Object info, Activity current) {
        return dp(current, 204) + (dp(current, 12) << 1);
    }

    /**
     * Usable height is the smaller of the available height and the drag layer minus insets, less
     * footer, top padding, 64dp and the menu reserve: 2190 − 150 − 30 − 192 − 684 = 1134, never
     * below 1.
     */
    static int folderContentLimit(Object deviceProfile, Object profile,
                                  Activity current, Object info) {
        int windowHeight =
                ((Number) get(get(deviceProfile, "mDeviceProperties"),
                        "availableHeightPx")).intValue();
        ViewGroup drag = (ViewGroup) call(current, "getDragLayer");
        Rect insets = (Rect) call(drag, "getInsets");
        if (drag.getHeight() > 0) windowHeight = Math.min(windowHeight,
                drag.getHeight() - insets.top - insets.bottom);
        return Math.max(1, windowHeight
                - ((Number) get(profile, "footerHeightPx")).intValue()
                - ((Number) get(profile, "contentPaddingTop")).intValue() - dp(current, 64)
                - menuReserve(info, current));
    }

    // Left-aligned, bold folder name.
    static void folderNameLook(Object folder) {
        try {
            TextView title = (TextView) get(folder, "mFolderName");
            if (title == null) return;
            title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // A bold variant is created only when the title is not already bold.
            Typeface current = title.getTypeface();
            if (current == null || !current.isBold()) title.setTypeface(
                    Typeface.create(current, Typeface.BOLD));
        } catch (Throwable ignored) {}
    }

    // Adds the ⋮ options button to the footer of a resized folder.
    static void attachFolderMenu(Object folder) {
        if (gridFor(get(folder, "mInfo")) == 0) return;
        LinearLayout footer = (LinearLayout) get(folder, "mFooter");
        // The tag prevents a second button on later opens, and the onSizeChanged hook looks for it
        // to decide whether to shrink the title.
        View existing = footer.findViewWithTag("zenleza_folder_menu");
        if (existing != null) return;
        TextView menu = new TextView(footer.getContext());
        menu.setText("\u22ee");
        menu.setTextSize(24);
        menu.setGravity(Gravity.CENTER);
        menu.setContentDescription("Folder options");
        menu.setTag("zenleza_folder_menu");
        footer.addView(menu, new LinearLayout.LayoutParams(dp(footer.getContext(), 48),
                ViewGroup.LayoutParams.MATCH_PARENT));
        menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View clicked) { FolderOptions.show(folder, clicked); }
        });
    }

    private static void installMenus() {
        // Keeps an opening popup fully opaque for a short while after show().
        try {
            // Hooks setAlpha on every View, so the common case returns at the first empty-map
            // check. An expired deadline removes the entry, and while one is live any alpha below
            // 1 is raised to 1.
            Xp.hookAllMethods(View.class, "setAlpha", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    if (openingUntil.isEmpty()) return;
                    if (!(param.thisObject instanceof ViewGroup)) return;
                    if (param.args.length != 1 || !(param.args[0] instanceof Float)) return;
                    Long lock = openingUntil.get(param.thisObject);
                    if (lock == null) return;
                    if (SystemClock.uptimeMillis() > lock) {
                        openingUntil.remove(param.thisObject);
                        return;
                    }
                    if ((Float) param.args[0] < 1f) param.args[0] = 1f;
                }
            });
        } catch (Throwable ignored) {}
        // Hides app shortcuts in drawer popups when that setting is on.
        Xp.hookAllMethods(type("popup.PopupContainerWithArrow"), "populateAndShowRows",
                new Xp.Callback() {
            // With HIDE_SHORTCUTS on, the first argument is set to 0 for drawer apps and drawer
            // folder members outside the private space.
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (!on(HIDE_SHORTCUTS)) return;
                Object target = get(param.thisObject, "itemInfo");
                if (!(type("model.data.AppInfo").isInstance(target) ||
                        DrawerFolders.isDrawerMember(target)) || privateItem(target))
                    return;
                param.args[0] = 0;
            }
        });
        // Acts only when the popup formats itself and is a PopupContainer for a non-private item.
        // It compacts the rows, matches the font, applies the frosted surface, and positions menus
        // that were not compacted.
        Xp.hookAllMethods(type("popup.ArrowPopup"), "assignMarginsAndBackgrounds", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                if (param.args.length <= 0 || param.args[0] != param.thisObject ||
                        !type("popup.PopupContainer").isInstance(param.thisObject) ||
                        privateItem(get(param.thisObject, "itemInfo"))) return;
                try { DrawerPopupLayout.compact((ViewGroup) param.thisObject); }
                catch (Throwable ignored) {}
                try { MenuFont.match((ViewGroup) param.thisObject); }
                catch (Throwable ignored) {}
                FrostedSurface.popup((ViewGroup) param.thisObject);
                try {
                    if (Xp.getAdditionalInstanceField(
                            param.thisObject, "zenleza_compact_menu") == null)
                        PopupAbove.place((ViewGroup) param.thisObject);
                } catch (Throwable ignored) {}
            }
        });
        // Compacted menus are placed again after each layout pass, since layout can move them.
        Xp.hookAllMethods(type("popup.ArrowPopup"), "onLayout",
                new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                if (Xp.getAdditionalInstanceField(
                        param.thisObject, "zenleza_compact_menu") != null)
                    DrawerPopupLayout.place((ViewGroup) param.thisObject);
            }
        });
        // Detaches an arrow that already has a parent, because addView throws for a child that
        // still has one.
        Xp.hookAllMethods(type("popup.ArrowPopup"), "addArrow", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                try {
                    Object arrow = get(param.thisObject, "mArrow");
                    if (arrow instanceof View && ((View) arrow).getParent() instanceof ViewGroup)
                        ((ViewGroup) ((View) arrow).getParent()).removeView((View) arrow);
                } catch (Throwable ignored) {}
            }
        });
        // Tints the arrow to the first frosted colour so it matches the popup body.
        Xp.hookAllMethods(type("popup.ArrowPopup"), "addArrow", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                if (!type("popup.PopupContainer").isInstance(param.thisObject) ||
                        privateItem(get(param.thisObject, "itemInfo"))) return;
                View arrow = (View) get(param.thisObject, "mArrow");
                if (arrow.getBackground() != null) arrow.getBackground().setColorFilter(
                        FrostedSurface.colors(arrow.getContext())[0], PorterDuff.Mode.SRC_IN);
            }
        });
        // Adds this module's rows to app and home folder popups.
        Xp.hookAllMethods(type("popup.ArrowPopup"), "show", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (!type("popup.PopupContainer").isInstance(param.thisObject))
                    return;
                Object menu = param.thisObject, target = get(menu, "itemInfo");
                // Frosted popups for non-private items stay fully opaque for 450ms after show
                // starts.
                if (frosted() && !privateItem(target))
                    openingUntil.put(menu, SystemClock.uptimeMillis() + 450);
                // Home-screen folders get the folder rows and nothing else; drawer folders
                // continue as app items.
                if (target != null && type("model.data.FolderInfo").isInstance(target)
                        && !DrawerFolders.isFolder(target)) {
                    try { addHomeFolderRows(menu, target); }
                    catch (Throwable ignored) {}
                    return;
                }
                Object info = target;
                if (identity(info) == null || privateItem(info)) return;
                // When ComposeMenu is active and the popup has no shortcut container, no rows are
                // added.
                if (ComposeMenu.active && get(menu, "systemShortcutContainer") == null) return;
                ViewGroup shortcuts = (ViewGroup) get(menu, "systemShortcutContainer");
                // A popup without a shortcut container gets a vertical one; an existing container
                // that already holds one of the module's rows is left unchanged.
                if (shortcuts == null) {
                    shortcuts = new LinearLayout(((View) menu).getContext());
                    ((LinearLayout) shortcuts).setOrientation(LinearLayout.VERTICAL);
                    ((ViewGroup) menu).addView(shortcuts);
                    set(menu, "systemShortcutContainer", shortcuts);
                }
                else if (shortcuts.findViewWithTag("zenleza_create") != null
                        || shortcuts.findViewWithTag("zenleza_rename") != null
                        || shortcuts.findViewWithTag("zenleza_icon") != null) return;
                if (on(DRAWER) || on(ICONS) || on(RENAME)) moveBubbleAboveHome(shortcuts);
                appRows(menu, info, shortcuts);
            }
        });
        Safe.run(ComposeMenu::install);
        Safe.run(() -> NavButtons.install(loader));
    }

    // Create folder · Change icon · Rename, then the privacy row.
    static void appRows(Object popup, Object info, ViewGroup shortcuts) {
        // "Create folder" is a leading row placed after "add to home screen"; the icon and rename
        // rows go at the end in that order.
        boolean app = type("model.data.AppInfo").isInstance(info);
        if (app && on(DRAWER)) addMenuRow(shortcuts, "Create folder", "zenleza_create",
                new View.OnClickListener() { @Override public void onClick(View clicked) {
                    call(popup, "close", Boolean.TRUE);
                    DrawerFolders.create(info);
                } }, true);
        if (on(ICONS)) addMenuRow(shortcuts, "Change icon", "zenleza_icon",
                new View.OnClickListener() { @Override public void onClick(View clicked) {
                    call(popup, "close", Boolean.TRUE);
                    LauncherIcon.choose(info, popup);
                } }, false);
        if (on(RENAME)) addMenuRow(shortcuts, "Rename", "zenleza_rename", new View.OnClickListener() {
            @Override public void onClick(View clicked) { call(popup, "close", Boolean.TRUE); rename(info); }
        }, false);
        // Drawer folders get no privacy row.
        if (app && DrawerFolders.isFolder(info)) return;
        PrivacyLock.addRow(shortcuts, popup, info);
    }

    // Home-screen folders: Rename and Sort.
    static void addHomeFolderRows(Object popup, Object info) {
        // The rename tag guards against adding the rows twice. Rename goes at index 0 and Sort at
        // index 1, with glyph types 1 and 9.
        ViewGroup shortcuts = (ViewGroup) get(popup, "systemShortcutContainer");
        if (shortcuts == null || shortcuts.findViewWithTag("zenleza_folder_rename") != null) return;
        ScatterEffect.arm(info);
        addFolderRow(shortcuts, "Rename", "zenleza_folder_rename", 1, 0, new View.OnClickListener() {
            @Override public void onClick(View view) { call(popup, "close", Boolean.TRUE); FolderSort.homeRename(info); }
        });
        addFolderRow(shortcuts, "Sort", "zenleza_folder_sort", 9, 1, new View.OnClickListener() {
            @Override public void onClick(View header) { toggleHomeSort(popup, shortcuts, header, info); }
        });
        PrivacyFolders.addHomeRow(shortcuts, popup, info);
    }

    // Expands or collapses the Auto (A–Z) and Custom choices below "Sort", animated.
    static void toggleHomeSort(final Object popup, final ViewGroup shortcuts, View header,
                               final Object info) {
        final Context c = shortcuts.getContext();
        View auto = shortcuts.findViewWithTag("zenleza_folder_sort_auto");
        View custom = shortcuts.findViewWithTag("zenleza_folder_sort_custom");
        // The two choice rows are built on the first toggle, inserted right under the Sort header,
        // and kept for later toggles.
        if (auto == null) {
            // The stored mode is FolderSort.AUTO (automatic A–Z sorting) or FolderSort.CUSTOM.
            int mode = FolderSort.homeMode(info);
            int at = shortcuts.indexOfChild(header);
            addFolderRow(shortcuts, "Auto (A\u2013Z)", "zenleza_folder_sort_auto", 13, at + 1,
                    new View.OnClickListener() { @Override public void onClick(View clicked) {
                        call(popup, "close", Boolean.TRUE);
                        if (FolderSort.homeMode(info) == FolderSort.AUTO) return;
                        DrawerFolderMenu.confirm("Sort apps?",
                                "Sort the apps in this folder from A to Z?",
                                new Runnable() {
                                    @Override public void run() { FolderSort.sortHome(info); }
                                });
                    } });
            addFolderRow(shortcuts, "Custom", "zenleza_folder_sort_custom", 14, at + 2,
                    new View.OnClickListener() { @Override public void onClick(View clicked) {
                        call(popup, "close", Boolean.TRUE);
                        FolderSort.setHomeMode(info, FolderSort.CUSTOM);
                    } });
            auto = shortcuts.findViewWithTag("zenleza_folder_sort_auto");
            custom = shortcuts.findViewWithTag("zenleza_folder_sort_custom");
            for (View row : new View[] {auto, custom}) {
                // The row matching the stored mode gets the check mark. AUTO marks Auto, and any
                // other mode marks Custom.
                boolean check = (row == auto) == (mode == FolderSort.AUTO);
                TextView label = (TextView) get(row, "mBubbleText");
                if (check) {
                    label.setText(label.getText() + "   \u2713");
                    row.setContentDescription(label.getText() + ", selected");
                }
                int indent = FrostedSurface.dp(c, 14);
                row.setPadding(row.getPaddingLeft() + indent, row.getPaddingTop(),
                        row.getPaddingRight(), row.getPaddingBottom());
                // Rows start collapsed.
                row.getLayoutParams().height = 0;
                row.setAlpha(0);
                // Rows in a popup carrying zenleza_panel get a cleared background; others copy the
                // header's fill.
                if (Xp.getAdditionalInstanceField(popup, "zenleza_panel")
                        != null) FrostedSurface.clearRow(row);
                else matchRow(row, header);
            }
        }
        final View[] rows = {auto, custom};
        // The open flag is flipped before animating, so a second tap during the animation reverses
        // it.
        Object state = Xp.getAdditionalInstanceField(shortcuts, "zenleza_sort_open");
        final boolean open = Boolean.TRUE.equals(state);
        Xp.setAdditionalInstanceField(shortcuts, "zenleza_sort_open", !open);

        try {
            View art = (View) get(header, "mIconView");
            ((LauncherGlyph) art.getBackground()).flip(!open);
        } catch (Throwable ignored) {}

        final int full = header.getHeight() > 0 ? header.getHeight() : FrostedSurface.dp(c, 48);
        // The animation starts from the rows' current height as a fraction of full, so reversing
        // halfway continues from there: 72px of 144 starts at 0.5.
        ValueAnimator animator =
                ValueAnimator.ofFloat((float) rows[0].getLayoutParams().height / full,
                        open ? 0f : 1f);
        animator.setDuration(open ? 200 : 260);
        animator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator anim) {
                float t = (Float) anim.getAnimatedValue();
                for (int i = 0; i < 2; i++) {
                    View row = rows[i];
                    int rowHeight = Math.max(0, Math.round(full * t));
                    row.getLayoutParams().height = rowHeight;
                    // The second row fades in slightly later than the first.
                    float local = Math.max(0f, Math.min(1f, (t - i * 0.15f) / (1f - i * 0.15f)));
                    row.setAlpha(local);
                    row.setTranslationY(-FrostedSurface.dp(c, 6) * (1f - local));
                }
                shortcuts.requestLayout();
            }
        });
        animator.start();
    }

    // Gives the row the source row's opaque fill with a ripple.
    static void matchRow(View row, View source) {
        // Base colour is looked up in order: the source's tint for its current state, then its
        // background fill, then its parent's; with none found the row is left unchanged.
        Integer base = null;
        try {
            ColorStateList tint = source.getBackgroundTintList();
            if (tint != null) base = tint.getColorForState(source.getDrawableState(),
                    tint.getDefaultColor());
        } catch (Throwable ignored) {}
        if (base == null) base = ComposeFrost.fillOf(source.getBackground());
        if (base == null && source.getParent() instanceof View)
            base = ComposeFrost.fillOf(((View) source.getParent()).getBackground());
        if (base == null) return;
        // The fill is forced opaque, and the ripple is light on dark themes and dark on light
        // ones; elevation and outline are cleared so no shadow shows.
        ColorDrawable fill = new ColorDrawable(base | 0xFF000000);
        row.setBackgroundTintList(null);
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(FrostedSurface.dark(row.getContext())
                        ? 0x22FFFFFF : 0x14000000), fill, null));
        row.setElevation(0f);
        row.setTranslationZ(0f);
        row.setOutlineProvider(null);
        row.setClipToOutline(false);
    }

    static void addFolderRow(ViewGroup container, String label, String tag, int glyphType,
                             int at, View.OnClickListener click) {
        Context context = container.getContext();
        // Rows use the launcher's own system_shortcut layout, found by name in the launcher
        // package, so they look like native rows.
        int id = context.getResources().getIdentifier("system_shortcut", "layout", context.getPackageName());
        View row = LayoutInflater.from(context).inflate(id, container, false);
        ((TextView) get(row, "mBubbleText")).setText(label);
        ((View) get(row, "mIconView")).setBackground(new LauncherGlyph(context, glyphType));
        row.setTag(tag);
        row.setContentDescription(label);
        row.setOnClickListener(click);
        // The index is clamped to the child count, so a position past the end appends.
        container.addView(row, Math.min(at, container.getChildCount()));
    }

    // Moves the bubble row just above the "add to home screen" row.
    static void moveBubbleAboveHome(ViewGroup shortcuts) {
        View bubble = null, home = null;
        // Rows are identified by the resource entry name of their tag's mLabelResId; rows without
        // a tag or without that field are skipped.
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            View child = shortcuts.getChildAt(i);
            Object shortcut = child.getTag();
            if (shortcut == null) continue;
            try {
                int textRes = ((Number) get(shortcut, "mLabelResId")).intValue();
                String resource = shortcuts.getResources().getResourceEntryName(textRes);
                if (resource.equals("bubble")) bubble = child;
                if (resource.equals("action_add_to_workspace")
                        || resource.equals("action_add_to_home_screen")) home = child;
            } catch (Throwable ignored) {}
        }
        // The bubble row is moved only when it sits below the home row; otherwise the order stays.
        if (bubble != null && home != null && shortcuts.indexOfChild(bubble) > shortcuts.indexOfChild(home)) {
            shortcuts.removeView(bubble);
            shortcuts.addView(bubble, shortcuts.indexOfChild(home));
        }
    }

    // Inflates a launcher "system_shortcut" row with our glyph; a leading row goes right
    // after the "add to home screen" row, others at the end.
    static void addMenuRow(ViewGroup shortcuts, String label, String tag, View.OnClickListener click,
                           boolean leading) {
        Context context = shortcuts.getContext();
        int id = context.getResources().getIdentifier("system_shortcut", "layout", context.getPackageName());
        View row = LayoutInflater.from(context).inflate(id, shortcuts, false);
        ((TextView) get(row, "mBubbleText")).setText(label);
        ((View) get(row, "mIconView")).setBackground(
                new LauncherGlyph(context, leading ? 0 : tag.equals("zenleza_icon") ? 2 : 1));
        row.setTag(tag);
        row.setContentDescription(label);
        row.setOnClickListener(click);
        int at = shortcuts.getChildCount();
        // A leading row goes right after the first "add to home screen" row; when none exists it
        // is appended.
        if (leading) for (int i = 0; i < shortcuts.getChildCount(); i++) {
            Object shortcut = shortcuts.getChildAt(i).getTag();
            if (shortcut == null) continue;
            try {
                int textRes = ((Number) get(shortcut, "mLabelResId")).intValue();
                String resource = context.getResources().getResourceEntryName(textRes);
                if (resource.equals("action_add_to_workspace") || resource.equals("action_add_to_home_screen")) {
                    at = i + 1;
                    break;
                }
            } catch (Throwable ignored) {}
        }
        shortcuts.addView(row, at);
    }

    /**
     * Opens an edit dialog prefilled with the current title. Reset stores an empty alias, which
     * label treats as no alias, and then refreshes.
     */
    static void rename(Object info) {
        Activity current = activity.get();
        String key = identity(info);
        if (current == null || key == null) return;
        EditText field = new EditText(current);
        field.setSingleLine(true);
        field.setText((CharSequence) get(info, "title"));
        field.selectAll();
        field.setPadding(dp(current, 24), dp(current, 16), dp(current, 24), dp(current, 16));
        AlertDialog confirmation = new AlertDialog.Builder(current)
                .setTitle("Rename app")
                .setView(field)
                .setMessage("This name appears on the home screen, in folders, the app drawer and launcher search.")
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        data.rename(key, "");
                        refresh();
                    }
                })
                .setPositiveButton("Save", null).create();
        FrostedSurface.show(confirmation);
        // Replaces the positive button's handler so invalid input keeps the dialog open.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View clicked) {
                String alias = field.getText().toString().trim();
                // The trimmed name must be 1 to 80 characters; a longer or blank name shows an
                // error on the field and keeps the dialog open.
                if (alias.length() == 0 || alias.length() > 80) {
                    field.setError("Use a name between 1 and 80 characters");
                    return;
                }
                // A failed save keeps the dialog open and shows a toast; only a successful save
                // dismisses it and refreshes.
                if (!data.rename(key, alias)) {
                    Toast.makeText(current, "Could not save the name", Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmation.dismiss();
                refresh();
            }
        });
    }

    /**
     * Rounds dp to the nearest pixel: 8dp at density 2.75 is 22px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One entry per distinct message, kept for the life of the process.
     */
    private static final Map<String, Boolean> logged = new HashMap<>();

    // Logs a failure once per message, so a path that keeps failing does not flood the log.
    static void logOnce(String message, Throwable t) {
        synchronized (logged) {
            // put returns the previous value, so non-null means this message was already logged;
            // the log call itself runs outside the lock.
            if (logged.put(message, Boolean.TRUE) != null) return;
        }
        SuiteLog.log(message, t);
    }

}
