/*
 * Turns the backgrounds of chosen views black by swapping in a wrapper drawable, using three
 * hooks: one for the bottom sheet found in a dialog's decor view when the dialog starts, one for
 * views inflated from two panel layouts, and one for later background changes on views already
 * darkened. The first two hooks act only while SuperDark.inEffect is true. Every darkened view is
 * recorded in the shared weak map, which is what the third hook checks. The layout ids and the
 * sheet id are looked up on first use and cached in static fields, with -1 meaning the lookup
 * found nothing.
 */
package io.github.zenleza;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Blackens the background of the Photos grid action panel and of
 * bottom sheets shown in dialogs while SuperDark is in effect.
 */
final class PhotosDarkPanel {

    /**
     * Weak keys let a recorded view be garbage collected once the UI drops it; the Boolean value
     * only marks that the view is present.
     */
    static final Map<View, Boolean> panels = new WeakHashMap<>();

    private PhotosDarkPanel() { }

    static void install() {
        try {
            // a marked view that gets a new background is darkened again
            Xp.hookAllMethods(View.class, "setBackgroundDrawable",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            // Views never passed to darken are left alone.
                            if (!panels.containsKey(param.thisObject)) return;
                            View view = (View) param.thisObject;
                            Drawable bg = view.getBackground();
                            // When darken's own setBackground call comes back through this hook,
                            // the background is already Black, so the check ends the recursion
                            // after one round.
                            if (bg instanceof Black) return;
                            darken(view);
                        }
                    });

