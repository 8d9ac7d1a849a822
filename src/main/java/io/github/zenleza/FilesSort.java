/*
 * Redirects comparator sorts and media content queries in the host process so results come out
 * newest first whenever sOn reports the feature on for the application context. install() hooks
 * Collections.sort, List.sort, ArrayList.sort and the Object-array Arrays.sort overloads. Each of
 * these hooks samples the items being sorted, finds an Accessor for their class and swaps the
 * comparator for a NewestFirst built on it. An Accessor comes from a File type, a timestamp
 * getter, or fields learned by checking their values against file modification times, and both
 * lookups are cached per class in concurrent maps. installQueries() rewrites the Bundle of
 * Bundle-taking ContentResolver.query calls through newestFirst(), which takes the actual order
 * from MediaSortPolicy.
 */
package io.github.zenleza;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

final class FilesSort {

    private FilesSort() {}

    // Comparator sorts that don't already use NewestFirst are redirected
    // on Collections.sort, List.sort, ArrayList.sort and Arrays.sort;
    // media content queries get their sort order from MediaSortPolicy.
    private static final String SORT_COLUMNS =
            "android:query-arg-sort-columns";
    private static final String SORT_DIRECTION =
            "android:query-arg-sort-direction";
    private static final String SORT_COLLATION =
            "android:query-arg-sort-collation";
    /**
     * newestFirst reads this key or, failing that, the sort columns, and strips the structured
     * sort keys from its copy so only the SQL order applies.
     */
    private static final String SQL_ORDER =
            "android:query-arg-sql-sort-order";

    /**
     * Feature switch that active() checks against the application context on every hooked sort and
     * query.
     */
    private static final Feature.Cached sOn =
            new Feature.Cached("zenleza_files_sort");

    /**
     * Filled lazily by appContext(); volatile so hooks on any thread see it once it is set.
     */
    private static volatile Context sContext;

