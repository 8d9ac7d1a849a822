/*
 * Builds a pill of three tappable link slots with a capped width and fixed height. Each slot has
 * an icon and a label from CommunityLinks, opens its link on tap, and is separated from the next
 * by a one-dp divider. Colors follow AppSurfaces.active: the constructor picks near-white or black
 * content, and dispatchDraw re-tints everything when the mode has changed since the last draw.
 * suiteMark separately supplies a drawable: a black disc holding a white two-by-two grid of
 * squares.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Row of community link buttons separated by thin dividers. */
final class HomeLinks extends LinearLayout {
    /**
     * Surface mode last applied to the children; dispatchDraw compares against it so re-tinting
     * happens only when the mode changes.
     */
    private boolean black;

    HomeLinks(final Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(4), 0, dp(4), 0);
        setBackground(new ThemeGlass(activity, 26f, 1));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        black = AppSurfaces.active(activity);
        int content = black ? 0xfff2f1f5 : 0xff000000;
        // Indices into the CommunityLinks arrays in display order, so the slots show target 0,
        // then 2, then 1.
        int[] targets = {0, 2, 1};
        for (int i = 0; i < targets.length; i++) {
            final int target = targets[i];
            // A divider comes before every slot but the first, so the children alternate slot,
            // divider, slot, divider, slot.
            if (i > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(AppSurfaces.active(activity)
                        ? 0x20ffffff : 0x22000000);
                addView(divider, new LayoutParams(dp(1), dp(16)));
            }
            LinearLayout slot = new LinearLayout(activity);
            slot.setGravity(Gravity.CENTER);
            slot.setPadding(dp(3), 0, dp(3), 0);
            slot.setMinimumHeight(dp(44));
            ImageView icon = new ImageView(activity);
            // Target 0 uses a fixed drawable name instead of its ICONS entry.
            int drawable = activity.getResources().getIdentifier(target == 0
                    ? "brand_telegram_glyph" : CommunityLinks.ICONS[target],
                    "drawable", activity.getPackageName());
            // mutate gives this drawable its own state, so the tint does not spread to other uses
            // of the same resource.
            Drawable tinted = activity.getResources().getDrawable(drawable).mutate();
            tinted.setTint(content);
            icon.setImageDrawable(tinted);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            slot.addView(icon, new LayoutParams(dp(14), dp(16)));
            TextView label = new TextView(activity);
            label.setText(CommunityLinks.NAMES[target]);
            label.setTextColor(content);
            label.setTextSize(11.5f);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setSingleLine(true);
            label.setPadding(dp(4), 0, 0, 0);
            slot.addView(label);
            slot.setClickable(true);
            slot.setFocusable(true);
            slot.setContentDescription(CommunityLinks.NAMES[target]);
            slot.setOnClickListener(view -> CommunityLinks.open(activity, target));
            // Zero width with weights splits the width left after padding and dividers. At the
            // 232dp cap that is 222dp, so target 0 gets about 80.6dp (1.14 of 3.14) and each other
            // slot about 70.7dp.
            addView(slot, new LayoutParams(0, dp(44), target == 0 ? 1.14f : 1f));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean active = AppSurfaces.active(getContext());
        if (active != black) {
            // Re-tint icons, labels and dividers when the surface mode changes.
            black = active;
            int content = black ? 0xfff2f1f5 : 0xff000000;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Slots are told from dividers by type, and each slot is assumed to hold the icon
                // at index 0 and the label at index 1, as the constructor built them.
                if (child instanceof LinearLayout) {
                    LinearLayout slot = (LinearLayout) child;
                    ((ImageView) slot.getChildAt(0)).getDrawable().setTint(content);
                    ((TextView) slot.getChildAt(1)).setTextColor(content);
                } else {
                    child.setBackgroundColor(black ? 0x20ffffff : 0x22000000);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Width is the parent's size capped at 232dp and made exact; 400dp offered gives 232dp,
        // and 200dp gives 200dp. Height is always exactly 44dp.
        width = MeasureSpec.makeMeasureSpec(Math.min(
                MeasureSpec.getSize(width), dp(232)), MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }

    private int dp(float value) {
        // At density 2.75, dp(44) gives 121.0, which rounds to 121 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    static Drawable suiteMark() {
        return new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float radius = Math.min(bounds.width(), bounds.height()) / 2f;
                paint.setColor(0xff000000);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                        radius, paint);
                paint.setColor(0xffffffff);
                // Each square sits gap away from the center lines with side cell. For radius 50
                // that is 6.5 and 18.5, so the grid reaches 25 px from the center on each side,
                // well inside the disc.
                float cell = radius * 0.37f;
                float gap = radius * 0.13f;
                for (int row = 0; row < 2; row++) {
                    for (int column = 0; column < 2; column++) {
                        float x = bounds.exactCenterX() + (column == 0 ? -gap - cell : gap);
                        float y = bounds.exactCenterY() + (row == 0 ? -gap - cell : gap);
                        canvas.drawRect(x, y, x + cell, y + cell, paint);
                    }
                }
            }

            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }
}
