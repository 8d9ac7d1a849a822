/*
 * Builds a frosted pill button and a separate notice bubble at the bottom of a page frame, and
 * runs them as a small state machine driven by the static pending map and an optional apply
 * action. Preference changes reach changed(), which uses scopeOf to map each key to a package, and
 * refresh() then shows "Restart …" text, shows "Apply", or hides the pill. In restart mode a tap
 * force-stops every pending package through Root on a background thread, shows a busy label and
 * then "Done", and finishDone settles the pill through refresh or hide. In apply mode the host
 * calls setApplyAction, then showApply, then applying followed by applied or applyFailed.
 * showRestriction swaps the pill for a timed notice, and dispose releases the frosts and cancels
 * the posted callbacks.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The floating "Restart" / "Apply" pill displayed at the bottom of a module
 * page along with its transient inline notice.
 *
 * <p>Pending restart targets are kept in a static map so they are shared by
 * every pill instance.
 */
final class RestartPill {

    /** Launcher package — scope for icon-grid / home-surface keys. */
    static final String LAUNCHER = "com.google.android.apps.nexuslauncher";
    /** Google Files package — scope for the Files-browser sort key. */
    static final String FILES = "com.google.android.apps.nbu.files";

    /**
     * Pending per-app label, keyed by package so several keys aimed at the
     * same app collapse to one entry.
     */
    private static final Map<String, String> pending = new LinkedHashMap<>();

