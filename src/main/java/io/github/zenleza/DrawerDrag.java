/*
 * Runs a drag of a drawer app or drawer folder cell through the launcher's own drag controller,
 * with at most one static Session at a time. start builds the Session, which registers a proxy
 * DropTarget and passes a proxy DragSource to the workspace's beginDragShared. Later drag events
 * reach Session.invoke, which picks between removal from a folder, reordering inside an open
 * folder, folder push, and a drop onto a drawer cell. When the pointer passes above the search bar
 * row, the session marks itself exited and hands the same drag object to the workspace and drop
 * target bar. finish runs from callOnDragEnd, cancel or a failed start; it restores views and
 * clears the session, and start refuses to begin while a session exists.
 */
package io.github.zenleza;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

final class DrawerDrag {
    /**
     * The one live drag, or null when there is none. Every callback below reads it on each call,
     * so nothing changes behaviour until start sets it; its exited flag marks a drag that has been
     * handed to the home screen.
     */
    private static Session session;

    /**
     * get, set, call and type only forward to the same-named LauncherFeatures helpers.
     */
    private static Object get(Object target, String name) {
        return LauncherFeatures.get(target, name);
    }

    private static void set(Object target, String name, Object value) {
        LauncherFeatures.set(target, name, value);
    }

    private static Object call(Object target, String name, Object... args) {
        return LauncherFeatures.call(target, name, args);
    }

    private static Class<?> type(String name) {
        return LauncherFeatures.type(name);
    }

    /**
     * Reads a static field, such as NORMAL, of the class that type("LauncherState") resolves to;
     * the goToState callback compares these values by reference.
     */
    private static Object constant(String name) throws Exception {
        return type("LauncherState").getField(name).get(null);
    }

