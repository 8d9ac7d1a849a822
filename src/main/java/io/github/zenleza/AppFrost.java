/*
 * Draws a frosted panel background. On each draw it re-records the content view into an offscreen
 * RenderNode, shifted so the area behind its bounds plus padding lands inside. That node is
 * blurred with a RenderEffect, clipped to a rounded rect, and covered with a tint and an optional
 * rim. RenderNode and RenderEffect are reached by reflection in init, and blur is tried only on
 * API 31+ with a hardware canvas and window blur allowed. A pre-draw listener on the content
 * invalidates this drawable on changes or scrolling. When a solid colour applies or blur fails,
 * the tint is painted opaque. release removes the listener and discards the node; after that, draw
 * paints nothing.
 */
package io.github.zenleza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

/**
    Frosted backdrop for app panels: re-records the page content behind this
    drawable's bounds into a blurred RenderNode, tinted on top, with solid
    fallbacks when blur is unavailable or a solid surface style is chosen.
**/
final class AppFrost extends Drawable {

    private final View host;
    private final View content;
    private float radius;
    private int pageColor;
    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path shape = new Path();
    private final RectF box = new RectF();
    private final int[] hostAt = new int[2];
    private final int[] pageAt = new int[2];
    /**
     * Held in a field so release can remove this exact listener instance.
     */
    private final ViewTreeObserver.OnPreDrawListener follow;

    /**
     * A null node means init hasn't succeeded yet or release has run; the reflected method handles
     * beside it are only valid while node is set.
     */
    private Object node;
    private Method position;
    private Method begin;
    private Method end;
    private Method effect;
    private Method draw;
    private Method discard;
    /**
     * Alpha bytes applied to the tint, one per theme; 0xCC is 204 of 255.
     */
    private int darkOpacity = 0xCC;
    private int lightOpacity = 0xCC;
    private int blackRole = Color.BLACK;
    private boolean pillSurface;
    private int frost;
    private int preferredBlur;
    /**
     * Holds the radius last applied to the node's RenderEffect, so the effect is rebuilt only when
     * the radius changes.
     */
    private int blur = -1;
    private int rimMode = -1;
    private GlassRim rim;
    /**
     * Starting at -1 makes the first pre-draw pass invalidate even when the content sits at scroll
     * 0.
     */
    private int scrollY = -1;
    private boolean blurredLastFrame;
    private boolean released;

    AppFrost(View host, View content, float radius, int pageColor) {
        this.host = host;
        AppSurfaces.watch(this);
        this.content = content;
        this.radius = radius;
        this.pageColor = pageColor;
        frost = frostTint();
        preferredBlur = FrostedSurface.depthBlurRadius(host.getContext());
        follow = () -> {
            // Redraw when the page content changed or scrolled.
            if (content.isDirty() || scrollY != content.getScrollY()) {
                scrollY = content.getScrollY();
                invalidateSelf();
            }
            // Returning true lets the frame proceed; this listener only schedules a redraw.
            return true;
        };
        content.getViewTreeObserver().addOnPreDrawListener(follow);
    }

    /** Sets the frost tint's alpha in light theme, clamped to 0..255. **/
    void lightOpacity(int opacity) {
        // Out-of-range input is pinned: 300 becomes 255 and -5 becomes 0.
        lightOpacity = Math.max(0, Math.min(255, opacity));
        frost = frostTint();
        invalidateSelf();
    }

    void blackRole(int black) {
        blackRole = black;
        invalidateSelf();
    }

    /** Frost for pill surfaces: painted opaque underneath, alpha 242 in both themes. **/
    static AppFrost pill(View host, View content, float radius, int pageColor) {
        AppFrost frost = new AppFrost(host, content, radius, pageColor);
        // Order matters: pillSurface and darkOpacity must be set before lightOpacity, because that
        // call recomputes the tint and frostTint reads both.
        frost.blackRole(Color.BLACK);
        frost.pillSurface = true;
        frost.darkOpacity = 0xF2;
        frost.lightOpacity(0xF2);
        return frost;
    }

    void radius(float radius) {
        this.radius = radius;
    }

