/*
 * Lets the user gather extra app icons while one app is being dragged in the launcher, then
 * carries them along with that app. Each tap during a drag adds a Pick, hides the source icon, and
 * makes sure a StackView sits on the drag layer and a Badge on the window overlay; a Choreographer
 * loop then redraws both every frame. Callbacks on the drop methods of the workspace, home folders
 * and button drop targets record, in static fields, what received the drop. The drag-end callback
 * reads those fields in ended(), which places, removes or returns the picks. All state is static
 * and shared, and reset() must run at the end of every stack to clear it and show hidden views
 * again.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Drag several apps at once.
 *
 * While one app is being dragged, tapping other app icons picks them up
 * too: each picked icon is hidden in place and a copy follows the drag
 * as a stack, with a badge counting the held apps. When the drag ends
 * the picks go with the primary app - into the folder it was dropped
 * in, onto the current home page, into a drawer folder, or onto the
 * remove target - or fly back where they came from.
 */
final class MultiDrag {

    /**
     * Name of the feature setting that on() looks up through LauncherFeatures.
     */
    static final String KEY = "zenleza_multi_drag";

    private MultiDrag() {}

    static boolean on() {
        return LauncherFeatures.on(KEY);
    }

    /**
     * get, call and type forward to the LauncherFeatures reflection helpers under shorter names;
     * flyInto and shiftBar use them.
     */
    private static Object get(Object target, String name) {
        return LauncherFeatures.get(target, name);
    }

    private static Object call(Object target, String name, Object... args) {
        return LauncherFeatures.call(target, name, args);
    }

    private static Class<?> type(String name) {
        return LauncherFeatures.type(name);
    }

