/*
 * Gates a paid watch eSIM feature on a signed purchase pass that is stored, with a generated
 * device ID, in Android secure settings through root shell commands. verify checks the ES256
 * signature against the embedded public key and then the claims, and unlocked caches that result
 * for each pass and device pair. Server calls go through post on one background thread: save
 * stores a newly issued pass, and refresh asks whether a stored pass is still active and removes
 * it only on a revoked status. A daily persisted job and resume trigger refresh. The Sheet dialog
 * walks the user through buying, entering a code or restoring by emailed code, and redraws its
 * panel after each step.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Verifies the signed Pixel Watch eSIM entitlement and manages its purchase flow. */
final class EsimPurchase {
    /**
     * Base that each post path, such as /esim/check, is appended to.
     */
    private static final String WORKER = "https://zenleza-unlock.example";
    /**
     * Fixed job ID; schedule looks for a pending job with this ID and the EsimRefreshJob component
     * before adding another.
     */
    private static final int REFRESH_JOB = 23250;
    /**
     * Secure settings key holding the 43-character device ID that a pass must name in its did
     * claim.
     */
    static final String DEVICE = "zenleza_device_id";
    /**
     * Secure settings key for the signed pass: written by save, deleted by refresh on a revoked
     * status, read by unlocked and refresh.
     */
    static final String PASS = "zenleza_esim";

    /**
     * Base64 X.509 public key, parsed as an EC key in verify; a pass is accepted only if its
     * signature checks out against it.
     */
    private static final String KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4ocnJHRXyk3q1n1c9EC+5RIVJIdbdeObXFd6VIJDxpxcy9"
                    + "LdIa7jvnXh9TANY6lpvgen2c3/Hgm1hetm6f1OZg==";
    /**
     * Single thread, so resume checks, refresh checks and Sheet tasks run one after another, never
     * at the same time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Callbacks collected while a refresh is in flight; guarded by the class lock and drained when
     * that refresh ends.
     */
    private static final ArrayList<Runnable> waiters = new ArrayList<>();
    /**
     * Last pass and device seen by unlocked; verification is repeated only when either one
     * differs.
     */
    private static String cachedPass, cachedDevice;
    /**
     * cachedValid is the result for the cached pair; refreshing is true from the moment a refresh
     * is queued until its finally block runs, always changed under the class lock.
     */
    private static boolean cachedValid, refreshing;

    /**
     * App-private preferences holding "checked" (epoch millis of the last successful save or
     * server check) and "error" (the last failure message shown to the user).
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("esim_purchase", Context.MODE_PRIVATE);
    }

    /**
     * Accepts codes such as PSW-ABCD-2345-WXYZ: three groups of four from an alphabet without I,
     * O, 0 and 1. Input must already be normalized by code, since lowercase letters fail.
     */
    static boolean validCode(String s) {
        return s != null && s.matches("PSW-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}");
    }

