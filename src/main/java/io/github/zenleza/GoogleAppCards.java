package io.github.zenleza;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Rewrites the app name labels and icons shown by the Google app to their
// configured aliases, taking alias icons as PNGs from the alias provider.
final class GoogleAppCards {

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    // View ids resolved once from the Google app's resources.
    static int labelId, iconId;

    // Whether a rebind of all live cards is already queued on the main thread.
    static boolean posted = false;

    // Live labels; weak keys so they go away with their views.
    static final Map<TextView, Card> cards = new WeakHashMap<>();

    // Set while we write to a view ourselves, so the hooks leave those writes alone.
    static final ThreadLocal<Boolean> writing = new ThreadLocal<>();

    static final class Card {
        String original;

        // The icon view last seen next to the label.
        WeakReference<ImageView> icon = new WeakReference<>(null);

        // Whether the icon view shows our bitmap.
        boolean replaced;

        // The drawable the app set, put back when no alias icon applies.
        Drawable nativeIcon;
    }

    // Whether the view is the Google app's name label (label) or icon (!label).
    static boolean target(View view, boolean label) {
        if (view.getId() == View.NO_ID) return false;
        if (labelId == 0) {
            labelId = view.getResources().getIdentifier("googleapp_app_name", "id",
                    "com.google.android.googlequicksearchbox");
        }
        if (iconId == 0) {
            iconId = view.getResources().getIdentifier("googleapp_app_icon", "id",
                    "com.google.android.googlequicksearchbox");
        }
        int want = label ? labelId : iconId;
        return want != 0 && view.getId() == want;
    }

    // The alias entry of the current user matching a shown name, or null if
    // none or more than one match.
    static JSONObject entry(String shown) {
        GoogleAliases.reload();
        JSONObject map = GoogleAliases.aliases;
        if (map.length() == 0) return null;
        Context ctx = GoogleAliases.context();
        if (ctx == null) return null;
        long serial = GoogleAliases.serial(ctx, android.os.Process.myUserHandle());

        JSONObject found = null;
        Iterator<String> it = map.keys();
        while (it.hasNext()) {
            JSONObject entry = map.optJSONObject(it.next());
            // Entries of other users, and entries with neither uniqueOriginal nor uniqueShown, are
            // never matched here.
            if (entry == null || entry.optLong("user", -1) != serial || (!entry.has("uniqueOriginal")
                    && !entry.has("uniqueShown"))) {
                continue;
            }
            // A name matches through uniqueShown, or through uniqueOriginal or its alias when
            // uniqueOriginal is present, so a label already rewritten to its alias still finds its
            // entry.
            if (!shown.equals(entry.optString("uniqueShown", null))
                    && !(entry.has("uniqueOriginal") && (shown.equals(entry.optString("uniqueOriginal"))
                    || shown.equals(entry.optString("alias"))))) {
                continue;
            }
            // A second match makes the name ambiguous, so no entry is returned rather than
            // guessing.
            if (found != null) return null;
            found = entry;
        }
        return found;
    }

