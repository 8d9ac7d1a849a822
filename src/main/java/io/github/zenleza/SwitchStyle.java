package io.github.zenleza;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Switch;

/** Track and thumb of a system Switch, painted by hand: the track is replaced with solid pills,
 * one per checked state, sized like the platform track. */
final class SwitchStyle {
    /**
     * Fixed key so the measured size survives repeated apply calls on the same Switch.
     */
    private static final int TAG_MEASURED = 2119193345;

    private SwitchStyle() {}

    static void apply(Switch view, int onTrack, int offTrack,
            int onThumb, int offThumb) {
        view.setThumbTintList(new ColorStateList(
                new int[][] {{android.R.attr.state_checked}, new int[0]},
                new int[] {onThumb, offThumb}));
        // Measure the platform track before replacing it and remember the size on the tag, so
        // later calls keep the original size instead of measuring our own pills
        Drawable platform = view.getTrackDrawable();
        int width = 0, height = 0;
        Object recorded = view.getTag(TAG_MEASURED);
        // The recorded size wins even if the current track is our own pill, which would otherwise
        // measure as the fallback.
        if (recorded instanceof int[]) {
            int[] size = (int[]) recorded;
            width = size[0]; height = size[1];
        } else if (platform != null) {
            width = platform.getIntrinsicWidth(); height = platform.getIntrinsicHeight();
            // Recorded only when measured from a real drawable; a null track leaves no tag and
            // uses the fallback each time.
            view.setTag(TAG_MEASURED, new int[] {width, height});
        }
        float density = view.getResources().getDisplayMetrics().density;
        // Fall back to 52x32dp when no size is known
        if (width <= 0) width = Math.round(52f * density);
        if (height <= 0) height = Math.round(32f * density);
        StateListDrawable track = new StateListDrawable();
        track.addState(new int[] {android.R.attr.state_checked}, pill(onTrack, width, height));
        track.addState(new int[0], pill(offTrack, width, height));
        // Clears the tint so the track colours come from the pills and are not re-tinted.
        view.setTrackTintList(null);
        view.setTrackDrawable(track);
        view.refreshDrawableState();
        view.invalidate();
    }

    /** Re-derives its radius on every bounds change, so the ends stay fully round. */
    private static GradientDrawable pill(int color, int width, int height) {
        GradientDrawable drawable = new GradientDrawable() {
            @Override
            protected void onBoundsChange(Rect bounds) {
                super.onBoundsChange(bounds);
                // Half the shorter side makes the ends semicircles whatever size the Switch
                // stretches the track to.
                setCornerRadius(Math.min(bounds.width(), bounds.height()) / 2f);
            }
        };
        drawable.setColor(color);
        drawable.setCornerRadius(height / 2f);
        drawable.setSize(width, height);
        return drawable;
    }
}
