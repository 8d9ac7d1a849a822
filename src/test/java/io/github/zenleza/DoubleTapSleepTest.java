package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;

import com.android.server.policy.PhoneWindowManager;
import com.android.server.policy.WindowManagerPolicy;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class DoubleTapSleepTest extends SystemHooks {

    @Test
    public void doubleTapSleepsOnlyOverTheHomeScreen() throws Throwable {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "Home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf((Application) context).setSystemService(Context.POWER_SERVICE, powerManager());
        turnOn(DoubleTapSleep.KEY);
        DoubleTapSleep.installSystem(getClass().getClassLoader());
        PhoneWindowManager policy = new PhoneWindowManager();
        Object listener = gestureListener();

        focus(policy, "com.example.app");
        doubleTap(listener, 1000);
        assertEquals(Collections.emptyList(), power);
        focus(policy, "com.example.home");
        doubleTap(listener, 3000);
        assertEquals(Collections.singletonList("sleep"), power);
    }

    private static void focus(PhoneWindowManager policy, String owner) throws Throwable {
        XposedModule.invoke(PhoneWindowManager.class.getMethod("onDefaultDisplayFocusChangedLw",
                WindowManagerPolicy.WindowState.class), policy, new WindowManagerPolicy.WindowState() {
                    public String getOwningPackage() { return owner; }
                    public int getBaseType() { return 1; }
                    public boolean isAnimatingLw() { return false; }
                    public boolean canShowWhenLocked() { return false; }
                });
    }

    private static void doubleTap(Object listener, long at) throws Throwable {
        for (long down : new long[]{at, at + 150}) {
            touch(listener, down, down, MotionEvent.ACTION_DOWN);
            touch(listener, down, down + 50, MotionEvent.ACTION_UP);
        }
    }

    private static void touch(Object listener, long down, long at, int action) throws Throwable {
        XposedModule.invoke(listener.getClass().getMethod("onPointerEvent", MotionEvent.class),
                listener, MotionEvent.obtain(down, at, action, 300f, 400f, 0));
    }
}
