/*
 * Hooks the launcher's Overview task cards so that apps in the current locked set show a blurred
 * snapshot with a lock glyph on top, and a tap on such a card opens an unlock screen instead of
 * the app. install registers the hooks: bind calls decorate, layout calls place and recycle calls
 * clear. A tap on a locked card is swallowed in onClick and handed to ask, which stores the card
 * under a random token and starts the menu activity. When a broadcast returns that token, the card
 * is put in passing and onClick is replayed, so the second pass goes through.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Blurs and marks locked apps in Overview and asks for unlock before opening them. */
final class PrivacyRecents {
    /**
     * The action and token extra are the reply contract with the unlock activity: it answers by
     * broadcasting this action with the token it was given under EXTRA_TOKEN.
     */
    static final String ACTION_RECENTS_OK = "io.github.zenleza.APP_LOCK_RECENTS_OK";
    static final String EXTRA_TOKEN = "zenleza_token";
    static final String MODE_RECENTS = "recents";

    /**
     * Glyph tags are this prefix plus the container index, e.g. "zenleza_privacy_lock1" for the
     * second task of a split card, so each glyph can be found again by tag.
     */
    private static final String TAG_LOCK = "zenleza_privacy_lock";
    /**
     * Snapshots that currently carry the blur effect; the weak keys let discarded views drop out
     * without explicit removal.
     */
    private static final Map<View, Boolean> blurred = new WeakHashMap<>();
    /**
     * Pending unlock requests from token to card; an entry is removed when its token is answered,
     * and an unanswered one stays until then.
     */
    private static final Map<String, WeakReference<View>> asking = new ConcurrentHashMap<>();
    /**
     * Cards whose next onClick must pass the hook; each entry is removed 2000 ms after it is
     * added.
     */
    private static final Map<View, Boolean> passing = new WeakHashMap<>();
    /**
     * Set once the token receiver is registered, so it is registered a single time; reset if
     * registration throws.
     */
    private static boolean listening;

    private PrivacyRecents() {}

