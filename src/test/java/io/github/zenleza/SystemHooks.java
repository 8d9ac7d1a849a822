package io.github.zenleza;

import android.content.Context;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.reflect.Executable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

/**
 * What the system-server hook tests share: the Xposed stand-in attached with every hook it takes
 * kept for unhooking, and the framework pieces the hooks run on.
 */
public abstract class SystemHooks {
    final Context context = RuntimeEnvironment.getApplication();
    /** The sleeps and wakes asked of powerManager(). */
    final List<String> power = new ArrayList<>();
    /**
     * The hook table in XposedModule is static, so hooks left in place would carry into the next
     * test.
     */
    private final List<XposedInterface.HookHandle> hooks = new ArrayList<>();

    @Before
    public void attach() {
        // Every hook the code under test places passes through this wrapper, so unhook() can take
        // each one out after the test.
        Xp.attach(new XposedModule() {
            @Override
            public HookBuilder hook(Executable member) {
                HookBuilder builder = super.hook(member);
                return hooker -> {
                    HookHandle handle = builder.intercept(hooker);
                    hooks.add(handle);
                    return handle;
                };
            }
        });
    }

    @After
    public void unhook() {
        for (XposedInterface.HookHandle handle : hooks) handle.unhook();
    }

    void turnOn(String key) {
        Settings.Secure.putInt(context.getContentResolver(), key, 1);
    }

    PowerManager powerManager() {
        // IPowerManager.Default does nothing for every call. Only sleep and wake are overridden,
        // to record "sleep" or "wake <reason>".
        IPowerManager service = new IPowerManager.Default() {
            @Override
            public void goToSleep(long time, int reason, int flags) {
                power.add("sleep");
            }

            @Override
            public void wakeUp(long time, int reason, String details, String packageName) {
                power.add("wake " + reason);
            }
        };
        return new PowerManager(context, service, null, new Handler(Looper.getMainLooper()));
    }

    /** The gesture listener DisplayPolicy makes for a display, with callbacks that do nothing. */
    Object gestureListener() throws Exception {
        Class<?> callbacks = Class.forName(
                "com.android.server.wm.SystemGesturesPointerEventListener$Callbacks");
        // The proxy answers every callback with null, so a callback that returns a primitive would
        // throw on unboxing.
        return Xp.newInstance(Class.forName("com.android.server.wm.SystemGesturesPointerEventListener"),
                context, new Handler(Looper.getMainLooper()), Proxy.newProxyInstance(
                        callbacks.getClassLoader(), new Class<?>[]{callbacks}, (p, m, a) -> null));
    }
}
