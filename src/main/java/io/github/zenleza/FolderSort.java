/*
 * Keeps apps in launcher folders in either a custom order or an automatic name order, for drawer
 * folders stored through LauncherData and for home-screen folders reached by reflection through
 * LauncherFeatures. Drawer folders carry their mode in their own sort field, while home folders
 * keep it in preferences under "foldersort:" plus the folder id. A home folder's AUTO mode only
 * counts while its contents still match a fresh sort. Sorting a home folder reorders the live
 * contents, updates item locations, rearranges any bound icon views and reopens the folder. A
 * rename dialog for home folders sits here too.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FolderSort {
    static final int CUSTOM = 0, AUTO = 1;

    private FolderSort() {}

    /**
     * Returns a copy, so the folder's own list is never reordered here. In AUTO mode each display
     * name is looked up once into a map, so the comparator does not recompute names on every
     * comparison.
     */
    static List<String> shownOrder(LauncherData.Folder folder) {
        List<String> out = new ArrayList<String>(folder.apps);
        if (folder.sort != AUTO) return out;
        final Map<String, String> names = new HashMap<String, String>();
        for (String pkg : out) names.put(pkg, DrawerFolders.displayName(pkg));
        Collections.sort(out, new Comparator<String>() {
            public int compare(String a, String b) {
                return DrawerOrder.compare(names.get(a), a, names.get(b), b);
            }
        });
        return out;
    }

    /**
     * Freezes what the user currently sees into the stored list before switching to CUSTOM, so the
     * order does not jump. It saves and refreshes only when some folder matched and the save
     * succeeded; otherwise it returns false.
     */
    static boolean drawerCustom(int id) {
        List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        boolean changed = false;
        for (LauncherData.Folder folder : folders) {
            if (folder.id != id) continue;
            List<String> shown = shownOrder(folder);
            folder.apps.clear();
            folder.apps.addAll(shown);
            folder.sort = CUSTOM;
            changed = true;
        }
        if (changed && LauncherFeatures.data.save(folders)) {
            LauncherFeatures.refresh();
            return true;
        }
        return false;
    }

    static boolean drawerMove(int id, String pkg, int index) {
        List<LauncherData.Folder> folders = LauncherFeatures.data.folders();
        boolean changed = false;
        for (LauncherData.Folder folder : folders) {
            // AUTO folders are skipped because a manual position would be overridden by the name
            // sort.
            if (folder.id != id || folder.sort == AUTO) continue;
            int from = folder.apps.indexOf(pkg);
            if (from < 0) continue;
            folder.apps.remove(from);
            // The index is clamped after removal, so with three apps and index 10 the list has two
            // items left and the app lands at index 2, the end. Moving the item at position 1 to
            // index 1 leaves from equal to index and reports no change.
            index = Math.max(0, Math.min(index, folder.apps.size()));
            folder.apps.add(index, pkg);
            changed = from != index;
        }
        return changed && LauncherFeatures.data.save(folders);
    }

    static int homeId(Object info) {
        // Returns -1 when the id cannot be read, so every such folder shares the preference key
        // "foldersort:-1".
        try { return ((Number) LauncherFeatures.get(info, "id")).intValue(); }
        catch (Throwable ignored) { return -1; }
    }

    // AUTO only counts while the folder's contents are still in sorted order.
    static int homeMode(Object info) {
        try {
            // A folder with no stored preference defaults to CUSTOM.
            return LauncherFeatures.data.prefs.getInt("foldersort:" + homeId(info), CUSTOM) == AUTO
                    && homeSorted(info) ? AUTO : CUSTOM;
        } catch (Throwable ignored) {
            return CUSTOM;
        }
    }

    static void setHomeMode(Object info, int mode) {
        try {
            LauncherFeatures.data.prefs.edit()
                    .putInt("foldersort:" + homeId(info), mode).apply();
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("unchecked")
    static List<Object> homeContents(Object info) {
        // Copies the list so that callers sorting the result leave the folder's real contents
        // untouched.
        return new ArrayList<Object>((List<Object>) LauncherFeatures.get(info, "contents"));
    }

    static Comparator<Object> homeComparator() {
        return new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return DrawerOrder.compare(name(a), key(a), name(b), key(b));
            }
        };
    }

    private static String name(Object item) {
        try { return String.valueOf(LauncherFeatures.get(item, "title")); }
        catch (Throwable ignored) { return ""; }
    }

    private static String key(Object item) {
        String identity = LauncherFeatures.identity(item);
        // Items without an identity fall back to their title as the comparison key.
        return identity == null ? name(item) : identity;
    }

    static boolean homeSorted(Object info) {
        List<Object> shown = homeContents(info);
        List<Object> sorted = new ArrayList<Object>(shown);
        Collections.sort(sorted, homeComparator());
        return shown.equals(sorted);
    }

    @SuppressWarnings("unchecked")
    static boolean sortHome(final Object info) {
        try {
            final Object icon = findFolderIcon(info);
            final Object folder = LauncherFeatures.get(icon, "mFolder");
            // Unlike homeContents, this sorts the folder's live contents list in place. The folder
            // is then asked to update item locations, with false as the argument.
            Collections.sort((List<Object>) LauncherFeatures.get(info, "contents"),
                    homeComparator());
            LauncherFeatures.call(folder, "updateItemLocationsInDatabaseBatch", Boolean.FALSE);
            Object content = LauncherFeatures.get(folder, "mContent");
            // Rearrange the already bound icon views to match the new order.
            if (Boolean.TRUE.equals(LauncherFeatures.get(content, "mViewsBound"))) {
                ArrayList<View> views = new ArrayList<View>(
                        (List<View>) LauncherFeatures.call(folder, "getIconsInReadingOrder"));
                Collections.sort(views, new Comparator<View>() {
                    public int compare(View a, View b) {
                        // Views are ordered by comparing their tags with the same comparator used
                        // for the contents, so the on-screen order matches the list order.
                        return homeComparator().compare(a.getTag(), b.getTag());
                    }
                });
                LauncherFeatures.call(content, "arrangeChildren", views);
                LauncherFeatures.set(folder, "mItemsInvalidated", Boolean.TRUE);
            }
            // This has its own try block, so a failure refreshing the preview does not turn an
            // already applied sort into a false result.
            try { LauncherFeatures.call(findFolderIcon(info), "updatePreviewItems", Boolean.FALSE); }
            catch (Throwable ignored) {}
            // The mode is only stored once every earlier step has succeeded, because any exception
            // jumps to the false return.
            setHomeMode(info, AUTO);
            // The folder is reopened on a later frame, and only when its view is attached. It
            // reopens with a fresh copy of the sorted contents.
            if (((View) folder).getParent() != null) {
                ((View) folder).post(new Runnable() {
                    public void run() {
                        try { LauncherFeatures.call(folder, "animateOpen", 0, homeContents(info)); }
                        catch (Throwable ignored) {}
                    }
                });
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static View findFolderIcon(Object info) {
        Activity a = LauncherFeatures.activity.get();
        return a == null ? null : find(a.getWindow().getDecorView(), info);
    }

    /**
     * Walks the view tree depth first and matches the icon whose mInfo is this exact object by
     * reference, not by equality.
     */
    private static View find(View view, Object info) {
        try {
            if (LauncherFeatures.type("folder.FolderIcon").isInstance(view)
                    && LauncherFeatures.get(view, "mInfo") == info) return view;
        } catch (Throwable ignored) {}
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), info);
            if (found != null) return found;
        }
        return null;
    }

    static void homeRename(final Object info) {
        final Activity a = LauncherFeatures.activity.get();
        if (a == null) return;
        final EditText input = new EditText(a);
        input.setSingleLine(true);
        try { input.setText((CharSequence) LauncherFeatures.get(info, "title")); }
        catch (Throwable ignored) {}
        // Selecting all the text means typing replaces the old name.
        input.selectAll();
        input.setPadding(FrostedSurface.dp(a, 20), FrostedSurface.dp(a, 10),
                FrostedSurface.dp(a, 20), FrostedSurface.dp(a, 10));
        input.setTextSize(16);
        final AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Rename folder")
                .setView(input).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null).create();
        FrostedSurface.show(dialog);
        // The listener is set after showing because the dialog's buttons do not exist before then.
        // Replacing the default listener keeps the dialog open when the input is rejected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = input.getText().toString().trim();
                // The check runs on the trimmed text, so "   " counts as empty and is refused.
                if (name.length() == 0 || name.length() > 80) {
                    input.setError("Use a name between 1 and 80 characters");
                    return;
                }
                try {
                    // The title is set through the activity's model writer, and then the icon's
                    // label is updated directly, since the visible icon might otherwise still show
                    // the old name.
                    LauncherFeatures.call(info, "setTitle", name,
                            LauncherFeatures.call(a, "getModelWriter"));
                    View icon = findFolderIcon(info);
                    if (icon != null) {
                        try {
                            ((TextView) LauncherFeatures.get(icon, "mFolderName")).setText(name);
                        } catch (Throwable ignored) {}
                    }
                    dialog.dismiss();
                } catch (Throwable ignored) {
                    // Any failure while setting the title keeps the dialog open and shows a short
                    // message instead.
                    Toast.makeText(a, "Could not save the name", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
