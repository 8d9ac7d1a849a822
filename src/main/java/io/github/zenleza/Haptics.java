package io.github.zenleza;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Short haptic feedback through the device's vibrator; a missing vibrator just stays still. */
final class Haptics {
    private Haptics() {
    }

    /** The light tick of a step or a snap. */
    static void tick(Context context) {
        play(context, VibrationEffect.EFFECT_TICK);
    }

    /** The firmer click of a confirmed action. */
    static void click(Context context) {
        play(context, VibrationEffect.EFFECT_CLICK);
    }

    private static void play(Context context, int effect) {
        try {
            Vibrator vibrator = context.getSystemService(Vibrator.class);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createPredefined(effect));
            }
        } catch (Throwable ignored) {
        }
    }
}
