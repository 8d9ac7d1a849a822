/*
 * Adds a Refresh rate row to a preference screen right after the peak_refresh_rate preference,
 * with a two-stop slider that reads and writes that system setting. installSettings sets up three
 * callbacks. The addPreference one builds the row and links it to its anchor through extra
 * instance fields. The compareTo one uses that link to sort the row right after the anchor. The
 * onBindViewHolder one inserts or refreshes a RateSlider under the row's summary. The row is built
 * only when the Secure flag KEY reads 1 at the moment the anchor is added. While attached, each
 * slider watches the setting so changes made elsewhere move its thumb.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Adds a 60 Hz / 120 Hz slider row to Settings, right after the peak refresh
 * rate preference, while the feature flag is on.
 */
final class RefreshRate90 {
    static final String KEY = "zenleza_refresh_90";
    private static final String PEAK = "peak_refresh_rate";
    private static final String ROW = "zenleza_refresh_rate";
    /**
     * Extra-field names that link the pair: F_ROW on the anchor points to our row, and F_ANCHOR on
     * our row points back to the anchor, which is how the compareTo and bind callbacks recognise
     * our row.
     */
    private static final String F_ROW = "ps_rr_row";
    private static final String F_ANCHOR = "ps_rr_anchor";

    private RefreshRate90() {
    }