    /**
     * Null becomes empty; upper-casing uses the root locale so the result does not depend on the
     * device language, for example a Turkish dotted i.
     */
    static String code(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the stored device ID or creates one on first use; synchronized so two threads can't
     * each generate and write a different ID. A stored value outside the 43-character URL-safe
     * form throws instead of being replaced.
     */
    static synchronized String device(Context ctx) throws Exception {
        String did = Settings.Secure.getString(ctx.getContentResolver(), DEVICE);
        if (did != null && !did.isEmpty()) {
            if (did.matches("[A-Za-z0-9_-]{43}")) return did;
            // An existing ID is never silently replaced.
            throw new Exception("The device ID needs support. It has not been changed.");
        }
        // A null result from Root.run is treated as refused root access.
        did = PatronAccess.random();
        if (Root.run("settings put secure " + DEVICE + " '" + did + "'") == null)
            throw new Exception("Allow root access to save your device ID.");
        // Reads the setting back so a command that reported success but wrote nothing is still
        // caught.
        if (!did.equals(Settings.Secure.getString(ctx.getContentResolver(), DEVICE)))
            throw new Exception("Couldn’t save the device ID. Check root access.");
        return did;
    }

    /** Verifies signature, decodes the eSIM claims, then verifies the bound device. */
    static JSONObject verify(String pass, String device) throws Exception {
        // Rejects before any decoding: at most 4096 characters and exactly three non-empty
        // base64url segments joined by dots.
        if (pass == null
                || pass.length() > 4096
                || !pass.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            throw new Exception("Invalid purchase pass.");
        }
        // parts[0] is the header, parts[1] the claims, parts[2] the signature; the regex above
        // guarantees exactly three.
        String[] parts = pass.split("\\.");
        JSONObject header = new JSONObject(new String(PatronAccess.decode(parts[0]), "UTF-8"));
        // The header must hold exactly alg and typ with these values, so no other header field can
        // take part in verification.
        if (header.length() != 2
                || !"ES256".equals(header.opt("alg"))
                || !"JWT".equals(header.opt("typ"))) {
            throw new Exception("Invalid signature format.");
        }
        // ES256 signatures are 64 bytes, the two 32-byte values concatenated as the JWS standard
        // defines; Java's SHA256withECDSA verifier expects DER, so the raw value goes through
        // PatronAccess.der before verify.
        byte[] sig = PatronAccess.decode(parts[2]);
        if (sig.length != 64) throw new Exception("Invalid signature.");
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(
                KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(android.util.Base64.decode(KEY, 0))));
        // The signed input is the two encoded segments joined by a dot, exactly as received, not
        // the decoded JSON.
        v.update((parts[0] + "." + parts[1]).getBytes("US-ASCII"));
        if (!v.verify(PatronAccess.der(sig))) throw new Exception("Couldn’t verify this purchase.");

        // Claims are parsed only after the signature has been verified.
        JSONObject claims = new JSONObject(new String(PatronAccess.decode(parts[1]), "UTF-8"));
        Object version = claims.opt("v");
        Object issuedAt = claims.opt("iat");
        // Claim rules: v an integer 1 (a 1.0 double fails the instanceof test), fixed issuer,
        // audience and product, entitled true, sub a 6–64 character URL-safe string, did equal to
        // this device's ID, and iat positive and at most 300 seconds ahead of the local clock. A
        // pass carrying exp is refused, so accepted passes never expire locally.
        if (!((version instanceof Integer || version instanceof Long)
                        && ((Number) version).longValue() == 1L)
                || !"zenleza-store".equals(claims.opt("iss"))
                || !"io.github.sampledev.zenleza".equals(claims.opt("aud"))
                || !"esim".equals(claims.opt("product"))
                || !Boolean.TRUE.equals(claims.opt("entitled"))
                || !(claims.opt("sub") instanceof String)
                || !claims.getString("sub").matches("[A-Za-z0-9_-]{6,64}")
                || device == null
                || !device.matches("[A-Za-z0-9_-]{43}")
                || !device.equals(claims.opt("did"))
                || !((issuedAt instanceof Integer || issuedAt instanceof Long)
                        && ((Number) issuedAt).longValue() > 0
                        && ((Number) issuedAt).longValue()
                                <= System.currentTimeMillis() / 1000L + 300)
                || claims.has("exp")) {
            throw new Exception("This purchase pass is not valid for this phone.");
        }
        // refresh uses sub from these claims in its server check.
        return claims;
    }

