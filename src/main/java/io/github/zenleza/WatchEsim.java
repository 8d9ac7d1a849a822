/*
 * Finds three classes in the watch companion app by the strings their code holds, then hooks them
 * so its eSIM setup page offers the QR_CODE option when the switch allows it. install works only
 * in the app's main process: it first tries names from a per-build cache file, and when those are
 * missing or fail to hook it scans the APK on a low-priority thread and caches the names only once
 * hooking with them succeeds. Both hooks call on() each time they fire, so turning the switch on
 * or off needs no re-hooking.
 */
package io.github.zenleza;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The eSIM page in the watch setup app.
 *
 * One scan walks the app's dex for strings rather than class names: the view model
 * tagged with its log name that has exactly one void instance method taking a Set
 * (its options method), the class whose static initializer mentions both QR_CODE and
 * ON_DEVICE (the kind enum), and the class holding the page's text. The options method
 * and the page constructors are hooked. The found names are cached per app version,
 * size and modification time.
 */
final class WatchEsim {
    private WatchEsim() {
    }

    /**
     * Read from Settings.Secure by on(): any value other than "0", including no value at all,
     * leaves the hooks active, provided PatronGate.esimOk also agrees.
     */
    static final String KEY = "zenleza_watch_esim_qr";
    static final String PACKAGE = "com.google.android.apps.wear.companion";
    private static final String PAGE_TEXT = "MobileNetworkUiData(isQrCodeAvailable=";
    private static final String VM_TAG = "[ConnectivitySetupOptionsViewModel]";

