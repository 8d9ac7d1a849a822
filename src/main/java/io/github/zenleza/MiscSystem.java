package io.github.zenleza;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ContentProvider;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The miscellaneous page's system-server parts that no other class holds: windows marked secure
 * can be captured in screenshots and recordings, an app no longer sees which accessibility
 * services are turned on, apart from its own, and Hide Developer Options: every app reads
 * developer options and USB/wireless debugging as off.
 */
final class MiscSystem {
    private MiscSystem() {
    }

    static void installSystem(ClassLoader cl) {
        try {
            // No window counts as secure, so its surface is captured like any other.
            Xp.hookAllMethods(Xp.findClass("com.android.server.wm.WindowState", cl),
                    "isSecureLocked", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    param.setResult(false);
                }
            });
        } catch (Throwable ignored) {
        }
        try {
            Xp.hookAllMethods(Xp.findClass(
                    "com.android.server.accessibility.AccessibilityManagerService", cl),
                    "getEnabledAccessibilityServiceList", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        // System callers (Settings, System UI) still see every service.
                        int caller = Binder.getCallingUid();
                        if (UserHandle.getAppId(caller) < Process.FIRST_APPLICATION_UID
                                || !(param.getResult() instanceof List)) return;
                        List<AccessibilityServiceInfo> own = new ArrayList<>();
                        for (Object each : (List<?>) param.getResult()) {
                            ResolveInfo service = ((AccessibilityServiceInfo) each).getResolveInfo();
                            if (service != null && service.serviceInfo != null
                                    && service.serviceInfo.applicationInfo.uid == caller) {
                                own.add((AccessibilityServiceInfo) each);
                            }
                        }
                        param.setResult(own);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
        try {
            // An app's Settings.Global read is the settings provider's call, served in this process.
            Xp.findAndHookMethod(ContentProvider.class, "call", String.class, String.class,
                    String.class, Bundle.class, new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    // System callers (Settings, System UI) still read the real value.
                    if (UserHandle.getAppId(Binder.getCallingUid()) < Process.FIRST_APPLICATION_UID
                            || !Settings.AUTHORITY.equals(param.args[0])
                            || !"GET_global".equals(param.args[1])
                            || !DevOptionsHide.HIDDEN.contains(param.args[2])
                            || !(param.getResult() instanceof Bundle)) return;
                    ((Bundle) param.getResult()).putString(Settings.NameValueTable.VALUE, "0");
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