    /**
     * All hooks are installed inside one try, so a throw at any step skips the rest,
     * installQueries included.
     */
    static void install(ClassLoader loader) {
        try {
            Xp.findAndHookMethod(java.util.Collections.class,
                    "sort", List.class, Comparator.class,
                    new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    // Leaves a sort alone when it uses natural order (null comparator), is already
                    // a NewestFirst, or the feature is off.
                    if (param.args[1] == null
                            || param.args[1] instanceof NewestFirst
                            || !active()) {
                        return;
                    }
                    // replacementFor returns null when no timestamp can be found for the items,
                    // and then the original comparator stays.
                    Comparator<Object> replacement =
                            replacementFor(param.args[0]);
                    if (replacement != null) {
                        param.args[1] = replacement;
                    }
                }
            });
            // List.sort is a default method, so lists that inherit it reach this hook with
            // themselves as thisObject.
            Xp.findAndHookMethod(List.class, "sort",
                    Comparator.class, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    if (param.args[0] == null
                            || param.args[0] instanceof NewestFirst
                            || !active()) {
                        return;
                    }
                    Comparator<Object> replacement =
                            replacementFor(param.thisObject);
                    if (replacement != null) {
                        param.args[0] = replacement;
                    }
                }
            });
            // ArrayList declares its own sort override, so it is hooked too.
            Xp.findAndHookMethod(java.util.ArrayList.class,
                    "sort", Comparator.class, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    if (param.args[0] == null
                            || param.args[0] instanceof NewestFirst
                            || !active()) {
                        return;
                    }
                    Comparator<Object> replacement =
                            replacementFor(param.thisObject);
                    if (replacement != null) {
                        param.args[0] = replacement;
                    }
                }
            });
            // Array sorts get the same treatment through an Arrays.asList view.
            for (final java.lang.reflect.Method method
                    : Arrays.class.getDeclaredMethods()) {
                final Class<?>[] params = method.getParameterTypes();
                // Keeps only sort overloads whose first parameter is Object[] and whose last is
                // Comparator, that is the whole-array and the from/to ranged forms;
                // primitive-array sorts never match.
                if (!method.getName().equals("sort")
                        || params.length < 2 || params[0] != Object[].class
                        || params[params.length - 1] != Comparator.class) {
                    continue;
                }
                // Ranged overloads (array, from, to, comparator) only look
                // at the range being sorted.
                final int last = params.length - 1;
                Xp.hookMethod(method, new Xp.Callback() {
                    @Override
                    protected void beforeHookedMethod(
                            Xp.Param param) {
                        if (param.args[last] == null
                                || param.args[last] instanceof NewestFirst
                                || !(param.args[0] instanceof Object[])
                                || !active()) {
                            return;
                        }
                        Object[] array = (Object[]) param.args[0];
                        List<Object> view = java.util.Arrays.asList(array);
                        // last == 3 means the ranged form: for sort(arr, 2, 5, c) the view covers
                        // indices 2 to 4, so sampling sees only the elements being sorted.
                        if (last == 3) {
                            view = view.subList(
                                    (Integer) param.args[1],
                                    (Integer) param.args[2]);
                        }
                        Comparator<Object> replacement =
                                replacementFor(view);
                        if (replacement != null) {
                            param.args[last] = replacement;
                        }
                    }
                });
            }
            // Reached only when every sort hook above was installed without throwing.
            installQueries();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hooks each four-argument query whose third parameter is a Bundle and swaps that Bundle for a
     * rewritten copy before the call runs.
     */
    private static void installQueries() {
        for (final java.lang.reflect.Method method
                : ContentResolver.class.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals("query")
                    || params.length != 4 || params[2] != Bundle.class) {
                continue;
            }
            Xp.hookMethod(method, new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        if (!active() || !(param.args[0] instanceof Uri)) {
                            return;
                        }
                        Bundle sorted = newestFirst(
                                (Uri) param.args[0],
                                (String[]) param.args[1],
                                (Bundle) param.args[2]);
                        if (sorted != null) {
                            param.args[2] = sorted;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    // Returns a copy of the query arguments whose sort order is replaced by
    // MediaSortPolicy's, or null to leave a media query as it is.
    static Bundle newestFirst(Uri uri, String[] projection, Bundle args) {
        // Only queries against the media authority with a Bundle are candidates; anything else
        // returns null and is left unchanged.
        if (args == null || !"media".equals(uri.getAuthority())) {
            return null;
        }
        // Queries that ask for no order at all keep the provider's default; only an existing sort
        // request is replaced.
        if (!args.containsKey(SQL_ORDER)
                && !args.containsKey(SORT_COLUMNS)) {
            return null;
        }
        String order = args.getString(SQL_ORDER);
        if (order == null) {
            String[] columns = args.getStringArray(SORT_COLUMNS);
            if (columns != null && columns.length > 0) {
                // A column list is passed on in Arrays.toString form, for example "[date_added,
                // _id]".
                order = java.util.Arrays.toString(columns);
            }
        }
        // Any distinct value counts as true except "false", in any case, and "0"; if the parameter
        // is absent, it counts as false.
        String distinct = uri.getQueryParameter("distinct");
        String replacement = MediaSortPolicy.order(uri.getAuthority(),
                uri.getPathSegments(), projection,
                distinct != null && !"false".equalsIgnoreCase(distinct)
                        && !"0".equals(distinct),
                args.getString(android.content.ContentResolver
                        .QUERY_ARG_SQL_SELECTION),
                args.containsKey(android.content.ContentResolver
                        .QUERY_ARG_GROUP_COLUMNS)
                        || args.containsKey(android.content.ContentResolver
                        .QUERY_ARG_SQL_GROUP_BY)
                        || args.containsKey(android.content.ContentResolver
                        .QUERY_ARG_SQL_HAVING)
                        || args.containsKey("android:query-arg-page-token"),
                order);
        if (replacement == null) {
            return null;
        }
        // Copies the arguments so the caller's Bundle is untouched, then drops the structured sort
        // keys so the SQL order alone decides.
        Bundle out = new Bundle(args);
        out.remove(SORT_COLUMNS);
        out.remove(SORT_DIRECTION);
        out.remove(SORT_COLLATION);
        out.remove("android:query-arg-sort-locale");
        out.putString(SQL_ORDER, replacement);
        return out;
    }

    /**
     * Before an Application can be found, there is no context and every hook stays inactive.
     */
    private static boolean active() {
        Context context = appContext();
        return context != null && sOn.on(context);
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object> replacementFor(Object container) {
        if (!(container instanceof List)) {
            return null;
        }
        List<Object> list = (List<Object>) container;
        // Lists of fewer than two items can't be reordered, so no lookup is done.
        if (list.size() < 2) {
            return null;
        }
        // The first non-null item stands for the whole list; its class decides the accessor for
        // all of them.
        Object sample = null;
        for (Object item : list) {
            if (item != null) {
                sample = item;
                break;
            }
        }
        if (sample == null) {
            return null;
        }
        Accessor accessor = accessorFor(sample.getClass());
        if (accessor == null) {
            // The getter search is tried before field learning because it needs only the class.
            accessor = learned(list, sample.getClass());
        }
        if (accessor == null) {
            return null;
        }
        return new NewestFirst(accessor);
    }

    // Per-class accessor cache. Classes without an accessor stay cached
    // too, so each class costs a single reflection pass.
    private static final Object NO_ACCESSOR = new Object();
    /**
     * ConcurrentHashMap cannot hold null values, hence the NO_ACCESSOR sentinel for classes that
     * have no accessor.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Class<?>,
            Object> sAccessors = new java.util.concurrent.ConcurrentHashMap<>();

    private static Accessor accessorFor(Class<?> cls) {
        Object cached = sAccessors.get(cls);
        if (cached == null) {
            Accessor accessor = findAccessor(cls);
            sAccessors.put(cls, accessor != null ? accessor : NO_ACCESSOR);
            return accessor;
        }
        return cached == NO_ACCESSOR ? null : (Accessor) cached;
    }

    private static Accessor findAccessor(Class<?> sample) {
        // File and its subclasses read the timestamp straight from the file system.
        if (File.class.isAssignableFrom(sample)) {
            return new Accessor() {
                @Override
                long lastModified(Object item) {
                    try {
                        return ((File) item).lastModified();
                    } catch (Throwable t) {
                        return 0;
                    }
                }
            };
        }
        final Method timestamp = timestampMethod(sample);
        if (timestamp != null) {
            return new Accessor() {
                @Override
                long lastModified(Object item) {
                    try {
                        Object value = timestamp.invoke(item);
                        // A getter that throws or returns something other than a Long yields 0, so
                        // the item sorts after everything with a real time.
                        return value instanceof Long ? (Long) value : 0;
                    } catch (Throwable t) {
                        return 0;
                    }
                }
            };
        }
        return null;
    }

    // Prefers a lastModified getter; otherwise the first no-argument long
    // getter whose name hints at a timestamp.
    private static Method timestampMethod(Class<?> sample) {
        // Walks the class and its superclasses up to Object, looking at declared methods of any
        // visibility that take no arguments and return long or Long.
        Method fallback = null;
        for (Class<?> c = sample; c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getParameterTypes().length != 0
                        || (method.getReturnType() != long.class
                        && method.getReturnType() != Long.class)) {
                    continue;
                }
                String name = method.getName().toLowerCase();
                boolean time = name.contains("lastmodified")
                        || name.contains("modified")
                        || name.contains("datemodified")
                        || name.contains("timestamp")
                        || name.contains("datetaken")
                        || name.contains("lastmodifiedtime");
                if (!time) {
                    continue;
                }
                try {
                    // Declared methods may be private, so access is opened; if that fails, the
                    // later invoke throws and the accessor yields 0.
                    method.setAccessible(true);
                } catch (Throwable ignored) {
                }
                // A name containing "lastmodified" wins at once; otherwise the first other match
                // is kept, so getDateModified is used only if no lastModified getter turns up.
                if (name.contains("lastmodified")) {
                    return method;
                }
                if (fallback == null) {
                    fallback = method;
                }
            }
        }
        return fallback;
    }

    private abstract static class Accessor {

        /**
         * Only learned accessors override this; NewestFirst uses it to put folders first, while
         * File items are checked directly.
         */
        File file(Object item) {
            return null;
        }

        abstract long lastModified(Object item);
    }

    // Learned accessors cover classes without a timestamp getter: a long
    // field holding plausible milliseconds or seconds is taken when it
    // matches the mtime of the file named by the item's path field on every
    // sample that can be checked, or else one whose name mentions "modif".
    // Results, negative ones too, are cached per class.
    private static final java.util.concurrent.ConcurrentHashMap<Class<?>,
            Object> sLearned = new java.util.concurrent.ConcurrentHashMap<>();

    private static Accessor learned(List<Object> list, Class<?> sample) {
        Object cached = sLearned.get(sample);
        if (cached == NO_ACCESSOR) {
            return null;
        }
        if (cached instanceof Accessor) {
            return (Accessor) cached;
        }
        // Too few items returns null without caching, so a later, longer list of the same class
        // can still learn an accessor.
        if (list.size() < 3) {
            return null;
        }
        List<Object> items = new java.util.ArrayList<>();
        for (Object item : list) {
            if (item != null && item.getClass() == sample) {
                items.add(item);
            }
            // At most 24 items of the exact sample class are collected; subclasses and other
            // classes in the list are skipped.
            if (items.size() >= 24) {
                break;
            }
        }
        if (items.size() < 3) {
            return null;
        }
        Accessor accessor = null;
        try {
            accessor = learn(sample, items);
        } catch (Throwable ignored) {
        }
        sLearned.put(sample, accessor != null ? accessor : NO_ACCESSOR);
        return accessor;
    }

    private static Accessor learn(Class<?> sample, final List<Object> items)
            throws Exception {
        // Platform and core-library classes are never learned from.
        if (sample.getName().startsWith("java.")
                || sample.getName().startsWith("android.")) {
            return null;
        }
        final List<java.lang.reflect.Field> longs = new java.util.ArrayList<>();
        final List<java.lang.reflect.Field> strings =
                new java.util.ArrayList<>();
        for (Class<?> c = sample; c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                // Only instance fields are kept; both kinds are opened, since field values are
                // read from the items below.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.getType() == long.class) {
                    field.setAccessible(true);
                    longs.add(field);
                } else if (field.getType() == String.class) {
                    field.setAccessible(true);
                    strings.add(field);
                }
            }
        }
        java.lang.reflect.Field path = null;
        for (java.lang.reflect.Field field : strings) {
            // The path field is the first String field whose value on the first item is an
            // absolute path longer than "/".
            Object value = field.get(items.get(0));
            if (value instanceof String && ((String) value).startsWith("/")
                    && ((String) value).length() > 1) {
                path = field;
                break;
            }
        }
        if (path == null) {
            return null;
        }
        // Timestamps more than two days in the future are implausible for both units.
        long ceiling = System.currentTimeMillis() + 2 * 86400000L;
        final List<java.lang.reflect.Field> millis =
                new java.util.ArrayList<>();
        final List<java.lang.reflect.Field> seconds =
                new java.util.ArrayList<>();
        for (java.lang.reflect.Field field : longs) {
            java.util.HashSet<Long> distinct = new java.util.HashSet<>();
            boolean msOk = true;
            boolean sOk = true;
            for (Object item : items) {
                long value = field.getLong(item);
                distinct.add(value);
                // A fixed lower bound in milliseconds, and the same bound divided by 1000 for
                // seconds, screen out counters, sizes and ids.
                if (value < 978307200000L || value > ceiling) {
                    msOk = false;
                }
                if (value < 978307200L || value > ceiling / 1000) {
                    sOk = false;
                }
            }
            // A field with the same value on every sample cannot order them, so it is dropped.
            if (distinct.size() < 2) {
                continue;
            }
            // A field plausible as milliseconds is not also tried as seconds, and millisecond
            // fields come first among the candidates.
            if (msOk) {
                millis.add(field);
            } else if (sOk) {
                seconds.add(field);
            }
        }
        List<java.lang.reflect.Field> candidates =
                new java.util.ArrayList<>(millis);
        candidates.addAll(seconds);
        if (candidates.isEmpty()) {
            return null;
        }
        // Confirm against the file system when we can: a candidate
        // that agrees with the item's own mtime on every answerable
        // sample is the modification timestamp.
        java.lang.reflect.Field confirmed = null;
        for (java.lang.reflect.Field field : candidates) {
            int answered = 0;
            int agreed = 0;
            // Checks at most the first four items; items whose path is not a String or whose file
            // reports no time (lastModified of 0 or less) are not counted as answered.
            for (int i = 0; i < Math.min(4, items.size()); i++) {
                Object value = path.get(items.get(i));
                if (!(value instanceof String)) {
                    continue;
                }
                long real = new File((String) value).lastModified();
                if (real <= 0) {
                    continue;
                }
                answered++;
                long stamp = field.getLong(items.get(i));
                if (seconds.contains(field)) {
                    // Example: a seconds field holding 5,000 becomes 5,000,000 ms; a file time of
                    // 5,001,500 differs by 1,500, which is within the 2,000 ms tolerance, so the
                    // two agree.
                    stamp *= 1000;
                }
                if (Math.abs(stamp - real) <= 2000) {
                    agreed++;
                }
            }
            // The first candidate that matches every answered sample wins; a candidate with no
            // answered samples cannot be confirmed this way.
            if (answered > 0 && agreed == answered) {
                confirmed = field;
                break;
            }
        }
        if (confirmed == null) {
            // Without a file-system match, the first candidate whose name contains "modif" is
            // taken; if none has one, the class gets no accessor.
            for (java.lang.reflect.Field field : candidates) {
                if (field.getName().toLowerCase(Locale.ROOT)
                        .contains("modif")) {
                    confirmed = field;
                    break;
                }
            }
        }
        if (confirmed == null) {
            return null;
        }
        final java.lang.reflect.Field time = confirmed;
        final java.lang.reflect.Field file = path;
        // Seconds fields are scaled to milliseconds so that they compare on the same footing as
        // File times.
        final boolean scaled = seconds.contains(time);
        return new Accessor() {
            @Override
            long lastModified(Object item) {
                try {
                    long value = time.getLong(item);
                    return scaled ? value * 1000 : value;
                } catch (Throwable t) {
                    return 0;
                }
            }

            @Override
            File file(Object item) {
                try {
                    Object value = file.get(item);
                    if (value instanceof String) {
                        return new File((String) value);
                    }
                } catch (Throwable ignored) {
                }
                return null;
            }
        };
    }

    private static Context appContext() {
        // Retried on each call until an Application is found, then kept for good.
        if (sContext == null) {
            try {
                Object app = Xp.callStaticMethod(
                        Class.forName("android.app.ActivityThread"),
                        "currentApplication");
                if (app instanceof Context) {
                    sContext = (Context) app;
                }
            } catch (Throwable ignored) {
            }
        }
        return sContext;
    }

    /**
     * Built fresh for each hooked sort, so its identity caches live for a single sort and spare
     * repeated reflection and file checks on the same item.
     */
    private static final class NewestFirst implements Comparator<Object> {

        private final Accessor mAccessor;
        private final IdentityHashMap<Object, Long> mTimes =
                new IdentityHashMap<>();
        private final IdentityHashMap<Object, Boolean> mFolders =
                new IdentityHashMap<>();

        NewestFirst(Accessor accessor) {
            mAccessor = accessor;
        }

        @Override
        public int compare(Object a, Object b) {
            boolean aFolder = folder(a);
            boolean bFolder = folder(b);
            // Folders sort before everything else regardless of time.
            if (aFolder != bFolder) {
                return aFolder ? -1 : 1;
            }
            // Arguments are swapped for descending order: with times of 10 for a and 20 for b,
            // Long.compare(20, 10) is positive, so a goes after b.
            return Long.compare(time(b), time(a));
        }

        private boolean folder(Object item) {
            if (item == null) {
                return false;
            }
            Boolean cached = mFolders.get(item);
            if (cached == null) {
                // File items are checked directly; other items go through the accessor's path,
                // which is null unless the accessor was learned from fields.
                File file = (item instanceof File)
                        ? (File) item
                        : mAccessor.file(item);
                cached = file != null && file.isDirectory();
                mFolders.put(item, cached);
            }
            return cached;
        }

        private long time(Object item) {
            Long cached = mTimes.get(item);
            if (cached == null) {
                // A null item gets time 0 and sorts last; IdentityHashMap accepts the null key, so
                // that value is cached too.
                cached = item == null ? 0 : mAccessor.lastModified(item);
                mTimes.put(item, cached);
            }
            return cached;
        }
    }
}
