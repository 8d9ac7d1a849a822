/*
 * Keeps a frames-per-second label on screen while a secure setting equals 1. After
 * ActivityManagerService.systemReady it starts a worker thread, and its handler runs apply() once
 * after 8 s, then again on each setting change and each screen on, screen off or user-present
 * broadcast. apply() adds or removes the overlay window. While the window is attached, tick()
 * repeats every 120 ms: it hides the label when locked, moves the TaskFpsCallback to a newly
 * focused task, and updates the text.
 */
package io.github.zenleza;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.window.TaskFpsCallback;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

// Nakladka z licznikiem FPS zadania majacego fokus, uruchamiana w system_server.
final class ShowFps {
    static final String KEY = "zenleza_show_fps";

    private static volatile Context sContext;
    private static Handler sH;

    private static TextView sView;
    private static WindowManager sWm;
    private static Object sCallback;
    /**
     * -1 means no task is tracked.
     */
    private static int sTask = -1;
    /**
     * -1 means no report yet for the current task and shows "-- FPS"; sAt holds the uptime of the
     * last report.
     */
    private static volatile float sFps = -1f;
    private static volatile long sAt;
    private static String sShown;
    /**
     * True only while the view is attached; show() and hide() use it to ignore repeated calls.
     */
    private static boolean sRunning;

    private ShowFps() {
    }

