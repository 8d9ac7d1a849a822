package io.github.zenleza;

/**
 * Pure, AOSP-free folder grid geometry.
 */
final class FolderGridSizing {

    private FolderGridSizing() {
    }

    /** Stock default width: (totalWidth − side margins − reserved − 4×gap) / 5 cells. */
    static int cellWidth(int totalWidth, int reservedWidth, int cellGap, int sideMargin) {
        // Clamped to at least 1 so a panel narrower than its margins and gaps still gives a usable
        // cell; for example, 1080 − 2×40 − 0 − 4×20 = 920, divided by 5 gives 184.
        return Math.max(1,
                (totalWidth - sideMargin * 2 - reservedWidth - 4 * cellGap) / 5);
    }

    /** Cells that fit across the panel for one axis at a given margin. */
    static int cells(int totalWidth, int reservedWidth, int cellGap, int count, int sideMargin) {
        // Same formula as cellWidth with a variable count; count must be at least 1 or the
        // division throws.
        return Math.max(1,
                (totalWidth - sideMargin * 2 - reservedWidth - (count - 1) * cellGap) / count);
    }

    /** Inset to widen slightly from the stock base, never wider than base, never narrower than min. */
    static int marginFor(int totalWidth, int reservedWidth, int cellGap, int count,
                                 int stockCell, int baseMargin, int minMargin) {
        if (cells(totalWidth, reservedWidth, cellGap, count, baseMargin) >= stockCell) {
            return baseMargin;       // fits, keep the stock inset
        }
        // Margin that would make each of count cells exactly stockCell wide, split over both
        // sides; it can be negative, and the clamp to minMargin catches that.
        int ideal = (totalWidth - reservedWidth - (count - 1) * cellGap
                - count * stockCell) / 2;
        return Math.max(minMargin, Math.min(baseMargin, ideal));
    }

    /** Icon scaled up from the grid icon, but never larger than the cell minus its padding. */
    static int iconSize(int gridIconPx, int cellPx, int boxPadPx) {
        int base = Math.round(gridIconPx * 1.30f);
        int inner = cellPx - boxPadPx;
        int size = Math.max(1, Math.min(base, inner));
        // The 1.15 boost is applied after the first clamp and clamped again, so the result never
        // exceeds the cell minus its padding.
        return Math.max(1, Math.min(Math.round(size * 1.15f), inner));
    }
}
