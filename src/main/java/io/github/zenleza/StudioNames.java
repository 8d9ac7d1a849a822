package io.github.zenleza;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves the current Pixel Studio's class/method names three ways:
 *
 *  1. a hardcoded table per known build (instant, no scanning);
 *  2. a disk cache of a previous scan, validated against this build;
 *  3. a fresh scan of the dex, which also writes the cache.
 *
 * Every resolution is validated by confirming the critical pen anchor
 * methods resolve reflectively before the names are used.
 */
final class StudioNames {

    private static final String NOT_FOUND = "zenleza.notFound";

    /** Key -> Pixel Studio's class or member name, for this build. */
    private static Map<String, String> sNames = new HashMap<>();

    private StudioNames() {
    }

    /** The resolved Pixel Studio name for a key, or null. */
    static String get(String role) {
        return sNames.get(role);
    }

    /** The resolved class for a key, or a ClassNotFoundException. */
    static Class<?> cls(String role, ClassLoader loader)
            throws ClassNotFoundException {
        String name = sNames.get(role);
        if (name == null) {
            throw new ClassNotFoundException(
                    "Pixel Studio name not found for " + role);
        }
        // The class is looked up without being initialized, so its static initializers do not run
        // here.
        return Class.forName(name, false, loader);
    }

    /** The resolved method name for a key, or a NoSuchMethodException. */
    static String m(String role) throws NoSuchMethodException {
        String name = sNames.get(role);
        if (name == null) {
            throw new NoSuchMethodException(
                    "Pixel Studio name not found for " + role);
        }
        return name;
    }

    /** Resolves the names for this build. */
    static void resolve(ClassLoader loader, ApplicationInfo appInfo) {
        long code = versionCode(appInfo);
        // Hardcoded names: the table for this exact build first, then the
        // other tables.
        for (int pass = 0; pass < 2; pass++) {
            for (String[] table : TABLES) {
                boolean exact = table[0].equals(String.valueOf(code));
                // Pass 0 tries only the table whose version code equals this build's; pass 1 tries
                // every other table, so a table for a neighbouring build can still be used if its
                // names resolve here.
                if (pass == 0 != exact) {
                    continue;
                }
                Map<String, String> names = table(table);
                if (valid(names, loader)) {
                    sNames = names;
                    return;
                }
            }
        }

        File cache = cacheFile(appInfo);
        Map<String, String> cached = load(cache);
        // A cache from a previous scan is used only if its names still resolve; the file name
        // already ties it to this build's version, size and mtime.
        if (cached != null && valid(cached, loader)) {
            sNames = cached;
            return;
        }

        // Full scan, skipped when a scan with this module build already
        // failed for the same source file.
        sNames = new HashMap<>();
        String build = moduleBuild();
        // A cache holding only NOT_FOUND is what a failed scan leaves behind. Its value is the
        // module build that failed, so a new module build retries the scan on the same app file.
        if (cached != null && build != null
                && build.equals(cached.get(NOT_FOUND))) {
            return;
        }
        try {
            Map<String, String> scanned =
                    DexScan.read(appInfo.sourceDir).resolve();
            if (valid(scanned, loader)) {
                sNames = scanned;
                // The cache is written only after the scanned names pass validation.
                save(cache, scanned);
                return;
            }
            // The scan could not name the pen; remember the failure so
            // it is not retried with the same module build.
            if (build != null) {
                Map<String, String> failure = new HashMap<>();
                failure.put(NOT_FOUND, build);
                save(cache, failure);
            }
        } catch (Throwable ignored) {
            // Leave the names empty.
        }
    }

    private static Map<String, String> table(String[] table) {
        Map<String, String> names = new LinkedHashMap<>();
        for (int i = 0; i < KEYS.length; i++) {
            // Index 0 of each table row is the version code, so names start at index 1; a row
            // shorter than KEYS plus one throws ArrayIndexOutOfBoundsException here.
            names.put(KEYS[i], table[i + 1]);
        }
        return names;
    }

