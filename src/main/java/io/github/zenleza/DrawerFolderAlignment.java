/*
 * Lines up a drawer folder icon and its caption with the app cells in the same grid row. attach
 * re-schedules on every layout change of the icon or its label, and schedule merges repeated
 * requests into one align call, run in the next pre-draw pass or in a posted runnable, whichever
 * comes first. align gets the icon top, icon size and label baseline from reference, copies the
 * app label's text style, and shifts the caption onto that baseline. It stores the preview size
 * and top as extra fields on the icon, and the hook set up by install copies them into the preview
 * background. seed reapplies the folder cell's last stored alignment to a newly bound icon.
 */
package io.github.zenleza;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

final class DrawerFolderAlignment {
    /**
     * Only a Boolean.TRUE flag counts; an absent or null field gives false.
     */
    static boolean drawer(Object item) {
        return Boolean.TRUE.equals(Xp.getAdditionalInstanceField(item, "zenleza_drawer_folder_cell"));
    }

    static void attach(View icon) {
        // One listener instance serves both the icon and its label, so a resize of either one
        // schedules a new alignment.
        View.OnLayoutChangeListener changed = new View.OnLayoutChangeListener() {
            public void onLayoutChange(View unused, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { schedule(icon); } };
        icon.addOnLayoutChangeListener(changed);
        ((View) LauncherFeatures.get(icon, "mFolderName")).addOnLayoutChangeListener(changed);
    }

    static void schedule(View icon) {
        // The pending flag merges a burst of layout changes before the next frame into a single
        // alignment.
        if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(icon, "zenleza_align_pending"))) return;
        Xp.setAdditionalInstanceField(icon, "zenleza_align_pending", Boolean.TRUE);

