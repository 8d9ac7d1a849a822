/*
 * Verifies two signed tokens read from secure settings, without any network call: a membership
 * pass and an eSIM receipt. Both are compact JWS strings whose ES256 signature is checked against
 * the embedded key before their payload claims are checked. Results are cached at two levels under
 * the class lock: the boolean answer for 3 seconds of uptime, and the parsed token until its
 * stored string changes. For a valid pass, the deadline is exp while the active network is
 * validated and offline_until otherwise.
 */
package io.github.zenleza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;

import org.json.JSONObject;

/** Offline verifier for the signed Patreon pass and eSIM receipt kept in secure settings.
 * Results are cached briefly to keep repeated checks cheap. */
final class PatronGate {
    static final String KEY = "zenleza_patron";
    static final String DEVICE_KEY = "zenleza_device_id";
    static final String ESIM_KEY = "zenleza_esim";
    private static final String ISS = "zenleza-patreon";
    private static final String STORE_ISS = "zenleza-store";
    private static final String AUD = "io.github.exampledev.zenleza";
    private static final long CAMPAIGN = 16907904L;
    private static final long MAX_LIFE = 3024000L;   // 35 days
    private static final long MAX_OFFLINE = 604800L; // 7 days
    /**
     * Allows issue times up to 300 seconds (five minutes) ahead of the device clock.
     */
    private static final long SKEW = 300L;
    private static final String SPKI = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4ocnJHRXyk3"
            + "q1n1c9EC+5RIVJIdbdeObXFd6VIJDxpxcy9LdIa7jvnXh9TANY6lpvgen2c3/Hgm1hetm6f1OZg==";
    /**
     * An uptime of -1 means no check has run yet. The sPass, sValid, sExp and sOffline fields
     * below cache the last pass string together with its verification result.
     */
    private static long sCheckedAt = -1L;
    private static boolean sLast;
    private static String sPass;
    private static boolean sValid;
    private static long sExp;
    private static long sOffline;
    /**
     * The eSIM cache mirrors the pass cache but is keyed on both the receipt and the device id.
     */
    private static long sEsimAt = -1L;
    private static boolean sEsimLast;
    private static String sEsimPass;
    private static String sEsimDid;
    private static boolean sEsimValid;

    private PatronGate() {}

    /**
     * Uses uptime rather than wall time, so clock changes do not stretch the cache. With a check
     * at uptime 1000 ms, calls up to 3999 reuse the result and a call at 4000 checks again. The
     * lock is not held during check, so two threads may both run it.
     */
    static boolean ok(Context context) {
        long now = SystemClock.uptimeMillis();
        synchronized (PatronGate.class) {
            if (sCheckedAt >= 0 && now - sCheckedAt < 3000) return sLast;
        }
        boolean result = check(context);
        synchronized (PatronGate.class) {
            sLast = result;
            sCheckedAt = now;
        }
        return result;
    }

    private static boolean check(Context context) {
        try {
            // A null context falls back to the current application obtained by reflection. A null
            // result or any throwable means not entitled.
            Context app = context != null ? context
                    : (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) return false;
            String stored = Settings.Secure.getString(
                    app.getContentResolver(), KEY);
            return passOk(app, stored);
        } catch (Throwable any) {
            return false;
        }
    }

    /**
     * Can also be called directly with a candidate pass value.
     */
    static boolean passOk(Context context, String value) {
        if (value == null) return false;
        try {
            value = value.trim();
            // The literal text "null" is treated as no pass.
            if (value.isEmpty() || "null".equals(value)) return false;
            long exp;
            long off;
            synchronized (PatronGate.class) {
                // verify runs only when the string differs from the cached one. A failed result is
                // cached too, so the same invalid string is rejected without repeating the
                // signature check.
                if (!value.equals(sPass)) {
                    sPass = value;
                    sValid = false;
                    long[] parsed = verify(value);
                    if (parsed != null) {
                        sValid = true;
                        sExp = parsed[0];
                        sOffline = parsed[1];
                    }
                }
                if (!sValid) return false;
                exp = sExp;
                off = sOffline;
            }
            long now = System.currentTimeMillis() / 1000L;
            // The time comparison runs on every call, because the deadline depends on the current
            // time and network. For example, with exp 1000 and offline_until 1500 at now 1200, it
            // returns false while online and true while offline.
            long allowed = online(context) ? exp : off;
            return now < allowed;
        } catch (Throwable any) {
            return false;
        }
    }

