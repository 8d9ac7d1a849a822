/*
 * Hooks the launcher's delete paths so that removing a protected folder first opens a confirmation
 * activity, then either replays or undoes the delete depending on the broadcast reply. The
 * before-hooks on onDeleteComplete and completeDelete look up the item's locked key. When ask()
 * starts the dialog, the hook suppresses the original call and stores callbacks under a random
 * token. ACTION_OK replays the call with passingDelete set, so the hook lets it through; ACTION_NO
 * runs restore(). remember() records each folder removal in lastRemoved, which the dismiss hooks
 * use within 30 s to relock the folder and, on one path, put its view back.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delete/remove dialog for protected app shortcuts and protected folders.
 */
final class PrivacyGuard {

    /**
     * Actions the confirmation activity broadcasts back with the "zenleza_token" extra;
     * ACTION_RELOCK is only sent outward by relock().
     */
    static final String ACTION_OK = "io.github.zenleza.APP_LOCK_REMOVE_OK";
    static final String ACTION_NO = "io.github.zenleza.APP_LOCK_REMOVE_NO";
    static final String ACTION_RELOCK = "io.github.zenleza.APP_LOCK_FOLDER_RELOCK";

    /**
     * Values of the "zenleza_mode" extra: app mode when the key starts with "a:", folder mode
     * otherwise.
     */
    static final String MODE_REMOVE_APP = "removeapp";
    static final String MODE_REMOVE_FOLDER = "removefolder";

    /**
     * Yes-callbacks keyed by the token sent with each dialog; the receiver removes the entry on
     * reply, so each callback runs at most once.
     */
    @SuppressWarnings("rawtypes")
    private static final Map<String, Runnable> asking = new ConcurrentHashMap<>();

    /**
     * No-callbacks under the same token, filled only when ask() receives a non-null onNo.
     */
    private static final Map<String, Runnable> cancels = new ConcurrentHashMap<>();
    /**
     * Set once the shared receiver is registered so later asks reuse it; reset to false if
     * registration throws.
     */
    private static boolean listening;

    /**
     * Cached by folder() after the first successful lookup.
     */
    private static Class<?> collection;               // CollectionInfo live type (launcher)
    private static volatile String passingKey;        // lockedKey the in-flight delete targets
    private static volatile boolean passingDelete;    // we are inside the confirmed flow
    private static WeakReference<View> held;          // view picked up by the last delete drop
    private static WeakReference<Object> heldInfo;    // ItemInfo tied to $held (must match the folder)
    /**
     * Written by remember() on every delete that reaches it, and consumed or cleared by the
     * dismiss hooks.
     */
    private static volatile Removed lastRemoved;      // enough to undo removal of the owning delete path

    private PrivacyGuard() {}

    /**
     * Snapshot of one removal; the uptimeMillis timestamp lets the dismiss hooks reject records
     * older than 30 s without depending on the wall clock.
     */
    private static final class Removed {
        final Object handler;
        final Object info;
        final WeakReference<View> view;
        final String lockKey;
        final long at;
        final int page;   // workspace page index the view sits on, -1 = not on a workspace page
        Removed(Object handler, View view, Object info, String lockKey, int page) {
            this.handler = handler; this.info = info; this.view = new WeakReference<>(view);
            this.lockKey = lockKey; this.at = SystemClock.uptimeMillis();
            this.page = page;
        }
    }

