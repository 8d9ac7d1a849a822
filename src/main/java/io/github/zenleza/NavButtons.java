/*
 * Adds on-screen Back, Home and Recent buttons beside the taskbar's stashed handle, driven by
 * Settings.Secure keys. install() registers callbacks on launcher classes: a new handle view gets
 * a Bar overlay once attached, colour and navbar-state changes are forwarded to that Bar, and
 * touches inside a button are kept out of the swipe-up region. A Bar re-evaluates visibility and
 * position on every pre-draw and moves each Button into its own navigation-bar-panel window (a
 * Panel). Each Panel writes its screen bounds into the static zones array, which onButton() reads
 * for the touch filter. The single live Bar is reached through a static weak reference.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

final class NavButtons {

    /**
     * Settings.Secure key for the master switch; Bar.read() turns the buttons on only when its
     * value is exactly "1".
     */
    static final String KEY = "zenleza_navbuttons";
    static final String LEFT = "zenleza_navbuttons_left";
    static final String RIGHT = "zenleza_navbuttons_right";
    static final String SHOW = "zenleza_navbuttons_show";
    static final String HOLD_HOME = "zenleza_navbuttons_hold_home";

    // Button kinds.
    static final int HOME = 0, BACK = 1, RECENT = 2, HIDE = 3;

    /**
     * Screen-space bounds of the left (index 0) and right (index 1) button windows, written by
     * Panel.place() and nulled when a panel is hidden or closed; a null entry means that side
     * takes no touches.
     */
    static final Rect[] zones = new Rect[2];
    private static boolean installed;

    private NavButtons() {}

    /**
     * Returns true if the given pointer lies inside a visible button zone. An out-of-range pointer
     * index falls back to 0. Raw screen coordinates are tried as well, but only for pointer 0,
     * because getRawX()/getRawY() without an index describe pointer 0. For example, with zone
     * (100,2000)-(212,2088), a pointer-0 event with local (40,30) but raw (150,2040) still
     * matches. Any exception counts as not on a button.
     */
    static boolean onButton(MotionEvent event, int pointer) {
        try {
            if (pointer < 0 || pointer >= event.getPointerCount()) pointer = 0;
            float x = event.getX(pointer);
            float y = event.getY(pointer);
            float ax = pointer == 0 ? event.getRawX() : x;
            float ay = pointer == 0 ? event.getRawY() : y;
            for (Rect zone : zones) {
                if (zone == null) continue;
                if (zone.contains(Math.round(x), Math.round(y)) || zone.contains(Math.round(ax), Math.round(ay))) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * The flag is set before anything is registered, so a failure part-way is not retried on a
     * later call; synchronized keeps two callers from registering the callbacks twice.
     */
    static synchronized void install(ClassLoader classLoader) {
        if (installed) return;
        installed = true;
        try {
            Class<?> stashedHandle = Xp.findClass("com.android.launcher3.taskbar.StashedHandleView", classLoader);
            Xp.hookAllConstructors(stashedHandle, new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    // Attaching waits until the handle reaches a window, because attach() needs
                    // the handle's root view to be the host ViewGroup.
                    View handle = (View) param.thisObject;
                    handle.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                            try { attach(handle); } catch (Throwable ignored) {}
                        }
                        @Override
                        public void onViewDetachedFromWindow(View view) {}
                    });
                }
            });
            // Keep the button colour in step with the handle colour.
            Xp.hookAllMethods(stashedHandle, "updateHandleColor", new Xp.Callback() {
                @Override
                protected void afterHookedMethod(Xp.Param param) {
                    // Only the handle that owns the live Bar updates colours; args[0] is read as
                    // the light flag and args[1] as the animate flag, in that order.
                    Bar bar = NavButtons.bar.get();
                    if (bar == null || bar.handle.get() != param.thisObject) return;
                    if (param.args.length >= 2) bar.colour((Boolean) param.args[0], (Boolean) param.args[1]);
                }
            });

            // Re-evaluate the buttons whenever the navbar state changes.
            try {
                // Kept in its own try so a missing navbar class does not stop the swipe-region
                // callback below from being registered.
                Class<?> navbar = Xp.findClass("com.android.launcher3.taskbar.NavbarButtonsViewController", classLoader);
                Xp.hookAllMethods(navbar, "updateStateForFlag", new Xp.Callback() {
                    @Override
                    protected void afterHookedMethod(Xp.Param param) {
                        Bar bar = NavButtons.bar.get();
                        // Runs the same pass as a pre-draw so visibility follows the new navbar
                        // state without waiting for the next frame.
                        if (bar != null && bar.isAttachedToWindow()) bar.follow.onPreDraw();
                    }
                });
            } catch (Throwable ignored) {}

            // Touches landing on a button are not part of the swipe-up region.
            Xp.hookAllMethods(Xp.findClass("com.android.quickstep.RotationTouchHelper", classLoader), "isInSwipeUpTouchRegion", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    if (param.args.length < 1 || !(param.args[0] instanceof MotionEvent)) return;
                    // The pointer index is taken from the second argument when it is an Integer;
                    // otherwise pointer 0 is used.
                    int pointer = param.args.length > 1 && param.args[1] instanceof Integer ? (Integer) param.args[1] : 0;
                    if (NavButtons.onButton((MotionEvent) param.args[0], pointer)) param.setResult(Boolean.FALSE);
                }
            });

        } catch (Throwable ignored) {}
    }

    /**
     * Only the live Bar is referenced here, and weakly, so the view hierarchy alone keeps it
     * alive.
     */
    private static WeakReference<Bar> bar = new WeakReference<>(null);

    /**
     * Does nothing when the handle already has an attached Bar. Otherwise any older Bar is removed
     * from its parent first, which runs its onDetachedFromWindow and closes its panel windows,
     * before a fresh full-size overlay (-1 is MATCH_PARENT) is added to the handle's root.
     */
    private static void attach(View handle) throws Exception {
        if (!(handle.getRootView() instanceof ViewGroup)) return;
        Bar current = bar.get();
        if (current != null && current.handle.get() == handle && current.isAttachedToWindow()) return;
        if (current != null && current.getParent() instanceof ViewGroup) ((ViewGroup) current.getParent()).removeView(current);
        ViewGroup host = (ViewGroup) handle.getRootView();
        Bar overlay = new Bar(handle.getContext(), handle);
        host.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        bar = new WeakReference<>(overlay);
    }

    /**
     * Maps a setting string to a button kind; null or any unrecognised value gives the fallback,
     * so the left side defaults to BACK and the right to RECENT.
     */
    private static int side(ContentResolver resolver, String key, int fallback) {
        String value = Settings.Secure.getString(resolver, key);
        if (value != null) switch (value) {
            case "home": return HOME;
            case "back": return BACK;
            case "recent": return RECENT;
            case "hide": return HIDE;
        }
        return fallback;
    }

    /** Overlay attached beside the taskbar's stashed handle. It tracks the
     *  handle and shows the left and right buttons, each in its own window. */
    static final class Bar extends FrameLayout {

        /**
         * Weak, so the overlay does not keep a detached handle alive; every use checks for null.
         */
        final WeakReference<View> handle;
        final Button left, right;
        boolean on;
        boolean keyboardOnly, imeVisible;
        /**
         * Long-press mode for the Home button: "none", "gemini", or any other value, which takes
         * the contextual-search path; a missing setting becomes "circle".
         */
        String hold = "circle";
        /** Current handle colour the buttons are drawn in. */
        int colour = -1;
        ValueAnimator colourAnim;
        private final android.os.Handler actionHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        /**
         * Reused buffer for the handle's on-screen position in place().
         */
        final int[] handleScreen = new int[2];

        Panel leftPanel, rightPanel;

        final class Panel {

            final android.view.WindowManager manager;
            final android.view.WindowManager.LayoutParams params;
            final FrameLayout root;
            boolean added;
            /** 0 = left, 1 = right. */
            final int slot;
            int x = -1, y = -1, width = -1, height = -1;

            Panel(Button button) {
                // Slot is chosen by identity against this Bar's left button, so it must be called
                // with left or right only.
                slot = button == left ? 0 : 1;
                Context taskbar = taskbarContext();
                // The window context is made from the taskbar context for the default display and
                // the panel window type, so its WindowManager can add panel windows.
                Context context = (Context) Xp.callMethod(taskbar, "createWindowContext",
                        ((android.view.WindowManager) taskbar.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(),
                        android.view.WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL, null);
                manager = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                params = (android.view.WindowManager.LayoutParams) Xp.callMethod(taskbar,
                        "createDefaultWindowLayoutParams",
                        android.view.WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
                        "ZenleZaNavButtons".concat(button == left ? "Left" : "Right"));
                // The token is cleared after taking the taskbar's default params.
                params.token = null;
                params.flags |= android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                // The button window must receive touches.
                params.flags &= ~android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                params.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
                // Do not let system insets shift the window.
                try { params.getClass().getMethod("setFitInsetsTypes", int.class).invoke(params, 0); } catch (Throwable ignored) {}

                root = new FrameLayout(context);
                root.setClipChildren(false);
                root.setClipToPadding(false);
                // Each Button was first added to the Bar with a 0x0 size; here it is moved into
                // the panel's root and filled to the window, so from then on it draws and takes
                // touches only in its own window.
                if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
                root.addView(button, new FrameLayout.LayoutParams(-1, -1));
            }

            /** Positions the window at absolute screen coordinates, touching
             *  the window manager only when something changed. */
            void place(int screenX, int screenY, int size, int height) {
                // The zone is refreshed on every call, even when the window is not moved, so the
                // touch filter always matches the latest bounds.
                if (zones[slot] == null) zones[slot] = new Rect();
                zones[slot].set(screenX, screenY, screenX + size, screenY + height);
                // Skips the window manager when an already-added window would get identical
                // bounds; the first call always adds the window.
                if (added && x == screenX && y == screenY && width == size && this.height == height) return;
                x = screenX;
                y = screenY;
                width = size;
                this.height = height;
                params.x = x;
                params.y = y;
                params.width = size;
                params.height = height;
                if (!added) {
                    manager.addView(root, params);
                    added = true;
                } else manager.updateViewLayout(root, params);
            }

            void show(boolean should) {
                // Hiding clears the zone so hidden buttons no longer steal swipe-up touches;
                // showing does not restore it, which is why place() must run before show(true).
                if (!should) zones[slot] = null;
                int visibility = should ? VISIBLE : GONE;
                if (root.getVisibility() != visibility) root.setVisibility(visibility);
            }

            void close() {
                zones[slot] = null;
                if (!added) return;
                added = false;
                // Errors from removal are swallowed; added is already false, so a later place()
                // adds the window again.
                try { manager.removeViewImmediate(root); } catch (Throwable ignored) {}
            }
        }

        Bar(Context context, View handle) {
            super(context);
            this.handle = new WeakReference<>(handle);
            setClipChildren(false);
            setClipToPadding(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            left = new Button(context, this);
            right = new Button(context, this);
            addView(left, new LayoutParams(0, 0, Gravity.TOP | Gravity.START));
            addView(right, new LayoutParams(0, 0, Gravity.TOP | Gravity.START));
            // Created before the first read() so the observer field is set before
            // onAttachedToWindow can register it.
            observer = new ContentObserver(new android.os.Handler(android.os.Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    read();
                }
            };
            // Loads the settings at once so the buttons have their kinds before the first
            // pre-draw.
            read();
        }

        private final ContentObserver observer;

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            android.content.ContentResolver resolver = getContext().getContentResolver();
            // Any change to one of the five settings re-runs read() on the main thread.
            for (String key : new String[]{KEY, LEFT, RIGHT, SHOW, HOLD_HOME})
                resolver.registerContentObserver(Settings.Secure.getUriFor(key), false, observer);
            getViewTreeObserver().addOnPreDrawListener(follow);
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                getContext().registerReceiver(lockWatch, filter);
            } catch (Throwable ignored) {}
        }

        @Override
        protected void onDetachedFromWindow() {
            // Undoes each registration made on attach and closes both panel windows, so no panel
            // window or touch zone outlives the overlay.
            getContext().getContentResolver().unregisterContentObserver(observer);
            getViewTreeObserver().removeOnPreDrawListener(follow);
            try { getContext().unregisterReceiver(lockWatch); } catch (Throwable ignored) {}
            if (leftPanel != null) leftPanel.close();
            if (rightPanel != null) rightPanel.close();
            super.onDetachedFromWindow();
        }

        /** Re-evaluates the buttons on screen off/on and unlock, again after
         *  short delays. */
        final BroadcastReceiver lockWatch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Repeating the pass at 300 ms and 900 ms catches keyguard and interactive states
                // that are only reported a moment after the broadcast.
                follow.onPreDraw();
                postDelayed(new Runnable() { public void run() { follow.onPreDraw(); } }, 300);
                postDelayed(new Runnable() { public void run() { follow.onPreDraw(); } }, 900);
            }
        };

        /**
         * Runs before each frame of the overlay and from the other triggers. It works out whether
         * buttons should show, sizes them and places each side; returning true lets the frame
         * draw.
         */
        final ViewTreeObserver.OnPreDrawListener follow = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View top = handle.get();
                imeVisible = keyboardUp();
                left.keyboard(imeVisible);
                right.keyboard(imeVisible);
                // Buttons show only when enabled, with a live handle, when the keyboard is up or
                // the handle is shown and not fully faded, and when the device is neither locked
                // nor non-interactive; keyboardOnly further restricts this to keyboard-up.
                boolean show = on && top != null
                        && (imeVisible || top.isShown() && top.getAlpha() > 0.01f)
                        && (!keyboardOnly || imeVisible) && !locked();
                // Button size follows the bar height, clamped to 28..48dp.
                float density = getResources().getDisplayMetrics().density;
                // Before the first layout the overlay has no height, so 48dp is assumed. For
                // example, at density 2 a 60px bar gives min(96, max(56, 60)) = 60px, while a
                // 200px bar is clamped to 96px.
                int barHeight = getHeight() > 0 ? getHeight() : Math.round(48 * density);
                int height = Math.round(Math.min(48 * density, Math.max(28 * density, barHeight)));
                // Vertically centre on the handle.
                float centre = getHeight() / 2f;
                if (top != null) {
                    int[] at = new int[2];
                    int[] own = new int[2];
                    top.getLocationInWindow(at);
                    getLocationInWindow(own);
                    centre = at[1] - own[1] + top.getHeight() / 2f;
                }
                // The left button is centred at 21% of the overlay width and the right at 79%; a
                // HIDE kind keeps its side off even when the rest is shown.
                place(left, show && left.kind != HIDE, 0.21f, centre, height, top);
                place(right, show && right.kind != HIDE, 0.79f, centre, height, top);
                return true;
            }
        };

        /** Takes the colour from the handle's own light/dark colour fields,
         *  animating to it when asked. */
        void colour(boolean light, boolean animate) {
            // Fallback colours used when the handle's fields cannot be read.
            int target = light ? 0xFFFFFFFF : 0xFF1F1F1F;
            try {
                View top = handle.get();
                // The field value is ORed with 0xFF000000, so the buttons are always drawn fully
                // opaque.
                if (top != null) target = top.getClass().getField(
                        light ? "mStashedHandleLightColor" : "mStashedHandleDarkColor").getInt(top) | 0xFF000000;
            } catch (Throwable ignored) {}
            // Cancelling first means a new colour request never races an older animation.
            if (colourAnim != null) colourAnim.cancel();
            if (!animate) {
                colour = target;
                left.invalidate();
                right.invalidate();
                return;
            }
            // Animates from whatever colour is current, including a mid-animation value, to the
            // target over 120 ms.
            colourAnim = ValueAnimator.ofArgb(colour, target);
            colourAnim.setDuration(120);
            colourAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    colour = (Integer) animation.getAnimatedValue();
                    left.invalidate();
                    right.invalidate();
                }
            });
            colourAnim.start();
        }

        /** Finds the taskbar controllers by walking the context wrappers. */
        Object controllers() {
            // Starts from the handle's context when the handle still exists, otherwise the
            // overlay's own.
            Context context = handle.get() != null ? handle.get().getContext() : getContext();
            // Walks at most six wrapper levels and returns the first context whose mControllers
            // can be read.
            for (int depth = 0; depth < 6 && context != null; depth++) {
                try { return Xp.getObjectField(context, "mControllers"); }
                catch (Throwable ignored) {}
                context = context instanceof android.content.ContextWrapper
                        ? ((android.content.ContextWrapper) context).getBaseContext() : null;
            }
            // Callers catch this, so a missing controller only disables that action.
            throw new IllegalStateException("no taskbar controllers");
        }

        /** True while the keyguard is locked or the screen is not interactive. */
        boolean locked() {
            try {
                android.app.KeyguardManager keyguard = (android.app.KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
                android.os.PowerManager power = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                if (keyguard != null && keyguard.isKeyguardLocked()) return true;
                return power != null && !power.isInteractive();
            } catch (Throwable ignored) {
                // When the state cannot be read, the device is treated as unlocked.
                return false;
            }
        }

        /** Reads the IME bit of the navbar controller's state. */
        boolean keyboardUp() {
            try {
                Object navbarController = Xp.getObjectField(controllers(), "navbarButtonsViewController");
                // Any failure, including controllers() throwing, reads as keyboard hidden.
                return ((Integer) Xp.getObjectField(navbarController, "mState") & 0b10) != 0;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /** The context that holds the taskbar controllers, or this view's own. */
        Context taskbarContext() {
            Context context = getContext();
            // Same six-level wrapper walk as controllers(), but returns the context itself; Panel
            // uses it to make its window context.
            for (int depth = 0; depth < 6 && context != null; depth++) {
                try {
                    Xp.getObjectField(context, "mControllers");
                    return context;
                } catch (Throwable ignored) {}
                context = context instanceof android.content.ContextWrapper
                        ? ((android.content.ContextWrapper) context).getBaseContext() : null;
            }
            return getContext();
        }

        /**
         * Works out one button window's screen bounds and shows or hides it; window creation
         * happens lazily here, on the first time a side must show.
         */
        private void place(Button button, boolean show, float horizontalFraction, float handleY, int size, View top) {
            Panel panel = button == left ? leftPanel : rightPanel;
            try {
                if (show) {
                    if (panel == null) {
                        panel = new Panel(button);
                        if (button == left) leftPanel = panel;
                        else rightPanel = panel;
                    }
                    View handle = this.handle.get();
                    // If the handle is gone, nothing changes and the previous window state stays.
                    if (handle == null) return;
                    handle.getLocationOnScreen(handleScreen);
                    // At least 56x44dp, centred on the handle's row.
                    float density = getResources().getDisplayMetrics().density;
                    // The window is at least 56x44dp but grows to the clamped bar height. For
                    // example, at density 2 with size=96, both width and height become 96px.
                    int width = Math.max(size, Math.round(56 * density));
                    int height = Math.max(size, Math.round(44 * density));
                    // x comes from the overlay's width and y from the handle's screen position.
                    // For example, a 1080px-wide overlay at 0.21 with a 112px window gives x =
                    // round(226.8 - 56) = 171.
                    int x = Math.round(getWidth() * horizontalFraction - width / 2f);
                    int y = Math.round(handleScreen[1] + handle.getHeight() / 2f - height / 2f);
                    panel.place(x, y, width, height);
                    button.setVisibility(VISIBLE);
                    // Fade with the handle, except while the keyboard is up.
                    button.setAlpha(!imeVisible && top != null ? top.getAlpha() : 1f);
                    panel.show(true);
                } else {
                    button.setVisibility(GONE);
                    if (panel != null) panel.show(false);
                }
            } catch (Throwable reflection) {
                button.setVisibility(GONE);
            }
        }

        /**
         * Reloads every setting, then asks for a redraw and a relayout, including the handle's
         * root, so the next pre-draw applies the new kinds.
         */
        void read() {
            android.content.ContentResolver resolver = getContext().getContentResolver();
            on = "1".equals(Settings.Secure.getString(resolver, KEY));
            left.kind = NavButtons.side(resolver, LEFT, BACK);
            right.kind = NavButtons.side(resolver, RIGHT, RECENT);
            // keyboardOnly is reset on every read and no setting sets it.
            keyboardOnly = false;
            String gesture = Settings.Secure.getString(resolver, HOLD_HOME);
            hold = gesture == null ? "circle" : gesture;
            left.invalidate();
            right.invalidate();
            requestLayout();
            invalidate();
            View top = handle.get();
            if (top != null && top.getRootView() != null) top.getRootView().requestLayout();
        }

        /**
         * The kind is captured at click time and the command is posted to the main looper, so the
         * click handler returns before the command runs.
         */
        void act(Button button) {
            final int kind = button.kind;
            actionHandler.post(() -> execute(kind));
        }

        private void execute(int kind) {
            // BACK maps to command 1, HOME to 2 and RECENT to 4; HIDE or anything else gives 0 and
            // does nothing.
            int command = kind == BACK ? 1 : kind == HOME ? 2 : kind == RECENT ? 4 : 0;
            if (command == 0) return;
            try {
                Object controller = Xp.getObjectField(controllers(), "navButtonController");
                controller.getClass().getMethod("onButtonClick", int.class).invoke(controller, command);
            } catch (Throwable ignored) {}
        }

        /**
         * Starts the search-hint vibration on press or cancels it on release; each step is
         * guarded, so a missing field just skips the haptics.
         */
        void circleHint(boolean start) {
            try {
                Object controller = Xp.getObjectField(controllers(), "navButtonController");
                Object invoker = Xp.getObjectField(controller, "mContextualSearchInvoker");
                Object haptic = Xp.getObjectField(invoker, "contextualSearchHapticManager");
                if (start) Xp.callMethod(haptic, "vibrateForSearchHint");
                else Xp.callMethod(Xp.getObjectField(haptic, "vibratorWrapper"), "cancelVibrate");
            } catch (Throwable ignored) {}
        }

        /**
         * Handles a long press; only the Home button acts, and only when the mode is not "none".
         * The return value tells the long-click listener whether the press was consumed.
         */
        boolean hold(Button button) {
            if (button.kind != HOME || "none".equals(hold)) return false;
            try {
                Object controller = Xp.getObjectField(controllers(), "navButtonController");
                // The "gemini" mode builds an argument Bundle and asks the proxy to start the
                // assistant, then gives its own long-press haptic; that haptic is not suppressed
                // because the mode is not "circle".
                if ("gemini".equals(hold)) {
                    Object proxy = Xp.getObjectField(controller, "mSystemUiProxy");
                    Bundle triggerArgs = new Bundle();
                    triggerArgs.putInt("invocation_type", 6);
                    proxy.getClass().getMethod("startAssistant", Bundle.class).invoke(proxy, triggerArgs);
                    button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
                // No contextual search while the screen is pinned or the
                // system UI state flags block it.
                if (Boolean.TRUE.equals(Xp.getObjectField(controller, "mScreenPinned")))
                    return false;
                // The last system UI state flags are tested against a fixed mask; any set bit
                // declines the long press.
                if ((((Number) Xp.callMethod(
                        Xp.getObjectField(controller, "mSystemUiProxy"),
                        "getLastSystemUiStateFlags")).longValue() & 0xA4C) != 0)
                    return false;
                Object invoker = Xp.getObjectField(controller, "mContextualSearchInvoker");
                if (invoker == null) return false;
                // Invoke with the button's screen bounds as the source; the
                // result tells whether the hint vibration may stay.
                Class<?> configClass = Class.forName("android.app.contextualsearch.ContextualSearchConfig$Builder");
                Object builder = configClass.getConstructor().newInstance();
                Rect source = new Rect();
                int[] anchor = new int[2];
                button.getLocationOnScreen(anchor);
                source.set(anchor[0], anchor[1],
                        anchor[0] + button.getWidth(), anchor[1] + button.getHeight());
                configClass.getMethod("setSourceBounds", Rect.class).invoke(builder, source);
                configClass.getMethod("setDisplayId", int.class).invoke(builder, button.getDisplay().getDisplayId());
                Object config = configClass.getMethod("build").invoke(builder);
                // The result is stored in circleCommitted so that touch-up does not cancel the
                // hint vibration once the search has been invoked.
                return button.circleCommitted = Boolean.TRUE.equals(Xp.callMethod(
                        invoker, "invokeContextualSearchUncheckedWithHaptic", 2, config));
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Each Button draws its icon in the Bar's current colour and forwards clicks, long presses and
     * press state to its Bar.
     */
    static final class Button extends View {

        final Bar bar;
        /**
         * Starts as HIDE, so nothing is drawn and nothing fires until read() sets the kind.
         */
        int kind = HIDE;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        private android.animation.ValueAnimator pressAnim;
        private float pressed;
        private float imeRotation, imeTarget;
        private android.animation.ValueAnimator imeAnimator;
        boolean circleHintActive, circleCommitted;

        Button(Context context, Bar bar) {
            super(context);
            this.bar = bar;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setClickable(true);
            setLongClickable(true);
            setHapticFeedbackEnabled(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    bar.act(Button.this);
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return bar.hold(Button.this);
                }
            });
        }

        @Override
        public boolean performHapticFeedback(int feedbackConstant) {
            // In "circle" mode the Home button's long-press haptic is reported as done without
            // vibrating, leaving the haptics to the search-hint vibration.
            if (feedbackConstant == HapticFeedbackConstants.LONG_PRESS
                    && kind == HOME && "circle".equals(bar.hold)) return true;
            return super.performHapticFeedback(feedbackConstant);
        }

        @Override
        public CharSequence getContentDescription() {
            if (kind == BACK) return "Back";
            if (kind == HOME) return "Home";
            if (kind == RECENT) return "Recent apps";
            // A hidden button has no description.
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    press(1);
                    circleCommitted = false;
                    // The search hint starts on every touch-down of the Home button in "circle"
                    // mode, before it is known whether the press will become long.
                    circleHintActive = kind == HOME && "circle".equals(bar.hold);
                    if (circleHintActive) bar.circleHint(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    press(0);
                    // Release cancels the hint vibration unless hold() already committed a search.
                    if (circleHintActive && !circleCommitted) bar.circleHint(false);
                    circleHintActive = false;
                    break;
            }
            // The superclass still handles the touch so click and long-click detection keep
            // working.
            return super.onTouchEvent(event);
        }

        private void press(float to) {
            if (pressAnim != null) pressAnim.cancel();
            // Starting from the current pressed value lets a quick tap reverse smoothly from
            // mid-animation.
            pressAnim = android.animation.ValueAnimator.ofFloat(pressed, to);
            // Press snaps in, release relaxes.
            pressAnim.setDuration(to > 0 ? 80 : 220);
            pressAnim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                    pressed = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            pressAnim.start();
        }

        /**
         * Called on every pre-draw; the early return when the target is unchanged keeps the
         * animation from restarting each frame. Only the BACK kind rotates.
         */
        void keyboard(boolean up) {
            float target = kind == BACK && up ? 1f : 0f;
            if (imeTarget == target) return;
            imeTarget = target;
            if (imeAnimator != null) imeAnimator.cancel();
            imeAnimator = android.animation.ValueAnimator.ofFloat(imeRotation, target);
            imeAnimator.setDuration(180);
            imeAnimator.addUpdateListener(animation -> {
                imeRotation = (Float) animation.getAnimatedValue();
                invalidate();
            });
            imeAnimator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            int color = bar.colour;
            if (pressed > 0.01f) {
                paint.setStyle(Paint.Style.FILL);
                // The press highlight uses the icon colour with alpha scaled by pressed: fully
                // pressed gives alpha 46 of 255, and it fades to none on release.
                paint.setColor((color & 0xFFFFFF) | (Math.round(46 * pressed) << 24));
                // The highlight radius is 18dp, or half the smaller side if the view is smaller.
                canvas.drawCircle(cx, cy, Math.min(18 * density, Math.min(getWidth(), getHeight()) / 2f), paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setColor(color);
            paint.setStrokeWidth(2f * density);
            float r = 9f * density;
            path.rewind();
            switch (kind) {
                case HOME:
                    canvas.drawCircle(cx, cy, r * 0.9f, paint);
                    break;
                case BACK: {
                    // Points outward; with the keyboard up it turns to point down.
                    boolean right = bar.right == this;
                    // For the left button the angle runs from 180 degrees (pointing left) at rest
                    // to 90 degrees when imeRotation is 1; for the right it runs from 0 to 90. On
                    // the canvas, y grows downward, so 90 degrees points down.
                    double degrees = imeRotation * 90;
                    double a = Math.toRadians(right ? degrees : 180 - degrees);
                    float ux = (float) Math.cos(a), uy = (float) Math.sin(a);
                    // A triangle whose tip is 0.85r along the direction and whose two base corners
                    // are 0.75r behind it and 0.95r to either side.
                    path.moveTo(cx - r * ux * 0.75f - r * uy * 0.95f, cy - r * uy * 0.75f + r * ux * 0.95f);
                    path.lineTo(cx + r * ux * 0.85f, cy + r * uy * 0.85f);
                    path.lineTo(cx - r * ux * 0.75f + r * uy * 0.95f, cy - r * uy * 0.75f - r * ux * 0.95f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                }
                case RECENT: {
                    // A square of side 1.6r centred on the view, with 2.5dp corner radius.
                    android.graphics.RectF rect = new android.graphics.RectF(cx - r * 0.8f, cy - r * 0.8f,
                            cx + r * 0.8f, cy + r * 0.8f);
                    canvas.drawRoundRect(rect, 2.5f * density, 2.5f * density, paint);
                    break;
                }
            }
        }
    }
}
