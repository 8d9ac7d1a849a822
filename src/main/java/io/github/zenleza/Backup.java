/*
 * Captures selected secure settings and files from three app data directories into a JSON
 * snapshot, and writes such a snapshot back, all through root shell commands sent to Root.run.
 * create lists secure settings, keeps the keys that wanted accepts, and base64-reads each file
 * under the sources paths. read and summary parse a snapshot and describe it for confirmation.
 * restore decodes each file into a cache work directory, then builds one shell script that writes
 * the settings, copies the files into place and resets their owner, mode and security context. The
 * wanted filter and the sources package list are applied both when saving and when restoring.
 */
package io.github.zenleza;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Backup snapshot for Pixel Suite-owned settings and hidden Launcher state. */
final class Backup {
    static final int OPEN = 7302;
    static final int SAVE = 7301;
    static final String LAUNCHER = "com.google.android.apps.nexuslauncher";

    /**
     * Keys without the zenleza_ prefix that are still captured and restored.
     */
    private static final Set<String> LEGACY = new HashSet<>(Arrays.asList(
            "powertorch_double_press", "threefingershot_enabled", "voldowncam_enabled",
            "voldowncam_launch_at"));
    /**
     * Prefixed keys that wanted always rejects, so they are neither saved nor restored.
     */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList(
            "zenleza_dna_status", "zenleza_super_dark_blur_off",
            "zenleza_super_dark_turned_dark", "zenleza_token", "zenleza_device_id",
            "zenleza_last_alignment", "zenleza_align_pending", "zenleza_align_skipped"));
    /**
     * Keys that restore forces to 0 instead of the saved value when AdBlock.entitled is false.
     */
    private static final Set<String> PATRON = new HashSet<>(Arrays.asList(
            "zenleza_adblock", "zenleza_google_feed_ads", "zenleza_call_recording"));

    private Backup() {}

    /**
     * Examples: "voldowncam_enabled" passes through LEGACY; "zenleza_token" fails through SKIP;
     * "zenleza_patron_x" and "zenleza_esim_y" fail on their prefix; null fails.
     */
    static boolean wanted(String k) {
        return k != null && !SKIP.contains(k) && !k.startsWith("zenleza_patron")
                && !k.startsWith("zenleza_esim")
                && (k.startsWith("zenleza_") || LEGACY.contains(k));
    }

    /**
     * Each row holds a package name and a space-separated list of paths relative to its data
     * directory; the list is passed unquoted to find, so each path becomes a separate argument.
     */
    private static String[][] sources(Context c) {
        return new String[][] {
                { LAUNCHER, "shared_prefs/zenleza_launcher.xml files/zenleza-icons" },
                { "com.android.intentresolver", "shared_prefs/zenleza_share.xml" },
                { c.getPackageName(), "shared_prefs/app-label-bridge.xml" }
        };
    }

    static String fileName() {
        return "ZenleZa-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json";
    }

    static String create(Context c) throws Exception {
        // A null result is treated as having no root, and the backup is aborted before anything is
        // built.
        List<String> raw = Root.run("settings list secure");
        if (raw == null) throw new IllegalStateException("root");
        JSONObject o = new JSONObject();
        // Format marker; read rejects any JSON whose value here is below 1.
        o.put("zenleza_backup", 1);
        // The app version is optional metadata, so a lookup failure leaves the field out.
        try { o.put("app", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName); }
        catch (Throwable t) {}
        o.put("created", System.currentTimeMillis());
        JSONObject secure = new JSONObject();
        for (String l : raw) {
            int i = l.indexOf('=');
            // Skips lines with no '=' (i is -1) and lines that start with '=' (i is 0, an empty
            // key).
            if (i <= 0) continue;
            // Splits at the first '=', so "zenleza_x=a=b" gives key "zenleza_x" and value "a=b".
            String k = l.substring(0, i), v = l.substring(i + 1);
            if (wanted(k) && !"null".equals(v)) secure.put(k, v);
        }
        o.put("secure", secure);
        JSONArray files = new JSONArray();
        for (String[] s : sources(c)) {
            // Prints one line per file as F, tab, path, tab, then the file's base64 with no line
            // wrapping; a missing package directory exits 0 with no output, and files under
            // /packs/ are left out.
            List<String> out = Root.run("cd /data/data/" + s[0]
                    + " 2>/dev/null || exit 0; find " + s[1]
                    + " -type f 2>/dev/null | grep -v '/packs/' | while IFS= read -r f; do "
                    + "printf 'F\\t%s\\t' \"$f\"; base64 -w 0 \"$f\"; echo; done");
            if (out == null) continue;
            for (String l : out) {
                if (!l.startsWith("F\t")) continue;
                // The search for the second tab starts at index 2, just past the leading "F\t", so
                // the path is the text between the two tabs.
                int tab = l.indexOf('\t', 2);
                if (tab < 0) continue;
                JSONObject f = new JSONObject();
                f.put("pkg", s[0]);
                f.put("path", l.substring(2, tab));
                f.put("data", l.substring(tab + 1));
                files.put(f);
            }
        }
        o.put("files", files);
        return o.toString();
    }

    static JSONObject read(String text) {
        try {
            JSONObject o = new JSONObject(text);
            // Returns null for unparsable text or a missing or zero marker, so callers only need a
            // null check.
            return o.optInt("zenleza_backup", 0) >= 1 ? o : null;
        } catch (Throwable t) { return null; }
    }

    static String summary(JSONObject o) {
        JSONObject secure = o.optJSONObject("secure");
        int settings = 0;
        if (secure != null) {
            Iterator<String> keys = secure.keys();
            while (keys.hasNext()) if (wanted(keys.next())) settings++;
        }
        JSONArray files = o.optJSONArray("files");
        int launcher = 0, icons = 0, share = 0;
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.optJSONObject(i);
                if (f == null) continue;
                String pkg = f.optString("pkg"), path = f.optString("path");
                if (LAUNCHER.equals(pkg)) {
                    // Launcher entries under files/ are counted as icons; the others are counted
                    // as launcher setup.
                    if (path.startsWith("files/")) icons++; else launcher++;
                }
                if ("com.android.intentresolver".equals(pkg)) share++;
            }
        }
        StringBuilder b = new StringBuilder();
        long created = o.optLong("created", 0);
        if (created > 0) b.append("Saved ").append(DateFormat
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(created)));
        String app = o.optString("app", "");
        if (app.length() > 0) b.append(" with Pixel Suite ").append(app);
        // The blank-line separator is added only when a date or version line was written.
        if (b.length() > 0) b.append(".\n\n");
        b.append("• ").append(settings).append(settings == 1 ? " setting" : " settings").append('\n');
        if (launcher > 0) b.append("• Pixel Launcher setup: drawer folders, sorting, renames and locks\n");
        if (icons > 0) b.append("• ").append(icons).append(icons == 1 ? " custom icon\n" : " custom icons\n");
        if (share > 0) b.append("• Share menu: pinned order and hidden apps\n");
        return b.append("\nYour current Pixel Suite setup will be replaced. Pixel Launcher restarts once.")
                .toString();
    }

    static boolean restore(Context c, JSONObject o) {
        File work = new File(c.getCacheDir(), "restore");
        boolean ok = false;
        try {
            deleteAll(work);
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!work.mkdirs() && !work.isDirectory()) {
                deleteAll(work);
                return false;
            }
            StringBuilder root = new StringBuilder();
            boolean patron = AdBlock.entitled(c);
            JSONObject secure = o.optJSONObject("secure");
            if (secure != null) {
                Iterator<String> keys = secure.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // The key pattern keeps shell metacharacters out of the unquoted key in the
                    // settings put command.
                    if (wanted(k) && k.matches("[A-Za-z0-9_.]+")) {
                        // Without entitlement, each PATRON key is written as 0 whatever value the
                        // snapshot holds.
                        if (!patron && PATRON.contains(k)) root.append("settings put secure ")
                                .append(k).append(" 0;\n");
                        else root.append("settings put secure ").append(k).append(' ')
                                .append(quote(secure.optString(k))).append(";\n");
                    }
                }
            }
            Map<String, StringBuilder> commands = new LinkedHashMap<>();
            Set<String> allowed = new HashSet<>();
            // Files are restored only for packages listed in sources; other pkg values are
            // skipped.
            for (String[] s : sources(c)) allowed.add(s[0]);
            JSONArray files = o.optJSONArray("files");
            if (files != null) for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.optJSONObject(i);
                if (f == null) continue;
                String pkg = f.optString("pkg"), path = f.optString("path");
                if (!allowed.contains(pkg) || !safePath(path)) continue;
                byte[] raw = Base64.decode(f.optString("data"), Base64.DEFAULT);
                // Temp names use the array index, so two entries never share a temp file.
                File tmp = new File(work, i + ".bin");
                FileOutputStream out = new FileOutputStream(tmp);
                try { out.write(raw); } finally { out.close(); }
                StringBuilder b = commands.get(pkg);
                // LinkedHashMap keeps packages in their first-seen order for the generated script.
                if (b == null) commands.put(pkg, b = new StringBuilder());
                // Each file gets a mkdir of its parent directory and a cp from the temp file into
                // $d, which the package block sets further down.
                b.append("mkdir -p \"$d/").append(parent(path)).append("\"; cp '")
                        .append(tmp.getAbsolutePath()).append("' \"$d/").append(path)
                        .append("\";\n");
            }
            for (Map.Entry<String, StringBuilder> e : commands.entrySet()) {
                String pkg = e.getKey();
                root.append("d=/data/data/").append(pkg).append("; if [ -d \"$d\" ]; then\n");
                // Every listed package other than this app is force-stopped before its files are
                // replaced.
                if (!c.getPackageName().equals(pkg)) root.append("am force-stop ").append(pkg).append(";\n");
                // Existing top-level icon files are deleted first, so icons missing from the
                // snapshot do not remain after the restore.
                if (LAUNCHER.equals(pkg)) root.append("[ -d \"$d/files/zenleza-icons\" ] && ")
                        .append("find \"$d/files/zenleza-icons\" -maxdepth 1 -type f ")
                        .append("-delete;\n");
                root.append(e.getValue())
                        .append("u=$(stat -c %u \"$d\"); chown -R $u:$u \"$d/shared_prefs\"; ")
                        .append("[ -d \"$d/files/zenleza-icons\" ] && chown -R $u:$u ")
                        .append("\"$d/files/zenleza-icons\";\n")
                        .append("find \"$d/shared_prefs\" -name 'zenleza_*.xml' -exec chmod ")
                        .append("660 {} +; find \"$d/shared_prefs\" -name 'app-label-bridge.xml' ")
                        .append("-exec chmod 660 {} +; restorecon -R \"$d/shared_prefs\" \"$d/files\" ")
                        .append("2>/dev/null;\n")
                        .append("fi\n");
            }
            // The script ends with a command that succeeds, and ok depends only on Root.run
            // returning non-null.
            root.append("true");
            ok = Root.run(root.toString()) != null;
            if (!patron) {
                try { AdBlock.stop(c); } catch (Throwable t) {}
                PatronAccess.reconcile(c);
            }
        } catch (Throwable ignored) {}
        // Runs after both success and any caught failure, so the decoded temp files are removed in
        // either case.
        deleteAll(work);
        return ok;
    }

    private static boolean safePath(String p) {
        // Accepts only the three exact prefs paths or paths under files/zenleza-icons/, and
        // rejects absolute paths, "..", quotes, $ and backticks, because the path is inserted into
        // double-quoted shell text.
        return p != null && !p.isEmpty() && !p.startsWith("/") && !p.contains("..")
                && !p.contains("'") && !p.contains("\"") && !p.contains("$") && !p.contains("`")
                && (p.equals("shared_prefs/zenleza_launcher.xml")
                || p.equals("shared_prefs/zenleza_share.xml")
                || p.equals("shared_prefs/app-label-bridge.xml")
                || p.startsWith("files/zenleza-icons/"));
    }

    private static String parent(String p) {
        int i = p.lastIndexOf('/');
        // "files/zenleza-icons/a.png" gives "files/zenleza-icons"; "x" with no slash gives ".".
        return i < 0 ? "." : p.substring(0, i);
    }

    private static String quote(String v) {
        // Wraps the value in single quotes and turns each ' into '\'' so the shell rejoins it:
        // it's becomes 'it'\''s'.
        return "'" + v.replace("'", "'\\''") + "'";
    }

    /**
     * Deletes children depth-first before the directory itself; delete results are ignored.
     */
    private static void deleteAll(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }
}