        // A one-element array lets the posted runnable reach the listener instance that is
        // assigned just below, so it can remove that same listener.
        final ViewTreeObserver.OnPreDrawListener[] frozen = { null };
        frozen[0] = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                try { ViewTreeObserver observer = icon.getViewTreeObserver();
                    // The listener removes itself first, so it runs at most once per schedule
                    // call, even when align throws.
                    if (observer.isAlive()) observer.removeOnPreDrawListener(this); } catch (Throwable ignored) {}
                // If the posted runnable has already cleared the pending flag and aligned, this
                // frame is drawn as is.
                if (!Boolean.TRUE.equals(Xp.getAdditionalInstanceField(icon, "zenleza_align_pending"))) return true;
                Xp.setAdditionalInstanceField(icon, "zenleza_align_pending", Boolean.FALSE);
                boolean applied = false;
                try { applied = align(icon); } catch (Throwable ignored) {}
                Object suppressed = Xp.getAdditionalInstanceField(icon, "zenleza_align_skipped");
                // After align changes the layout, it triggers another schedule whose align usually
                // also reports a change. The skipped flag makes that second pass draw instead of
                // cancelling, so at most one frame in a row is dropped.
                if (!applied || Boolean.TRUE.equals(suppressed)) {
                    Xp.setAdditionalInstanceField(icon, "zenleza_align_skipped", Boolean.FALSE);
                    return true;
                }
                Xp.setAdditionalInstanceField(icon, "zenleza_align_skipped", Boolean.TRUE);
                return false; // skip this frame once so the changed geometry is drawn in the next one
            }
        };
        // Failures here are ignored, and the posted runnable below still aligns the icon.
        try { icon.getViewTreeObserver().addOnPreDrawListener(frozen[0]); } catch (Throwable ignored) {}
        // Fallback in case no pre-draw pass ran before this posted runnable.
        icon.post(new Runnable() { public void run() {
            try { ViewTreeObserver observer = icon.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnPreDrawListener(frozen[0]); } catch (Throwable ignored) {}
            // This runs only while the pre-draw pass has not yet taken the pending flag. Its
            // result is ignored because there is no frame to cancel here.
            if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(icon, "zenleza_align_pending"))) {
                Xp.setAdditionalInstanceField(icon, "zenleza_align_pending", Boolean.FALSE);
                try { align(icon); } catch (Throwable ignored) {}
            }
        } });
    }

    /**
     * The cached array holds {preview size, preview top, caption shift} from the last align on
     * this folder cell. Preview fields are written only when the icon has none yet, and the
     * caption shift is applied only to an untranslated label when the shift is nonzero.
     */
    static void seed(View icon, FrameLayout folder) {
        Object cached = Xp.getAdditionalInstanceField(folder, "zenleza_last_alignment");
        if (!(cached instanceof int[])) return;
        int[] values = (int[]) cached;
        if (!(Xp.getAdditionalInstanceField(icon, "zenleza_drawer_preview_size") instanceof Integer)) {
            Xp.setAdditionalInstanceField(icon, "zenleza_drawer_preview_size", values[0]);
            Xp.setAdditionalInstanceField(icon, "zenleza_drawer_preview_top", values[1]);
            try { LauncherFeatures.set(LauncherFeatures.get(icon, "mPreviewItemManager"), "mTotalWidth", -1); } catch (Throwable ignored) {}
        }
        try { View text = (View) LauncherFeatures.get(icon, "mFolderName");
            if (text.getTranslationY() == 0f && values[2] != 0) text.setTranslationY(values[2]); } catch (Throwable ignored) {}
    }

    static void install() {
        // Apply the stored drawer preview size and top offset to the folder's preview background.
        Xp.hookAllMethods(LauncherFeatures.type("folder.PreviewBackground"), "setup", new Xp.Callback() {
            protected void afterHookedMethod(Xp.Param param) {
                // The hook acts only when there are at least five arguments and the third is a
                // View flagged as a drawer folder cell with both stored values present.
                if (!(param.args.length >= 5) || !(param.args[2] instanceof View) || !drawer(param.args[2])) return;
                View icon = (View) param.args[2];
                Object size = Xp.getAdditionalInstanceField(icon, "zenleza_drawer_preview_size");
                Object top = Xp.getAdditionalInstanceField(icon, "zenleza_drawer_preview_top");
                if (!(size instanceof Integer) || !(top instanceof Integer)) return;
                LauncherFeatures.set(param.thisObject, "previewSize", size);
                // Centres the preview within the fourth argument's span. For example, 201 and size
                // 120 give (201 - 120) / 2 = 40 under integer division.
                LauncherFeatures.set(param.thisObject, "basePreviewOffsetX",
                    (((Number) param.args[3]).intValue() - (Integer) size) / 2);
                LauncherFeatures.set(param.thisObject, "basePreviewOffsetY", top);
            }
        });
    }

    /**
     * Returns {top padding, icon size, baseline}. The sources, in order, are a visible app label
     * in the row, the last value cached on this cell, and a spare app cell measured off-screen. It
     * returns null when none of these is available.
     */
    static int[] reference(FrameLayout folderCell) {
        if (folderCell.getParent() instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) folderCell.getParent();
            TextView source = null;
            for (int i = 0; i < row.getChildCount(); i++) {
                View item = row.getChildAt(i);
                // Use the nearest visible app label in the same row.
                if (item == folderCell || item.getTop() != folderCell.getTop() || item.getHeight() != folderCell.getHeight() ||
                    item.getVisibility() != View.VISIBLE || !LauncherFeatures.type("BubbleTextView").isInstance(item) ||
                    !LauncherFeatures.type("model.data.AppInfo").isInstance(item.getTag())) continue;
                TextView candidate = (TextView) item;
                // Candidates need laid-out, non-empty text so that getBaseline gives a real value.
                if (candidate.getLayout() == null || candidate.getText().length() == 0) continue;
                // The closest cell by horizontal distance wins, and on a tie the earlier child is
                // kept because the comparison is strict.
                if (source == null || Math.abs(item.getLeft() - folderCell.getLeft()) < Math.abs(source.getLeft() - folderCell.getLeft())) source = candidate;
            }
            if (source != null) {
                int[] values = { source.getPaddingTop(), ((Number) LauncherFeatures.get(source, "mIconSize")).intValue(), source.getBaseline() };
                // Caching lets a later pass with no usable label in the row reuse these numbers.
                Xp.setAdditionalInstanceField(folderCell, "zenleza_row_reference", values);
                return values;
            }
        }
        Object previous = Xp.getAdditionalInstanceField(folderCell, "zenleza_row_reference");
        if (previous instanceof int[]) return (int[]) previous;

        // The fallback styles the spare cell, gives it a transparent drawable of icon size and
        // placeholder text if empty, and lays it out at the folder cell's size so its baseline can
        // be read.
        Object nativeCell = Xp.getAdditionalInstanceField(folderCell, "zenleza_native_app_cell");
        if (!(nativeCell instanceof TextView)) return null;
        TextView cell = (TextView) nativeCell;
        LauncherLabelSizing.apply(cell);
        int icon = ((Number) LauncherFeatures.get(cell, "mIconSize")).intValue();
        ColorDrawable placeholder = new ColorDrawable(Color.TRANSPARENT);
        placeholder.setBounds(0, 0, icon, icon);
        cell.setCompoundDrawables(null, placeholder, null, null);
        if (cell.getText().length() == 0) cell.setText("Ag");
        cell.measure(View.MeasureSpec.makeMeasureSpec(folderCell.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(folderCell.getHeight(), View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, folderCell.getWidth(), folderCell.getHeight());
        return new int[] { cell.getPaddingTop(), icon, cell.getBaseline() };
    }

    /**
     * Returns true only when something visible changed; it needs a FrameLayout parent of positive
     * size and a reference.
     */
    static boolean align(View icon) {
        if (!(icon.getParent() instanceof FrameLayout)) return false;
        FrameLayout folderCell = (FrameLayout) icon.getParent();
        if (folderCell.getWidth() <= 0 || folderCell.getHeight() <= 0) return false;
        int[] reference = reference(folderCell);
        if (reference == null) return false;
        int top = reference[0], size = reference[1], baseline = reference[2];
        boolean invalidate = false;

        // The icon's own translation is reset so the caption shift is measured from its
        // untranslated position.
        if (icon.getTranslationY() != 0f) { icon.setTranslationY(0); invalidate = true; }

        TextView label = (TextView) LauncherFeatures.get(icon, "mFolderName");
        TextView metrics = styleSource(folderCell);
        if (metrics != null) {
            // A 0.1px tolerance keeps float rounding from resetting the text size on every pass.
            if (Math.abs(label.getTextSize() - metrics.getTextSize()) > .1f) { label.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.getTextSize()); invalidate = true; }
            if (label.getTypeface() != metrics.getTypeface()) { label.setTypeface(metrics.getTypeface()); invalidate = true; }
            if (label.getLetterSpacing() != metrics.getLetterSpacing()) { label.setLetterSpacing(metrics.getLetterSpacing()); invalidate = true; }
            if (label.getIncludeFontPadding() != metrics.getIncludeFontPadding()) { label.setIncludeFontPadding(metrics.getIncludeFontPadding()); invalidate = true; }
            if (label.getPaddingLeft() != metrics.getPaddingLeft() || label.getPaddingRight() != metrics.getPaddingRight()) {
                label.setPadding(metrics.getPaddingLeft(), label.getPaddingTop(), metrics.getPaddingRight(), label.getPaddingBottom());
                invalidate = true;
            }
        }
        if (label.getMaxLines() != 1) { label.setMaxLines(1); invalidate = true; }
        if (label.getEllipsize() != TextUtils.TruncateAt.END) { label.setEllipsize(TextUtils.TruncateAt.END); invalidate = true; }
        if (label.getLayout() != null) {
            // Example: reference baseline 150, label top 120 and label baseline 20 give a shift of
            // 10. The label is moved only when it is more than 0.5px away from that.
            float desired = baseline - (label.getTop() + label.getBaseline());
            if (Math.abs(label.getTranslationY() - desired) > .5f) { label.setTranslationY(desired); invalidate = true; }
        }
        Object currentSize = Xp.getAdditionalInstanceField(icon, "zenleza_drawer_preview_size");
        Object currentTop = Xp.getAdditionalInstanceField(icon, "zenleza_drawer_preview_top");
        // A new size or top is written to the extra fields that install's hook reads, and the
        // preview manager is told to recompute its drawing parameters.
        if (!(currentSize instanceof Integer) || (Integer) currentSize != size ||
            !(currentTop instanceof Integer) || (Integer) currentTop != top) {
            Xp.setAdditionalInstanceField(icon, "zenleza_drawer_preview_size", size);
            Xp.setAdditionalInstanceField(icon, "zenleza_drawer_preview_top", top);
            Object manager = LauncherFeatures.get(icon, "mPreviewItemManager");
            LauncherFeatures.set(manager, "mTotalWidth", -1);
            LauncherFeatures.call(manager, "recomputePreviewDrawingParams");
            icon.invalidate();
            invalidate = true;
        }
        // Cached on the folder cell for seed, with the shift rounded to whole pixels.
        Xp.setAdditionalInstanceField(folderCell, "zenleza_last_alignment", new int[] { size, top, Math.round(label.getTranslationY()) });
        String report = "Drawer folder aligned: cell " + folderCell.getWidth() + "x" + folderCell.getHeight() +
            ", icon top " + top + ", size " + size + ", baseline " + baseline +
            ", caption top " + label.getTop() + " shift " + Math.round(label.getTranslationY());
        // lastNote is replaced only when the report text differs from the previous one.
        if (!report.equals(lastNote)) {
            lastNote = report;
        }
        return invalidate;
    }

    /**
     * Unlike reference, this returns the first app cell in the row, whatever its position or
     * visibility, and falls back to the spare app cell.
     */
    static TextView styleSource(FrameLayout folderCell) {
        if (folderCell.getParent() instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) folderCell.getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                View item = row.getChildAt(i);
                if (LauncherFeatures.type("BubbleTextView").isInstance(item) &&
                    LauncherFeatures.type("model.data.AppInfo").isInstance(item.getTag())) return (TextView) item;
            }
        }
        Object nativeCell = Xp.getAdditionalInstanceField(folderCell, "zenleza_native_app_cell");
        return nativeCell instanceof TextView ? (TextView) nativeCell : null;
    }

    /**
     * Holds the most recent alignment report text.
     */
    static String lastNote;
}
