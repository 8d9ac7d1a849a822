/*
 * Wraps a ScrollView and paints fades over its top and bottom edges, each appearing only while
 * content lies beyond that edge. prepare rebuilds the edge rectangles and gradient shaders when
 * the surface style, dark state, background color, insets or size change, and creates a NativeBlur
 * for the frosted style. On each draw, dispatchDraw records the children into the blur node when
 * frosting is possible and then draws them normally. After that, edge paints the blurred copy,
 * faded in by a mask, with a tint gradient on top. A scroll listener on the view tree invalidates
 * the wrapper so the fades follow the scroll position.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

// =====================================================================
// Soft scrolling edges - blurred and tinted fades at the scroll edges.
// =====================================================================

final class SoftScrollEdges extends FrameLayout {
    private final ScrollView scroll;
    private final int background;
    private final float density;
    private final Paint tint = new Paint();
    /**
     * Holds only the DST_IN transfer mode, which prepare copies onto the two edge masks.
     */
    private final Paint mask = new Paint();
    /**
     * Paint for the offscreen layer in edge; its alpha carries the edge visibility onto the blur
     * and mask together.
     */
    private final Paint layer = new Paint();
    private final Paint topTint = new Paint();
    private final Paint bottomTint = new Paint();
    private final Paint topMask = new Paint();
    private final Paint bottomMask = new Paint();
    private final RectF top = new RectF();
    private final RectF bottom = new RectF();
    /**
     * Top and bottom system window insets, used to size the edge regions.
     */
    private int status;
    private int nav;
    /**
     * Key of the last prepared palette; -1 forces prepare to rebuild on the next draw.
     */
    private int palette = -1;
    private boolean frosted;
    /**
     * Created lazily in prepare for the frosted style and kept until the view is detached.
     */
    private NativeBlur blur;

    SoftScrollEdges(Activity activity, ScrollView content, int backgroundColor) {
        super(activity);
        scroll = content;
        background = backgroundColor;
        density = getResources().getDisplayMetrics().density;
        setClipChildren(true);
        // Drawing into the scroll view's padding lets content pass under the edge fades.
        content.setClipToPadding(false);
        // The edge masks drawn below replace the built-in fading edge.
        content.setVerticalFadingEdgeEnabled(false);
        addView(content, new LayoutParams(-1, -1));
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Any scroll in the tree redraws the wrapper, because both fades depend on scrollY.
        getViewTreeObserver().addOnScrollChangedListener(this::invalidate);
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        status = insets.getSystemWindowInsetTop();
        nav = insets.getSystemWindowInsetBottom();
        // Resetting palette makes the next draw rebuild the regions from the new insets.
        palette = -1;
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        palette = -1;
    }

    private void prepare() {
        int surface = SurfaceStyle.get(getContext());
        boolean amoled = AppSurfaces.active(getContext());
        boolean dark = FrostedSurface.dark(getContext());
        int normalBase = scroll.getBackground() instanceof ColorDrawable
            ? ((ColorDrawable) scroll.getBackground()).getColor() : background;
        // Adds flag bits 8 and 16 for AMOLED and dark to the surface style, then mixes in the base
        // color, so each of these inputs affects the key.
        int state = surface + (amoled ? 8 : 0) + (dark ? 16 : 0);
        int key = state ^ normalBase;
        if (key == palette) return;
        palette = key;
        frosted = surface == SurfaceStyle.FROSTED;
        // AMOLED forces opaque black; otherwise the frosted style composites the blur panel colors
        // and forces the result opaque.
        int base = amoled ? 0xff000000 : normalBase;
        if (!amoled && frosted) {
            int fallbackFront = dark ? 0x522c303d : 0x66dedee8;
            int fallbackBack = dark ? 0x520e0e0f : 0x66f9f9fe;
            int blurFront = FrostedSurface.resourceColor(getContext(), "blur_shade_panel_fg", fallbackFront);
            int blurBack = FrostedSurface.resourceColor(getContext(), "blur_shade_panel_bg", fallbackBack);
            base = FrostedSurface.composite(blurFront, blurBack) | 0xff000000;
        }
        // The top region covers the status inset plus 24 dp, capped at half the height. The bottom
        // region covers the navigation inset plus 88 dp and never starts above the top region.
        // E.g. height 2000, density 2, status 60, nav 40: top 0 to 108, bottom 1784 to 2000.
        top.set(0, 0, getWidth(), Math.min(getHeight() / 2f, status + dp(24)));
        bottom.set(0, Math.max(top.bottom, getHeight() - nav - dp(88)), getWidth(), getHeight());
        int rgb = 0x00ffffff & base;
        // The tint runs from opaque base at the screen edge, through 0xc0 alpha of the same color,
        // to fully transparent toward the content; Math.max keeps the gradient length non-zero for
        // an empty region.
        topTint.setShader(new LinearGradient(0, 0, 0, Math.max(1, top.bottom),
            new int[] {base, 0xc0000000 | rgb, rgb}, new float[] {0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
        bottomTint.setShader(new LinearGradient(0, bottom.top, 0, Math.max(bottom.top + 1, bottom.bottom),
            new int[] {rgb, 0xc0000000 | rgb, base}, new float[] {0f, 0.65f, 1f}, Shader.TileMode.CLAMP));
        // Under DST_IN only the mask alpha counts, so the blurred layer stays strong at the screen
        // edge and fades out toward the content.
        topMask.setShader(new LinearGradient(0, 0, 0, Math.max(1, top.bottom), 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        bottomMask.setShader(new LinearGradient(0, bottom.top, 0, Math.max(bottom.top + 1, bottom.bottom), 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP));
        topMask.setXfermode(mask.getXfermode());
        bottomMask.setXfermode(mask.getXfermode());
        // Blur needs the frosted style and SDK 31; if creation throws, blur stays null and drawing
        // uses the tint alone.
        if (frosted && Build.VERSION.SDK_INT >= 31 && blur == null) {
            try {
                blur = new NativeBlur(FrostedSurface.depthBlurRadius(getContext()));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        prepare();
        // topReveal is how far content is scrolled past the top; bottomReveal is how much content,
        // padding included, still lies below the viewport.
        float topReveal = Math.max(0, scroll.getScrollY());
        View child = scroll.getChildCount() == 0 ? null : scroll.getChildAt(0);
        float bottomReveal = child == null ? 0
            : Math.max(0, child.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom()
                - scroll.getHeight() - scroll.getScrollY());

        // Each fade ramps up over the first 16 dp of reveal; e.g. scrollY 16 px at density 2 gives
        // 16 / 32 = 0.5 visibility.
        float topVisibility = Math.min(1f, topReveal / dp(16));
        float bottomVisibility = Math.min(1f, bottomReveal / dp(16));
        boolean frost = false;
        // Recording needs a hardware canvas and at least one visible edge, so content that fits
        // without scrolling skips the extra pass.
        if (frosted && blur != null && canvas.isHardwareAccelerated()
                && (topVisibility > 0 || bottomVisibility > 0)) {
            try {
                // Children are drawn twice, once into the blur node here and once onto the real
                // canvas below.
                super.dispatchDraw(blur.begin(getWidth(), getHeight()));
                blur.end();
                frost = true;
            } catch (Throwable ignored) {
                // finish closes any recording left open by the failure, and frost stays false so
                // edge draws the tint only.
                blur.finish();
            }
        }
        super.dispatchDraw(canvas);
        edge(canvas, top, topTint, topMask, topVisibility, frost);
        edge(canvas, bottom, bottomTint, bottomMask, bottomVisibility, frost);
    }

    private void edge(Canvas canvas, RectF region, Paint gradient, Paint edgeMask,
            float visibility, boolean frost) {
        if (visibility <= 0 || region.isEmpty()) return;
        if (frost) {
            // The clip and the saved layer confine the blurred node to the region, and the layer
            // alpha applies visibility to blur and mask as one. Restoring both counts undoes the
            // layer and the clip even when drawing threw.
            int regionSave = canvas.save();
            canvas.clipRect(region);
            layer.setAlpha(Math.round(visibility * 255));
            int save = canvas.saveLayer(region, layer);
            try {
                blur.draw(canvas);
                canvas.drawRect(region, edgeMask);
            } catch (Throwable ignored) {
            }
            canvas.restoreToCount(save);
            canvas.restoreToCount(regionSave);
        }
        // The tint draws with or without frosting, at the same visibility as the blur.
        gradient.setAlpha(Math.round(visibility * 255));
        canvas.drawRect(region, gradient);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Discards the node's recorded content; blur itself stays set, so after a reattach later
        // draws record into the same node.
        if (blur != null) blur.release();
        super.onDetachedFromWindow();
    }

    /**
     * Drives a RenderNode that carries a blur RenderEffect, reached entirely through reflection.
     */
    static final class NativeBlur {
        private static final Object[] EMPTY = new Object[0];
        final Object node;
        final Method begin;
        final Method end;
        final Method position;
        final Method draw;
        final Method discard;
        /**
         * Argument arrays are reused across the reflective calls: size feeds beginRecording, and
         * bounds feeds setPosition with left and top fixed at 0.
         */
        final Object[] size = new Object[2];
        final Object[] bounds = new Object[4];
        final Object[] nodeArg = new Object[1];
        int width = -1;
        int height = -1;
        /**
         * True between begin and end, so finish knows whether an open recording must be closed.
         */
        boolean recording;

        NativeBlur(int radius) throws Exception {
            Class<?> renderNodeClass = Class.forName("android.graphics.RenderNode");
            Class<?> effectClass = Class.forName("android.graphics.RenderEffect");
            Constructor<?> create = renderNodeClass.getConstructor(String.class);
            node = create.newInstance("Pixel Suite scroll edge");
            begin = renderNodeClass.getMethod("beginRecording", int.class, int.class);
            end = renderNodeClass.getMethod("endRecording");
            position = renderNodeClass.getMethod("setPosition", int.class, int.class, int.class, int.class);
            draw = Canvas.class.getMethod("drawRenderNode", renderNodeClass);
            discard = renderNodeClass.getMethod("discardDisplayList");
            Method createEffect = effectClass.getMethod("createBlurEffect", float.class, float.class, Shader.TileMode.class);
            // The radius is clamped to at least 1 on both axes, and the blur clamps at the node's
            // edges.
            Object effect = createEffect.invoke(null, (float) Math.max(1, radius), (float) Math.max(1, radius), Shader.TileMode.CLAMP);
            Method setEffect = renderNodeClass.getMethod("setRenderEffect", effectClass);
            setEffect.invoke(node, effect);
            nodeArg[0] = node;
            bounds[0] = 0;
            bounds[1] = 0;
        }

        Canvas begin(int width, int height) throws Exception {
            // The node moves only when the size changes; width and height start at -1, so the
            // first call always positions it.
            if (this.width != width || this.height != height) {
                this.width = width;
                this.height = height;
                size[0] = width;
                size[1] = height;
                bounds[2] = width;
                bounds[3] = height;
                position.invoke(node, bounds);
            }
            // The returned canvas records into the node until end is called.
            Canvas result = (Canvas) begin.invoke(node, size);
            recording = true;
            return result;
        }

        void end() throws Exception {
            end.invoke(node, EMPTY);
            recording = false;
        }

        void finish() {
            if (recording) try {
                end();
            } catch (Exception ignored) {
            }
        }

        void draw(Canvas canvas) throws Exception {
            draw.invoke(canvas, nodeArg);
        }

        void release() {
            try {
                discard.invoke(node, EMPTY);
            } catch (Exception ignored) {
            }
        }
    }
}
