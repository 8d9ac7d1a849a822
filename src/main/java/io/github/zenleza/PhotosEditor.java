/*
 * Adds a doodle layer to a photo editor app and burns the doodles into the images that editor
 * renders. Callbacks handed to Xp on the editor's renderer classes record the on-screen image
 * rectangle and screen-to-image matrix in shared static fields, and they open and close a session
 * as native handles are allocated and disposed. `space` turns those values into the coordinate
 * space that `DoodleOverlay` and the `Preview` view draw in. A "Doodles" tab is inserted after the
 * crop tab to open the overlay. When a result bitmap comes back, `paint` draws the shapes into it
 * using live, kept or held geometry, while `keysOf`, `restore` and `Kept` tie saved doodles to the
 * photo being edited.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PhotosEditor {
    static final String PACKAGE = "com.google.android.apps.photos";
    static final String TABS = PACKAGE + ".photoeditor.fragments.editor3.TabContainerView";
    static final String TAG = "zenleza_doodles_tab";
    /**
     * Width, in doodle units, that the visible image spans. Shapes are stored against a
     * 1000-unit-wide frame and scaled to pixels from it.
     */
    static final float REF = 1000.0f;

    /**
     * Caches the first answer of `enabled`, so the feature flag is read at most once per process.
     */
    private static Boolean sEnabled;

    /**
     * Unwraps context wrappers one base at a time until an `Activity` turns up. Returns null when
     * the chain ends without one, for example an application context.
     */
    static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) return (Activity) context;
            context = base;
        }
        return null;
    }

    /**
     * Last legacy renderer seen by the `surfaceCreated` or constructor callbacks. It is held
     * weakly so the renderer can still be collected.
     */
    private static WeakReference<Object> renderer = new WeakReference<>(null);
    /**
     * Reflected legacy renderer methods. `compute` uses both only when no v2 rectangle is
     * available.
     */
    private static Method screenRect, pipelineParams;
    /**
     * Activity of the current editing session. It is set by `Host`, `restore` and nothing else,
     * and it is read by `paint`, `end` and the preview logic.
     */
    private static WeakReference<Activity> editor = new WeakReference<>(null);
    /**
     * Set by the first `onCreate`, so `PhotosTabs` and `PhotosSave` are installed at most once.
     */
    private static boolean tabsReady;
    /**
     * Visible height-to-width ratio seen when an activity's first doodles were placed without an
     * image transform. It is used to refuse drawing once the ratio changes.
     */
    private static final Map<Object, Float> aspects = new WeakHashMap<>();
    /**
     * Marks activities whose doodles are stored in image coordinates (the v2 transform path)
     * rather than in width-relative units.
     */
    private static final Map<Object, Boolean> imageSpace = new WeakHashMap<>();
    /**
     * Bitmaps already drawn on by `paint`, so a bitmap that passes through two callbacks is not
     * drawn twice. Keys are weak, so recycled results drop out.
     */
    private static final Map<Bitmap, Boolean> painted = new WeakHashMap<>();
    /**
     * Newline-joined identity string from `keysOf`, per editor activity. It is used as the key for
     * `Kept` storage.
     */
    static final Map<Activity, String> photoKeys = new WeakHashMap<>();
    static final Map<Activity, Boolean> restored = new WeakHashMap<>();

    /**
     * True between `begin` and `end`. Several callbacks touch it off the main thread, hence
     * volatile.
     */
    static volatile boolean session;
    /**
     * Native handle of the v2 renderer currently tracked. Zero means none.
     */
    static volatile long v2Handle;
    /**
     * Latest image rectangle reported by the v2 renderer in surface coordinates. It is reset to
     * null whenever the handle changes or is disposed.
     */
    static volatile RectF v2Rect;
    static volatile Matrix v2ToImage;
    static WeakReference<Object> v2Renderer = new WeakReference<>(null);
    /**
     * Last non-null v2 rectangle and matrix, copied by `keep`. They outlive `nativeDispose`, so a
     * result rendered after the preview closes can still be mapped.
     */
    static volatile RectF keptRect;
    static volatile Matrix keptMatrix;
    /**
     * Every non-zero v2 handle seen and not yet disposed. The session ends only once this set is
     * empty or the editor activity is gone.
     */
    static final Set<Long> live = java.util.Collections.synchronizedSet(new HashSet<Long>());
    static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Posted when the image moves on screen. It drops the memoized space so the next draw
     * recomputes it, then redraws everything.
     */
    static final Runnable movedOnScreen = new Runnable() { public void run() {
        cache = null;
        redraw();
    } };

    static Method v2GetRect, v2GetToImage;

    /**
     * Ends the session, unless the editor activity is still alive and some v2 handle is still
     * live; in that case it returns without changing anything. Non-empty doodles are first saved
     * into `held`, so `paint` can still draw them into a result rendered shortly after the editor
     * closes. Then all per-activity and v2 state is cleared.
     */
    static void end() {
        if (!session) return;
        Activity prev = editor.get();
        if (prev != null && !prev.isFinishing() && !prev.isDestroyed()
                && !live.isEmpty()) return;
        session = false;
        if (prev != null) {
            List<Doodle> shapes = DoodleOverlay.snapshot(prev);
            if (!shapes.isEmpty()) {
                Held h = new Held();
                h.shapes = shapes;
                h.rect = keptRect;
                h.matrix = keptMatrix;
                h.imageSpace = Boolean.TRUE.equals(imageSpace.get(prev));
                h.aspect = aspects.get(prev);
                h.at = SystemClock.uptimeMillis();
                h.key = photoKeys.get(prev);
                held = h;
            }
            // Forgetting the overlay model only after the snapshot above matters, since `held`
            // would otherwise receive an empty list.
            DoodleOverlay.forget(prev);
            imageSpace.remove(prev);
            aspects.remove(prev);
        }
        PhotosTabs.reset();
        PhotosSave.reset();
        if (DoodleOverlay.active()) DoodleOverlay.leave(false);
        v2Rect = null;
        v2ToImage = null;
        v2Handle = 0L;
        v2Renderer = new WeakReference<>(null);
        keptRect = null;
        keptMatrix = null;
        cache = null;
        surface = new WeakReference<>(null);
        // Redraws with the cleared state so any preview stops showing shapes tied to the ended
        // session.
        redraw();
        DarkChips.off();
    }

    /**
     * Makes sure a `Preview` exists for the editor when it has shapes. It then invalidates every
     * preview and the overlay. Errors from adding the preview are swallowed, so a redraw never
     * throws.
     */
    static void redraw() {
        Activity activity = editor.get();
        if (activity != null && !activity.isFinishing() && DoodleOverlay.hasShapes(activity)) {
            try {
                preview(activity);
            } catch (Throwable ignored) {}
        }
        for (Preview preview : previews.values()) {
            if (preview != null) preview.invalidate();
        }
        DoodleOverlay.redraw();
    }

    /**
     * Connects `DoodleOverlay` to this editor: where to draw, what colour the tab shows, and when
     * to close. Creating one also makes its activity the current `editor`.
     */
    static final class Host implements DoodleOverlay.Host {
        Host(Activity activity, View anchor, TextView self) {
            this.activity = activity;
            this.anchor = anchor;
            this.self = self;
            editor = new WeakReference<>(activity);
        }

        public Object key() {
            return activity;
        }

        public DoodleOverlay.Bridge.Space space(View overlay) {
            return PhotosEditor.space(activity, overlay);
        }

        /**
         * Repaints this activity's `Preview`, if one has been added.
         */
        public void picture() {
            Preview p = previews.get(activity);
            if (p != null) p.invalidate();
        }

        public boolean drawsShapes() {
            return false;
        }

        /**
         * Highlights or un-highlights the tab label. When turning on, the current colour is saved
         * and `selectedColor` is used. When turning off, that saved colour comes back, or the
         * bar's majority colour if none was saved (0). The picture is repainted either way.
         */
        public void selected(boolean on) {
            if (self != null) {
                try {
                    LinearLayout bar = (LinearLayout) self.getParent();
                    if (on) {
                        savedColor = self.getCurrentTextColor();
                        self.setTextColor(selectedColor(bar, savedColor));
                    } else {
                        self.setTextColor(savedColor == 0 ? restColor(bar, self) : savedColor);
                    }
                } catch (Throwable ignored) {}
            }
            picture();
        }

        /**
         * Each history change in the overlay is reported to `PhotosSave` for this activity.
         */
        public void history() {
            PhotosSave.changed(activity);
        }

        /**
         * Returns one rectangle, repeated twice, as fractions of the root view's size shifted into
         * the overlay's coordinates. For a 1080x2400 root at the same screen position as the
         * overlay, this is left 6.48, top 1776, right 1072.44, bottom 2130. Returns null before
         * layout, when the root has no size.
         */
        public RectF[] slots(View overlay) {
            View root = overlay.getRootView();
            float w = root.getWidth();
            float hgt = root.getHeight();
            if (w <= 0 || hgt <= 0) return null;
            int[] at = new int[2];
            overlay.getLocationOnScreen(at);
            int[] rootAt = new int[2];
            root.getLocationOnScreen(rootAt);
            float dx = rootAt[0] - at[0];
            float dy = rootAt[1] - at[1];
            RectF canvas = new RectF(w * 0.006f + dx,
                hgt * 0.740f + dy, w * 0.993f + dx, hgt * 0.8875f + dy);
            return new RectF[] {canvas, canvas};
        }

        /**
         * Treats a touch as belonging to the editor when it lands within 28 dp of a corner of the
         * visible image rectangle.
         */
        public boolean editorTouch(DoodleOverlay.Bridge.Space s, float x, float y) {
            float grab = DoodleOverlay.dpOf(activity, 28f);
            RectF r = s.image;
            return CropHit.nearCorner(r.left, r.top, r.right, r.bottom, x, y, grab);
        }

        public boolean fixed() {
            return true;
        }

        /**
         * For a touch outside the overlay: a tap on the tab itself is ignored, while a tap
         * elsewhere on the tab container closes the overlay with `leave(false)`. Nothing happens
         * when no anchor was given.
         */
        public void outside(float x, float y) {
            if (anchor == null) return;
            if (inside(self, x, y)) return;
            if (inside(anchor, x, y)) DoodleOverlay.leave(false);
        }

        /**
         * Hit test in screen coordinates against the view's current on-screen bounds. Hidden or
         * null views never match.
         */
        static boolean inside(View view, float x, float y) {
            if (view == null || !view.isShown()) return false;
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            return new Rect(at[0], at[1], at[0] + view.getWidth(),
                at[1] + view.getHeight()).contains((int) x, (int) y);
        }

        final Activity activity;
        final View anchor;
        final TextView self;
        /**
         * Text colour before selection. Zero means no colour was saved yet.
         */
        int savedColor;
    }

    /**
     * Feature flag for the doodle tab. It defaults to on when `Feature.on` throws, and the first
     * result is cached for the rest of the process.
     */
    static boolean enabled(Context context) {
        if (sEnabled == null) {
            boolean on = true;
            try {
                on = Feature.on(context, "zenleza_photos_doodles");
            } catch (Throwable ignored) {}
            sEnabled = on;
        }
        return sEnabled;
    }

    /**
     * Decides whether the editor opened an already edited photo. It checks for a data URI whose
     * authority ends in ".editor.contentprovider", or for an edit-list extra. Any exception while
     * reading the extras counts as not edited.
     */
    static boolean editedPhoto(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data != null && data.getAuthority() != null
                && data.getAuthority().endsWith(".editor.contentprovider")) return true;
        try {
            return intent.hasExtra(EDIT_LIST);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * On editor creation, records the photo key and the current editor, then reloads saved doodles
     * for that key. This happens only when the v2 screen-to-image transform is available, since
     * saved shapes are in image space. Saved doodles for a photo without prior edits are deleted
     * instead of shown. Loaded shapes replace the overlay model under the model lock and are
     * stored again under the current key.
     */
    static void restore(Activity activity) {
        try {
            String key = keysOf(activity);
            if (key == null) return;
            photoKeys.put(activity, key);
            editor = new WeakReference<>(activity);
            if (v2GetToImage == null) return;
            List<Doodle> saved = Kept.load(activity, key);
            if (saved.isEmpty()) return;
            if (!editedPhoto(activity)) {
                Kept.drop(activity, key);
                return;
            }
            synchronized (DoodleOverlay.models) {
                List<Doodle> list = DoodleOverlay.model(activity);
                list.clear();
                list.addAll(saved);
            }
            imageSpace.put(activity, Boolean.TRUE);
            restored.put(activity, Boolean.TRUE);
            Kept.store(key, saved);
        } catch (Throwable t) {}
    }

    /**
     * True only while a session is open and its activity is neither finishing nor destroyed.
     */
    static boolean editing() {
        Activity activity = editor.get();
        return session && activity != null
            && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Called when a render is recognised as a revert. It clears the editor's doodles, the restored
     * mark, the post-session copy and the stored doodles. The redraw is posted because this runs
     * inside a render callback.
     */
    static void reverted() {
        Activity activity = editor.get();
        if (activity == null) return;
        String key = photoKeys.get(activity);
        synchronized (DoodleOverlay.models) {
            DoodleOverlay.model(activity).clear();
        }
        restored.remove(activity);
        held = null;
        if (key != null) Kept.drop(activity, key);
        main.post(new Runnable() { public void run() {
            redraw();
        } });
    }

    /**
     * On any activity's destruction, drops its preview. Activities never tracked by this class are
     * otherwise ignored. For the current editor the whole session is ended (subject to `end`'s
     * live-handle check); for other tracked activities, only their per-activity state is
     * discarded.
     */
    static void closed(Activity activity) {
        previews.remove(activity);
        if (!photoKeys.containsKey(activity) && editor.get() != activity) return;
        if (editor.get() == activity) end();
        else {
            DoodleOverlay.forget(activity);
            imageSpace.remove(activity);
            aspects.remove(activity);
        }
    }

    /**
     * Runs 400 ms after a dispose or surface detach. It ends the session when no v2 handle is
     * live. It also ends it when the remembered surface has left its window and no replacement
     * surface can be found in the editor.
     */
    static final Runnable endCheck = new Runnable() { public void run() {
        if (!session) return;
        if (live.isEmpty()) { end(); return; }
        View view = surface.get();
        if (view != null && !view.isAttachedToWindow()) {
            Activity activity = editor.get();
            if (activity == null || surface(activity) == null) end();
        }
    } };

    /**
     * Opens a session once and drops any held copy from an earlier one. The chip change is posted,
     * and it runs only if the session is still open when the main thread gets to it.
     */
    static void begin() {
        if (session) return;
        session = true;
        held = null;
        main.post(new Runnable() { public void run() {
            if (session) DarkChips.on("Google Photos editor");
        } });
    }

    /**
     * Registers callbacks on the v2 native renderer and edit processor and returns how many
     * registrations Xp reported. Failure to find a class skips that whole block, so the count
     * shows how much was attached. The renderer callbacks keep `v2Renderer`, `v2Handle`, `live`
     * and the geometry fields current. The processor callbacks paint doodles into render results.
     */
    static int installV2(ClassLoader classLoader) {
        int count = 0;
        try {
            Class<?> nativeRenderer = Class.forName(V2 + "NativeRendererV2", false, classLoader);
            v2GetRect = find(nativeRenderer, "nativeGetImageScreenRect", 1);
            try {
                // The transform lookup may fail on its own. Without it, `v2GetToImage` stays null
                // and geometry falls back to width-relative units.
                v2GetToImage = find(nativeRenderer, "nativeGetScreenToImageTransform", 1);
            } catch (Throwable ignored) {}
            // Shared after-callback for surface and preview calls. A non-zero handle that differs
            // from the tracked renderer or handle replaces both and clears the cached rectangle.
            // Any non-zero handle is marked live and starts a session.
            Xp.Callback touch = new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
                if (param.args.length == 0 || !(param.args[0] instanceof Long)) return;
                if ((Long) param.args[0] != 0L
                        && (v2Renderer.get() != param.thisObject || v2Handle != (Long) param.args[0])) {
                    v2Renderer = new WeakReference<>(param.thisObject);
                    v2Handle = (Long) param.args[0];
                    v2Rect = null;
                }
                if ((Long) param.args[0] != 0L) {
                    live.add((Long) param.args[0]);
                    begin();
                }
            } };
            for (String name : new String[] { "nativeSurfaceCreated", "nativeSurfaceChanged",
                    "nativeSetPreviewParams", "nativeLoadTexture" }) {
                count += Xp.hookAllMethods(nativeRenderer, name, touch).size();
            }
            // A newly allocated non-zero handle becomes the tracked one immediately and opens a
            // session.
            count += Xp.hookAllMethods(nativeRenderer, "nativeAllocate", new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
                if (param.getResult() instanceof Long && (Long) param.getResult() != 0L) {
                    v2Renderer = new WeakReference<>(param.thisObject);
                    v2Handle = (Long) param.getResult();
                    v2Rect = null;
                    live.add((Long) param.getResult());
                    begin();
                }
            } }).size();
            // Runs before disposal: the handle stops being live, and if it was the tracked one,
            // all v2 geometry is cleared. The session itself is not ended here; `endCheck` decides
            // that 400 ms later.
            count += Xp.hookAllMethods(nativeRenderer, "nativeDispose", new Xp.Callback() { protected void beforeHookedMethod(Xp.Param param) {
                if (param.args.length == 0 || !(param.args[0] instanceof Long)) return;
                long handle = (Long) param.args[0];
                live.remove(handle);
                if (handle == v2Handle) {
                    v2Handle = 0L;
                    v2Rect = null;
                    v2ToImage = null;
                    v2Renderer = new WeakReference<>(null);
                }
                main.postDelayed(endCheck, 400);
            } }).size();
            // After each frame, the renderer's current rectangle and transform are read. New
            // copies are stored only when either differs from the last stored values, including
            // when a transform appears or disappears. On a change, the values are kept and the
            // space is refreshed on the main thread. Unchanged frames do no work beyond the two
            // reads.
            count += Xp.hookAllMethods(nativeRenderer, "nativeDrawFrame", new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
                try {
                    if (param.args.length == 0 || !(param.args[0] instanceof Long)) return;
                    if (v2Renderer.get() != param.thisObject) {
                        v2Renderer = new WeakReference<>(param.thisObject);
                        v2Handle = (Long) param.args[0];
                    }
                    RectF rect = (RectF) v2GetRect.invoke(param.thisObject, param.args[0]);
                    if (rect == null) return;
                    Matrix transform = rawToImage(param.thisObject, (Long) param.args[0]);
                    RectF previous = v2Rect;
                    Matrix shown = v2ToImage;
                    boolean moved = previous == null || !previous.equals(rect)
                        || (transform == null ? shown != null : !transform.equals(shown));
                    if (moved) {
                        v2Rect = new RectF(rect);
                        v2ToImage = transform == null ? null : new Matrix(transform);
                        keep();
                        main.post(movedOnScreen);
                    }
                } catch (Throwable ignored) {}
            } }).size();
        } catch (Throwable ignored) {}
        try {
            Class<?> processor = Class.forName(V2 + "NativeEditProcessorV2", false, classLoader);
            // Brackets each native render with `PhotosSave` before and after calls, passing the
            // processor and its first argument.
            count += Xp.hookAllMethods(processor, "nativeRender", new Xp.Callback() {
                protected void beforeHookedMethod(Xp.Param param) {
                    if (param.args.length > 0 && param.args[0] instanceof Long) {
                        PhotosSave.beforeRender(param.thisObject, (Long) param.args[0]);
                    }
                }

                protected void afterHookedMethod(Xp.Param param) {
                    if (param.args.length > 0 && param.args[0] instanceof Long) {
                        PhotosSave.afterRender(param.thisObject, (Long) param.args[0]);
                    }
                    try {
                        Object result = param.getResult();
                        if (result == null) return;
                        // A render flagged as a revert clears the doodles instead of drawing them.
                        if (PhotosSave.revertRender()) {
                            reverted();
                            return;
                        }
                        // The result's image fields are read by name through reflection, with
                        // access forced, since they are private declared fields.
                        Field sdrField = result.getClass().getDeclaredField("outputImage");
                        Field extraField = result.getClass().getDeclaredField("outputGainmap");
                        sdrField.setAccessible(true);
                        extraField.setAccessible(true);
                        Bitmap sdr = (Bitmap) sdrField.get(result);
                        if (sdr == null) return;
                        Bitmap canvas = paint(sdr, false);
                        // When `paint` returned the same bitmap, it either drew in place (the
                        // bitmap is now marked painted) or drew nothing. The gain map is only
                        // touched in the first case, so it stays consistent with the image.
                        if (canvas == sdr) {
                            if (!painted.containsKey(sdr)) return;
                        } else sdrField.set(result, canvas);
                        Bitmap extra = (Bitmap) extraField.get(result);
                        if (extra != null) {
                            Bitmap paintedGain = paint(extra, true);
                            if (paintedGain != extra) extraField.set(result, paintedGain);
                        }
                    } catch (Throwable ignored) {}
                }
            }).size();
        } catch (Throwable ignored) {}
        return count;
    }

    /**
     * Installs the v2 callbacks first, then the legacy renderer ones, then the tab and activity
     * callbacks. Each block has its own try, so one missing class does not stop the others.
     */
    static void install(ClassLoader classLoader) {
        installV2(classLoader);
        Class<?> renderer = null;
        try {
            renderer = Class.forName(NATIVE, false, classLoader);
        } catch (Throwable ignored) {}
        if (renderer != null) {
        try {
            screenRect = find(renderer, "getImageScreenRect", 1);
            pipelineParams = find(renderer, "getPipelineParams", 0);
        } catch (Throwable ignored) {}

        // The legacy renderer is remembered on surface creation. A newly constructed one is used
        // only while none is held.
        Xp.hookAllMethods(renderer, "surfaceCreated", new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
            PhotosEditor.renderer = new WeakReference<>(param.thisObject);
        } });
        Xp.hookAllConstructors(renderer, new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
            if (PhotosEditor.renderer.get() == null) {
                PhotosEditor.renderer = new WeakReference<>(param.thisObject);
            }
        } });

        // Swaps the legacy single-bitmap result for the painted one when `paint` had to copy it.
        Xp.hookAllMethods(renderer, "computeResultImage", new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
            try {
                if (param.getResult() instanceof Bitmap) {
                    Bitmap out = paint((Bitmap) param.getResult(), false);
                    if (out != param.getResult()) param.setResult(out);
                }
            } catch (Throwable ignored) {}
        } });

        Xp.hookAllMethods(renderer, "computeResultImageAndGainMap", new Xp.Callback() {
            protected void afterHookedMethod(Xp.Param param) {
                try {
                    Object result = param.getResult();
                    if (result == null) return;
                    // Unlike the v2 result, these fields are looked up as public fields with
                    // `getField`.
                    Field sdrField = result.getClass().getField("sdrImage");
                    Field gainField = result.getClass().getField("gainmapImage");
                    Bitmap sdr = (Bitmap) sdrField.get(result);
                    if (sdr == null) return;
                    Bitmap canvas = paint(sdr, false);
                    if (canvas == sdr) {
                        if (!painted.containsKey(sdr)) return;
                    } else sdrField.set(result, canvas);
                    Bitmap gain = (Bitmap) gainField.get(result);
                    if (gain != null) {
                        Bitmap out = paint(gain, true);
                        if (out != gain) gainField.set(result, out);
                    }
                } catch (Throwable ignored) {}
            }
        });
        }

        try {
            Class<?> container = Class.forName(TABS, false, classLoader);
            // Each new tab container gets `addTab` after every layout pass and once after it is
            // posted. `addTab` returns early when the tab already exists, so repeated calls are
            // harmless.
            Xp.hookAllConstructors(container, new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
                final View v = (View) param.thisObject;
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    public void onLayoutChange(View view, int left, int top, int right,
                            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        addTab(v);
                    }
                });
                v.post(new Runnable() { public void run() { addTab(v); } });
            } });
        } catch (Throwable ignored) {}

        try {
        // Every touch on any activity extends that activity's preview animation and is passed to
        // `PhotosTabs.touch` before the activity handles it.
        Xp.hookAllMethods(Activity.class, "dispatchTouchEvent", new Xp.Callback() { protected void beforeHookedMethod(Xp.Param param) {
            Preview preview = previews.get(param.thisObject);
            if (preview != null) preview.kick();
            if (param.args.length > 0 && param.args[0] instanceof MotionEvent) {
                PhotosTabs.touch((Activity) param.thisObject, (MotionEvent) param.args[0]);
            }
        } });

        // Runs after every activity's `onCreate`. Saved doodles are restored only for the
        // next-generation editor activity when the feature is on. The destroy callback and the
        // `PhotosTabs`/`PhotosSave` installs are registered once, using the first activity
        // created.
        Xp.hookAllMethods(Activity.class, "onCreate", new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
            Activity activity = (Activity) param.thisObject;
            if (activity.getClass().getName().endsWith("PhotoEditorNextActivity") && enabled(activity)) {
                restore(activity);
            }
            if (!destroyHooked) {
                destroyHooked = true;
                try {
                    Xp.hookMethod(Activity.class.getDeclaredMethod("onDestroy"),
                        new Xp.Callback() { protected void afterHookedMethod(Xp.Param param) {
                            closed((Activity) param.thisObject);
                        } });
                } catch (Throwable ignored) {}
            }
            if (!tabsReady) {
                tabsReady = true;
                if (enabled(activity)) {
                    PhotosTabs.install(activity.getClassLoader(),
                        activity.getApplicationContext());
                    PhotosSave.install(activity.getClassLoader(),
                        activity.getApplicationContext());
                }
            }
        } });
        } catch (Throwable ignored) {}
    }

    /**
     * Guards the single `onDestroy` registration.
     */
    static boolean destroyHooked;

    /**
     * One memoized result of `space`, keyed by overlay view and time.
     */
    private static final class Cache {
        long at;
        View overlay;
        DoodleOverlay.Bridge.Space space;
    }

    private static Cache cache;

    /**
     * Returns the cached space when it was computed for the same overlay view less than 24 ms ago;
     * otherwise it computes and caches a new one. A null result is cached too, so a failed lookup
     * is also reused for that short window.
     */
    static DoodleOverlay.Bridge.Space space(Activity activity, View overlay) {
        long now = SystemClock.uptimeMillis();
        Cache memo = cache;
        if (memo != null && memo.overlay == overlay
            && now - memo.at < 24L) return memo.space;
        DoodleOverlay.Bridge.Space fresh = compute(activity, overlay);
        Cache next = new Cache();
        next.at = now;
        next.overlay = overlay;
        next.space = fresh;
        cache = next;
        return fresh;
    }

    /**
     * Builds the mapping between overlay coordinates and doodle coordinates. The visible image
     * rectangle comes from the last v2 value, a fresh v2 query, or the legacy renderer, in that
     * order. A rectangle under 2 px in either size, or no drawing surface, gives null. With a v2
     * transform, doodles live in squared image units. Without one, they use the 1000-unit width
     * frame.
     */
    private static DoodleOverlay.Bridge.Space compute(Activity activity, View overlay) {
        try {
            RectF visible = v2Rect != null ? v2Rect : askV2();
            if (visible == null) {
                Object source = renderer.get();
                if (source == null || screenRect == null) return null;
                visible = (RectF) screenRect.invoke(source, pipelineParams.invoke(source));
            }
            if (visible == null || visible.width() < 2 || visible.height() < 2) return null;
            View surface = surface(activity);
            if (surface == null) return null;
            Matrix toImage = v2Rect != null ? square(v2ToImage) : null;
            if (toImage != null) {
                DoodleOverlay.Bridge.Space space = new DoodleOverlay.Bridge.Space();
                int[] at = new int[2];
                int[] rootAt = new int[2];
                surface.getLocationOnScreen(at);
                overlay.getLocationOnScreen(rootAt);
                float dx = at[0] - rootAt[0];
                float dy = at[1] - rootAt[1];
                // Overlay coordinates are first shifted into the surface's frame, then mapped by
                // the squared transform. `toScreen` is its inverse. `scale` is the screen length
                // of one doodle unit as averaged by `mapRadius`.
                space.toImage.setTranslate(-dx, -dy);
                space.toImage.postConcat(toImage);
                if (!space.toImage.invert(space.toScreen)) return null;
                space.image.set(visible);
                space.image.offset(dx, dy);
                space.scale = space.toScreen.mapRadius(1);
                imageSpace.put(activity, Boolean.TRUE);
                return space;
            }
            // Without an image transform, doodles are kept relative to the on-screen width and
            // refused once the visible aspect ratio no longer matches the one they were drawn on.
            float aspect = visible.height() / visible.width();
            synchronized (DoodleOverlay.models) {
                List<Doodle> shapes = DoodleOverlay.model(activity);
                Float known = aspects.get(activity);
                if (shapes.isEmpty() || known == null) {
                    aspects.put(activity, aspect);
                } else if (Math.abs(known - aspect) / known > 0.02f) return null;
            }
            int[] at = new int[2];
            int[] rootAt = new int[2];
            surface.getLocationOnScreen(at);
            overlay.getLocationOnScreen(rootAt);
            float dx = at[0] - rootAt[0];
            float dy = at[1] - rootAt[1];
            // Example: a visible width of 540 px gives scale 0.54, so doodle x = 1000 lands at the
            // image's right edge after the offset by `left` and the surface shift.
            float scale = visible.width() / REF;
            DoodleOverlay.Bridge.Space space = new DoodleOverlay.Bridge.Space();
            space.toScreen.setScale(scale, scale);
            space.toScreen.postTranslate(visible.left + dx, visible.top + dy);
            if (!space.toScreen.invert(space.toImage)) return null;
            space.image.set(visible);
            space.image.offset(dx, dy);
            space.scale = scale;
            return space;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Last drawing surface found by `surface`, held weakly.
     */
    private static WeakReference<View> surface = new WeakReference<>(null);

    /**
     * Reuses the remembered surface while it is attached and shown. Otherwise, it picks the
     * largest visible `SurfaceView` or `TextureView` under the decor view. Each newly found
     * surface gets one detach listener that schedules `endCheck`. A marker stored with
     * `Xp.setAdditionalInstanceField` and read back with `Xp.getAdditionalInstanceField` keeps the
     * listener from being added twice. Returns null when no such view exists.
     */
    static View surface(Activity activity) {
        View cached = surface.get();
        if (cached != null && cached.isAttachedToWindow() && cached.isShown()) return cached;
        View[] best = new View[1];
        largest(activity.getWindow().getDecorView(), best);
        surface = new WeakReference<>(best[0]);
        if (best[0] != null && Xp.getAdditionalInstanceField(best[0],
                "zenleza_watched") == null) {
            Xp.setAdditionalInstanceField(best[0], "zenleza_watched",
                Boolean.TRUE);
            best[0].addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {}

                public void onViewDetachedFromWindow(View v) {
                    main.postDelayed(endCheck, 400);
                }
            });
        }
        return best[0];
    }

    /**
     * Depth-first search that skips any subtree not `VISIBLE`. On equal area, the earlier view in
     * the tree wins, because only a strictly larger area replaces `best[0]`.
     */
    private static void largest(View view, View[] best) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.view.SurfaceView
                || view instanceof android.view.TextureView) {
            if (best[0] == null || view.getWidth() * view.getHeight()
                    > best[0].getWidth() * best[0].getHeight()) best[0] = view;
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                largest(group.getChildAt(i), best);
            }
        }
    }

    /**
     * One transparent preview view per editor activity, held with weak keys.
     */
    private static final Map<Activity, Preview> previews = new WeakHashMap<>();

    /**
     * Reuses a preview that is still attached. Otherwise, a new full-size `Preview` is added on
     * top of the activity's content frame and remembered.
     */
    static void preview(Activity activity) {
        Preview preview = previews.get(activity);
        if (preview != null) {
            if (preview.getParent() != null) return;
            if (preview.getParent() instanceof ViewGroup) {
                ((ViewGroup) preview.getParent()).removeView(preview);
            }
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        preview = new Preview(activity);
        content.addView(preview, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        previews.put(activity, preview);
    }

    /**
     * Full-window view that draws the shapes over the editor while the overlay is closed. It
     * declines every touch, so the editor underneath still receives input.
     */
    static final class Preview extends View {
        Preview(Activity activity) {
            super(activity);
            this.activity = activity;
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Keeps redrawing on each animation frame for 900 ms after a touch, so shapes follow the
         * image while the editor pans or zooms. Nothing is scheduled while the overlay is open or
         * when there are no shapes.
         */
        void kick() {
            until = SystemClock.uptimeMillis() + 900L;
            if (!DoodleOverlay.active()
                    && DoodleOverlay.hasShapes(activity)) postInvalidateOnAnimation();
        }

        /**
         * The model list is fetched under the model lock, but it is drawn after the lock is
         * released. A null space from `space` is passed on to `drawShapes` unchanged.
         */
        protected void onDraw(Canvas canvas) {
            if (DoodleOverlay.active()) return;
            List<Doodle> shapes;
            synchronized (DoodleOverlay.models) {
                shapes = DoodleOverlay.models.get(activity);
            }
            if (shapes == null || shapes.isEmpty()) return;
            DoodleOverlay.drawShapes(canvas, space(activity, this), shapes);
            if (SystemClock.uptimeMillis() < until) postInvalidateOnAnimation();
        }

        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        final Activity activity;
        long until;
    }

    /**
     * Captures the numeric id from media-store content URIs for images, video or files. A volume
     * segment containing '%' is not matched, so encoded text has to be decoded first; `storeIds`
     * does that.
     */
    static final Pattern STORE = Pattern.compile(
        "content://media/[^/\\s%]+/(?:images|video|file)/media/(\\d+)");
    static final String NATIVE =
        "com.google.android.apps.photos.photoeditor.nativebridge.NativeRenderer";
    static final String V2 =
        "com.google.android.apps.photos.photoeditor.enchilada.api.jni.";
    /**
     * Intent extras the editor reads: whether edits exist, and the photo's media key.
     */
    static final String EDIT_LIST = "com.google.android.apps.photos.editor.contract.edit_list";
    static final String MEDIA_KEY = "com.google.android.apps.photos.editor.contract.media_key";

    // Collects every identifier the editor intent carries, joined by newlines.
    static String keysOf(Activity activity) {
        // Keys are gathered in insertion order and deduplicated: store ids found in the data
        // string and in extras, then keys added by `PhotosNames`, then "store:" ids, "media:", one
        // "dedup:" key and "uri:". A photo with store id 42 and no other data yields "store:42".
        // Returns null when nothing was found.
        Intent intent = activity.getIntent();
        if (intent == null) return null;
        Set<String> keys = new LinkedHashSet<>();
        Set<String> ids = new LinkedHashSet<>();
        storeIds(intent.getDataString(), ids);
        try {
            Bundle extras = intent.getExtras();
            // Each extra is read separately, so one extra that fails to load does not stop the
            // scan. Parcelable-like values are flattened with `parcelText` so ids inside them can
            // be matched as text.
            if (extras != null) for (String name : extras.keySet()) {
                Object value;
                try {
                    value = extras.get(name);
                } catch (Throwable t) {
                    continue;
                }
                if (value == null) continue;
                if (value instanceof CharSequence) {
                    storeIds(String.valueOf(value), ids);
                } else if (value instanceof Parcelable || value instanceof android.os.Bundle
                        || value instanceof Parcelable[]
                        || value instanceof java.util.List) {
                    storeIds(parcelText(value), ids);
                }
            }
        } catch (Throwable ignored) {}
        try {
            PhotosNames.fromDatabase(activity.getApplicationContext(), intent, ids, keys);
        } catch (Throwable ignored) {}
        for (String id : ids) keys.add("store:" + id);
        try {
            String media = intent.getStringExtra(MEDIA_KEY);
            if (media != null && media.length() > 0) keys.add("media:" + media);
        } catch (Throwable ignored) {}
        try {
            // The deep object search runs only when `PhotosNames` supplied no dedup key. It stops
            // at the first extra that yields one.
            boolean dedup = false;
            for (String key : keys) if (key.startsWith("dedup:")) dedup = true;
            Bundle extras = intent.getExtras();
            if (!dedup && extras != null) for (String name : extras.keySet()) {
                Object value;
                try {
                    value = extras.get(name);
                } catch (Throwable t) {
                    continue;
                }
                if (value == null || value instanceof CharSequence) continue;
                String deduped = dedupKey(value, 0, new java.util.IdentityHashMap<Object,
                    Boolean>());
                if (deduped != null) {
                    keys.add("dedup:" + deduped);
                    break;
                }
            }
        } catch (Throwable ignored) {}
        Uri data = intent.getData();
        if (data != null) keys.add("uri:" + data);
        if (keys.isEmpty()) return null;
        StringBuilder joined = new StringBuilder();
        for (String key : keys) {
            if (joined.length() > 0) joined.append('\n');
            joined.append(key);
        }
        return joined.toString();
    }

    // Searches an object graph, bounded in depth and size, for a dedup key in some toString().
    static String dedupKey(Object value, int depth,
            java.util.IdentityHashMap<Object, Boolean> seen) {
        if (value == null || depth > 6 || seen.size() > 4000
                || seen.containsKey(value)) return null;
        seen.put(value, Boolean.TRUE);
        Class<?> type = value.getClass();
        String name = type.getName();
        if (name.startsWith("java.lang.") || name.startsWith("android.")
                || name.startsWith("io.github.")) {
            if (value instanceof Bundle) {
                Bundle bundle = (Bundle) value;
                for (String key : bundle.keySet()) {
                    String found = dedupKey(bundle.get(key), depth + 1, seen);
                    if (found != null) return found;
                }
            }
            return null;
        }
        if (type.getClassLoader() == null
                || type.getClassLoader() == Object.class.getClassLoader()) {
        } else do {
            String text = null;
            try {
                type.getDeclaredMethod("toString");
                text = String.valueOf(value);
            } catch (Throwable ignored) {}
            if (text == null) break;
            int idx = text.indexOf("DedupKey{dedupKeyString=");
            if (idx < 0) break;
            int close = text.indexOf('}', idx);
            if (close <= idx) break;
            String id = text.substring(idx + "DedupKey{dedupKeyString=".length(), close).trim();
            if (id.length() > 0 && !id.startsWith("fake:")) return id;
        } while (false);
        if (type.isArray()) {
            if (type.getComponentType().isPrimitive()) return null;
            int length = Math.min(java.lang.reflect.Array.getLength(value), 64);
            for (int i = 0; i < length; i++) {
                String found = dedupKey(java.lang.reflect.Array.get(value, i), depth + 1, seen);
                if (found != null) return found;
            }
            return null;
        }
        if (value instanceof Collection) {
            int count = 0;
            for (Object child : (Collection<?>) value) {
                if (count++ > 64) break;
                String found = dedupKey(child, depth + 1, seen);
                if (found != null) return found;
            }
            return null;
        }
        if (value instanceof Map) {
            int count = 0;
            for (Object child : ((Map<?, ?>) value).values()) {
                if (count++ > 64) break;
                String found = dedupKey(child, depth + 1, seen);
                if (found != null) return found;
            }
            return null;
        }
        for (Class<?> reach = type; reach != null && reach != Object.class; reach = reach.getSuperclass()) {
            for (Field field : reach.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        || field.getType().isPrimitive()) continue;
                Object child;
                try {
                    field.setAccessible(true);
                    child = field.get(value);
                } catch (Throwable t) {
                    continue;
                }
                String found = dedupKey(child, depth + 1, seen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Adds every store id found. The text is then URL-decoded and scanned again, up to three
     * passes in all, stopping once decoding changes nothing. This lets ids inside once- or
     * twice-encoded URIs be found.
     */
    static void storeIds(String value, Set<String> out) {
        if (value == null || value.isEmpty()) return;
        String text = value;
        for (int pass = 0; pass < 3; pass++) {
            Matcher match = STORE.matcher(text);
            while (match.find()) out.add(match.group(1));
            String decoded;
            try {
                decoded = Uri.decode(text);
            } catch (Throwable t) {
                return;
            }
            if (decoded == null || decoded.equals(text)) return;
            text = decoded;
        }
    }

    /**
     * Writes the value into a pooled `Parcel` and reads the raw bytes as UTF-16LE, so strings
     * inside the parcel, written as UTF-16, come out as readable text. Any failure gives an empty
     * string. The parcel is always recycled.
     */
    static String parcelText(Object value) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            parcel.writeValue(value);
            return new String(parcel.marshall(), "UTF-16LE");
        } catch (Throwable t) {
            return "";
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Copy of a session's doodles and geometry made by `end`. `paint` uses it for up to 90 seconds
     * after `at` when the live model is empty.
     */
    static final class Held {
        List<Doodle> shapes;
        RectF rect;
        Matrix matrix;
        boolean imageSpace;
        Float aspect;
        long at;
        String key;
    }

    /**
     * Set by `end`, and cleared by `begin` and `reverted`.
     */
    static volatile Held held;

    /**
     * Copies the current v2 geometry into the kept fields whenever a rectangle exists. A null
     * rectangle never overwrites the kept values.
     */
    static void keep() {
        RectF rect = v2Rect;
        if (rect != null) {
            keptRect = rect;
            keptMatrix = v2ToImage;
        }
    }

    /**
     * Asks the tracked v2 renderer for its rectangle directly, synchronising on the renderer
     * object. A non-null answer also refreshes the transform and the kept copy. Missing renderer,
     * zero handle or any failure gives null.
     */
    static RectF askV2() {
        Object source = v2Renderer.get();
        long handle = v2Handle;
        if (source == null || handle == 0 || v2GetRect == null) return null;
        try {
            RectF asked;
            synchronized (source) {
                asked = (RectF) v2GetRect.invoke(source, handle);
                if (asked != null) {
                    v2Rect = new RectF(asked);
                    v2ToImage = toImage(source, handle);
                    keep();
                }
            }
            return asked;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Copy of the renderer's transform, or null when unavailable.
     */
    static Matrix toImage(Object source, long handle) {
        Matrix matrix = rawToImage(source, handle);
        return matrix == null ? null : new Matrix(matrix);
    }

    /**
     * Null when the transform method was not found, the call fails, or it returns something other
     * than a `Matrix`.
     */
    static Matrix rawToImage(Object source, long handle) {
        if (v2GetToImage == null) return null;
        try {
            Object raw = v2GetToImage.invoke(source, handle);
            return raw instanceof Matrix ? (Matrix) raw : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // Scales image coordinates by REF, evening out unequal x and y pixel sizes.
    static Matrix square(Matrix screenToImage) {
        Matrix inverted = new Matrix();
        if (screenToImage == null || !screenToImage.invert(inverted)) return null;
        float[] axes = {1, 0, 0, 1};
        inverted.mapVectors(axes);
        float sx = (float) Math.hypot(axes[0], axes[1]);
        float sy = (float) Math.hypot(axes[2], axes[3]);
        if (sx < 0.001f || sy < 0.001f) return null;
        Matrix canvas = new Matrix(screenToImage);
        canvas.postScale(REF, REF * sy / sx);
        return canvas;
    }

    private static Method find(Class<?> type, String name, int args) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    // Draws the doodles into a rendered result; a gain map only gets them as a mask.
    static Bitmap paint(Bitmap canvas, boolean gainMap) {
        if (canvas == null || canvas.isRecycled()) return canvas;
        Activity activity = editor.get();
        List<Doodle> shapes = activity == null ? java.util.Collections.<Doodle>emptyList()
            : DoodleOverlay.snapshot(activity);
        // Live v2 geometry wins; after disposal, the kept copy is used instead.
        RectF rect = v2Rect != null ? v2Rect : keptRect;
        Matrix matrix = v2Rect != null ? v2ToImage : keptMatrix;
        boolean inImageSpace = activity != null && Boolean.TRUE.equals(imageSpace.get(activity));
        Float aspect = activity == null ? null : aspects.get(activity);
        String key = activity == null ? null : photoKeys.get(activity);
        // With no live shapes and no held copy younger than 90 s, the result carries no doodles.
        // If this editor had restored saved doodles and this is a main image at least 256 px wide,
        // the stored doodles are deleted so they are not restored again.
        if (shapes.isEmpty()) {
            Held memory = held;
            if (memory == null || SystemClock.uptimeMillis() - memory.at > 90000L) {
                if (activity != null && !gainMap && canvas.getWidth() >= 256
                        && Boolean.TRUE.equals(restored.get(activity))) {
                    Kept.drop(activity, key);
                    restored.remove(activity);
                }
                return canvas;
            }
            shapes = new ArrayList<>();
            // Held shapes are duplicated with `Doodle.copy` before drawing, along with the held
            // geometry and key.
            for (Doodle shape : memory.shapes) shapes.add(shape.copy());
            rect = memory.rect;
            matrix = memory.matrix;
            inImageSpace = memory.imageSpace;
            aspect = memory.aspect;
            key = memory.key;
        }
        if (shapes.isEmpty() || painted.containsKey(canvas)) return canvas;
        Matrix image = null;
        // Image-space mapping: squared image units are mapped back to screen, made relative to the
        // image rectangle, then scaled to bitmap pixels. Example: a 540x720 rectangle and a
        // 3000x4000 result give kx = ky ≈ 5.56. The 720/540 and 4000/3000 ratios match, so the 3%
        // check passes.
        if (inImageSpace) {
            Matrix toImage = square(matrix);
            if (rect == null || toImage == null || rect.width() < 2) return canvas;
            float rectAspect = rect.height() / rect.width();
            if (Math.abs(rectAspect - (float) canvas.getHeight() / canvas.getWidth())
                    / rectAspect > 0.03f) return canvas;
            float kx = canvas.getWidth() / rect.width();
            float ky = canvas.getHeight() / rect.height();
            image = new Matrix();
            if (!toImage.invert(image)) return canvas;
            image.postTranslate(-rect.left, -rect.top);
            image.postScale(kx, ky);
        }
        float canvasAspect = (float) canvas.getHeight() / canvas.getWidth();
        // Width-relative doodles are drawn only when the recorded aspect is within 3% of the
        // bitmap's aspect.
        if (image == null && (aspect == null || Math.abs(aspect - canvasAspect)
                / aspect > 0.03f)) return canvas;
        // Main images narrower than 256 px are left undrawn; gain maps are drawn at any size.
        if (!gainMap && canvas.getWidth() < 256) return canvas;
        boolean hardware = canvas.getConfig() != null
            && "HARDWARE".equals(canvas.getConfig().name());
        // Drawing needs a mutable, non-hardware bitmap. A copy uses ARGB_8888 when the config is
        // hardware or unknown. The gain map is carried over by reflection, and this step is
        // skipped without error where those `Bitmap` methods do not exist.
        if (!canvas.isMutable() || hardware) {
            Bitmap working = canvas.copy(canvas.getConfig() != null && !hardware
                ? canvas.getConfig() : Bitmap.Config.ARGB_8888, true);
            if (working == null) return canvas;
            try {
                Object map = Bitmap.class.getMethod("getGainmap").invoke(canvas);
                if (map != null) Bitmap.class.getMethod("setGainmap", map.getClass()).invoke(working, map);
            } catch (Throwable ignored) {}
            canvas = working;
        }
        Canvas paper = new Canvas(canvas);
        if (image != null) paper.concat(image);
        else {
            float scale = canvas.getWidth() / REF;
            paper.scale(scale, scale);
        }
        android.graphics.Paint paint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        // On a gain map, strokes are cleared to transparent in ALPHA_8 maps. In other configs they
        // are drawn as opaque black, keeping the stroke's alpha through SRC_IN.
        if (gainMap) {
            if (canvas.getConfig() == Bitmap.Config.ALPHA_8) paint.setXfermode(
                new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            else paint.setColorFilter(new android.graphics.PorterDuffColorFilter(
                0xFF000000, android.graphics.PorterDuff.Mode.SRC_IN));
        }
        for (Doodle shape : shapes) shape.draw(paper, paint);
        painted.put(canvas, Boolean.TRUE);
        if (!gainMap && image != null) Kept.store(key, shapes);
        return canvas;
    }

    /**
     * Inserts a "Doodles" tab right after the crop tab in the container's first child bar. It
     * returns without change when the bar layout is not found, the tab already exists (found by
     * tag), no activity or crop tab is found, or the feature is off. The editor's own tab layout
     * is inflated when its resource exists; otherwise a `TextView` copies the crop tab's size,
     * typeface, padding and gravity.
     */
    static void addTab(View root) {
        try {
            if (!(root instanceof ViewGroup) || ((ViewGroup) root).getChildCount() == 0
                    || !(((ViewGroup) root).getChildAt(0) instanceof LinearLayout)) return;
            LinearLayout bar = (LinearLayout) ((ViewGroup) root).getChildAt(0);
            if (bar.findViewWithTag(TAG) != null) return;
            final Context context = bar.getContext();
            final Activity activity = activityOf(context);
            if (activity == null || !enabled(context)) return;
            final View container = root;
            String crop = text(context, "photos_photoeditor_fragments_editor3_crop_label");
            TextView model = null;
            for (int i = 0; i < bar.getChildCount(); i++) {
                View child = bar.getChildAt(i);
                if (child instanceof TextView && crop != null
                        && crop.contentEquals(((TextView) child).getText())) {
                    model = (TextView) child;
                    break;
                }
            }
            if (model == null) return;
            int tabId = context.getResources().getIdentifier(
                "photos_photoeditor_fragments_editor3_tool_tab", "layout",
                context.getPackageName());
            TextView created = null;
            if (tabId != 0) {
                try {
                    View inflated = android.view.LayoutInflater.from(context)
                        .inflate(tabId, null);
                    if (inflated instanceof TextView) created = (TextView) inflated;
                } catch (Throwable ignored) {}
            }
            if (created == null) {
                created = new TextView(context);
                created.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    model.getTextSize());
                created.setTypeface(model.getTypeface());
                created.setPadding(model.getPaddingLeft(), model.getPaddingTop(),
                    model.getPaddingRight(), model.getPaddingBottom());
                created.setGravity(model.getGravity());
            }
            created.setTag(TAG);
            created.setText("Doodles");
            created.setContentDescription("Doodles tab");
            created.setCompoundDrawablesRelative(null, null, null, null);
            created.setTextColor(restColor(bar, model));
            TextView tab = created;
            created.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    toggle(activity, container, tab);
                }
            });
            ViewGroup.LayoutParams layout = model.getLayoutParams();
            LinearLayout.LayoutParams params = layout instanceof LinearLayout.LayoutParams
                ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) layout)
                : new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bar.addView(created, bar.indexOfChild(model) + 1, params);
            preview(activity);
        } catch (Throwable ignored) {}
    }

    /**
     * Looks up a string resource of the host package by name. Returns null when it does not exist.
     */
    static String text(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Most common text colour among the bar's other text labels, ignoring this tab. On a tie, the
     * colour that reached the top count first is kept. Example: colours A, A, B give A. With no
     * other labels, the model's own colour is returned.
     */
    static int restColor(LinearLayout bar, TextView model) {
        Map<Integer, Integer> counts = new HashMap<>();
        int best = model.getCurrentTextColor();
        int bestCount = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (!(child instanceof TextView) || TAG.equals(child.getTag())) continue;
            int color = ((TextView) child).getCurrentTextColor();
            Integer count = counts.get(color);
            count = count == null ? 1 : count + 1;
            counts.put(color, count);
            if (count > bestCount) {
                bestCount = count;
                best = color;
            }
        }
        return best;
    }

    /**
     * First label colour in the bar that differs from `rest`, taken as the highlighted colour.
     * Falls back to opaque white when every label matches.
     */
    static int selectedColor(LinearLayout bar, int rest) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (!(child instanceof TextView) || TAG.equals(child.getTag())) continue;
            int color = ((TextView) child).getCurrentTextColor();
            if (color != rest) return color;
        }
        return 0xFFFFFFFF;
    }

    /**
     * Closes the overlay if it is open. Otherwise it opens it with its bottom limit 36 dp below
     * the top of the tab container.
     */
    static void toggle(Activity activity, View anchor, TextView self) {
        if (DoodleOverlay.active()) {
            DoodleOverlay.leave(true);
            return;
        }
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        openFrom(activity, anchor, self,
            at[1] + DoodleOverlay.dpOf(activity, 36f));
    }

    /**
     * The memo is dropped so the space is computed fresh. The overlay opens only when a space
     * exists, that is, when a visible image rectangle and drawing surface are found. A session is
     * begun alongside. Returns whether it opened; any exception counts as not opened.
     */
    static boolean openFrom(Activity activity, View anchor, TextView self, float bottom) {
        try {
            cache = null;
            if (space(activity, activity.getWindow().getDecorView()) == null) return false;
            preview(activity);
            DoodleOverlay.open(activity, new Host(activity, anchor, self), bottom);
            begin();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private PhotosEditor() {
    }
}
