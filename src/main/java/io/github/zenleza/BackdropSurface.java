/*
 * Paints a rounded, gradient-filled panel background that, in the launcher package named by
 * LAUNCHER, first draws a live blur of whatever the drag layer shows beneath the panel, then an
 * optional glass rim on top. Each instance is bound to one host view and registered in the shared
 * hosts map; a pre-draw listener invalidates the view whenever its frame or alpha in the drag
 * layer moves. The drag layer's drawing hooks, beforeDrawChild and afterDrawChild, read the same
 * map to clip opaque panels out of the children drawn beneath them. Blurring records those
 * children into a platform RenderNode with a blur RenderEffect, through handles looked up once by
 * reflection in init. Any failure while frosting sets failed, and refresh then switches the panel
 * to an opaque tone.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class BackdropSurface extends GradientDrawable {
    static final String LAUNCHER = "com.google.android.apps.nexuslauncher";
    /**
     * Maps each bound view to its surface; weak keys let collected views drop out, and every
     * access is guarded by synchronizing on the map.
     */
    static final Map<View, BackdropSurface> hosts = new WeakHashMap<>();
    /**
     * Stack of canvas save counts pushed by beforeDrawChild and popped by afterDrawChild; push and
     * poll both use the head, so nested child draws pair up last-in, first-out.
     */
    private static final ArrayDeque<Integer> saves = new ArrayDeque<>();
    /**
     * Each launcher type below is cached beside a missing flag, so a failed lookup is tried only
     * once.
     */
    private static Class<?> dragViewType;
    private static boolean dragViewMissing;
    private static Class<?> dragLayer;
    private static boolean dragLayerMissing;
    private static Class<?> folderType;
    private static boolean folderMissing;

    /**
     * Reflective handles for RenderNode, RenderEffect, Canvas.drawRenderNode and View's private
     * render node field, all filled together by init.
     */
    static Class<?> NODE;
    static Method BEGIN;
    static Method END;
    static Method POSITION;
    static Method SET_EFFECT;
    static Method CREATE_BLUR;
    static Method DRAW_NODE;
    static Field RENDER_NODE;

    final Context context;
    /**
     * Weak so the drawable never keeps its host view alive.
     */
    WeakReference<View> host = new WeakReference<>(null);
    ViewTreeObserver.OnPreDrawListener preDraw;
    /**
     * Frame and alpha, in drag-layer coordinates, of the last completed frost pass; an alpha of -1
     * means nothing has been drawn yet.
     */
    final RectF lastFrame = new RectF();
    /**
     * Frame and alpha for which an invalidate was last issued, so the pre-draw listener asks only
     * once per change.
     */
    final RectF requestedFrame = new RectF();
    float lastAlpha = -1f;
    float requestedAlpha = -1f;
    /**
     * True only when blur is enabled and the running package is LAUNCHER; recomputed by refresh.
     */
    boolean allowed;
    int radiusPx;
    /**
     * Blur radius the cached effect was built for; -1 forces the first build.
     */
    int effectRadius = -1;
    /**
     * Cached night bits of uiMode; draw compares them with the live configuration to spot theme
     * switches.
     */
    int night;
    /**
     * Sticky once set: frosting is not attempted again and refresh keeps the fill opaque.
     */
    boolean failed;
    /**
     * Set by setColor and cleared by setColors, so strength only treats single-color fills as
     * folder tints.
     */
    boolean solidSet;
    boolean parentBlur;
    int solid;
    int closedColor;
    int openColor;
    private GlassRim rim;
    private int rimMode;

    /**
     * Render node, blur effect and platform blur drawable reused across frames; regionRoot holds
     * the view root the drawable came from, or Boolean.FALSE once creating it has failed.
     */
    Object node;
    Object effect;
    Drawable region;
    Object regionRoot;

    /**
     * Fills from the frosted palette as a top-to-bottom gradient with the given corner radius,
     * converted from dp.
     */
    BackdropSurface(Context context, float radius) {
        this.context = context;
        night = mode();
        allowed = FrostedSurface.blurEnabled(context) && context.getPackageName().equals(LAUNCHER);
        radiusPx = FrostedSurface.depthBlurRadius(context);
        colors();
        setOrientation(Orientation.TOP_BOTTOM);
        setColors(FrostedSurface.colors(context));
        setCornerRadius(FrostedSurface.dp(context, radius));
    }

    int mode() {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * Re-reads theme, permission, blur radius and palette; call after any of them may have
     * changed, since draw only checks the night bits itself.
     */
    void refresh() {
        night = mode();
        allowed = FrostedSurface.blurEnabled(context) && context.getPackageName().equals(LAUNCHER);
        radiusPx = FrostedSurface.depthBlurRadius(context);
        colors();
        // OR-ing 0xFF000000 forces full alpha, so without frosting the panel becomes a solid
        // two-stop tone instead of a see-through tint.
        if (failed || !allowed) {
            int tone = FrostedSurface.tone(context) | 0xFF000000;
            setColors(new int[]{tone, tone});
        } else {
            setColors(FrostedSurface.colors(context));
        }
        invalidateSelf();
    }

    @Override
    public void setColor(int color) {
        solid = color;
        solidSet = true;
        // Keeps the requested color in solid for strength, but once frosting has failed the alpha
        // is forced opaque.
        super.setColor(failed ? (color | 0xFF000000) : color);
    }

    @Override
    public void setColors(int[] colors) {
        // A gradient fill is not a folder tint, so strength returns 1 after this.
        solidSet = false;
        super.setColors(colors);
    }

    // How far a folder's solid color sits between the closed and open colors, projected per channel.
    float strength(View view) {
        if (!solidSet || !isFolder(view)) {
            return 1f;
        }
        float projection = 0f;
        float length = 0f;
        // Four passes cover blue, green, red and alpha bytes; the result is solid's projection
        // onto the closed-to-open color line. Example: open 200, closed 100, solid 150 in every
        // channel gives dx 50 and dy 100 per channel, so 200 / 400 = 0.5.
        for (int shift = 0; shift < 32; shift += 8) {
            float start = (openColor >>> shift) & 0xFF;
            float end = (closedColor >>> shift) & 0xFF;
            float mid = (solid >>> shift) & 0xFF;
            float dx = mid - end;
            float dy = start - end;
            projection += dx * dy;
            length += dy * dy;
        }
        // Open and closed colors that are almost equal give no usable line, so full strength is
        // assumed.
        if (length < 1f) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, projection / length));
    }

    private void colors() {
        openColor = FrostedSurface.colors(context)[0];
        closedColor = FrostedSurface.closedFolderColor(context);
    }

    /**
     * Makes this the background surface of view; calling it again with the same view only
     * reapplies the opaque tone when blur is not allowed.
     */
    void bind(View view) {
        parentBlur = true;
        if (!allowed) {
            setColor(FrostedSurface.tone(context) | 0xFF000000);
        }
        if (host.get() == view) {
            return;
        }
        // Detaches the pre-draw listener and clears cached frames from any earlier host before
        // switching.
        unwatch();
        host = new WeakReference<>(view);
        synchronized (hosts) {
            hosts.put(view, this);
        }
        if (view.isAttachedToWindow()) {
            watch(view);
        }
        // Added for every new view bound; the host check makes listeners of earlier views do
        // nothing.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                if (host.get() == attached) {
                    watch(attached);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                if (host.get() == detached) {
                    unwatch();
                }
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // A theme switch is caught here on the next draw, before anything is painted.
        if (night != mode()) {
            refresh();
        }
        View view = host.get();
        // Frosting needs a live host, permission, no earlier failure and a hardware canvas,
        // because render nodes only draw there.
        if (view != null && allowed && !failed && canvas.isHardwareAccelerated()) {
            try {
                drawFrost(canvas, view);
            } catch (Throwable ignored) {
                // Any error disables frosting for good and refresh turns the fill opaque, so a
                // broken frame is not retried every draw.
                failed = true;
                refresh();
            }
        }
        // The gradient fill is painted over the blur, tinting it.
        super.draw(canvas);
        if (GlassRim.wanted(context) && context.getPackageName().equals(LAUNCHER)) {
            try {
                int chosenMode = GlassRim.mode(context);
                // Rebuilt when missing or when the chosen rim mode has changed since it was built.
                if (rim == null || rimMode != chosenMode) {
                    rim = GlassRim.of(context, radius());
                    rimMode = chosenMode;
                }
                // A folder's rim fades with how open its color shows it to be, clamped to 0..1;
                // rims below about 1% alpha are skipped.
                float alpha = view != null ? Math.max(0f, Math.min(1f, strength(view))) : 1f;
                Rect bounds = getBounds();
                if (alpha > 0.01f && !bounds.isEmpty()) {
                    int left = bounds.left;
                    int top = bounds.top;
                    int right = bounds.right;
                    int bottom = bounds.bottom;
                    // Corners are clamped to half the shorter side; a 40 px radius on a 60 by 200
                    // bounds becomes 30.
                    float corners = Math.min(radius(), Math.min(bounds.width(), bounds.height()) / 2f);
                    rim.draw(canvas, left, top, right, bottom, corners, Math.round(alpha * 255f));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Draws the blurred backdrop into canvas in the view's own coordinates; it returns early
     * without drawing when the view has no drag layer, no frame or no path up to that layer.
     */
    private void drawFrost(Canvas canvas, View view) throws Exception {
        ViewGroup layer = dragLayerOf(view);
        if (layer == null) {
            return;
        }
        Path clip = frame(view, this);
        if (clip == null) {
            return;
        }
        RectF frame = new RectF();
        clip.computeBounds(frame, true);
        if (frame.isEmpty()) {
            return;
        }
        Matrix map = new Matrix();
        View top = mapToLayer(view, layer, map);
        if (top == null) {
            return;
        }
        // Alpha is the product of all ancestor alphas below the layer; blur radius shrinks with a
        // folder's strength, e.g. 20 px at strength 0.5 gives 10.
        float alpha = effectiveAlpha(view, layer);
        int radius = Math.round(radiusPx * strength(view));
        int checkpoint = canvas.save();
        try {
            // Every frosted layer is confined to the panel shape, rounded corners included.
            canvas.clipPath(clip);
            // The platform background blur drawable, when available, draws first; its blur radius,
            // corner radius and alpha are set by name each frame.
            Drawable region = region(view);
            if (region != null) {
                Rect bounds = new Rect();
                frame.roundOut(bounds);
                region.setBounds(bounds);
                call(region, "setBlurRadius", radius);
                call(region, "setCornerRadius", cornerRadius(view, frame));
                region.setAlpha(Math.round(alpha * 255f));
                region.draw(canvas);
            }
            // map turns view coordinates into layer coordinates; the node is recorded in layer
            // space, so its inverse brings it back under the panel.
            Matrix undo = new Matrix();
            if (map.invert(undo)) {
                RectF local = new RectF(frame);
                map.mapRect(local);
                int count = recordUnder(layer, top, local, radius);
                if (count > 0) {
                    // Skipped when nothing was recorded, leaving an empty node undrawn.
                    canvas.concat(undo);
                    DRAW_NODE.invoke(canvas, node);
                }
            }
        } finally {
            canvas.restoreToCount(checkpoint);
        }
        // Stored after drawing so the pre-draw listener compares future frames against what is on
        // screen.
        lastFrame.set(frameInLayer(view, this, layer, null));
        lastAlpha = alpha;
    }

    // Records every layer child drawn below the panel into a blurred render node.
    private int recordUnder(ViewGroup layer, View view, RectF frame, int radius) throws Exception {
        init();
        if (node == null) {
            node = NODE.getConstructor(String.class).newInstance("ZenleZa local frost");
        }
        // Two blur radii of margin let pixels just outside the panel bleed into the blur edge.
        // Example: radiusPx 20 and frame (100,100,300,200) give area (60,60,340,240), then clipped
        // to the layer.
        int padding = radiusPx * 2;
        Rect area = new Rect();
        frame.roundOut(area);
        area.inset(-padding, -padding);
        // A panel entirely outside the layer records nothing.
        if (!area.intersect(0, 0, layer.getWidth(), layer.getHeight())) {
            return 0;
        }
        POSITION.invoke(node, area.left, area.top, area.right, area.bottom);
        // Blur effects are rebuilt only when the radius changes; radius 0 clears the effect.
        if (radius != effectRadius) {
            effect = radius > 0 ? CREATE_BLUR.invoke(null, (float) radius, (float) radius, Shader.TileMode.CLAMP) : null;
            effectRadius = radius;
        }
        SET_EFFECT.invoke(node, effect);
        // Tops holding another active panel are drawn by recordPanel, since their own render nodes
        // would include a frosted background.
        Set<View> covered = activeTops(layer);
        Canvas recorder = (Canvas) BEGIN.invoke(node, area.width(), area.height());
        int drawn = 0;
        try {
            // Child render nodes are positioned in the layer's content coordinates, so this moves
            // them into the node's local space after scrolling.
            recorder.translate(-area.left - layer.getScrollX(), -area.top - layer.getScrollY());
            for (int index = 0; index < layer.getChildCount(); index++) {
                View child = layer.getChildAt(index);
                // Only visible, non-transparent children that drawnUnder places below this panel's
                // top are captured.
                if (!drawnUnder(layer, child, view) || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f) {
                    continue;
                }
                if (covered.contains(child)) {
                    drawn += recordPanel(recorder, child);
                    continue;
                }
                // The private mRenderNode field of the child, read reflectively; a child with no
                // node is skipped.
                Object target = RENDER_NODE.get(child);
                if (target == null) {
                    continue;
                }
                DRAW_NODE.invoke(recorder, target);
                drawn++;
            }
        } finally {
            // Recording is always ended, even when a child's draw throws.
            END.invoke(node, null);
        }
        return drawn;
    }

    /**
     * Redraws a covered panel's top view by its background copy and its children's render nodes,
     * returning 1 if drawn and 0 if skipped.
     */
    private static int recordPanel(Canvas canvas, View view) throws Exception {
        // Non-groups, hidden views and views under 0.99 alpha are not redrawn.
        if (!(view instanceof ViewGroup) || view.getVisibility() != View.VISIBLE || view.getAlpha() < 0.99f) {
            return 0;
        }
        ViewGroup group = (ViewGroup) view;
        int checkpoint = canvas.save();
        try {
            canvas.translate(view.getLeft(), view.getTop());
            canvas.concat(view.getMatrix());
            Drawable background = view.getBackground();
            // A fresh copy is drawn so the live background's state is untouched; a copy that is
            // itself a BackdropSurface is skipped.
            if (background != null && background.getConstantState() != null) {
                Drawable copy = background.getConstantState().newDrawable();
                if (!(copy instanceof BackdropSurface)) {
                    copy.setBounds(background.getBounds());
                    copy.draw(canvas);
                }
            }
            // Child render nodes carry their own position, so only the group's offset, matrix and
            // scroll are applied.
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f) {
                    continue;
                }
                Object target = RENDER_NODE.get(child);
                if (target != null) {
                    DRAW_NODE.invoke(canvas, target);
                }
            }
        } finally {
            canvas.restoreToCount(checkpoint);
        }
        return 1;
    }

    private Drawable region(View view) {
        // Boolean.FALSE marks an earlier failure, so the platform drawable is never requested
        // again until the instance is discarded.
        if (regionRoot == Boolean.FALSE) {
            return null;
        }
        try {
            Object root = call(view, "getViewRootImpl");
            if (root == null) {
                return null;
            }
            Drawable drawable = region;
            // A new drawable is made when none exists or when the view now belongs to a different
            // view root.
            if (drawable == null || regionRoot != root) {
                drawable = (Drawable) call(root, "createBackgroundBlurDrawable");
                try {
                    // Tries to make the drawable's own tint transparent; failure is ignored and
                    // the drawable is still used.
                    call(drawable, "setColor", 0);
                } catch (Throwable ignored) {
                }
                region = drawable;
                regionRoot = root;
            }
            return drawable;
        } catch (Throwable ignored) {
            if (regionRoot != Boolean.FALSE) {
                regionRoot = Boolean.FALSE;
            }
            return null;
        }
    }

    /**
     * Returns the panel's clip shape in view coordinates, or null when there is nothing to frost.
     */
    static Path frame(View view, BackdropSurface background) {
        Path path = new Path();
        if (isFolder(view)) {
            try {
                Object value = LauncherFeatures.get(view, "mClipPath");
                // mClipPath may be a Path or an object holding one in a field named path.
                Path clip = value instanceof Path ? (Path) value : value != null ? (Path) LauncherFeatures.get(value, "path") : null;
                if (clip != null && !clip.isEmpty()) {
                    path.set(clip);
                    return path;
                }
                // A folder whose clip is present but empty and whose color is under halfway to
                // open is treated as closed and not frosted.
                if (value != null && background.strength(view) < 0.5f) {
                    return null;
                }
            } catch (Throwable ignored) {
            }
        }
        Rect bounds = background.getBounds();
        if (bounds.isEmpty()) {
            return null;
        }
        RectF frame = new RectF(bounds);
        float radius = background.radius();
        try {
            // A view clipping to a rectangular outline uses that rectangle and radius instead,
            // limited to the drawable bounds.
            if (view.getClipToOutline() && view.getOutlineProvider() != null) {
                Outline outline = new Outline();
                view.getOutlineProvider().getOutline(view, outline);
                Rect frameBounds = new Rect();
                if (Boolean.TRUE.equals(call(outline, "getRect", frameBounds)) && !frameBounds.isEmpty()) {
                    frame.set(frameBounds);
                    radius = ((Number) call(outline, "getRadius")).floatValue();
                    frame.intersect(new RectF(bounds));
                }
            }
        } catch (Throwable ignored) {
        }
        // Corners are clamped between 0 and half the shorter side of the frame.
        float corner = Math.max(0f, Math.min(radius, Math.min(frame.width(), frame.height()) / 2f));
        path.addRoundRect(frame, corner, corner, Path.Direction.CW);
        return path;
    }

    /**
     * True when this drawable is what the view paints as background: a folder's mBackground field,
     * or the view's background otherwise.
     */
    boolean owns(View view) {
        if (isFolder(view)) {
            try {
                return LauncherFeatures.get(view, "mBackground") == this;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return view.getBackground() == this;
    }

    /**
     * Reads getCornerRadius by name; 0 if that fails.
     */
    float radius() {
        try {
            return ((Number) call(this, "getCornerRadius")).floatValue();
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private float cornerRadius(View view, RectF frame) {
        return Math.max(0f, Math.min(radius(), Math.min(frame.width(), frame.height()) / 2f));
    }

    /**
     * Returns the panel's frame bounds in layer coordinates, or an empty rectangle when it cannot
     * be mapped; if shape is given it receives the transformed path.
     */
    static RectF frameInLayer(View view, BackdropSurface background, ViewGroup layer, Path shape) {
        RectF result = new RectF();
        Path local = frame(view, background);
        Matrix map = new Matrix();
        if (local == null || mapToLayer(view, layer, map) == null) {
            return result;
        }
        local.transform(map);
        if (shape != null) {
            shape.set(local);
        }
        local.computeBounds(result, true);
        return result;
    }

    // Accumulates the transform into the layer and returns the layer's direct child containing the view.
    static View mapToLayer(View view, ViewGroup layer, Matrix result) {
        result.reset();
        View current = view;
        while (true) {
            Matrix local = new Matrix(current.getMatrix());
            ViewParent parent = current.getParent();
            if (!(parent instanceof ViewGroup)) {
                return null;
            }
            ViewGroup next = (ViewGroup) parent;
            // Each step applies the view's own matrix, then its offset inside the parent minus the
            // parent's scroll; postConcat applies inner steps first.
            local.postTranslate(current.getLeft() - next.getScrollX(), current.getTop() - next.getScrollY());
            result.postConcat(local);
            if (next == layer) {
                return current;
            }
            current = next;
        }
    }

    /**
     * Multiplies alphas from view up to, but not including, layer, clamped to 0..1; if layer is
     * never met the walk runs to the root.
     */
    static float effectiveAlpha(View view, ViewGroup layer) {
        float value = 1f;
        View current = view;
        while (current != null && current != layer) {
            value *= current.getAlpha();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Decides whether candidate is drawn before panel: never itself or a drag view, always when
     * the panel is a drag view, else lower Z first, then lower child index.
     */
    static boolean drawnUnder(ViewGroup layer, View candidate, View panel) {
        if (candidate == panel) {
            return false;
        }
        if (isDragView(candidate)) {
            return false;
        }
        if (isDragView(panel)) {
            return true;
        }
        float candidateZ = candidate.getZ();
        float panelZ = panel.getZ();
        if (candidateZ != panelZ) {
            return candidateZ < panelZ;
        }
        return layer.indexOfChild(candidate) < layer.indexOfChild(panel);
    }

    static boolean isDragView(View view) {
        if (dragViewType == null && !dragViewMissing) {
            try {
                dragViewType = LauncherFeatures.type("dragndrop.DragView");
            } catch (Throwable ignored) {
                dragViewMissing = true;
            }
        }
        if (dragViewType != null) {
            return dragViewType.isInstance(view);
        }
        // Without the launcher type, any class in the hierarchy whose name ends with DragView
        // counts.
        Class<?> current = view.getClass();
        while (current != null) {
            if (current.getName().endsWith("DragView")) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Nearest ancestor of the drag layer type, or null when that type is missing or no ancestor
     * matches.
     */
    static ViewGroup dragLayerOf(View view) {
        Class<?> type = dragLayerType();
        if (type == null) {
            return null;
        }
        ViewParent current = view.getParent();
        while (current != null) {
            if (type.isInstance(current)) {
                return (ViewGroup) current;
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * Maps each frosted panel in layer to the layer child containing it; the map is copied under
     * the lock so drawing never holds it.
     */
    static Map<View, View> active(ViewGroup layer) {
        Map<View, View> result = new HashMap<>();
        List<Map.Entry<View, BackdropSurface>> entries;
        synchronized (hosts) {
            entries = new ArrayList<>(hosts.entrySet());
        }
        for (Map.Entry<View, BackdropSurface> entry : entries) {
            View view = entry.getKey();
            BackdropSurface background = entry.getValue();
            // Skips stale, disallowed, failed, detached or hidden panels, ones in another layer,
            // and views whose background has since been replaced.
            if (view == null || background == null || background.host.get() != view
                    || !background.allowed || background.failed
                    || !view.isAttachedToWindow() || !view.isShown()
                    || dragLayerOf(view) != layer || !background.owns(view)) {
                continue;
            }
            View top = mapToLayer(view, layer, new Matrix());
            if (top != null) {
                result.put(view, top);
            }
        }
        return result;
    }

    static Set<View> activeTops(ViewGroup layer) {
        return new HashSet<>(active(layer).values());
    }

    // Clips opaque frosted panels out of children drawn beneath them; afterDrawChild restores the clip.
    static void beforeDrawChild(ViewGroup host, Canvas canvas, View child) {
        int checkpoint = -1;
        try {
            // Only hardware canvases are clipped, matching the condition under which panels frost.
            Map<View, View> panels = canvas.isHardwareAccelerated() ? active(host) : null;
            if (panels != null && !panels.isEmpty()) {
                for (Map.Entry<View, View> entry : panels.entrySet()) {
                    View view = entry.getKey();
                    View top = entry.getValue();
                    if (top == child) {
                        continue;
                    }
                    BackdropSurface background;
                    synchronized (hosts) {
                        background = hosts.get(view);
                    }
                    // A panel is clipped out only for children drawn beneath it and only when its
                    // combined alpha is at least 0.99, i.e. effectively opaque.
                    if (background == null || !drawnUnder(host, child, top)
                            || effectiveAlpha(view, host) < 0.99f) {
                        continue;
                    }
                    Path shape = new Path();
                    if (frameInLayer(view, background, host, shape).isEmpty()) {
                        continue;
                    }
                    // The canvas is saved once, on the first clip, however many panels apply.
                    if (checkpoint < 0) {
                        checkpoint = canvas.save();
                    }
                    canvas.clipPath(shape, Region.Op.DIFFERENCE);
                }
            }
        } catch (Throwable ignored) {
        }
        // Always pushes, -1 when nothing was clipped, so each afterDrawChild pops the matching
        // entry.
        saves.push(checkpoint);
    }

    /**
     * Must follow every beforeDrawChild for the same child; -1 entries restore nothing.
     */
    static void afterDrawChild(Canvas canvas) {
        Integer checkpoint = saves.poll();
        if (checkpoint != null && checkpoint >= 0) {
            canvas.restoreToCount(checkpoint);
        }
    }

    /**
     * Installs at most one pre-draw listener, since a non-null preDraw returns early.
     */
    private void watch(View view) {
        if (preDraw != null) {
            return;
        }
        preDraw = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    if (!allowed || failed) {
                        return true;
                    }
                    ViewGroup layer = dragLayerOf(view);
                    if (layer == null) {
                        return true;
                    }
                    RectF next = frameInLayer(view, BackdropSurface.this, layer, null);
                    float nextAlpha = effectiveAlpha(view, layer);
                    // changed compares with the last drawn frame; requested means an invalidate
                    // for exactly this frame and alpha is already pending.
                    boolean changed = !next.equals(lastFrame) || nextAlpha != lastAlpha;
                    boolean requested = next.equals(requestedFrame) && nextAlpha == requestedAlpha;
                    if (changed && !requested) {
                        requestedFrame.set(next);
                        requestedAlpha = nextAlpha;
                        // Both are invalidated because the blur follows the view while the layer's
                        // children are clipped around it.
                        view.invalidate();
                        layer.invalidate();
                    }
                } catch (Throwable ignored) {
                }
                // Always true, so drawing is never cancelled.
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDraw);
    }

    private void unwatch() {
        View view = host.get();
        if (view != null && preDraw != null && view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnPreDrawListener(preDraw);
        }
        preDraw = null;
        // Resetting frames and alphas makes the next watch treat any position as new.
        lastFrame.setEmpty();
        lastAlpha = -1f;
        requestedFrame.setEmpty();
        requestedAlpha = -1f;
        // A failure marker survives unwatch so the platform drawable is not retried.
        if (regionRoot != Boolean.FALSE) {
            region = null;
            regionRoot = null;
        }
    }

    static boolean isFolder(View view) {
        if (folderType == null && !folderMissing) {
            try {
                folderType = LauncherFeatures.type("folder.Folder");
            } catch (Throwable ignored) {
                folderMissing = true;
            }
        }
        return folderType != null && folderType.isInstance(view);
    }

    /**
     * Looks up every handle once; NODE is assigned last, so a lookup that throws leaves NODE null
     * and the lookup is repeated on the next call.
     */
    static void init() throws Exception {
        if (NODE != null) {
            return;
        }
        Class<?> node = Class.forName("android.graphics.RenderNode");
        Class<?> effect = Class.forName("android.graphics.RenderEffect");
        BEGIN = node.getMethod("beginRecording", int.class, int.class);
        END = node.getMethod("endRecording");
        POSITION = node.getMethod("setPosition", int.class, int.class, int.class, int.class);
        SET_EFFECT = node.getMethod("setRenderEffect", effect);
        CREATE_BLUR = effect.getMethod("createBlurEffect", float.class, float.class, Shader.TileMode.class);
        DRAW_NODE = Canvas.class.getMethod("drawRenderNode", node);
        Field field = View.class.getDeclaredField("mRenderNode");
        field.setAccessible(true);
        RENDER_NODE = field;
        NODE = node;
    }

    /**
     * Cached with its missing flag, so a failed lookup is not repeated.
     */
    static Class<?> dragLayerType() {
        if (dragLayer == null && !dragLayerMissing) {
            try {
                dragLayer = LauncherFeatures.type("dragndrop.DragLayer");
            } catch (Throwable ignored) {
                dragLayerMissing = true;
            }
        }
        return dragLayer;
    }

    /**
     * Routes every by-name method call in this class through LauncherFeatures.call.
     */
    static Object call(Object target, String name, Object... args) {
        return LauncherFeatures.call(target, name, args);
    }
}
