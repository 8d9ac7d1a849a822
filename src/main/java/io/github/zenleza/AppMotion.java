package io.github.zenleza;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.CopyOnWriteArrayList;

/**
    Cached view of the global animator duration scale. Animations count as
    disabled only when the scale is 0; registered listeners run whenever the
    setting changes.
**/
final class AppMotion {

    /**
     * Volatile because the observer writes on the main thread while enabled may be read from any
     * thread.
     */
    private static volatile boolean enabled = true;
    private static boolean watching;
    private static final CopyOnWriteArrayList<Runnable> listeners =
        new CopyOnWriteArrayList<>();

    /** Registers a listener that runs whenever the setting changes. **/
    static void watch(Runnable listener) {
        // Adding the same listener twice has no effect, so it still runs once per change.
        listeners.addIfAbsent(listener);
    }

    static void unwatch(Runnable listener) {
        listeners.remove(listener);
    }

    /** Whether animations are enabled; registers the settings observer on first use. **/
    static synchronized boolean enabled(Context context) {
        // The observer is registered once per process, on the application context so no activity
        // is retained.
        if (!watching) {
            Context application = context.getApplicationContext();
            read(application);
            application.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        read(application);
                        // The copy-on-write list lets listeners unwatch themselves while being
                        // notified.
                        for (Runnable listener : listeners)
                            listener.run();
                    }
                });
            watching = true;
        }
        return enabled;
    }

    private static void read(Context context) {
        // Any non-zero scale, including 0.5, counts as enabled; a missing setting defaults to 1.
        enabled = Settings.Global.getFloat(context.getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

}
