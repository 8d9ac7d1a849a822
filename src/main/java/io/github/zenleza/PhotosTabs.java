/*
 * Adds an extra toolbox grouping labelled "Doodles" to the host app's editor tab list and reacts
 * when that grouping is chosen. install resolves the crop and carousel string ids and derives a
 * fake label id. It then passes a callback for Resources.getText/getString(int) to Xp.hookMethod:
 * the callback answers the fake id with "Doodles" and runs discover on the carousel id. discover
 * walks the stack to the first app method taking a List, hooks it through hook and saves its
 * "class#method" spec to a per-version cache file that load replays on the next install. The
 * hooked method's callbacks pass a copy of its List with our grouping after Crop, and compare
 * asked (set when the host queries the empty Entries list) with selected to open or leave the
 * doodle editor on the main thread.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds a "Doodles" tab to Photos' editor bottom navigation.
 *
 * The tab is a synthesized grouping inserted right after Crop in the list the
 * host builds. The method that builds that list is found on the stack while
 * the carousel's toolbox label is read, and is remembered per app version in
 * the cache directory.
 */
final class PhotosTabs {
    /**
     * Used with initialize=false in Class.forName, so looking up host classes never runs their
     * static initializers.
     */
    static ClassLoader loader;
    /**
     * Resource ids resolved in install; getIdentifier yields 0 when a name is missing, and install
     * then stops before hooking anything.
     */
    static int cropLabel;
    static int anchor;
    /**
     * Learned from the first entry whose toString starts with "ToolboxGrouping("; after that,
     * entries must have exactly this class.
     */
    static Class<?> groupingClass;
    /**
     * Learned the same way in labelOf, from a field whose toString starts with
     * "ToolboxGroupingResourceConstants(".
     */
    static Class<?> labelClass;
    static int fakeLabel;
    /**
     * The single items list of our grouping; its isEmpty call is the signal that the host looked
     * at the tab.
     */
    static final Entries entries = new Entries();
    /**
     * Specs hooked successfully in this process; discover stops searching once it holds two.
     */
    static final Set<String> hooked = new HashSet<>();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by Entries.isEmpty and cleared before each call whose list holds our grouping, so it
     * reflects only that call.
     */
    static boolean asked;
    /**
     * Set when the carousel label is read; the after callback acts only when this happened after
     * the list call's before callback cleared it.
     */
    static boolean bodyRan;
    /**
     * Last state acted on, so open or leave is posted only when asked differs from it.
     */
    static boolean selected;
    static long lastSearch;
    static long downAt;
    static float downX;
    static float downY;
    /**
     * Weak, so the tracked activity can still be collected after it is destroyed.
     */
    static WeakReference<Activity> editor = new WeakReference<>(null);
    /**
     * Built once by ours and reused, which lets list.contains(grouping) spot lists that already
     * carry it.
     */
    static Object grouping;

    private PhotosTabs() {
    }

