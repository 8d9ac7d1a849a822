package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleOverlayTest {
    private Activity activity;
    private final Editor editor = new Editor();

    /** An editor whose picture lies at 0..150 of the overlay, in image units of one pixel. */
    private static final class Editor implements DoodleOverlay.Host {
        final Object key = new Object();
        final List<String> calls = new ArrayList<>();

        @Override public Object key() {
            return key;
        }

        @Override public DoodleOverlay.Bridge.Space space(View overlay) {
            DoodleOverlay.Bridge.Space s = new DoodleOverlay.Bridge.Space();
            s.image.set(0, 0, 150, 150);
            return s;
        }

        @Override public void picture() {}

        @Override public boolean drawsShapes() {
            return false;
        }

        @Override public void selected(boolean on) {
            calls.add("selected " + on);
        }

        @Override public void history() {
            calls.add("history");
        }

        @Override public RectF[] slots(View overlay) {
            return null;
        }

        @Override public boolean editorTouch(DoodleOverlay.Bridge.Space s, float x, float y) {
            return false;
        }

        @Override public boolean fixed() {
            return true;
        }

        @Override public void outside(float x, float y) {
            calls.add("outside");
        }
    }

    @Before
    public void open() {
        activity = Robolectric.setupActivity(Activity.class);
        DoodleOverlay.open(activity, editor, 400f);
    }

    @After
    public void close() {
        DoodleOverlay.leave(false);
        DoodleOverlay.forget(editor.key);
    }

    @Test
    public void drawnShapeUndoesRedoesAndPaints() {
        drag(20, 30, 120, 130);
        List<Doodle> shapes = DoodleOverlay.snapshot(editor.key);
        assertEquals(1, shapes.size());
        Doodle arrow = shapes.get(0);
        assertEquals(Doodle.ARROW, arrow.kind);
        assertEquals(Arrays.asList(20f, 30f, 120f, 130f),
                Arrays.asList(arrow.x1, arrow.y1, arrow.x2, arrow.y2));

        assertTrue(DoodleOverlay.canUndo());
        assertTrue(DoodleOverlay.undo());
        assertFalse(DoodleOverlay.hasShapes(editor.key));
        assertTrue(DoodleOverlay.canRedo());
        assertTrue(DoodleOverlay.redo());
        assertEquals(1, DoodleOverlay.snapshot(editor.key).size());

        Bitmap picture = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        DoodleOverlay.drawShapes(new Canvas(picture), editor.space(layer()),
                DoodleOverlay.snapshot(editor.key));
        assertEquals(arrow.color, picture.getPixel(60, 70));
        assertEquals(0, picture.getPixel(120, 30));

        DoodleOverlay.leave(true);
        assertFalse(DoodleOverlay.active());
        assertEquals(Arrays.asList("selected true", "history", "history", "history", "selected false"),
                editor.calls);
    }

    @Test
    public void dragOnAShapeMovesItAndATapAwayOnlyDropsThePick() {
        synchronized (DoodleOverlay.models) {
            DoodleOverlay.model(editor.key).add(new Doodle(Doodle.RECT, 20, 20, 60, 60, 0xff000000, 4, false));
        }
        drag(40, 40, 90, 100);
        Doodle moved = DoodleOverlay.snapshot(editor.key).get(0);
        assertEquals(Arrays.asList(70f, 80f, 110f, 120f),
                Arrays.asList(moved.x1, moved.y1, moved.x2, moved.y2));

        // A tap on an empty spot while a shape is picked adds nothing.
        drag(10, 140, 10, 140);
        assertEquals(1, DoodleOverlay.snapshot(editor.key).size());
        assertTrue(DoodleOverlay.undo());
        assertEquals(20f, DoodleOverlay.snapshot(editor.key).get(0).x1, 0f);
        assertFalse(DoodleOverlay.canUndo());
    }

    @Test
    public void touchesOffThePictureOrBelowTheBottomGoToTheEditor() {
        assertFalse(touch(MotionEvent.ACTION_DOWN, 100, 420));
        assertTrue(editor.calls.contains("outside"));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 250, 250));
        assertFalse(DoodleOverlay.hasShapes(editor.key));
    }

    private View layer() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private void drag(float x1, float y1, float x2, float y2) {
        assertTrue(touch(MotionEvent.ACTION_DOWN, x1, y1));
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        try {
            return layer().dispatchTouchEvent(ev);
        } finally {
            ev.recycle();
        }
    }
}
