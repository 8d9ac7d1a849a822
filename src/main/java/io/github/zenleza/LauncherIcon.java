package io.github.zenleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The launcher's custom app icons.
 *
 * The icon picked for an app, a cropped image or an icon from a pack, is kept as a PNG under the
 * launcher's files (zenleza-icons) and put on the app's item in place of the launcher's own icon
 * while "Change icon" is on. The launcher's own icon is remembered, so it goes back when the PNG
 * is gone or the option is off.
 */
final class LauncherIcon {

    /** Request code of the image pick started from the launcher. */
    private static final int PICK = 0x5A1C;

    /** Side of a kept image icon in pixels, the same as an icon pack pick. */
    private static final int SIZE = 512;

    /** The icon built from each app's PNG, by key. This lock also guards the three sets below. */
    static final Map<String, Object> cache = new HashMap<>();

    /** Keys known to have no PNG, so a bind does not look on disk again. */
    static final Set<String> missing = new HashSet<>();

    /**
     * Icons taken out of cache while views may still show them. They still count as ours, so they
     * are never taken for the launcher's own icon; the set lets them go once nothing holds them.
     */
    static final Set<Object> retired = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    /** The launcher's own icon for each key, put back when the app has no PNG any more. */
    static final Map<String, Object> nativeIcons = new HashMap<>();

    static final Handler main = new Handler(Looper.getMainLooper());

    /** One background thread for decoding, rendering and writing icons. */
    static final ExecutorService IO = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /** The app whose icon is being changed. */
    private static volatile Chosen last;

    private LauncherIcon() {
    }

    /** The app a "Change icon" was started for: its label and, weakly, its icon view. */
    static final class Chosen {
        final String key;
        final String label;
        final WeakReference<View> icon;

        Chosen(String key, String label, View icon) {
            this.key = key;
            this.label = label;
            this.icon = new WeakReference<>(icon);
        }
    }

    /** The last choice when it was made for this key; otherwise an empty label and no view. */
    static Chosen chosen(String key) {
        Chosen c = last;
        return c != null && c.key.equals(key) ? c : new Chosen(key, "", null);
    }

