/*
 * Entry point that installs every feature hook. When the framework loads the module, it binds this
 * instance as the bridge used by Xp and the log helpers. When system_server starts, it runs the
 * system-side installers in a fixed order on the server's class loader. For each app process, only
 * the first package loaded is handled, and the package name picks which installers run. Each
 * installer gets its own Safe.run call rather than sharing one block. The static log methods send
 * messages through whichever instance Xp currently holds.
 */
package io.github.zenleza;

import android.app.Application;
import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public class Module extends XposedModule {

    /**
     * Package names compared more than once in the dispatch below; single-use names are written
     * inline instead.
     */
    private static final String SYSTEMUI = "com.android.systemui";
    private static final String LAUNCHER = "com.google.android.apps.nexuslauncher";
    private static final String FILES = "com.google.android.apps.nbu.files";
    private static final String SETTINGS = "com.android.settings";

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Bind this module instance as the Xposed bridge for all Xp hooks.
        Xp.attach(this);
        SuiteLog.hooked = true;
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        // Every installer below receives this one system_server loader, and they run in the order
        // listed.
        ClassLoader cl = param.getClassLoader();
        Safe.run(() -> Flashlight.installSystem(cl));
        Safe.run(() -> VolumeCamera.installSystem(cl));
        Safe.run(() -> ThreeFinger.installSystem(cl));
        Safe.run(() -> DoubleTapSleep.installSystem(cl));
        Safe.run(() -> DoubleTapWake.installSystem(cl));
        Safe.run(() -> PrivacyLock.installSystem(cl));
        Safe.run(() -> ScreenshotWarm.installSystem(cl));
        Safe.run(() -> MiscSystem.installSystem(cl));
        Safe.run(() -> OtaBlocker.installSystem(cl));
        Safe.run(() -> ShowFps.installSystem(cl));
        Safe.run(() -> CallRecording.installSystem(cl));
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Only the first package loaded into a process installs hooks, so a process hosting
        // several packages does not install them twice.
        if (!param.isFirstPackage()) return;
        ClassLoader cl = param.getClassLoader();
        String pkg = param.getPackageName();

        // Runs for every package before the branch below; the installer gets the package name and
        // decides for itself.
        Safe.run(() -> SettingsScrollEdges.install(cl, pkg));

        // The screenshot process shares the SystemUI package name, so this test must come before
        // the plain SYSTEMUI branch, which would also match it; that process gets a smaller set of
        // installers.
        if (SYSTEMUI.equals(pkg) && screenshotProcess()) {
            Safe.run(() -> SuperDark.installSystemUi(cl));
            Safe.run(() -> SystemToasts.install(cl));
            Safe.run(() -> ScreenshotWarm.installScreenshotProcess(cl));
        } else if (SYSTEMUI.equals(pkg)) {
            Safe.run(() -> VolumeCamera.installSystemUi(cl));
            Safe.run(() -> ScreenRecordTidy.install(cl));
            Safe.run(() -> SuperDark.installSystemUi(cl));
            Safe.run(() -> StatusBarFade.installSystemUi(cl));
            Safe.run(() -> SystemToasts.install(cl));
            Safe.run(() -> PromptStyle.install(cl));
        } else if (LAUNCHER.equals(pkg)) {
            Safe.run(() -> ClearAll.installLauncher(cl));
            Safe.run(() -> RecentsLock.install(cl));
            Safe.run(() -> RecentsLandscape.install(cl));
            Safe.run(() -> PrivacyRecents.install(cl));
            Safe.run(() -> PrivacyFolders.install(cl));
            Safe.run(() -> PrivacyBadges.install(cl));
            Safe.run(() -> PrivacyGuard.install(cl));
            Safe.run(() -> FeedBackdrop.install());
            Safe.run(() -> OneAppFolders.install(cl));
            Safe.run(() -> LauncherFeatures.install(cl));
            Safe.run(() -> DrawerScrollEdges.install());
            Safe.run(() -> DrawerSectionLabel.install());
            Safe.run(() -> FolderRules.install());
            Safe.run(() -> SuperDarkApps.installLauncher(cl));
            Safe.run(() -> SuperDarkApps.installLauncherSettings(cl));
        } else if ("com.android.intentresolver".equals(pkg)) {
            Safe.run(() -> ShareSheet.install(cl));
        } else if (FILES.equals(pkg)) {
            Safe.run(() -> FilesSort.install(cl));
        } else if ("com.google.android.apps.photos".equals(pkg)) {
            Safe.run(() -> PhotosEditor.install(cl));
            Safe.run(() -> PhotosDarkPanel.install());
            Safe.run(() -> PhotosToasts.install(cl));
            Safe.run(() -> PhotosShareColors.install(cl));
            Safe.run(() -> ComposeFrost.install(
                    "Google Photos editors", null, true,
                    "VideoEditorActivity|PhotoEditorNextActivity"));
        } else if ("com.google.android.apps.pixel.creativeassistant".equals(pkg)) {
            // Besides the loader, this installer also receives the package's ApplicationInfo.
            Safe.run(() -> ScreenshotEditor.install(cl, param.getApplicationInfo()));
        } else if ("com.android.vending".equals(pkg)) {
            Safe.run(() -> StoreBlocker.install(cl));
        } else if ("com.google.android.apps.wear.companion".equals(pkg)) {
            Safe.run(() -> WatchEsim.install(cl, param.getApplicationInfo()));
        } else if ("com.android.imsstack".equals(pkg)) {
            Safe.run(() -> DoNotAnnoy.install(cl));
        } else if ("com.android.phone".equals(pkg)) {
            Safe.run(() -> DoNotAnnoy.installDecline(cl));
        } else if ("com.android.chrome".equals(pkg)) {
            Safe.run(() -> ChromeCosmetic.install(cl));
            Safe.run(() -> ChromeFeedAds.install(cl));
            Safe.run(() -> KeyboardBarTweak.install(pkg));
            Safe.run(() -> DevOptionsHide.install(pkg));
        } else if ("com.google.android.dialer".equals(pkg)) {
            Safe.run(() -> CallRecording.install(cl, param.getApplicationInfo()));
        } else if ("com.google.android.documentsui".equals(pkg)
                || "com.android.documentsui".equals(pkg)) {
            Safe.run(() -> DocumentsSort.install(cl));
        } else if ("com.google.android.googlequicksearchbox".equals(pkg)) {
            Safe.run(() -> GoogleAliases.install());
            Safe.run(() -> SuperDarkApps.install(cl, pkg));
            if (SETTINGS.equals(pkg)) {
                Safe.run(() -> SettingsSearchTone.install());
            }
            Safe.run(() -> GoogleFeedAds.install(cl));
        } else if ("com.google.android.inputmethod.latin".equals(pkg)
                || SETTINGS.equals(pkg)
                || "com.google.android.settings.intelligence".equals(pkg)
                || "com.google.android.packageinstaller".equals(pkg)
                || "com.android.packageinstaller".equals(pkg)) {
            Safe.run(() -> SuperDarkApps.install(cl, pkg));
            if (SETTINGS.equals(pkg)) {
                Safe.run(() -> SettingsSearchTone.install());
            }
            if (!"com.google.android.inputmethod.latin".equals(pkg)) {
                Safe.run(() -> SuperDarkDialogs.install());
            }
            if (SETTINGS.equals(pkg)) {
                Safe.run(() -> OtaBlocker.installSettings(cl));
            }
            if (SETTINGS.equals(pkg)) {
                Safe.run(() -> RefreshRate90.installSettings(cl));
            }
            if ("com.google.android.inputmethod.latin".equals(pkg)) {
                Safe.run(() -> KeyboardBarTweak.install(pkg));
            }
        } else {
            Safe.run(() -> KeyboardBarTweak.install(pkg));
            Safe.run(() -> DevOptionsHide.install(pkg));
        }
    }

    /** Writes to the framework's log through the attached module instance, if there is one. */
    static void log(String message) {
        log(message, null);
    }

    /**
     * The log level follows from the throwable: INFO without one, WARN with one. If no module is
     * attached, the message is dropped.
     */
    static void log(String message, Throwable t) {
        XposedModule module = Xp.x();
        if (module != null) module.log(t == null ? Log.INFO : Log.WARN, "ZenleZa", message, t);
    }

    /**
     * Application.getProcessName is static, so it is invoked with a null receiver through
     * reflection. If the lookup fails, the result is false and the process is treated as main
     * SystemUI. For example, "com.android.systemui:screenshot" gives true.
     */
    private static boolean screenshotProcess() {
        try {
            Object n = Application.class.getMethod("getProcessName").invoke(null);
            return n instanceof String && ((String) n).endsWith(":screenshot");
        } catch (Throwable t) {
            return false;
        }
    }
}
