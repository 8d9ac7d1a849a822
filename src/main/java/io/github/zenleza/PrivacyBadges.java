/*
 * Paints a padlock badge over launcher app and folder icons whose keys are locked, and animates it
 * as items are locked, opened, dragged and unlocked. install passes callbacks to Xp for launcher
 * draw, icon-visibility, drag and resume methods. Each draw goes through paint, which keeps one
 * Badge per view, reads lock state from PrivacyLock and PrivacyFolders plus the static open map of
 * temporarily opened keys, and draws a shared Glyph. Relocks are queued from onResume,
 * folderClosed and settled and share pendingClose, so whichever runs first wins. listen registers
 * broadcast receivers and settings observers once, and their changes reach the views through
 * refresh and refreshAll.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The padlock badge the launcher paints over locked apps and folders.
 *
 * The padlock is drawn as one vector path rather than a bitmap, so an open and a
 * closed frame share geometry and the shackle can lift smoothly between them.
 * Icons, drag views and {@link #withPadlock} all draw through {@link Glyph}.
 */
final class PrivacyBadges {
    /** Broadcast announcing that a locked app has been unlocked. */
    static final String ACTION_UNLOCKED = "io.github.zenleza.APP_LOCK_UNLOCKED";
    /**
     * Name under which paint stores a view's Badge with Xp.setAdditionalInstanceField; drawKey
     * treats a non-null value as a badge still on the view, and forget clears it.
     */
    private static final String FIELD = "zenleza_badge";

    /**
     * Badge edge as a fraction of the icon size: a 120 px icon gets a 45.6 px padlock when fully
     * shown, and withPadlock shrinks it further by 0.92.
     */
    private static final float SIZE = 0.38f;

    /**
     * Keys opened for now by unlocked() while they stay in the locked sets; the value is always
     * TRUE, so the map works as a concurrent set. relock and screen-off remove entries.
     */
    private static final Map<String, Boolean> open = new ConcurrentHashMap<>();
    /**
     * Key to the uptime at which the settings observer first saw it locked; paint grows a new
     * badge in from zero when that time is under 2.5 seconds old.
     */
    private static final Map<String, Long> fresh = new ConcurrentHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Views that have painted a badge, held as weak keys so detached views can be collected;
     * refresh invalidates each one.
     */
    private static final Map<View, Boolean> drawn = Collections.synchronizedMap(new WeakHashMap<View, Boolean>());
    /**
     * Set once listen has registered; reset to false if registration throws, so a later paint
     * tries again.
     */
    private static boolean listening;
    /**
     * Locked packages and folder ids from the last observer pass, diffed against the new sets to
     * fill fresh and leaving.
     */
    private static Set<String> lastApps = Collections.emptySet();
    private static Set<String> lastFolders = Collections.emptySet();
    /**
     * One cached Glyph per look, built lazily by glyph().
     */
    private static Glyph lightGlyph;
    private static Glyph darkGlyph;
    /**
     * Key to the uptime at which it dropped out of the locked sets; drawKey keeps drawing such a
     * key for up to three seconds so its badge can open and fade.
     */
    private static final Map<String, Long> leaving = new ConcurrentHashMap<>();
    private static final Rect bounds = new Rect();

    private PrivacyBadges() {
    }

