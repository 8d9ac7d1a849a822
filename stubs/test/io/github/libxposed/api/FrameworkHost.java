// Stand-in for the Xposed framework's loader, run under Robolectric. It does what the framework
// does and no more: reads META-INF/xposed/java_init.list, creates the module it names, calls
// onModuleLoaded and onSystemServerStarting, then onPackageReady for the package given with
// -Dpackage (System UI by default), and prints the hooks that were installed.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FrameworkHost {

    /** Creates the entry class that java_init.list names and tells it it is loaded. */
    public static XposedModule load() throws Exception {
        String entry;
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                FrameworkHost.class.getClassLoader().getResourceAsStream(
                        "META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            entry = list.readLine().trim();
        }
        XposedModule module = (XposedModule) Class.forName(entry).getDeclaredConstructor()
                .newInstance();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {});
        return module;
    }

    public static void systemServer(XposedModule module) {
        // The system server gets this host's own class loader, the same one every package gets,
        // unlike the framework, where its classes are apart from any app's.
        module.onSystemServerStarting(FrameworkHost.class::getClassLoader);
    }

    /** A package loaded into its process; first is false for a later package in that process. */
    public static void packageReady(XposedModule module, String pkg, boolean first) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        // The package runs in its own process, named after it.
        info.processName = pkg;
        ShadowApplication.setProcessName(pkg);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public boolean isFirstPackage() { return first; }
            @Override public ClassLoader getClassLoader() { return FrameworkHost.class.getClassLoader(); }
            @Override public String getPackageName() { return pkg; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
        });
    }

    @Test
    public void run() throws Exception {
        XposedModule module = load();
        systemServer(module);
        int system = XposedModule.hooked().size();
        packageReady(module, System.getProperty("package", "com.android.systemui"), true);
        System.out.println("Hooks after onSystemServerStarting: " + system
                + ", after onPackageReady: " + XposedModule.hooked().size());
        java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
        for (Executable member : XposedModule.hooked()) {
            counts.merge(member.getDeclaringClass().getName() + "." + member.getName(), 1, Integer::sum);
        }
        counts.forEach((name, count) -> System.out.println("  " + name + (count > 1 ? " ×" + count : "")));
    }
}