    /**
     * Only the value 1 means enabled, so 0, any other number, a missing entry or a failed read all
     * report off.
     */
    static boolean on(Context c) {
        try {
            return Settings.Secure.getInt(c.getContentResolver(), KEY, 0) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A missing entry makes getFloat throw, which lands in the catch and reports infinity, the
     * same value choose() writes for the 120 Hz stop.
     */
    private static float peak(Context c) {
        try {
            return Settings.System.getFloat(c.getContentResolver(), PEAK);
        } catch (Throwable t) {
            return Float.POSITIVE_INFINITY; // unset means unlimited
        }
    }

    // 0 = 60 Hz, 1 = 120 Hz.
    private static int stopOf(float hz) {
        // For example 60 gives stop 0, while 90, 120 or infinity give stop 1; the half-hertz
        // margin keeps a stored 60.0, or anything up to 60.5, on the 60 Hz side.
        if (Float.isInfinite(hz) || hz > 60.5f) return 1;
        return 0;
    }

    static void installSettings(ClassLoader cl) {
        final Class<?> pref = Xp.findClass("androidx.preference.Preference", cl);
        final Class<?> group = Xp.findClass("androidx.preference.PreferenceGroup", cl);
        // Without both preference classes no callback is set up and no row ever appears.
        if (pref == null || group == null) return;

        // When the peak refresh rate preference is added, add our row next to
        // it, remembering each as the other's partner.
        Xp.hookAllMethods(group, "addPreference", new Xp.Callback() {
            protected void afterHookedMethod(Xp.Param p) {
                try {
                    Object added = p.args[0];
                    // Only the peak refresh rate preference anchors a row; our own row is added
                    // further down through this same method, but its key is ROW, so it stops here
                    // and nothing recurses.
                    if (added == null || !PEAK.equals(Xp.callMethod(added, "getKey")))
                        return;
                    // An F_ROW link means a row was already made for this exact preference object,
                    // so adding it again does not build a second row.
                    if (Xp.getAdditionalInstanceField(added, F_ROW) != null)
                        return; // already built
                    Context ctx = (Context) Xp.callMethod(added, "getContext");
                    if (ctx == null || !on(ctx)) return;

                    Object row = Xp.newInstance(pref, ctx);
                    // Both links are set before the row is added, so the compareTo callback can
                    // recognise the row from its first comparison.
                    Xp.setAdditionalInstanceField(row, F_ANCHOR, added);
                    Xp.setAdditionalInstanceField(added, F_ROW, row);
                    Xp.callMethod(row, "setKey", ROW);
                    Xp.callMethod(row, "setTitle", "Refresh rate");
                    Xp.callMethod(row, "setSummary",
                            "Highest refresh rate. The screen still slows down when nothing moves.");
                    // The row stores no value of its own and takes no clicks, which leaves all
                    // input to the slider inside it.
                    Xp.callMethod(row, "setPersistent", false);
                    Xp.callMethod(row, "setSelectable", false);
                    try {
                        Xp.callMethod(row, "setIconSpaceReserved",
                                (Boolean) Xp.callMethod(added, "isIconSpaceReserved"));
                    } catch (Throwable ignored) {
                    }
                    // Copying the anchor's order puts the row in the same order slot, and the
                    // compareTo callback then breaks the tie so the row lands just after the
                    // anchor.
                    Xp.callMethod(row, "setOrder",
                            (Integer) Xp.callMethod(added, "getOrder"));
                    Xp.callMethod(p.thisObject, "addPreference", row);
                } catch (Throwable ignored) {
                }
            }
        });

        // Keep our row sorted directly after its anchor: compare as the
        // anchor would, but always land on the anchor's far side.
        Xp.hookAllMethods(pref, "compareTo", new Xp.Callback() {
            protected void beforeHookedMethod(Xp.Param p) {
                // Calls where neither side carries an F_ANCHOR link fall through to the original
                // comparison untouched.
                if (p.args.length != 1 || p.args[0] == null) return;
                Object self = p.thisObject;
                Object other = p.args[0];
                Object mine = Xp.getAdditionalInstanceField(self, F_ANCHOR);
                Object theirs = Xp.getAdditionalInstanceField(other, F_ANCHOR);
                try {
                    // Our row on the left loses to its own anchor (1) and otherwise takes the
                    // anchor's result with 0 turned into 1; for example, if anchor.compareTo(X) is
                    // 0, the row returns 1 and sorts after X.
                    if (mine != null) {
                        if (other == mine) { p.setResult(1); return; }
                        if (Xp.callMethod(mine, "compareTo", other) == null) { p.setResult(0); return; }
                        int c = (Integer) Xp.callMethod(mine, "compareTo", other);
                        p.setResult(c < 0 ? -1 : 1);
                    } else if (theirs != null) {
                        if (self == theirs) { p.setResult(-1); return; }
                        int c = (Integer) Xp.callMethod(self, "compareTo", theirs);
                        p.setResult(c <= 0 ? -1 : 1);
                    }
                } catch (Throwable ignored) {
                }
            }
        });

        // Attach the slider below our row's summary, and remove it from
        // recycled views that are bound to any other preference.
        Xp.hookAllMethods(pref, "onBindViewHolder", new Xp.Callback() {
            protected void afterHookedMethod(Xp.Param p) {
                try {
                    if (p.args.length != 1 || p.args[0] == null) return;
                    // Row views are recycled, so a view that once showed our slider can later be
                    // bound to another preference; the slider is therefore looked up on every
                    // bind.
                    View itemView = (View) Xp.getObjectField(p.args[0], "itemView");
                    if (itemView == null) return;
                    boolean mine = Xp.getAdditionalInstanceField(
                            p.thisObject, F_ANCHOR) != null;
                    RateSlider existing = findSlider(itemView);
                    if (!mine) {
                        if (existing != null) ((ViewGroup) existing.getParent()).removeView(existing);
                        return;
                    }
                    // A reused view that already holds a slider only needs its thumb set to the
                    // current setting, without animation.
                    if (existing != null) { existing.sync(false); return; }
                    View summary = itemView.findViewById(android.R.id.summary);
                    // Without a summary inside a ViewGroup, the row is left without a slider.
                    if (summary == null || !(summary.getParent() instanceof ViewGroup)) return;
                    ViewGroup host = (ViewGroup) summary.getParent();
                    RateSlider slider = new RateSlider(itemView.getContext());
                    // The slider is full width and 44 dp tall, with 12 dp above and 4 dp below, in
                    // either parent type.
                    int h = dp(itemView.getContext(), 44);
                    if (host instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, h);
                        // A summary without an id gets no BELOW rule, so the slider is then added
                        // without one.
                        if (summary.getId() != View.NO_ID) lp.addRule(RelativeLayout.BELOW, summary.getId());
                        lp.topMargin = dp(itemView.getContext(), 12);
                        lp.bottomMargin = dp(itemView.getContext(), 4);
                        host.addView(slider, lp);
                    } else {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, h);
                        lp.topMargin = dp(itemView.getContext(), 12);
                        lp.bottomMargin = dp(itemView.getContext(), 4);
                        // Other parents get the slider at the child index right after the summary.
                        host.addView(slider, host.indexOfChild(summary) + 1, lp);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Depth-first search of the view tree that returns the first RateSlider found, or null when
     * there is none.
     */
    private static RateSlider findSlider(View v) {
        if (v instanceof RateSlider) return (RateSlider) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RateSlider s = findSlider(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest; for example, 44 dp at density 2.0
     * gives 88 px.
     */
    private static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }

    // Looks up a system colour resource by name, using the fallback when it
    // is missing.
    private static int sys(Context c, String name, int fallback) {
        try {
            // getIdentifier returns 0 for an unknown name, which falls through to the fallback, as
            // does any exception from the lookup or from getColor.
            int id = c.getResources().getIdentifier(name, "color", "android");
            if (id != 0) return c.getColor(id);
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Two-stop slider between 60 Hz and 120 Hz. The thumb can be tapped or
     * dragged; once it settles on a new stop, the peak refresh rate setting
     * is written.
     */
    static final class RateSlider extends View {
        private static final String[] LABELS = {"60Hz", "120Hz"};

        final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        /**
         * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so updates
         * only arrive while the slider is on screen.
         */
        final ContentObserver obs;
        /**
         * Colours are fixed at construction; cOn and cOff are the label colours under the thumb
         * and away from it.
         */
        final int cTrack, cThumb, cOn, cOff;
        int stop;                  // 0 = 60 Hz, 1 = 120 Hz
        /**
         * A float, so the thumb can sit between stops during drags and run past 0 or 1 while the
         * overshoot animation plays.
         */
        float pos;                 // thumb centre, in stops
        /**
         * Finger x and thumb position captured at ACTION_DOWN; every move is measured from them.
         */
        float downX, downPos;
        boolean dragging;
        ValueAnimator anim;

        RateSlider(Context c) {
            super(c);
            // Night mode is read once here, so a slider keeps its colours even if the mode changes
            // while it exists.
            boolean dark = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            // A fixed dark track while SuperDark is in effect.
            cTrack = dark && SuperDark.inEffect(c)
                    ? 0xFF161616 : sys(c,
                    dark ? "system_neutral2_800" : "system_neutral2_100",
                    dark ? 0xFF2F3033 : 0xFFE3E1EC);
            cThumb = sys(c, dark ? "system_accent1_200" : "system_accent1_600",
                    dark ? 0xFFB9C3FF : 0xFF4355B9);
            cOn = dark ? sys(c, "system_accent1_800", 0xFF22307A) : 0xFFFFFFFF;
            cOff = sys(c, dark ? "system_neutral2_200" : "system_neutral2_700",
                    dark ? 0xFFC6C5D0 : 0xFF46464F);
            track.setColor(cTrack);
            thumb.setColor(cThumb);
            ink.setTextSize(14f * c.getResources().getDisplayMetrics().scaledDensity);
            ink.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            ink.setTextAlign(Paint.Align.CENTER);
            // Starts on the stop that matches the stored setting, with the thumb already resting
            // there.
            stop = stopOf(peak(c));
            pos = stop;
            // Runs on the main thread and animates the thumb whenever the setting changes,
            // including changes written by choose().
            obs = new ContentObserver(new Handler(Looper.getMainLooper())) {
                public void onChange(boolean self) {
                    sync(true);
                }
            };
            setContentDescription("Refresh rate");
        }

        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                getContext().getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(PEAK), false, obs);
            } catch (Throwable ignored) {
            }
            // Syncs without animation on attach, so a slider reused after the setting changed
            // elsewhere starts on the right stop.
            sync(false);
        }

        protected void onDetachedFromWindow() {
            try {
                getContext().getContentResolver().unregisterContentObserver(obs);
            } catch (Throwable ignored) {
            }
            super.onDetachedFromWindow();
        }

        /** Moves the thumb to match the current setting, unless a drag is in progress. */
        void sync(boolean animate) {
            // While a drag is in progress the finger owns the thumb, and setting changes are not
            // applied to it.
            if (dragging) return;
            int s = stopOf(peak(getContext()));
            // Skips work when the stop is unchanged and the thumb rests within 0.001 of it; a
            // thumb left partway with the same stop is still moved.
            if (s == stop && Math.abs(pos - s) < 0.001f) return;
            stop = s;
            if (animate) slideTo(s);
            else {
                pos = s;
                invalidate();
            }
        }

        /**
         * Cancelling first makes the new animation start from wherever the thumb is now; with
         * tension 1.4 the thumb passes the target slightly before settling over 320 ms.
         */
        private void slideTo(int s) {
            if (anim != null) anim.cancel();
            anim = ValueAnimator.ofFloat(pos, s).setDuration(320);
            anim.setInterpolator(new OvershootInterpolator(1.4f));
            anim.addUpdateListener(a -> {
                pos = (float) a.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        /**
         * Always animates to the stop, but writes the setting and ticks only when the stop
         * actually changed.
         */
        private void choose(int s) {
            boolean moved = s != stop;
            stop = s;
            slideTo(s);
            if (moved) {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                // 60 Hz cap, or no cap for the highest rate.
                float hz = s == 0 ? 60f : Float.POSITIVE_INFINITY;
                try {
                    Settings.System.putFloat(getContext().getContentResolver(), PEAK, hz);
                } catch (Throwable ignored) {
                }
            }
        }

        public boolean onTouchEvent(MotionEvent e) {
            float w = getWidth();
            float half = w / 2f;
            // Before layout gives the view a width, touches cannot be mapped to stops and are left
            // unhandled.
            if (half <= 0) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancelling freezes pos, and downPos takes that value, so a drag starts from
                    // where the thumb visibly is.
                    if (anim != null) anim.cancel();
                    dragging = false;
                    downX = e.getX();
                    downPos = pos;
                    // Stops parents such as a scrolling list from taking over the gesture while
                    // the finger is down.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getX() - downX;
                    // Movement must pass 6 dp to count as a drag; anything smaller is treated as a
                    // tap on release.
                    if (!dragging && Math.abs(dx) > dp(getContext(), 6)) dragging = true;
                    if (dragging) {
                        // Half the view's width moves the thumb one stop; on a 400 px view a 120
                        // px drag from downPos 0 gives p 0.6, and p is clamped to 0..1.
                        float p = downPos + dx / half;
                        p = Math.max(0, Math.min(1, p));
                        // Ticks when the thumb crosses the midpoint; for example, pos going from
                        // 0.45 to 0.55 changes Math.round from 0 to 1.
                        if (Math.round(p) != Math.round(pos)) {
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        }
                        pos = p;
                        invalidate();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // Settle to the half under the thumb on drag, else to tap.
                    int s = dragging ? Math.round(pos) : (int) Math.max(0, Math.min(1, Math.floor(e.getX() / half)));
                    dragging = false;
                    int was = stop;
                    choose(s);
                    if (s == was) slideTo(s); // snap back even if nothing wrote
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                // A cancelled gesture writes nothing and returns the thumb to the last chosen
                // stop.
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    slideTo(stop);
                    return true;
            }
            return super.onTouchEvent(e);
        }

        protected void onDraw(Canvas c) {
            float w = getWidth();
            float h = getHeight();
            // A corner radius of half the height makes the track a pill; the thumb uses the same
            // radius minus the padding.
            float bar = h / 2f;
            float half = w / 2f;
            float pad = dp(getContext(), 3); // keeps the thumb clear of the track edge
            r.set(0, 0, w, h);
            c.drawRoundRect(r, bar, bar, track);
            // The thumb spans one half of the track shifted by pos halves: pos 0 fills the left
            // half, 1 the right and 0.5 the centre, each inset by pad.
            r.set(pos * half + pad, pad, pos * half + half - pad, h - pad);
            c.drawRoundRect(r, bar - pad, bar - pad, thumb);
            // Blend each label's colour by how far the thumb overlaps it.
            float baseline = bar - (ink.descent() + ink.ascent()) / 2f;
            for (int i = 0; i < 2; i++) {
                // over is 1 with the thumb on the label and 0 one stop away, and stays within 0..1
                // even when overshoot carries pos past a stop; at pos 0.25 the 60Hz label gets
                // 0.75 and the 120Hz label 0.25.
                float over = Math.max(0, 1 - Math.abs(pos - i));
                ink.setColor(blend(cOff, cOn, over));
                // Each label is centred in its own half, at one quarter and three quarters of the
                // width.
                c.drawText(LABELS[i], i * half + half / 2f, baseline, ink);
            }
        }

        /**
         * Mixes each channel linearly from a at t 0 to b at t 1, truncating the result and forcing
         * full opacity.
         */
        private static int blend(int a, int b, float t) {
            return Color.argb(255,
                    (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                    (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                    (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
        }
    }
}
