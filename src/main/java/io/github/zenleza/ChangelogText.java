/*
 * Turns plain changelog lines into styled display text. split separates a leading marker from the
 * item text, item bolds a short leading title ending in a colon, and format turns text between **
 * pairs into bold spans. item defers to format when no suitable title exists, so a line containing
 * ** never gets a title span.
 */
package io.github.zenleza;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

final class ChangelogText {
    private ChangelogText() {
    }

    // Splits a changelog line into its leading marker (bullet or symbol) and the remaining text.
    static String[] split(String line) {
        String text = line.trim();
        if (text.startsWith("•")) {
            return new String[]{"•", text.substring(1).trim()};
        }
        int separator = text.indexOf(' ');
        // A marker must end within the first eight characters and start with a non-alphanumeric
        // code point above 0x2000, e.g. "★ Fixed" splits at 1 into "★" and "Fixed".
        if (separator > 0 && separator <= 8) {
            int first = text.codePointAt(0);
            if (!Character.isLetterOrDigit(first) && first > 0x2000) {
                return new String[]{text.substring(0, separator), text.substring(separator + 1).trim()};
            }
        }
        // Lines without a recognized marker get a default bullet and keep all their text.
        return new String[]{"•", text};
    }

    // Bolds a short "Title: " prefix, otherwise falls back to inline **bold** formatting.
    static CharSequence item(String text) {
        int separator = text.indexOf(": ");
        // Without a colon the substring is empty, so period is -1. A ". " before the colon marks a
        // sentence rather than a title.
        int period = text.substring(0, separator > 0 ? separator : 0).indexOf(". ");
        if (separator <= 0 || separator > 48 || text.indexOf("**") >= 0 || period >= 0) {
            return format(text);
        }
        SpannableStringBuilder value = new SpannableStringBuilder();
        // end includes the colon, so "Fix: crash" bolds "Fix:" and leaves " crash" plain.
        int end = separator + 1;
        value.append(text.substring(0, end));
        value.setSpan(
            new StyleSpan(Typeface.BOLD),
            0,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        value.append(format(text.substring(end)));
        return value;
    }

    // Renders text enclosed in ** pairs as bold; unmatched markers are kept literally.
    static CharSequence format(String text) {
        SpannableStringBuilder value = new SpannableStringBuilder();
        int index = 0;
        while (index < text.length()) {
            int start = text.indexOf("**", index);
            if (start < 0) {
                value.append(text.substring(index));
                break;
            }
            int end = text.indexOf("**", start + 2);
            if (end < 0) {
                value.append(text.substring(index));
                break;
            }
            value.append(text.substring(index, start));
            int boldStart = value.length();
            value.append(text.substring(start + 2, end));
            // An empty pair "****" adds no span.
            if (value.length() > boldStart) {
                value.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    boldStart,
                    value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            // Skips the closing marker; a lone opening marker falls to the literal append above.
            index = end + 2;
        }
        return value;
    }
}
