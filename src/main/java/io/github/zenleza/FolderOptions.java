/*
 * Builds and shows a small popup options menu for an open folder, placed under an anchor view.
 * show stacks rows made by row into a scrolling card, adds the sort group from sortGroup when the
 * folder holds at least two items and grid-size rows when it holds at least three, then sizes the
 * window with fitWidth and the visible display frame before placing and fading it in. Each row
 * action dismisses the popup first; actions that rebuild folder contents are deferred through
 * LauncherFeatures.afterClose. sortGroup depends on row appending exactly one FrameLayout per
 * call, with the icon ImageView as its first child.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class FolderOptions {
    /**
     * Nothing is shown when no activity is held; info is read once here and captured by every row
     * action below.
     */
    static void show(Object folder, View anchor) {
        Activity activity = LauncherFeatures.activity.get();
        if (activity == null) return;
        Context context = anchor.getContext();
        final Object info = LauncherFeatures.get(folder, "mInfo");

        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(0, FrostedSurface.dp(context, 6), 0, FrostedSurface.dp(context, 6));
        final ScrollView menuScroll = new ScrollView(context);
        menuScroll.addView(menu);
        menuScroll.setVerticalScrollBarEnabled(false);
        menuScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        menuScroll.setBackground(FrostedSurface.windowDrawable(context, 20));
        menuScroll.setClipToOutline(true);
        menuScroll.setElevation(FrostedSurface.dp(context, 8));

        // Host frame around the card; a tap on the frame outside the card dismisses the menu.
        FrameLayout popupRoot = new FrameLayout(context);
        popupRoot.addView(menuScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        // The focusable flag lets the popup take focus; the 164dp width is only a starting value,
        // replaced by setWidth once the rows are measured.
        final PopupWindow popup = new PopupWindow(
                popupRoot, FrostedSurface.dp(context, 164), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupRoot.setOnClickListener(v -> popup.dismiss());
        // A transparent background together with outside-touchable lets a touch outside the window
        // dismiss it, matching the frame tap above.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // If the anchor leaves the window, close this stray menu; the listener is
        // removed again when the menu is dismissed.
        final View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { popup.dismiss(); }
        };
        anchor.addOnAttachStateChangeListener(detach);
        // Removing the listener on dismiss keeps the anchor from holding it after the menu is
        // gone.
        popup.setOnDismissListener(() -> anchor.removeOnAttachStateChangeListener(detach));

        // "Add apps" is always the first row; whether the folder is a drawer or home folder is
        // checked again when the action runs, not when the menu is built.
        row(menu, "Add apps", 7, false, () -> {
            popup.dismiss();
            // Act only once the folder has closed.
            LauncherFeatures.afterClose(folder, () -> {
                if (DrawerFolders.isFolder(info)) DrawerFolders.chooseApps(info);
                else HomeFolderApps.choose(folder);
            });
        });
        int count = FolderRules.count(info);
        boolean drawerFolder = DrawerFolders.isFolder(info);
        // auto comes from the record's sort for drawer folders and from homeMode for home folders;
        // a drawer folder without a record counts as not auto and uses id 0.
        if (count >= 2) {
            LauncherData.Folder folderRecord = drawerFolder ? DrawerFolders.record(info) : null;
            final boolean auto = drawerFolder
                    ? folderRecord != null && folderRecord.sort == 1
                    : FolderSort.homeMode(info) == 1;
            final int folderId = folderRecord == null ? 0 : folderRecord.id;
            // Tapping the mode already in force only closes the menu: this returns when auto is
            // on, custom below returns when it is off.
            Runnable alphabetical = () -> {
                popup.dismiss();
                if (auto) return;
                if (drawerFolder) {
                    DrawerFolderMenu.confirm("Sort apps?", "Sort the apps in this folder from A to Z?", () -> {
                        // reopenId is set before the deferred sort, inside the confirm callback,
                        // so it only applies once the user agrees.
                        DrawerFolders.reopenId = folderId;
                        LauncherFeatures.afterClose(folder,
                                () -> DrawerFolders.sortFolder(folderId));
                    });
                } else {
                    DrawerFolderMenu.confirm("Sort apps?", "Sort the apps in this folder from A to Z?",
                            () -> FolderSort.sortHome(info));
                }
            };
            Runnable custom = () -> {
                popup.dismiss();
                if (!auto) return;
                if (drawerFolder) {
                    DrawerFolders.reopenId = folderId;
                    LauncherFeatures.afterClose(folder,
                            () -> FolderSort.drawerCustom(folderId));
                } else {
                    // The home path switches mode at once, with no close wait, unlike the drawer
                    // path above.
                    FolderSort.setHomeMode(info, 0);
                }
            };
            sortGroup(menu, auto, alphabetical, custom);
        }
        if (count >= 3) {
            // Sizes are tried largest first and kept only when no larger than largestGrid(count);
            // the icon id is 50 + s, so 4 gives icon 54 and label "4×4".
            int[] sizes = {5, 4, 3};
            for (int s : sizes) {
                if (s <= FolderRules.largestGrid(count)) {
                    row(menu, s == 3 ? "3×3 (Stock)" : s + "×" + s,
                            50 + s, LauncherFeatures.gridFor(info) == s,
                            () -> {
                                popup.dismiss();
                                // The grid change rebuilds folder items, so keep it behind the close.
                                LauncherFeatures.afterClose(folder, () -> {
                                    // Drawer folders change grid through changeGrid; home folders
                                    // store it in prefs under "grid:" plus the folder id.
                                    // Afterwards the preview is refreshed and the folder reopened
                                    // with a copy of its contents list.
                                    if (DrawerFolders.isFolder(info)) DrawerFolders.changeGrid(info, s);
                                    else LauncherFeatures.data.prefs.edit()
                                            .putInt("grid:" + LauncherFeatures.get(info, "id"), s).apply();
                                    LauncherFeatures.call(LauncherFeatures.get(folder, "mFolderIcon"),
                                            "updatePreviewItems", false);
                                    LauncherFeatures.call(folder, "animateOpen", 0,
                                            new ArrayList<>((List<?>)
                                                    LauncherFeatures.get(info, "contents")));
                                });
                            });
                }
            }
        }

        // Size to the rows and fit the visible screen.
        Rect visible = new Rect();
        // The visible frame excludes system bars and the keyboard, so all clamping below uses it
        // rather than the full screen.
        anchor.getWindowVisibleDisplayFrame(visible);
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        final int inset = FrostedSurface.dp(context, 12);

        // Minimum width grows with the font scale.
        int minWidth = FrostedSurface.dp(context,
                164 * Math.max(1f, context.getResources().getConfiguration().fontScale));
        int targetWidth = fitWidth(menu, minWidth, visible.width() - inset * 2);

        // Each child row reserves 48dp plus 24dp extra; the collapsed sort rows are counted too,
        // so the window already has room when they expand. Four rows give 216dp, capped by the
        // visible height minus insets, with the scroll view taking any overflow.
        int targetHeight = Math.min(
                FrostedSurface.dp(context, menu.getChildCount() * 48 + 24),
                visible.height() - inset * 2);
        popup.setWidth(targetWidth);
        popup.setHeight(targetHeight);
        // Right-align with the anchor just below it, kept inside the visible frame.
        int x = Math.max(visible.left + inset, Math.min(
                anchorLocation[0] + anchor.getWidth() - targetWidth,
                visible.right - targetWidth - inset));
        // The menu sits one inset below the anchor; the bottom clamp has no inset, and the top
        // bound wins if both conflict.
        int y = Math.max(visible.top + inset, Math.min(
                anchorLocation[1] + anchor.getHeight() + inset, visible.bottom - targetHeight));

        popup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, x, y);
        FrostedSurface.popupWindow(menuScroll, 20);
        // Fade and slide in.
        menuScroll.setAlpha(0f);
        menuScroll.setTranslationY(-FrostedSurface.dp(context, 8));
        menuScroll.animate().alpha(1f).translationY(0f).setDuration(150).start();
    }
    /**
     * Adds a collapsible "Sort" header with the "Auto (A–Z)" and "Custom" rows
     * below it. The rows start collapsed; tapping the header expands or collapses
     * them and flips the header's glyph.
     */
    static void sortGroup(LinearLayout menu, boolean autoOn, Runnable onAlpha,
                                  Runnable onCustom) {
        // Single-element arrays hold state shared by the header click lambda; rows and chevron are
        // filled only after the header row is added, so the lambda must not run before this method
        // returns.
        Context c = menu.getContext();
        final View[] rows = new View[2];
        final LauncherGlyph[] chevron = new LauncherGlyph[1];
        final boolean[] expanded = {false};
        final ValueAnimator[] running = new ValueAnimator[1];

        // Each tap toggles the state and animates from the rows' current height, so tapping
        // mid-animation reverses smoothly instead of jumping to an end.
        row(menu, "Sort", 9, false, () -> {
            expanded[0] = !expanded[0];
            if (chevron[0] != null) chevron[0].flip(expanded[0]);
            int full = FrostedSurface.dp(c, 48);
            // A row halfway open at 24px of a 48px full height gives 0.5; after collapse the
            // height is 0, giving 0.
            float fromFraction = (float) rows[0].getLayoutParams().height / full;
            if (running[0] != null) running[0].cancel();
            ValueAnimator anim = ValueAnimator.ofFloat(fromFraction,
                    expanded[0] ? 1f : 0f);
            // Collapse is quicker than expansion.
            anim.setDuration(expanded[0] ? 260 : 200);
            anim.setInterpolator(
                    new PathInterpolator(0.2f, 0f, 0f, 1f));
            anim.addUpdateListener(va -> {
                float t = (float) va.getAnimatedValue();
                for (int i = 0; i < 2; i++) {
                    // Heights are written straight into the layout params, which is why
                    // requestLayout is called after the loop.
                    rows[i].getLayoutParams().height = Math.max(0, Math.round(full * t));
                    // stagger the reveal so it feels choreographed, not a blind grow
                    float off = i * 0.15f;
                    // Row 1 starts 0.15 later and catches up at t=1; at t=0.5 row 0 has alpha 0.5
                    // and row 1 about 0.41.
                    float a = Math.max(0f, Math.min(1f, (t - off) / (1f - off)));
                    rows[i].setAlpha(a);
                    rows[i].setTranslationY(-FrostedSurface.dp(c, 6) * (1f - a));
                }
                menu.requestLayout();
            });
            running[0] = anim;
            anim.start();
        });
        // Find the glyph drawable of the row we just added, so it can be flipped.
        try {
            // Relies on row adding the icon ImageView first; any cast or index failure leaves
            // chevron null, which the click handler checks.
            FrameLayout sortRow = (FrameLayout) menu.getChildAt(menu.getChildCount() - 1);
            chevron[0] = (LauncherGlyph) ((ImageView) sortRow.getChildAt(0)).getDrawable();
        } catch (Throwable ignored) {
            // no glyph to flip
        }

        row(menu, "Auto (A–Z)", 13, autoOn, onAlpha);
        // Each row is fetched as the last child right after its row call, before anything else is
        // appended.
        rows[0] = menu.getChildAt(menu.getChildCount() - 1);
        row(menu, "Custom", 14, !autoOn, onCustom);
        rows[1] = menu.getChildAt(menu.getChildCount() - 1);

        // Start collapsed and indent the children so the left edge clearly steps in
        // under "Sort"; the check mark keeps its place.
        for (int i = 0; i < 2; i++) {
            // Height 0 and alpha 0 match expanded=false; the header reads this height as its
            // starting fraction.
            rows[i].getLayoutParams().height = 0;
            rows[i].setAlpha(0f);
            FrameLayout child = (FrameLayout) rows[i];
            for (int j = 0; j < child.getChildCount(); j++) {
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) child.getChildAt(j).getLayoutParams();
                // The check mark is the only child with right|center_vertical gravity, so the icon
                // and label step in 14dp while the check stays put.
                if (lp.gravity != (Gravity.RIGHT | Gravity.CENTER_VERTICAL)) {
                    lp.leftMargin += FrostedSurface.dp(c, 14);
                }
            }
        }
    }

    // Returns the width needed to fit the widest label (plus its margins),
    // at least minWidth and at most maxWidth.
    static int fitWidth(LinearLayout menu, int minWidth, int maxWidth) {
        // Only MATCH_PARENT TextViews, the labels, are measured; each needs its text width plus
        // both margins plus 4dp. A 120px label with 42px margins on each side gives 208px at one
        // pixel per dp.
        int width = minWidth;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (!(row instanceof ViewGroup)) continue;
            ViewGroup rowGroup = (ViewGroup) row;
            for (int j = 0; j < rowGroup.getChildCount(); j++) {
                View child = rowGroup.getChildAt(j);
                if (!(child instanceof TextView)) continue;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                // Only the label spans the row (width=MATCH_PARENT); the check mark
                // has a fixed width, so it never forces extra window width.
                if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) continue;
                TextView label = (TextView) child;
                float labelWidth = label.getPaint().measureText(String.valueOf(label.getText()));
                width = Math.max(width,
                        (int) Math.ceil(labelWidth) + lp.leftMargin + lp.rightMargin
                                + FrostedSurface.dp(menu.getContext(), 4));
            }
        }
        // The max-width cap is applied before the floor of 1, so a tiny or negative maxWidth still
        // yields a width of 1.
        return Math.max(1, Math.min(width, maxWidth));
    }

    /**
     * Builds one 48dp row: a 20dp glyph 12dp from the left, a label with 42dp margins on both
     * sides, and an 18dp check 24dp from the right. Child order is icon, label, check, which
     * sortGroup relies on.
     */
    static void row(LinearLayout menu, String label, int icon,
                                   boolean selected, Runnable action) {
        Context c = menu.getContext();
        FrameLayout row = new FrameLayout(c);
        ImageView iconView = new ImageView(c);
        iconView.setImageDrawable(new LauncherGlyph(c, icon));
        FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(
                FrostedSurface.dp(c, 20), FrostedSurface.dp(c, 20),
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        lpIcon.leftMargin = FrostedSurface.dp(c, 12);
        row.addView(iconView, lpIcon);
        // Text colour from the system on-surface colour, with a fallback.
        int iconOnSurface = LauncherFeatures.surface(c, FrostedSurface.dark(c)
                ? "system_on_surface_dark" : "system_on_surface_light",
                FrostedSurface.dark(c) ? 0xFFEEE9F1 : 0xFF202027);
        TextView labelView = new TextView(c);
        labelView.setText(label);
        // Ids 53 to 55 are the grid-size rows built in show, which get 15sp text instead of 14sp.
        labelView.setTextSize(icon >= 53 && icon <= 55 ? 15 : 14);
        labelView.setTextColor(iconOnSurface);
        MenuFont.apply(labelView);
        labelView.setSingleLine(true);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        FrameLayout.LayoutParams lpLabel = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lpLabel.leftMargin = FrostedSurface.dp(c, 42);
        lpLabel.rightMargin = FrostedSurface.dp(c, 42);
        row.addView(labelView, lpLabel);
        TextView check = new TextView(c);
        // Unselected rows keep an empty check view so every row has the same layout.
        check.setText(selected ? "✓" : "");
        check.setTextSize(16);
        check.setTextColor(iconOnSurface);
        check.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lpCheck = new FrameLayout.LayoutParams(
                FrostedSurface.dp(c, 18), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        lpCheck.rightMargin = FrostedSurface.dp(c, 24);
        row.addView(check, lpCheck);
        GradientDrawable ripple = new GradientDrawable();
        // The white shape only serves as the ripple mask, bounding the ripple to the row; the null
        // content layer leaves the row itself transparent.
        ripple.setColor(0xFFFFFFFF);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(
                FrostedSurface.dark(c) ? 0x22FFFFFF : 0x14000000), null, ripple));
        row.setClickable(true);
        row.setFocusable(true);
        row.setSelected(selected);
        row.setContentDescription(label + (selected ? ", selected" : ""));
        // The action gets no view; every action passed from show dismisses the popup itself.
        row.setOnClickListener(v -> action.run());
        menu.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, FrostedSurface.dp(c, 48)));
    }
}
