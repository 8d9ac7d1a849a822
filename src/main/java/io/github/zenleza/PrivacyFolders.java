package io.github.zenleza;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locked folders on the home screen and in the app drawer.
 *
 * The secure setting zenleza_privacy_folders lists the locked folders by key: "h:" and the item id
 * for a home folder, "d:" and the record id for a drawer folder. Our app writes it once the user
 * has confirmed (PrivacyLockActivity). A locked folder opens only after the same check, and then
 * stays open to the user until it closes, or for a minute after with the grace period on.
 */
final class PrivacyFolders {
    static final String KEY = "zenleza_privacy_folders";
    static final String ACTION_OK = "io.github.zenleza.APP_LOCK_FOLDER_OK";
    private static final String TAG = "zenleza_folder_privacy";
    // A pass while its folder is still open; a closed folder's pass holds the time it closed.
    private static final long OPEN = Long.MAX_VALUE;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile long readAt;
    private static volatile boolean stale = true;
    private static volatile Set<String> readList = Collections.emptySet();
    // Folders unlocked by a check, by key.
    private static final Map<String, Long> passes = new ConcurrentHashMap<>();
    // Checks waiting for our app's answer, by token: the folder key and the open to replay.
    private static final Map<String, Object[]> waiting = new ConcurrentHashMap<>();
    // New home folders made from a locked drawer folder, until the launcher gives them an id.
    private static final Map<Object, String> carried =
            Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private static boolean listening;

    private PrivacyFolders() { }