    void pageColor(int pageColor) {
        this.pageColor = pageColor;
        frost = frostTint();
        invalidateSelf();
    }

    /**
     * Looks up the reflected handles once. On any failure the node is reset to null, so this
     * returns false and every later draw retries and falls back to the opaque tint.
     */
    private boolean init() {
        if (node != null) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            Class<?> renderNode = Class.forName("android.graphics.RenderNode");
            Class<?> renderEffect = Class.forName("android.graphics.RenderEffect");
            node = renderNode.getConstructor(String.class).newInstance("Pixel Suite app frost");
            position = renderNode.getMethod("setPosition", int.class, int.class,
                    int.class, int.class);
            begin = renderNode.getMethod("beginRecording", int.class, int.class);
            end = renderNode.getMethod("endRecording");
            effect = renderNode.getMethod("setRenderEffect", renderEffect);
            draw = Canvas.class.getMethod("drawRenderNode", renderNode);
            discard = renderNode.getMethod("discardDisplayList");
            return true;
        } catch (Throwable ex) {
            node = null;
            return false;
        }
    }

    private int launcherColor(String name, int fallback) {
        return FrostedSurface.resourceColor(host.getContext(), name, fallback);
    }

    private int frostTint() {
        boolean dark = FrostedSurface.dark(host.getContext());
        // Dark pills use the high container surface colour's RGB with darkOpacity as alpha,
        // skipping the blur-shade composite.
        if (pillSurface && dark)
            return (LauncherFeatures.surface(host.getContext(),
                "system_surface_container_high_dark", 0xFF303137) & 0x00FFFFFF)
                | (darkOpacity << 24);
        int base = FrostedSurface.composite(
            launcherColor("blur_shade_panel_fg", dark ? 0x522C303D : 0x66DEDEE8),
            launcherColor("blur_shade_panel_bg", dark ? 0x520E0E0F : 0x66F9F9FE));
        // The composite's own alpha is replaced by the theme's opacity; for example, base
        // 0x66ABCDEF in light theme with opacity 0xCC becomes 0xCCABCDEF.
        return (base & 0x00FFFFFF) | ((dark ? darkOpacity : lightOpacity) << 24);
    }

    private int radiusPx() {
        // Returns the radius read once in the constructor, so a later change to the setting isn't
        // picked up by an existing instance.
        return preferredBlur;
    }

    // Whether cross-window blur is enabled; falls back to the global
    // disable_window_blurs setting when the query is unavailable.
    private boolean blurAllowed() {
        Context context = host.getContext();
        try {
            Object windowManager = context.getSystemService(Context.WINDOW_SERVICE);
            return Boolean.TRUE.equals(windowManager.getClass()
                .getMethod("isCrossWindowBlurEnabled").invoke(windowManager));
        } catch (Throwable ignored) {
            return Settings.Global.getInt(context.getContentResolver(),
                "disable_window_blurs", 0) == 0;
        }
    }

    /**
     * A non-null result means paint that colour instead of blurring. Style 0 gives white or the
     * off-dark shade, style 1 the high container surface, and any other style returns null, which
     * selects frost.
     */
    private Integer solid() {
        Context context = host.getContext();
        // The active black swatch takes precedence over the surface style.
        if (AppSurfaces.active(context)) return blackRole;
        int surface = SurfaceStyle.get(context);
        boolean dark = FrostedSurface.dark(context);
        if (surface == 0) return dark ? FrostedSurface.offDark(context) : Color.WHITE;
        if (surface == 1)
            return LauncherFeatures.surface(context,
                dark ? "system_surface_container_high_dark" : "system_surface_container_high_light",
                dark ? 0xFF2B2930 : 0xFFF3EDF7);
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (released) return;
        Rect target = getBounds();
        if (target.isEmpty()) return;
        Context context = host.getContext();
        box.set(target);
        shape.reset();
        shape.addRoundRect(box, radius, radius, Path.Direction.CW);

        // Both values are recomputed each draw, so theme and surface-style changes apply without
        // recreating the drawable.
        Integer solid = solid();
        int fill = frostTint();
        // Pills get an opaque base first, so the translucent blur and tint on top never reveal
        // what is behind the host view.
        if (pillSurface) {
            tint.setColor(fill | 0xFF000000);
            canvas.drawPath(shape, tint);
        }
        boolean blurred = false;
        // Blur is tried only for the frost style, on a hardware-accelerated canvas, with blur
        // allowed and reflection ready. Any Throwable inside the block leaves blurred false.
        if (solid == null && canvas.isHardwareAccelerated() && blurAllowed()
            && init()) try {
            int radiusPx = radiusPx();
            if (blur != radiusPx) {
                Method create = Class.forName("android.graphics.RenderEffect")
                    .getMethod("createBlurEffect", float.class, float.class, Shader.TileMode.class);
                effect.invoke(node, create.invoke(null, (float) radiusPx, (float) radiusPx,
                    Shader.TileMode.CLAMP));
                blur = radiusPx;
            }
            // Padding of twice the blur radius on each side means edge samples come from real
            // content rather than clamped edges. For example, 100x40 bounds with radius 20 give
            // pad 40 and a 180x120 node.
            int pad = radiusPx * 2;
            int cacheW = target.width() + pad * 2;
            int cacheH = target.height() + pad * 2;
            position.invoke(node, 0, 0, cacheW, cacheH);
            host.getLocationInWindow(hostAt);
            content.getLocationInWindow(pageAt);
            // This is where the drawable's top-left corner sits in the content view's own
            // coordinates, measured through both views' window positions.
            float sourceX = hostAt[0] - pageAt[0] + target.left;
            float sourceY = hostAt[1] - pageAt[1] + target.top;
            Canvas recording = (Canvas) begin.invoke(node, cacheW, cacheH);
            try {
                // An opaque page-colour fill first makes transparent parts of the content blur
                // against the page colour rather than against nothing.
                recording.drawColor(pageColor | 0xFF000000);
                // Shift the page so the area behind this drawable, plus the
                // blur padding, lands inside the node.
                recording.translate(-sourceX + pad - content.getScrollX(),
                    -sourceY + pad - content.getScrollY());
                content.draw(recording);
            } finally {
                // Recording is ended in finally, so a throw from content.draw doesn't leave the
                // node stuck mid-recording.
                end.invoke(node, new Object[0]);
            }
            int layer = canvas.save();
            try {
                canvas.clipPath(shape);
                // Shifting back by pad puts the node's padding outside the clip, so only the
                // blurred centre shows, aligned with the bounds.
                canvas.translate(target.left - pad, target.top - pad);
                draw.invoke(canvas, node);
                blurred = true;
            } finally {
                canvas.restoreToCount(layer);
            }
        } catch (Throwable ex) {
            blurred = false;
        }
        // Without blur the tint is drawn opaque.
        blurredLastFrame = blurred;
        // A solid colour wins over everything else; after a successful blur the translucent frost
        // tint goes over the blurred node.
        tint.setColor(solid != null ? solid : (blurred ? fill : (fill | 0xFF000000)));
        canvas.drawPath(shape, tint);
        int mode = GlassRim.mode(context);
        // The rim is rebuilt only when its mode changes; mode 0 means no rim.
        if (mode != rimMode) {
            rimMode = mode;
            rim = mode == 0 ? null : GlassRim.of(context, radius);
        }
        if (rim != null)
            rim.draw(canvas, box.left, box.top, box.right, box.bottom, radius, 255);
    }

    /** Stops watching the page and drops the offscreen display list. **/
    void release() {
        // Set first so any draw arriving after release returns at once.
        released = true;
        // ViewTreeObserver throws IllegalStateException when used after it dies, hence the isAlive
        // check.
        if (content.getViewTreeObserver().isAlive())
            content.getViewTreeObserver().removeOnPreDrawListener(follow);
        if (node != null) try {
            discard.invoke(node, new Object[0]);
        } catch (Throwable ignored) { }
        node = null;
    }

    /**
     * Alpha and colour filters are ignored, and the result always reports as translucent.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter filter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

}
