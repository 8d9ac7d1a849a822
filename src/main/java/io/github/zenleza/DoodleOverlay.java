package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The doodle layer over the screenshot editor and the Photos editor: the user draws the shapes
 * Doodle holds over the picture, picks one to move, reshape, recolour or delete, and every change
 * can be undone and redone. The shapes live per picture in models, keyed by the editor's owner of
 * the picture; the editors draw them into what they render and save.
 */
final class DoodleOverlay {

    /** The palette of the panel, in its order. */
    static final int[] COLORS = {
            0xfff44336, 0xffff8a50, 0xffffce6b, 0xff81c995, 0xff1e8e3e, 0xff78d9ec,
            0xff4285f4, 0xff3f51b5, 0xffa142f4, 0xfff58ab1, 0xff8d6e63, 0xff9e9e9e,
            0xffffffff, 0xff000000
    };

    /** The shapes per picture key. Readers and writers lock on the map itself. */
    static final Map<Object, List<Doodle>> models = new WeakHashMap<>();
    /** Undo and redo steps per picture key, guarded by the models lock. */
    private static final Map<Object, History> histories = new WeakHashMap<>();

    /** The screenshot editor's renderer the layer last drew for; its undo bar follows it. */
    static volatile WeakReference<Object> lastRenderer = new WeakReference<>(null);

    private static Layer layer;
    private static Host host;
    /** The picked shape, an index into the open model; -1 for none. */
    private static int selected = -1;

    // The look of the next shape, kept between openings.
    private static int kind = Doodle.ARROW;
    private static int color = COLORS[0];
    private static float widthDp = 4f;
    private static boolean fill;

    private DoodleOverlay() {}

    /** What an editor gives the layer. */
    interface Host {
        /** The models key: the owner of the picture (the Photos activity, the Studio renderer). */
        Object key();

        /** Image units to overlay pixels and back; null while the picture has no place yet. */
        Bridge.Space space(View overlay);

        /** The shapes changed, so the editor's picture shows them anew. */
        void picture();

        /** The editor draws the shapes into its own picture, so the layer draws only the pick. */
        boolean drawsShapes();

        /** The editor's doodles button or tab shows the layer open or closed. */
        void selected(boolean on);

        /** The undo and redo steps changed. */
        void history();

        /** Overlay rectangles the panel may take: the first, or the second while the first is in
         *  the way of a drawing finger. Null keeps the panel at the bottom. */
        RectF[] slots(View overlay);

        /** The editor itself takes a touch at this overlay point, such as a crop corner. */
        boolean editorTouch(Bridge.Space s, float x, float y);

        /** The panel stays in the first slot. */
        boolean fixed();

        /** A touch below the layer's bottom, in screen coordinates. */
        void outside(float x, float y);
    }

    /** Undo and redo steps, each a copy of the shapes before the change. */
    private static final class History {
        final ArrayDeque<List<Doodle>> undo = new ArrayDeque<>();
        final ArrayDeque<List<Doodle>> redo = new ArrayDeque<>();
    }

    static boolean active() {
        return layer != null;
    }

