/*
 * Computes the layout of a bottom bar with a horizontal track inside it, and maps a value between
 * 0 and 2 to an x position on that track.
 */
package io.github.zenleza;

final class SurfaceDemoLayout {
    final float barLeft;
    final float barRight;
    final float barTop;
    final float barBottom;
    final float trackLeft;
    final float trackRight;
    final float trackY;

    SurfaceDemoLayout(float width, float height, float density, float textSize) {
        float padding = 12f * density;
        barLeft = 16f * density;
        barRight = width - barLeft;
        barBottom = height - barLeft;
        // At density 2 with 28 px text the bar is 28 + 24 + 16 + 28 + 24 = 120 px tall, above a
        // bottom edge 32 px from the bottom.
        barTop = barBottom - (14f * density + padding + 8f * density + textSize + padding);
        // Track ends are inset by 16% of the bar width, at least 24dp: for a 1080 px width at
        // density 2 the bar spans 32..1048 and the track 194.56..885.44.
        float marker = Math.max(24f * density, (barRight - barLeft) * .16f);
        trackLeft = barLeft + marker;
        trackRight = barRight - marker;
        trackY = barTop + 19f * density;
    }

    float position(float value) {
        // Values are clamped to 0..2, so 1 maps to the track midpoint (540 in the example above)
        // and anything outside lands on an end.
        return trackLeft + (trackRight - trackLeft) * Math.max(0f, Math.min(2f, value)) / 2f;
    }
}
