/*
 * Shows a round portrait above a bold one-line name and opens PatronAccount when tapped. render
 * reads the login state and the stored "name" preference from PatronAccess and pushes the same
 * string into both the label and the Portrait. While the view is attached, it registers its
 * refresh Runnable with PatronAccess.watch and drops it on detach; attaching also re-renders and
 * calls ensureProfile. Portrait keeps the decoded photo keyed by the file's modification time. It
 * draws the photo cropped to a circle, the brand drawable when signed out, or the name's first
 * letter when signed in without a photo.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

final class PatronIdentity extends LinearLayout {
    private final Activity activity;
    private final Portrait photo;
    private final TextView name;
    /**
     * One instance is held for the view's lifetime, so the object passed to unwatch is the same
     * one passed to watch.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() { render(); } };

    PatronIdentity(Activity host, int nameColor) {
        super(host);
        activity = host;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        photo = new Portrait(host);
        // A 118 dp square converted through dp, e.g. at density 2.75, 118 × 2.75 = 324.5, which
        // rounds to 325 px.
        LayoutParams iconParams = new LayoutParams(dp(118), dp(118));
        addView(photo, iconParams);

        name = new TextView(host);
        name.setTextSize(18);
        name.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        name.setTextColor(nameColor);
        name.setSingleLine(true);
        name.setIncludeFontPadding(false);
        // -2 is LayoutParams.WRAP_CONTENT for both width and height.
        LayoutParams nameParams = new LayoutParams(-2, -2);
        nameParams.topMargin = dp(9);
        addView(name, nameParams);

        setClickable(true);
        setFocusable(true);
        setOnClickListener(v -> PatronAccount.open(activity));
        // Fills the label and portrait at construction, before any attach has happened.
        render();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void render() {
        boolean in = PatronAccess.loggedIn(activity);
        // When signed in, this falls back to "Patreon account" if no name is stored; signed out
        // always shows "Log in". Portrait takes its letter from the same value.
        String value = in ? PatronAccess.prefs(activity).getString("name", "Patreon account") : "Log in";
        name.setText(value);
        photo.setContentDescription(in ? "Patreon profile photo" : "Sign in with Patreon");
        photo.load(in, value);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PatronAccess.watch(refresh);
        // Renders again because no watcher was registered while the view was detached, so the
        // login state may have changed unseen.
        render();
        // Runs only after the refresh Runnable is registered and the view has been rendered.
        PatronAccess.ensureProfile(activity);
    }

    @Override protected void onDetachedFromWindow() {
        PatronAccess.unwatch(refresh);
        super.onDetachedFromWindow();
    }

    private static final class Portrait extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Drawable patron;
        private Bitmap bitmap;
        /**
         * -1 never equals a file time or the 0 that means no photo, so the first load always
         * decides whether to decode.
         */
        private long stamp = -1;
        private boolean signedIn;
        private String letter = "";

        Portrait(Activity host) {
            super(host);
            Resources res = host.getResources();
            // Looks up the drawable by resource name at runtime. mutate gives this view its own
            // drawable state, so the setTint in onDraw does not change other users of the
            // resource.
            patron = res.getDrawable(res.getIdentifier("brand_patreon", "drawable", host.getPackageName())).mutate();
        }

        void load(boolean in, String value) {
            signedIn = in;
            File file = new File(getContext().getFilesDir(), "patron-photo.png");
            // now is 0 when signed out or when no photo file exists, and otherwise the file's
            // modification time.
            long now = in && file.isFile() ? file.lastModified() : 0L;
            // Decodes only when the time changes, so repeated render calls reuse the bitmap. If
            // decodeFile returns null, the portrait falls through to the brand or letter drawing.
            if (now != stamp) {
                stamp = now;
                bitmap = now == 0L ? null : BitmapFactory.decodeFile(file.getPath());
            }
            // Takes the first character upper-cased with Locale.ROOT, e.g. "patreon account"
            // becomes "P". Signed out or an empty name gives "?".
            letter = in && !value.isEmpty() ? value.substring(0, 1).toUpperCase(Locale.ROOT) : "?";
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The circle fits the shorter side of the view.
            float radius = Math.min(cx, cy);
            boolean dark = FrostedSurface.dark(getContext());
            boolean material = AppSurfaces.active(getContext());
            // The inner circle is 3 dp smaller, so the outer fill shows as a 3 dp ring around it.
            float inner = radius - getResources().getDisplayMetrics().density * 3f;

            paint.setColor(material ? 0xFF1A1A1A : dark ? 0xFF2B2B30 : Color.WHITE);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(material ? 0xFF1A1A1A : dark ? 0xFF303947 : 0xFFD5E6FA);
            canvas.drawCircle(cx, cy, inner, paint);

            if (bitmap != null) {
                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                // Scales so the bitmap's shorter side fills the inner diameter, e.g. inner 150
                // with a 200×300 bitmap gives 300/200 = 1.5. The image becomes 300×450 centered,
                // and the circle crops the long side.
                float scale = inner * 2f / Math.min(bitmap.getWidth(), bitmap.getHeight());
                matrix.setScale(scale, scale);
                matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawCircle(cx, cy, inner, paint);
                // Clears the shader so later fills on the shared paint draw plain colors again.
                paint.setShader(null);
            } else if (!signedIn) {
                patron.setTint(dark ? 0xFFF2F1F5 : Color.BLACK);
                float height = radius * 0.95f;
                // The icon height is 95% of the radius and the width keeps the drawable's aspect
                // ratio. Math.max keeps the divisor at least 1 when the intrinsic height is 0 or
                // -1.
                float width = patron.getIntrinsicWidth() * height / Math.max(1, patron.getIntrinsicHeight());
                patron.setBounds(Math.round(cx - width / 2f), Math.round(cy - height / 2f),
                        Math.round(cx + width / 2f), Math.round(cy + height / 2f));
                patron.draw(canvas);
            } else {
                paint.setColor(dark ? 0xFFDCE8FA : 0xFF345374);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                paint.setTextSize(radius * .7f);
                paint.setTextAlign(Paint.Align.CENTER);
                // Centers the glyph vertically: ascent is negative and descent positive, e.g.
                // ascent -30 and descent 8 put the baseline at cy + 11.
                canvas.drawText(letter, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }
    }
}
