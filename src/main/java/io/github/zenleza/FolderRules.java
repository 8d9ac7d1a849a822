/*
 * Applies folder size and footer rules based on how many items the folder holds. cap limits a
 * column count by the grid size for that item count. install hooks item removal and drops on the
 * folder class, so an open folder's footer is laid out again afterwards. layoutFooter widens the
 * custom menu and hides the name when at most one item remains, and otherwise restores a 48 dp
 * menu next to a visible name.
 */
package io.github.zenleza;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

final class FolderRules {

    private FolderRules() {
    }

    /**
     * Returns 0 when contents is missing, is not a list, or cannot be read.
     */
    static int count(Object info) {
        try {
            Object contents = LauncherFeatures.get(info, "contents");
            return contents instanceof List ? ((List<?>) contents).size() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Non-positive column counts are returned unchanged. For 12 items, largestGrid gives 4, so 5
     * columns are capped to 4.
     */
    static int cap(Object info, int columns) {
        if (columns <= 0) {
            return columns;
        }
        return Math.min(columns, largestGrid(count(info)));
    }

    static void install() {
        try {
            Xp.Callback update = new Xp.Callback() {
                // Runs only while the folder is open, animating the footer change.
                @Override protected void afterHookedMethod(Xp.Param param) {
                    try {
                        if (Boolean.TRUE.equals(LauncherFeatures.get(param.thisObject, "mIsOpen"))) {
                            layoutFooter(param.thisObject, true);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            };
            Class<?> folder = LauncherFeatures.type("folder.Folder");
            Xp.hookAllMethods(folder, "removeFolderContent", update);
            Xp.hookAllMethods(folder, "onDrop", update);
        } catch (Throwable ignored) {
        }
    }

    static void layoutFooter(Object folder, boolean animate) {
        try {
            final View name = (View) LauncherFeatures.get(folder, "mFolderName");
            final LinearLayout footer = (LinearLayout) LauncherFeatures.get(folder, "mFooter");
            final View menu = footer == null ? null : footer.findViewWithTag("zenleza_folder_menu");
            if (name == null || menu == null) {
                return;
            }

            int count = count(LauncherFeatures.get(folder, "mInfo"));
            final boolean alone = count <= 1;
            boolean spread = menu.getLayoutParams().width == LinearLayout.LayoutParams.MATCH_PARENT;
            // Skips work when both the menu width and the name's visibility already match the item
            // count.
            if (alone == spread
                    && name.getVisibility() == (alone ? View.GONE : View.VISIBLE)) {
                return;
            }
            final Runnable apply = new Runnable() {
                @Override public void run() {
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) menu.getLayoutParams();
                    params.width = alone
                            ? LinearLayout.LayoutParams.MATCH_PARENT
                            : LauncherFeatures.dp(menu.getContext(), 48);
                    menu.setLayoutParams(params);
                    name.setVisibility(alone ? View.GONE : View.VISIBLE);
                    if (!alone) {
                        name.setAlpha(1f);
                    }
                }
            };
            if (!animate) {
                apply.run();
                return;
            }
            // Cancels any running footer fade, fades out over 120 ms, applies the change, then
            // fades back in over 160 ms.
            footer.animate().cancel();
            footer.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
                @Override public void run() {
                    apply.run();
                    footer.animate().alpha(1f).setDuration(160).start();
                }
            }).start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Up to 9 items (and zero or negative counts) give 3, 10 to 16 give 4, and 17 or more give 5.
     */
    static int largestGrid(int count) {
        if (count > 16) {
            return 5;
        }
        if (count > 9) {
            return 4;
        }
        return 3;
    }
}