    // Single background thread for the root shell; it idles out after 10 seconds.
    private static final ExecutorService IO =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    // Easing curve for the in-place label change.
    private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);

    private final Activity activity;
    /**
     * Every UI change from the background restart job, the notice timeout and the Done delay is
     * posted to this handler, so removeCallbacks on it can cancel clearNotice and finishDone.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private final LinearLayout pill;
    private final AppFrost pillFrost;
    private final ImageView icon;
    private final RestartStatusIcon status;
    private final TextView label;
    /**
     * Shown in place of the pill: while it is visible, refresh keeps the pill INVISIBLE rather
     * than GONE, which is the state restoreRestart looks for when the notice closes.
     */
    private TextView notice;
    private final AppFrost noticeFrost;
    /**
     * A non-null action puts the pill in apply mode: refresh shows "Apply" only while applyDirty
     * is set, and a tap runs this action instead of force-stopping packages.
     */
    private Runnable applyAction;
    /**
     * busy blocks taps and refresh while a restart or apply is in flight; showingDone holds the
     * "Done" label until finishDone runs; applyDirty is the page's unsaved-changes flag in apply
     * mode.
     */
    private boolean busy, showingDone, applyDirty;

    /**
     * @param page    the page content frame the pill floats over; the backdrop
     *                is sampled from its first layer.
     */
    RestartPill(Activity activity, FrameLayout page, int bgResId, int fgResId) {
        this.activity = activity;
        // Sample the page's first layer as the frosted backdrop, looking
        // through SoftScrollEdges to the view it wraps.
        View backdrop = page.getChildAt(0);
        if (backdrop instanceof SoftScrollEdges) {
            backdrop = ((ViewGroup) backdrop).getChildAt(0);
        }
        // dp() multiplies by this factor and rounds, so at density 2.75 the 54dp minimum height
        // becomes 148.5, rounded to 149 px.
        float density = activity.getResources().getDisplayMetrics().density;
        pill = new LinearLayout(activity);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(density, 20), 0, dp(density, 20), 0);
        pill.setMinimumHeight(dp(density, 54));

        // The 27dp radius is half the 54dp minimum height, which gives round ends. The notice uses
        // the same backdrop and radius, and refreshPalette later pushes new page colors into both
        // frosts.
        pillFrost = AppFrost.pill(pill, backdrop, dp(density, 27), backgroundColor());
        pill.setBackground(pillFrost);
        pill.setElevation(dp(density, 6));

        status = new RestartStatusIcon(activity, iconColor());
        // The icon view passes its window state to status: status is active only while the window
        // is both visible and focused, and it is set inactive when the view is detached.
        icon = new ImageView(activity) {
            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                status.setActive(visibility == VISIBLE && hasWindowFocus());
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                status.setActive(hasWindowFocus && getWindowVisibility() == VISIBLE);
            }

            @Override
            protected void onDetachedFromWindow() {
                status.setActive(false);
                super.onDetachedFromWindow();
            }
        };
        icon.setImageDrawable(status);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(density, 22), dp(density, 22));
        iconLp.rightMargin = dp(density, 10);
        pill.addView(icon, iconLp);

        label = new TextView(activity);
        label.setTextColor(textColor());
        label.setTextSize(16);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        pill.addView(label);
        pill.setClickable(true);
        pill.setFocusable(true);
        // A tap goes to restart(), which itself checks busy and apply mode.
        pill.setOnClickListener(v -> restart());
        // Long-press empties the static pending map, so every pill instance loses its targets, and
        // then hides this pill with animation. setApplyAction removes this listener.
        pill.setOnLongClickListener(v -> {
            synchronized (pending) { pending.clear(); }
            hide(true);
            return true;
        });
        // Floats above the bottom of the content frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int margin = dp(density, 16);
        lp.setMargins(margin, margin, margin, margin);
        page.addView(pill, lp);

        notice = new TextView(activity);
        notice.setTextColor(textColor());
        notice.setTextSize(15);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(density, 18), dp(density, 12), dp(density, 18), dp(density, 12));
        notice.setMinimumHeight(dp(density, 54));
        notice.setMaxLines(2);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        noticeFrost = AppFrost.pill(notice, backdrop, dp(density, 27), backgroundColor());
        notice.setBackground(noticeFrost);
        notice.setElevation(dp(density, 6));
        // The notice spans the width between its margins, unlike the pill, which wraps its
        // content, so two lines of text fit.
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        np.setMargins(dp(density, 24), dp(density, 16), dp(density, 24), dp(density, 16));
        page.addView(notice, np);
        notice.setVisibility(View.GONE);
        // Both insets listeners lift their view 84dp plus the bottom system inset, so the notice
        // and the pill sit at the same height. The 16dp bottom margins set above are replaced on
        // the first insets pass.
        notice.setOnApplyWindowInsetsListener((v, insets) -> {
            // For example, at density 3 with a 48 px bottom inset, the margin is 252 + 48 = 300
            // px.
            np.bottomMargin = dp(density, 84) + insets.getSystemWindowInsetBottom();
            np.leftMargin = dp(density, 24) + insets.getSystemWindowInsetLeft();
            np.rightMargin = dp(density, 24) + insets.getSystemWindowInsetRight();
            v.setLayoutParams(np);
            return insets;
        });
        pill.setOnApplyWindowInsetsListener((v, insets) -> {
            lp.bottomMargin = dp(density, 84) + insets.getSystemWindowInsetBottom();
            lp.leftMargin = margin + insets.getSystemWindowInsetLeft();
            lp.rightMargin = margin + insets.getSystemWindowInsetRight();
            v.setLayoutParams(lp);
            return insets;
        });
        // The pill starts GONE; the first refresh with something pending, or a dirty apply state,
        // reveals it.
        pill.setVisibility(View.GONE);
    }

    /**
     * Runs after the notice closes. Only a pill that the notice set INVISIBLE is made visible
     * again, and refresh then decides the final state, so a pill that was GONE stays under the
     * pending-set logic.
     */
    private void restoreRestart() {
        if (pill.getVisibility() == View.INVISIBLE) pill.setVisibility(View.VISIBLE);
        refresh();
    }

    /**
     * Clears any queued end action as well as the motion, so a dismiss still in progress cannot
     * later hide the notice or call restoreRestart over a newly shown notice.
     */
    private void stopNoticeAnimation() {
        notice.animate().withEndAction(null);
        notice.animate().cancel();
    }

    /**
     * Reached through the 5 s timeout or through ToastMotion invoking clearNotice. The callback
     * and registration are removed first, so if the notice is already hidden nothing else happens.
     */
    private void dismissNotice() {
        main.removeCallbacks(clearNotice);
        ToastMotion.unregister(notice);
        if (notice.getVisibility() != View.VISIBLE) return;
        stopNoticeAnimation();
        // The notice animates out only when motion is on and it has window focus; otherwise it
        // goes GONE at once. In both paths restoreRestart follows, and the alpha left at 0 is
        // reset by the next showRestriction.
        if (status.motion() && notice.hasWindowFocus()) {
            float density = activity.getResources().getDisplayMetrics().density;
            notice.animate()
                    .alpha(0f).translationY(dp(density, 10)).scaleX(.84f).scaleY(.84f)
                    .setDuration(240).setInterpolator(new AccelerateInterpolator(1.2f))
                    .withLayer().withEndAction(() -> {
                        notice.setVisibility(View.GONE);
                        notice.setTranslationY(0);
                        notice.setScaleX(1f);
                        notice.setScaleY(1f);
                        restoreRestart();
                    }).start();
            return;
        }
        notice.setVisibility(View.GONE);
        restoreRestart();
    }

    /**
     * A single shared instance, so that removeCallbacks and ToastMotion.unregister can match the
     * same object that was posted and registered.
     */
    private final Runnable clearNotice = this::dismissNotice;

    /** The process that must be restarted for a preference key to take effect, or null. */
    static String scopeOf(String key) {
        // Null and any key not listed return null, so such keys never enter pending. For example,
        // "zenleza_files_sort" maps to FILES and "zenleza_super_dark" maps to LAUNCHER.
        if (key == null) return null;
        switch (key) {
            case "zenleza_folder_grid":
            case "zenleza_folder_grid_size":
            case "zenleza_drawer_folders":
            case "zenleza_drawer_folder_grid_size":
            case "zenleza_change_icons":
            case "zenleza_drawer_hide_shortcuts":
            case "zenleza_icon_label_size":
            case "zenleza_icon_label_level":
            case "zenleza_rename_apps":
            case "zenleza_super_dark":
            case "zenleza_surface_style":
                return LAUNCHER;
            case "zenleza_files_sort":
                return FILES;
        }
        return null;
    }

    /** Record a just-changed restart-scoped key. */
    static void changed(String key) {
        // Changing three launcher keys leaves one entry, while a launcher key plus the files key
        // gives two entries, which refresh shows as "Restart 2 apps". The pill text changes only
        // on a later refresh().
        String pkg = scopeOf(key);
        if (pkg == null) return;
        // LinkedHashMap keeps first-insertion order even when put replaces a value, and restart()
        // issues its force-stop commands in that order. Every access to pending locks on the map
        // itself.
        synchronized (pending) {
            pending.put(pkg, LAUNCHER.equals(pkg) ? "Pixel Launcher" : "Files");
        }
    }

    /**
     * Shows the Super Dark-Mode style restriction notice in place of the pill
     * for a few seconds.
     */
    void showRestriction() {
        // The palette is refreshed first so the notice matches the current theme even when
        // refresh() has not run since the theme changed.
        refreshPalette();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Removing an earlier timeout means a repeat call restarts the 5 s window instead of
        // letting the old timer close the new notice early.
        main.removeCallbacks(clearNotice);
        SpannableString text = new SpannableString(
                "Super Dark-Mode uses its own black style.\nTurn it off to change styles.");
        // The bold span covers characters 0 to 15, which is exactly the "Super Dark-Mode" phrase.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 15,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        notice.setText(text);
        // INVISIBLE rather than GONE marks the pill for restoreRestart, and it keeps the pill's
        // size while the notice covers its spot.
        if (pill.getVisibility() == View.VISIBLE) pill.setVisibility(View.INVISIBLE);
        // The notice animates in only when it was not already showing. A repeat call just resets
        // the transforms and restarts the timer.
        boolean animate = notice.getVisibility() != View.VISIBLE;
        stopNoticeAnimation();
        notice.setAlpha(1f);
        notice.setVisibility(View.VISIBLE);
        // Requests a fresh insets pass so the notice's listener recomputes its margins now that it
        // is visible.
        notice.requestApplyInsets();
        notice.setScaleX(1f);
        notice.setScaleY(1f);
        notice.setTranslationY(0);
        if (animate && status.motion()) {
            notice.setAlpha(0f);
            notice.setTranslationY(dp(activity.getResources().getDisplayMetrics().density, 12));
            notice.setScaleX(.84f);
            notice.setScaleY(.84f);
            notice.animate()
                    .alpha(1f)
                    .translationY(0)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(340)
                    .setInterpolator(new OvershootInterpolator(.55f))
                    .withLayer()
                    .start();
        }
        View decor = activity.getWindow().getDecorView();
        ToastMotion.watchScroll(decor);
        // The notice is dismissed by whichever comes first: ToastMotion running clearNotice, or
        // the 5000 ms timeout posted below.
        ToastMotion.register(notice, clearNotice);
        main.postDelayed(clearNotice, 5000L);
    }

    /**
     * Releases both frost backgrounds and cancels the notice timeout and the Done callback. The
     * static pending map and wasShown are left unchanged, so another pill still sees them.
     */
    void dispose() {
        pillFrost.release();
        noticeFrost.release();
        ToastMotion.unregister(notice);
        stopNoticeAnimation();
        main.removeCallbacks(clearNotice);
        main.removeCallbacks(finishDone);
        status.setActive(false);
    }

    /**
     * When AppSurfaces is active, opaque black is used. Otherwise LauncherFeatures.surface is
     * asked for the dark or light container entry, with the matching ARGB literal passed
     * alongside.
     */
    private int backgroundColor() {
        boolean dark = FrostedSurface.dark(activity);
        if (AppSurfaces.active(activity)) return 0xff000000;
        return LauncherFeatures.surface(activity,
                dark ? "system_surface_container_dark" : "system_surface_container_light",
                dark ? 0xff211f26 : 0xfff3edf7);
    }

    /**
     * Chooses the on-surface entry for the dark or light theme. The label and the notice share
     * this color.
     */
    private int textColor() {
        boolean dark = FrostedSurface.dark(activity);
        return LauncherFeatures.surface(activity,
                dark ? "system_on_surface_dark" : "system_on_surface_light",
                dark ? 0xffe6e1e5 : 0xff1d1b20);
    }

    /**
     * Chooses the variant entry for the dark or light theme, used for the status icon tint.
     */
    private int iconColor() {
        boolean dark = FrostedSurface.dark(activity);
        return LauncherFeatures.surface(activity,
                dark ? "system_on_surface_variant_dark" : "system_on_surface_variant_light",
                dark ? 0xffcac4d0 : 0xff49454f);
    }

    /**
     * Re-reads every color on each call, so a theme or surface change shows up on the next refresh
     * or showRestriction without rebuilding any views.
     */
    void refreshPalette() {
        label.setTextColor(textColor());
        notice.setTextColor(textColor());
        status.setColor(iconColor());
        pillFrost.pageColor(backgroundColor());
        noticeFrost.pageColor(backgroundColor());
        pill.invalidate();
        notice.invalidate();
    }

    /**
     * Reflect the current pending set in the pill. Hides it entirely when no
     * changes are outstanding.
     */
    void refresh() {
        refreshPalette();
        // While busy or showing Done, the label belongs to the restart or apply flow. finishDone
        // calls refresh again once that flow ends.
        if (busy || showingDone) return;

        // Pill text: "Apply" in apply mode, otherwise the pending restart target(s).
        String text;
        if (applyAction != null) {
            // In apply mode a clean page hides the pill with animation, while in restart mode an
            // empty pending set hides it at once.
            if (!applyDirty) { hide(true); return; }
            text = "Apply";
        } else {
            synchronized (pending) {
                if (pending.isEmpty()) { hide(false); return; }
                // With one entry the stored label is used directly; with two or more only the
                // count is shown.
                if (pending.size() == 1) {
                    String only = pending.values().iterator().next();
                    text = "Restart " + only;
                } else {
                    text = "Restart " + pending.size() + " apps";
                }
            }
        }
        // A queued finishDone would otherwise change the state again after this render.
        main.removeCallbacks(finishDone);
        // Clear every transient state so a later label change cannot inherit
        // a stale animation from an earlier action.
        pill.animate().withEndAction(null);
        pill.animate().cancel();
        pill.setAlpha(1f);
        pill.setScaleX(1f);
        pill.setScaleY(1f);
        pill.setTranslationY(0);
        label.animate().cancel();
        label.setAlpha(1f);
        label.setTranslationY(0);
        // Undoes the fixed width that restart() or applying() set on the pill, so it wraps the new
        // text again.
        ViewGroup.LayoutParams clearPill = pill.getLayoutParams();
        clearPill.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        pill.setLayoutParams(clearPill);
        LinearLayout.LayoutParams clearLabel = (LinearLayout.LayoutParams) label.getLayoutParams();
        clearLabel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        clearLabel.weight = 0;
        label.setLayoutParams(clearLabel);
        label.setText(text);
        status.show(0);
        // In apply mode the 168dp minimum matches the floor that applying() uses, so the pill does
        // not jump in width when it turns busy.
        if (applyAction != null) pill.setMinimumWidth(dp(activity.getResources().getDisplayMetrics().density, 168));
        pill.setContentDescription(applyAction == null
                ? (text + ". Applies your changes. Long-press to hide.")
                : "Apply update blocking choices");
        // While the notice is up, the pill's text is updated but the pill stays INVISIBLE, so
        // restoreRestart can reveal it with the current content.
        if (notice.getVisibility() == View.VISIBLE) {
            pill.setVisibility(View.INVISIBLE);
            return;
        }
        if (pill.getVisibility() != View.VISIBLE) {
            pill.setVisibility(View.VISIBLE);
            // Only the first reveal since the pill was last hidden animates in.
            if (wasShown) {
                pill.setAlpha(1f);
                pill.setTranslationY(0);
                pill.setScaleX(1f);
                pill.setScaleY(1f);
                return;
            }
            wasShown = true;
            pill.setAlpha(0f);
            pill.setTranslationY(dp(activity.getResources().getDisplayMetrics().density, 12));
            pill.setScaleX(.84f);
            pill.setScaleY(.84f);
            pill.animate()
                    .alpha(1f)
                    .translationY(0)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(340)
                    .setInterpolator(new OvershootInterpolator(.55f))
                    .withLayer()
                    .start();
        }
        // Otherwise leave the currently visible pill untouched.
    }

    // Whether the pill has been revealed since it was last hidden; shared by all instances.
    private static boolean wasShown;

    /**
     * wasShown is reset even when the pill is already hidden, so the next reveal after any hide
     * call animates in.
     */
    private void hide(boolean animate) {
        wasShown = false;
        main.removeCallbacks(finishDone);
        if (pill.getVisibility() != View.VISIBLE) return;
        // The immediate path also deactivates status at once. The animated path does so only when
        // the fade-out ends.
        if (!animate) {
            pill.setVisibility(View.GONE);
            status.setActive(false);
            return;
        }
        pill.animate().withEndAction(null);
        pill.animate().cancel();
        float density = activity.getResources().getDisplayMetrics().density;
        pill.animate()
                .alpha(0f)
                .translationY(dp(density, 10))
                .scaleX(.84f)
                .scaleY(.84f)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator(1.2f))
                .withLayer()
                .withEndAction(() -> {
                    pill.setVisibility(View.GONE);
                    status.setActive(false);
                })
                .start();
    }

    /**
     * Taps are ignored while busy. In apply mode the action runs only when the page is dirty and
     * "Done" is not showing.
     */
    private void restart() {
        if (busy) return;
        if (applyAction != null) { if (applyDirty && !showingDone) applyAction.run(); return; }
        final String cmd;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            // Builds a single shell line. For example, with pending holding LAUNCHER and then
            // FILES, the result is "am force-stop " + LAUNCHER + "; am force-stop " + FILES.
            StringBuilder b = new StringBuilder();
            for (String pkg : pending.keySet()) {
                if (b.length() > 0) b.append("; ");
                b.append("am force-stop ").append(pkg);
            }
            cmd = b.toString();
        }
        busy = true;
        showingDone = false;
        main.removeCallbacks(finishDone);
        // Freezes the current pixel width so the pill keeps its size while the label changes.
        // refresh() restores WRAP_CONTENT afterwards.
        ViewGroup.LayoutParams frozen = pill.getLayoutParams();
        frozen.width = pill.getWidth();
        pill.setLayoutParams(frozen);
        LinearLayout.LayoutParams loadingLabel = (LinearLayout.LayoutParams) label.getLayoutParams();
        loadingLabel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        loadingLabel.weight = 0;
        label.setLayoutParams(loadingLabel);
        label.setGravity(Gravity.CENTER);
        // Status is set active only if the window currently has focus, matching the icon view's
        // own focus rule.
        status.setActive(pill.hasWindowFocus());
        status.show(1);
        changeLabel("Restarting…");
        // The result is posted after whatever remains of 650 ms since the tap. A 200 ms root call
        // waits another 450 ms, and a call longer than 650 ms posts at once because the delay is
        // clamped to 0.
        final long loadingStart = SystemClock.uptimeMillis();
        IO.execute(() -> {
            // Any non-null result from Root.run counts as success; null counts as failure.
            final boolean ok = Root.run(cmd) != null;
            // Apply the result on the UI thread, success or failure: refresh()
            // re-renders the label/affordance, and the toast reports failure.
            main.postDelayed(() -> {
                busy = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (!ok) {
                    refresh();
                    AppToast.makeText(activity, "Couldn't restart: root access needed", Toast.LENGTH_SHORT).show();
                    return;
                }
                // On success every pending entry is cleared, including any added while the command
                // ran.
                synchronized (pending) { pending.clear(); }
                showingDone = true;
                status.show(2);
                changeLabel("Done");
                // After 1100 ms finishDone hides the pill, because pending is now empty, unless
                // new changes arrived in the meantime.
                main.postDelayed(finishDone, 1100L);
            }, Math.max(0L, 650L - (SystemClock.uptimeMillis() - loadingStart)));
        });
    }

    /**
     * Ends the Done phase for both flows. Apply mode shows "Apply" again if the page became dirty,
     * otherwise it hides. Restart mode hides if nothing is pending, otherwise it refreshes to show
     * the new targets.
     */
    private final Runnable finishDone = () -> {
        showingDone = false;
        if (applyAction != null) {
            if (applyDirty) refresh();
            else hide(true);
            return;
        }
        synchronized (pending) {
            if (pending.isEmpty()) { hide(true); return; }
        }
        refresh();
    };

    // ── Apply mode: the pill runs a supplied action instead of restarting apps. ──

    /** Configure this pill as an Apply button. Long-press is disabled. */
    void setApplyAction(Runnable onApply) {
        // Dirtiness is reset here, so the pill stays hidden until showApply(true) is called.
        this.applyAction = onApply;
        this.applyDirty = false;
        this.pill.setOnLongClickListener(null);
        refresh();
    }

    /** Toggle the pill's visibility based on whether the page has unsaved changes. */
    void showApply(boolean dirty) {
        // Calling with false hides the pill with animation on the next refresh, unless the pill is
        // busy or showing Done.
        applyDirty = dirty;
        refresh();
    }

    /**
     * Switches the pill into the busy "Applying…" state. Pair with the
     * matching {@link #applied()} / {@link #applyFailed()} terminal call.
     */
    void applying() {
        // Like restart(), this freezes the width, but it also enforces a 168dp floor. For example,
        // a 140 px pill at density 1 grows to 168 px.
        busy = true;
        showingDone = false;
        main.removeCallbacks(finishDone);
        ViewGroup.LayoutParams busyPill = pill.getLayoutParams();
        busyPill.width = Math.max(pill.getWidth(), dp(activity.getResources().getDisplayMetrics().density, 168));
        pill.setLayoutParams(busyPill);
        status.setActive(pill.hasWindowFocus());
        status.show(1);
        changeLabel("Applying…");
    }

    /** Show the success "Done" state for ~1.1s, then hide. */
    void applied() {
        // applyDirty is cleared, so finishDone hides the pill after 1100 ms unless showApply(true)
        // arrives first.
        busy = false;
        applyDirty = false;
        showingDone = true;
        status.show(2);
        changeLabel("Done");
        // Reuse the same finishDone runnable so dismiss matches the restart flow.
        main.postDelayed(finishDone, 1100L);
    }

    /** Restore the pill to its dirty state after a failed apply. */
    void applyFailed() {
        // applyDirty is left as it was, so refresh brings back the "Apply" label and a dirty page
        // can be retried.
        busy = false;
        showingDone = false;
        refresh();
        AppToast.makeText(activity, "Couldn't apply: root access needed", Toast.LENGTH_SHORT).show();
    }

    /** Fade and slide the label to the new text, or swap it directly when motion is off. */
    private void changeLabel(String text) {
        // The content description changes at once, while the visible text changes only halfway
        // through the animation.
        pill.setContentDescription(text);
        label.animate().cancel();
        if (!status.motion()) {
            label.setText(text);
            label.setAlpha(1f);
            label.setTranslationY(0);
            return;
        }
        // The change runs in two stages: a 100 ms fade-out moving up 3dp, then the text is set,
        // placed 3dp below, and faded in for 180 ms back to rest, for 280 ms in total.
        label.animate().alpha(0f).translationY(-3f *
                        activity.getResources().getDisplayMetrics().density).setDuration(100)
                .setInterpolator(EASE).withEndAction(() -> {
                    label.setText(text);
                    label.setTranslationY(3f * activity.getResources().getDisplayMetrics().density);
                    label.animate().alpha(1f).translationY(0).setDuration(180)
                            .setInterpolator(EASE).start();
                }).start();
    }

    /**
     * Rounds to the nearest pixel. For example, 20dp at density 2.625 is 52.5, which rounds to 53.
     */
    private static int dp(float density, float dp) {
        return Math.round(dp * density);
    }
}
