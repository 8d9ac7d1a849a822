/*
 * Keeps launcher icons in step with a chosen icon pack and offers a per-app icon picker. attach
 * sends setting changes and package events to switchTo. switchTo has prepareAll render every app
 * icon on the single WORK thread, then finish swaps them all in at once behind a window snapshot.
 * Between switches, globalFile serves rendered PNGs and queues missing ones, and a ".none" marker
 * stops the same pack from being asked twice for the same icon. openPicker builds a bottom sheet
 * that loads a pack on THUMBS, filters its drawable names, renders thumbnails lazily and writes
 * the tapped icon as that app's own PNG. Shared state is sActive (volatile), sWanted (main
 * thread), sQueued and LauncherIcon.cache (each locked on itself).
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Icon packs for the launcher.
 *
 * The secure setting "zenleza_icon_pack" names the active pack. When it is set, launcher icons are
 * rendered from that pack into PNGs on disk (filesDir/zenleza-icons/packs) and swapped in behind a
 * crossfade. The picker lets the user choose a single replacement icon for one app from any
 * installed pack.
 */
final class LauncherIconPack {

    /** Rasterized icon size, in pixels. */
    static final int SIZE = 256;

    /** Package of the pack currently applied; empty when none. */
    private static volatile String sActive;

    /**
     * Set by the first attach call so that later calls return at once and never register a second
     * observer or receiver.
     */
    private static boolean sAttached;

