package io.github.zenleza;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap on the home screen turns the screen off. The system server's gesture listener sees
 * the taps; the home screen is the default launcher's window holding focus, so taps on the lock
 * screen or an open shade (System UI's windows) do nothing.
 */
final class DoubleTapSleep {
    static final String KEY = "zenleza_double_tap_sleep";

    // The package of the window in focus on the default display.
    private static volatile String sFocused;

    private DoubleTapSleep() {
    }

    static void installSystem(ClassLoader cl) {
        try {
            Xp.hookAllMethods(Xp.findClass("com.android.server.policy.PhoneWindowManager", cl),
                    "onDefaultDisplayFocusChangedLw", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        Object focus = param.args[0];
                        // With no focused window sFocused becomes null, which never matches a
                        // launcher package, so a double tap then does nothing.
                        sFocused = focus == null ? null
                                : (String) Xp.callMethod(focus, "getOwningPackage");
                    } catch (Throwable ignored) {
                        // A failed lookup clears the focus, so sleep is refused rather than judged
                        // on a package that is no longer in front.
                        sFocused = null;
                    }
                }
            });
        } catch (Throwable ignored) {
        }
        try {
            Xp.hookAllMethods(Xp.findClass("com.android.server.wm.SystemGesturesPointerEventListener",
                    cl), "onPointerEvent", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        // Runs before the listener's own handling and swallows every failure, so
                        // the system's gestures still get the event.
                        detector(param.thisObject).onTouchEvent((MotionEvent) param.args[0]);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    // One detector per display's listener, on the listener's own handler.
    private static GestureDetector detector(Object listener) {
        // The detector is stored on the listener itself under KEY and built on its first event.
        GestureDetector detector = (GestureDetector) Xp.getAdditionalInstanceField(listener, KEY);
        if (detector != null) return detector;
        Context context = (Context) Xp.getObjectField(listener, "mContext");
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The launcher and the setting are looked up on every double tap, so a change of
                // default launcher or switch needs no restart.
                if (home(context) && Feature.on(context, KEY)) {
                    context.getSystemService(PowerManager.class).goToSleep(SystemClock.uptimeMillis());
                }
                return true;
            }
        }, (Handler) Xp.getObjectField(listener, "mHandler"));
        Xp.setAdditionalInstanceField(listener, KEY, detector);
        return detector;
    }

    private static boolean home(Context context) {
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        // When nothing resolves, or its package is not the focused one, the screen stays on.
        return home != null && home.activityInfo != null
                && home.activityInfo.packageName.equals(sFocused);
    }
}
