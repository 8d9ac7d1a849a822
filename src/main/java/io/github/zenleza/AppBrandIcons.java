/*
 * Builds a tinted, tightly cropped brand mark from another installed app's icon. The cache key is
 * the package name plus its last update time. On a cache hit the stored crop is wrapped and
 * returned. Otherwise the icon's monochrome layer is used, or failing that its foreground layer,
 * or else the whole icon. That layer is rendered at 192x192, cropped to pixels whose alpha exceeds
 * 24, cached, inset by about one dp and tinted. If no pixel passes, the uncropped drawable is
 * tinted and returned without being cached.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.LruCache;

/**
    Loads an installed app's monochrome (or foreground) icon layer, crops it to
    its visible pixels, caches the crop per app version and returns it tinted.
**/
final class AppBrandIcons {

    /**
     * Because lastUpdateTime is part of the key, an app update yields a new key and the stale crop
     * simply ages out. With LruCache's default sizeOf, 16 is an entry count, not a byte size.
     */
    private static final LruCache<String, Bitmap> marks = new LruCache<>(16);

    private AppBrandIcons() { }

    static Drawable load(Context context, String packageName, int tint) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException for a package that isn't installed, which
        // reaches the caller before any drawing happens.
        String key = packageName + ':' + context.getPackageManager()
        .getPackageInfo(packageName, 0).lastUpdateTime;
        Bitmap cached = marks.get(key);
        if (cached != null)
            return inset(context, new BitmapDrawable(context.getResources(), cached), tint);
        Drawable sourceDrawable = context.getPackageManager().getApplicationIcon(packageName);
        Drawable mark = null;
        try {
            // Reflection lets the same code handle adaptive and plain icons: when the method is
            // absent or fails, the exception is swallowed and mark stays null so the next fallback
            // runs.
            mark = (Drawable) sourceDrawable.getClass().getMethod("getMonochrome").invoke(sourceDrawable);
        } catch (Exception ignored) { }
        if (mark == null)
            try {
                mark = (Drawable) sourceDrawable.getClass().getMethod("getForeground").invoke(sourceDrawable);
            } catch (Exception ignored) { }
        if (mark == null)
            mark = sourceDrawable;
        // Mutating gives this drawable its own state, so the setTint on the no-crop path doesn't
        // recolour other holders of the package manager's icon.
        Drawable source = mark.mutate();
        Bitmap full = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        source.setBounds(0, 0, 192, 192);
        source.draw(new Canvas(full));
        int[] pixels = new int[192 * 192];
        full.getPixels(pixels, 0, 192, 0, 0, 192, 192);
        // The box starts inverted, with left and top past the far edge and right and bottom at -1,
        // so the first visible pixel sets all four edges; if none is found, right stays below
        // left.
        int left = 192, top = 192, right = -1, bottom = -1;
        for (int y = 0; y < 192; y++)
            for (int x = 0; x < 192; x++)
                if ((pixels[y * 192 + x] >>> 24) > 24) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        Drawable result;
        if (right >= left) {
            // Right and bottom are inclusive, hence the +1. For example, marks spanning x 40..151
            // and y 50..141 give a 112x92 crop.
            Bitmap centered = Bitmap.createBitmap(full, left, top, right - left + 1, bottom - top + 1);
            marks.put(key, centered);
            result = new BitmapDrawable(context.getResources(), centered);
            result = inset(context, result, tint);
        } else
            result = source;
        result.setTint(tint);
        return result;
    }

    // One-dp gutter around the cropped mark.
    private static Drawable inset(Context context, Drawable icon, int tint) {
        // Density is rounded to whole pixels, so 2.75 gives a 3 px gutter on every side.
        int gutter = Math.round(context.getResources().getDisplayMetrics().density);
        Drawable inset = new InsetDrawable(icon, gutter);
        inset.setTint(tint);
        return inset;
    }

}
