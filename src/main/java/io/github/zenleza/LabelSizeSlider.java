/*
 * A SeekBar with a fixed number of discrete stops, drawn as a thin rounded rail whose filled part
 * uses the selected color, a round thumb in that color, and small tick dots in the track color. It
 * starts at the third stop, or at the last one when there are fewer than three. onSizeChanged pads
 * both sides so each stop sits at the center of an equal-width cell.
 */
package io.github.zenleza;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.SeekBar;

final class LabelSizeSlider extends SeekBar {
    private final int stops;

    LabelSizeSlider(Context context, int selected, int track) {
        this(context, selected, track, 5);
    }

    LabelSizeSlider(Context context, int selected, int track, int stops) {
        super(context);
        this.stops = stops;
        // Positions run from 0 to stops-1; a single stop gives max 0.
        setMax(stops - 1);
        setSplitTrack(false);

        GradientDrawable background = rounded(track, 3);
        GradientDrawable fill = rounded(selected, 3);
        // The clip level follows progress, so only the part left of the thumb shows the selected
        // color.
        ClipDrawable progress = new ClipDrawable(
                fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable rail = new LayerDrawable(
                new Drawable[] {background, progress});
        // The ids let the SeekBar tell the background layer from the progress layer it clips.
        rail.setId(0, android.R.id.background);
        rail.setId(1, android.R.id.progress);
        for (int i = 0; i < 2; i++) {
            // Both layers are 3dp tall and centered vertically, so the rail stays thin whatever
            // the view's height.
            rail.setLayerGravity(i, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
            rail.setLayerHeight(i, dp(3));
        }
        setProgressDrawable(rail);

        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(selected);
        thumb.setSize(dp(20), dp(20));
        setThumb(thumb);
        // Half the 20dp thumb, so the thumb can extend past each end of the track by its radius.
        setThumbOffset(dp(10));
        setBackground(null);
        try {
            // The tick mark is cleared first, and a tick drawable is set only when there are at
            // least two stops; failures in either call are ignored.
            LauncherFeatures.call(this, "setTickMark", (Drawable) null);
        } catch (Throwable ignored) {
        }
        if (stops >= 2) {
            GradientDrawable tick = new GradientDrawable();
            tick.setShape(GradientDrawable.OVAL);
            tick.setColor(track);
            tick.setSize(dp(8), dp(8));
            try {
                LauncherFeatures.call(this, "setTickMark", tick);
            } catch (Throwable ignored) {
            }
        }
        // Example: with the default five stops this is index 2, and with two stops it is index 1.
        setProgress(Math.min(2, stops - 1));
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        // Intrinsic width is only 1dp, because the layers are stretched horizontally by their
        // gravity.
        d.setSize(dp(1), dp(radiusDp));
        return d;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Pad each side by half of one stop's share of the width.
        int inset = w / (stops << 1);
        // Example: w=500 with 5 stops gives an inset of 50, putting stops at 50, 150, 250, 350 and
        // 450, each centered in a 100px cell; padding is changed only when it differs.
        if (getPaddingLeft() != inset || getPaddingRight() != inset) {
            setPadding(inset, getPaddingTop(), inset, getPaddingBottom());
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
