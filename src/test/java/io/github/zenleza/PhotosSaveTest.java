package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.apps.photos.photoeditor.enchilada.api.jni.NativeEditProcessorV2;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosSaveTest extends SystemHooks {
    private static final int BLUE = 0xff4285f4;
    private final NativeEditProcessorV2 processor = new NativeEditProcessorV2();
    private Activity first;

    @Before
    public void editing() throws Exception {
        // The editor shows the photo at 0..400 x 0..300 of its surface.
        PhotosEditor.v2GetToImage = Object.class.getMethod("hashCode");
        PhotosEditor.v2Rect = new RectF(0, 0, 400, 300);
        Matrix toImage = new Matrix();
        toImage.setScale(1 / 400f, 1 / 300f);
        PhotosEditor.v2ToImage = toImage;
        PhotosEditor.installV2(getClass().getClassLoader());
        PhotosSave.install(getClass().getClassLoader(), context);
        first = editor();
        // 1000 image units span the photo's 400 px, so this square covers 40..80 px.
        synchronized (DoodleOverlay.models) {
            DoodleOverlay.model(first).add(new Doodle(Doodle.RECT, 100, 100, 200, 200, BLUE, 8, true));
        }
    }

    @After
    public void done() {
        PhotosEditor.v2GetToImage = null;
        PhotosEditor.v2Rect = null;
        PhotosEditor.v2ToImage = null;
        PhotosEditor.held = null;
        PhotosSave.reset();
    }

    @Test
    public void savedPictureCarriesTheDoodlesThatComeBackForThePhoto() throws Throwable {
        assertEquals(BLUE, render().getPixel(60, 60));

        List<Doodle> back = DoodleOverlay.snapshot(editor());
        assertEquals(1, back.size());
        assertEquals(100f, back.get(0).x1, 0f);
    }

    @Test
    public void renderAfterTheEditorsRevertTakesTheDoodlesAway() throws Throwable {
        XposedModule.invoke(NativeEditProcessorV2.class.getMethod("nativeRevert", long.class),
                processor, 7L);
        assertEquals(0xffffffff, render().getPixel(60, 60));
        assertFalse(DoodleOverlay.hasShapes(first));
        assertTrue(DoodleOverlay.snapshot(editor()).isEmpty());
    }

    /** An edit of the already edited photo 42, its doodles placed on the shown photo. */
    private Activity editor() {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://media/external/images/media/42"))
                .putExtra(PhotosEditor.EDIT_LIST, "edits");
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        activity.setContentView(new SurfaceView(activity));
        PhotosEditor.restore(activity);
        new PhotosEditor.Host(activity, null, null);
        PhotosEditor.space(activity, activity.getWindow().getDecorView());
        return activity;
    }

    private android.graphics.Bitmap render() throws Throwable {
        Method render = NativeEditProcessorV2.class.getMethod("nativeRender", long.class);
        return ((NativeEditProcessorV2.Result) XposedModule.invoke(render, processor, 7L)).image();
    }
}
