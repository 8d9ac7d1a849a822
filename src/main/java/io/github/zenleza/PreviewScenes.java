/*
 * Renders short looping animated previews onto an Android Canvas, one scene per key string. The
 * caller sets options such as rim mode, surface colour and compact mode, asks duration() for the
 * loop length, and calls draw() with a normalised time from 0 to 1 and a blend amount for the
 * cross-fade at the loop seam. draw() frames a phone mockup, clips and scales a 240×500 scene
 * space into its screen, and scene() dispatches on the key to one timeline; keys starting with
 * 209_ go to additions209 first. Every drawing helper goes through paint(), so the shared opacity
 * field and the reused brush and path carry state from call to call.
 */
package io.github.zenleza;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

final class PreviewScenes {
    /**
     * Elapsed-time labels for the recording scene, indexed by whole seconds of its timeline. The
     * index is capped at 5, so the sixth entry stays on screen after the call ends.
     */
    private static final String[] CALL_SECONDS = new String[] {
            "00:01", "00:02", "00:03", "00:04", "00:05", "00:06"};

    /**
     * Icon ids for the four dock slots drawn by dock(), left to right at x 36, 92, 148 and 204.
     */
    private static final int[] DOCK = new int[] {5, 1, 4, 12};
    /**
     * Icon ids for pinned share targets. Only entries 1 and 2 are read, by the pinned-row loops in
     * shareBeat and in the 209_share scene.
     */
    private static final int[] SHARE209 = new int[] {5, 4, 6};
    private static final String[] STORE209 = new String[] {
            "Pixel Launcher", "Photos", "Example app"};
    private static final String[] PATRON209 = new String[] {
            "Call recording", "Ad blocking", "Watch eSIM"};
    /**
     * Captions under the three recents buttons, in the same order as the glyph branches in
     * recentsActions (i == 0, i == 1, else).
     */
    private static final String[] RECENTS_ACTIONS = new String[] {
            "Screenshot", "Select", "Clear all"};
    /**
     * FILE_NAMES, FILE_AGES and FILE_RANK are parallel arrays indexed by a file's starting row.
     * fileRow also passes that index to fileIcon as the kind, so each row always keeps the same
     * sheet colour and mark.
     */
    private static final String[] FILE_NAMES = new String[] {
            "Photo.jpg", "Invoice.pdf", "Voice note.m4a",
            "Notes.docx", "Archive.zip", "Clip.mp4"};
    private static final String[] FILE_AGES = new String[] {
            "Today 09:15", "Oct 12, 10:20", "Today 14:42",
            "Oct 8, 08:10", "Sep 30, 21:00", "Yesterday 18:30"};
    /**
     * Row each file ends on after sorting: file 0 moves to row 1, file 2 to row 0, and so on. The
     * values are a permutation of 0 to 5, so no two rows end in the same slot.
     */
    private static final int[] FILE_RANK = new int[] {1, 3, 0, 4, 5, 2};
    /**
     * Labels for the three settings cards in the super dark scene, one per 65-unit row starting at
     * y 204.
     */
    private static final String[] DARK_ROWS = new String[] {
            "Display & touch", "Notifications", "Wallpaper & style"};
    /**
     * Quick-settings tile labels for a 2×2 grid. Tile 0 is filled with the accent, and tile 3 uses
     * a smaller font.
     */
    private static final String[] DARK_TILES = new String[] {
            "Internet", "Bluetooth", "Flashlight", "Do Not Disturb"};
    /**
     * Fixed opaque colours for the vector icon glyphs and a few scene details. Their alpha is
     * replaced by opacity whenever they pass through paint().
     */
    private static final int RED = 0xffea4335;
    private static final int YELLOW = 0xfffbbc05;
    private static final int GREEN = 0xff34a853;
    private static final int BLUE = 0xff4285f4;

    /**
     * Scene selector, compared by exact string in duration() and scene(). A key that matches
     * nothing and does not start with 209_ gets the 3000 ms default and the plain home screen.
     */
    private final String key;
    private final int accent;
    private final int onAccent;
    private final int ink;
    private final int muted;
    /**
     * Selects the photo backdrop colour, the store card's circle colour and the lock glyph
     * colours. It is kept apart from the mutable surface colour.
     */
    private final boolean dark;
    /**
     * Both rims are built once and chosen per panel by rimMode. panel() draws them at the origin
     * after translating, so they only need the width, height and radius.
     */
    private final GlassRim lightRim = new GlassRim(20f, 1.2f, false);
    private final GlassRim darkRim = new GlassRim(20f, 1.2f, true);
    private final PreviewIcons icons;
    /**
     * Single reused brush. paint() resets colour, alpha, style, stroke width, cap and join for
     * each shape, and text() also sets size, typeface and alignment. A helper therefore must not
     * rely on settings left over from an earlier call.
     */
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path shared by every shape helper. Each user calls reset() before building, so a
     * path is only valid until the next helper runs.
     */
    private final Path path = new Path();
    private final Typeface font = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Badge drawn over a locked icon in the privacy scenes. Its two colours are fixed from dark in
     * the constructor.
     */
    private final PrivacyBadges.Glyph privacyLockGlyph;
    /**
     * Base colour of every screen. Most panel colours are derived from it with tint() at draw
     * time, so a change through surfaceColor() recolours the whole preview on the next frame.
     */
    private int surface;
    /**
     * Global alpha multiplier from 0 to 1 that paint() turns into brush alpha. Helpers scale it
     * for a moment and then put back the earlier value, because later draws in the same frame read
     * it.
     */
    private float opacity = 1f;
    /**
     * Flipped by nextCycle(). folder_sort plays its automatic sort on one value and its custom
     * reorder on the other. draw() borrows the opposite value while cross-fading.
     */
    private boolean customCycle;
    private int rimMode;
    /**
     * When true, draw() uses a 164-wide preview and shifts the frame so only the phone body is
     * visible.
     */
    private boolean compact;

    /**
     * Stores the theme and the icon source. surface is the only theme colour that can change
     * later. Because dark is final and the lock glyph colours are chosen from it here, a switch
     * between light and dark needs a new instance.
     */
    PreviewScenes(String key, int accent, int onAccent, int ink, int muted,
            int surface, boolean dark, PreviewIcons icons) {
        this.key = key;
        this.accent = accent;
        this.onAccent = onAccent;
        this.ink = ink;
        this.muted = muted;
        this.surface = surface;
        this.dark = dark;
        this.icons = icons;
        privacyLockGlyph = new PrivacyBadges.Glyph(
                dark ? 0xffffffff : 0xff1c1b1f,
                dark ? 0x8c000000 : 0xb3ffffff, 1f);
    }

    /**
     * GlassRim.NONE turns glass rims off, GlassRim.DARK uses the dark rim, and any other value
     * uses the light rim.
     */
    void rimMode(int mode) {
        rimMode = mode;
    }

    /**
     * Draws a filled rounded rectangle and, on mid-sized panels with rims enabled, a glass rim
     * over it. Example: the 336×300 outer card is skipped because its width exceeds 234, while the
     * 148×296 phone body gets a rim. The rim's alpha follows opacity, so it fades together with
     * its panel.
     */
    private void panel(Canvas canvas, float x, float y, float width,
            float height, float radius, int color) {
        box(canvas, x, y, width, height, radius, color);
        // The glass rim is only drawn on mid-sized rounded panels.
        if (rimMode == GlassRim.NONE || radius < 12f || width < 75f
                || width > 234f || height < 28f) return;
        // The rim is drawn in panel-local coordinates. The canvas is translated for it and then
        // restored to this exact save count, so the caller's transform is unchanged.
        int stack = canvas.save();
        canvas.translate(x, y);
        (rimMode == GlassRim.DARK ? darkRim : lightRim).draw(
                canvas, 0f, 0f, width, height, radius,
                Math.round(opacity * 255f));
        canvas.restoreToCount(stack);
    }

    /**
     * Changes the base colour for later frames. No tinted colours are cached, because every tint()
     * call derives its result from surface at draw time.
     */
    void surfaceColor(int color) {
        surface = color;
    }

    void compact(boolean value) {
        compact = value;
    }

    /**
     * Toggles between the two scene variants. Of the scenes, only folder_sort reads the flag
     * directly.
     */
    void nextCycle() {
        customCycle = !customCycle;
    }

    /**
     * Loop length in milliseconds. The share and recording timelines multiply normalised time by
     * these same totals (15 and 7.6 seconds). The checks run top to bottom and the first match
     * wins. Other 209_ keys get 5000 or 6000, and any remaining key gets 3000.
     */
    long duration() {
        if ("209_share_combined".equals(key)) return 15000L;
        if ("209_store".equals(key)) return 9000L;
        if ("209_recording".equals(key)) return 7600L;
        if (key.startsWith("209_")) {
            return "209_feed".equals(key) || "209_watch".equals(key)
                    ? 5000L : 6000L;
        }
        if ("recents_landscape".equals(key)) return 6000L;
        if ("privacy_combined".equals(key)) return 10000L;
        if ("privacy_lock".equals(key) || "privacy_folder".equals(key)) return 4500L;
        if ("zenleza_super_dark".equals(key)) return 4500L;
        if ("folder_sort".equals(key) || "zenleza_folder_grid".equals(key)
                || "zenleza_two_finger_drag".equals(key)
                || "zenleza_multi_drag".equals(key)) return 4500L;
        if ("zenleza_screen_record_tidy".equals(key)
                || "folder_reorder".equals(key)) return 4800L;
        if ("zenleza_change_icons".equals(key)) return 5000L;
        if ("zenleza_photos_doodles".equals(key)) return 5000L;
        if ("zenleza_drawer_home_target".equals(key)
                || "zenleza_screenshot_doodles".equals(key)) return 4800L;
        if ("zenleza_drawer_folders".equals(key)
                || "zenleza_screenshot_free_crop".equals(key)
                || "zenleza_files_sort".equals(key)) return 4500L;
        if ("zenleza_rename_apps".equals(key)
                || "zenleza_folder_scatter".equals(key)) return 4300L;
        if ("zenleza_multi_drag".equals(key)) return 5200L;
        if ("zenleza_drawer_hide_shortcuts".equals(key)) return 3800L;
        if ("threefingershot_enabled".equals(key)) return 3600L;
        if ("voldowncam_enabled".equals(key)) return 3200L;
        return 3000L;
    }

    /**
     * Limits a value to the range 0..1. Used for layer alpha, glow amounts and the inside of
     * smoothstep.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Maps value to eased progress between start and end: 0 before start, 1 after end, and a cubic
     * S-curve in between. Example smoothstep(.20f, .40f, .25f): x = .25, so the result is .0625 ×
     * 2.5 = .15625. Every timeline phase is built from such windows, and the product of a rising
     * and a falling window gives fade in, hold, fade out. start must differ from end, or the
     * division does not give a number in range.
     */
    private static float smoothstep(float start, float end, float value) {
        float x = clamp((value - start) / (end - start));
        return x * x * (3f - 2f * x);
    }

    /**
     * Blends the RGB channels of from toward to: amount 0 gives from and amount 1 gives to. The
     * result is always opaque because alpha is dropped, and channels are truncated, so
     * tint(0xff000000, 0xffffffff, .5f) gives 127 in each channel. amount is not clamped, so glow
     * callers clamp it first.
     */
    private int tint(int from, int to, float amount) {
        return Color.rgb(
                (int) mix(Color.red(from), Color.red(to), amount),
                (int) mix(Color.green(from), Color.green(to), amount),
                (int) mix(Color.blue(from), Color.blue(to), amount));
    }

    /**
     * Sets up the shared brush for one shape. The alpha taken from opacity overwrites the colour's
     * own alpha, so translucency must come from opacity or from canvas layers. Round caps and
     * joins apply to every stroke.
     */
    private void paint(int color, boolean stroke, float width) {
        brush.setColor(color);
        brush.setAlpha(Math.round(opacity * 255f));
        brush.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        brush.setStrokeWidth(width);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
    }

