/*
 * Builds a popup of actions for an app-drawer folder and runs the dialogs those actions open. show
 * dismisses any earlier popup, fills the rows through fill, sizes and places the window around the
 * anchor, and records it in the shared open slot. Every row action first calls dismiss. Rename,
 * sort and remove each read the folder record again when they run and pass changes to
 * DrawerFolders, with sort and remove first asking for a yes/no confirmation.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

/**
 * Popup with rename, sort, privacy and remove actions for a folder in the app
 * drawer, anchored to the folder icon.
 */
final class DrawerFolderMenu {
    /**
     * No instances; all members are static.
     */
    private DrawerFolderMenu() {}

    /**
     * Holds the popup currently shown. It is cleared by dismiss, by the popup's own dismiss
     * listener, or when the anchor detaches.
     */
    private static PopupWindow open;

    static void show(View anchor) {
        // Only one menu exists at a time.
        dismiss();
        Object item = anchor.getTag();
        // Returns silently when the tag is not a drawer folder or has no stored record.
        if (!DrawerFolders.isFolder(item) || DrawerFolders.record(item) == null) return;
        Context context = anchor.getContext();
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(0, FrostedSurface.dp(context, 6), 0, FrostedSurface.dp(context, 6));
        ScrollView scroller = new ScrollView(context);
        scroller.addView(menu);
        scroller.setBackground(FrostedSurface.windowDrawable(context, 20));
        scroller.setClipToOutline(true);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller.setElevation(FrostedSurface.dp(context, 8));
        fill(menu, item);
        FrameLayout content = new FrameLayout(context);
        content.addView(scroller, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        int ideal = FrostedSurface.dp(context, 164);
        // Font scale is clamped to at least 1, so larger text widens the menu but smaller text
        // never narrows it below 164dp.
        float scale = Math.max(1f, context.getResources().getConfiguration().fontScale);
        final PopupWindow popup = new PopupWindow(content, ideal, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // A tap on the frame around the scroller closes the menu.
        content.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { dismiss(); } });

        Rect area = new Rect();
        anchor.getWindowVisibleDisplayFrame(area);
        Rect anchorBounds = new Rect();
        // An anchor that is not visible ends the call before the popup is shown, so open stays
        // unchanged.
        if (!anchor.getGlobalVisibleRect(anchorBounds)) return;
        int margin = FrostedSurface.dp(context, 12);
        int gap = FrostedSurface.dp(context, 6);
        // The width is capped at the visible frame minus a margin on each side.
        int width = FolderOptions.fitWidth(menu, FrostedSurface.dp(context, scale * 164), area.width() - margin * 2);
        // Each child of the menu counts as 48dp, plus 24dp of padding; for example, 4 children
        // give 216dp.
        int height = FrostedSurface.dp(context, menu.getChildCount() * 48 + 24);
        popup.setWidth(width);
        popup.setHeight(height);
        // The menu is centred on the anchor, then clamped between the margins. Example: frame
        // 0..1080, margin 36, width 500 and anchor centre 1000 give min(750, 544) = 544, then
        // max(36, 544) = 544.
        int x = Math.max(area.left + margin, Math.min(anchorBounds.centerX() - width / 2, area.right - width - margin));
        int y = anchorBounds.bottom + gap;
        // The menu flips above the anchor only when it overflows below and fits above; otherwise
        // it stays below.
        if (y + height > area.bottom - margin && anchorBounds.top - gap - height >= area.top + margin) y = anchorBounds.top - gap - height;

        // Dismiss the popup when the folder icon leaves the window.
        final View.OnAttachStateChangeListener lifecycle = new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            // The identity check keeps a detach from closing a newer popup.
            public void onViewDetachedFromWindow(View view) { if (open == popup) dismiss(); }
        };
        anchor.addOnAttachStateChangeListener(lifecycle);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Removing the attach listener here stops later detaches from calling into a closed
            // popup.
            public void onDismiss() { anchor.removeOnAttachStateChangeListener(lifecycle); if (open == popup) open = null; }
        });
        popup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, x, y);
        FrostedSurface.popupWindow(scroller, 20);
        scroller.setAlpha(0f);
        scroller.animate().alpha(1f).setDuration(150).start();
        // The slot is set only after the popup is shown.
        open = popup;
    }

    private static void fill(LinearLayout menu, final Object item) {
        menu.removeAllViews();
        LauncherData.Folder record = DrawerFolders.record(item);
        // The id is captured once for the custom-order action, and is 0 when there is no record.
        final int folderId = record == null ? 0 : record.id;
        FolderOptions.row(menu, "Rename", 1, false, new Runnable() {
            public void run() { dismiss(); rename(item); } });
        boolean sorted = record != null && record.sort == 1;
        // The first action sorts only when the folder is not already sorted (sort 1), and the
        // second switches to custom order only when it is. Both read the record again at click
        // time.
        FolderOptions.sortGroup(menu, sorted, new Runnable() {
            public void run() {
                dismiss();
                LauncherData.Folder current = DrawerFolders.record(item);
                if (current != null && current.sort != 1) sort(item);
            } }, new Runnable() {
            public void run() {
                dismiss();
                LauncherData.Folder current = DrawerFolders.record(item);
                if (current != null && current.sort == 1) FolderSort.drawerCustom(folderId);
            } });
        PrivacyFolders.addDrawerRow(menu, item, new Runnable() {
            public void run() { dismiss(); } });
        FolderOptions.row(menu, "Remove", 8, false, new Runnable() {
            public void run() { dismiss(); remove(item); } });
    }

    /**
     * Exceptions from dismissing are ignored, and the slot is cleared either way.
     */
    static void dismiss() {
        PopupWindow popup = open;
        open = null;
        if (popup != null) { try { popup.dismiss(); } catch (Throwable ignored) {} }
    }

    /**
     * Needs both a folder record and a live activity, and otherwise does nothing.
     */
    static void rename(Object item) {
        final LauncherData.Folder folder = DrawerFolders.record(item);
        final Activity activity = LauncherFeatures.activity.get();
        if (folder == null || activity == null) return;
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(folder.name);
        input.selectAll();
        input.setPadding(FrostedSurface.dp(activity, 20), FrostedSurface.dp(activity, 10),
            FrostedSurface.dp(activity, 20), FrostedSurface.dp(activity, 10));
        input.setTextSize(16);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Rename folder").setView(input)
            .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        FrostedSurface.show(dialog);
        // Replacing the positive button's listener keeps the dialog open on invalid input or a
        // failed save, where the builder's default would close it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String name = input.getText().toString().trim();
                // The trimmed name must be 1 to 80 characters long.
                if (name.length() == 0 || name.length() > 80) { input.setError("Use a name between 1 and 80 characters"); return; }
                if (DrawerFolders.renameTo(folder.id, name)) dialog.dismiss();
                else Toast.makeText(activity, "Could not save the name", Toast.LENGTH_SHORT).show();
            } });
    }

    static void sort(final Object item) {
        final LauncherData.Folder folder = DrawerFolders.record(item);
        if (folder == null) return;
        // The folder id is taken when sort is called, not when Yes is tapped.
        confirm("Sort apps?", "Sort the apps in \u201c" + folder.name + "\u201d from A to Z?", new Runnable() {
            public void run() { DrawerFolders.sortFolder(folder.id); } });
    }

    static void remove(final Object item) {
        final LauncherData.Folder folder = DrawerFolders.record(item);
        if (folder == null) return;
        confirm("Remove folder?",
            "Remove \u201c" + folder.name + "\u201d? Its apps go back to the app drawer. No apps are uninstalled.", new Runnable() {
            public void run() {
                // Read the lock key before the folder is removed.
                final Activity activity = LauncherFeatures.activity.get();
                final String lockKey = activity == null ? null : PrivacyBadges.lockedKey(activity, item);
                // Without an activity, or when PrivacyGuard.ask returns false, the folder is
                // removed at once with no key. Otherwise removal with the key waits for the
                // guard's runnable.
                if (activity == null || !PrivacyGuard.ask(activity, item, new Runnable() {
                    public void run() { DrawerFolders.removeFolder(item, lockKey); } })) {
                    DrawerFolders.removeFolder(item, null);
                }
            } });
    }

    /**
     * Shows nothing when no activity is available; No just closes the dialog, and only Yes runs
     * the action.
     */
    static void confirm(String title, String message, final Runnable yes) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        FrostedSurface.show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setNegativeButton("No", null).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { yes.run(); } }).create());
    }
}