    static void install(ClassLoader cl) {
        Class<?> folder = Xp.findClass("com.android.launcher3.folder.Folder", cl);
        Xp.hookAllMethods(folder, "animateOpen", new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                try {
                    if (held(param)) param.setResult(null);
                } catch (Throwable ignored) { }
            }
        });
        Xp.hookAllMethods(folder, "closeComplete", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                try {
                    closed((View) param.thisObject);
                } catch (Throwable ignored) { }
            }
        });
        // The new home folder's id is set while it is written, so the lock follows it there.
        try {
            Xp.hookAllMethods(Xp.findClass("com.android.launcher3.model.ModelWriter", cl),
                    "addItemToDatabase", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param param) {
                    if (param.args.length == 0 || carried.remove(param.args[0]) == null) return;
                    String key = key(param.args[0]);
                    // Only the system may write the setting; it takes the launcher's relock.
                    if (key != null) PrivacyGuard.relock(key);
                }
            });
        } catch (Throwable ignored) { }
    }

    /**
     * Whether this open of a folder has to wait: the folder is locked and not unlocked now. The
     * check is asked for, unless the folder springs open under a drag, which it simply does not.
     */
    private static boolean held(Xp.Param param) {
        final View folder = (View) param.thisObject;
        Object info = Xp.getObjectField(folder, "mInfo");
        String key = key(info);
        Context ctx = folder.getContext();
        if (key == null || !locked(ctx).contains(key) || passes(ctx, key)) return false;
        if (!dragging()) ask(key, name(info), replay(param));
        // A drawer folder's tap marks the folder open after this call; it stayed shut.
        if (DrawerFolders.drawerFolderView(folder)) main.post(new Runnable() {
            @Override public void run() { DrawerFolders.markShut(folder, "locked"); }
        });
        return true;
    }

    private static boolean dragging() {
        try {
            Object controller = Xp.callMethod(LauncherFeatures.activity.get(), "getDragController");
            return Boolean.TRUE.equals(Xp.callMethod(controller, "isDragging"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    // The open again with the same arguments; the hook above lets it through once passed.
    private static Runnable replay(Xp.Param param) {
        final Method method = (Method) param.method;
        final Object self = param.thisObject;
        final Object[] args = param.args.clone();
        return new Runnable() {
            @Override public void run() {
                try {
                    method.setAccessible(true);
                    method.invoke(self, args);
                } catch (Throwable ignored) { }
            }
        };
    }

    private static boolean passes(Context ctx, String key) {
        Long at = passes.get(key);
        if (at == null) return false;
        if (at == OPEN || (PrivacyLock.graceNow(ctx)
                && SystemClock.uptimeMillis() - at < PrivacyLock.AWAY_MS)) return true;
        passes.remove(key);
        return false;
    }

    // An unlocked folder has closed: its pass starts to run out and its badge turns back.
    private static void closed(View folder) {
        String key = key(Xp.getObjectField(folder, "mInfo"));
        Long at = key == null ? null : passes.get(key);
        if (at == null || at != OPEN) return;
        passes.put(key, SystemClock.uptimeMillis());
        PrivacyBadges.folderClosed(folder.getContext(), key);
    }

    /** Asks our app to check the user for this folder; its answer opens the folder. */
    private static void ask(String key, String name, Runnable open) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        listen(activity);
        String token = UUID.randomUUID().toString();
        waiting.put(token, new Object[] {key, open});
        if (!start(activity, request("folder", key, name).putExtra(PrivacyLock.EXTRA_TOKEN, token)))
            waiting.remove(token);
    }

    // Registers, once, for our app's answers and for screen off, which ends every pass.
    private static void listen(Activity activity) {
        if (listening) return;
        listening = true;
        IntentFilter filter = new IntentFilter(ACTION_OK);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        passes.clear();
                        return;
                    }
                    String token = intent.getStringExtra(PrivacyLock.EXTRA_TOKEN);
                    // Each token answers once; an unknown one opens nothing.
                    Object[] job = token == null ? null : waiting.remove(token);
                    if (job == null) return;
                    passes.put((String) job[0], OPEN);
                    PrivacyBadges.unlocked((String) job[0]);
                    ((Runnable) job[1]).run();
                }
            }, filter, Context.RECEIVER_EXPORTED);
        } catch (Throwable t) {
            listening = false;
        }
    }

    private static Intent request(String mode, String key, String name) {
        return new Intent().setComponent(new ComponentName(PrivacyLock.OUR, PrivacyLock.MENU_ACTIVITY))
                .putExtra(PrivacyLock.EXTRA_MODE, mode)
                .putExtra("zenleza_folder", key)
                .putExtra("zenleza_folder_name", name)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    // The menu activity takes folder modes only from the launcher, so it must see who started it.
    private static boolean start(Activity activity, Intent in) {
        Bundle opts = null;
        try {
            ActivityOptions ao = ActivityOptions.makeBasic();
            ActivityOptions.class.getMethod("setShareIdentityEnabled", boolean.class).invoke(ao, true);
            opts = ao.toBundle();
        } catch (Throwable ignored) { }
        try {
            activity.startActivity(in, opts);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Lock or unlock through our app, which writes the setting once the user has confirmed.
    private static void change(boolean isLocked, String key, String name) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity != null && start(activity, request(isLocked ? "unlockfolder" : "lockfolder", key, name)))
            changed();
    }

    /** "d:" and the record id for a drawer folder, "h:" and the item id for a saved home folder. */
    static String key(Object info) {
        if (info == null) return null;
        Integer drawer = DrawerFolders.folderIds.get(info);
        if (drawer != null) return "d:" + drawer;
        try {
            int id = ((Number) Xp.getObjectField(info, "id")).intValue();
            // A folder not saved yet has id -1, and no key.
            return id >= 0 ? "h:" + id : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** A folder key as the setting keeps it; nothing else is read from it or written to it. */
    static boolean validKey(String key) {
        return key != null && key.matches("[hd]:[0-9]{1,10}");
    }

    /** The locked folders, read from settings at most every 500 ms; none while the lock is off. */
    static Set<String> locked(Context c) {
        long now = SystemClock.uptimeMillis();
        if (stale || now - readAt > 500) {
            try {
                Set<String> read = new HashSet<>();
                if (PrivacyLock.onValue(Settings.Secure.getString(c.getContentResolver(),
                        PrivacyLock.ENABLED_KEY))) {
                    for (String key : PrivacyLock.parse(Settings.Secure.getString(
                            c.getContentResolver(), KEY))) if (validKey(key)) read.add(key);
                }
                readList = Collections.unmodifiableSet(read);
            } catch (Throwable ignored) { }
            readAt = now;
            stale = false;
        }
        return readList;
    }

    // expire the read for an immediate redraw
    static void changed() {
        stale = true;
    }

    /** A locked drawer folder dragged to the home screen: the home folder it becomes is locked too. */
    static void draggedToHome(Activity activity, Object info, Object folderInfo) {
        String key = key(info);
        if (key != null && locked(activity).contains(key)) carried.put(folderInfo, key);
    }

    /** The Lock / Unlock folder row of a home folder's popup, after Sort. */
    static void addHomeRow(ViewGroup shortcuts, final Object popup, final Object info) {
        try {
            final String key = key(info);
            if (key == null) return;
            final boolean isLocked = locked(shortcuts.getContext()).contains(key);
            View sort = shortcuts.findViewWithTag("zenleza_folder_sort");
            LauncherFeatures.addFolderRow(shortcuts, isLocked ? "Unlock folder" : "Lock folder", TAG, 1,
                    sort == null ? shortcuts.getChildCount() : shortcuts.indexOfChild(sort) + 1,
                    new View.OnClickListener() {
                @Override public void onClick(View row) {
                    LauncherFeatures.call(popup, "close", true);
                    change(isLocked, key, name(info));
                }
            });
            // The padlock in the text colour, open or shut.
            View row = shortcuts.findViewWithTag(TAG);
            int tint = ((TextView) LauncherFeatures.get(row, "mBubbleText")).getCurrentTextColor();
            ((View) LauncherFeatures.get(row, "mIconView"))
                    .setBackground(new RecentsLock.Lock(tint, isLocked ? 1f : 0f));
        } catch (Throwable ignored) { }
    }

    /** The same row in a drawer folder's menu. */
    static void addDrawerRow(LinearLayout menu, final Object item, final Runnable dismiss) {
        final String key = key(item);
        if (key == null) return;
        final boolean isLocked = locked(menu.getContext()).contains(key);
        FolderOptions.row(menu, isLocked ? "Unlock folder" : "Lock folder", 1, false, new Runnable() {
            @Override public void run() {
                dismiss.run();
                change(isLocked, key, name(item));
            }
        });
        ViewGroup row = (ViewGroup) menu.getChildAt(menu.getChildCount() - 1);
        int tint = ((TextView) row.getChildAt(1)).getCurrentTextColor();
        ((ImageView) row.getChildAt(0)).setImageDrawable(new RecentsLock.Lock(tint, isLocked ? 1f : 0f));
    }

    // The name the check shows: the drawer record's, else the folder's title.
    private static String name(Object info) {
        try {
            LauncherData.Folder record = DrawerFolders.record(info);
            if (record != null) return record.name;
            Object title = Xp.getObjectField(info, "title");
            if (title != null) return title.toString();
        } catch (Throwable ignored) { }
        return "Folder";
    }
}
