/*
 * Clamps a stored level into 0..4 and maps it to a label size: level 2 gives 65 + 2 × 10 = 85
 * percent, factor 0.85 and the name Medium, while a stored 7 acts as 4.
 */
package io.github.zenleza;

/** Icon-label size levels, from 65% to 105% in steps of 10%. */
final class IconLabelScale {

    private static final String[] NAMES = {
            "Smallest", "Small", "Medium", "Large", "Largest"
    };

    static int level(int stored) {
        return Math.max(0, Math.min(NAMES.length - 1, stored));
    }

    static int percent(int stored) {
        return 65 + level(stored) * 10;
    }

    static float factor(int stored) {
        return percent(stored) / 100f;
    }

    static String name(int stored) {
        return NAMES[level(stored)];
    }
}