    static void install(ClassLoader classLoader, Context context) {
        loader = classLoader;
        try {
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            cropLabel = res.getIdentifier(
                    "photos_photoeditor_enchilada_effects_crop", "string", packageName);
            anchor = res.getIdentifier(
                    "photos_photoeditor_enchilada_landingpage_carousel_toolbox", "string",
                    packageName);
            if (cropLabel == 0 || anchor == 0) {
                return;
            }
            // Keeps the upper 16 bits of the crop id and replaces the low half with a fixed value,
            // so the fake id shares the crop string's package and type; e.g. 0x7f1301a2 becomes
            // 0x7f13fff7.
            fakeLabel = (cropLabel & 0xFFFF0000) | 0x0000FFF7;
        } catch (Throwable t) {
            return;
        }
        /* our fake label id resolves to "Doodles"; reading the carousel label
         * triggers the search for the list builder */
        Xp.Callback labelRead = new Xp.Callback() {
            @Override protected void beforeHookedMethod(Xp.Param param) {
                // Only single-int overloads are hooked, but a non-Integer or missing argument is
                // still ignored rather than cast.
                if (param.args.length == 0 || !(param.args[0] instanceof Integer)) {
                    return;
                }
                int id = (Integer) param.args[0];
                if (id == fakeLabel) {
                    param.setResult("Doodles");
                } else if (id == anchor) {
                    // Set before discover so the after callback of an already hooked list method
                    // knows the carousel label was read during its call.
                    bodyRan = true;
                    discover();
                }
            }
        };
        // Each name is searched in its own try, so a failure finding one overload still lets the
        // other be hooked.
        for (String name : new String[] {"getText", "getString"}) {
            try {
                for (Method method : Resources.class.getDeclaredMethods()) {
                    if (method.getName().equals(name)
                            && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0] == Integer.TYPE) {
                        Xp.hookMethod(method, labelRead);
                    }
                }
            } catch (Throwable t) {
                /* the other lookup may still be hooked */
            }
        }
        // Replays specs saved for this app version, so the list method is hooked before the first
        // carousel read; hook skips any already in hooked.
        for (String spec : load(context)) {
            hook(spec);
        }
    }

    /** Hooks the first app method on the current stack that takes a List,
     *  at most once every 1.5 seconds. */
    static void discover() {
        // Throttled: with lastSearch at 10000 and now at 11200, 1200 < 1500 and the search is
        // skipped.
        long now = SystemClock.uptimeMillis();
        if (hooked.size() >= 2 || now - lastSearch < 1500) {
            return;
        }
        lastSearch = now;
        try {
            // Frames run from innermost outward, skipping framework, runtime, hook framework and
            // this package's frames until the first host frame.
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                String cls = frame.getClassName();
                if (cls.startsWith("android.") || cls.startsWith("java.")
                        || cls.startsWith("dalvik.") || cls.startsWith("com.android.")
                        || cls.startsWith("io.github.") || cls.startsWith("org.lsposed")
                        || cls.startsWith("de.robv") || cls.contains("LSPHooker")) {
                    continue;
                }
                String spec = cls + "#" + frame.getMethodName();
                // A host frame that is already hooked ends the search, since its list call is
                // patched anyway.
                if (hooked.contains(spec)) {
                    return;
                }
                Class<?> host;
                try {
                    // A frame whose class this loader cannot find is skipped instead of aborting
                    // the walk.
                    host = Class.forName(cls, false, loader);
                } catch (Throwable t) {
                    continue;
                }
                // The first frame with a List-taking method ends the search whether or not hooking
                // works; only a successful hook is saved.
                if (takesList(host, frame.getMethodName())) {
                    if (hook(spec)) {
                        save(spec);
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            /* best effort */
        }
    }

    /**
     * True when any declared overload of that name has a parameter of exactly List; parameters
     * typed ArrayList or Collection don't match, and inherited methods are not searched.
     */
    static boolean takesList(Class<?> host, String name) {
        for (Method m : host.getDeclaredMethods()) {
            if (!m.getName().equals(name)) {
                continue;
            }
            for (Class<?> p : m.getParameterTypes()) {
                if (p == List.class) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Spec is "class#method"; an already hooked spec counts as success without hooking twice.
     */
    static boolean hook(String spec) {
        if (hooked.contains(spec)) {
            return true;
        }
        try {
            int hash = spec.indexOf('#');
            Class<?> host = Class.forName(spec.substring(0, hash), false, loader);
            String name = spec.substring(hash + 1);
            int count = 0;
            // Every overload with a List parameter is hooked, and the spec counts as hooked only
            // if at least one was.
            for (final Method method : host.getDeclaredMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                boolean takesList = false;
                for (Class<?> p : method.getParameterTypes()) {
                    if (p == List.class) {
                        takesList = true;
                    }
                }
                if (!takesList) {
                    continue;
                }
                Xp.hookMethod(method, new Xp.Callback() {
                    @Override protected void beforeHookedMethod(Xp.Param param) {
                        try {
                            for (int i = 0; i < param.args.length; i++) {
                                if (!(param.args[i] instanceof List)) {
                                    continue;
                                }
                                List<?> list = (List<?>) param.args[i];
                                // A list already holding our grouping is left as it is, but still
                                // counts as our call.
                                boolean settled = grouping != null && list.contains(grouping);
                                List<?> patched = settled ? null : insert(list);
                                if (patched != null) {
                                    param.args[i] = patched;
                                }
                                // Clearing asked and bodyRan here means both flags afterwards
                                // describe only what happened during this call; the extra field
                                // marks the call for afterHookedMethod.
                                if (settled || patched != null) {
                                    asked = false;
                                    bodyRan = false;
                                    Xp.setAdditionalInstanceField(
                                            param, "zenleza_tabs", Boolean.TRUE);
                                }
                            }
                        } catch (Throwable t) {
                            /* leave the list untouched */
                        }
                    }

                    @Override protected void afterHookedMethod(Xp.Param param) {
                        if (!Boolean.TRUE.equals(Xp.getAdditionalInstanceField(
                                param, "zenleza_tabs"))) {
                            return;
                        }
                        /* only react when the carousel label was read during this call */
                        if (!bodyRan) {
                            return;
                        }
                        // Acts only on a change: with selected false and asked true, selected
                        // becomes true and open is posted; a later call with asked false flips it
                        // back and leaves an active overlay.
                        final boolean wantEditor = asked;
                        if (wantEditor != selected) {
                            selected = wantEditor;
                            main.post(new Runnable() {
                                @Override public void run() {
                                    if (wantEditor) {
                                        open();
                                    } else if (DoodleOverlay.active()) {
                                        DoodleOverlay.leave(false);
                                    }
                                }
                            });
                        }
                    }
                });
                count++;
            }
            if (count > 0) {
                hooked.add(spec);
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** A copy of the list with our entry right after Crop, or null if this
     *  list is not a plain list of toolbox groupings. */
    static List<?> insert(List<?> list) throws Exception {
        // Our own Entries list is never patched, and an empty list has no Crop to anchor to.
        if (list.isEmpty() || list instanceof Entries) {
            return null;
        }
        int crop = -1;
        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);
            // A null entry, or our grouping already present, means the list is not patched again.
            if (entry == null || entry == grouping) {
                return null;
            }
            if (entry.getClass() != groupingClass) {
                if (groupingClass != null || !String.valueOf(entry).startsWith("ToolboxGrouping(")) {
                    return null;
                }
                groupingClass = entry.getClass();
            }
            // Only the first entry whose label equals the crop id is used as the anchor and
            // template.
            if (crop < 0 && labelOf(entry) == cropLabel) {
                crop = i;
            }
        }
        if (crop < 0) {
            return null;
        }
        Object ours = ours(list.get(crop));
        if (ours == null) {
            return null;
        }
        // The insertion goes into a copy, so the host's own list is not modified; e.g. [A, Crop,
        // B] becomes [A, Crop, ours, B].
        List<Object> copy = new ArrayList<>(list);
        copy.add(crop + 1, ours);
        return copy;
    }

    /**
     * Returns the first int instance field of the label-constants object held by the entry, or 0
     * when no such field is found.
     */
    static int labelOf(Object entry) throws Exception {
        for (Field field : entry.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(entry);
            if (value == null || (value.getClass() != labelClass
                    && !(labelClass == null && String.valueOf(value).startsWith(
                            "ToolboxGroupingResourceConstants(")))) {
                continue;
            }
            labelClass = value.getClass();
            for (Field intField : value.getClass().getDeclaredFields()) {
                if (intField.getType() == Integer.TYPE
                        && !Modifier.isStatic(intField.getModifiers())) {
                    intField.setAccessible(true);
                    return intField.getInt(value);
                }
            }
        }
        return 0;
    }

    /**
     * Cached after the first success, so every patched list receives the same instance.
     */
    static Object ours(Object template) throws Exception {
        if (grouping != null) {
            return grouping;
        }
        Class<?> groupingType = template.getClass();
        Object labels = null;
        Object identity = null;
        // No break, so when several fields match the last one is used as the label template.
        for (Field field : groupingType.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(template);
            if (value != null && String.valueOf(value).startsWith(
                    "ToolboxGroupingResourceConstants(")) {
                labels = value;
            }
        }
        if (labels == null) {
            return null;
        }
        Object constants = null;
        for (Constructor<?> c : labels.getClass().getDeclaredConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            if (p.length == 2 && p[0] == Integer.TYPE) {
                c.setAccessible(true);
                // Only the first constructor taking (int, something) is used, called with the fake
                // label and null.
                constants = c.newInstance(fakeLabel, null);
                break;
            }
        }
        if (constants == null) {
            return null;
        }
        for (Constructor<?> c : groupingType.getDeclaredConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            // The four-argument constructor receives our Entries list, the new label constants,
            // the template's value for the third parameter type and Boolean.FALSE; identity stays
            // null if no field has that type.
            if (p.length == 4 && p[0] == List.class && p[1] == labels.getClass()) {
                /* the third argument is copied from the template's field of that type */
                for (Field field : groupingType.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.getType() == p[2]) {
                        identity = field.get(template);
                    }
                }
                c.setAccessible(true);
                grouping = c.newInstance(entries, constants, identity, Boolean.FALSE);
                return grouping;
            }
        }
        return null;
    }

    /** Forgets the selection and the editor activity. */
    static void reset() {
        selected = false;
        asked = false;
        editor = new WeakReference<>(null);
    }

    static void open() {
        open(0);
    }

    static void open(int tries) {
        final Activity activity = editor.get();
        // Checking selected here stops pending retries once the tab is no longer chosen.
        if (activity == null || activity.isFinishing() || DoodleOverlay.active()
                || !selected) {
            return;
        }
        if (PhotosEditor.openFrom(activity, null, null, -1.0f)) {
            return;
        }
        /* the editor could not be opened yet: retry a limited number of times */
        if (tries < 12) {
            final int next = tries + 1;
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    open(next);
                }
            }, 120);
        }
    }

    /** Tracks the editor activity and, while our tab is selected, opens the
     *  doodle editor on a short tap. */
    static void touch(Activity activity, MotionEvent event) {
        // The activity is updated on every event, even while our tab is not selected.
        if (editor.get() != activity) {
            editor = new WeakReference<>(activity);
        }
        if (!selected || !PhotosEditor.session || DoodleOverlay.active()) {
            return;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            downAt = event.getEventTime();
            return;
        }
        // Only a tap counts: a release within 400 ms of the press that moved no more than 12 dp,
        // e.g. down at 1000 ms and up at 1350 ms after 5 px.
        if (action != MotionEvent.ACTION_UP
                || event.getEventTime() - downAt > 400
                || Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
                        > DoodleOverlay.dpOf(activity, 12.0f)) {
            return;
        }
        DoodleOverlay.Bridge.Space space = PhotosEditor.space(activity,
                activity.getWindow().getDecorView());
        // PhotosEditor.space returning null means no image bounds to test, so the tap is dropped.
        if (space == null) {
            return;
        }
        float x = event.getRawX();
        float y = event.getRawY();
        if (y > bottomLimit(activity)) {
            return;
        }
        // Taps inside the image or in the gap below it open at once; taps on the tab row open
        // after 150 ms, and open then checks selected again.
        boolean strip = y >= tabRowTop(activity);
        if (space.image.contains(x, y) || (y > space.image.bottom && !strip)) {
            main.post(new Runnable() {
                @Override public void run() {
                    open();
                }
            });
        } else if (strip) {
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    open();
                }
            }, 150);
        }
    }

    static float tabRowTop(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        // Top of the tab row estimated as a fixed fraction of the decor height; with top 0 and
        // height 2400 that is 2130.
        return at[1] + root.getHeight() * 0.8875f;
    }

    /** The window's bottom edge on screen, above the stable bottom inset. */
    static float bottomLimit(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        // With the decor at top 0, height 2400 and a 126 px stable bottom inset, the limit is
        // 2274.
        float limit = at[1] + root.getHeight();
        try {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) {
                limit -= insets.getStableInsetBottom();
            }
        } catch (Throwable t) {
            /* no insets to read: treat the whole height as usable */
        }
        return limit;
    }

    static File file(Context context) {
        long version = StudioNames.versionCode(context.getApplicationInfo());
        // The name carries the app version code, so a new version starts with no saved specs.
        return new File(context.getCacheDir(), "zenleza-photos-tabs-" + version);
    }

    static List<String> load(Context context) {
        List<String> found = new ArrayList<>();
        try {
            File file = file(context);
            if (!file.isFile()) {
                return found;
            }
            // The whole file is read at once; read may return fewer bytes than asked, hence the
            // loop, and a short read leaves zero bytes at the end.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int done = 0;
                while (done < buffer.length) {
                    int read = in.read(buffer, done, buffer.length - done);
                    if (read < 0) {
                        break;
                    }
                    done += read;
                }
            } finally {
                in.close();
            }
            String text = new String(buffer, "UTF-8");
            for (String line : text.split("\n")) {
                // Only lines containing '#' are kept, which drops blank lines and the empty tail
                // after the last newline.
                if (line.contains("#")) {
                    found.add(line.trim());
                }
            }
        } catch (Throwable t) {
            /* no saved hooks */
        }
        return found;
    }

    static void save(String spec) {
        try {
            // Fetches the application context through ActivityThread.currentApplication by
            // reflection, because discover has no context to pass in.
            Class<?> thread = Class.forName("android.app.ActivityThread");
            Context context = (Context) thread.getMethod("currentApplication")
                    .invoke(null);
            if (context == null) {
                return;
            }
            File mine = file(context);
            File dir = mine.getParentFile();
            // Files saved for other app versions are deleted so only the current one remains.
            File[] old = dir == null ? null : dir.listFiles();
            if (old != null) {
                for (File f : old) {
                    if (f.getName().startsWith("zenleza-photos-tabs-")
                            && !f.getName().equals(mine.getName())) {
                        f.delete();
                    }
                }
            }
            // Merges with the saved specs without duplicates and rewrites the whole file.
            List<String> specs = load(context);
            if (!specs.contains(spec)) {
                specs.add(spec);
            }
            StringBuilder out = new StringBuilder();
            for (String s : specs) {
                out.append(s).append('\n');
            }
            FileOutputStream output = new FileOutputStream(mine);
            try {
                output.write(out.toString().getBytes("UTF-8"));
            } finally {
                output.close();
            }
        } catch (Throwable t) {
            /* the hook stays active for this session */
        }
    }

    /** Our entry's list of items, always empty; asking whether it is empty
     *  marks that the host looked at our tab. */
    static final class Entries extends AbstractList<Object> {
        @Override
        public Object get(int i) {
            // Any index is out of range, because the list always has size 0.
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            // Only isEmpty records the query; calls to size() leave asked untouched.
            asked = true;
            return true;
        }
    }
}
