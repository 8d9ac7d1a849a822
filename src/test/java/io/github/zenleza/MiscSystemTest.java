package io.github.zenleza;

import static org.junit.Assert.assertEquals;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class MiscSystemTest extends SystemHooks {

    @Test
    public void noWindowCountsAsSecure() throws Throwable {
        MiscSystem.installSystem(getClass().getClassLoader());
        // The hook answers before the window's own code runs, so no window is needed.
        assertEquals(false, XposedModule.invoke(Class.forName("com.android.server.wm.WindowState")
                .getDeclaredMethod("isSecureLocked"), null));
    }

    @Test
    public void appsSeeOnlyTheirOwnAccessibilityServices() throws Throwable {
        MiscSystem.installSystem(getClass().getClassLoader());
        AccessibilityServiceInfo own = service(10123), other = service(10200);
        Method list = Class.forName("com.android.server.accessibility.AccessibilityManagerService")
                .getMethod("getEnabledAccessibilityServiceList", int.class, int.class);
        // Stands in for the service's own answer, inside the module's hook.
        Xp.x().hook(list).intercept(chain -> Arrays.asList(own, other));

        ShadowBinder.setCallingUid(10123);
        assertEquals(Collections.singletonList(own), XposedModule.invoke(list, null, -1, 0));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(Arrays.asList(own, other), XposedModule.invoke(list, null, -1, 0));
    }

    private static AccessibilityServiceInfo service(int uid) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.applicationInfo = new ApplicationInfo();
        resolve.serviceInfo.applicationInfo.uid = uid;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        Xp.setObjectField(info, "mResolveInfo", resolve);
        return info;
    }
}
