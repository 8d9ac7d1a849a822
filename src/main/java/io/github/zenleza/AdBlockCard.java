/*
 * Builds the ad-blocking card and keeps its status, warning and update button in line with
 * ad-block state and patron access. The constructor only builds the views. On attach, the card
 * starts listening to the entitlement watcher and to its own preferences file, and each change
 * calls refresh. All ad-block calls run as tasks on WORK, and their results come back to the main
 * thread through post. The static start and the instance updateLists both store their outcome in
 * restartNote, which refresh later shows. The nested ProtectionMark draws the shield icon and runs
 * its shine animation.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Ad blocking card: status, conflict warning and the update-lists action. Without Patreon
// access it shows the unlock prompt instead.
final class AdBlockCard extends LinearLayout
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final int ink, secondary;
    /**
     * The three views that refresh and updateLists rewrite after construction.
     */
    private final TextView status, warning, update;
    
    /**
     * Tracks window attachment so refresh, and callbacks posted after background work, do nothing
     * once the card has left the window.
     */
    private boolean attached;
    /**
     * Read and written only on the main thread; it stays set from the click until the posted
     * result runs, so repeated taps queue only one update.
     */
    private boolean busy;
    /**
     * Shared by every card in the process: worker tasks from start and updateLists write it, and
     * refresh reads it on the main thread. Null means there is nothing to report.
     */
    private static volatile String restartNote;
    /**
     * One worker thread, so start, status checks and list updates run one at a time in the order
     * they were queued; a refresh queued after an update sees that update's result.
     */
    private static final ExecutorService WORK =
            Executors.newSingleThreadExecutor();

    private final SharedPreferences prefs;
    /**
     * Kept in a field so the same instance passed to PatronAccess.watch can later be passed to
     * unwatch.
     */
    private final Runnable entitlement = new Runnable() {
        @Override public void run() { refresh(); }
    };

    AdBlockCard(Context context, int ink, int secondary) {
        super(context);
        this.ink = ink;
        this.secondary = secondary;
        setOrientation(VERTICAL);
        setPadding(dp(22), dp(22), dp(22), dp(20));
        setBackground(AppSurfaces.card(context, 26f));

        TextView eyebrow = label("AD BLOCKING", 12, secondary, true);
        eyebrow.setLetterSpacing(0.12f);
        addView(eyebrow);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView headline = label("Fewer ads.\nFaster pages.", 27, ink, true);
        headline.setLineSpacing(dp(1), 1.0f);
        header.addView(headline, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ProtectionMark mark = new ProtectionMark(context);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(mark, new LayoutParams(dp(124), dp(132)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView detail = label("Ad blocking across Chrome, Google News and other apps. "
                + "Always on, with daily list updates.", 15, secondary, false);
        detail.setLineSpacing(dp(3), 1.0f);
        addView(detail);
        status = label("Preparing ad protection…", 14, ink, true);
        status.setPadding(0, dp(18), 0, dp(4));
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(status);

        warning = label("", 14, secondary, false);
        warning.setVisibility(GONE);
        addView(warning);

        update = label("Update lists", 15, ink, true);
        update.setGravity(Gravity.CENTER);
        update.setPadding(dp(16), dp(12), dp(16), dp(12));
        update.setMinimumHeight(dp(48));
        GradientDrawable button = new GradientDrawable();
        // The button fill follows the dark or light surface mode, read once when the card is
        // built.
        button.setColor(FrostedSurface.dark(context) ? 0xFF303137 : 0xFFE6EAF0);
        button.setCornerRadius(dp(24));
        update.setBackground(button);
        LayoutParams updateParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        updateParams.topMargin = dp(14);
        addView(update, updateParams);
        update.setClickable(true);
        update.setFocusable(true);
        update.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { updateLists(); }
        });

        TextView foot = label("Works across apps and browsers, including Private DNS. "
                + "Removes empty ad boxes in Chrome.", 12, secondary, false);
        foot.setPadding(0, dp(14), 0, dp(10));
        addView(foot);
        TextView credit = label("", 12, secondary, false);
        credit.setText(Html.fromHtml("Ad lists: <a href=\"https://github.com/hagezi/dns-blocklists-legacy\">HaGeZi Multi LIGHT</a> (GPL-3.0) + "
                + "<a href=\"https://adaway.org/hosts.txt\">AdAway</a> (CC BY 3.0). Pixel Suite's own blocker."));
        credit.setLinkTextColor(ink);
        // Without this movement method the links in the credit line render but cannot be tapped.
        credit.setMovementMethod(LinkMovementMethod.getInstance());
        addView(credit);
        // The same file and name that start reads the domains count from, so writes made by the
        // ad-block code reach onSharedPreferenceChanged and trigger refresh.
        prefs = context.getSharedPreferences("zenleza_adblock", Context.MODE_PRIVATE);
    }

    private TextView label(String text, int sp, int color, boolean medium) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        // The medium flag picks bold or regular weight for the sans-serif face.
        view.setTypeface(Typeface.create("sans-serif", medium ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    // Turns ad blocking on once per process for patrons, on a worker thread. If it is already
    // on with lists loaded, only makes sure it is running.
    static synchronized void start(final Context context) {
        // The class lock covers started, so two concurrent callers cannot both queue the task.
        // Only this line ever sets started, so a later call in the same process does nothing, even
        // if the first enable failed.
        if (!PatronAccess.unlocked() || started) return;
        started = true;
        final Context app = context.getApplicationContext();
        WORK.execute(new Runnable() {
            @Override public void run() {
                // A stored domains count of 0 counts as lists not yet loaded, so the enable path
                // below runs again instead of only ensuring the service is up.
                if (AdBlock.isOn() && app.getSharedPreferences(
                        "zenleza_adblock", Context.MODE_PRIVATE).getInt("domains", 0) != 0) {
                    AdBlock.ensure(app);
                    return;
                }
                AdBlock.Result result = AdBlock.setEnabled(app, true);
                // needsReboot wins over ok. A plain success clears any earlier note, and a failure
                // stores result.message, which may itself be null.
                restartNote = result.needsReboot
                        ? "Restart the phone once to start blocking."
                        : (result.ok ? null : result.message);
            }
        });
    }
    /**
     * Read and written only inside the synchronized start.
     */
    private static boolean started;

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel; for example 22
     * at density 2.75 gives 60.5, which rounds to 61.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Listeners are registered before the first refresh, so a change made during that refresh is
     * not missed.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        PatronAccess.watch(entitlement);
        prefs.registerOnSharedPreferenceChangeListener(this);
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        // Clearing attached first makes any result still posted from WORK return early.
        attached = false;
        PatronAccess.unwatch(entitlement);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        refresh();
    }

    /**
     * Always starts on the main thread: the attach and detach callbacks and the posted result
     * handlers are main-thread calls, and the preference and entitlement listeners are expected
     * there too. The locked case is fully handled here; the unlocked case defers its text to a
     * WORK task.
     */
    private void refresh() {
        if (!attached) return;
        if (!PatronAccess.unlocked()) {
            status.setText("Unlock with Patreon");
                        warning.setVisibility(GONE);
            update.setText("Update lists");
            update.setAlpha(0.4f);
            // ProtectionMark reads the unlock state in onDraw, so it has to be invalidated to
            // switch to or from the grey locked colors.
            invalidateMark(this);
            return;
        }
        update.setAlpha(1f);
        invalidateMark(this);
        // Status and conflict checks run off the main thread.
        WORK.execute(new Runnable() {
            @Override public void run() {
                // The status text and the check for another blocker are computed here on the
                // worker thread and captured as finals for the posted runnable.
                final String state = AdBlock.status(getContext());
                final String conflict = AdBlock.otherBlocker()
                        ? "AdAway or Systemless hosts is also on. Use only one blocker." : null;
                post(new Runnable() {
                    @Override public void run() {
                        if (!attached) return;
                        // Access may have been lost while the worker ran; calling refresh again
                        // shows the locked state instead of stale status text.
                        if (!PatronAccess.unlocked()) { refresh(); return; }
                        status.setText(state);
                        // A conflict message takes precedence over restartNote, and the warning is
                        // hidden only when both are null.
                        String notice = conflict != null ? conflict : restartNote;
                        warning.setText(notice);
                        warning.setVisibility(notice == null ? GONE : VISIBLE);
                    }
                });
            }
        });
    }

    private void updateLists() {
        // Without access, the tap opens the unlock sheet instead, which requires the card to have
        // been built with an Activity context.
        if (!PatronAccess.unlocked()) { PatronPaper.open((Activity) getContext(), 0, null); return; }
        if (busy) return;
        busy = true;
        update.setEnabled(false);
        update.setText("Updating…");
        final Context app = getContext().getApplicationContext();
        WORK.execute(new Runnable() {
            @Override public void run() {
                // When blocking is off, a tap turns it on, which also loads the lists; when it is
                // on, only the lists are refreshed.
                final AdBlock.Result result = AdBlock.isOn()
                        ? AdBlock.update(app) : AdBlock.setEnabled(app, true);
                restartNote = result.needsReboot
                        ? "Restart the phone once to start blocking."
                        : (result.ok ? null : result.message);
                post(new Runnable() {
                    @Override public void run() {
                        // busy is cleared before the attached check, so a card that was detached
                        // during the work and later reattached can still update.
                        busy = false;
                        if (!attached) return;
                        update.setEnabled(true);
                        update.setText("Update lists");
                        refresh();
                        // A failure with a message gets a long toast as well as the warning line,
                        // which refresh fills from restartNote.
                        if (!result.ok && result.message != null) {
                            AppToast.makeText(getContext(), result.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Invalidates the view and, recursively, every descendant, so nested views such as
     * ProtectionMark redraw too.
     */
    private static void invalidateMark(View view) {
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                invalidateMark(group.getChildAt(index));
            }
        }
    }

    /**
     * Draws a shield with a check mark inside a circle, in a 128 by 128 unit design box that
     * onDraw scales to fit. When running, a light band sweeps across the strokes.
     */
    private static final class ProtectionMark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shield = new Path();
        private final Path check = new Path();
        /**
         * Called by AppMotion when the motion setting changes; it starts or stops the animation
         * and redraws.
         */
        private final Runnable motionChanged = new Runnable() {
            @Override public void run() {
                motion();
                invalidate();
            }
        };
        private ValueAnimator shine;
        private float progress;
        private final Matrix sweep = new Matrix();
        /**
         * A 28-unit diagonal band that goes from transparent to semi-opaque white and back. CLAMP
         * keeps the transparent end colors outside the band, so only the strip under the band
         * lights up.
         */
        private final LinearGradient reflection = new LinearGradient(
                0, 0, 28, 28, new int[] {0x00FFFFFF, 0xBBFFFFFF, 0x00FFFFFF},
                new float[] {0f, .5f, 1f}, Shader.TileMode.CLAMP);
        ProtectionMark(Context context) {
            super(context);
            // The shield and check coordinates are in the 128-unit design box, centred on x = 64.
            shield.moveTo(64, 28);
            shield.cubicTo(75, 35, 85, 38, 93, 39);
            shield.lineTo(91, 63);
            shield.cubicTo(89, 82, 77, 94, 64, 101);
            shield.cubicTo(51, 94, 39, 82, 37, 63);
            shield.lineTo(35, 39);
            shield.cubicTo(43, 38, 53, 35, 64, 28);
            shield.close();
            check.moveTo(49, 64);
            check.lineTo(60, 75);
            check.lineTo(80, 53);
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow(); AppMotion.watch(motionChanged); motion();
        }
        /**
         * Keeps the animation running only while the view is attached, focused and visible, access
         * is unlocked and PatronPaper allows motion; if any check fails, it cancels the animator
         * and drops it. Many callbacks call it, so it must stay cheap and repeatable.
         */
        private void motion() {
            if (!isAttachedToWindow() || !hasWindowFocus()
                    || getWindowVisibility() != VISIBLE
                    || !PatronAccess.unlocked()
                    || !PatronPaper.motion(getContext())) {
                if (shine != null) {
                    shine.cancel();
                    shine = null;
                }
                return;
            }
            // An animator that already exists is left alone, so repeated calls do not restart the
            // sweep.
            if (shine != null) return;
            // One loop lasts 6500 ms and repeats forever at a constant rate; onDraw uses only the
            // first 38% of it (about 2470 ms) for the sweep, and the rest is a pause.
            shine = ValueAnimator.ofFloat(0, 1f).setDuration(6500L);
            shine.setRepeatCount(ValueAnimator.INFINITE);
            shine.setInterpolator(new LinearInterpolator());
            shine.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    progress = (float) a.getAnimatedValue();
                    invalidate();
                }
            });
            shine.start();
        }
        @Override protected void onDetachedFromWindow() {
            AppMotion.unwatch(motionChanged);
            if (shine != null) { shine.cancel(); shine = null; }
            super.onDetachedFromWindow();
        }
        @Override public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused); motion();
        }
        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility); motion();
        }
        @Override protected void onDraw(Canvas canvas) {
            // Calling motion while drawing catches state changes that have no callback here, such
            // as access being unlocked.
            motion();
            super.onDraw(canvas);
            // Fits the 128-unit box into the smaller side and centres it; for example, a 248 by
            // 264 px view gives a scale of 248 / 128 = 1.9375 and a vertical offset of (264 - 248)
            // / 2 = 8 px.
            float scale = Math.min(getWidth(), getHeight()) / 128f;
            canvas.save();
            canvas.translate((getWidth() - 128f * scale) / 2f, (getHeight() - 128f * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            // When unlocked, the fill and stroke use the section 1 colors; when locked, they use
            // fixed greys.
            paint.setColor(PatronAccess.unlocked()
                    ? SectionColors.background(1, FrostedSurface.dark(getContext()))
                    : (FrostedSurface.dark(getContext()) ? 0xFF343438 : 0xFFDDDDDF));
            canvas.drawCircle(64, 64, 59, paint);
            int line = PatronAccess.unlocked() ? SectionColors.ink(1) : 0xFF88888C;
            paint.setColor(line);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(shield, paint);
            paint.setStrokeWidth(6);
            canvas.drawPath(check, paint);
            // The band is drawn only while an animator exists and progress is below 0.38.
            if (shine != null && progress < 0.38f) {
                // Maps progress 0 to 0.38 onto positions -65 to 155; at progress 0.19, position is
                // -65 + 0.5 × 220 = 45.
                float position = -65f + (progress / 0.38f) * 220f;
                // The band moves down half as fast as it moves right, so it crosses the icon on a
                // shallow diagonal.
                sweep.setTranslate(position, position * 0.5f);
                reflection.setLocalMatrix(sweep);
                paint.setShader(reflection);
                paint.setStrokeWidth(5);
                canvas.drawPath(shield, paint);
                paint.setStrokeWidth(6);
                canvas.drawPath(check, paint);
                // The shader is cleared so the next frame's circle and strokes draw in plain
                // color.
                paint.setShader(null);
            }
            canvas.restore();
        }
    }
}
