// Test stand-in for the launcher's BitmapInfo: the icon bitmap an item shows.
package com.android.launcher3.icons;

import android.graphics.Bitmap;

public class BitmapInfo {
    public final Bitmap icon;

    private BitmapInfo(Bitmap icon) {
        this.icon = icon;
    }

    public static BitmapInfo fromBitmap(Bitmap icon) {
        return new BitmapInfo(icon);
    }
}
