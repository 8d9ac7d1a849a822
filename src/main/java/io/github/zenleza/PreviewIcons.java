package io.github.zenleza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The app icons and contact pictures the settings previews draw. There is no app art here, so each
 * icon is a plain placeholder: one rounded square per app in a colour of its own, and one disc per
 * contact. Nothing is fetched.
 */
final class PreviewIcons {
    /** The preview apps by id; PreviewScenes draws its own icons for ids 0 to 12 in this order. */
    static final String[] NAMES = {
            "Keep", "Chrome", "Maps", "Photos", "Gmail", "Messages", "Files", "Calendar",
            "YouTube", "Drive", "Clock", "Google", "Camera", "Phone", "Facebook", "Settings",
            "Contacts", "Telegram", "WhatsApp", "Spotify", "Brave", "Discord", "Amazon", "Reddit"
    };

    private static final int[] CONTACTS = {0xffe8a0bf, 0xff7fb3e8, 0xff9ccc65};

    /** Placeholders need no decoding, so they are ready once a preview asked for them. */
    private static volatile boolean loaded;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean ready;

    PreviewIcons(Context context) {
        ready = loaded;
    }

    /** Makes the icons ready and tells the preview after its current frame. */
    static void load(Context context, FeaturePreview preview) {
        loaded = true;
        preview.post(preview::onIconsReady);
    }

    boolean ready() {
        return ready;
    }

    void refresh() {
        ready = loaded;
    }

    /** Draws app id centred at x, y, size wide; false when not ready. */
    boolean draw(Canvas canvas, int id, float x, float y, float size, float opacity) {
        if (!ready) return false;
        paint.setColor(colour(Math.floorMod(id, NAMES.length)));
        paint.setAlpha(Math.round(255f * clamp(opacity)));
        float half = size / 2f;
        // The same corner as the previews' own icons: 15 of 48.
        float corner = size * 15f / 48f;
        canvas.drawRoundRect(x - half, y - half, x + half, y + half, corner, corner, paint);
        return true;
    }

    /** Draws contact index as a disc centred at cx, y, size wide; false when not ready. */
    boolean contact(Canvas canvas, int index, float cx, float y, float size, float opacity) {
        if (!ready) return false;
        paint.setColor(CONTACTS[Math.floorMod(index, CONTACTS.length)]);
        paint.setAlpha(Math.round(255f * clamp(opacity)));
        canvas.drawCircle(cx, y, size / 2f, paint);
        return true;
    }

    /** Hues a golden angle apart, so neighbouring ids never look alike. */
    static int colour(int id) {
        return Color.HSVToColor(new float[]{(id * 137.508f) % 360f, 0.55f, 0.85f});
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
