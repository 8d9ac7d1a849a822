/*
 * Mirrors the launcher's app renames and replaced icons into a content provider, then reads them
 * back to rewrite the labels and icons that other code gets from LauncherActivityInfo and
 * PackageItemInfo. On the launcher side, publish builds rows keyed by "serial|component", and a
 * background task adds the live system labels, uniqueness markers and icon digests, uploads any
 * new PNGs and replaces the whole record. On the reading side, reload pulls that record into the
 * shared aliases object, throttled by the loaded stamp and reset by a change broadcast or an
 * activity resume. alias answers lookups from that record for the hooks that install registers.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageItemInfo;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class GoogleAliases {

    /**
     * Alias rows read from the provider, keyed by "serial|component".
     */
    static volatile JSONObject aliases = new JSONObject();
    /**
     * Digests of the icons already sent to the provider.
     */
    static final Set<String> exportedIcons = new HashSet<>();
    /**
     * Maps a row key to {token, digest}, so a face whose token is unchanged reuses its digest
     * without being rendered again. Access is synchronized on the map because publish reads it on
     * the caller's thread and writes it on the IO thread.
     */
    static final Map<String, String[]> iconHashes = new HashMap<>();

    /**
     * Cached user serial numbers.
     */
    private static final ConcurrentHashMap<UserHandle, Long> serials =
            new ConcurrentHashMap<>();
    /**
     * Filled lazily by context() and stays null until a lookup succeeds.
     */
    private static volatile Context sContext;
    /**
     * Uptime of the last load attempt, used by reload's throttle. Setting it to 0 makes the next
     * reload go to the provider, as long as uptime already exceeds POLL_MS.
     */
    static long loaded;
    /**
     * Becomes true once the change receiver is registered, so a successful registration happens
     * only once per process.
     */
    static boolean listening;
    private static final int POLL_MS = 2000;

    /**
     * Publishes the launcher's aliases and shown icons to the provider. Icons are
     * rendered and sent on a background thread; any failure while collecting the
     * rows skips publishing.
     */
    static void publish() {
        // Without an activity or launcher data nothing is published and no task is queued.
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null || LauncherFeatures.data == null) return;
        try {
            // out is the record being built; faces holds pictures still to be rasterised
            // off-thread, and faceToken holds the token each one was rendered for.
            JSONObject out = new JSONObject();
            Map<String, Picture> faces = new HashMap<>();
            Map<String, String> faceToken = new HashMap<>();
            List<Object> apps = LauncherFeatures.apps();
            // Native titles are captured for every app, renamed or not, so the uniqueness counts
            // later weigh rows against all apps.
            Map<String, String> captured = new HashMap<>();
            for (Object info : apps) {
                String key = LauncherFeatures.identity(info);
                CharSequence shown = LauncherFeatures.nativeTitles.get(key);
                if (shown != null) captured.put(key, shown.toString());
            }
            boolean replaced = LauncherFeatures.on("zenleza_change_icons");
            // The padlock token goes into every icon token, so a new value invalidates all cached
            // digests at once.
            String padlock = ShapeWatch.token(activity);
            for (Object info : apps) {
                String key = LauncherFeatures.identity(info);
                if (key == null) continue;
                // With renaming off the alias is "", so a row then survives only if it carries a
                // face.
                String alias = LauncherFeatures.on("zenleza_rename_apps")
                        ? LauncherFeatures.data.alias(key) : "";
                Object face = null;
                synchronized (LauncherIcon.cache) {
                    if (replaced) face = LauncherIcon.cache.get(key);
                }
                // A failure while checking the lock leaves the row unlocked
                boolean locked = false;
                try {
                    Object target = LauncherFeatures.call(info, "getTargetComponent");
                    locked = target instanceof ComponentName && PrivacyLock.lockedNow(activity)
                            .contains(((ComponentName) target).getPackageName());
                } catch (Throwable ignored) {
                }
                // When the icon cache has no entry, the info's own bitmap is used whenever icons
                // are replaced or the app is locked, so a locked app still gets a padlocked face.
                if (face == null && (replaced || locked)) {
                    try {
                        face = LauncherFeatures.get(info, "bitmap");
                    } catch (Throwable ignored) {
                    }
                }
                if (alias.isEmpty() && face == null) continue;
                ComponentName target = (ComponentName) LauncherFeatures
                        .call(info, "getTargetComponent");
                JSONObject row = new JSONObject();
                row.put("alias", alias);
                row.put("package", target.getPackageName());
                row.put("component", target.flattenToString());
                // The key's text before the first '|' is the user serial; for
                // "10|com.example/.Main" the row gets user 10.
                row.put("user", Long.parseLong(
                        key.substring(0, key.indexOf('|'))));
                out.put(key, row);
                if (face != null) {
                    // The lock state is part of the token so locking or
                    // unlocking an unchanged bitmap still produces a new icon
                    String token = System.identityHashCode(face) + "|" + padlock
                            + (locked ? "|locked" : "");
                    String[] prior = null;
                    synchronized (iconHashes) {
                        prior = iconHashes.get(key);
                    }
                    // With an unchanged token the stored digest goes on the row and continue keeps
                    // the face out of the render list.
                    if (prior != null && prior[0].equals(token)) {
                        row.put("icon", prior[1]);
                        continue;
                    }
                    Picture framed = LauncherIcon.shown(activity, face, 128);
                    if (framed != null && locked) {
                        framed = PrivacyBadges.withPadlock(activity, framed, 128);
                    }
                    // If rendering returns null the row is published without an "icon" field.
                    if (framed != null) {
                        faces.put(key, framed);
                        faceToken.put(key, token);
                    }
                }
            }
            // The task takes over out, captured, faces and faceToken; the caller's thread does not
            // touch them after this point.
            LauncherIcon.IO.execute(new Runnable() {
                @Override public void run() {
                    try {
                        // Resolve the current system label of every published row
                        LauncherApps launcherApps =
                                (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                        UserManager users = (UserManager) activity
                                .getSystemService(Context.USER_SERVICE);
                        Map<String, String> live = new HashMap<>();
                        java.util.Iterator<String> keys = out.keys();
                        while (keys.hasNext()) {
                            String id = keys.next();
                            JSONObject row = out.getJSONObject(id);
                            ComponentName component = ComponentName
                                    .unflattenFromString(row.getString("component"));
                            UserHandle user = users
                                    .getUserForSerialNumber(row.getLong("user"));
                            // A row whose user serial or component no longer resolves gets no live
                            // label and so can never be marked uniqueOriginal.
                            if (component == null || user == null) continue;
                            LauncherActivityInfo info = launcherApps.resolveActivity(
                                    new Intent(Intent.ACTION_MAIN)
                                            .setComponent(component), user);
                            // resolveActivity may pick a different activity for the intent; only
                            // an exact component match counts.
                            if (info == null || !info.getComponentName().equals(component))
                                continue;
                            String was = info.getLabel().toString();
                            live.put(id, was);
                            // Live labels overwrite the captured titles, so the counts use the
                            // system label wherever one could be resolved.
                            captured.put(id, was);
                        }
                        // Mark original labels that belong to only one app
                        Map<String, Integer> originalCounts = new HashMap<>();
                        // If two apps' originals are both "Mail" the count is 2, and neither row
                        // gets uniqueOriginal.
                        for (String was : captured.values())
                            originalCounts.put(was, originalCounts.containsKey(was)
                                    ? originalCounts.get(was) + 1 : 1);
                        for (Map.Entry<String, String> was : live.entrySet())
                            if (Integer.valueOf(1).equals(originalCounts.get(was.getValue())))
                                out.getJSONObject(was.getKey())
                                        .put("uniqueOriginal", was.getValue());
                        // The shown label is the alias when set, else the
                        // original; mark shown labels that belong to only one app
                        Map<String, String> drawn = new HashMap<>();
                        // drawn covers every captured app, with or without a row. If app A is
                        // renamed "Mail" and app B's original is "Mail", both draw "Mail", the
                        // count is 2 and neither gets uniqueShown.
                        for (Map.Entry<String, String> was : captured.entrySet()) {
                            JSONObject row = out.optJSONObject(was.getKey());
                            String shown = row == null ? "" : row.optString("alias");
                            drawn.put(was.getKey(),
                                    shown.isEmpty() ? was.getValue() : shown);
                        }
                        Map<String, Integer> seen = new HashMap<>();
                        for (String shown : drawn.values())
                            seen.put(shown, seen.containsKey(shown)
                                    ? seen.get(shown) + 1 : 1);
                        java.util.Iterator<String> rows = out.keys();
                        while (rows.hasNext()) {
                            String id = rows.next();
                            String shown = drawn.get(id);
                            if (shown != null && Integer.valueOf(1).equals(seen.get(shown)))
                                out.getJSONObject(id).put("uniqueShown", shown);
                        }
                        // The faces are rendered here so the drawing cost
                        // lands on this thread and not the launcher's
                        for (Map.Entry<String, Picture> face : faces.entrySet()) {
                            try {
                                Bitmap raster = LauncherIcon.picture(face.getValue());
                                java.io.ByteArrayOutputStream bytes =
                                        new java.io.ByteArrayOutputStream();
                                raster.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                                // The bitmap is recycled right after compressing, since only the
                                // PNG bytes are needed from here on.
                                raster.recycle();
                                byte[] png = bytes.toByteArray();
                                // The row carries only the SHA-256 digest; the
                                // pixels are sent to the provider once under it
                                StringBuilder id = new StringBuilder();
                                // Each of the 32 digest bytes becomes two lowercase hex digits,
                                // giving a 64-character icon id.
                                for (byte digestByte : java.security.MessageDigest
                                        .getInstance("SHA-256").digest(png)) {
                                    id.append(String.format(java.util.Locale.ROOT,
                                            "%02x", digestByte & 0xff));
                                }
                                // A digest already sent in this process is not uploaded again; the
                                // row just names it.
                                if (!exportedIcons.contains(id.toString())) {
                                    Bundle copy = new Bundle();
                                    copy.putByteArray("png", png);
                                    activity.getContentResolver().call(
                                            AliasProvider.URI, "icon",
                                            id.toString(), copy);
                                    exportedIcons.add(id.toString());
                                }
                                // A failure anywhere in this block drops only this face, leaving
                                // its row without an icon.
                                out.getJSONObject(face.getKey())
                                        .put("icon", id.toString());
                                synchronized (iconHashes) {
                                    iconHashes.put(face.getKey(), new String[]{
                                            faceToken.get(face.getKey()),
                                            id.toString()});
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        String next = out.toString();
                        // An identical record skips the provider call entirely.
                        if (next.equals(published)) return;
                        Bundle data = new Bundle();
                        data.putString("aliases", next);
                        activity.getContentResolver().call(
                                AliasProvider.URI, "replace", null, data);
                        // published changes only after replace returned, so a record whose call
                        // threw is sent again by the next publish.
                        published = next;
                        // Forget exported icons the new record no longer names
                        Set<String> names = new HashSet<>();
                        java.util.Iterator<String> left = out.keys();
                        while (left.hasNext())
                            names.add(out.getJSONObject(left.next())
                                    .optString("icon"));
                        // Digests no longer named are forgotten, so if such an icon comes back its
                        // PNG is uploaded again. Rows without an icon add "", which matches no
                        // digest.
                        exportedIcons.retainAll(names);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    static String published;

    /**
     * The current application context, looked up through ActivityThread and cached.
     */
    static Context context() {
        Context c = sContext;
        if (c != null) return c;
        try {
            c = (Context) Class.forName("android.app.ActivityThread")
                    .getDeclaredMethod("currentApplication").invoke(null);
        } catch (Throwable ignored) {
            // A failed or null lookup is not cached, so the next call tries again.
            return null;
        }
        if (c != null) sContext = c;
        return c;
    }

    /**
     * Re-reads the aliases from the provider, at most once per POLL_MS, and
     * registers a receiver that forces a reload when they change.
     */
    static synchronized void reload() {
        long now = SystemClock.uptimeMillis();
        // Calls within POLL_MS of the last attempt return at once, whether that attempt succeeded
        // or failed.
        if (now - loaded < POLL_MS) return;
        Context c = context();
        if (c == null) return;
        try {
            Bundle bundle = c.getContentResolver()
                    .call(AliasProvider.URI, "read", null, null);
            // A null bundle returns without stamping loaded, so the next call queries the provider
            // again.
            if (bundle == null) return;
            // A bundle without "aliases" yields an empty record, which makes every lookup return
            // null.
            aliases = new JSONObject(bundle.getString("aliases", "{}"));
            loaded = now;
            // Cards are told about every successful load, changed or not.
            GoogleAppCards.changed();
            if (!listening) {
                android.content.BroadcastReceiver onChange = new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Clearing loaded lets this reload bypass the throttle.
                        loaded = 0;
                        reload();
                    }
                };
                android.content.IntentFilter filter =
                        new android.content.IntentFilter(AliasProvider.CHANGE);
                // On Android 13 and later the three-argument overload with RECEIVER_EXPORTED is
                // used, so the change broadcast sent from outside this app is still delivered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Context.class.getMethod("registerReceiver",
                            android.content.BroadcastReceiver.class,
                            android.content.IntentFilter.class, int.class)
                            .invoke(c, onChange, filter,
                                    Context.RECEIVER_EXPORTED);
                } else {
                    c.registerReceiver(onChange, filter);
                }
                // Set only after registration returns; a failure leaves it false, so a later
                // reload tries to register again.
                listening = true;
            }
        } catch (Throwable ignored) {
            // Stamp the attempt even though this load failed.
            loaded = now;
        }
    }

    /**
     * Looks up the alias for a component, or, without one, for a package. A
     * package lookup answers only when all of the user's rows for that package
     * agree on the alias.
     */
    static String alias(ComponentName component, String packageName,
                                Object userHandle) {
        // reload may query the provider here, subject to its throttle.
        reload();
        JSONObject all = aliases;
        if (all.length() == 0) return null;
        Context c = context();
        if (c == null) return null;
        long serial;
        try {
            // A null handle means this process's own user.
            UserHandle user = (UserHandle) (userHandle == null
                    ? android.os.Process.myUserHandle() : userHandle);
            serial = serial(c, user);
        } catch (Throwable noProfile) {
            return null;
        }
        // A negative serial means the user is unknown, so no row can match.
        if (serial < 0) return null;
        try {
            if (component != null) {
                // When a component is given only its exact row is consulted; a missing row does
                // not fall back to the package lookup.
                JSONObject row = all.optJSONObject(serial + "|" + component.flattenToString());
                if (row == null) return null;
                return row.optString("alias", null);
            }
            // For package com.x, rows .A and .B both aliased "X" give "X"; if .B were "Y" the
            // result is null, and with no matching rows it is null too.
            String found = null;
            java.util.Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                JSONObject row = all.optJSONObject(keys.next());
                if (row == null || row.optLong("user", -1L) != serial) continue;
                if (!packageName.equals(row.optString("package"))) continue;
                String alias = row.optString("alias", null);
                if (found != null && !found.equals(alias)) return null;
                found = alias;
            }
            return found;
        } catch (Throwable bad) {
            return null;
        }
    }

    static long serial(Context c, UserHandle user) {
        // Only non-negative serials are cached, so a failed lookup is asked again next time.
        Long known = serials.get(user);
        if (known != null) return known;
        long value = ((UserManager) c.getSystemService(Context.USER_SERVICE))
                .getSerialNumberForUser(user);
        if (value >= 0) serials.put(user, value);
        return value;
    }

    static void install() {
        GoogleAppCards.install();
        Xp.hookAllMethods(LauncherActivityInfo.class, "getLabel",
                new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param param) {
                        LauncherActivityInfo info = (LauncherActivityInfo) param.thisObject;
                        String alias = GoogleAliases.alias(info.getComponentName(),
                                info.getComponentName().getPackageName(), info.getUser());
                        // An empty alias leaves the system label in place.
                        if (alias != null && !alias.isEmpty()) param.setResult(alias);
                    }
                });
        // Labels loaded through ApplicationInfo and ActivityInfo.
        Xp.hookAllMethods(PackageItemInfo.class, "loadLabel",
                new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param param) {
                        PackageItemInfo item = (PackageItemInfo) param.thisObject;
                        // Other PackageItemInfo subclasses are left alone. An ApplicationInfo has
                        // no component, so it goes through the package lookup.
                        if (item.packageName == null || !(item instanceof ApplicationInfo
                                || item instanceof ActivityInfo)) return;
                        ComponentName component = item instanceof ActivityInfo && item.name != null
                                ? new ComponentName(item.packageName, item.name) : null;
                        String alias = GoogleAliases.alias(component, item.packageName, null);
                        if (alias != null && !alias.isEmpty()) param.setResult(alias);
                    }
                });
        Xp.Callback face = new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                try {
                    LauncherActivityInfo info = (LauncherActivityInfo) param.thisObject;
                    // Icons are replaced only for this app's own user
                    if (!android.os.Process.myUserHandle()
                            .equals(info.getUser())) return;
                    Drawable aliasIcon = GoogleAppCards.iconFor(info.getComponentName(),
                            info.getUser());
                    if (aliasIcon != null) param.setResult(aliasIcon);
                } catch (Throwable ignored) {
                }
            }
        };
        // Both icon getters share one callback, so badged and plain icons are replaced alike.
        Xp.hookAllMethods(LauncherActivityInfo.class, "getIcon", face);
        Xp.hookAllMethods(LauncherActivityInfo.class, "getBadgedIcon", face);
        Xp.hookAllMethods(android.app.Instrumentation.class, "callActivityOnResume",
                new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param param) {
                        // Every activity resume forces a fresh read, so labels are current when a
                        // screen comes to the front.
                        loaded = 0;
                        GoogleAliases.reload();
                    }
                });
    }
}
