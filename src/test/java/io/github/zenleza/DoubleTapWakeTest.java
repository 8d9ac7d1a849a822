package io.github.zenleza;

import static org.junit.Assert.assertEquals;

import android.os.PowerManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.android.server.policy.PhoneWindowManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class DoubleTapWakeTest extends SystemHooks {

    @Test
    public void twoQuickTouchesOnTheDarkScreenWakeItWhileOn() throws Throwable {
        DoubleTapWake.installSystem(getClass().getClassLoader());
        PhoneWindowManager policy = new PhoneWindowManager();
        Xp.setObjectField(policy, "mContext", context);
        Xp.setObjectField(policy, "mPowerManager", powerManager());

        touch(policy, 10_000);
        touch(policy, 10_150);
        assertEquals(Collections.emptyList(), power);
        turnOn(DoubleTapWake.KEY);
        touch(policy, 20_000);
        touch(policy, 21_000);
        assertEquals(Collections.emptyList(), power);
        touch(policy, 21_150);
        assertEquals(Arrays.asList("wake " + PowerManager.WAKE_REASON_TAP), power);
    }

    private static void touch(PhoneWindowManager policy, long millis) throws Throwable {
        XposedModule.invoke(PhoneWindowManager.class.getMethod(
                "interceptMotionBeforeQueueingNonInteractive", int.class, int.class, int.class,
                long.class, int.class), policy, 0, InputDevice.SOURCE_TOUCHSCREEN,
                MotionEvent.ACTION_DOWN, millis * 1_000_000L, 0);
    }
}
