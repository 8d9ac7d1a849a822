/*
 * Adds a frosted, blurred band under the app drawer's search container while its app list is
 * scrolled. install arranges for bind to run after each AllAppsRecyclerView is built. bind creates
 * an Edge, stores it in edges keyed by the list, and hooks the list's draw and the host's
 * drawOnScrim once per Method. On each pre-draw the Edge recomputes its band geometry, gradients
 * and strength, and it is listed in hosts while visible. Three drawing paths share that state: the
 * host background (HeaderBackdrop) paints the blurred band, the draw hook fades the list's own
 * content under it, and the drawOnScrim hook blanks the header paint meanwhile.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class DrawerScrollEdges {

    /**
     * Maps each host view to the Edge whose band is currently visible (alpha above zero).
     * onPreDraw adds and removes entries and the drawOnScrim hook reads them. Weak keys let a
     * discarded view drop out without explicit removal.
     */
    private static final Map<View, Edge> hosts = new WeakHashMap<>();
    /**
     * Maps each list view to its Edge. bind fills it and detach clears it; the draw hook looks up
     * the drawing list here.
     */
    private static final Map<View, Edge> edges = new WeakHashMap<>();
    /**
     * Methods already hooked, so each drawOnScrim method is hooked once however many hosts bind.
     */
    private static final Set<Method> headerHooks = new HashSet<>();
    /**
     * Same for draw(Canvas): one hook serves every list instance through the edges lookup.
     */
    static final Set<Method> listHooks = new HashSet<>();

    static void install() {
        try {
            Xp.hookAllConstructors(
                    LauncherFeatures.type("allapps.AllAppsRecyclerView"),
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                View v = (View) param.thisObject;
                                // Once an instance carries the marker, later callbacks for it
                                // return early, so bind is posted at most once per view.
                                if (Xp.getAdditionalInstanceField(v, "zenleza_drawer_edge") != null)
                                    return;
                                Xp.setAdditionalInstanceField(v, "zenleza_drawer_edge", Boolean.TRUE);
                                // Posting defers bind until after the constructor returns.
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bind(v);
                                    }
                                });
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    static void bind(final View list) {
        try {
            // bind stops quietly unless a launcher activity, its apps view and that view's search
            // container all exist.
            Activity activity = LauncherFeatures.activity.get();
            if (activity == null)
                return;
            Object view = LauncherFeatures.call(activity, "getAppsView");
            Object search = LauncherFeatures.get(view, "mSearchContainer");
            if (!(view instanceof View) || !(search instanceof View))
                return;
            // Only a list in the same view tree as the apps view is bound; other
            // AllAppsRecyclerView instances are left alone.
            if (list.getRootView() != ((View) view).getRootView())
                return;
            Edge edge = new Edge(list, (View) view, (View) search, activity);
            edges.put(list, edge);
            hookHeader((View) view);
            hookList(list);
            // The Edge listens for pre-draw to refresh its state each frame, and for detach to
            // undo its changes.
            list.getViewTreeObserver().addOnPreDrawListener(edge);
            list.addOnAttachStateChangeListener(edge);
        } catch (Throwable ignored) {
        }
    }

    static void hookList(View list) {
        Class<?> type = list.getClass();
        // Walks up from the runtime class to the first class that declares draw(Canvas) and hooks
        // that one. A class without it throws NoSuchMethodException and the search moves to the
        // superclass; any other error stops the search.
        while (type != null) {
            try {
                Method draw = type.getDeclaredMethod("draw", Canvas.class);
                if (listHooks.add(draw)) {
                    Xp.hookMethod(draw, new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param param) {
                            Edge edge = edges.get(param.thisObject);
                            // Skipped while Edge.draw is capturing the list for the blur, and
                            // while no band is visible.
                            if (edge == null || edge.recording || !(edge.alpha > 0f))
                                return;
                            if (SurfaceStyle.get(edge.list.getContext()) != SurfaceStyle.FROSTED)
                                return;
                            // The layer covers the list's visible area in its scrolled coordinates
                            // (scrollY 0 and a 1000×2000 list give 0,0 to 1000,2000). Everything
                            // the list draws lands in it, so the after step can erase part of it
                            // before compositing.
                            edge.saved = ((Canvas) param.args[0]).saveLayer(
                                    edge.list.getScrollX(),
                                    edge.list.getScrollY(),
                                    edge.list.getScrollX() + edge.list.getWidth(),
                                    edge.list.getScrollY() + edge.list.getHeight(),
                                    null);
                            // masking pairs the two callbacks: the after step only restores a
                            // layer that this step saved.
                            edge.masking = true;
                        }

                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            Edge edge = edges.get(param.thisObject);
                            if (edge == null || !edge.masking || edge.recording)
                                return;
                            Canvas canvas = (Canvas) param.args[0];
                            // fade uses DST_IN, so drawing it multiplies the layer's alpha by the
                            // gradient's alpha and hides list content under the upper part of the
                            // band.
                            canvas.drawPaint(edge.fade);
                            canvas.restoreToCount(edge.saved);
                            edge.masking = false;
                        }
                    });
                }
                return;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    /* Hides the header paint and protection color while drawOnScrim runs, so the edge shows through. */
    static void hookHeader(View host) {
        Class<?> type = host.getClass();
        // The walk stops below View. The first class that declares any method named drawOnScrim
        // has all those overloads hooked, and the search ends there.
        while (type != null && type != View.class) {
            boolean found = false;
            for (final Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals("drawOnScrim"))
                    continue;
                found = true;
                if (headerHooks.add(method)) {
                    Xp.hookMethod(method, new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param param) {
                            // Only hosts with a visible band are in hosts, so a drawer scrolled to
                            // the top draws its header unchanged.
                            Edge edge = hosts.get(param.thisObject);
                            if (edge == null || edge.alpha <= 0f)
                                return;
                            if (SurfaceStyle.get(edge.list.getContext()) != SurfaceStyle.FROSTED)
                                return;
                            // The current alpha and protection color are saved before zeroing, so
                            // the after callback can put back exactly what was there.
                            if (edge.headerPaint != null) {
                                edge.headerAlpha = edge.headerPaint.getAlpha();
                                edge.headerPaint.setAlpha(0);
                            }
                            edge.protection = LauncherFeatures.get(edge.host, "mHeaderProtectionColor");
                            LauncherFeatures.set(edge.host, "mHeaderProtectionColor", 0);
                            edge.headerHidden = true;
                        }

                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            Edge edge = hosts.get(param.thisObject);
                            // headerHidden pairs the callbacks, so nothing is restored unless the
                            // before step changed it.
                            if (edge == null || !edge.headerHidden)
                                return;
                            if (edge.headerPaint != null)
                                edge.headerPaint.setAlpha(edge.headerAlpha);
                            if (edge.protection != null)
                                LauncherFeatures.set(edge.host, "mHeaderProtectionColor", edge.protection);
                            edge.headerHidden = false;
                        }
                    });
                }
            }
            if (found)
                return;
            type = type.getSuperclass();
        }
    }

    /**
     * Ties one bound list to its drawer host. It is a Drawable that paints the blurred band, a
     * pre-draw listener that recomputes it, and a detach listener that tears it down.
     */
    private static final class Edge extends Drawable implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

        final View list;
        final View host;
        final View search;
        final Activity activity;
        final HeaderBackdrop backdrop;
        final Paint headerPaint;
        final boolean clipPadding;
        final boolean clipChildren;
        /**
         * d holds the display density; every dp offset below is multiplied by it.
         */
        final float d;
        /**
         * offset reads computeVerticalScrollOffset and content calls dispatchDraw, both through
         * reflection. Either may be null; scroll() and draw absorb that in their catch blocks.
         */
        final Method offset;
        final Method content;
        /**
         * nativeClip keeps the list's own clip bounds while clipOverridden says they were cleared,
         * so they can be put back.
         */
        final Rect nativeClip = new Rect();
        final Rect clipProbe = new Rect();
        final Path sheet = new Path();
        final RectF sheetBounds = new RectF();
        final Paint tint = new Paint();
        final Paint mask = new Paint();
        final Paint layer = new Paint();
        final Paint upperMask = new Paint();
        /**
         * The gradient arrays have 65 entries, matching stops whose positions are i/64 from 0 to
         * 1. The mask colors carry only an alpha byte over white because DST_IN uses only alpha;
         * tintStops carry alpha over black.
         */
        final int[] upperStops = new int[65];
        final Paint fade = new Paint();
        final int[] blurStops = new int[65];
        final int[] sharpStops = new int[65];
        final int[] tintStops = new int[65];
        final float[] stops = new float[65];
        final RectF localBand = new RectF();
        final RectF band = new RectF();
        /**
         * Window positions are refreshed each frame; offsets between views are differences of
         * these.
         */
        final int[] listAt = new int[2];
        final int[] hostAt = new int[2];
        final int[] searchAt = new int[2];
        final Object[] empty = new Object[0];
        /**
         * Argument arrays reused for the reflective calls.
         */
        final Object[] args = new Object[1];
        SoftScrollEdges.NativeBlur blur;
        /**
         * Band strength from 0 to 1, set by onPreDraw; draw and both hooks do nothing while it is
         * zero.
         */
        float alpha;
        float captureTop;
        /**
         * These starting values differ from anything computed (top is at least 0, strength lies in
         * 0..1), so the first frames always build the shaders.
         */
        float lastFadeTop = Float.NaN;
        float lastFadeBottom = Float.NaN;
        float lastFadeAlpha = -1f;
        int captureHeight;
        int pad;
        int width;
        int height;
        int lastColor;
        int lastOffset = -1;
        int saved;
        float lastTop = -1f;
        float lastBottom = -1f;
        boolean clipOverridden;
        boolean configured;
        boolean failed;
        boolean masking;
        /**
         * True while draw captures the list into the blur, so neither draw nor the list hook acts
         * on that capture.
         */
        boolean recording;
        boolean upperEnabled;
        boolean headerHidden;
        int headerAlpha;
        Object protection;

        Edge(View list, View host, View search, Activity activity) {
            this.list = list;
            this.host = host;
            this.search = search;
            this.activity = activity;
            // Unwraps an earlier HeaderBackdrop, so a second Edge for the same host wraps the real
            // background rather than another wrapper.
            Drawable existing = host.getBackground();
            if (existing instanceof HeaderBackdrop)
                existing = ((HeaderBackdrop) existing).original;
            this.backdrop = new HeaderBackdrop(this, existing);
            Object paint = LauncherFeatures.get(host, "mHeaderPaint");
            this.headerPaint = paint instanceof Paint ? (Paint) paint : null;
            // The original clip flags, put back by restore.
            this.clipPadding = list instanceof ViewGroup && ((ViewGroup) list).getClipToPadding();
            this.clipChildren = host instanceof ViewGroup && ((ViewGroup) host).getClipChildren();
            this.d = list.getResources().getDisplayMetrics().density;
            this.offset = find(list, "computeVerticalScrollOffset");
            this.content = find(list, "dispatchDraw", Canvas.class);
            // All three mask paints use DST_IN: drawing one keeps the destination only where the
            // gradient is opaque.
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            upperMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        /**
         * Searches the class and its superclasses for a declared method with that name and those
         * parameter types, makes it accessible and returns it; returns null when none matches.
         */
        static Method find(View view, String name, Class<?>... types) {
            Class<?> type = view.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    return method;
                } catch (Throwable ignored) {
                    type = type.getSuperclass();
                }
            }
            return null;
        }

        /**
         * Smoothstep clamped to 0..1 (3t²−2t³): 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with flat
         * ends.
         */
        static float smooth(float value) {
            float t = Math.max(0f, Math.min(1f, value));
            return t * t * (3f - 2f * t);
        }

        /**
         * One minus the quintic smootherstep, then cubed: 0 gives 1, 0.5 gives (1−0.5)³ = 0.125
         * and 1 gives 0, so the value falls steeply and lingers near zero.
         */
        static float tail(float value) {
            float t = Math.max(0f, Math.min(1f, value));
            t = 1f - t * t * t * (t * (t * 6f - 15f) + 10f);
            return t * t * t;
        }

        /**
         * Prefers the list's computed scroll offset and falls back to getScrollY when the
         * reflective call fails.
         */
        int scroll() {
            try {
                return ((Number) offset.invoke(list, empty)).intValue();
            } catch (Throwable ignored) {
                return list.getScrollY();
            }
        }

        @Override
        public boolean onPreDraw() {
            try {
                // The band is shown only in FROSTED style while both the list and the search
                // container are shown.
                boolean eligible = SurfaceStyle.get(list.getContext()) == SurfaceStyle.FROSTED
                        && list.isShown()
                        && search.isShown();
                if (eligible) {
                    // Configuration runs once per eligible stretch. It turns off clipToPadding on
                    // the list and clipChildren on the host, and installs the backdrop as the host
                    // background. Leaving eligibility undoes all of it through restore.
                    if (!configured) {
                        configured = true;
                        if (list instanceof ViewGroup)
                            ((ViewGroup) list).setClipToPadding(false);
                        if (host instanceof ViewGroup)
                            ((ViewGroup) host).setClipChildren(false);
                        if (host.getBackground() != backdrop)
                            host.setBackground(backdrop);
                    }
                } else if (configured) {
                    restore();
                }

                int scrolled = scroll();
                // Strength rises linearly with scroll and caps at 16 dp: with density 2, a 16 px
                // scroll gives 0.5 and 32 px or more gives 1. It is zero at the top of the list or
                // when not eligible.
                float next = eligible && list.canScrollVertically(-1)
                        ? Math.min(1f, Math.max(0, scrolled) / (d * 16f)) : 0f;
                // At zero strength the list's clip is restored, the host leaves hosts and
                // everything redraws once; later zero frames return without work.
                if (next == 0f) {
                    if (clipOverridden) {
                        list.setClipBounds(nativeClip);
                        clipOverridden = false;
                    }
                    if (this.alpha != 0f) {
                        this.alpha = 0f;
                        if (hosts.get(host) == this)
                            hosts.remove(host);
                        backdrop.invalidateSelf();
                        list.invalidate();
                        invalidateSelf();
                    }
                    return true;
                }
                // While the band is shown, any clip bounds set on the list are saved and cleared.
                if (list.getClipBounds(clipProbe)) {
                    nativeClip.set(clipProbe);
                    clipOverridden = true;
                    list.setClipBounds(null);
                }

                list.getLocationInWindow(listAt);
                host.getLocationInWindow(hostAt);
                search.getLocationInWindow(searchAt);
                boolean dark = FrostedSurface.dark(list.getContext());
                boolean superDark = SuperDark.inEffect(list.getContext());
                // Geometry is in host coordinates. searchBottom is the search container's bottom
                // relative to the host. The band starts 48 dp (dark) or 36 dp above the search
                // top, clamped at 0, and ends 35 dp below searchBottom.
                float searchBottom = searchAt[1] - hostAt[1] + search.getHeight();
                float top = Math.max(0f, searchAt[1] - hostAt[1] - (dark ? 48 : 36) * d);
                float bottom = searchBottom + 35f * d;
                int previousColor = lastColor;
                // The local tint is the color (black under SuperDark, otherwise 0); this.tint is
                // the Paint. previousColor keeps the old color for the repaint check below.
                int tint = superDark ? Color.BLACK : 0;
                // Shaders and the path are rebuilt only when the band edges, tint color or host
                // size change.
                if (top != lastTop || bottom != lastBottom || tint != lastColor
                        || width != host.getWidth() || height != host.getHeight()) {
                    lastTop = top;
                    lastBottom = bottom;
                    lastColor = tint;
                    upperEnabled = dark;
                    width = host.getWidth();
                    height = host.getHeight();
                    setBounds(0, 0, width, height);
                    band.set(0f, top, width, bottom);
                    // The sheet runs from the band top to 32 dp past the host bottom with 28 dp
                    // corners, so only its top corners fall inside the host.
                    sheetBounds.set(0f, top, width, height + 32f * d);
                    sheet.reset();
                    sheet.addRoundRect(sheetBounds, 28f * d, 28f * d, Path.Direction.CW);
                    // pad is twice the blur radius and at least 2. A radius of 10 gives pad 20,
                    // captureTop = top − 20 and captureHeight = band height + 40, leaving margin
                    // above and below the band.
                    pad = Math.max(1, FrostedSurface.depthBlurRadius(list.getContext())) << 1;
                    captureTop = top - pad;
                    captureHeight = Math.max(1, (int) Math.ceil(bottom - top) + (pad << 1));
                    // split is the fraction of the band at which the point 16 dp above
                    // searchBottom falls, clamped to 0.01..0.98. With top 100, bottom 300 and that
                    // point at 200, split is 0.5.
                    float split = Math.max(0.01f, Math.min(0.98f, (searchBottom - 16f * d - top) / (bottom - top)));
                    float softness = split * (dark ? 0.35f : 0.65f);
                    for (int i = 0; i < stops.length; i++) {
                        float stop = i / (float) (stops.length - 1);
                        stops[i] = stop;
                        // In blurStops, active stays 1 up to split and then tails off to 0 at the
                        // band bottom, while weight ramps in over the first softness fraction
                        // (0.35 or 0.65 of split). With split 0.5 in dark mode, the blur fades in
                        // over the top 17.5%, is full to the middle and is 0.125 strong at stop
                        // 0.75. SuperDark scales it by 0.6.
                        float active = tail((stop - split) / (1f - split));
                        float weight = smooth(stop / Math.max(0.01f, softness));
                        blurStops[i] = (Math.round(weight * 255f * active * (superDark ? 0.6f : 1f)) << 24) | 0x00ffffff;
                        // The upper gradient is a bump that rises over the first 22% of the band
                        // and is gone by 60%, peaking at 0.65 of full alpha, or 0.35 under
                        // SuperDark.
                        float upper = smooth(stop / 0.22f) * (1f - smooth((stop - 0.22f) / 0.38f));
                        upperStops[i] = (Math.round(upper * 255f * (superDark ? 0.35f : 0.65f)) << 24) | 0x00ffffff;
                        // tintStops fade the tint's alpha from full at the band top to zero at the
                        // bottom, reaching zero already at 80% under SuperDark. With tint 0 every
                        // stop is transparent.
                        float alphaStop = superDark ? stop / 0.8f : stop;
                        float level = 1f - smooth(alphaStop);
                        tintStops[i] = Math.round(Color.alpha(tint) * level) << 24;
                    }
                    upperMask.setShader(new LinearGradient(0f, top, 0f, bottom,
                            upperStops, stops, Shader.TileMode.CLAMP));
                    this.tint.setShader(new LinearGradient(0f, top, 0f, bottom,
                            tintStops, stops, Shader.TileMode.CLAMP));
                    mask.setShader(new LinearGradient(0f, top, 0f, bottom,
                            blurStops, stops, Shader.TileMode.CLAMP));
                    invalidateSelf();
                }

                // The native blur is tried once on API 31 and later. A failure sets failed, so
                // later frames do not retry and draw paints only the tint.
                if (!failed && blur == null && Build.VERSION.SDK_INT >= 31) {
                    try {
                        blur = new SoftScrollEdges.NativeBlur(FrostedSurface.depthBlurRadius(list.getContext()));
                    } catch (Throwable ignored) {
                        failed = true;
                    }
                }

                // The list's fade is refreshed when the strength, scroll offset or tint color
                // changed.
                if (this.alpha != next || lastOffset != scrolled || previousColor != tint) {
                    // Converts the band from host to list coordinates: subtracting the list's
                    // offset in the host and adding its scrollY matches the canvas that the draw
                    // hook masks.
                    float fadeTop = top - (listAt[1] - hostAt[1]) + this.list.getScrollY();
                    localBand.set(
                            0f,
                            fadeTop,
                            list.getWidth(),
                            bottom - (listAt[1] - hostAt[1]) + list.getScrollY());
                    float sharp = Math.max(0.01f, Math.min(0.98f,
                            (searchBottom - 16f * d - top) / (bottom - top)));
                    // The fade shader is rebuilt only when its edges or the strength moved.
                    if (lastFadeTop != fadeTop
                            || lastFadeBottom != localBand.bottom
                            || lastFadeAlpha != next) {
                        for (int i = 0; i < stops.length; i++) {
                            float active = tail((stops[i] - sharp) / (1f - sharp));
                            // Each stop's alpha is 1 − active×strength. Above sharp, active is 1,
                            // so at full strength the list is cleared there; toward the band
                            // bottom the list becomes opaque again. CLAMP carries the first stop
                            // above the band, so list content above it is cleared the same way.
                            sharpStops[i] = (Math.round((1f - active * next) * 255f) << 24) | 0x00ffffff;
                        }
                        fade.setShader(new LinearGradient(0f, fadeTop, 0f, localBand.bottom,
                                sharpStops, stops, Shader.TileMode.CLAMP));
                        lastFadeTop = fadeTop;
                        lastFadeBottom = localBand.bottom;
                        lastFadeAlpha = next;
                    }
                    this.alpha = next;
                    lastOffset = scrolled;
                    // Listing the Edge in hosts turns on the drawOnScrim hook for this host.
                    hosts.put(host, this);
                    backdrop.invalidateSelf();
                    list.invalidate();
                    invalidateSelf();
                }
            } catch (Throwable ignored) {
                // Any failure hides the band for this frame; returning true never cancels the
                // draw.
                alpha = 0f;
            }
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // Called through HeaderBackdrop, so the canvas is in host coordinates.
            if (alpha <= 0f || recording)
                return;
            if (SurfaceStyle.get(list.getContext()) != SurfaceStyle.FROSTED)
                return;
            boolean drawn = false;
            // Capture runs only on a hardware canvas. The list's content is drawn through
            // dispatchDraw into the blur's recording canvas, shifted so it lands at its host
            // position with captureTop as the capture's origin.
            if (blur != null && canvas.isHardwareAccelerated()) {
                try {
                    recording = true;
                    Canvas source = blur.begin(width, captureHeight);
                    source.translate(
                            listAt[0] - hostAt[0] - list.getScrollX(),
                            listAt[1] - hostAt[1] - list.getScrollY() - captureTop);
                    args[0] = source;
                    content.invoke(list, args);
                    args[0] = null;
                    blur.end();
                    drawn = true;
                } catch (Throwable ignored) {
                    // A failed capture is closed with finish, and no blur is drawn this frame.
                    blur.finish();
                } finally {
                    recording = false;
                }
            }
            // Dark mode adds a first pass that draws the same blur 48 dp higher and masks it with
            // the upper gradient.
            if (drawn && upperEnabled) {
                // Each pass clips to the band and the sheet and draws into a layer whose alpha is
                // the band strength. DST_IN masking trims the blur to the gradient before the
                // layer composites.
                int clip = canvas.save();
                canvas.clipRect(band);
                canvas.clipPath(sheet);
                layer.setAlpha(Math.round(alpha * 255f));
                int offscreen = canvas.saveLayer(band, layer);
                try {
                    int scope = canvas.save();
                    canvas.translate(0f, captureTop - d * 48f);
                    blur.draw(canvas);
                    canvas.restoreToCount(scope);
                    canvas.drawPaint(upperMask);
                } catch (Throwable ignored) {
                } finally {
                    canvas.restoreToCount(offscreen);
                    canvas.restoreToCount(clip);
                }
            }
            if (drawn) {
                int clip = canvas.save();
                canvas.clipRect(band);
                canvas.clipPath(sheet);
                layer.setAlpha(Math.round(alpha * 255f));
                int offscreen = canvas.saveLayer(band, layer);
                try {
                    int scope = canvas.save();
                    canvas.translate(0f, captureTop);
                    blur.draw(canvas);
                    canvas.restoreToCount(scope);
                    canvas.drawPaint(mask);
                } catch (Throwable ignored) {
                } finally {
                    canvas.restoreToCount(offscreen);
                    canvas.restoreToCount(clip);
                }
            }
            // The tint is drawn whenever a color is set, even without a blur; setAlpha scales the
            // gradient by the strength.
            if (lastColor != 0) {
                int clip = canvas.save();
                canvas.clipPath(sheet);
                tint.setAlpha(Math.round(alpha * 255f));
                canvas.drawRect(band, tint);
                canvas.restoreToCount(clip);
            }
        }

        /**
         * The Edge's strength comes from its own alpha field, not from these Drawable calls.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Undoes the configuration: the list's clip bounds, the host background (only if the
         * backdrop is still installed), the hosts entry (only if this Edge owns it) and both clip
         * flags. Clearing configured makes the next eligible frame configure again.
         */
        void restore() {
            if (clipOverridden) {
                list.setClipBounds(nativeClip);
                clipOverridden = false;
            }
            configured = false;
            if (host.getBackground() == backdrop)
                host.setBackground(backdrop.original);
            if (hosts.get(host) == this)
                hosts.remove(host);
            if (list instanceof ViewGroup)
                ((ViewGroup) list).setClipToPadding(clipPadding);
            if (host instanceof ViewGroup)
                ((ViewGroup) host).setClipChildren(clipChildren);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        /**
         * Detach ends the binding: the listeners are removed, the changes are undone, the Edge
         * leaves edges and the native blur is released.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
            if (list.getViewTreeObserver().isAlive())
                list.getViewTreeObserver().removeOnPreDrawListener(this);
            list.removeOnAttachStateChangeListener(this);
            restore();
            edges.remove(list);
            if (blur != null)
                blur.release();
        }
    }

    /**
     * Host background that draws the original background and then the Edge on top. It keeps the
     * original for restore and for unwrapping in the Edge constructor.
     */
    private static final class HeaderBackdrop extends Drawable {

        final Edge edge;
        final Drawable original;

        HeaderBackdrop(Edge edge, Drawable original) {
            this.edge = edge;
            this.original = original;
        }

        /**
         * Only the original receives these bounds; the Edge sets its own in onPreDraw.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            if (original != null)
                original.setBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            if (original != null)
                original.draw(canvas);
            edge.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