    /**
     * Main-thread handler; background results are posted here before they touch views, sWanted or
     * sActive.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Single background worker for rendering pack icons. */
    private static final ExecutorService WORK = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /** Picker thumbnails, up to two at a time. */
    private static final ExecutorService THUMBS = new ThreadPoolExecutor(0, 2, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Keys of the form "pack|iconKey" for renders that are waiting or running on WORK. queue adds
     * and the worker removes, both under this set's own lock, so the same icon is never queued
     * twice while a render is pending.
     */
    private static final Set<String> sQueued = new HashSet<>();

    /**
     * Only static members; never instantiated.
     */
    private LauncherIconPack() {
    }

    /**
     * Called with an activity, but registers on the application context so the observer and
     * receiver are not tied to that activity. Each registration has its own try, so if one fails
     * the other still runs.
     */
    static void attach(final Activity activity) {
        if (sAttached) return;
        sAttached = true;
        final Context app = activity.getApplicationContext();
        // read never returns null, so sActive is "" when no pack is set.
        sActive = read(app);

        // Follow changes to the setting.
        try {
            // notifyForDescendants is false, so only this exact setting URI is watched. The
            // observer runs on MAIN, so switchTo also runs on the main thread. Because force is
            // false, a notification that carries an unchanged value does nothing.
            app.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("zenleza_icon_pack"), false, new ContentObserver(MAIN) {
                public void onChange(boolean selfChange) {
                    switchTo(read(app), false);
                }
            });
        } catch (Throwable ignored) {
        }

        // The active pack was installed, updated or removed: drop what is cached for it and re-apply.
        try {
            IntentFilter pkg = new IntentFilter();
            pkg.addAction("android.intent.action.PACKAGE_ADDED");
            pkg.addAction("android.intent.action.PACKAGE_REPLACED");
            pkg.addAction("android.intent.action.PACKAGE_REMOVED");
            pkg.addDataScheme("package");
            app.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    Uri data = intent.getData();
                    // For a "package:com.example.pack" URI, the scheme-specific part is
                    // "com.example.pack".
                    String pkg = data == null ? null : data.getSchemeSpecificPart();
                    String active = sActive;
                    // Only events for the active pack matter. When no pack is active, sActive is
                    // "", which never equals a package name.
                    if (pkg != null && active != null && pkg.equals(active)) {
                        // forget runs for every matching action, including the removal that comes
                        // first in an update.
                        IconPacks.forget(pkg);
                        // A removal with EXTRA_REPLACING is the first half of an update, and a
                        // PACKAGE_ADDED or PACKAGE_REPLACED follows it. Re-applying waits for that
                        // second broadcast, so nothing is rendered while the package is briefly
                        // gone.
                        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                                && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                        // force is needed because sActive already equals this pack, and without it
                        // switchTo would return at once.
                        switchTo(active, true);
                    }
                }
            }, pkg);
        } catch (Throwable ignored) {
        }

        // sActive is never null after read, so the emptiness test is the check that matters here.
        if (sActive != null && !sActive.isEmpty()) {
            // A pack is already on: render its icons in the background.
            MAIN.postDelayed(new Runnable() {
                public void run() {
                    // sActive is read when the 2-second delay ends, not at attach time. switching
                    // is false, so there is no crossfade; the finished files are rebound through
                    // retireAll and refresh.
                    prepareAll(sActive, false);
                }
            }, 2000L);
        }
    }

    /**
     * Returns the trimmed setting value, or "" when the setting is unset or the lookup throws; it
     * never returns null.
     */
    private static String read(Context context) {
        try {
            String pack = Settings.Secure.getString(context.getContentResolver(), "zenleza_icon_pack");
            return pack == null ? "" : pack.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Damped spring used by the pop animations: 1 - e^(-6.5t) * cos(9.5t). */
    static final TimeInterpolator SPRING = new TimeInterpolator() {
        // Starts at 0 for t=0 and overshoots before settling. Near t=0.33, cos(9.5t) is about -1
        // and e^(-2.15) is about 0.117, which gives roughly 1.12. At t=1 it gives about 1.0015, so
        // the animation ends just past full size.
        public float getInterpolation(float t) {
            return (float) (1f - Math.exp(-6.5 * t) * Math.cos(9.5 * t));
        }
    };

    // ── Switching ──────────────────────────────────────────────────────────────

    /** The pack a switch is in progress to, or null. */
    private static String sWanted;

    /**
     * A null id is treated as "", meaning no pack. The early return fires only when the value is
     * unchanged and no switch is pending. Example: the pack goes from a to b and back to a before
     * b finishes. The second call sees "a" equal to sActive, but sWanted is "b", so it goes ahead
     * and sets sWanted to "a". The completion for b then finds itself stale and is dropped.
     */
    private static void switchTo(final String packId, boolean force) {
        final String pack = packId == null ? "" : packId;
        // force: re-apply even when the selection is unchanged.
        // sWanted != null: a switch is still in progress.
        if (!force && pack.equals(sActive) && sWanted == null) return;
        // prepareAll's completion compares its pack against this value and drops any result that a
        // newer switch has replaced.
        sWanted = pack;

        if (pack.isEmpty()) {
            // Turning packs off needs no rendering, so it goes straight to the reveal.
            finish("");
        } else {
            prepareAll(pack, true);
        }
    }

    /** Render everything behind the fade, then reveal once. */
    private static void prepareAll(final String pack, final boolean switching) {
        // Without an activity there is no app list to render. A switch still goes through finish,
        // so sWanted is cleared and sActive updated; a background pre-render simply stops.
        final Activity activity = LauncherFeatures.activity.get();
        if (activity == null) {
            if (switching) finish(pack);
            return;
        }

        // Collect the launcher's app list on the main thread.
        final List<Object[]> apps = new ArrayList<>(); // {key, ComponentName, app info}
        // Walks the activity component to its apps store and reads the mApps array by name. A
        // throw partway through keeps whatever was collected so far, and the worker runs on that
        // list.
        try {
            Object store = LauncherFeatures.call(
                    LauncherFeatures.call(activity, "getActivityComponent"), "getAppsStore");
            for (Object it : (Object[]) LauncherFeatures.get(store, "mApps")) {
                String key = LauncherFeatures.identity(it);
                // Apps without an identity are skipped. Each entry keeps the key, its parsed
                // component and the raw app object, because draw needs all three. The list is
                // filled here on the main thread and is only read by the worker afterwards.
                if (key != null) apps.add(new Object[]{key, component(key), it});
            }
        } catch (Throwable ignored) {
        }

        final Context app = activity.getApplicationContext();
        WORK.execute(new Runnable() {
            public void run() {
                // Runs on WORK. A null pack means nothing is drawn, and a switch to it ends as no
                // pack.
                IconPacks.Pack loaded = IconPacks.get(app, pack);
                File dir = loaded == null ? null : dir(app, loaded);
                if (loaded != null) {
                    for (Object[] a : apps) {
                        // draw skips any key that already has a PNG or a ".none" marker, so a
                        // re-run only renders icons that are new.
                        draw(app, loaded, dir, (String) a[0], (ComponentName) a[1], a[2]);
                    }
                    // Runs only after the pack loaded. It removes other packs' directories and
                    // older versions of this one.
                    cleanOld(app, dir);
                }

                MAIN.post(new Runnable() {
                    public void run() {
                        // A newer switch started while we were drawing: let it finish.
                        if (!pack.equals(sWanted) && switching) return;
                        if (switching) {
                            // A pack that could not be read ends the switch with packs turned off.
                            finish(loaded == null ? "" : pack);
                        } else {
                            // Not a switch: just rebind the icons.
                            retireAll();
                            LauncherFeatures.refresh();
                        }
                    }
                });
            }
        });
    }

    /** Swap in once every icon is ready, under one crossfade over the whole window. */
    private static void finish(final String pack) {
        // Cleared before the reveal, so a later switchTo with the same pack counts as no change.
        // prepareAll's completion checks sWanted before calling here, so sWanted is null only when
        // no switch is pending.
        sWanted = null;

        final Activity activity = LauncherFeatures.activity.get();
        final Runnable reveal = new Runnable() {
            public void run() {
                // sActive changes inside the reveal, after the snapshot covers the window, so
                // globalFile starts returning the new pack's files only once the old icons are
                // hidden.
                sActive = pack;
                // retireAll() instead of a bare refresh(): the old icons go behind the same fade.
                retireAll();
                LauncherFeatures.refresh();
            }
        };

        // Without an activity there is no window to snapshot, so the swap happens at once.
        if (activity == null) {
            reveal.run();
            return;
        }

        crossfade(activity, reveal);
    }

    // ── Drawing ────────────────────────────────────────────────────────────────

    /** Retire every cached icon and empty the launcher's icon view pool so everything is rebound. */
    private static void retireAll() {
        // Runs under the same lock that queue and the picker take. Cached icons move to retired
        // instead of being dropped. missing is cleared so that keys which had no file before are
        // looked up again under the new pack.
        synchronized (LauncherIcon.cache) {
            LauncherIcon.retired.addAll(LauncherIcon.cache.values());
            LauncherIcon.cache.clear();
            LauncherIcon.missing.clear();
        }
        try {
            Activity activity = LauncherFeatures.activity.get();
            if (activity != null) {
                // Empties the launcher's icon view pool so pooled views are not reused with old
                // icons. If this fails the error is ignored; the cache is already retired at that
                // point.
                Object component = LauncherFeatures.call(Xp.callStaticMethod(
                        LauncherFeatures.type("dagger.LauncherComponentProvider"), "get", activity), "getIconPool");
                ((Queue<?>) LauncherFeatures.get(component, "pool")).clear();
            }
        } catch (Throwable ignored) {
        }
        AppPicker.refreshIcons();
    }

    /**
     * The rendered PNG for an icon key under the active pack, or null. When neither the PNG nor a
     * miss marker exists yet, the icon is queued for rendering.
     */
    static File globalFile(Context context, String key, Object info) {
        // sActive is read once, so a switch during this call cannot mix two packs.
        String pack = sActive;
        if (pack == null || pack.isEmpty() || context == null) return null;

        try {
            IconPacks.Pack loaded = IconPacks.get(context, pack);
            if (loaded == null) return null;
            // The directory name includes the pack version, so an updated pack maps to an empty
            // directory and every key is rendered again.
            File dir = dir(context, loaded);

            File png = new File(dir, name(key) + ".png");
            if (png.isFile()) return png;
            // The pack has nothing for this icon.
            if (new File(dir, name(key) + ".none").exists()) return null;

            // queue returns at once. The caller gets null this time; the refresh that follows the
            // render makes the launcher ask again.
            queue(context, loaded, key, info);
        } catch (Throwable ignored) {
        }
        // Also reached when name or IconPacks.get throws; in that case nothing is queued.
        return null;
    }

    /** Coalesced launcher refresh after background renders. */
    private static final Runnable REFRESH = new Runnable() {
        // A single shared instance, so removeCallbacks can cancel a refresh that is already
        // pending.
        @Override
        public void run() {
            LauncherFeatures.refresh();
        }
    };

    /** Render one icon in the background, then bring its slot back around. */
    private static void queue(final Context app, final IconPacks.Pack pack, final String key,
                              final Object info) {
        synchronized (sQueued) {
            // The key includes the pack, so the same icon key under two packs gives two entries.
            if (!sQueued.add(pack.pkg + "|" + key)) return;
        }
        // Parsed on the calling thread and captured for the worker. It is null when the key has no
        // "/" part.
        final ComponentName target = component(key);

        WORK.execute(new Runnable() {
            public void run() {
                // draw checks again for a PNG or marker, so a job whose file has appeared in the
                // meantime does nothing.
                draw(app, pack, dir(app, pack), key, target, info);
                synchronized (sQueued) {
                    // Removed after the file or marker exists, so a globalFile call from here on
                    // finds it and does not queue again.
                    sQueued.remove(pack.pkg + "|" + key);
                }

                MAIN.post(new Runnable() {
                    public void run() {
                        synchronized (LauncherIcon.cache) {
                            // Retires only this key's cached icon, under the same lock that
                            // retireAll uses, so the refresh reloads it.
                            LauncherIcon.retire(key);
                        }
                        LauncherIcon.main.removeCallbacks(REFRESH);
                        // Removing and then re-posting debounces the refresh. If 30 renders finish
                        // 50 ms apart, one refresh runs 120 ms after the last of them instead of
                        // 30 separate refreshes.
                        LauncherIcon.main.postDelayed(REFRESH, 120L);
                    }
                });
            }
        });
    }

    /**
     * Every call leaves one of three results: a PNG, a ".none" marker, or nothing when it throws.
     * Nothing means the key is tried again on the next globalFile call.
     */
    private static void draw(Context app, IconPacks.Pack pack, File dir, String key,
                             ComponentName component, Object info) {
        try {
            File out = new File(dir, name(key) + ".png");
            File none = new File(dir, name(key) + ".none");
            if (out.isFile() || none.exists()) return;
            // Stops silently if the pack directory cannot be created.
            if (!dir.isDirectory() && !dir.mkdirs()) return;

            Drawable art = null;
            // The pack maps the component to a drawable name; a null name means the pack has no
            // icon for this component.
            String drawableName = pack.nameFor(component);
            if (drawableName != null) art = pack.drawable(drawableName);

            // The art is rasterized at SIZE (256 px) and then passed through fill. A null from any
            // step counts as no icon.
            Bitmap bitmap = art == null ? null : IconPacks.fill(IconPacks.render(art, SIZE));
            if (bitmap == null) {
                // The pack had nothing for this icon: leave a marker so it is not asked again.
                none.createNewFile();
                return;
            }

            // Written atomically through a temp file; the bitmap is recycled afterwards because
            // the PNG now holds its pixels.
            write(bitmap, dir, out);
            bitmap.recycle();

        } catch (Throwable ignored) {
        }
    }

    /** The launcher's own bitmap for an icon key, as ARGB_8888, or null. */
    private static Bitmap own(String key, Object info) {
        try {
            Object iconInfo = null;
            synchronized (LauncherIcon.cache) {
                iconInfo = LauncherIcon.nativeIcons.get(key);
            }
            if (iconInfo == null && info != null) {
                Object candidate = LauncherFeatures.get(info, "bitmap");
                if (!LauncherIcon.ours(candidate)) iconInfo = candidate;
            }
            if (iconInfo == null) return null;

            Object systemIcon = LauncherFeatures.get(iconInfo, "icon");
            if (!(systemIcon instanceof Bitmap)) return null;

            Bitmap bitmap = (Bitmap) systemIcon;
            return bitmap.getConfig() == Bitmap.Config.ARGB_8888
                    ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Drops everything up to the first "|" and unflattens the rest. Example: "x|com.a/.B" becomes
     * "com.a/.B", which is ComponentName("com.a", "com.a.B"). A string without "/" gives null.
     */
    private static ComponentName component(String key) {
        String flat = key;
        int bar = flat.indexOf('|');
        if (bar >= 0) flat = flat.substring(bar + 1);
        return ComponentName.unflattenFromString(flat);
    }

    /** Package AND version, so updating a pack re-draws (and the old PNGs stop being used). */
    private static File dir(Context context, IconPacks.Pack pack) {
        // Example: pack "p" at version 7 maps to files/zenleza-icons/packs/p-7-v4. Any directory
        // name that differs, such as an older version or suffix, counts as old to cleanOld.
        return new File(new File(new File(context.getFilesDir(), "zenleza-icons"), "packs"), pack.pkg + "-" + pack.version + "-v4");
    }

    /** Delete every pack directory except the current one. */
    private static void cleanOld(Context app, File current) {
        // Cleans only one level deep. Files are deleted first because File.delete fails on a
        // non-empty directory. A plain file under root gives null from listFiles and is then
        // deleted itself.
        File root = new File(new File(app.getFilesDir(), "zenleza-icons"), "packs");
        File[] all = root.listFiles();
        if (all == null) return;

        for (File d : all) {
            if (d.equals(current)) continue;
            File[] files = d.listFiles();
            if (files != null) for (File f : files) f.delete();
            d.delete();
        }
    }

    /** Stable file name for an icon key: the first 16 bytes of its SHA-256, in hex. */
    static String name(String key) throws Exception {
        // SHA-256 of the key's UTF-8 bytes gives 32 bytes, and the first 16 become 32 hex
        // characters. The "& 0xff" turns a byte such as -1 into 255 ("ff") rather than a
        // sign-extended value. Locale.ROOT keeps the digits ASCII. The same key always maps to the
        // same name.
        byte[] bs = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format(Locale.ROOT, "%02x", bs[i] & 0xff));
        return sb.toString();
    }

    /** Write to a same-directory temp, flush it to disk, then rename over the target. */
    private static void write(Bitmap bitmap, File dir, File target) throws Exception {
        // The temp file sits in the target's directory, so renameTo never crosses file systems.
        File temp = File.createTempFile("pack-", ".png", dir);
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // Synced before the rename, so a crash cannot leave the target name pointing at a
                // partly written PNG.
                out.getFD().sync();
            }
            // A failed rename throws, so callers do not mark the icon as saved.
            if (!temp.renameTo(target)) throw new IOException("rename");
        } finally {
            // Only still there when the rename failed.
            temp.delete();
        }
    }

    // ── Picking ────────────────────────────────────────────────────────────────

    /** Where a user's pick for one app is stored. */
    static File pickFile(Context context, String key) throws Exception {
        // Shares LauncherIcon's file name for the key, with every ".png" in it replaced by
        // ".pack.png", so a pack pick sits next to that file in zenleza-icons rather than under
        // packs.
        return new File(new File(context.getFilesDir(), "zenleza-icons"), LauncherIcon.filename(key).replace(".png", ".pack.png"));
    }

    /** Pick a replacement icon for one app, from the icon packs installed on this phone. */
    static void openPicker(final Activity activity, final String key) {
        // Reads the installed packs, the app's component and its label once. These feed the chips,
        // the suggestions and the final write.
        final List<IconPacks.Info> available = IconPacks.installed(activity);
        final ComponentName component = component(key);
        final String appLabel = LauncherIcon.chosen(key).label;

        final boolean dark = FrostedSurface.dark(activity);
        final int ink = AppPicker.textColor(activity);
        final int accent = AppPicker.accent(activity);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(activity, 4), 0, 0);

        // A negative button with a null listener just dismisses the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Icon pack")
                .setView(root)
                .setNegativeButton("Cancel", null)
                .create();

        // This branch returns early, so the code below can rely on at least one pack being
        // present, as chips.get(active) needs.
        if (available.isEmpty()) {
            // Nothing to pick from: point to the store instead of showing an empty grid.
            TextView empty = new TextView(activity);
            empty.setText("No icon packs installed yet.\nInstall one from the Play Store (or any APK) and it shows here straight away.");
            // Keeps ink's RGB and sets alpha to 0xb3, about 70%. Example: 0xff202124 becomes
            // 0xb3202124; "&" binds tighter than "|".
            empty.setTextColor(ink & 0x00ffffff | 0xb3000000);
            empty.setTextSize(15);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 12));
            MenuFont.apply(empty);
            root.addView(empty, new LinearLayout.LayoutParams(-1, -2));

            TextView store = pill(activity, "Get icon packs", true, accent, ink, dark);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(activity, 44));
            p.gravity = Gravity.CENTER_HORIZONTAL;
            p.bottomMargin = dp(activity, 12);
            root.addView(store, p);
            store.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    try {
                        // If no app handles the market: URI, startActivity throws; the catch shows
                        // a toast instead of crashing.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=icon%20pack&c=apps")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Throwable t) {
                        Toast.makeText(activity, "Play Store is unavailable", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            FrostedSurface.show(dialog);
            return;
        }

        // Pack chips in a horizontal strip.
        HorizontalScrollView strip = new HorizontalScrollView(activity);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(activity, 20), 0, dp(activity, 20), 0);
        strip.addView(row);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(activity, 10);
        root.addView(strip, rowParams);

        // Search bar: glyph, field and clear button in a rounded pill.
        LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        final GradientDrawable searchFill = new GradientDrawable();
        searchFill.setCornerRadius(dp(activity, 26));
        // Translucent white on dark themes and translucent black on light themes, so the pill
        // shows on either background.
        searchFill.setColor(dark ? 0x26ffffff : 0x14000000);
        searchFill.setStroke(dp(activity, 1), dark ? 0x33ffffff : 0x1f000000);
        searchRow.setBackground(searchFill);

        ImageView searchIcon = new ImageView(activity);
        final LauncherGlyph searchGlyph = new LauncherGlyph(activity, 11);
        searchGlyph.setTintList(ColorStateList.valueOf(ink));
        searchIcon.setImageDrawable(searchGlyph);
        LinearLayout.LayoutParams searchIconParams = new LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22));
        searchIconParams.leftMargin = dp(activity, 16);
        searchIconParams.rightMargin = dp(activity, 10);
        searchRow.addView(searchIcon, searchIconParams);

        final EditText searchBox = new EditText(activity);
        searchBox.setBackground(null);
        searchBox.setSingleLine(true);
        searchBox.setHint("Search icons");
        searchBox.setTextSize(16);
        searchBox.setTextColor(ink);
        searchBox.setHintTextColor(ink & 0x00ffffff | 0x8c000000);
        // IME_ACTION_SEARCH shows a search key. NO_EXTRACT_UI keeps the field in place in
        // landscape instead of a full-screen editor.
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchBox.setPadding(0, 0, 0, 0);
        MenuFont.apply(searchBox);
        // Zero width with weight 1 fills the space between the glyph and the clear button.
        searchRow.addView(searchBox, new LinearLayout.LayoutParams(0, -1, 1));

        final ImageView clear = new ImageView(activity);
        final LauncherGlyph clearGlyph = new LauncherGlyph(activity, 12);
        clearGlyph.setTintList(ColorStateList.valueOf(ink));
        clear.setImageDrawable(clearGlyph);
        clear.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        clear.setContentDescription("Clear search");
        // Hidden at first; filter shows it only while the query is not empty.
        clear.setVisibility(View.GONE);
        searchRow.addView(clear, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));

        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(activity, 52));
        searchParams.leftMargin = searchParams.rightMargin = dp(activity, 20);
        searchParams.bottomMargin = dp(activity, 6);
        root.addView(searchRow, searchParams);
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                // Focus thickens the border from 1 dp to 2 dp and colours it with the accent;
                // losing focus restores the theme border.
                searchFill.setStroke(dp(activity, focused ? 2 : 1), focused ? accent : (dark ? 0x33ffffff : 0x1f000000));
            }
        });

        // Icon grid, with an empty-state label over it.
        FrameLayout grid = new FrameLayout(activity);

        final GridView gridView = new GridView(activity);
        gridView.setColumnWidth(dp(activity, 76));
        gridView.setNumColumns(GridView.AUTO_FIT);
        // Example: 360 dp of width minus 24 dp of padding leaves 336 dp, which fits 4 columns of
        // 76 dp; each column then stretches to 84 dp.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(dp(activity, 6));
        // A transparent selector, so taps show only the spring animation.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setClipToPadding(false);
        gridView.setPadding(dp(activity, 12), dp(activity, 4), dp(activity, 12), dp(activity, 12));

        final TextView empty = new TextView(activity);
        empty.setGravity(Gravity.CENTER);
        empty.setTextSize(15);
        empty.setTextColor(ink & 0x00ffffff | 0x99000000);
        MenuFont.apply(empty);

        grid.addView(gridView, new FrameLayout.LayoutParams(-1, -1));
        grid.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The grid shows this label whenever the adapter count is 0 and hides it otherwise.
        gridView.setEmptyView(empty);

        // Half the screen height in pixels, fixed so the sheet does not change size as results
        // change.
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
        root.addView(grid, new LinearLayout.LayoutParams(-1, height));

        // Shared by filter, load, the adapter and the tap handler, all of which run on the main
        // thread. Only thumbs is written from THUMBS, and LruCache synchronizes its own methods.
        final State state = new State();
        final IconAdapter adapter = new IconAdapter(activity, state, ink, accent);
        gridView.setAdapter(adapter);

        final Runnable filter = new Runnable() {
            public void run() {
                // Example: " Google Maps " becomes "google_maps". Its squashed form "googlemaps"
                // then matches both "google_maps" and "googlemaps".
                String query = searchBox.getText().toString().trim().toLowerCase(Locale.ROOT).replace(' ', '_');
                clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);

                state.shown.clear();
                if (state.pack != null) {
                    // With no query, suggestions come first and matches counts them, so the
                    // adapter tints exactly those cells.
                    if (query.isEmpty()) {
                        // Suggestions first, then everything else.
                        state.matches = state.suggested.size();
                        state.shown.addAll(state.suggested);
                        for (String d : state.pack.all) {
                            if (!state.suggested.contains(d)) state.shown.add(d);
                        }
                    } else {
                        // A search tints nothing; results keep the pack's own order.
                        state.matches = 0;
                        String squashed = query.replace("_", "");
                        for (String d : state.pack.all) {
                            String low = d.toLowerCase(Locale.ROOT);
                            if (low.contains(query) || low.replace("_", "").contains(squashed)) {
                                state.shown.add(d);
                            }
                        }
                    }
                }

                String message;
                if (state.pack == null) {
                    message = "Loading…";
                } else if (state.shown.isEmpty()) {
                    // The message quotes the trimmed text as the user typed it, not the normalized
                    // query.
                    message = "No icons match “" + searchBox.getText().toString().trim() + "”";
                } else {
                    message = "";
                }
                empty.setText(message);
                adapter.notifyDataSetChanged();
                // Jumps back to the top so a new result list does not open mid-scroll.
                gridView.setSelection(0);
            }
        };

        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each edit, including the clear button's setText(""), filters again at once on
                // the main thread.
                filter.run();
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Every editor action only hides the keyboard; returning true consumes the action.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AppPicker.keyboard(searchBox, false);
                return true;
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchBox.setText("");
            }
        });
        searchRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap anywhere on the pill, including its padding, focuses the field and shows
                // the keyboard.
                searchBox.requestFocus();
                AppPicker.keyboard(searchBox, true);
            }
        });

        // Preselect the pack that is already active.
        final List<TextView> chips = new ArrayList<>();
        // Defaults to the first chip. If the active pack is not installed or none is set, index 0
        // stays.
        int active = 0;
        String current = sActive;
        for (int i = 0; i < available.size(); i++) if (available.get(i).pkg.equals(current)) active = i;

        for (int i = 0; i < available.size(); i++) {
            final IconPacks.Info entry = available.get(i);
            TextView chip = pill(activity, entry.label, false, accent, ink, dark);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, dp(activity, 36));
            cp.rightMargin = dp(activity, 8);
            row.addView(chip, cp);
            chips.add(chip);

            final View.OnClickListener pick = new View.OnClickListener() {
                public void onClick(View v) {
                    // Redraws every chip, so only the tapped one is filled.
                    for (TextView c : chips) select(c, c == v, accent, ink, dark);
                    spring(v);
                    // Tapping the chip that is already selected loads its pack again.
                    load(activity, state, entry.pkg, component, appLabel, filter);
                }
            };
            chip.setOnClickListener(pick);
        }

        select(chips.get(active), true, accent, ink, dark);
        load(activity, state, available.get(active).pkg, component, appLabel, filter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View tile, int position, long id) {
                // Ignores taps while a pack is loading or on a position the current list no longer
                // has.
                if (state.pack == null || position >= state.shown.size()) return;
                spring(tile);

                // The pack is captured at tap time, so choosing another chip meanwhile does not
                // change what is written.
                final IconPacks.Pack pack = state.pack;
                final String drawableName = state.shown.get(position);
                final Context app = activity.getApplicationContext();

                // Runs on WORK, so the write waits behind any pack rendering already queued.
                WORK.execute(new Runnable() {
                    public void run() {
                        boolean saved = false;
                        try {
                            Drawable src = pack.drawable(drawableName);
                            if (src != null) {
                                // Rendered at 512 px, twice SIZE.
                                Bitmap out = IconPacks.fill(IconPacks.render(src, 512));
                                File target = pickFile(app, key);
                                File parent = target.getParentFile();
                                // If the directory cannot be created, nothing is written, saved
                                // stays false and a toast is shown.
                                if (parent != null && (parent.isDirectory() || parent.mkdirs())) {
                                    write(out, parent, target);
                                    // Drop the previously stored icon for this app.
                                    File stale = LauncherIcon.file(app, key);
                                    // Deleted only after the new file is in place, so the app
                                    // never has neither file.
                                    if (stale.exists()) stale.delete();
                                    saved = true;
                                }
                                out.recycle();
                            }
                        } catch (Throwable ignored) {
                        }

                        final boolean ok = saved;
                        MAIN.post(new Runnable() {
                            public void run() {
                                if (!ok) {
                                    Toast.makeText(activity, "Could not use this icon", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Hide the keyboard along with the sheet.
                                AppPicker.keyboard(searchBox, false);
                                dialog.dismiss();
                                synchronized (LauncherIcon.cache) {
                                    LauncherIcon.retire(key);
                                }
                                LauncherFeatures.refresh();
                                // The refresh is followed by a grow-in of the app's current icon
                                // view; morph skips a null or detached view.
                                morph(LauncherIcon.chosen(key).icon.get());
                            }
                        });
                    }
                });
            }
        });

        // Hide the keyboard once the grid starts scrolling.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state other than idle, whether a drag or a fling, hides the keyboard.
                if (scrollState != SCROLL_STATE_IDLE) AppPicker.keyboard(searchBox, false);
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });

        if (dialog.getWindow() != null) {
            // ADJUST_RESIZE shrinks the window above the keyboard; ALWAYS_HIDDEN keeps the
            // keyboard closed when the sheet opens.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        FrostedSurface.show(dialog);
        // Runs after show and restyles the shown window in place.
        sheet(dialog);

        // Drop the decoded previews with the sheet.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // Frees the decoded thumbnails once the sheet is gone.
                state.thumbs.evictAll();
            }
        });
    }

    /** Ease-out curve for the sheet's slide-in. */
    private static final PathInterpolator SHEET_EASE = new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);

    /** Dock the picker to the bottom of the screen and slide it up while fading it in. */
    private static void sheet(final AlertDialog dialog) {
        // Any failure leaves the dialog as it is shown, without docking or the slide.
        try {
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams p = window.getAttributes();
            // Example: a 1080 px wide screen at density 3 gives 1080 - 72 = 1008 px, which leaves
            // 12 dp on each side.
            p.width = dialog.getContext().getResources().getDisplayMetrics().widthPixels
                    - dp(dialog.getContext(), 24);
            // With bottom gravity, y lifts the sheet 12 dp off the bottom edge.
            p.y = dp(dialog.getContext(), 12);
            window.setAttributes(p);

            final View decor = window.getDecorView();
            decor.setTranslationY(dp(dialog.getContext(), 80));
            decor.setAlpha(0f);
            // Starts 80 dp lower and fully transparent, then rises and fades in over 380 ms.
            decor.animate().translationY(0).alpha(1f).setDuration(380).setInterpolator(SHEET_EASE).start();

        } catch (Throwable ignored) {
        }
    }

    /** Load a pack for the picker in the background, then re-run the filter with its suggestions. */
    private static void load(final Activity activity, final State state, final String pkg,
                             final ComponentName component, final String appLabel, final Runnable filter) {
        // loading is set before the work starts, so the completion can tell whether a later chip
        // has replaced it. Clearing pack makes filter show "Loading…" over an empty grid.
        state.loading = pkg;
        state.pack = null;
        state.suggested = new ArrayList<>();
        filter.run();

        final Context app = activity.getApplicationContext();
        // Runs on THUMBS, not WORK, so loading a pack does not wait behind icon rendering.
        THUMBS.execute(new Runnable() {
            public void run() {
                final IconPacks.Pack pack = IconPacks.get(app, pkg);
                final List<String> suggested = pack == null ? new ArrayList<>() : pack.suggestions(component, appLabel);

                MAIN.post(new Runnable() {
                    public void run() {
                        // Another pack was chosen meanwhile.
                        if (!pkg.equals(state.loading)) return;
                        if (pack == null) {
                            Toast.makeText(activity, "Could not read this icon pack", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        state.pack = pack;
                        state.suggested = suggested;
                        filter.run();
                    }
                });
            }
        });
    }

    /**
     * matches is how many leading entries of shown are suggestions; suggested is replaced as a
     * whole on each load.
     */
    private static final class State {
        IconPacks.Pack pack;
        String loading;
        List<String> suggested = new ArrayList<>();
        final List<String> shown = new ArrayList<>();
        int matches;

        // Decoded previews, bounded by byte size and dropped when the picker closes.
        final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
            // Size is counted in bytes against a 24 MiB budget. Example: a 56 dp thumbnail at
            // density 3 is 168 px; as ARGB_8888 that is 112,896 bytes, so roughly 220 fit.
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** An icon-pack chip: selected is a filled pill of the accent, the rest are bordered. */
    private static TextView pill(Context context, String text, boolean selected, int accent, int ink, boolean dark) {
        TextView chip = new TextView(context);
        chip.setText(text);
        chip.setTextSize(14);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        MenuFont.apply(chip);
        // Gives the chip its first look using the same code that a tap uses later.
        select(chip, selected, accent, ink, dark);
        return chip;
    }

    /**
     * Builds a new drawable on each call, so chips never share a background.
     */
    private static void select(TextView chip, boolean selected, int accent, int ink, boolean dark) {
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(chip.getContext(), 18));
        if (selected) {
            fill.setColor(accent);
            // Example: amber 0xffffc107 gives (255·0.2126 + 193·0.7152 + 7·0.0722)/255 ≈ 0.76,
            // above 0.5, so the text is near-black.
            chip.setTextColor(luminance(accent) > 0.5 ? 0xff101114 : 0xffffffff);
        } else {
            fill.setColor(0);
            fill.setStroke(dp(chip.getContext(), 1), dark ? 0x40ffffff : 0x33000000);
            chip.setTextColor(ink);
        }
        chip.setBackground(fill);
    }

    /** Pop a view from slightly smaller back to full size on the SPRING curve. */
    private static void spring(View view) {
        if (view == null) return;
        // Cancelling first lets rapid taps restart each pop from 0.88 instead of stacking
        // animations.
        view.animate().cancel();
        view.setScaleX(0.88f);
        view.setScaleY(0.88f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(420).setInterpolator(SPRING).start();
    }

    /** Grow and fade a view in from small on the SPRING curve, if it is attached. */
    private static void morph(View view) {
        // A null or detached view is skipped, since animating it would show nothing.
        if (view == null || !view.isAttachedToWindow()) return;
        view.animate().cancel();
        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        view.setAlpha(0.35f);
        view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(560).setInterpolator(SPRING).start();
    }

    /**
     * Cover the window with a PixelCopy snapshot, run the swap underneath, then fade the snapshot out.
     * PixelCopy is reached through reflection and a proxy listener.
     */
    private static void crossfade(final Activity activity, final Runnable swap) {
        final Window window = activity.getWindow();
        final View decor = window == null ? null : window.getDecorView();
        // If the window is not laid out yet (width 0) or its decor is not a ViewGroup, there is
        // nothing to cover, so the swap happens at once.
        if (decor == null || decor.getWidth() == 0 || !(decor instanceof ViewGroup)) {
            swap.run();
            return;
        }

        try {
            // Same size as the decor, so FIT_XY later draws it pixel for pixel over the window.
            final Bitmap still = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Class<?> listener = Class.forName("android.view.PixelCopy$OnPixelCopyFinishedListener");

            final ViewGroup host = (ViewGroup) decor;
            // The proxy implements the listener interface, which lets the callback be built
            // without naming that type at compile time.
            Object callback = Proxy.newProxyInstance(listener.getClassLoader(),
                    new Class<?>[]{listener}, new InvocationHandler() {
                        public Object invoke(final Object p, Method m, Object[] a) {
                            if ("onPixelCopyFinished".equals(m.getName())) {
                                // Any result other than success recycles the snapshot and swaps
                                // without a veil.
                                if (((Integer) a[0]).intValue() != 0 /* PixelCopy.SUCCESS */) {
                                    still.recycle();
                                    swap.run();
                                    return null;
                                }

                                final ImageView veil = new ImageView(activity);
                                veil.setImageBitmap(still);
                                veil.setScaleType(ImageView.ScaleType.FIT_XY);
                                // Added as the decor's last child, so it covers everything beneath
                                // it.
                                host.addView(veil, new ViewGroup.LayoutParams(-1, -1));

                                // The swap runs while the veil is on top, so icons change
                                // underneath the still image.
                                swap.run();
                                // Waits 60 ms, then fades over 340 ms. When the fade ends, the
                                // veil is removed and the snapshot recycled.
                                veil.animate().alpha(0f).setStartDelay(60).setDuration(340)
                                        .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f))
                                        .setListener(new AnimatorListenerAdapter() {
                                            public void onAnimationEnd(Animator animation) {
                                                host.removeView(veil);
                                                still.recycle();
                                            }
                                        }).start();
                                return null;
                            }

                            // Object's own methods, answered by identity.
                            if ("hashCode".equals(m.getName())) return System.identityHashCode(p);
                            if ("equals".equals(m.getName())) return p == a[0];
                            return null;
                        }
                    });

            Method request = Class.forName("android.view.PixelCopy")
                    .getMethod("request", Window.class, Bitmap.class, listener, Handler.class);
            // The callback is delivered on MAIN, so the veil and the swap run on the main thread.
            // A missing class or method makes this throw, which falls through to a plain swap.
            request.invoke(null, window, still, callback, MAIN);

        } catch (Throwable ignored) {
            // PixelCopy unavailable or failed: swap without the animation.
            swap.run();
        }
    }

    static int dp(Context context, float dp) {
        return FrostedSurface.dp(context, dp);
    }

    private static double luminance(int color) {
        // Weights 0.2126, 0.7152 and 0.0722 on the raw 0–255 channels, scaled to 0–1 and ignoring
        // alpha; white gives 1.0 and black gives 0.
        return (((color >> 16) & 0xff) * 0.2126 + ((color >> 8) & 0xff) * 0.7152 + (color & 0xff) * 0.0722) / 255.0;
    }

    /** One grid cell: the icon above a one-line label; matches get a tinted background. */
    private static final class Cell extends LinearLayout {
        final ImageView icon;
        final TextView label;
        /**
         * Volatile because THUMBS jobs read it to check whether this cell has been reused for
         * another drawable.
         */
        volatile String tag;

        Cell(Context context, int ink) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(0, dp(context, 8), 0, dp(context, 6));

            icon = new ImageView(context);
            addView(icon, new LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)));

            label = new TextView(context);
            label.setTextSize(11);
            label.setTextColor(ink & 0x00ffffff | 0xb3000000);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            MenuFont.apply(label);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(context, 4);
            addView(label, lp);
        }

        /**
         * Suggestions get a rounded fill in the accent colour at alpha 0x29, about 16%; other
         * cells have no background.
         */
        void mark(boolean match, int accent) {
            if (!match) {
                setBackground(null);
                return;
            }
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(dp(getContext(), 18));
            fill.setColor(0x29000000 | (accent & 0x00ffffff));
            setBackground(fill);
        }
    }

    private static final class IconAdapter extends BaseAdapter {
        final Activity activity;
        final State state;
        final int ink;
        final int accent;

        IconAdapter(Activity activity, State state, int ink, int accent) {
            this.activity = activity;
            this.state = state;
            this.ink = ink;
            this.accent = accent;
        }

        public int getCount() {
            // Returns 0 while loading, so getView is never called while pack is null.
            return state.pack == null ? 0 : state.shown.size();
        }

        public Object getItem(int position) {
            return state.shown.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View reuse, ViewGroup parent) {
            // Reuses a recycled Cell when the grid offers one; otherwise builds a new one.
            final Cell cell = reuse instanceof Cell ? (Cell) reuse : new Cell(activity, ink);
            final String drawable = state.shown.get(position);
            final IconPacks.Pack pack = state.pack;

            // The pack is part of the tag, so the same drawable name in two packs gets two cache
            // entries.
            final String tag = pack.pkg + "/" + drawable;
            cell.tag = tag;
            cell.label.setText(IconPacks.title(drawable));
            cell.setContentDescription(IconPacks.title(drawable));
            // Only the first matches positions are tinted; during a search matches is 0.
            cell.mark(position < state.matches, accent);

            Bitmap cached = state.thumbs.get(tag);
            if (cached != null) {
                cell.icon.setImageBitmap(cached);
                cell.icon.setAlpha(1f);
                return cell;
            }

            // Cleared first, so a recycled cell does not show the previous drawable while its own
            // loads.
            cell.icon.setImageDrawable(null);
            final int size = dp(activity, 56);
            THUMBS.execute(new Runnable() {
                public void run() {
                    // Skips the render if the cell was rebound before this job started; fast
                    // scrolling queues many jobs that end here.
                    if (!tag.equals(cell.tag)) return;
                    Drawable artwork = pack.drawable(drawable);
                    final Bitmap bitmap = artwork == null ? null : IconPacks.render(artwork, size);
                    // Cached even if the cell has moved on, so scrolling back finds the thumbnail
                    // ready.
                    if (bitmap != null) state.thumbs.put(tag, bitmap);

                    MAIN.post(new Runnable() {
                        public void run() {
                            // Applied only if the cell still shows this drawable; the fade-in runs
                            // only for renders that arrived late.
                            if (!tag.equals(cell.tag) || bitmap == null) return;
                            cell.icon.setImageBitmap(bitmap);
                            cell.icon.setAlpha(0f);
                            cell.icon.animate().alpha(1f).setDuration(160).start();
                        }
                    });
                }
            });

            return cell;
        }
    }
}
