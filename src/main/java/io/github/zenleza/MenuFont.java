package io.github.zenleza;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The typeface of the launcher's own menus. It is taken from the first native popup row seen, so
 * the module's rows and pickers read as part of the same menus; until then a medium sans serif.
 */
final class MenuFont {
    private MenuFont() {
    }

    private static volatile Typeface face;

    static Typeface typeface() {
        Typeface known = face;
        return known != null ? known : Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    static void apply(TextView view) {
        view.setTypeface(typeface());
    }

    /** Learns the face from the popup's native rows, then gives it to all of its labels. */
    static void match(ViewGroup popup) {
        if (face == null) face = nativeFace(popup);
        if (face != null) applyAll(popup);
    }

    /** Gives target the menu font of source: its face, size and letter spacing. */
    static void copyInto(TextView target, TextView source) {
        if (source.getTypeface() != null) face = source.getTypeface();
        target.setTypeface(source.getTypeface());
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
        target.setLetterSpacing(source.getLetterSpacing());
    }

    // Rows the module adds carry a "zenleza_" tag and are not taken as the launcher's own.
    private static Typeface nativeFace(View view) {
        if (view.getTag() instanceof String && ((String) view.getTag()).startsWith("zenleza_")) return null;
        if (view instanceof TextView) return ((TextView) view).getTypeface();
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            Typeface found = nativeFace(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void applyAll(View view) {
        if (view instanceof TextView) {
            apply((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyAll(group.getChildAt(i));
        }
    }
}
