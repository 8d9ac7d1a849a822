/*
 * Adds user-defined app folders to the all-apps drawer of the hooked launcher. Folder records live
 * in LauncherData. nativeInfo turns each record into a launcher FolderInfo with negative ids and a
 * container at or below CONTAINER, and the adapter hooks insert these as extra list items whose
 * cells bindFolder fills. Back, state and lifecycle hooks close an open drawer folder before the
 * launcher reacts, gated by the shared uptime stamps folderOpenedAt, folderClosedAt and
 * folderShutAt. Touch hooks arm a hold timer or a movement threshold that hands the icon to
 * DrawerDrag, and ModelWriter hooks keep drawer items out of the launcher database. The editing
 * methods each load the folder list, change it, save it and then refresh.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class DrawerFolders {

    /**
     * Flag bit in a drawer-folder adapter view type; the bind and type-check code clear it with
     * the mask 0xFEFFFFFF to get back the id bits.
     */
    static final int BASE = 0x1000000;
    /**
     * Container value given to every synthetic FolderInfo. Member shortcuts get CONTAINER minus
     * the folder id, so isDrawerMember's test of container <= CONTAINER covers both. For example,
     * a folder with id 5 has its members at -2000005.
     */
    static final int CONTAINER = -2000000;

    /**
     * Links the synthetic FolderInfo objects built by nativeInfo to their LauncherData folder ids.
     * Keys are weak, so infos the launcher lets go drop out. isFolder is plain membership in this
     * map, so only infos made here count as drawer folders.
     */
    static final Map<Object, Integer> folderIds = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set only while an animated handleClose runs on this thread, so the getIconsInReadingOrder
     * hook wraps a one-item result only on that close path.
     */
    private static final ThreadLocal<Boolean> closing = new ThreadLocal<>();
    /**
     * The view whose popup showPopup last opened, held weakly so a detached icon is not kept
     * alive.
     */
    static WeakReference<View> heldView = new WeakReference<>(null);

    static Object get(Object target, String name) { return LauncherFeatures.get(target, name); }
    static void set(Object target, String name, Object value) { LauncherFeatures.set(target, name, value); }
    static Object call(Object target, String name, Object... args) { return LauncherFeatures.call(target, name, args); }
    static Class<?> type(String name) { return LauncherFeatures.type(name); }
    /**
     * Either feature flag turns on drawer dragging, because a drag can end on a folder or on the
     * home target.
     */
    static boolean dragEnabled() {
        return LauncherFeatures.on("zenleza_drawer_folders")
             || LauncherFeatures.on("zenleza_drawer_home_target");
    }

    /**
     * Installs every hook at once. Alignment and open/close tracking go first, so the back hooks
     * below can already rely on openFolder and the timestamps.
     */
    static void install() throws Exception {
        DrawerFolderAlignment.install();

        installOpenTracking();

        // Back handling on the launcher activity subclass. Frosted dialogs are dismissed first.
        // Within 700 ms of a folder close the call is swallowed, so the same gesture does not also
        // leave all-apps. After that a tracked drawer folder is closed, or else the top floating
        // view, when it is a Folder whose info is a drawer folder.
        Xp.hookAllMethods(
                Xp.findClass("com.google.android.apps.nexuslauncher.NexusLauncherActivity", LauncherFeatures.loader),
                "onStateBack", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (FrostedSurface.dismissOpenDialogs()) { param.setResult(null); return; }
                // Example: a folder closed at uptime 10000 and back arrives at 10500; 500 < 700,
                // so this back is consumed and nothing else closes.
                boolean recent = SystemClock.uptimeMillis() - folderClosedAt < 700;
                Object abstractTop = null;
                // Looked up before any early return, and any failure is ignored, so a missing
                // getTopOpenView just leaves abstractTop null and only the tracked-folder path
                // applies.
                try { abstractTop = Xp.callStaticMethod(type("AbstractFloatingView"), "getTopOpenView", param.thisObject); }
                catch (Throwable ignored) {}
                View folder = openDrawerFolder();
                if (recent) { param.setResult(null); return; }
                if (folder != null) {
                    folderClosedAt = SystemClock.uptimeMillis();
                    call(folder, "close", Boolean.TRUE);
                    param.setResult(null);
                    return;
                }
                if (abstractTop != null && type("folder.Folder").isInstance(abstractTop)
                        && isFolder(get(abstractTop, "mInfo"))) {
                    folderClosedAt = SystemClock.uptimeMillis();
                    call(abstractTop, "close", Boolean.TRUE);
                    param.setResult(null);
                }
            }
        });

        // Stamps folderClosedAt for back callbacks on a drawer Folder. The 700 ms windows in the
        // other back hooks then swallow the rest of that gesture.
        final Xp.Callback folderClosedAtCallback = new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                try { if (type("folder.Folder").isInstance(param.thisObject)
                        && isFolder(get(param.thisObject, "mInfo"))) folderClosedAt = SystemClock.uptimeMillis(); }
                catch (Throwable ignored) {}
            }
        };

        // handleClose and animateClosed also run for closes that do not come from back, such as an
        // outside tap. Walking the current stack limits the stamp to calls reached from an onBack*
        // method or onStateBack.
        final Xp.Callback markClosedFromBackCallback = new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                try { if (!isFolder(get(param.thisObject, "mInfo"))) return;
                    for (StackTraceElement element : new Throwable().getStackTrace()) {
                        String method = element.getMethodName();
                        if (method.startsWith("onBack") || method.equals("onStateBack")) {
                            folderClosedAt = SystemClock.uptimeMillis(); return; } }
                } catch (Throwable ignored) {}
            }
        };

        for (String name : new String[]{"handleClose", "animateClosed"})
            Xp.hookAllMethods(type("folder.Folder"), name, markClosedFromBackCallback);
        // The same stamping callback goes on both the base floating view and Folder, which covers
        // a back method declared on either class.
        for (String name : new String[]{"onBackInvoked", "onBackPressed", "onBackStarted"}) {
            Xp.hookAllMethods(type("AbstractFloatingView"), name, folderClosedAtCallback);
            Xp.hookAllMethods(type("folder.Folder"), name, folderClosedAtCallback);
        }

        // Back-animation methods on the all-apps state, transition and swipe classes. Any class or
        // method that cannot be found is skipped by the catch. While a drawer folder is open, or
        // within 700 ms of its close, each such call returns null so all-apps does not animate
        // away. Only onBackInvoked closes the folder; onBackStarted only stamps the time.
        for (final String cls : new String[]{
                "com.android.launcher3.uioverrides.states.AllAppsState",
                "com.android.launcher3.LauncherState",
                "com.android.launcher3.allapps.AllAppsTransitionController",
                "com.android.launcher3.uioverrides.touchcontrollers.AllAppsSwipeController"})
            for (final String name : new String[]{
                    "onBackStarted", "onBackProgressed", "onBackInvoked",
                    "onBackCancelled", "startBackAnimation", "onBackAnimationStarted",
                    "handleBackInvoked"}) {
                try { Xp.hookAllMethods(Xp.findClass(cls, LauncherFeatures.loader), name, new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param param) {
                        View folder = openDrawerFolder();
                        boolean recent = SystemClock.uptimeMillis() - folderClosedAt < 700;
                        // With no folder open and no recent close, the launcher's own back
                        // animation runs untouched.
                        if (folder == null && !recent) return;
                        String method = ((Method) param.method).getName();

                        if (method.equals("onBackInvoked") && folder != null) {

                            folderClosedAt = SystemClock.uptimeMillis();
                            try { call(folder, "close", Boolean.TRUE); }
                            catch (Throwable ignored) {}
                        }
                        if (method.equals("onBackStarted") && folder != null) {

                            folderClosedAt = SystemClock.uptimeMillis();
                        }
                        param.setResult(null);
                    }
                }); } catch (Throwable ignored) {}
            }

        for (final String cls : new String[]{
                "com.android.launcher3.Launcher",
                "com.android.launcher3.uioverrides.QuickstepLauncher",
                "com.google.android.apps.nexuslauncher.NexusLauncherActivity"})
            try {
                // When a drawer folder is open, the back-animation callback the launcher hands out
                // is replaced by a proxy of the declared interface type. Its onBackInvoked closes
                // that folder and every other callback method does nothing. A class return type
                // cannot be proxied, so the launcher's own result is kept in that case.
                Xp.hookAllMethods(Xp.findClass(cls, LauncherFeatures.loader),
                        "getOnBackAnimationCallback", new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param param) {
                        final View folder = openDrawerFolder();
                        if (folder == null) return;
                        Class<?> type = ((Method) param.method).getReturnType();
                        if (!type.isInterface()) return;
                        param.setResult(Proxy.newProxyInstance(LauncherFeatures.loader,
                                new Class<?>[]{type}, new InvocationHandler() {
                            @Override public Object invoke(Object proxy, Method method, Object[] args) {
                                String name = method.getName();
                                if (name.equals("onBackInvoked")) {
                                    try {
                                        folderClosedAt = SystemClock.uptimeMillis();
                                        call(folder, "close", Boolean.TRUE);
                                    }
                                    catch (Throwable ignored) {}
                                    return null;
                                }
                                // Object methods reach the proxy too and have no target to forward
                                // to, so they are answered by identity here.
                                if (name.equals("equals")) return proxy == (args != null ? args[0] : null);
                                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                                if (name.equals("toString")) return "ZenleZaDrawerFolderBack";
                                return null;
                            }
                        }));
                    }
                });
            } catch (Throwable ignored) {}

        // Platform back dispatcher hooks. Registration wraps the callback at argument index 1,
        // which follows the priority int. Unregistration swaps an original for its wrapper, so the
        // dispatcher removes the object it actually holds. Class.forName fails where the class
        // does not exist, and the catch then skips both hooks.
        try {
            Class<?> dispatcher = Class.forName("android.window.WindowOnBackInvokedDispatcher");
            Xp.hookAllMethods(dispatcher, "registerOnBackInvokedCallback", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) { wrapBack(param, 1); }
            });
            Xp.hookAllMethods(dispatcher, "unregisterOnBackInvokedCallback", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                        if (param.args.length > 0 && wrappedBack.containsKey(param.args[0]))
                            param.args[0] = wrappedBack.get(param.args[0]); }
            });
        } catch (Throwable ignored) {}

        // Older back-press path on the base launcher: closes an open drawer folder with animation
        // and consumes the press.
        try {
            Xp.hookAllMethods(
                    Xp.findClass("com.android.launcher3.Launcher", LauncherFeatures.loader),
                    "onBackPressed", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    View folder = openDrawerFolder();
                    if (folder != null) {
                        folderClosedAt = SystemClock.uptimeMillis();
                        call(folder, "close", Boolean.TRUE);
                        param.setResult(null);
                    }
                }
            });
        } catch (Throwable ignored) {}

        // Any state change other than to ALL_APPS dismisses dialogs and closes drawer folders
        // without animation. Nothing happens while DrawerDrag reports an active drag, and nothing
        // happens when the ALL_APPS field cannot be read.
        Xp.hookAllMethods(type("statemanager.StateManager"), "goToState", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (param.args.length == 0 || DrawerDrag.active()) return;
                try {
                    if (param.args[0] == type("LauncherState").getField("ALL_APPS").get(null)) return;
                } catch (Throwable ignored) { return; }
                FrostedSurface.dismissOpenDialogs();
                closeDrawerFolder(false);
            }
        });

        // After a new intent reaches the launcher, dialogs are dismissed and drawer folders are
        // closed at once, unless a drawer drag is running.
        Xp.hookAllMethods(type("Launcher"), "onNewIntent", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                FrostedSurface.dismissOpenDialogs();
                if (!DrawerDrag.active()) closeDrawerFolder(false);
            }
        });

        // Pauses and stops close a folder only when the screen is not interactive or the keyguard
        // is locked. closeAnyFolder then closes the top Folder without animation, whether or not
        // it belongs to the drawer, while ordinary pauses leave an open folder alone.
        for (String name : new String[]{"onStop", "onPause"})
            Xp.hookAllMethods(type("Launcher"), name, new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    try {
                        Activity activity = (Activity) param.thisObject;
                        android.os.PowerManager power =
                                (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        android.app.KeyguardManager keyguard =
                                (android.app.KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                        if ((power != null && !power.isInteractive())
                                || (keyguard != null && keyguard.isKeyguardLocked())) {

                            FrostedSurface.dismissOpenDialogs();
                            closeAnyFolder(activity);
                        }
                    }
                    catch (Throwable ignored) {}
                }
            });

        // After resume the launcher state is read from the mState field, with getState() as the
        // fallback. Drawer folders are closed unless that state is ALL_APPS, so a folder does not
        // stay visible over another screen.
        Xp.hookAllMethods(type("Launcher"), "onResume", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                try {
                    Object stateManager = call(param.thisObject, "getStateManager");
                    Object state;
                    try { state = get(stateManager, "mState"); }
                    catch (Throwable notPresent) { state = call(stateManager, "getState"); }
                    if (state != type("LauncherState").getField("ALL_APPS").get(null))
                        closeDrawerFolder(false);
                }
                catch (Throwable ignored) {}
            }
        });

        // Delegates of drawer folders carry the zenleza_drawer_delegate mark set in build. For
        // them getLauncher answers null here, forEachVisibleWorkspacePage is skipped below, and
        // replaceFolderWithFinalItem answers false.
        Xp.hookAllMethods(type("folder.LauncherDelegate"), "getLauncher", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(param.thisObject, "zenleza_drawer_delegate")))
                    param.setResult(null); }
        });

        // Answering false keeps a drawer folder that is down to one item from being swapped for
        // that item.
        final Xp.Callback keepDrawerFolder = new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(param.thisObject, "zenleza_drawer_delegate")))
                    param.setResult(Boolean.FALSE); }
        };

        Xp.hookAllMethods(type("folder.LauncherDelegate"), "replaceFolderWithFinalItem", keepDrawerFolder);
        try { Xp.hookAllMethods(type("folder.LauncherDelegate$FallbackDelegate"),
                "replaceFolderWithFinalItem", keepDrawerFolder); } catch (Throwable ignored) {}

        Xp.hookAllMethods(type("folder.LauncherDelegate"), "forEachVisibleWorkspacePage", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(param.thisObject, "zenleza_drawer_delegate")))
                    param.setResult(null); }
        });

        Class<?> adapterClass = type("allapps.BaseAllAppsAdapter");
        // Only the two-argument onCreateViewHolder (parent, view type) is intercepted; other
        // overloads keep their normal behaviour.
        for (Method candidate : adapterClass.getDeclaredMethods()) {
            if (!candidate.getName().equals("onCreateViewHolder") || candidate.getParameterTypes().length != 2) continue;
            Xp.x().hook(candidate).intercept(new XposedInterface.Hooker() {
                public Object intercept(XposedInterface.Chain chain) throws Throwable {
                    java.util.List<?> args = chain.getArgs();
                    if (!folderType(((Number) args.get(1)).intValue())) return chain.proceed();

                    // Create the holder as a plain app icon (view type 256), then swap in a folder cell.
                    Object holder = chain.proceed(new Object[]{args.get(0), 256});
                    // A native app icon is created through the adapter's own setup and stored on
                    // the cell as an extra field; it is not added to the cell's layout.
                    View nativeIcon = (View) call(chain.getThisObject(), "getIconOnCreateSetup", new Object[]{args.get(0)});
                    FrameLayout cell = new FrameLayout(((ViewGroup) args.get(0)).getContext());
                    Xp.setAdditionalInstanceField(cell, "zenleza_native_app_cell", nativeIcon);
                    // Clipping is turned off so the 1.1x lift, the overshoot scaling and the
                    // preview animations can draw outside the cell bounds.
                    cell.setClipChildren(false);
                    cell.setClipToPadding(false);

                    // Width -1 is MATCH_PARENT. The height comes from the all-apps cell height of
                    // the device profile, and bindFolder checks it again on each bind.
                    int cellHeight = ((Number) get(get(call(get(chain.getThisObject(), "mActivityContext"),
                            "getDeviceProfile"), "mAllAppsProfile"), "cellHeightPx")).intValue();
                    cell.setLayoutParams(new ViewGroup.LayoutParams(-1, cellHeight));
                    set(holder, "itemView", cell);
                    return holder;
                }
            });
        }

        // Looks up the adapter item at the bound position; positions outside the list are left to
        // the launcher. For a folder view type the launcher's bind is skipped and the cell is
        // filled by bindFolder, using the id decoded from the type: 0x1000C02 masks to 0xC02, and
        // shifting right by 10 gives folder 3. warm then queues idle prebuilds of other folder
        // icons.
        Xp.hookAllMethods(adapterClass, "onBindViewHolder", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                java.util.List<?> items = (java.util.List<?>) get(get(param.thisObject, "mApps"), "mAdapterItems");
                int position = (Integer) param.args[1];
                if (position < 0 || position >= items.size()) return;
                int viewType = ((Number) get(items.get(position), "viewType")).intValue();
                if (!folderType(viewType)) return;

                param.setResult(null);
                FrameLayout cell = (FrameLayout) get(param.args[0], "itemView");
                android.content.Context context = (android.content.Context) get(param.thisObject, "mActivityContext");
                bindFolder(cell, context, (viewType & 0xFEFFFFFF) >>> 10);
                warm(context);
            }

            // Runs for every holder. MultiDrag refreshes its state on the recycled view first.
            // Only plain, non-private app icons are then registered in cells, so a drag can find
            // them as drop targets.
            @Override protected void afterHookedMethod(Xp.Param param) {
                View view = (View) get(param.args[0], "itemView");
                try { MultiDrag.rebound(view); } catch (Throwable ignored) {}
                if (!LauncherFeatures.on("zenleza_drawer_folders")) return;
                if (!type("model.data.AppInfo").isInstance(view.getTag())) return;
                if (LauncherFeatures.privateItem(view.getTag())) return;
                attachDrop(view);
            }
        });

        // Folder adapter items answer true, so they are counted like app items wherever the
        // adapter counts for accessibility.
        Xp.hookAllMethods(type("allapps.BaseAllAppsAdapter$AdapterItem"), "isCountedForAccessibility",
                new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (folderType(((Number) get(param.thisObject, "viewType")).intValue()))
                    param.setResult(Boolean.TRUE); }
        });

        // Rewrites the main app list before the launcher adds it with sections. This happens only
        // when the list being added is mApps itself and there are no search results. One adapter
        // item is made for each folder of the first app's user. Apps inside those folders are
        // removed from the flat list, the rest are sorted, the folder items go straight into
        // mAdapterItems, and the int first argument is moved forward by their count.
        Xp.hookAllMethods(type("allapps.AlphabeticalAppsList"), "addAppsWithSections", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (!LauncherFeatures.on("zenleza_drawer_folders")) return;
                if (param.args[1] != get(param.thisObject, "mApps")
                        || !((java.util.List<?>) get(param.thisObject, "mSearchResults")).isEmpty()) return;

                java.util.List<?> source = (java.util.List<?>) param.args[1];
                if (source.isEmpty()) return;

                java.util.List<Object> left = new java.util.ArrayList<>();
                String first = LauncherFeatures.identity(source.get(0));
                // Without an identity on the first app the user cannot be worked out, so the list
                // is left unchanged.
                if (first == null) return;

                // Identities begin with the user id and a '|'. For example, "10|..." gives user
                // 10. Only folders of that user are shown in this list.
                long user = Long.parseLong(first.substring(0, first.indexOf('|')));
                java.util.List<LauncherData.Folder> folderList = LauncherFeatures.data.folders();
                java.util.List<Object> icons = new java.util.ArrayList<>();

                // Each folder becomes an item with view type (id << 10) | 0x1000002. Folder 3
                // gives 3072 + 0x1000002 = 0x1000C02, which folderType accepts.
                for (LauncherData.Folder folder : folderList)
                    if (folder.user == user)
                        icons.add(Xp.newInstance(type("allapps.BaseAllAppsAdapter$AdapterItem"),
                                (folder.id << 10) | 0x1000002));

                Set<String> current = new HashSet<>();
                // Items without an identity, and private items, stay in the list untouched. Every
                // other item refreshes its entry in known. The labelled continue drops an app from
                // the flat list as soon as any folder of the same user holds it.
                outer: for (Object item : source) {
                    String identity = LauncherFeatures.identity(item);
                    if (identity == null || LauncherFeatures.privateItem(item)) { left.add(item); continue; }
                    known.put(identity, item);
                    current.add(identity);
                    for (LauncherData.Folder folder : folderList)
                        if (folder.user == user && folder.apps.contains(identity)) continue outer;
                    left.add(item);
                }

                boolean dropped = false;
                // Entries in known for this user that the launcher no longer lists are removed.
                // Folder cells built from them are then out of date, so a rebind is scheduled.
                for (Iterator<String> iterator = known.keySet().iterator(); iterator.hasNext(); ) {
                    String identity = iterator.next();
                    if (identity.startsWith(user + "|") && !current.contains(identity)) {
                        iterator.remove();
                        dropped = true;
                    }
                }
                if (dropped) scheduleRebind();
                sortStrict(left);

                ((java.util.List<Object>) get(param.thisObject, "mAdapterItems")).addAll(icons);
                param.args[0] = (Integer) param.args[0] + icons.size();
                param.args[1] = left;
            }
        });

        // Drawer folders skip the launcher's batch position update. Their layout lives in
        // LauncherData, and the ModelWriter hooks below stop their rows from being written.
        Xp.hookAllMethods(type("folder.Folder"), "updateItemLocationsInDatabaseBatch", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (isFolder(get(param.thisObject, "mInfo"))) param.setResult(null); }
        });

        // Same result as keepDrawerFolder, but the test uses the mInfo of the folder passed as the
        // first argument.
        Xp.hookAllMethods(type("folder.LauncherDelegate"), "replaceFolderWithFinalItem", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (isFolder(get(param.args[0], "mInfo"))) param.setResult(Boolean.FALSE); }
        });

        // For drawer folders the second setTitle argument is cleared before the call. Afterwards
        // the new title is copied into the stored record, with blank titles becoming "Folder", and
        // the data is saved and refreshed.
        Xp.hookAllMethods(type("model.data.FolderInfo"), "setTitle", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (isFolder(param.thisObject)) param.args[1] = null;
            }
            @Override protected void afterHookedMethod(Xp.Param param) {
                LauncherData.Folder match = record(param.thisObject);
                if (match == null) return;
                String name = String.valueOf(get(param.thisObject, "title")).trim();
                if (name.length() == 0) name = "Folder";
                java.util.List<LauncherData.Folder> folderList = LauncherFeatures.data.folders();
                // The record is looked up again in a fresh list, because save takes the whole list
                // that folders() returned.
                for (LauncherData.Folder candidate : folderList) if (candidate.id == match.id) candidate.name = name;
                LauncherFeatures.data.save(folderList);
                LauncherFeatures.refresh();
            }
        });

        // Any ItemInfo argument that is a drawer folder, a drawer member, or has an id of -2000000
        // or less cancels the write. nativeInfo gives folders ids of -2000000 minus their id and
        // members ids from -2100000 down, so every synthetic item matches.
        for (String name : new String[]{"updateItemInDatabase", "addOrMoveItemInDatabase",
                "addItemToDatabase", "moveItemInDatabase", "deleteItemFromDatabase"})
            Xp.hookAllMethods(type("model.ModelWriter"), name, new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    for (Object arg : param.args) {
                        if (arg == null || !type("model.data.ItemInfo").isInstance(arg)) continue;
                        int id = ((Number) get(arg, "id")).intValue();
                        if (isFolder(arg) || isDrawerMember(arg) || id <= -2000000) { param.setResult(null); return; }
                    }
                }
            });

        // Long-press drags started inside an open drawer folder do not use the launcher's drag.
        // The icon is armed, the parent is stopped from scrolling, the home target is armed, a
        // haptic tick plays and the popup opens. A later move past the threshold in touch or in
        // the popup intercept starts DrawerDrag.
        Xp.hookAllMethods(type("folder.Folder"), "startDrag", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (!isFolder(get(param.thisObject, "mInfo"))) return;
                View view = (View) param.args[0];
                param.setResult(null);
                Xp.setAdditionalInstanceField(view, "zenleza_drag_armed", Boolean.TRUE);
                lockScroll(view);
                DrawerHomeTarget.arm(view);
                Haptics.tick(view.getContext());
                showPopup(view);
            }
        });

        // Long-click on a non-private all-apps icon while dragging is enabled. When the list has
        // scrolled under the finger, the press is cleared and false is returned. Otherwise the
        // click is claimed with true and the icon is armed with a popup, in place of the
        // launcher's own drag.
        final Xp.Callback startDrawerDrag = new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                View view = (View) param.args[0];
                Object tag = view.getTag();
                if (!dragEnabled() || !type("model.data.AppInfo").isInstance(tag)) return;
                if (LauncherFeatures.privateItem(tag)) return;
                if (scrolled(view)) { view.setPressed(false); param.setResult(Boolean.FALSE); return; }

                param.setResult(Boolean.TRUE);
                Xp.setAdditionalInstanceField(view, "zenleza_drag_armed", Boolean.TRUE);
                lockScroll(view);
                DrawerHomeTarget.arm(view);
                showPopup(view);
            }
        };

        // The callback goes on the synthetic lambda class. When INSTANCE_ALL_APPS uses another
        // class, every method of that class that takes a View first and returns boolean gets it as
        // well.
        Xp.hookAllMethods(
                type("touch.ItemLongClickListener$$ExternalSyntheticLambda0"), "onLongClick", startDrawerDrag);
        try {
            Object allAppsInstance = type("touch.ItemLongClickListener").getField("INSTANCE_ALL_APPS").get(null);
            if (allAppsInstance != null && allAppsInstance.getClass() != type("touch.ItemLongClickListener$$ExternalSyntheticLambda0"))
                for (Method candidate : allAppsInstance.getClass().getDeclaredMethods()) {
                    Class<?>[] args = candidate.getParameterTypes();
                    if (args.length >= 1 && View.class.isAssignableFrom(args[0])
                            && candidate.getReturnType() == boolean.class)
                        Xp.hookMethod(candidate, startDrawerDrag);
                }
        } catch (Throwable ignored) {}

        // The accessibility "start drag" action in all-apps passes the icon as the second
        // argument. App icons go to DrawerDrag after any open popup is closed.
        Xp.hookAllMethods(type("touch.AllAppsItemCustomActionsListener"), "onStartDrag", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                View view = (View) param.args[1];
                if (view == null || !dragEnabled() || LauncherFeatures.privateItem(view.getTag())
                        || !type("model.data.AppInfo").isInstance(view.getTag())) return;

                param.setResult(null);
                closePopup();
                startDrag(view);
            }
        });
        // The workspace-side custom action passes the view first. Only drawer folder cells and
        // their member shortcuts are taken over here.
        Xp.hookAllMethods(type("touch.WorkspaceItemCustomActionsListener"), "onStartDrag", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                View view = (View) param.args[0];
                if (view == null || !dragEnabled()
                        || !isFolder(view.getTag()) && !isDrawerMember(view.getTag())) return;

                param.setResult(null);
                closePopup();
                startDrag(view);
            }
        });

        // Icon touches feed touch before and touched after the launcher's handler. touched needs
        // the handler's result to know whether the down was consumed.
        Xp.hookAllMethods(type("BubbleTextView"), "onTouchEvent", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) { touch(param); }
            @Override protected void afterHookedMethod(Xp.Param param) { touched(param); }
        });

        // FolderIcon gets the same pair through its own onTouchEvent(MotionEvent), but only when
        // its tag is a drawer folder.
        final Class<?> folderIcon = type("folder.FolderIcon");
        try {
            Xp.hookMethod(folderIcon.getMethod("onTouchEvent", android.view.MotionEvent.class),
                    new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    if (folderIcon.isInstance(param.thisObject)
                            && isFolder(((View) param.thisObject).getTag())) touch(param); }
                @Override protected void afterHookedMethod(Xp.Param param) {
                    if (folderIcon.isInstance(param.thisObject)
                            && isFolder(((View) param.thisObject).getTag())) touched(param); }
            });
        } catch (Throwable ignored) {}

        // While a popup is open for an armed app or drawer member, a finger that moves far enough
        // closes the popup without animation and starts DrawerDrag. The threshold compares squared
        // distance with slop * slop << 2, which is twice the slop in distance: with slop 8 that is
        // 256, or 16 px. The event is then consumed and the recorded down is removed.
        Xp.hookAllMethods(type("popup.PopupContainerWithArrow"), "onInterceptTouchEvent", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                if (!dragEnabled()) return;
                View view = (View) get(param.thisObject, "originalView");
                Object tag = view.getTag();
                if (!Boolean.TRUE.equals(Xp.getAdditionalInstanceField(view, "zenleza_drag_armed"))
                        || !(type("model.data.AppInfo").isInstance(tag) || isDrawerMember(tag))) return;

                android.view.MotionEvent event = (android.view.MotionEvent) param.args[0];
                float[] down = downs.get(view);
                if (down == null || event.getActionMasked() != android.view.MotionEvent.ACTION_MOVE) return;

                // Keeps a pending hold's position current, so a hold that fires later starts the
                // drag where the finger is.
                if (hold != null && hold.view == view) { hold.x = event.getRawX(); hold.y = event.getRawY(); }
                float dx = event.getRawX() - down[0], dy = event.getRawY() - down[1];
                int slop = android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (dx * dx + dy * dy < slop * slop << 2) return;

                cancelHold();
                call(param.thisObject, "close", Boolean.FALSE);
                if (startDrag(view)) allowIntercept(view);

                param.setResult(Boolean.TRUE);
                downs.remove(view);
            }
        });
    }

    /**
     * Sorts in place only the items that have an identity and are not private; every other item
     * stays at its index. slots keeps the indexes that take part, and titles and keys are read
     * once per item into identity maps. Example: [A "z", P private, B "a"] has slots 0 and 2; if
     * DrawerOrder puts B first, the result is [B, P, A].
     */
    static void sortStrict(java.util.List<Object> items) {
        java.util.List<Integer> slots = new java.util.ArrayList<>();
        java.util.List<Object> movable = new java.util.ArrayList<>();
        final Map<Object, String> titles = new IdentityHashMap<>();
        final Map<Object, String> keys = new IdentityHashMap<>();

        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (LauncherFeatures.privateItem(item)) continue;
            String identity = LauncherFeatures.identity(item);
            if (identity == null) continue;
            slots.add(i);
            movable.add(item);
            keys.put(item, identity);
            titles.put(item, String.valueOf(get(item, "title")));
        }

        java.util.Collections.sort(movable, new java.util.Comparator<Object>() {
            @Override public int compare(Object a, Object b) {
                return DrawerOrder.compare(titles.get(a), keys.get(a), titles.get(b), keys.get(b)); }
        });
        for (int i = 0; i < slots.size(); i++) items.set(slots.get(i), movable.get(i));
    }

    /**
     * Uses the title of the last app object seen under this identity, or the identity string
     * itself when the app is not in known.
     */
    static String displayName(String identity) {
        Object info = known.get(identity);
        return info == null ? identity : String.valueOf(get(info, "title"));
    }

    /**
     * True for the folder info itself (container equal to CONTAINER) and for its members
     * (CONTAINER minus the id). A missing or non-numeric field counts as false.
     */
    static boolean isDrawerMember(Object info) {
        try { return ((Number) get(info, "container")).intValue() <= CONTAINER; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Links each original back callback to its proxy by identity. A second registration reuses the
     * same wrapper, and unregistration can swap it back in.
     */
    private static final Map<Object, Object> wrappedBack =
            Collections.synchronizedMap(new IdentityHashMap<>());

    // Wraps the launcher's back callbacks so a back gesture closes an open drawer folder first.
    private static void wrapBack(final Xp.Param param, final int index) {
        if (param.args.length <= index || param.args[index] == null) return;
        final Object original = param.args[index];
        // Only callbacks whose class comes from the launcher's class loader are wrapped; all
        // others are registered unchanged.
        if (original.getClass().getClassLoader() != LauncherFeatures.loader) return;

        if (wrappedBack.containsKey(original)) {
            param.args[index] = wrappedBack.get(original);
            return;
        }

        // Collects every android.window interface from the whole class chain, so the proxy passes
        // the same type checks as the original. With none found the callback is left as it is.
        java.util.List<Class<?>> interfaces = new java.util.ArrayList<>();
        for (Class<?> cls = original.getClass(); cls != null; cls = cls.getSuperclass())
            for (Class<?> iface : cls.getInterfaces())
                if (iface.getName().startsWith("android.window.") && !interfaces.contains(iface))
                    interfaces.add(iface);
        if (interfaces.isEmpty()) return;

        Object wrapper = Proxy.newProxyInstance(LauncherFeatures.loader,
                interfaces.toArray(new Class<?>[0]), new InvocationHandler() {
            // Whether the gesture now in progress belongs to a drawer folder. It is decided at
            // onBackStarted, kept through progress calls, and cleared on invoke or cancel, so
            // later calls of a claimed gesture never reach the launcher.
            private boolean mine;
            @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("equals")) return proxy == (args != null ? args[0] : null);
                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                if (name.equals("toString")) return "ZenleZaBack(" + String.valueOf(original) + ")";

                if (name.equals("onBackStarted")) {
                    mine = openDrawerFolder() != null;
                    // A folder shut less than 250 ms before the gesture started still claims it.
                    // Example: shut at 5000 and started at 5100, so the launcher does not also
                    // act. An unclaimed start sets folderClosedAt to 0, so the 700 ms windows
                    // elsewhere do not swallow a fresh back.
                    boolean justClosed = SystemClock.uptimeMillis() - folderShutAt < 250;
                    if (!mine && justClosed) {

                        mine = true;
                        folderClosedAt = SystemClock.uptimeMillis();
                    }
                    else if (!mine) folderClosedAt = 0;
                }

                // onBackInvoked without a claimed start, such as a back with no progress phase, is
                // still taken while a drawer folder is open.
                if (mine || (name.equals("onBackInvoked") && openDrawerFolder() != null)) {
                    if (name.equals("onBackInvoked")) {
                        mine = false;
                        View folder = openDrawerFolder();
                        if (folder != null) try {
                            folderClosedAt = SystemClock.uptimeMillis();
                            call(folder, "close", Boolean.TRUE);
                        } catch (Throwable ignored) {}
                    }
                    if (name.equals("onBackCancelled")) mine = false;
                    return null;
                }
                // Calls not claimed go to the original. InvocationTargetException is unwrapped so
                // the original's own exception reaches the dispatcher.
                try { return method.invoke(original, args); }
                catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
            }
        });
        wrappedBack.put(original, wrapper);
        param.args[index] = wrapper;
    }

    /**
     * Extra-field keys on a Folder view holding its last open and close uptimes; comparing the two
     * gives the recorded state.
     */
    private static final String OPEN_KEY = "zenleza_opened_at";

    private static final String CLOSE_KEY = "zenleza_closed_at";

    /**
     * The drawer folder view last marked open, held weakly; markShut clears it for that same view.
     */
    private static WeakReference<View> openFolder = new WeakReference<>(null);

    /**
     * Uptime of the last markOpen; the click guard uses it to block taps in the first 200 ms and
     * to limit the after-close guard to the last minute.
     */
    static volatile long folderOpenedAt;

    /**
     * Uptime of the last close caused by back. The back hooks treat 700 ms after it as the same
     * gesture, and wrapBack sets it to 0 on an unclaimed start.
     */
    static volatile long folderClosedAt;

    /**
     * Uptime at which a folder recorded as open was shut. It drives the 250 ms claim in wrapBack,
     * the 300 ms click guard and the 700 ms busy window.
     */
    static volatile long folderShutAt;

    static void markOpen(View folder, String how) {
        if (folder == null) return;
        long now = SystemClock.uptimeMillis();
        // Stamping the view itself, not only the globals, lets openByRecord answer for each folder
        // when several Folder views are in the drag layer.
        Xp.setAdditionalInstanceField(folder, OPEN_KEY, now);
        openFolder = new WeakReference<>(folder);
        folderOpenedAt = now;
    }

    /**
     * Views never marked open are ignored, so workspace folders do not move the timestamps.
     * wasOpen holds only when the close stamp is missing or older than the open stamp, so of the
     * close calls in one sequence only the first sets folderShutAt. Example: opened at 1000 and
     * closed at 2000, so folderShutAt = 2000; handleClose at 2001 sees 2000 >= 1000 and leaves it
     * alone.
     */
    static void markShut(View folder, String how) {
        long now = SystemClock.uptimeMillis();
        Object openedAt = Xp.getAdditionalInstanceField(folder, OPEN_KEY);
        if (!(openedAt instanceof Long)) return;
        Object closedAt = Xp.getAdditionalInstanceField(folder, CLOSE_KEY);
        boolean wasOpen = !(closedAt instanceof Long) || (Long) closedAt < (Long) openedAt;
        Xp.setAdditionalInstanceField(folder, CLOSE_KEY, now);
        if (openFolder.get() == folder) openFolder = new WeakReference<>(null);
        if (wasOpen) folderShutAt = now;
    }

    /**
     * Returns null for a folder with no open stamp, so callers can fall back to folderShown;
     * otherwise true means the open is newer than any close.
     */
    static Boolean openByRecord(View folder) {
        Object openedAt = Xp.getAdditionalInstanceField(folder, OPEN_KEY);
        if (!(openedAt instanceof Long)) return null;
        Object closedAt = Xp.getAdditionalInstanceField(folder, CLOSE_KEY);
        return !(closedAt instanceof Long) || (Long) closedAt < (Long) openedAt;
    }

    private static void installOpenTracking() {
        installOneAppClose();
        try {
            // For a two-argument animateOpen with a one-item list, the list is wrapped in OneApp,
            // so the first size check inside sees at least two items. After the call, drawer
            // folders are recorded as open.
            Xp.hookAllMethods(type("folder.Folder"), "animateOpen", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        if (param.args.length == 2 && param.args[1] instanceof java.util.List
                                && ((java.util.List<?>) param.args[1]).size() == 1
                                && param.thisObject instanceof View)
                            param.args[1] = new OneApp((java.util.List<?>) param.args[1]);
                    } catch (Throwable ignored) {}
                }
                @Override protected void afterHookedMethod(Xp.Param param) {
                    View folder = (View) param.thisObject;
                    if (drawerFolderView(folder)) markOpen(folder, "animateOpen");
                }
            });
            // Each method on the close path stamps through markShut, which keeps only the first of
            // them. close is also hooked on the floating-view base class, which covers a close
            // declared there and not on Folder.
            for (final String name : new String[]{"close", "handleClose", "animateClosed", "closeComplete"}) {
                Xp.Callback shut = new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param param) {
                        if (param.thisObject instanceof View) markShut((View) param.thisObject, name);
                    }
                };
                Xp.hookAllMethods(type("folder.Folder"), name, shut);
                if (name.equals("close")) try {
                    Xp.hookAllMethods(type("AbstractFloatingView"), name, shut);
                } catch (Throwable ignored) {}
            }
            installClickGuard();
        } catch (Throwable ignored) {}
    }

    /**
     * Blocks launcher clicks that arrive around a drawer folder's open or close; the drawer folder
     * cell itself is left out. A click is dropped when it lands outside the open folder, inside it
     * within 200 ms of opening, or with no folder open within 300 ms of a shut, the last only when
     * a folder opened in the past minute. Example: shut at 8000 and a click at 8150, 150 < 300, so
     * it is dropped.
     */
    private static void installClickGuard() {
        try {
            Xp.hookAllMethods(Xp.findClass(
                    "com.android.launcher3.touch.ItemClickHandler", LauncherFeatures.loader),
                    "onClick", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    if (param.args.length != 1 || !(param.args[0] instanceof View)) return;
                    View view = (View) param.args[0];
                    if (Xp.getAdditionalInstanceField(view, "zenleza_drawer_folder_cell") != null) return;

                    long now = SystemClock.uptimeMillis();
                    View open = openFolder.get();
                    boolean inside = open != null && isInside(view, open);

                    // The reason text is only tested for null; any non-null value cancels the
                    // click.
                    String reason = null;
                    if (open != null && !inside) reason = "outside the open folder";
                    else if (inside && now - folderOpenedAt < 200) reason = "folder opened " + (now - folderOpenedAt) + " ms ago";
                    else if (open == null && now - folderShutAt < 300 && now - folderOpenedAt < 60000)
                        reason = "folder closed " + (now - folderShutAt) + " ms ago";
                    if (reason == null) return;

                    param.setResult(null);
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Walks up the parents only, so the container itself does not count as inside.
     */
    private static boolean isInside(View view, View container) {
        for (android.view.ViewParent p = view.getParent(); p != null; p = p.getParent())
            if (p == container) return true;
        return false;
    }

    /**
     * Finds the open drawer folder in three steps. The tracked view is used when it is attached
     * and shown. Otherwise the drag layer is scanned from the top child down, with the open/close
     * record deciding and folderShown as the fallback for unrecorded views. Last, the whole window
     * tree is searched.
     */
    static View openDrawerFolder() {
        View tracked = openFolder.get();
        if (tracked != null && tracked.isAttachedToWindow() && tracked.isShown()) return tracked;

        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return null;
        try {
            ViewGroup dragLayer = (ViewGroup) call(activity, "getDragLayer");
            for (int i = dragLayer.getChildCount() - 1; i >= 0; i--) {
                View child = dragLayer.getChildAt(i);
                if (type("folder.Folder").isInstance(child) && drawerFolderView(child)) {
                    Boolean recorded = openByRecord(child);
                    if (recorded != null ? recorded && child.isShown() : folderShown(child))
                        return child;
                }
            }
        } catch (Throwable ignored) {}

        try { return findShownFolder(activity.getWindow().getDecorView()); }
        catch (Throwable ignored) {}
        return null;
    }

    /**
     * Depth-first search that visits the last child first, so the top-drawn folder wins. Invisible
     * branches are cut off, and a Folder that is not a drawer folder ends the search on its
     * branch.
     */
    private static View findShownFolder(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (type("folder.Folder").isInstance(view)) {
            if (!drawerFolderView(view)) return null;
            Boolean recorded = openByRecord(view);
            return (recorded != null ? recorded : folderShown(view)) ? view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findShownFolder(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * handleClose(true) sets the closing flag for the length of the call. A getIconsInReadingOrder
     * call made during it that returns exactly one icon gets a OneApp list. The flag is cleared on
     * first use and again after handleClose, so at most one result per close is wrapped.
     */
    static void installOneAppClose() {
        try {
            Xp.hookAllMethods(type("folder.Folder"), "handleClose", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    if (param.args.length == 1 && Boolean.TRUE.equals(param.args[0])
                            && param.thisObject instanceof View) closing.set(Boolean.TRUE);
                }
                @Override protected void afterHookedMethod(Xp.Param param) { closing.remove(); }
            });
            Xp.hookAllMethods(type("folder.Folder"), "getIconsInReadingOrder", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    if (!Boolean.TRUE.equals(closing.get())) return;
                    closing.remove();
                    Object value = param.getResult();
                    if (!(value instanceof java.util.List)) return;
                    java.util.List<?> list = (java.util.List<?>) value;
                    if (list.size() == 1) param.setResult(new OneApp(list));
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * A Folder is a drawer folder when its info is registered in folderIds, or when its delegate
     * carries the mark set in build. The second test still works after mInfo has been replaced.
     */
    static boolean drawerFolderView(View view) {
        try {
            Object info = get(view, "mInfo");
            if (info != null && isFolder(info)) return true;
        } catch (Throwable ignored) {}
        try {
            Object delegate = get(view, "mLauncherDelegate");
            return delegate != null && Xp.getAdditionalInstanceField(
                    delegate, "zenleza_drawer_delegate") != null;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Asks isOpen(), then the mIsOpen field, and last uses a visibility test. Views made
     * transparent by closeDrawerFolder carry zenleza_hidden_close, so they count as closed even
     * while still attached.
     */
    static boolean folderShown(View view) {
        try {
            Object open = call(view, "isOpen");
            if (Boolean.TRUE.equals(open)) return true;
        } catch (Throwable ignored) {}
        try {
            Object open = get(view, "mIsOpen");
            if (Boolean.TRUE.equals(open)) return true;
        } catch (Throwable ignored) {}
        return view.isAttachedToWindow() && view.isShown() && view.getAlpha() > 0.05f
                && !Boolean.TRUE.equals(Xp.getAdditionalInstanceField(view, "zenleza_hidden_close"));
    }

    /**
     * Closes each drawer Folder in the drag layer. An open one gets close(animate), and an
     * animated close is left to finish. Otherwise a running animator is ended at once, or a folder
     * that is not open but still attached gets alpha 0 and the hidden mark. The loop runs from the
     * end because close can remove children.
     */
    static void closeDrawerFolder(boolean animate) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        try {
            ViewGroup dragLayer = (ViewGroup) call(activity, "getDragLayer");
            for (int i = dragLayer.getChildCount() - 1; i >= 0; i--) {
                View child = dragLayer.getChildAt(i);
                if (!type("folder.Folder").isInstance(child) || !isFolder(get(child, "mInfo"))) continue;

                boolean open = false;
                try { open = Boolean.TRUE.equals(get(child, "mIsOpen")); } catch (Throwable ignored) {}
                if (open) {
                    call(child, "close", animate);
                    if (animate) continue;
                }

                Object animator = null;
                try { animator = get(child, "mCurrentAnimator"); } catch (Throwable ignored) {}
                if (animator instanceof Animator && ((Animator) animator).isRunning())
                    ((Animator) animator).end();
                else if (child.getParent() == dragLayer && !open) {

                    child.setAlpha(0f);
                    Xp.setAdditionalInstanceField(child, "zenleza_hidden_close", Boolean.TRUE);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Closes the top floating view without animation, whatever its info, provided it is a Folder;
     * errors go to the caller.
     */
    static void closeAnyFolder(Activity activity) {
        Object folder = Xp.callStaticMethod(type("AbstractFloatingView"), "getTopOpenView", activity);
        if (folder != null && type("folder.Folder").isInstance(folder)) call(folder, "close", Boolean.FALSE);
    }

    /**
     * Remembers the icon and shows the launcher's normal app-icon popup for it.
     */
    static void showPopup(View view) {
        heldView = new WeakReference<>(view);
        Activity activity = LauncherFeatures.activity.get();
        if (activity != null) call(get(activity, "mPopupControllerForAppIcons"), "show", view);
    }

    /**
     * Closes the drawer folder menu first, then any launcher popup, without animation so a drag
     * can begin at once.
     */
    static void closePopup() {
        DrawerFolderMenu.dismiss();
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        try {
            Object popup = Xp.callStaticMethod(type("popup.PopupContainer$Companion"), "getOpen", activity);
            if (popup != null) call(popup, "close", Boolean.FALSE);
        } catch (Throwable ignored) {}
    }

    /**
     * Delayed long-hold started by touched on ACTION_DOWN; touch moves keep x and y current. It
     * runs only when it is still the current hold and not cancelled, the view is attached, the
     * finger is still down (an entry in downs), dragging is on and the list has not scrolled.
     * Disarming first keeps the move path from starting a second drag.
     */
    static final class Hold implements Runnable {
        final View view; float x, y; boolean cancelled;
        Hold(View view, float x, float y) { this.view = view; this.x = x; this.y = y; }
        @Override public void run() {
            if (cancelled || hold != this) return;
            hold = null;
            if (!view.isAttachedToWindow() || !downs.containsKey(view)
                    || !dragEnabled() || scrolled(view)) return;

            Xp.setAdditionalInstanceField(view, "zenleza_drag_armed", Boolean.FALSE);
            if (startDrag(view)) { allowIntercept(view); DrawerDrag.move(x, y); }
        }
    }

    /**
     * Hold time counted from the event's down time, not from when touched runs.
     */
    static final long HOLD_MS = 1500;

    /**
     * Plays a short pulse when a drawer folder icon is long-pressed. The pivot sits on the folder
     * preview circle when the background exposes its offsets and a positive size; otherwise it is
     * half the width across and 36% of the width below the top padding. Width 100 with padding 10
     * gives (50, 46). The steps are 1.03 over 90 ms, 1 over 60 ms, 1.1 over 200 ms, then 1 over
     * 150 ms after a 260 ms delay.
     */
    static void lift(final View v) {
        try {
            v.animate().cancel();

            float pivotX = v.getWidth() / 2f;
            float pivotY = v.getPaddingTop() + v.getWidth() * 0.36f;
            try {
                Object bg = get(v, "mBackground");
                Object ox = get(bg, "basePreviewOffsetX"), oy = get(bg, "basePreviewOffsetY");
                Object size = get(bg, "previewSize");
                if (ox instanceof Number && oy instanceof Number && size instanceof Number
                        && ((Number) size).intValue() > 0) {
                    float offX = ((Number) ox).floatValue();
                    pivotX = offX + ((Number) size).floatValue() / 2f;
                    pivotY = ((Number) oy).floatValue() + ((Number) size).floatValue() / 2f;
                }
            } catch (Throwable ignored) {}
            v.setPivotX(pivotX); v.setPivotY(pivotY);

            final android.view.animation.Interpolator out = new android.view.animation.DecelerateInterpolator(1.6f);
            final android.view.animation.Interpolator in = new android.view.animation.AccelerateDecelerateInterpolator();

            v.animate().scaleX(1.03f).scaleY(1.03f).setDuration(90).setInterpolator(out)
                    .withEndAction(new Runnable() { @Override public void run() {
                v.animate().scaleX(1f).scaleY(1f).setDuration(60).setInterpolator(in)
                .withEndAction(new Runnable() { @Override public void run() {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).setInterpolator(out)
                    .withEndAction(new Runnable() { @Override public void run() {

                        v.animate().scaleX(1f).scaleY(1f).setStartDelay(260).setDuration(150)
                                .setInterpolator(in)
                                .withEndAction(new Runnable() { @Override public void run() {
                            // The view's property animator keeps its start delay for later
                            // animations, so it is set back to zero at the end.
                            v.animate().setStartDelay(0); } })
                         .start();
                    } }).start();
                } }).start();
            } }).start();
        } catch (Throwable ignored) {}
    }

    /**
     * Undoes lift at once, including its delay, so the drag begins from the icon's normal size.
     */
    static void settle(View v) {
        if (v == null) return;
        try {
            v.animate().cancel();
            v.animate().setStartDelay(0);
            v.setScaleX(1f); v.setScaleY(1f);
        } catch (Throwable ignored) {}
    }

    /**
     * Copies text colour and shadow from a drawer app label onto the folder name. When the label's
     * class differs from the source's class, plainShadow zeroes its own extra shadow colours, so
     * only the copied shadow shows.
     */
    static void styleLabel(View view, View anchor) {
        Object label = get(view, "mFolderName");
        if (!(label instanceof TextView)) return;
        TextView textView = (TextView) label;

        Object[] style = drawerLabelStyle(anchor.getContext(), anchor);
        if (style != null) {
            textView.setTextColor((android.content.res.ColorStateList) style[0]);
            textView.setShadowLayer((Float) style[1], (Float) style[2], (Float) style[3], (Integer) style[4]);
            if (!textView.getClass().getName().equals(style[5])) plainShadow(textView);
        }
    }

    /**
     * Last label style found, and the uiMode it was taken under; -1 means nothing is cached yet.
     */
    private static Object[] labelStyle;
    private static int labelStyleMode = -1;

    /**
     * Prefers a live app icon among the anchor's siblings, which also refreshes the cache. With
     * none, the cache is used when uiMode is unchanged; otherwise the all_apps_icon layout is
     * inflated as a probe. The result holds colours, shadow radius, dx, dy, shadow colour and the
     * source class name, or null when no source is found.
     */
    static Object[] drawerLabelStyle(android.content.Context context, View anchor) {
        int mode = context.getResources().getConfiguration().uiMode;
        TextView source = null;
        if (anchor != null && anchor.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) anchor.getParent();
            for (int i = 0; i < parent.getChildCount() && source == null; i++) {
                View child = parent.getChildAt(i);
                if (type("BubbleTextView").isInstance(child)
                        && type("model.data.AppInfo").isInstance(child.getTag()))
                    source = (TextView) child;
            }
        }
        if (source == null && labelStyle != null && labelStyleMode == mode) return labelStyle;

        if (source == null) {
            int layout = context.getResources().getIdentifier("all_apps_icon", "layout", context.getPackageName());
            if (layout != 0) {
                View probe = android.view.LayoutInflater.from(context).inflate(layout, null, false);
                if (probe instanceof TextView) source = (TextView) probe;
            }
        }
        if (source == null) return null;

        labelStyle = new Object[]{ source.getTextColors(), source.getShadowRadius(), source.getShadowDx(),
                source.getShadowDy(), source.getShadowColor(), source.getClass().getName() };
        labelStyleMode = mode;
        return labelStyle;
    }

    /**
     * Sets each of the four listed colour fields to 0 on the first class in the shadow info's
     * chain that declares it. Missing fields are skipped and the label is redrawn.
     */
    static void plainShadow(TextView tv) {
        Object info;
        try {
            info = get(tv, "mShadowInfo");
            if (info == null) return;
        } catch (Throwable ignored) { return; }
        for (String name : new String[]{ "ambientShadowColor", "keyShadowColor",
                "mAmbientShadowColor", "mKeyShadowColor" }) {
            for (Class<?> cursor = info.getClass();
                    cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    field.setInt(info, 0);
                    break;
                } catch (Throwable ignored) {}
            }
        }
        tv.invalidate();
    }

    /**
     * Touched only on the main thread, through the handler below.
     */
    private static boolean rebindPending;

    /**
     * Merges repeated requests into one immediate rebind plus one more after 350 ms. The flag
     * clears when the first runs, so later requests schedule a new pair.
     */
    static void scheduleRebind() {
        if (rebindPending) return; rebindPending = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() { @Override public void run() {
            rebindPending = false; try { rebindStale(); } catch (Throwable ignored) {} } });
        handler.postDelayed(new Runnable() { @Override public void run() {
            try { rebindStale(); } catch (Throwable ignored) {} } }, 350);
    }

    /**
     * Draws the view into a new ARGB bitmap of its current size, so the old look can fade out
     * after a rebind; a zero-size view gives null.
     */
    private static android.graphics.Bitmap snapshot(View v) {
        try {
            if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return null;
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            v.draw(new android.graphics.Canvas(bitmap));
            return bitmap;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Puts a bitmap ghost of the old icon into the cell overlay at the new icon's place. The new
     * icon fades in over 120 ms and grows from 0.55 with overshoot over 380 ms. Over 220 ms the
     * ghost shrinks 12% from each side and fades: width 100 at t = 0.5 gives an inset of 6 and
     * alpha 128. The ghost is removed from the overlay when the fade ends.
     */
    private static void crossfade(final FrameLayout cell, View newIcon,
            final android.graphics.Bitmap oldLook) {
        try {
            final View fresh = cell.getChildAt(0);
            if (fresh == null) return;
            final android.graphics.drawable.BitmapDrawable ghost =
                    new android.graphics.drawable.BitmapDrawable(cell.getResources(), oldLook);
            final int left = newIcon.getLeft(), top = newIcon.getTop();
            final int width = oldLook.getWidth(), height = oldLook.getHeight();
            ghost.setBounds(left, top, left + width, top + height);
            cell.getOverlay().add(ghost);

            final android.view.animation.Interpolator ease =
                    new android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f);

            fresh.animate().cancel();
            fresh.setAlpha(0f); fresh.setScaleX(0.55f); fresh.setScaleY(0.55f);
            fresh.animate().alpha(1f).setDuration(120).start();
            fresh.animate().scaleX(1f).scaleY(1f).setDuration(380)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.6f)).start();

            ValueAnimator fade = ValueAnimator.ofFloat(0f, 1f);
            fade.setDuration(220);
            fade.setInterpolator(ease);
            fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    float t = (Float) a.getAnimatedValue();
                    int inset = Math.round(width * 0.12f * t), drop = Math.round(height * 0.12f * t);
                    ghost.setBounds(left + inset, top + drop, left + width - inset, top + height - drop);
                    ghost.setAlpha(Math.round(255 * (1f - t)));
                    cell.invalidate();
                } });
            fade.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) {
                    try { cell.getOverlay().remove(ghost); } catch (Throwable ignored) {} } });
            fade.start();
        } catch (Throwable ignored) {}
    }

    /**
     * Rebinds folder cells whose record no longer matches their bound info. While folderBusy holds
     * it retries every 40 ms. The counter lets through the 126th attempt, about 5 s later, and
     * resets. Cells come from the cells map plus a scan of the apps view; only attached cells with
     * a stale, known folder whose icon is not open are rebound.
     */
    static void rebindStale() {
        if (LauncherFeatures.data == null || DrawerDrag.active()) return;

        if (folderBusy()) {
            if (busyWaits++ >= 125) busyWaits = 0;
            else { new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() { try { rebindStale(); } catch (Throwable ignored) {} } }, 40); return; }
        }
        busyWaits = 0;

        final java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        final Set<View> views = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());

        views.addAll(cells.values());
        Activity activity = LauncherFeatures.activity.get();
        if (activity != null) try { collectFolderCells((View) call(activity, "getAppsView"), views); }
            catch (Throwable ignored) {}

        for (View view : views) {
            if (!(view instanceof FrameLayout) || !view.isAttachedToWindow()) continue;
            Object info = view.getTag();
            Integer id = info == null ? null : folderIds.get(info);
            if (id == null) continue;
            LauncherData.Folder match = null;
            for (LauncherData.Folder folder : folders) if (folder.id == id) match = folder;
            if (match == null || !stale(info, match)) continue;

            FrameLayout cell = (FrameLayout) view;
            View live = cell.getChildAt(0);
            if (live != null && isOpen(live)) continue;

            // Uses the context saved when the cell was last bound, then the activity, then the
            // view's own context, so a rebind matches the earlier bind.
            Object bound = Xp.getAdditionalInstanceField(view, "zenleza_bind_context");
            android.content.Context context = bound instanceof android.content.Context
                    ? (android.content.Context) bound
                    : (activity != null ? activity : view.getContext());

            // Only one-app folders get the snapshot and crossfade.
            boolean singleApp = match.apps.size() == 1;
            android.graphics.Bitmap oldLook = singleApp ? snapshot(live) : null;

            bindFolder(cell, context, id);
            if (oldLook != null) crossfade(cell, live, oldLook);
        }
    }

    private static int busyWaits;

    /**
     * Busy while a drawer folder is tracked open, for 700 ms after a shut, or while any drawer
     * Folder view is still in the drag layer, open or closed.
     */
    static boolean folderBusy() {

        View tracked = openFolder.get();
        if (tracked != null) return true;

        if (SystemClock.uptimeMillis() - folderShutAt < 700) return true;

        try {
            Activity activity = LauncherFeatures.activity.get();
            if (activity == null) return false;
            ViewGroup dragLayer = (ViewGroup) call(activity, "getDragLayer");
            for (int i = 0; i < dragLayer.getChildCount(); i++) {
                View child = dragLayer.getChildAt(i);
                if (type("folder.Folder").isInstance(child) && drawerFolderView(child)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Reads the icon's folder state from mIsOpen, with isOpen() as the fallback; a missing folder
     * counts as closed.
     */
    static boolean isOpen(View folderIcon) {
        try {
            Object folder = get(folderIcon, "mFolder");
            if (folder != null) {
                try { return Boolean.TRUE.equals(get(folder, "mIsOpen")); }
                catch (Throwable ignored) { return Boolean.TRUE.equals(call(folder, "isOpen")); }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A drawer cell is a FrameLayout, not the FolderIcon itself, tagged with a drawer folder and
     * holding a FolderIcon as its first child. Matches are not searched further down.
     */
    static void collectFolderCells(View view, Set<View> out) {
        if (view == null) return;

        if (view instanceof FrameLayout && !type("folder.FolderIcon").isInstance(view)
                && isFolder(view.getTag()) && ((FrameLayout) view).getChildCount() > 0
                && type("folder.FolderIcon").isInstance(((FrameLayout) view).getChildAt(0))) {
            out.add(view);
            return;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectFolderCells(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Stale when the title differs from the stored name, or when the stored apps still in known
     * differ in count or order from the identities of the info's contents.
     */
    static boolean stale(Object info, LauncherData.Folder folder) {
        if (!String.valueOf(get(info, "title")).equals(folder.name)) return true;
        java.util.List<?> rows = (java.util.List<?>) get(info, "contents");
        java.util.List<String> knownApps = new java.util.ArrayList<>();
        for (String id : folder.apps) if (known.containsKey(id)) knownApps.add(id);
        if (rows.size() != knownApps.size()) return true;
        for (int i = 0; i < knownApps.size(); i++)
            if (!knownApps.get(i).equals(LauncherFeatures.identity(rows.get(i)))) return true;
        return false;
    }

    /**
     * Holds start only on drawer folders, their members or app icons, and never on private items.
     */
    static boolean holdable(View view) {
        Object tag = view.getTag();
        if (tag == null || LauncherFeatures.privateItem(tag)) return false;
        return isFolder(tag) || isDrawerMember(tag) || type("model.data.AppInfo").isInstance(tag);
    }

    /**
     * Clears the global first, then marks the old hold cancelled, so a run already taken off the
     * queue returns early, and removes it from the view.
     */
    static void cancelHold() {
        Hold pending = hold;
        hold = null;
        if (pending != null) { pending.cancelled = true; pending.view.removeCallbacks(pending); }
    }

    /**
     * Stops the scrolling parent from taking the gesture while a drag is armed.
     */
    static void lockScroll(View view) {
        android.view.ViewParent parent = view.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Hands interception back to the parent once DrawerDrag owns the drag.
     */
    static void allowIntercept(View view) {
        android.view.ViewParent parent = view.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Touch tracking for one icon. DOWN records the raw point and the view's screen origin (for
     * scrolled), disarms and cancels any hold. UP and CANCEL forget the down, disarm, cancel this
     * view's hold and release the home target. MOVE cancels the hold of an unarmed view once it
     * moves past the slop; an armed view starts DrawerDrag past twice the slop and consumes the
     * event.
     */
    static void touch(Xp.Param param) {
        View view = (View) param.thisObject;
        android.view.MotionEvent event = (android.view.MotionEvent) param.args[0];
        switch (event.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                int[] origin = new int[2];
                view.getLocationOnScreen(origin);
                downs.put(view, new float[]{ event.getRawX(), event.getRawY(),
                        origin[0], origin[1] });
                Xp.setAdditionalInstanceField(view, "zenleza_drag_armed", Boolean.FALSE);
                cancelHold();
                return;
            case android.view.MotionEvent.ACTION_CANCEL:
            case android.view.MotionEvent.ACTION_UP:
                downs.remove(view);
                Xp.setAdditionalInstanceField(view, "zenleza_drag_armed", Boolean.FALSE);
                if (hold != null && hold.view == view) cancelHold();
                DrawerHomeTarget.release();

                return;
            case android.view.MotionEvent.ACTION_MOVE:
                if (hold != null && hold.view == view) { hold.x = event.getRawX(); hold.y = event.getRawY(); }
                float[] down = downs.get(view);
                if (down == null) return;

                float dx = event.getRawX() - down[0], dy = event.getRawY() - down[1];
                int slop = android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

                if (!Boolean.TRUE.equals(Xp.getAdditionalInstanceField(view, "zenleza_drag_armed"))) {
                    if (hold != null && hold.view == view && dx * dx + dy * dy > slop * slop) cancelHold();
                    return;
                }
                // Squared distance compared with slop * slop << 2. With slop 8 a drag needs more
                // than 256, that is more than 16 px.
                if (!dragEnabled() || dx * dx + dy * dy <= slop * slop << 2) return;
                Xp.setAdditionalInstanceField(view, "zenleza_drag_armed", Boolean.FALSE);

                cancelHold();
                if (startDrag(view)) { allowIntercept(view); DrawerDrag.move(event.getRawX(), event.getRawY()); param.setResult(Boolean.TRUE); }
                return;
        }
    }

    /**
     * After ACTION_DOWN: if the launcher did not consume the down, the recorded point is dropped.
     * Otherwise a Hold is posted for what is left of HOLD_MS since the event's down time. Example:
     * down at 1000, run at 1020, delay 1480; Math.max keeps it at zero or above.
     */
    static void touched(Xp.Param param) {
        android.view.MotionEvent event = (android.view.MotionEvent) param.args[0];
        if (event.getActionMasked() != android.view.MotionEvent.ACTION_DOWN) return;
        View view = (View) param.thisObject;
        if (!Boolean.TRUE.equals(param.getResult())) { downs.remove(view); return; }
        if (!dragEnabled() || !holdable(view)) return;
        cancelHold();
        view.postDelayed(hold = new Hold(view, event.getRawX(), event.getRawY()),
                Math.max(0, HOLD_MS - (SystemClock.uptimeMillis() - event.getDownTime())));
    }

    /**
     * True when the nearest RecyclerView ancestor, matched by class or superclass name, has a
     * non-zero scroll state. Otherwise the view's screen position is compared with its origin at
     * DOWN; a shift beyond the slop on either axis means the list moved under the finger.
     */
    static boolean scrolled(View view) {
        try {
            android.view.ViewParent parent = view.getParent();
            while (parent instanceof View) {
                if (parent.getClass().getName().contains("RecyclerView")
                        || (parent.getClass().getSuperclass() != null
                            && parent.getClass().getSuperclass().getName().contains("RecyclerView"))) {
                    if (((Number) call(parent, "getScrollState")).intValue() != 0) return true;
                    break;
                }
                parent = parent.getParent();
            }
        } catch (Throwable ignored) {}
        float[] down = downs.get(view);
        if (down == null || down.length < 4) return false;
        int[] now = new int[2];
        view.getLocationOnScreen(now);
        int slop = android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        return Math.abs(now[0] - down[2]) > slop || Math.abs(now[1] - down[3]) > slop;
    }

    /**
     * Drawer folders are keyed "folder:<id>" and apps by identity; a later view with the same key
     * replaces the earlier one.
     */
    static void attachDrop(View view) {
        String identity = isFolder(view.getTag())
                ? "folder:" + folderIds.get(view.getTag()) : LauncherFeatures.identity(view.getTag());
        if (identity != null) cells.put(identity, view);
    }

    /**
     * Raw down point and screen origin for each icon with a finger on it; weak keys let recycled
     * views drop out.
     */
    static final Map<View, float[]> downs = new WeakHashMap<>();
    /**
     * Last app object seen for each identity. nativeInfo, stale, signature and displayName all
     * read it, so it must be filled before folders are built.
     */
    static final Map<String, Object> known = new HashMap<>();
    static final Map<String, View> cells = new HashMap<>();
    static Hold hold;

    /**
     * Resets any lift scale before DrawerDrag takes the view; the result tells whether the drag
     * started.
     */
    static boolean startDrag(View view) {
        settle(view);
        return DrawerDrag.start(view);
    }

    /**
     * key is an app identity or "folder:<id>"; info and view are kept alongside it.
     */
    static final class DragSource {
        final String key; final Object info; final View view;
        DragSource(String key, Object info, View view) { this.key = key; this.info = info; this.view = view; }
    }

    /**
     * Takes the source app out of every folder when it is dropped on a different app of the same
     * user; the target is only checked, not changed. Folders left empty are removed. Returns false
     * when the source was in no folder or the save failed.
     */
    static boolean reorder(DragSource source, Object target) {
        String target_id = LauncherFeatures.identity(target);
        if (target_id == null || target_id.equals(source.key)) return false;
        // Both keys begin with the user id and '|'. A target of another user is refused.
        long user = Long.parseLong(source.key.substring(0, source.key.indexOf('|')));
        if (!target_id.startsWith(user + "|")) return false;

        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        boolean moved = false;
        for (int i = folders.size() - 1; i >= 0; i--) {
            LauncherData.Folder candidate = folders.get(i);
            if (candidate.apps.remove(source.key)) moved = true;
            if (candidate.apps.isEmpty()) folders.remove(i);
        }
        if (!moved) return false;
        boolean saved = LauncherFeatures.data.save(folders);
        if (saved) LauncherFeatures.refresh();
        return saved;
    }

    /**
     * Removes the given apps from every folder and deletes any folder left empty; the loop runs
     * backwards so removals keep later indexes valid.
     */
    static boolean takeOut(java.util.List<String> apps) {
        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        boolean moved = false;
        for (int i = folders.size() - 1; i >= 0; i--) {
            LauncherData.Folder folder = folders.get(i);
            if (folder.apps.removeAll(apps)) moved = true;
            if (folder.apps.isEmpty()) folders.remove(i);
        }
        if (!moved) return false;
        boolean saved = LauncherFeatures.data.save(folders);
        if (saved) LauncherFeatures.refresh();
        return saved;
    }

    /**
     * Sets the name on each record with the id, then saves and refreshes; false when the id is
     * unknown or the save fails.
     */
    static boolean renameTo(int id, String name) {
        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        boolean found = false;
        for (LauncherData.Folder folder : folders) if (folder.id == id) { folder.name = name; found = true; }
        if (!found || !LauncherFeatures.data.save(folders)) return false;
        LauncherFeatures.refresh();
        return true;
    }

    /**
     * Sorts a folder's apps by display name and identity through DrawerOrder and sets sort to 1;
     * names are read once before sorting.
     */
    static boolean sortFolder(int id) {
        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        LauncherData.Folder target = null;
        for (LauncherData.Folder folder : folders) if (folder.id == id) target = folder;
        if (target == null) return false;
        java.util.List<String> sorted = new java.util.ArrayList<>(target.apps);
        final Map<String, String> names = new HashMap<>();
        for (String identity : sorted) names.put(identity, displayName(identity));
        java.util.Collections.sort(sorted, new java.util.Comparator<String>() {
            @Override public int compare(String a, String b) {
                return DrawerOrder.compare(names.get(a), a, names.get(b), b);
            }
        });
        target.apps.clear();
        target.apps.addAll(sorted);
        target.sort = 1;
        if (!LauncherFeatures.data.save(folders)) return false;
        LauncherFeatures.refresh();
        return true;
    }

    /**
     * Deletes a drawer folder with undo. The scatter plays on the shown cell before the data
     * changes, while the cell still exists. place is the list index for undo; when the id appears
     * more than once the lowest index is kept. A failed save stops here. The native folder on that
     * cell is closed, the drawer is refreshed and undo is offered.
     */
    static void removeFolder(Object folder, String lockKey) {
        LauncherData.Folder match = record(folder);
        if (match == null) return;

        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();

        try { ScatterEffect.play(shownCell(match.id)); } catch (Throwable ignored) {}

        int place = -1;
        for (int i = folders.size() - 1; i >= 0; i--)
            if (folders.get(i).id == match.id) { folders.remove(i); place = i; }

        if (!LauncherFeatures.data.save(folders)) return;
        try {

            final Object icon = cells.get("folder:" + match.id);
            if (icon instanceof FrameLayout)
                call(get(((FrameLayout) icon).getChildAt(0), "mFolder"), "close", Boolean.TRUE);
        } catch (Throwable ignored) {}
        LauncherFeatures.refresh();
        offerUndo(match, place, lockKey);
    }

    /**
     * Shows the launcher's snackbar with its own item_removed and undo strings, and gives up when
     * either is missing. show is picked by shape: five parameters, CharSequence second, int third.
     * Undo puts the folder back at its old index, capped at the list size, unless the id already
     * exists; it then relocks the lock key, refreshes and grows the cell in.
     */
    private static void offerUndo(final LauncherData.Folder f, final int place, final String lockKey) {
        try {
            Activity activity = LauncherFeatures.activity.get();
            if (activity == null) return;
            final android.content.res.Resources resources = activity.getResources();
            String packageName = activity.getPackageName();
            int message = resources.getIdentifier("item_removed", "string", packageName);
            int label = resources.getIdentifier("undo", "string", packageName);
            if (message == 0 || label == 0) return;

            Runnable seal = new Runnable() { @Override public void run() {
            } };
            Runnable undo = new Runnable() { @Override public void run() {
                try {
                    java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
                    for (LauncherData.Folder existing : folders) if (existing.id == f.id) return;

                    folders.add(place < 0 ? folders.size() : Math.min(place, folders.size()), f);
                    if (LauncherFeatures.data.save(folders)) { if (lockKey != null) PrivacyGuard.relock(lockKey); LauncherFeatures.refresh(); growIn(f.id, 0); }
                } catch (Throwable ignored) {}
            } };
            for (Method show : type("views.Snackbar").getDeclaredMethods()) {
                Class<?>[] args = show.getParameterTypes();
                if (!show.getName().equals("show") || args.length != 5
                        || args[1] != CharSequence.class || args[2] != int.class) continue;
                show.setAccessible(true);
                show.invoke(null, activity, resources.getText(message), Integer.valueOf(label), seal, undo);
                return;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Waits for the restored cell to be laid out, retrying every 50 ms for up to 10 tries, then
     * grows it from 0.3 scale and alpha 0 with a 120 ms delay and a 420 ms overshoot.
     */
    private static void growIn(final int id, int tries) {
        View cell = shownCell(id);
        if (cell == null || !cell.isAttachedToWindow() || cell.getWidth() <= 0) {
            if (tries >= 10) return;
            Activity activity = LauncherFeatures.activity.get();
            if (activity != null)
                activity.getWindow().getDecorView().postDelayed(
                        new Runnable() { @Override public void run() { growIn(id, tries + 1); } }, 50);
            return;
        }
        cell.setPivotX(cell.getWidth() / 2f); cell.setPivotY(cell.getHeight() / 2f);
        cell.setScaleX(0.3f); cell.setScaleY(0.3f); cell.setAlpha(0f);
        cell.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(120).setDuration(420)
                .setInterpolator(new android.view.animation.OvershootInterpolator(1.8f)).start();
    }

    /**
     * Prefers the registered cell when it is attached, shown and laid out; else searches the
     * window for a matching cell. Failing both, it returns the registered cell, which may be
     * hidden or null.
     */
    static View shownCell(int id) {
        View cell = cells.get("folder:" + id);
        if (cell != null && cell.isAttachedToWindow() && cell.isShown() && cell.getWidth() > 0)
            return cell;
        Activity activity = LauncherFeatures.activity.get();
        View found = activity == null ? null : findCell(activity.getWindow().getDecorView(), id);
        return found != null ? found : cell;
    }

    private static View findCell(View view, int id) {
        Object tag = view.getTag();
        // Matching on the folder id in folderIds, not on the object, still finds a cell after a
        // rebind has put in a new info.
        if (view instanceof FrameLayout && tag != null && isFolder(tag)
                && Integer.valueOf(id).equals(folderIds.get(tag))
                && view.isShown() && view.getWidth() > 0) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCell(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Handles the three drop kinds. A folder dropped on a folder moves to the target's index,
     * found after the source is removed, or to 0 when the target is missing. An app dropped on a
     * folder of the same user leaves every folder and is added at the end of the target. An app
     * dropped on an app makes a new "Folder" holding the target then the source, added last and
     * marked for the grow animation.
     */
    static boolean drop(DragSource source, Object target) {
        if (target == null) return false;
        String target_id = isFolder(target) ? "folder:" + folderIds.get(target) : LauncherFeatures.identity(target);
        if (target_id == null || target_id.equals(source.key)) return false;

        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        if (source.key.startsWith("folder:")) {

            if (!target_id.startsWith("folder:")) return false;
            int sourceId = Integer.parseInt(source.key.substring(7));
            int targetId = Integer.parseInt(target_id.substring(7));
            LauncherData.Folder sourceFolder = null;
            for (LauncherData.Folder folder : folders) if (folder.id == sourceId) sourceFolder = folder;
            if (sourceFolder == null) return false;
            folders.remove(sourceFolder);
            int index = 0;
            // Example: order [1, 2, 3], folder 3 dropped on 1: removal gives [1, 2], the index is
            // 0, and the result is [3, 1, 2].
            for (int i = 0; i < folders.size(); i++) if (folders.get(i).id == targetId) index = i;
            folders.add(index, sourceFolder);
        } else {
            long user = Long.parseLong(source.key.substring(0, source.key.indexOf('|')));
            if (isFolder(target)) {
                LauncherData.Folder folder = record(target);
                if (folder == null || folder.user != user) return false;
                for (LauncherData.Folder other : folders) {
                    other.apps.remove(source.key);
                    if (other.id == folder.id) other.apps.add(source.key);
                }
            } else {
                if (!target_id.startsWith(user + "|")) return false;
                LauncherData.Folder folder = new LauncherData.Folder();
                folder.id = nextId(folders);
                folder.name = "Folder";
                folder.grid = LauncherFeatures.defaultDrawerGrid();
                folder.user = user;
                folder.apps.add(target_id);
                folder.apps.add(source.key);
                for (LauncherData.Folder other : folders) {
                    other.apps.remove(source.key);
                    other.apps.remove(target_id);
                }
                folders.add(folder);
                animateId = folder.id;
            }
            // Folders emptied by the moves above are removed before saving.
            for (int i = folders.size() - 1; i >= 0; i--) if (folders.get(i).apps.isEmpty()) folders.remove(i);
        }
        boolean saved = LauncherFeatures.data.save(folders);
        if (saved) LauncherFeatures.refresh();
        return saved;
    }

    /**
     * Places a folder just above or below another one. Example: [1, 2, 3], move 1 below 3: removal
     * gives [2, 3], the index is 1, and 1 goes in at 2 for [2, 3, 1]. refreshOrder is used in
     * place of a full refresh.
     */
    static boolean moveFolder(int sourceId, int targetId, boolean below) {
        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        LauncherData.Folder source = null;
        for (LauncherData.Folder folder : folders) if (folder.id == sourceId) source = folder;
        if (source == null || sourceId == targetId) return false;
        folders.remove(source);
        int index = -1;
        for (int i = 0; i < folders.size(); i++) if (folders.get(i).id == targetId) index = i;
        if (index < 0) return false;
        folders.add(below ? index + 1 : index, source);
        if (!LauncherFeatures.data.save(folders)) return false;
        LauncherFeatures.refreshOrder();
        return true;
    }

    /**
     * One past the highest id in use, never less than 1, so 0 stays free for "none" in reopenId
     * and animateId. Example: ids 2 and 7 give 8. Ids of 16000 and above are refused with an
     * exception.
     */
    static int nextId(java.util.List<LauncherData.Folder> folders) {
        int id = 1;
        for (LauncherData.Folder folder : folders) id = Math.max(id, folder.id + 1);
        if (id >= 16000)
            throw new IllegalStateException("Folder limit reached");
        return id;
    }

    /**
     * Starts a new folder holding only the target app. It is not saved here; choose saves it once
     * the picker confirms.
     */
    static void create(Object target) {
        String identity = LauncherFeatures.identity(target);
        if (identity == null) return;
        LauncherData.Folder folder = new LauncherData.Folder();
        folder.id = nextId(LauncherFeatures.data.folders());
        folder.name = "Folder";
        folder.grid = LauncherFeatures.defaultDrawerGrid();
        folder.user = Long.parseLong(identity.substring(0, identity.indexOf('|')));
        folder.apps.add(identity);
        choose(folder, true);
    }

    static void chooseApps(Object folder) {
        LauncherData.Folder match = record(folder);
        if (match != null) choose(match, false);
    }

    /**
     * Shows the app picker for one folder. Choices are the user's apps that no other folder holds,
     * and each one also refreshes known. On save, apps still selected keep their order and newly
     * picked ones follow. The folder replaces its record in a fresh list, or is appended when new.
     * A new folder is marked to grow in and an edited one to reopen.
     */
    static void choose(final LauncherData.Folder f, final boolean creating) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        java.util.List<Object> choices = new java.util.ArrayList<>();
        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        for (Object app : LauncherFeatures.apps()) {
            String identity = LauncherFeatures.identity(app);
            if (identity == null || !identity.startsWith(f.user + "|")) continue;
            boolean taken = false;
            for (LauncherData.Folder other : folders) if (other.id != f.id && other.apps.contains(identity)) taken = true;
            if (taken) continue;
            choices.add(app);
            known.put(identity, app);
        }
        AppPicker.show(activity, creating ? "Create folder" : "Add apps", choices,
                new HashSet<>(f.apps), 2, new AppPicker.Save() {
            @Override public boolean save(java.util.List<String> selected) {
                java.util.List<String> next = new java.util.ArrayList<>();
                for (String id : f.apps) if (selected.contains(id)) next.add(id);
                for (String id : selected) if (!next.contains(id)) next.add(id);
                f.apps.clear();
                f.apps.addAll(next);
                java.util.List<LauncherData.Folder> current = LauncherFeatures.data.folders();
                int index = current.size();
                for (int i = current.size() - 1; i >= 0; i--)
                    if (current.get(i).id == f.id) { current.remove(i); index = i; }
                current.add(index, f);
                if (!LauncherFeatures.data.save(current)) return false;
                if (creating) animateId = f.id; else reopenId = f.id;
                LauncherFeatures.refresh();
                return true;
            }
        });
    }

    /**
     * Stores the new grid for the folder's record; no refresh is triggered here.
     */
    static void changeGrid(Object folder, int columns) {
        LauncherData.Folder match = record(folder);
        if (match == null) return;
        java.util.List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        for (LauncherData.Folder candidate : folders)
            if (candidate.id == match.id) candidate.grid = LauncherData.grid(columns);
        LauncherFeatures.data.save(folders);
    }

    /**
     * One-shot ids read by bindFolder: a new folder plays its preview animation, an edited one
     * reopens. Each is set back to 0 once used.
     */
    static int reopenId, animateId;

    /**
     * Built icons by folder id as {signature, icon view, FolderInfo}. cacheGeneration is raised on
     * clear so a queued warm pass stops; warming is true while an idle handler is queued.
     */
    private static final Map<Integer, Object[]> iconCache = new HashMap<>();
    private static int cacheGeneration;
    private static boolean warming;

    // Drawer folder view types carry the BASE flag plus type 2, with the folder id from bit 10 up.
    static boolean folderType(int viewType) {
        // Example: 0x1000C02 & 0x1000003 = 0x1000002, and 0xC02 >>> 10 = 3 > 0, so this is folder
        // 3. Id 0 fails the second test.
        return (viewType & 0x1000003) == 0x1000002
                && ((viewType & 0xFEFFFFFF) >>> 10) > 0;
    }

    // Reports a size of at least two on its first size() call only.
    static final class OneApp extends java.util.ArrayList<Object> {
        /**
         * Each instance inflates its size only once, so one list cannot mislead later checks.
         */
        private boolean asked;
        OneApp(java.util.List<?> items) { super(items); }
        @Override public int size() {
            if (!asked) { asked = true; return Math.max(2, super.size()); }
            return super.size();
        }
    }


    static boolean isFolder(Object info) { return folderIds.containsKey(info); }

    /**
     * Maps a FolderInfo to its stored record by id; null when the info is unknown or the data is
     * not loaded.
     */
    static LauncherData.Folder record(Object info) {
        Integer id = folderIds.get(info);
        if (id == null || LauncherFeatures.data == null) return null;
        for (LauncherData.Folder folder : LauncherFeatures.data.folders())
            if (folder.id == id) return folder;
        return null;
    }

    /**
     * Cache key for a built icon. It covers the folder's id, name, grid and sort, the context's
     * identity and uiMode, each member with the identity hash of its known app object, the theme
     * overlay setting and the shape token. A change in any of them forces a rebuild.
     */
    private static String signature(LauncherData.Folder f, android.content.Context context) {
        StringBuilder key = new StringBuilder();
        key.append(f.id).append('|').append(f.name).append('|').append(f.grid).append('|').append(f.sort)
           .append('|').append(System.identityHashCode(context))

           .append('|').append(context.getResources().getConfiguration().uiMode);
        for (String identity : f.apps) {
            Object info = known.get(identity);
            key.append('|').append(identity).append('#').append(info == null ? 0 : System.identityHashCode(info));
        }

        try { key.append('|').append(Settings.Secure.getString(context.getContentResolver(),
                "theme_customization_overlay_packages")); } catch (Throwable ignored) {}
        key.append('|').append(ShapeWatch.token(context));
        return key.toString();
    }

    /**
     * Clears the cache and raises the generation, so a queued warm handler stops, and lets the
     * next warm start again.
     */
    static void clearIconCache() { iconCache.clear(); cacheGeneration++; warming = false; }

    /**
     * Prebuilds folder icons while the main queue is idle. The folder list is copied when the
     * handler is made. Each idle pass builds at most one icon whose signature changed and returns
     * true to run again. The handler ends when the list is done, the generation changes or an
     * error occurs, and it then clears warming.
     */
    static void warm(final android.content.Context context) {
        if (warming) return; warming = true;
        final int generation = cacheGeneration;
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            private final java.util.ArrayList<LauncherData.Folder> todo =
                    new java.util.ArrayList<>(LauncherFeatures.data.folders());
            @Override public boolean queueIdle() {
                if (generation != cacheGeneration) return false;
                try {
                    while (!todo.isEmpty()) {
                        LauncherData.Folder folder = todo.remove(0);
                        Object[] cached = iconCache.get(folder.id);
                        String key = signature(folder, context);
                        if (cached != null && key.equals(cached[0])) continue;
                        Object[] built = build(new FrameLayout(context), context, folder);
                        iconCache.put(folder.id, new Object[]{ key, built[0], built[1] });
                        return true;
                    }
                } catch (Throwable ignored) {}
                warming = false;
                return false;
            }
        });
    }

    /**
     * Fills a drawer cell for a folder id. The cell height is set to the all-apps cell height, and
     * an unknown id leaves the cell empty. A cached icon with a matching signature is reused after
     * leaving its old parent, since a view can have only one parent; otherwise it is built and
     * cached. The FolderInfo becomes the cell's tag, which the click, drag and rebind code read.
     */
    static void bindFolder(FrameLayout cell, android.content.Context context, int id) {
        final int cell_height = ((Number) get(get(call(context, "getDeviceProfile"), "mAllAppsProfile"), "cellHeightPx")).intValue();
        ViewGroup.LayoutParams layout = cell.getLayoutParams();
        if (layout != null && layout.height != cell_height) { layout.height = cell_height; cell.setLayoutParams(layout); }

        LauncherData.Folder info = null;
        for (LauncherData.Folder folder : LauncherFeatures.data.folders())
            if (folder.id == id) { info = folder; break; }
        cell.removeAllViews();
        if (info == null) return;

        Xp.setAdditionalInstanceField(cell, "zenleza_bind_context", context);

        View icon; Object finalInfo;
        String signature = signature(info, context);
        Object[] cached = iconCache.get(id);
        if (cached != null && signature.equals(cached[0])) {

            icon = (View) cached[1];
            finalInfo = cached[2];
            if (icon.getParent() instanceof ViewGroup) ((ViewGroup) icon.getParent()).removeView(icon);
        } else {
            Object[] built = build(cell, context, info);
            icon = (View) built[0]; finalInfo = built[1];
            iconCache.put(id, new Object[]{ signature, icon, finalInfo });
        }

        DrawerFolderAlignment.seed(icon, cell);
        cell.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        cell.setTag(finalInfo);

        try { styleLabel(icon, cell); } catch (Throwable ignored) {}
        DrawerFolderAlignment.schedule(icon);
        attachDrop(cell);
        cells.put("folder:" + id, cell);

        // Reopens a folder just edited in the picker after layout, passing a copy of its contents
        // to animateOpen.
        if (reopenId == id) {
            reopenId = 0;
            final View reopen = icon; final Object reopen_info = finalInfo;
            reopen.post(new Runnable() { @Override public void run() {
                Object folderView = get(reopen, "mFolder");
                call(folderView, "animateOpen", 0,
                        new java.util.ArrayList<>((java.util.List<?>) get(reopen_info, "contents")));
            } });
        }

        // For a folder just created, runs the launcher's preview-item animation over its first
        // four preview items at most for 350 ms, then redraws the preview.
        if (animateId == id) {
            animateId = 0;
            final View animated_icon = icon;
            icon.post(new Runnable() { @Override public void run() {
                try {
                    Object previewItemManager = get(animated_icon, "mPreviewItemManager");
                    java.util.List<?> preview = (java.util.List<?>) get(previewItemManager, "mFirstPageParams");
                    if (preview.size() <= 0) return;

                    Runnable on_finish = new Runnable() { @Override public void run() {
                        try { call(animated_icon, "updatePreviewItems", Boolean.FALSE);
                            animated_icon.invalidate(); } catch (Throwable ignored) {} } };
                    Object animation = Xp.newInstance(type("folder.FolderPreviewItemAnim"),
                            previewItemManager, preview.get(0), -1, -1, 0,
                            Math.min(4, preview.size()), 350, on_finish);
                    call(get(animation, "mAnimator"), "start");
                } catch (Throwable ignored) {} } });
        }
    }

    /**
     * Builds one folder icon through the launcher's own inflate with the folder_icon layout. The
     * icon, its label and its folder's delegate are marked. The delegate mark drives the
     * getLauncher, page and replace hooks and drawerFolderView. Returns {icon, FolderInfo}.
     */
    private static Object[] build(ViewGroup cell, android.content.Context context, LauncherData.Folder folder) {
        final Object info = nativeInfo(folder, context);
        final int folder_layout = context.getResources().getIdentifier("folder_icon", "layout", context.getPackageName());

        final View icon = (View) Xp.callStaticMethod(type("folder.FolderIcon"),
                "inflateFolderAndIcon", folder_layout, context, cell, info);
        Xp.setAdditionalInstanceField(icon, "zenleza_drawer_folder_cell", Boolean.TRUE);
        Xp.setAdditionalInstanceField(get(icon, "mFolderName"),
                "zenleza_drawer_folder_label", Boolean.TRUE);

        Xp.setAdditionalInstanceField(get(get(icon, "mFolder"), "mLauncherDelegate"),
                "zenleza_drawer_delegate", Boolean.TRUE);
        DrawerFolderAlignment.attach(icon);
        // A tap on an empty folder opens the app picker; otherwise it opens the folder with a copy
        // of its contents and records it as open unless already tracked.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View clicked) {
                Object folder_view = get(clicked, "mFolder");
                java.util.ArrayList<Object> items = new java.util.ArrayList<>
                        ((java.util.List<?>) get(info, "contents"));
                if (items.isEmpty()) chooseApps(info);
                else {
                    call(folder_view, "animateOpen", 0, items);
                    if (folder_view instanceof View && openFolder.get() != folder_view)
                        markOpen((View) folder_view, "drawer icon tap");
                }
            }
        });
        // Long-press arms a drag, locks scrolling, arms the home target, pulses the icon and opens
        // the folder menu. It returns true so the launcher's own long-press does not run.
        icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View clicked) {
                if (!dragEnabled()) return false;
                if (scrolled(clicked)) { clicked.setPressed(false); return false; }
                Xp.setAdditionalInstanceField(clicked, "zenleza_drag_armed", Boolean.TRUE);
                lockScroll(clicked);
                DrawerHomeTarget.arm(clicked);
                lift(clicked);
                DrawerFolderMenu.show(clicked);
                return true;
            }
        });
        return new Object[]{ icon, info };
    }

    /**
     * Builds a fresh FolderInfo for a record and registers it in folderIds before anything else.
     * Its id is -2000000 minus the folder id, so folder 3 gets -2000003. Members follow
     * FolderSort.shownOrder and skip apps missing from known. Each gets id -2100000 minus its
     * rank, container CONTAINER minus the folder id, and its rank. user is copied from the last
     * member added.
     */
    static Object nativeInfo(LauncherData.Folder f, android.content.Context context) {
        Object info = Xp.newInstance(type("model.data.FolderInfo"));
        folderIds.put(info, f.id);
        set(info, "id", -2000000 - f.id);
        set(info, "container", CONTAINER);
        set(info, "title", f.name);

        @SuppressWarnings("unchecked")
        java.util.List<Object> contents = (java.util.List<Object>) get(info, "contents");
        for (String id : FolderSort.shownOrder(f)) {
            Object app = known.get(id); if (app == null) continue;
            Object shortcut = call(app, "makeWorkspaceItem", context);
            set(shortcut, "id", -2100000 - contents.size());
            set(shortcut, "container", CONTAINER - f.id);
            set(shortcut, "rank", contents.size());

            // Under the shared lock each shortcut takes the app's recorded original titles, or its
            // current ones when none are recorded, before label runs on it.
            synchronized (LauncherFeatures.originals) {
                LauncherFeatures.originals.put(shortcut,
                    (CharSequence) (LauncherFeatures.originals.containsKey(app)
                            ? LauncherFeatures.originals.get(app) : get(app, "title")));
                LauncherFeatures.originalAppTitles.put(shortcut,
                    (CharSequence) (LauncherFeatures.originalAppTitles.containsKey(app)
                            ? LauncherFeatures.originalAppTitles.get(app) : get(app, "appTitle")));
            }
            LauncherFeatures.label(shortcut);
            contents.add(shortcut);
            set(info, "user", get(app, "user"));
        }
        return info;
    }

}
