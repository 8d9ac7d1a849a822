package io.github.zenleza;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManagerPolicyConstants;

/**
 * Volume down pressed twice while the screen is off opens the camera. The system server sees the
 * presses and stamps the time into LAUNCH_AT; System UI watches that setting, wakes the screen and
 * opens the camera, the secure one while the phone is locked.
 */
final class VolumeCamera {
    static final String KEY = "voldowncam_enabled";
    static final String LAUNCH_AT = "voldowncam_launch_at";
    // An older stamp opens nothing, so a stamp brought back by a restored backup stays quiet.
    private static final long FRESH = 3000L;

    /**
     * Time of the first press of a possible pair; 0 while no pair is open.
     */
    private static long sLastDown;
    private static boolean sWatching;

    private VolumeCamera() {
    }

    static void installSystem(ClassLoader cl) {
        try {
            Xp.hookAllMethods(Xp.findClass("com.android.server.policy.PhoneWindowManager", cl),
                    "interceptKeyBeforeQueueing", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        KeyEvent event = (KeyEvent) param.args[0];
                        // Only the first down of a volume-down press counts; repeats from holding
                        // the key are ignored.
                        if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN
                                || event.getAction() != KeyEvent.ACTION_DOWN
                                || event.getRepeatCount() != 0) return;
                        // A press with the screen on breaks the pair.
                        if (((Integer) param.args[1]
                                & WindowManagerPolicyConstants.FLAG_INTERACTIVE) != 0) {
                            sLastDown = 0;
                            return;
                        }
                        long at = event.getEventTime();
                        // Both times are event times, compared against the system's multi-press
                        // timeout.
                        boolean twice = sLastDown != 0
                                && at - sLastDown <= ViewConfiguration.getMultiPressTimeout();
                        // A finished pair resets, so a third press starts a new pair instead of
                        // opening the camera again.
                        sLastDown = twice ? 0 : at;
                        if (!twice) return;
                        Context context = (Context) Xp.getObjectField(param.thisObject, "mContext");
                        if (!Feature.on(context, KEY)) return;
                        // Written off the input thread.
                        new Handler(Looper.getMainLooper()).post(() -> Settings.Secure.putLong(
                                context.getContentResolver(), LAUNCH_AT, System.currentTimeMillis()));
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    static void installSystemUi(ClassLoader cl) {
        try {
            // Every Application created in the process reaches here; watch() registers only once.
            Xp.hookAllMethods(Application.class, "onCreate", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        watch((Context) param.thisObject);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized with the flag, so one process never registers two observers.
     */
    private static synchronized void watch(Context context) {
        if (sWatching) return;
        sWatching = true;
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(LAUNCH_AT),
                false, new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        try {
                            open(context);
                        } catch (Throwable ignored) {
                        }
                    }
                });
    }

    private static void open(Context context) {
        long at = Settings.Secure.getLong(context.getContentResolver(), LAUNCH_AT, 0L);
        // Math.abs also rejects a stamp more than 3 seconds ahead of the clock. Example: a stamp 2
        // s old opens the camera, one 4 s old does not.
        if (Math.abs(System.currentTimeMillis() - at) > FRESH || !Feature.on(context, KEY)) return;
        // The screen is woken first, so the camera opens on a lit display.
        context.getSystemService(PowerManager.class).wakeUp(SystemClock.uptimeMillis(),
                PowerManager.WAKE_REASON_CAMERA_LAUNCH, "io.github.zenleza:VOLUME_CAMERA");
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        // While locked the secure camera opens without unlocking. NEW_TASK is needed because this
        // context is not an Activity.
        context.startActivityAsUser(new Intent(locked
                ? MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE
                : MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), UserHandle.CURRENT);
    }
}
