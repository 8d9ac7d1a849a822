package com.google.android.apps.photos.photoeditor.enchilada.api.jni;

import android.graphics.Bitmap;

/**
 * Stands in, for the tests, for the Photos editor's native processor that renders the saved
 * picture: each render is a white 400 x 300 picture; the revert does nothing of its own.
 */
public class NativeEditProcessorV2 {
    public static final class Result {
        private Bitmap outputImage;
        private Bitmap outputGainmap;

        public Bitmap image() {
            return outputImage;
        }
    }

    public Result nativeRender(long handle) {
        Result result = new Result();
        result.outputImage = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        result.outputImage.eraseColor(0xffffffff);
        return result;
    }

    public void nativeRevert(long handle) {
    }
}
