// Stand-in for the Xposed framework's API (io.github.libxposed.api), which no registry serves.
// The framework calls these on the module; the params are what it hands over.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {

    /** Handed to onModuleLoaded once the module is created in a process. */
    interface ModuleLoadedParam {
    }

    /** Handed to onSystemServerStarting in the system server's process. */
    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    /** Handed to onPackageReady for each package loaded into a process. */
    interface PackageReadyParam {
        /** True for the package the process was started for. */
        boolean isFirstPackage();

        ClassLoader getClassLoader();

        String getPackageName();

        ApplicationInfo getApplicationInfo();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