    /**
     * Shared cubic curves. EMPHASIZED_DECELERATE eases the hop onto the stack, the return flight,
     * landing rings, the lit drop target and the remove button slide. STANDARD eases the fade of
     * source icons, the drop into the drag view, the target flight and the badge.
     */
    static final PathInterpolator EMPHASIZED_DECELERATE =
            new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);
    static final PathInterpolator STANDARD =
            new PathInterpolator(0.2f, 0f, 0f, 1f);

    /**
     * One held app. The view is hidden the whole time it is held, so
     * its icon and its window rect are captured together in iconOf().
     */
    static final class Pick {
        /**
         * The view currently showing this app. rebound() can replace it when a recycled view takes
         * over the same app, so later restores act on whatever view shows it now.
         */
        View view;
        /**
         * The view's tag at pick time, and its identity key from LauncherFeatures.identity. For
         * drawer apps the key is what matching uses; for home items it is used to look up the app
         * again in newItem().
         */
        Object info;
        String key;
        final RectF from = new RectF(); // window rect, at iconOf()
        /**
         * Owned by the pick: reset() recycles it, and StackView.draw skips recycled bitmaps.
         */
        Bitmap icon;
        /**
         * Uptime when the pick was made; onDraw uses it for the 420 ms hop from the source icon
         * onto the stack.
         */
        long added;
        long landed; // flight: when the icon reached its target
        /**
         * Current drawing position in StackView coordinates, eased each frame toward a spot near
         * the drag view.
         */
        float x;
        float y;
        float sx; // position where a flight begins
        float sy;
        boolean placed; // x/y have been given an initial value
        /**
         * scaleX, alpha and scaleY are captured before the hide animation. cancel() restores all
         * three at once. restoreViews() restores the scales and fades to alpha, or to 1 when the
         * captured alpha was 0.
         */
        float scaleX;
        float alpha; // restored on a cancel
        float scaleY;
    }

    // Flags that tell ended() what handled the drop
    private static boolean workspaceDropped;
    /**
     * droppedFolder is the home Folder that took the drop, and buttonDropped the button drop
     * target. Like workspaceDropped, they are set only while a stack is active, and reset() clears
     * them.
     */
    private static Object droppedFolder;
    private static Object buttonDropped;
    /**
     * Held apps, oldest first. The last entry is the top of the stack, so depth in drawing is
     * count - 1 - index. StackView reads this list directly.
     */
    static final List<Pick> picks = new ArrayList<>();
    /**
     * The dragged item and its key, captured at the first pick. They stop the dragged app from
     * being picked again and tell placeOnHome and drawerDrop which folder the primary lives in.
     */
    private static Object primaryInfo;
    private static String primaryKey;
    /**
     * Set by handledInFolder, drawerDrop or takeOut. When true, ended() neither places picks on
     * home nor treats a button drop as a removal.
     */
    private static boolean drawerHandled; // a drawer folder took the drop
    /**
     * stack, badge and badgeHost are created together in attach() and dropped together in
     * detach(). A null stack is what stops the frame loop.
     */
    private static StackView stack;
    private static Badge badge;
    private static ViewGroup badgeHost;
    /**
     * Every view marked as picked during this stack, including recycled views marked by rebound(),
     * so reset() can show them again even when they are no longer in picks. Weak keys let detached
     * views be collected.
     */
    private static final WeakHashMap<View, Boolean> hidden = new WeakHashMap<>();
    /**
     * A stack exists as soon as one pick is held. The drop callbacks only record what took the
     * drop while this is true.
     */
    static boolean active() { return !picks.isEmpty(); }

    /** Drawer apps and drawer folder members. */
    static boolean drawerItem(Object info) {
        // True for a drawer AppInfo or for a member of a drawer folder as reported by
        // DrawerFolders.
        return LauncherFeatures.type("model.data.AppInfo").isInstance(info)
                || DrawerFolders.isDrawerMember(info);
    }

    /**
     * Keeps loop() from starting a second self-reposting frame callback while one is already
     * running.
     */
    private static boolean looping;

    /**
     * Registers callbacks on launcher classes by name. The button-target group and the
     * checkTouchMove callback have their own try blocks, so a failure there still lets the
     * drag-end callback register; a failure in the first two registrations skips everything after
     * it.
     */
    static void install() {
        try {
            Xp.hookAllMethods(
                    LauncherFeatures.type("Workspace"), "onDrop",
                    new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    // Runs after Workspace.onDrop and only records that the home workspace took
                    // the drop. ended() then places the picks on the page.
                    if (active()) workspaceDropped = true;
                }
            });
            Xp.hookAllMethods(
                    LauncherFeatures.type("folder.Folder"), "onDrop",
                    new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    // Drawer folders are left out here because they report through handledInFolder
                    // or drawerDrop. Only a home folder is stored for placeOnHome to add the picks
                    // to.
                    if (active()
                            && !DrawerFolders.isFolder(
                            LauncherFeatures.get(param.thisObject, "mInfo"))) {
                        droppedFolder = param.thisObject;
                    }
                }
            });
            try {
                Xp.hookAllMethods(
                        LauncherFeatures.type("ButtonDropTarget"),
                        "onDragStart", new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(
                            Xp.Param param) {
                        // Styles each drop target the first time a drag starts; frost() ignores a
                        // view it has already styled.
                        try { frost((View) param.thisObject); }
                        catch (Throwable ignored) {}
                    }
                });
                Xp.hookAllMethods(
                        LauncherFeatures.type("ButtonDropTarget"),
                        "onDragEnter", new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(
                            Xp.Param param) {
                        // Entering and leaving a target lights it or unlights it through hover(),
                        // which keeps a single target lit.
                        try { hover((View) param.thisObject, true); }
                        catch (Throwable ignored) {}
                    }
                });
                Xp.hookAllMethods(
                        LauncherFeatures.type("ButtonDropTarget"),
                        "onDragExit", new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(
                            Xp.Param param) {
                        try { hover((View) param.thisObject, false); }
                        catch (Throwable ignored) {}
                    }
                });
                Xp.hookAllMethods(
                        LauncherFeatures.type("ButtonDropTarget"),
                        "onDrop", new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(
                            Xp.Param param) {
                        // Remembers which button took the drop. For the remove target, the held
                        // copies also fly into its icon, using the drag object passed as the first
                        // argument when there is one.
                        if (active()) {
                            buttonDropped = param.thisObject;
                            try {
                                // The held copies fly into the remove target
                                if (isRemoveButton(param.thisObject)) {
                                    flyInto((View) param.thisObject,
                                            param.args.length > 0
                                                    ? param.args[0] : null);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                });
                // The uninstall button is hidden while a stack is held:
                // it accepts no drop then
                Xp.Callback reject =
                        new Xp.Callback() {
                    @Override
                    protected void beforeHookedMethod(
                            Xp.Param param) {
                        // uninstallButton is set only by shiftBar(true) and cleared when the bar
                        // shifts back, so this refuses a drop only while a stack is held and the
                        // bar is shifted. The result is forced to false before the launcher method
                        // runs.
                        if (active() && param.thisObject == uninstallButton) {
                            param.setResult(Boolean.FALSE);
                        }
                    }
                };
                // The same callback answers both isDropEnabled and acceptDrop, so the uninstall
                // button neither lights up nor accepts a drop.
                Xp.hookAllMethods(LauncherFeatures.type(
                        "ButtonDropTarget"), "isDropEnabled", reject);
                Xp.hookAllMethods(LauncherFeatures.type(
                        "ButtonDropTarget"), "acceptDrop", reject);
            } catch (Throwable ignored) {}

            // Away from a drop target the drag view goes back from the
            // 65% alpha it gets over a target to fully opaque
            try {
                Xp.hookAllMethods(LauncherFeatures.type(
                        "dragndrop.DragController"), "checkTouchMove",
                        new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(
                            Xp.Param param) {
                        try {
                            // When the move lands over a button drop target, the alpha is left as
                            // that target set it.
                            Object hovered = param.getResult();
                            if (hovered != null && LauncherFeatures.type(
                                    "ButtonDropTarget").isInstance(hovered)) {
                                return;
                            }
                            Object dragObject = LauncherFeatures.get(
                                    param.thisObject, "mDragObject");
                            // After the drop completes the drag view fades out on its own, so it
                            // is not touched then.
                            if (dragObject == null
                                    || Boolean.TRUE.equals(
                                    LauncherFeatures.get(
                                            dragObject, "dragComplete"))) {
                                return;
                            }
                            View dragged = (View) LauncherFeatures.get(
                                    dragObject, "dragView");
                            // Only an alpha within 0.01 of 0.65 is reset. Any other alpha set on
                            // the drag view, such as a fade, is left alone.
                            if (dragged != null && Math.abs(
                                    dragged.getAlpha() - 0.65f) < 0.01f) {
                                dragged.setAlpha(1f);
                            }
                        } catch (Throwable ignored) {}
                    }
                });
            } catch (Throwable ignored) {}
            Xp.hookAllMethods(
                    LauncherFeatures.type("dragndrop.DragController"),
                    "callOnDragEnd", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    try {
                    // Drawer views hidden as the starting app are shown first, so ended() works
                    // with them visible. If ended() throws, reset() still clears the stack and
                    // shows every hidden view again.
                    restoreStarters();
                    ended();
                    } catch (Throwable t) {
                        reset();
                    }
                }
            });
        } catch (Throwable ignored) { }
    }

    /**
     * A tap while a drag is in progress: picks up the app icon under
     * the finger and adds it to the held stack.
     */
    static void tap(Activity activity, float x, float y) {
        try {
        // The stack is already being released
        if (ending) return;
        // A null drag object means no drag is in progress, so the tap is ignored.
        Object drag = LauncherFeatures.get(LauncherFeatures.get(
                activity, "mDragController"), "mDragObject");
        if (drag == null) return;

        Object dragInfo = LauncherFeatures.get(drag, "dragInfo");
        // A folder being dragged never starts a stack, whether it is a home folder or a drawer
        // folder.
        if (dragInfo == null
                || LauncherFeatures.type("model.data.FolderInfo")
                    .isInstance(dragInfo)
                || DrawerFolders.isFolder(dragInfo))
            return;

        // The first pick of a stack captures the primary item and clears drop flags left over from
        // an earlier stack.
        if (picks.isEmpty()) {
            primaryInfo = dragInfo;
            primaryKey = LauncherFeatures.identity(dragInfo);
            drawerHandled = false;
            workspaceDropped = false;
            droppedFolder = null;
        }

        // Tap coordinates are rounded to whole pixels. findApp returns the top-most visible plain
        // app icon under them.
        View home = findApp(activity.getWindow().getDecorView(),
                Math.round(x), Math.round(y));
        if (home == null) return;
        Object info = home.getTag();
        String key = LauncherFeatures.identity(info);
        // The dragged item itself is rejected, as is an item whose identity can't be read and so
        // could not be tracked.
        if (key == null
                || info == dragInfo || info == primaryInfo) return;
        // These two flags drive the filters below. For example, in a plain drawer drag, a tap on a
        // member of a drawer folder has folderMember true and is ignored; in a home drag it is
        // ignored by the next check.
        boolean drawerPick = drawerItem(info);
        boolean folderMember = DrawerFolders.isDrawerMember(info);
        // A drag out of a drawer folder picks only members of that folder
        if (DrawerDrag.fromFolder()
                && !folderMember)
            return;
        if (DrawerDrag.fromFolder()
                && !DrawerDrag.inHeldFolder(
                        home)) return;
        // A plain drawer drag picks only loose drawer apps that are not
        // suggestions
        if (DrawerDrag.active()
                && !DrawerDrag.fromFolder()
                && (folderMember || !drawerPick || featured(home, info)))
            return;
        // Drawer folder members are picked only during a drawer drag
        if (!DrawerDrag.active() && folderMember)
            return;
        // Another copy of the app being dragged
        if (drawerPick && key.equals(primaryKey))
            return;
        // Drawer apps are also compared by key, so a second view showing the same app can't be
        // picked twice.
        for (Pick pick : picks) {
            if (pick.view == home) return; // already held
            if (drawerPick && key.equals(pick.key)) return;
        }

        Pick pick = new Pick();
        pick.view = home;
        pick.info = info;
        pick.key = key;
        pick.added = SystemClock.uptimeMillis();
        // The icon and its window rect are taken before the hide animation. iconOf reads the
        // view's scale, and after the 0.82 shrink the rect would come out smaller than the icon on
        // screen.
        pick.icon = iconOf(home, pick.from);
        if (pick.icon == null) return; // nothing to show, so no feedback
        // The original alpha and scale are stored before any change, for cancel() and
        // restoreViews().
        pick.alpha = home.getAlpha();
        pick.scaleX = home.getScaleX();
        pick.scaleY = home.getScaleY();
        picks.add(pick);
        // attach() puts the stack on the current drag layer on first use. If it fails, the pick is
        // dropped so no icon is hidden without a stack to show it.
        if (!attach(activity)) {
            picks.remove(pick);
            return;
        }

        // The view is marked and recorded before it fades, so rebound() and reset() can recognise
        // it even if it is recycled mid-animation.
        Xp.setAdditionalInstanceField(home, "zenleza_picked", Boolean.TRUE);
        hidden.put(home, Boolean.TRUE);
        home.animate().alpha(0f).scaleX(0.82f).scaleY(0.82f)
                .setDuration(160).setInterpolator(STANDARD).start();
        // Two picked icons show a count of 3. The badge draws only from a count of 2, so it
        // appears with the first pick.
        badge.count(picks.size() + 1);// +1 counts the held primary

        // shiftBar does nothing when the bar is already shifted, and loop() only starts a frame
        // callback when none is running, so repeated taps are cheap.
        shiftBar(activity, true);
        Haptics.tick(activity);
        loop();
        } catch (Throwable ignored) { }
    }

    /**
     * Keeps a recycled icon view in line with the held stack: it stays
     * hidden while it shows a picked app or the drawer app being
     * dragged, and is shown again otherwise.
     */
    static void rebound(View view) {
        // Runs for a view that is being given content. In order, it handles the view showing the
        // dragged drawer app, clears a stale starter mark, then checks whether the view shows a
        // held pick.
        boolean pickedObject =
                Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                        view, "zenleza_picked"));
        boolean starter =
                Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                        view, "zenleza_starter"));
        Object info = view.getTag();
        String key = info == null ? null : LauncherFeatures.identity(info);
        String startingKey = heldDrawerKey();
        // True only during a drawer drag that is still in progress, for a drawer item whose
        // identity equals the dragged app's key.
        boolean active = startingKey != null && key != null
                && key.equals(startingKey) && drawerItem(info);
        if (active) {
            // This view shows the drawer app being dragged
            view.animate().cancel();
            view.setAlpha(0f);
            if (!starter) {
                Xp.setAdditionalInstanceField(
                        view, "zenleza_starter", Boolean.TRUE);
                // Recorded weakly so restoreStarters() can show the view again at drag end, even
                // though the view keeps being rebound.
                starters.add(new WeakReference<>(view));
            }
            return;
        }
        if (starter) {
            Xp.setAdditionalInstanceField(
                    view, "zenleza_starter", null);
            // A view that no longer shows the dragged app becomes visible again, unless it is also
            // a held pick.
            if (!pickedObject) view.setAlpha(1f);
        }
        // Fast exit when nothing is held and this view carries no picked mark.
        if (picks.isEmpty() && !pickedObject) return;
        Pick mine = null;
        for (Pick pick : picks) {
            // Drawer apps match by key, home items by view and info
            boolean same = drawerItem(pick.info) ? key != null
                    && key.equals(pick.key)
                    : pick.view == view && pick.info == info;
            if (same) mine = pick;
        }
        // Cancels a running hide or restore animation so the values set below are not overwritten
        // by it.
        view.animate().cancel();
        if (mine != null) {
            // The pick follows the newest view showing its app, so restoreViews() and removeNow()
            // act on the view on screen.
            mine.view = view;
            Xp.setAdditionalInstanceField(view, "zenleza_picked", Boolean.TRUE);
            hidden.put(view, Boolean.TRUE);
            view.setAlpha(0f);
            view.setScaleX(0.82f);
            view.setScaleY(0.82f);
        } else if (pickedObject) {
            Xp.setAdditionalInstanceField(view, "zenleza_picked", null);
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }

    /** Key of the drawer app being dragged, or null. */
    private static String heldDrawerKey() {
        try {
            // Returns a key only while DrawerDrag reports a drawer drag and the drag controller is
            // still dragging; otherwise rebound() skips starter handling.
            if (!DrawerDrag.active()
                    || !drawerOpenDrag()) return null;
            Activity activity = LauncherFeatures.activity.get();
            if (activity == null) return null;
            Object drag = LauncherFeatures.get(LauncherFeatures.get(
                    activity, "mDragController"), "mDragObject");
            if (drag == null) return null;
            Object info = LauncherFeatures.get(drag, "dragInfo");
            return info != null && drawerItem(info)
                    ? LauncherFeatures.identity(info) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only when there is a live activity and its DragController.isDragging returns TRUE; any
     * reflection failure counts as false.
     */
    private static boolean drawerOpenDrag() {
        try {
            Activity activity = LauncherFeatures.activity.get();
            return activity != null
                    && Boolean.TRUE.equals(LauncherFeatures.call(
                            LauncherFeatures.get(activity, "mDragController"),
                            "isDragging"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Weak references to views hidden because they show the dragged drawer app. They are emptied
     * by restoreStarters().
     */
    private static final ArrayList<WeakReference<View>> starters =
            new ArrayList<>();
    /**
     * Clears the starter mark on each surviving view. Each view is shown again unless it is also a
     * held pick, which stays hidden until the stack ends.
     */
    private static void restoreStarters() {
        for (WeakReference<View> reference : starters) {
            View view = reference.get();
            if (view == null) continue;
            Xp.setAdditionalInstanceField(
                    view, "zenleza_starter", null);
            if (!Boolean.TRUE.equals(
                        Xp.getAdditionalInstanceField(
                                view, "zenleza_picked"))) {
                view.animate().cancel();
                view.setAlpha(1f);
            }
        }
        starters.clear();
    }

    /** Whether the app is a suggestion (prediction row) in the drawer. */
    private static boolean featured(View view, Object info) {
        // A container value of -176 counts as a suggestion. Failing that, any ancestor whose class
        // simple name contains "predict", in any case, marks the view as one.
        try {
            if (((Number) LauncherFeatures.get(
                    info, "container")).intValue() == -176) return true;
        } catch (Throwable ignored) {}
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent.getClass().getSimpleName().toLowerCase()
                    .contains("predict")) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /** Takes the primary app and every held drawer app out of their drawer folders. */
    static void takeOut(String primaryApp) {
        // Builds a list of unique keys: the primary first, then drawer picks in pick order. Home
        // picks are left out. drawerHandled is set only when DrawerFolders.takeOut reports
        // success.
        List<String> apps = new ArrayList<>();
        if (primaryApp != null) apps.add(primaryApp);
        for (Pick pick : picks) {
            if (drawerItem(pick.info) && pick.key != null
                    && !apps.contains(pick.key)) apps.add(pick.key);
        }
        if (DrawerFolders.takeOut(apps))
            drawerHandled = true;
    }

    /** The top-most visible app icon under the point, or null. */
    static View findApp(View view, int x, int y) {
        // Depth-first search. Children are tried from last to first, because later children draw
        // on top. A branch that is not visible or has alpha below 0.05 is skipped as a whole, so a
        // hidden pick at alpha 0 is never found again.
        if (view.getVisibility() != View.VISIBLE
                || view.getAlpha() < 0.05f) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = findApp(group.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        // Reached only when no child matched, so a matching descendant wins over its parent.
        if (!LauncherFeatures.type("BubbleTextView").isInstance(view))
            return null;
        Object info = view.getTag();
        if (info == null) return null;
        // Private items are never picked.
        if (LauncherFeatures.privateItem(info)) return null;
        // Only plain apps (itemType 0)
        try {
            if (((Number) LauncherFeatures.get(info, "itemType"))
                    .intValue() != 0) return null;
        } catch (Throwable ignored) {
            return null;
        }
        String key = LauncherFeatures.identity(info);
        if (key == null) return null;
        Rect rect = new Rect();
        // The view must be shown and its visible rect must contain the point. A partly clipped
        // icon only counts where it is visible.
        if (!view.getGlobalVisibleRect(rect)
                || !rect.contains(x, y) || !view.isShown()) return null;
        return view;
    }

    /**
     * The icon drawable of an app view as a bitmap of the icon size,
     * plus where it sits in the window. The drawable is recorded into a
     * picture first; failing that, a bitmap inside the drawable (or the
     * drawable drawn into a bitmap) is used and cut with the icon mask.
     */
    static Bitmap iconOf(View slot, RectF rect) {
        // The top compound drawable is the icon. Its size comes from mIconSize, or from the
        // drawable's bounds width. Without a drawable or with a size of 0 the method returns null,
        // which tap() treats as nothing to pick.
        Drawable drawable;
        int size;
        float scale;
        try {
            drawable = ((TextView) slot).getCompoundDrawables()[1];
            try {
                size = ((Number) LauncherFeatures.get(slot, "mIconSize")).intValue();
            } catch (Throwable ignored) {
                size = drawable == null ? 0 : drawable.getBounds().width();
            }
            if (drawable == null || size <= 0) return null;
            // The view's scale turns the icon size into window pixels for the rect.
            scale = slot.getScaleX();
        } catch (Throwable ignored) {
            return null;
        }

        // Main path: draws the drawable at size by size into a Picture and hands it to
        // LauncherIcon.picture. The finally block puts the original bounds back even if drawing
        // throws, so the icon on screen is not left redrawn at 0,0.
        try {
            Picture picture = new Picture();
            Rect saved = drawable.copyBounds();
            Canvas canvas = picture.beginRecording(size, size);
            try {
                drawable.setBounds(0, 0, size, size);
                drawable.draw(canvas);
            } finally {
                picture.endRecording();
                drawable.setBounds(saved);
            }
            Bitmap bitmap = LauncherIcon.picture(picture);
            int[] at = new int[2];
            slot.getLocationInWindow(at);
            // The icon is taken as horizontally centered and sitting just under the top padding.
            // Example: location x 40, width 200, size 120, scale 1 gives left 40 + 40 = 80 and a
            // rect from 80 to 200.
            float x = at[0]
                    + (slot.getWidth() - size) / 2f * scale;
            float y = at[1]
                    + slot.getPaddingTop() * scale;
            rect.set(x, y, x + size * scale, y + size * scale);
            return bitmap;
        } catch (Throwable ignored) {
            // fall back to a bitmap copy below
        }

        // Copy before scaling: createScaledBitmap may hand back the
        // same instance
        Bitmap bitmap;
        try {
            // Fallback: looks for a bitmap held inside the drawable's fields.
            Bitmap found = findBitmap(drawable, 0);
            bitmap = null;
            if (found != null) {
                try {
                    // Works on a copy, so recycling below never frees a bitmap the drawable still
                    // uses.
                    bitmap = found.copy(Bitmap.Config.ARGB_8888, false);
                    if (bitmap != null && (bitmap.getWidth() != size
                            || bitmap.getHeight() != size)) {
                        Bitmap scaled = Bitmap.createScaledBitmap(
                                bitmap, size, size, true);
                        // The copy is recycled only when scaling returned a new instance.
                        if (scaled != bitmap) {
                            bitmap.recycle();
                            bitmap = scaled;
                        }
                    }
                } catch (Throwable ignored) { bitmap = null; }
            }
        } catch (Throwable ignored) {
            return null;
        }
        // No usable bitmap was found, so the drawable is drawn at the icon size into a new bitmap,
        // with its bounds restored afterwards.
        if (bitmap == null) {
            try {
                bitmap = Bitmap.createBitmap(size, size,
                        Bitmap.Config.ARGB_8888);
                Rect restore = drawable.copyBounds();
                drawable.setBounds(0, 0, size, size);
                drawable.draw(new Canvas(bitmap));
                drawable.setBounds(restore);
            } catch (Throwable ignored) {
                return null;
            }
        }
        try {
            int[] at = new int[2];
            slot.getLocationInWindow(at);
            float x = at[0]
                    + (slot.getWidth() - size) / 2f * scale;
            float y = at[1]
                    + slot.getPaddingTop() * scale;
            rect.set(x, y, x + size * scale, y + size * scale);
            // Only the fallback bitmaps go through shaped(); the Picture result is returned as
            // drawn.
            return shaped(bitmap);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The platform icon mask as a Path, or null. Cached per icon shape
     * overlay package.
     */
    private static String maskPackage;
    private static Path maskPath;
    /**
     * Reads the icon-shape overlay package from the JSON in a secure setting. The parsed Path is
     * reused while the same overlay value comes back, and is parsed again after a change.
     */
    private static Path currentMask(Context context) {
        try {
            String doc = Settings.Secure.getString(
                    context.getContentResolver(),
                    "theme_customization_overlay_packages");
            String overlay = doc == null ? "" : new JSONObject(
                    doc).optString("android.theme.customization."
                            + "adaptive_icon_shape", "");
            if (maskPath != null && overlay.equals(maskPackage)) {
                return maskPath;
            }
            String data = null;
            // Looks up config_icon_mask in the overlay package, under its own name first and then
            // under "android". Without an overlay value, or without a string found, it uses the
            // system resources.
            if (!overlay.isEmpty()) {
                Resources source = context
                        .createPackageContext(overlay, 0).getResources();
                int id = source.getIdentifier("config_icon_mask",
                        "string", overlay);
                if (id == 0) {
                    id = source.getIdentifier("config_icon_mask",
                            "string", "android");
                }
                if (id != 0) data = source.getString(id);
            }
            if (data == null) {
                Resources platform = Resources.getSystem();
                data = platform.getString(platform.getIdentifier(
                        "config_icon_mask", "string", "android"));
            }
            // The mask string is parsed through reflection on
            // android.util.PathParser.createPathFromPathData. Any failure returns null and leaves
            // the cache as it was.
            Path parsed =
                    (Path) Class.forName(
                            "android.util.PathParser").getMethod(
                            "createPathFromPathData", String.class)
                            .invoke(null, data);
            maskPackage = overlay;
            maskPath = parsed;
            return parsed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Apply the icon mask to a bitmap icon. Returns the input untouched
     * when there is no mask or on any failure.
     */
    private static Bitmap shaped(Bitmap icon) {
        // Uses ShapeWatch's path for the live activity first, then the platform mask. With
        // neither, the icon is returned unshaped.
        try {
            Activity live = LauncherFeatures.activity.get();
            Path path =
                    live == null ? null : ShapeWatch.path(live);
            if (path == null && live != null) path = currentMask(live);
            if (path == null) return icon;
            int size = icon.getWidth();
            Bitmap masked = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(masked);
            Paint paint = new Paint(
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.save();
            // Example: a 120 px icon gives a scale of 1.2, so the 0..100 mask fills 0..120.
            float scale = size / 100f; // masks are authored in 0..100
            canvas.scale(scale, scale);
            canvas.drawPath(path, paint);
            canvas.restore();
            // SRC_IN keeps icon pixels only where the mask was painted. On success the input is
            // recycled, so the caller must use only the returned bitmap.
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(icon, 0, 0, paint);
            icon.recycle();
            return masked;
        } catch (Throwable ignored) {
            return icon;
        }
    }

    /** A bitmap of at least 16px held in the drawable's fields, up to two levels deep. */
    private static Bitmap findBitmap(Object drawable, int depth) {
        // Called at depth 0 with the drawable itself. Nested objects are searched down to depth 2,
        // and depth 3 returns null. The first matching bitmap in field order wins.
        if (drawable == null || depth > 2) return null;
        if (drawable instanceof Bitmap) {
            Bitmap candidate = (Bitmap) drawable;
            // Bitmaps under 16 px on either side, or already recycled, are rejected so a tiny or
            // freed bitmap is not used as the icon.
            if (candidate.getWidth() < 16 || candidate.getHeight() < 16
                    || candidate.isRecycled()) return null;
            return candidate;
        }
        // Walks the class chain up to, but not into, Drawable and Object. Static, primitive and
        // enum fields are skipped, as are java types, android.content and android.os types, Paint
        // and Rect.
        for (Class<?> type = drawable.getClass();
                type != null && type != Object.class
                        && type != Drawable.class;
                type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || field.getType().isPrimitive()
                        || field.getType().isEnum()) continue;
                String name = field.getType().getName();
                if (name.startsWith("java.") || name.startsWith(
                        "android.content")
                        || name.startsWith("android.os")
                        || name.equals("android.graphics.Paint")
                        || name.equals("android.graphics.Rect")) continue;
                try {
                    field.setAccessible(true);
                    Object nested = field.get(drawable);
                    // Only follows values that are a Bitmap or Drawable, or fields whose declared
                    // type is in the launcher package, which keeps the reflective walk small.
                    if (!(nested instanceof Bitmap)
                            && !(nested instanceof Drawable)
                            && !name.startsWith("com.android.launcher3"))
                        continue;
                    Bitmap found = findBitmap(nested, depth + 1);
                    if (found != null) return found;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    // ── Overlay window ──────────────────────────────────────────────
    // The stack is one view on the drag layer, just below the dragged
    // icon; the badge draws on the window overlay.

    private static boolean attach(Activity activity) {
        // The stack is rebuilt whenever it is missing or on another drag layer, for example after
        // the activity was recreated; detach() removes the old views first.
        ViewGroup layer = (ViewGroup) LauncherFeatures.call(
                activity, "getDragLayer");
        View dragged = dragView(activity);
        if (stack == null || stack.getParent() != layer) {
            detach();
            stack = new StackView(activity);
            Object params = LauncherFeatures.call(layer,
                    "generateLayoutParams", new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                // ignoreInsets is set only where the launcher's params have that field.
                LauncherFeatures.set(params, "ignoreInsets", true);
            } catch (Throwable ignored) {}
            // Below the drag view
            int index = dragged != null && dragged.getParent() == layer
                    ? layer.indexOfChild(dragged) : layer.getChildCount();
            layer.addView(stack, index, (ViewGroup.LayoutParams) params);
            badgeHost = (ViewGroup) activity.getWindow().getDecorView();
            badge = new Badge(activity);
            // The badge is sized to the decor view when attached and is not resized later.
            badge.setBounds(0, 0, badgeHost.getWidth(), badgeHost.getHeight());
            badgeHost.getOverlay().add(badge);
        }
        return true;
    }

    /**
     * Removes the stack view and the badge drawable and clears all three references. The null
     * stack also ends the frame loop on its next frame.
     */
    private static void detach() {
        if (stack != null && stack.getParent() instanceof ViewGroup) {
            ((ViewGroup) stack.getParent()).removeView(stack);
        }
        if (badge != null && badgeHost != null) {
            badgeHost.getOverlay().remove(badge);
            badgeHost.invalidate();
        }
        stack = null;
        badge = null;
        badgeHost = null;
    }

    /** The view of the current drag, or null. */
    static View dragView(Activity activity) {
        try {
            Object drag = LauncherFeatures.get(LauncherFeatures.get(
                    activity, "mDragController"), "mDragObject");
            if (drag == null) return null;
            return (View) LauncherFeatures.get(drag, "dragView");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Copied from the drag object's x and y in follow(). placeOnHome adds the drag layer's window
     * offset to get window coordinates.
     */
    private static int dropX, dropY; // last finger position, drag-layer space

    /** Remember where the finger is, for placing the picks on drop. */
    static void follow() {
        // Stops updating once the stack is ending, so placement uses the last position before the
        // release.
        if (!active() || ending) return;
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        try {
            Object drag = LauncherFeatures.get(LauncherFeatures.get(
                    activity, "mDragController"), "mDragObject");
            if (drag == null) return;
            dropX = ((Number) LauncherFeatures.get(drag, "x")).intValue();
            dropY = ((Number) LauncherFeatures.get(drag, "y")).intValue();
        } catch (Throwable ignored) {}
    }

    /** Per-frame update of the stack, running until it is detached. */
    private static void loop() {
        // The frame callback posts itself again each frame until detach() clears the stack. The
        // badge host is invalidated too, so the overlay drawable is redrawn with it.
        if (looping) return;
        looping = true;
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override public void doFrame(long frameTimeNanos) {
                if (stack == null) { looping = false; return; }
                stack.frame();
                stack.invalidate();
                if (badgeHost != null) badgeHost.invalidate();
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }

    /** A drawer folder already took the held apps. */
    static void handledInFolder() {
        // Called when a drawer folder takes the held apps, so ended() neither places them on home
        // nor flies them back.
        if (active()) drawerHandled = true;
    }

    /**
     * A drop in the app drawer: the held drawer apps leave every drawer
     * folder and join the folder of the primary app, right after it.
     * Folders left empty are dissolved.
     */
    static void drawerDrop() {
        // Example: folders F1 [a, p, b] and F2 [c, d], primary p, drawer picks c and d. moving
        // becomes [c, d], F2 empties and is dropped, and F1 becomes [a, p, c, d, b]. The target is
        // the last folder that contains the primary. Without one, the picks only leave their
        // folders.
        if (!active()) return;
        try {
            List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
            LauncherData.Folder target = null;
            for (LauncherData.Folder folder : folders) {
                if (primaryKey != null
                        && folder.apps.contains(primaryKey)) target = folder;
            }
            List<String> moving = new ArrayList<>();
            for (Pick pick : picks) {
                if (drawerItem(pick.info)
                        && !moving.contains(pick.key)
                        && !pick.key.equals(primaryKey))
                    moving.add(pick.key);
            }
            if (moving.isEmpty()) return;
            for (LauncherData.Folder folder : folders) folder.apps.removeAll(moving);
            if (target != null) {
                // The insert index is clamped, so a primary removed from its own folder still
                // gives a valid index of 0.
                int at = target.apps.indexOf(primaryKey) + 1;
                target.apps.addAll(
                        Math.max(0, Math.min(at, target.apps.size())),
                        moving);
            }
            for (int i = folders.size() - 1; i >= 0; i--) {
                if (folders.get(i).apps.isEmpty()) folders.remove(i);
            }
            // drawerHandled is set and the launcher refreshed only when the save succeeds.
            if (LauncherFeatures.data.save(folders)) {
                drawerHandled = true;
                LauncherFeatures.refresh();
            }
        } catch (Throwable ignored) {}
    }

    // ── Release ─────────────────────────────────────────────────────

    // Bumped on every teardown, so delayed work of an old stack does
    // not touch a new one
    private static int generation;
    /**
     * True between shiftBar(true) and shiftBar(false); hiding() and holds() answer only while it
     * is set.
     */
    private static boolean barShifted;
    private static View uninstallButton;
    private static View removeButton;
    /**
     * The drop target currently lit by hover(); light() is called on it again when another target
     * is entered.
     */
    private static View lit; // the drop target currently lit
    /**
     * Set by ended() and cleared by reset(). While set, taps and finger tracking are ignored, so
     * the released stack can't change.
     */
    private static boolean ending;

    /**
     * A full-size view with no input that draws the held icons. state moves from 0 (held) to 1
     * (into the drag view), 2 (back to their sources) or 3 (flying into a drop target). stateAt
     * timestamps the change.
     */
    static final class StackView extends View {
        /**
         * FLIGHT is the time of one icon's flight; RIPPLE is how long the ring at its landing
         * lasts; STAGGER is the delay between one icon's take-off and the next.
         */
        static final long FLIGHT = 300; // flight of one icon into a target
        static final long RIPPLE = 260; // touchdown ring
        static final long STAGGER = 34; // delay between flying icons

        // 0 held, 1 dropped, 2 going back, 3 flying into a target
        int state;
        long stateAt;
        /**
         * cx, cy and size describe the drag view in this view's coordinates. They are measured
         * only in state 0, so after release the last values stay as the target.
         */
        float cx; // center of the drag view
        float cy;
        float size;
        boolean known; // cx/cy/size have been measured
        /**
         * Uptime of the previous frame, 0 before the first frame; used for frame-rate-independent
         * easing.
         */
        long last;
        /**
         * Landing point of the flight in this view's coordinates.
         */
        float flyX;
        float flyY;
        // Trail samples: (x, y, time) ring, written by frame()
        int head;
        /**
         * A ring of 24 samples, one per frame. head is advanced before writing, so it always
         * points at the newest sample, and a time of 0 marks a slot not yet written.
         */
        final float[] hx = new float[24];
        final float[] hy = new float[24];
        final long[] ht = new long[24];
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float density;

        /**
         * setWillNotDraw(false) makes onDraw run for a plain View. Not clickable, not focusable
         * and returning false from onTouchEvent, it lets touches pass through to the launcher.
         */
        StackView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * A flight already under way keeps state 3; otherwise a drop turns into the fade into the
         * drag view and anything else into the return.
         */
        void finish(boolean dropped) {
            if (state == 3) return;
            state = dropped ? 1 : 2;
            stateAt = SystemClock.uptimeMillis();
        }

        /**
         * Depth is capped at 8. Example: depth 3 waits 102 ms, and depth 10 also waits 272 ms, the
         * same as depth 8.
         */
        static long delayOf(int depth) {
            return Math.min(depth, 8) * STAGGER;
        }

        /**
         * Each icon starts from where it is drawn now, and landed is cleared so each ring starts
         * on landing. It needs a measured drag view and runs at most once per stack.
         */
        void fly(float flyX, float flyY) {
            if (state == 3 || !known) return;
            this.flyX = flyX;
            this.flyY = flyY;
            for (Pick pick : MultiDrag.picks) {
                pick.sx = pick.x;
                pick.sy = pick.y;
                pick.landed = 0L;
            }
            state = 3;
            stateAt = SystemClock.uptimeMillis();
            boolean dark = FrostedSurface.dark(getContext());
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(density * 2f);
            ring.setColor(LauncherFeatures.surface(getContext(),
                    dark ? "system_accent1_200" : "system_accent1_600",
                    dark ? 0xFFAAC7FF : 0xFF3D5F99));
        }

        /** Time until the last icon has landed, 0 when not flying. */
        long flightLeft() {
            // Example: 5 picks give delayOf(4) = 136 plus 600, so 736 ms after take-off. 600 is
            // more than FLIGHT plus RIPPLE (560 ms), so the last ring finishes.
            if (state != 3) return 0L;
            return Math.max(0L, delayOf(Math.max(0, MultiDrag.picks.size() - 1))
                    + 600L - (SystemClock.uptimeMillis() - stateAt));
        }

        /**
         * Measures the drag view's scaled center and smaller side relative to this view, then
         * records a trail sample and eases each pick toward its spot.
         */
        void frame() {
            Activity activity = LauncherFeatures.activity.get();
            long now = SystemClock.uptimeMillis();
            View dragged = activity == null ? null : MultiDrag.dragView(activity);
            if (dragged != null && state == 0) {
                int[] at = new int[2];
                int[] own = new int[2];
                dragged.getLocationInWindow(at);
                getLocationInWindow(own);
                float width = dragged.getWidth() * dragged.getScaleX();
                float height = dragged.getHeight() * dragged.getScaleY();
                cx = at[0] - own[0] + width / 2f;
                cy = at[1] - own[1] + height / 2f;
                size = Math.min(width, height);
                known = true;
            }
            if (!known) return;
            // The first frame counts as 16 ms, and a gap longer than 48 ms counts as 48, so a
            // stall does not make icons jump.
            float elapsed = last == 0L ? 16f : Math.min(48L, now - last);
            last = now;
            head = (head + 1) % hx.length;
            hx[head] = cx;
            hy[head] = cy;
            ht[head] = now;
            int count = MultiDrag.picks.size();
            for (int i = 0; i < count; i++) {
                Pick pick = MultiDrag.picks.get(i);
                int depth = count - 1 - i;
                float step = depth + 1;
                // Deeper icons sit further down and right. Example: the top icon (depth 0) sits 5
                // dp right and 4 dp down; depth 2 sits 15 dp right and 12 dp down.
                float targetX = cx + 5f * step * density;
                float targetY = cy + step * 4f * density;
                if (!pick.placed) {
                    pick.x = targetX;
                    pick.y = targetY;
                    pick.placed = true;
                }
                // Deeper icons follow more slowly
                float follow = 1f - (float) Math.pow(
                        1f - Math.max(0.1f, 0.34f - depth * 0.07f), elapsed / 16f);
                pick.x += (targetX - pick.x) * follow;
                pick.y += (targetY - pick.y) * follow;
            }
        }

        /** The trail sample at least {@code ago} ms old, or null. */
        private float[] past(long ago) {
            // Searches from the newest sample backward and returns the first one at least ago ms
            // old. It returns null while no sample is that old yet.
            long before = SystemClock.uptimeMillis() - ago;
            for (int i = 0; i < hx.length; i++) {
                int index = (head - i + hx.length) % hx.length;
                long time = ht[index];
                if (time != 0L && time <= before) {
                    return new float[]{hx[index], hy[index]};
                }
            }
            return null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing until the drag view has been measured or once the picks are gone.
            if (!known || MultiDrag.picks.isEmpty()) return;
            long now = SystemClock.uptimeMillis();
            int count = MultiDrag.picks.size();
            float width = 0.86f * size;
            int state = this.state;
            if (state == 3) {
                flight(canvas, now, count, width);
                return;
            }
            // Progress runs over 220 ms for the fade into the drag view and over 340 ms for the
            // return, capped at 1.
            float progress = state == 0 ? 0f : Math.min(1f,
                    (now - stateAt) / (state == 1 ? 220f : 340f));
            if (state == 0) {
                // Motion trail of the top icon
                Pick top = MultiDrag.picks.get(count - 1);
                // Three ghost copies of the top icon are drawn oldest first: 140, 90 and 45 ms
                // old, at 85%, 90% and 95% width. Their alpha grows with distance and reaches full
                // strength at 24 dp.
                float[] alphas = {0.22f, 0.13f, 0.07f};
                long[] ages = {45L, 90L, 140L};
                for (int i = 2; i >= 0; i--) {
                    float[] sample = past(ages[i]);
                    if (sample == null) continue;
                    float motion = Math.min(1f, (float) Math.hypot(
                            sample[0] - cx, sample[1] - cy) / (density * 24f));
                    if (motion > 0.02f) {
                        draw(canvas, top.icon, sample[0], sample[1],
                                (1f - (i + 1) * 0.05f) * width, 0f, alphas[i] * motion);
                    }
                }
            }
            // At most the top four picks are drawn. Depth 3 has alpha 0 once settled, so it shows
            // only while it hops in; depths 0 to 2 get alpha 1, 0.88 and 0.76.
            for (int index = Math.max(0, count - 4); index < count; index++) {
                Pick pick = MultiDrag.picks.get(index);
                int depth = count - 1 - index;
                float x = pick.x;
                float y = pick.y;
                float alpha = depth >= 3 ? 0f : 1f - depth * 0.12f;
                // Tilts alternate in sign: depth 0 is 3°, depth 1 is -4.8° and depth 2 is 9°.
                float tilt = (depth % 2 == 0 ? 5f : -4f) * (depth + 1) * 0.6f;
                float appear = Math.min(1f, (now - pick.added) / 420f);
                float iconWidth;
                if (appear < 1f) {
                    // Hop from the picked icon onto the stack
                    float t = MultiDrag.EMPHASIZED_DECELERATE.getInterpolation(appear);
                    float fromX = pick.from.centerX();
                    x = (x - fromX) * t + fromX;
                    y = pick.from.centerY() + (y - pick.from.centerY()) * t
                            - (float) Math.sin(t * Math.PI) * 28f * density;
                    iconWidth = pick.from.width() + (width - pick.from.width()) * t;
                    tilt *= t;
                    alpha = 1f;
                } else {
                    iconWidth = width;
                }
                if (state == 1) {
                    // Into the drag view
                    float t = MultiDrag.STANDARD.getInterpolation(progress);
                    x += (cx - x) * t;
                    y += (cy - y) * t;
                    iconWidth *= 1f - t * 0.6f;
                    alpha *= 1f - t;
                }
                if (state == 2) {
                    // Back where it was picked
                    float t = MultiDrag.EMPHASIZED_DECELERATE.getInterpolation(progress);
                    int[] own = new int[2];
                    getLocationInWindow(own);
                    x += (pick.from.centerX() - own[0] - x) * t;
                    y += (pick.from.centerY() - own[1] - y) * t;
                    iconWidth += (pick.from.width() - iconWidth) * t;
                    tilt *= 1f - t;
                    alpha += (1f - alpha) * t;
                }
                if (alpha > 0.01f) {
                    draw(canvas, pick.icon, x, y, iconWidth, tilt, alpha);
                }
            }
        }

        /** The icons flying one after another into flyX/flyY, with a ring on each landing. */
        private void flight(Canvas canvas, long now, int count, float width) {
            // The highest point of each flight is 34 dp, lowered by 12% per depth up to depth 4.
            float arc = density * 34f;
            for (int i = 0; i < count; i++) {
                Pick pick = MultiDrag.picks.get(i);
                int depth = count - 1 - i;
                // The top icon leaves first. Example: with three picks, 100 ms after take-off
                // depth 0 is at t 0.33, depth 1 at 0.22 and depth 2 at 0.11.
                float t = (now - stateAt - delayOf(depth)) / (float) FLIGHT;
                if (t >= 1f) {
                    // The first frame past the end stamps the landing time, which starts that
                    // icon's ring.
                    if (pick.landed == 0L) pick.landed = now;
                    continue;
                }
                boolean even = depth % 2 == 0;
                float tilt = (even ? 5f : -4f) * (depth + 1) * 0.6f;
                if (t <= 0f) {
                    // Icons waiting to leave stay where they were held. Depth 3 and deeper stay
                    // invisible until they take off, then fade in over the first quarter of the
                    // flight.
                    if (depth < 3) {
                        draw(canvas, pick.icon, pick.sx, pick.sy, width, tilt,
                                1f - depth * 0.12f);
                    }
                    continue;
                }
                float eased = MultiDrag.STANDARD.getInterpolation(t);
                float x = pick.sx + (flyX - pick.sx) * eased;
                float y = pick.sy + (flyY - pick.sy) * eased
                        - (float) Math.sin(eased * Math.PI) * arc
                        * (1f - Math.min(depth, 4) * 0.12f);
                float iconWidth = (1f - 0.84f * eased) * width;
                // Full alpha for the first 65% of the flight, then a linear fade. Example: at t
                // 0.825 alpha is 0.5.
                float alpha = t < 0.65f ? 1f : 1f - (t - 0.65f) / 0.35f;
                float spin = tilt * (1f - eased) + (even ? 18f : -18f) * eased;
                if (depth >= 3) alpha *= Math.min(1f, t * 4f);
                draw(canvas, pick.icon, x, y, iconWidth, spin, alpha);
            }
            // One ring per landed icon at the landing point. It grows from 8 to 26 dp over RIPPLE
            // while its alpha falls from 110 to 0.
            for (int i = 0; i < count; i++) {
                Pick pick = MultiDrag.picks.get(i);
                if (pick.landed == 0L) continue;
                float t = (now - pick.landed) / (float) RIPPLE;
                if (t >= 1f) continue;
                float eased = MultiDrag.EMPHASIZED_DECELERATE.getInterpolation(t);
                ring.setAlpha(Math.round((1f - t) * 110f));
                canvas.drawCircle(flyX, flyY, (eased * 18f + 8f) * density, ring);
            }
        }

        /** One icon centered at x/y with a soft shadow below it. */
        private void draw(Canvas canvas, Bitmap bitmap, float x, float y,
                float width, float degrees, float alpha) {
            // Skips a missing or recycled bitmap, so drawing after reset() recycles icons can't
            // fail.
            if (bitmap == null || bitmap.isRecycled()) return;
            canvas.save();
            canvas.rotate(degrees, x, y);
            shade.setColor(0xFF000000);
            shade.setAlpha(Math.round(46f * alpha));
            // The shadow is an oval 84% of the icon width, drawn under its lower part and rotated
            // with it.
            float shadow = 0.42f * width;
            canvas.drawOval(x - shadow, y + 0.3f * width, x + shadow,
                    y + 0.52f * width, shade);
            paint.setAlpha(Math.round(alpha * 255f));
            float half = width / 2f;
            canvas.drawBitmap(bitmap, null,
                    new RectF(x - half, y - half, x + half, y + half), paint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * The end of the drag. Picks that went nowhere else are placed on
     * home (into a folder or onto the page) once the stack has
     * landed; otherwise the stack flies back and the views return.
     */
    private static void ended() {
        // Runs once per stack because ending blocks a second entry. mine captures generation, so
        // delayed work does nothing after a reset. A button drop counts as removal only when no
        // drawer folder handled the drop.
        if (!active() || ending) return;
        ending = true;
        int mine = generation;
        Activity activity = LauncherFeatures.activity.get();
        Object button = buttonDropped;
        boolean removed = button != null && !drawerHandled
                && isRemoveButton(button);
        boolean dropped = drawerHandled || workspaceDropped
                || droppedFolder != null || removed;
        // For removal, the home originals are removed right away; drawer picks own no row and are
        // skipped by removeOriginals.
        if (removed && activity != null) {
            removeOriginals(activity, new ArrayList<>(picks));
        }
        if (stack != null) stack.finish(dropped);
        if (badge != null) badge.finish();
        long last = stack != null ? stack.flightLeft() : 0L;
        // Picks dropped on home are placed after 320 ms, past the 220 ms fade into the drag view.
        // Drawer and remove drops skip this.
        if (dropped && !drawerHandled && !removed && activity != null) {
            stack.postDelayed(new Runnable() {
                @Override public void run() {
                    if (mine != generation) return;
                    try {
                        placeOnHome(activity);
                    } catch (Throwable ignored) {}
                    // restoreViews() clears the picked mark before reset() runs, so reset() skips
                    // those views and their fade-in is not cut short.
                    restoreViews();
                    reset();
                }
            }, 320L);
            return;
        }
        Runnable release = new Runnable() {
            @Override public void run() {
                if (mine == generation) { restoreViews(); reset(); }
            }
        };
        // The wait covers the longer of the flight and the local animation: 240 ms after the 220
        // ms fade, or 380 ms after the 340 ms return. Without a stack the release happens at once.
        if (stack != null) stack.postDelayed(release, Math.max(
                last, dropped ? 240L : 380L));
        else release.run();
    }

    /**
     * Put the picks on home: into the folder they were dropped in (or
     * the primary's folder, or a folder under the finger), otherwise
     * onto the current page near the finger.
     */
    private static void placeOnHome(Activity activity) throws Exception {
        // The target folder is chosen in order: the home folder that took the drop, the folder
        // holding the primary (a container of 0 or more is treated as a folder id), then a home
        // folder icon under the finger. Without one, the picks go on the page.
        List<Pick> moving = new ArrayList<Pick>(picks);
        Object folder = droppedFolder;
        int container = -1;
        try { container = ((Number) LauncherFeatures.get(
                primaryInfo, "container")).intValue(); }
        catch (Throwable ignored) {}
        if (folder == null && container >= 0) {
            folder = folderById(activity, container);
        }

        ViewGroup layer = (ViewGroup) LauncherFeatures.call(
                activity, "getDragLayer");
        int[] at = new int[2];
        layer.getLocationInWindow(at);
        // Drag-layer coordinates plus the layer's window offset give window coordinates, which
        // folderIconAt and onPage expect.
        int x = dropX + at[0];
        int y = dropY + at[1];
        if (folder == null) {
            View slot = folderIconAt(activity.getWindow().getDecorView(), x, y);
            if (slot != null) folder = LauncherFeatures.get(
                    slot, "mFolder");
        }
        if (folder != null) { intoFolder(activity, folder, moving); return; }
        onPage(activity, moving, x, y);
    }

    /** A new workspace item for the picked app, or null. */
    private static Object newItem(Activity activity, Pick pick) {
        // A drawer AppInfo makes its own workspace item. A home item is found again by key among
        // LauncherFeatures.apps() and a fresh item made from that. It returns null when nothing is
        // found or on any failure.
        try {
            Object copy;
            if (LauncherFeatures.type("model.data.AppInfo").isInstance(pick.info)) {
                copy = LauncherFeatures.call(
                        pick.info, "makeWorkspaceItem", activity);
            } else {
                Object found = HomeFolderApps
                        .find(LauncherFeatures.apps(), pick.key);
                if (found == null) return null;
                copy = LauncherFeatures.call(
                        found, "makeWorkspaceItem", activity);
            }
            return copy;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // A home item has a row of its own that has to be removed after a move
    private static boolean homeItem(Pick pick) {
        // Anything that is not a drawer item counts as a home item, whose original must be removed
        // once it is copied elsewhere.
        return !drawerItem(pick.info);
    }

    /** Add every held app to one home folder, then remove the moved originals. */
    private static void intoFolder(Activity activity, Object folder,
            List<Pick> moving) throws Exception {
        // Adds a new item for each pick, except home items already in this folder. Only home
        // originals that were copied are collected for removal; drawer picks stay where they are.
        Object info = LauncherFeatures.get(folder, "mInfo");
        int id = FolderSort.homeId(info);
        List<Pick> gone = new ArrayList<>();
        for (Pick pick : moving) {
            // A home item already in this folder stays as it is
            int at = -1;
            try {
                at = ((Number) LauncherFeatures.get(
                        pick.info, "container")).intValue();
            } catch (Throwable ignored) {}
            if (!homeItem(pick) || at != id) {
                Object item = newItem(activity, pick);
                if (item != null) {
                    HomeFolderApps.add(
                            folder, info, item);
                    if (homeItem(pick)) gone.add(pick);
                }
            }
        }
        removeOriginals(activity, gone);
        try {
            // The folder icon's preview is refreshed so it shows the added apps at once.
            Object preview = LauncherFeatures.get(
                    folder, "mFolderIcon");
            LauncherFeatures.call(preview,
                    "updatePreviewItems", false);
            ((View) preview).invalidate();
        } catch (Throwable ignored) {}
    }

    /**
     * Place the picks in the free cells of the current home page,
     * nearest to the finger first (rows weigh double), and bind them.
     */
    private static void onPage(Activity activity, List<Pick> moving,
            int x, int y) throws Exception {
        // Uses the page the workspace is settling on and builds a column-by-row occupancy grid
        // from each child's cell and span. Spans count as at least 1 and are clipped to the grid.
        Object workspace = LauncherFeatures.get(activity, "mWorkspace");
        int page = ((Number) LauncherFeatures.call(
                workspace, "getNextPage")).intValue();
        ViewGroup screen = (ViewGroup) ((ViewGroup) workspace)
                .getChildAt(page);
        int columnCount = ((Number) LauncherFeatures.get(
                screen, "mCountX")).intValue();
        int rowCount = ((Number) LauncherFeatures.get(
                screen, "mCountY")).intValue();
        boolean[][] occupied = new boolean[columnCount][rowCount];
        Object children = LauncherFeatures.get(
                screen, "mShortcutsAndWidgets");
        int screenId = -1;
        for (int childIndex = 0; childIndex < ((ViewGroup) children).getChildCount();
                childIndex++) {
            View child = ((ViewGroup) children).getChildAt(childIndex);
            Object layout = child.getLayoutParams();
            try {
                int left = ((Number) LauncherFeatures.get(layout, "mCellX")).intValue();
                int top = ((Number) LauncherFeatures.get(layout, "mCellY")).intValue();
                int width = Math.max(1, ((Number) LauncherFeatures.get(
                        layout, "cellHSpan")).intValue());
                int height = Math.max(1, ((Number) LauncherFeatures.get(
                        layout, "cellVSpan")).intValue());
                for (int column = left;
                        column < Math.min(columnCount, left + width);
                        column++) {
                    for (int row = top;
                            row < Math.min(rowCount, top + height); row++) {
                        if (column >= 0 && row >= 0) occupied[column][row] = true;
                    }
                }
            } catch (Throwable failure) {
                // An unreadable child makes the whole placement fail instead of placing on a wrong
                // grid; the caller in ended() catches it.
                throw new IllegalStateException("Cannot read occupied home cells", failure);
            }
            // The screen id comes from the first child with a readable screenId, then from two
            // workspace lookups. An empty page whose lookups both fail gets nothing placed.
            if (screenId < 0) {
                try { screenId = ((Number) LauncherFeatures.get(
                        child.getTag(), "screenId")).intValue(); }
                catch (Throwable ignored) {}
            }
        }
        if (screenId < 0) try {
            screenId = ((Number) LauncherFeatures.call(workspace,
                    "getScreenIdForPageIndex", page)).intValue();
        } catch (Throwable ignored) {}
        if (screenId < 0) try {
            screenId = ((Number) LauncherFeatures.call(workspace,
                    "getIdForScreen", screen)).intValue();
        } catch (Throwable ignored) {}
        if (screenId < 0) return;

        // The cell under the finger
        int[] screenAt = new int[2];
        screen.getLocationInWindow(screenAt);
        // Cell sizes include the screen's scale. Example: width 1080, padding 40 on each side,
        // scale 1 and 5 columns give 200 px cells, so x 530 maps to (530 - 40) / 200 = 2.45,
        // column 2.
        float cellW = ((screen.getWidth() - screen.getPaddingLeft()
                - screen.getPaddingRight()) * screen.getScaleX()) / columnCount;
        float cellH = ((screen.getHeight() - screen.getPaddingTop()
                - screen.getPaddingBottom()) * screen.getScaleY()) / rowCount;
        int fingerX = Math.max(0, Math.min(columnCount - 1, (int)
                ((x - screenAt[0] - screen.getPaddingLeft() * screen.getScaleX())
                / Math.max(1f, cellW))));
        int fingerY = Math.max(0, Math.min(rowCount - 1, (int)
                ((y - screenAt[1] - screen.getPaddingTop() * screen.getScaleY())
                / Math.max(1f, cellH))));

        // Free cells as {column, row, distance, reading order}
        List<int[]> slots = new ArrayList<>();
        for (int row = 0; row < rowCount; row++) for (int column = 0;
                column < columnCount; column++) if (!occupied[column][row]) {
            int dx = column - fingerX;
            int dy = row - fingerY;
            // Distance is dx² + 2dy², so a row counts double. Example: from finger cell (2,3),
            // cell (2,4) scores 2, (3,4) scores 3 and (4,3) scores 4. Ties go by reading order.
            slots.add(new int[]{column, row, dx * dx + 2 * dy * dy,
                    row * columnCount + column});
        }
        Collections.sort(slots, new Comparator<int[]>() {
            @Override public int compare(int[] a, int[] b) {
                return a[2] == b[2] ? a[3] - b[3] : a[2] - b[2];
            }
        });
        Object writer = LauncherFeatures.call(
                activity, "getModelWriter");
        List<Object> live = new ArrayList<>();
        List<Pick> placed = new ArrayList<>();
        int slot = 0;
        // Nearest cells go to picks in pick order. A pick without a new item does not use up a
        // cell, and the loop stops once the free cells run out.
        for (Pick pick : moving) {
            if (slot >= slots.size()) break; // the page is full
            Object item = newItem(activity, pick);
            if (item != null) {
                // The item is written into the model at the chosen column and row of this screen
                // before it is bound.
                LauncherFeatures.call(writer,
                        "addItemToDatabase", item,
                        -100, screenId, slots.get(slot)[0], slots.get(slot)[1]);
                live.add(item);
                placed.add(pick);
                slot++;
            }
        }
        // When nothing was placed, only a toast is shown and every original stays where it was.
        if (live.isEmpty()) {
            if (moving.size() > 0) {
                toast(activity, "No room on this page for the other apps");
            }
            return;
        }
        // Binding goes through the activity's modelCallbacks when that works; otherwise each item
        // gets a shortcut view added directly to the workspace.
        try {
            LauncherFeatures.call(LauncherFeatures.get(
                    activity, "modelCallbacks"), "bindItems",
                    live, true);
        } catch (Throwable unknownCaller) {
            for (Object item : live) {
                LauncherFeatures.call(workspace, "addInScreenFromBind",
                        LauncherFeatures.call(activity,
                                "createShortcut", item), item);
            }
        }
        // Only originals that were actually placed are removed, and the toast counts the others.
        removeOriginals(activity, placed);
        if (placed.size() < moving.size()) {
            toast(activity, (moving.size() - placed.size())
                    + " apps did not fit on this page");
        }
    }

    /**
     * Remove the home items that were moved elsewhere. When some of
     * them sit in a folder, this waits (up to 3 s) while that folder is
     * open or animating, and at least 900 ms in any case.
     */
    private static void removeOriginals(Activity activity, List<Pick> stale) {
        // Only home items are kept. merging is set when one sits in a folder (container of 0 or
        // more). The work runs on the main looper and stops if the activity was replaced or
        // destroyed.
        List<Pick> todo = new ArrayList<>();
        boolean merging = false;
        for (Pick pick : stale) {
            if (!homeItem(pick)) continue; // never owned a row
            todo.add(pick);
            try {
                if (((Number) LauncherFeatures.get(
                        pick.info, "container")).intValue() >= 0)
                    merging = true;
            } catch (Throwable ignored) {}
        }
        if (todo.isEmpty()) return;
        long opened = SystemClock.uptimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());
        final boolean folderMoves = merging;
        handler.post(new Runnable() {
            @Override public void run() {
                Object latest = LauncherFeatures.activity.get();
                if (latest != activity || activity.isDestroyed()) return;
                long waited = SystemClock.uptimeMillis() - opened;
                if (folderMoves) {
                    // With folder members involved, removal waits at least 900 ms and while their
                    // folder is open or in mState 1, checking every 120 ms. Past 3000 ms with the
                    // folder still busy, checking stops and nothing is removed.
                    boolean busy = waited < 900;
                    for (Pick pick : todo) try {
                        int at = ((Number) LauncherFeatures.get(
                                pick.info, "container")).intValue();
                        Object folder = at >= 0
                                ? folderById(activity, at) : null;
                        busy |= folder != null && (Boolean.TRUE.equals(
                                LauncherFeatures.get(
                                        folder, "mIsOpen"))
                                || ((Number) LauncherFeatures.get(
                                        folder, "mState")).intValue() == 1);
                    } catch (Throwable ignored) {}
                    if (busy) {
                        if (waited < 3000) handler.postDelayed(this, 120);
                        return;
                    }
                }
                try {
                    removeNow(activity, todo);
                } catch (Throwable ignored) {}
            }
        });
    }

    private static void removeNow(Activity activity, List<Pick> todo)
            throws Exception {
        // Folder members are grouped per container in the order they appear, so each folder is
        // changed once. Loose items are removed one by one.
        LinkedHashMap<Integer, List<Object>> inFolders =
                new LinkedHashMap<>();
        for (Pick pick : todo) {
            int in = ((Number) LauncherFeatures.get(
                    pick.info, "container")).intValue();
            if (in >= 0) {
                List<Object> group = inFolders.get(in);
                if (group == null) {
                    group = new ArrayList<>();
                    inFolders.put(in, group);
                }
                group.add(pick.info);
                continue;
            }
            // The picked view when it still shows the item, else a lookup by tag
            View slot = pick.view != null && pick.view.isAttachedToWindow()
                    && pick.view.getTag() == pick.info ? pick.view
                    : viewOf(activity.getWindow().getDecorView(), pick.info);
            if (slot == null) continue;
            // The four-argument removeItem, with a reason string, is tried first, then the
            // three-argument form.
            try {
                LauncherFeatures.call(activity, "removeItem",
                        slot, pick.info, true,
                        "Pixel Suite: moved with other apps");
            } catch (Throwable missing) {
                LauncherFeatures.call(activity, "removeItem",
                        slot, pick.info, true);
            }
        }
        for (Map.Entry<Integer, List<Object>> group
                : inFolders.entrySet()) {
            View icon = findFolderIcon(
                    activity.getWindow().getDecorView(), group.getKey());
            if (icon == null) continue;
            Object folder = LauncherFeatures.get(icon, "mFolder");
            Object info = LauncherFeatures.get(icon, "mInfo");
            @SuppressWarnings("unchecked") List<Object> all =
                    (List<Object>) LauncherFeatures.get(info, "contents");
            List<Object> split = new ArrayList<>();
            // Only members still in the folder's contents are taken, so items that already left
            // are not removed twice.
            for (Object member : group.getValue()) if (all.contains(member)) {
                    split.add(member);
                }
            if (split.isEmpty()) continue;
            // A folder losing all its apps is removed as a whole
            if (split.size() >= all.size()) try {
                LauncherFeatures.call(activity, "removeItem", icon,
                        info, true, "Pixel Suite: moved with other apps");
            } catch (Throwable missing) {
                LauncherFeatures.call(activity, "removeItem", icon,
                        info, true);
            } else HomeFolderApps.remove(
                    activity, folder, split);
        }
    }

    /** The app view tagged with this item, anywhere in the hierarchy, or null. */
    private static View viewOf(View view, Object info) {
        // Depth-first search in child order, comparing the tag by identity, so an equal but
        // distinct item does not match.
        if (view.getTag() == info
                && LauncherFeatures.type("BubbleTextView").isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = viewOf(group.getChildAt(i), info);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Looks only at home folder icons, since drawer folders are skipped while searching; null when
     * none matches the id.
     */
    static Object folderById(Activity activity, int id) {
        View icon = findFolderIcon(
                activity.getWindow().getDecorView(), id);
        return icon != null ? LauncherFeatures.get(
                icon, "mFolder") : null;
    }

    private static View findFolderIcon(View view, int id) {
        try {
            // A match needs a FolderIcon whose info gives this home id through FolderSort.homeId
            // and is not a drawer folder.
            if (LauncherFeatures.type("folder.FolderIcon")
                    .isInstance(view) && FolderSort.homeId(
                            LauncherFeatures.get(view, "mInfo")) == id
                    && !DrawerFolders.isFolder(LauncherFeatures.get(
                            view, "mInfo")))
                return view;
        } catch (Throwable ignored) {}
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findFolderIcon(
                        group.getChildAt(i), id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static View folderIconAt(View view, int x, int y) {
        // Same top-most order as findApp, but without an alpha check, and only home folder icons
        // whose visible rect contains the point count.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = folderIconAt(group.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        try { if (LauncherFeatures.type("folder.FolderIcon")
                .isInstance(view) && !DrawerFolders.isFolder(
                        LauncherFeatures.get(view, "mInfo"))) {
            Rect rect = new Rect();
            if (view.getGlobalVisibleRect(rect) && rect.contains(x, y)) return view;
        } } catch (Throwable ignored) {}
        return null;
    }

    private static void toast(Context context, String message) {
        try {
            Toast.makeText(
                    context, message, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /** Fade the picked views back in, each at its own captured scale. */
    private static void restoreViews() {
        // The picked mark is cleared before the fade, so a later reset() won't snap the view. Each
        // view fades from 0 over 180 ms to its captured alpha, or to 1 when that was 0.
        for (Pick pick : picks) {
            View view = pick.view;
            if (view == null) continue;
            view.animate().cancel();
            view.setScaleX(pick.scaleX);
            view.setScaleY(pick.scaleY);
            Xp.setAdditionalInstanceField(
                    view, "zenleza_picked", null);
            view.setAlpha(0f);
            view.animate().alpha(pick.alpha > 0
                            ? pick.alpha : 1f)
                    .setDuration(180).start();
        }
    }

    /**
     * Shows again any view still marked, then the drawer starters, then bumps generation so
     * delayed work from ended() returns early. After that it frees the icons, detaches the views
     * and clears every flag. The stack must be detached before the bar is restored.
     */
    private static void reset() {
        // Every view hidden by this feature, not only the current picks
        for (View view : new ArrayList<>(hidden.keySet())) {
            if (view == null || !Boolean.TRUE.equals(
                    Xp.getAdditionalInstanceField(
                            view, "zenleza_picked"))) continue;
            Xp.setAdditionalInstanceField(
                    view, "zenleza_picked", null);
            view.animate().cancel();
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
        hidden.clear();
        restoreStarters();
        generation++;
        // Icons are recycled before the list is cleared; a StackView frame still pending skips
        // recycled bitmaps.
        for (Pick pick : picks) try {
            pick.icon.recycle();
        } catch (Throwable ignored) {}
        picks.clear();
        detach();
        ending = false;
        primaryInfo = null;
        primaryKey = null;
        drawerHandled = false;
        workspaceDropped = false;
        droppedFolder = null;
        buttonDropped = null;
        Activity activity = LauncherFeatures.activity.get();
        if (activity != null) shiftBar(activity, false);
    }

    /** Give a drop target a frosted pill, once. */
    static void frost(View target) {
        // Styles each view once, marking it with zenleza_frosted. The corner radius is half the
        // height in dp: a 144 px view at density 3 gives 24. A view with no height yet uses 48 dp.
        if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                target, "zenleza_frosted"))) return;
        Xp.setAdditionalInstanceField(
                target, "zenleza_frosted", Boolean.TRUE);
        Context context = target.getContext();
        float radius = (target.getHeight() > 0 ? target.getHeight()
                : FrostedSurface.dp(context, 48f)) / 2f
                / context.getResources().getDisplayMetrics().density;
        FrostedSurface.frost(target, radius, "Drop target");
        // Keep the label/compound color readable on top of the fill
        int argb = FrostedSurface.dark(context) ? 0xFFEEE9F1 : 0xFF202027;
        if (target instanceof TextView) {
            ((TextView) target).setTextColor(argb);
            ((TextView) target).setCompoundDrawableTintList(
                    ColorStateList.valueOf(argb));
        }
    }

    /** The drag entered or left a drop target; only one target is lit at a time. */
    static void hover(View view, boolean entered) {
        // Entering a new target unlights the one lit before, and leaving clears lit only for that
        // same view, so an exit that arrives late can't unlight the newer target.
        View previous = lit;
        if (entered) {
            if (previous != null && previous != view) {
                light(previous, false);
            }
            lit = view;
        } else if (view == previous) {
            lit = null;
        }
        light(view, entered);
    }

    /**
     * lit is cleared before light() runs, so the state reads empty even if styling fails.
     */
    static void unlight() {
        View entered = lit;
        lit = null;
        if (entered != null) light(entered, false);
    }

    /** Tint, outline and scale a drop target while the drag is over it. */
    private static void light(View target, boolean entered) {
        // Only a LayerDrawable background whose second layer is a GradientDrawable is tinted;
        // other backgrounds keep their colors and only get the outline, text color and scale.
        Context context = target.getContext();
        boolean dark = FrostedSurface.dark(context);
        int fill = LauncherFeatures.surface(context, dark
                ? "system_accent1_700" : "system_accent1_200",
                dark ? 0xFF0842A0 : 0xFFA8C7FA);
        int ink = entered ? (dark ? 0xFFD3E3FD : 0xFF041E49)
                : (dark ? 0xFFEEE9F1 : 0xFF202027);
        // The outline is taken off first, so the background read next is the one underneath; it is
        // added again only when entering.
        outline(target, false);
        Drawable background = target.getBackground();
        if (background instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) background;
            Drawable glass = layers.getNumberOfLayers() > 1
                    ? layers.getDrawable(1) : null;
            if (glass instanceof GradientDrawable) {
                int[] resting = FrostedSurface.colors(context);
                // The tint keeps the fill's RGB and uses 0xE6 as the alpha byte; leaving restores
                // the resting colors from FrostedSurface.
                int tint = fill & 0xFFFFFF | 0xE6000000;
                ((GradientDrawable) glass).setColors(
                        entered ? new int[]{tint, tint} : resting);
            }
        }
        if (target instanceof TextView) {
            ((TextView) target).setTextColor(ink);
            ((TextView) target).setCompoundDrawableTintList(
                    ColorStateList.valueOf(ink));
        }
        if (entered) outline(target, true);
        target.invalidate();
        // Entering grows the target to 108% over 220 ms; leaving returns to 100% over 180 ms.
        target.animate().scaleX(entered ? 1.08f : 1f)
                .scaleY(entered ? 1.08f : 1f)
                .setDuration(entered ? 220 : 180).setStartDelay(0)
                .setInterpolator(entered ? EMPHASIZED_DECELERATE : STANDARD)
                .start();
    }

    /** Add or remove a thin ring around the view's background, keeping its padding. */
    private static void outline(View view, boolean show) {
        // Stores the pair (outlined background, original background). The original is put back
        // only if the outlined one is still set, so a background set by something else in between
        // is kept.
        Object saved = Xp.getAdditionalInstanceField(view, "zenleza_outline");
        if (saved instanceof Object[]) {
            // {outlined background, original background}
            Object[] pair = (Object[]) saved;
            Xp.setAdditionalInstanceField(view, "zenleza_outline", null);
            if (view.getBackground() == pair[0]) {
                view.setBackground((Drawable) pair[1]);
            }
        }
        if (!show) return;
        Drawable background = view.getBackground();
        GradientDrawable ring = new GradientDrawable();
        float height = view.getHeight() > 0 ? view.getHeight()
                : FrostedSurface.dp(view.getContext(), 48f);
        ring.setColor(0);
        ring.setCornerRadius(height / 2f);
        ring.setStroke(FrostedSurface.dp(view.getContext(), 1f), 0x66FFFFFF);
        Drawable[] layers = background == null
                ? new Drawable[]{ring} : new Drawable[]{background, ring};
        LayerDrawable outlined = new LayerDrawable(layers);
        // PADDING_MODE_STACK and the saved padding keep the label in place, since setting a
        // background can change the view's padding.
        outlined.setPaddingMode(LayerDrawable.PADDING_MODE_STACK);
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        Xp.setAdditionalInstanceField(view, "zenleza_outline",
                new Object[]{outlined, background});
        view.setBackground(outlined);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Example: a class named DeleteDropTarget matches on its name. A label starting with "remove"
     * matches only when the class name has no "secondary".
     */
    private static boolean isRemoveButton(Object button) {
        String type = button.getClass().getSimpleName().toLowerCase();
        String text = text(button);
        return type.contains("delete") || type.contains("remove")
                || !type.contains("secondary") && text.startsWith("remove");
    }

    /**
     * shiftBar checks this first, so a button matching both tests is treated as the uninstall
     * button.
     */
    private static boolean isUninstallButton(Object button) {
        String type = button.getClass().getSimpleName().toLowerCase();
        String text = text(button);
        return type.contains("secondary") || type.contains("uninstall")
                || text.contains("uninstall");
    }

    /**
     * Lower-cased label; any non-TextView gives an empty label.
     */
    private static String text(Object button) {
        try {
            return String.valueOf(((TextView) button).getText())
                    .toLowerCase();
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Collects every ButtonDropTarget in tree order without looking inside it.
     */
    private static void buttons(View view, List<View> out) {
        try {
            if (LauncherFeatures.type("ButtonDropTarget")
                    .isInstance(view)) {
                out.add(view);
                return;
            }
        } catch (Throwable ignored) {}
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) buttons(
                    group.getChildAt(i), out);
        }
    }

    /**
     * While a stack is held the uninstall button fades out and the
     * remove button moves to the center of the drop target bar; this
     * is undone when the stack is gone.
     */
    private static void shiftBar(Activity activity, boolean shift) {
        // Does nothing when the bar is already in the requested state. The bar is the nearest
        // DropTargetBar above the first button, or else its direct parent.
        try {
            if (shift == barShifted) return;
            List<View> targets = new ArrayList<>();
            buttons(activity.getWindow().getDecorView(), targets);
            if (targets.isEmpty()) return;
            // The drop target bar, else the first parent of the buttons
            ViewGroup bar = null;
            for (ViewParent parent = targets.get(0).getParent();
                    parent instanceof ViewGroup; parent = parent.getParent()) {
                if (bar == null) bar = (ViewGroup) parent;
                try {
                    if (type("DropTargetBar").isInstance(parent)) {
                        bar = (ViewGroup) parent;
                        break;
                    }
                } catch (Throwable ignored) {}
            }
            if (bar == null) return;
            if (shift) {
                removeButton = null;
                uninstallButton = null;
                for (View target : targets) frost(target);
                for (View target : targets) {
                    if (isUninstallButton(target)) {
                        uninstallButton = target;
                    } else if (isRemoveButton(target)) {
                        removeButton = target;
                    }
                }
                if (uninstallButton != null) {
                    uninstallButton.animate().cancel();
                    uninstallButton.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f)
                            .setDuration(220).setInterpolator(STANDARD).start();
                }
                if (removeButton != null) {
                    int[] barAt = new int[2];
                    int[] buttonAt = new int[2];
                    bar.getLocationOnScreen(barAt);
                    removeButton.getLocationOnScreen(buttonAt);
                    // Example: a bar at 0 and 1000 wide has its center at 500. A button at 600 and
                    // 200 wide has its center at 700, so dx is -200. Subtracting translationX
                    // measures the resting position, so a slide under way does not skew it.
                    float dx = barAt[0] + bar.getWidth() / 2f
                            - (buttonAt[0] - removeButton.getTranslationX()
                            + removeButton.getWidth() / 2f);
                    removeButton.animate().cancel();
                    removeButton.animate().translationX(dx).setDuration(420)
                            .setStartDelay(60)
                            .setInterpolator(EMPHASIZED_DECELERATE).start();
                }
                barShifted = true;
                return;
            }
            barShifted = false;
            View uninstall = uninstallButton;
            View remove = removeButton;
            // Buttons animate back only while the bar is visible and attached, and snap back
            // otherwise. The uninstall button is left alone while Balloon reports it busy.
            boolean animate = bar.getVisibility() == View.VISIBLE
                    && bar.getAlpha() > 0f && bar.isAttachedToWindow();
            if (uninstall != null && !Balloon.busy(uninstall)) {
                uninstall.animate().cancel();
                if (animate) {
                    uninstall.animate().alpha(1f).scaleX(1f).scaleY(1f)
                            .setStartDelay(0).setDuration(200)
                            .setInterpolator(STANDARD).start();
                } else {
                    uninstall.setAlpha(1f);
                    uninstall.setScaleX(1f);
                    uninstall.setScaleY(1f);
                }
            }
            if (remove != null) {
                remove.animate().cancel();
                if (animate) {
                    remove.animate().translationX(0f).setStartDelay(0)
                            .setDuration(240).setInterpolator(STANDARD).start();
                } else {
                    remove.setTranslationX(0f);
                }
            }
            uninstallButton = null;
            removeButton = null;
        } catch (Throwable ignored) {}
    }

    /** Fly the held copies (and the badge) into the icon of a drop target. */
    private static void flyInto(View button, Object dragObject) {
        // Aims at the target's icon rect plus half the drag view's measured size, converted from
        // drag-layer to stack coordinates. Without a rect or a measured drag view, it aims at the
        // center of the button's start-side icon, mirrored for RTL.
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null || stack == null || picks.isEmpty()) return;
        int[] stackAt = new int[2];
        stack.getLocationInWindow(stackAt);
        float x = Float.NaN;
        float y;
        try {
            Rect icon = (Rect) call(button, "getIconRect", dragObject);
            View dragged = dragObject == null
                    ? null : (View) get(dragObject, "dragView");
            ViewGroup layer = (ViewGroup) call(activity, "getDragLayer");
            if (icon != null && dragged != null && dragged.getMeasuredWidth() > 0) {
                int[] layerAt = new int[2];
                layer.getLocationInWindow(layerAt);
                x = layerAt[0] + icon.left + dragged.getMeasuredWidth() / 2f - stackAt[0];
                y = layerAt[1] + icon.top + dragged.getMeasuredHeight() / 2f - stackAt[1];
            } else {
                y = Float.NaN;
            }
        } catch (Throwable ignored) {
            y = Float.NaN;
        }
        if (Float.isNaN(x)) {
            // The start-side compound icon of the button
            int[] at = new int[2];
            button.getLocationInWindow(at);
            float iconSize = FrostedSurface.dp(activity, 24f);
            if (button instanceof TextView) {
                Drawable[] drawables = ((TextView) button).getCompoundDrawablesRelative();
                if (drawables[0] != null && drawables[0].getBounds().width() > 0) {
                    iconSize = drawables[0].getBounds().width();
                }
            }
            boolean rtl = button.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            x = at[0] + (rtl
                    ? button.getWidth() - button.getPaddingRight() - iconSize / 2f
                    : button.getPaddingLeft() + iconSize / 2f)
                    * button.getScaleX() - stackAt[0];
            y = at[1] + button.getHeight() * button.getScaleY() / 2f - stackAt[1];
        }
        stack.fly(x, y);
        // The badge draws on the decor overlay, so it gets window coordinates by adding the
        // stack's offset back.
        if (badge != null) badge.fly(x + stackAt[0], y + stackAt[1]);
    }

    /**
     * True only for the uninstall button captured by the last shiftBar(true), and only while the
     * bar stays shifted.
     */
    static boolean hiding(View view) {
        return barShifted && view != null && view == uninstallButton;
    }

    /**
     * True for either button captured by the last shiftBar(true) while the bar stays shifted.
     */
    static boolean holds(View view) {
        return barShifted && view != null && (view == uninstallButton
                || view == removeButton);
    }

    // ── Teardown ────────────────────────────────────────────────────

    static void cancel() {
        // Put the picks back exactly how they were found
        for (Pick pick : picks) {
            // Unlike restoreViews(), each view snaps at once back to its exact captured alpha and
            // scale, with no fade, before reset() clears the stack.
            View view = pick.view;
            if (view == null) continue;
            view.animate().cancel();
            view.setAlpha(pick.alpha);
            view.setScaleX(pick.scaleX);
            view.setScaleY(pick.scaleY);
            Xp.setAdditionalInstanceField(view, "zenleza_picked", null);
        }
        reset();
    }

    /** The count of held apps, drawn at the top right corner of the drag view. */
    static final class Badge extends Drawable {
        /**
         * Times are uptime ms. endAt and flyAt stay 0 until finish() and fly(), and each is set
         * only once.
         */
        long changedAt;
        int count;
        long endAt;
        long flyAt;
        float flyX;
        float flyY;
        float lastX;
        float lastY;
        int previous;
        long shownAt;
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Context context;
        final float density;

        /**
         * Fill, ring and text colors come from system palette names, with fixed fallbacks for
         * light and dark themes.
         */
        Badge(Context context) {
            this.context = context;
            density = context.getResources().getDisplayMetrics().density;
            boolean dark = FrostedSurface.dark(context);
            fill.setColor(LauncherFeatures.surface(context,
                    dark ? "system_accent1_200" : "system_accent1_600",
                    dark ? 0xFFAAC7FF : 0xFF3D5F99));
            ring.setColor(LauncherFeatures.surface(context,
                    dark ? "system_neutral1_900" : "system_neutral1_10",
                    dark ? 0xFF1B1B1F : 0xFFFDFCFF));
            text.setColor(LauncherFeatures.surface(context,
                    dark ? "system_accent1_800" : "system_accent1_0",
                    dark ? 0xFF0A305F : 0xFFFFFFFF));
            text.setTextSize(density * 12.5f);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        }

        /**
         * shownAt is set only when the count goes up from 0, so the pop-in plays once. previous
         * keeps the old count for the bump and roll.
         */
        void count(int count) {
            long now = SystemClock.uptimeMillis();
            if (this.count == 0) shownAt = now;
            previous = this.count;
            this.count = count;
            changedAt = now;
        }

        void finish() {
            if (endAt == 0L) endAt = SystemClock.uptimeMillis();
        }

        void fly(float flyX, float flyY) {
            if (flyAt != 0L) return;
            this.flyX = flyX;
            this.flyY = flyY;
            flyAt = SystemClock.uptimeMillis();
        }

        @Override
        public void draw(Canvas canvas) {
            Activity activity = LauncherFeatures.activity.get();
            // A count under 2 draws nothing; the first pick sets it to 2.
            if (activity == null || count < 2) return;
            View dragged = MultiDrag.dragView(activity);
            float x;
            float y;
            // While held, the badge tracks the drag view's top-right area, at 86% of its width and
            // 12% of its height. After finish() or fly(), or with no drag view, it stays at the
            // last position.
            if (dragged == null) {
                if (MultiDrag.stack == null) return;
                x = lastX;
                y = lastY;
            } else if (endAt == 0L && flyAt == 0L) {
                int[] at = new int[2];
                dragged.getLocationInWindow(at);
                float width = dragged.getWidth() * dragged.getScaleX();
                x = at[0] + width * 0.86f;
                y = at[1] + dragged.getHeight() * dragged.getScaleY() * 0.12f;
                lastX = x;
                lastY = y;
            } else {
                x = lastX;
                y = lastY;
            }
            long now = SystemClock.uptimeMillis();
            // pop() gives the pop-in over 320 ms, overshooting slightly before settling at 1.
            float appear = pop(Math.min(1f, (now - shownAt) / 320f));
            // A short bump when the count changes
            float bump = now - changedAt < 240L && previous >= 2
                    ? (float) Math.sin((now - changedAt) * Math.PI / 240.0) * 0.18f + 1f
                    : 1f;
            float fade = endAt == 0L ? 1f : 1f - Math.min(1f, (now - endAt) / 160f);
            // A flying badge moves only halfway to the landing point and fades out as it goes.
            if (flyAt != 0L) {
                float eased = MultiDrag.STANDARD.getInterpolation(
                        Math.min(1f, (now - flyAt) / 240f));
                x += (flyX - x) * eased * 0.5f;
                y += (flyY - y) * eased * 0.5f;
                fade = Math.min(fade, 1f - eased);
            }
            float scale = appear * bump * fade;
            if (scale <= 0.01f) return;
            String label = count > 99 ? "99+" : String.valueOf(count);
            float height = density * 22f;
            // The pill is 22 dp tall and at least as wide as it is tall; above 99 the label reads
            // "99+".
            float width = Math.max(height, text.measureText(label) + density * 14f);
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(scale, scale);
            float left = -width / 2f;
            float top = -height / 2f;
            float right = width / 2f;
            float bottom = height / 2f;
            // A ring 2 dp larger on every side is drawn first, under the fill.
            canvas.drawRoundRect(new RectF(left - density * 2f, top - density * 2f,
                    right + density * 2f, density * 2f + bottom), height, height, ring);
            canvas.drawRoundRect(new RectF(left, top, right, bottom), bottom, bottom, fill);
            // The old count rolls up and out, the new one in
            float roll = previous >= 2
                    ? MultiDrag.STANDARD.getInterpolation(
                            Math.min(1f, (now - changedAt) / 220f))
                    : 1f;
            // Centers the text vertically on the pill's middle.
            float baseline = -(text.descent() + text.ascent()) / 2f;
            canvas.clipRect(left, top, right, bottom);
            // The paint's alpha is saved and restored because both labels share the same paint.
            int alpha = text.getAlpha();
            if (roll < 1f) {
                text.setAlpha(Math.round((1f - roll) * 255f));
                canvas.drawText(previous <= 99 ? String.valueOf(previous) : "99+", 0f,
                        baseline - roll * 9f * density, text);
            }
            text.setAlpha(Math.round(255f * roll));
            canvas.drawText(label, 0f, baseline + (1f - roll) * 9f * density, text);
            text.setAlpha(alpha);
            canvas.restore();
        }

        /** Scale curve with an overshoot, from 0 to 1. */
        static float pop(float t) {
            // Example: t 0 gives u -1 and 1 × (-1.0) + 1 = 0. t 1 gives 1. t 0.8 gives 0.04 × 1.56
            // + 1 ≈ 1.06, the overshoot.
            float u = t - 1f;
            return u * u * (3.2f * u + 2.2f) + 1f;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Alpha and color filter requests are ignored; fading comes from the scale and text alpha
         * set in draw().
         */
        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter filter) {}
    }
}
