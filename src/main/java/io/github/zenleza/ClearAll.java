package io.github.zenleza;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Clear all in the recent apps' action row, beside Screenshot and Select (zenleza_clear_all). A
 * tap clears the way the list's own Clear all does, so locked tasks (RecentsLock) still stay.
 */
final class ClearAll {
    static final String KEY = "zenleza_clear_all";
    private static final String QS = "com.android.quickstep.views.";

    private ClearAll() {
    }

    static void installLauncher(ClassLoader cl) {
        try {
            Class<?> actions = Xp.findClass(QS + "OverviewActionsView", cl);
            Xp.hookAllMethods(actions, "onFinishInflate", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        add((ViewGroup) param.thisObject);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    // A copy of the Screenshot button's look, added after the last button of its row.
    private static void add(final ViewGroup actions) {
        final Context context = actions.getContext();
        int id = context.getResources().getIdentifier("action_screenshot", "id",
                context.getPackageName());
        View found = id == 0 ? null : actions.findViewById(id);
        if (!(found instanceof TextView) || !(found.getParent() instanceof ViewGroup)) return;
        if (Xp.getAdditionalInstanceField(actions, "zenleza_clear_all") != null) return;
        TextView shot = (TextView) found;
        ViewGroup row = (ViewGroup) shot.getParent();

        final Button clear = new Button(context);
        Xp.setAdditionalInstanceField(actions, "zenleza_clear_all", clear);
        clear.setText("Clear all");
        clear.setContentDescription("Clear all");
        clear.setAllCaps(shot.isAllCaps());
        clear.setTextColor(shot.getTextColors());
        clear.setTextSize(TypedValue.COMPLEX_UNIT_PX, shot.getTextSize());
        clear.setTypeface(shot.getTypeface());
        clear.setGravity(shot.getGravity());
        clear.setPadding(shot.getPaddingLeft(), shot.getPaddingTop(), shot.getPaddingRight(),
                shot.getPaddingBottom());
        clear.setMinHeight(shot.getMinHeight());
        clear.setMinWidth(shot.getMinWidth());
        clear.setMinimumHeight(shot.getMinHeight());
        clear.setStateListAnimator(null);
        clear.setElevation(shot.getElevation());
        Drawable background = shot.getBackground();
        clear.setBackground(background == null || background.getConstantState() == null ? null
                : background.getConstantState().newDrawable(context.getResources()).mutate());
        // The icon goes where Screenshot has its own, at the same size.
        Drawable[] icons = shot.getCompoundDrawablesRelative();
        for (int i = 0; i < 4; i++) {
            if (icons[i] == null) continue;
            Rect bounds = icons[i].getBounds();
            Drawable cross = new Cross(shot.getCurrentTextColor(),
                    context.getResources().getDisplayMetrics().density);
            cross.setBounds(0, 0, bounds.width() > 0 ? bounds.width() : icons[i].getIntrinsicWidth(),
                    bounds.height() > 0 ? bounds.height() : icons[i].getIntrinsicHeight());
            Drawable[] set = new Drawable[4];
            set[i] = cross;
            clear.setCompoundDrawablesRelative(set[0], set[1], set[2], set[3]);
            clear.setCompoundDrawablePadding(shot.getCompoundDrawablePadding());
            break;
        }
        clear.setOnClickListener(v -> {
            try {
                clearAll(v);
            } catch (Throwable ignored) {
            }
        });

        int at = 0;
        View gap = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() != View.GONE) at = i + 1;
            // The fixed gap the row keeps between its buttons.
            if (child instanceof Space && child.getLayoutParams() != null
                    && child.getLayoutParams().width > 0 && gap == null) gap = child;
        }
        ViewGroup.LayoutParams lp = shot.getLayoutParams();
        ViewGroup.LayoutParams copy = lp instanceof LinearLayout.LayoutParams
                ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) lp)
                : lp instanceof ViewGroup.MarginLayoutParams
                ? new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) lp)
                : new ViewGroup.LayoutParams(lp);
        if (gap != null) {
            Space space = new Space(context);
            row.addView(space, at++, new LinearLayout.LayoutParams(gap.getLayoutParams().width,
                    gap.getLayoutParams().height));
            clear.setTag(space);
        }
        row.addView(clear, at, copy);

        // Shown while the setting is on; it follows later changes as well.
        final WeakReference<Button> held = new WeakReference<>(clear);
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Button button = held.get();
                if (button != null) show(button);
            }
        };
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(KEY), false,
                observer);
        show(clear);
    }

    private static void show(Button clear) {
        int visibility = Feature.on(clear.getContext(), KEY) ? View.VISIBLE : View.GONE;
        clear.setVisibility(visibility);
        if (clear.getTag() instanceof View) ((View) clear.getTag()).setVisibility(visibility);
    }

    // The list's own Clear all button when there is one, otherwise the recents view's dismissal.
    private static void clearAll(View from) {
        View root = from.getRootView();
        View button = find(root, QS + "ClearAllButton");
        if (button != null) {
            button.performClick();
            return;
        }
        View recents = find(root, QS + "RecentsView");
        if (recents == null) return;
        try {
            Xp.callMethod(recents, "dismissAllTasks", from);
        } catch (IllegalArgumentException noViewArgument) {
            Xp.callMethod(recents, "dismissAllTasks");
        }
    }

    // The first view that is an instance of the named class.
    private static View find(View view, String className) {
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), className);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The × of the button, in its text colour. */
    private static final class Cross extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Cross(int color, float density) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2f * density);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The strokes span the middle half of the icon box.
            float inset = Math.min(b.width(), b.height()) / 4f;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float r = Math.min(b.width(), b.height()) / 2f - inset;
            canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
            canvas.drawLine(cx + r, cy - r, cx - r, cy + r, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
