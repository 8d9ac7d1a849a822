package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewIconsTest {

    @Test
    public void previewShownMakesThePlaceholderIconsReady() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(new FeaturePreview(activity, "zenleza_photos_doodles",
                0xff0b57d0, 0xffffffff, 0xff1f1f1f, 0xff747775, 0xfff8f9fa, false));
        shadowOf(Looper.getMainLooper()).idle();

        PreviewIcons icons = new PreviewIcons(activity);
        assertTrue(icons.ready());
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        assertTrue(icons.draw(new Canvas(drawn), 3, 50f, 50f, 48f, 1f));
        assertEquals(PreviewIcons.colour(3), drawn.getPixel(50, 50));
        assertEquals(0, drawn.getPixel(2, 2));
        assertNotEquals(PreviewIcons.colour(3), PreviewIcons.colour(4));
    }
}
