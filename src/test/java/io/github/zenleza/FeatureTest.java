package io.github.zenleza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onOffAndAbsent() {
        Settings.Secure.putInt(context.getContentResolver(), "zenleza_recents_lock", 1);
        assertTrue(Feature.on(context, "zenleza_recents_lock"));
        Settings.Secure.putInt(context.getContentResolver(), "zenleza_recents_lock", 0);
        assertFalse(Feature.on(context, "zenleza_recents_lock"));
        // Absent: off, but for the switches whose hooks count an absent setting as on.
        assertFalse(Feature.on(context, "zenleza_files_sort"));
        assertTrue(Feature.on(context, "zenleza_adblock"));
    }

    @Test
    public void cachedFollowsTheSetting() {
        Feature.Cached cached = new Feature.Cached("zenleza_files_sort");
        assertFalse(cached.on(context));
        Settings.Secure.putInt(context.getContentResolver(), "zenleza_files_sort", 1);
        ShadowLooper.idleMainLooper();
        assertTrue(cached.on(context));
    }
}
