package io.github.zenleza;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.ref.Reference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Removes the empty ad boxes from pages opened in Chrome: once a page has loaded, the cosmetic
 * rules CosmeticProvider serves for its host are put into the page as style sheets that hide the
 * matching elements. Part of the ad blocker (zenleza_adblock), for patrons as the blocker is.
 */
final class ChromeCosmetic {
    private static final Uri RULES = Uri.parse("content://" + Cosmetic.AUTHORITY);
    // Chromium's page-load events reach Java through this proxy; the names stay in release builds
    // because native code calls them.
    private static final String PROXY =
            "org.chromium.content.browser.webcontents.WebContentsObserverProxy";

    private static final Handler main = new Handler(Looper.getMainLooper());
    // The generic rules, fetched part by part once per list stamp.
    private static long sStamp = Long.MIN_VALUE;
    private static List<String> sGeneric = new ArrayList<>();

    private ChromeCosmetic() {
    }

    static void install(ClassLoader cl) {
        try {
            Xp.hookAllMethods(Xp.findClass(PROXY, cl), "didFinishLoadInPrimaryMainFrame",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                loaded(param.thisObject, param.args);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    private static void loaded(Object proxy, Object[] args) throws Exception {
        final Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (context == null || !Feature.on(context, "zenleza_adblock")
                || !PatronGate.ok(context)) return;
        Uri page = null;
        for (Object arg : args) {
            if (arg != null && arg.getClass().getName().equals("org.chromium.url.GURL")) {
                page = Uri.parse(spec(arg));
            }
        }
        if (page == null || page.getHost() == null
                || !("http".equals(page.getScheme()) || "https".equals(page.getScheme()))) return;
        final Object web = field(proxy, "WebContentsImpl");
        if (web == null) return;
        final String host = page.getHost();
        // The rules come over the provider, off the page's thread; the page is styled back on it.
        Bg.handler().post(() -> {
            try {
                final List<String> sheets = sheets(generic(context),
                        context.getContentResolver().call(RULES, "host", host, null));
                main.post(() -> {
                    for (int i = 0; i < sheets.size(); i++) {
                        try {
                            run(web, script(i, sheets.get(i)));
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * The style sheets for one host: each generic part, then the host's own rules, with the
     * host's exceptions taken out. A host whose list turns generic rules off gets only its own.
     * Each selector is a rule by itself, so one the browser can't read spoils no other.
     */
    static List<String> sheets(List<String> generic, Bundle host) {
        Set<String> except = new HashSet<>(lines(host == null ? null : host.getString("except")));
        List<String> parts = new ArrayList<>();
        if (host == null || host.getBoolean("generic", true)) parts.addAll(generic);
        if (host != null) parts.add(host.getString("rules"));
        List<String> out = new ArrayList<>();
        for (String part : parts) {
            StringBuilder css = new StringBuilder();
            for (String selector : lines(part)) {
                if (!except.contains(selector)) {
                    css.append(selector).append("{display:none!important}\n");
                }
            }
            if (css.length() > 0) out.add(css.toString());
        }
        return out;
    }

    private static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) out.add(line.trim());
        }
        return out;
    }

    /**
     * A javascript: address that adds one sheet to the page once. The page reads the address
     * percent-decoded, and a '#' would start its fragment, so both are escaped.
     */
    static String script(int index, String css) {
        String id = "zenleza-cosmetic-" + index;
        String code = "(function(){var d=document;if(!d.documentElement||d.getElementById('"
                + id + "'))return;var s=d.createElement('style');s.id='" + id
                + "';s.textContent=" + JSONObject.quote(css)
                + ";(d.head||d.documentElement).appendChild(s);})()";
        return "javascript:" + code.replace("%", "%25").replace("#", "%23");
    }

    // All generic parts; fetched again only when the provider's list changed.
    private static synchronized List<String> generic(Context context) {
        Bundle first = context.getContentResolver().call(RULES, "generic", "0", null);
        if (first == null) return sGeneric;
        long stamp = first.getLong("stamp");
        if (stamp == sStamp) return sGeneric;
        List<String> parts = new ArrayList<>();
        parts.add(first.getString("rules", ""));
        for (int i = 1; i < first.getInt("parts"); i++) {
            Bundle part = context.getContentResolver().call(RULES, "generic",
                    String.valueOf(i), null);
            if (part == null || part.getLong("stamp") != stamp) return sGeneric;
            parts.add(part.getString("rules", ""));
        }
        sGeneric = parts;
        sStamp = stamp;
        return parts;
    }

    // The page's address from its GURL: getSpec when it kept its name, else the URL it holds.
    private static String spec(Object gurl) {
        try {
            return (String) Xp.callMethod(gurl, "getSpec");
        } catch (Throwable ignored) {
        }
        for (Field f : gurl.getClass().getDeclaredFields()) {
            if (f.getType() != String.class) continue;
            try {
                f.setAccessible(true);
                Object value = f.get(gurl);
                if (value instanceof String
                        && ((String) value).toLowerCase(Locale.ROOT).startsWith("http")) {
                    return (String) value;
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    // The first field value (through a reference, if held in one) whose class name ends so.
    private static Object field(Object owner, String suffix) {
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object value = f.get(owner);
                    if (value instanceof Reference) value = ((Reference<?>) value).get();
                    if (value != null && value.getClass().getName().endsWith(suffix)) return value;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    // Loads the address in the page through its navigation controller, as a bookmarklet runs.
    private static void run(Object web, String address) throws Exception {
        Object controller = field(web, "NavigationControllerImpl");
        if (controller == null) controller = Xp.callMethod(web, "getNavigationController");
        for (Method method : controller.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length != 1 || !types[0].getName().endsWith("LoadUrlParams")) continue;
            for (Constructor<?> make : types[0].getConstructors()) {
                Class<?>[] p = make.getParameterTypes();
                if (Arrays.equals(p, new Class<?>[] {String.class})) {
                    method.invoke(controller, make.newInstance(address));
                    return;
                }
                if (Arrays.equals(p, new Class<?>[] {String.class, int.class})) {
                    method.invoke(controller, make.newInstance(address, 0));
                    return;
                }
            }
        }
    }
}
