package io.github.zenleza;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerHomeTargetTest {

    @Test
    public void theHomePillBuzzesOnceEachTimeADragComesNear() {
        Application app = RuntimeEnvironment.getApplication();
        int[] buzzes = new int[1];
        LinearLayout pill = new LinearLayout(app) {
            @Override public boolean performHapticFeedback(int feedback) {
                buzzes[0]++;
                return true;
            }
        };
        FrameLayout dragLayer = new FrameLayout(app);
        dragLayer.addView(pill);
        pill.layout(0, 0, 200, 50);
        DrawerHomeTarget.pill = pill;
        DrawerHomeTarget.background = new GradientDrawable();
        DrawerHomeTarget.hover = 0;

        DrawerHomeTarget.update(100, 25, dragLayer);
        DrawerHomeTarget.update(110, 30, dragLayer);
        assertEquals(1, buzzes[0]);
        DrawerHomeTarget.update(100, 400, dragLayer);
        DrawerHomeTarget.update(100, 25, dragLayer);
        assertEquals(2, buzzes[0]);
        DrawerHomeTarget.hide();
    }
}
