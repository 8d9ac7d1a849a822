/*
 * Writes to Android's log under a fixed tag (info, or warning with a throwable) until hooked is
 * set, then forwards every message to Module.log.
 */
package io.github.zenleza;

import android.util.Log;

final class SuiteLog {

    static volatile boolean hooked;

    private SuiteLog() {
    }

    static void log(String message) {
        log(message, null);
    }

    static void log(String message, Throwable t) {
        if (!hooked) {
            if (t == null) {
                Log.i("ZenleZa", message);
            } else {
                Log.w("ZenleZa", message, t);
            }
        } else if (t == null) {
            Module.log(message);
        } else {
            Module.log(message, t);
        }
    }
}
