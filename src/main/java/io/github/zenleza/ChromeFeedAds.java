/*
 * Hides ad cards in Chrome's feed and trims each card's "Very good"/"Very bad" buttons off its
 * bottom. On each activity resume a global-layout listener goes on the window's decor view, and
 * once a view with the feed recycler id appears, a pre-draw listener sweeps its child cards before
 * every frame. Each card is classified as AD, PLAIN or UNKNOWN from its view tree, its
 * accessibility provider's virtual nodes and the text it draws into a recording Canvas. Ads fold
 * to zero height, and both shrinks go through an onMeasure hook keyed by the weak maps sFolded and
 * sTrimmed. Static counters shared by all cards switch the feature off for the process when too
 * many early cards read as ads.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hides sponsored cards in Chrome's news feed.
 *
 * Each card of the feed's RecyclerView is checked for an ad label in its views,
 * its accessibility nodes or its drawn text; a card read as an ad is zeroed to
 * nothing.
 */
final class ChromeFeedAds {
    /**
     * Values of slot 0 of a card's state triple in sState: PLAIN, AD, or UNKNOWN while unresolved.
     */
    private static final int PLAIN = 0;
    private static final int AD = 1;

    private static final int UNKNOWN = -1;

    private static final String[] LABELS = GoogleFeedAds.LABELS;
    /**
     * Weak so a feed from a closed activity can still be collected; cleared referents make the
     * layout listener search again.
     */
    private static WeakReference<View> sFeed = new WeakReference<>(null);
    // 0 caches the id sentinel for "not found"; UNKNOWN means not yet looked up.
    private static int sFeedId = UNKNOWN;
    /**
     * Per card, {state, checks made, uptime in ms of the last check truncated to int}, keyed
     * weakly so recycled-away cards drop out.
     */
    private static final Map<View, int[]> sState = new WeakHashMap<>();
    /**
     * Per folded card, its {layout height, top margin, bottom margin} from before folding, used by
     * unfold.
     */
    private static final Map<View, int[]> sFolded = new WeakHashMap<>();
    /**
     * Per trimmed card, the feedback-button container that was made invisible.
     */
    private static final Map<View, View> sTrimmed = new WeakHashMap<>();
    /**
     * Holds every card class seen and each ancestor whose onMeasure got the hook, so no class is
     * hooked twice.
     */
    private static final Set<Class<?>> sMeasureHooked = new HashSet<>();
    private static Method sSetMeasured;
    /**
     * sChecked counts first resolutions and sAds counts AD results; together they decide sUnsafe.
     */
    private static int sChecked;
    private static int sAds;
    /**
     * Once true, every later sweep treats the feature as off, so cards unfold and untrim for the
     * rest of the process.
     */
    private static boolean sUnsafe;
    /**
     * Set when building the spy throws, so construction is not tried again.
     */
    private static boolean sNoSpy;
    // Canvas that records the text a card draws; created lazily.
    private static TextSpy sSpy;

    /**
     * A bitmap-free Canvas passed to a card's draw: text calls are recorded, everything else is
     * dropped. ad latches true at the first labelled run; runs counts every non-empty run, even
     * after an ad is found.
     */
    private static final class TextSpy extends Canvas {
        boolean ad;
        int runs;

        /**
         * The one spy is shared by all cards, so check resets it before each draw pass.
         */
        void reset() {
            ad = false;
            runs = 0;
        }

        private void seen(CharSequence text) {
            if (text == null || text.length() == 0) return;
            runs++;
            if (!ad && label(text)) ad = true;
        }

        private void seen(char[] chars, int start, int count) {
            // Bad ranges are dropped instead of throwing; e.g. start 5 and count 3 on a 6-char
            // array gives 8 > 6 and nothing is recorded.
            if (chars == null || start < 0 || count <= 0 || start + count > chars.length) return;
            seen(new String(chars, start, count));
        }

        private void seen(CharSequence text, int start, int end) {
            // end is exclusive; an empty or out-of-range slice is ignored.
            if (text == null || start < 0 || end > text.length() || start >= end) return;
            seen(text.subSequence(start, end));
        }

