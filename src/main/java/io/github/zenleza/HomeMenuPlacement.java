package io.github.zenleza;

/** Places the menu above its anchor, clamped between the top offset and the bottom margin. */
final class HomeMenuPlacement {
    static int top(int rootHeight, int menuHeight, int rootTop, int anchorY, int bottomMargin) {
        // Prefers the spot just above the anchor, but never above rootTop.
        int ideal = Math.max(rootTop, anchorY - menuHeight);
        int bottomLimit = rootHeight - menuHeight - bottomMargin;
        // rootTop wins over the bottom limit, so a menu taller than the space can still run past
        // the bottom margin.
        return Math.max(rootTop, Math.min(ideal, bottomLimit));
    }
}
