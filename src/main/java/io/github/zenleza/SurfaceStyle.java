package io.github.zenleza;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

/** The surface style setting, read from secure settings and cached for half a second. */
final class SurfaceStyle {
    static final String KEY = "zenleza_surface_style";
    static final int OFF = 0;
    static final int STOCK = 1;
    static final int FROSTED = 2;
    static final String[] NAMES = {"Blur Off", "Stock", "Frosted Glass"};
    private static int value = FROSTED;
    private static long at;

    private SurfaceStyle() {}

    static int get(Context context) {
        long now = SystemClock.uptimeMillis();
        // at of 0 means never read or refreshed; otherwise the cached value lasts 500 ms of
        // uptime.
        if (at == 0 || now - at > 500) {
            try {
                // Out-of-range stored values clamp to OFF to FROSTED; any read failure falls back
                // to FROSTED.
                value = Math.max(OFF, Math.min(FROSTED,
                        Settings.Secure.getInt(context.getContentResolver(), KEY, FROSTED)));
            } catch (Throwable ignored) { value = FROSTED; }
            at = now;
        }
        return value;
    }

    /**
     * Forces the next get to read the setting again.
     */
    static void refresh() { at = 0; }

    /** Whether the frosted style is selected. */
    static boolean blur(Context context) { return get(context) == FROSTED; }

    /** Whether surfaces are restyled: frosted, super dark in effect, or blur off in dark mode. */
    static boolean restyled(Context context) {
        int style = get(context);
        if (style == FROSTED) return true;
        if (SuperDark.inEffect(context)) return true;
        // Blur off changes the look only in dark mode; in light mode OFF and STOCK both leave
        // surfaces unrestyled.
        return style == OFF && FrostedSurface.dark(context);
    }
}
