/*
 * Adds a ripple touch effect to clickable views in a view tree that lack one. watch registers each
 * root once and rescans its whole tree after a posted first pass and on every global layout. scan
 * walks the tree depth first and chooses which view gets the effect, and apply gives that view a
 * RippleDrawable foreground. apply skips any view that already has a foreground, so repeated scans
 * leave handled views alone.
 */
package io.github.zenleza;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.WeakHashMap;

final class TapFeedback {

    /**
     * Weak keys let a root that nothing else references be collected along with its views.
     */
    private static final WeakHashMap<View, Boolean> roots =
            new WeakHashMap<>();

    private TapFeedback() {
    }

    static void watch(View root) {
        // put returns the earlier value for a root that is already registered, so a second call
        // adds no duplicate listener.
        if (roots.put(root, Boolean.TRUE) != null) {
            return;
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> scan(root));
        // The layout listener fires only on later layout passes, so this posted scan covers a tree
        // that has already been laid out.
        root.post(() -> scan(root));
    }

    /**
     * True for a RippleDrawable, or for one wrapped by an InsetDrawable or by any layer of a
     * LayerDrawable, found by recursion; a null drawable fails every instanceof test and gives
     * false.
     */
    private static boolean ripple(Drawable drawable) {
        if (drawable instanceof android.graphics.drawable.RippleDrawable) {
            return true;
        }
        if (drawable instanceof android.graphics.drawable.InsetDrawable) {
            return ripple(((android.graphics.drawable.InsetDrawable) drawable)
                    .getDrawable());
        }
        if (drawable instanceof android.graphics.drawable.LayerDrawable) {
            android.graphics.drawable.LayerDrawable layers =
                    (android.graphics.drawable.LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                if (ripple(layers.getDrawable(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void apply(View target, boolean oval) {
        // Once the ripple foreground below is set, this check makes every later scan of the same
        // view return here.
        if (target.getForeground() != null
                || ripple(target.getBackground())) {
            return;
        }
        float density = target.getResources()
                .getDisplayMetrics().density;
        // Mask that bounds where the ripple draws. Only its shape matters, so it paints opaque
        // white and ignores alpha and color filters.
        Drawable mask = new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);
            final RectF rect = new RectF();

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                paint.setColor(0xffffffff);
                // An oval mask is a circle centered in the bounds, e.g. 48 by 40 px gives radius
                // 20. Otherwise it is a rounded rectangle with 24 dp corners, 66 px at density
                // 2.75.
                if (oval) {
                    canvas.drawCircle(bounds.exactCenterX(),
                            bounds.exactCenterY(),
                            Math.min(bounds.width(), bounds.height())
                                    / 2f, paint);
                } else {
                    rect.set(bounds);
                    canvas.drawRoundRect(rect, 24f * density,
                            24f * density, paint);
                }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        // Translucent white ink on a dark theme, translucent black on a light one. The ripple gets
        // no content layer, only the mask.
        int ink = FrostedSurface.dark(target.getContext())
                ? 0x33FFFFFF : 0x26000000;
        target.setForeground(new RippleDrawable(
                ColorStateList.valueOf(ink), null, mask));
    }

    private static void scan(View view) {
        if (view instanceof PatronIdentity) {
            View icon = ((PatronIdentity) view).getChildAt(0);
            // The icon child takes its pressed state from the clickable parent, so its ripple
            // plays when the parent is tapped.
            icon.setDuplicateParentStateEnabled(true);
            apply(icon, true);
        } else if (view.isClickable()
                && "Open Developer options".contentEquals(
                view.getContentDescription() == null
                        ? "" : view.getContentDescription())
                && view instanceof android.view.ViewGroup) {
            // A clickable view group described as Open Developer options gets the same treatment:
            // its first child gets the circular ripple.
            View icon = ((android.view.ViewGroup) view).getChildAt(0);
            icon.setDuplicateParentStateEnabled(true);
            apply(icon, true);
        } else if (view.isClickable()
                && !(view instanceof android.widget.EditText)
                && !(view instanceof android.widget.CompoundButton)
                && !(view instanceof android.widget.AbsSeekBar)
                && !view.getClass().getName().startsWith(
                AppSearch.class.getName())
                && !(view instanceof TextView
                && ((TextView) view).getMovementMethod() != null)) {
            // Other clickable views get a ripple unless they are text inputs, compound buttons,
            // seek bars, text views with a movement method, or of a class whose name starts with
            // AppSearch's class name. Image views get the circular mask.
            apply(view, view instanceof ImageView);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scan(group.getChildAt(i));
            }
        }
    }
}
