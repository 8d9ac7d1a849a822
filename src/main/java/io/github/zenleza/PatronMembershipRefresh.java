/*
 * Re-checks membership through PatronAccess.refresh while an Activity is resumed. resume starts a
 * round when the user just joined, or when membership is not stored as "paid" and 30 s have passed
 * since the last attempt. check runs up to four attempts, spaced by growing delays. The generation
 * counter makes callbacks from an older round, or from before pause, return without effect.
 */
package io.github.zenleza;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class PatronMembershipRefresh {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean active;
    private boolean joined;
    private int generation;
    private int attempts;
    /**
     * Set 30 s in the past so the first resume passes the throttle even when elapsedRealtime is
     * still small.
     */
    private long lastAttempt = -30_000L;
    private Runnable retry;

    PatronMembershipRefresh(Activity screen) { activity = screen; }

    void resume(boolean justJoined) {
        active = true;
        if (!PatronAccess.loggedIn(activity) || PatronAccess.offline(activity)) return;
        boolean knownPaid = "paid".equals(PatronAccess.prefs(activity).getString("membership", ""));
        if (justJoined || (!knownPaid && SystemClock.elapsedRealtime() - lastAttempt >= 30_000L)) {
            if (retry != null) main.removeCallbacks(retry);
            joined = justJoined;
            attempts = 0;
            // Bumping generation invalidates any refresh callback still carrying the previous
            // token.
            check(++generation);
        }
    }

    // Retries with growing delays until the membership shows as unlocked
    private void check(int token) {
        if (!active || token != generation || activity.isFinishing() || activity.isDestroyed()
                || !PatronAccess.loggedIn(activity) || PatronAccess.offline(activity)) return;
        lastAttempt = SystemClock.elapsedRealtime();
        attempts++;
        PatronAccess.refresh(activity, () -> {
            if (!active || token != generation || activity.isFinishing() || activity.isDestroyed()) return;
            if (PatronAccess.unlocked()) {
                if (joined) {
                    joined = false;
                    // Opens PatronPaper with 2 once per join; clearing joined stops later
                    // successes from opening it again.
                    PatronPaper.open(activity, 2, null);
                }
            } else if (PatronAccess.loggedIn(activity) && attempts < 4) {
                // attempts is counted before the refresh, so failures wait 3 s, 8 s, then 15 s,
                // and after the fourth attempt retries stop.
                long delay = attempts == 1 ? 3_000L : attempts == 2 ? 8_000L : 15_000L;
                retry = () -> check(token);
                main.postDelayed(retry, delay);
            }
        });
    }

    void pause() {
        active = false;
        generation++;
        if (retry != null) main.removeCallbacks(retry);
        retry = null;
    }
}
