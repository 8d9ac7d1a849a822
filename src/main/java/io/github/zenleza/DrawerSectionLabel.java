/*
 * Keeps the drawer divider's all-apps label switched on and draws it slightly higher. Calls to
 * setShowAllAppsLabel get true as their single argument, and updateDividerType first forces
 * mShowAllAppsLabel to true. onDraw runs on a canvas shifted 3 dp up, which is shifted back
 * afterwards.
 */
package io.github.zenleza;

import android.graphics.Canvas;
import android.view.View;

final class DrawerSectionLabel {

    private DrawerSectionLabel() {
    }

    static void install() {
        try {
            Class<?> divider = LauncherFeatures.type("appprediction.AppsDividerView");
            Xp.hookAllMethods(divider, "setShowAllAppsLabel", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    // Only one-argument overloads are changed; other calls pass through untouched.
                    if (param.args.length == 1)
                        param.args[0] = true;
                }
            });
            Xp.hookAllMethods(divider, "updateDividerType", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        LauncherFeatures.set(param.thisObject, "mShowAllAppsLabel", true);
                    } catch (Throwable ignored) {
                    }
                }
            });
            Xp.hookAllMethods(divider, "onDraw", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    View view = (View) param.thisObject;
                    float density = view.getResources().getDisplayMetrics().density;
                    ((Canvas) param.args[0]).translate(0f, -3f * density);
                }

                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    // Translating back by the same amount leaves the canvas as it was for any
                    // drawing that follows.
                    View view = (View) param.thisObject;
                    float density = view.getResources().getDisplayMetrics().density;
                    ((Canvas) param.args[0]).translate(0f, 3f * density);
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
