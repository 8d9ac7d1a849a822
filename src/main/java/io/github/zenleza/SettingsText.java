/*
 * Turns a plain settings string into styled text: each pair of double asterisks becomes a bold
 * span with the markers removed, and then every right-arrow character or '>' left in the result is
 * drawn as a stroked arrow. The bold pass runs first, so the arrow pass scans the final text.
 */
package io.github.zenleza;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;

final class SettingsText {
    private SettingsText() {
    }

    static CharSequence format(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int start = 0;
        // An opening marker with no closing one ends parsing and keeps the rest as typed. For
        // example "a **b" stays "a **b", while "a **b** c" becomes "a b c" with "b" bold.
        while (start < text.length()) {
            int open = text.indexOf("**", start);
            if (open < 0) {
                builder.append(text.substring(start));
                break;
            }

            int close = text.indexOf("**", open + 2);
            if (close < 0) {
                builder.append(text.substring(start));
                break;
            }

            builder.append(text.substring(start, open));
            // The span start comes from the builder, not the source, because each removed marker
            // shifts later offsets by two.
            int bold = builder.length();
            builder.append(text.substring(open + 2, close));
            builder.setSpan(new StyleSpan(Typeface.BOLD), bold, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = close + 2;
        }

        for (int i = 0; i < builder.length(); i++) {
            if (builder.charAt(i) == '\u2192' || builder.charAt(i) == '>') {
                builder.setSpan(new Arrow(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    // Rysuje strzalke z kresek w miejscu znaku.
    private static final class Arrow extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
            // The width is 85% of the text size, for example 17 px for 20 px text.
            return Math.round(paint.getTextSize() * 0.85f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                Paint paint) {
            Paint stroke = new Paint(paint);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(paint.getTextSize() * 0.075f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);

            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so this is the vertical centre of the glyph box; the shaft runs
            // from 0.15 to 0.7 of the text size after x.
            float middle = y + (metrics.ascent + metrics.descent) * 0.5f;
            float size = paint.getTextSize();
            float startX = x + size * 0.15f;
            float endX = x + size * 0.7f;
            float headStart = endX - size * 0.19f;
            float headY = size * 0.17f;

            canvas.drawLine(startX, middle, endX, middle, stroke);
            canvas.drawLine(headStart, middle - headY, endX, middle, stroke);
            canvas.drawLine(headStart, middle + headY, endX, middle, stroke);
        }
    }
}
