/*
 * Holds the unlock server address, campaign id and encoded verifier key as constants in a class
 * that cannot be instantiated.
 */
package io.github.zenleza;

/** Public verifier parameters for the Patreon unlock. */
final class PatronConfig {
    static final String SERVER = "https://patron-unlock.example";
    static final String CAMPAIGN = "16907904";

    static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4ocnJHRXyk3q1n1c9"
            + "EC+5RIVJIdbdeObXFd6VIJDxpxcy9LdIa7jvnXh9TANY6lpvgen2c3/Hgm1hetm6f1OZg==";

    private PatronConfig() {
    }
}
