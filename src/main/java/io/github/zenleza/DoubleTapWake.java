package io.github.zenleza;

import android.content.Context;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A double tap on the dark screen wakes it. With the screen off, the system server's policy sees
 * each touch before it is queued; two touches down within the double-tap time wake the screen.
 */
final class DoubleTapWake {
    static final String KEY = "zenleza_tap_check";

    // When the last touch went down on the dark screen, in nanoseconds; 0 after a double tap.
    private static long sLastDown;

    private DoubleTapWake() {
    }

    static void installSystem(ClassLoader cl) {
        try {
            Xp.hookAllMethods(Xp.findClass("com.android.server.policy.PhoneWindowManager", cl),
                    "interceptMotionBeforeQueueingNonInteractive", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        // Masking drops the pointer index, so a second finger's
                        // ACTION_POINTER_DOWN is not counted as a tap.
                        if (((Integer) param.args[2] & MotionEvent.ACTION_MASK)
                                != MotionEvent.ACTION_DOWN) return;
                        // Event time in nanoseconds; the double-tap timeout is in milliseconds, so
                        // 300 ms becomes 300,000,000 ns here, and wakeUp gets when / 1,000,000
                        // back in milliseconds.
                        long when = (Long) param.args[3];
                        boolean twice = sLastDown != 0 && when - sLastDown
                                <= ViewConfiguration.getDoubleTapTimeout() * 1_000_000L;
                        // Reset to 0 after a pair, so a third quick tap starts a new pair instead
                        // of waking again.
                        sLastDown = twice ? 0 : when;
                        if (!twice) return;
                        Context context = (Context) Xp.getObjectField(param.thisObject, "mContext");
                        // The setting is read only on a second tap; the timing above runs even
                        // while the switch is off.
                        if (!Feature.on(context, KEY)) return;
                        ((PowerManager) Xp.getObjectField(param.thisObject, "mPowerManager"))
                                .wakeUp(when / 1_000_000L, PowerManager.WAKE_REASON_TAP,
                                        "io.github.zenleza:DOUBLE_TAP");
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
