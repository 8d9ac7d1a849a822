package io.github.zenleza;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class DevOptionsHideTest {
    @Test
    public void developerOptionsReadAsOffInTheApp() throws Throwable {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        Xp.attach(new XposedModule() {});
        DevOptionsHide.install("com.example.bank");
        Method read = Settings.Global.class.getMethod("getStringForUser", ContentResolver.class,
                String.class, int.class);

        assertEquals("0", XposedModule.invoke(read, null, resolver, Settings.Global.ADB_ENABLED, 0));
        assertEquals("0", XposedModule.invoke(read, null, resolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0));
        assertEquals("1", XposedModule.invoke(read, null, resolver, Settings.Global.AUTO_TIME, 0));
    }
}
