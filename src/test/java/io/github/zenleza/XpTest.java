package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Point;
import android.graphics.Rect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class XpTest {
    /**
     * The hook table is static, so each handle is kept and unhooked after the test.
     */
    private final List<Object> handles = new ArrayList<>();
    private Method set;

    @Before
    public void attach() throws Exception {
        Xp.attach(new XposedModule() {});
        set = Point.class.getDeclaredMethod("set", int.class, int.class);
    }

    @After
    public void unhook() {
        for (Object h : handles) ((XposedInterface.HookHandle) h).unhook();
    }

    @Test
    public void beforeHookChangesAnArgument() throws Throwable {
        handles.add(Xp.hookMethod(set, new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                // set(3, 4) reaches Point with 30 and 4.
                param.args[0] = (Integer) param.args[0] * 10;
            }
        }));
        Point point = new Point();
        XposedModule.invoke(set, point, 3, 4);
        assertEquals(new Point(30, 4), point);
    }

    @Test
    public void afterHookReadsAndReplacesTheResult() throws Throwable {
        handles.addAll(Xp.hookAllMethods(Rect.class, "width", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                // A 7-wide rect reports 107.
                param.setResult((Integer) param.getResult() + 100);
            }
        }));
        Rect rect = new Rect(0, 0, 7, 1);
        assertEquals(107, XposedModule.invoke(Rect.class.getMethod("width"), rect));
    }

    @Test
    public void resultSetBeforeSkipsTheOriginal() throws Throwable {
        handles.add(Xp.findAndHookMethod(Point.class, "set", int.class, int.class, new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                // A result set before the call skips Point.set: the point stays (1, 2) and null
                // comes back.
                param.setResult(null);
            }
        }));
        Point point = new Point(1, 2);
        assertNull(XposedModule.invoke(set, point, 5, 6));
        assertEquals(new Point(1, 2), point);
    }

    @Test
    public void constructorHookSeesTheNewObject() throws Throwable {
        Object[] seen = new Object[1];
        handles.addAll(Xp.hookAllConstructors(Point.class, new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                seen[0] = param.thisObject;
            }
        }));
        // A constructor takes null for this; after it runs, thisObject is the new instance.
        Object made = XposedModule.invoke(Point.class.getConstructor(int.class, int.class), null, 1, 2);
        assertSame(made, seen[0]);
    }
}
