package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.util.MutableBoolean;
import android.view.KeyEvent;

import com.android.server.GestureLauncherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest extends SystemHooks {

    @Test
    public void doublePressTogglesTheTorchWhileOn() throws Throwable {
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = context.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);
        Flashlight.installSystem(getClass().getClassLoader());
        GestureLauncherService service = new GestureLauncherService(context);

        // Off: the second press is left to the service, which has nothing to do with it.
        press(service, 1000);
        assertEquals(false, press(service, 1200));

        turnOn(Flashlight.KEY);
        press(service, 3000);
        assertEquals(true, press(service, 3200));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        press(service, 5000);
        press(service, 5200);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void cameraShortcutStandsAsideWhileOn() throws Throwable {
        turnOn(Flashlight.KEY);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        Flashlight.installSystem(getClass().getClassLoader());
        assertEquals(false, XposedModule.invoke(GestureLauncherService.class.getDeclaredMethod(
                "handleCameraGesture", boolean.class, int.class),
                new GestureLauncherService(context), false, 1));
    }

    private static Object press(GestureLauncherService service, long at) throws Throwable {
        return XposedModule.invoke(GestureLauncherService.class.getMethod("interceptPowerKeyDown",
                KeyEvent.class, boolean.class, MutableBoolean.class), service,
                new KeyEvent(at, at, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER, 0), true,
                new MutableBoolean(false));
    }
}
