package io.github.zenleza;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * One doodle: an arrow, line, rectangle, oval, triangle, star or speech
 * bubble, stored as its two drag points plus look.
 *
 * The shape geometry lives here as static helpers so every caller draws
 * the very same pixels.
 */
final class Doodle {

    static final int ARROW = 0;
    static final int DOUBLE_ARROW = 1;
    static final int LINE = 2;
    static final int RECT = 3;
    static final int OVAL = 4;
    static final int TRIANGLE = 5;
    static final int STAR = 6;
    static final int BUBBLE = 7;
    static final int KINDS = 8;

    /**
     * Indexed by kind, so order must match the constants above, and its length must stay KINDS.
     */
    static final String[] NAMES = {
            "Arrow", "Double arrow", "Line", "Square",
            "Circle", "Triangle", "Star", "Speech bubble"
    };

    int kind;
    /** The two drag points, image space: the diagonal for area shapes. */
    float x1, y1, x2, y2;
    int color;
    float width;   // stroke width in image px
    boolean fill;  // area shapes: style "fill"

    Doodle(int kind, float x1, float y1, float x2, float y2,
           int color, float width, boolean fill) {
        this.kind = kind;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.color = color;
        this.width = width;
        this.fill = fill;
    }

    /**
     * Produces a separate Doodle, so later edits to one leave the other unchanged.
     */
    Doodle copy() {
        return new Doodle(kind, x1, y1, x2, y2, color, width, fill);
    }

    boolean isLine() {
        return isLine(kind);
    }

    boolean fillable() {
        return !isLine();
    }

    float left() {
        return Math.min(x1, x2);
    }

    float top() {
        return Math.min(y1, y2);
    }

    float right() {
        return Math.max(x1, x2);
    }

    float bottom() {
        return Math.max(y1, y2);
    }

    /** Drag the whole doodle by a delta. */
    void offset(float dx, float dy) {
        x1 += dx;
        x2 += dx;
        y1 += dy;
        y2 += dy;
    }

    /** Change the kind. When a thin line becomes an area shape, the points
     *  are spread into a box around the line's center (bubbles and
     *  squares ~4:3). */
    void convertTo(int next) {
        // Must be read before kind changes, since isLine() depends on kind.
        boolean wasLine = isLine();
        kind = next;
        // Only a line turned into an area shape needs reshaping; the stored diagonal already
        // serves area-to-area and any kind to a line.
        if (!wasLine || isLine(next)) {
            return;
        }
        float lw = Math.abs(x2 - x1);
        float lh = Math.abs(y2 - y1);
        float side = Math.max(lw, lh);
        // A line counts as already boxy when its short side is at least 30 % of its long side; a
        // zero-length line has no direction to spread, so it is left as is.
        if (side <= 0 || Math.min(lw, lh) >= 0.3f * side) {
            return; // already a usable bounds box: keep its diagonal as is
        }
        float cx = (x1 + x2) / 2f;
        float cy = (y1 + y2) / 2f;
        // The box width is the line's full length: a 100 px horizontal line becomes a 100 x 100
        // box, or 100 x 75 for RECT and BUBBLE.
        float half = (float) Math.hypot(lw, lh) / 2f;
        float hh = (next == RECT || next == BUBBLE) ? half * 0.75f : half;
        x1 = cx - half;
        x2 = cx + half;
        y1 = cy - hh;
        y2 = cy + hh;
    }

    /** Scale both points about a pivot by one factor. */
    void scale(float factor, float px, float py) {
        x1 = (x1 - px) * factor + px;
        y1 = (y1 - py) * factor + py;
        x2 = px + (x2 - px) * factor;
        y2 = py + (y2 - py) * factor;
    }

    /** Draw into a Canvas sized to the image, through the shared Paint. */
    void draw(Canvas canvas, Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The Paint is shared, so a path effect left by another caller is cleared here.
        paint.setPathEffect(null);
        if (isLine()) {
            drawLine(canvas, paint, kind, x1, y1, x2, y2, width);
            return;
        }
        // FILL_AND_STROKE keeps the same outer edge as the outline-only look by also drawing the
        // stroke.
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(outline(kind, left(), top(), right(), bottom(), width),
                paint);
    }

    /** Arrowhead length: 4.5 strokes, at least 18 % of the length, at most
     *  45 % of the length. */
    static float headLength(float width, float length) {
        // Example: width 4 on a 100 px line gives max(18, 18) = 18; on a 30 px line max(18, 5.4) =
        // 18 is capped at 13.5 so the head never eats the whole line.
        return Math.min(Math.max(width * 4.5f, length * 0.18f), length * 0.45f);
    }

