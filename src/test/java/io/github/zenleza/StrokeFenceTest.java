package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrokeFenceTest {
    enum Page { CROP_TOOL, STROKE_TOOL, READY }

    /** The editor's view model as TopBarKeep reads its page. */
    static final class Model {
        final State state = new State();
    }

    static final class State {
        /**
         * Starts on the stroke tool, where the fence is expected to take touches; the test moves
         * it to READY at the end to show the fence standing down.
         */
        Page page = Page.STROKE_TOOL;
    }

    /** A Compose host with one button, "Undo", at 0..100 of the screen; its clicks are counted. */
    static final class Editor extends FrameLayout {
        int clicks;

        Editor(Context context) {
            super(context);
        }

        /**
         * The host node (HOST_VIEW_ID) lists one virtual child with id 1, and any other id is the
         * Undo button over 0..100 on both axes. So (50,50) lands on it and (200,200) does not.
         */
        @Override public AccessibilityNodeProvider getAccessibilityNodeProvider() {
            return new AccessibilityNodeProvider() {
                @Override public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
                    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(Editor.this, id);
                    if (id == HOST_VIEW_ID) {
                        node.addChild(Editor.this, 1);
                    } else {
                        node.setClickable(true);
                        node.setContentDescription("Undo");
                        node.setBoundsInScreen(new Rect(0, 0, 100, 100));
                    }
                    return node;
                }

                // Every action on any node counts as a click, whatever its id or kind.
                @Override public boolean performAction(int id, int action, Bundle arguments) {
                    clicks++;
                    return true;
                }
            };
        }
    }

    @Test
    public void pressOnAControlWithThePenOutReachesOnlyTheControl() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Editor editor = new Editor(activity);
        View canvas = new View(activity);
        editor.addView(canvas, new FrameLayout.LayoutParams(300, 400));
        activity.setContentView(editor);
        // Runs the pending main-looper work so the views are laid out before touches are sent.
        shadowOf(Looper.getMainLooper()).idle();
        Model model = new Model();
        // TopBarKeep.last holds the model only weakly, so the local variable keeps it reachable
        // for the whole test.
        TopBarKeep.last = new WeakReference<>(model);

        // A down and an up 2 px apart on the button make one tap, hence one click; true means the
        // canvas never sees the touch.
        assertTrue(StrokeFence.touch(activity, canvas, event(MotionEvent.ACTION_DOWN, 50, 50)));
        assertTrue(StrokeFence.touch(activity, canvas, event(MotionEvent.ACTION_UP, 52, 52)));
        assertEquals(1, editor.clicks);
        // A drag that began on the button is swallowed without a click.
        assertTrue(StrokeFence.touch(activity, canvas, event(MotionEvent.ACTION_DOWN, 50, 50)));
        assertTrue(StrokeFence.touch(activity, canvas, event(MotionEvent.ACTION_UP, 90, 250)));
        assertEquals(1, editor.clicks);

        // Off the button the touch is left to the canvas (false), and so is a press on the button
        // once the page is READY.
        assertFalse(StrokeFence.touch(activity, canvas, event(MotionEvent.ACTION_DOWN, 200, 200)));
        model.state.page = Page.READY;
        assertFalse(StrokeFence.touch(activity, canvas, event(MotionEvent.ACTION_DOWN, 50, 50)));
    }

    private static MotionEvent event(int action, float x, float y) {
        // downTime 0, eventTime 100, metaState 0.
        return MotionEvent.obtain(0, 100, action, x, y, 0);
    }
}
