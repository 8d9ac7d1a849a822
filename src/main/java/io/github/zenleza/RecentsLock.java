package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state is static and shared by every registered callback; the private constructor keeps the
 * class from being instantiated.
 */
final class RecentsLock {
    private RecentsLock() {}

    /**
     * Key given to Feature.Cached; on(ctx) gates every lock behaviour on sOn, so with the feature
     * off badges are removed and dismissals pass through untouched.
     */
    static final String KEY = "zenleza_recents_lock";
    private static final Feature.Cached sOn = new Feature.Cached(KEY);

    /**
     * Name of the private preferences file that holds the locked set, opened from the application
     * context in load.
     */
    private static final String PREFS = "zenleza_launcher";

    /**
     * String-set key under which locked is persisted and read back.
     */
    private static final String PREF_KEY = "recents_locked";

    /**
     * Package prefix for the quickstep classes looked up in install, snapshotHook, menuHooks and
     * dismissHooks.
     */
    private static final String QS = "com.android.quickstep.";

    /**
     * Locked apps as identity strings, not task ids, so a lock survives the task being closed and
     * relaunched under a new id, and the same package in two users is locked separately. Filled
     * from preferences in load and changed only in toggle.
     */
    private static final Set<String> locked = new HashSet<>();

    /**
     * Carries worker results, staged animation steps and delayed cleanups back to the main looper.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    // Tasks just removed from a pair; their dismiss calls are swallowed for a while.
    private static final Set<Integer> partial = new HashSet<>();

    /**
     * A single thread, so measuring, composing and removeTask calls run one at a time in
     * submission order; no two bitmap jobs ever touch the caches at once from the worker side.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Task ids that were last reported as part of a split pair.
    private static final Set<Integer> wasSplit =
            Collections.newSetFromMap(RecentsLock.<Boolean>lastUsedIds(64));

    /**
     * Letterbox measurement per snapshot bitmap. A key present with a null value means a measure
     * job is queued; NO_BAND means measuring found nothing. Weak keys let an entry go once the
     * bitmap is no longer referenced elsewhere.
     */
    private static final WeakHashMap<Bitmap, Band> bands = new WeakHashMap<>();

    /**
     * Bitmaps produced by compose, so band recognises one of its own cards and does not measure it
     * again; the value is the vertical flag compose was given.
     */
    private static final WeakHashMap<Bitmap, Boolean> made = new WeakHashMap<>();

    /**
     * Last card shown per task id as {kind, width, height, payload} with kind "band" or "squat".
     * When a new snapshot bitmap of the same shape arrives for that task, band and squat reuse the
     * card at once instead of waiting for a new compose. Capped at 12, least recently read first
     * out.
     */
    private static final Map<Integer, Object[]> byTask = RecentsLock.<Object[]>lastUsed(12);

    /**
     * Cards prebuilt by prepare as {card, width, height} per task id; squat takes an entry out
     * when it matches. At most 6 are held, least recently used dropped first.
     */
    private static final Map<Integer, Object[]> ahead = RecentsLock.<Object[]>lastUsed(6);

    /**
     * Squat card per source bitmap; a key mapped to null marks a compose still running, which
     * squat answers by polling.
     */
    private static final WeakHashMap<Bitmap, Bitmap> squats = new WeakHashMap<>();

    /**
     * Source bitmaps whose compose returned null; squat then declines at once so fill centre-crops
     * instead of starting the same failing job again.
     */
    private static final WeakHashMap<Bitmap, Boolean> squatFailed = new WeakHashMap<>();

    /**
     * Shared sentinel meaning measured with no letterbox; band compares it by identity and then
     * unbands.
     */
    private static final Band NO_BAND = new Band(null);

    /**
     * Holder for a band card; card is null in NO_BAND and also when compose failed, and band
     * treats both the same.
     */
    private static final class Band {
        final Bitmap card;
        Band(Bitmap card) {
            this.card = card;
        }
    }

