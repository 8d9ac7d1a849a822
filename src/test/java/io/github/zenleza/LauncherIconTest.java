package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.launcher3.icons.BitmapInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherIconTest {
    private static final String KEY = "0|com.example.notes/.Main";
    private final Context app = RuntimeEnvironment.getApplication();
    // An app item as the launcher keeps it, with the launcher's own icon.
    private final Item item = new Item();
    private final BitmapInfo own = BitmapInfo.fromBitmap(square(Color.GRAY));

    static final class Item {
        Object bitmap;
    }

    @Before
    public void iconsOn() {
        LauncherFeatures.activity = new WeakReference<>(Robolectric.buildActivity(Activity.class).get());
        LauncherFeatures.loader = getClass().getClassLoader();
        LauncherFeatures.enabled = Collections.singletonMap(LauncherFeatures.ICONS, true);
        item.bitmap = own;
    }

    @After
    public void iconsOff() {
        LauncherFeatures.activity = new WeakReference<>(null);
        LauncherFeatures.enabled = Collections.emptyMap();
        LauncherIcon.retire(KEY);
    }

    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private int shown() {
        return ((BitmapInfo) item.bitmap).icon.getPixel(32, 32);
    }

    @Test
    public void keptIconIsAppliedThenRetired() throws Exception {
        assertTrue(LauncherIcon.store(app, KEY, square(Color.RED)));
        File png = LauncherIcon.file(app, KEY);
        assertEquals(new File(app.getFilesDir(), "zenleza-icons"), png.getParentFile());
        assertTrue(png.isFile());

        LauncherIcon.apply(item, KEY);
        Object face = item.bitmap;
        assertNotSame(own, face);
        assertEquals(Color.RED, shown());
        assertSame(own, LauncherIcon.nativeIcons.get(KEY));

        LauncherIcon.retire(KEY);
        assertTrue(LauncherIcon.ours(face));
        assertTrue(png.delete());
        LauncherIcon.apply(item, KEY);
        assertSame(own, item.bitmap);
    }

    @Test
    public void packPickGivesWayToAnImageAndOffBringsTheOwnIconBack() throws Exception {
        File pick = LauncherIconPack.pickFile(app, KEY);
        pick.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pick)) {
            square(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LauncherIcon.apply(item, KEY);
        assertEquals(Color.BLUE, shown());

        assertTrue(LauncherIcon.store(app, KEY, square(Color.RED)));
        assertFalse(pick.exists());
        LauncherIcon.retire(KEY);
        LauncherIcon.apply(item, KEY);
        assertEquals(Color.RED, shown());

        LauncherFeatures.enabled = Collections.emptyMap();
        LauncherIcon.apply(item, KEY);
        assertSame(own, item.bitmap);
        assertTrue(LauncherIcon.file(app, KEY).delete());
    }
}
