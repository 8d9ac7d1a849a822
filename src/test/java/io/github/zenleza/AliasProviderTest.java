package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class AliasProviderTest {

    @Test
    public void onlyThePreinstalledLauncherMayReplaceTheAliases() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AliasProvider.class);
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.google.android.apps.nexuslauncher";
        launcher.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(launcher);
        shadowOf(app.getPackageManager()).setPackagesForUid(10002, launcher.packageName);
        ShadowBinder.setCallingUid(10002);
        Bundle aliases = new Bundle();
        aliases.putString("aliases", "{\"a\":{}}");

        assertThrows(SecurityException.class, () -> app.getContentResolver()
                .call(AliasProvider.URI, "replace", null, aliases));
        launcher.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(launcher);
        assertEquals("{\"a\":{}}", app.getContentResolver()
                .call(AliasProvider.URI, "replace", null, aliases).getString("aliases"));
        ShadowBinder.reset();
    }
}