    // Start po gotowosci ActivityManagerService, z jego kontekstem.
    static void installSystem(ClassLoader classes) {
        try {
            Class<?> ams = Xp.findClass(
                    "com.android.server.am.ActivityManagerService", classes);
            Xp.hookAllMethods(ams, "systemReady", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        Context context = (Context) Xp.getObjectField(
                                param.thisObject, "mContext");
                        start(context);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the first non-null context is used, and later calls return at once. The observer and
     * receiver both run on the worker handler, so apply() and tick() share one thread.
     */
    private static synchronized void start(Context context) {
        if (sContext != null || context == null) return;
        sContext = context;

        final HandlerThread worker = new HandlerThread("ZenleZaFps");
        worker.start();
        final Handler h = new Handler(worker.getLooper());
        sH = h;

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                apply();
            }
        }, 8000L);

        try {
            context.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY), false,
                    new ContentObserver(h) {
                        @Override
                        public void onChange(boolean selfChange) {
                            apply();
                        }
                    });

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            apply();
                        }
                    });
                }
            }, filter, null, h);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The overlay is on only when the setting is exactly 1; an absent value reads as 0, and a read
     * error counts as off.
     */
    private static boolean wanted() {
        try {
            return Settings.Secure.getInt(sContext.getContentResolver(), KEY, 0) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void apply() {
        if (wanted()) {
            show();
        } else {
            hide();
        }
    }

    private static int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, sContext.getResources().getDisplayMetrics()));
    }

    /**
     * Adds a non-focusable, non-touchable label in the top-end corner, 10 dp from the edge and 4
     * dp below the platform status_bar_height, or 4 dp from the top if that resource is absent.
     * The cutout mode and the privateFlags bit are set by reflection and skipped if unavailable.
     * If anything throws, sRunning stays false, so the next apply() tries again.
     */
    private static void show() {
        if (sRunning) return;
        try {
            Context context = sContext;
            sWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            TextView view = new TextView(context);
            view.setTextColor(0xFFFFFFFF);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            view.setPadding(dp(8), dp(3), dp(8), dp(3));

            GradientDrawable background = new GradientDrawable();
            background.setColor(0x99000000);
            background.setCornerRadius(dp(10));
            view.setBackground(background);
            view.setText("-- FPS");

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    2015, // TYPE_SECURE_SYSTEM_OVERLAY
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.END | Gravity.TOP;

            int status = 0;
            try {
                int id = context.getResources().getIdentifier(
                        "status_bar_height", "dimen", "android");
                status = id != 0
                        ? context.getResources().getDimensionPixelSize(id) : 0;
            } catch (Throwable ignored) {
            }
            params.x = dp(10);
            params.y = status + dp(4);
            params.setTitle("ZenleZaFps");
            try {
                WindowManager.LayoutParams.class
                        .getField("layoutInDisplayCutoutMode")
                        .setInt(params, 3); // ALWAYS
            } catch (Throwable ignored) {
            }
            try {
                Xp.setObjectField(params, "privateFlags",
                        ((Integer) Xp.getObjectField(params, "privateFlags"))
                                | 0x00000010);
            } catch (Throwable ignored) {
            }

            // Added already hidden when locked; tick() switches visibility after that.
            if (locked()) view.setVisibility(View.GONE);
            sWm.addView(view, params);
            sView = view;
            sRunning = true;
            tick();
        } catch (Throwable ignored) {
            sRunning = false;
        }
    }

    /**
     * Unregisters and clears sTask, so the next show() registers again for whichever task then has
     * focus.
     */
    private static void hide() {
        if (!sRunning) return;
        sRunning = false;
        unregister();
        sTask = -1;
        try {
            if (sView != null) sWm.removeViewImmediate(sView);
        } catch (Throwable ignored) {
        }
        sView = null;
        sShown = null;
    }

    private static void tick() {
        if (!sRunning) return;
        try {
            boolean lock = locked();
            // This reads as (visibility == VISIBLE) == lock, so visibility changes only when it
            // disagrees with the lock state; for example, a visible label while locked becomes
            // GONE.
            if (sView != null && sView.getVisibility() == View.VISIBLE == lock) {
                sView.setVisibility(lock ? View.GONE : View.VISIBLE);
            }

            if (!lock) {
                int task = focusedTask();
                // On a focus change the old callback is dropped and sFps is reset, so the label
                // shows "-- FPS" until the new task reports; a task of -1 registers nothing.
                if (task != sTask) {
                    unregister();
                    sTask = task;
                    sFps = -1f;
                    if (task >= 0) register(task);
                }
                refresh();
            }
        } catch (Throwable ignored) {
        }
        // Reposted even after an error, so the loop ends only through the sRunning check after
        // hide().
        sH.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 120L);
    }

    private static void refresh() {
        float fps = sFps;
        // A report older than 700 ms shows as 0; for example, a last report of 60 made 1 s ago
        // shows "0 FPS". The view's text is set only when it changes.
        if (fps >= 0f && android.os.SystemClock.uptimeMillis() - sAt > 700L) {
            fps = 0f;
        }
        String text = fps < 0f ? "-- FPS" : Math.round(fps) + " FPS";
        if (sView != null && !text.equals(sShown)) {
            sView.setText(text);
            sShown = text;
        }
    }

    /**
     * Locked means the keyguard is showing or the screen is not interactive; an error counts as
     * unlocked.
     */
    private static boolean locked() {
        try {
            KeyguardManager keyguard = (KeyguardManager)
                    sContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguard != null && keyguard.isKeyguardLocked()) return true;
            PowerManager power = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
            return power != null && !power.isInteractive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * When the focused root task has children, the last entry of childTaskIds is used, otherwise
     * the root's own taskId. No focused task or any failure gives -1.
     */
    private static int focusedTask() {
        try {
            Class<?> atm = Class.forName("android.app.ActivityTaskManager");
            Object service = atm.getMethod("getService").invoke(null);
            Object root = Xp.callMethod(service, "getFocusedRootTaskInfo");
            if (root == null) return -1;
            try {
                int[] children = (int[]) Xp.getObjectField(root, "childTaskIds");
                if (children != null && children.length > 0) {
                    return children[children.length - 1];
                }
            } catch (Throwable ignored) {
            }
            return (Integer) Xp.getObjectField(root, "taskId");
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The executor posts to the worker handler, and the callback posts refresh() there too, so
     * sFps changes and label updates share the thread that runs tick(). On failure sCallback stays
     * null and the label keeps "-- FPS".
     */
    private static void register(int task) {
        try {
            final TaskFpsCallback callback = new TaskFpsCallback() {
                @Override
                public void onFpsReported(float fps) {
                    sFps = fps;
                    sAt = android.os.SystemClock.uptimeMillis();
                    Handler h = sH;
                    if (h != null) h.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            };
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    Handler h = sH;
                    if (h != null) h.post(command);
                }
            };
            Method method = WindowManager.class.getMethod("registerTaskFpsCallback",
                    int.class, Executor.class,
                    Class.forName("android.window.TaskFpsCallback"));
            method.invoke(sWm, task, executor, callback);
            sCallback = callback;
        } catch (Throwable ignored) {
            sCallback = null;
        }
    }

    /**
     * sCallback is cleared even when the reflective call fails, so the same callback is never
     * passed here twice.
     */
    private static void unregister() {
        if (sCallback == null) return;
        try {
            Method method = WindowManager.class.getMethod("unregisterTaskFpsCallback",
                    Class.forName("android.window.TaskFpsCallback"));
            method.invoke(sWm, sCallback);
        } catch (Throwable ignored) {
        }
        sCallback = null;
    }
}
