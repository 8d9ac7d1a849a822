/*
 * Lets the user crop a picked picture into a launcher icon inside a full-screen dialog, then
 * passes the crop rect in source pixels to a save callback. show builds an Editor. The Editor
 * stacks a Stage, which pans, zooms and flings the picture behind a shaped frame, a Preview that
 * redraws the same crop at launcher icon size, and the buttons. Stage's scale, tx and ty are the
 * state both views read, through matrix() and area(). On confirm the crop goes to Result.save, and
 * the Done callback decides whether the shape flies to the launcher icon or shrinks in place
 * before the dialog is dismissed, after which the picture is recycled unless a save still holds
 * it.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * In-app crop editor for a newly-picked launcher icon.
 */
final class IconEditor {

    /**
     * Gets the picture and the crop. Until done.run is called, the editor keeps its saving flag
     * set, so dismissing the dialog leaves the picture unrecycled, and the shape stays matted on
     * the stage.
     */
    interface Result {
        /**
         * @param crop crop rect in source pixels.
         */
        void save(Bitmap picture, RectF crop, Done done);
    }

    interface Done {
        /**
         * applied false shows a failure toast and shrinks the shape in place; true flies it to the
         * launcher icon when that icon is on screen.
         */
        void run(boolean applied);
    }

    private IconEditor() {
    }

    static void show(final Activity activity, final Bitmap picture, String label,
            final View icon, final Result saving) {
        // Kept outside the try so the catch block can tell whether the dialog already came up
        // before the failure.
        Editor editor = null;
        try {
            editor = new Editor(activity, picture, label, icon, saving);
            editor.open();
        } catch (Throwable failure) {
            /*
             * If the editor could not be shown at all, save the centered
             * square instead.
             */
            if (editor != null && editor.dialog != null && editor.dialog.isShowing()) {
                // The dialog is already up; leave it rather than save over it.
                return;
            }
            // For example, a 400x300 picture gives side 300 and the crop (50, 0, 350, 300).
            int side = Math.min(picture.getWidth(), picture.getHeight());
            // Right and bottom start at zero and are set from left and top below, so the square
            // keeps exactly the side length.
            RectF crop = new RectF((picture.getWidth() - side) / 2f,
                    (picture.getHeight() - side) / 2f, 0, 0);
            crop.right = crop.left + side;
            crop.bottom = crop.top + side;
            saving.save(picture, crop, new Done() {
                @Override
                public void run(boolean applied) {
                    // No editor owns the picture on this path, so the callback recycles it once
                    // the save reports back, whatever the outcome.
                    picture.recycle();
                }
            });
        }
    }

    // ------------------------------------------------------------------ render

    /** Renders the crop rect of the picture into a square bitmap of the given size. */
    static Bitmap render(Bitmap picture, RectF crop, int size) {
        // The output is always a square ARGB bitmap, size by size; a crop that is not square is
        // stretched to fill it.
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF from = new RectF(crop);
        Bitmap source = picture;
        /*
         * Below half scale, cut out the crop and halve it step by step so the
         * final draw never shrinks by more than about 2x.
         */
        if (size / crop.width() < 0.5f) {
            // The crop is rounded outward to whole pixels and clamped to the picture, so a crop
            // that reaches past an edge is cut off at that edge.
            int left = Math.max(0, (int) Math.floor(crop.left));
            int top = Math.max(0, (int) Math.floor(crop.top));
            int right = Math.min(picture.getWidth(), (int) Math.ceil(crop.right));
            int bottom = Math.min(picture.getHeight(), (int) Math.ceil(crop.bottom));
            // A region one pixel wide or less is not cut out, and the full picture is drawn
            // directly instead.
            if (right - left > 1 && bottom - top > 1) {
                source = Bitmap.createBitmap(picture, left, top, right - left, bottom - top);
                // from is moved into the coordinates of the cut-out, whose origin is the clamped
                // left and top.
                from.offset(-left, -top);
                // Example: a 2000px crop rendered at 192 halves to 1000, then 500, and stops at
                // 250, because 192/250 is no longer below 0.5; the last draw shrinks 250 to 192.
                while (size / from.width() < 0.5f && source.getWidth() > 2 && source.getHeight() > 2) {
                    int w = source.getWidth() / 2, h = source.getHeight() / 2;
                    // The ratio is taken from the real integer sizes, because odd sizes do not
                    // halve exactly; 1001 becomes 500, a factor of about 0.4995.
                    float sx = (float) w / source.getWidth(), sy = (float) h / source.getHeight();
                    Bitmap half = Bitmap.createScaledBitmap(source, w, h, true);
                    // The caller's picture is never recycled here, and neither is a bitmap that
                    // createScaledBitmap handed back unchanged.
                    if (source != picture && half != source) {
                        source.recycle();
                    }
                    source = half;
                    from.set(from.left * sx, from.top * sy, from.right * sx, from.bottom * sy);
                }
            }
        }
        Matrix matrix = new Matrix();
        // FILL maps the crop rect onto the whole output square with independent x and y scales.
        matrix.setRectToRect(from, new RectF(0, 0, size, size), Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(source, matrix, paint);
        // Only intermediate bitmaps are recycled; the caller's picture stays usable.
        if (source != picture) {
            source.recycle();
        }
        return out;
    }

    /**
     * The launcher's active shape for a given box, or a circle when it
     * cannot be read.
     */
    static Path shape(Context context, float side) {
        // The launcher's shape is added to this path. If any step throws, or the result is not
        // sized like the box, the path is reset and a circle is used.
        Path path = new Path();
        try {
            Object theme = LauncherFeatures.type("graphics.ThemeManager").getField("INSTANCE").get(null);
            Object state = Xp.getObjectField(
                    Xp.callMethod(theme, "get", context), "iconState");
            Object shape = Xp.getObjectField(state, "iconShape");
            Xp.callMethod(shape, "addToPath", 0f, 0f, side / 2f, path);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // The shape is kept only if its bounds are more than 80% of side in both directions
            // and less than 120% of side in width; otherwise it falls through to the circle.
            if (bounds.width() > side * 0.8f && bounds.height() > side * 0.8f
                    && bounds.width() < side * 1.2f) {
                return path;
            }
        } catch (Throwable ignored) {
        }
        // Clears any partial or rejected outline before the circle is added.
        path.reset();
        path.addCircle(side / 2f, side / 2f, side / 2f, Path.Direction.CW);
        return path;
    }

    /**
     * Maps a rect in the view's coordinates to screen coordinates, through
     * the matrix and scroll of every ancestor.
     */
    static RectF onScreen(View view, RectF local) {
        // Runs from the view up to the topmost ancestor that is a View. Each step applies the
        // view's own transform, then moves into the parent's coordinates by the view's position,
        // minus the parent's scroll.
        RectF out = new RectF(local);
        View v = view;
        for (; ; ) {
            // getMatrix holds the view's rotation, scale and translation around its own position.
            // Its left and top are added separately on the next lines.
            Matrix up = v.getMatrix();
            up.mapRect(out);
            out.offset(v.getLeft(), v.getTop());
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) break;
            v = (View) parent;
            out.offset(-v.getScrollX(), -v.getScrollY());
        }
        int[] origin = new int[2];
        v.getLocationOnScreen(origin);
        // out is now relative to the top view's parent. The top view's own left and top are taken
        // back off, and its screen location is added.
        out.offset(origin[0] - v.getLeft(), origin[1] - v.getTop());
        return out;
    }