    /**
     * Each hook swallows its own failures, but a failed class lookup aborts the outer try and
     * skips every hook installed after it.
     */
    static void install(ClassLoader loader) {
        try {
            Class<?> taskView = Xp.findClass("com.android.quickstep.views.TaskView", loader);
            Xp.hookAllMethods(taskView, "onBind", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    View v = (View) p.thisObject;
                    try { decorate(v); } catch (Throwable ignored) {}
                    // decorate runs again on the next frame, so containers and snapshot views set
                    // up after onBind returns are covered as well.
                    v.post(() -> { try { decorate(v); } catch (Throwable ignored) {} });
                }
            });
            Xp.hookAllMethods(Xp.findClass("com.android.quickstep.views.RecentsView", loader),
                    "setEnableDrawingLiveTile", new Xp.Callback() {
                        @Override protected void afterHookedMethod(Xp.Param p) {
                            try {
                                // Only acts when the live tile is being switched on, i.e. a single
                                // true argument.
                                if (p.args.length != 1 || !Boolean.TRUE.equals(p.args[0])) return;
                                Object recents = p.thisObject;
                                Object running = Xp.callMethod(recents, "getRunningTaskView");
                                if (!(running instanceof View v) || lockedPackage(v) == null) return;
                                // Show the screenshot instead of the live tile, then finish the recents animation.
                                decorate(v);
                                Xp.callMethod(recents, "switchToScreenshot",
                                        (Runnable) () -> {
                                            try {
                                                Xp.callMethod(recents, "finishRecentsAnimation", true, false, null);
                                            } catch (Throwable ignored) {}
                                        });
                            } catch (Throwable ignored) {}
                        }
                    });
            Xp.hookAllMethods(taskView, "onLayout", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    try { place((View) p.thisObject); } catch (Throwable ignored) {}
                }
            });
            Xp.hookAllMethods(taskView, "onRecycle", new Xp.Callback() {
                @Override protected void afterHookedMethod(Xp.Param p) {
                    try { clear((View) p.thisObject); } catch (Throwable ignored) {}
                }
            });

            // Runs before the original onClick, so setResult can cancel it.
            Xp.hookAllMethods(taskView, "onClick", new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        if (p.args.length != 0) return;
                        View v = (View) p.thisObject;
                        String pkg = lockedPackage(v);
                        // A card in passing is the click replayed by the receiver after a
                        // successful unlock and is let through.
                        if (pkg == null || passing.containsKey(v)) return;
                        // A null result skips the original onClick, so the task does not open.
                        p.setResult(null);
                        ask(v, pkg);
                    } catch (Throwable ignored) {}
                }
            });

            // Drop split-screen and app-pair shortcuts for locked tasks.
            Xp.hookAllMethods(Xp.findClass("com.android.quickstep.TaskOverlayFactory", loader),
                    "getEnabledShortcuts", new Xp.Callback() {
                        @Override protected void afterHookedMethod(Xp.Param p) {
                            try {
                                // args[1] is treated as the task whose shortcut menu is being
                                // built.
                                if (!(p.getResult() instanceof List) || p.args.length < 2) return;
                                String pkg = packageOf(p.args[1]);
                                if (pkg == null) return;
                                Activity launcher = LauncherFeatures.activity.get();
                                if (launcher == null || !PrivacyLock.lockedNow(launcher).contains(pkg)) return;
                                List<Object> safe = new ArrayList<>();
                                for (Object shortcut : (List<?>) p.getResult()) {
                                    // A null shortcut gets an empty name and is therefore kept.
                                    String name = shortcut == null ? "" : shortcut.getClass().getName();
                                    if (!name.contains("SplitSelectSystemShortcut")
                                            && !name.contains("SaveAppPairSystemShortcut")) safe.add(shortcut);
                                }
                                p.setResult(safe);
                            } catch (Throwable ignored) {}
                        }
                    });
        } catch (Throwable ignored) {}
    }

    /**
     * Takes the identity text before the first '|', e.g. "a.b|7" gives "a.b"; a null identity
     * gives null.
     */
    private static String packageOf(Object task) {
        String identity = RecentsLock.identity(task);
        return identity == null ? null : identity.substring(0, identity.indexOf('|'));
    }

    /**
     * Returns the first locked package among the card's containers, or null when the locked set is
     * empty or no container matches.
     */
    static String lockedPackage(View taskView) {
        Set<String> locked = PrivacyLock.lockedNow(taskView.getContext());
        if (locked.isEmpty()) return null;
        for (Object task : RecentsLock.containers(taskView)) {
            String pkg = packageOf(task);
            if (pkg != null && locked.contains(pkg)) return pkg;
        }
        return null;
    }

    /**
     * For each container index, the snapshot is blurred or unblurred and the glyph at that index
     * is added or removed to match the lock state; then place positions the glyphs.
     */
    static void decorate(View taskView) {
        if (!(taskView instanceof ViewGroup group)) return;
        Set<String> locked = PrivacyLock.lockedNow(taskView.getContext());
        List<?> tasks = RecentsLock.containers(taskView);
        for (int i = 0; i < tasks.size(); i++) {
            Object task = tasks.get(i);
            String pkg = packageOf(task);
            boolean appLocked = pkg != null && locked.contains(pkg);
            View snapshot = null;
            try { snapshot = (View) Xp.callMethod(task, "getSnapshotView"); }
            catch (Throwable ignored) {}
            if (snapshot != null) blur(snapshot, appLocked);

            View glyph = glyphFor(group, i);
            if (appLocked) {
                if (glyph == null) {
                    glyph = makeGlyph(taskView.getContext());
                    glyph.setTag(TAG_LOCK + i);
                    group.addView(glyph, new FrameLayout.LayoutParams(
                            size(taskView), size(taskView), Gravity.LEFT | Gravity.TOP));
                    // The glyph is later translated over the task content and may be drawn past
                    // the group's bounds, so child clipping is turned off.
                    group.setClipChildren(false);
                }
            } else if (glyph != null) group.removeView(glyph);
        }
        // Clears leftover glyph slots up to index 2, e.g. a card that went from two containers to
        // one loses glyph 1.
        for (int i = tasks.size(); i < 3; i++) {
            View glyph = glyphFor(group, i);
            if (glyph != null) group.removeView(glyph);
        }
        place(taskView);
    }

    /**
     * 56 dp in pixels, e.g. density 2.75 gives 154.
     */
    private static int size(View view) {
        return Math.round(56f * view.getResources().getDisplayMetrics().density);
    }

    private static View glyphFor(ViewGroup group, int index) {
        return group.findViewWithTag(TAG_LOCK + index);
    }

    private static View makeGlyph(Context context) {
        ImageView lock = new ImageView(context);
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.OVAL);
        fill.setColor(0x73000000);
        lock.setBackground(fill);
        // 14 dp padding on each side leaves 28 dp of the 56 dp circle for the lock drawable.
        int padding = Math.round(14f * context.getResources().getDisplayMetrics().density);
        lock.setPadding(padding, padding, padding, padding);
        lock.setImageDrawable(new RecentsLock.Lock(0xffffffff, 1f));
        lock.setClickable(false);
        lock.setFocusable(false);
        lock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return lock;
    }

    /**
     * Returns early when the requested state matches the recorded one. RenderEffect is reached by
     * reflection; if that throws, nothing is recorded, so a later call tries again.
     */
    private static void blur(View snapshot, boolean locked) {
        if (locked == Boolean.TRUE.equals(blurred.get(snapshot))) return;
        try {
            Object effect = null;
            if (locked) {
                // The blur radius is 42 dp in pixels, applied on both axes.
                float radius = 42f * snapshot.getResources().getDisplayMetrics().density;
                effect = Class.forName("android.graphics.RenderEffect")
                        .getMethod("createBlurEffect", float.class, float.class, Shader.TileMode.class)
                        .invoke(null, radius, radius, Shader.TileMode.CLAMP);
            }
            // A null effect removes any blur from the snapshot.
            View.class.getMethod("setRenderEffect", Class.forName("android.graphics.RenderEffect"))
                    .invoke(snapshot, effect);
            if (locked) blurred.put(snapshot, true); else blurred.remove(snapshot);
        } catch (Throwable ignored) {}
    }

    /**
     * Centres each existing glyph on the drawn rectangle of its task content. Translation is
     * relative to the glyph's layout position, e.g. centerX 500, size 154, left 0 gives
     * translationX 423. Content that has not been laid out (width 0) is skipped until a later
     * layout.
     */
    static void place(View taskView) {
        if (!(taskView instanceof ViewGroup group)) return;
        List<?> tasks = RecentsLock.containers(taskView);
        for (int i = 0; i < tasks.size(); i++) {
            View glyph = glyphFor(group, i);
            if (glyph == null) continue;
            View content = null;
            try { content = (View) Xp.callMethod(tasks.get(i), "getTaskContentView"); }
            catch (Throwable ignored) {}
            if (content == null || content.getWidth() == 0) continue;
            RectF target = RecentsLandscape.drawn(content);
            float glyphSize = size(taskView);
            glyph.setTranslationX(target.centerX() - glyphSize / 2f - glyph.getLeft());
            glyph.setTranslationY(target.centerY() - glyphSize / 2f - glyph.getTop());

            // Follow the rotation of the task's icon view.
            float angle = 0f;
            try {
                View icon = (View) Xp.callMethod(tasks.get(i), "getIconView");
                if (icon != null) angle = icon.getRotation();
            } catch (Throwable ignored) {}
            glyph.setRotation(angle);
            // Keeps the glyph above child views added after it.
            glyph.bringToFront();
        }
    }

    /**
     * Removes all three glyph slots and unblurs every snapshot, so a recycled card is rebound
     * without leftover lock state.
     */
    private static void clear(View taskView) {
        if (!(taskView instanceof ViewGroup group)) return;
        for (int i = 0; i < 3; i++) {
            View glyph = glyphFor(group, i);
            if (glyph != null) group.removeView(glyph);
        }
        for (Object task : RecentsLock.containers(taskView)) {
            try {
                View snapshot = (View) Xp.callMethod(task, "getSnapshotView");
                if (snapshot != null) blur(snapshot, false);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Without a launcher activity it returns at once, and the card stays closed.
     */
    private static void ask(View taskView, String pkg) {
        Activity launcher = LauncherFeatures.activity.get();
        if (launcher == null) return;
        Haptics.tick(launcher);
        // The random token ties the broadcast reply to this card; the weak reference keeps a
        // pending request from holding the card in memory.
        String token = UUID.randomUUID().toString();
        asking.put(token, new WeakReference<>(taskView));
        if (!listening) {
            listening = true;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    String value = intent.getStringExtra(EXTRA_TOKEN);
                    // Replies without a token, with an unknown token or for a card already
                    // collected are ignored.
                    if (value == null) return;
                    WeakReference<View> card = asking.remove(value);
                    View target = card == null ? null : card.get();
                    if (target == null) return;
                    // The card is put in passing before onClick is replayed, so the onClick hook
                    // lets the click through.
                    passing.put(target, true);
                    try { Xp.callMethod(target, "onClick"); }
                    catch (Throwable ignored) {}
                    target.postDelayed(() -> passing.remove(target), 2000L);
                }
            };
            try {
                Context app = launcher.getApplicationContext();
                try {
                    // The three-argument registerReceiver, with the receiver exported, is used when
                    // it exists. If that call fails, the two-argument form is used.
                    Context.class.getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class, int.class)
                            .invoke(app, receiver, new IntentFilter(ACTION_RECENTS_OK), Context.RECEIVER_EXPORTED);
                } catch (Throwable ignored) {
                    app.registerReceiver(receiver, new IntentFilter(ACTION_RECENTS_OK));
                }
            } catch (Throwable ignored) {
                // listening is reset so the next ask tries to register again, and the menu is not
                // started for this tap.
                listening = false;
                return;
            }
        }
        // The unlock menu is addressed by explicit component and gets the mode, the locked package
        // and the token to send back.
        Intent menu = new Intent().setComponent(
                new ComponentName("io.github.zenleza", "io.github.zenleza.PrivacyLockMenuActivity"));
        menu.putExtra("zenleza_mode", MODE_RECENTS);
        menu.putExtra("zenleza_package", pkg);
        menu.putExtra(EXTRA_TOKEN, token);
        menu.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Bundle options = null;
        try {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            // setShareIdentityEnabled is looked up by reflection; if that fails, options stays
            // null and the activity starts with default options.
            ActivityOptions.class.getMethod("setShareIdentityEnabled", boolean.class)
                    .invoke(activityOptions, true);
            options = activityOptions.toBundle();
        } catch (Throwable ignored) {}
        try { launcher.startActivity(menu, options); } catch (Throwable ignored) {}
    }
}
