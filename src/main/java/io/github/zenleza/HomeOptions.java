/*
 * Adds a settings entry for the app to the launcher's home long-press menu, removes that menu's
 * apps-list entry and keeps the menu next to the touch point. A touch hook records the raw Y of
 * each ACTION_DOWN in downY. A layout hook on the options popup calls follow, which stores that Y
 * on the view, and place then moves the view to it on every layout. Static show methods that take
 * a List of menu items are hooked so that withSettings rewrites the list before the popup is
 * built. If no such method exists, installNexusBuilder hooks a builder instead, and
 * appendNativeRow edits the inflated rows directly.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Adds a Pixel Suite settings entry to the launcher's native long-press menu. */
final class HomeOptions {

    /**
     * PACKAGE and ACTIVITY form the component that open starts, and LABEL is the entry's text;
     * withSettings also uses LABEL to detect a list it has already changed.
     */
    static final String PACKAGE = "io.github.zenleza";
    static final String ACTIVITY = "io.github.zenleza.SettingsActivity";
    static final String LABEL = "Pixel Suite settings";

    /**
     * Both stay at -1 until the first ACTION_DOWN is seen, and follow returns early while downY is
     * negative; downX is written but nothing here reads it.
     */
    static volatile float downX = -1, downY = -1;

    private HomeOptions() {}

