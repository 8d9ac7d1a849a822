package io.github.zenleza;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The on/off secure settings the hooks read: 0 is off, any other number on. */
final class Feature {
    private Feature() {
    }

    // The switches whose hooks count an absent setting as on.
    private static final Set<String> ON_WHILE_ABSENT = new HashSet<>(Arrays.asList(
            "zenleza_adblock", "zenleza_google_feed_ads", "zenleza_watch_esim_qr",
            "zenleza_privacy_enabled", "zenleza_privacy_protect", "zenleza_fast_screenshot",
            "zenleza_screenshot_doodles", "zenleza_screenshot_free_crop", "zenleza_photos_doodles"));

    /** The value a key has while its setting is absent. */
    static int defaultFor(String key) {
        // Used only while the setting is absent; a stored 0 still means off.
        return ON_WHILE_ABSENT.contains(key) ? 1 : 0;
    }

    static boolean on(Context context, String key) {
        return Settings.Secure.getInt(context.getContentResolver(), key, defaultFor(key)) != 0;
    }

    /** One switch read once, then again only when its setting changes. */
    static final class Cached {
        private final String key;
        private volatile Boolean value;

        Cached(String key) {
            this.key = key;
        }

        boolean on(Context context) {
            // The volatile read lets every call after the first skip the lock.
            Boolean cached = value;
            if (cached != null) return cached;
            synchronized (this) {
                // Checked again under the lock so only one observer is ever registered per Cached.
                if (value == null) {
                    context.getContentResolver().registerContentObserver(
                            Settings.Secure.getUriFor(key), false,
                            new ContentObserver(new Handler(Looper.getMainLooper())) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    // Runs on the main looper and re-reads the setting, so a
                                    // deleted setting falls back to defaultFor.
                                    value = Feature.on(context, key);
                                }
                            });
                    // The observer is registered before the first read, so a change between the
                    // two is not missed.
                    value = Feature.on(context, key);
                }
                return value;
            }
        }
    }
}
