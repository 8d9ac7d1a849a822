/*
 * Finds installed launcher icon packs, reads their appfilter and drawable XML, and maps app
 * components to pack drawables. It also holds bitmap helpers that build pack-styled icons and
 * stretch icon artwork to fill its cell. installed asks the package manager for activities that
 * answer known theme actions and categories. get returns a Pack from a static cache guarded by the
 * PACKS lock, and parses again only when the package's lastUpdateTime changes. A Pack feeds
 * nameFor, suggestions, styled and preview, while fill, extendInside, edge and over work only on
 * raw ARGB pixel arrays.
 */
package io.github.zenleza;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class IconPacks {

    static final String KEY = "zenleza_icon_pack";

    // Where different launchers advertise their icon packs.
    private static final String[] ACTIONS = {
            "org.adw.launcher.THEMES",
            "org.adw.launcher.icons.ACTION_PICK_ICON",
            "com.novalauncher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.gau.go.launcherex.theme",
            "com.anddoes.launcher.THEME",
            "com.fede.launcher.THEME_ICONPACK",
            "com.dlto.atom.launcher.THEME",
            "net.oneplus.launcher.icons.ACTION_PICK_ICON",
            "app.lawnchair.icons.THEMED_ICON",
            "ch.deletescape.lawnchair.ICONPACK",
            "com.lge.launcher2.THEME",
            "com.gridappsinc.launcher.theme.apkv2",
            "com.anddoes.launcher.icons.ACTION_PICK_ICON"
    };
    /**
     * Each category is queried together with ACTION_MAIN in installed, unlike ACTIONS, which are
     * queried as bare actions.
     */
    private static final String[] CATEGORIES = {
            "com.anddoes.launcher.THEME",
            "com.fede.launcher.THEME_ICONPACK",
            "com.teslacoilsw.launcher.THEME"
    };

    /**
     * Parsed packs keyed by package name. This map is also the lock for CHECKED, so both maps must
     * be read and written only inside synchronized (PACKS) to stay consistent.
     */
    private static final Map<String, Pack> PACKS = new HashMap<>();
    // When each cached pack was last checked against its installed version.
    private static final Map<String, Long> CHECKED = new HashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private IconPacks() {}

    /**
     * One installed pack as shown to the user: its package name and the application label, which
     * installed sorts on.
     */
    static final class Info {
        final String pkg;
        final String label;

        Info(String pkg, String label) {
            this.pkg = pkg;
            this.label = label;
        }
    }

    /**
     * Gathers every activity that resolves for any action or category, then keeps one Info per
     * package in first-seen order. Each query has its own try, so one failing query does not drop
     * the results of the others. With no matches the result is an empty list, never null.
     */
    static List<Info> installed(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, Info> found = new LinkedHashMap<>();
        List<ResolveInfo> all = new ArrayList<>();

        for (String action : ACTIONS) {
            try {
                all.addAll(pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA));
            } catch (Throwable ignored) {}
        }
        for (String category : CATEGORIES) {
            try {
                all.addAll(pm.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(category),
                        PackageManager.GET_META_DATA));
            } catch (Throwable ignored) {}
        }

        // Entries without activityInfo are skipped. The first hit for a package wins because found
        // is keyed by package, and the host app itself is excluded so it never lists itself.
        for (ResolveInfo info : all) {
            if (info.activityInfo == null) {
                continue;
            }
            String pkg = info.activityInfo.packageName;
            if (found.containsKey(pkg) || pkg.equals(context.getPackageName())) {
                continue;
            }
            // Disabled apps are left out; a lookup that throws, for example for a package removed
            // between the query and this call, just drops that entry.
            try {
                ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
                if (!app.enabled) {
                    continue;
                }
                found.put(pkg, new Info(pkg,
                        String.valueOf(pm.getApplicationLabel(app))));
            } catch (Throwable ignored) {}
        }

        List<Info> list = new ArrayList<>(found.values());
        // Case-insensitive order by label; Collections.sort is stable, so equal labels keep their
        // discovery order.
        Collections.sort(list, (left, right) -> left.label.compareToIgnoreCase(right.label));
        return list;
    }

    /**
     * Returns null for a null or empty name, an uninstalled package or a failed parse. Within 5000
     * ms of the last check the cached pack comes back without any PackageManager call. After that
     * lastUpdateTime is read, and only when it differs from the cached version is a new Pack
     * parsed. Example: checked at uptime 10000, a call at 13000 hits the cache, and a call at
     * 16000 queries the version.
     */
    static Pack get(Context context, String pkg) {
        if (pkg == null || pkg.isEmpty()) {
            return null;
        }
        // Uptime is monotonic, so changes to the wall clock cannot stretch or shrink the 5000 ms
        // window.
        long now = SystemClock.uptimeMillis();
        synchronized (PACKS) {
            Long last = CHECKED.get(pkg);
            Pack cached = PACKS.get(pkg);
            if (cached != null && last != null && now - last < 5000) {
                return cached;
            }
        }
        long version;
        try {
            version = context.getPackageManager().getPackageInfo(pkg, 0).lastUpdateTime;
        } catch (Throwable e) {
            return null; // pack not installed anymore
        }
        synchronized (PACKS) {
            Pack cached = PACKS.get(pkg);
            if (cached != null && cached.version == version) {
                CHECKED.put(pkg, now); // unchanged: no XML re-parse
                return cached;
            }
        }
        // Parsing runs outside the lock, so a slow XML parse does not block lookups of other
        // packs. A failed parse returns null but leaves any older cached entry in place.
        try {
            Pack fresh = new Pack(context, pkg);
            synchronized (PACKS) {
                PACKS.put(pkg, fresh);
                CHECKED.put(pkg, now);
            }
            return fresh;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Drops the pack and its check time so the next get parses from scratch. Forgetting an unknown
     * package does nothing.
     */
    static void forget(String pkg) {
        synchronized (PACKS) {
            PACKS.remove(pkg);
            CHECKED.remove(pkg);
        }
    }

    /**
     * Normalizes an appfilter component to lowercase "package/class". It keeps the text between
     * the first '{' and the last '}' when both occur in that order, splits at the first '/', and
     * expands a class starting with '.' by prefixing the package. It returns null when the slash
     * is missing, first or last, and raw must be non-null. Example: "ComponentInfo{com.Foo/.Main}"
     * becomes "com.foo/com.foo.main".
     */
    static String flatten(String raw) {
        String value = raw.trim();
        int start = value.indexOf('{');
        int end = value.lastIndexOf('}');
        if (start >= 0 && end > start) {
            value = value.substring(start + 1, end);
        }
        int slash = value.indexOf('/');
        if (slash <= 0 || slash == value.length() - 1) {
            return null;
        }
        String pkg = value.substring(0, slash);
        String cls = value.substring(slash + 1);
        if (cls.startsWith(".")) {
            cls = pkg + cls;
        }
        return (pkg + "/" + cls).toLowerCase(Locale.ROOT);
    }

    /**
     * Parsed contents of one pack. components maps a lowercase "package/class" to a drawable name,
     * packages maps a lowercase package to the first drawable seen for it, and backs, mask and
     * upon name the iconback, iconmask and iconupon images used by styled.
     */
    static final class Pack {
        final String pkg;
        final Resources res;
        final long version;
        final Map<String, String> components = new HashMap<>();
        final Map<String, String> packages = new HashMap<>();
        final List<String> backs = new ArrayList<>();
        /**
         * Stays null when the pack has no such tag; drawable(null) then returns null, so styled
         * skips that layer.
         */
        String mask;
        String upon;
        float scale = 1f;
        // Every drawable the pack ships -- the "browse all icons" pool.
        final List<String> all = new ArrayList<>();

        /**
         * Throws when the package's resources cannot be loaded, and get turns that into null.
         * version falls back to 0 if the package info lookup fails. appfilter is parsed before the
         * drawable list because the browse pool merges the two.
         */
        Pack(Context context, String pkg) throws Exception {
            this.pkg = pkg;
            PackageManager pm = context.getPackageManager();
            res = pm.getResourcesForApplication(pkg);
            long ver = 0;
            try {
                ver = pm.getPackageInfo(pkg, 0).lastUpdateTime;
            } catch (Throwable ignored) {}
            version = ver;

            // Mapped drawable names in first-seen order, without duplicates; used as the browse
            // pool when the drawable list is empty.
            Set<String> apps = new LinkedHashSet<>();
            XmlPullParser parser = parser("appfilter");
            if (parser != null) {
                // Starting from the current event type means the first event is also examined;
                // every event other than a start tag is skipped.
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                     type = parser.next()) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        String component = parser.getAttributeValue(null, "component");
                        String name = parser.getAttributeValue(null, "drawable");
                        if (component == null || name == null || name.isEmpty()) {
                            continue;
                        }
                        String flat = IconPacks.flatten(component);
                        if (flat == null) {
                            continue;
                        }
                        // The first mapping of a component wins and later duplicates are ignored;
                        // the same first-wins rule applies to the package map below.
                        if (!components.containsKey(flat)) {
                            components.put(flat, name);
                        }
                        // flatten returns null unless the slash sits after index 0, so this
                        // substring is always a non-empty lowercase package.
                        String lower = flat.substring(0, flat.indexOf('/'));
                        if (!packages.containsKey(lower)) {
                            packages.put(lower, name);
                        }
                        apps.add(name);
                    } else if ("iconback".equals(tag)) {
                        // Every attribute whose name starts with "img" becomes a background choice
                        // in attribute order. For example img1, img2 and img3 give three backs,
                        // and styled picks one by variant.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).startsWith("img")) {
                                backs.add(parser.getAttributeValue(i));
                            }
                        }
                    } else if ("iconmask".equals(tag)) {
                        // Only img1 is read for the mask and the overlay; if the tag repeats, the
                        // last one wins.
                        mask = parser.getAttributeValue(null, "img1");
                    } else if ("iconupon".equals(tag)) {
                        upon = parser.getAttributeValue(null, "img1");
                    } else if ("scale".equals(tag)) {
                        try {
                            // A missing factor attribute makes parseFloat throw; that is caught
                            // and scale keeps its previous value.
                            scale = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                        } catch (Throwable ignored) {}
                        // The negated test also rejects NaN. Factors outside (0.1, 2] reset to 1,
                        // so 0.8 is kept and 2.5 becomes 1.
                        if (!(scale > 0.1f && scale <= 2f)) {
                            scale = 1f;
                        }
                    }
                }
            }

            // The drawable.xml list is the pack's full icon set (appfilter only
            // covers the mapped ones); fall back to appfilter if it's missing.
            Set<String> browse = new LinkedHashSet<>();
            XmlPullParser drawables = parser("drawable");
            if (drawables != null) {
                for (int type = drawables.getEventType(); type != XmlPullParser.END_DOCUMENT;
                     type = drawables.next()) {
                    if (type == XmlPullParser.START_TAG && "item".equals(drawables.getName())) {
                        String name = drawables.getAttributeValue(null, "drawable");
                        if (name != null && !name.isEmpty()) {
                            browse.add(name);
                        }
                    }
                }
            }
            // Falls back to the appfilter names only when the drawable list produced nothing.
            all.addAll(browse.isEmpty() ? apps : browse);
            // appfilter icons the drawable list missed are appended after it.
            if (!browse.isEmpty()) {
                for (String name : apps) {
                    if (!browse.contains(name)) {
                        all.add(name);
                    }
                }
            }
        }

        /**
         * Tries a compiled res/xml resource first, then an assets file of the same name read as
         * UTF-8. It returns null when neither can be opened, and callers then skip that file.
         */
        private XmlPullParser parser(String file) {
            try {
                int id = res.getIdentifier(file, "xml", pkg);
                if (id != 0) {
                    return res.getXml(id);
                }
            } catch (Throwable ignored) {}
            try {
                InputStream stream = res.getAssets().open(file + ".xml");
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(stream, "UTF-8");
                return parser;
            } catch (Throwable ignored) {}
            return null;
        }

        // Looks a name up as a drawable first, then as a mipmap.
        int id(String name) {
            if (name == null || name.isEmpty()) {
                return 0;
            }
            int id = res.getIdentifier(name, "drawable", pkg);
            return id != 0 ? id : res.getIdentifier(name, "mipmap", pkg);
        }

        boolean has(String name) {
            return id(name) != 0;
        }

        /**
         * Requests density 640 so bitmap icons are loaded at the largest standard density and stay
         * sharp when scaled. It returns null for an unknown name or when both loads fail.
         */
        Drawable drawable(String name) {
            int id = id(name);
            if (id == 0) {
                return null;
            }
            try {
                return res.getDrawableForDensity(id, 640, null);
            } catch (Throwable e) {
                try {
                    // Fall back to the default density.
                    return res.getDrawable(id, null);
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }

        /**
         * The exact component match is tried first, then the package-level fallback. Each
         * candidate must still resolve to a resource, so entries pointing at missing drawables are
         * skipped. Example: com.a/com.a.Main unmapped but com.a mapped returns the package's
         * drawable.
         */
        String nameFor(ComponentName component) {
            if (component == null) {
                return null;
            }
            String flat = (component.getPackageName() + "/" + component.getClassName())
                    .toLowerCase(Locale.ROOT);
            String name = components.get(flat);
            if (name != null && has(name)) {
                return name;
            }
            name = packages.get(component.getPackageName().toLowerCase(Locale.ROOT));
            return name != null && has(name) ? name : null;
        }

        /**
         * Builds an ordered, duplicate-free list: the exact component match, then every drawable
         * mapped to any activity of the same package, in HashMap order, then label matches from
         * the whole pool. The cap of 12 only stops the label search, so the component matches
         * alone may exceed it.
         */
        List<String> suggestions(ComponentName component, String label) {
            Set<String> out = new LinkedHashSet<>();
            if (component != null) {
                String flat = (component.getPackageName() + "/" + component.getClassName())
                        .toLowerCase(Locale.ROOT);
                String name = components.get(flat);
                if (name != null && has(name)) {
                    out.add(name);
                }
                // The trailing slash keeps a package such as com.a from matching keys of com.ab.
                String prefix = component.getPackageName().toLowerCase(Locale.ROOT) + "/";
                for (Map.Entry<String, String> entry : components.entrySet()) {
                    if (entry.getKey().startsWith(prefix) && has(entry.getValue())) {
                        out.add(entry.getValue());
                    }
                }
            }
            // Lowercase letters and digits only. A label like "My Camera" becomes "mycamera" and
            // matches a name such as "ic_mycamera_alt". A query shorter than 3 characters,
            // including labels made only of non-ASCII letters, skips the search.
            String query = label == null ? "" :
                    label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (query.length() >= 3) {
                for (String name : all) {
                    // The size is checked before each add, so the label search stops once the list
                    // reaches 12; a name already present does not raise the count.
                    if (out.size() >= 12) {
                        break;
                    }
                    String lower = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                    if (lower.contains(query)) {
                        out.add(name);
                    }
                }
            }
            return new ArrayList<>(out);
        }

        /**
         * True when the pack defines at least one iconback image, which styled needs before it
         * returns anything.
         */
        boolean styles() {
            return !backs.isEmpty();
        }

        /**
         * Draws the icon scaled by scale and centered, cuts it with the mask using DST_OUT so
         * opaque mask areas erase the icon, then layers back, masked icon and overlay. It returns
         * null when there are no backs or no icon. Example: size 192 and scale 0.8 give frame 154
         * (153.6 rounded) and offset 19.
         */
        Bitmap styled(Bitmap icon, int size, int variant) {
            if (backs.isEmpty() || icon == null) {
                return null;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap shape = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shape);
            int frame = Math.round(size * scale);
            int offset = (size - frame) / 2;
            canvas.drawBitmap(icon, null,
                    new Rect(offset, offset, offset + frame, offset + frame), paint);
            Drawable maskDrawable = drawable(mask);
            if (maskDrawable != null) {
                Bitmap shaper = render(maskDrawable, size);
                Paint cut = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(shaper, 0, 0, cut);
                // Intermediate bitmaps are recycled here; the input icon is left alone and the
                // caller owns the returned bitmap.
                shaper.recycle();
            }
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas merge = new Canvas(out);
            // variant picks the background cyclically: with three backs, variant -7 gives 7 % 3 =
            // 1.
            Drawable back = drawable(backs.get(Math.abs(variant) % backs.size()));
            if (back != null) {
                back.setBounds(0, 0, size, size);
                back.draw(merge);
            }
            merge.drawBitmap(shape, 0, 0, null);
            shape.recycle();
            Drawable uponDrawable = drawable(upon);
            if (uponDrawable != null) {
                uponDrawable.setBounds(0, 0, size, size);
                uponDrawable.draw(merge);
            }
            return out;
        }
    }

    // Draws a drawable into a new square bitmap of the given size.
    static Bitmap render(Drawable drawable, int px) {
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        drawable.setBounds(0, 0, px, px);
        drawable.draw(canvas);
        return out;
    }

    // Scales an icon's visible artwork out to the cell edges and fills the
    // remaining transparency. The source bitmap is recycled.
    static Bitmap fill(Bitmap source) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                if ((pixels[row + x] >>> 24) > 24) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) {
            return source;
        }
        float centerX = (minX + maxX + 1) / 2f;
        float centerY = (minY + maxY + 1) / 2f;
        float span = Math.max(maxX - minX + 1, maxY - minY + 1) * 0.96f;
        // The edge color is sampled from the source pixels before drawing, because the source is
        // recycled right after.
        int edge = edge(pixels, w, h, minX, minY, maxX, maxY);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        RectF draw = new RectF(centerX - span / 2, centerY - span / 2,
                centerX + span / 2, centerY + span / 2);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(draw, new RectF(0, 0, w, h), Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        // Flatten alpha against the edge color unless the artwork's own fill
        // could be extended over the transparent parts.
        int[] filled = new int[w * h];
        out.getPixels(filled, 0, w, 0, 0, w, h);
        // When the fill cannot be extended, every pixel is blended over the edge color, so the
        // result is fully opaque either way. With no usable edge sample, edge is -1, which as a
        // color is opaque white.
        if (!extendInside(filled, w, h)) {
            for (int i = 0; i < filled.length; i++) {
                filled[i] = over(filled[i], edge);
            }
        }
        out.setPixels(filled, 0, w, 0, 0, w, h);
        return out;
    }

    // If the artwork is a mostly opaque field whose transparency is only a thin
    // rim, grows the field's colors out over the transparent pixels and returns
    // true; otherwise leaves the pixels untouched and returns false.
    private static boolean extendInside(int[] px, int w, int h) {
        int n = w * h;
        boolean[] opaque = new boolean[n];
        int opaqueCount = 0;
        for (int i = 0; i < n; i++) {
            if ((px[i] >>> 24) >= 250) {
                opaque[i] = true;
                opaqueCount++;
            }
        }
        if (opaqueCount < n * 0.6f) {
            return false;
        }
        // Erode the opaque mask: drop pixels with a neighbor off the mask.
        int radius = Math.max(3, w / 48);
        for (int pass = 0; pass < radius; pass++) {
            boolean[] next = new boolean[n];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    next[i] = opaque[i]
                            && x > 0 && y > 0 && x < w - 1 && y < h - 1
                            && opaque[i - 1] && opaque[i + 1]
                            && opaque[i - w] && opaque[i + w];
                }
            }
            opaque = next;
        }
        int kept = 0;
        for (int i = 0; i < n; i++) {
            if (opaque[i]) {
                kept++;
            }
        }
        if (kept < n * 0.45f) {
            return false;
        }
        // Grow the surviving pixels outward one ring at a time, averaging their
        // neighbors -- the content fill's color field extends over the corners.
        int[] frontier = new int[n];
        int[] next = new int[n];
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!opaque[i] && ((x > 0 && opaque[i - 1]) || (x < w - 1 && opaque[i + 1])
                        || (y > 0 && opaque[i - w]) || (y < h - 1 && opaque[i + w]))) {
                    frontier[count++] = i;
                }
            }
        }
        boolean[] queued = new boolean[n];
        for (int i = 0; i < count; i++) {
            queued[frontier[i]] = true;
        }
        // Each ring's colors are computed before any are written, so pixels of the same ring never
        // average each other. Each new color is the mean RGB of the already-opaque pixels in its
        // 3x3 neighborhood, written as fully opaque.
        while (count > 0) {
            int[] colors = new int[count];
            for (int k = 0; k < count; k++) {
                int i = frontier[k];
                int x = i % w;
                int y = i / w;
                long a = 0;
                long r = 0;
                long g = 0;
                long b = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                            continue;
                        }
                        int ni = ny * w + nx;
                        if (opaque[ni]) {
                            a++;
                            r += (px[ni] >> 16) & 0xff;
                            g += (px[ni] >> 8) & 0xff;
                            b += px[ni] & 0xff;
                        }
                    }
                }
                colors[k] = a == 0 ? px[i] | 0xff000000
                        : 0xff000000 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
            }
            for (int k = 0; k < count; k++) {
                int i = frontier[k];
                px[i] = colors[k];
                opaque[i] = true;
            }
            int nextCount = 0;
            for (int k = 0; k < count; k++) {
                int i = frontier[k];
                int x = i % w;
                int y = i / w;
                int[] neighbors = {
                        x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1,
                        y > 0 ? i - w : -1, y < h - 1 ? i + w : -1
                };
                for (int ni : neighbors) {
                    if (ni >= 0 && !opaque[ni] && !queued[ni]) {
                        queued[ni] = true;
                        next[nextCount++] = ni;
                    }
                }
            }
            // The two index buffers swap roles each ring instead of being reallocated.
            int[] swap = frontier;
            frontier = next;
            count = nextCount;
            next = swap;
        }
        return true;
    }

    // Flattens a possibly-transparent pixel against the edge color.
    private static int over(int color, int background) {
        int alpha = color >>> 24;
        if (alpha == 255) {
            return color;
        }
        int inv = 255 - alpha;
        int r = (((color >> 16) & 0xff) * alpha + ((background >> 16) & 0xff) * inv) / 255;
        int g = (((color >> 8) & 0xff) * alpha + ((background >> 8) & 0xff) * inv) / 255;
        int b = ((color & 0xff) * alpha + (background & 0xff) * inv) / 255;
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    // Average color along the artwork's bounding box -- inset to dodge anti-aliasing.
    private static int edge(int[] px, int w, int h, int minX, int minY, int maxX, int maxY) {
        int inset = Math.max(2, (maxX - minX) / 12);
        int left = Math.min(maxX, minX + inset);
        int right = Math.max(minX, maxX - inset);
        int top = Math.min(maxY, minY + inset);
        int bottom = Math.max(minY, maxY - inset);
        int samples = 0;
        long r = 0;
        long g = 0;
        long b = 0;
        for (int step = 0; step < 16; step++) {
            int sampleX = right - left == 0 ? left : left + (right - left) * step / 15;
            int sampleY = bottom - top == 0 ? top : top + (bottom - top) * step / 15;
            int[] probes = {
                    left, sampleY, right, sampleY,
                    sampleX, top, sampleX, bottom
            };
            for (int i = 0; i < probes.length; i += 2) {
                int color = px[probes[i + 1] * w + probes[i]];
                if ((color >>> 24) < 200) {
                    continue;
                }
                samples++;
                r += (color >> 16) & 0xff;
                g += (color >> 8) & 0xff;
                b += color & 0xff;
            }
        }
        if (samples == 0) {
            return -1;
        }
        return 0xff000000 | (int) (r / samples) << 16 | (int) (g / samples) << 8 | (int) (b / samples);
    }

    /**
     * Turns a drawable name into display text: "ic_camera-alt" becomes "ic camera alt"; name must
     * be non-null.
     */
    static String title(String name) {
        return name.replace('_', ' ').replace('-', ' ').trim();
    }

    // Up to `count` icons from the pack for the settings preview: common apps
    // first, then whatever it ships.
    static List<Drawable> preview(Context context, String pkg, int count) {
        List<Drawable> out = new ArrayList<>();
        Pack pack = get(context, pkg);
        if (pack == null) {
            return out;
        }
        String[] common = {
                "com.google.android.dialer",
                "com.google.android.apps.messaging",
                "com.android.chrome",
                "com.google.android.GoogleCamera",
                "com.google.android.apps.photos",
                "com.google.android.gm",
                "com.google.android.apps.maps",
                "com.google.android.youtube"
        };
        for (String app : common) {
            if (out.size() >= count) {
                break;
            }
            String name = pack.packages.get(app.toLowerCase(Locale.ROOT));
            Drawable drawable = name == null ? null : pack.drawable(name);
            if (drawable != null) {
                out.add(drawable);
            }
        }
        for (String name : pack.all) {
            if (out.size() >= count) {
                break;
            }
            Drawable drawable = pack.drawable(name);
            if (drawable != null) {
                out.add(drawable);
            }
        }
        return out;
    }
}
