/*
 * Keeps a signed membership pass in an Android secure setting and in app preferences, and turns
 * paid features on or off from whether that pass verifies. verify checks an ES256 token against an
 * embedded public key, the device id, fixed claim values and time windows, and reconcile applies
 * the result under one lock by writing settings through Root, toggling AdBlock and notifying
 * watchers. Network work (refresh, sign-in acceptance, profile lookup, logout) runs in order on
 * one background thread, and blocker changes run on another. The refreshing flag and
 * refreshWaiters share the class monitor, and listeners are always notified on the main thread.
 */
package io.github.zenleza;

import java.net.HttpURLConnection;

final class PatronAccess {
    /**
     * Name of the secure setting that holds the active pass; the preferences file uses the same
     * string as its name.
     */
    static final String KEY = "zenleza_patron";
    /**
     * Seconds in a day, so 35 * DAY is 3,024,000 and 7 * DAY is 604,800.
     */
    private static final long DAY = 86400;

    /**
     * One thread, so refresh, accept, profile loading and logout never overlap and run in the
     * order they were submitted.
     */
    private static final java.util.concurrent.ExecutorService NET =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Runs AdBlock changes off the caller's thread; blockerRunning allows at most one queued or
     * running task.
     */
    private static final java.util.concurrent.ExecutorService BLOCKER =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Serializes reconcile so unlocked, the stored pass and the feature settings are updated
     * together.
     */
    private static final Object APPLY = new Object();

    /**
     * resume queues reconcile work here, and a caller's ready callback can queue behind that work.
     */
    private static final java.util.concurrent.ExecutorService RECONCILE =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * True while a reconcile queued by resume has not finished, so repeated resume calls do not
     * pile up work.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean reconcilePending =
            new java.util.concurrent.atomic.AtomicBoolean();
    private static final java.util.concurrent.atomic.AtomicBoolean blockerRunning =
            new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Iteration walks a snapshot, so a listener may call unwatch from inside its own callback.
     */
    private static final java.util.concurrent.CopyOnWriteArrayList<Runnable> listeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Guarded by the class monitor together with refreshWaiters; true while a refresh request is
     * in flight.
     */
    private static boolean refreshing;
    private static final java.util.ArrayList<Runnable> refreshWaiters = new java.util.ArrayList<>();
    /**
     * Packages force-stopped by refreshPremiumApps so they restart and pick up changed settings.
     */
    static final String[] PREMIUM_APPS = {"com.android.chrome", "com.google.android.apps.magazines",
            "com.google.android.dialer", "com.google.android.googlequicksearchbox"};

    /**
     * Entitlement from the last reconcile; volatile because it is written on worker threads and
     * read anywhere.
     */
    private static volatile boolean unlocked;
    private static volatile boolean initialized;
    static boolean initialized() { return initialized; }

    /**
     * When a reconcile is already pending, ready is queued on the same single-thread executor, so
     * it is posted to the main thread only after that pending reconcile has finished.
     */
    static void resume(android.content.Context context, Runnable ready) {
        final var c = context.getApplicationContext();
        if (!reconcilePending.compareAndSet(false, true)) {
            if (ready != null) RECONCILE.execute(() -> MAIN.post(ready));
            return;
        }
        RECONCILE.execute(() -> {
            try {
                reconcile(c);
            } finally {
                reconcilePending.set(false);
                if (ready != null) MAIN.post(ready);
            }
        });
    }

    private PatronAccess() {}

    static boolean unlocked() { return unlocked; }
    /**
     * Private preferences holding the pass, the device id, the clock floor, the timestamps and the
     * profile name.
     */
    static android.content.SharedPreferences prefs(android.content.Context c) {
        return c.getSharedPreferences("zenleza_patron", android.content.Context.MODE_PRIVATE);
    }
    /**
     * Settings keys that represent paid features.
     */
    static boolean protectedKey(String k) {
        return "zenleza_call_recording".equals(k)
                || "zenleza_google_feed_ads".equals(k)
                || "zenleza_watch_esim_qr".equals(k);
    }
    /**
     * The eSIM QR key is decided by EsimPurchase; every other key follows the membership state.
     */
    static boolean allowed(android.content.Context c, String k) {
        // The eSIM QR feature has its own purchase.
        return "zenleza_watch_esim_qr".equals(k)
                ? EsimPurchase.unlocked(c)
                : unlocked();
    }

