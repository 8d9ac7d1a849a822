package io.github.zenleza;

/** Which part of the crop frame a touch grabbed: 4-7 corners, 8 the
 *  inside, -1 nothing. */
final class CropHit {
    private CropHit() {}

    /** True when the point lies within tol of a vertical and of a
     *  horizontal edge of the frame at once. */
    static boolean nearCorner(float l, float t, float r, float b,
                              float x, float y, float tol) {
        // Strict comparison: a point exactly tol away from an edge does not count, unlike pick,
        // which accepts the boundary.
        boolean sideX = Math.abs(x - l) < tol || Math.abs(x - r) < tol;
        boolean sideY = Math.abs(y - t) < tol || Math.abs(y - b) < tol;
        return sideX && sideY;
    }

    /** The corner the point is near, else 8 inside the frame, else -1. */
    static int pick(float l, float t, float r, float b,
                    float x, float y, float grow) {
        // Grab radius: a fifth of the frame's width, at least grow.
        float radius = Math.max((r - l) * 0.20f, grow);
        // Radius 0.20 of a 100-wide frame is 20; with grow 48 the radius is 48, so small frames
        // stay easy to grab.
        boolean nl = Math.abs(x - l) <= radius, nr = Math.abs(x - r) <= radius;
        boolean nt = Math.abs(y - t) <= radius, nb = Math.abs(y - b) <= radius;
        // A frame narrower than a finger is near both sides at once;
        // the closer one answers.
        if (nl && nr) if (Math.abs(x - l) <= Math.abs(x - r)) nr = false; else nl = false;
        if (nt && nb) if (Math.abs(y - t) <= Math.abs(y - b)) nb = false; else nt = false;
        // Corners are tested before the inside, so a touch near a corner inside the frame returns
        // 4-7, never 8.
        if (nl && nt) return 4;
        if (nr && nt) return 5;
        if (nl && nb) return 6;
        if (nr && nb) return 7;
        // Only reached when no corner matched; a point near one edge but not a corner falls
        // through to this test.
        if (x >= l && x <= r && y >= t && y <= b) return 8;
        return -1;
    }
}