    static void install() {
        Class<?> launcher = LauncherFeatures.type("Launcher");
        Xp.hookAllMethods(launcher, "onCreate", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                // Icon packs are followed only while icons may be changed; turning the option on
                // restarts the launcher.
                if (LauncherFeatures.on(LauncherFeatures.ICONS))
                    LauncherIconPack.attach((Activity) param.thisObject);
            }
        });
        Xp.hookAllMethods(launcher, "onActivityResult", new Xp.Callback() {
            @Override protected void afterHookedMethod(Xp.Param param) {
                // The launcher has no request of its own under this code, so it left the result
                // alone and cleared its pending request.
                if (param.args.length < 3 || !Integer.valueOf(PICK).equals(param.args[0])) return;
                Chosen c = last;
                Intent data = (Intent) param.args[2];
                if (c == null || !Integer.valueOf(Activity.RESULT_OK).equals(param.args[1])
                        || data == null || data.getData() == null) return;
                picked((Activity) param.thisObject, c, data.getData());
            }
        });
    }

    /**
     * The "Change icon" row: an image from the phone or an icon from a pack; Reset, shown while
     * the app has an icon of its own, brings the launcher's icon back.
     */
    static void choose(Object info, Object popup) {
        final Activity activity = LauncherFeatures.activity.get();
        final String key = LauncherFeatures.identity(info);
        if (activity == null || key == null) return;
        View icon = null;
        try {
            icon = (View) LauncherFeatures.get(popup, "mOriginalIcon");
        } catch (Throwable ignored) {
        }
        last = new Chosen(key, String.valueOf(LauncherFeatures.get(info, "title")), icon);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Change icon")
                .setItems(new CharSequence[] {"Choose an image", "Icon pack"},
                        new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) pick(activity);
                        else LauncherIconPack.openPicker(activity, key);
                    }
                })
                .setNegativeButton("Cancel", null);
        if (kept(activity, key)) builder.setNeutralButton("Reset",
                new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { reset(activity, key); }
        });
        FrostedSurface.show(builder.create());
    }

    private static boolean kept(Context context, String key) {
        try {
            return file(context, key).isFile() || LauncherIconPack.pickFile(context, key).isFile();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void pick(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(pick, "Choose an image"), PICK);
        } catch (Throwable t) {
            Toast.makeText(activity, "No app can pick an image", Toast.LENGTH_SHORT).show();
        }
    }

    /** Decodes the picked image off the main thread, then opens the crop editor on it. */
    private static void picked(final Activity activity, final Chosen c, final Uri uri) {
        final ContentResolver resolver = activity.getContentResolver();
        IO.execute(new Runnable() {
            @Override public void run() {
                Bitmap decoded = null;
                try {
                    decoded = decode(resolver, uri);
                } catch (Throwable ignored) {
                }
                final Bitmap picture = decoded;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (picture == null) {
                            Toast.makeText(activity, "Could not open this image", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (activity.isDestroyed()) {
                            picture.recycle();
                            return;
                        }
                        final Context app = activity.getApplicationContext();
                        IconEditor.show(activity, picture, c.label, c.icon.get(), new IconEditor.Result() {
                            @Override public void save(Bitmap picture, RectF crop, IconEditor.Done done) {
                                keep(app, c.key, picture, crop, done);
                            }
                        });
                    }
                });
            }
        });
    }

    /** The image with its EXIF turn applied, sampled down to at most about 2048 px a side. */
    private static Bitmap decode(ContentResolver resolver, Uri uri) throws Exception {
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri),
                new ImageDecoder.OnHeaderDecodedListener() {
            @Override public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info,
                    ImageDecoder.Source source) {
                int longer = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                if (longer > 2048) decoder.setTargetSampleSize((longer + 2047) / 2048);
                // The editor draws the picture on software canvases, which take no hardware bitmaps.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            }
        });
    }

    /**
     * The editor's save: renders the crop into the app's PNG, then brings the new icon in. The
     * picture stays the editor's to free.
     */
    private static void keep(final Context app, final String key, final Bitmap picture,
            final RectF crop, final IconEditor.Done done) {
        IO.execute(new Runnable() {
            @Override public void run() {
                boolean saved = false;
                try {
                    Bitmap icon = IconEditor.render(picture, crop, SIZE);
                    saved = store(app, key, icon);
                    icon.recycle();
                } catch (Throwable ignored) {
                }
                final boolean ok = saved;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (ok) {
                            retire(key);
                            LauncherFeatures.refresh();
                        }
                        done.run(ok);
                    }
                });
            }
        });
    }

    /**
     * Writes the app's PNG through a temp file renamed over it, so the name never points at half
     * a file. An app keeps one icon: the image replaces an icon pack pick.
     */
    static boolean store(Context context, String key, Bitmap icon) throws Exception {
        File target = file(context, key);
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        File temp = File.createTempFile("icon-", ".png", dir);
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                if (!icon.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
                out.getFD().sync();
            }
            if (!temp.renameTo(target)) return false;
        } finally {
            // Only still there when something above failed.
            temp.delete();
        }
        LauncherIconPack.pickFile(context, key).delete();
        return true;
    }

    /** Drops the app's PNG and pack pick, so the launcher's own icon comes back. */
    private static void reset(final Context context, final String key) {
        final Context app = context.getApplicationContext();
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    file(app, key).delete();
                    LauncherIconPack.pickFile(app, key).delete();
                } catch (Throwable ignored) {
                }
                main.post(new Runnable() {
                    @Override public void run() {
                        retire(key);
                        LauncherFeatures.refresh();
                    }
                });
            }
        });
    }

    /** The PNG's name for an app key: its hash, as icon packs name their renders. */
    static String filename(String key) throws Exception {
        return LauncherIconPack.name(key) + ".png";
    }

    static File file(Context context, String key) throws Exception {
        return new File(new File(context.getFilesDir(), "zenleza-icons"), filename(key));
    }

    /**
     * Puts the app's kept icon on its item, or the launcher's own icon back when there is none
     * or changing icons is off. Runs on every bind and sort, so most calls end at the cache.
     */
    static void apply(Object info, String key) {
        Context context = context();
        if (context == null || info == null || key == null) return;
        boolean on = LauncherFeatures.on(LauncherFeatures.ICONS);
        synchronized (cache) {
            Object face = on ? cache.get(key) : null;
            if (on && face == null && !missing.contains(key)) {
                face = load(context, key, info);
                if (face == null) missing.add(key);
                else cache.put(key, face);
            }
            Object current = LauncherFeatures.get(info, "bitmap");
            if (face != null) {
                if (current == face) return;
                if (current != null && !ours(current)) nativeIcons.put(key, current);
                LauncherFeatures.set(info, "bitmap", face);
            } else if (current != null && ours(current)) {
                Object own = nativeIcons.get(key);
                if (own != null) LauncherFeatures.set(info, "bitmap", own);
            }
        }
    }

    /** The app's own pick first, then its pack pick, then the active pack's render. */
    private static Object load(Context context, String key, Object info) {
        try {
            File png = file(context, key);
            if (!png.isFile()) png = LauncherIconPack.pickFile(context, key);
            // globalFile queues a render it does not have yet; the render retires the key.
            if (!png.isFile()) png = LauncherIconPack.globalFile(context, key, info);
            if (png == null) return null;
            Bitmap art;
            try (FileInputStream in = new FileInputStream(png)) {
                art = BitmapFactory.decodeStream(in);
            }
            return art == null ? null : face(context, art);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The launcher's icon for a full-bleed square: its own icon factory shapes, sizes and shades
     * it like every other icon. Without the factory, the square is cut to the launcher's shape.
     */
    private static Object face(Context context, Bitmap art) {
        try {
            Object factory = Xp.callStaticMethod(LauncherFeatures.type("icons.LauncherIcons"),
                    "obtain", context);
            try {
                // The inset fits the whole square inside the adaptive icon's mask.
                Drawable square = new InsetDrawable(new BitmapDrawable(context.getResources(), art),
                        AdaptiveIconDrawable.getExtraInsetFraction());
                return LauncherFeatures.call(factory, "createBadgedIconBitmap",
                        new AdaptiveIconDrawable(square, new ColorDrawable(0)));
            } finally {
                try {
                    LauncherFeatures.call(factory, "close");
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        int side = Math.max(art.getWidth(), art.getHeight());
        Bitmap shaped = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shaped);
        canvas.clipPath(IconEditor.shape(context, side));
        canvas.drawBitmap(art, null, new Rect(0, 0, side, side),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        art.recycle();
        return Xp.callStaticMethod(LauncherFeatures.type("icons.BitmapInfo"), "fromBitmap", shaped);
    }

    /** Whether an icon is one this class made, in use or retired. */
    static boolean ours(Object face) {
        synchronized (cache) {
            return face != null && (cache.containsValue(face) || retired.contains(face));
        }
    }

    /** Takes an app's icon out of cache; the next bind reads its PNG again. */
    static void retire(String key) {
        synchronized (cache) {
            Object old = cache.remove(key);
            if (old != null) retired.add(old);
            missing.remove(key);
        }
    }

    /** The icon cache has just loaded the launcher's own icon into the item: remember it. */
    static void nativeLoaded(Object info) {
        String key = LauncherFeatures.identity(info);
        if (key == null) return;
        Object bitmap = LauncherFeatures.get(info, "bitmap");
        synchronized (cache) {
            if (bitmap != null && !ours(bitmap)) nativeIcons.put(key, bitmap);
        }
    }

    /** An icon as the launcher draws it, recorded at size px square; null if it cannot be drawn. */
    static Picture shown(Context context, Object face, int size) {
        Drawable drawable = drawable(context, face);
        if (drawable == null) return null;
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(size, size);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        picture.endRecording();
        return picture;
    }

    private static Drawable drawable(Context context, Object face) {
        if (face instanceof Drawable) return (Drawable) face;
        for (Object[] args : new Object[][] {{context, 1, null}, {context, 1}, {context}}) {
            try {
                Object icon = LauncherFeatures.call(face, "newIcon", args);
                if (icon instanceof Drawable) return (Drawable) icon;
            } catch (Throwable ignored) {
            }
        }
        try {
            Object icon = LauncherFeatures.get(face, "icon");
            if (icon instanceof Bitmap) return new BitmapDrawable(context.getResources(), (Bitmap) icon);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A recorded picture as an ARGB_8888 bitmap. Drawing a Picture into a bitmap this way also
     * renders the hardware bitmaps that launcher icons hold.
     */
    static Bitmap picture(Picture picture) {
        Bitmap drawn = Bitmap.createBitmap(picture);
        if (drawn.getConfig() == Bitmap.Config.ARGB_8888) return drawn;
        Bitmap copy = drawn.copy(Bitmap.Config.ARGB_8888, false);
        drawn.recycle();
        return copy;
    }

    /** The launcher while it is up, else the launcher process's application. */
    private static Context context() {
        Activity activity = LauncherFeatures.activity.get();
        return activity != null ? activity : GoogleAliases.context();
    }
}
