package io.github.zenleza;

import android.graphics.Paint;
import android.graphics.RectF;

import io.github.libxposed.api.XposedInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Dark chips for the editors under Super Dark: while on, the dark-grey rounded fills the editors
 * draw their chips with are recorded black; the paint gets its colour back after each call.
 */
final class DarkChips {
    private DarkChips() {
    }

    private static final List<Object> handles = new ArrayList<>();
    private static final ThreadLocal<Object[]> saved = new ThreadLocal<>();

    private static final Xp.Callback fill = new Xp.Callback() {
        @Override
        protected void beforeHookedMethod(Xp.Param param) {
            Paint paint = (Paint) param.args[param.args.length - 1];
            if (paint == null || paint.getStyle() != Paint.Style.FILL || paint.getShader() != null) return;
            int color = paint.getColor();
            if (!chip(color)) return;
            // Only the RGB turns black; the chip keeps its own alpha.
            paint.setColor(color & 0xFF000000);
            saved.set(new Object[]{paint, color});
        }

        @Override
        protected void afterHookedMethod(Xp.Param param) {
            Object[] push = saved.get();
            if (push == null) return;
            saved.set(null);
            ((Paint) push[0]).setColor((Integer) push[1]);
        }
    };

    /** A visible, nearly neutral dark grey with no channel above 0x40, as dark chips are filled. */
    static boolean chip(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return (argb >>> 24) >= 0x80 && max > 0 && max <= 0x40 && max - min <= 20;
    }

    /** Turns the dark chips on in this process; why names the editor for the log. */
    static synchronized void on(String why) {
        if (!handles.isEmpty()) return;
        try {
            Class<?> canvas = Class.forName("android.graphics.BaseRecordingCanvas");
            handles.add(Xp.hookMethod(canvas.getDeclaredMethod("drawRoundRect", float.class,
                    float.class, float.class, float.class, float.class, float.class, Paint.class), fill));
            handles.add(Xp.hookMethod(canvas.getDeclaredMethod("drawRoundRect", RectF.class,
                    float.class, float.class, Paint.class), fill));
        } catch (Throwable t) {
            SuiteLog.log("Dark chips unavailable in " + why, t);
        }
    }

    static synchronized void off() {
        for (Object handle : handles) {
            if (handle instanceof XposedInterface.HookHandle) ((XposedInterface.HookHandle) handle).unhook();
        }
        handles.clear();
    }
}