    static void install(ClassLoader cl) {
        try {
            // Each of the three try blocks stands alone, so a launcher missing one of these
            // classes still gets the other behaviour.
            Class<?> btv = Xp.findClass("com.android.launcher3.BubbleTextView", cl);
            // Paint from the running-app indicator; builds without it fall back to onDraw.
            Xp.Callback paintHook = new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        drawOnApp((View) param.thisObject, (Canvas) param.args[0]);
                    } catch (Throwable ignored) {
                    }
                }
            };
            // The onDraw fallback is used only when the lookup for
            // drawRunningAppIndicatorIfNecessary returns an empty collection, so the badge is
            // painted from one of the two, not both.
            if (Xp.hookAllMethods(btv, "drawRunningAppIndicatorIfNecessary", paintHook).size() == 0) {
                Xp.hookAllMethods(btv, "onDraw", paintHook);

            }
            // A single true argument means the icon is shown again; settled may then start a
            // relock that pendingClose holds.
            Xp.hookAllMethods(btv, "setIconVisible", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    if (param.args.length == 1 && Boolean.TRUE.equals(param.args[0])) {
                        settled((View) param.thisObject);
                    }
                }
            });

            // Folder badges are drawn from dispatchDraw and sized from the preview bounds in
            // drawOnFolder.
            Class<?> folder = Xp.findClass("com.android.launcher3.folder.FolderIcon", cl);
            Xp.hookAllMethods(folder, "dispatchDraw", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        drawOnFolder((View) param.thisObject, (Canvas) param.args[0]);
                    } catch (Throwable ignored) {
                    }
                }
            });
            // Once the icon is visible again, a pending relock may go ahead.
            Xp.hookAllMethods(folder, "setIconVisible", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    if (param.args.length == 1 && Boolean.TRUE.equals(param.args[0])) {
                        settled((View) param.thisObject);
                    }
                }
            });
        } catch (Throwable ignored) {
        }

        // Track drags of locked items, so the badge fades off the drag view and
        // grows back in after the drop.
        try {
            Class<?> dc = Xp.findClass("com.android.launcher3.dragndrop.DragController", cl);
            // dragStarted needs startDrag's result, the drag view, which is only available in an
            // after-callback.
            Xp.hookAllMethods(dc, "startDrag", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        dragStarted(param);
                    } catch (Throwable ignored) {
                    }
                }
            });
            // One callback serves both endDrag classes; the dragging check means a drop is stamped
            // once even if both run for the same drag.
            Xp.Callback endHook = new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    if (dragging) {
                        dragging = false;
                        // droppedAt lets paint grow the badge back in when the icon next draws
                        // within 2.5 seconds of the drop.
                        droppedAt = SystemClock.uptimeMillis();
                    }
                }
            };
            Xp.hookAllMethods(dc, "endDrag", endHook);
            // endDrag may also be overridden in LauncherDragController.
            Xp.hookAllMethods(
                    Xp.findClass("com.android.launcher3.dragndrop.LauncherDragController", cl),
                    "endDrag", endHook);

        } catch (Throwable ignored) {
        }
        // Schedule relocks of unlocked apps whenever the launcher comes back.
        try {
            Class<?> launcher = Xp.findClass("com.android.launcher3.Launcher", cl);
            Xp.hookAllMethods(launcher, "onResume", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                        onResume((Activity) param.thisObject);
                    } catch (Throwable ignored) {
                    }
                }
            });
            Xp.hookAllMethods(launcher, "onPause", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    // Clearing resumed and bumping resumeGen makes every 900 ms relock queued by
                    // the last onResume see a stale generation and skip; settled also refuses app
                    // relocks while paused.
                    resumed = false;
                    resumeGen++;
                }
            });

        } catch (Throwable ignored) {
        }
    }

    /**
     * Drag state written by the DragController callbacks and read in paint: dragKey is the locked
     * key being dragged, dragGen counts drags of locked items, droppedAt is the uptime of the last
     * drop.
     */
    private static volatile boolean dragging;
    private static volatile String dragKey;
    private static volatile int dragGen;
    private static volatile long droppedAt;

    /**
     * Whether the icon's info is a folder, asked of {@link DrawerFolders} first and
     * then by walking the class names.
     */
    private static boolean isFolder(Object info) {
        if (info == null) {
            return false;
        }
        try {
            // DrawerFolders is asked first; any error from it falls through to the class-name
            // walk.
            if (DrawerFolders.isFolder(info)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Walks the superclass chain, so subclasses of FolderInfo or CollectionInfo also count;
        // the walk stops before Object.
        for (Class<?> c = info.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.endsWith(".FolderInfo") || name.endsWith(".CollectionInfo")) {
                return true;
            }
        }
        return false;
    }

    /** Maps an info object to its lock key ("a:" + package for apps), or null for anything it cannot lock. */
    static String itemKey(Object info) {
        if (info == null) {
            return null;
        }
        // Folder keys come from PrivacyFolders.key and carry no "a:" prefix, which is how isLocked
        // tells the two kinds apart.
        if (isFolder(info)) {
            return PrivacyFolders.key(info);
        }
        try {
            // If itemType cannot be read, this check is skipped and the target component alone
            // decides.
            int type = ((Number) Xp.getObjectField(info, "itemType")).intValue();
            // Only applications (item type 0) can be locked.
            if (type != 0) {
                return null;
            }
        } catch (Throwable ignored) {
        }
        Object component;
        try {
            // Anything other than a ComponentName, including a thrown error, yields no key.
            component = LauncherFeatures.call(info, "getTargetComponent");
        } catch (Throwable th) {
            component = null;
        }
        if (!(component instanceof ComponentName)) {
            return null;
        }
        String pkg = ((ComponentName) component).getPackageName();
        return (pkg != null) ? "a:" + pkg : null;
    }

    /**
     * App keys are looked up by package in PrivacyLock.lockedNow with the two-character prefix
     * stripped; any other key is looked up whole in PrivacyFolders.locked. A key in open still
     * counts as locked here.
     */
    private static boolean isLocked(Context ctx, String key) {
        Set<String> locked;
        String id = key;
        if (key.startsWith("a:")) {
            locked = PrivacyLock.lockedNow(ctx);
            id = key.substring(2);
        } else {
            locked = PrivacyFolders.locked(ctx);
        }
        return locked.contains(id);
    }

    /** The key of the lock that covers this icon, or null when it is allowed through. */
    static String lockedKey(Context ctx, Object info) {
        // With both sets empty nothing can be locked, so itemKey's work is skipped.
        if (PrivacyLock.lockedNow(ctx).isEmpty() && PrivacyFolders.locked(ctx).isEmpty()) {
            return null;
        }
        String key = itemKey(info);
        return (key != null && isLocked(ctx, key)) ? key : null;
    }

    /**
     * The key to badge this view with: a locked key, or one unlocked less than three
     * seconds ago whose badge is still on the view, so it can animate away.
     */
    private static String drawKey(View view, Object info) {
        Context ctx = view.getContext();
        // leaving joins the early exit so a just-unlocked badge still gets its fade when nothing
        // else is locked.
        if (PrivacyLock.lockedNow(ctx).isEmpty()
                && PrivacyFolders.locked(ctx).isEmpty()
                && leaving.isEmpty()) {
            return null;
        }
        String key = itemKey(info);
        if (key == null) {
            return null;
        }
        if (isLocked(ctx, key)) {
            return key;
        }
        Long since = leaving.get(key);
        Object stale = Xp.getAdditionalInstanceField(view, FIELD);
        // Example: unlocked at uptime 10000 and drawn at 12500 with a Badge still attached returns
        // the key; at 13000, or with no Badge on the view, it returns null and the caller forgets
        // the view.
        return (since != null && SystemClock.uptimeMillis() - since < 3000 && stale != null) ? key : null;
    }

    /**
     * Draws the badge on an app icon. This runs on every draw, so the bounds
     * {@link Rect} is shared rather than allocated per call.
     */
    private static void drawOnApp(View view, Canvas canvas) {
        // Shortcut and button icons get no badge.
        String cn = view.getClass().getName();
        if (cn.contains("DeepShortcut") || cn.contains("IconButtonView")) {
            return;
        }
        String key = drawKey(view, view.getTag());
        if (key == null) {
            // Drops any leftover Badge and stops its animators, so a view reused for an unlocked
            // item starts clean.
            forget(view);
            return;
        }
        try {
            // While mIsIconVisible is not TRUE no badge is drawn; a missing field is ignored and
            // drawing goes on.
            if (!Boolean.TRUE.equals(Xp.getObjectField(view, "mIsIconVisible"))) {
                return;

            }
        } catch (Throwable ignored) {
        }
        int iconSize;
        try {
            // Without mIconSize there is nothing to scale the badge by, so nothing is drawn.
            iconSize = ((Number) Xp.getObjectField(view, "mIconSize")).intValue();
        } catch (Throwable th) {
            return;

        }
        // getIconBounds fills the shared bounds; an empty result means there is no icon area to
        // centre on.
        Xp.callMethod(view, "getIconBounds", new Object[] {bounds});
        if (bounds.isEmpty()) {
            return;

        }
        // Honour the view's scroll so the badge moves with the icon.
        canvas.save();
        canvas.translate(view.getScrollX(), view.getScrollY());
        paint(view, canvas, key, bounds.exactCenterX(), bounds.exactCenterY(), iconSize);
        canvas.restore();
    }

    /** The same mark on a folder, sized from the folder's preview. */
    private static void drawOnFolder(View view, Canvas canvas) {
        Object info = null;
        try {
            // Folders carry their info in mInfo rather than the view tag.
            info = Xp.getObjectField(view, "mInfo");
        } catch (Throwable ignored) {
        }
        String key = drawKey(view, info);
        if (key == null) {
            forget(view);
            return;
        }
        try {
            // mBackgroundIsVisible plays the part mIsIconVisible plays for apps; a missing field
            // is ignored.
            if (!Boolean.TRUE.equals(Xp.getObjectField(view, "mBackgroundIsVisible"))) {
                return;
            }
        } catch (Throwable ignored) {
        }
        Xp.callMethod(view, "getPreviewBounds", new Object[] {bounds});
        if (bounds.isEmpty()) {
            return;
        }
        // Scale the preview width down to an icon size.
        float size = bounds.width() / 1.125f;
        // Example: a 144 px preview gives a 128 px icon size, so a 48.6 px padlock at full size.
        // Unlike drawOnApp, no scroll offset is applied.
        paint(view, canvas, key, bounds.exactCenterX(), bounds.exactCenterY(), size);
    }

    /**
     * Cancels the stored Badge's animators and clears the field; a view with no Badge is left as
     * it is.
     */
    private static void forget(View view) {
        if (Xp.getAdditionalInstanceField(view, FIELD) != null) {
            ((Badge) Xp.getAdditionalInstanceField(view, FIELD)).cancel();
            Xp.setAdditionalInstanceField(view, FIELD, null);

        }
    }

    /**
     * Per-frame step for apps and folders: ensures listeners exist, records the view for refresh,
     * keeps one Badge per view keyed by lock key, feeds it drag, lock and open state, then draws
     * the glyph at the Badge's animated size and openness.
     */
    private static void paint(View view, Canvas canvas, String key, float cx, float cy, float iconSize) {
        listen(view.getContext());
        drawn.put(view, Boolean.TRUE);
        Badge badge = (Badge) Xp.getAdditionalInstanceField(view, FIELD);
        long now = SystemClock.uptimeMillis();
        // A view recycled for another item still carries a Badge with a different key; it is
        // cancelled and replaced so no animation carries across items.
        if (badge == null || !key.equals(badge.key)) {
            if (badge != null) {
                badge.cancel();
            }
            badge = new Badge(view, key);
            // A new badge starts at the current drag generation.
            badge.gen = dragGen;
            Long since = fresh.get(key);
            // Example: a badge created 1 s after the lock grows in; one created 3 s after simply
            // appears at full size.
            if (since != null && now - since < 2500L) {
                // Freshly locked: grow the badge in.
                badge.shown = 0f;
                // The spring overshoots, so shown briefly passes 1 and the badge swells past full
                // size before settling.
                badge.show(1f, 520L, new Spring(0.45f, 520));
            }
            Xp.setAdditionalInstanceField(view, FIELD, badge);

        }
        // React once per drag generation: hide the badge while its item is being
        // dragged, and grow it back in after a recent drop.
        if (key.equals(dragKey) && badge.gen != dragGen) {
            if (dragging) {
                // The target check keeps every frame of the drag from restarting the 160 ms fade.
                if (badge.target != 0f) {
                    badge.show(0f, 160L, null);
                }
            } else {
                // The generation is recorded only after the drop, so the badge re-checks each
                // frame while dragging and reacts to the drop once.
                badge.gen = dragGen;
                if (now - droppedAt < 2500L) {
                    badge.shown = 0f;
                    badge.show(1f, 520L, new Spring(0.45f, 520));
                }
            }
        }
        // A key gone from the locked sets opens and fades through leave; once gone is set, the
        // next draw drops the Badge.
        if (!isLocked(view.getContext(), key)) {
            if (!badge.leaving) {
                badge.leave();

            } else if (badge.gone) {
                forget(view);
                return;

            }
        } else {
            if (badge.leaving) {
                // cancel runs first: cancelling a fade fires its end listener while leaving is
                // still true and sets gone, so gone must be reset after it.
                badge.cancel();
                badge.leaving = false;
                badge.gone = false;
                badge.show(1f, 520L, new Spring(0.45f, 520));
            }
            boolean open = PrivacyBadges.open.containsKey(key);
            // open here means opened for now while still in the locked set; the shackle turns only
            // when that differs from the Badge's last target.
            if (open != badge.unlockTarget) {
                badge.unlockTarget = open;
                badge.turn(open ? 1f : 0f);
            }
        }
        // A hidden or fully faded badge is skipped rather than drawn at near-zero size.
        if (badge.shown <= 0.01f) {
            return;

        }
        // shown scales the size without a cap, so spring overshoot enlarges the badge, while the
        // alpha handed on is capped at 1.
        float size = SIZE * iconSize * badge.shown;
        glyph(view.getContext()).draw(canvas, cx, cy, size, badge.opened, Math.min(1f, badge.shown));
    }

    /**
     * One colour and halo pair with reusable Paint, Path and RectF objects; draw rewrites these
     * shared objects on each call.
     */
    static final class Glyph {
        final int color;
        final int halo;
        final float density;
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final RectF rect = new RectF();

        Glyph(int color, int halo, float density) {
            this.color = color;
            this.halo = halo;
            this.density = density;
            fill.setStyle(Paint.Style.FILL);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * One padlock frame inside a size*size box centred on (cx,cy).
         * @param open 0 closed, 1 open, in between is the shackle lifting off the body.
         */
        void draw(Canvas canvas, float cx, float cy, float size, float open, float alpha) {
            float left = cx - size / 2f;
            float top = cy - size / 2f;
            // Spring overshoot can carry open past 0 or 1; clamping to -0.2..1.2 keeps the bounce
            // visible while the geometry stays bounded.
            open = Math.max(-0.2f, Math.min(1.2f, open));
            // Halo margin is 7% of the glyph but never under one density-independent pixel: a 38
            // px glyph at density 3 gets max(3, 2.66) = 3 px.
            float gap = Math.max(density * 1f, size * 0.07f);

            float shackleR = size * 0.19f;
            float centerX = left + size * 0.5f;
            float barLeft = centerX - shackleR;
            float barRight = centerX + shackleR;
            // The whole shackle rises by up to 12% of the size: 4.56 px for size 38 at open 1.
            float lift = size * 0.12f * open;
            float barY = top + size * 0.20f - lift + shackleR;
            // The shackle ends at 52% of the height, just inside the body starting at 50%, so the
            // closed shackle meets the body without a gap.
            float shackleBottom = top + size * 0.52f;
            // Only the left leg shortens as it opens: for size 38 it runs 4.94 px when closed and
            // about 1.9 px when fully open, while the right leg always reaches shackleBottom.
            // Negative open changes only the lift.
            float pinTop = shackleBottom - Math.max(0f, open) * (size * 0.18f);
            float bodyTop = top + size * 0.50f;
            float bodyLeft = left + size * 0.18f;
            float bodyRight = left + size * 0.82f;
            float bodyBottom = top + size * 0.96f;

            path.reset();
            path.moveTo(barLeft, pinTop - lift);
            path.lineTo(barLeft, barY);
            rect.set(barLeft, barY - shackleR, barRight, barY + shackleR);
            // A 180-degree sweep from 180 passes over the top of the circle, forming the arch
            // between the two legs.
            path.arcTo(rect, 180, 180, false);
            path.lineTo(barRight, shackleBottom);

            // Overall alpha as 0..255; overshoot above 1 is capped here.
            int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
            // A translucent halo keeps the glyph readable on any background.
            fill.setColor(halo);
            // The halo keeps its own translucency scaled by the overall alpha: at a = 128 it gets
            // about half its set alpha.
            fill.setAlpha(Math.round(Color.alpha(halo) * a / 255f));
            line.setColor(halo);
            line.setAlpha(fill.getAlpha());
            // Halo first, with the stroke widened by two gaps and the body grown by one gap per
            // side, then the coloured shackle, then the coloured body last so it covers the
            // shackle's lower ends.
            line.setStrokeWidth(gap * 2 + size * 0.11f);
            canvas.drawPath(path, line);
            rect.set(bodyLeft - gap, bodyTop - gap, bodyRight + gap, bodyBottom + gap);
            canvas.drawRoundRect(rect, gap + size * 0.10f, gap + size * 0.10f, fill);

            line.setColor(color);
            line.setAlpha(a);
            line.setStrokeWidth(size * 0.11f);
            canvas.drawPath(path, line);

            fill.setColor(color);
            fill.setAlpha(a);
            rect.set(bodyLeft, bodyTop, bodyRight, bodyBottom);
            canvas.drawRoundRect(rect, size * 0.10f, size * 0.10f, fill);
        }
    }

    /** A closed padlock that fades out over the drag view. */
    private static final class Fading extends Drawable {
        final Glyph glyph;
        final float size;
        float shown = 1f;

        /**
         * size is the full glyph edge; draw shrinks and fades it together by shown, always drawn
         * closed.
         */
        Fading(Glyph glyph, float size) {
            this.glyph = glyph;
            this.size = size;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (shown > 0.01f) {
                glyph.draw(canvas, b.exactCenterX(), b.exactCenterY(), size * shown, 0f, shown);
            }
        }

        /**
         * Alpha and colour filters are ignored; fading is driven only by shown.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * resumed is true between the launcher's onResume and onPause; resumeGen changes on each, so a
     * delayed relock can tell whether a pause came since it was queued.
     */
    private static volatile boolean resumed;
    private static volatile int resumeGen;

    /**
     * For each app key still open, queues a relock: after a minute when PrivacyLock reports a
     * grace period, otherwise after 900 ms guarded by resume generation and pendingClose. Folder
     * keys are left to folderClosed.
     */
    private static void onResume(Activity activity) {
        resumed = true;
        int gen = ++resumeGen;
        listen(activity);
        boolean grace = PrivacyLock.graceNow(activity);
        for (String key : open.keySet()) {
            if (!key.startsWith("a:")) {
                continue;

            }
            // The one-minute relock has no guard; relock on a key that is already closed does
            // nothing.
            if (grace) {
                // Within the grace period: relock after a minute.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        relock(key);
                    }
                }, 60000L);

            } else {
                // Otherwise relock shortly, unless the launcher has paused again
                // or the pending close was already handled.
                pendingClose.put(key, SystemClock.uptimeMillis());
                // The pendingClose entry also lets settled relock sooner, 140 ms after the icon is
                // shown again; whichever runnable removes the entry first relocks, and the other
                // finds nothing.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed && resumeGen == gen
                                && pendingClose.remove(key) != null) {
                            relock(key);
                        }
                    }
                }, 900L);
            }
        }
    }

    /** Keys waiting to relock, with the time the wait began. */
    private static final Map<String, Long> pendingClose = new ConcurrentHashMap<>();

    /**
     * Reads the info from mInfo for folder views and from the tag otherwise, and acts only on keys
     * still locked, open and waiting in pendingClose.
     */
    private static void settled(View view) {
        try {
            Object info = view.getClass().getName().contains("FolderIcon")
                    ? Xp.getObjectField(view, "mInfo") : view.getTag();
            String key = lockedKey(view.getContext(), info);
            if (key == null || !open.containsKey(key) || pendingClose.get(key) == null) {
                return;
            }
            // App keys relock from here only while the launcher is resumed.
            if (key.startsWith("a:") && !resumed) {
                return;
            }
            // Relock after a short delay, once the icon has settled.
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingClose.remove(key) != null) {
                        relock(key);
                    }
                }
            }, 140);
        } catch (Throwable ignored) {
        }
    }

    /** Schedules the relock of an unlocked folder after it has closed. */
    static void folderClosed(Context ctx, String key) {
        // Only open folders are scheduled; a folder closed without being unlocked is ignored.
        if (!open.containsKey(key)) {
            return;

        }
        if (PrivacyLock.graceNow(ctx)) {
            main.postDelayed(new Runnable() {
                public void run() {
                    relock(key);

                }
            }, 60000L);

        } else {
            // Without a grace period the folder relocks shortly.
            pendingClose.put(key, SystemClock.uptimeMillis());
            // Unlike the app path, this 750 ms relock has no resume check; settled may still
            // relock it first.
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingClose.remove(key) != null) {
                        relock(key);
                    }
                }
            }, 750L);
        }
    }

    /**
     * Picks the dragged item's info and its source icon out of startDrag's arguments, marks a drag
     * of a locked key, and overlays a fading padlock on the drag view the call returned.
     */
    private static void dragStarted(Xp.Param param) {
        Object info = null;
        View icon = null;
        for (Object arg : param.args) {
            // An argument is the info when it is not a View, its class name contains Info, and its
            // class or a superclass is launcher3's ItemInfo; the first match wins.
            if (info == null && arg != null && arg.getClass().getName().contains("Info")
                    && !(arg instanceof View)) {
                for (Class<?> c = arg.getClass(); c != null; c = c.getSuperclass()) {
                    if (c.getName().equals("com.android.launcher3.model.data.ItemInfo")) {
                        info = arg;
                        break;

                    }
                }
            }
            // The source icon is the first View argument whose class name contains BubbleTextView
            // or Icon; FolderIcon already matches Icon.
            if (icon == null && arg instanceof View && (arg.getClass().getName().contains("BubbleTextView")
                    || arg.getClass().getName().contains("FolderIcon")
                    || arg.getClass().getName().contains("Icon"))) {
                icon = (View) arg;

            }
        }
        // startDrag returns the drag view.
        Object result = param.getResult();
        View view = (result instanceof View) ? (View) result : null;
        if (info == null || view == null) {
            return;

        }
        // Dragging an item that is not locked leaves the drag state untouched.
        String key = lockedKey(view.getContext(), info);
        if (key == null) {
            return;

        }
        dragKey = key;
        // A new generation lets each badge react to this drag once.
        dragGen++;
        dragging = true;
        // Fade a padlock out over the drag view, sized like the icon's badge.
        float size = 0f;
        if (icon != null) {
            // Size comes from the icon's mIconSize, then a folder background's previewSize, then
            // the drag view's smaller side; the !(size > 0f) test also catches NaN.
            try {
                size = ((Number) Xp.getObjectField(icon, "mIconSize")).floatValue();
            } catch (Throwable ignored) {
            }
            if (size == 0f) {
                try {
                    Object background = Xp.getObjectField(icon, "mBackground");
                    size = ((Number) Xp.getObjectField(background, "previewSize")).floatValue();
                } catch (Throwable ignored) {
                }
            }
        }
        if (!(size > 0f)) {
            size = Math.min(view.getWidth(), view.getHeight());

        }
        // Same fraction as the live badge: a 120 px icon gives a 45.6 px padlock over the drag
        // view.
        final float dim = size * SIZE;
        final Fading fading = new Fading(glyph(view.getContext()), dim);
        final View dragView = view;
        // Posted so the drag view has been laid out; a view still at zero width gets no overlay.
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dragView.getWidth() == 0) {
                        return;

                    }
                    fading.setBounds(0, 0, dragView.getWidth(), dragView.getHeight());
                    dragView.getOverlay().add(fading);
                    // Fades from 1 to 0 over 180 ms after a 60 ms delay, then removes itself from
                    // the overlay.
                    ValueAnimator out = ValueAnimator.ofFloat(1f, 0f);
                    out.setDuration(180L);
                    out.setStartDelay(60L);
                    out.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            fading.shown = (Float) animator.getAnimatedValue();
                            dragView.invalidate();
                        }
                    });
                    out.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            try {
                                dragView.getOverlay().remove(fading);

                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    out.start();
                } catch (Throwable ignored) {
                }
            }
        });
        // refresh makes each badge for dragKey redraw and see the new generation, which starts its
        // 160 ms fade.
        refresh();
    }

    /** Opens the lock for a key and redraws. */
    static void unlocked(String key) {
        if (key == null) {
            return;

        }
        // The key stays locked; paint turns the shackle open for keys in this map.
        open.put(key, Boolean.TRUE);
        refresh();
    }

    /** Lets the lock close back over an unlocked icon. */
    static void relock(String key) {
        // Only a key that was open triggers a redraw, so repeated or late relocks do nothing.
        if (open.remove(key) != null) {
            refresh();

        }
    }

    // Registers, once, the receivers and observers that keep the badges current.
    private static void listen(Context ctx) {
        if (listening) {
            return;

        }
        listening = true;
        // Everything is registered on the application context, so it stays registered beyond the
        // activity that first painted.
        final Context app = ctx.getApplicationContext();
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only a package PrivacyLock.validPackage accepts is opened, as the app key
                    // "a:" plus the package.
                    String pkg = intent.getStringExtra("zenleza_package");
                    if (!PrivacyLock.validPackage(pkg)) {
                        return;

                    }
                    unlocked("a:" + pkg);
                }
            };
            // Register as exported where that overload exists, so other
            // processes can reach the receiver.
            try {
                // The three-argument overload is called reflectively; if it is missing or throws,
                // the two-argument registration is used instead.
                Context.class.getMethod("registerReceiver", BroadcastReceiver.class,
                        IntentFilter.class, int.class)
                        .invoke(app, receiver, new IntentFilter(ACTION_UNLOCKED), Context.RECEIVER_EXPORTED);

            } catch (Throwable noFlag) {
                app.registerReceiver(receiver, new IntentFilter(ACTION_UNLOCKED));
            }
            // Screen off closes every open lock, grace period or not.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // pendingClose is cleared too, so queued short relocks find nothing left to
                    // do.
                    open.clear();
                    pendingClose.clear();
                    refresh();
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));

            // Seeded before the observer exists, so the first change is diffed against the state
            // at registration.
            lastApps = new HashSet<>(PrivacyLock.lockedNow(app));
            lastFolders = new HashSet<>(PrivacyFolders.locked(app));
            // Built on the main handler, so onChange and its updates of lastApps, lastFolders,
            // fresh and leaving run on the main thread.
            ContentObserver observer = new ContentObserver(main) {
                @Override
                public void onChange(boolean selfChange) {
                    PrivacyLock.changed();
                    PrivacyFolders.changed();
                    Set<String> apps = PrivacyLock.lockedNow(app);
                    Set<String> folders = PrivacyFolders.locked(app);
                    // Newly locked items grow their badge in.
                    long now = SystemClock.uptimeMillis();
                    // Example: lastApps {p} and apps {p, q} put "a:q" in fresh; a later pass with
                    // apps {q} puts "a:p" in leaving.
                    for (String pkg : apps) {
                        if (!lastApps.contains(pkg)) {
                            fresh.put("a:" + pkg, now);

                        }
                    }
                    for (String id : folders) {
                        if (!lastFolders.contains(id)) {
                            fresh.put(id, now);

                        }
                    }
                    // Newly unlocked items keep their badge briefly while it leaves.
                    for (String pkg : lastApps) {
                        if (!apps.contains(pkg)) {
                            leaving.put("a:" + pkg, now);

                        }
                    }
                    for (String id : lastFolders) {
                        if (!folders.contains(id)) {
                            leaving.put(id, now);

                        }
                    }
                    // Compared before lastApps is replaced with the new set.
                    boolean appsChanged = !lastApps.equals(apps);
                    lastApps = new HashSet<>(apps);
                    lastFolders = new HashSet<>(folders);
                    // refreshAll is needed because newly locked icons have never drawn a badge and
                    // so are not yet in drawn.
                    refreshAll();
                    // Republish the Google aliases when the locked apps change.
                    if (appsChanged) {
                        try {
                            GoogleAliases.publish();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            };
            // One observer watches both secure settings; a change to either reloads and diffs both
            // sets.
            app.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("zenleza_privacy_apps"), false, observer);
            app.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("zenleza_privacy_folders"), false, observer);

        } catch (Throwable ignored) {
            listening = false;
        }
    }

    /** Invalidates every live view that has drawn a badge. */
    private static void refresh() {
        // Posted to the main looper, so any thread may call it; the keys are copied to an array
        // first so the weak map can change while views are invalidated.
        main.post(new Runnable() {
            @Override
            public void run() {
                for (View view : drawn.keySet().toArray(new View[0])) {
                    if (view != null) {
                        view.invalidate();
                    }
                }
            }
        });
    }

    private static void refreshAll() {
        refresh();
        // Also invalidate every icon in the launcher window, including ones that
        // have not drawn a badge yet.
        Activity activity = LauncherFeatures.activity.get();
        if (activity != null) {
            try {
                invalidateTree(activity.getWindow().getDecorView());

            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Recurses depth-first through every child; any view whose class name contains BubbleTextView
     * or Icon is invalidated.
     */
    private static void invalidateTree(View view) {
        String name = view.getClass().getName();
        if (name.contains("BubbleTextView") || name.contains("FolderIcon") || name.contains("Icon")) {
            view.invalidate();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                invalidateTree(group.getChildAt(i));

            }
        }
    }

    /** The mark's colours for the dark or light look reported by {@link FrostedSurface}, built once each. */
    private static Glyph glyph(Context ctx) {
        // Each look's Glyph is built once and keeps the density of that first call.
        boolean dark = FrostedSurface.dark(ctx);
        float density = ctx.getResources().getDisplayMetrics().density;
        if (dark) {
            Glyph g = darkGlyph;
            if (g == null) {
                g = new Glyph(0xFFFFFFFF, 0x8C000000, density);
                darkGlyph = g;

            }
            return g;
        }
        Glyph g = lightGlyph;
        if (g == null) {
            g = new Glyph(0xFF1C1B1F, 0xB3FFFFFF, density);
            lightGlyph = g;

        }
        return g;
    }

    /**
     * A picture of the icon at {@code size} pixels with a closed padlock baked in,
     * for places that need a recorded picture instead of a live badge.
     */
    static Picture withPadlock(Context ctx, Picture icon, int size) {
        // Example: size 192 gives a padlock edge of 192 × 0.92 × 0.38 ≈ 67.1 px, drawn closed at
        // full alpha.
        Picture out = new Picture();
        Canvas canvas = out.beginRecording(size, size);
        // The icon is replayed first so the padlock is recorded on top.
        canvas.drawPicture(icon);
        // Centred on the picture.
        glyph(ctx).draw(canvas, size / 2f, size / 2f, size * 0.92f * SIZE, 0f, 1f);
        out.endRecording();
        return out;
    }

    /**
     * Per-view animation state: shown scales size and alpha, target is its last requested end,
     * opened is the shackle position, leaving and gone track the unlock fade. Each animator is
     * replaced rather than stacked, and redraw reaches the view through a weak reference.
     */
    private static final class Badge {
        final String key;
        final WeakReference<View> view;
        float shown = 1f;
        float target = 1f;
        float opened;
        boolean leaving;
        boolean gone;
        /** The drag generation this badge has last reacted to. */
        int gen;
        boolean unlockTarget;
        ValueAnimator showing;
        ValueAnimator turning;

        Badge(View view, String key) {
            this.view = new WeakReference<>(view);
            this.key = key;
            // A key already open when the view first draws starts with the shackle up, so no turn
            // is played.
            unlockTarget = open.containsKey(key);
            opened = unlockTarget ? 1f : 0f;
        }

        /**
         * Animates from the current shown, so an interrupted grow or fade continues from where it
         * stopped; target is set first so paint sees the request at once.
         */
        void show(float to, long ms, TimeInterpolator interpolator) {
            target = to;
            if (showing != null) {
                showing.cancel();

            }
            showing = ValueAnimator.ofFloat(shown, to);
            showing.setDuration(ms);
            if (interpolator != null) {
                showing.setInterpolator(interpolator);

            }
            showing.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animator) {
                    shown = (Float) animator.getAnimatedValue();
                    redraw();

                }
            });
            showing.start();
        }

        /** Turns the lock over. Opening settles quickly; closing takes its time. */
        void turn(float to) {
            if (turning != null) {
                turning.cancel();

            }
            turning = ValueAnimator.ofFloat(opened, to);
            // Opening takes 420 ms with damping 0.55; closing takes 560 ms with damping 0.40,
            // which swings more before settling.
            turning.setDuration(to > 0.5f ? 420L : 560L);
            turning.setInterpolator(new Spring(to > 0.5f ? 0.55f : 0.40f, to > 0.5f ? 420 : 560));
            turning.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animator) {
                    opened = (Float) animator.getAnimatedValue();
                    redraw();

                }
            });
            turning.start();
        }

        /** Open, then fade out. */
        void leave() {
            // unlockTarget is set so that a relock during the fade makes paint turn the shackle
            // shut again.
            leaving = true;
            unlockTarget = true;
            if (opened < 0.9f) {
                // Open the lock first; the fade waits until it has turned.
                turn(1f);
            }
            // Waits 320 ms for the opening turn, or 60 ms if already open; a relock in between
            // clears leaving and the fade never starts.
            main.postDelayed(new Runnable() {
                public void run() {
                    if (!leaving) {
                        return;

                    }
                    show(0f, 300L, new AccelerateInterpolator(1.4f));
                    showing.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (leaving) {
                                // gone tells paint it may drop the badge on the next draw.
                                gone = true;
                                redraw();

                            }
                        }
                    });
                }
            }, opened < 0.9f ? 320L : 60L);
        }

        void redraw() {
            // Once the view is gone, stop animating instead of driving nothing.
            View v = view.get();
            if (v != null) {
                v.invalidate();

            } else {
                cancel();

            }
        }

        /**
         * Stops both animators; cancelling a ValueAnimator also runs its end listeners, including
         * the one leave adds.
         */
        void cancel() {
            if (showing != null) {
                showing.cancel();

            }
            if (turning != null) {
                turning.cancel();

            }
        }
    }

    /**
     * A damped spring as an animator interpolator. Its undamped period is 0.85 of
     * the given duration.
     */
    private static final class Spring implements TimeInterpolator {
        final float damping;
        final long ms;
        final float w;

        /**
         * Example: Spring(0.45, 520) has w = 2π / 0.442 s ≈ 14.2 rad/s.
         */
        Spring(float damping, long settleMs) {
            this.damping = damping;
            this.ms = settleMs;
            this.w = (float) (2 * Math.PI / (settleMs / 1000f * 0.85f));

        }

        @Override
        public float getInterpolation(float input) {
            // Snaps to exactly 1 at the end, since the spring curve has not fully settled there.
            if (input >= 1f) {
                return 1f;

            }
            // Input is mapped back to seconds; damping must stay below 1 or the square root goes
            // negative and the result is NaN. Every caller passes 0.40 to 0.55.
            double t = input * ms / 1000.0;
            double wd = w * Math.sqrt(1 - damping * damping);
            double e = Math.exp(-damping * w * t);
            // Underdamped step response. For Spring(0.45, 520) at input 0.5: t = 0.26 s, wd ≈
            // 12.7, e ≈ 0.19, giving about 1.20, the overshoot that swells badges mid-animation.
            return (float) (1 - e * (Math.cos(wd * t) + (damping * w / wd) * Math.sin(wd * t)));
        }
    }
}
