/*
 * Checks GitHub for newer official releases of the app and notifies the user when one is found.
 * schedule registers a persisted daily ReleaseUpdateJob, or cancels it and the notice when checks
 * are off. check runs one background check at a time, throttled to once per six hours unless
 * forced. Each check fetches releases from two repositories, passes both lists and the installed
 * version to ReleaseGate.candidate, stores the outcome in shared preferences, and posts one
 * notification per new version. Messages reach callers on the main thread through reply.
 */
package io.github.zenleza;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReleaseUpdates {
    /** The GitHub repository whose verified releases are checked and downloaded. */
    static final String REPOSITORY = "sampleauthor/ZenleZa";
    /**
     * Job id used both to detect the pending job and to cancel it, so it must stay the same across
     * installs for the persisted job to be matched.
     */
    private static final int JOB = 0x4ed8;
    /**
     * Used as the notification id and as the PendingIntent request code, so a new post replaces
     * the earlier notice.
     */
    private static final int NOTICE = 201;
    private static final String CHANNEL = "zenleza_updates";
    private static final String PREF = "release_updates";
    /**
     * Process-wide flag claimed by check and released in its finally block, so at most one check
     * thread runs at a time.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    interface Result { void done(String message); }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Checks count as enabled when the preference has never been written.
     */
    static boolean enabled(Context ctx) { return prefs(ctx).getBoolean("enabled", true); }

    static void schedule(Context ctx) {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (!enabled(ctx)) {
            scheduler.cancel(JOB);
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTICE);
            return;
        }
        // Scheduling again with the same id would replace the job and restart its 24-hour period,
        // so an already pending job is left alone.
        boolean pending = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB) {
                pending = true;
                break;
            }
        }
        if (!pending) {
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, ReleaseUpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(24L * 60L * 60L * 1000L)
                    .build());
        }
    }

    /**
     * force skips the enabled flag and the six-hour throttle but not the busy guard.
     */
    static void check(Context context, boolean force, Result callback) {
        Context ctx = context.getApplicationContext();
        if (!force && !enabled(ctx)) { reply(callback, "Automatic update checks are off."); return; }
        // Six hours is 21,600,000 ms; if the last attempt was two hours ago, the cached status is
        // returned without any network call. A missing stamp reads as 0, so the first check always
        // proceeds.
        if (!force && System.currentTimeMillis() - prefs(ctx).getLong("attempt", 0L) < 6L * 60L * 60L * 1000L) {
            reply(callback, status(ctx));
            return;
        }
        if (!busy.compareAndSet(false, true)) { reply(callback, "An update check is already running."); return; }
        new Thread(new Runnable() {
            public void run() {
                String message;
                try {
                    // The attempt is stamped before any network work, so a failed check also
                    // delays the next unforced one by six hours.
                    prefs(ctx).edit().putLong("attempt", System.currentTimeMillis()).apply();
                    PackageInfo self = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    ReleaseGate.Release release = ReleaseGate.candidate(
                            fetch(REPOSITORY, false),
                            fetch("Xposed-Modules-Repo/io.github.zenleza", true),
                            self.versionName,
                            self.versionCode);
                    // An empty string is stored as "available" when no candidate was found.
                    String version = release == null ? "" : release.version;
                    message = release == null
                            ? "No newer official release is published with matching APKs on both repositories."
                            : "Pixel Suite " + version + " is available on GitHub and Xposed.";
                    prefs(ctx).edit()
                            .putString("available", version)
                            .putString("status", message)
                            .putLong("checked", System.currentTimeMillis())
                            .apply();
                    // With no candidate, any earlier notice is cleared. Otherwise a version is
                    // recorded as notified only when notifyUpdate reports delivery, so a failed
                    // post is retried on the next check.
                    if (release == null) {
                        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTICE);
                    } else if (enabled(ctx) && !version.equals(prefs(ctx).getString("notified", ""))
                            && notifyUpdate(ctx, version)) {
                        prefs(ctx).edit().putString("notified", version).apply();
                    }
                } catch (Exception e) {
                    // Network, JSON and package lookup failures all end here; only the attempt
                    // stamp has been written, so the stored status keeps its previous value.
                    message = "Could not verify both release repositories. Try again later.";
                } finally {
                    // busy is released before reply posts the message, so a callback can start
                    // another check.
                    busy.set(false);
                }
                reply(callback, message);
            }
        }, "ZenleZa-release-check").start();
    }

    /**
     * Runs the same query as check, but synchronously, with no throttle and no preference writes;
     * failures are thrown. It opens network connections, so it must not run on the main thread.
     */
    static ReleaseGate.Release availableRelease(Context ctx) throws Exception {
        PackageInfo self = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        return ReleaseGate.candidate(
                fetch(REPOSITORY, false),
                fetch("Xposed-Modules-Repo/io.github.zenleza", true),
                self.versionName,
                self.versionCode);
    }

    static String status(Context ctx) {
        return prefs(ctx).getString("status", "No release check yet.");
    }

    /**
     * A null callback is ignored; otherwise the message is posted to the main looper so the
     * callback can update UI.
     */
    static void reply(Result callback, String message) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { callback.done(message); }
        });
    }

    /**
     * Reads the 30 most recent releases of one repository and keeps one Release per asset that
     * passes every check. With xposed true, the version code is parsed from the tag; otherwise it
     * stays 0.
     */
    private static List<ReleaseGate.Release> fetch(String repository, boolean xposed) throws Exception {
        URL url = new URL("https://api.github.com/repos/" + repository + "/releases?per_page=30");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        // Redirects are not followed, so any non-200 answer, a 3xx included, throws.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "ZenleZa-ReleaseChecker");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Release API unavailable");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    // The limit is 2,097,152 bytes, checked before each write, so the body never
                    // exceeds it.
                    if (body.size() + n > 2 * 1024 * 1024) throw new IOException("Response too large");
                    body.write(chunk, 0, n);
                }
            }
            JSONArray releases = new JSONArray(body.toString("UTF-8"));
            List<ReleaseGate.Release> out = new ArrayList<>();
            for (int i = 0; i < releases.length(); i++) {
                JSONObject item = releases.getJSONObject(i);
                // Missing draft or prerelease fields default to true, so a release is kept only
                // when the API explicitly marks both false and gives a publish time.
                if (item.optBoolean("draft", true) || item.optBoolean("prerelease", true)
                        || item.optString("published_at", "").isEmpty()) continue;
                String tag = item.optString("tag_name", "");
                long code = 0;
                String version = tag;
                if (xposed) {
                    // Xposed repository tags are "<versionCode>-<versionName>"
                    int dash = tag.indexOf('-');
                    // Rejects tags with no dash (-1) or a leading dash (0); "42-1.3.0" gives code
                    // 42 and version "1.3.0".
                    if (dash < 1) continue;
                    try { code = Long.parseLong(tag.substring(0, dash)); }
                    catch (NumberFormatException ignored) { continue; }
                    version = tag.substring(dash + 1);
                }
                // The version is matched against ReleaseGate.VERSION before any leading "v" is
                // removed.
                if (!ReleaseGate.VERSION.matcher(version).matches()) continue;
                if (version.startsWith("v")) version = version.substring(1);
                // Main-repository tags must be exactly "v" plus the version, such as "v1.3.0";
                // "1.3.0" or "v1.3.0-beta" are skipped.
                if (!xposed && !tag.equals("v" + version)) continue;
                JSONArray assets = item.optJSONArray("assets");
                if (assets == null) continue;
                // For version 1.3.0 the expected asset is "ZenleZa-v1.3.0.apk", whatever the tag
                // format.
                String expected = "ZenleZa-v" + version + ".apk";
                for (int j = 0; j < assets.length(); j++) {
                    JSONObject asset = assets.getJSONObject(j);
                    // The download URL is rebuilt from the repository and the original tag, and an
                    // asset counts only if its name, its "uploaded" state and its browser URL all
                    // match. Size and digest default to 0 and "".
                    String download = "https://github.com/" + repository + "/releases/download/"
                            + tag + "/" + expected;
                    if (expected.equals(asset.optString("name"))
                            && "uploaded".equals(asset.optString("state"))
                            && download.equals(asset.optString("browser_download_url"))) {
                        out.add(new ReleaseGate.Release(version, code, expected,
                                asset.optLong("size", 0), asset.optString("digest", "")));
                    }
                }
            }
            return out;
        } finally {
            // The connection is closed in every case, including a thrown size or parse error.
            connection.disconnect();
        }
    }

    /**
     * Returns true only after the notification is posted. A missing permission, notifications
     * turned off, a blocked channel or any exception gives false.
     */
    private static boolean notifyUpdate(Context ctx, String version) {
        try {
            // From API 33, posting needs the runtime POST_NOTIFICATIONS grant.
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return false;
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return false;
            // Notifications switched off for the app: report not delivered so the version is not stored as notified.
            if (!(Boolean) manager.getClass().getMethod("areNotificationsEnabled").invoke(manager)) return false;
            // The channel APIs are reached by reflection. Where NotificationChannel does not
            // exist, the lookup throws and the method returns false.
            Class<?> channelType = Class.forName("android.app.NotificationChannel");
            Object channel = channelType.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CHANNEL, "Pixel Suite updates", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists keeps the user's settings, so the stored copy
            // is read back to see whether the user blocked it.
            manager.getClass().getMethod("createNotificationChannel", channelType).invoke(manager, channel);
            Object stored = manager.getClass().getMethod("getNotificationChannel", String.class)
                    .invoke(manager, CHANNEL);
            if (stored != null && ((Number) channelType.getMethod("getImportance").invoke(stored)).intValue()
                    == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
            Intent open = new Intent(ctx, SettingsActivity.class).putExtra("page", "updates");
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code; FLAG_IMMUTABLE keeps other apps from changing it.
            PendingIntent action = PendingIntent.getActivity(ctx, NOTICE, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The small icon is looked up by resource name at runtime.
            int icon = ctx.getResources().getIdentifier("ic_ps_update", "drawable", ctx.getPackageName());
            Notification.Builder builder = new Notification.Builder(ctx)
                    .setSmallIcon(icon)
                    .setContentTitle("Pixel Suite " + version + " is available")
                    .setContentText("Official release verified on GitHub and Xposed. Tap to download and install in Pixel Suite.")
                    .setContentIntent(action)
                    .setAutoCancel(true);
            // Binds the notification to the update channel, the same one whose importance was
            // checked above.
            Notification.Builder.class.getMethod("setChannelId", String.class).invoke(builder, CHANNEL);
            manager.notify(NOTICE, builder.build());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
