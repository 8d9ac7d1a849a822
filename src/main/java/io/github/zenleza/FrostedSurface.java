package io.github.zenleza;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The frosted surface painted on menus, popups, dialogs, folders and toasts: a translucent tint
 * over the platform's own blur, an opaque tone where no blur is drawn, and black under Super Dark.
 */
final class FrostedSurface {
    private FrostedSurface() {
    }

    /** Alpha of the tint drawn over a blur, as the app panels use it. */
    private static final int GLASS_ALPHA = 0xCC;

    /** Dialogs shown through show(), held weakly until they are gone. */
    private static final Set<Dialog> dialogs = Collections.newSetFromMap(new WeakHashMap<>());

    static int dp(Context context, float value) {
        // Rounded to whole pixels: 4 dp at density 2.75 gives 11 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Whether the surfaces are dark: the system's dark mode is on. */
    static boolean dark(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** A colour resource of the context's own package, else of the platform, else the fallback. */
    static int resourceColor(Context context, String name, int fallback) {
        // The context's own package first, so an app's colour wins over the platform's one of the
        // same name.
        for (String pkg : new String[]{context.getPackageName(), "android"}) {
            int id = context.getResources().getIdentifier(name, "color", pkg);
            if (id == 0) continue;
            try {
                // A resource that fails to load falls through to the next package.
                return context.getResources().getColor(id, context.getTheme());
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    /** top drawn over under (source over), both possibly translucent. */
    static int composite(int top, int under) {
        int at = top >>> 24, au = under >>> 24;
        // Source-over alpha, 0-255: top 128 over under 255 gives 128 + 255 * 127 / 255 = 255.
        int a = at + au * (255 - at) / 255;
        // Both fully transparent; returning here also keeps the division below from dividing by
        // zero.
        if (a == 0) return 0;
        int out = a << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int ct = (top >> shift) & 0xFF, cu = (under >> shift) & 0xFF;
            // Each channel weighted by its alpha and divided by the result's; white at 128 over
            // opaque black gives 255 * 128 / 255 = 128. Integer division rounds down.
            out |= ((ct * at + cu * au * (255 - at) / 255) / a) << shift;
        }
        return out;
    }

    /** The frost tone: the panel foreground over the panel background, as the launcher's shade. */
    static int tone(Context context) {
        boolean dark = dark(context);
        // The fallbacks follow dark mode; the foreground is laid over the background as the shade
        // draws it.
        return composite(resourceColor(context, "blur_shade_panel_fg", dark ? 0x522c303d : 0x66dedee8),
                resourceColor(context, "blur_shade_panel_bg", dark ? 0x520e0e0f : 0x66f9f9fe));
    }

    /** The solid dark surface of the Blur Off style. */
    static int offDark(Context context) {
        // Forced opaque whatever alpha the resource has.
        return 0xFF000000 | resourceColor(context, "system_surface_container_dark", 0xFF1E1F25);
    }

    /** Whether the platform draws blur across windows (off in battery saver or when disabled). */
    static boolean blurEnabled(Context context) {
        try {
            return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .isCrossWindowBlurEnabled();
        } catch (Throwable ignored) {
            // Reached only when the window manager call fails; an absent setting counts as blur
            // on.
            return Settings.Global.getInt(context.getContentResolver(), "disable_window_blurs", 0) == 0;
        }
    }

    /** Blur radius behind a frosted window, in pixels. */
    static int blurRadius(Context context) {
        return dp(context, 20);
    }

    /** Blur radius of what lies under a panel inside a window: the launcher's depth blur. */
    static int depthBlurRadius(Context context) {
        // Looked up in the context's own package only, not the platform's.
        int id = context.getResources().getIdentifier("max_depth_blur_radius", "dimen",
                context.getPackageName());
        if (id != 0) {
            try {
                return context.getResources().getDimensionPixelSize(id);
            } catch (Throwable ignored) {
            }
        }
        return dp(context, 23);
    }

    // The panel colour: black under Super Dark, the tone over a blur, the opaque tone without one.
    private static int glass(Context context, boolean blurred) {
        // Super Dark wins over both blurred and opaque styles.
        if (SuperDark.inEffect(context)) return 0xFF000000;
        int tone = tone(context);
        // Over a blur the tone keeps its RGB with alpha 0xCC (about 80%); without one it is made
        // fully opaque.
        return blurred ? (tone & 0x00FFFFFF) | (GLASS_ALPHA << 24) : tone | 0xFF000000;
    }

    /** Top and bottom colours of a frosted panel drawn over a blur. */
    static int[] colors(Context context) {
        int glass = glass(context, true);
        // The same colour at both ends gives a flat fill from a gradient drawable.
        return new int[]{glass, glass};
    }

    /** The open folder's panel colours. */
    static int[] folderColors(Context context) {
        return colors(context);
    }

    /** The closed folder's disc: the panel colour made opaque. */
    static int closedFolderColor(Context context) {
        return glass(context, false);
    }

    /** A frosted panel that blurs what the launcher draws under it (see BackdropSurface). */
    static GradientDrawable drawable(Context context, float radius) {
        return new BackdropSurface(context, radius);
    }

    /** A popup window's panel before it is shown: opaque until popupWindow adds the blur. */
    static Drawable windowDrawable(Context context, float radius) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(glass(context, false));
        panel.setCornerRadius(dp(context, radius));
        return panel;
    }

    /** Frosts the panel of a popup window once it is shown. */
    static void popupWindow(View panel, float radius) {
        frost(panel, radius, "Popup window");
    }

    /**
     * Gives a view a frosted background: layer 0 is the platform's blur of what lies behind the
     * window, layer 1 the glass tint. Without a blur the glass is opaque, so text stays readable.
     */
    static void frost(View target, float radius, String why) {
        Context context = target.getContext();
        float corner = dp(context, radius);
        Drawable blur = null;
        if (blurEnabled(context)) {
            try {
                Object root = Xp.callMethod(target, "getViewRootImpl");
                blur = (Drawable) Xp.callMethod(root, "createBackgroundBlurDrawable");
                Xp.callMethod(blur, "setBlurRadius", blurRadius(context));
                Xp.callMethod(blur, "setCornerRadius", corner);
            } catch (Throwable t) {
                SuiteLog.log(why + ": no blur behind the frost", t);
                // Any failure drops to the opaque glass, so the panel is never a translucent tint
                // over nothing.
                blur = null;
            }
        }
        GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                blur != null ? colors(context) : new int[]{glass(context, false), glass(context, false)});
        glass.setCornerRadius(corner);
        // setBackground can replace the view's padding with the drawable's, so it is saved and put
        // back.
        int left = target.getPaddingLeft(), top = target.getPaddingTop();
        int right = target.getPaddingRight(), bottom = target.getPaddingBottom();
        target.setBackground(new LayerDrawable(new Drawable[]{
                blur != null ? blur : new ColorDrawable(0), glass}));
        target.setPadding(left, top, right, bottom);
    }

    /**
     * Shows a dialog on a frosted window: the platform blurs behind it where it can. The dialog is
     * remembered until dismissOpenDialogs closes it.
     */
    static void show(Dialog dialog) {
        dialog.show();
        // The weak set is not thread-safe; every access goes through this lock.
        synchronized (dialogs) {
            dialogs.add(dialog);
        }
        Window window = dialog.getWindow();
        if (window == null) return;
        Context context = dialog.getContext();
        boolean blurred = blurEnabled(context);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(glass(context, blurred));
        panel.setCornerRadius(dp(context, 28));
        window.setBackgroundDrawable(panel);
        // The window blur is set only when the platform draws one, matching the alpha chosen
        // above.
        if (blurred) window.setBackgroundBlurRadius(blurRadius(context));
    }

    /** Dismisses every dialog show() opened that is still showing; true when there was one. */
    static boolean dismissOpenDialogs() {
        ArrayList<Dialog> open;
        synchronized (dialogs) {
            // Copied and cleared under the lock, then dismissed outside it, so dismiss callbacks
            // that touch the set do not disturb the loop.
            open = new ArrayList<>(dialogs);
            dialogs.clear();
        }
        boolean any = false;
        for (Dialog dialog : open) {
            // Dialogs already gone are skipped and do not count toward the result.
            if (!dialog.isShowing()) continue;
            dialog.dismiss();
            any = true;
        }
        return any;
    }

    /**
     * Frosts a launcher popup as one panel: the container gets the frosted backdrop and its rows
     * lose their own backgrounds. Marked so rows added later are cleared too.
     */
    static void popup(ViewGroup container) {
        Context context = container.getContext();
        // Leaves the popup untouched unless the restyle is on.
        if (!SurfaceStyle.restyled(context)) return;
        BackdropSurface panel = (BackdropSurface) drawable(context, 24f);
        container.setBackground(panel);
        panel.bind(container);
        for (int i = 0; i < container.getChildCount(); i++) clearRow(container.getChildAt(i));
        Xp.setAdditionalInstanceField(container, "zenleza_panel", Boolean.TRUE);
    }

    /** Lets the frosted panel show through a popup row; only a press ripple stays. */
    static void clearRow(View row) {
        row.setBackgroundTintList(null);
        // The opaque white mask only bounds the ripple to the row; with no content layer the row
        // itself stays clear.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(
                dark(row.getContext()) ? 0x22FFFFFF : 0x14000000), null, new ColorDrawable(0xFFFFFFFF)));
        row.setElevation(0f);
        row.setTranslationZ(0f);
        // With elevation and translationZ at 0 and no outline, rows cast no shadow over the shared
        // panel.
        row.setOutlineProvider(null);
        row.setClipToOutline(false);
    }
}