    static int launcherIconSize(Activity activity) {
        // Asked of the launcher's device profile; 56dp when that fails.
        try {
            // The workspace profile is tried first. A zero or negative size is rejected the same
            // way as a failure.
            Object profile = Xp.callMethod(activity, "getDeviceProfile");
            Object inv = Xp.callMethod(profile, "getWorkspaceProfile");
            int px = ((Number) Xp.getObjectField(inv, "iconSizePx")).intValue();
            if (px > 0) {
                return px;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Second attempt reads the size field directly from the device profile.
            Object profile = Xp.callMethod(activity, "getDeviceProfile");
            int px = ((Number) Xp.getObjectField(profile, "iconSizePx")).intValue();
            if (px > 0) {
                return px;
            }
        } catch (Throwable ignored) {
        }
        // For example, density 2.75 gives 154 pixels.
        return Math.round(activity.getResources().getDisplayMetrics().density * 56f);
    }

    static RectF scaled(RectF outer, float fraction) {
        // Keeps the center and scales both sides; a 300x300 rect at (100,100) with 0.82 becomes
        // 246 wide, with left 127.
        float w = outer.width() * fraction, h = outer.height() * fraction;
        return new RectF(outer.centerX() - w / 2f, outer.centerY() - h / 2f,
                outer.centerX() + w / 2f, outer.centerY() + h / 2f);
    }

    static float lerp(float from, float to, float fraction) {
        // Not clamped: fractions outside 0..1, such as a spring's overshoot, extrapolate past the
        // ends.
        return from + (to - from) * fraction;
    }

    static final class DisplayBounds {
        /**
         * Width and height are read once at construction, so later size changes of the view do not
         * reach them.
         */
        final float width;
        final float height;

        DisplayBounds(View view) {
            width = view.getWidth();
            height = view.getHeight();
        }

        boolean contains(RectF rect) {
            // True when the rect overlaps the view's box at all. A rect that only touches an edge
            // counts as outside.
            return rect.right > 0 && rect.bottom > 0 && rect.left < width && rect.top < height;
        }
    }

    // ------------------------------------------------------------------ editor

    private static final class Editor {

        final Activity activity;
        final Bitmap picture;
        final String label;
        /**
         * Held weakly so the editor does not keep the launcher icon view alive; target() treats a
         * cleared reference as having no destination.
         */
        final WeakReference<View> icon;
        final Result result;
        final float density;
        final boolean superDark;
        /**
         * Frosted needs both blur settings on and is always off when super dark is in effect.
         */
        final boolean frosted;
        final int stageColor;
        final int buttonColor;
        final int accent;
        final int onAccent;

        /**
         * The views below are created in open(); before that they are null.
         */
        Dialog dialog;
        FrameLayout root;
        Stage stage;
        Preview preview;
        View close, check;
        TextView title, hint;
        LinearLayout reset;
        /**
         * Registered in open() and set back to null by unwatch().
         */
        Application.ActivityLifecycleCallbacks watch;

        /**
         * The pixel side of the preview and of the fallback destination rect. It is computed once,
         * in the constructor.
         */
        int iconSize;
        /**
         * The four insets are filled in by the root's insets listener and read by place() and
         * Stage.frameFor.
         */
        int insetTop;
        int insetBottom;
        int insetLeft;
        int insetRight;
        /**
         * Set by Stage.frameFor when the stage would be shorter than 200dp; it hides the title,
         * hint, reset and preview.
         */
        boolean compact;
        /**
         * Once set it is never cleared. After that, cancel, confirm, doubleTap, animateTo, changed
         * and touch handling all do nothing.
         */
        boolean closing;
        /**
         * True from the call to Result.save until Done.run, so release() leaves the picture for
         * the save to use.
         */
        boolean saving;

        Editor(Activity activity, Bitmap picture, String label, View icon, Result result) {
            this.activity = activity;
            this.picture = picture;
            // A null label becomes empty so the caption never gets null.
            this.label = label == null ? "" : label;
            this.icon = new WeakReference<>(icon);
            this.result = result;
            density = activity.getResources().getDisplayMetrics().density;
            superDark = SuperDark.inEffect(activity);
            frosted = SurfaceStyle.blur(activity) && FrostedSurface.blurEnabled(activity) && !superDark;
            int style = SurfaceStyle.get(activity);
            // The frosted stage and button colors are not fully opaque, so the blur that window()
            // asks for behind the dialog shows through.
            stageColor = superDark ? 0xFF000000 : frosted ? 0xE00B0B0E : 0xFF0B0B0E;
            buttonColor = superDark ? 0xFF1A1A1A
                    : frosted ? 0x30FFFFFF : style == SurfaceStyle.STOCK ? 0xFF2D2D31 : 0xFF26262B;
            // The two accent colors come from the system palette by name, with the given
            // fallbacks.
            accent = LauncherFeatures.surface(activity, "system_accent1_200", 0xFFD0BCFF);
            onAccent = LauncherFeatures.surface(activity, "system_accent1_800", 0xFF381E72);
            // The stage usually draws the picture scaled down, and mipmaps keep that filtered draw
            // smooth.
            picture.setHasMipMap(true);
            iconSize = launcherIconSize(activity);
        }

        /**
         * Rounds to whole pixels: 18dp at density 2.75 is 49.5, which becomes 50.
         */
        int dp(float value) {
            return Math.round(value * density);
        }

        void open() {
            // Back is overridden so it still closes the dialog, which is marked not cancelable.
            dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar) {
                @Override
                public void onBackPressed() {
                    cancel();
                }
            };
            // Not cancelable, so outside touches do not close the dialog.
            dialog.setCancelable(false);

            root = new FrameLayout(activity);
            root.setClipChildren(false);

            stage = new Stage(activity);
            // The stage fills the root; every other view is added after it, so they draw on top.
            root.addView(stage, new FrameLayout.LayoutParams(-1, -1));

            close = roundButton(new LauncherGlyph(activity, 12), buttonColor,
                    0xFFFFFFFF, "Cancel");
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
            });
            // The gravity fixes the corner; the margins that clear the system bars are set later
            // in place().
            root.addView(close, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.LEFT));

            CheckGlyph check = new CheckGlyph(onAccent, density);
            this.check = roundButton(check, accent, onAccent, "Save icon");
            this.check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirm();
                }
            });
            // Only the accent check button gets elevation.
            this.check.setElevation(dp(3));
            root.addView(this.check, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.TOP | Gravity.RIGHT));

            title = new TextView(activity);
            title.setText("Adjust icon");
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.create("google-sans-medium", Typeface.NORMAL));
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            root.addView(title, new FrameLayout.LayoutParams(-2, dp(56), Gravity.TOP | Gravity.CENTER_HORIZONTAL));

            hint = new TextView(activity);
            hint.setText("Pinch to zoom, drag to move");
            hint.setTextColor(0xB3FFFFFF);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hint.setTypeface(Typeface.create("google-sans-text", Typeface.NORMAL));
            hint.setGravity(Gravity.CENTER);
            // Title, hint and reset all share top-center gravity; placeBelow() moves hint and
            // reset down to sit under the crop frame.
            root.addView(hint, new FrameLayout.LayoutParams(-2, dp(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL));

            reset = new LinearLayout(activity);
            reset.setOrientation(LinearLayout.HORIZONTAL);
            reset.setGravity(Gravity.CENTER_VERTICAL);
            reset.setPadding(dp(14), 0, dp(16), 0);
            GradientDrawable resetBg = new GradientDrawable();
            resetBg.setColor(buttonColor);
            resetBg.setCornerRadius(dp(20));
            reset.setBackground(resetBg);
            ImageView glyph = new ImageView(activity);
            Drawable resetGlyph = new LauncherGlyph(activity, 4);
            resetGlyph.setTintList(ColorStateList.valueOf(0xFFFFFFFF));
            glyph.setImageDrawable(resetGlyph);
            reset.addView(glyph, new LinearLayout.LayoutParams(dp(18), dp(18)));
            TextView reset_label = new TextView(activity);
            reset_label.setText("Reset");
            reset_label.setTextColor(0xFFFFFFFF);
            reset_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reset_label.setTypeface(Typeface.create("google-sans-text-medium", Typeface.NORMAL));
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
            labelLp.leftMargin = dp(8);
            reset.addView(reset_label, labelLp);
            reset.setContentDescription("Reset position and zoom");
            // Reset starts hidden and fully transparent; changed() fades it in once the crop
            // leaves its start.
            reset.setAlpha(0f);
            reset.setVisibility(View.INVISIBLE);
            reset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Animates back to the start crop. When the animation ends, touched is cleared
                    // and the hint replaces this button.
                    stage.toStart();
                }
            });
            root.addView(reset, new FrameLayout.LayoutParams(-2, dp(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL));

            // The live preview at launcher icon size, with the app's label under it.
            LinearLayout dock = new LinearLayout(activity);
            // The dock holds the preview at exactly iconSize and the label under it.
            dock.setOrientation(LinearLayout.VERTICAL);
            dock.setGravity(Gravity.CENTER_HORIZONTAL);
            preview = new Preview(activity);
            dock.addView(preview, new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView caption = new TextView(activity);
            caption.setText(label);
            caption.setTextColor(0xE6FFFFFF);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            caption.setTypeface(Typeface.create("google-sans-text", Typeface.NORMAL));
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setMaxWidth(dp(120));
            caption.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(-2, -2);
            capLp.topMargin = dp(8);
            dock.addView(caption, capLp);
            // The dock repeats what the stage shows, so it and its children are kept out of
            // accessibility.
            dock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            root.addView(dock, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    // The system window insets are stored first, because place() and
                    // Stage.frameFor read these fields.
                    insetTop = insets.getSystemWindowInsetTop();
                    insetBottom = insets.getSystemWindowInsetBottom();
                    insetLeft = insets.getSystemWindowInsetLeft();
                    insetRight = insets.getSystemWindowInsetRight();
                    place();
                    // Returned unconsumed.
                    return insets;
                }
            });

            dialog.setContentView(root);
            // The window is set up after the content so that setContentView does not override the
            // window settings.
            window(dialog.getWindow());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // Every way the dialog closes ends here: stopping the stage's fling and settle,
                // unregistering the lifecycle watch, and recycling the picture unless a save holds
                // it.
                public void onDismiss(DialogInterface d) {
                    stage.stop();
                    unwatch();
                    release();
                }
            });
            // Close the editor when its activity is destroyed.
            watch = new Application.ActivityLifecycleCallbacks() {
                // The callback is app-wide, so the destroyed activity is matched by identity.
                public void onActivityDestroyed(Activity activity) {
                    if (activity == Editor.this.activity) {
                        // closing goes first, so touch, animation and save callbacks that still
                        // arrive do nothing.
                        closing = true;
                        stage.stop();
                        dismiss();
                        unwatch();
                        // release() and unwatch() check their own state, so running them again
                        // from the dismiss listener does nothing.
                        release();
                    }
                }

                public void onActivityCreated(Activity activity, Bundle saved) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle out) {
                }
            };
            // Registered on the Application because lifecycle callbacks are app-wide.
            activity.getApplication().registerActivityLifecycleCallbacks(watch);
            dialog.show();

            // The entry animation starts after show() so it runs while the dialog is visible.
            enter(check);
        }

        void unwatch() {
            // Safe to call more than once; the null check skips repeat calls.
            if (watch != null) {
                try {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(watch);
                } catch (Throwable ignored) {
                }
                watch = null;
            }
        }

        void release() {
            // Recycles the picture unless a save still holds it.
            if (!saving && !picture.isRecycled()) {
                // The isRecycled check keeps repeat calls harmless.
                picture.recycle();
            }
        }

        void window(Window window) {
            // A transparent background, a full-screen size and no dim mean only the stage color
            // and the optional blur show behind the content.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(-1, -1);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setStatusBarColor(0);
            window.setNavigationBarColor(0);
            WindowManager.LayoutParams attrs = window.getAttributes();
            // With no window animation, the editor's own enter and exit fades are the only motion.
            attrs.windowAnimations = 0;
            try {
                // Set by reflection, so platforms without this field simply skip it.
                WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode")
                        .setInt(attrs, 3);
            } catch (Throwable ignored) {
            }
            if (frosted) {
                // Blur what is behind the window when the frosted style is on.
                attrs.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                try {
                    // The blur radius is set by reflection and comes from FrostedSurface; on
                    // failure only the blur flag stays.
                    WindowManager.LayoutParams.class.getMethod("setBlurBehindRadius", int.class)
                            .invoke(attrs, FrostedSurface.blurRadius(activity));
                } catch (Throwable ignored) {
                }
            }
            // Writes back the changed attributes, including the animation and blur settings.
            window.setAttributes(attrs);
            try {
                // Lets the content draw under the system bars; the insets listener then supplies
                // the margins that keep controls clear of them.
                Window.class.getMethod("setDecorFitsSystemWindows", boolean.class).invoke(window, false);
            } catch (Throwable ignored) {
            }
            try {
                Window.class.getMethod("setNavigationBarContrastEnforced", boolean.class).invoke(window, false);
            } catch (Throwable ignored) {
            }
            // The older system UI flags ask for the same edge-to-edge layout on platforms where
            // the reflective calls fail.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            try {
                // Clears the system bar appearance bits in the 0x18 mask, leaving the other bits
                // alone.
                Object controller = Window.class.getMethod("getInsetsController").invoke(window);
                controller.getClass().getMethod("setSystemBarsAppearance", int.class, int.class)
                        .invoke(controller, 0, 0x18);
            } catch (Throwable ignored) {
            }
        }

        void place() {
            ((FrameLayout.LayoutParams) close.getLayoutParams())
                    .setMargins(insetLeft + dp(16), insetTop + dp(12), 0, 0);
            ((FrameLayout.LayoutParams) check.getLayoutParams())
                    .setMargins(0, insetTop + dp(8), insetRight + dp(16), 0);
            ((FrameLayout.LayoutParams) title.getLayoutParams())
                    .setMargins(0, insetTop + dp(8), 0, 0);
            ((FrameLayout.LayoutParams) ((View) preview.getParent()).getLayoutParams())
                    .setMargins(0, 0, 0, insetBottom + dp(28));
            // The stage frame is recomputed for the current root size. On the first inset pass the
            // root may still be zero-sized, and frameFor then returns early until onSizeChanged.
            stage.frameFor(root.getWidth(), root.getHeight());
            placeBelow();
            // Needed because the margins were changed in place, without setLayoutParams.
            root.requestLayout();
        }

        void placeBelow() {
            // Before the first frame is computed there is no frame bottom to place under.
            if (!stage.ready) return;
            // In compact mode the preview, hint, reset and title give way to the stage.
            View dock = (View) preview.getParent();
            // Visibility is only written when it differs.
            int wanted = compact ? View.GONE : View.VISIBLE;
            if (dock.getVisibility() != wanted) dock.setVisibility(wanted);
            if (compact) {
                hint.setVisibility(View.GONE);
                reset.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
            } else if (title.getVisibility() == View.GONE) {
                title.setVisibility(View.VISIBLE);
                boolean touched = stage.touched;
                hint.setVisibility(touched ? View.INVISIBLE : View.VISIBLE);
                hint.setAlpha(touched ? 0f : 1f);
                reset.setVisibility(touched ? View.VISIBLE : View.INVISIBLE);
                reset.setAlpha(touched ? 1f : 0f);
            }
            // Hint and reset sit 18dp under the crop frame.
            int belowY = Math.round(stage.frame.bottom) + dp(18);
            // Example: a frame bottom of 812.4 at density 2.75 gives 812 + 50 = 862.
            FrameLayout.LayoutParams h = (FrameLayout.LayoutParams) hint.getLayoutParams();
            FrameLayout.LayoutParams r = (FrameLayout.LayoutParams) reset.getLayoutParams();
            // Params are only set again on a change, because setLayoutParams asks for another
            // layout and this runs after every size change.
            if (h.topMargin != belowY || r.topMargin != belowY) {
                h.topMargin = belowY;
                r.topMargin = belowY;
                hint.setLayoutParams(h);
                reset.setLayoutParams(r);
            }
        }

        void enter(CheckGlyph check) {
            // Each view starts transparent and 6dp above its place; the dock starts 10dp below
            // instead.
            View[] all = {close, title, this.check, hint, (View) preview.getParent()};
            for (View v : all) {
                v.setAlpha(0f);
                v.setTranslationY(dp(-6));
            }
            ((View) preview.getParent()).setTranslationY(dp(10));
            // Drives stage.enter from 0 to 1 over 320ms. onDraw uses it to fade in the photo, dim
            // and edge and to grow the stage from 94% size.
            ValueAnimator timeline = ValueAnimator.ofFloat(0f, 1f);
            timeline.setDuration(320);
            timeline.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
            timeline.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    stage.enter = (float) a.getAnimatedValue();
                    stage.invalidate();
                }
            });
            timeline.start();
            long i = 0;
            for (View v : all) {
                // The views come in staggered, with delays of 90, 120, 150, 180 and 210ms and
                // 240ms each.
                v.animate().alpha(1f).translationY(0f).setStartDelay(90 + i * 30)
                        .setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
                i++;
            }
            // The check strokes start drawing 260ms in, near the end of the stagger.
            check.drawIn(this.check, 260);
        }

        void cancel() {
            // The closing flag makes repeated presses do nothing.
            if (closing) return;
            closing = true;
            // Stops any fling or settle so the picture holds still while the root fades.
            stage.stop();
            reset.setEnabled(false);
            View[] all = {close, title, check, hint, reset, (View) preview.getParent()};
            for (View v : all) {
                // Ends any pending entry animations so they cannot raise a view's alpha during the
                // fade-out.
                v.animate().cancel();
            }
            // The whole root fades over 170ms; dismissing afterwards fires the dismiss listener,
            // which releases the picture.
            root.animate().alpha(0f).setDuration(170).setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator a) {
                            dismiss();
                        }
                    }).start();
        }

        void confirm() {
            if (closing) return;
            closing = true;
            Haptics.click(activity);
            // Finishes any settle or fling first, so area() returns the crop at rest and not a
            // mid-animation one.
            stage.settleNow();
            RectF cropIt = stage.area();
            // The destination is measured now, before the fades and the save change anything.
            RectF target = target();
            check.setEnabled(false);
            close.setEnabled(false);
            reset.setEnabled(false);
            View[] others = {close, title, check, hint, reset, (View) preview.getParent()};
            for (View v : others) {
                // The controls and the dock fade out over 150ms while the stage keeps only the
                // shape.
                v.animate().alpha(0f).setStartDelay(0).setDuration(150).start();
            }
            // Fades everything on the stage but the cropped shape.
            ValueAnimator matte = ValueAnimator.ofFloat(0f, 1f);
            matte.setDuration(180);
            matte.setInterpolator(new DecelerateInterpolator());
            matte.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    // stage.only fades the picture and dim outside the shape while the part inside
                    // stays opaque.
                    stage.only = (float) a.getAnimatedValue();
                    stage.invalidate();
                }
            });
            matte.start();
            // Set just before the save so that dismissing during an asynchronous save does not
            // recycle the picture it is using.
            saving = true;
            result.save(picture, cropIt, new Done() {
                public void run(boolean applied) {
                    // Cleared first so that any release from here on can recycle the picture.
                    saving = false;
                    // If the dialog is already gone, for example after the activity was destroyed,
                    // the picture is only released.
                    if (dialog == null || !dialog.isShowing()) {
                        release();
                        return;
                    }
                    if (!applied) {
                        Toast.makeText(activity, "Could not save this icon. Try another image.",
                                Toast.LENGTH_SHORT).show();
                        // A failed save shrinks the shape in place and fades it, without the
                        // success toast.
                        land(null, false);
                        return;
                    }
                    // target may be null, and land then shrinks in place and shows the success
                    // toast.
                    land(target, true);
                }
            });
        }

        /** The launcher icon's rect in stage coordinates, or null when it is not on screen. */
        RectF target() {
            // There is no destination when the icon view has been collected, is detached, is
            // hidden, or has no width.
            View tile = icon.get();
            if (tile == null || !tile.isAttachedToWindow() || !tile.isShown() || tile.getWidth() <= 0) {
                return null;
            }
            Rect inset = new Rect();
            try {
                // Asks the tile for its icon bounds. An exception or an empty result falls back to
                // a square under the top padding.
                Xp.callMethod(tile, "getIconBounds", inset);
            } catch (Throwable ignored) {
                inset.setEmpty();
            }
            if (inset.isEmpty()) {
                // Example: a tile 200 wide with iconSize 154 gives left 23 and right 177, from the
                // top padding down 154 pixels.
                int side = Math.min(iconSize, tile.getWidth());
                inset.set((tile.getWidth() - side) / 2, tile.getPaddingTop(),
                        (tile.getWidth() + side) / 2, tile.getPaddingTop() + side);
            }
            RectF onScreen = onScreen(tile, new RectF(inset));
            int[] origin = new int[2];
            stage.getLocationOnScreen(origin);
            // The stage's screen origin is taken off, which turns screen coordinates into stage
            // coordinates for the flight.
            onScreen.offset(-origin[0], -origin[1]);
            DisplayBounds bounds = new DisplayBounds(stage);
            // A rect with no overlap with the stage is rejected, so the shape never flies entirely
            // off screen.
            if (onScreen.width() <= 0 || !bounds.contains(onScreen)) {
                return null;
            }
            return onScreen;
        }

        void land(RectF destination, boolean applied) {
            // A copy, so the flight's start stays fixed while the stage's frame could change.
            RectF from = new RectF(stage.frame);
            RectF to = destination != null
                    ? destination
                    : scaled(from, 0.82f);
            ValueAnimator fly = ValueAnimator.ofFloat(0f, 1f);
            // A real destination gets a 380ms flight; shrinking in place takes 220ms.
            fly.setDuration(destination != null ? 380 : 220);
            fly.setInterpolator(new PathInterpolator(0.3f, 0f, 0.1f, 1f));
            fly.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    float phase = (float) a.getAnimatedValue();
                    // only stays at 1 and flight is set on every frame, so onDraw takes the branch
                    // that draws just the shape into the flight rect.
                    stage.only = 1f;
                    stage.flight = new RectF(
                            lerp(from.left, to.left, phase), lerp(from.top, to.top, phase),
                            lerp(from.right, to.right, phase), lerp(from.bottom, to.bottom, phase));
                    // Without a destination the shape shrinks in place and fades out.
                    if (destination == null) {
                        stage.setAlpha(1f - phase);
                    }
                    stage.invalidate();
                }
            });
            fly.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator a) {
                    // Shrinking in place ends with the toast if applied, then an immediate
                    // dismiss, since the stage has already faded to zero.
                    if (destination == null) {
                        if (applied) {
                            Toast.makeText(activity, "Icon updated", Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                        return;
                    }
                    // After reaching the icon, the root fades over 180ms, starting 40ms later, so
                    // the shape is seen landing before the dialog goes.
                    root.animate().alpha(0f).setDuration(180).setStartDelay(40)
                            .setListener(new AnimatorListenerAdapter() {
                                public void onAnimationEnd(Animator a) {
                                    dismiss();
                                }
                            }).start();
                }
            });
            fly.start();
        }

        void dismiss() {
            try {
                // Checks that the dialog exists and is showing; any exception from dismissing is
                // swallowed.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            } catch (Throwable ignored) {
            }
        }

        /*
         * Shows the hint when the crop is back at its start and the reset
         * button otherwise, fading out the other one.
         */
        void changed(boolean atStart) {
            // atStart true brings in the hint and hides reset; false does the reverse.
            View in = atStart ? hint : reset;
            View out = atStart ? reset : hint;
            // Compact mode hides both views, so nothing is faded there.
            if (closing || compact) return;
            if (in.getVisibility() != View.VISIBLE || in.getAlpha() < 1f) {
                in.setVisibility(View.VISIBLE);
                // setListener(null) drops an end listener left on this view's animator by an
                // earlier fade-out, which would otherwise hide the view once this fade-in ends.
                in.animate().alpha(1f).setStartDelay(0).setDuration(160).setListener(null).start();
            }
            if (out.getVisibility() == View.VISIBLE) {
                final View hidden = out;
                out.animate().alpha(0f).setStartDelay(0).setDuration(120)
                        .setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator a) {
                                // Skip when a later fade-in has already raised the alpha again.
                                if (hidden.getAlpha() == 0f) {
                                    hidden.setVisibility(View.INVISIBLE);
                                }
                            }
                        }).start();
            }
            // The hint text is set back on every call.
            this.hint.setText("Pinch to zoom, drag to move");
        }

        View roundButton(Drawable glyph, int fill, int ink, String desc) {
            // An oval fill with an oval-masked ripple drawn as foreground, and the glyph centered
            // at 24dp and tinted with ink.
            FrameLayout button = new FrameLayout(activity);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(fill);
            button.setBackground(bg);
            GradientDrawable mask = new GradientDrawable();
            mask.setShape(GradientDrawable.OVAL);
            mask.setColor(0xFFFFFFFF);
            button.setForeground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, mask));
            ImageView image = new ImageView(activity);
            glyph.setTintList(ColorStateList.valueOf(ink));
            image.setImageDrawable(glyph);
            button.addView(image, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            button.setContentDescription(desc);
            button.setClickable(true);
            button.setFocusable(true);
            return button;
        }

        // ---------------------------------------------------------------- stage

        final class Stage extends View {
            /**
             * The crop window in stage coordinates; always square. A stage point equals the source
             * point times scale plus (tx, ty).
             */
            final RectF frame = new RectF();
            /**
             * shapeAt is the launcher shape moved onto the frame; outside is a copy with an
             * inverse fill, so drawing it covers everything except the shape.
             */
            Path shapeAt = new Path();
            Path outside = new Path();
            float scale = 1f;
            float tx;
            float ty;
            /**
             * Set by frameFor from the picture and frame sizes. At rest scale stays between them,
             * though gestures can overshoot for a moment.
             */
            float sMin = 1f;
            float sMax = 4f;
            /**
             * Progress of the entry animation, from 0 to 1.
             */
            float enter;
            /** Opacity of the thirds grid, shown while a finger is down. */
            float grid;
            /**
             * Set when a pinch begins; cleared on each new down and at the end of each gesture. It
             * picks the spring-back center and blocks flings after a pinch.
             */
            boolean pinching;
            /**
             * Whether the crop differs from its start. It decides if the hint or the reset button
             * shows.
             */
            boolean touched;
            /**
             * Becomes true after the first frame is computed. Touch, placement and drawing wait
             * for it.
             */
            boolean ready;
            float lastX;
            float lastY;
            float focusX;
            float focusY;
            /**
             * One tracker per gesture; it is recycled on up, cancel or a confirmed double tap.
             */
            VelocityTracker speed;
            final OverScroller glide;
            ValueAnimator settle;
            ValueAnimator gridFade;
            /**
             * A generation count: each fling and each stop() raises it, and a fling's frame
             * callback stops once its id no longer matches.
             */
            int glideId;

            final Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
            /**
             * A lazy copy of dim, so the intro can change its alpha while dim keeps its base
             * alpha.
             */
            Paint shade;
            final Matrix transform = new Matrix();
            final ScaleGestureDetector pinch;
            final GestureDetector taps;
            /**
             * Record whether scale sat at a limit, so the haptic tick fires only when the limit is
             * first crossed.
             */
            boolean atMin;
            boolean atMax;
            /**
             * A double tap is pending; it is confirmed on the next up unless a second finger or a
             * move past the touch slop comes first.
             */
            boolean doubled;
            float doubleX;
            float doubleY;
            /** 0..1: fades out everything but the cropped shape. */
            float only;
            /** Where the cropped shape is drawn while it flies off; null before that. */
            RectF flight;

            Stage(Context context) {
                super(context);
                // The dim outside the shape is darker in super dark mode.
                dim.setColor(superDark ? 0xB8000000 : 0xA0000000);
                line.setStyle(Paint.Style.STROKE);
                // The grid line is at least one pixel wide at any density.
                line.setStrokeWidth(Math.max(1f, density * 0.75f));
                line.setColor(0xFFFFFFFF);
                edge.setStyle(Paint.Style.STROKE);
                edge.setStrokeWidth(density * 1.5f);
                edge.setColor(0xD9FFFFFF);
                // Drives flings; frame callbacks in fling() read its position.
                glide = new OverScroller(context, new DecelerateInterpolator(1.6f));
                pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScaleBegin(ScaleGestureDetector d) {
                        pinching = true;
                        return true;
                    }

                    public boolean onScale(ScaleGestureDetector d) {
                        // Zooms about the pinch focus; the focus is kept so a spring-back after
                        // the pinch centers on it.
                        zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                        focusX = d.getFocusX();
                        focusY = d.getFocusY();
                        return true;
                    }

                    public void onScaleEnd(ScaleGestureDetector d) {
                    }
                });
                try {
                    // Quick scale is turned off by reflection so that a tap then drag is not read
                    // as a one-finger zoom; double taps go through taps instead.
                    ScaleGestureDetector.class.getMethod("setQuickScaleEnabled", boolean.class)
                            .invoke(pinch, false);
                } catch (Throwable ignored) {
                }
                taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    public boolean onDoubleTap(MotionEvent e) {
                        // Only records the double tap; onTouchEvent acts on it at the following
                        // up.
                        doubled = true;
                        doubleX = e.getX();
                        doubleY = e.getY();
                        return true;
                    }
                });
                // The stage takes no accessibility focus; the buttons carry the descriptions.
                setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            void frameFor(int w, int h) {
                // Zero sizes come from the first inset pass before layout, and are ignored until
                // onSizeChanged.
                if (w <= 0 || h <= 0) return;
                // Keep the visible crop when the frame moves after the first layout.
                RectF before = ready ? area() : null;
                // Example at density 2.75 with a 100px top inset: 100 + 22 + 154 + 55 = 331.
                float top = insetTop + dp(8) + dp(56) + dp(20);
                // Room below the stage for the hint or reset row and the preview.
                float bottom = h - (insetBottom + dp(28) + iconSize + dp(8) + dp(18) + dp(18) + dp(40) + dp(18));
                // Example: 2400 tall with a 50px bottom inset and iconSize 154 gives bottom 2400 -
                // 563 = 1837; on a 1080-wide screen with no side insets, widest is 904.
                float widest = w - insetLeft - insetRight - dp(64);
                // Compact when less than 200dp is left; the frame then takes almost the full
                // height and leaves 64dp per side for the buttons.
                compact = (bottom - top) < dp(200);
                if (compact) {
                    top = insetTop + dp(12);
                    bottom = h - insetBottom - dp(12);
                    widest = w - insetLeft - insetRight - dp(176);
                }
                // Never smaller than 96dp. In the example, min(904, 1506) gives side 904.
                float side = Math.max(dp(96), Math.min(widest, bottom - top));
                float cx = insetLeft + (w - insetLeft - insetRight - side) / 2f;
                // Centered horizontally between the side insets and vertically in the free band:
                // (1080 - 904)/2 = 88 and 331 + (1506 - 904)/2 = 632.
                float cy = top + Math.max(0, (bottom - top - side) / 2f);
                // An unchanged frame returns early, keeping the current shape and transform.
                if (ready && Math.abs(frame.left - cx) < 0.5f && Math.abs(frame.top - cy) < 0.5f
                        && Math.abs(frame.width() - side) < 0.5f) {
                    return;
                }
                // The shape is built again for the new side, because the launcher shape may not
                // scale linearly.
                frame.set(cx, cy, cx + side, cy + side);
                shapeAt = shape(getContext(), side);
                shapeAt.offset(cx, cy);
                outside = new Path(shapeAt);
                outside.setFillType(Path.FillType.INVERSE_WINDING);
                // The smallest scale still covers the whole frame.
                float minimum = Math.max(side / picture.getWidth(), side / picture.getHeight());
                // Example: side 904 over a 1200x800 picture gives max(0.753, 1.13) = 1.13, so the
                // height exactly fills the frame and the width overflows.
                sMin = minimum;
                // side/96 is the scale at which the frame spans 96 source pixels, capped at 8x the
                // minimum and never below 2x. With 1.13, that is max(2.26, min(9.04, 9.42)) =
                // 9.04.
                sMax = Math.max(minimum * 2f, Math.min(minimum * 8f, side / 96f));
                // The first frame starts centered; later frames show the crop the user had.
                if (before == null) {
                    start();
                } else {
                    show(before);
                }
                ready = true;
                // The preview depends on ready and the frame, so it is redrawn too.
                if (preview != null) preview.invalidate();
                invalidate();
            }

            void start() {
                // At the minimum scale with the picture centered, the short side exactly fills the
                // frame.
                scale = sMin;
                tx = frame.centerX() - scale * picture.getWidth() / 2f;
                ty = frame.centerY() - scale * picture.getHeight() / 2f;
                touched = false;
            }

            void show(RectF where) {
                float best = frame.width();
                // Picks the scale at which the earlier crop's width fills the new frame, for
                // example 904/800 = 1.13, within the limits; clampNow then fixes any gap left by
                // clamping.
                scale = Math.max(sMin, Math.min(sMax, best / Math.max(1f, where.width())));
                tx = frame.left - where.left * scale;
                ty = frame.top - where.top * scale;
                clampNow();
            }

            /** The frame in source pixel coordinates. */
            RectF area() {
                // The inverse of the stage transform. Example: frame left 88, tx -138 and scale
                // 1.13 give a source left of 200.
                return new RectF((frame.left - tx) / scale, (frame.top - ty) / scale,
                        (frame.right - tx) / scale, (frame.bottom - ty) / scale);
            }

            float minX() {
                // minX and maxX, minY and maxY bound the translation so the picture's edges never
                // come inside the frame; this needs scale at least sMin to leave a range.
                return frame.right - scale * picture.getWidth();
            }

            float maxX() {
                return frame.left;
            }

            float minY() {
                return frame.bottom - scale * picture.getHeight();
            }

            float maxY() {
                return frame.top;
            }

            boolean inside() {
                // The tolerances let the rounded integer positions from a fling count as inside.
                return scale >= sMin - 1e-4f && scale <= sMax + 1e-4f
                        && tx <= maxX() + 0.5f && tx >= minX() - 0.5f
                        && ty <= maxY() + 0.5f && ty >= minY() - 0.5f;
            }

            void clampNow() {
                // Scale is clamped first because the translation bounds depend on it.
                scale = Math.max(sMin, Math.min(sMax, scale));
                tx = Math.max(minX(), Math.min(maxX(), tx));
                ty = Math.max(minY(), Math.min(maxY(), ty));
            }

            // Rubber-band gain past a pan limit; falls as the overshoot grows.
            float give(float beyond) {
                // Example: a 904 frame gives span 108.5; the gain is 0.5 at the bound and 0.25
                // once 108.5 past it.
                float span = frame.width() * 0.12f;
                return 0.5f * span / (span + beyond);
            }

            void panBy(float dx, float dy) {
                // Each axis is pulled separately, so one can resist at its limit while the other
                // moves freely.
                tx = pull(tx, dx, minX(), maxX());
                ty = pull(ty, dy, minY(), maxY());
            }

            float pull(float now, float dx, float lowBound, float highBound) {
                // Example: now 80, high 88, dx 20: the 8 up to the bound is free, and the other 12
                // is halved, giving 94. From 100 with dx 10 the gain is give(12), about 0.45,
                // giving 104.5.
                if (dx > 0 && now + dx > highBound) {
                    float free = Math.max(0, highBound - now);
                    return now + free + (dx - free) * give(Math.max(0, now + free - highBound));
                }
                if (dx < 0 && now + dx < lowBound) {
                    float free = Math.min(0, lowBound - now);
                    return now + free + (dx - free) * give(Math.max(0, lowBound - (now + free)));
                }
                // Moves away from a bound, or within it, pass through at full rate.
                return now + dx;
            }

            void zoomBy(float factor, float cx, float cy) {
                // A zero or negative factor is ignored.
                if (factor <= 0) return;
                float next = scale * factor;
                // Past the limits, zoom meets growing resistance up to a hard stop.
                if (factor < 1f && next < sMin) {
                    // over grows as scale sinks below sMin, and the exponent shrinks toward 0.04.
                    // At sMin a 0.9 factor acts as 0.9^0.4, about 0.959. The hard floor is 60% of
                    // sMin.
                    float over = Math.max(0, 1f - scale / sMin);
                    next = Math.max(scale * (float) Math.pow(factor, (1f - Math.min(0.9f, over * 3f)) * 0.4f), sMin * 0.6f);
                }
                if (factor > 1f && next > sMax) {
                    // The same rule above sMax, with a hard stop at 1.5 times sMax.
                    float over = Math.max(0, scale / sMax - 1f);
                    next = Math.min(scale * (float) Math.pow(factor, (1f - Math.min(0.9f, over * 3f)) * 0.4f), sMax * 1.5f);
                }
                float by = next / scale;
                // Keeps the source point under (cx, cy) in place while the scale changes.
                tx = cx - (cx - tx) * by;
                ty = cy - (cy - ty) * by;
                scale = next;
                // One haptic tick when a limit is first reached.
                boolean floor = scale <= sMin * 1.001f;
                // The 0.1% margins count a scale near a limit as at the limit.
                boolean ceiling = scale >= sMax * 0.999f;
                if (floor && !atMin && factor < 1f) Haptics.tick(getContext());
                if (ceiling && !atMax && factor > 1f) Haptics.tick(getContext());
                atMin = floor;
                atMax = ceiling;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Events are still consumed while closing or before the frame exists, so nothing
                // under the stage gets them.
                if (closing || !ready) return true;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // A new touch halts any fling or settle so the finger picks up the picture
                    // where it is.
                    stop();
                    doubled = false;
                }
                // The tap detector sees every event, which it needs to spot the second tap's down.
                taps.onTouchEvent(event);
                if (doubled && (action == MotionEvent.ACTION_POINTER_DOWN
                        || action == MotionEvent.ACTION_MOVE
                        && Math.hypot(event.getX() - doubleX, event.getY() - doubleY)
                                > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    // A second finger or a real move means this is no double tap.
                    doubled = false;
                }
                // A confirmed double tap drops the grid and the velocity tracker and returns
                // before the pinch detector and panning see the up.
                if (doubled && action == MotionEvent.ACTION_UP) {
                    doubled = false;
                    showGrid(false);
                    if (speed != null) {
                        speed.recycle();
                        speed = null;
                    }
                    doubleTap(doubleX, doubleY);
                    return true;
                }
                // Small moves while a double tap is pending do not pan.
                if (doubled && action == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                // The pinch detector runs before panning, so a move event can both zoom about the
                // focus and pan by the centroid's shift.
                pinch.onTouchEvent(event);
                // Centroid of the pointers that stay down.
                float cx = 0, cy = 0;
                int count = 0;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    // At a pointer-up, the lifting finger is left out so the centroid matches the
                    // fingers still down.
                    if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) continue;
                    cx += event.getX(i);
                    cy += event.getY(i);
                    count++;
                }
                if (count > 0) {
                    cx /= count;
                    cy /= count;
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (speed != null) speed.recycle();
                        speed = VelocityTracker.obtain();
                        speed.addMovement(event);
                        lastX = cx;
                        lastY = cy;
                        pinching = false;
                        // Seeded from the current scale, so a gesture that starts at a limit does
                        // not tick straight away.
                        atMin = scale <= sMin * 1.001f;
                        atMax = scale >= sMax * 0.999f;
                        showGrid(true);
                        // Stops ancestors from taking over the gesture once it begins.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        if (speed != null) speed.addMovement(event);
                        panBy(cx - lastX, cy - lastY);
                        lastX = cx;
                        lastY = cy;
                        // Compared against the centered start position with the same tolerances as
                        // animateTo's end check.
                        if (!touched && (Math.abs(scale - sMin) > 1e-3f
                                || Math.abs(tx - (frame.centerX() - scale * picture.getWidth() / 2f)) > 1f
                                || Math.abs(ty - (frame.centerY() - scale * picture.getHeight() / 2f)) > 1f)) {
                            touched = true;
                            changed(false);
                        }
                        moved();
                        break;
                    }
                    // Restarting from the new centroid keeps the picture from jumping, and
                    // clearing the tracker keeps the jump out of the fling velocity.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                        // The centroid jumps when a finger is added or lifted; restart from it.
                        lastX = cx;
                        lastY = cy;
                        if (speed != null) speed.clear();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        showGrid(false);
                        float vx = 0, vy = 0;
                        if (speed != null) {
                            speed.addMovement(event);
                            speed.computeCurrentVelocity(1000, ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());
                            vx = speed.getXVelocity();
                            vy = speed.getYVelocity();
                            speed.recycle();
                            speed = null;
                        }
                        // A fling needs twice the platform's minimum fling speed, a real up rather
                        // than a cancel, and no pinch in the gesture.
                        int floor = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
                        if (!inside()) {
                            // A pinch springs back around its focus, a drag around the frame center.
                            springBack(pinching ? focusX : frame.centerX(), pinching ? focusY : frame.centerY());
                        } else if (!pinching && action == MotionEvent.ACTION_UP
                                && Math.hypot(vx, vy) > floor * 2f) {
                            // Flings only start from inside the bounds; anything past them springs
                            // back instead.
                            fling(vx, vy);
                        }
                        pinching = false;
                        break;
                    }
                }
                return true;
            }

            void fling(float vx, float vy) {
                glide.forceFinished(true);
                // A running fling's frame callback still holds the old id and stops at its next
                // frame.
                final int id = ++glideId;
                // OverScroller works in whole pixels, with 28dp of overscroll in each axis, and it
                // springs back within its bounds by itself.
                glide.fling(Math.round(tx), Math.round(ty), Math.round(vx), Math.round(vy),
                        Math.round(minX()), Math.round(maxX()), Math.round(minY()), Math.round(maxY()),
                        dp(28), dp(28));
                postOnAnimation(new Runnable() {
                    public void run() {
                        // A newer fling or stop() ends this one.
                        if (id != glideId) return;
                        // When the scroller is done, clampNow takes away any rounding left over at
                        // the bounds.
                        if (!glide.computeScrollOffset()) {
                            clampNow();
                            moved();
                            return;
                        }
                        tx = glide.getCurrX();
                        ty = glide.getCurrY();
                        moved();
                        // Runs again each animation frame until the scroller finishes or the id
                        // changes.
                        postOnAnimation(this);
                    }
                });
            }

            void springBack(float fx, float fy) {
                // The scale is brought back inside its limits about the focus, and then the
                // translation is clamped for that scale, so the animation ends inside.
                final float now = Math.max(sMin, Math.min(sMax, scale));
                float by = now / scale;
                float x = fx - (fx - tx) * by;
                float y = fy - (fy - ty) * by;
                float ww = picture.getWidth() * now, hh = picture.getHeight() * now;
                animateTo(now, Math.max(frame.right - ww, Math.min(frame.left, x)),
                        Math.max(frame.bottom - hh, Math.min(frame.top, y)),
                        new Spring(0.78f, 430));
            }

            void doubleTap(float x, float y) {
                if (closing) return;
                Haptics.tick(getContext());
                // Below 1.6x the minimum, a double tap zooms in to 2.5x the minimum, capped at
                // sMax; otherwise it returns to the start. With sMin 1.13 the threshold is about
                // 1.81 and the target 2.83.
                if (scale < sMin * 1.6f) {
                    float to = Math.min(sMax, sMin * 2.5f);
                    float by = to / scale;
                    // Zoom toward the tapped point when it is inside the frame.
                    float cx = frame.contains(x, y) ? x : frame.centerX();
                    float cy = frame.contains(x, y) ? y : frame.centerY();
                    // The tapped point stays fixed, and the result is clamped so the picture still
                    // covers the frame.
                    float nx = cx - (cx - tx) * by;
                    float ny = cy - (cy - ty) * by;
                    float ww = picture.getWidth() * to, hh = picture.getHeight() * to;
                    animateTo(to, Math.max(frame.right - ww, Math.min(frame.left, nx)),
                            Math.max(frame.bottom - hh, Math.min(frame.top, ny)),
                            new Spring(0.86f, 380));
                } else {
                    toStart();
                }
            }

            void toStart() {
                // The same centered minimum-scale position that start() sets, but animated.
                float now = sMin;
                animateTo(now, frame.centerX() - now * picture.getWidth() / 2f,
                        frame.centerY() - now * picture.getHeight() / 2f, new Spring(0.86f, 380));
            }

            void animateTo(final float toScale, final float toX, final float toY, TimeInterpolator curve) {
                if (closing) return;
                // Cancels any running settle or fling so two animations never write the transform
                // at once.
                stop();
                final float from = scale;
                // Interpolates the frame center in source space and the scale geometrically.
                final float fromCx = (frame.centerX() - tx) / scale;
                // The frame center in source pixels at the start and at the end.
                final float fromCy = (frame.centerY() - ty) / scale;
                final float toCx = (frame.centerX() - toX) / toScale;
                final float toCy = (frame.centerY() - toY) / toScale;
                settle = ValueAnimator.ofFloat(0f, 1f);
                // A Spring's own duration is used, so its curve reaches 1 exactly at the end.
                settle.setDuration(curve instanceof Spring ? ((Spring) curve).ms : 380);
                settle.setInterpolator(curve);
                settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator a) {
                        float phase = (float) a.getAnimatedValue();
                        // Scale moves geometrically, so going from 1 to 4 passes 2 at the
                        // midpoint. A spring's overshoot carries both scale and center slightly
                        // past the target.
                        scale = from * (float) Math.pow(toScale / from, phase);
                        float cx = lerp(fromCx, toCx, phase);
                        float cy = lerp(fromCy, toCy, phase);
                        tx = frame.centerX() - cx * scale;
                        ty = frame.centerY() - cy * scale;
                        moved();
                    }
                });
                settle.addListener(new AnimatorListenerAdapter() {
                    // ValueAnimator also calls onAnimationEnd after a cancel; this flag keeps a
                    // cancelled settle from snapping to its target.
                    boolean cancelled;

                    public void onAnimationCancel(Animator a) {
                        cancelled = true;
                    }

                    public void onAnimationEnd(Animator a) {
                        if (cancelled) return;
                        // The target is set exactly and clamped, with the rounding of the last
                        // frame removed.
                        scale = toScale;
                        tx = frame.centerX() - toCx * toScale;
                        ty = frame.centerY() - toCy * toScale;
                        clampNow();
                        moved();
                        // Reaching the start position clears touched and brings the hint back;
                        // landing anywhere else sets touched and shows reset.
                        boolean start = Math.abs(scale - sMin) < 1e-3f
                                && Math.abs(tx - (frame.centerX() - scale * picture.getWidth() / 2f)) < 1f
                                && Math.abs(ty - (frame.centerY() - scale * picture.getHeight() / 2f)) < 1f;
                        if (start) {
                            if (touched) {
                                touched = false;
                                changed(true);
                            }
                        } else if (!touched) {
                            touched = true;
                            changed(false);
                        }
                    }
                });
                settle.start();
            }

            void stop() {
                // A cancelled settle's end listener sees its flag and leaves the transform as it
                // is.
                if (settle != null) {
                    settle.cancel();
                    settle = null;
                }
                glide.forceFinished(true);
                // Makes a pending fling frame callback stop.
                glideId++;
            }

            void settleNow() {
                // end() jumps a running settle to its target and runs its end listener, which also
                // updates touched.
                if (settle != null && settle.isRunning()) settle.end();
                // An unfinished fling jumps to where it would have stopped.
                if (!glide.isFinished()) {
                    tx = glide.getFinalX();
                    ty = glide.getFinalY();
                }
                stop();
                clampNow();
                moved();
            }

            void moved() {
                invalidate();
                // The preview reads the same scale and translation, so both views redraw together.
                if (preview != null) preview.invalidate();
            }

            void showGrid(boolean on) {
                // Each fade starts from the current grid value, so reversing mid-fade does not
                // jump.
                if (gridFade != null) gridFade.cancel();
                gridFade = ValueAnimator.ofFloat(grid, on ? 1f : 0f);
                gridFade.setDuration(on ? 140 : 260);
                gridFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator a) {
                        grid = (float) a.getAnimatedValue();
                        invalidate();
                    }
                });
                gridFade.start();
            }

            Matrix matrix() {
                // Scale then translate, which matches area() and minX to maxY. The one Matrix is
                // shared and rewritten on every call.
                transform.setScale(scale, scale);
                transform.postTranslate(tx, ty);
                return transform;
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Covers the first layout, where place() saw a zero-sized root.
                frameFor(w, h);
                // Posted so hint and reset are moved after the current layout pass rather than
                // during it.
                post(new Runnable() {
                    public void run() {
                        placeBelow();
                    }
                });
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // The stage color is always painted; before ready or once the picture is recycled,
                // that is all that draws.
                canvas.drawColor(stageColor);
                if (!ready || picture.isRecycled()) return;
                float intro = enter;
                if (flight != null) {
                    // Only the cropped shape, mapped from the frame onto the flight rect.
                    Matrix into = new Matrix();
                    // During the flight, the frame and everything clipped to it is mapped onto the
                    // flight rect, so the shape moves and shrinks together.
                    into.setRectToRect(frame, flight, Matrix.ScaleToFit.FILL);
                    canvas.save();
                    canvas.concat(into);
                    canvas.clipPath(shapeAt);
                    canvas.drawBitmap(picture, matrix(), photo);
                    canvas.restore();
                    return;
                }
                // The stage grows from 94% to full size about the frame center during the intro.
                float arrive = 0.94f + 0.06f * intro;
                canvas.save();
                canvas.scale(arrive, arrive, frame.centerX(), frame.centerY());
                // The whole picture fades in with the intro and fades out as only rises.
                photo.setAlpha(Math.round(255f * intro * (1f - only)));
                if (photo.getAlpha() > 0) canvas.drawBitmap(picture, matrix(), photo);

                // The dim color's own alpha is the ceiling for the shade.
                int alpha = Color.alpha(dim.getColor());
                if (shade == null) shade = new Paint(dim);
                shade.setAlpha(Math.round(alpha * intro * (1f - only)));
                // The inverse-filled outline dims everything outside the shape.
                if (shade.getAlpha() > 0) canvas.drawPath(outside, shade);
                // The picture is drawn a second time, clipped to the shape, at the intro's alpha
                // only.
                if (only > 0f) {
                    // The part inside the shape stays fully opaque while the rest fades.
                    photo.setAlpha(Math.round(255f * intro));
                    canvas.save();
                    canvas.clipPath(shapeAt);
                    canvas.drawBitmap(picture, matrix(), photo);
                    canvas.restore();
                }
                // The thirds grid shows only while no confirm is in progress. Lines fall at a
                // third and two thirds of the frame, such as 301.3 and 602.7 pixels in on a 904
                // frame.
                if (grid > 0.01f && only == 0f) {
                    line.setAlpha(Math.round(90f * grid * intro));
                    canvas.save();
                    canvas.clipPath(shapeAt);
                    for (int i = 1; i <= 2; i++) {
                        float x = frame.left + frame.width() * i / 3f;
                        float y = frame.top + frame.height() * i / 3f;
                        canvas.drawLine(x, frame.top, x, frame.bottom, line);
                        canvas.drawLine(frame.left, y, frame.right, y, line);
                    }
                    canvas.restore();
                }
                // The outline fades like the dim, up to an alpha of 217.
                edge.setAlpha(Math.round(217f * intro * (1f - only)));
                if (edge.getAlpha() > 0) canvas.drawPath(shapeAt, edge);
                canvas.restore();
                // The photo paint is shared, so its alpha goes back to full for the next draw.
                photo.setAlpha(255);
            }
        }

        /** Live preview of the crop at launcher icon size, in the launcher's shape. */
        final class Preview extends View {
            /**
             * Separate from the stage's paint and matrix, so the two views never change each
             * other's drawing state.
             */
            final Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            final Matrix transform = new Matrix();
            Path clip;
            /**
             * The clip path is cached and only built again when the side changes.
             */
            float clipSize;

            Preview(Context context) {
                super(context);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // Draws nothing until the stage has a frame, or once the picture is recycled.
                if (stage == null || !stage.ready || picture.isRecycled()) return;
                float side = Math.min(getWidth(), getHeight());
                if (clip == null || clipSize != side) {
                    clip = shape(getContext(), side);
                    clipSize = side;
                }
                // The crop in source pixels fills the preview square, the same rect-to-rect
                // mapping that render uses for the saved bitmap.
                RectF inSource = stage.area();
                transform.setRectToRect(inSource, new RectF(0, 0, side, side), Matrix.ScaleToFit.FILL);
                canvas.save();
                canvas.clipPath(clip);
                // Shows wherever the picture leaves pixels transparent inside the shape.
                canvas.drawColor(0xFF000000);
                canvas.drawBitmap(picture, transform, photo);
                canvas.restore();
            }
        }
    }

    /** Check mark drawn in a 24x24 box that can animate its strokes in. */
    static final class CheckGlyph extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Stroke progress from 0 to 1; at 1 the full check shows.
         */
        float drawn = 1f;

        CheckGlyph(int ink, float density) {
            paint.setColor(ink);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // A width in the 24-unit box, since draw() scales the canvas to the bounds.
            paint.setStrokeWidth(2.4f);
        }

        void drawIn(View view, long after) {
            // Set to 0 at once so the check stays hidden during the start delay.
            drawn = 0f;
            invalidateSelf();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setStartDelay(after);
            animator.setDuration(320);
            animator.setInterpolator(new PathInterpolator(0.3f, 0f, 0.1f, 1f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    drawn = (float) a.getAnimatedValue();
                    invalidateSelf();
                }
            });
            animator.start();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            // Total stroke length, short leg first, then the long leg.
            float seg = 19.79f * drawn;
            if (seg > 0) {
                // Leg lengths are 4.5 times root 2, about 6.36, and 9.5 times root 2, about 13.43,
                // which sum to 19.79. At drawn 0.5 the short leg is complete and the long one
                // about 26% drawn.
                float short_ = 6.36f, long_ = 13.43f;
                float a = Math.min(1f, seg / short_);
                // The short leg runs from (5, 12.5) down to (9.5, 17).
                canvas.drawLine(5, 12.5f, 5 + 4.5f * a, 12.5f + 4.5f * a, paint);
                if (seg > short_) {
                    float b = Math.min(1f, (seg - short_) / long_);
                    // The long leg rises from the corner at (9.5, 17) to (19, 7.5).
                    canvas.drawLine(9.5f, 17, 9.5f + 9.5f * b, 17 - 9.5f * b, paint);
                }
            }
            canvas.restore();
        }

        @Override
        public void setTintList(ColorStateList tint) {
            // Only the tint's default color is used; a null tint leaves the color as it is.
            if (tint != null) {
                paint.setColor(tint.getDefaultColor());
                invalidateSelf();
            }
        }

        @Override
        public void setAlpha(int a) {
            paint.setAlpha(a);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter f) {
            paint.setColorFilter(f);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Transparent around the strokes.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Damped spring curve over a fixed duration:
     * f(t) = 1 - e^(-z*w*t) * (cos(wd*t) + (z*w/wd) * sin(wd*t)).
     */
    static final class Spring implements TimeInterpolator {
        /**
         * Must be below 1, since the damped frequency takes the square root of one minus its
         * square; the callers pass 0.78 and 0.86.
         */
        final float damping;
        final long ms;
        final float omega;

        Spring(float damping, long ms) {
            this.damping = damping;
            this.ms = ms;
            // One natural period lasts 85% of the duration. At 380ms that is 0.323s, about 19.45
            // radians per second.
            omega = (float) (2 * Math.PI / (ms / 1000f * 0.85f));
        }

        @Override
        public float getInterpolation(float input) {
            // Ends exactly at 1, since the formula at the full duration is only close to it.
            if (input >= 1f) return 1f;
            // Progress is turned into seconds, so the curve's shape does not depend on the
            // animator's timing.
            double t = input * ms / 1000.0;
            double zeta = damping;
            double wd = omega * Math.sqrt(1 - zeta * zeta);
            // At t = 0 this is 1 - 1 * (1 + 0) = 0. It then rises past 1 once, by less for higher
            // damping, and decays back toward 1.
            return (float) (1 - Math.exp(-zeta * omega * t)
                    * (Math.cos(wd * t) + (zeta * omega / wd) * Math.sin(wd * t)));
        }
    }
}
