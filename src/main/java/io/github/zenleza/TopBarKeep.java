/*
 * Hooks the constructors and a MotionEvent-taking method of view-model classes named by
 * StudioNames, then finds by reflection a chain of fields leading to an object with an enum field
 * that has a CROP_TOOL constant, and reads that enum's name as the current page. Touch hooks
 * record the latest view model and the touch time, and set CROP while a touch on the crop page
 * runs. The state class's copy method is hooked once, so each new state copy reports its page to
 * the other components. currentPage weighs the last state copy against the last touch. Field paths
 * and page fields are cached per class under their map locks.
 */
package io.github.zenleza;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Tracks the current Studio page from its view models and state copies, and keeps crop enabled while cropping. */
final class TopBarKeep {
    /**
     * Per owner class, the field chain to the object carrying the page enum; only successful
     * searches are stored, so a class whose search failed is searched again on the next call.
     */
    private static final Map<Class<?>, List<Field>> pagePath = new HashMap<>();
    /**
     * Per class, the page enum field or null; the null is cached too, so each class is scanned
     * once.
     */
    private static final Map<Class<?>, Field> pageField = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The state class last passed to watchCopies; read and written only inside that synchronized
     * method.
     */
    private static Class<?> watched;
    /** State classes whose copy method has already been hooked; guarded by the class lock. */
    private static final Set<Class<?>> hooked = new HashSet<>();
    /**
     * statePage and stateAt come from the last hooked state copy and touchedAt from the last
     * touch, all on the uptimeMillis clock so currentPage can compare them.
     */
    private static volatile String statePage;
    private static volatile long stateAt, touchedAt;
    /**
     * Per-thread flag that is TRUE only while a touch on the crop page runs; the copy hook reads
     * it.
     */
    static final ThreadLocal<Boolean> CROP = new ThreadLocal<>();
    /**
     * Latest view model, held weakly so the hook does not keep it alive.
     */
    static volatile WeakReference<Object> last = new WeakReference<>(null);

    private TopBarKeep() {
    }

