package io.github.zenleza;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * The marker behind a drawer cell while a dragged app hovers over it and would drop into a
 * folder: a rounded disc in the closed-folder colour, drawn by the cell's parent just before the
 * cell itself.
 */
final class DropIndicator {
    private DropIndicator() {
    }

    /**
     * Held weakly so a cell removed from the drawer is not kept alive; only one cell is marked at
     * a time.
     */
    private static WeakReference<View> target = new WeakReference<>(null);
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF box = new RectF();

    static void show(View cell) {
        target = new WeakReference<>(cell);
        invalidate(cell);
    }

    static void hide(View cell) {
        // Only the marked cell clears the mark, so hiding a cell after another was shown keeps the
        // newer marker.
        if (target.get() == cell) target = new WeakReference<>(null);
        invalidate(cell);
    }

    static void beforeDrawChild(ViewGroup parent, Canvas canvas, View child) {
        // Called for every child; all but the marked one return at once.
        if (child == null || child != target.get()) return;
        float inset = FrostedSurface.dp(child.getContext(), 4);
        box.set(child.getLeft() + inset, child.getTop() + inset,
                child.getRight() - inset, child.getBottom() - inset);
        // Follows the cell while it is animated by translation.
        box.offset(child.getTranslationX(), child.getTranslationY());
        paint.setColor(FrostedSurface.closedFolderColor(child.getContext()));
        // A quarter of the shorter side: a 80 x 100 px box gives a 20 px corner.
        float radius = Math.min(box.width(), box.height()) / 4f;
        canvas.drawRoundRect(box, radius, radius, paint);
    }

    private static void invalidate(View cell) {
        // The parent draws the disc, so the parent is what must redraw.
        if (cell.getParent() instanceof View) ((View) cell.getParent()).invalidate();
    }
}
