package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManagerPolicyConstants;

import com.android.server.policy.PhoneWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class VolumeCameraTest extends SystemHooks {

    @Test
    public void quickPairWhileTheScreenIsOffStampsTheLaunch() throws Throwable {
        turnOn(VolumeCamera.KEY);
        VolumeCamera.installSystem(getClass().getClassLoader());
        PhoneWindowManager policy = new PhoneWindowManager();
        // The policy is made with its plain constructor, so mContext is set by hand for the hooks.
        Xp.setObjectField(policy, "mContext", context);

        // Presses while interactive do not count, even 200 ms apart.
        press(policy, 1000, WindowManagerPolicyConstants.FLAG_INTERACTIVE);
        press(policy, 1200, WindowManagerPolicyConstants.FLAG_INTERACTIVE);
        // Screen off but 1000 ms apart: too far apart to make a pair.
        press(policy, 5000, 0);
        press(policy, 6000, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0L, stamp());

        // 200 ms after the last screen-off press makes a pair and writes the launch stamp.
        press(policy, 6200, 0);
        ShadowLooper.idleMainLooper();
        assertNotEquals(0L, stamp());
    }

    @Test
    public void freshStampOpensTheCameraInSystemUi() throws Throwable {
        turnOn(VolumeCamera.KEY);
        VolumeCamera.installSystemUi(getClass().getClassLoader());
        // Application.onCreate goes through invoke so the System UI hook on it runs.
        XposedModule.invoke(Application.class.getMethod("onCreate"), context);

        // A stamp from a restored backup is too old to act on.
        launchAt(System.currentTimeMillis() - 60000L);
        assertNull(shadowOf((Application) context).getNextStartedActivity());

        launchAt(System.currentTimeMillis());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                shadowOf((Application) context).getNextStartedActivity().getAction());

        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // One ms later keeps this stamp different from the last one. With the keyguard locked, the
        // secure camera intent is expected.
        launchAt(System.currentTimeMillis() + 1);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE,
                shadowOf((Application) context).getNextStartedActivity().getAction());
    }

    private static void press(PhoneWindowManager policy, long at, int flags) throws Throwable {
        // downTime and eventTime are both at, with repeat 0.
        XposedModule.invoke(PhoneWindowManager.class.getMethod("interceptKeyBeforeQueueing",
                KeyEvent.class, int.class), policy, new KeyEvent(at, at, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN, 0), flags);
    }

    private long stamp() {
        return Settings.Secure.getLong(context.getContentResolver(), VolumeCamera.LAUNCH_AT, 0L);
    }

    private void launchAt(long at) {
        Settings.Secure.putLong(context.getContentResolver(), VolumeCamera.LAUNCH_AT, at);
        ShadowLooper.idleMainLooper();
    }
}