    /** Draw a line or arrow (solid filled head) in the paint's color with
     *  the given stroke width. */
    static void drawLine(Canvas canvas, Paint paint, int kind,
                         float x1, float y1, float x2, float y2, float width) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        paint.setStyle(Paint.Style.STROKE);
        // Under half a pixel the direction is undefined and dividing by len would blow up, so only
        // a dot is drawn.
        if (len < 0.5f) {
            canvas.drawPoint(x1, y1, paint); // a single click: one round dot
            return;
        }
        float ux = dx / len;
        float uy = dy / len;
        float head = kind == LINE ? 0f : headLength(width, len);
        // The shaft stops 60 % of the way into the head, so the round cap sits under the solid
        // head instead of poking past the tip.
        float back = kind == LINE ? 0f : head * 0.6f; // stroke ends in the head
        canvas.drawLine(x1 + ux * (kind == DOUBLE_ARROW ? back : 0f),
                y1 + uy * (kind == DOUBLE_ARROW ? back : 0f),
                x2 - ux * back, y2 - uy * back, paint);
        if (kind == LINE) {
            return;
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Dilation must stay smaller than the head so the tip keeps its point.
        paint.setStrokeWidth(Math.max(1f, width * 0.35f));
        canvas.drawPath(head(x2, y2, ux, uy, head), paint);
        if (kind == DOUBLE_ARROW) {
            canvas.drawPath(head(x1, y1, -ux, -uy, head), paint);
        }
        // Restores the stroke width that was thinned for the head, so the shared Paint is left as
        // draw() set it.
        paint.setStrokeWidth(width);
    }

    /** Solid isoceles head pointing along (ux, uy) with its tip at (x, y). */
    static Path head(float x, float y, float ux, float uy, float len) {
        float w = len * 0.55f;
        float bx = x - ux * len;
        float by = y - uy * len;
        Path tri = new Path();
        tri.moveTo(x, y);
        // (-uy, ux) is the unit normal to the direction; the two base corners sit w = 55 % of the
        // head length to either side of the base center.
        tri.lineTo(bx - uy * w, by + ux * w);
        tri.lineTo(bx + uy * w, by - ux * w);
        tri.close();
        return tri;
    }

    /** Outline path of an area shape inside the given rect. Any kind
     *  without its own shape gives the rounded rectangle. */
    static Path outline(int kind, float l, float t, float r, float b,
                        float width) {
        Path p = new Path();
        float w = r - l;
        float h = b - t;
        float cx = (l + r) / 2f;
        switch (kind) {
            case OVAL:
                p.addOval(new RectF(l, t, r, b), Path.Direction.CW);
                break;
            case TRIANGLE:
                p.moveTo(cx, t);
                p.lineTo(r, b);
                p.lineTo(l, b);
                p.close();
                break;
            case STAR: {
                float[] pts = starPoints(l, t, r, b);
                p.moveTo(pts[0], pts[1]);
                for (int i = 2; i < pts.length; i += 2) {
                    p.lineTo(pts[i], pts[i + 1]);
                }
                p.close();
                break;
            }
            case BUBBLE: {
                // the rounded body ends above the bounds bottom...
                float body = h * 0.78f;
                float bottom = t + body;
                // The corner radius is at most a quarter of the smaller body side, so a tiny
                // bubble stays a valid round rect.
                float rr = Math.min(Math.min(w, body) * 0.25f,
                        Math.max(width * 3f, 1f));
                p.addRoundRect(new RectF(l, t, r, bottom), rr, rr, Path.Direction.CW);
                // ...and the tail is a second overlapping polygon that hangs
                // down to the bounds bottom, near the left side.
                Path tail = new Path();
                // the wedge roots sit just inside the body's bottom
                float scoop = Math.min(rr, h * 0.05f);
                tail.moveTo(l + w * 0.22f, bottom - scoop);
                tail.lineTo(l + w * 0.18f, b);
                tail.lineTo(l + w * 0.42f, bottom - scoop);
                tail.close();
                // Union merges tail and body into one outline, so a stroked bubble has no line
                // across the tail's root.
                p.op(tail, Path.Op.UNION);
                break;
            }
            default: // RECT: softly rounded
                // The radius never exceeds 8 % of the smaller side, so narrow boxes do not turn
                // into ovals.
                float radius = Math.min(Math.min(w, h) * 0.08f,
                        Math.max(width, 1f));
                p.addRoundRect(new RectF(l, t, r, b), radius, radius,
                        Path.Direction.CW);
        }
        return p;
    }