    /**
     * The "touch" key holds view-model class names separated by |, and "touch.m" holds the touch
     * method name; a failure on one class skips only that class.
     */
    static void install(ClassLoader loader) {
        try {
            String viewModels = StudioNames.get("touch");
            String touch = StudioNames.get("touch.m");
            if (viewModels == null || touch == null) return;
            for (String name : viewModels.split("\\|")) {
                try {
                    for (Constructor<?> ctor : Class.forName(name, false, loader).getDeclaredConstructors()) {
                        Xp.hookMethod(ctor, new Xp.Callback() {
                            @Override protected void afterHookedMethod(Xp.Param p) {
                                Object old = last.get();
                                // A new instance replaces last only if there is none or it has the
                                // same class as the current one; statePage is cleared because it
                                // belonged to the previous instance.
                                if (old == null || old.getClass() == p.thisObject.getClass()) {
                                    last = new WeakReference<Object>(p.thisObject);
                                    statePage = null;
                                }
                                // The state may not exist yet just after construction, so
                                // watchSoon polls for it.
                                watchSoon(p.thisObject, 0);
                            }
                        });
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Class<?> c = Class.forName(name, false, loader);
                    Xp.hookMethod(c.getDeclaredMethod(touch, MotionEvent.class), new Xp.Callback() {
                        @Override protected void beforeHookedMethod(Xp.Param p) {
                            try {
                                MotionEvent e = (MotionEvent) p.args[0];
                                // A touch makes this instance the latest whatever its class, and
                                // touchedAt lets currentPage prefer its page over an older state
                                // copy.
                                last = new WeakReference<Object>(p.thisObject);
                                touchedAt = SystemClock.uptimeMillis();
                                String page = page(p.thisObject);
                                CropRemember.pageSeen(page);
                                watchCopies(stateOf(p.thisObject));
                                // The flag also covers copy calls that the original method makes
                                // synchronously on this thread.
                                if (e != null && "CROP_TOOL".equals(page)) CROP.set(Boolean.TRUE);
                            } catch (Throwable ignored) {
                            }
                        }

                        @Override protected void afterHookedMethod(Xp.Param p) {
                            // Cleared after each touch so the flag does not outlast it.
                            CROP.set(null);
                        }
                    });
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Retries up to 20 times, 50 ms apart on the main thread (about one second), and stops once a
     * state is found or when vm is null.
     */
    private static void watchSoon(final Object vm, final int tries) {
        try {
            Object state = vm == null ? null : stateOf(vm);
            if (state != null) {
                watchCopies(state);
                return;
            }
        } catch (Throwable ignored) {
        }
        if (tries < 20 && vm != null) {
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    watchSoon(vm, tries + 1);
                }
            }, 50);
        }
    }

    /**
     * Walks the cached field path from owner and returns the object it reaches; with no cached
     * path it calls page() to run the search first. Returns null when there is no path, a link is
     * null or a read fails.
     */
    static Object stateOf(Object owner) {
        List<Field> path;
        Class<?> type = owner.getClass();
        synchronized (pagePath) {
            path = pagePath.get(type);
        }
        if (path == null) {
            page(owner);
            synchronized (pagePath) {
                path = pagePath.get(type);
            }
        }
        if (path == null) return null;
        try {
            Object cursor = owner;
            for (Field field : path) {
                if (cursor == null) return null;
                cursor = field.get(cursor);
            }
            return cursor;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Hooks the state's static copy method, found by its signature shape rather than by name. */
    static synchronized void watchCopies(Object state) {
        // Each state class is hooked once; seeing a class again does nothing, and a new class
        // becomes the watched one.
        if (state == null || watched == state.getClass()) return;
        Class<?> state_class = state.getClass();
        watched = state_class;
        // A class that was hooked earlier is not hooked again, but watched still switches back to
        // it, so a later change to another class is still noticed.
        if (!hooked.add(state_class)) return;
        for (Method method : state_class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The copy method is recognised by its shape: static, returns the state class, at
            // least 20 parameters, the state first, a boolean at index 4 and an int second to
            // last. Every matching method is hooked.
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == state_class
                    && types.length >= 20 && types[0] == state_class && types[4] == boolean.class
                    && types[types.length - 2] == int.class) {
                Xp.hookMethod(method, new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param p) {
                        Object page = p.args[p.args.length - 2];
                        try {
                            if (page instanceof Integer && (((Integer) page) & 1) == 0 && p.args[1] instanceof Enum) {
                            }
                        } catch (Throwable ignored) {
                        }
                        // During a crop-page touch, a copy whose second-to-last int is -9 has its
                        // index-4 boolean forced to true before the copy runs.
                        if (Boolean.TRUE.equals(CROP.get()) && page instanceof Integer
                                && ((Integer) page).intValue() == -9) {
                            p.args[4] = Boolean.TRUE;
                        }
                    }

                    @Override protected void afterHookedMethod(Xp.Param p) {
                        try {
                            // The page is read from the copy's result, so it reflects the new
                            // state rather than the one passed in.
                            String page = pageOfState(p.getResult());
                            // Only a non-null page updates statePage and stateAt; the listeners
                            // below still receive null.
                            if (page != null) {
                                statePage = page;
                                stateAt = SystemClock.uptimeMillis();
                            }
                            CropRemember.pageSeen(page);
                            CaptionDeselect.pageSet(page);
                            TextTool.pageSet(page);
                            if (page != null && !"STROKE_TOOL".equals(page)) StudioToolbar.close();
                            // Leaving for any page other than READY or INITIAL while the doodle
                            // overlay is active, after a touch that came after the screenshot
                            // editor opened, calls otherMenu.
                            if (page != null && !"READY".equals(page) && !"INITIAL".equals(page) && DoodleOverlay.active()
                                    && ScreenshotEditor.lastDownAt > ScreenshotEditor.openedAt)
                                StudioToolbar.otherMenu();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Example: a copy at 1000 ms reported CROP_TOOL and a touch at 1200 ms followed; since stateAt
     * < touchedAt the view model's page wins. When the view page is null, the state page is used
     * whatever the times.
     */
    static String currentPage() {
        Object vm = last.get();
        String view = vm == null ? null : page(vm);
        String state = statePage;
        return state != null && (view == null || stateAt >= touchedAt) ? state : view;
    }

    static String page(Object owner) {
        List<Field> path;
        Class<?> type = owner.getClass();
        // The search runs under the lock, so concurrent callers for one class search only once.
        synchronized (pagePath) {
            path = pagePath.get(type);
            if (path == null) {
                path = find(owner, new ArrayList<Field>(), 0);
                if (path != null) pagePath.put(type, path);
            }
        }
        if (path == null) return null;
        Object cursor = owner;
        try {
            for (Field field : path) {
                if (cursor == null) return null;
                cursor = field.get(cursor);
            }
            if (cursor == null) return null;
        } catch (Throwable ignored) {
            return null;
        }
        Field page = pageOf(cursor.getClass());
        if (page == null) return null;
        try {
            Object value = page.get(cursor);
            // Returns the enum constant's name, or null if the field holds null.
            return value instanceof Enum ? ((Enum<?>) value).name() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Depth-first search returning the first chain, at most three fields long, whose end object
     * has a page field. The owner itself never matches at depth 0, so a returned path has at least
     * one field.
     */
    private static List<Field> find(Object owner, List<Field> path, int depth) {
        if (owner == null || depth > 3) return null;
        if (depth > 0 && pageOf(owner.getClass()) != null) return path;
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // The superclass walk stops at java.* or android.* classes;
            // java.util.concurrent.atomic classes are the exception, so atomic wrappers can be
            // stepped through.
            if ((c.getName().startsWith("java.") && !c.getName().startsWith("java.util.concurrent.atomic."))
                    || c.getName().startsWith("android.")) break;
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                Object next;
                try {
                    // The cached Field objects keep this accessible flag, so page and stateOf can
                    // read them later without setting it again.
                    field.setAccessible(true);
                    next = field.get(owner);
                } catch (Throwable ignored) {
                    continue;
                }
                // Contexts, views, framework and kotlin values are skipped, so the search stays
                // within the app's own objects.
                if (next == null || next instanceof Context || next instanceof View) continue;
                String className = next.getClass().getName();
                if (className.startsWith("java.") && !className.startsWith("java.util.concurrent.atomic.")) continue;
                if (className.startsWith("android.") || className.startsWith("kotlin.")) continue;
                // Each branch gets its own copy of the path, so sibling branches do not share
                // entries.
                List<Field> child = new ArrayList<>(path);
                child.add(field);
                List<Field> hit = find(next, child, depth + 1);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Reads the page enum straight from an object that holds it, with no path.
     */
    static String pageOfState(Object state) {
        if (state == null) return null;
        Field page = pageOf(state.getClass());
        if (page == null) return null;
        try {
            Object value = page.get(state);
            return value instanceof Enum ? ((Enum<?>) value).name() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Picks the first declared non-static enum field whose enum has a CROP_TOOL constant;
     * superclass fields are not examined.
     */
    private static Field pageOf(Class<?> c) {
        synchronized (pageField) {
            if (pageField.containsKey(c)) return pageField.get(c);
            Field found = null;
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.getType().isEnum()) continue;
                boolean hasCrop = false;
                for (Object item : field.getType().getEnumConstants())
                    if ("CROP_TOOL".equals(((Enum<?>) item).name())) { hasCrop = true; break; }
                if (hasCrop) { found = field; break; }
            }
            if (found != null) found.setAccessible(true);
            pageField.put(c, found);
            return found;
        }
    }
}
