package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.github.libxposed.api.XposedModule;

/**
 * Native graphics, so the pixels drawn into the bitmap in the drop-marker test can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiHelpersTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void menuFontLearnsTheLaunchersFaceAndGivesItToAddedRows() {
        LinearLayout popup = new LinearLayout(activity);
        TextView added = new TextView(activity);
        // The tagged row stands for one the module added. The untagged row is the launcher's own,
        // and its face is the one copied.
        added.setTag("zenleza_settings");
        added.setTypeface(Typeface.MONOSPACE);
        TextView own = new TextView(activity);
        own.setTypeface(Typeface.SERIF);
        popup.addView(added);
        popup.addView(own);
        MenuFont.match(popup);
        assertSame(Typeface.SERIF, added.getTypeface());
        TextView later = new TextView(activity);
        // match() keeps the face it learned, so a row made later gets it too.
        MenuFont.apply(later);
        assertSame(Typeface.SERIF, later.getTypeface());
    }

    @Test
    public void dropMarkerDrawsBehindTheHoveredCellOnly() {
        FrameLayout parent = new FrameLayout(activity);
        View cell = new View(activity);
        parent.addView(cell);
        // Gives the cell 100x100 bounds for the marker to fill.
        cell.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        DropIndicator.beforeDrawChild(parent, new Canvas(bitmap), cell);
        // Nothing is drawn before show(): the pixel stays fully transparent.
        assertEquals(0, bitmap.getPixel(50, 50));
        DropIndicator.show(cell);
        DropIndicator.beforeDrawChild(parent, new Canvas(bitmap), cell);
        assertEquals(FrostedSurface.closedFolderColor(activity), bitmap.getPixel(50, 50));
        DropIndicator.hide(cell);
        // Clears the marker from the last draw, so only this draw can colour the pixel.
        bitmap.eraseColor(0);
        DropIndicator.beforeDrawChild(parent, new Canvas(bitmap), cell);
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void darkChipsRecordDarkGreyChipsBlackWhileOn() throws Throwable {
        Xp.attach(new XposedModule() {});
        // BaseRecordingCanvas.drawRoundRect(left, top, right, bottom, rx, ry, paint), called below
        // through invoke so the module's hook runs.
        java.lang.reflect.Method draw = Class.forName("android.graphics.BaseRecordingCanvas")
                .getDeclaredMethod("drawRoundRect", float.class, float.class, float.class,
                        float.class, float.class, float.class, Paint.class);
        java.util.List<Integer> seen = new java.util.ArrayList<>();
        // Logs every colour set on the paint, including the ones the hook sets.
        Paint paint = new Paint() {
            @Override public void setColor(int color) {
                super.setColor(color);
                seen.add(color);
            }
        };
        paint.setColor(0xFF2B2930);
        RecordingCanvas canvas = new RenderNode("chips").beginRecording(10, 10);
        DarkChips.on("test editor");
        XposedModule.invoke(draw, canvas, 0f, 0f, 10f, 10f, 4f, 4f, paint);
        // Recorded black, then given its own colour back.
        assertEquals(java.util.Arrays.asList(0xFF2B2930, 0xFF000000, 0xFF2B2930), seen);
        DarkChips.off();
        // Only the opaque dark grey counts as a chip: another hue does not, nor the same grey at
        // alpha 0x20.
        assertTrue(DarkChips.chip(0xFF2B2930));
        assertFalse(DarkChips.chip(0xFF6750A4));
        assertFalse(DarkChips.chip(0x202B2930));
    }

    @Test
    public void launcherPopupBecomesOneFrostedPanel() {
        Xp.attach(new XposedModule() {});
        LinearLayout popup = new LinearLayout(activity);
        TextView row = new TextView(activity);
        row.setBackground(new ColorDrawable(0xFFFFFFFF));
        popup.addView(row);
        FrostedSurface.popup(popup);
        assertTrue(popup.getBackground() instanceof BackdropSurface);
        assertTrue(row.getBackground() instanceof RippleDrawable);
        // The popup is marked so it is known to be made into a panel already.
        assertEquals(Boolean.TRUE, Xp.getAdditionalInstanceField(popup, "zenleza_panel"));
    }
}