    private void box(Canvas canvas, float x, float y, float width, float height,
            float radius, int color) {
        paint(color, false, 0f);
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, brush);
    }

    /**
     * Stroked rounded rectangle with a fixed 2-unit line.
     */
    private void outline(Canvas canvas, float x, float y, float width,
            float height, float radius, int color) {
        paint(color, true, 2f);
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, brush);
    }

    /**
     * Round-capped 2.4-unit stroke. Most glyphs, arrows and text-line mockups are built from it.
     */
    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color) {
        paint(color, true, 2.4f);
        canvas.drawLine(x1, y1, x2, y2, brush);
    }

    private void circle(Canvas canvas, float x, float y, float radius, int color) {
        paint(color, false, 0f);
        canvas.drawCircle(x, y, radius, brush);
    }

    /**
     * Draws text centred on x, with y as the baseline. Size, typeface and centre alignment are set
     * on the brush every time. cellLabel sets size and typeface itself because it measures text
     * before calling this.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint(color, false, 0f);
        brush.setTextSize(size);
        brush.setTypeface(font);
        brush.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value, x, y, brush);
    }

    /**
     * Pushes an offscreen layer over the 240×500 scene with the given alpha. Everything drawn
     * until the matching canvas.restore() then fades as one group, instead of as overlapping
     * translucent shapes. Every call must be paired with a restore, or later draws stay inside the
     * layer and the save stack goes out of step.
     */
    private void alpha(Canvas canvas, float value) {
        canvas.saveLayerAlpha(0f, 0f, 240f, 500f, Math.round(clamp(value) * 255f));
    }

    /**
     * Tap ripple, drawn only while time lies in [start, start + length]. Example: start .20,
     * length .05 and time .225 give value .5, a ring of radius 14 and half the current opacity.
     * The solid 4-unit dot fades the same way. opacity is put back afterwards.
     */
    private void touch(Canvas canvas, float x, float y, float time, float start, float length) {
        float value = (time - start) / length;
        if (value < 0f || value > 1f) return;
        float base = opacity;
        opacity = base * (1f - value);
        paint(accent, true, 2.5f);
        canvas.drawCircle(x, y, 8f + 12f * value, brush);
        circle(canvas, x, y, 4f, accent);
        opacity = base;
    }

    /**
     * Home indicator bar across the bottom of the scene, at opacity scaled by value.
     */
    private void pill(Canvas canvas, float value) {
        float base = opacity;
        opacity = base * value;
        box(canvas, 96f, 486f, 48f, 4f, 2f, ink);
        opacity = base;
    }

    /**
     * Fills the scene with surface and adds two large circles tinted 12% and 7% toward the accent.
     * The circles reach past the 240×500 bounds and are cut by the screen clip in draw().
     */
    private void background(Canvas canvas) {
        box(canvas, 0f, 0f, 240f, 500f, 0f, surface);
        circle(canvas, 214f, 190f, 165f, tint(surface, accent, .12f));
        circle(canvas, 4f, 357f, 170f, tint(surface, accent, .07f));
    }

    /**
     * Home screen base shared by many scenes: background, clock, date and an optional dock.
     */
    private void home(Canvas canvas, boolean showDock) {
        background(canvas);
        text(canvas, "10:08", 120f, 132f, 38f, ink);
        text(canvas, "Friday, Oct 16", 120f, 158f, 12f, muted);
        if (showDock) dock(canvas);
    }

    private void dock(Canvas canvas) {
        for (int i = 0; i < 4; i++) {
            app(canvas, DOCK[i], 36 + i * 56, 448f, 35f, false);
        }
    }

    /**
     * Entry point for each frame. time is the normalised loop progress. A blend above 0 means the
     * loop is wrapping: the finished frame (time 1) fades out while the first frame (time 0) fades
     * in. The landscape key cross-fades the whole frame, phone body included, because that scene
     * rotates the phone; every other key keeps the frame fixed and cross-fades only the screen.
     */
    void draw(Canvas canvas, int width, int height, float time, float blend) {
        if ("recents_landscape".equals(key)) {
            if (blend <= 0f) landscapeFrame(canvas, width, height, time);
            else {
                // Each copy goes into its own full-size layer, so its alpha applies to the frame
                // as a whole.
                canvas.saveLayerAlpha(0f, 0f, width, height,
                        Math.round((1f - blend) * 255f));
                landscapeFrame(canvas, width, height, 1f);
                canvas.restore();
                canvas.saveLayerAlpha(0f, 0f, width, height,
                        Math.round(blend * 255f));
                landscapeFrame(canvas, width, height, 0f);
                canvas.restore();
            }
            return;
        }
        // Preview space is 336×300 units (164 wide in compact mode), scaled uniformly to fit.
        // Example: a 672×600 view gives scale 2 with no margins, and a 700×600 view also gives 2,
        // with 14 pixels of margin on each side.
        float previewWidth = compact ? 164f : 336f;
        float previewHeight = 300f;
        float scale = Math.min(width / previewWidth, height / previewHeight);
        // A zero-size view gives scale 0. That would collapse every transform, so nothing is
        // drawn.
        if (scale <= 0f) return;
        // The compact preview crops to the phone by shifting the frame left.
        float cameraShift = compact ? 86f * scale : 0f;
        canvas.save();
        // The phone body spans x 94 to 242 and is centred at 168. The compact width is centred at
        // 82, and 168 − 82 = 86, so the shift puts the phone in the middle of the view.
        canvas.translate((width - previewWidth * scale) / 2f - cameraShift,
                (height - previewHeight * scale) / 2f);
        canvas.scale(scale, scale);
        // Drawn back to front: the outer card (too wide for a rim), then the phone body, then the
        // dark screen backing that the scene clip sits inside.
        panel(canvas, 0f, 0f, 336f, previewHeight, 24f, tint(surface, accent, .035f));
        panel(canvas, 94f, 2f, 148f, 296f, 25f, tint(surface, ink, .24f));
        box(canvas, 97f, 5f, 142f, 290f, 23f, 0xff111216);

        // Two short pulses at .08 and .16 light a side key for the two keys that use one. Each
        // pulse rises and falls over .055 of the loop. The windows do not overlap, so the sum
        // stays at most 1, but it is clamped before tinting anyway.
        float powerKeyGlow = "powertorch_double_press".equals(key)
                ? pulse(time, .08f) + pulse(time, .16f) : 0f;
        float volumeKeyGlow = "voldowncam_enabled".equals(key)
                ? pulse(time, .08f) + pulse(time, .16f) : 0f;
        // Key layout: an upper key at y 55–80 and a longer key at 103–153. The lower part,
        // 129–153, is redrawn on top so it alone can glow, and the surface-coloured line at y 128
        // splits the two parts.
        box(canvas, 243f, 55f, 3.8f, 25f, 1.8f,
                tint(muted, accent, clamp(powerKeyGlow)));
        box(canvas, 243f, 103f, 3.8f, 50f, 1.8f, muted);
        box(canvas, 243f, 129f, 3.8f, 24f, 1.8f,
                tint(muted, accent, clamp(volumeKeyGlow)));
        line(canvas, 243f, 128f, 247f, 128f, surface);
        // A soft halo at the glowing key's centre: y 67 for the upper key, 141 for the lower one.
        // Its alpha is half the combined glow and replaces the earlier opacity, which is put back
        // right after.
        if (powerKeyGlow > 0f || volumeKeyGlow > 0f) {
            float base = opacity;
            opacity = clamp(powerKeyGlow + volumeKeyGlow) * .5f;
            circle(canvas, 245f, powerKeyGlow > 0f ? 67f : 141f, 11f, accent);
            opacity = base;
        }

        // The scene is clipped to the rounded screen, 136×284 units at (100, 8). Its 240×500 space
        // is then stretched slightly unevenly into it: x by 136/240 ≈ .567 and y by 284/500 =
        // .568.
        canvas.save();
        path.reset();
        path.addRoundRect(100f, 8f, 236f, 292f, 20f, 20f, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.translate(100f, 8f);
        float sceneScale = 136f / 240f;
        canvas.scale(sceneScale, 284f / 500f);
        // During the wrap, the outgoing frame is the last moment (time 1) and the incoming one is
        // the first (time 0). customCycle is flipped only for the incoming frame, so that frame
        // shows the other variant, and is then restored so the caller's state is unchanged.
        if (blend <= 0f) scene(canvas, time);
        else {
            alpha(canvas, 1f - blend);
            scene(canvas, 1f);
            canvas.restore();
            alpha(canvas, blend);
            boolean previous = customCycle;
            customCycle = !previous;
            scene(canvas, 0f);
            customCycle = previous;
            canvas.restore();
        }
        // These two restores undo the clip save and the outer frame save, in that order.
        canvas.restore();
        canvas.restore();
    }

    /**
     * Half-sine bump of height 1 over [start, start + .055], zero elsewhere. Example: start .08
     * and time .1075 give sin(π/2) = 1.
     */
    private float pulse(float time, float start) {
        float length = .055f;
        if (time < start || time > start + length) return 0f;
        return (float) Math.sin((time - start) / length * Math.PI);
    }

    /**
     * Draws icon id centred at (x, y) at the given size, using the icon source and drawing a
     * vector icon whenever that source reports false. The optional label sits .77 × size below the
     * centre. floorMod keeps negative ids inside the names array.
     */
    private void app(Canvas canvas, int id, float x, float y, float size, boolean label) {
        if (!icons.draw(canvas, id, x, y, size, opacity)) fallback(canvas, id, x, y, size);
        if (label) text(canvas, PreviewIcons.NAMES[Math.floorMod(id, PreviewIcons.NAMES.length)],
                x, y + size * .77f, 10f, ink);
    }

    /**
     * Vector icon drawn in a 48×48 design box, scaled to size around (x, y). Ids 13 and up get a
     * coloured tile with the first letter of their name, using colour (id − 13) mod 11, so id 17
     * uses the fifth colour. Lower ids get a light tile with one of thirteen glyphs chosen by
     * floorMod(id, 13).
     */
    private void fallback(Canvas canvas, int id, float x, float y, float size) {
        if (id >= 13) {
            canvas.save();
            canvas.translate(x - size / 2f, y - size / 2f);
            canvas.scale(size / 48f, size / 48f);
            int[] colors = {
                    0xff397b89, 0xff4275bd, 0xff6b7280, 0xff4285f4,
                    0xff279fce, 0xff25a86b, 0xff159447, 0xffef6134,
                    0xff8250c9, 0xffe8a43b, 0xffef5428};
            int color = colors[(id - 13) % colors.length];
            box(canvas, 0, 0, 48, 48, 15, color);
            // The letter comes from NAMES at id % length. substring(0, 1) needs that name to be
            // non-empty.
            text(canvas, PreviewIcons.NAMES[id % PreviewIcons.NAMES.length]
                    .substring(0, 1), 24, 34, 28, 0xffffffff);
            canvas.restore();
            return;
        }
        canvas.save();
        canvas.translate(x - size / 2f, y - size / 2f);
        canvas.scale(size / 48f, size / 48f);
        box(canvas, 0, 0, 48, 48, 15, 0xfff8f9fa);
        // floorMod keeps negative ids within 0..12. Id 12, and any negative id that maps to 12,
        // takes the default glyph.
        switch (Math.floorMod(id, 13)) {
            case 0:
                box(canvas, 5, 3, 38, 42, 8, YELLOW);
                circle(canvas, 24, 21, 10, 0xffffffff);
                box(canvas, 20, 28, 8, 8, 2, 0xffffffff);
                line(canvas, 20, 39, 28, 39, 0xffffffff);
                break;
            case 1:
                // Three 120° wedges drawn with useCenter true cover the whole circle. White and
                // blue circles are then painted over the centre.
                paint(RED, false, 0f);
                canvas.drawArc(1f, 1f, 47f, 47f, 210f, 120f, true, brush);
                paint(YELLOW, false, 0f);
                canvas.drawArc(1f, 1f, 47f, 47f, 330f, 120f, true, brush);
                paint(GREEN, false, 0f);
                canvas.drawArc(1f, 1f, 47f, 47f, 90f, 120f, true, brush);
                circle(canvas, 24, 24, 11, 0xffffffff);
                circle(canvas, 24, 24, 8, BLUE);
                break;
            case 2:
                circle(canvas, 24, 19, 14, GREEN);
                path.reset();
                path.moveTo(13, 26);
                path.lineTo(24, 44);
                path.lineTo(35, 26);
                path.close();
                paint(BLUE, false, 0f);
                canvas.drawPath(path, brush);
                circle(canvas, 24, 19, 5, 0xffffffff);
                break;
            case 3:
                paint(BLUE, false, 0f);
                canvas.drawArc(6f, 6f, 28f, 28f, 180f, 180f, true, brush);
                paint(RED, false, 0f);
                canvas.drawArc(20f, 6f, 42f, 28f, 270f, 180f, true, brush);
                paint(YELLOW, false, 0f);
                canvas.drawArc(20f, 20f, 42f, 42f, 0f, 180f, true, brush);
                paint(GREEN, false, 0f);
                canvas.drawArc(6f, 20f, 28f, 42f, 90f, 180f, true, brush);
                break;
            case 4:
                line(canvas, 8, 37, 8, 13, BLUE);
                line(canvas, 40, 37, 40, 13, GREEN);
                paint(RED, true, 6f);
                path.reset();
                path.moveTo(8, 13);
                path.lineTo(24, 26);
                path.lineTo(40, 13);
                canvas.drawPath(path, brush);
                break;
            case 5:
                circle(canvas, 24, 24, 22, BLUE);
                box(canvas, 10, 12, 28, 22, 7, 0xffffffff);
                path.reset();
                path.moveTo(13, 30);
                path.lineTo(13, 39);
                path.lineTo(22, 31);
                path.close();
                paint(0xffffffff, false, 0f);
                canvas.drawPath(path, brush);
                break;
            case 6:
                box(canvas, 5, 10, 38, 31, 5, BLUE);
                box(canvas, 5, 8, 19, 10, 3, YELLOW);
                box(canvas, 12, 17, 25, 5, 2, 0xffffffff);
                break;
            case 7:
                box(canvas, 5, 5, 38, 38, 5, BLUE);
                box(canvas, 9, 13, 30, 26, 2, 0xffffffff);
                text(canvas, "31", 24, 33, 20, BLUE);
                break;
            case 8:
                box(canvas, 3, 9, 42, 30, 9, RED);
                path.reset();
                path.moveTo(20, 17);
                path.lineTo(32, 24);
                path.lineTo(20, 32);
                path.close();
                paint(0xffffffff, false, 0f);
                canvas.drawPath(path, brush);
                break;
            case 9:
                line(canvas, 12, 37, 24, 10, GREEN);
                line(canvas, 24, 10, 39, 37, YELLOW);
                line(canvas, 12, 37, 39, 37, BLUE);
                break;
            case 10:
                circle(canvas, 24, 24, 20, 0xffdde6f8);
                line(canvas, 24, 24, 24, 11, BLUE);
                line(canvas, 24, 24, 35, 27, BLUE);
                break;
            case 11:
                // Four stroked arcs of one ring, each painted in its own colour, followed by a
                // thicker bar from the centre to the right edge.
                paint(BLUE, true, 7f);
                canvas.drawArc(9, 9, 39, 39, -35, 110, false, brush);
                paint(GREEN, true, 7f);
                canvas.drawArc(9, 9, 39, 39, 75, 95, false, brush);
                paint(YELLOW, true, 7f);
                canvas.drawArc(9, 9, 39, 39, 170, 45, false, brush);
                paint(RED, true, 7f);
                canvas.drawArc(9, 9, 39, 39, 215, 110, false, brush);
                paint(BLUE, true, 6f);
                canvas.drawLine(25, 24, 40, 24, brush);
                break;
            default:
                box(canvas, 5, 10, 38, 29, 8, 0xff607d8b);
                circle(canvas, 24, 24, 12, 0xff263238);
                circle(canvas, 24, 24, 7, BLUE);
                break;
        }
        canvas.restore();
    }

    /**
     * Search bar across the top of the drawer, with icon 11 at its left end.
     */
    private void search(Canvas canvas) {
        panel(canvas, 12f, 25f, 216f, 38f, 19f, tint(surface, ink, .07f));
        app(canvas, 11, 33f, 44f, 20f, false);
        text(canvas, "Search apps", 113f, 48f, 12f, muted);
        circle(canvas, 207f, 44f, 3f, muted);
    }

    /**
     * The overloads pass −1 for unused skip slots, and no drawer slot has index −1.
     */
    private void drawer(Canvas canvas, int lifted) {
        drawer(canvas, lifted, -1);
    }

    private void drawer(Canvas canvas, int lifted, int secondLifted) {
        drawer(canvas, lifted, secondLifted, -1);
    }

    /**
     * Draws the 20-slot app drawer as 4 columns by 5 rows, leaving out the lifted slots so a scene
     * can draw those icons at their own moving positions. Slot i shows icon i % 13 at x 33 + (i %
     * 4) × 58 and y 104 + (i / 4) × 71. For example, slot 4 lands at (33, 175) and slot 11 at
     * (207, 246).
     */
    private void drawer(Canvas canvas, int lifted, int secondLifted, int thirdLifted) {
        box(canvas, 0, 0, 240, 500, 0, tint(surface, ink, .025f));
        search(canvas);
        for (int i = 0; i < 20; i++) {
            if (i == lifted || i == secondLifted || i == thirdLifted) continue;
            app(canvas, i % 13, 33 + i % 4 * 58, 104 + i / 4 * 71, 34f, true);
        }
    }

    /**
     * Draws a small picture in the given rectangle: a rounded backdrop, a circle near the upper
     * right and two filled polygons along the bottom. Every point is a fraction of width and
     * height, so any size works. dark selects the backdrop colour.
     */
    private void photo(Canvas canvas, float x, float y, float width, float height) {
        box(canvas, x, y, width, height, 8f, dark ? 0xff6f92ad : 0xffbdd9ed);
        circle(canvas, x + width * .73f, y + height * .23f, width * .09f, 0xffffd18a);
        path.reset();
        path.moveTo(x, y + height * .85f);
        path.lineTo(x + width * .32f, y + height * .32f);
        path.lineTo(x + width * .66f, y + height);
        path.lineTo(x, y + height);
        path.close();
        paint(0xff4f7a7b, false, 0f);
        canvas.drawPath(path, brush);
        path.reset();
        path.moveTo(x + width * .32f, y + height);
        path.lineTo(x + width * .73f, y + height * .49f);
        path.lineTo(x + width, y + height * .77f);
        path.lineTo(x + width, y + height);
        path.close();
        paint(0xff345b68, false, 0f);
        canvas.drawPath(path, brush);
    }

    /**
     * Round purple icon with a page shape and three lines, drawn in a 48×48 design box translated
     * so (x, y) is its centre and scaled to size.
     */
    private void noteIcon(Canvas canvas, float x, float y, float size) {
        canvas.save();
        canvas.translate(x - size / 2f, y - size / 2f);
        canvas.scale(size / 48f, size / 48f);
        circle(canvas, 24, 24, 24, 0xff7660ca);
        box(canvas, 12, 8, 25, 32, 4, 0xfffaf7ff);
        path.reset();
        path.moveTo(29, 8);
        path.lineTo(37, 16);
        path.lineTo(29, 16);
        path.close();
        paint(0xffd8ccff, false, 0f);
        canvas.drawPath(path, brush);
        line(canvas, 17, 22, 31, 22, 0xff7660ca);
        line(canvas, 17, 27, 31, 27, 0xff7660ca);
        line(canvas, 17, 32, 26, 32, 0xff7660ca);
        canvas.restore();
    }

    /**
     * Torch screen, with opacityLevel from 0 to 1 driving the beam and the lit parts. The beam is
     * seven stacked trapezoids from y 248 up to y 99. Each later layer is narrower (spread from 78
     * down to 36) and more opaque (from .035 up to .131 × level), so the centre looks brightest.
     */
    private void torch(Canvas canvas, float opacityLevel) {
        box(canvas, 0, 0, 240, 500, 0, 0xff000000);
        if (opacityLevel > 0f) {
            float base = opacity;
            for (int i = 0; i < 7; i++) {
                float spread = 78 - i * 7;
                opacity = base * opacityLevel * (.035f + i * .016f);
                path.reset();
                path.moveTo(105 + i, 248f);
                path.lineTo(120f - spread, 99f);
                path.lineTo(120f + spread, 99f);
                path.lineTo(135 - i, 248f);
                path.close();
                paint(i < 4 ? 0xffffdf91 : 0xfffff9db, false, 0f);
                canvas.drawPath(path, brush);
            }
            // An ellipse across the top of the beam at .14 × level, after which opacity is put
            // back.
            opacity = base * opacityLevel * .14f;
            paint(0xffffedba, false, 0f);
            canvas.drawArc(42f, 83f, 198f, 115f, 0f, 360f, true, brush);
            opacity = base;
        }
        // The body and head stay visible when the light is off. The head strip and the dot tint
        // toward their lit colours using the same level.
        box(canvas, 106f, 265f, 28f, 75f, 8f, 0xff6d707b);
        box(canvas, 99f, 244f, 42f, 29f, 6f, 0xff9297a4);
        box(canvas, 102f, 243f, 36f, 7f, 3f,
                tint(0xff4d515c, 0xfffff4c6, opacityLevel));
        circle(canvas, 120f, 292f, 5f, tint(0xff3b3e47, accent, opacityLevel));
        line(canvas, 113f, 320f, 127f, 320f, 0xff494d57);
    }

    /**
     * Three action buttons centred at x 42, 120 and 198, each with a glyph and a caption. They
     * follow opacity, which clear_all lowers to fade the row out.
     */
    private void recentsActions(Canvas canvas) {
        for (int i = 0; i < 3; i++) {
            float cx = 42f + i * 78f;
            panel(canvas, cx - 36f, 414f, 72f, 50f, 15f, tint(surface, ink, .07f));
            if (i == 0) {
                outline(canvas, cx - 8f, 421f, 16f, 12f, 2f, ink);
                line(canvas, cx - 10f, 419f, cx - 5f, 419f, ink);
                line(canvas, cx + 5f, 435f, cx + 10f, 435f, ink);
            } else if (i == 1) {
                outline(canvas, cx - 7f, 419f, 14f, 16f, 2f, ink);
                line(canvas, cx - 3f, 426f, cx + 3f, 426f, ink);
                line(canvas, cx - 3f, 430f, cx + 1f, 430f, ink);
            } else {
                line(canvas, cx - 6f, 420f, cx + 6f, 432f, ink);
                line(canvas, cx + 6f, 420f, cx - 6f, 432f, ink);
            }
            text(canvas, RECENTS_ACTIONS[i], cx, 452f, 10f, ink);
        }
    }

    /**
     * Folder shape around (x, y): a body, a tab on the upper left and a darker line across it.
     */
    private void folderIcon(Canvas canvas, float x, float y) {
        box(canvas, x - 13f, y - 8f, 26f, 20f, 4f, 0xffffca61);
        box(canvas, x - 13f, y - 12f, 13f, 7f, 2f, 0xffffca61);
        line(canvas, x - 8f, y - 3f, x + 8f, y - 3f, 0xffb98120);
    }

    /**
     * Draws a 28×34 document sheet with a folded corner, centred on (x, y). kind 0 to 5 picks the
     * colour and the inner mark; any other kind falls through to the last colour and the else
     * mark.
     */
    private void fileIcon(Canvas canvas, int kind, float x, float y) {
        canvas.save();
        canvas.translate(x - 14f, y - 17f);
        int sheet = kind == 0 ? 0xff3b987b : kind == 1 ? 0xffdc625e
                : kind == 2 ? 0xff8665ba : kind == 3 ? 0xff4c83cb
                : kind == 4 ? 0xffb48c34 : 0xff4e91b9;
        box(canvas, 1f, 1f, 26f, 32f, 3f, sheet);
        path.reset();
        path.moveTo(19f, 1f);
        path.lineTo(27f, 9f);
        path.lineTo(19f, 9f);
        path.close();
        paint(0xfff0e8dc, false, 0f);
        canvas.drawPath(path, brush);
        if (kind == 0) {
            circle(canvas, 9f, 14f, 3f, 0xffffdc84);
            path.reset();
            path.moveTo(5f, 28f);
            path.lineTo(11f, 18f);
            path.lineTo(16f, 24f);
            path.lineTo(21f, 17f);
            path.lineTo(25f, 28f);
            path.close();
            paint(0xffe6f7ef, false, 0f);
            canvas.drawPath(path, brush);
        } else if (kind == 1) {
            text(canvas, "PDF", 14f, 24f, 10f, 0xffffffff);
        } else if (kind == 2) {
            for (int i = 0; i < 5; i++) {
                // Five bars: the middle one is 12 units tall, the other even ones 5 and the odd
                // ones 8.
                float h = i == 2 ? 12f : i % 2 == 0 ? 5f : 8f;
                line(canvas, 7f + i * 4f, 21f - h / 2f, 7f + i * 4f,
                        21f + h / 2f, 0xfffaf5ff);
            }
        } else if (kind == 3) {
            for (int i = 0; i < 3; i++) {
                float w = 16f - i * 3f;
                line(canvas, 6f, 16f + i * 5f, 6f + w, 16f + i * 5f,
                        0xffffffff);
            }
        } else if (kind == 4) {
            line(canvas, 14f, 9f, 14f, 28f, 0xffffedb6);
            for (int i = 0; i < 4; i++) {
                line(canvas, 11f, 12f + i * 4f, 17f, 12f + i * 4f, 0xff5a451c);
            }
        } else {
            path.reset();
            path.moveTo(10f, 14f);
            path.lineTo(22f, 21f);
            path.lineTo(10f, 28f);
            path.close();
            paint(0xfff2f9ff, false, 0f);
            canvas.drawPath(path, brush);
        }
        canvas.restore();
    }

    /**
     * Draws one file row whose slot slides from its index to FILE_RANK[index] as progress goes
     * from 0 to 1. Slots are 51 units apart starting at y 178. Example: file 2 (rank 0) moves from
     * y 280 to 178. Row 2 gets an accent outline only while it is moving.
     */
    private void fileRow(Canvas canvas, int index, float progress) {
        float y = 178f + mix(index, FILE_RANK[index], progress) * 51f;
        panel(canvas, 11f, y - 21f, 218f, 46f, 9f, tint(surface, ink, .045f));
        fileIcon(canvas, index, 32f, y);
        text(canvas, FILE_NAMES[index], 143f, y - 3f, 11f, ink);
        text(canvas, FILE_AGES[index], 143f, y + 13f, 9f, muted);
        if (index == 2 && progress > 0f && progress < 1f) {
            outline(canvas, 11f, y - 21f, 218f, 46f, 9f, accent);
        }
    }

    /**
     * Static conversation screen used by the threefingershot_enabled scene. That scene draws it
     * twice: once as the live screen and once inside the shrinking capture.
     */
    private void chat(Canvas canvas) {
        box(canvas, 0, 0, 240, 500, 0, surface);
        app(canvas, 5, 29f, 36f, 27f, false);
        text(canvas, "Weekend plans", 127f, 40f, 16f, ink);
        line(canvas, 10f, 66f, 230f, 66f, tint(surface, muted, .2f));
        panel(canvas, 13f, 86f, 169f, 58f, 14f, tint(surface, ink, .07f));
        text(canvas, "Ready for the weekend?", 97f, 109f, 12f, ink);
        text(canvas, "Let's find a new place.", 94f, 128f, 11f, muted);
        panel(canvas, 55f, 163f, 172f, 49f, 14f, tint(surface, accent, .25f));
        text(canvas, "Yes! A coffee sounds good.", 141f, 190f, 11f, ink);
        panel(canvas, 13f, 233f, 179f, 128f, 14f, tint(surface, ink, .07f));
        photo(canvas, 20f, 240f, 165f, 93f);
        text(canvas, "How about this spot?", 100f, 350f, 11f, ink);
        panel(canvas, 58f, 382f, 169f, 45f, 14f, tint(surface, accent, .25f));
        text(canvas, "Perfect. See you there!", 143f, 409f, 11f, ink);
        panel(canvas, 12f, 447f, 216f, 30f, 15f, tint(surface, ink, .07f));
        text(canvas, "Message", 66f, 466f, 11f, muted);
    }

    /**
     * Photo edit timeline: a grid of nine tiles, a tap at .04, tile 1 growing to fill the screen
     * (.10–.19), a tap on Edit at .20 and the toolbar swapping in (.25–.32). Then the doodle tray
     * rises (.37–.43), a circle is traced (.45–.67), the colours scroll (.66–.78), an arrow is
     * drawn (.70–.90) and Save appears after .94. Each stage is nested inside the layer of the
     * stage before it, so fading an outer layer also hides everything within it.
     */
    private void photosDoodles(Canvas canvas, float time) {
        box(canvas, 0, 0, 240, 500, 0, surface);
        app(canvas, 3, 27f, 33f, 22f, false);
        text(canvas, "Google Photos", 117f, 38f, 17f, ink);
        circle(canvas, 215f, 32f, 11f, tint(surface, accent, .24f));
        text(canvas, "Today", 34f, 79f, 13f, ink);
        for (int i = 0; i < 9; i++) {
            // Tiles sit in a 3×3 grid, 78 units apart horizontally and 100 vertically. Index i
            // picks one of three looks through i % 3.
            photoTile(canvas, 5 + i % 3 * 78, 94 + i / 3 * 100, 74f, 96f, i);
        }
        text(canvas, "Yesterday", 43f, 415f, 12f, muted);
        box(canvas, 0, 444, 240, 56, 0, tint(surface, ink, .04f));
        String[] labels = {"Photos", "Collections", "Create"};
        for (int i = 0; i < 3; i++) {
            float cx = 40f + i * 80f;
            if (i == 0) {
                panel(canvas, cx - 22f, 450f, 44f, 22f, 11f, tint(surface, accent, .2f));
                app(canvas, 3, cx, 461f, 17f, false);
            } else if (i == 1) {
                outline(canvas, cx - 8f, 455f, 16f, 13f, 3f, muted);
            } else {
                line(canvas, cx - 6f, 461f, cx + 6f, 461f, muted);
                line(canvas, cx, 455f, cx, 467f, muted);
            }
            text(canvas, labels[i], cx, 487f, 10f, i == 0 ? accent : muted);
        }

        touch(canvas, 120f, 142f, time, .04f, .05f);
        float collapse = smoothstep(.10f, .19f, time);
        // The edit view is an overlay in its own layer. surfaceOpacity keeps the opacity from
        // outside the layer, so the Edit button can fade relative to it.
        if (collapse > 0f) {
            float surfaceOpacity = opacity;
            alpha(canvas, collapse);
            box(canvas, 0, 0, 240, 500, 0, surface);
            float editFade = smoothstep(.25f, .32f, time);
            text(canvas, "‹", 20f, 33f, 25f, ink);
            text(canvas, editFade > 0f ? "Edit photo" : "Today", 120f, 32f, 14f, ink);
            text(canvas, "⋮", 217f, 33f, 22f, ink);
            // Tile 1, at (83, 94) in the first row, grows into the 216×306 editing area at (12,
            // 70) by interpolating its rectangle.
            photoTile(canvas, mix(83f, 12f, collapse), mix(94f, 70f, collapse),
                    mix(74f, 216f, collapse), mix(96f, 306f, collapse), 1);
            if (editFade < 1f) {
                opacity = surfaceOpacity * (1f - editFade);
                panel(canvas, 70f, 416f, 100f, 38f, 19f, tint(surface, accent, .18f));
                text(canvas, "Edit", 120f, 440f, 14f, accent);
                opacity = surfaceOpacity;
            }
            touch(canvas, 120f, 434f, time, .20f, .05f);
            if (editFade > 0f) {
                alpha(canvas, editFade);
                box(canvas, 0, 453, 240, 47, 0, surface);
                text(canvas, "Adjust", 45f, 479f, 11f, muted);
                text(canvas, "Crop", 112f, 479f, 11f, muted);
                // Rises over .37–.43 and falls over .92–.96, so the tray leaves just before Save
                // appears.
                float doodleFade = smoothstep(.37f, .43f, time) * (1f - smoothstep(.92f, .96f, time));
                panel(canvas, 148f, 458f, 78f, 30f, 15f, tint(surface, accent, .15f));
                text(canvas, "Doodles", 187f, 479f, 12f, accent);
                touch(canvas, 187f, 472f, time, .32f, .05f);
                if (doodleFade > 0f) {
                    // The save for the slide offset and the alpha layer together need two
                    // restores, which come at the end of this block.
                    canvas.save();
                    canvas.translate(0f, (1f - doodleFade) * 16f);
                    alpha(canvas, doodleFade);
                    panel(canvas, 5f, 365f, 230f, 83f, 14f, tint(surface, ink, .08f));
                    for (int i = 0; i < 7; i++) {
                        float x = 24f + i * 32f;
                        if (i == 0) {
                            outline(canvas, x - 7f, 379f, 14f, 14f, 7f, ink);
                        } else if (i == 1) {
                            arrow(canvas, x - 6f, 393f, x + 6f, 379f, 1f, ink);
                        } else if (i == 2) {
                            outline(canvas, x - 7f, 380f, 14f, 12f, 2f, ink);
                        } else if (i == 3) {
                            line(canvas, x - 7f, 393f, x, 379f, ink);
                            line(canvas, x, 379f, x + 7f, 393f, ink);
                            line(canvas, x + 7f, 393f, x - 7f, 393f, ink);
                        } else {
                            line(canvas, x - 6f, 392f, x + 6f, 380f, ink);
                        }
                    }
                    canvas.save();
                    // Twelve colour swatches 26 units apart are clipped to the tray strip and
                    // slide left by up to 60 units. DoodleOverlay.COLORS must hold at least twelve
                    // entries.
                    canvas.clipRect(12, 403, 228, 426);
                    float fillProgress = smoothstep(.66f, .78f, time);
                    float offset = fillProgress * 60f;
                    for (int i = 0; i < 12; i++) {
                        circle(canvas, 24f + i * 26f - offset, 415f, 7f,
                                DoodleOverlay.COLORS[i]);
                    }
                    canvas.restore();
                    line(canvas, 20f, 438f, 95f, 438f, muted);
                    circle(canvas, 55f, 438f, 4f, accent);
                    text(canvas, "Fill", 126f, 441f, 9f, ink);
                    text(canvas, "Delete", 164f, 441f, 9f, ink);
                    text(canvas, "Done", 210f, 441f, 10f, accent);
                    canvas.restore();
                    canvas.restore();
                }
                touch(canvas, 24f, 386f, time, .40f, .05f);
                float strokeProgress = smoothstep(.45f, .67f, time);
                paint(0xffffce6b, true, 3.8f);
                // The yellow ring starts at the top (−90°) and its sweep grows to 360° with
                // strokeProgress.
                canvas.drawArc(145f, 103f, 195f, 153f, -90f,
                        360f * strokeProgress, false, brush);
                touch(canvas, 56f, 386f, time, .65f, .05f);
                float arrowProgress = smoothstep(.70f, .90f, time);
                arrow(canvas, 52f, 287f, 146f, 184f, arrowProgress, 0xfff58ab1);
                // A dot rides the arrow's tip while it is being drawn.
                if (arrowProgress > 0f && arrowProgress < 1f) {
                    circle(canvas, mix(52f, 146f, arrowProgress),
                            mix(287f, 184f, arrowProgress), 5f, accent);
                }
                touch(canvas, 210f, 438f, time, .90f, .04f);
                // The label switches to Saved only in the last 1% of the loop.
                if (time > .94f) {
                    panel(canvas, 163f, 17f, 67f, 29f, 14f, tint(surface, accent, .2f));
                    text(canvas, time > .99f ? "Saved" : "Save", 196f, 37f, 12f, accent);
                    touch(canvas, 196f, 30f, time, .95f, .04f);
                }
                // Closes the editFade layer. The restore at the end of the collapse block closes
                // the outer layer, after the pill has been drawn.
                canvas.restore();
            }
            pill(canvas, 1f);
            canvas.restore();
        }
    }

    /**
     * Clips to a tile with rounded corners of radius 5 and fills it with one of three compositions
     * chosen by style % 3. Style 1 reuses photo() with an extra line across it.
     */
    private void photoTile(Canvas canvas, float x, float y, float width,
            float height, int style) {
        canvas.save();
        path.reset();
        path.addRoundRect(x, y, x + width, y + height, 5f, 5f, Path.Direction.CW);
        canvas.clipPath(path);
        int style3 = style % 3;
        if (style3 == 0) {
            box(canvas, x, y, width, height, 0f, 0xffc7b9db);
            box(canvas, x, y + height * .55f, width, height * .45f, 0f,
                    0xff738d80);
            circle(canvas, x + width * .48f, y + height * .42f,
                    width * .23f, 0xffe4a879);
            box(canvas, x + width * .23f, y + height * .65f, width * .52f,
                    height * .40f, width * .18f, 0xff425a6e);
        } else if (style3 == 1) {
            photo(canvas, x, y, width, height);
            line(canvas, x + width * .05f, y + height * .81f,
                    x + width * .80f, y + height * .93f, 0xff91bdc2);
        } else {
            box(canvas, x, y, width, height, 0f, 0xffe3c1a0);
            box(canvas, x, y + height * .67f, width, height * .33f, 0f,
                    0xff7d6865);
            for (int i = 0; i < 4; i++) {
                float h = .23f + (i % 2) * .15f;
                box(canvas, x + width * (.07f + i * .24f),
                        y + height * h, width * .20f, height * .55f, 2f,
                        i % 2 == 0 ? 0xff827c92 : 0xffac8b7b);
            }
            circle(canvas, x + width * .72f, y + height * .15f,
                    width * .09f, 0xffffe4ad);
        }
        canvas.restore();
    }

    /**
     * Shared editor screen: a title, a Save label, a 216×322 photo at (12, 67) and the home pill.
     * The crop and doodle scenes draw on top of it.
     */
    private void editor(Canvas canvas, String title) {
        box(canvas, 0, 0, 240, 500, 0, surface);
        text(canvas, title, 120f, 31f, 15f, ink);
        text(canvas, "Save", 207f, 31f, 12f, accent);
        photo(canvas, 12f, 67f, 216f, 322f);
        pill(canvas, 1f);
    }

    /**
     * Three-item popup that slides up 8 units and fades in with progress. It returns early at 0 so
     * no empty layer is pushed. The translate save and the alpha layer are closed by the two
     * restores, and the items sit 25, 55 and 83 units below y.
     */
    private void popup(Canvas canvas, float x, float y, String first,
            String second, String third, float progress) {
        if (progress <= 0f) return;
        canvas.save();
        canvas.translate(0f, (1f - progress) * 8f);
        alpha(canvas, progress);
        panel(canvas, x + 1f, y + 4f, 194f, 100f, 15f, tint(surface, ink, .14f));
        panel(canvas, x, y, 194f, 98f, 15f, tint(surface, ink, .07f));
        text(canvas, first, x + 97f, y + 25f, 12f, ink);
        text(canvas, second, x + 97f, y + 55f, 12f, ink);
        text(canvas, third, x + 97f, y + 83f, 12f, ink);
        canvas.restore();
        canvas.restore();
    }

    /**
     * Draws a line from (x1, y1) toward (x2, y2) for the given progress, adding the head only once
     * progress passes .96. The two head strokes are 14 units long and angled ±0.5 radians (about
     * 29°) from the line, measured back from the end point.
     */
    private void arrow(Canvas canvas, float x1, float y1, float x2, float y2,
            float progress, int color) {
        line(canvas, x1, y1, mix(x1, x2, progress), mix(y1, y2, progress), color);
        if (progress > .96f) {
            float angle = (float) Math.atan2(y2 - y1, x2 - x1);
            line(canvas, x2, y2, x2 - (float) Math.cos(angle - .5) * 14f,
                    y2 - (float) Math.sin(angle - .5) * 14f, color);
            line(canvas, x2, y2, x2 - (float) Math.cos(angle + .5) * 14f,
                    y2 - (float) Math.sin(angle + .5) * 14f, color);
        }
    }

    /**
     * Animates an icon grid from from×from cells to to×to cells inside a 208×240 area at (16,
     * 105). Cells that exist on one side only fade at their own position without moving, while
     * shared cells slide and resize. Example 3 to 4: cell 0 moves from x 16 + .5 × 208/3 ≈ 50.7 to
     * 16 + .5 × 52 = 42, and its icon shrinks from 38 to 34 units.
     */
    private void morphGrid(Canvas canvas, int from, int to, float progress) {
        int fromCount = from * from;
        int toCount = to * to;
        int count = Math.max(fromCount, toCount);
        for (int i = 0; i < count; i++) {
            float base = opacity;
            // Cells beyond the old count fade in, cells beyond the new count fade out, and the
            // rest stay fully visible.
            float visible = i >= fromCount ? progress
                    : i >= toCount ? 1f - progress : 1f;
            if (visible <= 0f) continue;
            opacity = base * visible;
            float fromX = 16f + (i % from + .5f) * 208f / from;
            float fromY = 105f + (i / from + .5f) * 240f / from;
            float toX = 16f + (i % to + .5f) * 208f / to;
            float toY = 105f + (i / to + .5f) * 240f / to;
            if (i >= fromCount) {
                fromX = toX;
                fromY = toY;
            }
            if (i >= toCount) {
                toX = fromX;
                toY = fromY;
            }
            float x = mix(fromX, toX, progress);
            float y = mix(fromY, toY, progress);
            float size = mix(50 - from * 4, 50 - to * 4, progress);
            app(canvas, i, x, y, size, false);
            // Labels are hidden while the grid is morphing.
            float labelStage = progress > 0f && progress < 1f ? 0f : 1f;
            opacity *= labelStage;
            float cellWidth = mix(208f / from, 208f / to, progress);
            float labelSize = mix(from == 3 ? 9f : from == 4 ? 8f : 7.5f,
                    to == 3 ? 9f : to == 4 ? 8f : 7.5f, progress);
            // Label width is the interpolated cell width minus 6. Font sizes 9 and 8 belong to
            // grids of 3 and 4; any other grid size uses 7.5.
            cellLabel(canvas, PreviewIcons.NAMES[i % PreviewIcons.NAMES.length],
                    x, y + size / 2f + 10f, cellWidth - 6f, labelSize);
            opacity = base;
        }
    }

    /**
     * Draws a centred label that fits in maxWidth by dropping one character at a time and adding
     * an ellipsis. Size and typeface are set first because measureText runs before text() would
     * set them. If no prefix fits, the label is the ellipsis alone. A clip also keeps the glyphs
     * inside the label box.
     */
    private void cellLabel(Canvas canvas, String value, float x, float y,
            float maxWidth, float size) {
        brush.setTextSize(size);
        brush.setTypeface(font);
        String clipped = value;
        if (brush.measureText(clipped) > maxWidth) {
            while (clipped.length() > 0
                    && brush.measureText(clipped + "…") > maxWidth) {
                clipped = clipped.substring(0, clipped.length() - 1);
            }
            clipped = clipped + "…";
        }
        int save = canvas.save();
        canvas.clipRect(x - maxWidth / 2f, y - size - 2f,
                x + maxWidth / 2f, y + 3f);
        text(canvas, clipped, x, y, size, ink);
        canvas.restoreToCount(save);
    }

    /**
     * Long-press marker: a 46-unit accent ring at (x, y) with a small dot at its lower right,
     * drawn at .85 × strength of the current opacity.
     */
    private void heldTouch(Canvas canvas, float x, float y, float strength) {
        if (strength <= 0f) return;
        float base = opacity;
        opacity = base * .85f * strength;
        outline(canvas, x - 23f, y - 23f, 46f, 46f, 23f, accent);
        circle(canvas, x + 17f, y + 17f, 6f, accent);
        circle(canvas, x + 17f, y + 17f, 2.5f, onAccent);
        opacity = base;
    }

    /**
     * Five stroked curves in a 34×38 design box, offset so (x, y) sits near the middle, each drawn
     * 1.6 units wide in the given colour.
     */
    private void fingerprint(Canvas canvas, float x, float y, int color) {
        canvas.save();
        canvas.translate(x - 17f, y - 19f);
        paint(color, true, 1.6f);
        path.reset();
        path.moveTo(2f, 15f);
        path.cubicTo(2f, -2f, 32f, -2f, 32f, 15f);
        path.cubicTo(32f, 25f, 28f, 31f, 25f, 36f);
        canvas.drawPath(path, brush);
        path.reset();
        path.moveTo(6f, 26f);
        path.cubicTo(7f, 22f, 6f, 19f, 6f, 15f);
        path.cubicTo(6f, 3f, 28f, 3f, 28f, 15f);
        path.cubicTo(28f, 24f, 24f, 31f, 21f, 36f);
        canvas.drawPath(path, brush);
        path.reset();
        path.moveTo(2f, 25f);
        path.cubicTo(4f, 31f, 5f, 34f, 8f, 36f);
        canvas.drawPath(path, brush);
        path.reset();
        path.moveTo(11f, 34f);
        path.cubicTo(13f, 27f, 10f, 22f, 10f, 16f);
        path.cubicTo(10f, 8f, 24f, 8f, 24f, 16f);
        path.cubicTo(24f, 25f, 20f, 31f, 17f, 36f);
        canvas.drawPath(path, brush);
        path.reset();
        path.moveTo(14f, 29f);
        path.cubicTo(16f, 24f, 14f, 20f, 14f, 16f);
        path.cubicTo(14f, 12f, 20f, 12f, 20f, 16f);
        path.cubicTo(20f, 24f, 17f, 28f, 16f, 31f);
        canvas.drawPath(path, brush);
        canvas.restore();
    }

    /**
     * Own frame for recents_landscape. The whole phone rotates −90° about the preview centre (168,
     * 150) over .15–.38, while the screen content changes from a portrait recents view to a
     * landscape one over .32–.43. The landscape content is counter-rotated inside the screen so it
     * appears upright.
     */
    private void landscapeFrame(Canvas canvas, int width, int height, float time) {
        float scale = Math.min(width / 336f, height / 300f);
        if (scale <= 0f) return;
        canvas.save();
        canvas.translate((width - 336f * scale) / 2f, (height - 300f * scale) / 2f);
        canvas.scale(scale, scale);
        panel(canvas, 0f, 0f, 336f, 300f, 24f, tint(surface, accent, .035f));

        float rotation = smoothstep(.15f, .38f, time);
        float labels = smoothstep(.32f, .43f, time);
        canvas.save();
        canvas.rotate(-90f * rotation, 168f, 150f);
        panel(canvas, 94f, 2f, 148f, 296f, 25f, tint(surface, ink, .24f));
        box(canvas, 97f, 5f, 142f, 290f, 23f, 0xff111216);
        box(canvas, 243f, 55f, 3.8f, 25f, 1.8f, muted);
        box(canvas, 243f, 103f, 3.8f, 50f, 1.8f, muted);
        // The save count taken before the clip lets one restoreToCount at the end undo the clip
        // and the scaling, whichever branches ran.
        int save = canvas.save();
        path.reset();
        path.addRoundRect(100f, 8f, 236f, 292f, 20f, 20f, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.translate(100f, 8f);
        canvas.scale(136f / 240f, 284f / 500f);
        box(canvas, 0f, 0f, 240f, 500f, 0f, surface);
        if (labels < 1f) {
            alpha(canvas, 1f - labels);
            text(canvas, "10:08", 38f, 28f, 12f, ink);
            text(canvas, "100%", 206f, 28f, 10f, ink);
            panel(canvas, 28f, 105f, 184f, 280f, 17f, tint(surface, accent, .13f));
            app(canvas, 3, 59f, 83f, 22f, false);
            text(canvas, "Photos", 115f, 88f, 14f, ink);
            for (int i = 0; i < 6; i++) {
                panel(canvas, 40f + i % 2 * 82f, 120f + i / 2 * 77f, 72f, 66f,
                        9f, tint(surface, i % 2 == 0 ? BLUE : GREEN, .30f));
            }
            recentsActions(canvas);
            pill(canvas, 1f);
            canvas.restore();
        }
        if (labels > 0f) {
            alpha(canvas, labels);
            // These three steps map landscape coordinates (500×240, centred at 250, 120) onto the
            // portrait screen centre (120, 250) and turn them 90°, cancelling the phone's −90°
            // turn.
            canvas.translate(120f, 250f);
            canvas.rotate(90f);
            canvas.translate(-250f, -120f);
            box(canvas, 0f, 0f, 500f, 240f, 0f, surface);
            float clockRemove = 1f - smoothstep(.43f, .56f, time);
            float clockAlpha = opacity;
            opacity = clockAlpha * clockRemove;
            text(canvas, "10:08", 30f, 16f, 10f, ink);
            text(canvas, "100%", 468f, 16f, 9f, ink);
            opacity = clockAlpha;
            // Each card's label moves from 44 units in to 95 units in, the centre of the 190-wide
            // card.
            float expand = smoothstep(.43f, .59f, time);
            for (int i = 0; i < 2; i++) {
                float startX = 42f + i * 226f;
                panel(canvas, startX, 55f, 190f, 145f, 14f, tint(surface, accent, .14f));
                float labelX = mix(startX + 44f, startX + 95f, expand);
                panel(canvas, labelX - 42f, 25f, 84f, 23f, 11f, tint(surface, accent, .18f));
                text(canvas, i == 0 ? "Photos" : "Gmail", labelX, 41f, 11f, ink);
                if (i == 0) {
                    for (int j = 0; j < 6; j++) {
                        panel(canvas, startX + 9f + j % 3 * 59f,
                                65f + j / 3 * 63f, 54f, 56f, 7f,
                                tint(surface, j % 2 == 0 ? BLUE : GREEN, .35f));
                    }
                } else {
                    for (int j = 0; j < 4; j++) {
                        circle(canvas, startX + 20f, 76f + j * 31f, 8f, accent);
                        panel(canvas, startX + 37f, 70f + j * 31f, 130f, 5f, 2f,
                                tint(surface, ink, .20f));
                        panel(canvas, startX + 37f, 81f + j * 31f, 95f, 4f, 2f,
                                tint(surface, ink, .12f));
                    }
                }
            }
            box(canvas, 209f, 225f, 82f, 3f, 2f, ink);
            canvas.restore();
        }
        canvas.restoreToCount(save);
        canvas.restore();

        // The caption fades in over .60–.70 at the bottom of the frame, outside the rotated phone.
        float captionAlpha = opacity;
        opacity *= smoothstep(.60f, .70f, time);
        text(canvas, "Centered labels. Clearer view.", 168f, 278f, 12f, muted);
        opacity = captionAlpha;
        canvas.restore();
    }

    /**
     * Folder timeline: a tap on the folder at .12, then the authentication sheet from .22 to .68.
     * The lock badge is shown from .58 until it fades over .91–.99. The opened folder grows from
     * 75% to full size (.69–.96), and a tap outside it comes at .84.
     */
    private void privacyFolderScene(Canvas canvas, float time) {
        home(canvas, true);
        panel(canvas, 95f, 239f, 50f, 50f, 24f, tint(surface, accent, .18f));
        app(canvas, 4, 108f, 252f, 14f, false);
        app(canvas, 6, 132f, 252f, 14f, false);
        app(canvas, 3, 108f, 276f, 14f, false);
        app(canvas, 1, 132f, 276f, 14f, false);
        text(canvas, "Private", 120f, 311f, 13f, ink);
        float lockAmount = smoothstep(.58f, .69f, time)
                * (1f - smoothstep(.91f, .99f, time));
        privacyLockGlyph.draw(canvas, 120f, 264f, 18f, lockAmount, 1f);
        touch(canvas, 120f, 264f, time, .12f, .10f);

        float sheetVisible = smoothstep(.22f, .31f, time)
                * (1f - smoothstep(.59f, .68f, time));
        if (sheetVisible > 0f) {
            alpha(canvas, sheetVisible);
            box(canvas, 0f, 0f, 240f, 500f, 0f, tint(surface, 0xff000000, .30f));
            panel(canvas, 14f, 182f, 212f, 288f, 24f, surface);
            text(canvas, "Private folder", 120f, 228f, 19f, ink);
            text(canvas, "Authenticate to open", 120f, 263f, 12f, muted);
            circle(canvas, 120f, 320f, 26f, tint(surface, accent, .16f));
            fingerprint(canvas, 120f, 320f, accent);
            text(canvas, "Touch fingerprint sensor", 120f, 369f, 11f, muted);
            panel(canvas, 77f, 390f, 86f, 34f, 17f, tint(surface, accent, .18f));
            text(canvas, "PIN", 120f, 412f, 13f, accent);
            touch(canvas, 120f, 320f, time, .49f, .10f);
            canvas.restore();
        }

        float openFolder = smoothstep(.69f, .76f, time)
                * (1f - smoothstep(.88f, .96f, time));
        if (openFolder > 0f) {
            alpha(canvas, openFolder);
            box(canvas, 0f, 0f, 240f, 500f, 0f, tint(surface, 0xff000000, .18f));
            canvas.save();
            canvas.translate(120f, 264f);
            // settle scales around the folder icon centre (120, 264), from .75 at openFolder 0 to
            // 1 at openFolder 1.
            float settle = .75f + openFolder * .25f;
            canvas.scale(settle, settle);
            canvas.translate(-120f, -264f);
            panel(canvas, 24f, 164f, 192f, 201f, 24f, surface);
            for (int i = 0; i < 6; i++) {
                app(canvas, i, 61f + i % 3 * 59f, 207f + i / 3 * 64f, 31f, true);
            }
            text(canvas, "Private", 107f, 344f, 15f, ink);
            for (int i = 0; i < 3; i++) {
                circle(canvas, 197f, 334f + i * 4f, 1.3f, muted);
            }
            canvas.restore();
            touch(canvas, 221f, 400f, time, .84f, .08f);
            canvas.restore();
        }
        pill(canvas, 1f);
    }

    /**
     * App timeline: a tap on the app at .18, then the authentication sheet from .31 to .80. The
     * lock badge grows over .60–.72, and from .79 the opened app screen fades in over everything.
     */
    private void privacyAppScene(Canvas canvas, float time) {
        home(canvas, true);
        app(canvas, 3, 120f, 263f, 42f, true);
        privacyLockGlyph.draw(canvas, 120f, 263f, 17f,
                smoothstep(.60f, .72f, time), 1f);
        touch(canvas, 120f, 263f, time, .18f, .12f);

        float sheetVisible = smoothstep(.31f, .42f, time)
                * (1f - smoothstep(.73f, .80f, time));
        if (sheetVisible > 0f) {
            alpha(canvas, sheetVisible);
            box(canvas, 0f, 0f, 240f, 500f, 0f, tint(surface, 0xff000000, .30f));
            panel(canvas, 14f, 177f, 212f, 301f, 24f, surface);
            app(canvas, 3, 120f, 211f, 31f, false);
            text(canvas, "Photos", 120f, 249f, 20f, ink);
            text(canvas, "Authenticate to open", 120f, 278f, 12f, muted);
            circle(canvas, 120f, 332f, 27f, tint(surface, accent, .16f));
            fingerprint(canvas, 120f, 332f, accent);
            text(canvas, "Touch fingerprint sensor", 120f, 380f, 11f, muted);
            panel(canvas, 77f, 400f, 86f, 34f, 17f, tint(surface, accent, .18f));
            text(canvas, "PIN", 120f, 422f, 13f, accent);
            touch(canvas, 120f, 333f, time, .61f, .10f);
            canvas.restore();
        }

        // The app screen layer covers the home screen. Both branches draw the pill, so it always
        // stays on top.
        if (time > .79f) {
            alpha(canvas, smoothstep(.79f, .87f, time));
            background(canvas);
            text(canvas, "Photos", 120f, 52f, 22f, ink);
            for (int i = 0; i < 6; i++) {
                panel(canvas, 12f + i % 2 * 114f, 84f + i / 2 * 105f,
                        102f, 94f, 10f, tint(surface, i % 2 == 0 ? BLUE : GREEN, .30f));
                circle(canvas, 82f + i % 2 * 114f, 111f + i / 2 * 105f, 12f, YELLOW);
            }
            pill(canvas, 1f);
            canvas.restore();
        } else {
            pill(canvas, 1f);
        }
    }

    /**
     * Plays the app scene over the first 46% of the loop and the folder scene over the last 46%,
     * each re-timed to its own 0..1 range, and cross-fades between them in the middle 8%. Example:
     * time .23 runs the app scene at .5, and time .77 runs the folder scene at .5.
     */
    private void privacyCombinedScene(Canvas canvas, float time) {
        float phase = smoothstep(.46f, .54f, time);
        if (phase < 1f) {
            alpha(canvas, 1f - phase);
            privacyAppScene(canvas, clamp(time / .46f));
            canvas.restore();
        }
        if (phase > 0f) {
            alpha(canvas, phase);
            privacyFolderScene(canvas, clamp((time - .54f) / .46f));
            canvas.restore();
        }
    }

    /**
     * Draws one frame of the key's scene in 240×500 units. 209_ keys are tried first. Every other
     * key is matched in this chain, and anything unmatched shows the home screen with the pill.
     */
    private void scene(Canvas canvas, float time) {
        if (additions209(canvas, time)) return;
        if ("privacy_combined".equals(key)) {
            privacyCombinedScene(canvas, time);
        } else if ("privacy_folder".equals(key)) {
            privacyFolderScene(canvas, time);
        } else if ("privacy_lock".equals(key)) {
            privacyAppScene(canvas, time);
        } else if ("zenleza_super_dark".equals(key)) {
            // Colours tint toward black over .23–.42 while the toggle knob slides from x 189 to
            // 203. Quick settings then drop from above over .57–.76, while a drag arrow and a held
            // touch run from y 43 to 204 during .50–.73.
            float darkening = smoothstep(.23f, .42f, time);
            float quickSettings = smoothstep(.57f, .76f, time);
            int bg = tint(0xff222327, 0xff000000, darkening);
            int card = tint(0xff393a40, 0xff0d0d0d, darkening);
            int row = tint(0xff48494f, 0xff1e1e1e, darkening);
            box(canvas, 0f, 0f, 240f, 500f, 0f, bg);
            text(canvas, "10:08", 36f, 27f, 12f, 0xfff3f1f5);
            text(canvas, "100%", 207f, 27f, 10f, 0xfff3f1f5);
            text(canvas, "Super Dark-Mode", 120f, 88f, 22f, 0xfff3f1f5);
            box(canvas, 13f, 116f, 214f, 61f, 19f, card);
            text(canvas, "Use Super Dark-Mode", 97f, 152f, 13f, 0xfff3f1f5);
            box(canvas, 178f, 136f, 36f, 22f, 11f, tint(row, accent, darkening));
            circle(canvas, mix(189f, 203f, darkening), 147f, 8f,
                    tint(0xffb9b8c0, onAccent, darkening));
            for (int i = 0; i < 3; i++) {
                box(canvas, 13f, 204f + i * 65f, 214f, 56f, 16f, card);
                circle(canvas, 36f, 232f + i * 65f, 10f,
                        tint(row, accent, .18f));
                text(canvas, DARK_ROWS[i], 135f, 237f + i * 65f, 13f,
                        0xfff3f1f5);
            }
            touch(canvas, 195f, 147f, time, .13f, .10f);
            if (quickSettings > 0f) {
                int save = canvas.save();
                // The panel starts 500 units above the screen and slides down. restoreToCount
                // removes the offset.
                canvas.translate(0f, (1f - quickSettings) * -500f);
                box(canvas, 0f, 0f, 240f, 500f, 0f, bg);
                text(canvas, "10:08", 47f, 44f, 24f, 0xfff3f1f5);
                text(canvas, "Friday, Oct 16", 70f, 68f, 11f, 0xffb9b8c0);
                for (int i = 0; i < 4; i++) {
                    float x = 13f + i % 2 * 113f, y = 92f + i / 2 * 69f;
                    box(canvas, x, y, 101f, 59f, 21f,
                            i == 0 ? accent : card);
                    text(canvas, DARK_TILES[i], x + 50f, y + 36f,
                            i == 3 ? 10f : 12f, i == 0 ? onAccent : 0xfff3f1f5);
                }
                box(canvas, 13f, 244f, 214f, 25f, 12f, row);
                box(canvas, 13f, 244f, 143f, 25f, 12f, accent);
                circle(canvas, 150f, 256f, 8f, onAccent);
                box(canvas, 13f, 294f, 214f, 83f, 20f, card);
                app(canvas, 5, 37f, 319f, 24f, false);
                text(canvas, "Messages", 110f, 321f, 13f, 0xfff3f1f5);
                text(canvas, "Your Pixel. Your way.", 120f, 351f, 12f,
                        0xffb9b8c0);
                canvas.restoreToCount(save);
            }
            if (time > .48f && time < .76f) {
                float drag = smoothstep(.50f, .73f, time);
                arrow(canvas, 196f, 43f, 196f, 204f, drag, accent);
                heldTouch(canvas, 196f, mix(43f, 204f, drag), 1f);
            }
            // The pill is drawn directly because this scene uses fixed light text colours rather
            // than ink.
            box(canvas, 96f, 486f, 48f, 4f, 2f, 0xfff3f1f5);
        } else if ("zenleza_screen_record_tidy".equals(key)) {
            home(canvas, true);
            // The dialogue fades in over .08–.22 inside its own layer, and the × at (70, 390) is
            // tapped at .72.
            float dialogue = smoothstep(.08f, .22f, time);
            alpha(canvas, dialogue);
            panel(canvas, 12f, 134f, 216f, 220f, 22f, tint(surface, ink, .07f));
            text(canvas, "Record your screen", 120f, 167f, 17f, ink);
            text(canvas, "Entire screen", 120f, 208f, 14f, ink);
            text(canvas, "Device audio", 120f, 249f, 14f, ink);
            text(canvas, "Show touches", 120f, 290f, 14f, ink);
            box(canvas, 99f, 321f, 30f, 16f, 8f, accent);
            circle(canvas, 119f, 329f, 6f, onAccent);
            panel(canvas, 48f, 368f, 144f, 43f, 21f, tint(surface, accent, .25f));
            text(canvas, "×", 70f, 396f, 22f, ink);
            text(canvas, "Start", 143f, 395f, 15f, ink);
            touch(canvas, 70f, 390f, time, .72f, .09f);
            canvas.restore();
            pill(canvas, 1f);
        } else if ("folder_sort".equals(key)) {
            drawer(canvas, -1);
            panel(canvas, 9f, 83f, 222f, 306f, 22f, tint(surface, ink, .07f));
            // On one cycle the apps move to their sorted cells over .82–.95. On the custom cycle
            // they start sorted, and the first two swap columns over .70–.93.
            float automatic = customCycle ? 1f : smoothstep(.82f, .95f, time);
            float personalize = customCycle ? smoothstep(.70f, .93f, time) : 0f;
            // slots[i] is the starting cell of the app that ends in cell i, and apps and names
            // list those apps in their final order. Example: i = 0 starts in cell 6 at (46, 255)
            // and ends in cell 0 at (46, 125).
            int[] slots = {6, 2, 8, 0, 5, 1, 7, 3, 4};
            int[] apps = {22, 20, 1, 9, 6, 4, 0, 3, 8};
            String[] names = {"Amazon", "Brave", "Chrome", "Drive", "Files",
                    "Gmail", "Keep", "Photos", "YouTube"};
            for (int i = 0; i < 9; i++) {
                int old = slots[i];
                float x = mix(46f + old % 3 * 74f, 46f + i % 3 * 74f, automatic);
                float y = mix(125f + old / 3 * 65f, 125f + i / 3 * 65f, automatic);
                if (i == 0) x = mix(x, 120f, personalize);
                else if (i == 1) x = mix(x, 46f, personalize);
                app(canvas, apps[i], x, y, 32f, false);
                float saved = opacity;
                // Labels are hidden while either movement is in progress and come back once it
                // finishes.
                if ((automatic > 0f && automatic < 1f)
                        || (personalize > 0f && personalize < 1f)) opacity = 0f;
                cellLabel(canvas, names[i], x, y + 27f, 66f, 9f);
                opacity = saved;
            }
            text(canvas, "Apps", 42f, 367f, 16f, ink);
            text(canvas, "⋮", 207f, 367f, 22f, ink);
            touch(canvas, 207f, 360f, time, .07f, .07f);
            touch(canvas, 153f, 284f, time, .28f, .07f);
            // The menu fades in over .15–.20 and out over .61–.65. Its submenu grows the panel by
            // 66 units over .35–.42 and pushes the grid-size row down by the same amount.
            float menu = smoothstep(.15f, .20f, time)
                    * (1f - smoothstep(.61f, .65f, time));
            if (menu > 0f) {
                alpha(canvas, menu);
                float submenu = smoothstep(.35f, .42f, time);
                panel(canvas, 84f, 233f, 143f, 106f + submenu * 66f,
                        15f, tint(surface, ink, .10f));
                text(canvas, "+  Add apps", 153f, 258f, 12f, ink);
                text(canvas, "Sort  ⌄", 153f, 286f, 12f, ink);
                if (submenu > 0f) {
                    float save = opacity;
                    opacity *= submenu;
                    // The check mark shows the choice already in place: Custom on the normal
                    // cycle, Auto on the custom cycle.
                    text(canvas, "Auto (A–Z)" + (customCycle ? "  ✓" : ""),
                            153f, 320f, 11f, ink);
                    text(canvas, "Custom" + (customCycle ? "" : "  ✓"),
                            153f, 350f, 11f, ink);
                    opacity = save;
                }
                text(canvas, "5×5   4×4   3×3", 154f, 323f + submenu * 66f, 10f, muted);
                canvas.restore();
            }
            // The tap lands on whichever option is not yet checked.
            touch(canvas, 153f, customCycle ? 350f : 320f, time, .53f, .07f);
            if (!customCycle) {
                // Only the normal cycle shows the confirmation. Yes is tapped at .74, before the
                // sort runs from .82.
                float confirm = smoothstep(.65f, .70f, time)
                        * (1f - smoothstep(.80f, .83f, time));
                if (confirm > 0f) {
                    alpha(canvas, confirm);
                    panel(canvas, 16f, 192f, 208f, 128f, 20f, surface);
                    outline(canvas, 16f, 192f, 208f, 128f, 20f, tint(surface, ink, .15f));
                    text(canvas, "Sort apps A–Z?", 120f, 224f, 16f, ink);
                    text(canvas, "No", 72f, 286f, 13f, muted);
                    text(canvas, "Yes", 176f, 286f, 13f, accent);
                    touch(canvas, 176f, 280f, time, .74f, .06f);
                    canvas.restore();
                }
            } else if (time > .68f && time < .94f) {
                heldTouch(canvas, mix(46f, 120f, personalize), 125f, 1f);
            }
            pill(canvas, 1f);
        } else if ("folder_reorder".equals(key)) {
            drawer(canvas, 0);
            panel(canvas, 9f, 74f, 222f, 320f, 22f, tint(surface, ink, .07f));
            // Icon 0 is dragged from cell 0 to (194, 280), while icons 1 to 8 each move back one
            // cell to fill the gap, 74 units per column and 78 per row.
            float reorder = smoothstep(.22f, .65f, time);
            for (int i = 1; i < 9; i++) {
                int previous = i - 1;
                float x = mix(46f + i % 3 * 74f, 46f + previous % 3 * 74f, reorder);
                float y = mix(124f + i / 3 * 78f, 124f + previous / 3 * 78f, reorder);
                app(canvas, i, x, y, 36f, true);
            }
            float grabX = mix(46f, 194f, reorder), grabY = mix(124f, 280f, reorder);
            app(canvas, 0, grabX, grabY, 40f, false);
            touch(canvas, grabX, grabY, time, .12f, .10f);
            text(canvas, "Apps", 44f, 366f, 16f, ink);
            pill(canvas, 1f);
        } else if ("powertorch_double_press".equals(key)) {
            // The light turns on over .20–.30, starting during the second key pulse drawn by
            // draw().
            torch(canvas, smoothstep(.20f, .30f, time));
        } else if ("voldowncam_enabled".equals(key)) {
            box(canvas, 0f, 0f, 240f, 500f, 0f, 0xff000000);
            // A camera-style screen fades in over .21–.29 after the key pulses. The black bands
            // above and below frame the photo.
            float camera = smoothstep(.21f, .29f, time);
            if (camera > 0f) {
                alpha(canvas, camera);
                photo(canvas, 0f, 38f, 240f, 331f);
                box(canvas, 0f, 0f, 240f, 38f, 0f, 0xff000000);
                box(canvas, 0f, 369f, 240f, 131f, 0f, 0xff000000);
                text(canvas, "PHOTO", 120f, 400f, 12f, 0xfff5f5f5);
                text(canvas, "VIDEO", 190f, 400f, 11f, 0xff9b9ca3);
                circle(canvas, 120f, 446f, 29f, 0xfffafafa);
                circle(canvas, 120f, 446f, 24f, 0xff25262c);
                circle(canvas, 120f, 446f, 21f, 0xfffafafa);
                outline(canvas, 40f, 438f, 18f, 18f, 5f, 0xff9b9ca3);
                circle(canvas, 198f, 447f, 10f, 0xff60626a);
                canvas.restore();
            }
        } else if ("threefingershot_enabled".equals(key)) {
            chat(canvas);
            // Three finger marks 45 units apart slide down 190 units over .08–.32 and fade over
            // .35–.43. A white flash peaks at .36, and then the captured copy shrinks.
            float touch = smoothstep(.08f, .32f, time);
            float touchAlpha = 1f - smoothstep(.35f, .43f, time);
            if (touchAlpha > 0f) {
                float save = opacity;
                opacity = touchAlpha;
                for (int i = 0; i < 3; i++) {
                    float x = 75f + i * 45f;
                    float y = 130f + 190f * touch;
                    line(canvas, x, y - 26f, x, y, accent);
                    circle(canvas, x, y, 9f, accent);
                }
                opacity = save;
            }
            float flash = smoothstep(.32f, .36f, time) * (1f - smoothstep(.36f, .42f, time));
            if (flash > 0f) {
                float save = opacity;
                opacity = flash * .65f;
                // The flash covers only the top 480 units, so the bottom strip with the pill is
                // not flashed.
                box(canvas, 0f, 0f, 240f, 480f, 0f, 0xffffffff);
                opacity = save;
            }
            float shrink = smoothstep(.36f, .60f, time);
            if (shrink > 0f) {
                canvas.save();
                // The copy scales from 1 to .27 while moving to (12, 338). At full shrink it
                // covers 64.8 × 129.6 units.
                float value = mix(1f, .27f, shrink);
                canvas.translate(mix(0f, 12f, shrink), mix(0f, 338f, shrink));
                canvas.scale(value, value);
                // Five panels, each wider and darker than the last, sit behind the copy as a
                // shadow. i counts down so the widest panel is drawn first.
                for (int i = 5; i > 0; i--) {
                    panel(canvas, -i * 2f, 6f, 240f + i * 4f, 480f, 18f,
                            tint(surface, ink, .035f * i));
                }
                chat(canvas);
                outline(canvas, 0f, 0f, 240f, 480f, 10f, accent);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("zenleza_screenshot_free_crop".equals(key)) {
            editor(canvas, "Crop");
            // The crop rectangle shrinks from 200×294 at (20, 80) to 118×12 at (61, 220). Four
            // boxes dim the photo area (x 12–228, y 67–389) outside it at a fixed .55 opacity.
            // Example at crop .5: x 40.5, y 150 and a size of 159 × 153.
            float crop = smoothstep(.12f, .62f, time);
            float x = mix(20f, 61f, crop), y = mix(80f, 220f, crop);
            float width = mix(200f, 118f, crop), height = mix(294f, 12f, crop);
            float save = opacity;
            opacity = .55f;
            box(canvas, 12f, 67f, 216f, y - 67f, 0f, 0xff101217);
            box(canvas, 12f, y + height, 216f, 389f - y - height, 0f, 0xff101217);
            box(canvas, 12f, y, x - 12f, height, 0f, 0xff101217);
            box(canvas, x + width, y, 228f - x - width, height, 0f, 0xff101217);
            opacity = save;
            outline(canvas, x, y, width, height, 1f, accent);
            for (int i = 0; i < 2; i++) {
                // Short ticks mark the top and bottom of the left and right edges.
                float cx = i == 0 ? x : x + width;
                line(canvas, cx - 7f, y, cx + 7f, y, accent);
                line(canvas, cx - 7f, y + height, cx + 7f, y + height, accent);
            }
            touch(canvas, x, y, time, .25f, .30f);
            text(canvas, "Crop freely", 120f, 438f, 15f, ink);
        } else if ("zenleza_photos_doodles".equals(key)) {
            photosDoodles(canvas, time);
        } else if ("zenleza_screenshot_doodles".equals(key)) {
            editor(canvas, "Doodles");
            // The doodles appear one after another: an arrow over .06–.25, a circle over .21–.40,
            // a rectangle growing from its corner over .37–.54, a second arrow over .54–.68 and a
            // triangle fading in over .66–.81.
            arrow(canvas, 36f, 325f, 193f, 119f, smoothstep(.06f, .25f, time), 0xffffce6b);
            float circle = smoothstep(.21f, .40f, time);
            paint(0xfffafafa, true, 4f);
            canvas.drawArc(39f, 106f, 115f, 181f, -90f, 360f * circle, false, brush);
            float rect = smoothstep(.37f, .54f, time);
            outline(canvas, 120f, 249f, 76f * rect, 59f * rect, 7f, 0xfff58ab1);
            arrow(canvas, 37f, 355f, 199f, 355f, smoothstep(.54f, .68f, time), 0xffb6e0bc);
            float triangle = smoothstep(.66f, .81f, time);
            if (triangle > 0f) {
                float save = opacity;
                opacity = triangle;
                path.reset();
                path.moveTo(147f, 196f);
                path.lineTo(172f, 238f);
                path.lineTo(122f, 238f);
                path.close();
                paint(0xffffce6b, true, 3f);
                canvas.drawPath(path, brush);
                opacity = save;
            }
            panel(canvas, 19f, 414f, 202f, 50f, 20f, tint(surface, ink, .07f));
            for (int i = 0; i < 5; i++) {
                // The toolbar glyphs alternate between accent and ink by position.
                int iconColor = i % 2 == 0 ? accent : ink;
                float x = 41f + i * 40f;
                if (i == 0) arrow(canvas, x - 7f, 446f, x + 7f, 432f, 1f, iconColor);
                else if (i == 1) outline(canvas, x - 7f, 431f, 14f, 14f, 7f, iconColor);
                else if (i == 2) outline(canvas, x - 7f, 432f, 14f, 13f, 2f, iconColor);
                else line(canvas, x - 7f, 444f, x + 7f, 433f, iconColor);
            }
        } else if ("zenleza_double_tap_sleep".equals(key)) {
            // Two taps land at .07 and .15. Then, over .20–.32, a black layer with a grey clock
            // fades in while the dock and pill fade out.
            float dim = smoothstep(.20f, .32f, time);
            background(canvas);
            text(canvas, "10:08", 120f, 210f, 38f, ink);
            float save = opacity;
            opacity = 1f - dim;
            dock(canvas);
            pill(canvas, 1f);
            opacity = save;
            alpha(canvas, dim);
            box(canvas, 0f, 0f, 240f, 500f, 0f, 0xff000000);
            text(canvas, "10:08", 120f, 210f, 38f, 0xffc3c4ce);
            canvas.restore();
            touch(canvas, 120f, 300f, time, .07f, .07f);
            touch(canvas, 120f, 300f, time, .15f, .07f);
        } else if ("zenleza_tap_check".equals(key)) {
            // The reverse of the sleep scene: after two taps, the black screen and dim clock tint
            // up to their lit colours.
            float dim = smoothstep(.20f, .32f, time);
            box(canvas, 0f, 0f, 240f, 500f, 0f, tint(0xff000000, 0xff17181e, dim));
            text(canvas, "10:08", 120f, 210f, 38f, tint(0xff4d4f57, 0xfff1f0f5, dim));
            touch(canvas, 120f, 300f, time, .07f, .07f);
            touch(canvas, 120f, 300f, time, .15f, .07f);
        } else if ("zenleza_folder_grid".equals(key)) {
            home(canvas, true);
            panel(canvas, 9f, 74f, 222f, 321f, 20f, tint(surface, ink, .06f));
            // The first half morphs 3×3 to 4×4 (.25–.39) and the second half 4×4 to 5×5 (.70–.84).
            // Splitting at .49 keeps each morph at its end state until the next one begins.
            if (time < .49f) {
                morphGrid(canvas, 3, 4, smoothstep(.25f, .39f, time));
            } else {
                morphGrid(canvas, 4, 5, smoothstep(.70f, .84f, time));
            }
            text(canvas, "Apps", 43f, 374f, 16f, ink);
            for (int i = 0; i < 3; i++) circle(canvas, 209f, 361f + i * 6f, 1.8f, ink);
            // Sum of two windows that do not overlap, so the menu shows twice: from .06 to .29 and
            // from .51 to .74.
            float menu = smoothstep(.06f, .10f, time) * (1f - smoothstep(.25f, .29f, time))
                    + smoothstep(.51f, .55f, time) * (1f - smoothstep(.70f, .74f, time));
            if (menu > 0f) {
                alpha(canvas, menu);
                panel(canvas, 107f, 263f, 120f, 105f, 14f, tint(surface, ink, .12f));
                // The check mark follows the grid that is current or about to be: 3×3 until .24,
                // 4×4 until .69, then 5×5.
                String selected = time < .24f ? "3×3" : time < .69f ? "4×4" : "5×5";
                text(canvas, "5×5"+("5×5".equals(selected) ? "  ✓" : ""), 165f, 288f, 13f, ink);
                text(canvas, "4×4"+("4×4".equals(selected) ? "  ✓" : ""), 165f, 320f, 13f, ink);
                text(canvas, "3×3"+("3×3".equals(selected) ? "  ✓" : ""), 165f, 352f, 13f, ink);
                canvas.restore();
            }
            touch(canvas, 209f, 367f, time, .025f, .045f);
            touch(canvas, 165f, 315f, time, .18f, .06f);
            touch(canvas, 209f, 367f, time, .475f, .045f);
            touch(canvas, 165f, 283f, time, .63f, .06f);
            pill(canvas, 1f);
        } else if ("zenleza_drawer_folders".equals(key)) {
            // The drawer leaves out slots 0 and 1 so both icons can be drawn here. Icon 0 slides
            // onto icon 1 over .14–.47, then both fade while a small folder fades in at slot 1
            // over .48–.60.
            drawer(canvas, 0, 1);
            float travel = smoothstep(.14f, .47f, time);
            float merge = smoothstep(.48f, .60f, time);
            float save = opacity;
            opacity = 1f - merge;
            app(canvas, 1, 91f, 104f, 34f, true);
            app(canvas, 0, mix(33f, 91f, travel), 104f, 34f, false);
            opacity = save;
            touch(canvas, 33f, 104f, time, .04f, .10f);
            if (merge > 0f) {
                alpha(canvas, merge);
                panel(canvas, 71f, 84f, 40f, 40f, 14f, tint(surface, accent, .32f));
                app(canvas, 0, 83f, 96f, 14f, false);
                app(canvas, 1, 99f, 96f, 14f, false);
                text(canvas, "Apps", 91f, 131f, 10f, ink);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("zenleza_drawer_home_target".equals(key)) {
            // The drawer, with its hint bar, slides 520 units down, past its 500-unit height, over
            // .42–.62 to reveal the home screen. Icon 0 is lifted from slot 0 to (120, 44) and
            // then placed at (61, 260) over .65–.84. Its label appears only once place reaches 1.
            float pickup = smoothstep(.16f, .40f, time);
            float close = smoothstep(.42f, .62f, time);
            float place = smoothstep(.65f, .84f, time);
            home(canvas, true);
            pill(canvas, 1f);
            canvas.save();
            canvas.translate(0f, close * 520f);
            drawer(canvas, 0);
            float notificationFade = 1f - smoothstep(.05f, .14f, time);
            panel(canvas, 15f, 25f - notificationFade * 55f, 210f, 40f,
                    20f, tint(surface, accent, .22f));
            text(canvas, "+ Add to home screen", 120f, 50f - notificationFade * 55f,
                    13f, ink);
            canvas.restore();
            float x = mix(33f, 120f, pickup), y = mix(104f, 44f, pickup);
            x = mix(x, 61f, place);
            y = mix(y, 260f, place);
            app(canvas, 0, x, y, 34f, false);
            if (place == 1f) text(canvas, "Keep", 61f, 288f, 11f, ink);
            touch(canvas, 33f, 104f, time, .02f, .08f);
        } else if ("zenleza_change_icons".equals(key)) {
            home(canvas, true);
            // A long press, then a popup from .14 to .40 with Change icon tapped at .29, then an
            // image sheet from .39 to .78 with two taps. The new icon fades in over .73–.85.
            float showIcon = smoothstep(.73f, .85f, time);
            if (showIcon < 1f) app(canvas, 0, 70f, 252f, 42f, true);
            if (showIcon > 0f) {
                alpha(canvas, showIcon);
                noteIcon(canvas, 70f, 252f, 42f);
                text(canvas, "Keep", 70f, 285f, 11f, ink);
                canvas.restore();
            }
            touch(canvas, 70f, 252f, time, .04f, .14f);
            popup(canvas, 22f, 292f, "Change icon", "Rename", "App info",
                    smoothstep(.14f, .20f, time) * (1f - smoothstep(.35f, .40f, time)));
            touch(canvas, 120f, 315f, time, .29f, .07f);
            float sheet = smoothstep(.39f, .46f, time) * (1f - smoothstep(.70f, .78f, time));
            if (sheet > 0f) {
                alpha(canvas, sheet);
                panel(canvas, 8f, 167f, 224f, 333f, 24f, tint(surface, ink, .04f));
                box(canvas, 99f, 179f, 42f, 4f, 2f, muted);
                text(canvas, "Choose an image", 120f, 215f, 18f, ink);
                app(canvas, 3, 67f, 263f, 36f, false);
                text(canvas, "Photos", 67f, 295f, 13f, ink);
                app(canvas, 6, 174f, 263f, 36f, false);
                text(canvas, "Files", 174f, 295f, 13f, ink);
                panel(canvas, 23f, 321f, 91f, 115f, 8f, tint(surface, accent, .10f));
                noteIcon(canvas, 68f, 378f, 65f);
                photo(canvas, 126f, 321f, 91f, 115f);
                touch(canvas, 67f, 263f, time, .48f, .08f);
                touch(canvas, 68f, 368f, time, .63f, .08f);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("zenleza_rename_apps".equals(key)) {
            home(canvas, true);
            app(canvas, 0, 70f, 252f, 42f, false);
            // The label switches to the short name at .84, exactly as the rename sheet finishes
            // fading out.
            text(canvas, time > .84f ? "Keep" : "Keep Notes", 70f, 286f, 11f, ink);
            touch(canvas, 70f, 252f, time, .03f, .12f);
            popup(canvas, 22f, 292f, "Change icon", "Rename", "App info",
                    smoothstep(.14f, .20f, time) * (1f - smoothstep(.32f, .38f, time)));
            touch(canvas, 120f, 347f, time, .25f, .07f);
            float sheet = smoothstep(.36f, .44f, time) * (1f - smoothstep(.77f, .84f, time));
            if (sheet > 0f) {
                alpha(canvas, sheet);
                panel(canvas, 14f, 176f, 212f, 161f, 23f, tint(surface, ink, .06f));
                text(canvas, "Rename app", 120f, 208f, 18f, ink);
                panel(canvas, 29f, 225f, 182f, 45f, 8f, tint(surface, accent, .12f));
                // The typed value steps from the full name before .54 to one, then three, then
                // four characters.
                String value = time < .54f ? "Keep Notes" : time < .60f ? "K"
                        : time < .65f ? "Kee" : "Keep";
                text(canvas, value, 120f, 254f, 17f, ink);
                text(canvas, "Cancel", 72f, 311f, 13f, muted);
                text(canvas, "Save", 180f, 311f, 13f, accent);
                touch(canvas, 180f, 306f, time, .71f, .07f);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("zenleza_clear_all".equals(key)) {
            background(canvas);
            // After the tap at .12, three cards 112 units apart, starting at x −44, slide up 620
            // units over .23–.53. Once they are gone, an empty-state message replaces them and the
            // action row fades out.
            float recents = smoothstep(.23f, .53f, time);
            if (recents < 1f) {
                for (int i = 0; i < 3; i++) {
                    float x = 44f + i * 112f - 88f;
                    float y = 78f - recents * 620f;
                    panel(canvas, x, y, 104f, 303f, 15f, tint(surface, ink, .12f));
                    panel(canvas, x + 3f, y + 4f, 98f, 295f, 12f, surface);
                    app(canvas, i == 0 ? 0 : i == 1 ? 5 : 1, x + 52f, y + 33f, 24f, false);
                    for (int j = 0; j < 5; j++) {
                        panel(canvas, x + 12f, y + 64f + j * 30f,
                                80f - j % 2 * 22f, 8f, 4f, tint(surface, accent, .15f));
                    }
                }
            } else {
                text(canvas, "No recent apps", 120f, 245f, 17f, muted);
            }
            float save = opacity;
            opacity = 1f - recents;
            recentsActions(canvas);
            opacity = save;
            touch(canvas, 198f, 439f, time, .12f, .10f);
            pill(canvas, 1f);
        } else if ("zenleza_recents_lock".equals(key)) {
            background(canvas);
            // The middle card rises 36 units over .50–.57 and settles back by .68. The lock badge
            // scales in over .34–.42 at y 52 and follows the same lift.
            float lift = smoothstep(.50f, .57f, time)
                    * (1f - smoothstep(.57f, .68f, time));
            for (int i = 0; i < 3; i++) {
                float x = 44f + i * 112f - 88f;
                float y = 78f - (i == 1 ? lift * 36f : 0f);
                panel(canvas, x, y, 104f, 303f, 15f, tint(surface, ink, .12f));
                panel(canvas, x + 3f, y + 4f, 98f, 295f, 12f, surface);
                app(canvas, i == 0 ? 0 : i == 1 ? 5 : 1, x + 52f, y + 33f, 24f, false);
                for (int j = 0; j < 5; j++) {
                    panel(canvas, x + 12f, y + 64f + j * 30f,
                            80f - j % 2 * 22f, 8f, 4f, tint(surface, accent, .15f));
                }
            }
            touch(canvas, 120f, 111f, time, .04f, .10f);
            popup(canvas, 23f, 126f, "App info", "Split screen", "Lock",
                    smoothstep(.12f, .18f, time) * (1f - smoothstep(.30f, .35f, time)));
            touch(canvas, 120f, 209f, time, .25f, .07f);
            float lockIn = smoothstep(.34f, .42f, time);
            if (lockIn > 0f) {
                canvas.save();
                canvas.translate(120f, 52f - lift * 36f);
                canvas.scale(lockIn, lockIn);
                circle(canvas, 0f, 0f, 14f, tint(surface, ink, .10f));
                box(canvas, -6f, -1f, 12f, 9f, 2f, ink);
                paint(ink, true, 2.2f);
                canvas.drawArc(new RectF(-4f, -8f, 4f, 0f), 180f, 180f, false, brush);
                line(canvas, -4f, -4f, -4f, -1f, ink);
                line(canvas, 4f, -4f, 4f, -1f, ink);
                canvas.restore();
            }
            touch(canvas, 120f, 300f, time, .47f, .12f);
            float toast = smoothstep(.57f, .63f, time) * (1f - smoothstep(.86f, .92f, time));
            if (toast > 0f) {
                alpha(canvas, toast);
                panel(canvas, 66f, 10f, 108f, 26f, 13f, tint(surface, ink, .10f));
                text(canvas, "App is locked", 120f, 27f, 11f, ink);
                canvas.restore();
            }
            recentsActions(canvas);
            pill(canvas, 1f);
        } else if ("zenleza_drawer_hide_shortcuts".equals(key)) {
            // Slots 0 and 11 are left out and redrawn with swapped icons: icon 11 at slot 0, and
            // icon 0 at slot 11's position (207, 246).
            drawer(canvas, 0, 11);
            app(canvas, 11, 33f, 104f, 34f, true);
            app(canvas, 0, 207f, 246f, 34f, true);
            touch(canvas, 33f, 104f, time, .03f, .10f);
            float menu = smoothstep(.11f, .18f, time);
            // The long-press menu fades in over .11–.18. Over .33–.59 its first two rows fade, and
            // the panel shrinks by 48 units while the remaining rows move up by the same amount.
            float expand = smoothstep(.33f, .59f, time);
            if (menu > 0f) {
                alpha(canvas, menu);
                float shift = expand * 48f;
                panel(canvas, 13f, 140f, 214f, 166f - shift, 18f,
                        tint(surface, ink, .08f));
                float save = opacity;
                opacity = 1f - expand;
                text(canvas, "Search", 120f, 163f, 12f, ink);
                text(canvas, "Voice search", 120f, 187f, 12f, ink);
                opacity = save;
                text(canvas, "App info", 120f, 211f - shift, 12f, ink);
                text(canvas, "Add to home screen", 120f, 235f - shift, 12f, ink);
                text(canvas, "Change icon", 120f, 259f - shift, 12f, ink);
                text(canvas, "Rename", 120f, 283f - shift, 12f, ink);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("zenleza_multi_drag".equals(key)) {
            // Three icons are picked from slots 0, 4 and 8 (y 104, 175 and 246) starting at .08,
            // .23 and .36. The drawer closes and slides away over .50–.75, and the stack drops
            // onto the home screen over .78–.91 before spreading out to x 61, 120 and 179.
            float firstPick = smoothstep(.08f, .17f, time);
            float secondPick = smoothstep(.23f, .31f, time);
            float thirdPick = smoothstep(.36f, .44f, time);
            float drawerClosing = smoothstep(.50f, .63f, time);
            float liftOut = smoothstep(.64f, .75f, time);
            float drop = smoothstep(.78f, .91f, time);
            home(canvas, true);
            pill(canvas, 1f);
            canvas.save();
            canvas.translate(0f, liftOut * 520f);
            // Each picked slot is left out from the moment its pick starts, so its icon is not
            // drawn twice.
            drawer(canvas, 0, time >= .23f ? 4 : -1,
                    time >= .36f ? 8 : -1);
            float notice = smoothstep(.10f, .16f, time);
            if (notice > 0f) {
                alpha(canvas, notice);
                panel(canvas, 15f, 25f, 210f, 40f, 20f, tint(surface, accent, .25f));
                text(canvas, "+ Add to home screen", 120f, 50f, 13f, ink);
                canvas.restore();
            }
            canvas.restore();

            // The lead icon's position is blended in three stages. Each mix starts from the
            // previous stage's result, so each stage takes over smoothly from the last.
            float x = mix(33f, 66f, firstPick);
            float y = mix(104f, 156f, firstPick);
            x = mix(x, 120f, drawerClosing);
            y = mix(y, 45f, drawerClosing);
            x = mix(x, 61f, drop);
            y = mix(y, 266f, drop);
            float grid = smoothstep(.90f, .98f, time);
            // The followers trail the lead by 5 and 10 units. The third is drawn first so it sits
            // behind.
            if (thirdPick > 0f) {
                float startX = mix(33f, 10f + x, thirdPick);
                float startY = mix(246f, 10f + y, thirdPick);
                app(canvas, 8, mix(startX, 179f, grid),
                        mix(startY, 266f, grid), 36f, false);
            }
            if (secondPick > 0f) {
                float startX = mix(33f, 5f + x, secondPick);
                float startY = mix(175f, 5f + y, secondPick);
                app(canvas, 4, mix(startX, 120f, grid),
                        mix(startY, 266f, grid), 36f, false);
            }
            app(canvas, 0, x, y, 40f, false);
            touch(canvas, 33f, 104f, time, .025f, .055f);
            heldTouch(canvas, x, y, smoothstep(.06f, .10f, time)
                    * (1f - smoothstep(.90f, .94f, time)));
            touch(canvas, 33f, 175f, time, .19f, .05f);
            touch(canvas, 33f, 246f, time, .32f, .05f);
            // The badge count steps up with the pick times and hides once the icons spread out at
            // .90.
            int count = time >= .36f ? 3 : time >= .23f ? 2 : 1;
            if (time < .90f) {
                circle(canvas, x + 20f, y - 20f, 11f, accent);
                text(canvas, String.valueOf(count), x + 20f, y - 16f, 12f, onAccent);
            }
            if (grid == 1f) {
                text(canvas, "Keep", 61f, 298f, 10f, ink);
                text(canvas, "Gmail", 120f, 298f, 10f, ink);
                text(canvas, "YouTube", 179f, 298f, 10f, ink);
            }
        } else if ("zenleza_folder_scatter".equals(key)) {
            drawer(canvas, 0, 1);
            // The folder tile fades out over .30–.50 while fourteen dots burst from (121, 282).
            // Since 14 × .449 ≈ 6.29 radians, the dots go once round the circle. Radii grow by 36
            // to 66 units in four steps set by i % 4, and the dots shrink to half size. Their
            // alpha falls from 1 as the burst runs, and none are drawn before it starts.
            float scatter = smoothstep(.30f, .75f, time);
            float save = opacity;
            opacity = 1f - smoothstep(.30f, .50f, time);
            panel(canvas, 91f, 252f, 60f, 60f, 18f, tint(surface, accent, .35f));
            opacity = save;
            for (int i = 0; i < 14; i++) {
                float angle = i * .449f;
                float radius = 10f + scatter * (36f + (i % 4) * 10f);
                float dotAlpha = opacity;
                opacity = scatter > 0f ? 1f - scatter : 0f;
                circle(canvas, 121f + (float) Math.cos(angle) * radius,
                        282f + (float) Math.sin(angle) * radius,
                        3.2f * (1f - scatter * .5f),
                        i % 3 == 0 ? accent : tint(surface, ink, .50f));
                opacity = dotAlpha;
            }
        } else if ("zenleza_two_finger_drag".equals(key)) {
            // Icon 9 is held at (120, 300) while the page swipes 240 units left over .38–.67. The
            // held icon grows by 6 units and is then dropped at (60, 382) on the new page over
            // .80–.91.
            float scroll = smoothstep(.13f, .22f, time);
            float swap = smoothstep(.38f, .67f, time);
            float composite = smoothstep(.80f, .91f, time);
            home(canvas, true);
            canvas.save();
            canvas.translate(-240f * swap, 0f);
            for (int i = 0; i < 6; i++) {
                // Cell 4, at (120, 300), is where icon 9 was lifted from. A fading copy of icon 9
                // marks that spot during the scroll window.
                if (i != 4) app(canvas, i, 60f + i % 3 * 60f, 218f + i / 3 * 82f, 36f, true);
            }
            if (scroll < 1f) {
                float save = opacity;
                opacity = (1f - scroll) * save;
                app(canvas, 9, 120f, 300f, 36f, true);
                opacity = save;
            }
            for (int i = 0; i < 6; i++) {
                // Second-page icons sit 240 units to the right (x 300–420), so the page shift
                // brings them to x 60–180. Their ids skip 9, the held icon.
                app(canvas, i < 3 ? i + 6 : i + 7, 300f + i % 3 * 60f,
                        218f + i / 3 * 82f, 36f, true);
            }
            canvas.restore();

            float x = mix(120f, 60f, composite);
            float y = mix(300f, 382f, composite);
            float size = 36f + 6f * scroll * (1f - composite);
            app(canvas, 9, x, y, size, false);
            if (composite == 1f) text(canvas, "Drive", x, y + 30f, 10f, ink);
            touch(canvas, 120f, 300f, time, .035f, .10f);
            heldTouch(canvas, x, y, smoothstep(.10f, .16f, time)
                    * (1f - smoothstep(.90f, .94f, time)));
            float gesture = smoothstep(.29f, .34f, time)
                    * (1f - smoothstep(.70f, .76f, time));
            if (gesture > 0f) {
                float save = opacity;
                opacity *= gesture;
                arrow(canvas, 199f, 410f, 79f, 410f, swap, accent);
                heldTouch(canvas, mix(199f, 79f, swap), 410f, 1f);
                text(canvas, "Swipe", 120f, 444f, 11f, accent);
                opacity = save;
            }
            if (time > .16f && time < .79f) text(canvas, "Hold", 120f, 347f, 11f, accent);
            // The page dots switch at the midpoint of the swipe.
            circle(canvas, 112f, 469f, 3f, swap < .5f ? accent : muted);
            circle(canvas, 128f, 469f, 3f, swap < .5f ? muted : accent);
            pill(canvas, 1f);
        } else if ("zenleza_files_sort".equals(key)) {
            box(canvas, 0, 0, 240, 500, 0, surface);
            text(canvas, "Files", 43f, 35f, 23f, ink);
            text(canvas, "Newest first", 177f, 35f, 12f, accent);
            panel(canvas, 12f, 57f, 216f, 35f, 10f, tint(surface, accent, .12f));
            folderIcon(canvas, 32f, 73f);
            text(canvas, "Downloads", 128f, 80f, 13f, ink);
            panel(canvas, 12f, 99f, 216f, 35f, 10f, tint(surface, accent, .12f));
            folderIcon(canvas, 32f, 115f);
            text(canvas, "Documents", 128f, 122f, 13f, ink);
            text(canvas, "Files · date modified", 120f, 151f, 10f, muted);
            // The rows re-sort by FILE_RANK over .16–.70 beneath the fixed header and folder
            // shortcuts.
            float roll = smoothstep(.16f, .70f, time);
            // The highlighted row is drawn last so it stays on top while moving.
            for (int i = 0; i < 6; i++) {
                if (i != 2) fileRow(canvas, i, roll);
            }
            fileRow(canvas, 2, roll);
            pill(canvas, 1f);
        } else {
            home(canvas, true);
            pill(canvas, 1f);
        }
    }

    private void shareCombined(Canvas canvas, float time) {
        // Four beats of 3.75 s each, cross-fading into one another.
        float sequence = time * 15f;
        // Example: time .26 gives sequence 3.9, beat 1 and local .04, so the cross-fade weight is
        // smoothstep(0, .07, .04) ≈ .61. At time 1 the beat is capped at 3 and local becomes 1.
        int beat = Math.min(3, (int) (sequence / 3.75f));
        float local = (sequence - beat * 3.75f) / 3.75f;
        float current = smoothstep(0f, .07f, local);
        // Beat 0 has no earlier beat to fade from, so it is fully opaque from its start. At the
        // loop seam, the blend in draw() covers the change instead.
        if (beat == 0) current = 1f;
        if (beat > 0 && current < 1f) {
            alpha(canvas, 1f - current);
            // The previous beat is held at its end state while it fades out over the first 7% of
            // the new beat.
            shareBeat(canvas, beat - 1, 1f);
            canvas.restore();
        }
        alpha(canvas, current);
        shareBeat(canvas, beat, local);
        canvas.restore();
    }

    /**
     * Draws one 3.75-second section of the share demo, with time as that section's own 0..1
     * progress. Section 0 pins and reorders, 1 hides two apps, 2 reveals and restores hidden apps,
     * and 3 hides and restores the suggested contacts row. Sections 0 to 2 draw the contacts row
     * at y 141; section 3 draws its own lower row, which can fade.
     */
    private void shareBeat(Canvas canvas, int section, float time) {
        box(canvas, 0f, 0f, 240f, 500f, 0f, surface);
        text(canvas, "Share", 120f, 38f, 23f, ink);
        panel(canvas, 10f, 57f, 220f, 414f, 23f, tint(surface, ink, .04f));
        panel(canvas, 174f, 18f, 53f, 28f, 14f, tint(surface, accent, .12f));
        text(canvas, section == 1 && time > .18f ? "Done" : "Edit", 200f, 37f, 12f, accent);
        if (section < 3) {
            for (int i = 0; i < 3; i++) {
                shareContact(canvas, i, 48 + i * 72, 141f, 1f, i < 2);
            }
        }
        if (section == 0) {
            text(canvas, "Pin, then drag to reorder", 120f, 91f, 14f, muted);
            // grab (.28–.56) lifts the app from the lower row at (48, 335) to the right end of the
            // pinned row at (192, 246). move (.69–.92) slides it to the front while the other
            // pinned apps shift one slot right, arcing 18 units through the sine lift.
            float grab = smoothstep(.28f, .56f, time);
            float move = smoothstep(.69f, .92f, time);
            panel(canvas, 18f, 197f, 204f, 88f, 18f, tint(surface, accent, .06f));
            text(canvas, "Pinned apps", 120f, 216f, 12f, muted);
            line(canvas, 24f, 293f, 216f, 293f, tint(surface, ink, .16f));
            for (int i = 1; i < 3; i++) {
                app(canvas, SHARE209[i], mix(48 + (i - 1) * 72, 48 + i * 72, move), 246f, 34f, true);
            }
            float x = mix(mix(48f, 192f, grab), 48f, move);
            float y = mix(335f, 246f, grab);
            float lift = y - (float) Math.sin(move * Math.PI) * 18f;
            for (int i = 0; i < 2; i++) app(canvas, i + 1, mix(120f + i * 72f, 48f + i * 72f, grab),
                    335f, 32f, true);
            app(canvas, 5, x, lift, 34f + (float) Math.sin(move * Math.PI) * 4f, true);
            touch(canvas, 48f, 335f, time, .03f, .12f);
            float pin = smoothstep(.08f, .16f, time) * (1f - smoothstep(.27f, .35f, time));
            if (pin > 0f) {
                alpha(canvas, pin);
                panel(canvas, 21f, 367f, 112f, 48f, 18f, surface);
                text(canvas, "Pin", 77f, 397f, 17f, accent);
                touch(canvas, 77f, 391f, time, .22f, .09f);
                canvas.restore();
            }
            if (grab > 0f) {
                float n = opacity;
                opacity = n * grab;
                circle(canvas, x + 14f, lift - 14f, 5f, accent);
                opacity = n;
            }
            text(canvas, time > .93f ? "Order saved" : "Pin moves apps above the divider",
                    120f, 447f, 12f, time > .93f ? accent : muted);
        } else if (section == 1) {
            text(canvas, "Hide several apps", 120f, 91f, 15f, ink);
            touch(canvas, 200f, 32f, time, .04f, .10f);
            // The first two apps shrink toward the hidden-apps tile at (120, 308) while fading.
            // The other four slide up to fill cells 0 to 3.
            float select = smoothstep(.20f, .32f, time);
            float hide = smoothstep(.58f, .85f, time);
            for (int i = 0; i < 6; i++) {
                float x = 48 + i % 3 * 72;
                float y = 231 + i / 3 * 77;
                int targetColumn = i < 2 ? 0 : i - 2;
                float tx = x, ty = y;
                float n = opacity;
                if (i < 2) {
                    opacity = n * (1f - hide);
                    canvas.save();
                    // The translate and the fade move the whole icon, its label and its selection
                    // dot together.
                    canvas.translate((120f - x) * hide, (308f - y) * hide);
                } else {
                    tx = mix(x, 48f + targetColumn % 3 * 72f, hide);
                    ty = mix(y, 231f + targetColumn / 3 * 77f, hide);
                }
                app(canvas, i + 1, tx, ty, 32f, true);
                if (i < 2 && select > 0f) circle(canvas, tx + 14f, ty - 13f, 6f, accent);
                if (i < 2) canvas.restore();
                opacity = n;
            }
            if (select > 0f && hide < 1f) {
                alpha(canvas, select * (1f - hide));
                panel(canvas, 55f, 432f, 130f, 38f, 19f, tint(surface, accent, .16f));
                text(canvas, "Hide 2 apps", 120f, 457f, 15f, accent);
                touch(canvas, 120f, 451f, time, .48f, .10f);
                canvas.restore();
            }
            if (hide > 0f) {
                alpha(canvas, hide);
                panel(canvas, 97f, 287f, 47f, 43f, 14f, tint(surface, accent, .14f));
                app(canvas, 1, 110f, 300f, 14f, false);
                app(canvas, 2, 130f, 313f, 14f, false);
                text(canvas, "Hidden apps", 120f, 350f, 12f, ink);
                canvas.restore();
            }
        } else if (section == 2) {
            text(canvas, "Share or restore hidden apps", 120f, 91f, 13f, muted);
            // reveal (.08–.23) opens the hidden-apps sheet. The second app is tapped at .26,
            // Unhide is tapped at .56, and the first app then drops to (48, 400) over .64–.86.
            float reveal = smoothstep(.08f, .23f, time);
            float restore = smoothstep(.64f, .86f, time);
            touch(canvas, 120f, 308f, time, .01f, .11f);
            panel(canvas, 97f, 287f, 47f, 43f, 14f, tint(surface, accent, .14f));
            text(canvas, "Hidden apps", 120f, 350f, 12f, ink);
            if (reveal > 0f) {
                alpha(canvas, reveal);
                panel(canvas, 22f, 187f, 196f, 179f, 22f, surface);
                text(canvas, "Hidden apps", 120f, 219f, 18f, ink);
                app(canvas, 1, mix(78f, 48f, restore), mix(273f, 400f, restore), 33f, false);
                app(canvas, 2, 163f, 273f, 33f, false);
                text(canvas, time < .43f ? "Tap to share" : "Hold to unhide",
                        120f, 335f, 13f, accent);
                touch(canvas, 163f, 273f, time, .26f, .12f);
                if (time > .45f && restore < 1f) {
                    alpha(canvas, 1f - restore);
                    panel(canvas, 35f, 298f, 122f, 41f, 17f, tint(surface, accent, .15f));
                    text(canvas, "Unhide app", 96f, 324f, 14f, accent);
                    touch(canvas, 96f, 317f, time, .56f, .10f);
                    canvas.restore();
                }
                canvas.restore();
            }
            text(canvas, time > .87f ? "Back in your share list" : "Hidden apps remain available",
                    120f, 449f, 12f, muted);
        } else {
            text(canvas, "Manage suggested contacts", 120f, 91f, 14f, ink);
            float hide = smoothstep(.15f, .34f, time);
            float remove = smoothstep(.50f, .65f, time);
            float add = smoothstep(.78f, .95f, time);
            // visible falls to 0 over .50–.65 and returns to 1 over .78–.95. The third contact is
            // also faded by hide.
            float visible = 1f - remove + add;
            if (visible > 0f) {
                for (int i = 0; i < 3; i++) {
                    shareContact(canvas, i, 48 + i * 72, 174f,
                            visible * (i == 2 ? 1f - hide : 1f), i < 2);
                }
            }
            if (time < .38f) {
                float tooltip = smoothstep(.02f, .09f, time)
                        * (1f - smoothstep(.29f, .38f, time));
                alpha(canvas, tooltip);
                panel(canvas, 87f, 211f, 136f, 43f, 17f, surface);
                text(canvas, "Hide contact", 155f, 239f, 14f, accent);
                touch(canvas, 192f, 174f, time, .01f, .09f);
                touch(canvas, 155f, 233f, time, .13f, .10f);
                canvas.restore();
            }
            if (hide > 0f) {
                alpha(canvas, hide);
                panel(canvas, 65f, 330f, 110f, 52f, 17f, tint(surface, accent, .12f));
                text(canvas, "Hidden contacts", 120f, 361f, 13f, ink);
                canvas.restore();
            }
            if (time > .38f) {
                circle(canvas, 120f, 113f, 13f, tint(surface, accent, .14f));
                line(canvas, 114f, 113f, 126f, 113f, accent);
                // The vertical stroke shows only while the row is mostly removed, turning the
                // minus into a plus.
                if (remove - add > .5f) line(canvas, 120f, 107f, 120f, 119f, accent);
            }
            touch(canvas, 200f, 32f, time, .34f, .08f);
            touch(canvas, 120f, 113f, time, .44f, .09f);
            touch(canvas, 120f, 113f, time, .73f, .09f);
            text(canvas, time > .75f ? "Plus brings the row back" : "Minus hides the contacts row",
                    120f, 431f, 12f, muted);
        }
        pill(canvas, 1f);
    }

    /**
     * Draws one suggested contact at (cx, y), scaled by visibility. When the effective opacity is
     * 0 it restores opacity and returns early. A tinted circle replaces the portrait when the icon
     * source has none, and editable adds a small accent badge.
     */
    private void shareContact(Canvas canvas, int index, float cx, float y,
            float visibility, boolean editable) {
        float save = opacity;
        opacity = save * clamp(visibility);
        if (opacity <= 0f) {
            opacity = save;
            return;
        }
        if (!icons.contact(canvas, index, cx, y, 38f, opacity)) {
            circle(canvas, cx, y, 19f, tint(surface, accent, .20f));
        }
        text(canvas, index == 0 ? "Wife" : index == 1 ? "Father" : "Friend",
                cx, y + 34f, 12f, ink);
        if (editable) {
            circle(canvas, cx + 14f, y + 12f, 5f, accent);
            line(canvas, cx + 14f, y + 10f, cx + 14f, y + 17f, onAccent);
        }
        opacity = save;
    }

    /**
     * Handles keys starting with 209_: it fills the background, draws the matching scene and
     * returns true. Other keys return false before drawing anything. An unmatched 209_ key returns
     * false after the fill, and scene() then draws its fallback on top.
     */
    private boolean additions209(Canvas canvas, float time) {
        if (!key.startsWith("209_")) return false;
        box(canvas, 0f, 0f, 240f, 500f, 0f, surface);
        if ("209_share_combined".equals(key)) {
            shareCombined(canvas, time);
        } else if ("209_recording".equals(key)) {
            // timeline counts seconds into the 7.6-second loop. Recording starts at 1 s (the tap
            // at .115 × 7.6 ≈ 0.87 s), the call ends at 6 s, and the saved card fades in over
            // 6.3–6.8 s. Example: timeline 2.5 shows CALL_SECONDS[2].
            float timeline = time * 7.6f;
            boolean ended = timeline >= 6f;
            int second = Math.min(5, (int) timeline);
            text(canvas, ended ? "Call ended" : "Phone", 120f, 43f, 21f, ink);
            circle(canvas, 120f, 133f, 34f, tint(surface, accent, .18f));
            text(canvas, "A", 120f, 145f, 30f, accent);
            text(canvas, "Alex", 120f, 202f, 26f, ink);
            text(canvas, CALL_SECONDS[second], 120f, 229f, 15f, muted);
            float live = smoothstep(1.00f, 1.18f, timeline)
                    * (1f - smoothstep(6.00f, 6.16f, timeline));
            panel(canvas, 53f, 267f, 134f, 49f, 24f, tint(surface, accent, .18f));
            circle(canvas, 78f, 291f, 8f, timeline >= 1f && !ended ? RED : muted);
            text(canvas, ended ? "Recorded" : timeline >= 1f ? "Recording" : "Record",
                    137f, 297f, 16f, ink);
            touch(canvas, 115f, 290f, time, .115f, .025f);
            // 21 waveform bars 8 units apart, each with a half-height of 3 + |sin| × 12. live
            // scales the bars flat outside the recording window.
            for (int i = 0; i < 21; i++) {
                float amplitude = 3f + (float) Math.abs(Math.sin(i * .8 + timeline * 3f)) * 12f;
                amplitude *= live;
                line(canvas, 39f + i * 8f, 350f - amplitude, 39f + i * 8f,
                        350f + amplitude, accent);
            }
            float saved = smoothstep(6.30f, 6.80f, timeline);
            if (saved > 0f) {
                alpha(canvas, saved);
                panel(canvas, 14f, 387f, 212f, 71f, 18f, tint(surface, accent, .14f));
                text(canvas, "Recording saved", 120f, 413f, 16f, ink);
                text(canvas, "Recordings / Calls", 120f, 439f, 13f, muted);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("209_feed".equals(key)) {
            text(canvas, "Discover", 120f, 43f, 23f, ink);
            // The sponsored card collapses to zero height over .30–.56, and the content below
            // moves up by the same 130 units. Once the height drops to 1 unit or less, the card is
            // skipped.
            float adRemove = smoothstep(.30f, .56f, time);
            photo(canvas, 14f, 76f, 212f, 104f);
            text(canvas, "Today's stories", 120f, 210f, 17f, ink);
            float adHeight = 130f * (1f - adRemove);
            if (adHeight > 1f) {
                alpha(canvas, 1f - adRemove);
                panel(canvas, 14f, 238f, 212f, adHeight, 14f, tint(surface, accent, .13f));
                text(canvas, "Sponsored", 120f, 273f, 16f, muted);
                line(canvas, 41f, 295f, 199f, 295f, muted);
                line(canvas, 41f, 314f, 167f, 314f, muted);
                canvas.restore();
            }
            float moreY = 387f - adRemove * 130f;
            photo(canvas, 14f, moreY, 212f, 67f);
            text(canvas, "More of your feed", 120f, moreY + 94f, 15f, ink);
            if (time > .70f) {
                panel(canvas, 40f, 445f, 160f, 30f, 15f, tint(surface, accent, .13f));
                text(canvas, "No sponsored gaps", 120f, 465f, 13f, accent);
            }
            pill(canvas, 1f);
        } else if ("209_watch".equals(key)) {
            text(canvas, "Pixel watch", 120f, 45f, 22f, ink);
            text(canvas, "Mobile network", 120f, 97f, 19f, ink);
            // Tapping Scan at .14 fades in a code frame over .23–.37 with three corner squares and
            // a grid of small cells. A scan line then sweeps from y 232 to 364 over .42–.79.
            float qrIn = smoothstep(.23f, .37f, time);
            panel(canvas, 15f, 127f, 210f, 58f, 18f, tint(surface, accent, .13f));
            text(canvas, "Scan QR code", 120f, 162f, 17f, accent);
            touch(canvas, 120f, 156f, time, .14f, .10f);
            if (qrIn > 0f) {
                alpha(canvas, qrIn);
                outline(canvas, 44f, 224f, 152f, 152f, 16f, accent);
                for (int i = 0; i < 3; i++) {
                    float x = 61f + (i == 1 ? 78f : 0f);
                    float y = 241f + (i == 2 ? 78f : 0f);
                    outline(canvas, x, y, 38f, 38f, 4f, ink);
                    box(canvas, x + 10f, y + 10f, 18f, 18f, 2f, ink);
                }
                for (int i = 0; i < 24; i++) {
                    // Every cell whose index leaves remainder 1 when divided by 3 is left blank,
                    // so 16 of the 24 cells are drawn in a 6-column grid.
                    if (i % 3 == 1) continue;
                    int column = i % 6;
                    box(canvas, 103f + column * 9f, 285f + i / 6 * 11f, 6f, 6f, 1f, ink);
                }
                float scan = 232f + smoothstep(.42f, .79f, time) * 132f;
                line(canvas, 51f, scan, 189f, scan, accent);
                text(canvas, time > .86f ? "Ready to activate" : "Scan your carrier's code",
                        120f, 418f, 15f, time > .86f ? accent : muted);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("209_share".equals(key)) {
            text(canvas, "Share", 120f, 69f, 24f, ink);
            photo(canvas, 63f, 94f, 114f, 80f);
            panel(canvas, 0f, 203f, 240f, 297f, 24f, tint(surface, ink, .045f));
            text(canvas, "Pinned apps", 120f, 244f, 18f, ink);
            // The first pinned app arcs 24 units up while moving from x 48 to 192, and the other
            // two each slide one slot left.
            float move = smoothstep(.24f, .60f, time);
            for (int i = 1; i < 3; i++) app(canvas, SHARE209[i], mix(48 + i * 72, 48 + (i - 1) * 72, move), 300f, 36f, true);
            float x = mix(48f, 192f, move);
            float y = 300f + (float) Math.sin(move * Math.PI) * -24f;
            app(canvas, 5, x, y, 36f + (float) Math.sin(move * Math.PI) * 5f, true);
            touch(canvas, x, y, time, .18f, .12f);
            if (move > 0f && move < 1f) circle(canvas, x, y + 27f, 6f, accent);
            text(canvas, time > .72f ? "Order saved" : "Hold and drag pinned apps", 120f, 383f,
                    14f, time > .72f ? accent : muted);
            pill(canvas, 1f);
        } else if ("209_share_hide".equals(key)) {
            text(canvas, "Share", 120f, 60f, 25f, ink);
            text(canvas, "Edit", 206f, 61f, 15f, accent);
            // Two apps are selected over .20–.29, shrink into the hidden tile at (195, 364) over
            // .47–.65, and the hidden-apps sheet opens over .77–.86.
            float select = smoothstep(.20f, .29f, time);
            float move = smoothstep(.47f, .65f, time);
            float panel = smoothstep(.77f, .86f, time);
            for (int i = 0; i < 6; i++) {
                float x = 47 + i % 3 * 73;
                float y = 124 + i / 3 * 91;
                if (i < 2) {
                    float save = opacity;
                    opacity = save * (1f - move);
                    canvas.save();
                    canvas.translate((195f - x) * move, (364f - y) * move);
                    app(canvas, i == 0 ? 5 : 4, x, y, 34f, true);
                    if (select > 0f) circle(canvas, x + 14f, y - 13f, 6f, accent);
                    canvas.restore();
                    opacity = save;
                } else {
                    app(canvas, i + 1, x, y, 34f, true);
                }
            }
            touch(canvas, 206f, 55f, time, .09f, .08f);
            panel(canvas, 51f, 305f, 138f, 38f, 19f, tint(surface, accent, .20f));
            text(canvas, move > .5f ? "Done" : "Hide 2 apps", 120f, 330f, 15f, accent);
            touch(canvas, 120f, 322f, time, .39f, .08f);
            if (move > 0f) {
                alpha(canvas, move);
                panel(canvas, 169f, 350f, 48f, 43f, 12f, tint(surface, accent, .20f));
                circle(canvas, 184f, 366f, 5f, accent);
                circle(canvas, 201f, 377f, 5f, accent);
                text(canvas, "Hidden apps", 190f, 418f, 12f, ink);
                canvas.restore();
            }
            if (panel > 0f) {
                alpha(canvas, panel);
                panel(canvas, 17f, 145f, 206f, 143f, 23f, surface);
                outline(canvas, 17f, 145f, 206f, 143f, 23f, accent);
                text(canvas, "Hidden apps", 120f, 181f, 18f, ink);
                app(canvas, 5, 79f, 229f, 35f, false);
                app(canvas, 4, 161f, 229f, 35f, false);
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("209_store".equals(key)) {
            text(canvas, "Select apps", 75f, 45f, 21f, ink);
            panel(canvas, 12f, 64f, 216f, 35f, 18f, tint(surface, ink, .04f));
            text(canvas, "Search apps", 74f, 86f, 13f, muted);
            float open = smoothstep(.19f, .26f, time);
            // apply (.73–.88) opens 200 units of list under the blocked-packages card. The card
            // grows, the chevron turns 180°, the list is revealed through a clip, and the two rows
            // below shift down by the same height.
            float apply = smoothstep(.73f, .88f, time);
            float height = 200f * apply;
            panel(canvas, 12f, 118f, 216f, 64f + height, 20f, tint(surface, ink, .055f));
            circle(canvas, 41f, 150f, 22f, dark ? 0xff34343b : 0xffd6d6e0);
            int[] apps = {11, 3, 1, 6};
            float[][] positions = {{31, 140}, {51, 140}, {31, 160}, {51, 160}};
            for (int i = 0; i < 4; i++) app(canvas, apps[i], positions[i][0],
                    positions[i][1], 18f, false);
            text(canvas, "Packages blocked", 132f, 144f, 14f, ink);
            text(canvas, "Restricted packages", 129f, 165f, 11f, muted);
            circle(canvas, 208f, 150f, 13f, tint(surface, accent, .08f));
            canvas.save();
            canvas.rotate(180f * apply, 208f, 150f);
            line(canvas, 203f, 148f, 208f, 153f, ink);
            line(canvas, 208f, 153f, 213f, 148f, ink);
            canvas.restore();
            touch(canvas, 208f, 150f, time, .68f, .06f);
            int clip = canvas.save();
            canvas.clipRect(12f, 182f, 228f, 182f + height);
            String[] names = {"Google", "Photos", "Chrome", "Files"};
            for (int i = 0; i < 4; i++) {
                float save = opacity;
                opacity *= .48f;
                app(canvas, apps[i], 35f, 205f + i * 48f, 24f, false);
                text(canvas, names[i], 111f, 209f + i * 48f, 13f, ink);
                circle(canvas, 205f, 205f + i * 48f, 10f, tint(surface, ink, .06f));
                text(canvas, "!", 205f, 209f + i * 48f, 12f, accent);
                opacity = save;
            }
            canvas.restoreToCount(clip);
            for (int i = 0; i < 2; i++) {
                float y = 218f + i * 64f + height;
                app(canvas, i == 0 ? 17 : 19, 35f, y, 26f, false);
                text(canvas, i == 0 ? "Telegram" : "Spotify", 109f, y + 3f, 14f, ink);
                outline(canvas, 202f, y - 8f, 15f, 15f, 3f, accent);
                // The first row is checked from the start. The second gets its check once open
                // rises, after the tap at .12.
                if (i == 0 || open > 0f) {
                    line(canvas, 205f, y, 209f, y + 4f, accent);
                    line(canvas, 209f, y + 4f, 215f, y - 4f, accent);
                }
            }
            touch(canvas, 209f, 282f, time, .12f, .07f);
            if (time > .29f && time < .83f) {
                panel(canvas, 58f, 421f, 124f, 40f, 20f, tint(surface, accent, .20f));
                // The button text steps from Apply to Applying… to Done within its .29–.83 window.
                text(canvas, time > .65f ? "Done" : time > .47f ? "Applying…" : "Apply",
                        120f, 447f, 16f, accent);
                touch(canvas, 120f, 440f, time, .40f, .07f);
            }
            pill(canvas, 1f);
        } else if ("209_ota".equals(key)) {
            text(canvas, "OTA blocker", 120f, 57f, 23f, ink);
            // The toggle turns on over .20–.31. The first settings row fades while the other two
            // move up 57 units over .39–.57. Then the last row greys toward muted and a notice
            // fades in over .64–.76.
            float enable = smoothstep(.20f, .31f, time);
            float remove = smoothstep(.64f, .76f, time);
            panel(canvas, 14f, 95f, 212f, 64f, 18f, tint(surface, ink, .06f));
            text(canvas, "Block system updates", 102f, 132f, 14f, ink);
            box(canvas, 182f, 114f, 31f, 20f, 10f, tint(muted, accent, enable));
            circle(canvas, mix(192f, 203f, enable), 124f, 7f, onAccent);
            touch(canvas, 198f, 123f, time, .12f, .08f);
            text(canvas, "System settings", 120f, 209f, 18f, ink);
            float shift = smoothstep(.39f, .57f, time);
            if (shift < 1f) {
                alpha(canvas, 1f - shift);
                panel(canvas, 14f, 230f, 212f, 51f, 14f, tint(surface, ink, .05f));
                text(canvas, "Software updates", 120f, 262f, 15f, ink);
                canvas.restore();
            }
            float update = 287f - shift * 57f;
            float erase = 344f - shift * 57f;
            panel(canvas, 14f, update, 212f, 51f, 14f, tint(surface, ink, .05f));
            text(canvas, "Date & time", 120f, update + 32f, 15f, ink);
            panel(canvas, 14f, erase, 212f, 51f, 14f, tint(surface, ink, .05f));
            text(canvas, "Erase all data", 120f, erase + 32f, 15f, tint(ink, muted, remove));
            touch(canvas, 120f, erase + 25f, time, .58f, .07f);
            if (remove > 0f) {
                float save = opacity;
                opacity *= remove;
                text(canvas, "Factory reset locked", 120f, 440f, 14f, accent);
                opacity = save;
            }
            pill(canvas, 1f);
        } else if ("209_chrome".equals(key)) {
            app(canvas, 1, 27f, 32f, 23f, false);
            text(canvas, "Chrome", 122f, 39f, 21f, ink);
            panel(canvas, 14f, 62f, 212f, 34f, 17f, tint(surface, ink, .06f));
            text(canvas, "News article", 120f, 84f, 13f, muted);
            text(canvas, "A clearer page", 120f, 131f, 21f, ink);
            photo(canvas, 14f, 153f, 212f, 87f);
            // The ad box fades out while the text lines below rise by its 96-unit height over
            // .32–.64.
            float adRemove = smoothstep(.32f, .64f, time);
            if (adRemove < 1f) {
                alpha(canvas, 1f - adRemove);
                panel(canvas, 16f, 254f, 208f, 96f, 14f, tint(surface, accent, .11f));
                text(canvas, "Advertisement", 120f, 284f, 14f, muted);
                text(canvas, "Empty ad space", 120f, 315f, 13f, muted);
                canvas.restore();
            }
            float y = 371f - adRemove * 96f;
            for (int i = 0; i < 4; i++) line(canvas, 19f, y + i * 17f, 220f - i % 2 * 29f, y + i * 17f, muted);
            if (time > .77f) {
                float save = opacity;
                opacity *= smoothstep(.77f, .88f, time);
                panel(canvas, 31f, 431f, 178f, 37f, 18f, tint(surface, accent, .14f));
                text(canvas, "No empty ad boxes", 120f, 455f, 14f, accent);
                opacity = save;
            }
            pill(canvas, 1f);
        } else if ("209_google_news".equals(key)) {
            panel(canvas, 17f, 19f, 24f, 27f, 4f, tint(surface, accent, .20f));
            text(canvas, "N", 29f, 38f, 17f, accent);
            text(canvas, "Google News", 132f, 39f, 20f, ink);
            text(canvas, "For you", 60f, 83f, 15f, accent);
            text(canvas, "Headlines", 179f, 83f, 15f, muted);
            photo(canvas, 14f, 102f, 212f, 103f);
            text(canvas, "Today's top stories", 120f, 233f, 18f, ink);
            for (int i = 0; i < 2; i++) {
                float y = 255f + i * 76f;
                photo(canvas, 15f, y, 64f, 61f);
                line(canvas, 91f, y + 13f, 223f, y + 13f, muted);
                line(canvas, 91f, y + 30f, 214f, y + 30f, muted);
                line(canvas, 91f, y + 47f, 185f, y + 47f, muted);
            }
            touch(canvas, 120f, 150f, time, .09f, .07f);
            // Tapping the top story at .09 opens the article screen over .18–.28. Inside it, the
            // ad box fades and the text rises 104 units over .56–.78, and the article draws its
            // own pill inside the layer.
            float open = smoothstep(.18f, .28f, time);
            if (open > 0f) {
                alpha(canvas, open);
                box(canvas, 0f, 0f, 240f, 500f, 0f, surface);
                text(canvas, "‹", 18f, 35f, 25f, ink);
                text(canvas, "News article", 112f, 34f, 16f, ink);
                text(canvas, "Chrome", 207f, 34f, 11f, muted);
                line(canvas, 13f, 57f, 227f, 57f, tint(surface, muted, .20f));
                text(canvas, "Read the full story", 120f, 104f, 20f, ink);
                photo(canvas, 14f, 125f, 212f, 87f);
                float adRemove = smoothstep(.56f, .78f, time);
                if (adRemove < 1f) {
                    float save = opacity;
                    opacity *= 1f - adRemove;
                    panel(canvas, 16f, 233f, 208f, 104f, 14f, tint(surface, accent, .11f));
                    text(canvas, "Advertisement", 120f, 267f, 14f, muted);
                    text(canvas, "Scroll to continue", 120f, 300f, 13f, muted);
                    opacity = save;
                }
                float y = 362f - adRemove * 104f;
                for (int i = 0; i < 4; i++) line(canvas, 18f, y + i * 17f, 222f - i % 2 * 35f, y + i * 17f, muted);
                if (time > .84f) text(canvas, "Cleaner articles in Chrome", 120f, 449f, 13f, accent);
                pill(canvas, 1f);
                canvas.restore();
            }
        } else if ("209_do_not_annoy".equals(key) || "209_do_not_annoy_decline".equals(key)) {
            text(canvas, "Do Not Annoy", 120f, 64f, 22f, ink);
            text(canvas, "5G", 212f, 25f, 11f, ink);
            text(canvas, "Connected", 65f, 25f, 12f, muted);
            float enable = smoothstep(.14f, .25f, time);
            panel(canvas, 14f, 102f, 212f, 66f, 18f, tint(surface, accent, .12f));
            text(canvas, enable > .5f ? "Incoming calls quiet" : "Do Not Annoy", 103f, 141f, 14f, ink);
            box(canvas, 183f, 125f, 31f, 20f, 10f, tint(muted, accent, enable));
            circle(canvas, mix(193f, 204f, enable), 135f, 7f, onAccent);
            touch(canvas, 198f, 135f, time, .08f, .06f);
            circle(canvas, 120f, 229f, 30f, tint(surface, accent, .18f));
            text(canvas, "✓", 120f, 240f, 28f, accent);
            text(canvas, "Data and Wi-Fi stay on", 120f, 294f, 15f, ink);
            float call = smoothstep(.43f, .53f, time);
            if (call > 0f) {
                alpha(canvas, call);
                canvas.save();
                canvas.translate(0f, (1f - call) * -22f);
                panel(canvas, 12f, 324f, 216f, 107f, 20f, tint(surface, ink, .08f));
                text(canvas, "Alex", 51f, 353f, 17f, ink);
                text(canvas, "209_do_not_annoy_decline".equals(key) ? "Incoming call declined" : "Incoming call deflected", 120f, 379f, 14f, muted);
                panel(canvas, 78f, 390f, 84f, 31f, 15f, tint(surface, accent, .18f));
                text(canvas, "Call", 120f, 411f, 16f, accent);
                canvas.restore();
                canvas.restore();
            }
            if (time > .75f) {
                float save = opacity;
                opacity *= smoothstep(.75f, .85f, time);
                text(canvas, "Call log: Alex · Blocked", 120f, 464f, 13f, muted);
                opacity = save;
            }
            pill(canvas, 1f);
        } else if ("209_icon_pack".equals(key)) {
            box(canvas, 0f, 0f, 240f, 500f, 0f, surface);
            text(canvas, "‹ Back", 39f, 36f, 12f, muted);
            text(canvas, "Themes", 66f, 91f, 26f, ink);
            panel(canvas, 12f, 119f, 216f, 56f, 19f, tint(surface, ink, .045f));
            circle(canvas, 38f, 147f, 14f, tint(surface, accent, .24f));
            text(canvas, "☾", 38f, 153f, 20f, accent);
            text(canvas, "Super Dark-Mode", 133f, 151f, 12f, ink);
            panel(canvas, 12f, 182f, 216f, 111f, 19f, tint(surface, ink, .045f));
            text(canvas, "Change icons", 102f, 210f, 14f, ink);
            text(canvas, "›", 213f, 210f, 20f, muted);
            text(canvas, "Choose Icon pack", 109f, 261f, 14f, ink);
            text(canvas, "›", 213f, 261f, 20f, muted);
            touch(canvas, 120f, 258f, time, .08f, .07f);
            // The picker sheet slides up 50 units while fading in. The second pack is tapped at
            // .43, and the check moves to it once choice passes .5, which happens at time .555.
            float open = smoothstep(.15f, .25f, time);
            if (open > 0f) {
                alpha(canvas, open);
                canvas.save();
                canvas.translate(0f, (1f - open) * 50f);
                panel(canvas, 5f, 146f, 230f, 354f, 25f, tint(surface, ink, .035f));
                box(canvas, 99f, 157f, 42f, 4f, 2f, muted);
                text(canvas, "Choose a pack", 120f, 193f, 19f, ink);
                float choice = smoothstep(.48f, .63f, time);
                for (int i = 0; i < 3; i++) {
                    float y = 214f + i * 73f;
                    int color = i == 1 ? tint(surface, accent, .13f) : surface;
                    box(canvas, 17f, y, 206f, 64f, 14f, color);
                    circle(canvas, 40f, y + 25f, 12f, tint(accent, ink, i * .12f));
                    String name = i == 0 ? "System default" : i == 1 ? "Example pack" : "Another pack";
                    text(canvas, name, 131f, y + 25f, 13f, ink);
                    if ((i == 0 && choice < .5f) || (i == 1 && choice >= .5f)) text(canvas, "✓", 208f, y + 25f, 15f, accent);
                    // Four sample outlines per pack; the corner radius is 7, 4 or 2 depending on
                    // the row.
                    for (int j = 0; j < 4; j++) outline(canvas, 87f + j * 30f - 7f, y + 39f, 14f, 14f, i == 0 ? 7f : i == 1 ? 4f : 2f, accent);
                }
                touch(canvas, 122f, 310f, time, .43f, .08f);
                if (time > .70f) text(canvas, "Applied", 120f, 466f, 14f, accent);
                canvas.restore();
                canvas.restore();
            }
            pill(canvas, 1f);
        } else if ("209_icon_pick".equals(key)) {
            home(canvas, true);
            // The first home icon cross-fades into an accent tile over .36–.64, while the other
            // icons keep their look.
            float choose = smoothstep(.36f, .64f, time);
            for (int i = 0; i < 6; i++) {
                float x = 55 + i % 3 * 65, y = 218 + i / 3 * 79;
                float save = opacity;
                opacity *= 1f - (!"209_icon_pick".equals(key) || i == 0 ? choose : 0f);
                app(canvas, i, x, y, 35f, true);
                opacity = save * (!"209_icon_pick".equals(key) || i == 0 ? choose : 0f);
                panel(canvas, x - 19f, y - 19f, 38f, 38f, 11f, tint(surface, accent, .20f));
                outline(canvas, x - 10f, y - 10f, 20f, 20f, i % 2 == 0 ? 10f : 4f, accent);
                line(canvas, x - 6f, y, x + 6f, y, accent);
                opacity = save;
            }
            if (!"209_icon_pick".equals(key)) {
                float save = opacity;
                opacity *= choose;
                for (int i = 0; i < 4; i++) {
                    float x = 36 + i * 56;
                    panel(canvas, x - 20f, 428f, 40f, 40f, 12f, tint(surface, accent, .20f));
                    outline(canvas, x - 9f, 439f, 18f, 18f, 6f, accent);
                }
                opacity = save;
            }
            // The pack sheet rises 70 units while fading in (.09–.20). The pack is tapped at .25
            // and checked after .30, and the sheet leaves over .67–.79.
            float sheet = smoothstep(.09f, .20f, time) * (1f - smoothstep(.67f, .79f, time));
            if (sheet > 0f) {
                alpha(canvas, sheet);
                canvas.save();
                canvas.translate(0f, (1f - sheet) * 70f);
                panel(canvas, 8f, 338f, 224f, 148f, 22f, surface);
                outline(canvas, 8f, 338f, 224f, 148f, 22f, accent);
                text(canvas, "209_icon_pick".equals(key) ? "Change icon → Icon pack"
                        : "Themes → Icon pack", 120f, 371f, 16f, ink);
                text(canvas, "Example pack", 100f, 418f, 17f, ink);
                if (time > .30f) text(canvas, "✓", 204f, 418f, 21f, accent);
                for (int i = 0; i < 4; i++) circle(canvas, 62f + i * 39f, 454f, 10f,
                        tint(accent, ink, i * .12f));
                touch(canvas, 120f, 412f, time, .25f, .08f);
                canvas.restore();
                canvas.restore();
            }
            if (time > .82f) {
                text(canvas, "209_icon_pick".equals(key) ? "One app. Your choice." :
                        "Applied across the launcher", 120f, 391f, 14f, accent);
            }
            pill(canvas, 1f);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Linear interpolation: progress 0 gives a and 1 gives b. There is no clamping, so values
     * outside 0..1 extrapolate. Example: mix(33, 91, .5) = 62.
     */
    private static float mix(float a, float b, float progress) {
        return a + (b - a) * progress;
    }
}