    static float dpOf(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /** Whether the activity is in its night look. */
    static boolean dark(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** A platform colour by name, such as system_on_surface_dark, else the fallback. */
    static int system(Context context, String name, int fallback) {
        try {
            int id = Resources.getSystem().getIdentifier(name, "color", "android");
            if (id != 0) return context.getResources().getColor(id, context.getTheme());
        } catch (Throwable ignored) {}
        return fallback;
    }

    // ---- Models and history ----

    /** The live shapes of a key, made on first use. Callers hold the models lock. */
    static List<Doodle> model(Object key) {
        synchronized (models) {
            List<Doodle> list = models.get(key);
            if (list == null) {
                list = new ArrayList<>();
                models.put(key, list);
            }
            return list;
        }
    }

    /** A copy of the shapes of a key, safe to draw on another thread. */
    static List<Doodle> snapshot(Object key) {
        List<Doodle> out = new ArrayList<>();
        if (key == null) return out;
        synchronized (models) {
            List<Doodle> list = models.get(key);
            if (list != null) for (Doodle d : list) out.add(d.copy());
        }
        return out;
    }

    static boolean hasShapes(Object key) {
        if (key == null) return false;
        synchronized (models) {
            List<Doodle> list = models.get(key);
            return list != null && !list.isEmpty();
        }
    }

    /** Whether the picture the layer works on has shapes. */
    static boolean hasShapes() {
        return hasShapes(current());
    }

    /** Drops a key's shapes and steps. */
    static void forget(Object key) {
        if (key == null) return;
        synchronized (models) {
            models.remove(key);
            histories.remove(key);
        }
        if (lastRenderer.get() == key) lastRenderer = new WeakReference<>(null);
    }

    /** The open layer's key, else the Studio renderer last drawn for. */
    private static Object current() {
        Host h = host;
        return h != null ? h.key() : lastRenderer.get();
    }

    static boolean canUndo() {
        return steps(true);
    }

    static boolean canRedo() {
        return steps(false);
    }

    private static boolean steps(boolean back) {
        Object key = current();
        if (key == null) return false;
        synchronized (models) {
            History h = histories.get(key);
            return h != null && !(back ? h.undo : h.redo).isEmpty();
        }
    }

    static boolean undo() {
        return step(true);
    }

    static boolean redo() {
        return step(false);
    }

    /** Puts back the shapes of the newest undo (or redo) step, keeping the present ones for the
     *  other direction. False when there is no step. */
    private static boolean step(boolean back) {
        Object key = current();
        if (key == null) return false;
        synchronized (models) {
            History h = histories.get(key);
            if (h == null) return false;
            ArrayDeque<List<Doodle>> from = back ? h.undo : h.redo;
            ArrayDeque<List<Doodle>> to = back ? h.redo : h.undo;
            if (from.isEmpty()) return false;
            List<Doodle> list = model(key);
            to.push(copies(list));
            list.clear();
            list.addAll(from.pop());
        }
        selected = -1;
        changed(key);
        return true;
    }

    /** Records the shapes as they were before a change, once the change left them different. */
    private static void record(Object key, List<Doodle> before) {
        if (key == null || before == null) return;
        synchronized (models) {
            if (same(before, model(key))) return;
            History h = histories.get(key);
            if (h == null) {
                h = new History();
                histories.put(key, h);
            }
            h.undo.push(before);
            // Fifty steps back are plenty; older ones go first.
            while (h.undo.size() > 50) h.undo.removeLast();
            h.redo.clear();
        }
        Host open = host;
        if (open != null && open.key() == key) open.history();
    }

    /** After undo or redo: the picture and the undo bar follow, open layer or not. */
    private static void changed(Object key) {
        Host open = host;
        if (open != null && open.key() == key) {
            open.picture();
            open.history();
        } else if (key == lastRenderer.get()) {
            View canvas = ScreenshotEditor.canvasView.get();
            if (canvas != null) canvas.postInvalidate();
            ScreenshotEditor.doodleHistoryChanged();
        }
        redraw();
    }

    private static List<Doodle> copies(List<Doodle> list) {
        List<Doodle> out = new ArrayList<>(list.size());
        for (Doodle d : list) out.add(d.copy());
        return out;
    }

    private static boolean same(List<Doodle> a, List<Doodle> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Doodle x = a.get(i), y = b.get(i);
            if (x.kind != y.kind || x.x1 != y.x1 || x.y1 != y.y1 || x.x2 != y.x2 || x.y2 != y.y2
                    || x.color != y.color || x.width != y.width || x.fill != y.fill) return false;
        }
        return true;
    }

    /** Draws shapes given in image units onto an overlay canvas. */
    static void drawShapes(Canvas canvas, Bridge.Space space, List<Doodle> shapes) {
        if (space == null || shapes == null || shapes.isEmpty()) return;
        int save = canvas.save();
        try {
            canvas.concat(space.toScreen);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (Doodle d : shapes) d.draw(canvas, paint);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    static void redraw() {
        Layer l = layer;
        if (l != null) l.postInvalidate();
    }

    // ---- Opening and leaving ----

    /** Opens the layer over the activity's window; touches below bottom (screen y, none when not
     *  positive) are left to the editor. */
    static void open(Activity activity, Host with, float bottom) {
        if (activity == null || with == null) return;
        if (active()) leave(false);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Layer l = new Layer(activity, with, bottom);
        layer = l;
        host = with;
        selected = -1;
        decor.addView(l, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        with.selected(true);
        with.picture();
    }

    /** Closes the layer. keep commits a shape still under the finger; otherwise an unfinished
     *  gesture is dropped, as when another tool takes over. */
    static void leave(boolean keep) {
        Layer l = layer;
        Host h = host;
        if (l == null) return;
        l.end(keep);
        layer = null;
        host = null;
        selected = -1;
        ViewParent parent = l.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(l);
        if (h != null) {
            h.selected(false);
            h.picture();
        }
    }

    /** Opens the layer over the screenshot editor's canvas. */
    static void enter() {
        Activity activity = ScreenshotEditor.activity();
        View canvas = activity == null ? null : ScreenshotEditor.canvasFor(activity);
        if (canvas == null || active()) return;
        Object renderer = Bridge.renderer(canvas);
        if (renderer == null) return;
        // An open tool of the editor or the colour panel would fight over the touches.
        ScreenshotEditor.closeNativeTool();
        StudioToolbar.close();
        lastRenderer = new WeakReference<>(renderer);
        int[] at = new int[2];
        activity.getWindow().getDecorView().getLocationOnScreen(at);
        open(activity, new Studio(canvas, renderer), at[1] + StudioToolbar.anchorTop(activity));
    }

    /** The screenshot editor's doodles button. */
    static void toggle() {
        if (active()) leave(true);
        else enter();
    }

    /** The open Studio layer lost its canvas. */
    static boolean studioCanvasGone() {
        Host h = host;
        if (!(h instanceof Studio)) return false;
        View canvas = ((Studio) h).canvas;
        return canvas == null || !canvas.isAttachedToWindow();
    }

    /** Moves the open Studio layer and its shapes onto a new canvas of the same window. */
    static boolean rehost(View fresh) {
        Layer l = layer;
        Host h = host;
        if (l == null || !(h instanceof Studio) || fresh == null || !fresh.isAttachedToWindow()
                || ScreenshotEditor.canvasFor(l.activity) != fresh) return false;
        Object renderer = Bridge.renderer(fresh);
        if (renderer == null) return false;
        Studio studio = (Studio) h;
        synchronized (models) {
            // The new renderer takes the shapes and steps unless it already holds its own.
            if (renderer != studio.renderer && !models.containsKey(renderer)) {
                List<Doodle> old = models.remove(studio.renderer);
                if (old != null) models.put(renderer, old);
                History steps = histories.remove(studio.renderer);
                if (steps != null) histories.put(renderer, steps);
            }
        }
        studio.canvas = fresh;
        studio.renderer = renderer;
        lastRenderer = new WeakReference<>(renderer);
        studio.picture();
        l.invalidate();
        return true;
    }

    /** Whether a screen point lies on the open panel. */
    static boolean onPanel(float x, float y) {
        Layer l = layer;
        return l != null && l.panel.isShown() && Layer.within(l.panel, x, y);
    }

    /** Whether the editor takes a touch at this screen point while the layer is open. */
    static boolean editorWants(float x, float y) {
        Layer l = layer;
        Host h = host;
        if (l == null || h == null) return false;
        Bridge.Space s = h.space(l);
        if (s == null) return false;
        int[] at = new int[2];
        l.getLocationOnScreen(at);
        return h.editorTouch(s, x - at[0], y - at[1]);
    }

    /** The doodles tool icon for the Studio toolbar: an oval and an arrow, white, 24dp. */
    static Bitmap toolIcon(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        int px = Math.max(1, Math.round(24f * res.getDisplayMetrics().density));
        Bitmap icon = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.scale(px / 24f, px / 24f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Drawn through Doodle, so the icon shows the very shapes the tool makes.
        new Doodle(Doodle.OVAL, 3f, 3f, 13f, 13f, 0xffffffff, 2f, false).draw(canvas, paint);
        new Doodle(Doodle.ARROW, 9f, 21f, 21f, 9f, 0xffffffff, 2f, false).draw(canvas, paint);
        return icon;
    }

    // ---- The screenshot editor ----

    /** The screenshot editor as a host: shapes keyed by its renderer, drawn into its picture. */
    private static final class Studio implements Host {
        View canvas;
        Object renderer;

        Studio(View canvas, Object renderer) {
            this.canvas = canvas;
            this.renderer = renderer;
        }

        @Override public Object key() {
            return renderer;
        }

        @Override public Bridge.Space space(View overlay) {
            Bridge.Space s = Bridge.space(canvas, overlay);
            if (s == null) return null;
            try {
                // The shapes are in the image's own units; the renderer's area matrix takes them
                // into the picture, as it does when the picture is rendered.
                Matrix area = (Matrix) ScreenshotEditor.canvasMatrix.invoke(
                        ScreenshotEditor.rendererCanvas.get(renderer));
                if (area != null) {
                    s.toScreen.preConcat(area);
                    if (!s.toScreen.invert(s.toImage)) return null;
                    s.scale = s.toScreen.mapRadius(1f);
                }
            } catch (Throwable ignored) {}
            return s;
        }

        @Override public void picture() {
            View c = canvas;
            if (c != null) c.postInvalidate();
        }

        @Override public boolean drawsShapes() {
            return true;
        }

        @Override public void selected(boolean on) {
            ScreenshotEditor.setSelected(on);
        }

        @Override public void history() {
            ScreenshotEditor.doodleHistoryChanged();
        }

        /** Above the tool row, or just under the top bar. */
        @Override public RectF[] slots(View overlay) {
            Activity activity = layer == null ? null : layer.activity;
            if (activity == null || overlay.getWidth() <= 0) return null;
            float side = dpOf(activity, 8f), gap = dpOf(activity, 12f), tall = dpOf(activity, 150f);
            int top = StudioToolbar.topBarBottom(activity);
            if (top < 0) top = StudioToolbar.topBarGuess(activity);
            float bottom = StudioToolbar.anchorTop(activity) - gap;
            return new RectF[] {
                    new RectF(side, bottom - tall, overlay.getWidth() - side, bottom),
                    new RectF(side, top + gap, overlay.getWidth() - side, top + gap + tall)};
        }

        @Override public boolean editorTouch(Bridge.Space s, float x, float y) {
            RectF frame = ScreenshotEditor.cropFrame(s.image);
            return frame != null && CropHit.nearCorner(frame.left, frame.top, frame.right,
                    frame.bottom, x, y, dpOf(canvas.getContext(), 28f));
        }

        @Override public boolean fixed() {
            return false;
        }

        @Override public void outside(float x, float y) {
            // The editor's own toolbar hook decides about taps there (ScreenshotEditor.toolbarTap).
        }
    }

    /** Finds the screenshot editor's scene, renderer and picture rectangle behind a canvas view. */
    static final class Bridge {
        /** The canvas view's field that holds its scene. */
        static volatile Field viewScene;
        private static volatile Field sceneRenderer;
        private static final Map<Class<?>, Field> rects = new WeakHashMap<>();

        private Bridge() {}

        /** A mapping between image units and overlay pixels, with the picture's place. */
        static final class Space {
            final Matrix toImage = new Matrix();
            final Matrix toScreen = new Matrix();
            /** The picture's rectangle in overlay pixels. */
            final RectF image = new RectF();
            /** Overlay pixels per image unit. */
            float scale = 1f;
        }

        /** Finds the view's scene field, by the scene type named for this build. */
        static void resolve(View view) {
            if (view == null) return;
            Field known = viewScene;
            if (known != null && known.getDeclaringClass().isInstance(view)) return;
            try {
                Class<?> scene = StudioNames.cls("scene", view.getClass().getClassLoader());
                for (Class<?> c = view.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.getType() != scene) continue;
                        f.setAccessible(true);
                        viewScene = f;
                        return;
                    }
                }
            } catch (Throwable ignored) {}
        }

        private static Object scene(View view) throws Exception {
            resolve(view);
            Field f = viewScene;
            return f == null || view == null || !f.getDeclaringClass().isInstance(view)
                    ? null : f.get(view);
        }

        /** The renderer the view's scene holds, or null. */
        static Object renderer(View view) {
            try {
                Object scene = scene(view);
                if (scene == null) return null;
                Field f = sceneRenderer;
                if (f == null || !f.getDeclaringClass().isInstance(scene)) {
                    Class<?> type = StudioNames.cls("renderer", view.getClass().getClassLoader());
                    f = null;
                    for (Field candidate : scene.getClass().getDeclaredFields()) {
                        if (Modifier.isStatic(candidate.getModifiers()) || candidate.getType() != type) continue;
                        candidate.setAccessible(true);
                        f = candidate;
                        break;
                    }
                    if (f == null) return null;
                    sceneRenderer = f;
                }
                return f.get(scene);
            } catch (Throwable t) {
                return null;
            }
        }

        /** The first instance RectF field of a class or its superclasses, made accessible. */
        static Field firstRect(Class<?> type) {
            synchronized (rects) {
                if (rects.containsKey(type)) return rects.get(type);
                Field found = null;
                for (Class<?> c = type; c != null && found == null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.getType() != RectF.class) continue;
                        f.setAccessible(true);
                        found = f;
                        break;
                    }
                }
                rects.put(type, found);
                return found;
            }
        }

        /** A copy of the picture's rectangle in the canvas view, before the view's own zoom. */
        static RectF sceneRect(View canvas) {
            try {
                Object scene = scene(canvas);
                Field f = scene == null ? null : firstRect(scene.getClass());
                RectF r = f == null ? null : (RectF) f.get(scene);
                return r == null ? null : new RectF(r);
            } catch (Throwable t) {
                return null;
            }
        }

        /** The picture's own units (its area) to overlay pixels, through the canvas view's zoom. */
        static Space space(View canvas, View overlay) {
            try {
                if (canvas == null || overlay == null || !canvas.isAttachedToWindow()) return null;
                Matrix toView = CropKeep.areaToView(scene(canvas));
                RectF rect = sceneRect(canvas);
                if (toView == null || rect == null || rect.isEmpty()) return null;
                int[] a = new int[2], b = new int[2];
                canvas.getLocationOnScreen(a);
                overlay.getLocationOnScreen(b);
                // The screen location already holds the view's translation, which its matrix
                // holds too, so it is taken out once.
                Matrix view = new Matrix(canvas.getMatrix());
                view.postTranslate(a[0] - canvas.getTranslationX() - b[0],
                        a[1] - canvas.getTranslationY() - b[1]);
                Space s = new Space();
                s.toScreen.set(toView);
                s.toScreen.postConcat(view);
                if (!s.toScreen.invert(s.toImage)) return null;
                s.image.set(rect);
                view.mapRect(s.image);
                s.scale = s.toScreen.mapRadius(1f);
                return s;
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /** A Super Dark rim for a rounded card, as the glass rims draw under Super Dark. */
    static final class Rim extends Drawable {
        private final float radius;
        private final float width;
        private final SuperDarkPalette.Rim rim = new SuperDarkPalette.Rim();

        Rim(float radius, float width) {
            this.radius = radius;
            this.width = width;
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // The width is 1.5dp, so a third less of it is the density the palette's rim scales by.
            rim.draw(canvas, b, Math.min(radius, Math.min(b.width(), b.height()) / 2f), width / 1.5f);
        }

        @Override public void setAlpha(int alpha) {
            rim.paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            rim.paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // ---- The layer ----

    /** The full-window view: draws the pick (and the shapes unless the editor does), takes the
     *  touches on the picture and holds the panel. */
    private static final class Layer extends FrameLayout {
        private static final int NONE = 0, PANEL = 1, DRAW = 2, MOVE = 3, HANDLE = 4, PINCH = 5;

        final Activity activity;
        final Host owner;
        final float bottom;
        final LinearLayout panel;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<View> kinds = new ArrayList<>();
        private final List<View> swatches = new ArrayList<>();
        private TextView fillButton, deleteButton;
        private SeekBar widthBar;
        private int ink, accent;
        private int slot;

        private int mode = NONE;
        private List<Doodle> before;
        private Doodle grab;
        private int handle;
        private float startX, startY, downX, downY, span;
        private boolean moved, hadPick;

        Layer(Activity activity, Host owner, float bottom) {
            super(activity);
            this.activity = activity;
            this.owner = owner;
            this.bottom = bottom;
            setWillNotDraw(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(dpOf(activity, 1.5f));
            line.setPathEffect(new DashPathEffect(new float[]{dpOf(activity, 5f), dpOf(activity, 4f)}, 0f));
            panel = panel();
            addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // ---- Panel ----

        private LinearLayout panel() {
            FrameLayout shell = StudioToolbar.shell(activity, 22f);
            // shell() read the editor's colours; the panel's text and glyphs follow them.
            ink = StudioToolbar.ringColour();
            boolean night = StudioToolbar.darkMenu();
            accent = system(activity, night ? "system_accent1_200" : "system_accent1_600",
                    night ? 0xffa8c7fa : 0xff0b57d0);
            LinearLayout rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.VERTICAL);
            int pad = Math.round(dpOf(activity, 10f));
            rows.setPadding(pad, pad, pad, pad);

            LinearLayout kindRow = new LinearLayout(activity);
            for (int k = 0; k < Doodle.KINDS; k++) {
                final int which = k;
                View button = new KindButton(activity, k);
                button.setContentDescription(Doodle.NAMES[k]);
                button.setOnClickListener(v -> chooseKind(which));
                kinds.add(button);
                kindRow.addView(button, new LinearLayout.LayoutParams(0,
                        Math.round(dpOf(activity, 36f)), 1f));
            }
            rows.addView(kindRow);

            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout swatchRow = new LinearLayout(activity);
            int cell = Math.round(dpOf(activity, 30f)), gap = Math.round(dpOf(activity, 6f));
            for (int c : COLORS) {
                final int chosen = c;
                View swatch = new Swatch(activity, c);
                swatch.setOnClickListener(v -> chooseColor(chosen));
                swatches.add(swatch);
                LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(cell, cell);
                at.setMargins(gap, gap, gap, gap);
                swatchRow.addView(swatch, at);
            }
            scroll.addView(swatchRow);
            rows.addView(scroll);

            LinearLayout controls = new LinearLayout(activity);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            widthBar = new SeekBar(activity);
            widthBar.setMax(14);
            widthBar.setProgress(Math.round(widthDp) - 2);
            widthBar.setContentDescription("Width");
            widthBar.setProgressTintList(ColorStateList.valueOf(accent));
            widthBar.setThumbTintList(ColorStateList.valueOf(accent));
            widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                    if (user) chooseWidth(value + 2f);
                }

                @Override public void onStartTrackingTouch(SeekBar bar) {}

                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
            controls.addView(widthBar, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            fillButton = word("Fill", v -> chooseFill());
            deleteButton = word("Delete", v -> deletePick());
            controls.addView(fillButton);
            controls.addView(deleteButton);
            TextView done = word("Done", v -> leave(true));
            done.setTextColor(accent);
            controls.addView(done);
            rows.addView(controls);

            shell.addView(rows, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout holder = new LinearLayout(activity);
            holder.addView(shell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            refreshPanel();
            return holder;
        }

        private TextView word(String text, View.OnClickListener click) {
            TextView v = new TextView(activity);
            v.setText(text);
            v.setTextColor(ink);
            v.setTextSize(14f);
            v.setGravity(Gravity.CENTER);
            int pad = Math.round(dpOf(activity, 10f));
            v.setPadding(pad, pad, pad, pad);
            v.setOnClickListener(click);
            return v;
        }

        /** The panel shows the next shape's look, or the pick's. */
        void refreshPanel() {
            Doodle pick = pick();
            boolean fillable = pick != null ? pick.fillable() : !Doodle.isLine(kind);
            fillButton.setAlpha(fillable ? 1f : 0.38f);
            fillButton.setTextColor((pick != null ? pick.fill : fill) ? accent : ink);
            deleteButton.setAlpha(pick != null ? 1f : 0.38f);
            for (View v : kinds) v.invalidate();
            for (View v : swatches) v.invalidate();
        }

        private void chooseKind(int next) {
            kind = next;
            editPick(d -> d.convertTo(next));
        }

        private void chooseColor(int next) {
            color = next;
            editPick(d -> d.color = next);
        }

        private void chooseWidth(float dp) {
            widthDp = dp;
            Bridge.Space s = owner.space(this);
            if (s != null) editPick(d -> d.width = px(s));
        }

        private void chooseFill() {
            Doodle pick = pick();
            if (pick != null ? !pick.fillable() : Doodle.isLine(kind)) return;
            fill = pick != null ? !pick.fill : !fill;
            editPick(d -> d.fill = fill);
        }

        private void deletePick() {
            Object key = owner.key();
            List<Doodle> was = snapshot(key);
            synchronized (models) {
                List<Doodle> list = model(key);
                if (selected < 0 || selected >= list.size()) return;
                list.remove(selected);
            }
            selected = -1;
            record(key, was);
            shown();
        }

        private interface Edit {
            void apply(Doodle d);
        }

        /** Changes the picked shape as one undo step; without a pick only the panel follows. */
        private void editPick(Edit edit) {
            Object key = owner.key();
            List<Doodle> was = snapshot(key);
            synchronized (models) {
                Doodle pick = pick();
                if (pick != null) edit.apply(pick);
            }
            record(key, was);
            shown();
        }

        private Doodle pick() {
            synchronized (models) {
                List<Doodle> list = models.get(owner.key());
                return list != null && selected >= 0 && selected < list.size() ? list.get(selected) : null;
            }
        }

        /** The chosen width in image units, so it shows at its dp on screen. */
        private float px(Bridge.Space s) {
            return dpOf(activity, widthDp) / Math.max(s.scale, 1e-3f);
        }

        private void shown() {
            owner.picture();
            refreshPanel();
            invalidate();
        }

        // ---- Placing the panel ----

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            RectF[] slots = null;
            try {
                slots = owner.slots(this);
            } catch (Throwable ignored) {}
            RectF place = slots != null && slots.length > 0 ? slots[Math.min(slot, slots.length - 1)] : null;
            int w = getWidth(), h = getHeight();
            float side = dpOf(activity, 8f);
            // Without a slot the panel sits at the bottom.
            if (place == null || place.width() <= 0) place = new RectF(side, h / 2f, w - side, h - side);
            int pw = Math.round(place.width());
            panel.measure(MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            int ph = panel.getMeasuredHeight();
            // A slot in the lower half holds the panel at its bottom, one in the upper half at its top.
            int top = Math.round(place.centerY() > h / 2f ? place.bottom - ph : place.top);
            int left = Math.round(place.left);
            panel.layout(left, top, left + pw, top + ph);
        }

        /** A finger drawing under the panel sends it to the other slot, unless the host holds it. */
        private void clearPanel(float x, float y) {
            if (owner.fixed() || !within(panel, x + screenX(), y + screenY())) return;
            slot = 1 - slot;
            requestLayout();
        }

        private int screenX() {
            int[] at = new int[2];
            getLocationOnScreen(at);
            return at[0];
        }

        private int screenY() {
            int[] at = new int[2];
            getLocationOnScreen(at);
            return at[1];
        }

        static boolean within(View v, float x, float y) {
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            return x >= at[0] && y >= at[1] && x < at[0] + v.getWidth() && y < at[1] + v.getHeight();
        }

        // ---- Touch ----

        @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mode = NONE;
                if (panel.isShown() && within(panel, ev.getRawX(), ev.getRawY())) mode = PANEL;
            }
            if (mode == PANEL) {
                boolean handled = super.dispatchTouchEvent(ev);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mode = NONE;
                return handled;
            }
            return touch(ev, action);
        }

        private boolean touch(MotionEvent ev, int action) {
            Bridge.Space s = owner.space(this);
            if (action == MotionEvent.ACTION_DOWN) return down(ev, s);
            if (mode == NONE || s == null) return false;
            float[] p = {ev.getX(), ev.getY()};
            s.toImage.mapPoints(p);
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    Doodle pick = pick();
                    if (ev.getPointerCount() == 2 && pick != null) {
                        mode = PINCH;
                        grab = pick.copy();
                        span = spacing(ev);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float slop = dpOf(activity, 8f);
                    if (Math.hypot(ev.getX() - downX, ev.getY() - downY) > slop) moved = true;
                    if (moved) follow(ev, p);
                    return true;
                case MotionEvent.ACTION_UP:
                    finish(true);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    finish(false);
                    return true;
                default:
                    return true;
            }
        }

        private boolean down(MotionEvent ev, Bridge.Space s) {
            if (s == null) return false;
            if (bottom > 0 && ev.getRawY() > bottom) {
                owner.outside(ev.getRawX(), ev.getRawY());
                return false;
            }
            float x = ev.getX(), y = ev.getY();
            if (owner.editorTouch(s, x, y)) return false;
            float[] p = {x, y};
            s.toImage.mapPoints(p);
            float tol = dpOf(activity, 20f) / Math.max(s.scale, 1e-3f);
            Object key = owner.key();
            before = snapshot(key);
            downX = x;
            downY = y;
            startX = p[0];
            startY = p[1];
            moved = false;
            hadPick = selected >= 0;
            synchronized (models) {
                List<Doodle> list = model(key);
                Doodle pick = pick();
                if (pick != null) {
                    handle = Doodle.handleAt(pick.isLine(), ends(pick), p[0], p[1], tol);
                    if (handle >= 0) {
                        mode = HANDLE;
                        grab = pick.copy();
                        return true;
                    }
                }
                // The topmost shape under the finger is picked and follows it.
                for (int i = list.size() - 1; i >= 0; i--) {
                    Doodle d = list.get(i);
                    if (!Doodle.hits(d.isLine(), ends(d), p[0], p[1], tol)) continue;
                    selected = i;
                    mode = MOVE;
                    grab = d.copy();
                    refreshPanel();
                    invalidate();
                    return true;
                }
                // Away from the picture the touch belongs to the editor.
                RectF reach = new RectF(s.image);
                float margin = dpOf(activity, 24f);
                reach.inset(-margin, -margin);
                if (!reach.contains(x, y)) return false;
                list.add(new Doodle(kind, p[0], p[1], p[0], p[1], color, px(s),
                        fill && !Doodle.isLine(kind)));
                selected = list.size() - 1;
            }
            mode = DRAW;
            refreshPanel();
            return true;
        }

        private void follow(MotionEvent ev, float[] p) {
            synchronized (models) {
                Doodle d = pick();
                if (d == null) return;
                if (mode == DRAW) {
                    d.x2 = p[0];
                    d.y2 = p[1];
                } else if (mode == MOVE) {
                    put(d, grab);
                    d.offset(p[0] - startX, p[1] - startY);
                } else if (mode == HANDLE) {
                    if (grab.isLine()) {
                        put(d, grab);
                        if (handle == 0) {
                            d.x1 = p[0];
                            d.y1 = p[1];
                        } else {
                            d.x2 = p[0];
                            d.y2 = p[1];
                        }
                    } else {
                        float[] box = Doodle.dragBoxHandle(ends(grab), handle, p[0], p[1]);
                        d.x1 = box[0];
                        d.y1 = box[1];
                        d.x2 = box[2];
                        d.y2 = box[3];
                    }
                } else if (mode == PINCH && ev.getPointerCount() >= 2 && span > 0) {
                    put(d, grab);
                    d.scale(spacing(ev) / span, (grab.x1 + grab.x2) / 2f, (grab.y1 + grab.y2) / 2f);
                }
            }
            clearPanel(ev.getX(), ev.getY());
            owner.picture();
            invalidate();
        }

        /** Ends the gesture: kept as one undo step, or put back as it was. */
        private void finish(boolean keep) {
            Object key = owner.key();
            if (mode == DRAW && !moved) {
                // A tap on an empty spot only drops the pick; with nothing picked a line tool
                // leaves a dot, an area tool nothing.
                if (hadPick || !Doodle.isLine(kind)) keep = false;
                if (hadPick) before = null;
                synchronized (models) {
                    List<Doodle> list = model(key);
                    if (!keep && selected >= 0 && selected < list.size()) list.remove(selected);
                }
                if (!keep) selected = -1;
            }
            if (keep) {
                record(key, before);
            } else if (before != null && (mode == MOVE || mode == HANDLE || mode == PINCH
                    || mode == DRAW)) {
                synchronized (models) {
                    List<Doodle> list = model(key);
                    list.clear();
                    list.addAll(before);
                }
                if (selected >= before.size()) selected = -1;
            }
            mode = NONE;
            before = null;
            grab = null;
            shown();
        }

        /** A gesture still running when the layer closes. */
        void end(boolean keep) {
            if (mode != NONE && mode != PANEL) finish(keep);
            mode = NONE;
        }

        private static float[] ends(Doodle d) {
            return new float[]{d.x1, d.y1, d.x2, d.y2};
        }

        private static void put(Doodle into, Doodle from) {
            into.x1 = from.x1;
            into.y1 = from.y1;
            into.x2 = from.x2;
            into.y2 = from.y2;
        }

        private static float spacing(MotionEvent ev) {
            return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
        }

        // ---- Drawing ----

        @Override protected void onDraw(Canvas canvas) {
            Bridge.Space s = owner.space(this);
            if (s == null) return;
            if (!owner.drawsShapes()) drawShapes(canvas, s, snapshot(owner.key()));
            Doodle pick = pick();
            if (pick == null) return;
            float[] pts = Doodle.handlePoints(pick.isLine(), ends(pick));
            s.toScreen.mapPoints(pts);
            line.setColor(accent);
            if (!pick.isLine()) {
                Path frame = new Path();
                frame.moveTo(pts[0], pts[1]);
                for (int i = 2; i < pts.length; i += 2) frame.lineTo(pts[i], pts[i + 1]);
                frame.close();
                canvas.drawPath(frame, line);
            }
            float r = dpOf(activity, 6f);
            for (int i = 0; i < pts.length; i += 2) {
                dot.setStyle(Paint.Style.FILL);
                dot.setColor(0xffffffff);
                canvas.drawCircle(pts[i], pts[i + 1], r, dot);
                dot.setStyle(Paint.Style.STROKE);
                dot.setStrokeWidth(dpOf(activity, 1.5f));
                dot.setColor(accent);
                canvas.drawCircle(pts[i], pts[i + 1], r, dot);
            }
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The window went away under an open layer.
            if (layer == this) {
                layer = null;
                host = null;
                selected = -1;
            }
        }

        /** One kind in the panel, drawn through Doodle itself. */
        private final class KindButton extends View {
            final int which;
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

            KindButton(Context context, int which) {
                super(context);
                this.which = which;
                setClickable(true);
            }

            @Override protected void onDraw(Canvas canvas) {
                float size = Math.min(getWidth(), getHeight());
                if (size <= 0) return;
                float cx = getWidth() / 2f, cy = getHeight() / 2f;
                Doodle pick = pick();
                if ((pick != null ? pick.kind : kind) == which) {
                    ring.setColor(accent & 0x00ffffff | 0x33000000);
                    canvas.drawCircle(cx, cy, size / 2f, ring);
                }
                canvas.save();
                canvas.translate(cx - size * 0.3f, cy - size * 0.3f);
                float u = size * 0.6f;
                float w = Math.max(1.5f, u / 12f);
                Doodle glyph = Doodle.isLine(which)
                        ? new Doodle(which, u * 0.1f, u * 0.9f, u * 0.9f, u * 0.1f, ink, w, false)
                        : new Doodle(which, u * 0.05f, u * 0.15f, u * 0.95f, u * 0.85f, ink, w, false);
                glyph.draw(canvas, paint);
                canvas.restore();
            }
        }

        /** One colour in the panel; the chosen one wears a ring. */
        private final class Swatch extends View {
            final int colour;
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            Swatch(Context context, int colour) {
                super(context);
                this.colour = colour;
                setClickable(true);
            }

            @Override protected void onDraw(Canvas canvas) {
                float r = Math.min(getWidth(), getHeight()) / 2f;
                float density = getResources().getDisplayMetrics().density;
                Doodle pick = pick();
                boolean current = (pick != null ? pick.color : color) == colour;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colour);
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - (current ? 4.5f : 1f) * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(current ? 2.2f * density : density);
                paint.setColor(current ? ink : ink & 0x00ffffff | 0x33000000);
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                        current ? r - 1.2f * density : r - density, paint);
            }
        }
    }
}
