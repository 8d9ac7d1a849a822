package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pinnedAppsKeepTheOrderTheyWerePinnedIn() throws Throwable {
        Settings.Secure.putInt(app.getContentResolver(), ShareSheet.KEY, 1);
        Xp.attach(new XposedModule() {});
        ShareSheet.install(app.getClassLoader());
        // The framework's copy of the share sheet's ranking, which the hook covers as well.
        Class<?> type = Class.forName("com.android.internal.app.NoOpResolverComparator");
        Object comparator = type.getConstructor(Context.class, Intent.class, java.util.List.class)
                .newInstance(app, new Intent(Intent.ACTION_SEND),
                        Collections.singletonList(Process.myUserHandle()));
        Method compare = Class.forName("com.android.internal.app.AbstractResolverComparator")
                .getMethod("compare", target("Alpha").getClass(), target("Alpha").getClass());
        Object alpha = target("Alpha");
        Object beta = target("Beta");

        // As Android has it: two pinned apps by name.
        assertTrue((Integer) XposedModule.invoke(compare, comparator, alpha, beta) < 0);
        // Beta pinned before Alpha, as the share sheet records its pins.
        SharedPreferences pins = app.getSharedPreferences("chooser_pin_settings",
                Context.MODE_PRIVATE);
        pins.edit().putBoolean("com.beta/com.beta.Beta", true).commit();
        pins.edit().putBoolean("com.alpha/com.alpha.Alpha", true).commit();
        assertTrue((Integer) XposedModule.invoke(compare, comparator, alpha, beta) > 0);
        assertEquals("com.beta/com.beta.Beta,com.alpha/com.alpha.Alpha",
                app.getSharedPreferences(ShareSheet.PREFS, Context.MODE_PRIVATE)
                        .getString(ShareSheet.ORDER, null));
    }

    // A pinned share target of the framework's resolver, in a package of that name.
    private Object target(String name) throws Exception {
        String pkg = "com." + name.toLowerCase();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + "." + name;
        Constructor<?> make = Class.forName(
                "com.android.internal.app.ResolverActivity$ResolvedComponentInfo")
                .getConstructor(ComponentName.class, Intent.class, ResolveInfo.class);
        Object target = make.newInstance(new ComponentName(pkg, pkg + "." + name),
                new Intent(Intent.ACTION_SEND), info);
        target.getClass().getMethod("setPinned", boolean.class).invoke(target, true);
        return target;
    }
}