        // Force every draw to run: a full clip rect at the root and no quick-rejection prune.
        // We only read the text it is handed; nothing is rendered.
        @Override
        public boolean getClipBounds(Rect bounds) {
            // Reports a 2,000,000-pixel square clip that is never empty, so views that skip work
            // outside the clip still draw their text.
            if (bounds != null) bounds.set(-1_000_000, -1_000_000, 1_000_000, 1_000_000);
            return true;
        }

        /**
         * Each text entry point forwards only the drawn slice; position and paint are ignored.
         */
        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            seen(text, index, count);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            seen(text);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            seen(text, start, end);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            seen(text, start, end);
        }

        /**
         * Only the run itself, not its wider shaping context, is read.
         */
        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            seen(text, index, count);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            seen(text, start, end);
        }

        @Override
        public void drawTextOnPath(char[] text, int index, int count, android.graphics.Path path, float hOffset, float vOffset, Paint paint) {
            seen(text, index, count);
        }

        @Override
        public void drawTextOnPath(String text, android.graphics.Path path, float hOffset, float vOffset, Paint paint) {
            seen(text);
        }

        @Override
        public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
            seen(text, index, count);
        }

        @Override
        public void drawPosText(String text, float[] pos, Paint paint) {
            seen(text);
        }

        // Ignore every clip so the full subtree, text included, still draws.
        @Override public boolean clipPath(android.graphics.Path path) { return true; }
        @Override public boolean clipPath(android.graphics.Path path, android.graphics.Region.Op op) { return true; }
        @Override public boolean clipRect(float l, float t, float r, float b) { return true; }
        @Override public boolean clipRect(float l, float t, float r, float b, android.graphics.Region.Op op) { return true; }
        @Override public boolean clipRect(int l, int t, int r, int b) { return true; }
        @Override public boolean clipRect(Rect r) { return true; }
        @Override public boolean clipRect(Rect r, android.graphics.Region.Op op) { return true; }
        @Override public boolean clipRect(RectF r) { return true; }
        @Override public boolean clipRect(RectF r, android.graphics.Region.Op op) { return true; }
        /**
         * Returning false means no bounds are ever culled, so offscreen parts of the card still
         * reach drawText.
         */
        @Override public boolean quickReject(float l, float t, float r, float b) { return false; }
        @Override public boolean quickReject(float l, float t, float r, float b, android.graphics.Canvas.EdgeType type) { return false; }
        @Override public boolean quickReject(android.graphics.Path path) { return false; }
        @Override public boolean quickReject(android.graphics.Path path, android.graphics.Canvas.EdgeType type) { return false; }
        @Override public boolean quickReject(RectF r) { return false; }
        @Override public boolean quickReject(RectF r, android.graphics.Canvas.EdgeType type) { return false; }

        // Non-text drawing is ignored.
        @Override public void drawARGB(int a, int r, int g, int b) {}
        @Override public void drawArc(float l, float t, float r, float b, float s, float e, boolean c, Paint p) {}
        @Override public void drawArc(RectF a, float s, float e, boolean c, Paint p) {}
        @Override public void drawBitmap(android.graphics.Bitmap b, float l, float t, Paint p) {}
        @Override public void drawBitmap(android.graphics.Bitmap b, android.graphics.Matrix m, Paint p) {}
        @Override public void drawBitmap(android.graphics.Bitmap b, Rect s, Rect d, Paint p) {}
        @Override public void drawBitmap(android.graphics.Bitmap b, Rect s, RectF d, Paint p) {}
        @Override public void drawBitmap(int[] c, int o, int s, float x, float y, int w, int h, boolean a, Paint p) {}
        @Override public void drawBitmap(int[] c, int o, int s, int x, int y, int w, int h, boolean a, Paint p) {}
        @Override public void drawBitmapMesh(android.graphics.Bitmap b, int mw, int mh, float[] v, int vo, int[] c, int co, Paint p) {}
        @Override public void drawCircle(float cx, float cy, float r, Paint p) {}
        @Override public void drawColor(int c) {}
        @Override public void drawColor(int c, android.graphics.PorterDuff.Mode m) {}
        @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint p) {}
        @Override public void drawLines(float[] pts, int o, int c, Paint p) {}
        @Override public void drawLines(float[] pts, Paint p) {}
        @Override public void drawOval(float l, float t, float r, float b, Paint p) {}
        @Override public void drawOval(RectF r, Paint p) {}
        @Override public void drawPaint(Paint p) {}
        @Override public void drawPath(android.graphics.Path path, Paint p) {}
        @Override public void drawPicture(android.graphics.Picture pic) {}
        @Override public void drawPicture(android.graphics.Picture pic, Rect d) {}
        @Override public void drawPicture(android.graphics.Picture pic, RectF d) {}
        @Override public void drawPoint(float x, float y, Paint p) {}
        @Override public void drawPoints(float[] pts, int o, int c, Paint p) {}
        @Override public void drawPoints(float[] pts, Paint p) {}
        @Override public void drawRGB(int r, int g, int b) {}
        @Override public void drawRect(float l, float t, float r, float b, Paint p) {}
        @Override public void drawRect(Rect r, Paint p) {}
        @Override public void drawRect(RectF r, Paint p) {}
        @Override public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint p) {}
        @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) {}
        @Override public void drawVertices(Canvas.VertexMode m, int vc, float[] v, int vo, float[] t, int to, int[] c, int co, short[] ind, int si, int ic, Paint p) {}
    }

    /**
     * Returns the lazily built spy, or null once construction has failed; check then decides from
     * the view tree and accessibility nodes alone.
     */
    private static TextSpy spy() {
        if (sSpy == null && !sNoSpy) {
            try {
                sSpy = new TextSpy();
            } catch (Throwable t) {
                sNoSpy = true;
            }
        }
        return sSpy;
    }

    /**
     * Static members only; never instantiated.
     */
    private ChromeFeedAds() {
    }

    /**
     * The callback is registered on Activity itself, so it fires for every activity in the
     * process. Throwables from watch are swallowed per activity, and any from registration are
     * swallowed too, so install never throws.
     */
    static void install(ClassLoader cl) {
        try {
            // Attach a feed watcher to every resumed activity.
            Xp.hookAllMethods(Activity.class, "onPostResume",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                watch((Activity) param.thisObject);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    /**
     * A setting that cannot be read counts as disabled.
     */
    private static boolean on(Context ctx) {
        // Shares the Google feed ads setting.
        try {
            return GoogleFeedAds.enabled(ctx);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Installs at most one global-layout listener per decor view; the key checked first is the one
     * stored once the listener is registered, so repeated resumes of one activity do not stack
     * listeners.
     */
    private static void watch(Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        if (Xp.getAdditionalInstanceField(decor, "zenleza_feed_watch") != null) return;
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Until a visible feed is attached, keep probing by id.
                    View attached = sFeed.get();
                    // While the last feed found is still attached inside this window, nothing is
                    // looked up; a detached feed, or one in another window, starts a new search.
                    if (attached != null && attached.isAttachedToWindow()
                            && attached.getRootView() == decor.getRootView()) return;
                    if (!on(activity)) return;
                    // The id is resolved once per process; getIdentifier gives 0 when the name is
                    // absent, and that 0 is cached too so later layouts skip the lookup.
                    if (sFeedId == UNKNOWN)
                        sFeedId = activity.getResources().getIdentifier(
                                "feed_stream_recycler_view", "id", activity.getPackageName());
                    View feed = sFeedId != 0 ? decor.findViewById(sFeedId) : null;
                    if (feed instanceof ViewGroup) attach((ViewGroup) feed);
                } catch (Throwable ignored) {
                }
            }
        };
        Xp.setAdditionalInstanceField(decor, "zenleza_feed_watch", listener);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * sFeed is updated on every call, even for a feed already watched; the key check keeps each
     * feed to a single pre-draw listener.
     */
    private static void attach(final ViewGroup feed) {
        sFeed = new WeakReference<>(feed);
        // Sweep the feed's cards before each draw.
        if (Xp.getAdditionalInstanceField(feed, "zenleza_feed_cards") != null) return;
        final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    cards(feed);
                } catch (Throwable ignored) {
                }
                // Returning true lets the frame draw; sweep errors are swallowed so they never
                // cancel a frame.
                return true;
            }
        };
        Xp.setAdditionalInstanceField(feed, "zenleza_feed_cards", listener);
        feed.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * One sweep over the children laid out right now; the enabled check is made once per pass and
     * applies to every card in it.
     */
    private static void cards(ViewGroup feed) {
        boolean enabled = !sUnsafe && on(feed.getContext());
        for (int i = 0; i < feed.getChildCount(); i++) {
            final View card = feed.getChildAt(i);
            final int[] state = sState.get(card);
            // A new card gets {UNKNOWN, 0 checks, time 0}; the same array is captured by the
            // listeners below, which reset it in place.
            final int[] resolved = state == null ? new int[]{UNKNOWN, 0, 0} : state;
            // Resolution is remembered per view object and reset whenever
            // the view is attached again, since the recycler may rebind it.
            if (state == null) {
                sState.put(card, resolved);
                card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {
                        // A re-attached view may hold a different item, so state, check count and
                        // timestamp all restart, giving it another 12 checks.
                        resolved[0] = UNKNOWN;
                        resolved[1] = 0;
                        resolved[2] = 0;
                    }
                    @Override public void onViewDetachedFromWindow(View v) {
                        // A detached card drops its trim record; it is trimmed again once
                        // re-attached and re-checked.
                        if (sTrimmed.containsKey(v)) untrim(v);
                    }
                });
                card.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override public void onLayoutChange(View v, int l, int t, int r,
                                                         int b, int ol, int ot, int or,
                                                         int ob) {
                        // A plain card that changes size is resolved again.
                        if (resolved[0] == PLAIN
                                && ((r - l) != (or - ol) || (b - t) != (ob - ot))) {
                            resolved[0] = UNKNOWN;
                            resolved[1] = 0;
                        }
                    }
                });
            }
            // With the setting off or sUnsafe set, every card this sweep reaches is restored, and
            // no checks run.
            if (!enabled) {
                if (sFolded.containsKey(card)) unfold(card);
                if (sTrimmed.containsKey(card)) untrim(card);
                continue;
            }
            // Plain cards are re-checked at most every 400ms,
            // up to 12 checks per card.
            long now = SystemClock.uptimeMillis();
            // e.g. last check at 10,000 ms: at 10,350 the gap is 350 and no retry runs; at 10,400
            // it does.
            boolean retry = resolved[0] == PLAIN && resolved[1] < 12
                    && (int) now - resolved[2] >= 400;
            // The 12-check cap also covers UNKNOWN, so a card that never shows text stops being
            // checked and is never folded.
            if ((resolved[0] == UNKNOWN || retry) && resolved[1] < 12) {
                // A card not laid out yet is skipped without using up a check.
                if (card.getWidth() > 0) {
                    resolved[1]++;
                    resolved[2] = (int) now;
                    boolean fresh = resolved[0] == UNKNOWN;
                    int check = check(card);
                    // Trimming runs on every check whatever the result, so plain cards lose their
                    // feedback buttons too.
                    trim(card);
                    // An UNKNOWN result changes nothing, and a retry that finds PLAIN again only
                    // advances the count and timestamp.
                    if (check != UNKNOWN && (fresh || check == AD)) {
                        // A retry only ever upgrades a card to an ad.
                        resolved[0] = check;
                        if (fresh) sChecked++;
                        if (check == AD) sAds++;
                        // If most of the first checked cards read as ads,
                        // distrust the heuristic: stop folding and restore
                        // every folded card.
                        if (sChecked >= 6 && (sAds << 1) > sChecked) {
                            sUnsafe = true;
                            unfoldAll();
                            // The rest of this pass is skipped; the next sweep sees sUnsafe and
                            // restores those cards.
                            return;
                        }
                    }
                }
            }
            // fold runs each sweep for an AD card so a rebind that resets its layout params is
            // zeroed again; fold returns early while the height stays 0.
            if (resolved[0] == AD)
                fold(card);
            else if (sFolded.containsKey(card)) {
                unfold(card);
            }
        }
    }

    /**
     * The container of the card's "Very good"/"Very bad" feedback buttons,
     * or null when the card has none.
     */
    private static View feedback(View card) {
        // Only the first 300 or so descendants are searched; the match ignores case and
        // surrounding spaces but is English only.
        ArrayList<View> buttons = new ArrayList<>();
        collect(card, buttons);
        for (View v : buttons) {
            CharSequence d = v.getContentDescription();
            if (d == null) continue;
            String s = d.toString().trim();
            // The button's parent is returned, and never the card itself, so hiding it cannot hide
            // the whole card.
            if (("Very good".equalsIgnoreCase(s) || "Very bad".equalsIgnoreCase(s))
                    && v.getParent() instanceof ViewGroup
                    && v.getParent() != card)
                return (View) v.getParent();
        }
        return null;
    }

    /**
     * Hides the card's feedback buttons and lets the onMeasure hook shorten
     * the card to end just below where they start.
     */
    private static void trim(View card) {
        // Re-run on every check: the same container as recorded does nothing, a changed one is
        // swapped, and none where one was recorded undoes the trim.
        View pill = feedback(card);
        View prev = sTrimmed.get(card);
        if (pill == prev) return;
        if (prev != null) untrim(card);
        if (pill != null) {
            // The hook is put in place before the record, so the next measure already sees it.
            squash(card.getClass());
            sTrimmed.put(card, pill);
            // INVISIBLE rather than GONE keeps the container's position, which trimmedHeight
            // measures from.
            pill.setVisibility(View.INVISIBLE);
            // Posted so the layout request runs after the current pre-draw pass instead of inside
            // it.
            card.post(new Runnable() { public void run() { card.requestLayout(); } });
        }
    }

    /** Shows the card's feedback buttons again and restores its height. */
    private static void untrim(View card) {
        // Visibility is restored only if the container is still INVISIBLE, so a state the app set
        // since is kept.
        View pill = sTrimmed.remove(card);
        if (pill != null && pill.getVisibility() == View.INVISIBLE)
            pill.setVisibility(View.VISIBLE);
        card.post(new Runnable() { public void run() { card.requestLayout(); } });
    }

    /** Offset of the feedback buttons from the card's top plus 16dp, or UNKNOWN
     *  when they are not inside the card. */
    private static int trimmedHeight(View v, View pill) {
        // Sums getTop up the parent chain from the container to the card. E.g. top 40 inside a row
        // at top 500 gives 540; at density 2.75 the pad is round(44.0) = 44, for 584.
        int h = 0;
        View c = pill;
        while (c != null && c != v) {
            h += c.getTop();
            View nxt = c.getParent() instanceof View ? (View) c.getParent() : null;
            if (nxt == null) return UNKNOWN;
            c = nxt;
        }
        // A chain that never reaches the card, or a container at the very top (h 0), gives
        // UNKNOWN, which the measure hook treats as leave alone.
        if (c != v || h <= 0) return UNKNOWN;
        int pad = Math.round(16 * v.getResources().getDisplayMetrics().density);
        return h + pad;
    }

    /**
     * Marks the class, then walks up to the nearest declared onMeasure below View. Subclasses that
     * do not override it dispatch to the hooked ancestor, so an ancestor already hooked ends the
     * walk. A class with no declaration, or a failed hook, stays marked and is not tried again.
     */
    private static void squash(Class<?> cls) {
        if (!sMeasureHooked.add(cls)) return;
        // Hook the nearest declared onMeasure so folded and trimmed cards
        // measure to their reduced height.
        Class<?> c = cls;
        while (c != null && c != View.class) {
            Method m;
            try { m = c.getDeclaredMethod("onMeasure", int.class, int.class); } catch (NoSuchMethodException e) { c = c.getSuperclass(); continue; }
            if (c != cls && !sMeasureHooked.add(c)) return;
            try {
                Xp.hookMethod(m, new Xp.Callback() {
                    @Override protected void afterHookedMethod(Xp.Param param) {
                        try {
                            View v = (View) param.thisObject;
                            int h;
                            // Runs after the original onMeasure, so it overwrites the height it
                            // set: 0 for folded cards; for trimmed ones, only a height strictly
                            // between 0 and the measured height, so a trim never grows a card.
                            // Width is kept.
                            if (sFolded.containsKey(v)) {
                                h = 0;
                            } else {
                                View pill = sTrimmed.get(v);
                                if (pill == null) return;
                                h = trimmedHeight(v, pill);
                                if (h <= 0 || h >= v.getMeasuredHeight()) return;
                            }
                            // setMeasuredDimension is protected, so it is looked up once by
                            // reflection and cached for all later measures.
                            if (sSetMeasured == null) {
                                sSetMeasured = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
                                sSetMeasured.setAccessible(true);
                            }
                            sSetMeasured.invoke(v, v.getMeasuredWidth(), h);
                        } catch (Throwable ignored) {}
                    }
                });
                return;
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    /**
     * Collapse a confirmed ad to nothing: its layout height and vertical
     * margins are zeroed, the previous values kept for unfold.
     */
    private static void fold(View card) {
        // Without layout params nothing is folded or recorded, and the card shows at full size.
        ViewGroup.LayoutParams lp = card.getLayoutParams();
        if (lp == null) return;
        boolean margin = lp instanceof ViewGroup.MarginLayoutParams;
        // Originals are saved only on the first fold, so folding again never saves the 0 height
        // over the real one.
        if (sFolded.containsKey(card)) {
            // Already folded; nothing to do while the card stays at zero height.
            if (card.getHeight() == 0) return;
        } else {
            squash(card.getClass());
            int top = 0;
            int bott = 0;
            if (margin) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                top = mlp.topMargin;
                bott = mlp.bottomMargin;
            }
            sFolded.put(card, new int[]{lp.height, top, bott});
        }
        // Zero margins too, else a folded card would still leave a gap of its margins in the list.
        lp.height = 0;
        if (margin) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.topMargin = 0;
            mlp.bottomMargin = 0;
        }
        card.post(new Runnable() { public void run() { card.requestLayout(); } });
    }

    private static void unfold(View card) {
        // The record is removed first, so a card with no layout params is still forgotten.
        int[] saved = sFolded.remove(card);
        ViewGroup.LayoutParams lp = card.getLayoutParams();
        if (saved == null || lp == null) return;
        lp.height = saved[0];
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.topMargin = saved[1];
            mlp.bottomMargin = saved[2];
        }
        card.post(new Runnable() { public void run() { card.requestLayout(); } });
    }

    /** Restore every folded card. */
    private static void unfoldAll() {
        // Iterates a copy because unfold removes entries from sFolded.
        for (View v : new ArrayList<>(sFolded.keySet())) unfold(v);
    }

    /** AD when the card shows an ad label, PLAIN when it shows only other text, UNKNOWN when it shows no text. */
    private static int check(View card) {
        // Tries the cheapest sources first: descriptions, the accessibility provider, then
        // TextView text, returning AD at the first hit. Only each view's own visibility flag is
        // read, so a visible child under a hidden parent is still checked.
        ArrayList<View> views = new ArrayList<>();
        collect(card, views);
        int texts = 0;
        for (View v : views) {
            if (v.getVisibility() != View.VISIBLE) continue;
            if (described(v.getContentDescription())) return AD;
            if (provided(v)) return AD;
            if (v instanceof TextView) {
                CharSequence text = ((TextView) v).getText();
                if (text != null && text.length() != 0) {
                    texts++;
                    if (label(text)) return AD;
                }
            }
        }
        // Text drawn straight to the canvas is invisible to the view tree; read it off a draw pass.
        TextSpy spy = spy();
        int runs = 0;
        if (spy != null) {
            spy.reset();
            // save/restoreToCount undo any matrix and clip state the card left on the shared spy,
            // so the next card starts clean.
            int save = spy.save();
            try { card.draw(spy); } catch (Throwable ignored) {}
            try { spy.restoreToCount(save); } catch (Throwable ignored) {}
            if (spy.ad) return AD;
            runs = spy.runs;
        }
        // e.g. no TextView text and no drawn runs gives 0 and UNKNOWN, so the card is checked
        // again later.
        return texts + runs <= 0 ? UNKNOWN : PLAIN;
    }

    /** Adds the view and its descendants to out, stopping after about 300 views. */
    private static void collect(View v, ArrayList<View> out) {
        // Depth-first pre-order; the size is tested before adding, so the list can reach 301
        // views.
        if (out.size() > 300) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * True for a content description whose short head before a colon is an
     * ad label or a literal ad name ("Ad's title", "Ad title", "Ad", "Ads"),
     * or one of whose separated segments is an ad label.
     */
    private static boolean described(CharSequence text) {
        // e.g. "Ad: Buy shoes" has its colon at 2, head "ad", and matches; the head must be 1 to
        // 24 chars, so a colon at 0 or past 24 skips this test.
        if (text == null || text.length() == 0) return false;
        String s = text.toString().trim();
        int colon = s.indexOf(':');
        if (colon > 0 && colon <= 24) {
            String head = s.substring(0, colon).trim()
                    .replace('\u2019', '\'').toLowerCase(java.util.Locale.ROOT);
            if (head.equals("ad's title") || head.equals("ad title")
                    || head.equals("ad") || head.equals("ads") || label(head)) return true;
        }
        // Splits the untrimmed text on newline, comma, bar, middle dot and bullet; label trims
        // each piece itself.
        for (String seg : text.toString().split("[\\n,|\u00b7\u2022]")) {
            if (label(seg)) return true;
        }
        return false;
    }

    /** Ask the card's own accessibility provider for its virtual nodes, then read text/description until a signature appears. */
    private static boolean provided(View card) {
        // Any failure, including the reflective lookup of the hidden getChildId, yields false.
        try {
            android.view.accessibility.AccessibilityNodeProvider p = card.getAccessibilityNodeProvider();
            if (p == null) return false;
            android.view.accessibility.AccessibilityNodeInfo root = p.createAccessibilityNodeInfo(
                    android.view.accessibility.AccessibilityNodeProvider.HOST_VIEW_ID);
            if (root == null) return false;
            java.lang.reflect.Method getChildId = android.view.accessibility.AccessibilityNodeInfo.class.getDeclaredMethod("getChildId", int.class);
            getChildId.setAccessible(true);
            ArrayList<android.view.accessibility.AccessibilityNodeInfo> queue = new ArrayList<>();
            queue.add(root);
            // Breadth-first over at most 200 nodes; the root node is checked too.
            for (int i = 0; i < queue.size() && i < 200; i++) {
                android.view.accessibility.AccessibilityNodeInfo node = queue.get(i);
                // Text must be a label, while descriptions get the broader described test.
                if (label(node.getText()) || described(node.getContentDescription()))
                    return true;
                for (int c = 0; c < node.getChildCount() && queue.size() < 200; c++) {
                    long childId = (Long) getChildId.invoke(node, c);
                    // The upper 32 bits of the child's node id are taken as the provider's virtual
                    // view id.
                    int virtualId = (int) (childId >>> 32);
                    android.view.accessibility.AccessibilityNodeInfo child =
                            p.createAccessibilityNodeInfo(virtualId);
                    if (child != null) queue.add(child);
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** True when the text is one of the ad labels, alone or followed by a space, dot, bullet, bar or colon. */
    static boolean label(CharSequence text) {
        // Length is tested before trimming, so text longer than 48 chars never matches, even if
        // mostly spaces.
        if (text == null || text.length() > 48) return false;
        // Non-breaking spaces become plain spaces first, so trim removes them and they count as a
        // separator.
        String candidate = text.toString()
                .replace('\u00a0', ' ')
                .trim();
        for (String label : LABELS) {
            if (label.equalsIgnoreCase(candidate)) return true;
            // A prefix match ignoring case needs one of the listed separators right after the
            // label, so a label followed by a letter does not match.
            if (candidate.length() > label.length()
                    && candidate.regionMatches(true, 0, label, 0, label.length())) {
                char next = candidate.charAt(label.length());
                if (next == ' ' || next == '\u00b7' || next == '\u2022'
                        || next == '|' || next == ':') return true;
            }
        }
        return false;
    }
}
