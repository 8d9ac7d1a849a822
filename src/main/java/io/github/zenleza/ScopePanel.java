/*
 * Builds a card that lists the installed apps named in a setting's scope text, each row with an
 * info badge that pops up what the app is used for. entries() parses the scope markup into package
 * entries and asks purpose() for each explanation. installedEntries() then keeps installed
 * packages and one row per display name. add() renders the rows and rebuilds them on every attach
 * and on each package add, remove or replace broadcast. All rows of a panel share one Hint, which
 * shows at most one popup at a time, and SoftSurface paints the rounded background behind both the
 * popup and the badge.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows the installed apps behind each setting's scope, with what each one is used for. */
final class ScopePanel {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private ScopePanel() {
    }

    /**
     * One row of the panel: the display name taken from the bold text, a single package name or
     * "system", and the purpose sentence shown in the hint.
     */
    static final class Entry {
        final String name;
        final String pkg;
        final String detail;

        Entry(String name, String pkg, String detail) {
            this.name = name;
            this.pkg = pkg;
            this.detail = detail;
        }
    }

    /**
     * Scans each line of the scope text for every "**Name** (pkg / pkg)" occurrence. Each package
     * inside the parentheses becomes its own entry with the same name and purpose. For example,
     * "**Phone Services** (com.a / com.b)" yields two entries. The map is keyed by package and
     * keeps insertion order, so rows follow the scope text. An empty scope or a line without the
     * pattern adds nothing.
     */
    static List<Entry> entries(String moduleKey, String feature, String scope) {
        LinkedHashMap<String, Entry> found = new LinkedHashMap<>();
        // Group 1 is the text between double asterisks, which may not contain '*'. Group 2 is the
        // text inside the parentheses that follow after one space, which may not contain ')'.
        Pattern pattern = Pattern.compile("\\*\\*([^*]+)\\*\\* \\(([^)]+)\\)");
        for (String line : scope.split("\n")) {
            Matcher matcher = pattern.matcher(line);
            while (matcher.find()) {
                String name = matcher.group(1);
                String packages = matcher.group(2);
                String detail = purpose(moduleKey, feature, name);
                for (String pkg : packages.split(" / ")) {
                    // Every package beginning with "android;" collapses to the single key
                    // "system", which installed() always reports as present, so all such variants
                    // share one entry.
                    if (pkg.startsWith("android;")) pkg = "system";
                    // The first name seen for a package wins; later mentions of the same package
                    // are ignored.
                    if (!found.containsKey(pkg)) found.put(pkg, new Entry(name, pkg, detail));
                }
            }
        }
        // For this module three fixed keyboard packages are always added. put overwrites any
        // parsed entry for the same package, but a key already in the map keeps its original
        // position.
        if ("miscellaneous".equals(moduleKey)) {
            String[] futo = {
                "org.futo.inputmethod.latin",
                "org.futo.inputmethod.latin.playstore",
                "org.futo.inputmethod.latin.unstable"
            };
            for (String pkg : futo) {
                found.put(pkg, new Entry("FUTO Keyboard", pkg,
                    "Hides the keyboard globe and moves the dismiss arrow to the right."));
            }
        }
        // Copies the values out so the caller gets a plain mutable list rather than a map view.
        List<Entry> list = new ArrayList<>();
        list.addAll(found.values());
        return list;
    }