    static void changed() {
        // Get to the main thread, then coalesce into one rebind of all live cards.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {

                @Override
                public void run() {
                    changed();
                }
            });
            return;
        }
        // Only the main thread reads and writes posted, so this flag needs no lock.
        if (posted) return;
        posted = true;
        MAIN.post(new Runnable() {

            @Override
            public void run() {
                // Cleared before the loop so a change raised during the rebind queues another pass
                // instead of being lost.
                posted = false;
                // Iterates a copy because apply writes to labels, and the setText hook can add
                // cards while the map is walked.
                for (Map.Entry<TextView, Card> it : new ArrayList<>(cards.entrySet())) {
                    if (it.getKey() != null) {
                        apply(it.getKey(), it.getValue());
                    }
                }
            }
        });
    }

    static void apply(TextView label, Card card) {
        if (!label.isAttachedToWindow() || card.original == null) return;
        JSONObject entry = entry(card.original);
        // An entry with no alias or an empty alias leaves the original name in place.
        String alias = entry == null ? "" : entry.optString("alias");
        if (alias.isEmpty()) {
            alias = card.original;
        }

        // Mark our own writes so the hooks ignore them.
        writing.set(true);
        try {
            // Skipping an unchanged text avoids a needless relayout of the label.
            if (!alias.contentEquals(label.getText())) {
                label.setText(alias);
            }
            if (!(label.getParent() instanceof ViewGroup)) return;
            View icon = ((ViewGroup) label.getParent()).findViewById(iconId);
            if (!(icon instanceof ImageView)) return;

            // The icon view can be recycled or replaced; its current drawable is then taken as the
            // app's own.
            if (card.icon.get() != icon) {
                // A new icon view: remember what it shows now.
                card.icon = new WeakReference<>((ImageView) icon);
                card.nativeIcon = ((ImageView) icon).getDrawable();
                card.replaced = false;
            }

            String hash = entry == null ? "" : entry.optString("icon");
            // A hash that is not cached yet falls to the last branch; a hash that fails HASH is
            // dropped by load and never lands.
            Bitmap bitmap = hash.isEmpty() ? null : images.get(hash);

            Drawable current = ((ImageView) icon).getDrawable();
            if (bitmap != null) {
                if (!(current instanceof BitmapDrawable) || ((BitmapDrawable) current).getBitmap() != bitmap) {
                    ((ImageView) icon).setImageDrawable(new BitmapDrawable(icon.getResources(), bitmap));
                }
                card.replaced = true;
            } else if (hash.isEmpty()) {
                // The app's drawable is put back only over our bitmap, so an icon we never
                // replaced is left untouched.
                if (card.replaced) {
                    ((ImageView) icon).setImageDrawable(card.nativeIcon);
                }
                card.replaced = false;
            } else {
                // Not cached yet; the icon lands on the rebind after loading.
                load(hash);
            }
        } finally {
            writing.remove();
        }
    }

    // Icon bitmaps by hash, bounded to 12 MB.
    static final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(12 * 1024 * 1024) {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sized in bytes so the 12 MB bound holds; a 256 x 256 ARGB_8888 bitmap counts 262144
            // bytes.
            return value.getByteCount();
        }
    };

    /**
     * Exactly 64 lowercase hex digits; this guards the path segment built from the hash.
     */
    static final Pattern HASH = Pattern.compile("[a-f0-9]{64}");

    // The alias icon for a component of a user, or null if there is none.
    static Drawable iconFor(ComponentName component, UserHandle user) {
        if (component == null) return null;
        GoogleAliases.reload();
        JSONObject map = GoogleAliases.aliases;
        if (map.length() == 0) return null;
        Context ctx = GoogleAliases.context();
        if (ctx == null) return null;
        long serial = GoogleAliases.serial(ctx, user);
        // A negative serial means the user could not be resolved.
        if (serial < 0) return null;
        // Keys have the form serial|package/class, for example "0|com.example/.Main".
        JSONObject entry = map.optJSONObject(serial + "|" + component.flattenToString());
        if (entry == null) return null;
        String hash = entry.optString("icon");
        if (hash.isEmpty() || !HASH.matcher(hash).matches()) return null;
        Bitmap bitmap = images.get(hash);
        if (bitmap == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Never read the provider on the main thread; load it in the
                // background for the next request.
                load(hash);
                return null;
            }
            try (InputStream in = ctx.getContentResolver().openInputStream(
                    AliasProvider.URI.buildUpon().appendPath("icons").appendPath(hash).build())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Throwable e) {
                return null;
            }
            // Bitmaps over 256 pixels on a side are refused and not cached, so the next request
            // reads them again.
            if (bitmap == null || bitmap.getWidth() > 256 || bitmap.getHeight() > 256) {
                return null;
            }
            images.put(hash, bitmap);
        }
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    // Hashes being loaded, so each is queued only once.
    static final Set<String> pending = new HashSet<>();

    // A single worker thread that ends after 10 seconds idle.
    static final ExecutorService IO = new ThreadPoolExecutor(
            0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    // Fetch one icon and repaint when it lands.
    static void load(String hash) {
        if (!HASH.matcher(hash).matches()) return;
        synchronized (pending) {
            // Already queued: a second task would only read the same file again.
            if (!pending.add(hash)) return;
        }
        IO.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Context ctx = GoogleAliases.context();
                    if (ctx == null) return;
                    Bitmap bitmap;
                    try (InputStream in = ctx.getContentResolver().openInputStream(
                            AliasProvider.URI.buildUpon().appendPath("icons").appendPath(hash).build())) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    if (bitmap != null && bitmap.getWidth() <= 256 && bitmap.getHeight() <= 256) {
                        images.put(hash, bitmap);
                    }
                } catch (Throwable e) {
                    // A failed read leaves the icon uncached.
                } finally {
                    // Removed in finally so a failed or refused read can be tried again on a later
                    // request.
                    synchronized (pending) {
                        pending.remove(hash);
                    }
                    // The rebind runs only when the icon was cached, avoiding a repaint loop for
                    // icons that never load.
                    if (images.get(hash) != null) {
                        changed();
                    }
                }
            }
        });
    }

    static void install() {
        // Rewrite aliased labels as they are set, remembering the original name.
        Xp.findAndHookMethod(TextView.class, "setText", CharSequence.class, TextView.BufferType.class,
                new Xp.Callback() {

                    @Override
                    protected void beforeHookedMethod(Xp.Param param) {
                        // Skips our own writes from apply, which already hold the alias.
                        if (param.args.length != 2 || !(param.args[0] instanceof CharSequence)
                                || !(param.args[1] instanceof TextView.BufferType)
                                || Boolean.TRUE.equals(writing.get())) return;
                        TextView view = (TextView) param.thisObject;
                        if (!target(view, true)) return;
                        String shown = param.args[0].toString();
                        JSONObject entry = entry(shown);
                        Card card = cards.get(view);
                        if (card == null) {
                            card = new Card();
                            cards.put(view, card);
                        }
                        // When the shown text is an alias, uniqueOriginal keeps the card pointing
                        // at the true name, so later rebinds still resolve.
                        card.original = entry != null ? entry.optString("uniqueOriginal", shown) : shown;
                        String alias = entry == null ? "" : entry.optString("alias");
                        if (!alias.isEmpty()) {
                            param.args[0] = alias;
                        }
                        // Rebind so the icon follows the label.
                        changed();
                    }
                });

        // Swap the icon next to an aliased label for the alias icon.
        Xp.hookAllMethods(ImageView.class, "setImageDrawable", new Xp.Callback() {

            @Override
            protected void beforeHookedMethod(Xp.Param param) {
                // Our own writes pass through unchanged and keep card.replaced as apply set it.
                if (Boolean.TRUE.equals(writing.get()) || param.args.length != 1) return;
                ImageView img = (ImageView) param.thisObject;
                if (!target(img, false) || !(img.getParent() instanceof ViewGroup)) return;
                View peer = ((ViewGroup) img.getParent()).findViewById(labelId);
                if (!(peer instanceof TextView)) return;
                Card card = cards.get((TextView) peer);
                if (card == null) return;

                card.icon = new WeakReference<>(img);
                // The drawable the app passed is kept as the native icon even when it is swapped
                // below, so it can be restored later.
                card.nativeIcon = (Drawable) param.args[0];
                card.replaced = false;

                if (card.original == null) return;
                JSONObject entry = entry(card.original);
                String hash = entry == null ? "" : entry.optString("icon");
                // No alias icon: the app's drawable passes through untouched.
                if (hash.isEmpty()) return;
                Bitmap bitmap = images.get(hash);
                if (bitmap != null) {
                    param.args[0] = new BitmapDrawable(img.getResources(), bitmap);
                    card.replaced = true;
                } else {
                    // Make sure it arrives; the replacement lands when it does.
                    load(hash);
                }
            }

            @Override
            protected void afterHookedMethod(Xp.Param param) {
                if (Boolean.TRUE.equals(writing.get())) return;
                ImageView img = (ImageView) param.thisObject;
                if (!target(img, false) || !(img.getParent() instanceof ViewGroup)) return;
                View peer = ((ViewGroup) img.getParent()).findViewById(labelId);
                Card card = peer instanceof TextView ? cards.get((TextView) peer) : null;

                // A drawable we did not replace: rebind so the alias icon applies.
                if (card != null && !card.replaced) {
                    changed();
                }
            }
        });

        Xp.hookAllMethods(View.class, "onAttachedToWindow", new Xp.Callback() {

            @Override
            protected void afterHookedMethod(Xp.Param param) {
                // A reattached label may have missed changes made while it was off window, since
                // apply skips detached labels.
                if (param.thisObject instanceof TextView && target((View) param.thisObject, true)) {
                    changed();
                }
            }
        });
    }
}
