package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class ThreeFingerTest extends SystemHooks {

    @Test
    public void farThreeFingerSwipeDownTakesAShotWhileOn() throws Throwable {
        ThreeFinger.installSystem(getClass().getClassLoader());
        Object listener = gestureListener();

        // Off by default: a 300 px swipe takes no shot until KEY is on.
        swipe(listener, 300f);
        assertEquals(0, shots());
        turnOn(ThreeFinger.KEY);
        // A 20 px move is too short to count as a swipe down.
        swipe(listener, 20f);
        assertEquals(0, shots());
        swipe(listener, 300f);
        assertEquals(1, shots());
    }

    // The screenshot request goes out as a bind to System UI's screenshot service.
    private int shots() {
        // Each shot adds a binding that stays for the rest of the test, so the count is the number
        // of shots.
        return shadowOf((Application) context).getBoundServiceConnections().size();
    }

    private static void swipe(Object listener, float down) throws Throwable {
        // The third pointer (index 2) goes down. ACTION_POINTER_INDEX_SHIFT puts the 2 into the
        // index bits.
        send(listener, MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0f);
        send(listener, MotionEvent.ACTION_MOVE, down);
        // With no index bits this is pointer 0 going up.
        send(listener, MotionEvent.ACTION_POINTER_UP, down);
    }

    private static void send(Object listener, int action, float down) throws Throwable {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers are 100 px apart at x = 100, 200, 300, all at y = 200 + down.
            coords[i].x = 100f + 100f * i;
            coords[i].y = 200f + down;
        }
        XposedModule.invoke(listener.getClass().getMethod("onPointerEvent", MotionEvent.class),
                listener, MotionEvent.obtain(0, 10, action, 3, properties, coords, 0, 0, 1f, 1f, 0,
                        0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