    /** Checks the signed eSIM receipt against the stored device id. Receipt subjects of
     * 6–64 URL-safe characters are accepted. */
    static boolean esimOk(Context context) {
        // Uses the same 3-second uptime cache as ok. A false result, including one from a
        // swallowed exception, is cached for the same window.
        long now = SystemClock.uptimeMillis();
        synchronized (PatronGate.class) {
            if (sEsimAt >= 0 && now - sEsimAt < 3000) return sEsimLast;
        }
        boolean result = false;
        try {
            Context app = context != null ? context
                    : (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                String value = Settings.Secure.getString(
                        app.getContentResolver(), ESIM_KEY);
                String did = Settings.Secure.getString(
                        app.getContentResolver(), DEVICE_KEY);
                // Requires a receipt and a device id of exactly 43 URL-safe characters; otherwise
                // the result stays false.
                if (value != null && !value.isEmpty() && did != null && b64id(did)) {
                    synchronized (PatronGate.class) {
                        // The receipt is re-verified only when the receipt or the stored device id
                        // changed since the last check.
                        if (!value.equals(sEsimPass) || !did.equals(sEsimDid)) {
                            sEsimPass = value;
                            sEsimDid = did;
                            sEsimValid = false;
                            JSONObject p = signed(value);
                            // The receipt must carry version 1, the store issuer, this app's
                            // audience, product esim, entitled true, and a did equal to the stored
                            // device id, which ties it to this device.
                            if (p != null && isInt(p.opt("v"), 1L)
                                    && STORE_ISS.equals(p.opt("iss"))
                                    && AUD.equals(p.opt("aud"))
                                    && "esim".equals(p.opt("product"))
                                    && Boolean.TRUE.equals(p.opt("entitled"))
                                    && p.opt("sub") instanceof String
                                    && ((String) p.opt("sub")).matches("[A-Za-z0-9_-]{6,64}")
                                    && did.equals(p.opt("did"))) {
                                // iat must be a positive integer no more than SKEW ahead of now.
                                // The receipt has no expiry check.
                                Long iat = seconds(p.opt("iat"));
                                sEsimValid = iat != null
                                        && iat <= (System.currentTimeMillis() / 1000L) + SKEW;
                            }
                        }
                        result = sEsimValid;
                    }
                }
            }
        } catch (Throwable any) {
        }
        synchronized (PatronGate.class) {
            sEsimLast = result;
            sEsimAt = now;
        }
        return result;
    }