    static void install(final ClassLoader cl, final ApplicationInfo app) {
        if (!mainProcess()) {
            return;
        }
        // A cache that still hooks skips the dex scan; a stale or unreadable cache falls through
        // to a fresh scan.
        final Map<String, String> cached = load(cacheFile(app));
        if (cached != null && hook(cl, cached)) {
            return;
        }
        // The scan reads the whole APK, so it runs off the caller's thread, and the hooks only
        // affect calls made after it finishes.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    final Map<String, String> found = scan(app.sourceDir);
                    if (found != null && hook(cl, found)) {
                        // Saved only after hooking worked, so the cache never holds names that
                        // fail to resolve.
                        save(cacheFile(app), found);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, "zenleza-watch-scan");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    static Map<String, String> scan(String apk) throws Exception {
        final DexScan d = DexScan.read(apk);
        String vm = null;
        String options = null;
        // A class tagged with VM_TAG qualifies only if exactly one of its instance methods returns
        // void and takes a single Set; with two such methods n ends at 2, the class is skipped and
        // the next tagged method is tried.
        for (DexScan.Mth m : d.withString(VM_TAG)) {
            final DexScan.Cls cls = d.classes.get(m.owner.desc);
            if (cls == null) {
                continue;
            }
            String optionsMethod = null;
            int n = 0;
            for (DexScan.Mth c : cls.methods) {
                if (!c.isStatic && "V".equals(c.ret) && c.params.length == 1
                        && "Ljava/util/Set;".equals(c.params[0])) {
                    // Holds the last match, which is used only when n is 1 and so is then the only
                    // match.
                    optionsMethod = c.name;
                    n++;
                }
            }
            if (n == 1) {
                vm = cls.desc;
                options = optionsMethod;
                break;
            }
        }
        String kind = null;
        final List<DexScan.Mth> qrs = d.withString("QR_CODE");
        final List<DexScan.Mth> onDevice = d.withString("ON_DEVICE");
        // kind is a class whose static initializer holds QR_CODE and which also has some method
        // holding ON_DEVICE; if several classes qualify, the last pair checked wins.
        for (DexScan.Mth a : qrs) {
            for (DexScan.Mth b : onDevice) {
                if (a.owner.desc.equals(b.owner.desc) && "<clinit>".equals(a.name)) {
                    kind = a.owner.desc;
                }
            }
        }
        String page = null;
        // The first class whose code holds the page text is taken.
        for (DexScan.Mth c : d.withString(PAGE_TEXT)) {
            page = c.owner.desc;
            break;
        }
        if (vm == null || kind == null || page == null) {
            return null;
        }
        final Map<String, String> f = new LinkedHashMap<String, String>();
        // Descriptors are stored in the form DexScan.name returns, which hook passes straight to
        // Class.forName.
        f.put("page", DexScan.name(page));
        f.put("vm", DexScan.name(vm));
        f.put("vm.options", options);
        f.put("kind", DexScan.name(kind));
        return f;
    }

    private static boolean hook(ClassLoader cl, Map<String, String> f) {
        try {
            // Loading with initialize false runs no static initializers in the hooked app.
            final Class<?> vm = Class.forName(f.get("vm"), false, cl);
            final Class<?> kind = Class.forName(f.get("kind"), false, cl);
            // Enum.valueOf needs a real enum; returning false makes install fall back to a scan,
            // or keeps a scan's names out of the cache.
            if (!kind.isEnum()) {
                return false;
            }
            final Object qr = Enum.valueOf((Class) kind, "QR_CODE");
            // A method name that no longer exists throws here and is reported as a failed hook.
            Xp.hookMethod(vm.getDeclaredMethod(f.get("vm.options"), Set.class),
                    new Xp.Callback() {
                        protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                // The call goes through unchanged when switched off, when the
                                // argument is not a collection, or when QR_CODE is already
                                // offered.
                                if (!on() || !(p.args[0] instanceof Collection)
                                        || ((Collection<?>) p.args[0]).contains(qr)) {
                                    return;
                                }
                                // The new set puts QR_CODE first and keeps the original order
                                // after it; the caller's own set is left as it was.
                                final Set<Object> bigger = new LinkedHashSet<Object>();
                                bigger.add(qr);
                                bigger.addAll((Collection<?>) p.args[0]);
                                p.args[0] = bigger;
                            } catch (Throwable ignored) {
                            }
                        }
                    });
            for (Constructor<?> c : Class.forName(f.get("page"), false, cl).getDeclaredConstructors()) {
                final Class<?>[] t = c.getParameterTypes();
                // Only constructors whose first parameter is a boolean and that take at least one
                // more are hooked, and each gets its first argument forced to true.
                if (t.length < 2 || t[0] != boolean.class) {
                    continue;
                }
                Xp.hookMethod(c, new Xp.Callback() {
                    protected void beforeHookedMethod(Xp.Param p) {
                        if (Boolean.TRUE.equals(p.args[0]) || !on()) {
                            return;
                        }
                        p.args[0] = Boolean.TRUE;
                    }
                });
            }
            // True even if no constructor matched, so those names are still cached.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean on() {
        try {
            // No Context reaches the hook, so the current Application is fetched through
            // ActivityThread by reflection.
            final Context ctx = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return ctx != null && !"0".equals(Settings.Secure.getString(ctx.getContentResolver(), KEY))
                    && PatronGate.esimOk(ctx);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean mainProcess() {
        try {
            // Application.getProcessName is looked up by reflection; when that fails the catch
            // returns true, so the hooks are installed in whichever process this runs in.
            final String name = (String) Application.class.getMethod("getProcessName").invoke(null);
            return name == null || PACKAGE.equals(name);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static File cacheFile(ApplicationInfo app) {
        final File apk = new File(app.sourceDir);
        // Version code, APK length and modification time go into the name, so after an app update
        // the old file is simply never found.
        return new File(new File(app.dataDir, "cache"),
                "zenleza-watch-names-" + StudioNames.versionCode(app) + "-" + apk.length() + "-"
                        + apk.lastModified() + ".properties");
    }

    private static Map<String, String> load(File f) {
        if (!f.isFile()) {
            return null;
        }
        try {
            final Properties p = new Properties();
            final FileInputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            final Map<String, String> m = new LinkedHashMap<String, String>();
            for (String k : p.stringPropertyNames()) {
                m.put(k, p.getProperty(k));
            }
            // A file without vm or page counts as no cache.
            return m.containsKey("vm") && m.containsKey("page") ? m : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void save(File f, Map<String, String> names) {
        try {
            final File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            // Every earlier names file is deleted, including one with this very name, so only the
            // current build's cache remains.
            final File[] olds = parent == null ? null : parent.listFiles();
            if (olds != null) {
                for (File old : olds) {
                    if (old.getName().startsWith("zenleza-watch-names-")) {
                        old.delete();
                    }
                }
            }
            final Properties p = new Properties();
            p.putAll(names);
            final FileOutputStream out = new FileOutputStream(f);
            try {
                p.store(out, "Pixel Suite: Watch app names");
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }
}
