/*
 * Builds a bottom sheet that shows the Patreon sign-in and membership state and offers sign-in,
 * refresh, join, unlock and sign-out actions. open constructs the sheet. The constructor builds
 * the scrolling container and registers render with PatronAccess as a change listener, removing it
 * on dismiss, so membership changes redraw the sheet while it is open. render clears and rebuilds
 * every row on each call, choosing one of three layouts: signed out, unlocked, or signed in
 * without an unlocked membership. busy is the only state kept across renders and greys out the
 * buttons while a refresh runs.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

/** Bottom sheet showing the Patreon account and membership state. */
final class PatronAccount {
    private final Activity activity;
    /**
     * Held in a field so watch and unwatch receive the same Runnable object rather than two
     * separate method-reference instances.
     */
    private final Runnable changed = this::render;
    private final int primary;
    private final int secondary;
    private final Dialog dialog;
    private final LinearLayout content;
    private boolean busy;

    private PatronAccount(Activity owner) {
        activity = owner;
        boolean dark = FrostedSurface.dark(activity);
        // Colours are chosen once from the dark-mode check at construction, and later renders
        // reuse them.
        primary = dark ? 0xFFF2F0F5 : 0xFF25242A;
        secondary = dark ? 0xFFB8B7BF : 0xFF62616A;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(18), dp(22), dp(24));
        content.setBackground(AppSurfaces.sheet(activity, 28));
        ScrollView scroll = new ScrollView(activity);
        ToastMotion.watchScroll(scroll);
        scroll.addView(content);
        dialog.setContentView(scroll);
        // Runs on every way the dialog can close, so render is no longer invoked through
        // PatronAccess once the sheet is gone.
        dialog.setOnDismissListener(ready -> PatronAccess.unwatch(changed));
        PatronAccess.watch(changed);
        // The first render happens before show, so the dialog is measured with its real rows.
        render();
        dialog.show();
        // Window styling needs the shown dialog, and getWindow may return null, so every styling
        // call sits inside the null check.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            AppSurfaces.dim(window, 0.50f);
            window.setGravity(Gravity.BOTTOM);
            AppPanelBounds.fit(activity, window, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    static void open(Activity activity) {
        // Returns early for a finishing or destroyed activity, because a dialog cannot be attached
        // to it.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new PatronAccount(activity);
    }

    /**
     * Converts dp to whole pixels with rounding. For example, 22 dp at density 2.75 is 60.5, which
     * rounds to 61 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared label factory. The 6 dp top and bottom padding keeps even spacing between stacked
     * rows.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        label.setPadding(0, dp(6), 0, dp(6));
        return label;
    }

    /**
     * Appends a full-width button below the existing rows. busy is read when the button is built,
     * so a change to busy only shows after the next render.
     */
    private void button(String value, Runnable action) {
        TextView label = text(value, 16, primary, true);
        label.setGravity(Gravity.CENTER);
        label.setMinimumHeight(dp(48));
        label.setBackground(AppSurfaces.accountButton(activity, 24));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        content.addView(label, params);
        label.setEnabled(!busy);
        label.setAlpha(busy ? 0.55f : 1f);
        label.setOnClickListener(ready -> action.run());
    }

    /**
     * The early return guards calls that come through the change listener after the activity has
     * gone away.
     */
    private void render() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Clearing all views first means each call shows exactly one copy of every row, however
        // many notifications arrive.
        content.removeAllViews();
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all space left over after the fixed 48 dp
        // close button.
        row.addView(text(
                        "Patreon account",
                        22,
                        primary,
                        true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = text("×", 27, secondary, false);
        close.setGravity(Gravity.CENTER);
        AppCloseButton.style(close);
        close.setContentDescription("Close account");
        row.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        close.setOnClickListener(ready -> dialog.dismiss());
        content.addView(row);
        // The signed-out layout returns early, so it has no sign-out button.
        if (!PatronAccess.loggedIn(activity)) {
            content.addView(text(
                    "Sign in with Patreon",
                    16, secondary, false));
            // The sheet is dismissed before the login flow starts, so it does not stay open behind
            // it.
            button("Sign in with Patreon", () -> {
                dialog.dismiss();
                PatronPaper.login(activity);
            });
            return;
        }
        // Shows "Patreon member" when no name is stored.
        content.addView(text(
                PatronAccess.prefs(activity).getString("name", "Patreon member"),
                18, primary, true));
        if (PatronAccess.unlocked()) {
            content.addView(text(
                    "Patron ✓",
                    18, primary, true));
            // A creator pass is shown with an infinity mark instead of an expiry date.
            boolean creator = false;
            // Re-verifies the stored pass, passing false, only to read its membership field. Any
            // exception leaves creator false, and the dated expiry line is used instead.
            try {
                creator = "creator".equals(PatronAccess.verify(activity,
                        PatronAccess.prefs(activity).getString("pass", ""),
                        false).optString("membership"));
            } catch (Exception ignored) {
            }
            long expires = PatronAccess.passExpiry(activity);
            // A creator pass always shows the infinity line. Other passes show a date only when
            // passExpiry is positive; at zero, no expiry line is shown.
            if (creator) {
                TextView expiry = text(
                        "Pass expires:  ∞",
                        14, secondary, false);
                SpannableString value = new SpannableString(expiry.getText());
                // The span covers only the final character, the ∞, so InfinityMark draws that
                // character and the label text stays unchanged.
                value.setSpan(new InfinityMark(), value.length() - 1,
                        value.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                expiry.setText(value);
                content.addView(expiry);
            } else if (expires > 0L) {
                content.addView(text(
                        "Pass expires "
                                + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                .format(new Date(expires * 1000L)),
                        14, secondary, false));
            }
            // Sets busy and re-renders at once, so this button reads "Refreshing…" and is disabled
            // until the refresh callback clears busy and renders again.
            button(busy ? "Refreshing…" : "Refresh", () -> {
                busy = true;
                render();
                PatronAccess.refresh(activity, () -> {
                    busy = false;
                    render();
                    // A stored refresh_error wins. Otherwise the toast says "Membership refreshed"
                    // if the refresh left the membership unlocked, or shows the membership message
                    // if not.
                    String error = PatronAccess.prefs(activity).getString("refresh_error", null);
                    (error != null
                            ? AppToast.makeText(activity, error, Toast.LENGTH_LONG)
                            : AppToast.makeText(activity, PatronAccess.unlocked()
                            ? "Membership refreshed" : PatronAccess.membershipMessage(activity),
                            Toast.LENGTH_LONG)).show();
                });
            });
        } else {
            content.addView(text(
                    "A Quest for the Kind-Hearted",
                    21, primary, true));
            content.addView(text(
                    PatronAccess.membershipMessage(activity),
                    16, secondary, false));
            content.addView(text(
                    "Support Pixel Suite to unlock call recording, an ad-free Google feed and ad blocking.",
                    15, secondary, false));
            button("Read the quest", () -> {
                dialog.dismiss();
                PatronPaper.open(activity, 0, null);
            });
            button("Join on Patreon · $5/month", () -> {
                // Stores join_return in prefs before the sheet closes and the join flow opens.
                PatronAccess.prefs(activity).edit().putBoolean("join_return", true).apply();
                dialog.dismiss();
                PatronPaper.join(activity);
            });
            button("Unlock", () -> {
                dialog.dismiss();
                PatronPaper.login(activity);
            });
        }
        // Shown in both signed-in layouts. busy is set before logout, so any render that logout
        // triggers before the dismiss draws disabled buttons.
        button("Sign out", () -> {
            busy = true;
            PatronAccess.logout(activity);
            dialog.dismiss();
        });
    }

    /** A compact, theme-neutral infinity glyph for the "Pass expires:" line. */
    private static final class InfinityMark extends ReplacementSpan {
        /**
         * The paint and path are reused across draws, and the path is reset before each rebuild.
         */
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path loops = new Path();

        /**
         * Copies the text paint's font metrics, so the line height stays that of the surrounding
         * text. The width is 24/14 of the text size; for example, a 42 px text size gives 72 px.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt metrics) {
            if (metrics != null) paint.getFontMetricsInt(metrics);
            return Math.round(paint.getTextSize() * 24f / 14f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int baseline, int bottom, Paint paint) {
            float width = paint.getTextSize() * 24f / 14f;
            float height = paint.getTextSize() * 11f / 14f;
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // Ascent is negative, so adding the mean of ascent and descent to the baseline gives
            // the visual middle of the glyphs. For example, baseline 100, ascent -38 and descent
            // 10 give 86.
            float centerY = baseline + (metrics.ascent + metrics.descent) / 2f;
            // Takes colour and alpha from the text paint, so the mark matches the secondary text
            // colour in both themes.
            stroke.setColor(paint.getColor());
            stroke.setAlpha(paint.getAlpha());
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(paint.getTextSize() * 1.6f / 14f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            loops.reset();
            // Both lobes start and end at the centre point (0.5w, 0.5h). Each lobe is two cubic
            // curves, left lobe first, and the control points reach slightly past the box edges to
            // round the loops.
            loops.moveTo(width * .5f, height * .5f);
            loops.cubicTo(width * .32f, height * .08f, width * .06f, -height * .02f,
                    width * .06f, height * .5f);
            loops.cubicTo(width * .06f, height * 1.02f, width * .32f, height * .92f,
                    width * .5f, height * .5f);
            loops.cubicTo(width * .68f, height * .08f, width * .94f, -height * .02f,
                    width * .94f, height * .5f);
            loops.cubicTo(width * .94f, height * 1.02f, width * .68f, height * .92f,
                    width * .5f, height * .5f);
            int save = canvas.save();
            // Moves the origin to the span's x and to the top of a box of the given height centred
            // on centerY. The save and restore keep this translation from affecting text drawn
            // later.
            canvas.translate(x, centerY - height / 2f);
            canvas.drawPath(loops, stroke);
            canvas.restoreToCount(save);
        }
    }
}