            // bottom sheets: looked up by the design_bottom_sheet id once
            // the dialog starts
            Xp.hookAllMethods(Dialog.class, "onStart",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                Dialog dialog = (Dialog) param.thisObject;
                                if (dialog.getWindow() == null) return;
                                final View root = dialog.getWindow().getDecorView();
                                // Zero means the sheet id has not been looked up yet. The lookup
                                // uses the package of the first dialog that starts.
                                if (sheetId == 0) {
                                    sheetId = root.getResources().getIdentifier(
                                            "design_bottom_sheet", "id",
                                            root.getContext().getPackageName());
                                }
                                // getIdentifier returns 0 for an unknown name. Storing -1 makes
                                // every later dialog return here without repeating the lookup.
                                if (sheetId <= 0) { sheetId = -1; return; }
                                final View sheet = root.findViewById(sheetId);
                                if (sheet == null) return;
                                if (!SuperDark.inEffect(sheet.getContext())) return;
                                darken(sheet);
                                // darken once more on the next frame
                                sheet.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        darken(sheet);
                                    }
                                });
                            } catch (Throwable ignored) { }
                        }
                    });

            // the grid action panel layouts, darkened after they are inflated
            Xp.hookAllMethods(android.view.LayoutInflater.class, "inflate",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            // Only inflate overloads whose first argument is a boxed int layout id
                            // and that returned a View get past this check; the parser-based forms
                            // are skipped.
                            if (param.args.length == 0
                                    || !(param.args[0] instanceof Integer)
                                    || !(param.getResult() instanceof View)) return;
                            int id = (Integer) param.args[0];
                            // Both ids are zero only before resolve has run, because resolve sets
                            // phone to -1 when it finds nothing, so it runs at most once.
                            if (phone == 0 && secondary == 0) {
                                resolve(((View) param.getResult()).getContext());
                            }
                            // The zero check keeps a layout that could not be found (id 0) from
                            // matching anything.
                            if (id == 0
                                    || (id != phone && id != secondary)) return;
                            // When inflate attaches to a given root, the result is that root, so
                            // the root is what gets darkened.
                            final View sheet = (View) param.getResult();
                            if (!SuperDark.inEffect(sheet.getContext())) return;
                            // posted so it runs after the inflated view is set up
                            sheet.post(new Runnable() {
                                @Override
                                public void run() {
                                    darken(sheet);
                                }
                            });
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Layout id of the phone panel: 0 means not resolved yet, and -1 means neither layout was
     * found.
     */
    static int phone;
    static int secondary;
    /**
     * 0 means not looked up yet, -1 means no such id, and any other value is the resolved view id.
     */
    static int sheetId;

    /** Looks up the panel layout ids once; -1 when neither exists or lookup fails. */
    static void resolve(Context context) {
        try {
            Resources res = context.getResources();
            String pkg = context.getPackageName();
            phone = res.getIdentifier("photos_gridactionpanel_impl_fragment", "layout", pkg);
            secondary = res.getIdentifier("photos_gridactionpanel_impl_secondary_display_fragment",
                    "layout", pkg);
            // Setting -1 breaks the "both zero" condition in the inflate hook, and -1 can never
            // equal a real layout id.
            if (phone == 0 && secondary == 0) phone = -1;
        } catch (Throwable ignored) {
            phone = -1;
        }
    }

    /** Marks the view and replaces its background with a black one. */
    static void darken(View view) {
        // The view is recorded before the early return, so a view that already holds a Black
        // background stays tracked.
        panels.put(view, Boolean.TRUE);
        Drawable bg = view.getBackground();
        if (bg instanceof Black) return;
        if (bg == null) {
            // With no background there is no shape to keep, so a plain opaque black fill is
            // enough.
            view.setBackgroundColor(0xFF000000);
        } else {
            view.setBackground(new Black(bg));
        }
    }

    /** Draws the wrapped drawable in a layer and fills it black, keeping
     *  only the wrapped drawable's shape. */
    static final class Black extends Drawable implements Drawable.Callback {
        final Drawable in;
        final Paint fill = new Paint();

        Black(Drawable in) {
            this.in = in;
            // Registering as the callback routes redraw and animation requests from the wrapped
            // drawable through this wrapper to the view.
            in.setCallback(this);
            fill.setColor(0xFF000000);
            // paints black only where the wrapped drawable has drawn
            fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // This copies the current bounds. After that, onBoundsChange keeps the wrapped
            // drawable's bounds in step.
            setBounds(in.getBounds());
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // The offscreen layer makes SRC_IN combine only with the wrapped drawable's pixels,
            // not with whatever lies under the view. restoreToCount then composites the result
            // back.
            int n = canvas.saveLayer(b.left, b.top, b.right, b.bottom, null);
            in.draw(canvas);
            // SRC_IN keeps the destination alpha and takes the source colour. A corner pixel at
            // 50% alpha becomes black at 50% alpha, so rounded corners survive.
            canvas.drawRect(b, fill);
            canvas.restoreToCount(n);
        }

        @Override protected void onBoundsChange(Rect r) { in.setBounds(r); }
        @Override public boolean isStateful() { return in.isStateful(); }
        @Override protected boolean onStateChange(int[] s) { return in.setState(s); }
        @Override public void getOutline(Outline o) { in.getOutline(o); }
        @Override public boolean getPadding(Rect p) { return in.getPadding(p); }
        /**
         * The wrapped shape can leave transparent areas, so the wrapper reports itself as
         * translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Because SRC_IN takes its alpha from the wrapped drawable, lowering the alpha here fades
         * the black fill as well.
         */
        @Override public void setAlpha(int a) { in.setAlpha(a); }
        /**
         * A colour filter set on the wrapper has no effect, so the fill stays black.
         */
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getIntrinsicWidth() { return in.getIntrinsicWidth(); }
        @Override public int getIntrinsicHeight() { return in.getIntrinsicHeight(); }
        @Override public void invalidateDrawable(Drawable d) { invalidateSelf(); }
        @Override public void scheduleDrawable(Drawable d, Runnable w, long t) { scheduleSelf(w, t); }
        @Override public void unscheduleDrawable(Drawable d, Runnable w) { unscheduleSelf(w); }
    }
}
