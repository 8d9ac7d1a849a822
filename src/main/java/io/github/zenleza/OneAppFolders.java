/*
 * Launcher3 hooks that keep a folder holding a single item as a folder and draw that item larger
 * and centred in the folder icon. scaleForItem returns a fixed fraction of the baseline scale, and
 * getPosition then writes a matching centred offset into the caller's array, so size and position
 * agree. The veto on replaceFolderWithFinalItem stops the launcher swapping a one-item folder for
 * its item, except on delegates tagged with the zenleza_drawer_delegate extra field. Both layout
 * hooks read private fields through num, where 0 means leave the original result alone.
 */
package io.github.zenleza;

import android.view.View;

final class OneAppFolders {

    /**
     * Fraction of mBaselineIconScale used for the lone item in both layout hooks.
     */
    private static final float LONE_ICON_SCALE = 0.62f;

    private OneAppFolders() {}

    static void install(final ClassLoader cl) {
        try {
            Class<?> rule = Xp.findClass(
                    "com.android.launcher3.folder.ClippedFolderIconLayoutRule", cl);

            Xp.hookAllMethods(rule, "scaleForItem", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        // Acts only on the two-argument form called with 1 as its second argument.
                        if (p.args.length != 2 || !Integer.valueOf(1).equals(p.args[1])) return;
                        float dimen = num(p.thisObject, "mBaselineIconScale");
                        // A missing or non-positive field leaves the original scale untouched.
                        if (dimen > 0f) p.setResult(dimen * LONE_ICON_SCALE);
                    } catch (Throwable ignored) {
                    }
                }
            });

            Xp.hookAllMethods(rule, "getPosition", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        if (p.args.length != 3 || !Integer.valueOf(1).equals(p.args[1])) return;
                        if (!(p.args[2] instanceof float[])) return;
                        float space = num(p.thisObject, "mAvailableSpace");
                        float dimen = num(p.thisObject, "mIconSize");
                        float base  = num(p.thisObject, "mBaselineIconScale");
                        if (space <= 0f || dimen <= 0f || base <= 0f) return;
                        // Uses the same size as scaleForItem so the icon sits centred: space 100,
                        // icon size 50 and base 1.2 draw at 50*0.62*1.2 = 37.2, giving an inset of
                        // (100-37.2)/2 = 31.4 for both x and y.
                        float inset = (space - dimen * LONE_ICON_SCALE * base) / 2f;
                        // Written after the original method has filled the array, so it overrides
                        // the original position.
                        float[] out = (float[]) p.args[2];
                        out[0] = inset;
                        out[1] = inset;
                    } catch (Throwable ignored) {
                    }
                }
            });

            Class<?> del = Xp.findClass("com.android.launcher3.folder.LauncherDelegate", cl);
            Xp.hookAllMethods(del, "replaceFolderWithFinalItem", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        if (p.args.length != 1 || !(p.args[0] instanceof View)) return;
                        // Delegates carrying this extra field keep the original behaviour; the
                        // field is set outside this class.
                        Object drawerRef = Xp.getAdditionalInstanceField(
                                p.thisObject, "zenleza_drawer_delegate");
                        if (drawerRef != null) return;
                        Object count = Xp.callMethod(p.args[0], "getItemCount");
                        // Setting a result before the original method runs skips it, so the
                        // one-item folder stays in place.
                        if (count instanceof Integer && (Integer) count == 1)
                            p.setResult(Boolean.FALSE);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static float num(Object instance, String field) {
        Object v = Xp.getObjectField(instance, field);
        // A missing or non-numeric field yields 0, which both layout hooks treat as a reason to
        // leave the original result unchanged.
        return v instanceof Number ? ((Number) v).floatValue() : 0f;
    }
}
