package io.github.zenleza;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Gives a restyled activity's window a backing: either a solid colour in the
 * surface tone (black under SuperDark), or a translucent window whose background
 * is a PillFrost of its decor view. Windows already backed by a PillFrost are left alone.
 */
final class WindowFrost {
    private WindowFrost() {
    }

    /** Frosts with the pill backing. */
    static void frost(Activity a, String why) {
        frost(a, why, true);
    }

    static void frost(Activity a, String why, boolean usePill) {
        try {
            // Returns for activities that are not restyled, and for windows already backed by a
            // PillFrost, so repeated calls do not stack backings.
            if (!SurfaceStyle.restyled(a) || a.getWindow().getDecorView().getBackground() instanceof PillFrost) {
                return;
            }
            // solid backing in the surface tone, black under SuperDark
            if (!usePill) {
                // Alpha forced to 0xFF, so the backing is opaque whatever the alpha bits of the
                // tone.
                final int bg = SuperDark.inEffect(a) ? 0xFF000000
                        : 0xFF000000 | FrostedSurface.tone(a);
                a.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(bg));
                return;
            }
            // make the window translucent and back it with the pill
            @SuppressWarnings("JavaReflectionMemberAccess")
            Method convert = null;
            for (Method m : Activity.class.getDeclaredMethods()) {
                // Picked by name and arity because the parameter types of this hidden method are
                // not referenced directly.
                if (m.getName().equals("convertToTranslucent") && m.getParameterTypes().length == 2) {
                    convert = m;
                    break;
                }
            }
            if (convert == null) {
                throw new NoSuchMethodException("convertToTranslucent");
            }
            convert.setAccessible(true);
            // Both arguments are passed as null.
            convert.invoke(a, (Object[]) null, null);
            // The PillFrost is set on the window itself, so the instanceof check above sees it and
            // skips on the next call.
            a.getWindow().setBackgroundDrawable(PillFrost.frost(a.getWindow().getDecorView(), false, 0));
        } catch (Throwable ignored) {
        }
    }
}
