/*
 * Tracks shown toast views and dismisses them on a touch, on a swipe across the host window, or
 * when a watched root view scrolls or detaches. `register` walks the view's context chain to its
 * Activity, wraps that window's callback in a proxy, stores the dismiss action as a view tag and
 * records the view weakly in a shared static list. `dismiss` takes the tag, clears it, then runs
 * it, and `dismissAll` walks a copy of the list. All state is static and has no locking.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ToastMotion {
    /**
     * View tag keys: one holds a toast's dismiss action, the other marks a root view whose
     * scrolling is already watched.
     */
    private static final int DISMISS = 2119193601;
    private static final int WATCH = 2119193602;
    /**
     * Weak references keep this list from holding views alive; cleared entries are pruned in
     * unregister.
     */
    private static final List<WeakReference<View>> shown = new ArrayList<>();

    private ToastMotion() {}

    static void register(View toast, Runnable dismiss) {
        Context context = toast.getContext();
        // Ends without watching anything when no Activity is found in the chain.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                watchWindow(((Activity) context).getWindow());
                break;
            }
            Context next = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base context is itself would otherwise loop forever.
            if (next == context) break;
            context = next;
        }
        // Removes any earlier entry, so registering the same view twice leaves one entry.
        unregister(toast);
        toast.setTag(DISMISS, dismiss);
        shown.add(new WeakReference<>(toast));
        toast.setClickable(true);
        // A press dismisses at once; returning true consumes the gesture, so the up event still
        // arrives and performClick runs.
        toast.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) dismiss(view);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
            return true;
        });
    }

    static void unregister(View toast) {
        if (toast == null) return;
        toast.setTag(DISMISS, null);
        Iterator<WeakReference<View>> iterator = shown.iterator();
        while (iterator.hasNext()) {
            View item = iterator.next().get();
            // Cleared references are dropped here too.
            if (item == null || item == toast) iterator.remove();
        }
    }

    static void dismiss(View toast) {
        // The action must be read before unregister clears the tag.
        Object action = toast.getTag(DISMISS);
        unregister(toast);
        if (action instanceof Runnable) ((Runnable) action).run();
    }

    static void dismissAll() {
        // A copy is needed because dismiss removes entries from shown while this loop runs.
        List<WeakReference<View>> current = new ArrayList<>(shown);
        for (WeakReference<View> reference : current) {
            View view = reference.get();
            if (view != null) dismiss(view);
        }
        shown.clear();
    }

    // Wraps the window callback once so that a swipe anywhere in the window dismisses shown toasts.
    static void watchWindow(Window window) {
        // Only windows whose context reports this package name are wrapped.
        if (window == null || !"io.github.zenleza".equals(window.getContext().getPackageName())) return;
        Window.Callback current = window.getCallback();
        // Skips a window that is already wrapped by SwipeDismiss, so repeated registration never
        // nests proxies.
        if (current == null || Proxy.isProxyClass(current.getClass()) && Proxy.getInvocationHandler(current) instanceof SwipeDismiss) return;
        try {
            // On any failure the window keeps its original callback.
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class[]{Window.Callback.class},
                    new SwipeDismiss(current, ViewConfiguration.get(window.getContext()).getScaledTouchSlop())));
        } catch (Throwable ignored) {}
    }

    static void watchScroll(View root) {
        // The tag ensures one listener set per root.
        if (root.getTag(WATCH) != null) return;
        root.setTag(WATCH, Boolean.TRUE);
        ViewTreeObserver.OnScrollChangedListener listener = ToastMotion::dismissAll;
        View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
            ViewTreeObserver observer;

            @Override
            public void onViewAttachedToWindow(View view) {
                ViewTreeObserver next = view.getViewTreeObserver();
                // Reattachment can bring a new observer; the listener moves off the old one if it
                // is still alive.
                if (observer == next) return;
                if (observer != null && observer.isAlive()) observer.removeOnScrollChangedListener(listener);
                observer = next;
                next.addOnScrollChangedListener(listener);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (observer != null && observer.isAlive()) observer.removeOnScrollChangedListener(listener);
                observer = null;
                // Detaching the root dismisses every shown toast.
                dismissAll();
            }
        };
        root.addOnAttachStateChangeListener(attach);
        // The attach callback does not fire for a view that is already attached, so it is called
        // by hand.
        if (root.isAttachedToWindow()) attach.onViewAttachedToWindow(root);
    }

    private static final class SwipeDismiss implements InvocationHandler {
        final Window.Callback callback;
        /**
         * Squared distance avoids a square root: with slop 8 this is 64, and a move of (6, 6)
         * gives 72, which dismisses.
         */
        final float slopSquared;
        boolean tracking;
        float downX, downY;

        SwipeDismiss(Window.Callback callback, int slop) {
            this.callback = callback;
            slopSquared = slop * slop;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                // Answered by proxy identity; other methods, including Object ones, go to the
                // wrapped callback.
                if ("equals".equals(method.getName())) return proxy == arguments[0];
                if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
            }

            if ("dispatchTouchEvent".equals(method.getName()) && arguments != null && arguments.length == 1 && arguments[0] instanceof MotionEvent) {
                MotionEvent event = (MotionEvent) arguments[0];
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    tracking = true;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (tracking) {
                        float x = event.getRawX() - downX;
                        float y = event.getRawY() - downY;
                        if (x * x + y * y > slopSquared) {
                            // Clearing tracking limits dismissal to once per gesture.
                            tracking = false;
                            if (!shown.isEmpty()) dismissAll();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    tracking = false;
                    break;
                }
            }
            try {
                // Every call still reaches the original callback; the unwrapped cause is rethrown
                // so callers see the original exception.
                return method.invoke(callback, arguments);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        }
    }
}
