package io.github.zenleza;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// System-wide ad and tracker blocking for a Magisk device, done at the hosts level so it covers every
// app. The downloaded domain lists are merged into a hosts file served by a small Magisk module over
// /system/etc/hosts, so those domains resolve to 0.0.0.0 on the whole device. The list lives at
// /data/adb/modules/zenleza_adblock/system/etc/hosts and the module removes itself if Pixel Suite
// is uninstalled. Lists are HaGeZi's "Multi LIGHT" plus AdAway.
final class AdBlock {

    static final String KEY = "zenleza_adblock";
    static final int JOB_ID = 23248;
    static final String MOD = "/data/adb/modules/zenleza_adblock";
    static final String HOSTS = MOD + "/system/etc/hosts";
    static final String MARK = "# Pixel Suite ad blocker";

    private static final String PREFS = "zenleza_adblock";
    private static final String PKG = "io.github.zenleza";
    

    private static final String[] LISTS = new String[] {
            // HaGeZi's Light list, GPL-3.0, in hosts format.
            "https://raw.githubusercontent.com/hagezi/dns-blocklists-legacy/main/hosts/light.txt",
            // AdAway's own list. CC BY 3.0.
            "https://adaway.org/hosts.txt"
    };

    private static final String[] ALLOW = new String[] {
            "localhost", "localhost.localdomain", "local", "broadcasthost",
            "ip6-localhost", "ip6-loopback", "0.0.0.0"
    };

    // Minimal stock hosts written while the blocker is switched off.
    private static final String STOCK =
            "127.0.0.1 localhost\n" +
            "::1 ip6-localhost\n";

    private AdBlock() { }

    // The blocker's own switch: on unless the secure setting is explicitly "0".
    static boolean isOn() {
        java.util.List<String> out = Root.run("settings get secure " + KEY);
        // An empty or failed read counts as on. Only an explicit "0" turns the blocker off, so an
        // unset setting means enabled.
        if (out != null && !out.isEmpty()) return !"0".equals(out.get(0).trim());
        return true;
    }

