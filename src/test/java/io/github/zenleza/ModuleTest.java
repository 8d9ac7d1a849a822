package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import io.github.libxposed.api.FrameworkHost;
import io.github.libxposed.api.XposedModule;

/**
 * Module as the framework loads it. It runs in a process of its own (see the pom), since the
 * installers keep once-per-process state as they would in a hooked app.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    /** "Class.member" of each hook a step put in place, once for every hook, in order. */
    private static List<String> added(Runnable step) {
        List<Executable> before = XposedModule.hooked();
        step.run();
        List<Executable> after = new ArrayList<>(XposedModule.hooked());
        for (Executable member : before) after.remove(member);
        List<String> names = new ArrayList<>();
        for (Executable member : after) names.add(member.getDeclaringClass().getName() + "." + member.getName());
        Collections.sort(names);
        return names;
    }

    @Test
    public void systemServerHooksComeThroughJavaInitList() throws Exception {
        XposedModule module = FrameworkHost.load();
        assertTrue(module instanceof Module);
        String server = "com.android.server.", ams = server + "am.ActivityManagerService.",
                pm = server + "pm.PackageManagerService$IPackageManagerImpl.",
                pwm = server + "policy.PhoneWindowManager.", wm = server + "wm.";
        List<String> expected = new ArrayList<>(Arrays.asList(
                // Flashlight
                server + "GestureLauncherService.interceptPowerKeyDown",
                server + "GestureLauncherService.handleCameraGesture",
                // VolumeCamera
                pwm + "interceptKeyBeforeQueueing",
                // ThreeFinger
                wm + "SystemGesturesPointerEventListener.onPointerEvent",
                // DoubleTapSleep
                pwm + "onDefaultDisplayFocusChangedLw",
                wm + "SystemGesturesPointerEventListener.onPointerEvent",
                // DoubleTapWake
                pwm + "interceptMotionBeforeQueueingNonInteractive",
                // MiscSystem
                wm + "WindowState.isSecureLocked",
                server + "accessibility.AccessibilityManagerService.getEnabledAccessibilityServiceList",
                "android.content.ContentProvider.call",
                // PrivacyLock
                ams + "systemReady", ams + "broadcastIntentWithFeature",
                wm + "ActivityStarter.executeRequest", wm + "ActivityStartInterceptor.intercept",
                wm + "ActivityTaskManagerService.setLastResumedActivityUncheckLocked",
                wm + "ActivityTaskManagerService.removeTask",
                server + "pm.IPackageManagerBase.deletePackageVersioned",
                server + "pm.PackageInstallerService.uninstall", server + "pm.PackageInstallerService.uninstall",
                pm + "setApplicationEnabledSetting", pm + "setPackagesSuspendedAsUser",
                // ScreenshotWarm
                ams + "systemReady", "android.app.ContextImpl.bindServiceCommon",
                "android.app.ContextImpl.unbindService",
                // OtaBlocker
                ams + "systemReady", pm + "setComponentEnabledSetting",
                // ShowFps
                ams + "systemReady",
                // CallRecording
                ams + "systemReady", server + "pm.AppsFilterBase.shouldFilterApplication"));
        Collections.sort(expected);
        assertEquals(expected, added(() -> FrameworkHost.systemServer(module)));
    }

    @Test
    public void appsReadDeveloperOptionsAsOffSystemCallersAsStored() throws Throwable {
        FrameworkHost.systemServer(FrameworkHost.load());
        Method call = ContentProvider.class.getMethod("call", String.class, String.class,
                String.class, Bundle.class);
        // Stands in for the settings provider's answer, inside the module's hook.
        Xp.x().hook(call).intercept(chain -> {
            Bundle stored = new Bundle();
            stored.putString("value", "1");
            return stored;
        });
        ShadowBinder.setCallingUid(10123);
        assertEquals("0", ((Bundle) XposedModule.invoke(call, null, "settings", "GET_global",
                "development_settings_enabled", null)).getString("value"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals("1", ((Bundle) XposedModule.invoke(call, null, "settings", "GET_global",
                "development_settings_enabled", null)).getString("value"));
    }

    @Test
    public void eachPackageGetsItsOwnBranchOnce() throws Exception {
        XposedModule module = FrameworkHost.load();
        List<String> systemUi = added(() -> FrameworkHost.packageReady(module, "com.android.systemui", true));
        // VolumeCamera's System UI part, and nothing of the branch for unlisted apps.
        assertTrue(systemUi.contains("android.app.Application.onCreate"));
        assertFalse(systemUi.contains("android.provider.Settings$Global.getStringForUser"));

        List<String> other = added(() -> FrameworkHost.packageReady(module, "com.example.notes", true));
        assertTrue(other.contains("android.provider.Settings$Global.getStringForUser"));
        assertFalse(other.contains("android.app.Application.onCreate"));

        // A later package in the same process installs nothing.
        assertTrue(added(() -> FrameworkHost.packageReady(module, "com.android.systemui", false)).isEmpty());
    }
}
