/*
 * Hooks canvas drawColor so that, while SuperDark is in effect, an opaque, nearly neutral dark
 * grey fill coming from the onDraw of a class outside the platform, AndroidX and this module is
 * drawn as opaque black instead. install() attaches that callback and a hook on
 * Application.onCreate. Both hooks lead to watchGoogleUpdates(), which registers two receivers at
 * most once per process. The receivers share the volatile stale flag. An update of the Google app
 * sets the flag and kills the process at once if the screen is off; otherwise the next screen-off
 * broadcast kills it.
 */
package io.github.zenleza;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

final class FeedBackdrop {

    private FeedBackdrop() {
    }

    /**
     * Hooks every drawColor overload on BaseRecordingCanvas, which is loaded by name, and hooks
     * Application.onCreate; each hook sits in its own try, so one failing does not stop the other.
     */
    static void install() {

        // Dark grey panel fills drawn from a foreign view's onDraw become
        // pure black while SuperDark is in effect.
        Xp.Callback tint = new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param param) {
                // This unlocked read of the volatile flag skips the synchronized call on every
                // draw once the receivers exist; until an Application is available,
                // watchGoogleUpdates returns without setting the flag, so later draws try again.
                if (!watching) {
                    watchGoogleUpdates();
                }
                try {
                    // Only one-argument overloads, the plain fill, are considered; calls with a
                    // second argument pass through unchanged.
                    if (param.args.length != 1 || !SuperDark.inEffectNow()) {
                        return;
                    }
                    int argb;
                    if (param.args[0] instanceof Integer) {
                        argb = (Integer) param.args[0];
                    } else if (param.args[0] instanceof Long) {
                        // A color long is turned into ARGB through Color.toArgb, looked up by
                        // reflection; any failure lands in the catch and leaves the call as it
                        // was.
                        argb = (Integer) Color.class
                                .getMethod("toArgb", long.class).invoke(null, param.args[0]);
                    } else {
                        return;
                    }
                    // The cheap color test runs first, so the stack walk only happens for
                    // candidate greys.
                    if (!panelGrey(argb) || !fromForeignView()) {
                        return;
                    }
                    // The replacement keeps the argument's type: int opaque black, or that same
                    // ARGB shifted into the high 32 bits, which is how an sRGB color long is
                    // packed.
                    if (param.args[0] instanceof Integer) {
                        param.args[0] = 0xFF000000;
                    } else {
                        param.args[0] = 0xFF00000000000000L;
                    }
                } catch (Throwable ignored) {
                }
            }
        };
        try {
            Xp.hookAllMethods(Class.forName("android.graphics.BaseRecordingCanvas"),
                    "drawColor", tint);
        } catch (Throwable ignored) {
        }
        try {
            Xp.hookAllMethods(Application.class, "onCreate",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            watchGoogleUpdates();
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    private static final String GOOGLE =
            "com.google.android.googlequicksearchbox";

    /**
     * Set once the receivers are registered and never cleared, so registration happens at most
     * once per process.
     */
    private static volatile boolean watching;
    /**
     * True between a Google app update and the restart that follows it; restart() clears it.
     */
    private static volatile boolean stale;

    // After the Google app is updated the process is restarted, right away
    // when the screen is off, otherwise on the next screen-off.
    private static synchronized void watchGoogleUpdates() {
        // Checked again under the class lock, so a first draw and onCreate racing each other
        // register only one pair of receivers.
        if (watching) {
            return;
        }
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (!(app instanceof Context)) {
                return;
            }
            final Context context = ((Context) app).getApplicationContext();
            watching = true;

            IntentFilter packages = new IntentFilter();
            packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packages.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry the package name as a package: data URI, so the filter must
            // name that scheme to match them.
            packages.addDataScheme("package");
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    Uri data = intent.getData();
                    if (data == null || !GOOGLE.equals(data.getSchemeSpecificPart())) {
                        return;
                    }
                    stale = true;
                    // While the screen is on, the restart is left to the screen-off receiver,
                    // which sees stale set.
                    if (!awake(context)) {
                        restart();
                    }
                }
            }, packages);

            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (stale) {
                        restart();
                    }
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        } catch (Throwable ignored) {
        }
    }

    /**
     * If the power service can't be read, the device counts as awake, so the restart waits for
     * screen-off rather than happening at once.
     */
    private static boolean awake(Context context) {
        try {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .isInteractive();
        } catch (Throwable t) {
            return true;
        }
    }

    private static void restart() {
        stale = false;
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Opaque, nearly neutral dark grey.
    static boolean panelGrey(int c) {
        // A color that is not fully opaque is rejected, so translucent fills keep their color.
        if ((c >>> 24) != 0xFF) {
            return false;
        }
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        int high = Math.max(r, Math.max(g, b));
        int low = Math.min(r, Math.min(g, b));
        // Example: 0xFF202020 has high 32 and spread 0, so it passes; 0xFF1A2030 has high 48 but
        // spread 22, so it fails; 0xFF404040 fails because its high of 64 is too bright.
        return high >= 16 && high <= 48 && (high - low) <= 12;
    }

    /**
     * Maps a class name to whether it is foreign; drawing threads share it under a lock on the map
     * itself, and it gains one entry per distinct onDraw class.
     */
    private static final Map<String, Boolean> callers = new HashMap<>();

    // True when the nearest onDraw frame belongs to a class outside the
    // platform, AndroidX and this module; answers are cached per class.
    private static boolean fromForeignView() {
        StackTraceElement[] frames = new Throwable().getStackTrace();
        // Frame 0 is this method, so the scan starts at its caller and stops after index 13; an
        // onDraw deeper than that, or none at all, counts as not foreign.
        for (int i = 1; i < frames.length && i < 14; i++) {
            if (!"onDraw".equals(frames[i].getMethodName())) {
                continue;
            }
            String cls = frames[i].getClassName();
            synchronized (callers) {
                Boolean foreign = callers.get(cls);
                if (foreign == null) {
                    foreign = !cls.startsWith("android.") && !cls.startsWith("com.android.")
                            && !cls.startsWith("androidx.") && !cls.startsWith("io.github.zenleza");
                    callers.put(cls, foreign);
                }
                return foreign;
            }
        }
        return false;
    }
}