    /**
     * Registers the callbacks that tie launcher drag and state methods to the static session. Each
     * callback checks session itself, so it takes effect only between start and finish.
     */
    static void install() {
        Xp.hookAllMethods(type("statemanager.StateManager"),
                "goToState", new Xp.Callback() {
                    @Override
                    protected void beforeHookedMethod(Xp.Param p)
                            throws Throwable {
                        // While a session is live and not yet exited, a goToState call whose first
                        // argument is NORMAL or SPRING_LOADED gets a null result set. Other
                        // states, an empty argument list and exited sessions pass through
                        // untouched.
                        if (session != null && !session.exited
                                && p.args.length != 0 && (p.args[0]
                                == constant("NORMAL")
                                || p.args[0]
                                == constant("SPRING_LOADED")))
                            p.setResult(null);
                    }
                });
        // Shared by Workspace.onDragStart, Workspace.onDragEnd and DropTargetBar.onDragStart.
        // exitToHome sets exited before it calls the workspace and bar onDragStart itself, so
        // those calls are not stopped here.
        Xp.Callback blockDrag = new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param p) {
                if (session != null && !session.exited)
                    p.setResult(null);
            }
        };
        Xp.hookAllMethods(type("Workspace"),
                "onDragStart", blockDrag);
        Xp.hookAllMethods(type("Workspace"),
                "onDragEnd", blockDrag);
        Xp.hookAllMethods(type("DropTargetBar"),
                "onDragStart", blockDrag);
        Xp.hookAllMethods(type("dragndrop.DragController"),
                "handleMoveEvent", new Xp.Callback() {
                    @Override
                    protected void beforeHookedMethod(Xp.Param p)
                            throws Throwable {
                        // Copies the static field so that a finish that nulls it during this
                        // callback cannot change s underneath.
                        Session s = session;
                        if (s == null || s.exited)
                            return;
                        // args[0] and args[1] are the drag-layer x and y. They are stored so that
                        // refreshHover can replay the last position.
                        int x = ((Number) p.args[0]).intValue();
                        int y = ((Number) p.args[1]).intValue();
                        s.lastX = x;
                        s.lastY = y;
                        if (s.stay != null)
                            s.stay.update(x, y);
                        // A pointer over the remove zone returns before the home-target check, so
                        // hovering remove never triggers an exit.
                        if (DrawerHomeTarget.updateRemove(
                                x, y, s.layer))
                            return;
                        // Exits when DrawerHomeTarget.update reports a hit or y lies above exitY.
                        // For example, with exitY 180 a move to y 150 exits. After that, exited
                        // makes every later move return at the top.
                        if (DrawerHomeTarget.update(x, y, s.layer)
                                || y < s.exitY)
                            s.exitToHome();
                    }
                });
        try {
            // Carries the folder info and its real id from the before callback to the after
            // callback of DeleteDropTarget.onDragStart on the same thread.
            final ThreadLocal<Object[]> hidden = new ThreadLocal<>();
            Xp.hookAllMethods(
                    type("DeleteDropTarget"), "onDragStart",
                    new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(
                                Xp.Param p) {
                            try {
                                Object info = get(p.args[0], "dragInfo");
                                if (info == null
                                        || !DrawerFolders.isFolder(info))
                                    return;
                                // For a dragged folder, the id is set to -1 only for the length of
                                // the call, and the saved pair is restored afterwards. A null
                                // dragInfo and non-folder items skip this step.
                                hidden.set(new Object[]{
                                        info, get(info, "id")});
                                set(info, "id", -1);
                            } catch (Throwable ignored) {
                            }
                        }

                        @Override
                        protected void afterHookedMethod(
                                Xp.Param p) {
                            // remove runs even when nothing was saved, so a later call on this
                            // thread cannot restore a stale pair.
                            Object[] saved = hidden.get();
                            hidden.remove();
                            if (saved != null)
                                try {
                                    set(saved[0], "id", saved[1]);
                                } catch (Throwable ignored) {
                                }
                        }
                    });
        } catch (Throwable ignored) {
        }
        Xp.hookAllMethods(type("DropTargetBar"),
                "onDragStart", new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(Xp.Param p) {
                        Session s = session;
                        if (s != null) {
                            boolean exited = s.exited;
                        }
                    }
                });
        Xp.hookAllMethods(
                type("dragndrop.DragController"),
                "callOnDragEnd",
                new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(
                            Xp.Param p) {
                        // Ends the session only when one exists; finish restores the source cell
                        // and the folder views and clears session.
                        if (session != null) finish();
                    }
                });
    }

    static boolean active() {
        return session != null;
    }

    /**
     * True only when the drag began with an open drawer folder, which Session creates only for
     * non-folder drawer members.
     */
    static boolean fromFolder() {
        return session != null && session.stay != null;
    }

    /**
     * Walks up the parent chain of cell and returns true when any ancestor is the held folder
     * view.
     */
    static boolean inHeldFolder(View cell) {
        if (session == null || session.stay == null) return false;
        for (ViewParent parent = cell.getParent(); parent != null;
                parent = parent.getParent()) {
            if (parent == session.stay.folder) return true;
        }
        return false;
    }

    /**
     * Feeds the last pointer position back through the controller's handleMoveEvent. Hover is then
     * recomputed after views change under a still pointer, and the exit check in the
     * handleMoveEvent callback runs again.
     */
    static void refreshHover() {
        Session s = session;
        if (s == null || s.exited) return;
        try {
            call(s.controller, "handleMoveEvent",
                    s.lastX, s.lastY);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only a live drag that has not exited is cancelled; an exited drag is left running.
     */
    static void pause() {
        Session s = session;
        if (s != null && !s.exited) cancel();
    }

    /**
     * Returns false when there is no activity, a session already exists, or no key is found. A
     * folder's key is "folder:" plus its id, for example id 7 gives "folder:7". Any other item
     * uses LauncherFeatures.identity.
     */
    static boolean start(View cell) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null || session != null) return false;
        Object info = cell.getTag();
        String key =
                DrawerFolders.isFolder(info)
                        ? "folder:" + DrawerFolders.folderIds.get(info)
                        : LauncherFeatures.identity(info);
        if (key == null) return false;
        try {
            Session s = new Session(activity, cell, info, key);
            // session is set before arm and beginDragShared, so callbacks fired during the start
            // already see it.
            session = s;
            DrawerHomeTarget.arm(cell);
            DrawerFolders.closePopup();
            Object options =
                    Xp.newInstance(
                            type("dragndrop.DragOptions"));
            set(options, "isMouseDrag", Boolean.TRUE);
            Object dragObject;
            // A drawer member app drags the object stored in DrawerFolders.known under its key. A
            // missing entry throws, which lands in the catch below and runs finish.
            if (!DrawerFolders.isFolder(info)
                    && DrawerFolders.isDrawerMember(info)) {
                dragObject = DrawerFolders.known.get(key);
                if (dragObject == null)
                    throw new IllegalStateException(
                            "App is no longer available");
            } else {
                dragObject = info;
            }
            // The tag swap lasts only for beginDragShared. finally puts back the original info and
            // clears mDragSourceInternal even when the call throws.
            cell.setTag(dragObject);
            call(s.controller, "addDropTarget", s.target);
            try {
                call(get(activity, "mWorkspace"),
                        "beginDragShared",
                        cell, s.dragSource, options);
            } finally {
                cell.setTag(info);
                set(get(activity, "mWorkspace"),
                        "mDragSourceInternal", null);
            }
            // The source cell stays hidden during the drag; finish or onDropCompleted makes it
            // visible again.
            cell.setVisibility(View.INVISIBLE);
            return true;
        } catch (Throwable ignored) {
            // Any failure after session was set runs finish, which clears session so the next
            // start can go ahead.
            finish();
        }
        return false;
    }

    /**
     * cancelDrag may already end the session through callOnDragEnd. The second check keeps finish
     * from running a second time in that case.
     */
    static void cancel() {
        Session s = session;
        if (s == null) return;
        try {
            call(s.controller, "cancelDrag");
        } catch (Throwable ignored) {
        }
        if (session != null) finish();
    }

    /**
     * Turns raw screen coordinates into drag-layer coordinates by subtracting the layer's screen
     * origin. For example, a layer at (0,63) and ry 500 give y 437. Unlike refreshHover, errors
     * from call are not caught here.
     */
    static void move(float rx, float ry) {
        Session s = session;
        if (s == null) return;
        int[] loc = new int[2];
        s.layer.getLocationOnScreen(loc);
        call(s.controller, "handleMoveEvent",
                (int) rx - loc[0], (int) ry - loc[1]);
    }

    private static void finish() {
        Session s = session;
        // session is cleared first, so callbacks fired by the cleanup below see no drag.
        session = null;
        DrawerHomeTarget.hide();
        if (s == null) return;
        if (s.reorder != null) s.reorder.restore();
        if (s.push != null) s.push.restore();
        s.source.setVisibility(View.VISIBLE);
        s.clearHover();
        s.setMember(null);
        if (s.stay != null) s.stay.stop();
        try {
            call(s.controller, "removeDropTarget", s.target);
        } catch (Throwable ignored) {
        }
        // Refreshes only when the drag stayed in the drawer, saves changed since start and no
        // refresh has happened since. For example, savesAtStart 3, saves 4 and refreshes unchanged
        // give exactly one refresh.
        if (!s.exited
                && LauncherData.saves != s.savesAtStart
                && LauncherFeatures.refreshes == s.refreshesAtStart)
            LauncherFeatures.refresh();
    }

    /**
     * Answers the Object methods for both proxies with identity hash, reference equality and a
     * fixed name. Any other method gets null.
     */
    static Object objectMethod(
            Object proxy, java.lang.reflect.Method method, Object[] args) {
        if (method.getName().equals("hashCode"))
            return System.identityHashCode(proxy);
        if (method.getName().equals("equals"))
            return proxy == args[0];
        if (method.getName().equals("toString"))
            return "ZenleZaDrawerDrag";
        return null;
    }

    /**
     * Depth-first search for the drawer cell under drag-layer point (x,y). Invisible views and
     * views carrying the zenleza_picked field are skipped, and so are their subtrees. The point is
     * shifted by the layer's screen origin before it is tested against the view's global visible
     * rect. A folder or non-private AppInfo tag returns the view itself; otherwise children are
     * searched last to first, so the child drawn on top wins.
     */
    private static View findCell(
            View view, int x, int y, ViewGroup layer) {
        if (view.getVisibility() != View.VISIBLE
                || Xp.getAdditionalInstanceField(
                view, "zenleza_picked") != null)
            return null;
        int[] loc = new int[2];
        layer.getLocationOnScreen(loc);
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect)
                || !rect.contains(loc[0] + x, loc[1] + y))
            return null;
        Object info = view.getTag();
        if (info != null
                && (DrawerFolders.isFolder(info)
                || type("model.data.AppInfo").isInstance(info))
                && !LauncherFeatures.privateItem(info))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = findCell(
                        group.getChildAt(i), x, y, layer);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Holds all state of one drag and also serves as the handler for the DropTarget proxy.
     */
    private static final class Session
            implements InvocationHandler {
        final Activity activity;
        final View source;
        final Object info;
        final String key;
        final ViewGroup layer;
        final Object controller;
        /**
         * Top of the search bar in drag-layer coordinates. It is both the exit line and the top
         * edge of the drop hit rect.
         */
        final int exitY;
        final Object target, dragSource;
        boolean exited;
        /**
         * hovered is the drawer cell under the pointer; hoverMember is the scaled member inside
         * the held folder.
         */
        View hovered, hoverMember;
        /**
         * These record whether the drop indicator is showing and whether hovered is scaled up, so
         * that clearHover can undo exactly those changes.
         */
        boolean indicating, lifted;
        /**
         * Pointer position relative to the top-left corner of hovered, read by inCenter.
         */
        int localX, localY;
        int lastX, lastY;
        FolderDrag.Stay stay;
        FolderReorder reorder;
        FolderPush push;
        /**
         * Snapshots of the counters taken when the drag starts; finish compares them to decide
         * whether to refresh.
         */
        final int savesAtStart = LauncherData.saves;
        final int refreshesAtStart = LauncherFeatures.refreshes;

        Session(
                Activity activity, View source, Object info, String key) {
            this.activity = activity;
            this.source = source;
            this.info = info;
            this.key = key;
            this.layer = (ViewGroup) call(
                    activity, "getDragLayer");
            this.controller = get(activity, "mDragController");
            View searchBar = (View) get(
                    call(activity, "getAppsView"), "mSearchContainer");
            int[] a = new int[2], b = new int[2];
            searchBar.getLocationOnScreen(a);
            layer.getLocationOnScreen(b);
            // For example, a search bar top at 180 and a layer at 0 give 180. Zero or less means
            // no layout yet, and the throw ends in start's catch.
            this.exitY = a[1] - b[1];
            if (exitY <= 0)
                throw new IllegalStateException(
                        "Search bar boundary is not laid out");
            // A non-folder drawer member with an open folder gets a Stay and a FolderReorder. A
            // folder drag gets a FolderPush instead, and a plain drawer app outside a folder gets
            // neither.
            if (!key.startsWith("folder:")
                    && DrawerFolders.isDrawerMember(info)) {
                View opened = FolderDrag.openFolder(activity);
                if (opened != null) {
                    this.stay = new FolderDrag.Stay(
                            opened, layer);
                    this.reorder = FolderReorder.start(
                            opened, source);
                }
            }
            if (key.startsWith("folder:"))
                push = new FolderPush(
                        source, layer);
            // Every DropTarget method on this proxy is routed to invoke below.
            target = Proxy.newProxyInstance(
                    LauncherFeatures.loader,
                    new Class[]{type("DropTarget")}, this);
            dragSource = Proxy.newProxyInstance(
                    LauncherFeatures.loader,
                    new Class[]{type("DragSource")},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy,
                                java.lang.reflect.Method method,
                                Object[] args) {
                            // Makes the source visible again. While the drag is still in the
                            // drawer, it also clears deferDragViewCleanupPostAnimation on args[1].
                            if (method.getName()
                                    .equals("onDropCompleted")) {
                                Session.this.source
                                        .setVisibility(View.VISIBLE);
                                if (!exited)
                                    set(args[1],
                                            "deferDragViewCleanupPostAnimation",
                                            Boolean.FALSE);
                                return null;
                            }
                            return objectMethod(
                                    proxy, method, args);
                        }
                    });
        }

        @Override
        public Object invoke(
                Object proxy, java.lang.reflect.Method method,
                Object[] args) throws Throwable {
            String name = method.getName();
            // Drops are enabled only until exitToHome runs.
            if (name.equals("isDropEnabled"))
                return !exited;
            if (name.equals("getDropView"))
                return layer;
            // The hit rect covers the layer from exitY down. For example, a 1080x2340 layer with
            // exitY 180 gives (0,180,1080,2340).
            if (name.equals("getHitRectRelativeToDragLayer")) {
                ((Rect) args[0]).set(0, exitY,
                        layer.getWidth(), layer.getHeight());
                return null;
            }
            // Cases are checked in order: remove zone, inside the held folder, folder push, then
            // drawer cells. Each earlier branch returns, so later ones never run for it.
            if (name.equals("onDragOver")
                    || name.equals("onDragEnter")) {
                int x = ((Number) get(
                        args[0], "x")).intValue();
                int y = ((Number) get(
                        args[0], "y")).intValue();
                if (DrawerHomeTarget.overRemove) {
                    clearHover();
                    setMember(null);
                    return null;
                }
                // While the pointer is still inside the held folder, reorder drives placement if
                // present; otherwise the member under the pointer is scaled, never the source
                // itself.
                if (stay != null && !stay.left) {
                    clearHover();
                    if (reorder != null) {
                        setMember(null);
                        reorder.over(args[0], x, y);
                    } else {
                        View match = stay.memberAt(x, y);
                        setMember(
                                match == source ? null : match);
                    }
                    return null;
                }
                // Once the pointer has left the folder, reorder.leave is called on every drag-over
                // event.
                if (stay != null && reorder != null)
                    reorder.leave();
                if (push != null) {
                    clearHover();
                    setMember(null);
                    push.over(x, y);
                    return null;
                }
                setMember(null);
                View view = findCell((View) call(activity,
                        "getAppsView"), x, y, layer);
                if (view == source) view = null;
                View previous = hovered;
                // When the cell under the pointer changes, the old cell's indicator and lift are
                // undone before hovered switches.
                if (view != previous) {
                    clearHover();
                    hovered = view;
                }
                if (hovered != null) {
                    int[] a = new int[2], b = new int[2];
                    view.getLocationOnScreen(a);
                    layer.getLocationOnScreen(b);
                    // view equals hovered here. For example, x 300 with the cell's left edge at
                    // 250 in layer coordinates gives localX 50.
                    localX = x - (a[0] - b[0]);
                    localY = y - (a[1] - b[1]);
                }
                // The indicator needs a hovered cell, the zenleza_drawer_folders feature and
                // intoFolder. DropIndicator is called only when that result changes.
                boolean on = hovered != null
                        && LauncherFeatures.on(
                        "zenleza_drawer_folders")
                        && intoFolder(hovered);
                if (on != indicating) {
                    indicating = on;
                    try {
                        if (on)
                            DropIndicator.show(hovered);
                        else
                            DropIndicator.hide(hovered);
                    } catch (Throwable ignored) {
                    }
                }
                // A folder dragged over another folder scales that folder to 1.06. Nothing happens
                // when no cell is hovered.
                boolean lift = hovered != null
                        && key.startsWith("folder:")
                        && DrawerFolders.isFolder(
                        hovered.getTag());
                if (lift != lifted && hovered != null) {
                    lifted = lift;
                    hovered.animate()
                            .scaleX(lift ? 1.06f : 1f)
                            .scaleY(lift ? 1.06f : 1f)
                            .setDuration(150).start();
                }
                return null;
            }
            // When dragComplete is TRUE the hover is kept, and onDrop reads hovered as its target.
            if (name.equals("onDragExit")) {
                if (!Boolean.TRUE.equals(
                        get(args[0], "dragComplete")))
                    clearHover();
                return null;
            }
            // acceptDrop is answered in order: remove zone with a held folder, still inside the
            // held folder, push.active, then the folder feature with a hovered cell other than the
            // source.
            if (name.equals("acceptDrop")
                    && DrawerHomeTarget.overRemove
                    && stay != null)
                return Boolean.TRUE;
            if (name.equals("acceptDrop") && stay != null
                    && !stay.left)
                return Boolean.TRUE;
            if (name.equals("acceptDrop")
                    && push != null)
                return push.active();
            if (name.equals("acceptDrop"))
                return LauncherFeatures.on(
                        "zenleza_drawer_folders")
                        && hovered != null
                        && hovered != source;
            if (name.equals("prepareAccessibilityDrop"))
                return null;
            // A drop on the remove zone while dragging out of a folder takes the app out of that
            // folder.
            if (name.equals("onDrop")
                    && DrawerHomeTarget.overRemove
                    && stay != null) {
                clearHover();
                setMember(null);
                set(args[0],
                        "deferDragViewCleanupPostAnimation",
                        Boolean.FALSE);
                takeOut();
                return null;
            }
            if (name.equals("onDrop") && stay != null
                    && !stay.left) {
                // The member is read before setMember(null) clears hoverMember.
                View member = hoverMember;
                setMember(null);
                set(args[0],
                        "deferDragViewCleanupPostAnimation",
                        Boolean.FALSE);
                if (reorder != null) {
                    reorder.commit(args[0]);
                    MultiDrag.handledInFolder();
                } else {
                    dropInside(member);
                    MultiDrag.drawerDrop();
                }
                return null;
            }
            if (name.equals("onDrop")
                    && push != null) {
                clearHover();
                set(args[0],
                        "deferDragViewCleanupPostAnimation",
                        Boolean.FALSE);
                push.commit();
                return null;
            }
            // A general drop restores the reorder and captures hovered before clearHover nulls it.
            // An app dropped on an app away from its icon centre reorders the drawer; a folder
            // target, a folder drag or a centre hit goes to DrawerFolders.drop.
            if (name.equals("onDrop")) {
                if (reorder != null) reorder.restore();
                View target = hovered;
                clearHover();
                set(args[0],
                        "deferDragViewCleanupPostAnimation",
                        Boolean.FALSE);
                if (target != null
                        && target != source) {
                    DrawerFolders.DragSource dragged =
                            new DrawerFolders.DragSource(
                                    key, info, source);
                    Object targetInfo = target.getTag();
                    if (!DrawerFolders.isFolder(targetInfo)
                            && !key.startsWith("folder:")
                            && !inCenter(target))
                        DrawerFolders.reorder(
                                dragged, targetInfo);
                    else
                        DrawerFolders.drop(
                                dragged, targetInfo);
                    MultiDrag.drawerDrop();
                }
                return null;
            }
            return objectMethod(proxy, method, args);
        }

        /**
         * Folder drags never show the indicator. App drags show it over a folder or near the
         * centre of an app icon.
         */
        boolean intoFolder(View target) {
            if (key.startsWith("folder:"))
                return false;
            return DrawerFolders.isFolder(target.getTag())
                    || inCenter(target);
        }

        /**
         * The centre is half the width and paddingTop plus 28dp, tested inside a 25dp square
         * around it. For example, width 200, paddingTop 10 and density 1 give centre (100,38), so
         * localX 120 and localY 50 count as inside.
         */
        boolean inCenter(View target) {
            float x = target.getWidth() / 2f;
            float y = target.getPaddingTop()
                    + LauncherFeatures.dp(activity, 28f);
            float slop = LauncherFeatures.dp(
                    activity, 25f);
            return Math.abs(localX - x) <= slop
                    && Math.abs(localY - y) <= slop;
        }

        /**
         * Scales the new member to 1.08 and the previous one back to 1. Passing the same member
         * does nothing.
         */
        void setMember(View member) {
            if (member == hoverMember) return;
            if (hoverMember != null)
                hoverMember.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(120).start();
            hoverMember = member;
            if (member != null)
                member.animate()
                        .scaleX(1.08f).scaleY(1.08f)
                        .setDuration(120).start();
        }

        void dropInside(View target) {
            try {
                Object folderInfo =
                        get(stay.folder, "mInfo");
                Integer id = DrawerFolders.folderIds
                        .get(folderInfo);
                LauncherData.Folder folder =
                        DrawerFolders.record(folderInfo);
                // Nothing moves for a missing folder id or record, no member, the dragged app
                // itself, or a folder with sort value AUTO.
                if (id == null || folder == null
                        || target == null
                        || target == source
                        || folder.sort == FolderSort.AUTO) return;
                String app = LauncherFeatures.identity(
                        target.getTag());
                if (app == null) return;
                // indexOf gives -1 when the app is not in the folder's list, and then nothing
                // moves.
                int at = folder.apps.indexOf(app);
                // Moves the dragged key to the member's index. On success it records reopenId and
                // calls the folder's close with FALSE.
                if (at >= 0 && FolderSort.drawerMove(
                        id, key, at)) {
                    DrawerFolders.reopenId = id;
                    call(stay.folder, "close",
                            Boolean.FALSE);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Restores any reorder, closes the drawer folder, then hands the key to MultiDrag.takeOut;
         * all errors are swallowed.
         */
        void takeOut() {
            try {
                if (reorder != null) reorder.restore();
                DrawerFolders.closeDrawerFolder(false);
                MultiDrag.takeOut(key);
            } catch (Throwable ignored) {
            }
        }

        /**
         * The flags are reset even when nothing is hovered.
         */
        void clearHover() {
            if (hovered != null) {
                if (indicating) {
                    try {
                        DropIndicator.hide(hovered);
                    } catch (Throwable ignored) {
                    }
                }
                if (lifted)
                    hovered.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(150).start();
                hovered = null;
            }
            indicating = lifted = false;
        }

        /**
         * exited is set first, so every callback reading session treats the drag as handed over.
         * The drawer drop target is then removed and folder views are restored. A held folder
         * fades out over 90 ms, is closed at the end of the fade, and gets its alpha back to 1.
         */
        void exitToHome() throws Exception {
            exited = true;
            DrawerHomeTarget.hide();
            clearHover();
            call(controller, "removeDropTarget", target);
            if (reorder != null) reorder.restore();
            if (push != null) push.restore();
            if (stay != null) {
                stay.stop();
                final View open = stay.folder;
                open.animate().cancel();
                open.animate().alpha(0f)
                        .setDuration(90)
                        .withEndAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            DrawerFolders
                                                    .closeDrawerFolder(
                                                            false);
                                        } catch (
                                                Throwable
                                                        ignored) {
                                        }
                                        open.setAlpha(1f);
                                    }
                                }).start();
            }
            Object dragObject =
                    get(controller, "mDragObject");
            // For a folder drag, builds a new FolderInfo with the title and user, id -1, and
            // workspace items for each known app in record order, skipping unknown apps. It
            // replaces dragInfo and originalDragInfo on the drag object.
            if (DrawerFolders.isFolder(info)) {
                LauncherData.Folder source =
                        DrawerFolders.record(info);
                Object folderInfo = Xp
                        .newInstance(
                                type("model.data.FolderInfo"));
                set(folderInfo, "title",
                        get(info, "title"));
                set(folderInfo, "user",
                        get(info, "user"));
                try {
                    set(folderInfo, "id", -1);
                } catch (Throwable ignored) {
                }
                @SuppressWarnings("unchecked")
                List<Object> contents =
                        (List<Object>) get(
                                folderInfo, "contents");
                if (source != null)
                    for (String app
                            : source.apps) {
                        Object appInfo =
                                DrawerFolders.known
                                        .get(app);
                        if (appInfo != null)
                            contents.add(call(
                                    appInfo,
                                    "makeWorkspaceItem",
                                    activity));
                    }
                set(dragObject, "dragInfo",
                        folderInfo);
                set(dragObject,
                        "originalDragInfo",
                        call(folderInfo,
                                "makeShallowCopy"));
                PrivacyFolders.draggedToHome(
                        activity, info, folderInfo);
            }
            // Clears mDragSourceInternal, then starts the workspace and drop target bar drags with
            // the controller's own drag object and options. Because exited is already true,
            // blockDrag lets these calls through.
            Object workspace = get(activity,
                    "mWorkspace");
            set(workspace,
                    "mDragSourceInternal", null);
            call(workspace, "onDragStart",
                    dragObject,
                    get(controller, "mOptions"));
            call(get(activity, "mDropTargetBar"),
                    "onDragStart",
                    dragObject,
                    get(controller, "mOptions"));
        }
    }
}