    /** Whether the anchor classes and the pen method all resolve by name. */
    private static boolean valid(Map<String, String> names,
            ClassLoader loader) {
        try {
            // A missing key makes names.get return null, and Class.forName on null throws, which
            // lands in the catch below and marks the whole map invalid.
            Class<?> modifier = Class.forName(
                    names.get("modifier"), false, loader);
            Class<?> painter = Class.forName(
                    names.get("painter"), false, loader);
            Class<?> fn0 = Class.forName(names.get("fn0"), false, loader);
            Class<?> composer = Class.forName(
                    names.get("composer"), false, loader);
            // The pen method must exist with exactly this parameter list; a name that matches but
            // has a different signature still fails validation.
            Class.forName(names.get("ui"), false, loader)
                    .getDeclaredMethod(names.get("ui.pen"),
                            modifier, painter, painter, long.class,
                            boolean.class, fn0, composer, int.class);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** This module's own version code, or null. */
    static String moduleBuild() {
        try {
            ApplicationInfo info = Xp.x() == null
                    ? null : Xp.x().getModuleApplicationInfo();
            long code = info == null ? -1 : versionCode(info);
            // A missing module info or a non-positive code gives null, which disables recording
            // scan failures.
            return code > 0 ? String.valueOf(code) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    static long versionCode(ApplicationInfo info) {
        for (String field : new String[] {"longVersionCode", "versionCode"}) {
            try {
                Field f = ApplicationInfo.class.getDeclaredField(field);
                f.setAccessible(true);
                // longVersionCode is tried first and versionCode as a fallback; if neither field
                // can be read, -1 is returned.
                return ((Number) f.get(info)).longValue();
            } catch (Throwable ignored) {
                // Not present on this API level.
            }
        }
        return -1;
    }

    private static File cacheFile(ApplicationInfo info) {
        // Version plus the source dex's size and mtime keys the file.
        File source = new File(info.sourceDir);
        // For example, version 192717 with a 9000000-byte file gives "192717-9000000-<mtime>"; any
        // reinstall changing size or mtime gives a new file name and so misses the old cache.
        String key = versionCode(info) + "-" + source.length()
                + "-" + source.lastModified();
        return new File(new File(info.dataDir, "cache"),
                "zenleza-names-" + key + ".properties");
    }

    private static Map<String, String> load(File file) {
        if (!file.isFile()) {
            // A missing file and an unreadable file both return null, so the caller treats them
            // the same way.
            return null;
        }
        try {
            Properties properties = new Properties();
            FileInputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            Map<String, String> names = new LinkedHashMap<>();
            for (String key : properties.stringPropertyNames()) {
                names.put(key, properties.getProperty(key));
            }
            return names;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void save(File file, Map<String, String> names) {
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
                // Drop earlier cache files.
                File[] others = dir.listFiles();
                if (others != null) {
                    for (File other : others) {
                        // Every earlier cache file is removed before writing, so at most one names
                        // file (from this module) stays in the cache directory.
                        if (other.getName().startsWith("zenleza-names-")) {
                            other.delete();
                        }
                    }
                }
            }
            Properties properties = new Properties();
            for (Map.Entry<String, String> entry : names.entrySet()) {
                // A null value in the map makes setProperty throw, and then nothing is stored for
                // this save.
                properties.setProperty(entry.getKey(), entry.getValue());
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, "Pixel Suite: Pixel Studio names found by reading the app");
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
            // Caching is best effort.
        }
    }

    /** The keys, in the order of each build's names in TABLES. */
    static final String[] KEYS = {
            "unit", "undoState", "history", "history.refresh", "state",
            "fn0", "fn1",
            "composer", "modifier", "painter", "ui", "ui.pen", "ui.tool",
            "ui.undoBar", "ui.done", "toolbarLambda", "penRestart",
            "painterRes", "painterRes.m", "bitmapPainter", "imageBitmap",
            "mutable", "policy", "policy.impl", "spacer", "spacer.m",
            "width", "width.m", "crop", "rect", "cropLambda", "edges",
            "renderer", "renderer.picture", "config", "area",
            "area.width", "area.matrix", "scene", "scene.area", "view",
            "cropDraw", "cropDraw.cut", "cropDraw.arcs", "touch", "touch.m"
    };

    /** Per build: version code, then one name per key, in KEYS order. */
    private static final String[][] TABLES = {
            {"192717", "sxv", "juw", "klt", "f", "btg", "tap", "tba",
                    "brl", "cda", "ciu", "ixs", "aK", "bq", "aE", "aF",
                    "jkq", "jmq", "cvj", "j", "cis", "cfy", "bvc", "bvd",
                    "bvl", "agl", "w", "ajx", "j", "jjv", "cfs", "hyx",
                    "jje", "iwg", "a", "iwb", "ivp", "d", "e", "iwp",
                    "k", "iwj", "qw", "6", "7", "jne|jij", "N"},
            {"192285", "ssh", "jqx", "khq", "f", "bsd", "svf", "svq",
                    "bqi", "cbw", "chx", "jix", "k", "L", "e", "f",
                    "jgn", "jip", "dee", "J", "chv", "cey", "btx", "bty",
                    "buf", "afq", "z", "ajd", "i", "jfs", "cer", "hsj",
                    "jez", "irq", "a", "irl", "ira", "d", "f", "irz",
                    "k", "irt", "jfp", "0", "2", "jje|jee", "M"}
    };
}
