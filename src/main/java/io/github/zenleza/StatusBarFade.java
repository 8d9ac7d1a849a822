/*
 * Fades the SystemUI status-bar window views out and back in through setTransitionAlpha. send
 * broadcasts a hide or show request to the systemui package. Inside SystemUI, a constructor
 * callback on StatusBarWindowView records each window weakly and registers one receiver, once, for
 * that request and for screen-off. The receiver calls fade, which runs on the main looper,
 * animates the shared level toward 0 or 1, and applies each step to every live window.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*
 * Fades the SystemUI status-bar windows through their transition alpha when
 * a request broadcast arrives.
 */
final class StatusBarFade {
    /**
     * The same action string is used by send and by the receiver's filter.
     */
    static final String ACTION = "io.github.zenleza.STATUS_BAR_FADE";
    /**
     * Weak references let discarded windows be collected, and apply prunes the cleared ones; all
     * access synchronizes on the list.
     */
    private static final List<WeakReference<View>> windows = new ArrayList<>();
    private static boolean registered;
    private static Method setTransitionAlpha;
    /**
     * Last applied alpha; each new fade starts from it, so a reversal in mid-fade continues from
     * the current value.
     */
    private static float level = 1f;
    private static ValueAnimator running;

    private StatusBarFade() { }

    static void send(Context context, boolean hide) {
        try {
            Intent request = new Intent(ACTION)
                .setPackage("com.android.systemui")
                .putExtra("hide", hide);
            // The foreground flag lets the receiver run at foreground priority.
            request.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            context.sendBroadcast(request);
        } catch (Throwable ignored) { }
    }

    static void installSystemUi(ClassLoader loader) {
        try {
            Xp.hookAllConstructors(Xp.findClass(
                "com.android.systemui.statusbar.window.StatusBarWindowView", loader),
                new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param param) {
                        try {
                            View view = (View) param.thisObject;
                            synchronized (windows) {
                                windows.add(new WeakReference<>(view));
                            }
                            register(view.getContext());
                        } catch (Throwable ignored) {
                        }
                    }
                });
        } catch (Throwable ignored) {
        }
    }

    private static void register(Context context) {
        // registered is set before the attempt and cleared only when both registration calls fail,
        // so a later window can retry.
        if (registered) {
            return;
        }
        registered = true;
        // Uses the given context itself when it has no application context.
        final Context receiverContext = context.getApplicationContext() != null
            ? context.getApplicationContext() : context;
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Screen off always restores the status bar.
                    fade(false);
                    return;
                }
                fade(intent.getBooleanExtra("hide", false));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            // The three-argument registerReceiver is called reflectively with RECEIVER_EXPORTED so
            // a broadcast from another package is accepted; if lookup or call fails, the
            // two-argument form is tried.
            Method register = Context.class.getMethod("registerReceiver",
                BroadcastReceiver.class, IntentFilter.class, int.class);
            register.invoke(receiverContext, receiver, filter, Context.RECEIVER_EXPORTED);
        } catch (Throwable ignored) {
            try {
                receiverContext.registerReceiver(receiver, filter);
            } catch (Throwable ignoredToo) {
                registered = false;
            }
        }
    }

    private static void fade(final boolean hide) {
        // Posting to the main looper keeps the animator and the view updates on the main thread,
        // whatever thread delivered the broadcast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                final float target = hide ? 0f : 1f;
                // Cancelling leaves level at its last animated value; e.g. a hide stopped at 0.4
                // and then reversed animates from 0.4 to 1 over 220 ms.
                if (running != null) {
                    running.cancel();
                }
                // At the target already, the value is applied at once, which also reaches windows
                // recorded since the last fade.
                if (Math.abs(level - target) < 0.001f) {
                    apply(target);
                    return;
                }
                running = ValueAnimator.ofFloat(level, target);
                // Hiding takes 160 ms and showing 220 ms, both on the same easing curve.
                running.setDuration(hide ? 160 : 220);
                running.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
                running.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator animator) {
                        level = (Float) animator.getAnimatedValue();
                        apply(level);
                    }
                });
                running.start();
            }
        });
    }

    private static void apply(float value) {
        synchronized (windows) {
            // Walking backward lets cleared references be removed by index without skipping
            // entries.
            for (int i = windows.size() - 1; i >= 0; i--) {
                View view = windows.get(i).get();
                if (view == null) {
                    windows.remove(i);
                    continue;
                }
                try {
                    // The reflected method is cached after the first successful lookup; a failed
                    // lookup or call skips only that view.
                    Method method = setTransitionAlpha;
                    if (method == null) {
                        method = View.class.getMethod("setTransitionAlpha", float.class);
                        setTransitionAlpha = method;
                    }
                    method.invoke(view, value);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
