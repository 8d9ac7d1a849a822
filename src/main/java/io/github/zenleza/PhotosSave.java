package io.github.zenleza;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Follows the renders of the Photos editor's result, into which PhotosEditor paints the doodles:
 * which render runs, whether the doodles changed during the session, and whether a render follows
 * the editor's own revert to the original photo, which takes the doodles away instead of painting
 * them.
 */
final class PhotosSave {
    /** The editor's revert ran and its render has not come yet. */
    private static volatile boolean revertAsked;
    /** The render in progress follows a revert; read by revertRender once it ended. */
    private static volatile boolean rendering, renderReverts, lastReverts;
    private static volatile long renderHandle;

    private PhotosSave() {}

    /** Hooks the editor's native revert calls, found by name on its native classes. */
    static void install(ClassLoader loader, Context context) {
        for (String name : new String[]{"NativeEditProcessorV2", "NativeRendererV2"}) {
            try {
                Class<?> type = Class.forName(PhotosEditor.V2 + name, false, loader);
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().toLowerCase(Locale.ROOT).contains("revert")) continue;
                    Xp.hookMethod(method, new Xp.Callback() {
                        @Override protected void afterHookedMethod(Xp.Param param) {
                            revertAsked = true;
                        }
                    });
                }
            } catch (Throwable ignored) {}
        }
    }

    /** The editing session ended. */
    static void reset() {
        revertAsked = false;
        rendering = false;
        renderReverts = false;
        lastReverts = false;
        renderHandle = 0L;
    }

    /** The doodles changed while editing: a revert asked before no longer holds for them. */
    static void changed(Activity activity) {
        if (activity == null || !PhotosEditor.editing()) return;
        revertAsked = false;
    }

    static void beforeRender(Object processor, long handle) {
        rendering = true;
        renderHandle = handle;
        renderReverts = revertAsked;
    }

    static void afterRender(Object processor, long handle) {
        // A render of another handle finishing meanwhile leaves the running one's flag alone.
        if (!rendering || handle != renderHandle) return;
        rendering = false;
        lastReverts = renderReverts;
        if (renderReverts) revertAsked = false;
    }

    /** Whether the render that just ended follows a revert; asking clears it. */
    static boolean revertRender() {
        boolean reverts = lastReverts;
        lastReverts = false;
        return reverts;
    }
}