    static void install(ClassLoader classLoader) {
        // Delete/remove completion path. Protected folders are confirmed first; confirmed
        // deletes pass through.
        try {
            Class<?> handlerCls = Xp.findClass(
                    "com.android.launcher3.DropTargetHandler", classLoader);
            Xp.hookAllMethods(handlerCls, "onDeleteComplete", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        // args[0] is the dragged view (if it is a View) and args[1] the item info;
                        // shorter argument lists are left alone.
                        if (p.args.length < 2) return;
                        final Object info = p.args[1];
                        final View view = (p.args[0] instanceof View) ? (View) p.args[0] : null;
                        final Object self = p.thisObject;
                        // The confirmed replay re-enters this hook with passingDelete true, so the
                        // delete proceeds and is recorded with the confirmed key for a later
                        // relock.
                        if (passingDelete) { remember(self, view, info, passingKey); return; }
                        Activity a = LauncherFeatures.activity.get();
                        if (a == null) return;
                        final String key = PrivacyBadges.lockedKey(a, info);
                        // Unlocked items and app keys ("a:") are not asked about on this path;
                        // folder removals are still recorded, with no key to relock.
                        if (key == null || key.startsWith("a:")) { remember(self, view, info, null); return; }
                        // ask() returns true only when the dialog activity started, and then
                        // setResult(null) skips the original call until the user answers. If it
                        // returns false (protection off, no activity, launch failure), the delete
                        // proceeds.
                        if (ask(a, key, folderName(info), new Runnable() {
                            @Override public void run() {
                                // The flags surround the replay and are cleared afterwards even if
                                // the call throws, because the throw is swallowed first.
                                passingDelete = true; passingKey = key;
                                try { Xp.callMethod(self, "onDeleteComplete", view, info); }
                                catch (Throwable ignored) {}
                                passingDelete = false; passingKey = null;
                            }
                        }, new Runnable() {
                            @Override public void run() {
                                // With no view from the call, this falls back to the view captured
                                // at drop, but only if it was captured for this same info object.
                                restore(self, view != null ? view : heldView(info), info);
                            }
                        })) {
                            p.setResult(null);
                        } else {
                            remember(self, view, info, null);
                        }
                    } catch (Throwable ignored) {}
                }
            });
            Class<?> deleteTarget = Xp.findClass(
                    "com.android.launcher3.DeleteDropTarget", classLoader);
            // Captures originalView and dragInfo at drop time so heldView() can supply the view to
            // paths that receive only the info.
            Xp.hookAllMethods(deleteTarget, "onDrop", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        Object target = p.args[0];
                        Object info = Xp.getObjectField(target, "dragInfo");
                        Object v = Xp.getObjectField(target, "originalView");
                        if (v instanceof View) {
                            held = new WeakReference<>((View) v);
                            heldInfo = new WeakReference<>(info);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // Dismiss callback of the delete: relock and put back what this handler removed,
        // unless the callback belongs to another handler.
        try {
            Class<?> onDeleteOnDismissed = Xp.findClass(
                    "com.android.launcher3.DropTargetHandler$onDeleteComplete$onDismissed$1", classLoader);
            // The first non-static int field of the dismiss runnable decides the case. Value 0
            // clears lastRemoved and lets run proceed untouched; any other value leads to the
            // relock and put-back below.
            final Field kind = intField(onDeleteOnDismissed);
            if (kind != null) {
                Xp.hookAllMethods(onDeleteOnDismissed, "run", new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param p) {
                        Removed lr = lastRemoved;
                        try { if (kind.getInt(p.thisObject) == 0) { lastRemoved = null; return; } } catch (Throwable t) { return; }
                        // Stale records are skipped; for example at=1000 and now=32000 gives 31000
                        // > 30000.
                        if (lr == null || SystemClock.uptimeMillis() - lr.at > 30000) return;
                        try {
                            Object owner = null;
                            try { owner = Xp.getObjectField(p.thisObject, "this$0"); } catch (Throwable ignored) {}
                            // this$0 is the handler that created the runnable; if it cannot be
                            // read, the record is used anyway.
                            if (owner != null && owner != lr.handler) return;   // someone else's removal
                            lastRemoved = null;
                            if (lr.lockKey != null) relock(lr.lockKey);
                            // Only a successful put-back skips the original run; otherwise it runs
                            // as usual.
                            if (putBackAfterUndo(lr)) p.setResult(null);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        } catch (Throwable ignored) {}

        installItemDeleteHandler(classLoader);
    }

    /**
     * Same guard for the ItemDeleteHandler delete path: pause for protected folders, resume
     * confirmed deletes, and relock on the dismiss remembered for this handler.
     */
    static void installItemDeleteHandler(ClassLoader classLoader) {
        try {
            Class<?> handlerCls = Xp.findClass(
                    "com.android.launcher3.dragndrop.ItemDeleteHandler", classLoader);
            // The info arrives as the first argument; the arguments are cloned so a confirmed
            // delete replays exactly the same call.
            Xp.hookAllMethods(handlerCls, "completeDelete", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        if (p.args.length < 1) return;
                        final Object info = p.args[0];
                        final Object[] args = p.args.clone();
                        final Object self = p.thisObject;
                        // Replays coming from the confirmed runnable pass straight through,
                        // recording the confirmed key.
                        if (passingDelete) { remember(self, null, info, passingKey); return; }
                        Activity activity = LauncherFeatures.activity.get();
                        if (activity == null) return;
                        String key = PrivacyBadges.lockedKey(activity, info);
                        // Same pass-through rule as the DropTargetHandler path: unlocked items and
                        // "a:" keys go ahead without a dialog.
                        if (key == null || key.startsWith("a:")) { remember(self, null, info, null); return; }

                        if (ask(activity, key, folderName(info), new Runnable() {
                            @Override public void run() {
                                passingDelete = true; passingKey = key;
                                try { Xp.callMethod(self, "completeDelete", args); }
                                catch (Throwable ignored) {}
                                passingDelete = false; passingKey = null;
                            }
                        }, new Runnable() {
                            // This path has no view argument, so restore relies only on the view
                            // captured by the onDrop hook.
                            @Override public void run() { restore(self, heldView(info), info); }
                        })) {
                            p.setResult(null);
                        } else {
                            remember(self, null, info, null);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        try {
            Class<?> dismissed = Xp.findClass(
                    "com.android.launcher3.dragndrop.ItemDeleteHandler$completeDelete$onDismissed$1", classLoader);
            final Field kind = intField(dismissed);
            // Without an int field the dismiss hook is not installed at all.
            if (kind == null) return;
            Xp.hookAllMethods(dismissed, "run", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param param) {
                    Removed removed = lastRemoved;
                    try { if (kind.getInt(param.thisObject) == 0) { lastRemoved = null; return; } }
                    catch (Throwable ignored) { return; }
                    if (removed == null || SystemClock.uptimeMillis() - removed.at > 30000) return;
                    try {
                        Object owner = null;
                        try { owner = Xp.getObjectField(param.thisObject, "this$0"); }
                        catch (Throwable ignored) {}
                        if (owner != null && owner != removed.handler) return;
                        lastRemoved = null;
                        // On this path the dismiss only relocks; nothing is put back and the
                        // original run always proceeds.
                        if (removed.lockKey != null) relock(removed.lockKey);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Records a folder removal so a dismiss can undo it. The view comes from the call, then from
     * the drop capture, then from a workspace lookup by item id.
     */
    private static void remember(Object self, View given, Object info, String confirmedKey) {
        try {
            // Non-folders clear the record, so a later dismiss cannot act on an earlier folder.
            if (!folder(info)) { lastRemoved = null; return; }
            View view = given != null ? given : heldView(info);
            Activity a = LauncherFeatures.activity.get();
            Object workspace = a == null ? null : LauncherFeatures.get(a, "mWorkspace");
            if (view == null && workspace != null) {
                Object found = Xp.callMethod(workspace, "getViewByItemId",
                        ((Number) LauncherFeatures.get(info, "id")).intValue());
                if (found instanceof View) view = (View) found;
            }
            // Record the workspace page so a put-back lands on the right page.
            int page = -1;
            if (workspace != null) {
                try {
                    // Only items whose container is -100 get a page index; every other item keeps
                    // -1.
                    if (((Number) LauncherFeatures.get(info, "container")).intValue() == -100) {
                        page = ((Number) Xp.callMethod(workspace, "getPageIndexForScreenId",
                                ((Number) LauncherFeatures.get(info, "screenId")).intValue())).intValue();
                    }
                } catch (Throwable ignored) {}
            }
            // Without a view nothing is recorded, because putBackAfterUndo needs one to re-add.
            lastRemoved = view == null ? null : new Removed(self, view, info, confirmedKey, page);
        } catch (Throwable ignored) {
            lastRemoved = null;
        }
    }

    /**
     * The runtime CollectionInfo class is checked first; if it cannot be loaded, the class-name
     * suffixes and DrawerFolders decide.
     */
    private static boolean folder(Object info) {
        if (info == null) return false;
        try {
            if (collection == null) collection = LauncherFeatures.type("model.data.CollectionInfo");
            if (collection.isInstance(info)) return true;
        } catch (Throwable ignored) {}
        String name = info.getClass().getName();
        return name.endsWith(".FolderInfo") || name.endsWith(".CollectionInfo") || DrawerFolders.isFolder(info);
    }

    /**
     * Returns true once the pending delete has been cancelled, even if the view itself had to come
     * back through a reload. Returns false when the activity, view, workspace, page or
     * resumeWrites method is unavailable, which lets the original dismiss run.
     */
    private static boolean putBackAfterUndo(Removed removed) {
        Activity activity = LauncherFeatures.activity.get();
        View view = removed.view.get();
        if (activity == null || view == null) return false;
        Object workspace = LauncherFeatures.get(activity, "mWorkspace");
        if (workspace == null) return false;
        try {
            int container = ((Number) LauncherFeatures.get(removed.info, "container")).intValue();
            int screenId = ((Number) LauncherFeatures.get(removed.info, "screenId")).intValue();
            if (container == -100 && Xp.callMethod(workspace, "getScreenWithId", screenId) == null) {
                // The folder's page is gone; recreate it before putting the view back.
                try {
                    int count = ((ViewGroup) workspace).getChildCount();
                    // Clamps the saved page to the current child count; page 5 with 3 children
                    // inserts at 3, and page -1 inserts at the end.
                    int at = removed.page >= 0 ? Math.min(removed.page, count) : count;
                    Xp.callMethod(workspace, "insertNewWorkspaceScreen", screenId, at);
                } catch (Throwable ignored) {}
                // If the page still does not exist after the insert attempt, the put-back is
                // abandoned before any model state changes.
                if (Xp.callMethod(workspace, "getScreenWithId", screenId) == null) return false;
            }

            // Cancel the pending delete and resume model writes.
            Object undo = Xp.getObjectField(removed.handler, "undoDeleteController");
            @SuppressWarnings("unchecked") List<Object> pending =
                    (List<Object>) Xp.getObjectField(undo, "pendingDeletes");
            // The pending list is cleared before writes resume.
            pending.clear();
            Object context = Xp.getObjectField(undo, "activityContext");
            Object writer = Xp.callMethod(context, "getModelWriter");
            Method resume = null;
            // Picks the first public two-argument resumeWrites and calls it with null and TRUE; if
            // none exists, the put-back aborts.
            for (Method candidate : writer.getClass().getMethods()) {
                if (candidate.getName().equals("resumeWrites")
                        && candidate.getParameterTypes().length == 2) { resume = candidate; break; }
            }
            if (resume == null) return false;
            resume.invoke(writer, null, Boolean.TRUE);
        } catch (Throwable ignored) {
            return false;
        }
        try {
            if (view.getParent() == null) {
                Xp.callMethod(workspace, "addInScreenFromBind", view, removed.info);
            }
            // If adding left the view detached, a model reload rebuilds the workspace and the undo
            // still counts as handled.
            if (view.getParent() == null) { reload(); return true; }
            inflate(view);
        } catch (Throwable ignored) {
            // The view could not be put back; a full reload restores it from the model.
            reload();
        }
        return true;
    }

    /**
     * Clears the drag offsets, then grows the view from 0.3 to full size and fades it in around
     * its centre. The overshoot animation starts after 120 ms and lasts 420 ms.
     */
    private static void inflate(View view) {
        view.setVisibility(View.VISIBLE);
        try { Xp.callMethod(view, "setIconVisible", Boolean.TRUE); } catch (Throwable ignored) {}
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        view.setScaleX(0.3f);
        view.setScaleY(0.3f);
        view.setAlpha(0f);
        view.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setStartDelay(120)
                .setDuration(420)
                .setInterpolator(new OvershootInterpolator(1.8f))
                .start();
    }

    /**
     * Sends the folder key in "zenleza_folder" as a broadcast limited to the "android" package; a
     * missing activity silently skips it.
     */
    static void relock(String key) {
        try {
            Activity a = LauncherFeatures.activity.get();
            if (a != null) a.sendBroadcast(new Intent(ACTION_RELOCK).setPackage("android")
                    .putExtra("zenleza_folder", key));
        } catch (Throwable ignored) {}
    }

    /**
     * Identity comparison: the captured view is returned only for the exact info object seen at
     * drop.
     */
    private static View heldView(Object info) {
        return held != null && heldInfo != null && heldInfo.get() == info ? held.get() : null;
    }

    /**
     * Runs when the user declines. Unlike putBackAfterUndo, it goes on to re-add the view even if
     * cancelling fails, and reloads the model when the view or activity is missing.
     */
    private static void restore(Object handler, View view, Object info) {
        // Cancel the pending delete and resume model writes so they are not left suppressed.
        try {
            Object undo = Xp.getObjectField(handler, "undoDeleteController");
            @SuppressWarnings("unchecked") List<Object> pending =
                    (List<Object>) Xp.getObjectField(undo, "pendingDeletes");
            pending.clear();
            Object ctx = Xp.getObjectField(undo, "activityContext");
            Object writer = Xp.callMethod(ctx, "getModelWriter");
            for (Method m : writer.getClass().getMethods()) {
                if (!m.getName().equals("resumeWrites") || m.getParameterTypes().length != 2) continue;
                m.invoke(writer, null, Boolean.TRUE);
                break;
            }
        } catch (Throwable ignored) {}
        Activity activity = LauncherFeatures.activity.get();
        if (view != null && activity != null) {
            try {
                if (view.getParent() == null) {
                    Object workspace = LauncherFeatures.get(activity, "mWorkspace");
                    Xp.callMethod(workspace, "addInScreenFromBind", view, info);
                }
                inflate(view);
            } catch (Throwable ignored) {
                reload();
            }
        } else {
            reload();
        }
    }

    /**
     * Asks the model to reload everything; this is the fallback whenever a view cannot be re-added
     * directly.
     */
    private static void reload() {
        try {
            Activity a = LauncherFeatures.activity.get();
            Object model = a == null ? null : LauncherFeatures.get(a, "mModel");
            if (model != null) Xp.callMethod(model, "forceReload", "zenleza locked folder kept");
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first non-static int field in the order getDeclaredFields reports them, made
     * accessible; null if there is none.
     */
    private static Field intField(Class<?> cls) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getType() == int.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true); return field;
            }
        }
        return null;
    }

    /**
     * Derives the key from the item; unlocked items and app keys return false without showing a
     * dialog.
     */
    static boolean ask(Context ctx, Object info, Runnable onYes) {
        String key = PrivacyBadges.lockedKey(ctx, info);
        if (key == null || key.startsWith("a:")) return false;
        return ask(ctx, key, folderName(info), onYes, null);
    }

    static boolean ask(Context ctx, String key, String name, Runnable onYes) {
        return ask(ctx, key, name, onYes, null);
    }

    /**
     * True means the dialog activity was started and the caller must wait for a callback. False
     * means nothing was shown, for example when the "zenleza_privacy_protect" setting is not on.
     */
    static boolean ask(final Context ctx, final String key, final String name, final Runnable onYes, Runnable onNo) {
        Activity a = LauncherFeatures.activity.get();
        if (a == null) return false;
        if (!PrivacyLock.onValue(Settings.Secure.getString(a.getContentResolver(), "zenleza_privacy_protect"))) return false;

        // A fresh random token per dialog ties the reply broadcast to these callbacks.
        final String token = UUID.randomUUID().toString();
        asking.put(token, onYes);
        if (onNo != null) cancels.put(token, onNo);

        // One receiver on the application context serves all dialogs, and later calls skip this
        // block.
        if (!listening) {
            listening = true;
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    String t = i.getStringExtra("zenleza_token");
                    if (t == null) return;
                    Runnable go = asking.remove(t);
                    Runnable cancel = cancels.remove(t);
                    // Both maps are cleared for the token before either runs. ACTION_NO runs only
                    // the cancel, any other action runs only the go, and repeated replies find
                    // nothing.
                    if (ACTION_NO.equals(i.getAction())) { if (cancel != null) cancel.run(); }
                    else if (go != null) go.run();
                }
            };
            try {
                Context appContext = a.getApplicationContext();
                IntentFilter f = new IntentFilter(ACTION_OK);
                f.addAction(ACTION_NO);
                try {
                    // The three-argument overload is reached reflectively with RECEIVER_EXPORTED
                    // so the reply from the dialog activity is delivered; where it is unavailable,
                    // the two-argument form is used.
                    Context.class.getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class, int.class)
                            .invoke(appContext, receiver, f, Context.RECEIVER_EXPORTED);
                } catch (Throwable notYet13) {
                    appContext.registerReceiver(receiver, f);
                }
            } catch (Throwable t) { listening = false; return false; }
        }

        Haptics.tick(a);
        Intent i = new Intent()
                .setComponent(new ComponentName("io.github.zenleza",
                        "io.github.zenleza.PrivacyLockMenuActivity"))
                .putExtra("zenleza_mode", key.startsWith("a:") ? MODE_REMOVE_APP : MODE_REMOVE_FOLDER)
                .putExtra("zenleza_token", token)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Folder mode passes the key and a display name (default "Folder"); app mode passes the
        // key minus its "a:" prefix, so "a:com.x" becomes "com.x".
        if (!key.startsWith("a:")) i.putExtra("zenleza_folder", key)
                .putExtra("zenleza_folder_name", name == null ? "Folder" : name);
        else i.putExtra("zenleza_package", key.substring(2));
        Bundle options = null;
        try {
            ActivityOptions opts = ActivityOptions.makeBasic();
            // setShareIdentityEnabled is called reflectively; where it is missing, the activity
            // starts with null options.
            ActivityOptions.class.getMethod("setShareIdentityEnabled", boolean.class).invoke(opts, true);
            options = opts.toBundle();
        } catch (Throwable ignored) {}
        try {
            a.startActivity(i, options);
            return true;
        }
        catch (Throwable t) { asking.remove(token); cancels.remove(token); return false; }
    }

    /**
     * The drawer folder record's name is preferred, then the item's title, then "Folder" when both
     * are empty or lookup throws.
     */
    private static String folderName(Object info) {
        try {
            if (DrawerFolders.isFolder(info)) {
                LauncherData.Folder f = DrawerFolders.record(info);
                if (f != null && f.name != null && !f.name.isEmpty()) return f.name;
            }
            Object title = LauncherFeatures.get(info, "title");
            if (title != null && title.toString().length() > 0) return title.toString();
        } catch (Throwable ignored) {}
        return "Folder";
    }
}