    // Whether the stored patron pass is valid for this device.
    static boolean entitled(Context ctx) {
        try {
            java.util.List<String> out = Root.run("settings get secure zenleza_patron");
            // Any failure while reading or checking the pass counts as not entitled, including a
            // Throwable from PatronGate.
            if (out != null && !out.isEmpty() && PatronGate.passOk(ctx, out.get(0))) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    // Turns ad blocking on or off. "On" needs root and the patron entitlement; "off" restores the
    // stock hosts file and stops the periodic job but leaves the module installed.
    static Result setEnabled(Context ctx, boolean on) {
        Result r = new Result();
        // Without the entitlement the periodic job is cancelled too, so it cannot keep refreshing
        // a list the user may not have.
        if (on && !entitled(ctx)) {
            cancel(ctx);
            r.message = "The Ad blocker is part of Pixel Suite's Patreon features";
            return r;
        }
        // A null result from Root.run is taken as no root. The switch is stored before any work,
        // so later ensure() calls follow it.
        if (Root.run("settings put secure " + KEY + (on ? " 1" : " 0")) == null) {
            r.message = "Root access is needed";
            return r;
        }
        if (on) {
            schedule(ctx);
            return update(ctx); // fetch the list now
        }
        cancel(ctx);
        // The "(off)" tag on the first line is what installed() looks for to tell a switched-off
        // file from an active list.
        writeHosts(ctx, "# Pixel Suite ad blocker (off)\n" + STOCK, r);
        if (r.ok) r.message = "Off: ads are no longer blocked";
        return r;
    }

    // Brings the blocker in line with its switch and the entitlement: keeps the job scheduled and
    // the list fresh while on and entitled, otherwise stops it.
    static void ensure(Context ctx) {
        // This runs with no network when the blocker is off or not entitled. stop() only rewrites
        // hosts if an active list is present.
        if (!isOn() || !entitled(ctx)) {
            stop(ctx);
            return;
        }
        schedule(ctx);
        // Top up a stale or missing list (a network failure inside update() keeps the current one).
        long age = System.currentTimeMillis() - prefs(ctx).getLong("updated", 0);
        // Also top up when the cosmetic data isn't in place yet.
        if (installed() && age <= 24L * 60 * 60 * 1000 && Cosmetic.present(ctx)) return;
        // Refreshes when the active list is missing, the last success was more than 24 hours ago,
        // or the cosmetic data is absent. A failed update keeps the old file and the old "updated"
        // time, so the next ensure() tries again.
        update(ctx);
    }

    // True when the module's hosts file holds an active (not switched off) list.
    private static boolean installed() {
        java.util.List<String> h = Root.run("head -n1 " + HOSTS + " 2>/dev/null");
        // The first line must start with MARK and must not carry "(off)". Both the switched-off
        // stock file and a missing file count as not installed.
        return h != null && !h.isEmpty() && h.get(0).startsWith(MARK) && !h.get(0).contains("(off)");
    }

    // Cancels the periodic job and restores stock hosts when a list is active. No network.
    static void stop(Context ctx) {
        cancel(ctx);
        try {
            if (installed())
                writeHosts(ctx, "# Pixel Suite ad blocker (off)\n" + STOCK, new Result());
        } catch (Throwable ignored) {
        }
    }


    // Whether a hosts-based blocking module from another source is active alongside ours.
    static boolean otherBlocker() {
        java.util.List<String> r = Root.run("[ -d /data/adb/modules/hosts ] && "
                + "[ ! -f /data/adb/modules/hosts/disable ] && echo YES");
        // This matches a whole output line equal to "YES". The echo only runs when the directory
        // exists and has no disable flag.
        return r != null && r.contains("YES");
    }


    // Downloads the lists, merges them, removes the allowlist and writes the module. Whether the
    // list is already live or needs a reboot is detected rather than assumed.
    static Result update(Context ctx) {
        Result r = new Result();
        if (!entitled(ctx)) {
            stop(ctx);
            r.message = "The Ad blocker is part of Pixel Suite's Patreon features";
            return r;
        }
        // The set removes duplicates across lists and keeps first-seen order, so the written file
        // is stable for the same inputs. The capacity only avoids rehashing.
        Set<String> domains = new LinkedHashSet<>(240000);
        int fetched = 0;
        for (String url : LISTS) {
            if (download(url, domains)) fetched++;
        }
        // Cosmetic engine: adds its blocked domains and lifts its allowed ones.
        if (Cosmetic.update(ctx)) {
            fetched++;
            domains.addAll(Cosmetic.blocked());
            // Cosmetic allow entries are removed after all blocked domains are added, so they win
            // over every list, including the cosmetic list's own blocked entries.
            domains.removeAll(Cosmetic.allowed());
        }
        for (String a : ALLOW) domains.remove(a);
        // A result under 1000 domains is treated as a failed or truncated fetch. The existing
        // hosts file is left untouched rather than replaced by a near-empty list.
        if (fetched == 0 || domains.size() < 1000) {
            r.message = "Couldn't download the ad lists (no connection?). The current list stays.";
            prefs(ctx).edit().putString("error", r.message).apply();
            return r;
        }

        // This is a rough size estimate of about 28 chars per line. For example, 200,000 domains
        // gives a capacity of 5,600,256 chars.
        StringBuilder sb = new StringBuilder(domains.size() * 28 + 256);
        sb.append(MARK).append('\n')
          .append("# Lists: HaGeZi Multi LIGHT (GPL-3.0, github.com/hagezi/dns-blocklists-legacy), AdAway (CC BY 3.0, adaway.org), EasyList (GPL-3.0 / CC BY-SA 3.0, easylist.to)\n")
          .append("127.0.0.1 localhost\n")
          .append("::1 ip6-localhost\n");
        for (String d : domains) sb.append("0.0.0.0 ").append(d).append('\n');

        writeHosts(ctx, sb.toString(), r);
        if (r.ok) {
            r.domains = domains.size();
            prefs(ctx).edit().putInt("domains", r.domains)
                    .putLong("updated", System.currentTimeMillis()).remove("error").apply();
            // A null message on success means blocking is already live in zygote and nothing is
            // left to tell the user.
            if (r.needsReboot) r.message = "Ready: restart the phone once to start blocking";
            else r.message = null;
        }
        return r;
    }

    // Fetches one list and folds its domains into the set. Only hosts lines (sink address
    // 0.0.0.0 / 127.0.0.1 / ::1 / :: followed by hostnames) are taken; true when new domains came in.
    private static boolean download(String url, Set<String> out) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "ZenleZa");
            // Any non-200 response, including redirects, which are not followed across hosts,
            // counts as a failed list.
            if (c.getResponseCode() != 200) return false;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"), 64 * 1024);
            String line;
            int before = out.size();
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] parts = line.split("\\s+");
                String host;
                // Lines in any other form, such as bare domains or adblock syntax, are skipped,
                // because only hosts-format lines are accepted.
                if (parts.length >= 2 && (parts[0].equals("0.0.0.0") || parts[0].equals("127.0.0.1")
                        || parts[0].equals("::1") || parts[0].equals("::"))) {
                    // hosts line: first token is the sink address, rest are hostnames
                    for (int i = 1; i < parts.length; i++) {
                        host = parts[i].toLowerCase(Locale.ROOT);
                        if (validHost(host)) out.add(host);
                    }
                }
            }
            in.close();
            // A list that parses but adds nothing new, for example when it fully duplicates an
            // earlier list, reports false and does not raise fetched.
            return out.size() > before;
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static boolean validHost(String h) {
        int len = h.length();
        // 253 is the longest textual DNS name. Under 3 characters cannot hold a label, a dot and a
        // label.
        if (len < 3 || len > 253) return false;
        if (h.indexOf('.') < 0) return false;
        if (h.startsWith(".") || h.endsWith(".")) return false;
        for (int i = 0; i < len; i++) {
            char ch = h.charAt(i);
            // Input is already lowercased, so uppercase is not checked. Underscore is allowed
            // because real blocklist names use it.
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '-' || ch == '_';
            if (!ok) return false;
        }
        return true;
    }

    // Installs the module files (hosts, module.prop, service.sh) in one root step, then
    // best-effort mounts the hosts live right away; reports whether a reboot is still needed.
    private static void writeHosts(Context ctx, String hosts, Result r) {
        // The list is staged in app cache because the app itself cannot write under /data/adb.
        // Root then copies it in.
        File src = new File(ctx.getCacheDir(), "adblock_hosts");
        try {
            BufferedWriter w = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(src), "UTF-8"), 64 * 1024);
            w.write(hosts);
            w.close();
        } catch (Throwable t) {
            r.message = "Couldn't prepare the list";
            return;
        }
        File prop = new File(ctx.getCacheDir(), "adblock_module.prop");
        File svc = new File(ctx.getCacheDir(), "adblock_service.sh");
        try {
            writeText(prop, "id=" + KEY + "\n"
                    + "name=Pixel Suite ad blocker\n"
                    + "version=1.0\n"
                    + "versionCode=1\n"
                    + "author=SampleDev\n"
                    + "description=Blocks ad and tracker domains for every app (hosts file). "
                    + "Managed by Pixel Suite > Google apps > Ad blocker; removes itself if Pixel Suite is uninstalled.\n");
            writeText(svc, serviceScript());
        } catch (Throwable t) {
            r.message = "Couldn't prepare the module";
            return;
        }

        // The hosts file is created if missing before the list is copied over it.
        String cmd =
            "set -e; M=" + MOD + "; F=" + HOSTS + ";"
            + "mkdir -p $M/system/etc;"
            + "cat '" + prop.getAbsolutePath() + "' > $M/module.prop;"
            + "cat '" + svc.getAbsolutePath() + "' > $M/service.sh; chmod 755 $M/service.sh;"
            + "rm -f $M/remove $M/disable;"
            + "[ -f $F ] || touch $F;"
            + "cat '" + src.getAbsolutePath() + "' > $F;"
            + "chmod 644 $F; chcon -R u:object_r:system_file:s0 $M/system;"
            // Best-effort live activation: bind the hosts into init's and every zygote's mount
            // namespace unless ours is already there, then report whether zygote shows our list.
            + "set +e;"
            + "for p in 1 " + "$(pidof zygote64 zygote webview_zygote 2>/dev/null); do"
            + " nsenter -t $p -m -- /system/bin/sh -c \"head -n1 /system/etc/hosts | grep -q 'Pixel Suite' || mount -o bind $F /system/etc/hosts\" 2>/dev/null; done;"
            + "if nsenter -t $(pidof zygote64 zygote | cut -d' ' -f1) -m -- head -n1 /system/etc/hosts 2>/dev/null | grep -q 'Pixel Suite'; then echo LIVE; else echo REBOOT; fi";
        // "set -e" aborts the install on the first failing copy, so a half-written module never
        // reports success. "set +e" comes before the mounts because a namespace without nsenter
        // access must not fail the whole step. LIVE or REBOOT comes from the first zygote's view
        // of /system/etc/hosts.
        java.util.List<String> out = Root.run(cmd);
        // The staged files are removed whether or not root succeeded, so a stale list is never
        // reused later.
        src.delete();
        prop.delete();
        svc.delete();
        if (out == null) { r.message = "Root access is needed"; return; }
        r.ok = true;
        // needsReboot is true when zygote still shows a hosts file without our mark, meaning newly
        // started apps would not see the list.
        r.needsReboot = out.contains("REBOOT");
    }

    // Binds $F over /system/etc/hosts in init's and every zygote's mount namespace, skipping any
    // namespace whose hosts already carries our mark.
    private static String liveMount() {
        // This relies on $F being set by the surrounding script. The grep guard keeps the bind
        // from stacking when it is run more than once.
        return "for p in 1 $(pidof zygote64 zygote webview_zygote 2>/dev/null); do"
            + " nsenter -t $p -m -- /system/bin/sh -c"
            + " \"head -n1 /system/etc/hosts | grep -q 'Pixel Suite' || mount -o bind $F /system/etc/hosts\""
            + " 2>/dev/null; done";
    }

    // The module's boot service: mounts the list live, then after boot completes and a short wait,
    // neutralizes the hosts and marks the module for removal if Pixel Suite is no longer installed.
    private static String serviceScript() {
        // The script exits early if no hosts file exists. The uninstall check waits for boot to
        // finish plus 20 seconds, so the package manager can answer before the module marks itself
        // for removal.
        return "#!/system/bin/sh\n"
            + MARK + "\n"
            + "M=${0%/*}; F=$M/system/etc/hosts\n"
            + "[ -f \"$F\" ] || exit 0\n"
            + "chcon -R u:object_r:system_file:s0 \"$M/system\" 2>/dev/null\n"
            + liveMount() + "\n"
            + "until [ \"$(getprop sys.boot_completed)\" = 1 ]; do sleep 5; done\n"
            + "sleep 20\n"
            + "if ! pm path " + PKG + " >/dev/null 2>&1; then\n"
            + "  printf '# Pixel Suite ad blocker (removed)\\n127.0.0.1 localhost\\n::1 ip6-localhost\\n' > \"$F\"\n"
            + "  touch \"$M/remove\"\n"
            + "fi\n";
    }

    private static void writeText(File f, String text) throws Exception {
        java.io.FileOutputStream o = new java.io.FileOutputStream(f);
        o.write(text.getBytes("UTF-8"));
        o.close();
    }

    // Human status for the tile/screen ("Blocking N ad domains, updated 2 days ago" / why not).
    static String status(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String err = p.getString("error", null);
        int n = p.getInt("domains", 0);
        long when = p.getLong("updated", 0);
        // Zero domains means no successful update has happened yet, so the error, if any, is the
        // only status to show.
        if (n == 0) return err != null ? err : "Getting the ad lists\u2026";
        long now = System.currentTimeMillis();
        // Under one minute reads "just now", because the minute-resolution relative span would
        // otherwise read "0 minutes ago".
        String ago = (now - when) < 60_000 ? "just now"
                : DateUtils.getRelativeTimeSpanString(when, now, DateUtils.MINUTE_IN_MILLIS).toString();
        String s = String.format(Locale.getDefault(), "Blocking %,d ad domains \u00b7 updated %s", n, ago);
        return err != null ? s + "\n" + err : s;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // An already pending job is left alone, so repeated ensure() calls do not reset its
            // 24-hour period.
            for (JobInfo j : js.getAllPendingJobs()) {
                if (j.getId() == JOB_ID) return;
            }
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, AdBlockJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(24L * 60 * 60 * 1000)
                    .setPersisted(true)
                    .build();
            js.schedule(job);
        } catch (Throwable ignored) {
        }
    }

    static void cancel(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable ignored) {
        }
    }

    static final class Result {
        boolean ok;
        boolean needsReboot;
        int domains;
        String message;
    }
}
