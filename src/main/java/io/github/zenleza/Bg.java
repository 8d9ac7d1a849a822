/*
 * Starts one HandlerThread on first call and returns the same Handler after that; synchronized so
 * that concurrent first calls create only one thread.
 */
package io.github.zenleza;

import android.os.Handler;
import android.os.HandlerThread;

/** Single shared background thread. */
final class Bg {
    private static Handler sHandler;

    private Bg() {}

    static synchronized Handler handler() {
        if (sHandler == null) {
            HandlerThread t = new HandlerThread("ZenleZaBg");
            t.start();
            sHandler = new Handler(t.getLooper());
        }
        return sHandler;
    }
}
