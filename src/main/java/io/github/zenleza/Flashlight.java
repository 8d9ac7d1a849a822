package io.github.zenleza;

import android.app.StatusBarManager;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * A double press of the power key toggles the flashlight. GestureLauncherService in the system
 * server counts the presses itself; a second quick one brings its count to 2.
 */
final class Flashlight {
    static final String KEY = "powertorch_double_press";

    // The first camera with a flash, and whether its torch is lit, as the camera service reports.
    private static volatile String sCamera;
    /**
     * Stays false until the camera service reports a torch change.
     */
    private static volatile boolean sLit;

    private Flashlight() {
    }

    static void installSystem(ClassLoader cl) {
        try {
            // One catch covers both hooks: if the class is missing, neither is installed.
            Class<?> gestures = Xp.findClass("com.android.server.GestureLauncherService", cl);
            Xp.hookAllMethods(gestures, "interceptPowerKeyDown", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        Context context = (Context) Xp.getObjectField(param.thisObject, "mContext");
                        // Read on every press, so with the switch off the count and the camera
                        // shortcut work as usual.
                        if (!Feature.on(context, KEY)) return;
                        CameraManager cameras = context.getSystemService(CameraManager.class);
                        // Found on the first press, so the torch state is known by the second.
                        if (sCamera == null) watch(cameras);
                        // A long press leaves the count as it was; it is no second press.
                        if (((KeyEvent) param.args[0]).isLongPress() || (Integer) Xp.getObjectField(
                                param.thisObject, "mPowerButtonConsecutiveTaps") != 2) return;
                        // With no flash on the device the second press passes on untouched.
                        if (sCamera == null) return;
                        // Toggles against the last reported state; sLit itself changes only when
                        // the callback reports it.
                        cameras.setTorchMode(sCamera, !sLit);
                        // Handled: the second press neither wakes nor sleeps the screen.
                        param.setResult(true);
                    } catch (Throwable ignored) {
                    }
                }
            });
            // The camera's own double-press shortcut stands aside while the torch has the press.
            Xp.hookAllMethods(gestures, "handleCameraGesture", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        // Only the power double-tap source is held back; other ways of launching
                        // the camera still work.
                        if ((Integer) param.args[1] == StatusBarManager.CAMERA_LAUNCH_SOURCE_POWER_DOUBLE_TAP
                                && Feature.on((Context) Xp.getObjectField(param.thisObject, "mContext"),
                                KEY)) {
                            // Returning false without running the method: the camera is not
                            // opened.
                            param.setResult(false);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized with the recheck below, so two quick presses cannot register two callbacks.
     */
    private static synchronized void watch(CameraManager cameras) throws Exception {
        if (sCamera != null) return;
        for (String id : cameras.getCameraIdList()) {
            // A missing FLASH_INFO_AVAILABLE counts as no flash.
            if (!Boolean.TRUE.equals(cameras.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) continue;
            // The torch may also be switched from Quick Settings; its state is followed here.
            cameras.registerTorchCallback(new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    // Reports for other cameras are ignored.
                    if (cameraId.equals(id)) sLit = enabled;
                }
            }, new Handler(Looper.getMainLooper()));
            // Set only after the callback is registered, so a non-null camera always has its torch
            // state followed.
            sCamera = id;
            return;
        }
    }
}