    /**
     * Memoizes verify per pass and device pair. cachedValid is set false before verify, so a
     * thrown exception leaves the pair marked invalid and later calls return false without
     * retrying; a missing pass or device fails verify the same way. Synchronized because render
     * calls it on the main thread and resume on IO.
     */
    static synchronized boolean unlocked(Context c) {
        try {
            String pass = Settings.Secure.getString(c.getContentResolver(), PASS);
            String device = Settings.Secure.getString(c.getContentResolver(), DEVICE);
            if (!Objects.equals(pass, cachedPass) || !Objects.equals(device, cachedDevice)) {
                cachedPass = pass;
                cachedDevice = device;
                cachedValid = false;
                verify(pass, device);
                cachedValid = true;
            }
            return cachedValid;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Posts body as JSON to WORKER plus path and returns the parsed reply. A non-200 status throws
     * the reply's message field or a generic text, and any IOException, including timeouts,
     * becomes a fixed no-connection message.
     */
    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WORKER + path).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx reply is handled as a non-200 error.
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] payload = body.toString().getBytes("UTF-8");
            // A fixed length streams the body with a Content-Length header instead of chunked
            // encoding.
            c.setFixedLengthStreamingMode(payload.length);
            try (java.io.OutputStream output = c.getOutputStream()) {
                output.write(payload);
            }
            int code = c.getResponseCode();
            // getErrorStream may be null for error statuses; an absent body becomes an empty
            // object so the default message is used.
            java.io.InputStream input = code == 200 ? c.getInputStream() : c.getErrorStream();
            JSONObject result = input == null ? new JSONObject() : new JSONObject(PatronAccess.read(input));
            if (code != 200) {
                throw new Exception(
                        result.optString(
                                "message",
                                "Couldn’t connect. Check your internet connection and try again."));
            }
            return result;
        } catch (java.io.IOException e) {
            // A connection problem must never discard a purchase that was activated earlier.
            throw new Exception("No connection. Your saved purchase has been kept.");
        } finally {
            c.disconnect();
        }
    }

    /**
     * Stores a server-issued pass after checking it against this device, so a pass with a bad
     * signature or for another device is never written. Afterwards the write is read back,
     * "checked" is reset, the stored error cleared, PatronAccess.changed called and the daily job
     * ensured. Runs on IO from Sheet tasks.
     */
    private static void save(Context c, String pass) throws Exception {
        String device = device(c);
        verify(pass, device);
        if (Root.run("settings put secure " + PASS + " '" + pass + "'") == null)
            throw new Exception("Allow root access to save your purchase.");
        if (!pass.equals(Settings.Secure.getString(c.getContentResolver(), PASS)))
            throw new Exception("Couldn’t save the purchase. Check root access.");
        // "checked" restarts the one-day window that resume measures.
        prefs(c).edit().putLong("checked", System.currentTimeMillis()).remove("error").apply();
        PatronAccess.changed();
        schedule(c);
    }

    /** Ensures the refresh job is scheduled and refreshes a purchase last checked over a day ago. */
    static void resume(Context c) {
        // Application context so the queued task does not hold the Activity.
        Context app = c.getApplicationContext();
        IO.execute(
                () -> {
                    schedule(app);
                    // Example: "checked" of 0 means never checked, so an unlocked device refreshes
                    // at once; one checked 23 hours ago is skipped until 24 hours have passed.
                    if (unlocked(app)
                            && System.currentTimeMillis() - prefs(app).getLong("checked", 0L)
                                    >= 86_400_000L) refresh(app, null);
                });
    }

    /** Bounds network work to one active request while letting every caller honor the result. */
    static void refresh(Context c, Runnable callback) {
        // Only the first caller starts work; callers arriving while refreshing add their callback
        // and return, and each queued callback is posted to the main thread when the running check
        // ends. A null callback joins without being notified.
        synchronized (EsimPurchase.class) {
            if (callback != null) waiters.add(callback);
            if (refreshing) return;
            refreshing = true;
        }
        Context app = c.getApplicationContext();
        IO.execute(
                () -> {
                    try {
                        String pass = Settings.Secure.getString(app.getContentResolver(), PASS);
                        // With no pass stored the task returns early; finally still clears
                        // refreshing and releases waiters, and "checked" stays unchanged.
                        if (pass == null || pass.isEmpty()) return;
                        // device may create and write an ID; verify throws for an invalid local
                        // pass, which is recorded as the error without contacting the server.
                        String device = device(app);
                        JSONObject claims = verify(pass, device);
                        JSONObject response =
                                post(
                                        "/esim/check",
                                        new JSONObject()
                                                .put("sub", claims.getString("sub"))
                                                .put("did", device));
                        // A reply without status throws a JSONException and is handled as a
                        // failure.
                        String status = response.getString("status");
                        if ("revoked".equals(status)) {
                            // Only a revoked status deletes the pass; unlocked then sees the pass
                            // change to null and reports locked.
                            if (Root.run("settings delete secure " + PASS) == null)
                                throw new Exception("Allow root access to update your purchase.");
                            prefs(app)
                                    .edit()
                                    .putString(
                                            "error",
                                            "This purchase was revoked or moved to another phone.")
                                    .apply();
                            PatronAccess.changed();
                        } else if (!"active".equals(status)) {
                            throw new Exception("Couldn’t confirm the purchase. Your saved pass has been kept.");
                        } else {
                            prefs(app).edit().remove("error").apply();
                        }
                        // Reached for both revoked and active, so either one resets the one-day
                        // window.
                        prefs(app)
                                .edit()
                                .putLong("checked", System.currentTimeMillis())
                                .apply();
                    } catch (Exception e) {
                        // Failures keep the existing local entitlement; only a revoked status
                        // removes it.
                        prefs(app).edit().putString("error", e.getMessage()).apply();
                    } finally {
                        // Clearing refreshing and draining waiters in one locked block means a
                        // caller arriving just afterwards starts a new check instead of waiting on
                        // a finished one.
                        synchronized (EsimPurchase.class) {
                            refreshing = false;
                            for (Runnable waiter : waiters) MAIN.post(waiter);
                            waiters.clear();
                        }
                    }
                });
    }

    /**
     * Adds the daily persisted job that needs any network, unless a matching one is already
     * pending; any exception is swallowed so scheduling never stops a purchase flow.
     */
    private static void schedule(Context c) {
        try {
            JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Scheduling with an existing job ID replaces that job and restarts its period, hence
            // the early return when a match exists.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == REFRESH_JOB
                        && new ComponentName(c, EsimRefreshJob.class).equals(job.getService())) return;
            }
            scheduler.schedule(
                    new JobInfo.Builder(REFRESH_JOB, new ComponentName(c, EsimRefreshJob.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setPersisted(true)
                            .setPeriodic(86_400_000L)
                            .build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the dialog on the menu screen.
     */
    static void open(Activity owner) {
        new Sheet(owner, "", false);
    }

    /**
     * Opens in code-entry mode; the claimed code is pre-filled only when it normalizes to a valid
     * PSW code, otherwise the field starts empty.
     */
    static void open(Activity owner, String claimedCode) {
        String value = code(claimedCode);
        new Sheet(owner, validCode(value) ? value : "", true);
    }

    /**
     * One dialog whose panel is rebuilt from scratch by render on each state change; mode 0 is the
     * menu, 1 code entry, 2 email entry, 3 emailed-code entry. remember copies the input text into
     * its field before each rebuild, and busy greys out controls while a task runs. Work bodies
     * run on IO, everything else on the main thread.
     */
    private static final class Sheet {
        /**
         * Like Runnable but may throw; run shows a thrown message in the panel.
         */
        interface Work {
            void run() throws Exception;
        }

        final Activity owner;
        final Dialog dialog;
        final LinearLayout panel;
        final int ink;
        final int muted;
        int mode;
        String entered = "";
        String email = "";
        String otp = "";
        EditText input;
        TextView resendEndpoint;
        /**
         * elapsedRealtime deadline before which Resend stays disabled; that clock is monotonic, so
         * wall-clock changes don't shorten the wait.
         */
        long resendAt;
        boolean busy;
        String message = "";
        /**
         * Ticks once a second while mode 3 is shown. Adding 999 before dividing rounds up: 1500 ms
         * left shows 2s, 1 ms shows 1s, 0 enables the button. The chain stops at zero, and render
         * and dismissal remove pending ticks so only one chain runs.
         */
        final Runnable countdown =
                new Runnable() {
                    @Override
                    public void run() {
                        if (!dialog.isShowing() || mode != 3 || resendEndpoint == null) return;
                        long remaining =
                                Math.max(
                                        0,
                                        resendAt - SystemClock.elapsedRealtime() + 999)
                                        / 1000;
                        resendEndpoint.setText(
                                remaining > 0
                                        ? "Resend code (" + remaining + "s)"
                                        : "Resend code");
                        resendEndpoint.setEnabled(!busy && remaining == 0);
                        resendEndpoint.setAlpha(busy || remaining > 0 ? 0.5f : 1f);
                        if (remaining > 0) MAIN.postDelayed(this, 1000);
                    }
                };
        /**
         * A single instance, so the object given to watch is the same one later given to unwatch.
         */
        final Runnable updated = () -> update();

        /**
         * buyer selects code entry with pass pre-filled; render runs before show so the first
         * frame has content, and dismissal undoes watch and stops the countdown.
         */
        Sheet(Activity owner, String pass, boolean buyer) {
            this.owner = owner;
            entered = pass;
            mode = buyer ? 1 : 0;
            boolean dark = FrostedSurface.dark(owner);
            ink = dark ? 0xFFF3F1F6 : 0xFF242329;
            muted = dark ? 0xFFB9B8BF : 0xFF65636B;
            dialog = new Dialog(owner);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            panel = new LinearLayout(owner);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(24), dp(16), dp(24), dp(24));
            panel.setBackground(AppSurfaces.dialog(owner, 28));
            ScrollView scroller = new ScrollView(owner);
            ToastMotion.watchScroll(scroller);
            scroller.addView(panel);
            dialog.setContentView(scroller);
            dialog.setOnDismissListener(
                    ignored -> {
                        PatronAccess.unwatch(updated);
                        MAIN.removeCallbacks(countdown);
                    });
            PatronAccess.watch(updated);
            render();
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setGravity(Gravity.CENTER);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                AppSurfaces.dim(window, 0.5f);
                AppPanelBounds.fit(owner, window, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

        void update() {
            if (dialog.isShowing()) render();
        }

        /**
         * Converts dp to pixels by display density, for example 48 at density 2.75 gives 132.
         */
        int dp(float v) {
            return Math.round(v * owner.getResources().getDisplayMetrics().density);
        }

        /**
         * Appends to panel; bold text uses ink, normal text muted.
         */
        TextView text(String s, int size, boolean bold) {
            TextView v = new TextView(owner);
            v.setText(s);
            v.setTextSize(size);
            v.setTextColor(bold ? ink : muted);
            v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
            v.setPadding(0, dp(7), 0, dp(7));
            panel.addView(v);
            return v;
        }

        /**
         * Buttons are styled texts appended through text, so their layout params are already
         * LinearLayout ones and the topMargin cast holds; disabled and half transparent while
         * busy.
         */
        TextView button(String s, Runnable action) {
            TextView v = text(s, 16, true);
            v.setGravity(Gravity.CENTER);
            v.setMinimumHeight(dp(48));
            v.setBackground(new ThemeGlass(owner, 24, 2));
            ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin = dp(10);
            v.setEnabled(!busy);
            v.setAlpha(busy ? 0.5f : 1f);
            v.setOnClickListener(b -> action.run());
            return v;
        }

        /**
         * Only one input exists per render; the reference is kept so remember can read it before
         * the next rebuild.
         */
        void input(String hint, String value, int type) {
            input = new EditText(owner);
            input.setSingleLine(true);
            input.setTextSize(16);
            input.setTextColor(ink);
            input.setHintTextColor(muted);
            input.setHint(hint);
            input.setInputType(type);
            input.setText(value);
            input.setPadding(dp(16), dp(10), dp(16), dp(10));
            input.setBackground(new ThemeGlass(owner, 22, 2));
            input.setEnabled(!busy);
            panel.addView(
                    input,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        }

        /**
         * Stores the text into the field of the current mode and drops the reference. It must run
         * before mode changes, since mode decides where the text goes, and before views are
         * cleared; a second call does nothing.
         */
        void remember() {
            if (input == null) return;
            if (mode == 1) entered = input.getText().toString();
            else if (mode == 2) email = input.getText().toString();
            else if (mode == 3) otp = input.getText().toString();
            input = null;
        }

        void render() {
            // Skips rebuilding for a finishing or destroyed activity.
            if (owner.isFinishing() || owner.isDestroyed()) return;
            remember();
            // Cancels any pending tick; mode 3 restarts it below through countdown.run.
            MAIN.removeCallbacks(countdown);
            resendEndpoint = null;
            panel.removeAllViews();
            TextView close = text("×", 25, true);
            AppCloseButton.style(close);
            LinearLayout.LayoutParams closeLayout =
                    new LinearLayout.LayoutParams(dp(48), dp(48));
            closeLayout.gravity = Gravity.END;
            close.setLayoutParams(closeLayout);
            close.setOnClickListener(view -> dialog.dismiss());
            text("Pixel watch eSIM", 23, true);

            // A valid stored purchase overrides mode, so entry screens are never shown once
            // unlocked.
            if (unlocked(owner)) {
                text("Pixel Watch eSIM ✓ (purchased)", 18, true);
                text("Yours to keep on this phone. Patreon is not required.", 15, false);
                button(
                        busy ? "Checking…" : "Refresh purchase",
                        () -> {
                            busy = true;
                            render();
                            // The callback arrives on the main thread; the message prefers the
                            // saved error and otherwise reflects unlocked after the check.
                            refresh(
                                    owner,
                                    () -> {
                                        busy = false;
                                        if (dialog.isShowing()) {
                                            message =
                                                    prefs(owner)
                                                            .getString(
                                                                    "error",
                                                                    unlocked(owner)
                                                                            ? "Purchase is active."
                                                                            : "Purchase is no longer active.");
                                            render();
                                        }
                                    });
                        });
            } else {
                text("One-time purchase, $10, yours to keep.", 18, true);
                text(
                        "One phone at a time. Requires a compatible Pixel Watch and eSIM plan.",
                        15,
                        false);
                if (mode == 0) {
                    text(
                            "After checkout, your purchase code goes to the email you pay with. Check your inbox and Junk/Spam folder for purchases@store.example.",
                            14,
                            false);
                    button("Buy · $10", () -> buy());
                    button(
                            "Enter code",
                            () -> {
                                mode = 1;
                                message = "";
                                render();
                            });
                    button(
                            "Restore purchase",
                            () -> {
                                mode = 2;
                                message = "";
                                render();
                            });
                }
                if (mode == 1) {
                    text(
                            "Find your purchase code in the email from purchases@store.example. Check Junk/Spam too.",
                            14,
                            false);
                    input(
                            "PSW-XXXX-XXXX-XXXX",
                            entered,
                            InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    button(busy ? "Unlocking…" : "Unlock", () -> activate());
                    button(
                            "Restore purchase by email",
                            () -> {
                                remember();
                                mode = 2;
                                message = "";
                                render();
                            });
                }
                if (mode == 2) {
                    input(
                            "Email used for purchase",
                            email,
                            InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    button(busy ? "Sending…" : "Send recovery code", () -> startRestore());
                }
                if (mode == 3) {
                    text("Purchase email: " + email, 15, true);
                    text(
                            "Check your inbox and Junk/Spam folder for purchases@store.example. Use the newest code; it expires in 10 minutes.",
                            14,
                            false);
                    input("6-digit code", otp, InputType.TYPE_CLASS_NUMBER);
                    button(busy ? "Restoring…" : "Restore on this phone", () -> restore());
                    // Kept so countdown can relabel and enable this button.
                    resendEndpoint = button("Resend code", () -> startRestore());
                    countdown.run();
                    button(
                            "Change email",
                            () -> {
                                remember();
                                mode = 2;
                                message = "";
                                render();
                            });
                }
                // Back appears on every screen except the menu.
                if (mode != 0) {
                    button(
                            "Back",
                            () -> {
                                remember();
                                mode = 0;
                                message = "";
                                render();
                            });
                }
                text(
                        "Non-refundable once activated, except where required by law or Buy Me a Coffee’s rules.",
                        13,
                        false);
            }
            if (!message.isEmpty()) {
                text(message, 15, false);
                // Messages containing "support", such as the device ID error from device, add a
                // help link button.
                if (message.contains("support")) {
                    button(
                            "Contact support",
                            () -> {
                                try {
                                    owner.startActivity(
                                            new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(
                                                            "https://support.example/zenleza/issues")));
                                } catch (Exception ignored) {
                                }
                            });
                }
            }
        }

        /**
         * Saves input, sets busy and redraws with controls disabled, then runs task on IO, queued
         * behind any refresh. Back on the main thread it clears busy and, if the dialog is still
         * shown, shows any error and redraws; tasks set message and mode directly.
         */
        void run(Work task) {
            remember();
            busy = true;
            message = "";
            render();
            IO.execute(
                    () -> {
                        String error = null;
                        try {
                            task.run();
                        } catch (Exception e) {
                            error = e.getMessage();
                        }
                        String failure = error;
                        MAIN.post(
                                () -> {
                                    busy = false;
                                    if (!dialog.isShowing()) return;
                                    // Dropping input keeps render's remember from overwriting
                                    // fields the task just set; after startRestore switches to
                                    // mode 3, the old email field's text would otherwise land in
                                    // otp.
                                    input = null;
                                    if (failure != null) message = failure;
                                    render();
                                });
                    });
        }

        /**
         * Asks the server for a checkout link and opens it only when it is https on one of the two
         * allowed hosts.
         */
        void buy() {
            run(
                    () -> {
                        JSONObject config = post("/esim/config", new JSONObject());
                        if (!config.optBoolean("ready")) {
                            throw new Exception("The shop is being set up. Please try again later.");
                        }
                        Uri url = Uri.parse(config.getString("buy_url"));
                        String host = url.getHost();
                        if (!"https".equals(url.getScheme())
                                || (!"buymeacoffee.com".equals(host)
                                        && !"www.buymeacoffee.com".equals(host))) {
                            throw new Exception("Couldn’t verify the purchase link.");
                        }
                        // The activity is started on the main thread, and only while the dialog is
                        // still shown.
                        MAIN.post(
                                () -> {
                                    if (dialog.isShowing())
                                        owner.startActivity(new Intent(Intent.ACTION_VIEW, url));
                                });
                    });
        }

        /**
         * Validates locally first; an invalid code shows a message without contacting the server
         * or setting busy.
         */
        void activate() {
            remember();
            String code = EsimPurchase.code(entered);
            if (!validCode(code)) {
                message = "Check your license code and try again.";
                render();
                return;
            }
            run(
                    () -> {
                        JSONObject response =
                                post(
                                        "/esim/activate",
                                        new JSONObject().put("code", code).put("did", device(owner)));
                        // save verifies and stores the returned pass; the success message is set
                        // only if nothing threw.
                        save(owner, response.getString("pass"));
                        message = "Purchase unlocked.";
                    });
        }

        void startRestore() {
            remember();
            // In mode 3 the early return ignores Resend taps before resendAt; from mode 2 there is
            // no wait.
            if (mode == 3 && SystemClock.elapsedRealtime() < resendAt) return;
            // Normalized to trimmed lowercase; stored back into email only after the server
            // accepts it.
            String buyer = email.trim().toLowerCase(Locale.ROOT);
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(buyer).matches()) {
                message = "Enter the email you paid with.";
                render();
                return;
            }
            run(
                    () -> {
                        JSONObject response = post("/esim/restore/start", new JSONObject().put("email", buyer));
                        email = buyer;
                        otp = "";
                        // retry_after is clamped to 60 to 3600 seconds: missing gives 60, 5 gives
                        // 60, 7200 gives 3600.
                        resendAt =
                                SystemClock.elapsedRealtime()
                                        + Math.max(60, Math.min(3600, response.optInt("retry_after", 60)))
                                                * 1000L;
                        mode = 3;
                        message =
                                "If a purchase matches this email, your recovery code is on its way.";
                    });
        }

        /**
         * Requires exactly six digits after trimming before any request.
         */
        void restore() {
            remember();
            String code = otp.trim();
            if (!code.matches("[0-9]{6}")) {
                message = "Enter the six-digit email code.";
                render();
                return;
            }
            run(
                    () -> {
                        // email is the normalized value stored by startRestore.
                        JSONObject response =
                                post(
                                        "/esim/restore/verify",
                                        new JSONObject()
                                                .put("email", email)
                                                .put("otp", code)
                                                .put("did", device(owner)));
                        save(owner, response.getString("pass"));
                        message = "Purchase restored on this phone.";
                    });
        }
    }
}