    /** Ten star vertices (outer 100 %, inner 42 %) on an ellipse in the
     *  rect, as x, y pairs starting at the top spike. */
    static float[] starPoints(float l, float t, float r, float b) {
        float cx = (l + r) / 2f;
        float rx = (r - l) / 2f;
        float ry = (b - t) / 2f;
        // With the vertical radius also scaled by 0.95, the top spike lands exactly on t and the
        // lowest vertices just inside b.
        float pcy = t + 1.05f * ry; // center shifted 5 % of the radius down
        float[] pts = new float[20];
        for (int i = 0; i < 10; i++) {
            // Vertices step 36° clockwise on screen from straight up, alternating outer and inner
            // radius.
            double a = -Math.PI / 2 + i * Math.PI / 5;
            float f = (i % 2 == 0) ? 1.0f : 0.42f;
            pts[i * 2] = cx + (float) Math.cos(a) * rx * f;
            pts[i * 2 + 1] = pcy + (float) Math.sin(a) * ry * f * 0.95f;
        }
        return pts;
    }

    /** Distance from a point to a segment, in image px. */
    static float segmentDistance(float px, float py, float x1, float y1,
                                 float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float sq = dx * dx + dy * dy;
        // t is the projection of the point onto the segment, clamped to [0, 1] so the nearest
        // point stays between the ends; a zero-length segment measures to its start.
        float tt = sq == 0 ? 0
                : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / sq));
        return (float) Math.hypot(px - (x1 + dx * tt), py - (y1 + dy * tt));
    }

    /** Index of the nearest handle within tolerance, or -1. */
    static int handleAt(boolean lineTool, float[] b, float px, float py,
                        float tol) {
        float[] h = handlePoints(lineTool, b);
        int best = -1;
        // Starting at tol drops handles out of reach; with <=, a later handle at equal distance
        // wins the tie.
        float bestD = tol;
        for (int i = 0; i < h.length / 2; i++) {
            float d = (float) Math.hypot(px - h[i * 2], py - h[i * 2 + 1]);
            if (d <= bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Handle points as x, y pairs: the two ends of a line, or the box
     *  corners top-left, top-right, bottom-right, bottom-left. */
    static float[] handlePoints(boolean lineTool, float[] b) {
        if (lineTool) {
            return new float[]{b[0], b[1], b[2], b[3]};
        }
        float l = Math.min(b[0], b[2]);
        float r = Math.max(b[0], b[2]);
        float t = Math.min(b[1], b[3]);
        float bo = Math.max(b[1], b[3]);
        // The corner order defines the handle indices that dragBoxHandle relies on.
        return new float[]{l, t, r, t, r, bo, l, bo};
    }

    /** Drag one box corner handle: the box keeps the opposite corner as
     *  pivot. Returns the pivot followed by the dragged point. */
    static float[] dragBoxHandle(float[] b, int handle, float px, float py) {
        float l = Math.min(b[0], b[2]);
        float r = Math.max(b[0], b[2]);
        float t = Math.min(b[1], b[3]);
        float bo = Math.max(b[1], b[3]);
        // The pivot is the corner opposite the dragged one: handle 0 (top-left) keeps r, bo; 1
        // (top-right) keeps l, bo; 2 (bottom-right) keeps l, t; 3 (bottom-left) keeps r, t.
        float nl = handle == 1 || handle == 2 ? l : r;
        float nt = handle == 0 || handle == 1 ? bo : t;
        return new float[]{nl, nt, px, py};
    }

    /** Whether (px, py) grabs a doodle, within tolerance image px. Area
     *  shapes grab their whole bounds box; lines keep their own thin band. */
    static boolean hits(boolean lineTool, float[] b, float px, float py,
                        float tol) {
        if (lineTool) {
            return segmentDistance(px, py, b[0], b[1], b[2], b[3]) <= tol;
        }
        // The box grows by tol on every side, so thin or tiny shapes stay grabbable.
        float l = Math.min(b[0], b[2]) - tol;
        float r = Math.max(b[0], b[2]) + tol;
        float t = Math.min(b[1], b[3]) - tol;
        float bo = Math.max(b[1], b[3]) + tol;
        return px >= l && px <= r && py >= t && py <= bo;
    }

    static boolean isLine(int kind) {
        return kind == ARROW || kind == DOUBLE_ARROW || kind == LINE;
    }
}