    /**
     * Draws a composed card stretched into its bounds while reporting an intrinsic size chosen by
     * the caller. band passes the original snapshot's size so the image matrix already computed
     * for the snapshot still places the card; squat passes the card's own size and then sets a
     * width-fit matrix itself. The squat flag tells fill and settleForLaunch which of the two they
     * hold.
     */
    static final class Made extends android.graphics.drawable.Drawable {
        final Bitmap card;
        final boolean squat;
        final int iw;
        final int ih;
        private final android.graphics.Paint paint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
                        | android.graphics.Paint.FILTER_BITMAP_FLAG);
        Made(Bitmap card, int iw, int ih, boolean squat) {
            this.card = card;
            this.iw = iw;
            this.ih = ih;
            this.squat = squat;
        }
        @Override
        public void draw(android.graphics.Canvas c) {
            // A card that has been recycled is skipped, since drawing a recycled bitmap throws.
            if (!card.isRecycled()) {
                c.drawBitmap(card, null, getBounds(), paint);
            }
        }
        @Override
        public int getIntrinsicWidth() {
            return iw;
        }
        @Override
        public int getIntrinsicHeight() {
            return ih;
        }
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
        @Override
        public void setColorFilter(android.graphics.ColorFilter f) {
            paint.setColorFilter(f);
            invalidateSelf();
        }
        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Builds a map capped at max entries in insertion order: once size passes max,
     * removeEldestEntry drops the earliest inserted key, whether or not it was read since, and
     * re-adding a present key does not move it. Wrapped by newSetFromMap it gives wasSplit a
     * bounded set of the 64 most recently first-seen ids.
     */
    private static <V> Map<Integer, V> lastUsedIds(int max) {
        return new LinkedHashMap<Integer, V>(16, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
                return size() > max;
            }
        };
    }

    /**
     * Same cap but access-ordered: each get or put moves the key to the young end, so eviction
     * drops the least recently used entry. Example with max 6: a seventh distinct task id evicts
     * whichever of the six was read or written longest ago.
     */
    private static <V> Map<Integer, V> lastUsed(int max) {
        return new LinkedHashMap<Integer, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
                return size() > max;
            }
        };
    }

    /**
     * Vector padlock whose shackle height follows closed, 1 for shut and 0 for open. It serves as
     * the menu item's icon background and as the badge glyph; animateTo only invalidates itself,
     * so a host must register as the drawable's callback to see frames, as Badge does.
     */
    static final class Lock extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint paint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();
        private final android.graphics.RectF rect = new android.graphics.RectF();
        private float closed;
        private android.animation.ValueAnimator anim;

        Lock(int color, float state) {
            paint.setColor(color);
            closed = state;
        }

        /**
         * Cancels any running tween and starts from the current value, so a second toggle
         * mid-animation continues from where the shackle is. OvershootInterpolator(2) carries
         * closed past the target for a moment; toward 1 that shows as a brief dip below the shut
         * position, while toward 0 draw clamps negatives to 0 and no overshoot is visible.
         */
        void animateTo(float target) {
            if (anim != null) {
                anim.cancel();
            }
            anim = android.animation.ValueAnimator.ofFloat(closed, target);
            anim.setDuration(260);
            anim.setInterpolator(new android.view.animation.OvershootInterpolator(2f));
            anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator a) {
                    closed = (float) a.getAnimatedValue();
                    invalidateSelf();
                }
            });
            anim.start();
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            // The body is a rounded rectangle over the lower 46% of the bounds, from 0.5h to
            // 0.96h; the shackle is one stroked path up the left leg, over a half circle of radius
            // 0.19w and down the right leg.
            android.graphics.Rect r = getBounds();
            float w = r.width();
            float h = r.height();
            float l = r.left;
            float t = r.top;
            // 0 when closed, 1 when open: how far the shackle is lifted
            float k = 1f - Math.max(0f, Math.min(1.2f, closed));
            // Worked values: closed 1 gives k 0, shackle top at 0.2h; closed 0 gives k 1, top at
            // 0.08h; an overshoot to 1.2 gives k -0.2 and lowers the top to 0.224h.
            paint.setStyle(android.graphics.Paint.Style.FILL);
            rect.set(l + w * 0.18f, t + h * 0.5f, l + w * 0.82f, t + h * 0.96f);
            canvas.drawRoundRect(rect, w * 0.10f, w * 0.10f, paint);
            float sw = w * 0.11f;
            float r0 = w * 0.19f;
            float cx = l + w * 0.5f;
            float top = t + h * 0.2f - h * 0.12f * k;
            float legs = t + h * 0.52f;
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(sw);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            path.reset();
            // The left leg starts 0.3h·k above legs, so an open lock shows a gap on the left while
            // the right leg stays joined to the body. Example with h 100 and k 1: left leg starts
            // 22 from the top, right leg ends at 52.
            path.moveTo(cx - r0, legs - h * 0.18f * k - h * 0.12f * k);
            path.lineTo(cx - r0, top + r0);
            rect.set(cx - r0, top, cx + r0, top + r0 * 2f);
            // Starting at 180 degrees and sweeping 180 runs from the left point over the top to
            // the right point, joining the two legs.
            path.arcTo(rect, 180f, 180f, false);
            path.lineTo(cx + r0, legs);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setTintList(android.content.res.ColorStateList tint) {
            if (tint != null) {
                paint.setColor(tint.getDefaultColor());
                invalidateSelf();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter f) {
            paint.setColorFilter(f);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Returns false for a null context and whenever sOn.on throws, so callers can gate on it
     * without guarding themselves.
     */
    static boolean on(Context ctx) {
        if (ctx != null) {
            try {
                if (sOn.on(ctx)) {
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Non-null once load has succeeded; it doubles as the loaded flag, and save does nothing while
     * it is null.
     */
    private static SharedPreferences prefs;
    /**
     * Set by install and used for every later class lookup, including the ones made from posted
     * runnables.
     */
    private static ClassLoader cl;

    /**
     * Reads the persisted set only the first time prefs is obtained; later calls return at once,
     * and a failure leaves prefs null so the next call tries again. addAll merges rather than
     * replaces, so entries already in locked are kept.
     */
    private static void load(Context ctx) {
        if (prefs != null || ctx == null) {
            return;
        }
        try {
            prefs = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> saved = prefs.getStringSet(PREF_KEY, null);
            if (saved != null) {
                locked.addAll(saved);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes a separate copy of locked, so later changes to locked are not shared with the set
     * handed to the preferences editor.
     */
    private static void save() {
        try {
            if (prefs != null) {
                prefs.edit().putStringSet(PREF_KEY, new HashSet<>(locked)).apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the lock key from the container's task key, for example package a.b with userId 10
     * gives "a.b|10". Returns null when the task, key or package is missing or any reflective call
     * throws; callers treat null as an app that cannot be locked.
     */
    static String identity(Object container) {
        try {
            Object task = Xp.callMethod(container, "getTask");
            if (task == null) {
                return null;
            }
            Object key = Xp.getObjectField(task, "key");
            if (key == null) {
                return null;
            }
            String pkg = (String) Xp.callMethod(key, "getPackageName");
            if (pkg == null) {
                return null;
            }
            return pkg + '|' + Xp.getObjectField(key, "userId");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads task.key.id through a chained lookup, so a missing task or key throws inside the chain
     * and yields -1, which every caller treats as no task.
     */
    static int taskId(Object container) {
        try {
            return (int) Xp.getObjectField(
                    Xp.getObjectField(
                            Xp.callMethod(container, "getTask"), "key"), "id");
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Returns the card's task containers; a non-list result or any failure gives an empty new
     * list, so callers' loops simply do nothing.
     */
    static List<?> containers(Object view) {
        try {
            Object list = Xp.callMethod(view, "getTaskContainers");
            if (list instanceof List) {
                return (List<?>) list;
            }
            return new ArrayList<>();
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    static boolean isLocked(Object container) {
        String id = identity(container);
        return id != null && locked.contains(id);
    }

    /**
     * Makes sure the persisted set is loaded, then counts locked containers on the card; when
     * nothing is locked anywhere it returns 0 without touching the card. view must be a View
     * because of the cast.
     */
    static int lockedCount(Object view) {
        load(((View) view).getContext());
        if (locked.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (Object c : containers(view)) {
            if (isLocked(c)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The gate used by every dismiss interception: a View, feature on, and at least one locked
     * task on the card. The instanceof test comes first so lockedCount's cast cannot fail.
     */
    static boolean active(Object view) {
        return view instanceof View
                && on(((View) view).getContext())
                && lockedCount(view) > 0;
    }

    /**
     * Resolved once in install; taskViews, recentsOf, singleTaskOf, settleForLaunch and the
     * callbacks depend on these being set.
     */
    private static Class<?> cRecents;
    private static Class<?> cTaskView;
    private static Class<?> cRemove;
    private static Class<?> cTaskData;

    /**
     * All four classes are resolved before anything is registered, so if any lookup fails no
     * callbacks are installed at all. The four groups each catch their own failures, so a missing
     * launcher method disables only its own group; their returned counts are not used here.
     */
    static void install(ClassLoader loader) {
        cl = loader;
        try {
            cRecents = Xp.findClass(QS + "views.RecentsView", cl);
            cTaskView = Xp.findClass(QS + "views.TaskView", cl);
            cRemove = Xp.findClass(
                    QS + "TaskViewShortFactory$RemoveTaskSystemShortcut", cl);
            cTaskData = Xp.findClass(
                    QS + "views.RecentsDismissUtils$DismissedTaskData", cl);
        } catch (Throwable t) {
            return;
        }
        menuHooks();
        snapshotHook();
        dismissHooks();
        badgeHooks();
    }

    @SuppressWarnings("unchecked")
    static List<View> taskViews(Object recents) {
        List<View> out = new ArrayList<>();
        try {
            for (Object tv : (Iterable<Object>) Xp.callMethod(recents, "getTaskViews")) {
                if (tv instanceof View) {
                    out.add((View) tv);
                }
            }
        } catch (Throwable t) {
            if (recents instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) recents;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (cTaskView.isInstance(vg.getChildAt(i))) {
                        out.add(vg.getChildAt(i));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Flips the identity's lock and persists it, then refreshes badges on every card in the
     * recents view, since the same app may sit on several cards. A newly locked id goes into fresh
     * so its first badge pops in; on unlock the id is passed on so matching badges pop out instead
     * of vanishing. A null identity changes nothing.
     */
    private static void toggle(View tv, Object container) {
        String id = identity(container);
        if (id == null) {
            return;
        }
        load(tv.getContext());
        boolean was = locked.contains(id);
        if (!was) {
            locked.add(id);
            fresh.add(id);
        } else {
            locked.remove(id);
        }
        save();
        // Without a recents view only the card the toggle came from is refreshed.
        Object recents = recentsOf(tv);
        for (View v : recents != null ? taskViews(recents) : Collections.singletonList(tv)) {
            refresh(v, was ? id : null);
        }
    }

    /**
     * Asks the card for its recents view and, if that throws, walks up the parents to the first
     * RecentsView instance; null when neither works.
     */
    private static Object recentsOf(View tv) {
        try {
            return Xp.callMethod(tv, "getRecentsView");
        } catch (Throwable t) {}
        View p = tv.getParent() instanceof View ? (View) tv.getParent() : null;
        while (p != null) {
            if (cRecents.isInstance(p)) {
                return p;
            }
            p = p.getParent() instanceof View ? (View) p.getParent() : null;
        }
        return null;
    }

    /**
     * Registers the callbacks that keep thumbnails composed: matrix, state and size changes run
     * fill, and launches run settleForLaunch first so the real snapshot is back before the launch.
     * Returns 0 if the thumbnail class or a TaskView lookup fails, skipping the stage tracker too;
     * the tracker has its own try, so its absence only loses split tracking.
     */
    private static int snapshotHook() {
        int n = 0;
        try {
            Class<?> thumb = Xp.findClass(
                    "com.android.quickstep.task.thumbnail.TaskThumbnailView", cl);
            Xp.Callback fill = new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    fill(p.thisObject);
                }
            };
            // Runs fill on the next main-loop turn rather than inside onSizeChanged, so it sees
            // the view after the current layout pass has finished.
            final Xp.Callback refill = new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    ((View) p.thisObject).post(new Runnable() {
                        public void run() {
                            fill(p.thisObject);
                        }
                    });
                }
            };
            n += Xp.hookAllMethods(thumb, "setImageMatrix", fill).size();
            n += Xp.hookAllMethods(thumb, "setState", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        // Only an Integer second argument is stored, as zenleza_task, which
                        // singleTaskOf prefers over the container's own id. fill then runs now and
                        // once more after a post, so a drawable or matrix applied later in the
                        // same frame is handled as well.
                        if (p.args.length >= 2 && p.args[1] instanceof Integer) {
                            Xp.setAdditionalInstanceField(
                                    p.thisObject, "zenleza_task", p.args[1]);
                        }
                    } catch (Throwable ignored) {}
                    fill(p.thisObject);
                    ((View) p.thisObject).post(new Runnable() {
                        public void run() {
                            fill(p.thisObject);
                        }
                    });
                }
            }).size();
            n += Xp.hookAllMethods(thumb, "onSizeChanged", refill).size();
            n += Xp.hookAllMethods(cTaskView, "launchWithAnimation", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    settleForLaunch((View) p.thisObject);
                }
            }).size();
            n += Xp.hookAllMethods(cTaskView, "launchWithoutAnimation",
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param p) {
                            settleForLaunch((View) p.thisObject);
                        }
                    }).size();
        } catch (Throwable t) {
            return 0;
        }
        try {
            Class<?> topTask = Xp.findClass(
                    QS + "TopTaskTracker", cl);
            // Records a task id when the tracker reports three arguments with a non -1 second and
            // true third argument. band later requires the lone task to be in this set, and
            // wasSplit is synchronised on itself because band reads it under the same lock.
            n += Xp.hookAllMethods(topTask, "onTaskStageChanged",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param p) {
                            try {
                                if (p.args.length == 3
                                        && Boolean.TRUE.equals(p.args[2])
                                        && ((Integer) p.args[1]) != -1) {
                                    synchronized (wasSplit) {
                                        wasSplit.add((Integer) p.args[0]);
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    }).size();
        } catch (Throwable ignored) {}
        return n;
    }

    /**
     * Live badges, weak-keyed so a dropped badge cannot be kept alive here. tap scans them on
     * every touch down and returns at once while the map is empty; popOut and remove take entries
     * out.
     */
    private static final Map<View, Boolean> badges = new WeakHashMap<>();
    /**
     * The one toast pill on screen; toast removes it before adding a new one, and the pill clears
     * this when it leaves.
     */
    private static TextView shown;
    /**
     * Badge under the current gesture between touch down and up or cancel; while non-null, tap
     * consumes the gesture's other events.
     */
    private static Badge pressed;
    /**
     * Touch-down position, compared against a 24 dp slop on release to tell a tap from a drag.
     */
    private static float downX;
    private static float downY;
    /**
     * Identities locked since their badge was last created; refresh removes the id when it builds
     * the badge, so only the first badge after a lock pops in.
     */
    private static final Set<String> fresh = new HashSet<>();

    /**
     * Chooses per thumbnail how the snapshot is shown. No handling for snapshots that are wider
     * than tall, rotated, skewed, hidden or empty; a snapshot near the view's shape is banded; a
     * shorter one becomes a squat card; if squat declines it is centre-cropped. Each path out of
     * the special cases calls unband so stale flags never outlive the state they describe.
     */
    private static void fill(Object tv) {
        try {
            if (!(tv instanceof View) || !on(((View) tv).getContext())) {
                return;
            }
            ImageView iv = null;
            try {
                // Thumbnail views without getThumbnailView fall back to the first child ImageView
                // holding a bitmap or one of the composed cards.
                iv = (ImageView) Xp.callMethod(tv, "getThumbnailView");
            } catch (Throwable ignored) {}
            if (iv == null && tv instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) tv;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (vg.getChildAt(i) instanceof ImageView
                            && (((ImageView) vg.getChildAt(i)).getDrawable() instanceof BitmapDrawable
                            || ((ImageView) vg.getChildAt(i)).getDrawable() instanceof Made)) {
                        iv = (ImageView) vg.getChildAt(i);
                        break;
                    }
                }
            }
            android.graphics.drawable.Drawable drw = iv != null ? iv.getDrawable() : null;
            float dw, dh;
            // A missing or hidden drawable drops banded state and ends the wait fade, but leaves
            // the image untouched.
            if (drw == null || iv.getVisibility() != View.VISIBLE) {
                if (iv != null) {
                    unband(iv);
                }
                return;
            }
            dw = drw.getIntrinsicWidth();
            dh = drw.getIntrinsicHeight();
            // Falls back to the outer view's size while the image view itself has not been laid
            // out.
            float vw = iv.getWidth() > 0 ? iv.getWidth() : ((View) tv).getWidth();
            float vh = iv.getHeight() > 0 ? iv.getHeight() : ((View) tv).getHeight();
            Matrix m = iv.getImageMatrix();
            float[] values = new float[9];
            m.getValues(values);

            // values[1] and values[3] are the skew terms of the 3x3 matrix and are non-zero when
            // it rotates; a card is not kept on a rotated thumbnail, so the stored original goes
            // back first. A squat card only needs its width-fit matrix asserted again, since fill
            // runs after every setImageMatrix.
            if (drw instanceof Made) {
                if (values[1] != 0f || values[3] != 0f) {
                    Object orig = Xp.getAdditionalInstanceField(
                            iv, "zenleza_band_original");
                    if (orig instanceof android.graphics.drawable.Drawable) {
                        iv.setImageDrawable((android.graphics.drawable.Drawable) orig);
                    }
                    unband(iv);
                } else if (((Made) drw).squat) {
                    fitWidth(iv, dw, dh, vw, vh, values);
                }
                return;
            }

            // Zero sizes or a landscape snapshot (dw greater than dh) keep the launcher's own
            // display.
            if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0 || dw > dh) {
                unband(iv);
                return;
            }
            if (values[1] != 0f || values[3] != 0f) {
                unband(iv);
                return;
            }
            // Example: view 400x800 has ratio 2.0, so the threshold is 1.4; a 1080x2400 snapshot
            // (2.22) is banded, while a 1080x1200 one (1.11) goes on to squat.
            if (dh / dw > (vh / vw) * 0.7f) {
                band((View) tv, iv, drw, values, dw, dh, vw, vh);
                return;
            }

            if (squat((View) tv, iv, drw, values, dw, dh, vw, vh)) {
                return;
            }

            unband(iv);
            // Centre crop by cover scaling. Example: 1080x1200 into 400x800 gives scale max(0.370,
            // 0.667) = 0.667, tx (400 − 720)/2 = −160 and ty 0.
            float scale = Math.max(vw / dw, vh / dh);
            float tx = (vw - dw * scale) / 2f;
            float ty = (vh - dh * scale) / 2f;
            // Returns early when the current matrix already matches within tolerance, so repeated
            // fill calls install no new matrix once it is right.
            if (Math.abs(values[0] - scale) < 0.001f
                    && Math.abs(values[2] - tx) < 0.5f
                    && Math.abs(values[5] - ty) < 0.5f) {
                return;
            }
            Matrix mm = new Matrix();
            mm.setScale(scale, scale);
            mm.postTranslate(tx, ty);
            // ImageView applies setImageMatrix only in MATRIX scale type, so the type is set
            // first.
            iv.setScaleType(ImageView.ScaleType.MATRIX);
            iv.setImageMatrix(mm);
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces a lone task's letterboxed snapshot with a card built from its content rows. Only
     * tasks in wasSplit with a bitmap drawable qualify. The card comes, in this order, from the
     * per-bitmap cache, from the task's previous card when the new bitmap has the same shape, or
     * from a measure job on worker that posts fill again when done.
     */
    private static void band(final View tv, final ImageView iv, android.graphics.drawable.Drawable drw,
            float[] values, final float dw, final float dh, final float vw, final float vh) {
        int task = singleTaskOf(tv);
        boolean isSplit;
        synchronized (wasSplit) {
            isSplit = task >= 0 && wasSplit.contains(task);
        }
        if (!isSplit || !(drw instanceof BitmapDrawable)) {
            unband(iv);
            return;
        }
        final Bitmap bmp = ((BitmapDrawable) drw).getBitmap();
        if (bmp == null) {
            unband(iv);
            return;
        }
        // The bitmap is itself one of the composed cards, so it is left as shown.
        synchronized (made) {
            if (made.containsKey(bmp)) {
                return;
            }
        }
        boolean known;
        Band band;
        // known with a null band means a measure job is already queued for this bitmap.
        synchronized (bands) {
            known = bands.containsKey(bmp);
            band = bands.get(bmp);
        }
        if (band == null) {
            Object[] entry;
            synchronized (byTask) {
                entry = byTask.get(task);
            }
            // A new bitmap for the same task within 3% of the old shape reuses the old card and
            // caches it under the new bitmap too.
            if (entry != null && "band".equals(entry[0]) && sameShape(entry, bmp)) {
                band = (Band) entry[3];
                synchronized (bands) {
                    bands.put(bmp, band);
                }
            }
        }
        if (band == null) {
            // Waits for the queued job, whose posted fill completes the work; queuing a second job
            // would measure the same bitmap twice.
            if (known) {
                return;
            }
            // Marks the bitmap as being measured
            synchronized (bands) {
                bands.put(bmp, null);
            }
            // The result is stored even when it is NO_BAND, so each bitmap is measured once; the
            // posted fill then takes the cached path.
            worker.execute(new Runnable() {
                public void run() {
                    Band computed = measure(bmp);
                    synchronized (bands) {
                        bands.put(bmp, computed);
                    }
                    main.post(new Runnable() {
                        public void run() {
                            fill(tv);
                        }
                    });
                }
            });
            return;
        }
        // No letterbox or no card: any stale flags are dropped and the snapshot stays as it is.
        if (band == NO_BAND || band.card == null) {
            unband(iv);
            return;
        }
        // While settleForLaunch's window is open the original snapshot must stay, so the card is
        // not put back.
        if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                iv, "zenleza_launching"))) {
            return;
        }
        Xp.setAdditionalInstanceField(iv, "zenleza_band", Boolean.TRUE);
        // The original is kept for settleForLaunch and for the rotated case in fill, which swap it
        // back.
        Xp.setAdditionalInstanceField(iv, "zenleza_band_original", drw);
        unwait(iv);
        synchronized (byTask) {
            byTask.put(task, new Object[]{"band", bmp.getWidth(), bmp.getHeight(),
                    band});
        }
        // The card reports the original's intrinsic size, so the matrix the launcher computed for
        // the snapshot places the card unchanged.
        iv.setImageDrawable(new Made(band.card, drw.getIntrinsicWidth(),
                drw.getIntrinsicHeight(), false));
    }

    /**
     * Prebuilds, for the locked half of a pair, a card sized to the whole pair's bounds, so squat
     * can show it as soon as the lone task's thumbnail arrives. Note the argument order is height
     * then width. Example: a 1080x1200 snapshot with bounds 900 wide and 1800 tall gives outH
     * 2160, over 1.3 × 1200 = 1560, so a card is built; a lower ratio skips the work.
     */
    private static void prepare(Object container, final int vh, final int vw) {
        try {
            Object snapshot = Xp.callMethod(container, "getSnapshotView");
            ImageView siv = (ImageView) Xp.callMethod(snapshot, "getThumbnailView");
            android.graphics.drawable.Drawable drw = siv == null
                    ? null : siv.getDrawable();
            if (!(drw instanceof BitmapDrawable) || vh <= 0 || vw <= 0) {
                return;
            }
            final Bitmap bmp = ((BitmapDrawable) drw).getBitmap();
            if (bmp == null || bmp.getWidth() <= 0) {
                return;
            }
            final int task = taskId(container);
            final int outH = Math.round(bmp.getWidth() * (float) vh / vw);
            if (outH <= bmp.getHeight() * 1.3f) {
                return;
            }
            // Builds the tall card ahead of time so the lone task shows it at once
            worker.execute(new Runnable() {
                public void run() {
                    Bitmap card = null;
                    Bitmap soft = bmp;
                    try {
                        if (!bmp.isRecycled()) {
                            // Hardware bitmaps cannot be drawn into a software canvas, so a
                            // software copy is drawn from and recycled in finally; the source
                            // bitmap itself is never recycled here.
                            if ("HARDWARE".equals(String.valueOf(bmp.getConfig()))) {
                                soft = bmp.copy(Bitmap.Config.ARGB_8888, false);
                            }
                            if (soft != null) {
                                card = compose(soft, 0, soft.getHeight(), outH, Boolean.FALSE);
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (soft != null && soft != bmp) {
                            try {
                                soft.recycle();
                            } catch (Throwable ignored) {}
                        }
                    }
                    if (card != null) {
                        synchronized (ahead) {
                            // Source width and height are kept so squat can check with sameShape
                            // that the thumbnail's bitmap matches before using the card.
                            ahead.put(task, new Object[]{card, bmp.getWidth(), bmp.getHeight()});
                        }
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    // Shows a wide snapshot as a card of the thumbnail's height, built off the main thread.
    private static boolean squat(final View tv, final ImageView iv, android.graphics.drawable.Drawable drw,
            float[] values, float dw, float dh, float vw, float vh) {
        // Returns true when the thumbnail is handled (card shown, waiting for one, or launching)
        // and false when fill should centre-crop: non-bitmap drawables, empty bitmaps and bitmaps
        // whose compose failed.
        if (!(drw instanceof BitmapDrawable)) {
            return false;
        }
        // During a launch the thumbnail is left as settleForLaunch set it, and true stops fill
        // from cropping it.
        if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                iv, "zenleza_launching"))) {
            return true;
        }
        final Bitmap bmp = ((BitmapDrawable) drw).getBitmap();
        if (bmp == null || bmp.getWidth() <= 0) {
            return false;
        }
        int task;
        boolean known;
        Bitmap ready;
        synchronized (squatFailed) {
            if (squatFailed.containsKey(bmp)) {
                unwait(iv);
                return false;
            }
        }
        // known with a null value means a compose for this bitmap is still running on worker.
        synchronized (squats) {
            known = squats.containsKey(bmp);
            ready = squats.get(bmp);
        }
        task = singleTaskOf(tv);
        // A new bitmap for the same task within 3% of the old shape reuses the previous card.
        if (ready == null) {
            Object[] entry;
            synchronized (byTask) {
                entry = byTask.get(task);
            }
            if (entry != null && "squat".equals(entry[0]) && sameShape(entry, bmp)) {
                ready = (Bitmap) entry[3];
                synchronized (squats) {
                    squats.put(bmp, ready);
                }
            }
        }
        // A prebuilt card from prepare is matched by shape, then moved into squats and removed
        // from ahead so it is used once.
        if (ready == null) {
            Object[] hold;
            synchronized (ahead) {
                hold = ahead.get(task);
            }
            if (hold != null
                    && sameShape(new Object[]{null, hold[1], hold[2]}, bmp)) {
                ready = (Bitmap) hold[0];
                synchronized (squats) {
                    squats.put(bmp, ready);
                }
                synchronized (ahead) {
                    ahead.remove(task);
                }
            }
        }
        if (ready == null) {
            // The thumbnail is hidden until the card exists, so the stretched bitmap never shows.
            // zenleza_waiting makes the card fade in later.
            iv.setAlpha(0f);
            Xp.setAdditionalInstanceField(iv, "zenleza_waiting", Boolean.TRUE);
            // A compose is already running, so fill is retried every 60 ms until squats holds the
            // card or the failure path marks the bitmap in squatFailed.
            if (known) {
                main.postDelayed(new Runnable() {
                    public void run() {
                        fill(tv);
                    }
                }, 60);
                return true;
            }
            // A null value marks the compose as running for any fill that arrives before it ends.
            synchronized (squats) {
                squats.put(bmp, null);
            }
            // Card height keeps the view's aspect at the bitmap's width: 1080 wide into a 400x800
            // view gives 2160.
            final int outH = Math.round(bmp.getWidth() * vh / vw);
            worker.execute(new Runnable() {
                public void run() {
                    Bitmap card = null;
                    Bitmap soft = bmp;
                    try {
                        if (!bmp.isRecycled()) {
                            if ("HARDWARE".equals(String.valueOf(bmp.getConfig()))) {
                                soft = bmp.copy(Bitmap.Config.ARGB_8888, false);
                            }
                            if (soft != null) {
                                card = compose(soft, 0, soft.getHeight(), outH, Boolean.FALSE);
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (soft != null && soft != bmp) {
                            try {
                                soft.recycle();
                            } catch (Throwable ignored) {}
                        }
                    }
                    // On failure the in-progress marker is removed and the bitmap goes into
                    // squatFailed, so the fill posted next takes the crop path and ends the wait.
                    synchronized (squats) {
                        if (card != null) {
                            squats.put(bmp, card);
                        } else {
                            squats.remove(bmp);
                        }
                    }
                    if (card == null) {
                        synchronized (squatFailed) {
                            squatFailed.put(bmp, Boolean.TRUE);
                        }
                    }
                    main.post(new Runnable() {
                        public void run() {
                            fill(tv);
                        }
                    });
                }
            });
            return true;
        }
        // Band flags and the original are recorded as in band, so settleForLaunch and the rotated
        // path can swap the snapshot back.
        Xp.setAdditionalInstanceField(iv, "zenleza_band", Boolean.TRUE);
        Xp.setAdditionalInstanceField(iv, "zenleza_band_original", drw);
        if (task >= 0) {
            synchronized (byTask) {
                byTask.put(task, new Object[]{"squat", bmp.getWidth(), bmp.getHeight(),
                        ready});
            }
        }
        // Unlike band, the card reports its own size and the width-fit matrix below positions it.
        Made made = new Made(ready, ready.getWidth(), ready.getHeight(), true);
        iv.setImageDrawable(made);
        fitWidth(iv, made.getIntrinsicWidth(), made.getIntrinsicHeight(), vw, vh, values);
        // A thumbnail hidden while waiting fades in over 140 ms; otherwise it is simply made fully
        // visible.
        if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                iv, "zenleza_waiting"))) {
            Xp.setAdditionalInstanceField(iv, "zenleza_waiting", null);
            iv.animate().alpha(1f).setDuration(140).start();
        } else {
            iv.setAlpha(1f);
        }
        return true;
    }

    /**
     * Compares aspect ratios within 3% of the stored one; non-positive sizes never match. Example:
     * stored 1080x2400 (0.450) against 1080x2340 (0.4615) differs by 0.0115, under 0.0135, so it
     * matches.
     */
    private static boolean sameShape(Object[] entry, Bitmap bmp) {
        float ew = (int) entry[1];
        float eh = (int) entry[2];
        if (ew <= 0 || eh <= 0 || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return false;
        }
        float want = ew / eh;
        return Math.abs(want - bmp.getWidth() / (float) bmp.getHeight())
                < want * 0.03f;
    }

    /**
     * Scales the drawable to the view's width and centres it vertically with no horizontal offset.
     * Example: a 1080x2160 card in a 400x800 view scales by 0.370, 2160 × 0.370 = 800, so ty is 0.
     * An already matching matrix is left alone.
     */
    private static void fitWidth(ImageView iv, float dw, float dh, float vw, float vh,
            float[] values) {
        if (dw <= 0 || vw <= 0) {
            return;
        }
        float scale = vw / dw;
        float ty = (vh - dh * scale) / 2f;
        if (Math.abs(values[0] - scale) < 0.001f
                && Math.abs(values[2]) < 0.5f
                && Math.abs(values[5] - ty) < 0.5f) {
            return;
        }
        Matrix mm = new Matrix();
        mm.setScale(scale, scale);
        mm.postTranslate(0f, ty);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageMatrix(mm);
    }

    /**
     * Puts the real snapshot back on every banded thumbnail of this TaskView before a launch.
     * zenleza_launching then keeps fill() from banding it again for 1.5 s.
     */
    private static void settleForLaunch(View tv) {
        try {
            if (!cTaskView.isInstance(tv)) {
                return;
            }
            for (Object container : containers(tv)) {
                Object snapshot = Xp.callMethod(container, "getSnapshotView");
                if (!(snapshot instanceof View)) {
                    continue;
                }
                ImageView iv = null;
                try {
                    iv = (ImageView) Xp.callMethod(snapshot, "getThumbnailView");
                } catch (Throwable ignored) {}
                if (iv == null
                        || !Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                                iv, "zenleza_band"))) {
                    continue;
                }
                final Object orig = Xp.getAdditionalInstanceField(
                        iv, "zenleza_band_original");
                if (!(orig instanceof android.graphics.drawable.Drawable)
                        || iv.getDrawable() == null) {
                    continue;
                }
                // zenleza_launching is set before the swap so fills triggered by the new drawable
                // do not put the card back.
                Xp.setAdditionalInstanceField(iv, "zenleza_launching", Boolean.TRUE);
                android.graphics.drawable.Drawable current = iv.getDrawable();
                // A squat card differs in size from the snapshot, so the original goes straight
                // back with a width-fit, top-aligned matrix and a fade from 0.6 instead of a
                // cross-fade.
                if (current instanceof Made && ((Made) current).squat) {
                    android.graphics.drawable.Drawable originalDrawable =
                            (android.graphics.drawable.Drawable) orig;
                    iv.setImageDrawable(originalDrawable);
                    if (originalDrawable.getIntrinsicWidth() > 0 && iv.getWidth() > 0) {
                        Matrix mm = new Matrix();
                        float s = (float) iv.getWidth() / originalDrawable.getIntrinsicWidth();
                        mm.setScale(s, s);
                        iv.setImageMatrix(mm);
                    }
                    iv.setAlpha(0.6f);
                    iv.animate().alpha(1f).setDuration(200).start();

                    final ImageView fade = iv;
                    main.postDelayed(new Runnable() {
                        public void run() {
                            Xp.setAdditionalInstanceField(
                                    fade, "zenleza_launching", null);
                        }
                    }, 1500);
                    continue;
                }
                // A band card has the snapshot's intrinsic size, so the two cross-fade in place
                // over 220 ms.
                TransitionDrawable td = new TransitionDrawable(new android.graphics.drawable.Drawable[]{
                        iv.getDrawable(), (android.graphics.drawable.Drawable) orig
                });
                td.setCrossFadeEnabled(true);
                iv.setImageDrawable(td);
                td.startTransition(220);

                final ImageView fade = iv;
                // The launching flag is cleared after 1500 ms, after which fill may compose again.
                main.postDelayed(new Runnable() {
                    public void run() {
                        Xp.setAdditionalInstanceField(
                                fade, "zenleza_launching", null);
                    }
                }, 1500);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Forgets banded state but does not restore the original drawable; callers that need it back
     * set it before calling. zenleza_launching is cleared together with the band flag.
     */
    private static void unband(ImageView iv) {
        unwait(iv);
        try {
            if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                    iv, "zenleza_band"))) {
                Xp.setAdditionalInstanceField(iv, "zenleza_band", null);
                Xp.setAdditionalInstanceField(iv, "zenleza_band_original", null);
                Xp.setAdditionalInstanceField(iv, "zenleza_launching", null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Ends a hidden wait started by squat by cancelling any fade and making the thumbnail fully
     * visible at once.
     */
    private static void unwait(ImageView iv) {
        try {
            if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                    iv, "zenleza_waiting"))) {
                Xp.setAdditionalInstanceField(iv, "zenleza_waiting", null);
                iv.animate().cancel();
                iv.setAlpha(1f);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the task id for a thumbnail whose card holds exactly one task and -1 for a card with
     * more, so band and squat never act on a pair's halves. The id stored by setState wins over
     * the container's own; with no TaskView ancestor only that stored id counts.
     */
    private static int singleTaskOf(View tv) {
        Object tag = Xp.getAdditionalInstanceField(tv, "zenleza_task");
        View p = tv.getParent() instanceof View ? (View) tv.getParent() : null;
        while (p != null && !cTaskView.isInstance(p)) {
            p = p.getParent() instanceof View ? (View) p.getParent() : null;
        }
        if (p != null) {
            List<?> cs = containers(p);
            return cs.size() == 1
                    ? (tag instanceof Integer ? (int) tag : taskId(cs.get(0))) : -1;
        }
        return tag instanceof Integer ? (int) tag : -1;
    }

    // Finds the content rows between flat letterbox bars; NO_BAND when there is none.
    private static Band measure(Bitmap src) {
        Bitmap bmp = src;
        try {
            if (bmp.isRecycled()) {
                return NO_BAND;
            }
            // Hardware bitmaps cannot be read pixel by pixel, so a software copy is measured and
            // recycled in finally.
            if ("HARDWARE".equals(String.valueOf(bmp.getConfig()))) {
                bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
            }
            if (bmp == null) {
                return NO_BAND;
            }
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // Images under 20 pixels on either side are too small to hold a letterbox worth
            // cropping.
            if (w < 20 || h < 20) {
                return NO_BAND;
            }

            // Scans upward from three rows above the bottom while rows stay flat, returning the
            // first row that differs, or -1 if the whole image is flat.
            int bottom = flatFrom(bmp, w, h, h - 3, -1);
            int top = 0;
            // Example with h 2400: the upward scan stops at row 1500, leaving 900 flat rows, at
            // least 720, so the content is rows 0 to 1501. Otherwise the top is scanned downward
            // from row 2.
            if (h - bottom >= h * 0.3f) {
                bottom = bottom + 1;
            } else {
                top = flatFrom(bmp, w, h, 2, 1);
                bottom = h;
                // A top bar shorter than 30% of the height does not count, and -1 rejects it.
                if (!(top >= h * 0.3f)) {
                    top = -1;
                }
            }
            // An all-flat image gives bottom 0 and content height 0, below the 20-row minimum, so
            // it also ends as NO_BAND.
            if (top < 0 || bottom - top < 20) {
                return NO_BAND;
            }
            return new Band(compose(bmp, top, bottom));
        } catch (Throwable t) {
            return NO_BAND;
        } finally {
            if (bmp != src && bmp != null) {
                try {
                    bmp.recycle();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Band card: output height equals the source height, so the content rows are drawn at natural
     * size centred over the blurred fill.
     */
    private static Bitmap compose(Bitmap bmp, int top, int bottom) {
        return compose(bmp, top, bottom, bmp.getHeight(), Boolean.TRUE);
    }

    // Draws the rows top..bottom centred, fading at the edges, over a blurred and dimmed copy of them.
    private static Bitmap compose(Bitmap bmp, int top, int bottom, int outH, Boolean vertical) {
        try {
            int bw = bmp.getWidth();
            int bandH = bottom - top;
            // Both callers pass outH at least as tall as the band, so fitH is the band height and
            // the content is drawn unscaled vertically.
            int fitH = Math.min(bandH, outH);

            // A blurred copy of the same rows becomes the background that fills the space above
            // and below the content.
            Bitmap backing = soften(bmp, top, bottom);
            Bitmap card = Bitmap.createBitmap(bw, outH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(card);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            if (backing != null) {
                // Cover scaling of the small blurred bitmap. Example: 60x50 into 1080x2160 uses s
                // = max(18, 43.2) = 43.2, so it is drawn 2592x2160 centred, overhanging 756 pixels
                // on each side.
                float s = Math.max(bw / (float) backing.getWidth(),
                        outH / (float) backing.getHeight());
                float dw = backing.getWidth() * s;
                float dh = backing.getHeight() * s;
                RectF dst = new RectF(
                        (bw - dw) / 2f, (outH - dh) / 2f,
                        (bw + dw) / 2f, (outH + dh) / 2f);
                try {
                    c.drawBitmap(backing, null, dst, p);
                } catch (Throwable t) {
                    return null;
                }

                // Darkens the fill with black at alpha 0x40, about a quarter, so the sharp content
                // stands out.
                c.drawColor(0x40000000);
            } else {
                // Without a blurred copy the card background is opaque black.
                c.drawColor(0xff000000);
            }

            float ty = (outH - fitH) / 2f;
            // The layer is needed so the DST_IN mask below fades only the content drawn inside it
            // and leaves the blurred background untouched.
            int save = c.saveLayer(0f, ty, bw, ty + fitH, null);
            c.drawBitmap(bmp, new Rect(0, top, bw, bottom),
                    new RectF(0f, ty, bw, ty + fitH), p);

            Paint mask = new Paint();
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // The mask fades the content in over its first 20% and out over its last 20%, blending
            // its top and bottom edges into the fill.
            mask.setShader(new LinearGradient(0f, ty, 0f, ty + fitH,
                    new int[]{0x00000000, 0xff000000, 0xff000000, 0x00000000},
                    new float[]{0f, 0.2f, 0.8f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0f, ty, bw, ty + fitH, mask);
            c.restoreToCount(save);
            if (backing != null) {
                backing.recycle();
            }
            // Registering the card lets band recognise it if it is ever handed back as a snapshot.
            synchronized (made) {
                made.put(card, vertical);
            }
            return card;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Downscales the rows to 1/18 of their size, at least 8x8, then blurs with two rounds of
     * horizontal and vertical box passes, so stretching it in compose gives a soft wash. Example:
     * 1080 wide and 900 rows give a 60x50 bitmap. Returns null on any failure, which compose
     * answers with black.
     */
    private static Bitmap soften(Bitmap bmp, int top, int bottom) {
        try {
            int sw = Math.max(8, bmp.getWidth() / 18);
            int sh = Math.max(8, (bottom - top) / 18);
            Bitmap b = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawBitmap(bmp, new Rect(0, top, bmp.getWidth(), bottom),
                    new Rect(0, 0, sw, sh), new Paint(Paint.FILTER_BITMAP_FLAG));
            int[] px = new int[sw * sh];
            int[] tmp = new int[sw * sh];
            b.getPixels(px, 0, sw, 0, 0, sw, sh);
            int r = 2;
            for (int pass = 0; pass < 2; pass++) {
                box(px, tmp, sw, sh, r, true);
                box(tmp, px, sw, sh, r, false);
            }
            b.setPixels(px, 0, sw, 0, 0, sw, sh);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * One separable pass: each pixel becomes the truncated average of 2r+1 pixels along one axis,
     * with coordinates clamped so edge pixels repeat. Channels are summed apart; alpha uses >>> so
     * its top bit cannot sign-extend.
     */
    private static void box(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, rr = 0, gg = 0, bb = 0, n = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = horizontal ? Math.min(w - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(h - 1, Math.max(0, y + k));
                    int p = src[sy * w + sx];
                    a += (p >>> 24); rr += (p >> 16) & 0xff; gg += (p >> 8) & 0xff; bb += p & 0xff; n++;
                }
                dst[y * w + x] = ((a / n) << 24) | ((rr / n) << 16) | ((gg / n) << 8) | (bb / n);
            }
        }
    }

    /**
     * Walks rows from start by step while all 24 samples, spread from 4% to 96% of the width, lie
     * within 8 of ref in each colour channel, ref being the centre pixel of the start row. Returns
     * the first row that differs, or -1 or height when it runs off the image; alpha is not
     * compared.
     */
    private static int flatFrom(Bitmap bmp, int width, int height, int start, int step) {
        int ref = bmp.getPixel(width / 2, start);
        int y = start;
        while (y >= 0 && y < height) {
            boolean same = true;
            for (int i = 0; i < 24 && same; i++) {
                int x = (int) (width * (0.04f + 0.92f * i / 23f));
                int p = bmp.getPixel(x, y);
                if (Math.abs(((p >> 16) & 0xff) - ((ref >> 16) & 0xff)) > 8
                        || Math.abs(((p >> 8) & 0xff) - ((ref >> 8) & 0xff)) > 8
                        || Math.abs((p & 0xff) - (ref & 0xff)) > 8) {
                    same = false;
                }
            }
            if (!same) {
                break;
            }
            y += step;
        }
        return y;
    }

    /**
     * Turns the remove shortcut in the task menu into a lock toggle while the feature is on: its
     * container is tagged when the menu's shortcuts are built, its icon and label are set in
     * setIconAndLabelFor, and its click toggles the lock.
     */
    private static int menuHooks() {
        int n = 0;
        try {
            Class<?> factory = Xp.findClass(
                    QS + "TaskOverlayFactory", cl);
            // The second argument is the container the menu was built for; it is tagged onto each
            // remove shortcut because the later callbacks only see the shortcut.
            n += Xp.hookAllMethods(factory, "getEnabledShortcuts", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        if (!(p.getResult() instanceof List) || p.args.length < 2) {
                            return;
                        }
                        for (Object o : (List<?>) p.getResult()) {
                            if (cRemove.isInstance(o)) {
                                Xp.setAdditionalInstanceField(
                                        o, "zenleza_container", p.args[1]);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }).size();

            n += Xp.hookAllMethods(
                    Xp.findClass("com.android.launcher3.popup.SystemShortcut", cl),
                    "setIconAndLabelFor", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        if (!cRemove.isInstance(p.thisObject)
                                || p.args.length != 2
                                || !(p.args[0] instanceof View)
                                || !(p.args[1] instanceof TextView)) {
                            return;
                        }
                        View icon = (View) p.args[0];
                        TextView text = (TextView) p.args[1];
                        if (!on(icon.getContext())) {
                            return;
                        }
                        Object container = Xp.getAdditionalInstanceField(
                                p.thisObject, "zenleza_container");
                        if (container == null) {
                            return;
                        }
                        load(icon.getContext());
                        boolean isLocked = isLocked(container);
                        // The glyph starts in the current state and takes the label's text colour
                        // so it matches the menu.
                        Lock lock = new Lock(text.getCurrentTextColor(), isLocked ? 1f : 0f);
                        icon.setBackground(lock);
                        text.setText(isLocked ? "Unlock" : "Lock");
                        Xp.setAdditionalInstanceField(p.thisObject, "zenleza_glyph", lock);
                        Xp.setAdditionalInstanceField(p.thisObject, "zenleza_text", text);
                        // glyph and text are stored so onClick can flip them in place, and the
                        // call is given a null result.
                        p.setResult(null);
                    } catch (Throwable ignored) {}
                }
            }).size();

            n += Xp.hookAllMethods(cRemove, "onClick", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        final Object menu = p.thisObject;
                        final View tv = (View) Xp.getObjectField(menu, "taskView");
                        final Object container = Xp.getAdditionalInstanceField(menu, "zenleza_container");
                        if (tv == null || container == null || !on(tv.getContext())) {
                            return;
                        }
                        // Sets a null result once the shortcut is known to be tagged and the
                        // feature is on; with the feature off, nothing here runs.
                        p.setResult(null);
                        load(tv.getContext());
                        boolean isLocked = isLocked(container);
                        Object glyph = Xp.getAdditionalInstanceField(menu, "zenleza_glyph");
                        Object label = Xp.getAdditionalInstanceField(menu, "zenleza_text");
                        // The label flips at once to the action that will next apply: a locked
                        // task now reads Lock.
                        if (label instanceof TextView) {
                            ((TextView) label).setText(isLocked ? "Lock" : "Unlock");
                        }
                        long delay = 0;
                        if (glyph instanceof Lock) {
                            ((Lock) glyph).animateTo(isLocked ? 0f : 1f);
                            // The 300 ms delay lets the 260 ms glyph animation finish before the
                            // menu is dismissed and the lock changes.
                            delay = 300;
                        }
                        Haptics.tick(tv.getContext());
                        main.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            Xp.callMethod(menu, "dismissTaskMenuView");
                                        } catch (Throwable ignored) {}
                                        toggle(tv, container);
                                    }
                                },
                                delay);
                    } catch (Throwable ignored) {}
                }
            }).size();
        } catch (Throwable ignored) {}
        return n;
    }

    /**
     * Intercepts every path that removes a task: a swipe on a card with a lock is not detached and
     * settles back, a direct dismiss is refused with feedback, dismissTask for ids in partial is
     * swallowed, and clear-all keeps locked tasks.
     */
    private static int dismissHooks() {
        int n = 0;
        try {
            Class<?> ctl = Xp.findClass(
                    "com.android.launcher3.uioverrides.touchcontrollers."
                            + "TaskViewDismissTouchController", cl);
            // On touch down over a card with a lock, allowDetach is cleared for the drag that
            // follows.
            n += Xp.hookAllMethods(ctl, "onControllerInterceptTouchEvent",
                    new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param p) {
                            try {
                                if (!(p.args[0] instanceof MotionEvent)
                                        || ((MotionEvent) p.args[0]).getAction()
                                        != MotionEvent.ACTION_DOWN) {
                                    return;
                                }
                                Object task = Xp.getObjectField(
                                        p.thisObject, "taskBeingDragged");
                                if (task != null && active(task)) {
                                    Xp.setObjectField(
                                            p.thisObject, "allowDetach", Boolean.FALSE);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }).size();

            // The single argument is kept as zenleza_drag and added to initialDisplacement in
            // onDragEnd.
            n += Xp.hookAllMethods(ctl, "onDrag", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    if (p.args.length == 1) {
                        Xp.setAdditionalInstanceField(
                                p.thisObject, "zenleza_drag", p.args[0]);
                    }
                }
            }).size();

            // Before the controller handles the drag end, works out whether the release would have
            // dismissed the card: an upward fling, or an upward drag beyond 20% of dismissLength.
            // Example: dismissLength 1000 with an upward displacement of 250 passes 200, so it
            // counts.
            n += Xp.hookAllMethods(ctl, "onDragEnd", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        View tv = (View) Xp.getObjectField(p.thisObject, "taskBeingDragged");
                        if (tv == null || !active(tv)) {
                            return;
                        }
                        float velocity = (float) p.args[0];
                        boolean triggered = false;
                        Object stored = Xp.getAdditionalInstanceField(
                                p.thisObject, "zenleza_drag");
                        float displacement =
                                ((Number) Xp.getObjectField(p.thisObject, "initialDisplacement"))
                                        .floatValue()
                                + (stored instanceof Float ? (float) stored : 0f);
                        int dismissLength =
                                ((Number) Xp.getObjectField(p.thisObject, "dismissLength"))
                                        .intValue();
                        Object oh = Xp.callMethod(
                                Xp.getObjectField(p.thisObject, "recentsView"),
                                "getPagedOrientationHandler");
                        Object rtl = Xp.getObjectField(p.thisObject, "isRtl");
                        try {
                            triggered = (boolean) Xp.callMethod(
                                    Xp.getObjectField(p.thisObject, "detector"),
                                    "isFling", velocity)
                                    && (boolean) Xp.callMethod(oh, "isGoingUp", velocity, rtl);
                        } catch (Throwable ignored) {}
                        try {
                            triggered |= (boolean) Xp.callMethod(oh, "isGoingUp", displacement, rtl)
                                    && Math.abs(displacement) > dismissLength * 0.2f;
                        } catch (Throwable ignored) {}
                        // The card is stored and refused runs in the after callback, so feedback
                        // follows the controller's own handling; a failed check stores null and
                        // shows nothing.
                        Xp.setAdditionalInstanceField(
                                p.thisObject, "zenleza_tried", triggered ? tv : null);
                    } catch (Throwable ignored) {}
                }

                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    Object tried = Xp.getAdditionalInstanceField(
                            p.thisObject, "zenleza_tried");
                    if (tried instanceof View) {
                        Xp.setAdditionalInstanceField(p.thisObject, "zenleza_tried", null);
                        refused((View) tried);
                    }
                }
            }).size();

            n += Xp.hookAllMethods(cRecents,
                    "runTaskDismissSettlingSpringAnimation", new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                if (p.args.length >= 4
                                        && Boolean.TRUE.equals(p.args[1])
                                        && active(p.args[0])) {
                                    // The second and fourth arguments are set to false and the
                                    // dismissed-task data is rebuilt with 0 as its third value,
                                    // keeping startVelocity, dismissLength and dismissThreshold.
                                    p.args[1] = Boolean.FALSE;
                                    p.args[3] = Boolean.FALSE;
                                    Object data = p.args[2];
                                    if (data != null && cTaskData.isInstance(data)) {
                                        p.args[2] = Xp.newInstance(cTaskData,
                                                ((Number) Xp.getObjectField(data, "startVelocity")).floatValue(),
                                                ((Number) Xp.getObjectField(data, "dismissLength")).intValue(),
                                                0f,
                                                ((Number) Xp.getObjectField(data, "dismissThreshold")).intValue());
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    }).size();

            // A dismiss of a card holding a lock, with a true second argument, is given a null
            // result and answered with refused.
            n += Xp.hookAllMethods(cRecents, "dismissTaskView",
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                if (p.args.length >= 2
                                        && Boolean.TRUE.equals(p.args[1])
                                        && active(p.args[0])) {
                                    p.setResult(null);
                                    refused((View) p.args[0]);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }).size();

            // Ids in partial were just removed by removeTasks with holdSlot; a dismissTask for
            // them with false is given a null result until the 3-second window ends.
            n += Xp.hookAllMethods(cRecents, "dismissTask",
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                if (p.args.length == 2
                                        && p.args[0] instanceof Integer
                                        && Boolean.FALSE.equals(p.args[1])
                                        && partial.contains((int) p.args[0])) {
                                    p.setResult(null);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }).size();

            // Clear-all is taken over only when some card holds a lock; otherwise it runs as
            // usual.
            n += Xp.hookAllMethods(
                    Xp.findClass(QS + "views.RecentsDismissUtils", cl),
                    "dismissAllTasks", new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                if (p.args.length != 0) {
                                    return;
                                }
                                Object recents = Xp.getObjectField(p.thisObject, "recentsView");
                                if (!(recents instanceof View)
                                        || !on(((View) recents).getContext())) {
                                    return;
                                }
                                List<View> views = taskViews(recents);
                                boolean any = false;
                                for (View v : views) {
                                    if (lockedCount(v) > 0) {
                                        any = true;
                                        break;
                                    }
                                }
                                if (!any) {
                                    return;
                                }
                                p.setResult(null);
                                clearUnlocked(recents, views);
                            } catch (Throwable ignored) {}
                        }
                    }).size();
        } catch (Throwable ignored) {}
        return n;
    }

    /**
     * Gives a tick and a toast chosen by what the card holds: one task, all tasks locked, or a
     * mixed pair, where the unlocked half is also split off and removed.
     */
    private static void refused(View tv) {
        List<?> all = containers(tv);
        int total = all.size();
        // Local count; it shadows the static locked set within this method.
        int locked = lockedCount(tv);
        Haptics.tick(tv.getContext());
        if (total <= 1) {
            toast(tv, "App is locked");
        } else if (locked >= total) {
            toast(tv, "Two apps locked");
        } else {
            toast(tv, "App remains locked");
            splitOff(tv, all);
        }
    }

    /**
     * freeIds collects unlocked tasks from cards with nothing locked. partnerIds collects unlocked
     * partners of locked tasks, whose removal holds the slot. Locked tasks themselves are kept.
     */
    private static void clearUnlocked(Object recents, List<View> views) {
        // Calls the static cancel on InteractionJankMonitorWrapper first; any failure is ignored.
        try {
            Xp.callStaticMethod(Xp.findClass(
                            "com.android.systemui.shared.system."
                                    + "InteractionJankMonitorWrapper", cl),
                    "cancel", 139);
        } catch (Throwable ignored) {}

        final List<Integer> freeIds = new ArrayList<>();
        final List<Integer> partnerIds = new ArrayList<>();
        List<View> animate = new ArrayList<>();
        List<View> back = new ArrayList<>();

        final List<View> dim = new ArrayList<>();
        View toastAnchor = null;
        for (View v : views) {
            List<?> cs = containers(v);
            int lockedHere = 0;
            for (Object c : cs) {
                if (isLocked(c)) {
                    lockedHere++;
                }
            }
            for (Object c : cs) {
                if (!isLocked(c)) {
                    int id = taskId(c);
                    // Unlocked tasks on cards without a lock go to freeIds; unlocked partners of
                    // locked tasks go to partnerIds, whose removal holds the slot.
                    if (id >= 0) {
                        (lockedHere > 0 ? partnerIds : freeIds).add(id);
                    }
                }
            }
            // Visibility comes from the recents view where possible, else from isShown with a
            // non-empty visible rectangle.
            boolean shown = true;
            try {
                shown = Boolean.TRUE.equals(Xp.callMethod(recents, "isTaskViewVisible", v));
            } catch (Throwable ignored) {}
            if (!shown) {
                try {
                    shown = v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect());
                } catch (Throwable ignored) {}
            }
            if (shown) {
                animate.add(v);
            }
            if (lockedHere > 0) {

                // Only locked cards at least half on screen are brought back by the first timer.
                boolean whole = shown && onScreen(v) >= 0.5f;
                if (whole) {
                    back.add(v);
                }
                // The toast anchor starts at the first locked card, then moves to any centred
                // locked card, or to a half-visible one when the current anchor is neither centred
                // nor half visible.
                if (toastAnchor == null
                        || isCentred(v)
                        || (whole && !isCentred(toastAnchor) && onScreen(toastAnchor) < 0.5f)) {
                    toastAnchor = v;
                }
                // Unlocked halves of cards holding a lock are faded out with the flight, so only
                // the locked half returns.
                if (lockedHere < cs.size()) {
                    for (Object c : cs) {
                        if (!isLocked(c)) {
                            try {
                                dim.add((View) Xp.callMethod(c, "getTaskContentView"));
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        }
        // Nothing can be removed, so only feedback is given and no card moves.
        if (freeIds.isEmpty() && partnerIds.isEmpty()) {
            try {
                Haptics.tick(((View) recents).getContext());
            } catch (Throwable ignored) {}
            if (toastAnchor != null) {
                toast(toastAnchor, "Cannot dismiss locked apps");
            }
            return;
        }
        try {
            Haptics.click(((View) recents).getContext());
        } catch (Throwable ignored) {}
        final android.view.animation.Interpolator flyOut = new android.view.animation.PathInterpolator(
                0.3f, 0f, 0.1f, 1f);
        // Each shown card flies up by 55% of its height and fades over 200 ms, each starting 25 ms
        // after the previous one; zenleza_cleared lets restore undo this later.
        for (int i = 0; i < animate.size(); i++) {
            final View v = animate.get(i);
            Xp.setAdditionalInstanceField(v, "zenleza_cleared", Boolean.TRUE);
            v.animate().cancel();

            v.animate().translationY(-v.getHeight() * 0.55f).alpha(0f)
                    .setStartDelay(i * 25L).setDuration(200).setInterpolator(flyOut).start();
        }
        final View toastAt = toastAnchor;
        // Fires just after the last flight ends. Example with 4 cards: the last starts at 75 ms
        // and ends at 275 ms; this runs at 230 + 75 = 305 ms, bringing locked cards back from 0.94
        // scale and showing the toast.
        main.postDelayed(new Runnable() {
            public void run() {

                for (View d : dim) {
                    d.setAlpha(0f);
                }
                for (View keep : back) {

                    keep.animate().cancel();
                    keep.setTranslationY(0);
                    keep.setScaleX(0.94f);
                    keep.setScaleY(0.94f);
                    keep.animate().alpha(1f).scaleX(1f).scaleY(1f)
                            .setStartDelay(0).setDuration(190)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator())
                            .start();
                }
                if (toastAt != null) {
                    toast(toastAt, "Cannot dismiss locked apps");
                }
            }
        }, 230 + Math.max(0, animate.size() - 1) * 25L);

        // Runs after the return animation, at 520 ms plus 25 ms per extra card: leaves recents for
        // home, removes tasks 150 ms later, then restores cards and reloads after another 500 ms.
        main.postDelayed(new Runnable() {
            public void run() {

                final Runnable hide = new Runnable() {
                    public void run() {
                        removeTasks(null, freeIds, false);
                        removeTasks(null, partnerIds, true);
                        main.postDelayed(new Runnable() {
                            public void run() {

                                for (View v : taskViews(recents)) {
                                    restore(v);
                                }
                                for (View d : dim) {
                                    d.setAlpha(1f);
                                }
                                try {
                                    Xp.callMethod(recents, "reloadIfNeeded");
                                } catch (Throwable ignored) {}
                            }
                        }, 500);
                    }
                };
                // Home is started from the finish callback; if finishing the recents animation
                // throws, home is started directly.
                try {
                    Xp.callMethod(recents, "finishRecentsAnimation", Boolean.TRUE,
                            Boolean.FALSE, new Runnable() {
                                public void run() {

                                    try {
                                        Xp.callMethod(recents, "startHome");
                                    } catch (Throwable ignored) {}
                                }
                            });
                } catch (Throwable fallback) {

                    try {
                        Xp.callMethod(recents, "startHome");
                    } catch (Throwable ignored) {}
                }
                main.postDelayed(hide, 150);

                // If recents is still shown at more than half opacity 450 ms later, home is
                // started again.
                main.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            View rv = (View) recents;
                            if (rv.isShown() && rv.getAlpha() > 0.5f) {
                                Xp.callMethod(recents, "startHome");
                            }
                        } catch (Throwable ignored) {}
                    }
                }, 450);
            }
        }, 520 + Math.max(0, animate.size() - 1) * 25L);
    }

    /**
     * Undoes clearUnlocked's flight on a marked card; unmarked cards are left alone.
     */
    private static void restore(View tv) {
        if (!Boolean.TRUE.equals(Xp.getAdditionalInstanceField(tv, "zenleza_cleared"))) {
            return;
        }
        Xp.setAdditionalInstanceField(tv, "zenleza_cleared", null);
        tv.animate().cancel();
        tv.setAlpha(1f);
        tv.setTranslationY(0);
        tv.setScaleX(1f);
        tv.setScaleY(1f);
    }

    /**
     * Fraction of the view's transformed rectangle that lies within the display. The rectangle is
     * mapped through each ancestor's matrix and scroll up to the root, then moved to screen
     * coordinates with the root's location. Example: a 400x800 card with its left edge at −200
     * keeps 200 of 400 columns, giving 0.5. Errors return 1, treating the view as fully visible.
     */
    static float onScreen(View v) {
        try {
            if (v.getWidth() <= 0 || v.getHeight() <= 0) {
                return 0f;
            }
            android.graphics.RectF r = new android.graphics.RectF(
                    0, 0, v.getWidth(), v.getHeight());
            View c = v;
            while (true) {
                c.getMatrix().mapRect(r);
                r.offset(c.getLeft(), c.getTop());
                if (!(c.getParent() instanceof View)) {
                    break;
                }
                c = (View) c.getParent();
                r.offset(-c.getScrollX(), -c.getScrollY());
            }
            int[] loc = new int[2];
            c.getLocationOnScreen(loc);
            r.offset(loc[0] - c.getLeft(), loc[1] - c.getTop());
            float area = r.width() * r.height();
            if (area <= 0f) {
                return 0f;
            }
            android.util.DisplayMetrics dm = v.getResources().getDisplayMetrics();
            float w = Math.max(0f, Math.min(r.right, dm.widthPixels)
                    - Math.max(r.left, 0f));
            float h = Math.max(0f, Math.min(r.bottom, dm.heightPixels)
                    - Math.max(r.top, 0f));
            return Math.min(1f, w * h / area);
        } catch (Throwable t) {
            return 1f;
        }
    }

    /**
     * True when the card's scaled centre is within a quarter of the display width from its middle;
     * with 1080 pixels that is between 270 and 810.
     */
    private static boolean isCentred(View v) {
        try {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            float width = v.getResources().getDisplayMetrics().widthPixels;
            float c = loc[0] + v.getWidth() * scaleOf(v) / 2f;
            return Math.abs(c - width / 2f) < width * 0.25f;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Removes the unlocked half of a mixed pair: it slides off and fades, the locked half glides
     * to the pair's centre, and the unlocked task is removed with its slot held. Without both a
     * locked and an unlocked half, or with no task id to remove, nothing happens.
     */
    private static void splitOff(View tv, List<?> halves) {
        Object keep = null;
        Object go = null;
        // With more than two containers the last locked and last unlocked ones win.
        for (Object c : halves) {
            if (isLocked(c)) {
                keep = c;
            } else {
                go = c;
            }
        }
        if (keep == null || go == null) {
            return;
        }
        final int goId = taskId(go);
        if (goId < 0) {
            return;
        }
        try {
            View keepView = (View) Xp.callMethod(keep, "getTaskContentView");
            View goView = (View) Xp.callMethod(go, "getTaskContentView");
            Xp.setAdditionalInstanceField(tv, "zenleza_split_off", Boolean.TRUE);

            float top = Math.min(keepView.getY(), goView.getY());
            float bot = Math.max(keepView.getY() + keepView.getHeight(), goView.getY() + goView.getHeight());
            float l = Math.min(keepView.getX(), goView.getX());
            float r = Math.max(keepView.getX() + keepView.getWidth(), goView.getX() + goView.getWidth());
            final float cx = (l + r) / 2f;
            final float cy = (top + bot) / 2f;
            final android.view.animation.Interpolator ease =
                    new android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f);

            // Opposite z translations keep the locked half drawn above the half sliding under it.
            keepView.setTranslationZ(2f);
            goView.setTranslationZ(-2f);

            try {
                View chip = (View) Xp.callMethod(go, "getIconView");
                if (chip != null) {
                    chip.animate().alpha(0f).setDuration(160).start();
                    Xp.setAdditionalInstanceField(tv, "zenleza_chip", chip);
                }
            } catch (Throwable ignored) {}

            // A lower unlocked half slides up behind the locked one, shrinking toward its top
            // edge; an upper one slides up by 60% of the pair's height.
            if (goView.getY() > keepView.getY()) {

                goView.setPivotX(goView.getWidth() / 2f);
                goView.setPivotY(0f);
                goView.animate()
                        .translationYBy(keepView.getY() - goView.getY())
                        .scaleX(0.9f).scaleY(0.9f).alpha(0f)
                        .setDuration(300).setInterpolator(ease).start();
            } else {

                goView.animate()
                        .translationYBy(-((bot - top) * 0.6f))
                        .alpha(0f)
                        .setDuration(240).setInterpolator(ease).start();
            }

            // The pair's union size is passed as height then width, so prepare builds a card that
            // fills the space the pair occupied.
            prepare(keep, Math.round(bot - top), Math.round(r - l));
            keepView.animate()
                    .translationXBy(cx - (keepView.getX() + keepView.getWidth() / 2f))
                    .translationYBy(cy - (keepView.getY() + keepView.getHeight() / 2f))
                    .setStartDelay(60)
                    .setDuration(320).setInterpolator(ease).start();
        } catch (Throwable ignored) {}
        final Object recents = recentsOf(tv);
        final Runnable drop = new Runnable() {
            public void run() {
                removeTasks(recents, Collections.singletonList(goId), true);
            }
        };
        // If the card is the running task, recents switches to a screenshot and finishes its
        // animation before removal; otherwise removal simply waits 380 ms.
        boolean full = false;
        try {
            full = Boolean.TRUE.equals(Xp.callMethod(tv, "isRunningTask"));
        } catch (Throwable ignored) {}

        if (full && recents != null) {
            main.postDelayed(new Runnable() {
                public void run() {
                    try {
                        Xp.callMethod(recents, "switchToScreenshot", new Runnable() {
                            public void run() {
                                try {
                                    Xp.callMethod(recents, "finishRecentsAnimation",
                                            Boolean.TRUE, Boolean.FALSE, drop);
                                } catch (Throwable ignored) {
                                    drop.run();
                                }
                            }
                        });
                    } catch (Throwable fallback) {

                        drop.run();
                    }
                }
            }, 380);
        } else {
            main.postDelayed(drop, 380);
        }
    }

    /**
     * Removes tasks on worker. holdSlot adds the ids to partial for 3 seconds so the dismissTask
     * callback swallows follow-up calls for them. With a recents view, reloads are scheduled at
     * 350 ms when holding the slot or 900 ms otherwise, then at 900 and 1600 ms. An empty list
     * does nothing.
     */
    private static void removeTasks(final Object recents, final List<Integer> ids, boolean holdSlot) {
        if (ids.isEmpty()) {
            return;
        }
        if (holdSlot) {
            partial.addAll(ids);
        }
        worker.execute(new Runnable() {
            public void run() {
                try {
                    Object am = Xp.callStaticMethod(
                            Xp.findClass(
                                    "com.android.systemui.shared.system.ActivityManagerWrapper", cl),
                            "getInstance");
                    for (int id : ids) {
                        Xp.callMethod(am, "removeTask", id);
                    }
                } catch (Throwable ignored) {}
            }
        });
        if (recents != null) {
            final Runnable reload = new Runnable() {
                public void run() {
                    try {
                        Xp.callMethod(recents, "reloadIfNeeded");
                    } catch (Throwable ignored) {}
                }
            };
            main.postDelayed(reload, holdSlot ? 350 : 900);
            main.postDelayed(reload, 900);
            main.postDelayed(reload, 1600);
        }
        if (holdSlot) {
            main.postDelayed(new Runnable() {
                public void run() {
                    partial.removeAll(ids);
                }
            }, 3000);
        }
    }

    /**
     * Keeps badges in step with each TaskView's life: created on bind, faded with modalness,
     * dropped on recycle, and tapped through the launcher's touch dispatch.
     */
    private static int badgeHooks() {
        int n = 0;
        try {
            n += Xp.hookAllMethods(cTaskView, "onBind", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {

                    final View tv = (View) p.thisObject;
                    // Posted so refresh runs once the bind has finished and the card is laid out.
                    tv.post(new Runnable() {
                        public void run() {
                            refresh(tv, null);
                        }
                    });
                }
            }).size();
            n += Xp.hookAllMethods(cTaskView, "setModalness", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    try {
                        if (p.args.length != 1 || !(p.args[0] instanceof Float)) {
                            return;
                        }
                        // Badges fade as modalness rises, 1 − modal clamped to 0..1, through
                        // transition alpha so their own alpha animations are untouched.
                        float modal = Math.max(0f, Math.min(1f, (float) p.args[0]));
                        ViewGroup tv = (ViewGroup) p.thisObject;
                        for (int i = 0; i < tv.getChildCount(); i++) {
                            if (tv.getChildAt(i) instanceof Badge) {
                                transitionAlpha(tv.getChildAt(i), 1f - modal);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }).size();
            n += Xp.hookAllMethods(cTaskView, "onRecycle", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param p) {
                    reset((View) p.thisObject);
                }
            }).size();

            // One callback serves both targets: for an Activity the decor view is the coordinate
            // root, for a view the view itself, and without either tap falls back to raw screen
            // coordinates. A true result marks the event as handled.
            Xp.Callback tapHook = new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        if (badges.isEmpty()
                                || p.args.length != 1
                                || !(p.args[0] instanceof MotionEvent)) {
                            return;
                        }
                        View decor;
                        if (p.thisObject instanceof android.app.Activity) {
                            try {
                                decor = ((android.app.Activity) p.thisObject).getWindow().getDecorView();
                            } catch (Throwable t) {
                                decor = null;
                            }
                        } else if (p.thisObject instanceof View) {
                            decor = (View) p.thisObject;
                        } else {
                            decor = null;
                        }
                        if (tap((MotionEvent) p.args[0], decor)) {
                            p.setResult(Boolean.TRUE);
                        }
                    } catch (Throwable ignored) {}
                }
            };
            // BaseDragLayer is used only when no Launcher dispatchTouchEvent could be registered.
            int size = Xp.hookAllMethods(
                    Xp.findClass("com.android.launcher3.Launcher", cl),
                    "dispatchTouchEvent", tapHook).size();
            if (size == 0) {
                size = Xp.hookAllMethods(
                        Xp.findClass(
                                "com.android.launcher3.views.BaseDragLayer", cl),
                        "dispatchTouchEvent", tapHook).size();
            }
            n += size;
        } catch (Throwable ignored) {}
        return n;
    }

    /**
     * Makes the badges match the lock state, one slot per container. When unlockedId names the
     * identity just unlocked, its badge animates out instead of vanishing. Slots from the
     * container count up to 2 are removed.
     */
    static void refresh(View tv, String unlockedId) {
        try {
            if (!(tv instanceof ViewGroup) || !tv.isAttachedToWindow()) {
                return;
            }
            // ok false removes every badge on the card; load runs regardless so locked is filled
            // before it is read.
            boolean ok = on(tv.getContext());
            load(tv.getContext());
            List<?> cs = containers(tv);
            for (int i = 0; i < cs.size(); i++) {
                Object c = cs.get(i);
                String id = identity(c);
                Badge badge = badgeFor(tv, i);
                boolean want = ok && id != null && locked.contains(id);
                if (want) {
                    if (badge == null) {
                        badge = new Badge(tv.getContext(), c, i);
                        ((ViewGroup) tv).addView(badge,
                                new FrameLayout.LayoutParams(badge.size, badge.size, Gravity.TOP | Gravity.LEFT));
                        ((ViewGroup) tv).setClipChildren(false);
                        badges.put(badge, Boolean.TRUE);
                        badge.follow(tv);
                        // The pop-in plays only once per lock, since fresh loses the id here.
                        if (fresh.remove(id)) {
                            badge.popIn();
                        } else {
                            badge.place();
                        }
                    } else {
                        // An existing badge may sit on a recycled card, so its container is
                        // updated before placing.
                        badge.container = c;
                        badge.place();
                    }
                } else if (badge != null) {
                    // Only the badge whose owner matches the unlocked id pops out; others vanish
                    // at once.
                    if (unlockedId != null && unlockedId.equals(badge.owner)) {
                        badge.popOut();
                    } else {
                        badge.remove();
                    }
                }
                // owner records the identity currently shown in this slot, for the next unlock.
                if (badge != null) {
                    badge.owner = id;
                }
            }

            // Clears leftover badges in slots from the container count up to 2.
            for (int i = cs.size(); i < 3; i++) {
                Badge b = badgeFor(tv, i);
                if (b != null) {
                    b.remove();
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Badges already leaving are skipped, so a badge popping out never blocks a new one in the
     * same slot.
     */
    private static Badge badgeFor(View tv, int slot) {
        ViewGroup vg = (ViewGroup) tv;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof Badge && ((Badge) v).slot == slot && !((Badge) v).leaving) {
                return (Badge) v;
            }
        }
        return null;
    }

    /**
     * Recycled cards lose their badges and any cleared-state transforms; a split-off card also
     * gets its chip and task views back to rest.
     */
    private static void reset(View tv) {
        try {
            ViewGroup vg = (ViewGroup) tv;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                if (vg.getChildAt(i) instanceof Badge) {
                    ((Badge) vg.getChildAt(i)).remove();
                }
            }
            restore(tv);
            if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                    tv, "zenleza_split_off"))) {
                Xp.setAdditionalInstanceField(tv, "zenleza_split_off", null);
                Object chip = Xp.getAdditionalInstanceField(tv, "zenleza_chip");
                Xp.setAdditionalInstanceField(tv, "zenleza_chip", null);
                if (chip instanceof View) {
                    ((View) chip).animate().cancel();
                    ((View) chip).setAlpha(1f);
                }
                for (Object c : containers(tv)) {
                    try {
                        View x = (View) Xp.callMethod(c, "getTaskContentView");
                        x.animate().cancel();
                        x.setAlpha(1f);
                        x.setScaleX(1f);
                        x.setScaleY(1f);
                        x.setTranslationX(0f);
                        x.setTranslationY(0f);
                        x.setTranslationZ(0f);
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Round lock badge added to a TaskView, positioned by translation relative to its task's
     * content view; it tracks a slot index and the identity it represents.
     */
    static final class Badge extends View {
        String owner;
        final int slot;
        boolean leaving;

        private android.view.ViewTreeObserver.OnPreDrawListener follower;

        /**
         * place runs before every frame, so the badge follows its task through scrolling, scaling
         * and animation.
         */
        void follow(final View tv) {
            follower = new android.view.ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    place();
                    return true;
                }
            };
            getViewTreeObserver().addOnPreDrawListener(follower);
        }
        final int size;
        final Lock glyph;

        final GradientDrawable round = new GradientDrawable();

        Badge(Context ctx, Object container, int slot) {
            super(ctx);
            this.container = container;
            this.slot = slot;
            float dp = ctx.getResources().getDisplayMetrics().density;
            // 36 dp across; at density 3 that is 108 pixels.
            size = Math.round(36 * dp);
            boolean dark = FrostedSurface.dark(ctx);
            boolean superDark = SuperDark.inEffect(ctx);
            // Black with a faint white outline in super dark, otherwise a dark or light fill, with
            // a matching glyph colour.
            int bg = superDark ? 0xff000000
                    : dark ? 0xff2b2930 : 0xfffdf7fa;
            int fg = superDark ? 0xffe6e0e9
                    : dark ? 0xffe6e0e9 : 0xff1d1b20;
            round.setShape(GradientDrawable.OVAL);
            round.setColor(bg);
            if (superDark) {

                round.setStroke(Math.max(1, Math.round(dp)), 0x40ffffff);
            }
            setBackground(round);
            glyph = new Lock(fg, 1f);
            // Registered as callback so the glyph's invalidateSelf during animateTo redraws this
            // badge.
            glyph.setCallback(this);
            setElevation(3 * dp);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription("Locked");
        }

        /**
         * Lets the glyph's invalidations through, which View only accepts for drawables it knows.
         */
        @Override
        protected boolean verifyDrawable(android.graphics.drawable.Drawable who) {
            return who == glyph || super.verifyDrawable(who);
        }

        Object container;

        @Override
        protected void onDraw(Canvas canvas) {
            // The glyph is inset by a quarter of the size on each side; at 108 pixels it is drawn
            // in the middle 54.
            int p = Math.round(size * 0.25f);
            glyph.setBounds(p, p, size - p, size - p);
            glyph.draw(canvas);
        }

        /**
         * Places the badge beside its task's content view in the parent's coordinates. The icon
         * chip's rotation decides the side: around 90 degrees to the right, around 270 to the
         * left, both turned to match, else above or below.
         */
        void place() {
            try {
                View tv = (View) getParent();
                if (tv == null || container == null) {
                    return;
                }
                View area = (View) Xp.callMethod(container, "getTaskContentView");
                float dp = getResources().getDisplayMetrics().density;
                float x = area.getX() + area.getWidth() / 2f - size / 2f;
                float y;
                float angle = 0f;
                try {
                    View chip = (View) Xp.callMethod(container, "getIconView");
                    if (chip != null) {
                        // Normalises any rotation into 0..360; −90 becomes 270.
                        angle = ((chip.getRotation() % 360) + 360) % 360;
                    }
                } catch (Throwable ig) {}
                if (angle > 45 && angle < 135) {

                    x = area.getX() + area.getWidth() + 10 * dp;
                    y = area.getY() + area.getHeight() / 2f - size / 2f;
                    if (getRotation() != 90f) {
                        setRotation(90f);
                    }
                } else if (angle > 225 && angle < 315) {

                    x = area.getX() - 10 * dp - size;
                    y = area.getY() + area.getHeight() / 2f - size / 2f;
                    if (getRotation() != 270f) {
                        setRotation(270f);
                    }
                } else {
                    if (getRotation() != 0f) {
                        setRotation(0f);
                    }

                    // Side-by-side pairs keep every badge above its task
                    boolean sharedRow = false;
                    for (Object c : containers(tv)) {
                        if (c == container) {
                            continue;
                        }
                        View their = (View) Xp.callMethod(c, "getTaskContentView");
                        if (their != null && Math.abs(their.getY() - area.getY()) < area.getHeight() / 2f) {
                            sharedRow = true;
                        }
                    }
                    // Above the task for slot 0 or side-by-side pairs; a second task stacked below
                    // the first gets its badge under its area.
                    y = slot == 0 || sharedRow
                            ? area.getY() - size - 10 * dp
                            : area.getY() + area.getHeight() + 10 * dp;
                }
                // place runs every frame, so translations are written only when they change.
                if (getTranslationX() != x) {
                    setTranslationX(x);
                }
                if (getTranslationY() != y) {
                    setTranslationY(y);
                }
            } catch (Throwable ignored) {}
        }

        /**
         * Hit circle centred on the badge in decor coordinates, with radius half the scaled width
         * plus 10 dp. Example: 108 pixels at scale 0.8 and density 3 reaches 43.2 + 30 = 73.2
         * pixels. False when decor is not an ancestor.
         */
        boolean hitIn(View decor, float px, float py) {
            float[] c = centreIn(this, decor);
            if (c == null) {
                return false;
            }
            float s = scaleOf(this);
            float halfW = getWidth() * s / 2f;
            float reach = halfW + 10f * getResources().getDisplayMetrics().density;
            float dx = px - c[0];
            float dy = py - c[1];
            return dx * dx + dy * dy <= reach * reach;
        }

        /**
         * Same test in raw screen coordinates, used when no decor view is known.
         */
        boolean hit(float rx, float ry) {
            float[] c = centreOnScreen(this);
            float s = scaleOf(this);
            float halfW = getWidth() * s / 2f;
            float reach = halfW + 10f * getResources().getDisplayMetrics().density;
            float dx = rx - c[0];
            float dy = ry - c[1];
            return dx * dx + dy * dy <= reach * reach;
        }

        void popIn() {
            place();
            setScaleX(0.4f);
            setScaleY(0.4f);
            setAlpha(0f);
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(320)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.6f))
                    .start();
        }

        /**
         * Leaves badges at once so taps ignore it, opens the glyph, grows to 1.12 over 170 ms,
         * then after 160 ms shrinks and fades over 230 ms and removes itself.
         */
        void popOut() {
            leaving = true;
            badges.remove(this);
            glyph.animateTo(0f);
            animate().cancel();

            animate().scaleX(1.12f).scaleY(1.12f).setDuration(170)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator a) {
                            animate().setListener(null);
                            animate().scaleX(0.3f).scaleY(0.3f).alpha(0f)
                                    .setStartDelay(160).setDuration(230)
                                    .setInterpolator(new android.view.animation.AnticipateInterpolator(1.2f))
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator b) {
                                            remove();
                                        }
                                    })
                                    .start();
                        }
                    })
                    .start();
        }

        /**
         * Detaches the badge completely: leaves tracking, stops following frames, drops pending
         * listeners and leaves its parent. Safe to call twice, as later steps check their state.
         */
        void remove() {
            leaving = true;
            badges.remove(this);
            try {
                if (follower != null) {
                    getViewTreeObserver().removeOnPreDrawListener(follower);
                }
            } catch (Throwable ignored) {}
            follower = null;
            animate().setListener(null).cancel();
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }
    }

    /**
     * Product of scaleY up the parent chain; X scale is assumed to match.
     */
    static float scaleOf(View v) {
        float s = 1f;
        View c = v;
        while (c instanceof View) {
            s *= c.getScaleY();
            c = c.getParent() instanceof View ? (View) c.getParent() : null;
        }
        return s;
    }

    /**
     * Maps the centre through each view's matrix, position and parent scroll up to the root, then
     * adds the root's screen location.
     */
    static float[] centreOnScreen(View v) {
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        View c = v;
        while (true) {
            android.graphics.Matrix m = c.getMatrix();
            float[] pt = {x, y};
            m.mapPoints(pt);
            x = pt[0] + c.getLeft();
            y = pt[1] + c.getTop();
            if (!(c.getParent() instanceof View)) {
                break;
            }
            c = (View) c.getParent();
            x -= c.getScrollX();
            y -= c.getScrollY();
        }
        int[] loc = new int[2];
        try {
            c.getLocationOnScreen(loc);
        } catch (Throwable ignored) {}
        return new float[]{x + loc[0], y + loc[1]};
    }

    /**
     * Effective opacity: view alpha times transition alpha multiplied up the chain; tap skips
     * badges under 0.5.
     */
    static float seen(View v) {
        float a = 1f;
        Object c = v;
        while (c instanceof View) {
            View ev = (View) c;
            a *= ev.getAlpha() * transitionAlpha(ev);
            c = ev.getParent();
        }
        return a;
    }

    private static java.lang.reflect.Method setTransitionAlpha;
    private static java.lang.reflect.Method getTransitionAlpha;

    /**
     * Transition alpha is reached by reflection and the Method is cached; failures are ignored.
     */
    static void transitionAlpha(View v, float a) {
        try {
            java.lang.reflect.Method m = setTransitionAlpha;
            if (m == null) {
                m = View.class.getMethod("setTransitionAlpha", float.class);
                setTransitionAlpha = m;
            }
            m.invoke(v, a);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns 1 when the getter cannot be called, so seen counts the view as fully opaque.
     */
    static float transitionAlpha(View v) {
        try {
            java.lang.reflect.Method m = getTransitionAlpha;
            if (m == null) {
                m = View.class.getMethod("getTransitionAlpha");
                getTransitionAlpha = m;
            }
            return (float) m.invoke(v);
        } catch (Throwable t) {
            return 1f;
        }
    }

    /**
     * Like centreOnScreen but stops at root; null when root is not an ancestor of v.
     */
    static float[] centreIn(View v, View root) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        View c = v;
        while (c != root) {
            float[] pt = {x, y};
            c.getMatrix().mapPoints(pt);
            x = pt[0] + c.getLeft();
            y = pt[1] + c.getTop();
            if (!(c.getParent() instanceof View)) {
                return null;
            }
            c = (View) c.getParent();
            x -= c.getScrollX();
            y -= c.getScrollY();
        }
        return new float[]{x, y};
    }

    /**
     * Touch down on a visible badge claims the gesture and presses the badge; later events of that
     * gesture are consumed until up or cancel. A release within 24 dp of the down point toggles
     * the badge's lock, for example 72 pixels at density 3; cancel only restores the scale.
     */
    private static boolean tap(MotionEvent ev, View decor) {
        int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            pressed = null;
            for (View v : new java.util.ArrayList<>(badges.keySet())) {
                if (!(v instanceof Badge) || !v.isShown() || ((Badge) v).leaving) {
                    continue;
                }
                if (seen(v) < 0.5f) {
                    continue;
                }
                boolean near = decor != null
                        ? ((Badge) v).hitIn(decor, ev.getX(), ev.getY())
                        : ((Badge) v).hit(ev.getRawX(), ev.getRawY());
                if (near) {
                    pressed = (Badge) v;
                    break;
                }
            }
            if (pressed == null) {
                return false;
            }
            downX = ev.getX();
            downY = ev.getY();
            pressed.animate().scaleX(0.9f).scaleY(0.9f).setDuration(90).start();
            return true;
        }
        if (pressed == null) {
            return false;
        }
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            Badge b = pressed;
            pressed = null;
            b.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            float slop = 24 * b.getResources().getDisplayMetrics().density;
            boolean still = Math.abs(ev.getX() - downX) < slop
                    && Math.abs(ev.getY() - downY) < slop;
            if (act == MotionEvent.ACTION_UP && still) {
                View tv = b.getParent() instanceof View ? (View) b.getParent() : null;
                Haptics.tick(b.getContext());

                if (tv != null && b.container != null) {
                    toggle(tv, b.container);
                }
            }
        }
        return true;
    }

    static void toast(View tv, String text) {
        try {
            // The pill goes into the current activity's drag layer; with no activity or layer
            // nothing is shown.
            android.app.Activity act = LauncherFeatures.activity.get();
            if (act == null) {
                return;
            }
            ViewGroup dragLayer = (ViewGroup) Xp.callMethod(act, "getDragLayer");
            if (dragLayer == null) {
                return;
            }
            if (shown != null) {
                TextView old = shown;
                shown = null;
                old.animate().setListener(null).cancel();
                if (old.getParent() != null) {
                    ((ViewGroup) old.getParent()).removeView(old);
                }
            }
            Context ctx = dragLayer.getContext();
            float dp = ctx.getResources().getDisplayMetrics().density;

            final TextView pill = new TextView(ctx);
            pill.setText(text);
            pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            pill.setSingleLine(true);
            pill.setGravity(Gravity.CENTER);
            pill.setPaddingRelative(Math.round(16 * dp), Math.round(10 * dp),
                    Math.round(16 * dp), Math.round(10 * dp));
            try {
                pill.setTypeface(android.graphics.Typeface.create(
                        "google-sans-text-medium", android.graphics.Typeface.NORMAL));
            } catch (Throwable ignored) {}

            boolean dark = FrostedSurface.dark(ctx);
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(100 * dp);
            bg.setColor(dark ? 0xff36343b : 0xffece6f0);
            pill.setBackground(bg);
            pill.setTextColor(dark ? 0xffe6e0e9 : 0xff1d1b20);

            dragLayer.addView(pill, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.LEFT));
            if (SurfaceStyle.restyled(ctx)) {
                try {
                    PillFrost.apply(pill, pill, true);
                } catch (Throwable ignored) {}
            }
            pill.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            int[] at = new int[2];
            int[] origin = new int[2];
            tv.getLocationOnScreen(at);
            dragLayer.getLocationOnScreen(origin);
            float s = scaleOf(tv);
            // Horizontal centre of the card in drag-layer coordinates, scaled; an off-screen card
            // centres the pill on the layer instead.
            float centre = at[0] - origin[0] + tv.getWidth() * s / 2f;
            float taskTop = at[1] - origin[1];
            boolean visible = onScreen(tv) >= 0.5f;
            if (!visible) {
                centre = dragLayer.getWidth() / 2f;
            }
            // Keeps the pill 16 dp inside the layer edges. Example: a 200 pixel pill at density 3
            // gives half 148, so its centre stays between 148 and width − 148.
            float half = pill.getMeasuredWidth() / 2f + 16 * dp;
            if (dragLayer.getWidth() > half * 2f) {
                centre = Math.max(half, Math.min(dragLayer.getWidth() - half, centre));
            }
            final List<Badge> hidden = new ArrayList<>();

            int turn = turnOf(tv);
            if (turn != 0) {
                // Rotated tasks get the pill turned alongside them in the free side space
                float taskLeft = at[0] - origin[0];
                float taskRight = taskLeft + tv.getWidth() * s;
                // At 90 degrees the pill sits midway through the space left of the card, at 270
                // right of it, moved 14 dp further out.
                float midX = turn == 90
                        ? (taskLeft + 0f) / 2f
                        : (taskRight + dragLayer.getWidth()) / 2f;
                midX += turn == 90 ? -14 * dp : 14 * dp;
                float halfHeight = pill.getMeasuredHeight() / 2f;
                float clampedX = Math.max(halfHeight + 8 * dp,
                        Math.min(dragLayer.getWidth() - halfHeight - 8 * dp, midX));

                // When the side space is narrower than the pill's height plus 8 dp, the pill is
                // pressed against the screen edge instead.
                float room = turn == 90 ? taskLeft : dragLayer.getWidth() - taskRight;
                boolean squeezed = room < pill.getMeasuredHeight() + 8 * dp;
                if (squeezed) {
                    clampedX = turn == 90
                            ? pill.getMeasuredHeight() / 2f + 8 * dp
                            : dragLayer.getWidth() - pill.getMeasuredHeight() / 2f - 8 * dp;
                }
                float midY = dragLayer.getHeight() / 2f;

                int ml = 0, mt = 0;
                if (pill.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ml = ((ViewGroup.MarginLayoutParams) pill.getLayoutParams()).leftMargin;
                    mt = ((ViewGroup.MarginLayoutParams) pill.getLayoutParams()).topMargin;
                }
                pill.setRotation(turn);
                // After rotation, the measured height is the width on screen, which is why
                // halfHeight clamps the x position.
                pill.setTranslationX(clampedX - pill.getMeasuredWidth() / 2f - ml);
                pill.setTranslationY(midY - pill.getMeasuredHeight() / 2f - mt);
                pill.setAlpha(0f);
                pill.setScaleX(0.92f);
                pill.setScaleY(0.92f);
                pill.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160)
                        .setInterpolator(new android.view.animation.DecelerateInterpolator())
                        .start();
                shown = pill;
                // After 2500 ms the pill fades over 200 ms and removes itself, clearing shown only
                // if no newer pill replaced it.
                pill.postDelayed(new Runnable() {
                    public void run() {
                        pill.animate().alpha(0f).setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator a) {
                                        if (pill.getParent() != null) {
                                            ((ViewGroup) pill.getParent()).removeView(pill);
                                        }
                                        if (shown == pill) {
                                            shown = null;
                                        }
                                    }
                                })
                                .start();
                    }
                }, 2500);
                return;
            }
            // By default the pill sits 10 dp above the card.
            float y = taskTop - pill.getMeasuredHeight() - 10 * dp;
            int statusH = 0;
            try {
                statusH = dragLayer.getRootWindowInsets().getSystemWindowInsetTop();
            } catch (Throwable ignored) {}

            // If the card has a visible first badge, the pill goes 6 dp above it when that clears
            // the status bar.
            Badge badge = visible && tv instanceof ViewGroup ? badgeFor(tv, 0) : null;
            if (badge != null) {
                float badgeY = taskTop + badge.getTranslationY() * s;
                float under = badgeY - pill.getMeasuredHeight() - 6 * dp;
                if (under >= statusH + 2 * dp) {
                    y = under;
                } else {
                    // No room above the badge: cover it and hide it while the pill shows
                    y = badgeY + (badge.size * s - pill.getMeasuredHeight()) / 2f;
                    hidden.add(badge);
                    badge.animate().alpha(0f).setDuration(120).start();
                }
            }
            // The pill never rises above the status bar inset plus 2 dp.
            y = Math.max(statusH + 2 * dp, y);
            int ml = 0, mt = 0;
            if (pill.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ml = ((ViewGroup.MarginLayoutParams) pill.getLayoutParams()).leftMargin;
                mt = ((ViewGroup.MarginLayoutParams) pill.getLayoutParams()).topMargin;
            }
            pill.setTranslationX(centre - pill.getMeasuredWidth() / 2f - ml);
            pill.setTranslationY(y - mt);
            pill.setAlpha(0f);
            pill.setScaleX(0.92f);
            pill.setScaleY(0.92f);
            pill.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .start();
            shown = pill;
            pill.postDelayed(new Runnable() {
                public void run() {
                    pill.animate().alpha(0f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator a) {
                                    if (pill.getParent() != null) {
                                        ((ViewGroup) pill.getParent()).removeView(pill);
                                    }
                                    if (shown == pill) {
                                        shown = null;
                                    }
                                }
                            })
                            .start();

                    // Badges hidden under the pill fade back in unless they were removed or are
                    // leaving meanwhile.
                    for (Badge b : hidden) {
                        if (b.getParent() != null && !b.leaving) {
                            b.animate().alpha(1f).setDuration(160).start();
                        }
                    }
                }
            }, 2500);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns 90 or 270 when the first task's icon chip is turned near that angle, else 0; cards
     * without chips count as unrotated.
     */
    static int turnOf(View tv) {
        try {
            for (Object c : containers(tv)) {
                View chip = (View) Xp.callMethod(c, "getIconView");
                if (chip == null) {
                    continue;
                }
                // Only the first task with an icon decides the turn
                float a = ((chip.getRotation() % 360) + 360) % 360;
                if (a > 45 && a < 135) {
                    return 90;
                }
                if (a > 225 && a < 315) {
                    return 270;
                }
                return 0;
            }
        } catch (Throwable ignored) {}
        return 0;
    }
}
