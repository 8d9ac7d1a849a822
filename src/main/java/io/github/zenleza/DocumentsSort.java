/*
 * Hooks the documentsui SortModel through Xp so that, while the cached feature zenleza_files_sort
 * is on, each sort entry point first switches the model to its date dimension. The date dimension
 * is found in three steps: the model's SORT_DIMENSION_ID_DATE field, then a "date" id resource,
 * then a scan of dimension label names. Static flags remember fields found missing so later calls
 * skip them. The Context comes from ActivityThread.currentApplication and is cached.
 */
package io.github.zenleza;

import android.content.Context;
import android.util.SparseArray;

final class DocumentsSort {
    static final String GOOGLE = "com.google.android.documentsui";
    static final String AOSP = "com.android.documentsui";

    private static final Feature.Cached sOn =
            new Feature.Cached("zenleza_files_sort");
    /**
     * Set once mIsUserSpecified is found missing so later calls stop trying to write it.
     */
    private static boolean sNoUserSpecified;
    private static boolean sNoDateField;
    /**
     * -1 means not looked up yet; 0 means the lookup ran and found nothing, and that result is
     * kept too.
     */
    private static int sResourceDateId = -1;
    private static volatile Context sContext;

    private DocumentsSort() {}

    static void install(ClassLoader cl) {
        try {
            Class<?> sortModel = Xp.findClass(
                    "com.android.documentsui.sorting.SortModel", cl);
            Xp.Callback prefer = new Xp.Callback() {
                @Override protected void beforeHookedMethod(Xp.Param p) {
                    try {
                        // Errors are swallowed so the hooked method still runs with the model
                        // unchanged.
                        if (active()) newestFirst(p.thisObject);
                    } catch (Throwable ignored) {}
                }
            };
            // The same callback runs before all three methods, so each path that sorts or builds a
            // query sees the adjusted model.
            Xp.hookAllMethods(sortModel, "sortCursor", prefer);
            Xp.hookAllMethods(sortModel, "addQuerySortArgs", prefer);
            Xp.hookAllMethods(sortModel, "getDocumentSortQuery", prefer);
        } catch (Throwable ignored) {}
    }

    private static boolean active() {
        Context context = context();
        return context != null && sOn.on(context);
    }

    static void newestFirst(Object sortModel) throws Exception {
        Context context = context();
        if (context == null) return;
        int dateId = 0;
        if (!sNoDateField) {
            try {
                dateId = ((Number) Xp.getObjectField(
                        sortModel, "SORT_DIMENSION_ID_DATE")).intValue();
            } catch (Throwable missing) {
                // Only a missing field disables this step for good; other failures are retried on
                // the next call.
                if (missingField(missing)) sNoDateField = true;
            }
        }
        if (dateId == 0) {
            dateId = sResourceDateId;
            // The resource lookup runs once, trying this app's package and then the AOSP package
            // name; its result, 0 included, is cached.
            if (dateId < 0) {
                dateId = context.getResources().getIdentifier("date", "id",
                        context.getPackageName());
                if (dateId == 0) {
                    dateId = context.getResources().getIdentifier("date", "id", AOSP);
                }
                sResourceDateId = dateId;
            }
        }
        SparseArray<?> dims = (SparseArray<?>) Xp.getObjectField(sortModel, "mDimensions");
        Object target = dateId == 0 ? null : dims.get(dateId);
        // Fall back to any dimension whose label resource looks like a date column
        if (target == null) for (int i = 0; i < dims.size() && target == null; i++) {
            Object dim = dims.valueAt(i);
            try {
                String name = context.getResources().getResourceEntryName(
                        ((Number) Xp.getObjectField(dim, "mLabelId")).intValue());
                if (name.contains("date") || name.contains("modified")) target = dim;
            } catch (Throwable ignored) {}
        }
        if (target == null) return;
        if (!sNoUserSpecified) {
            try {
                // Marks the sort as user specified; this step is skipped once the field is known
                // to be missing.
                Xp.setObjectField(sortModel, "mIsUserSpecified", true);
            } catch (Throwable missing) {
                if (missingField(missing)) sNoUserSpecified = true;
            }
        }
        Object current = Xp.getObjectField(sortModel, "mSortedDimension");
        // Returns early when the target is already the sorted dimension with direction 2, so
        // repeated calls write nothing.
        if (current == target
                && ((Number) Xp.getObjectField(target, "mSortDirection"))
                        .intValue() == 2) return;
        // Every other dimension is reset to direction 0 before the target is set to 2 and recorded
        // as the sorted dimension.
        for (int i = 0; i < dims.size(); i++) {
            Object dim = dims.valueAt(i);
            if (dim != target) Xp.setObjectField(dim, "mSortDirection", 0);
        }
        Xp.setObjectField(target, "mSortDirection", 2);
        Xp.setObjectField(sortModel, "mSortedDimension", target);
    }

    private static boolean missingField(Throwable error) {
        // Checks the cause as well, since the reflective helper may wrap the NoSuchFieldException.
        return error instanceof NoSuchFieldException
                || error.getCause() instanceof NoSuchFieldException;
    }

    /**
     * A null result is not kept as final: sContext stays null, so the lookup is retried on the
     * next call.
     */
    private static Context context() {
        Context context = sContext;
        if (context != null) return context;
        try {
            Object application = Xp.callStaticMethod(
                    Class.forName("android.app.ActivityThread"), "currentApplication");
            if (application instanceof Context) context = (Context) application;
            sContext = context;
        } catch (Throwable ignored) {}
        return context;
    }
}
