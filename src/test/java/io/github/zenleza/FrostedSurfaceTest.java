package io.github.zenleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class FrostedSurfaceTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void dialogShownFrostedAndDismissedWithTheOthers() {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Rename folder")
                .setPositiveButton("Save", null).create();
        FrostedSurface.show(dialog);
        assertTrue(dialog.isShowing());
        // Shown first, so the callers can take the buttons right after.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null);
        GradientDrawable panel = (GradientDrawable) dialog.getWindow().getDecorView().getBackground();
        assertEquals(FrostedSurface.dp(activity, 28), panel.getCornerRadius(), 0.5f);
        assertTrue(FrostedSurface.dismissOpenDialogs());
        assertFalse(dialog.isShowing());
        assertFalse(FrostedSurface.dismissOpenDialogs());
    }

    @Test
    public void viewFrostKeepsGlassOverTheBlurLayerAndItsPadding() {
        Xp.attach(new XposedModule() {});
        TextView target = new TextView(activity);
        target.setPadding(7, 8, 9, 10);
        activity.setContentView(target);
        FrostedSurface.frost(target, 24f, "Drop target");
        LayerDrawable layers = (LayerDrawable) target.getBackground();
        assertEquals(2, layers.getNumberOfLayers());
        GradientDrawable glass = (GradientDrawable) layers.getDrawable(1);
        // Without a platform blur here, the glass is opaque so the label stays readable.
        assertEquals(0xFF, glass.getColors()[0] >>> 24);
        assertEquals(8, target.getPaddingTop());
    }

    @Test
    public void compositeIsSourceOver() {
        // Two translucent layers: the alphas combine and each colour counts by its share.
        assertEquals(0xBFAA0055, FrostedSurface.composite(0x80FF0000, 0x800000FF));
        assertEquals(0, FrostedSurface.composite(0, 0));
    }

    @Test
    public void lightSurfacesAreTheFrostTone() {
        int[] colors = FrostedSurface.colors(activity);
        assertFalse(FrostedSurface.dark(activity));
        assertEquals(0xCC, colors[0] >>> 24);
        assertEquals(FrostedSurface.tone(activity) & 0xFFFFFF, colors[0] & 0xFFFFFF);
        assertEquals(FrostedSurface.tone(activity) | 0xFF000000,
                FrostedSurface.closedFolderColor(activity));
    }

    @Test
    @Config(qualifiers = "night")
    public void superDarkTurnsDarkSurfacesBlack() {
        int dark = FrostedSurface.colors(activity)[0];
        assertTrue(FrostedSurface.dark(activity));
        assertNotEquals(0xFF000000, dark);
        Settings.Secure.putInt(activity.getContentResolver(), SuperDark.KEY, 1);
        assertArrayEquals(new int[]{0xFF000000, 0xFF000000}, FrostedSurface.colors(activity));
        assertEquals(0xFF000000, FrostedSurface.closedFolderColor(activity));
    }
}
