package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class StoreBlockerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void guardedAreTheCoreAppsWhileOemAppsAreLocked() {
        assertEquals(new HashSet<>(Arrays.asList(StoreBlocker.CORE)),
                StoreBlocker.guarded(app.getContentResolver()));
        Settings.Secure.putString(app.getContentResolver(), StoreBlocker.UNLOCK_KEY, "1");
        assertTrue(StoreBlocker.guarded(app.getContentResolver()).isEmpty());
    }

    @Test
    public void updateOfABlockedAppIsRefusedAtCommit() throws Throwable {
        PackageInfo kept = new PackageInfo();
        kept.packageName = "com.example.kept";
        shadowOf(app.getPackageManager()).installPackage(kept);
        Settings.Secure.putString(app.getContentResolver(), StoreBlocker.KEY, "com.example.kept");
        Xp.attach(new XposedModule() {});
        StoreBlocker.install(app.getClassLoader());

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        IntentSender status = PendingIntent.getBroadcast(app, 0, new Intent("status"),
                PendingIntent.FLAG_MUTABLE).getIntentSender();
        int blocked = session(installer, "com.example.kept", status);
        // Not installed: a first install goes through.
        int fresh = session(installer, "com.example.fresh", status);

        assertNull(installer.getSessionInfo(blocked));
        assertNotNull(installer.getSessionInfo(fresh));
        Intent refusal = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PackageInstaller.STATUS_FAILURE_BLOCKED,
                refusal.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
        assertEquals("com.example.kept", refusal.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
    }

    // Creates, opens and commits a session as the Store does, through the hooked members.
    private static int session(PackageInstaller installer, String pkg, IntentSender status)
            throws Throwable {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkg);
        int id = (Integer) XposedModule.invoke(PackageInstaller.class.getMethod("createSession",
                PackageInstaller.SessionParams.class), installer, params);
        Object session = XposedModule.invoke(PackageInstaller.class.getMethod("openSession",
                int.class), installer, id);
        XposedModule.invoke(PackageInstaller.Session.class.getMethod("commit",
                IntentSender.class), session, status);
        return id;
    }
}
