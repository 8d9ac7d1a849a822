package io.github.zenleza;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.internal.util.ScreenshotHelper;

/**
 * Three fingers swiped down together take a screenshot. The system server's gesture listener sees
 * every touch on the display; the shot goes through System UI's screenshot service.
 */
final class ThreeFinger {
    static final String KEY = "threefingershot_enabled";
    // How far the three fingers travel down, on average, before the shot is taken.
    private static final float DISTANCE_DP = 80f;

    // The fingers' mean height when the third one landed; NaN while no swipe is followed.
    private static float sStartY = Float.NaN;
    /**
     * Created on the first shot and reused after that.
     */
    private static ScreenshotHelper sHelper;

    private ThreeFinger() {
    }

    static void installSystem(ClassLoader cl) {
        try {
            // Runs before the system's own gesture handling and does not consume the event.
            Xp.hookAllMethods(Xp.findClass("com.android.server.wm.SystemGesturesPointerEventListener",
                    cl), "onPointerEvent", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        follow(param.thisObject, (MotionEvent) param.args[0]);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static void follow(Object listener, MotionEvent event) {
        int action = event.getActionMasked();
        // A fourth finger, a lifted one or a cancel ends the swipe.
        if (event.getPointerCount() != 3 || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            sStartY = Float.NaN;
            return;
        }
        // The mean height of the three fingers, in pixels.
        float y = (event.getY(0) + event.getY(1) + event.getY(2)) / 3f;
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // The pointer count already includes the finger that just landed, so this is the third
            // finger coming down.
            sStartY = y;
            return;
        }
        // Moves before a start, or after a shot in the same swipe, do nothing.
        if (action != MotionEvent.ACTION_MOVE || Float.isNaN(sStartY)) return;
        Context context = (Context) Xp.getObjectField(listener, "mContext");
        // Only downward travel counts. Example: at density 2.75 the fingers must move 220 px.
        if (y - sStartY < DISTANCE_DP * context.getResources().getDisplayMetrics().density) return;
        // One shot per swipe.
        sStartY = Float.NaN;
        // The swipe is used up before the setting is read, so turning it on mid-swipe gives no
        // shot.
        if (!Feature.on(context, KEY)) return;
        if (sHelper == null) sHelper = new ScreenshotHelper(context);
        // The listener's own handler carries the request; there is no completion callback.
        sHelper.takeScreenshot(WindowManager.ScreenshotSource.SCREENSHOT_VENDOR_GESTURE,
                (Handler) Xp.getObjectField(listener, "mHandler"), null);
    }
}