    /** Strict compact-JWS parser; returns the payload only when the ES256 signature
     * verifies against the pinned public key. */
    private static JSONObject signed(String token) throws Exception {
        // The -1 limit keeps trailing empty pieces. For example, "a.b.c." splits into four parts
        // and is rejected, instead of being read as three.
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            return null;
        }
        JSONObject header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE
                | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        // The header must name ES256, may only declare typ JWT, and any other header field rejects
        // the token before the key is built.
        if (!"ES256".equals(header.opt("alg"))) return null;
        Object type = header.opt("typ");
        if (type != null && !"JWT".equals(type)) return null;
        Iterator<String> keys = header.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"alg".equals(key) && !"typ".equals(key)) return null;
        }
        byte[] raw = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // A raw P-256 signature is r followed by s, 32 bytes each.
        if (raw.length != 64) return null;
        KeyFactory factory = KeyFactory.getInstance("EC");
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(
                Base64.decode(SPKI, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        // The signed input is the two encoded segments joined by a dot, exactly as they appear in
        // the token.
        signature.update((parts[0] + "." + parts[1]).getBytes("US-ASCII"));
        if (!signature.verify(der(raw))) return null;
        return new JSONObject(new String(Base64.decode(parts[1],
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
    }

    /** Verifies a membership pass and returns {exp, offline_until}, or null. `alg` is
     * pinned before the signature is checked. */
    private static long[] verify(String token) throws Exception {
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()
                || parts[2].isEmpty()) return null;
        JSONObject header = new JSONObject(new String(Base64.decode(parts[0],
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        if (!"ES256".equals(header.opt("alg"))) return null;
        Object type = header.opt("typ");
        if (type != null && !"JWT".equals(type)) return null;
        Iterator<String> keys = header.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"alg".equals(key) && !"typ".equals(key)) return null;
        }
        byte[] raw = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        if (raw.length != 64) return null;
        KeyFactory factory = KeyFactory.getInstance("EC");
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(
                Base64.decode(SPKI, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update((parts[0] + "." + parts[1]).getBytes("US-ASCII"));
        if (!signature.verify(der(raw))) return null;
        JSONObject payload = new JSONObject(new String(Base64.decode(parts[1],
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        // campaign is accepted as an integer or as its decimal string. sub must be 1 to 20 digits,
        // and sid and did must be 43-character ids.
        if (!isInt(payload.opt("v"), 1L) || !ISS.equals(payload.opt("iss"))
                || !AUD.equals(payload.opt("aud"))
                || (!isInt(payload.opt("campaign"), CAMPAIGN)
                && !String.valueOf(CAMPAIGN).equals(payload.opt("campaign")))
                || !(payload.opt("sub") instanceof String)
                || !((String) payload.opt("sub")).matches("[0-9]{1,20}")
                || !b64id(payload.opt("sid")) || !b64id(payload.opt("did"))) {
            return null;
        }
        if (!Boolean.TRUE.equals(payload.opt("entitled"))) return null;
        Long iat = seconds(payload.opt("iat"));
        Long exp = seconds(payload.opt("exp"));
        Long offline = seconds(payload.opt("offline_until"));
        if (iat == null || exp == null || offline == null) return null;
        long now = System.currentTimeMillis() / 1000L;
        // For example, with iat 1000, an exp of 1000 + 3024000 passes and one of 1000 + 3024001
        // fails. offline_until must lie between exp and exp + 604800. Whether exp is already past
        // is checked later, in passOk.
        if (iat > now + SKEW || exp <= iat || exp - iat > MAX_LIFE
                || offline < exp || offline - exp > MAX_OFFLINE) return null;
        return new long[]{exp, offline};
    }

    /** Converts an IEEE-P1363 ES256 signature to the DER form required by Android. */
    private static byte[] der(byte[] raw) {
        // r and s are each at most 35 bytes, so the sequence length is at most 70 and fits the
        // single-byte short form written after 0x30.
        byte[] r = derInt(raw, 0);
        byte[] s = derInt(raw, 32);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0x30);
        output.write(r.length + s.length);
        output.write(r, 0, r.length);
        output.write(s, 0, s.length);
        return output.toByteArray();
    }

    /**
     * Strips leading zero bytes but keeps at least one. When the top bit is set, it adds a zero
     * pad so the INTEGER stays positive. For example, 32 bytes starting 0x8A become 02 21 00 8A…,
     * and bytes starting 00 00 7F become 02 1E 7F….
     */
    private static byte[] derInt(byte[] raw, int off) {
        int start = off;
        int end = off + 32;
        while (start < end - 1 && raw[start] == 0) start++;
        if ((raw[start] & 0x80) != 0) {
            // Index 2 is never written and stays zero from array creation, which makes it the pad
            // byte.
            byte[] injected = new byte[end - start + 3];
            injected[0] = 2;
            injected[1] = (byte) (end - start + 1);
            System.arraycopy(raw, start, injected, 3, end - start);
            return injected;
        }
        byte[] out = new byte[end - start + 2];
        out[0] = 2;
        out[1] = (byte) (end - start);
        System.arraycopy(raw, start, out, 2, end - start);
        return out;
    }

    /**
     * Only Integer or Long values count. A JSON value such as 1.0 or "1" does not match.
     */
    private static boolean isInt(Object value, long expected) {
        return (value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() == expected;
    }

    /**
     * Zero or negative values are treated the same as a missing claim.
     */
    private static Long seconds(Object value) {
        if (!(value instanceof Integer || value instanceof Long)) return null;
        long out = ((Number) value).longValue();
        return out > 0L ? out : null;
    }

    /**
     * 43 characters is the unpadded base64url length of 32 bytes.
     */
    private static boolean b64id(Object value) {
        return value instanceof String
                && ((String) value).matches("[A-Za-z0-9_-]{43}");
    }

    /** Returns false only when the OS reports no network or an unvalidated one. */
    private static boolean online(Context context) {
        // When no manager is available or the lookup throws, the device counts as online, so
        // passOk applies the earlier exp deadline.
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return true;
            Network network = manager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            return caps == null
                    || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable any) {
            return true;
        }
    }
}
