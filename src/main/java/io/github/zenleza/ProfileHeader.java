/*
 * Builds a centred vertical header entirely in code: a "Pixel", logo, "Suite" wordmark row, a
 * tagline, a PatronIdentity block and a row of three round community link buttons. Colours are
 * chosen once in the constructor from the dark and black flags, and every size goes through dp.
 * Drawables are looked up by resource name in the activity's package and mutated before being
 * recoloured.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Profile header: logo lockup, tagline, patron identity and three community links. */
final class ProfileHeader extends LinearLayout {
    /**
     * From FrostedSurface.dark; either this or black switches the text to the light palette.
     */
    private final boolean dark;
    /**
     * From AppSurfaces.active; it takes precedence over dark for the chip fill, e.g. black and
     * dark both true gives 0xff1a1a1a.
     */
    private final boolean black;

    ProfileHeader(Activity activity) {
        super(activity);
        dark = FrostedSurface.dark(activity);
        black = AppSurfaces.active(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(dp(4), dp(8), dp(4), dp(32));

        int title = dark || black ? 0xffe6e6ea : 0xff1f1f1f;
        int body = dark || black ? 0xffc8c8cf : 0xff3f3f45;
        int chipFill = black ? 0xff1a1a1a : dark ? 0xff2b2b30 : 0xffffffff;
        LinearLayout lockup = new LinearLayout(activity);
        lockup.setGravity(Gravity.CENTER);
        lockup.setBaselineAligned(false);
        TextView pixel = label(activity, "Pixel", 34, title, "sans-serif");
        TextView suite = label(activity, "Suite", 34, title, "sans-serif");
        pixel.setLetterSpacing(-0.015f);
        suite.setLetterSpacing(-0.015f);
        lockup.addView(pixel);

        ImageView mark = new ImageView(activity);
        // mutate gives this drawable its own state, so the colour filter below does not change
        // other users of the same logo resource.
        Drawable logo = activity.getResources()
                .getDrawable(activity.getResources().getIdentifier("ic_zenleza_logo", "drawable",
                        activity.getPackageName())).mutate();
        // Invert the logo's colours in the dark themes.
        if (dark || black) logo.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f})));
        mark.setImageDrawable(logo);
        mark.setContentDescription("Pixel Suite logo");
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(30), dp(30));
        lockup.addView(mark, markParams);
        // The margins are set after addView but on the same params object, so they still apply at
        // the next layout.
        markParams.leftMargin = markParams.rightMargin = dp(7);

        lockup.addView(suite);
        addView(lockup);

        TextView tagline = label(activity, "Your Pixel. Your way.", 18,
                dark || black ? 0xffa8a8b0 : 0xff55555c, "sans-serif");
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        taglineParams.topMargin = dp(8);
        addView(tagline, taglineParams);

        PatronIdentity identity = new PatronIdentity(activity, body);
        LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        identityParams.topMargin = dp(34);
        addView(identity, identityParams);

        LinearLayout link = new LinearLayout(activity);
        link.setGravity(Gravity.CENTER);
        // Indexes into CommunityLinks, listed in display order left to right; index 1 gets its own
        // content description.
        int[] links = {0, 2, 1};
        for (int m = 0; m < links.length; m++) {
            int item = links[m];
            LinearLayout action = new LinearLayout(activity);
            action.setOrientation(VERTICAL);
            action.setGravity(Gravity.CENTER_HORIZONTAL);
            // The column and the icon circle open the same link; the icon is kept out of focus and
            // accessibility so the column is the single target.
            action.setClickable(true);
            action.setFocusable(true);
            action.setContentDescription(item == 1 ? "Buy me a coffee" : CommunityLinks.NAMES[item]);
            action.setOnClickListener(button -> CommunityLinks.open(activity, item));

            FrameLayout icon = new FrameLayout(activity);
            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.OVAL);
            fill.setColor(chipFill);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xffffffff);
            // The white circle is the ripple mask, which keeps the ripple inside the round chip.
            icon.setBackground(new RippleDrawable(ColorStateList.valueOf(
                    dark || black ? 0x33ffffff : 0x22000000),
                    AppSurfaces.role(activity, fill, 999, 0xff1a1a1a, false), circle));
            icon.setClickable(true);
            icon.setFocusable(false);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            icon.setOnClickListener(button -> CommunityLinks.open(activity, item));
            ImageView iconView = new ImageView(activity);
            // Item 0 uses a fixed glyph name; the other items take their icon name from
            // CommunityLinks.ICONS.
            Drawable vector = activity.getResources().getDrawable(activity.getResources().getIdentifier(
                    item == 0 ? "brand_telegram_glyph" : CommunityLinks.ICONS[item],
                    "drawable", activity.getPackageName())).mutate();
            // Tinted with the title colour so the icon follows the light or dark palette.
            vector.setTint(title);
            iconView.setImageDrawable(vector);
            FrameLayout.LayoutParams iconParams;
            // The Telegram glyph is drawn slightly larger and nudged left and down.
            if (item == 0) {
                iconParams = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER);
                float density = activity.getResources().getDisplayMetrics().density;
                // Shifts by 1 dp left and 0.5 dp down, since density converts dp to pixels.
                iconView.setTranslationX(-density);
                iconView.setTranslationY(density * 0.5f);
            } else {
                iconParams = new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER);
            }
            icon.addView(iconView, iconParams);
            // Each chip is a 48 dp circle.
            action.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));

            TextView name = label(activity, CommunityLinks.NAMES[item], 12, body, "sans-serif");
            name.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = dp(6);
            action.addView(name, nameParams);

            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(76),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Three 76 dp columns with 8 dp gaps make the row 244 dp wide.
            actionParams.leftMargin = m == 0 ? 0 : dp(8);
            link.addView(action, actionParams);
        }
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linkParams.topMargin = dp(21);
        addView(link, linkParams);
    }

    /**
     * Single-line, centred text without font padding, so the wordmark, tagline and link names line
     * up tightly.
     */
    private TextView label(Activity activity, String text, int sp, int color, String family) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(family, Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Converts dp to rounded pixels, e.g. 30 at density 3 gives 90.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