    static boolean protectedPage(String page) {
        return "google_dialer".equals(page) || "google_app".equals(page);
    }

    /**
     * 32 random bytes in unpadded URL-safe Base64 give 43 characters, the same length the sid
     * claim must have.
     */
    static String random() {
        var b = new byte[32];
        new java.security.SecureRandom().nextBytes(b);
        return android.util.Base64.encodeToString(b, android.util.Base64.URL_SAFE
                | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
    }

    /**
     * Synchronized so two first callers cannot each create a different id; commit writes
     * synchronously, so the id is stored before any pass is compared with it.
     */
    static synchronized String device(android.content.Context c) {
        var id = prefs(c).getString("device", null);
        if (id == null) {
            id = random();
            prefs(c).edit().putString("device", id).commit();
        }
        return id;
    }

    /**
     * addIfAbsent keeps a Runnable registered twice from running twice per change.
     */
    static void watch(Runnable r) { listeners.addIfAbsent(r); }
    static void unwatch(Runnable r) { listeners.remove(r); }

    /**
     * Posts to the main looper, so listeners run on the UI thread even when changes come from
     * workers.
     */
    static void changed() {
        MAIN.post(() -> {
            for (var listener : listeners) listener.run();
        });
    }

    /**
     * Any failure reports online, which makes verify reject an expired pass instead of using the
     * offline grace.
     */
    static boolean offline(android.content.Context c) {
        try {
            var manager = (android.net.ConnectivityManager)
                    c.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            var network = manager.getActiveNetworkInfo();
            return network == null || !network.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches the encoding of JWT segments and of random(); malformed input makes Base64.decode
     * throw.
     */
    static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.URL_SAFE
                | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
    }

    // Android's SHA256withECDSA verifies ASN.1, while JWT carries fixed IEEE P1363.
    static byte[] der(byte[] p) throws Exception {
        // A P1363 signature is r followed by s, 32 bytes each; any other length is rejected.
        if (p.length != 64) throw new Exception("signature");
        var body = new java.io.ByteArrayOutputStream();
        for (int o = 0; o < 2; o++) {
            int start = o * 32;
            // Positive DER integers require one-byte padding when the high bit is set.
            int offset = start;
            while (offset < start + 31 && p[offset] == 0) offset++;
            // Example: r = 00 00 9F … skips two zero bytes, leaving len 30; 0x9F has its high bit
            // set, so pad is 1 and the integer is written as 02 1F 00 9F …. The scan stops at
            // start + 31, so at least one byte is always kept.
            int pad = (p[offset] & 0x80) != 0 ? 1 : 0, len = start + 32 - offset;
            body.write(2);
            // Each integer is at most 33 bytes, so the short-form single-byte length fits.
            body.write(len + pad);
            if (pad != 0) body.write(0);
            body.write(p, offset, len);
        }
        var bytes = body.toByteArray();
        var out = new java.io.ByteArrayOutputStream();
        // The SEQUENCE body is at most 2 × 35 = 70 bytes, so one length byte is enough here too.
        out.write(0x30);
        out.write(bytes.length);
        out.write(bytes);
        return out.toByteArray();
    }

    /**
     * Public form that enforces expiry; slowClock true rejects any pass past exp regardless of
     * connectivity.
     */
    static org.json.JSONObject verify(android.content.Context c, String jwt, boolean slowClock)
            throws Exception {
        return verify(c, jwt, slowClock, false);
    }

    private static org.json.JSONObject verify(
            android.content.Context c, String jwt, boolean slowClock, boolean ignoreExpiry)
            throws Exception {
        // Requires three non-empty base64url segments and at most 4096 characters, so split always
        // yields exactly three parts.
        if (!configured() || jwt == null || jwt.length() > 4096
                || !jwt.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
            throw new Exception("pass");
        var parts = jwt.split("\\.");
        var header = new org.json.JSONObject(new String(decode(parts[0]), "UTF-8"));
        // Only the ES256 JWT header is accepted, so the algorithm cannot be chosen by the token.
        if (!"ES256".equals(header.optString("alg")) || !"JWT".equals(header.optString("typ")))
            throw new Exception("algorithm");
        // The signature is verified against the key embedded here, so only tokens signed with its
        // private key are accepted.
        var signer = java.security.Signature.getInstance("SHA256withECDSA");
        signer.initVerify(java.security.KeyFactory.getInstance("EC").generatePublic(
                new java.security.spec.X509EncodedKeySpec(android.util.Base64.decode(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4ocnJHRXyk3q1n1c9EC+5RIVJIdbdeObXFd6VIJDxpxcy9LdIa7jvnXh9TANY6lpvgen2c3/Hgm1hetm6f1OZg==",
                android.util.Base64.DEFAULT))));
        // The signed input is the header and payload text as received, not re-encoded JSON.
        signer.update((parts[0] + "." + parts[1]).getBytes("UTF-8"));
        if (!signer.verify(der(decode(parts[2])))) throw new Exception("signature");
        var claims = new org.json.JSONObject(new String(decode(parts[1]), "UTF-8"));
        // The clock floor stored in preferences keeps a device clock set backwards from reopening
        // an already passed window.
        long local = System.currentTimeMillis() / 1000, last = prefs(c).getLong("clock", 0);
        // Never let the clock run back before the latest accepted time.
        long now = Math.max(local, last);
        // entitled only has to be a boolean here; a valid pass with entitled false still returns,
        // and callers check the value.
        if (!(claims.get("entitled") instanceof Boolean)) throw new Exception("entitlement");
        // Claims must fit fixed windows: with iat = T, exp must be T + 3,024,000 and offline_until
        // exp + 604,800. iat may lead now by at most 300 seconds. Past exp, the pass is kept only
        // when expiry is ignored or when the clock is not slow and the device is offline, and
        // never past offline_until. getLong throws when a claim is missing.
        long issued = claims.getLong("iat"), expires = claims.getLong("exp"),
                offlineUntil = claims.getLong("offline_until");
        // An expired pass is still accepted while offline, up to offline_until.
        if (claims.optInt("v") != 1
                || !"zenleza-patron".equals(claims.optString("iss"))
                || !"io.github.exampledev.zenleza".equals(claims.optString("aud"))
                || !"PATREON_CAMPAIGN_ID".equals(claims.optString("campaign"))
                || !device(c).equals(claims.optString("did"))
                || !claims.optString("sub").matches("[0-9]+")
                || !claims.optString("sid").matches("[A-Za-z0-9_-]{43}")
                || issued > now + 300
                || expires - issued != 35 * DAY
                || offlineUntil - expires != 7 * DAY
                || now > offlineUntil
                || !ignoreExpiry && now > expires && (slowClock || !offline(c)))
            throw new Exception("claims");
        // Reached only after every check passes, so the clock floor advances only on accepted
        // passes, including those verified with expiry ignored.
        prefs(c).edit().putLong("clock", now).apply();
        return claims;
    }

    /**
     * initialized turns true once the first reconcile has finished, whatever its outcome.
     */
    static void reconcile(android.content.Context c) {
        synchronized (APPLY) {
            reconcileLocked(c);
            initialized = true;
        }
    }

    private static void reconcileLocked(android.content.Context c) {
        // Android Settings is canonical; the stored pass is the fallback.
        var values = Root.run("settings get secure " + KEY);
        // The setting wins when Root returns output; otherwise the pass stored in preferences is
        // used. An unset setting prints null, which then fails verify.
        var active = values != null && !values.isEmpty() ? values.get(0).trim()
                : prefs(c).getString("pass", "");
        // After logout the setting is deleted and the pass is treated as empty, so a stale setting
        // cannot restore the unlock.
        if (prefs(c).getBoolean("signed_out", false)) {
            if (!"null".equals(active) && active.length() > 0)
                Root.run("settings delete secure " + KEY);
            active = "";
        }
        // claims stays null when verify throws; non-null with valid false means a genuine pass
        // whose entitled is false.
        org.json.JSONObject claims = null;
        boolean valid;
        try {
            claims = verify(c, active, false);
            valid = claims.optBoolean("entitled", false);
        } catch (Exception e) { valid = false; }
        // Stored before the write so listeners hear only about real transitions.
        boolean previous = unlocked;
        unlocked = valid;
        if (valid) {
            prefs(c).edit().putString("pass", active).apply();
            // Enabling feed ads with their blocker is applied once as the paid default.
            if (!prefs(c).getBoolean("defaults_applied", false)) {
                // defaults_applied is set only when Root succeeded, so a failed write is retried
                // on the next reconcile.
                if (Root.run("settings put secure zenleza_google_feed_ads 1") != null) {
                    prefs(c).edit().putBoolean("defaults_applied", true).apply();
                    updateBlocker(c, true);
                }
            } else {
                updateBlocker(c, false);
            }
            // A weekly job also triggers refreshes. Below, 7 * DAY * 1_000 is 604,800,000 ms since
            // the last check, while exp is compared in seconds, so a pass within 604,800 seconds
            // of exp is refreshed.
            schedule(c);
            // Refresh weekly, or once the pass is within a week of expiring.
            if (System.currentTimeMillis() - prefs(c).getLong("checked", 0L) > 7 * DAY * 1_000
                    || claims.optLong("exp") - System.currentTimeMillis() / 1_000L < 7 * DAY)
                refresh(c);
        } else {
            // The setting is deleted only for a signed pass that says not entitled; a pass that
            // failed verification is left as it is.
            if (claims != null && !claims.optBoolean("entitled", false))
                Root.run("settings delete secure " + KEY);
            // Paid features are switched off every time the pass is not valid.
            Root.run("settings put secure zenleza_call_recording 0; settings put secure zenleza_google_feed_ads 0");
            if (AdBlock.isOn()) AdBlock.setEnabled(c, false);
            // Cleared so the paid defaults are applied again when entitlement returns.
            prefs(c).edit().putBoolean("defaults_applied", false).apply();
            // Keep a genuine but expired or unentitled pass so it can still be refreshed.
            if (configured() && !offline(c)) {
                try {
                    // Checks the signature and claims but ignores expiry, so a genuine expired
                    // pass is kept as the credential for refresh.
                    verify(c, active, false, true);
                    prefs(c).edit().putString("pass", active).apply();
                    if (System.currentTimeMillis() - prefs(c).getLong("checked", 0L)
                            > 7 * DAY * 1_000) {
                        refresh(c);
                    }
                } catch (Exception ignored) {}
            }
        }
        // Listeners are told only when unlocked flips.
        if (previous != valid) changed();
    }

    private static void updateBlocker(android.content.Context context,
            boolean refreshAfter) {
        // A call made while a blocker task is queued or running is dropped, not deferred.
        if (!blockerRunning.compareAndSet(false, true)) return;
        final var c = context.getApplicationContext();
        BLOCKER.execute(() -> {
            try {
                // Reads the setting again through Root, so the blocker follows the latest stored
                // pass rather than the caller's view.
                if (valid(c)) {
                    // refreshAfter forces a full enable; otherwise ensure is used when the blocker
                    // is already on.
                    if (refreshAfter || !AdBlock.isOn()) AdBlock.setEnabled(c, true);
                    else AdBlock.ensure(c);
                    // Set by a first purchase, so premium apps restart only once the blocker is
                    // up.
                    if (prefs(c).getBoolean("refresh_after_blocker", false)) {
                        prefs(c).edit().remove("refresh_after_blocker").apply();
                        refreshPremiumApps(c);
                    }
                }
            } finally {
                // Runs even after an exception, so the blocker ends up off whenever the pass is no
                // longer valid.
                if (!valid(c) && AdBlock.isOn()) AdBlock.setEnabled(c, false);
                blockerRunning.set(false);
            }
        });
    }

    static void refresh(android.content.Context c) { refresh(c, null); }

    /**
     * True when the stored pass is genuine, even if expired, and the user is marked as logged in.
     */
    static boolean hasSession(android.content.Context c) {
        try {
            verify(c, prefs(c).getString("pass", ""), false, true);
            return loggedIn(c);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns exp in epoch seconds, or 0 when there is no verifiable stored pass.
     */
    static long passExpiry(android.content.Context c) {
        try {
            return verify(c, prefs(c).getString("pass", ""), false, true).getLong("exp");
        } catch (Exception ignored) {
            return 0;
        }
    }

    static String membershipMessage(android.content.Context c) {
        return "free".equals(prefs(c).getString("membership", ""))
                ? "You’re a free member. Choose the paid tier to unlock"
                : "No paid membership found. Choose the paid tier to unlock.";
    }

    /**
     * Builds one shell line such as am force-stop com.android.chrome;am force-stop …; and sends it
     * in a single Root call.
     */
    static void refreshPremiumApps(android.content.Context c) {
        boolean onCall = false; // A live dialer call must not be disconnected.
        try {
            var audio = (android.media.AudioManager)
                    c.getSystemService(android.content.Context.AUDIO_SERVICE);
            var mode = audio == null ? android.media.AudioManager.MODE_NORMAL
                    : audio.getMode();
            // Ringing counts as a call, so an incoming call is not interrupted either; if the
            // audio query fails, onCall stays false.
            onCall = mode == android.media.AudioManager.MODE_IN_CALL
                    || mode == android.media.AudioManager.MODE_IN_COMMUNICATION
                    || mode == android.media.AudioManager.MODE_RINGTONE;
        } catch (Throwable ignored) {}
        var command = new StringBuilder();
        for (var app : PREMIUM_APPS) {
            if (onCall && "com.google.android.dialer".equals(app)) continue;
            command.append("am force-stop ").append(app).append(';');
        }
        if (command.length() > 0) Root.run(command.toString());
    }

    private static void savePass(android.content.Context c, String pass,
            org.json.JSONObject claims) throws Exception {
        savePass(c, pass, claims, false);
    }

    /**
     * Callers pass a string that verify has already accepted, so the pass holds only base64url
     * characters and dots inside the single quotes.
     */
    private static void savePass(android.content.Context c, String pass,
            org.json.JSONObject claims, boolean firstPurchase) throws Exception {
        boolean activate = claims.optBoolean("entitled", false);
        String command = activate
                ? "settings put secure " + KEY + " '" + pass + "'"
                : "settings delete secure " + KEY;
        // When Root fails nothing is saved, and the message becomes the caller's error text.
        if (Root.run(command) == null)
            throw new Exception("Root access is needed to save membership changes.");
        // Records the check time used by the weekly refresh rule and clears signed_out, so
        // reconcile will use the setting again.
        prefs(c).edit().putString("pass", pass)
                .putLong("checked", System.currentTimeMillis())
                .putBoolean("logged_in", true).remove("signed_out")
                .putString("membership", claims.optString("membership",
                        activate ? "paid" : "none"))
                .remove("refresh_error").apply();
        // A first sign-in applies the paid defaults; premium apps restart once the
        // blocker is up.
        if (firstPurchase && activate) {
            // Turns both paid features on and leaves defaults_applied false, so reconcile's
            // one-time path starts the blocker, which then restarts the premium apps.
            Root.run("settings put secure zenleza_call_recording 1; settings put secure zenleza_google_feed_ads 1");
            prefs(c).edit()
                    .putBoolean("defaults_applied", false)
                    .putBoolean("refresh_after_blocker", true).apply();
        }
        // reconcile notifies only on a transition, so changed is called here as well, for the new
        // membership and error fields.
        reconcile(c); changed();
        if (firstPurchase) refreshPremiumApps(c);
    }

    /**
     * True only when the secure setting holds a pass that passes full verify with entitled true;
     * any failure gives false.
     */
    static boolean valid(android.content.Context c) {
        try {
            var command = Root.run("settings get secure " + KEY);
            return command != null && !command.isEmpty()
                    && verify(c, command.get(0), false).optBoolean("entitled", false);
        } catch (Exception ignored) { return false; }
    }

    /**
     * done is posted on the main thread after the request in flight finishes, so concurrent
     * callers share one request.
     */
    static void refresh(android.content.Context c, Runnable done) {
        synchronized (PatronAccess.class) {
            if (done != null) refreshWaiters.add(done);
            // A refresh is already running; its finally block will post this waiter.
            if (refreshing) return;
            if (!configured()) {
                for (var waiter : refreshWaiters) MAIN.post(waiter);
                refreshWaiters.clear();
                return;
            }
            refreshing = true;
        }
        final var context = c.getApplicationContext();
        NET.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Expiry is ignored, so an expired but genuine pass can still be sent as the
                // bearer credential; an unverifiable pass throws before any request.
                var jwt = prefs(context).getString("pass", "");
                verify(context, jwt, false, true);
                connection = (HttpURLConnection) new java.net.URL(
                        "https://patron-unlock.example/refresh").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                connection.setRequestProperty("Authorization", "Bearer " + jwt);
                // Redirects are refused, so the bearer token only goes to this endpoint.
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                // A rejected session clears the setting and the local sign-in, then reconcile
                // locks the features.
                if (code == 401 || code == 403) {
                    // The session was rejected; drop the local pass.
                    Root.run("settings delete secure " + KEY);
                    prefs(context).edit()
                            .remove("pass").remove("logged_in").remove("membership")
                            .putString("refresh_error", "Sign-in expired. Sign in with Patreon again.")
                            .apply();
                    reconcile(context); changed();
                } else {
                    if (code != HttpURLConnection.HTTP_OK)
                        throw new Exception("Couldn’t check membership. Try again shortly.");
                    var response = new org.json.JSONObject(read(connection.getInputStream())).getString("pass");
                    // slowClock true means a returned pass must not be past exp, whatever the
                    // connectivity.
                    savePass(context, response, verify(context, response, true));
                }
            } catch (Exception e) {
                // Any failure message is kept as refresh_error for display; the previous pass
                // stays in place.
                prefs(context).edit().putString("refresh_error", e.getMessage() == null
                        ? "Couldn’t check membership. Try again shortly."
                        : e.getMessage()).apply();
            } finally {
                if (connection != null) connection.disconnect();
                // Clears the flag and flushes waiters under the same monitor that adds them, so no
                // waiter is lost.
                synchronized (PatronAccess.class) {
                    refreshing = false;
                    for (var waiter : refreshWaiters) MAIN.post(waiter);
                    refreshWaiters.clear();
                }
            }
        });
    }

    // Reads a response, capped at 16 KiB.
    static String read(java.io.InputStream raw) throws Exception {
        // Example: sixteen full 1024-byte reads reach exactly 16,384 bytes and pass; any further
        // byte throws. The stream is closed in every case.
        try {
            var b = new java.io.ByteArrayOutputStream();
            byte[] d = new byte[1024];
            for (int n; (n = raw.read(d)) != -1; ) {
                if (b.size() + n > 16_384) throw new Exception("response");
                b.write(d, 0, n);
            }
            return b.toString("UTF-8");
        } finally { raw.close(); }
    }

    /**
     * Handles the sign-in return URI on the network thread and posts null on success, or a
     * message, to done on the main thread.
     */
    static void accept(android.content.Context c, android.net.Uri uri,
            java.util.function.Consumer<String> done) {
        var context = c.getApplicationContext();
        NET.execute(() -> {
            String error = null;
            try {
                var state = uri.getQueryParameter("state");
                var nonce = prefs(context).getString("nonce", "");
                // state must equal the stored nonce, and the sign-in must be under 600,000 ms (10
                // minutes) old.
                if (nonce.isEmpty() || !nonce.equals(state) || System.currentTimeMillis()
                        - prefs(context).getLong("login_at", 0) > 600_000)
                    throw new Exception("Sign-in expired. Tap Unlock to try again.");
                // The nonce is removed once checked, so the same return URI cannot be accepted
                // twice.
                prefs(context).edit().remove("nonce").remove("join_return").apply();
                var serverError = uri.getQueryParameter("error");
                if (serverError != null) {
                    throw new Exception("not_active".equals(serverError)
                            ? "No active membership found. Join, then tap Unlock again."
                            : "Sign-in wasn't completed. You can try again.");
                }
                String pass = uri.getQueryParameter("pass");
                try {
                    // A separate verify replaces any verify error with one user-facing message;
                    // the second call supplies the claims.
                    verify(context, pass, true);
                } catch (Exception e) {
                    throw new Exception("Couldn't verify this sign-in. Tap Unlock to try again.");
                }
                savePass(context, pass, verify(context, pass, true), true);
                ensureProfile(context);
            } catch (Exception e) {
                error = e.getMessage() == null ? "Couldn't confirm membership. Try again." : e.getMessage();
            }
            var result = error;
            MAIN.post(() -> done.accept(result));
        });
    }

    /**
     * Schedules the weekly refresh job with id 23,249 once; an existing pending job with that id
     * is left alone, and failures are ignored.
     */
    private static void schedule(android.content.Context context) {
        try {
            var scheduler = (android.app.job.JobScheduler) context.getSystemService(
                    android.content.Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                boolean exists = false;
                for (var job : scheduler.getAllPendingJobs())
                    if (job.getId() == 23_249) exists = true;
                if (!exists) scheduler.schedule(new android.app.job.JobInfo.Builder(23_249,
                        new android.content.ComponentName(context, PatronRefreshJob.class))
                        .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setPeriodic(7 * DAY * 1_000).build());
            }
        } catch (Exception ignored) {}
    }

    static boolean loggedIn(android.content.Context c) {
        return prefs(c).getBoolean("logged_in", false);
    }

    private static final java.util.concurrent.atomic.AtomicBoolean profileRunning =
            new java.util.concurrent.atomic.AtomicBoolean();
    // Cap network profile queries. A longer cache lifetime applies only once a
    // portrait has already been verified and stored locally.
    private static volatile long profileAttempt;

    /**
     * elapsedRealtime is not affected by wall-clock changes; profileRunning keeps lookups from
     * overlapping.
     */
    static void ensureProfile(android.content.Context c) {
        var context = c.getApplicationContext();
        if (!loggedIn(context) || !profileRunning.compareAndSet(false, true)) return;
        long now = android.os.SystemClock.elapsedRealtime();
        boolean hasPhoto = new java.io.File(context.getFilesDir(),
                "patron-photo.png").isFile();
        // Without a stored photo the lookup is retried sooner.
        long interval = hasPhoto ? 15L * 60_000 : 30_000;
        // The first call, with profileAttempt 0, always proceeds; otherwise a photo already stored
        // allows one attempt per 900,000 ms and none stored one per 30,000 ms.
        if (profileAttempt != 0 && now - profileAttempt < interval) {
            profileRunning.set(false);
            return;
        }
        profileAttempt = now;
        NET.execute(() -> {
            try { loadProfile(context); }
            finally {
                profileRunning.set(false);
                // Listeners are notified even when the lookup failed, so the UI can redraw with
                // whatever is stored.
                changed();
            }
        });
    }

    // Any untrusted photo URL is limited to HTTPS on trusted Patreon hosts.
    private static boolean photoHost(java.net.URL url) {
        // Suffix checks include the dot, so a host like notpatreon.com does not match.
        var host = url.getHost().toLowerCase(java.util.Locale.ROOT);
        return "https".equals(url.getProtocol()) && (host.endsWith(".patreonusercontent.com")
                || host.equals("patreon.com") || host.endsWith(".patreon.com"));
    }

    private static void loadProfile(android.content.Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new java.net.URL(
                    "https://patron-unlock.example/profile").openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Authorization",
                    "Bearer " + prefs(context).getString("pass", ""));
            // Any non-200 answer leaves the stored name and photo unchanged.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            var profile = new org.json.JSONObject(read(connection.getInputStream()));
            prefs(context).edit().putString("name",
                    profile.optString("name", "Patreon account")).apply();
            var primary = profile.optString("photo");
            var fallback = profile.optString("thumbnail");
            // The thumbnail is tried only when the main photo fails and is a different URL.
            if (!downloadPhoto(context, primary) && !fallback.equals(primary))
                downloadPhoto(context, fallback);
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean downloadPhoto(android.content.Context context,
            String url) {
        HttpURLConnection connection = null;
        try {
            if (url.isEmpty()) return false;
            var address = new java.net.URL(url);
            // At most four requests; each hop's host is checked again, and an unfinished chain
            // leaves connection null and returns false.
            for (int redirects = 0; redirects < 4; redirects++) {
                if (!photoHost(address)) return false;
                connection = (HttpURLConnection) address.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setRequestProperty("Accept", "image/*");
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) break;
                var location = connection.getHeaderField("Location");
                connection.disconnect();
                connection = null;
                if (code < 300 || code > 399 || location == null) return false;
                // Location is resolved against the current address, so relative redirects work.
                address = new java.net.URL(address, location);
            }
            if (connection == null || connection.getResponseCode()
                    != HttpURLConnection.HTTP_OK) return false;
            var input = connection.getInputStream();
            try {
                var bytes = new java.io.ByteArrayOutputStream();
                var buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Bodies over 1,048,576 bytes are rejected before being fully buffered.
                    if (bytes.size() + count > 1_048_576) throw new Exception("photo");
                    bytes.write(buffer, 0, count);
                }
                input.close();
                var data = bytes.toByteArray();
                var bounds = new android.graphics.BitmapFactory.Options();
                // The first pass reads only dimensions, so an oversized image is rejected before
                // pixels are decoded.
                bounds.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || bounds.outWidth > 8_192 || bounds.outHeight > 8_192) return false;
                // Example: 1024 × 768 gives 1024 / 256 = 4, decoding at about 256 × 192; images up
                // to 511 pixels keep size 1.
                bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth,
                        bounds.outHeight) / 256);
                bounds.inJustDecodeBounds = false;
                var picture = android.graphics.BitmapFactory.decodeByteArray(
                        data, 0, data.length, bounds);
                if (picture == null) return false;
                // AtomicFile keeps the previous photo intact until finishWrite commits the new
                // one.
                var file = new android.util.AtomicFile(
                        new java.io.File(context.getFilesDir(), "patron-photo.png"));
                java.io.FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    if (!picture.compress(android.graphics.Bitmap.CompressFormat.PNG,
                            100, output)) throw new Exception("photo");
                    file.finishWrite(output);
                } catch (Throwable e) {
                    if (output != null) file.failWrite(output);
                    picture.recycle();
                    throw e;
                }
                picture.recycle();
                return true;
            } finally { input.close(); }
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static void logout(android.content.Context context) {
        final var c = context.getApplicationContext();
        // Captured before clearing, so the logout request can still present the old pass.
        var active = prefs(c).getString("pass", "");
        // The signed_out marker stops reconcile from restoring the settings pass.
        prefs(c).edit().remove("pass").remove("name").remove("logged_in")
                .remove("nonce").remove("membership").remove("refresh_error")
                .putBoolean("signed_out", true).commit();
        // The preferences are cleared synchronously before this task runs, so reconcile sees
        // signed_out and locks everything.
        NET.execute(() -> {
            Root.run("settings delete secure " + KEY
                    + "; settings put secure zenleza_call_recording 0; settings put secure zenleza_google_feed_ads 0");
            c.deleteFile("patron-photo.png");
            // Allows the next sign-in to fetch a profile immediately.
            profileAttempt = 0;
            try { AdBlock.setEnabled(c, false); } catch (Throwable ignored) {}
            reconcile(c); changed();
            refreshPremiumApps(c);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new java.net.URL(
                        "https://patron-unlock.example/logout").openConnection();
                connection.setRequestMethod("POST");
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setRequestProperty("Authorization", "Bearer " + active);
                // The server's answer is not used; local sign-out has already happened.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    static boolean configured() { return true; }
}
