/*
 * Restyles the system biometric prompt, but only when its logo description marks it as one of this
 * app's prompts and its description matches a known text. A hook on the prompt container's attach
 * registers one global-layout listener per container, and every layout pass runs style() again.
 * style() swaps in the target app's icon and label, hides the system negative button behind a new
 * tag-marked Pin button placed below the indicator, and positions a warning under that button for
 * core-app prompts. Icons come from a shared cache keyed by label, which background threads fill
 * from the privacy-locked package list and from installed-app lookups; every access synchronizes
 * on the map.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

// Restyles SystemUI's biometric prompt when it is one of Pixel Suite's own prompts: shows the
// target app's real icon and label, layers a styled "Pin" button under the biometric icon in place
// of the system one, and adds a warning line for core-app uninstall/disable prompts.
final class PromptStyle {

    /**
     * These two must equal two OURS entries character for character, because ours() and the
     * core-app check in style() both compare the description by exact content.
     */
    static final String CORE_UNINSTALL = "Confirm it's you to uninstall this core app";
    static final String CORE_DISABLE = "Confirm it's you to disable this core app";
    static final String WARNING =
            "Warning: Disabling or uninstalling this system-integrated application may compromise Pixel Suite functionality and system stability.";
    /**
     * Matching uses contentEquals, so it is exact and case-sensitive; a description that differs
     * by one character leaves the prompt unstyled.
     */
    static final String[] OURS = {
            "Please authenticate to proceed",
            // this app's own lock
            "Confirm it's you to lock this app",
            "Confirm it's you to unlock this app",
            // folders and privacy settings
            "Confirm it's you to lock this folder",
            "Confirm it's you to unlock this folder",
            "Confirm it's you to change privacy settings",
            // uninstall / disable / pause / remove, for any app
            "Confirm it's you to uninstall this app",
            "Confirm it's you to disable this app",
            "Confirm it's you to pause this app",
            "Confirm it's you to remove this app",
            "Confirm it's you to remove this folder",
            // core apps
            "Confirm it's you to uninstall this core app",
            "Confirm it's you to disable this core app"};

    // label -> {drawable, label}, filled from the privacy-locked apps and from lookups by label
    private static final Map<String, Object[]> apps = new HashMap<>();
    /**
     * Set once, on the main thread, by warmLater, so later calls do not register a second settings
     * observer or repeat the first warm.
     */
    private static boolean warmed;

    private PromptStyle() {
    }

    /**
     * The negative button's text must exactly equal one of these three labels; otherwise style()
     * leaves the system button untouched.
     */
    private static boolean isPin(CharSequence text) {
        return "Pin".contentEquals(text) || "Use PIN".contentEquals(text) || "PIN".contentEquals(text);
    }

    /**
     * Any failure, such as the container class not being found, is swallowed, so the prompt simply
     * stays unmodified.
     */
    static void install(ClassLoader sysui) {
        try {
            Class<?> prompt = Xp.findClass("com.android.systemui.biometrics.AuthContainerView", sysui);
            Xp.hookAllMethods(prompt, "onAttachedToWindow", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        final View root = (View) param.thisObject;
                        // The listener is kept as a marker on the container, so attaching the same
                        // container again does not add a second listener.
                        if (Xp.getAdditionalInstanceField(root, "zenleza_prompt") != null) {
                            return;
                        }
                        // Layout runs many times while the prompt animates and changes state, so
                        // style() must be repeatable: it reuses tagged views and moves them only
                        // when their offset drifts.
                        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    style(root);
                                } catch (Throwable ignored) {
                                }
                            }
                        };
                        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                        Xp.setAdditionalInstanceField(root, "zenleza_prompt", listener);
                    } catch (Throwable ignored) {
                    }
                }
            });
            // The first warm attempt has no delay; only retries wait.
            warmLater(0);
        } catch (Throwable ignored) {
        }
    }

    private static View find(View root, String name) {
        // Ids are looked up by name in SystemUI's package at runtime; an unknown name gives id 0
        // and a null result, which every caller treats as a layout it cannot style.
        int id = root.getResources().getIdentifier(name, "id", "com.android.systemui");
        return id == 0 ? null : root.findViewById(id);
    }

    // Whether this is one of our prompts: `logo_description` reads "Pixel Suite" or carries our flag,
    // and the description is one of our known texts.
    private static boolean ours(View root) {
        View logo = find(root, "logo_description");
        View descriptionView = find(root, "description");
        // tagged covers the first pass, while the caller's text is still shown; flagged covers
        // later passes, after apply() has replaced that text with the app's label.
        boolean tagged = logo instanceof TextView && "Pixel Suite".contentEquals(((TextView) logo).getText());
        boolean flagged = logo instanceof TextView
                && Boolean.TRUE.equals(Xp.getAdditionalInstanceField(logo, "zenleza_ours"));
        if (!tagged && !flagged) {
            return false;
        }
        if (!(descriptionView instanceof TextView)) {
            return false;
        }
        CharSequence description = ((TextView) descriptionView).getText();
        for (String marker : OURS) {
            if (marker.contentEquals(description)) {
                return true;
            }
        }
        return false;
    }

    // True when the prompt is about an app rather than a folder or the privacy settings.
    private static boolean aboutApp(View root) {
        View descriptionView = find(root, "description");
        if (!(descriptionView instanceof TextView)) {
            return false;
        }
        String description = String.valueOf(((TextView) descriptionView).getText());
        // This is a substring test on the shown text: "Confirm it's you to lock this folder"
        // contains "folder" and is rejected, while "...lock this app" passes.
        return !description.contains("folder") && !description.contains("privacy settings");
    }

    private static void style(View root) {
        if (!ours(root)) {
            return;
        }
        // Converts dp to pixels; at a density of 2.75, 16dp becomes 44px.
        float d = root.getResources().getDisplayMetrics().density;

        // the app's own real icon and label
        logo(root);

        // The system negative button must be visible and read as a PIN label; otherwise only the
        // logo is changed.
        View pinButton = find(root, "button_negative");
        if (!(pinButton instanceof TextView) || pinButton.getVisibility() != View.VISIBLE
                || !isPin(((TextView) pinButton).getText())) {
            return;
        }
        // Prefers indicator and falls back to biometric_icon when indicator is missing or GONE;
        // the chosen view's parent hosts the added views.
        View emblem = find(root, "indicator");
        if (emblem == null || emblem.getVisibility() == View.GONE) {
            emblem = find(root, "biometric_icon");
        }
        if (emblem == null || !(emblem.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup inner = (ViewGroup) emblem.getParent();

        final TextView original = (TextView) pinButton;
        // Found by tag, so the button is created on the first pass and reused on every later one.
        TextView styled = (TextView) inner.findViewWithTag("zenleza_pin");
        if (styled == null) {
            // Night mode is read only when the button is created; its colors are not recomputed on
            // later passes.
            int night = root.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            boolean dark = night == Configuration.UI_MODE_NIGHT_YES;

            TextView button = new TextView(root.getContext());
            button.setTag("zenleza_pin");
            // the click below forwards to the system button, so this is only the label
            button.setText("Pin");

            GradientDrawable background = new GradientDrawable();
            // A 100dp radius is more than half the 44dp height, so the background is drawn as a
            // pill.
            background.setCornerRadius(100 * d);
            // Uses the framework accent color when the name resolves, and the fixed fallback
            // otherwise.
            background.setColor(system(root.getContext(), dark ? "system_accent2_700" : "system_accent2_100",
                    dark ? 0xFF4A4458 : 0xFFE8DEF8));

            ColorStateList ripple = ColorStateList.valueOf(dark ? 0x33FFFFFF : 0x22000000);
            button.setBackground(new RippleDrawable(ripple, background, null));

            button.setTextColor(system(root.getContext(), dark ? "system_accent2_50" : "system_accent2_900",
                    dark ? 0xFFE8DEF8 : 0xFF1D192B));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Wrapped so that a typeface failure keeps the default face.
            try {
                button.setTypeface(Typeface.create("google-sans-text-medium", Typeface.NORMAL));
            } catch (Throwable ignored) {
            }
            button.setGravity(Gravity.CENTER);
            button.setContentDescription("Use PIN");
            button.setClickable(true);
            button.setFocusable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwarding to the hidden system button leaves the prompt's own
                    // negative-button handling in charge of what the tap does.
                    original.performClick();
                }
            });

            // Fixed at 150dp by 44dp; its visible position comes from the translations set below,
            // not from the parent's layout.
            inner.addView(button, new ViewGroup.MarginLayoutParams(
                    Math.round(150 * d), Math.round(44 * d)));
            // Lets the translated button draw outside the parent's bounds.
            inner.setClipChildren(false);
            styled = button;
        }

        // layout offsets: Pin = indicator.bottom + 16dp,
        // warning = indicator.bottom + 16dp + pin.height + 10dp
        if (original.getAlpha() != 0f) {
            // The system button stays in the layout but becomes invisible and unclickable, so only
            // the styled copy is seen and tapped; the checks avoid setting the same value again on
            // every pass.
            original.setAlpha(0f);
        }
        if (original.isClickable()) {
            original.setClickable(false);
        }

        // The offset is measured from the laid-out position. With an inner width of 400, a button
        // width of 300 and a left of 0, pinX is 50, which centers it; pinY puts its top 16dp below
        // the emblem's bottom.
        float pinX = (inner.getWidth() - styled.getWidth()) / 2f - styled.getLeft();
        float pinY = emblem.getBottom() + 16 * d - styled.getTop();
        // The 0.5px tolerance skips sub-pixel corrections, so repeated passes do not keep
        // resetting the translation.
        if (Math.abs(styled.getTranslationX() - pinX) > 0.5f) {
            styled.setTranslationX(pinX);
        }
        if (Math.abs(styled.getTranslationY() - pinY) > 0.5f) {
            styled.setTranslationY(pinY);
        }
        // Copies the system button's visibility, which the check above has already required to be
        // VISIBLE.
        styled.setVisibility(original.getVisibility());

        // the warning line under the Pin button for core-app uninstall/disable prompts
        View desc = find(root, "description");
        boolean coreApp = (desc instanceof TextView
                && (CORE_UNINSTALL.contentEquals(((TextView) desc).getText())
                || CORE_DISABLE.contentEquals(((TextView) desc).getText())));

        // Created once per parent and found by tag; on a non-core prompt an existing warning is
        // kept but set GONE.
        TextView warning = (TextView) inner.findViewWithTag("zenleza_core_warning");
        if (coreApp && warning == null) {
            warning = new TextView(root.getContext());
            warning.setTag("zenleza_core_warning");
            warning.setText(WARNING);
            warning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            warning.setGravity(Gravity.CENTER);
            if (desc instanceof TextView) {
                // match the description's text color
                warning.setTextColor(((TextView) desc).getCurrentTextColor());
            }

            // A fixed 260dp width with wrapped height makes the long warning break over several
            // lines.
            inner.addView(warning, new ViewGroup.MarginLayoutParams(
                    Math.round(260 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (warning != null) {
            float warnX = (inner.getWidth() - warning.getWidth()) / 2f - warning.getLeft();
            // Example: emblem bottom 300px, density 2 and a Pin height of 88px give a target top
            // of 300+32+88+20 = 440px. Until new views are measured their sizes read 0, so a later
            // pass corrects the position.
            float warnY = emblem.getBottom() + 16 * d + styled.getHeight() + 10 * d - warning.getTop();
            if (Math.abs(warning.getTranslationX() - warnX) > 0.5f) {
                warning.setTranslationX(warnX);
            }
            if (Math.abs(warning.getTranslationY() - warnY) > 0.5f) {
                warning.setTranslationY(warnY);
            }
            // Follows the Pin button's visibility on core-app prompts and is hidden on all others.
            warning.setVisibility(coreApp ? styled.getVisibility() : View.GONE);
        }
    }

    // Replaces the prompt's `logo` and `logo_description` with the icon and label of the app named
    // by the prompt's title, from the cache or, failing that, by looking it up in the background.
    private static void logo(final View root) {
        View emblem = find(root, "logo");
        View desc = find(root, "logo_description");
        View title = find(root, "title");
        if (!(emblem instanceof ImageView) || !(desc instanceof TextView) || !(title instanceof TextView)) {
            return;
        }
        // The title is the lookup key: a prompt titled "Camera" looks for an installed app
        // labelled exactly "Camera".
        String label = String.valueOf(((TextView) title).getText());
        if (label.isEmpty()) {
            return;
        }
        // already applied for this label
        if (label.equals(Xp.getAdditionalInstanceField(desc, "zenleza_app"))) {
            return;
        }
        // only prompts about an app, not folders or privacy settings
        if (!aboutApp(root)) {
            return;
        }
        final TextView text = (TextView) desc;
        Object[] cached;
        // The map is shared with the warm and lookup threads, so every access synchronizes on it.
        synchronized (apps) {
            cached = apps.get(label);
        }
        if (cached != null) {
            apply((ImageView) emblem, text, cached, label, false);
            return;
        }
        // Set while a lookup is running, so repeated layout passes do not start more threads for
        // the same view.
        if (Xp.getAdditionalInstanceField(desc, "zenleza_looking") != null) {
            return;
        }
        // not cached yet: hide both, resolve the icon off the main thread and reveal both once ready
        Xp.setAdditionalInstanceField(desc, "zenleza_looking", Boolean.TRUE);
        // Hidden first so the caller's original icon and text do not flash before the app's are
        // swapped in.
        emblem.setAlpha(0f);
        text.setAlpha(0f);
        final Context c = root.getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object[] result = null;
                try {
                    PackageManager pm = c.getPackageManager();
                    // Scans installed apps for a label that matches exactly and keeps the first
                    // match in the returned order; if none matches, result stays null.
                    for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                        if (!label.contentEquals(pm.getApplicationLabel(info))) {
                            continue;
                        }
                        result = new Object[]{
                                pm.getApplicationIcon(info),
                                label};
                        break;
                    }
                } catch (Throwable ignored) {
                }
                // Misses are not cached, so a later prompt with this label scans again.
                if (result != null) {
                    synchronized (apps) {
                        apps.put(label, result);
                    }
                }
                final Object[] done = result;
                // Views must be changed on the UI thread, so the result is posted back through the
                // root view.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the in-flight marker in both cases; on a miss, the original logo
                        // and text fade back in unchanged.
                        Xp.setAdditionalInstanceField(text, "zenleza_looking", null);
                        if (done != null) {
                            apply((ImageView) emblem, text, done, label, true);
                        } else {
                            emblem.animate().alpha(1f).setDuration(120).start();
                            text.animate().alpha(1f).setDuration(120).start();
                        }
                    }
                });
            }
        }, "ZenleZaPromptIcon").start();
    }

    // `app` is the label read off the window (the cache key); `meta` is {drawable, label}.
    private static void apply(ImageView icon, TextView text, Object[] meta, String app, boolean animate) {
        // A cache entry without a drawable is skipped and changes nothing.
        if (!(meta[0] instanceof Drawable)) {
            return;
        }
        icon.setImageDrawable((Drawable) meta[0]);
        Xp.setAdditionalInstanceField(text, "zenleza_ours", Boolean.TRUE);
        text.setText(String.valueOf(meta[1]));
        // Records the label so logo() returns early on every later pass for the same title.
        Xp.setAdditionalInstanceField(text, "zenleza_app", app);
        if (animate) {
            icon.animate().alpha(1f).setDuration(120).start();
            text.animate().alpha(1f).setDuration(120).start();
        } else {
            icon.setAlpha(1f);
            text.setAlpha(1f);
        }
    }

    // Waits for the application context (retrying up to 20 times), then fills the cache with the
    // privacy-locked apps and refills it whenever that setting changes.
    private static void warmLater(final int tries) {
        // A main-looper handler, also used to deliver the settings observer's callbacks.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context app = null;
                try {
                    // Reflection reads the process's current Application, which can still be null
                    // early in startup; that is why the call is retried.
                    Class<?> at = Class.forName("android.app.ActivityThread");
                    app = (Context) at.getMethod("currentApplication").invoke(null);
                } catch (Throwable ignored) {
                }
                if (app == null) {
                    // Retries every 1500ms up to 20 more times, about 30 seconds in all, then
                    // stops without warming.
                    if (tries < 20) {
                        warmLater(tries + 1);
                    }
                    return;
                }
                if (warmed) {
                    return;
                }
                warmed = true;
                try {
                    final Context context = app;
                    // Watches the privacy-app setting; each change runs warm again, which adds and
                    // overwrites entries but never removes old ones.
                    app.getContentResolver().registerContentObserver(
                            Settings.Secure.getUriFor("zenleza_privacy_apps"), false,
                            new ContentObserver(handler) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    warm(context);
                                }
                            });
                } catch (Throwable ignored) {
                }
                warm(app);
            }
        }, tries == 0 ? 0 : 1500);
    }

    /**
     * Each call starts a new thread; a failing package, such as one no longer installed, is
     * skipped without stopping the rest.
     */
    private static void warm(final Context c) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager pm = c.getPackageManager();
                    for (String pkg : PrivacyLock.parse(
                            Settings.Secure.getString(c.getContentResolver(), "zenleza_privacy_apps"))) {
                        try {
                            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                            // Keyed by label to match logo()'s title-based key; two packages with
                            // the same label overwrite each other's entry.
                            String label = String.valueOf(pm.getApplicationLabel(info));
                            Object[] meta = new Object[]{
                                    pm.getApplicationIcon(info),
                                    label};
                            synchronized (apps) {
                                apps.put(label, meta);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }, "ZenleZaPromptWarm").start();
    }

    // resolves a framework color by name, or the fallback when it doesn't exist
    private static int system(Context context, String name, int fallback) {
        try {
            // Looks the color name up in the framework package; where the name is undefined, id is
            // 0 and the fallback is returned.
            int id = Resources.getSystem().getIdentifier(name, "color", "android");
            return id != 0 ? context.getResources().getColor(id, context.getTheme()) : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }
}