    /**
     * Drops entries whose package is not installed, then keeps one entry per display name,
     * compared case-insensitively with Locale.ROOT. Because only installed items reach the lookup,
     * the first installed entry seen for each name is the one kept. The result keeps the order in
     * which names first appeared.
     */
    static List<Entry> installedEntries(android.content.Context context, List<Entry> entries) {
        LinkedHashMap<String, Entry> byName = new LinkedHashMap<>();
        HashSet<String> pkgs = new HashSet<>();
        for (Entry item : entries) {
            if (!installed(context, item.pkg)) continue;
            String name = item.name.toLowerCase(Locale.ROOT);
            Entry current = byName.get(name);
            if (current == null || (!installed(context, current.pkg) && installed(context, item.pkg))) {
                byName.put(name, item);
            }
        }
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry item : byName.values()) if (pkgs.add(item.pkg)) result.add(item);
        return result;
    }

    /**
     * "system" counts as always installed. Any other package is looked up in the package manager
     * with no flags, and NameNotFoundException means it is absent. installedEntries() calls this
     * at least once per entry on every refresh.
     */
    private static boolean installed(android.content.Context context, String pkg) {
        if ("system".equals(pkg)) return true;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Chooses the explanation from the display name and module key. Checks run top to bottom and
     * the first match returns, so module-specific branches placed early shadow later name-only
     * ones. For example, a launcher entry under the themes module gets the themes text before the
     * generic launcher branch is reached. The fallback lowercases feature, so a feature of "Double
     * Tap" with the name "X" gives "Enables double tap in X."
     */
    private static String purpose(String moduleKey, String feature, String name) {
        // Checked before every other rule so the nav-buttons module overrides the generic keyboard
        // and launcher texts below.
        if ("zenleza_navbuttons".equals(moduleKey) && ("Gboard".equals(name) || "FUTO Keyboard".equals(name))) {
            return "Moves the keyboard dismiss button to the far right while Navigation buttons is enabled. Restart your keyboard after adding this scope.";
        }
        if ("zenleza_navbuttons".equals(moduleKey) && "Pixel Launcher".equals(name)) {
            return "Adds navigation buttons beside the gesture bar. After the module update, restart Pixel Launcher once; button choices then apply live.";
        }
        // The themes and super-dark modules share these texts for the listed settings-related
        // names and the launcher.
        if ("themes".equals(moduleKey) || "zenleza_super_dark".equals(moduleKey)) {
            if ("Settings".equals(name) || "Settings Services".equals(name)
                    || "Google Play services".equals(name) || "Wallpaper & style".equals(name)
                    || "Permission Controller".equals(name) || "Digital Wellbeing".equals(name)
                    || "Pixel Troubleshooting".equals(name) || "Personal Safety".equals(name)) {
                return "Frosted Glass soft scrolling edges on screens opened from Android Settings, including their supported sub-pages. Follows light, dark and Super Dark. Enable this scope in LSPosed and restart the app or reboot.";
            }
            if ("Pixel Launcher".equals(name)) return "Applies launcher icons, folders and menus, plus the frosted soft edge behind the app drawer search area. The drawer effect is active only with Frosted Glass.";
        }
        if ("IMS Stack".equals(name)) return "Keeps incoming calls quiet through the Pixel calling stack while Do Not Annoy is on.";
        if ("Phone Services".equals(name)) return "Declines incoming calls for Do Not Annoy when the Pixel calling-stack path is unavailable.";
        // One display name maps to three texts depending on the module, with a default for any
        // other module.
        if ("Google".equals(name)) {
            if ("google_app".equals(moduleKey)) {
                return "Removes sponsored cards and their empty space from the Google feed.";
            }
            if ("zenleza_super_dark".equals(moduleKey)) {
                return "Applies Super Dark to the Google app and feed.";
            }
            return "Shows customized app names and icons in home-screen Google search.";
        }
        if ("Phone".equals(name)) return "Enables call recording and its controls in the Google Phone app.";
        if ("Pixel watch".equals(name)) return "Enables QR-code eSIM setup in the Pixel Watch phone app.";
        if ("Share sheet".equals(name)) {
            return "Reorders pinned sharing apps and adds hidden-app and contact folders to Android's share sheet.";
        }
        if ("Play Store".equals(name)) return "Keeps selected apps on their current version by blocking their Play Store updates.";
        // Reached only when the themes block above did not match. Any module other than privacy
        // gets a sentence built from the feature name.
        if ("Pixel Launcher".equals(name)) {
            if ("privacy".equals(moduleKey)) return "Locks apps and folders, shows padlock badges, and protects locked apps in recents.";
            return "Enables " + feature.toLowerCase(Locale.ROOT) + " in Pixel Launcher.";
        }
        if ("Pixel Studio".equals(name)) {
            if ("themes".equals(moduleKey) || "zenleza_super_dark".equals(moduleKey)) {
                return "Matches screenshot-editor menus and controls to your chosen theme and surface style.";
            }
            return "Adds Doodles and cropping tools to the screenshot editor.";
        }
        if ("Google Photos".equals(name)) {
            if ("themes".equals(moduleKey) || "zenleza_super_dark".equals(moduleKey)) {
                return "Matches photo-editor menus and controls to your chosen theme and surface style.";
            }
            if ("share_menu".equals(moduleKey)) return "Matches Photos' share-page colors to the share sheet.";
            return "Adds editable Doodles to the photo editor.";
        }
        if ("Settings Services".equals(name)) return "Applies Super Dark to Settings search.";
        if ("Package installer".equals(name)) return "Applies Super Dark to app uninstall dialogs.";
        if ("Settings".equals(name)) {
            if ("miscellaneous".equals(moduleKey)) return "Adds the refresh-rate slider to Display & touch.";
            if ("zenleza_super_dark".equals(moduleKey)) return "Applies Super Dark to Settings.";
            return "Controls Software updates and the factory-reset option in Settings.";
        }
        if ("Gboard".equals(name)) {
            if ("zenleza_super_dark".equals(moduleKey)) return "Applies Super Dark to Gboard.";
            return "Hides the keyboard globe and moves the dismiss arrow to the right.";
        }
        if ("Files by Google".equals(name)) return "Shows newest files first in the file browser.";
        if ("Files (system)".equals(name)) return "Shows newest files first in the system file picker.";
        if ("Chrome".equals(name)) return "Removes supported empty ad boxes from web pages opened in Chrome.";
        // The launcher module's System UI text is checked before the general System UI block, so
        // it wins for that key.
        if ("System UI".equals(name) && "launcher".equals(moduleKey)) {
            return "Places toast messages at the top, middle or stock bottom position. Changes apply to the next toast.";
        }
        if ("System UI".equals(name)) {
            if ("buttons".equals(moduleKey) || "voldowncam_enabled".equals(moduleKey)) {
                return "Opens the camera from the volume-down shortcut.";
            }
            if ("privacy".equals(moduleKey)) return "Shows fingerprint and PIN prompts for locked apps and folders.";
            if ("miscellaneous".equals(moduleKey)) return "Keeps screenshots ready for faster capture.";
            if ("recents".equals(moduleKey)) return "Fades the status bar while recent apps are viewed in landscape.";
            if ("gestures".equals(moduleKey)) return "Provides cleaner screen-recording controls.";
            return "Matches system menus and messages to your chosen theme and surface style.";
        }
        // Module keys are compared in order, and unknown keys fall through to the gesture-handling
        // default.
        if ("System Framework".equals(name)) {
            if ("buttons".equals(moduleKey)) return "Detects power-button and volume-down double presses for the flashlight and camera shortcuts.";
            if ("powertorch_double_press".equals(moduleKey)) return "Toggles the flashlight with a double press of the power button.";
            if ("voldowncam_enabled".equals(moduleKey)) return "Detects volume-down double presses while the screen is off.";
            if ("privacy".equals(moduleKey)) return "Requires authentication before opening protected apps or uninstalling, disabling or pausing them.";
            if ("google_dialer".equals(moduleKey)) return "Keeps calls responsive while recordings are saved.";
            if ("ota_blocker".equals(moduleKey) || "blockers".equals(moduleKey)) return "Blocks system update installation and protects factory reset.";
            if ("miscellaneous".equals(moduleKey)) return "Allows secure-screen capture, hides accessibility and debugging status from apps, and provides the FPS counter.";
            return "Handles wake, sleep and screenshot gestures in Android's system process.";
        }
        return "Enables " + feature.toLowerCase(Locale.ROOT) + " in " + name + ".";
    }

    /**
     * Appends the panel to parent with a 16dp bottom margin. text and muted colour the name and
     * package labels, and accent colours the badge and the hint. The view that was last in parent
     * at call time is hidden together with the panel whenever no listed app is installed. Like any
     * view work, this must run on the main thread.
     */
    static void add(final Activity activity, LinearLayout parent, String moduleKey, String feature,
                    String scope, int text, int muted, final int accent) {
        final LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
        panel.setBackground(AppSurfaces.card(activity, 20f));
        ToastMotion.watchScroll(parent);
        // One hint per panel: opening it from any row first dismisses the popup another row
        // opened.
        final Hint hint = new Hint(activity, accent);
        // On detach the popup is closed at once, without animation, so it never outlives its
        // panel.
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { }
            public void onViewDetachedFromWindow(View view) { hint.dismiss(false); }
        });
        // Read before the panel is added further down, so this is the parent's last child at call
        // time, or null when the parent is empty.
        final View previous = parent.getChildCount() > 0 ? parent.getChildAt(parent.getChildCount() - 1) : null;
        // Rebuilds every row from scratch and re-checks installed state each time. The hint is
        // dismissed first because the row that opened it is about to be removed.
        final Runnable refresh = new Runnable() {
            public void run() {
                hint.dismiss(false);
                panel.removeAllViews();
                List<Entry> entries = installedEntries(activity, entries(moduleKey, feature, scope));
                // With nothing installed the panel and the preceding view collapse entirely rather
                // than showing an empty card.
                panel.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
                if (previous != null) previous.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
                for (final Entry item : entries) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(activity, 10), dp(activity, 8), 0, dp(activity, 8));

                    LinearLayout labels = new LinearLayout(activity);
                    labels.setOrientation(LinearLayout.VERTICAL);
                    TextView name = new TextView(activity);
                    name.setText(item.name);
                    name.setTextSize(15);
                    name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    name.setTextColor(text);
                    labels.addView(name);
                    TextView pkg = new TextView(activity);
                    pkg.setText(item.pkg);
                    pkg.setTextSize(12);
                    pkg.setTextColor(muted);
                    pkg.setPadding(0, dp(activity, 3), 0, 0);
                    labels.addView(pkg);
                    // Zero width with weight 1 lets the labels take all width left over by the
                    // fixed 48dp badge.
                    row.addView(labels, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    TextView info = new TextView(activity);
                    info.setText("!");
                    info.setTextSize(17);
                    info.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    info.setTextColor(accent);
                    info.setGravity(Gravity.CENTER);
                    info.setBackground(new SoftSurface(activity, true, accent));
                    // Software rendering lets the blurred outline from SoftSurface's
                    // BlurMaskFilter draw, since hardware-accelerated canvases on older API levels
                    // ignore blur mask filters.
                    info.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    info.setClickable(true);
                    info.setFocusable(true);
                    info.setContentDescription("What " + item.name + " (" + item.pkg + ") is used for");
                    info.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The "Used for" prefix uses the same ** markup that show() strips
                            // from the spoken announcement.
                            hint.show("**Used for:**\n" + item.detail);
                        }
                    });
                    row.addView(info, new LinearLayout.LayoutParams(
                        dp(activity, 48), dp(activity, 48)));
                    panel.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        };
        // Registered without a handler, so onReceive runs on the main thread and may rebuild the
        // views directly.
        BroadcastReceiver packageChanges = new BroadcastReceiver() {
            public void onReceive(android.content.Context context, Intent intent) { refresh.run(); }
        };
        // The receiver lives only while the panel is attached. The registered flag records whether
        // it was actually added.
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean registered;
            public void onViewAttachedToWindow(View view) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                // Package broadcasts carry package: data URIs, and without this scheme the filter
                // would match none of them.
                filter.addDataScheme("package");
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // API 33 and newer require an export flag when registering a receiver, so
                        // the four-argument overload is looked up by reflection. Any failure
                        // leaves registered false, so detach will not try to unregister a
                        // receiver that was never added.
                        android.content.Context.class
                            .getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class, int.class)
                            .invoke(activity, packageChanges, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else activity.registerReceiver(packageChanges, filter);
                    registered = true;
                } catch (Exception ignored) {
                }
                // Rebuilds on every attach so changes made while the panel was detached, and not
                // seen by the receiver, still show.
                refresh.run();
            }
            public void onViewDetachedFromWindow(View view) {
                // Unregister failures are swallowed, and the flag is reset either way so a later
                // detach does not retry.
                if (registered) try {
                    activity.unregisterReceiver(packageChanges);
                } catch (Exception ignored) {
                }
                registered = false;
            }
        });
        // The first build runs before attach so the panel and the preceding view start with the
        // right visibility. Attaching then builds the rows once more.
        refresh.run();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Spacing below the card, converted from dp like every other size in this panel.
        params.bottomMargin = dp(activity, 16);
        parent.addView(panel, params);
    }

    /**
     * Multiplies dp by the display density and rounds, e.g. 8dp at density 2.75 is 22.0, giving 22
     * pixels.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds at most one popup. popup and body are null whenever nothing is showing. The handler
     * posts to the main looper so the auto-hide runs on the UI thread.
     */
    static final class Hint {
        final Activity activity;
        final int accent;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single runnable instance, so removeCallbacks and ToastMotion.unregister refer to
         * exactly the object that was posted and registered.
         */
        final Runnable hide = new Runnable() {
            public void run() {
                dismiss(true);
            }
        };
        PopupWindow popup;
        TextView body;

        Hint(Activity activity, int accent) {
            this.activity = activity;
            this.accent = accent;
        }

        void show(String html) {
            show(html, null);
        }

        /** Attaches to the given view when supplied; otherwise centres on the decor view. */
        void show(String html, View anchor) {
            // Any earlier popup is closed without animation, so two hints never overlap.
            dismiss(false);
            // A finishing or destroyed activity cannot host a new popup window. Returning here
            // leaves popup and body null.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            body = new TextView(activity);
            body.setText(SettingsText.format(html));
            body.setTextSize(14);
            // Picks one of two fixed text colours, the first when the app surface style is active
            // or the frosted check reports dark.
            body.setTextColor(AppSurfaces.active(activity)
                || FrostedSurface.dark(activity) ? 0xfff2f0f5 : 0xff25242a);
            body.setGravity(Gravity.CENTER);
            body.setPadding(dp(activity, 20), dp(activity, 17), dp(activity, 20), dp(activity, 17));
            body.setBackground(new SoftSurface(activity, false, accent));
            body.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // The final false makes the popup non-focusable, so it does not take key focus from
            // the activity. Its width comes from AppPanelBounds.
            popup = new PopupWindow(body, AppPanelBounds.width(activity),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
            // A null window background leaves the body's SoftSurface as the only background.
            popup.setBackgroundDrawable(null);
            popup.setOutsideTouchable(false);
            popup.setClippingEnabled(true);
            popup.setElevation(dp(activity, 3));
            // With Gravity.CENTER and zero offsets the popup is centred in the host's window, the
            // decor view when no anchor is given.
            View host = anchor == null ? activity.getWindow().getDecorView() : anchor;
            popup.showAtLocation(host, Gravity.CENTER, 0, 0);
            // Removes the ** markers so screen readers do not speak asterisks.
            body.announceForAccessibility(html.replace("**", ""));
            // The entry animation runs only when motion is enabled. Otherwise the popup appears at
            // full opacity and normal scale.
            if (AppMotion.enabled(activity)) {
                body.setAlpha(0f);
                body.setScaleX(0.94f);
                body.setScaleY(0.94f);
                body.setTranslationY(-dp(activity, 8));
                body.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                    .setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
            }
            ToastMotion.register(body, hide);
            body.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) { dismiss(true); }
            });
            // Auto-hides after 5000 ms. dismiss() removes this callback, so an older timer can
            // never close a newer popup.
            handler.postDelayed(hide, 5000);
        }

        /**
         * Clears the fields before any exit animation, so a show() during the fade starts a fresh
         * popup. The captured locals keep the end action tied to the old popup. Calling this
         * again, or with nothing showing, returns early because popup is already null.
         */
        void dismiss(boolean animated) {
            handler.removeCallbacks(hide);
            final PopupWindow currentPopup = popup;
            final TextView currentBody = body;
            popup = null;
            body = null;
            if (currentPopup == null) return;
            ToastMotion.unregister(currentBody);
            // Stops a still-running entry animation so it cannot fight the exit animation or a
            // hard dismiss.
            if (currentBody != null) currentBody.animate().cancel();
            // Falls back to an immediate dismiss when no animation is wanted, the body is gone or
            // motion is turned off.
            if (!animated || currentBody == null || !AppMotion.enabled(activity)) {
                currentPopup.dismiss();
                return;
            }
            currentBody.animate().alpha(0f).scaleX(0.94f).scaleY(0.94f)
                .translationY(-dp(activity, 5)).setDuration(180)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    public void run() { currentPopup.dismiss(); }
                })
                .start();
        }
    }

    /**
     * Rounded tile behind hints and the info badge; a blurred outline is drawn unless the
     * app surface style is active.
     */
    static final class SoftSurface extends Drawable {
        final Context context;
        final boolean circle;
        final int accent;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF frame = new RectF();
        /**
         * Reused on every draw instead of being allocated per frame.
         */
        final SuperDarkPalette.Rim exactRim = new SuperDarkPalette.Rim();

        SoftSurface(Context context, boolean circle, int accent) {
            this.context = context;
            AppSurfaces.watch(this);
            this.circle = circle;
            this.accent = accent;
        }

        /**
         * The badge variant draws a fixed 26dp circle centred in its bounds, so in the 48dp badge
         * cell it leaves an 11dp margin on each side. The popup variant insets the bounds by 3dp
         * and rounds the corners at 22dp. The fill comes first; then either the rim (frosted
         * popup) or a blurred stroke is drawn.
         */
        @Override public void draw(Canvas canvas) {
            boolean frosted = AppSurfaces.active(context), dark = FrostedSurface.dark(context);
            float density = context.getResources().getDisplayMetrics().density;
            frame.set(getBounds());
            if (circle) {
                float cx = frame.centerX(), cy = frame.centerY(), half = 13f * density;
                frame.set(cx - half, cy - half, cx + half, cy + half);
            } else frame.inset(3f * density, 3f * density);
            float radius = circle ? 13f * density : 22f * density;

            paint.setStyle(Paint.Style.FILL);
            paint.setMaskFilter(null);
            // Picks the fill from fixed values for the frosted badge, frosted popup and dark mode,
            // or the normal card colour from AppSurfaces.
            paint.setColor(frosted ? (circle ? 0xff161616 : 0xff000000)
                : dark ? 0xff25252b : AppSurfaces.normalCard(context));
            canvas.drawRoundRect(frame, radius, radius, paint);
            if (frosted) {
                // The rim is drawn around the popup tile only, not the circular badge.
                if (!circle) exactRim.draw(canvas, getBounds(), radius, density);
                return;
            }

            // The outline is stroked on the same rounded frame and softened by a 1.8dp normal
            // blur.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f * density);
            paint.setColor(frosted ? 0x70bfc1c8 : dark ? 0x608b8d99 : 0x50747582);
            paint.setMaskFilter(new BlurMaskFilter(1.8f * density, BlurMaskFilter.Blur.NORMAL));
            canvas.drawRoundRect(frame, radius, radius, paint);
            // The mask filter is cleared so the shared paint does not carry the blur into other
            // uses.
            paint.setMaskFilter(null);
        }

        /**
         * Alpha and colour filters have no effect on this drawable. Reporting TRANSLUCENT keeps
         * views from treating it as opaque.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