    /** Anchors a long-press popup at the touch point and clamps it inside the screen. */
    static void follow(View popup) {
        if (popup == null || downY < 0) return;
        // The stored field doubles as a flag, so each popup gets only one layout listener, while
        // later calls only refresh the stored Y.
        boolean first = Xp.getAdditionalInstanceField(popup, "zenleza_follow") == null;
        Xp.setAdditionalInstanceField(popup, "zenleza_follow", downY);
        if (first) popup.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> place(v));
        // Posting runs placement after the current layout pass, when the height is known.
        popup.post(() -> place(popup));
    }

    /**
     * Centers the popup vertically on the stored touch Y and clamps it between the top and bottom
     * margins; it runs on every layout change and once after follow.
     */
    private static void place(View view) {
        Object anchor = Xp.getAdditionalInstanceField(view, "zenleza_follow");
        if (!(anchor instanceof Float)) return;

        int height = view.getHeight();
        // Before the first layout the height is 0 and nothing can be placed; the layout listener
        // tries again later.
        if (height <= 0) return;

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        /* screen top of the popup without its current translation */
        float target = loc[1] - view.getTranslationY();
        int screen = view.getResources().getDisplayMetrics().heightPixels;
        int margin = FrostedSurface.dp(view.getContext(), 16);
        int topMargin = margin;
        int bottomMargin = margin;
        // Stable insets push the limits past the system bars; if the lookup fails, only the 16dp
        // margins apply.
        try {
            android.view.WindowInsets insets =
                    (android.view.WindowInsets) LauncherFeatures.call(view, "getRootWindowInsets");
            if (insets != null) {
                topMargin += insets.getStableInsetTop();
                bottomMargin += insets.getStableInsetBottom();
            }
        } catch (Throwable ignored) {}
        // For example, with touch Y 300, height 600, topMargin 100, bottomMargin 80 and screen
        // 2400: 300 - 300 = 0, min with 2400 - 80 - 600 = 1720 gives 0, and max with 100 gives top
        // 100.
        float top = Math.max(topMargin, Math.min((float) anchor - height / 2f,
                screen - bottomMargin - height));
        // The translation is taken from the untranslated position, so repeated layouts set the
        // same value instead of adding to it.
        view.setTranslationY(top - target);

        /* the arrow would point at a corner now, so hide it */
        try {
            Object arrow = LauncherFeatures.get(view, "mArrow");
            if (arrow instanceof View) ((View) arrow).setVisibility(View.INVISIBLE);
        } catch (Throwable ignored) {}
    }

    /**
     * Hooks the home long-press popup: keeps it at the touch point, adds a
     * Pixel Suite settings entry after the launcher's settings entry and
     * removes the "Apps list" entry.
     */
    static void install() {
        // Each of the first two hooks has its own try, so a failure in one does not stop the other
        // or the show-method search.
        try {
            /* remember where the long-press happened, in screen pixels */
            Xp.hookAllMethods(LauncherFeatures.type("views.BaseDragLayer"),
                    "onInterceptTouchEvent", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length > 0 && p.args[0] instanceof MotionEvent) {
                        MotionEvent event = (MotionEvent) p.args[0];
                        // Only ACTION_DOWN updates the point, so finger movement during the long
                        // press does not shift the anchor.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            downX = event.getRawX();
                            downY = event.getRawY();
                        }
                    }
                }
            });
        } catch (Throwable ignored) {}

        /* keep the popup on the touch point as it (re-)lays out */
        try {
            Class<?> optionPopup = LauncherFeatures.type("views.OptionsPopupView");
            Xp.hookAllMethods(LauncherFeatures.type("popup.ArrowPopup"),
                    "onLayout", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    // Other popups share this onLayout, and only the options popup is moved.
                    if (!optionPopup.isInstance(p.thisObject)) return;
                    // Only the first layout calls follow; after that, the listener that follow
                    // adds keeps the popup in place.
                    if (Xp.getAdditionalInstanceField(p.thisObject, "zenleza_follow")
                            == null) follow((View) p.thisObject);
                }
            });
        } catch (Throwable ignored) {}

        // Every static method named show that has a List or ArrayList parameter is hooked, and
        // hooked counts them.
        Method[] methods = LauncherFeatures.type("views.OptionsPopupView").getDeclaredMethods();
        int hooked = 0;
        for (Method method : methods) {
            if (!method.getName().equals("show")
                    || !Modifier.isStatic(method.getModifiers())) continue;
            /* the last List parameter carries the menu items */
            Class<?>[] types = method.getParameterTypes();
            int found = -1;
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                if (type == List.class || type == java.util.ArrayList.class) found = i;
            }
            final int index = found;
            if (index < 0) continue;

            Xp.hookMethod(method, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        // Replacing the argument before the call makes the launcher build the
                        // popup from the returned list; on any error the original list stays in
                        // place.
                        p.args[index] = withSettings(
                                (java.util.List<?>) p.args[index]);
                    } catch (Throwable ignored) {}
                }
            });
            hooked++;
        }
        /* fallback for launchers that build the popup through the Nexus builder */
        if (hooked == 0) installNexusBuilder();
    }

    /**
     * Set by installNexusBuilder to the builder field that holds the popup view; while it is null,
     * appendNativeRow does nothing.
     */
    private static Field sPopupField;

    /**
     * Finds the builder field typed as the popup view and hooks the builder's no-argument method
     * c, which must return void; if any lookup fails, nothing is hooked.
     */
    static void installNexusBuilder() {
        try {
            Class<?> popup = Xp.findClass(
                    "com.google.android.apps.nexuslauncher.customize.OptionsPopupDialog"
                            + "$PopupView", LauncherFeatures.loader);
            Class<?> builder = Xp.findClass("c7.m", LauncherFeatures.loader);
            Field view = null;
            for (Field field : builder.getDeclaredFields()) {
                if (field.getType() == popup) { view = field; view.setAccessible(true); break; }
            }
            Method commit = builder.getDeclaredMethod("c");
            if (view == null || commit.getReturnType() != void.class) return;
            sPopupField = view;
            Xp.hookMethod(commit, new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try { appendNativeRow(p.thisObject); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Runs after the builder method. It removes the apps-list row and anchors the popup, then adds
     * a row built from the launcher's item layout right after the row whose text equals the
     * launcher's settings string.
     */
    static void appendNativeRow(Object builder) throws Exception {
        if (sPopupField == null) return;
        ViewGroup popup = (ViewGroup) sPopupField.get(builder);
        if (popup == null) return;
        removeAppsList(popup);
        follow(popup);
        // The tag makes repeated builder runs on the same popup add the row only once.
        if (popup.findViewWithTag("zenleza_settings") != null) return;

        Context context = popup.getContext();
        int settingsRes = context.getResources().getIdentifier(
                "settings_button_text", "string", context.getPackageName());
        // Without the launcher's settings string there is no row to anchor to, so no row is added.
        if (settingsRes == 0) return;
        CharSequence settingsLabel = context.getText(settingsRes);
        View anchor = null;
        TextView labelView = null;
        // Rows are matched on the text of their mBubbleText view, and a row without that field is
        // skipped through the caught exception.
        for (int i = 0; i < popup.getChildCount(); i++) {
            View child = popup.getChildAt(i);
            try {
                Object label = LauncherFeatures.get(child, "mBubbleText");
                if (label instanceof TextView
                        && settingsLabel.toString().contentEquals(((TextView) label).getText())) {
                    anchor = child;
                    labelView = (TextView) label;
                    break;
                }
            } catch (Throwable ignored) {}
        }
        if (anchor == null) return;

        int layout = context.getResources().getIdentifier(
                "wallpaper_options_popup_item", "layout", context.getPackageName());
        if (layout == 0) return;

        // The option object has the shape of a native menu item, so it can be handed to the
        // builder's method d with open as its clickListener.
        Object option = newOption();
        LauncherFeatures.set(option, "label", LABEL);
        LauncherFeatures.set(option, "icon", new LauncherGlyph(context, 10));
        try {
            LauncherFeatures.set(option, "eventId",
                    LauncherFeatures.type("logging.StatsLogManager$LauncherEvent")
                            .getField("IGNORE").get(null));
        } catch (Exception e) {
            // Unlike the optional steps, a missing IGNORE event aborts the whole row, and the hook
            // around appendNativeRow swallows the exception.
            throw new IllegalStateException(e);
        }
        LauncherFeatures.set(option, "clickListener", (View.OnLongClickListener) v -> {
            open(v);
            return true;
        });

        View row = LayoutInflater.from(context).inflate(layout, popup, false);
        row.setTag("zenleza_settings");
        TextView rowLabel = (TextView) LauncherFeatures.get(row, "mBubbleText");
        rowLabel.setText(LABEL);
        MenuFont.copyInto(rowLabel, labelView);
        View icon = (View) LauncherFeatures.get(row, "mIconView");
        icon.setBackground(new LauncherGlyph(context, 10));
        // Tinting the icon with the label's color state list makes it follow the same colors as
        // the text.
        icon.setBackgroundTintList(rowLabel.getTextColors());
        // The background tint and blend mode are copied from the settings row; the blend-mode copy
        // is optional and skipped if either reflective call fails.
        row.setBackgroundTintList(anchor.getBackgroundTintList());
        try {
            LauncherFeatures.call(row, "setBackgroundTintBlendMode",
                    LauncherFeatures.call(anchor, "getBackgroundTintBlendMode"));
        } catch (Throwable ignored) {}
        row.getLayoutParams().width = anchor.getLayoutParams().width;
        // A long click counts as handled only when d returns Boolean TRUE.
        row.setOnClickListener(v ->
                LauncherFeatures.call(builder, "d", v, option));
        row.setOnLongClickListener(v ->
                Boolean.TRUE.equals(LauncherFeatures.call(builder, "d", v, option)));
        // The new row is placed directly after the settings row.
        popup.addView(row, popup.indexOfChild(anchor) + 1);
    }

    /**
     * Returns the launcher's localized apps-list label when the resource exists, and the English
     * text otherwise.
     */
    static CharSequence appsListLabel(Context context) {
        try {
            int id = context.getResources().getIdentifier("all_apps_button_label",
                    "string", context.getPackageName());
            if (id != 0) return context.getText(id);
        } catch (Throwable ignored) {}
        return "Apps list";
    }

    static void removeAppsList(ViewGroup popup) {
        CharSequence shipped = appsListLabel(popup.getContext());
        // Iterating backwards keeps the indexes still to be visited valid after a removal.
        for (int i = popup.getChildCount() - 1; i >= 0; i--) {
            View child = popup.getChildAt(i);
            Object value;
            try {
                value = LauncherFeatures.get(child, "mBubbleText");
            } catch (Throwable ignored) {
                continue;
            }
            if (!(value instanceof TextView)) continue;
            CharSequence label = ((TextView) value).getText();
            if (label == null) continue;
            // Both the localized and the English label are matched, since a build may show either
            // text.
            if (shipped.toString().contentEquals(label)
                    || "Apps list".contentEquals(label)) {
                popup.removeViewAt(i);
                try {
                    // After each removal the popup is asked to recompute row margins and
                    // backgrounds, if it has that method.
                    LauncherFeatures.call(popup, "assignMarginsAndBackgrounds", popup);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Tries a normal instantiation first; if that throws, Unsafe allocates the object without
     * running any constructor, leaving every field at its default until it is set.
     */
    static Object newOption() {
        Class<?> type = LauncherFeatures.type("views.OptionsPopupView$OptionItem");
        try { return Xp.newInstance(type); }
        catch (Throwable ignored) {}
        try {
            Class<?> unsafe = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafe.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Method allocate = unsafe.getMethod("allocateInstance", Class.class);
            return allocate.invoke(theUnsafe.get(null), type);
        } catch (Exception e) {
            // Failing both ways aborts appendNativeRow.
            throw new IllegalStateException("Cannot allocate native menu item", e);
        }
    }

    /**
     * Acts only on lists that contain the home settings item, so other popups built through the
     * same show method pass through unchanged.
     */
    static List<?> withSettings(java.util.List<?> input) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null || input == null || input.isEmpty()) return input;
        boolean home = false;
        for (Object item : input) {
            if (item != null && isHomeSettings(item, activity)) { home = true; break; }
        }
        if (!home) return input;

        /* remove the Apps-list entry in every shipped build and language */
        CharSequence shippedAppList = appsListLabel(activity);
        java.util.ArrayList<Object> trimmed = new java.util.ArrayList<>();
        for (Object item : input) {
            // A null item gets an empty label and so is always kept.
            CharSequence itemLabel = item == null ? "" : label(item);
            if (!shippedAppList.toString().contentEquals(itemLabel)
                    && !"Apps list".contentEquals(itemLabel)) trimmed.add(item);
        }
        // The caller's list object is kept when nothing was removed.
        if (trimmed.size() != input.size()) input = trimmed;

        int sourceIndex = -1;
        for (int i = 0; i < input.size(); i++) {
            Object item = input.get(i);
            if (item == null) continue;
            // An item already labeled LABEL means the list was processed before, so it is returned
            // after trimming only.
            if (LABEL.contentEquals(label(item))) return input;
            // sourceIndex ends on the last settings item in the list.
            if (isHomeSettings(item, activity)) sourceIndex = i;
        }
        if (sourceIndex < 0) return input;
        Object added = create(input.get(sourceIndex), activity);
        if (added == null) return input;
        java.util.ArrayList<Object> changed = new java.util.ArrayList<>(input);
        // For example, with settings at index 2 of 4 items, the new entry goes to index 3 and the
        // list grows to 5, while input itself is left unchanged.
        changed.add(sourceIndex + 1, added);
        return changed;
    }

    /**
     * Tries three checks in order: the entry name of labelRes, label text equal to the launcher's
     * settings string, and an event id whose string form contains SETTINGS_BUTTON; the first match
     * returns true.
     */
    static boolean isHomeSettings(Object item, Context context) {
        Object labelRes = field(item, null, "labelRes", "mLabelRes");
        if (labelRes instanceof Integer && (int) labelRes != 0) {
            try {
                if (context.getResources().getResourceEntryName((Integer) labelRes)
                        .equals("settings_button_text")) return true;
            } catch (Throwable ignored) {}
        }
        int id = context.getResources().getIdentifier("settings_button_text",
                "string", context.getPackageName());
        if (id != 0) {
            try {
                if (context.getString(id).contentEquals(label(item))) return true;
            } catch (Throwable ignored) {}
        }
        Object event = field(item, null, "eventId", "mEventId");
        return event != null && String.valueOf(event).contains("SETTINGS_BUTTON");
    }

    static CharSequence label(Object item) {
        // Looks up label or mLabel, and if neither exists, uses the first instance field of a
        // CharSequence type; anything else yields an empty string.
        Object value = field(item, CharSequence.class, "label", "mLabel");
        return value instanceof CharSequence ? (CharSequence) value : "";
    }

    /**
     * Uses the first declared constructor shaped (CharSequence, Drawable, any,
     * OnLongClickListener) and passes the source's event value as the third argument. It returns
     * null when no constructor fits, the event is missing or construction throws.
     */
    static Object create(Object source, Context context) {
        for (java.lang.reflect.Constructor<?> constructor
                : source.getClass().getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != 4 || types[0] != CharSequence.class
                    || types[1] != Drawable.class
                    || types[3] != View.OnLongClickListener.class) continue;
            Object event = field(source, types[2], "eventId", "mEventId");
            if (event == null) return null;
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(LABEL, new LauncherGlyph(context, 10), event,
                        (View.OnLongClickListener) v -> {
                            open(v);
                            return true;
                        });
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    static void open(View view) {
        Context context = view.getContext();
        // NEW_TASK starts the settings in their own task, and RESET_TASK_IF_NEEDED resets an
        // existing task for that activity, as a launcher tap does.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(PACKAGE, ACTIVITY))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Bundle animation = null;
        try {
            // The activity scales up from the tapped view's bounds; if the options cannot be made,
            // the bundle stays null and the default animation is used.
            animation = android.app.ActivityOptions.makeScaleUpAnimation(
                    view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        } catch (Throwable ignored) {}
        try { context.startActivity(intent, animation); }
        catch (Throwable error) {
            // Any failure to start, such as the package being absent, shows a short toast instead
            // of propagating.
            Toast.makeText(context, "Pixel Suite isn't available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each name is tried on the class and then on each superclass up to Object, so an earlier name
     * wins even when declared higher up. If no name matches and type is given, the first
     * non-static field assignable to type is returned, searching from the most derived class;
     * otherwise the result is null.
     */
    static Object field(Object target, Class<?> type, String... names) {
        for (String name : names) {
            for (Class<?> scan = target.getClass(); scan != null && scan != Object.class;
                 scan = scan.getSuperclass()) {
                try {
                    Field field = scan.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable ignored) {}
            }
        }
        if (type == null) return null;
        for (Class<?> scan = target.getClass(); scan != null && scan != Object.class;
             scan = scan.getSuperclass()) {
            for (Field field : scan.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !type.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }
}
