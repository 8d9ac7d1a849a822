package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeFrostTest {

    @Test
    public void editorPanelsDrawInTheFrostTone() throws Throwable {
        Xp.attach(new XposedModule() {});
        ComposeFrost.install("test editors", null, true, "EditorActivity");
        Activity editor = Robolectric.setupActivity(EditorActivity.class);
        XposedModule.invoke(Activity.class.getDeclaredMethod("onCreate", Bundle.class), editor,
                (Object) null);
        assertTrue(ComposeFrost.frostedPanels(editor));

        // The window draws a wide opaque grey panel, as Compose paints one.
        List<Integer> colours = new ArrayList<>();
        Paint paint = new Paint() {
            @Override public void setColor(int color) {
                super.setColor(color);
                colours.add(color);
            }
        };
        paint.setColor(0xFFF3EDF7);
        Method drawRect = Class.forName("android.graphics.BaseRecordingCanvas").getDeclaredMethod(
                "drawRect", float.class, float.class, float.class, float.class, Paint.class);
        RecordingCanvas canvas = new RenderNode("panel").beginRecording(1080, 100);
        Object root = editor.getWindow().getDecorView().getViewRootImpl();
        Method performDraw = null;
        for (Method m : root.getClass().getDeclaredMethods()) {
            if (m.getName().equals("performDraw")) performDraw = m;
        }
        XposedInterface.HookHandle window = Xp.x().hook(performDraw).intercept(chain ->
                XposedModule.invoke(drawRect, canvas, 0f, 0f, 1080f, 100f, paint));
        try {
            XposedModule.invoke(performDraw, root, new Object[performDraw.getParameterCount()]);
        } finally {
            window.unhook();
        }
        int frost = FrostedSurface.tone(editor) | 0xFF000000;
        assertEquals(Arrays.asList(0xFFF3EDF7, frost, 0xFFF3EDF7), colours);
    }

    public static class EditorActivity extends Activity {
    }

    @Test
    public void fillOfTellsSolidFills() {
        assertEquals(Integer.valueOf(0xFF112233), ComposeFrost.fillOf(new ColorDrawable(0xFF112233)));
        GradientDrawable round = new GradientDrawable();
        round.setColor(0xFF445566);
        assertEquals(Integer.valueOf(0xFF445566), ComposeFrost.fillOf(round));
        assertEquals(Integer.valueOf(0xFF445566),
                ComposeFrost.fillOf(new LayerDrawable(new Drawable[]{new GradientDrawable(), round})));
        assertNull(ComposeFrost.fillOf(null));
        assertFalse(ComposeFrost.panel(0xFF6750A4));
        assertTrue(ComposeFrost.panel(0xFF1F1F21));
    }
}
