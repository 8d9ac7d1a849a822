/*
 * Lists the installed icon packs in a bottom sheet and writes the chosen package to a secure
 * setting through root shell commands. The constructor and refresh read the stored value on a
 * background pool and post it to the main thread, which updates the summary text. show builds the
 * sheet, registers for package changes and calls reload, whose result fills PacksAdapter. Each row
 * then asks fetch for its icon, count and preview, and choose saves a tapped row, undoing the
 * selection if the command fails. Background results are dropped once the activity or page is
 * gone, or once generation or selectionRevision has changed since the task began.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bottom sheet for picking the icon pack stored in the secure setting zenleza_icon_pack. The
 * empty package string always stands for the system default.
 */
final class IconPackPage {

    /**
     * A static pool of two threads shared by every instance, so tasks can still finish after a
     * page is disposed; every result posted back checks live() first.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    // Survives the page being rebuilt, so the summary reopens on it.
    private static String lastPackage;
    private static String lastLabel;

    private final Activity activity;
    private final TextView summary;
    private final int ink;
    private final int muted;
    private final int accent;
    /**
     * Background tasks hand their results to this main-thread handler, because views and the
     * shared collections below are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<IconPacks.Info> packs = new ArrayList<>();
    /**
     * Cached icon, count and preview per pack package; it is filled by fetch and emptied on each
     * reload.
     */
    private final Map<String, Details> details = new HashMap<>();
    /**
     * Packages whose fetch has already been queued, so redrawing a row does not start a second
     * load for it.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Packages whose preview strip has already faded in since the last reload, so redrawn rows
     * appear without the fade.
     */
    private final Set<String> revealed = new HashSet<>();
    private Sheet panel;
    private PacksAdapter adapter;
    private ListView list;
    private TextView status;
    private LinearLayout content;
    private boolean registered;
    /**
     * True while a save command is running; choose ignores taps until the delayed result clears
     * it.
     */
    private boolean saving;
    private boolean disposed;
    /**
     * Bumped by reload, dismissal and dispose; each reload and fetch result carries the value from
     * its start and is discarded if the value has moved on.
     */
    private int generation;
    /**
     * Bumped by every choose, so a refresh that started before the tap cannot overwrite the newer
     * selection.
     */
    private int selectionRevision;
    private String selected = "";
    /**
     * Stays false until a stored value is known, so no row is drawn checked, not even the default
     * row whose package is the empty string.
     */
    private boolean selectedKnown;
    private final BroadcastReceiver packages = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // For package broadcasts the data URI is package:<name>, so the scheme-specific part
            // is the package name; its cached pack data is dropped before the list is rebuilt.
            if (intent.getData() != null)
                IconPacks.forget(intent.getData().getSchemeSpecificPart());
            reload();
        }
    };

    /**
     * Shows the last known label and selection from the static fields at once, then calls refresh
     * to read the real setting in the background.
     */
    IconPackPage(Activity activity, TextView summary, int ink, int muted, int accent) {
        this.activity = activity;
        this.summary = summary;
        this.ink = ink;
        this.muted = muted;
        this.accent = accent;
        if (lastLabel != null) summary.setText(lastLabel);
        if (lastPackage != null) { selected = lastPackage; selectedKnown = true; }
        refresh();
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Background results must pass this check before touching views, since the activity can finish
     * or the page can be disposed while a task runs.
     */
    private boolean live() {
        return !disposed && !activity.isFinishing() && !activity.isDestroyed();
    }

    void refresh() {
        // Captured before the shell call so the posted result can tell whether choose ran in the
        // meantime.
        int revision = selectionRevision;
        WORK.execute(new Runnable() {
            @Override public void run() {
                List<String> result = Root.run(
                        "settings get secure zenleza_icon_pack");
                if (result == null || result.isEmpty()) return;
                // The settings command prints the word null for an unset key, which maps to the
                // empty package, the system default; an empty or failed result leaves the summary
                // unchanged.
                String pkg = "null".equals(result.get(0)) ? "" : result.get(0);
                String label = "System default";
                if (!pkg.isEmpty()) {
                    try {
                        label = activity.getPackageManager().getApplicationLabel(
                                activity.getPackageManager().getApplicationInfo(pkg, 0)
                        ).toString();
                    } catch (Exception ignored) {
                        label = "System default";
                    }
                }
                String resolvedPkg = pkg;
                String resolvedLabel = label;
                main.post(new Runnable() {
                    @Override public void run() {
                        // If a choose happened after this refresh began, for example revision 3
                        // captured while the field is now 4, the stale reading is ignored.
                        if (!live() || revision != selectionRevision) return;
                        selectedKnown = true;
                        selected = resolvedPkg;
                        lastPackage = resolvedPkg;
                        lastLabel = resolvedLabel;
                        summary.setText(resolvedLabel);
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    void show() {
        // Only one sheet can be open; a second call while one is showing, or after disposal, does
        // nothing.
        if (panel != null || !live()) return;
        panel = new Sheet();
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(12));
        content.setBackground(AppSurfaces.sheet(activity, 28));
        content.setClipToOutline(true);

        // Drag handle + header.
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        View handle = new View(activity);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(muted);
        handleShape.setCornerRadius(dp(2));
        handle.setBackground(handleShape);
        header.addView(handle, new LinearLayout.LayoutParams(dp(34), dp(4)));

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("Icon pack", 24, ink);
        title.setPadding(dp(4), dp(18), 0, dp(12));
        titleRow.addView(title, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));
        TextView close = label("×", 26, muted);
        close.setGravity(Gravity.CENTER);
        AppCloseButton.style(close);
        close.setContentDescription("Close icon packs");
        close.setOnClickListener(v -> panel.dismiss());
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(titleRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        content.addView(header);

        // A one-element array so the touch lambda can update the press position.
        float[] dragY = {0};
        header.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragY[0] = event.getRawY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Clamped at zero so the sheet follows the finger downward only; dragging above
                // the start point leaves it in place.
                content.setTranslationY(Math.max(0f, event.getRawY() - dragY[0]));
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Releasing more than 64dp below the start dismisses the sheet; a cancel or a
                // shorter drag animates it back to zero.
                if (event.getActionMasked() != MotionEvent.ACTION_CANCEL
                        && content.getTranslationY() > dp(64)) {
                    panel.dismiss();
                } else {
                    content.animate()
                            .translationY(0)
                            .setDuration(AppMotion.enabled(activity) ? 220 : 0)
                            .setInterpolator(new android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f))
                            .start();
                }
                return true;
            }
            // Every event is consumed so the header keeps the whole gesture once it sees the
            // press.
            return true;
        });

        status = label("Loading icon packs…", 14, muted);
        status.setPadding(dp(4), dp(4), dp(4), dp(8));
        content.addView(status);

        list = new ListView(activity);
        ToastMotion.watchScroll(list);
        list.setDivider(null);
        list.setBackgroundColor(0);
        adapter = new PacksAdapter();
        list.setAdapter(adapter);
        content.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        list.setOnItemClickListener((parent, rowView, position, rowId) -> {
            // Position 0 is the system default with the empty package; position n maps to
            // packs[n-1].
            String pkg = position == 0 ? "" : packs.get(position - 1).pkg;
            String name = position == 0 ? "System default" : packs.get(position - 1).label;
            choose(pkg, name, rowView);
        });

        TextView hint = label("Apps the pack doesn't include keep their own icons. Change one app's icon: long-press it > Change icon > Icon pack.", 12, muted);
        hint.setPadding(dp(4), dp(10), dp(4), dp(4));
        content.addView(hint);

        panel.setContentView(content);
        panel.setCanceledOnTouchOutside(true);
        // Drops the receiver, invalidates pending reload and fetch results by bumping generation,
        // and clears view references so a later show builds everything afresh.
        panel.setOnDismissListener(ignored -> {
            unregister();
            generation++;
            panel = null;
            adapter = null;
            list = null;
            status = null;
            content = null;
        });
        panel.show();
        // The window is only set up after show(); a null window skips bottom gravity, dimming,
        // sizing and blur.
        Window window = panel.getWindow();
        if (window != null) {
            window.setWindowAnimations(0);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            AppSurfaces.dim(window, 0.42f);
            // Passes three quarters of the display height, for example 1800 pixels on a
            // 2400-pixel-tall screen.
            AppPanelBounds.fit(activity, window,
                    (int) (activity.getResources().getDisplayMetrics().heightPixels
                            * 0.75f));
            // Blur radius and flag are applied by reflection, and any failure is swallowed so the
            // sheet still opens without blur.
            if (FrostedSurface.blurEnabled(activity)
                    && !AppSurfaces.active(activity)) {
                try {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.getClass().getMethod(
                            "setBlurBehindRadius",
                            int.class
                    ).invoke(attributes, dp(20));
                    attributes.flags |=
                            WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                    window.setAttributes(attributes);
                } catch (Exception ignored) { }
            }
        }
        // Adds the system insets to the base padding so the list and hint clear the navigation bar
        // and side cutouts.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            content.setPadding(
                    dp(16) + insets.getSystemWindowInsetLeft(),
                    dp(12),
                    dp(16) + insets.getSystemWindowInsetRight(),
                    dp(12) + insets.getSystemWindowInsetBottom()
            );
            return insets;
        });
        content.requestApplyInsets();
        // Starts 48dp lower and transparent so the entrance animation slides and fades the sheet
        // into place.
        content.setTranslationY(dp(48));
        content.setAlpha(0f);
        content.animate()
                .translationY(0)
                .alpha(1)
                .setDuration(AppMotion.enabled(activity) ? 350 : 0)
                .setInterpolator(new android.view.animation.PathInterpolator(
                        0.05f, 0.7f, 0.1f, 1f))
                .start();
        // Registered only while the sheet is open; the dismiss listener and dispose unregister it.
        register();
        reload();
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        try {
            // On API 33 and later the three-argument registerReceiver is called by reflection with
            // a flags value; any failure leaves registered false, so unregister will skip the
            // call.
            if (Build.VERSION.SDK_INT >= 33) {
                Context.class.getMethod("registerReceiver", BroadcastReceiver.class,
                        IntentFilter.class, int.class)
                        .invoke(activity, packages, filter, 4);
            } else {
                activity.registerReceiver(packages, filter);
            }
            registered = true;
        } catch (Exception ignored) { }
    }

    private void unregister() {
        // Guards against unregistering twice, since both the dismiss listener and dispose call
        // this.
        if (!registered) return;
        activity.unregisterReceiver(packages);
        registered = false;
    }

    /**
     * Marks the page dead so posted results are ignored, and closes any open sheet without the
     * exit animation; the dismiss listener still runs and clears the views.
     */
    void dispose() {
        disposed = true;
        generation++;
        unregister();
        if (panel != null) panel.closeNow();
    }

    private void reload() {
        if (panel == null || !live()) return;
        // Clearing the caches here means every pack's details are fetched again after an install,
        // removal or update.
        int token = ++generation;
        details.clear();
        loading.clear();
        revealed.clear();
        status.setText("Loading icon packs…");
        WORK.execute(() -> {
            List<IconPacks.Info> result = IconPacks.installed(activity);
            main.post(() -> {
                // A result from an older reload, or one that arrives after the sheet closed, is
                // dropped here.
                if (!live() || panel == null || token != generation) return;
                packs.clear();
                packs.addAll(result);
                // Shows, for example, 3 icon packs when three were found.
                status.setText(result.isEmpty()
                        ? "No icon packs installed yet"
                        : result.size() + " icon packs");
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void choose(String pkg, String label, View view) {
        // A second tap while a save is running, or after the activity finished, is ignored.
        if (saving || !live()) return;
        // A non-empty package must be dot-separated runs of letters, digits and underscores, for
        // example com.example.pack, so the value quoted in the shell command holds no quote or
        // space.
        if (!pkg.isEmpty() && !pkg.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) return;
        saving = true;
        selectionRevision++;
        // The previous selection is kept so a failed save can restore it.
        String oldPkg = selected;
        boolean oldKnown = selectedKnown;
        // The row is checked before the command runs; notifyDataSetChanged redraws it with the
        // accent stroke at once.
        selectedKnown = true;
        selected = pkg;
        adapter.notifyDataSetChanged();
        view.setScaleX(.92f);
        view.setScaleY(.92f);
        view.animate().scaleX(1f).scaleY(1f)
                .setDuration(AppMotion.enabled(activity) ? 250 : 0)
                .setInterpolator(new OvershootInterpolator(.55f))
                .start();
        // The tap time lets the result wait until at least 250ms have passed, so the press
        // animation finishes first.
        long saveStarted = SystemClock.uptimeMillis();
        WORK.execute(() -> {
            List<String> result = Root.run(pkg.isEmpty()
                    ? "settings delete secure zenleza_icon_pack"
                    : "settings put secure zenleza_icon_pack '" + pkg + "'");
            // Only a null result counts as failure; any returned output, even an empty list, is
            // taken as saved.
            boolean ok = result != null;
            // The delay is 250ms minus the time the command took, never negative: a 90ms command
            // waits 160ms, a 400ms one posts at once.
            main.postDelayed(() -> {
                // Cleared before the live check so the flag cannot stay set if the activity went
                // away.
                saving = false;
                if (!live()) return;
                if (!ok) {
                    selected = oldPkg;
                    selectedKnown = oldKnown;
                    if (adapter != null) adapter.notifyDataSetChanged();
                    AppToast.makeText(activity,
                            "Couldn't save: root access needed",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                selected = pkg;
                lastPackage = pkg;
                lastLabel = label;
                summary.setText(label);
                if (panel != null) panel.dismiss();
            }, Math.max(0, 250 - (SystemClock.uptimeMillis() - saveStarted)));
        });
    }

    /**
     * Every label and title passes through SettingsText.format before display.
     */
    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(SettingsText.format(text));
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private void fetch(String pkg) {
        // Set.add returns false for a package already queued, which returns here.
        if (!loading.add(pkg)) return;
        int token = generation;
        WORK.execute(() -> {
            Details data = new Details();
            try {
                data.icon = activity.getPackageManager().getApplicationIcon(pkg);
                IconPacks.Pack pack = IconPacks.get(activity, pkg);
                // Formats the pack's icon total with grouping for the current locale, for example
                // 1,234 icons in English; a missing pack counts as 0.
                data.count = String.format(Locale.getDefault(), "%,d icons",
                        pack == null ? 0 : pack.all.size());
                data.preview = IconPacks.preview(activity, pkg, 4);
            } catch (Exception ignored) {
                data.count = "Unavailable";
                data.preview = Collections.emptyList();
            }
            main.post(() -> {
                // Details from before the latest reload or dismissal are discarded so they cannot
                // fill a rebuilt list.
                if (!live() || panel == null || token != generation) return;
                details.put(pkg, data);
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Builds every row from scratch and ignores the convert view, so state such as the selection
     * stroke or preview never carries over between rows.
     */
    private final class PacksAdapter extends BaseAdapter {
        public int getCount() {
            // One row per pack plus the system default row, plus a store link row only when no
            // pack is installed; three packs give 4 rows, none gives 2.
            return packs.size() + 1 + (packs.isEmpty() ? 1 : 0);
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows 0 through packs.size() are packs and can be clicked; the store link row past
            // them is not enabled and handles its own click.
            return position <= packs.size();
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // Only reachable when the list is empty, at position 1.
            if (position > packs.size()) {
                TextView more = label("Get icon packs", 16, accent);
                more.setPadding(dp(18), dp(14), dp(18), dp(14));
                more.setGravity(Gravity.CENTER);
                more.setBackground(AppSurfaces.field(activity, 24));
                more.setOnClickListener(v -> {
                    try {
                        // Tries the market URI first and falls back to the web store page if no
                        // app handles it.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=icon%20pack&c=apps")));
                    } catch (Exception ignored) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/search?q=icon%20pack&c=apps")));
                    }
                });
                return more;
            }
            String pkg = position == 0 ? "" : packs.get(position - 1).pkg;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            // Compares with the empty string for row 0, so the default row is checked when the
            // stored value is unset.
            boolean isSelected = selectedKnown && pkg.equals(selected);
            GradientDrawable background = AppSurfaces.field(activity, 18);
            if (isSelected) {
                background.setStroke(dp(1.5f), accent);
            }
            row.setBackground(background);

            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(activity);
            LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
                    dp(40), dp(40));
            iconLayout.rightMargin = dp(12);
            top.addView(image, iconLayout);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(label(position == 0
                    ? "System default"
                    : packs.get(position - 1).label, 17, ink));
            TextView count = label(position == 0
                    ? "Pixel Launcher's own icons, including themed icons"
                    : "Loading icons…", 12, muted);
            texts.addView(count);
            top.addView(texts, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
            ));
            TextView check = label(isSelected ? "✓" : "", 22, accent);
            check.setGravity(Gravity.CENTER);
            top.addView(check, new LinearLayout.LayoutParams(dp(32), dp(40)));
            row.addView(top);

            if (position == 0) {
                image.setImageResource(activity.getResources().getIdentifier(
                        "ic_ps_themes",
                        "drawable",
                        activity.getPackageName()
                ));
                image.setColorFilter(accent);
            } else {
                // A row without cached details shows its loading text and starts a fetch, which
                // redraws the list when the data arrives.
                Details data = details.get(pkg);
                if (data == null) {
                    fetch(pkg);
                } else {
                    if (data.icon != null) {
                        // A new drawable from the constant state, mutated, keeps each row's copy
                        // separate from the cached one; a drawable without constant state is used
                        // as is.
                        image.setImageDrawable(data.icon.getConstantState() == null
                                ? data.icon
                                : data.icon.getConstantState().newDrawable().mutate());
                    }
                    count.setText(data.count);
                    LinearLayout preview = new LinearLayout(activity);
                    preview.setPadding(dp(52), dp(10), 0, 0);
                    for (Drawable drawable : data.preview) {
                        ImageView tile = new ImageView(activity);
                        tile.setImageDrawable(drawable.getConstantState() == null
                                ? drawable
                                : drawable.getConstantState().newDrawable().mutate());
                        LinearLayout.LayoutParams tileLayout = new LinearLayout.LayoutParams(
                                dp(36), dp(36));
                        tileLayout.rightMargin = dp(10);
                        preview.addView(tile, tileLayout);
                    }
                    row.addView(preview);
                    // Set.add is true only the first time, so the preview fades in once per
                    // package until the next reload clears the set.
                    if (revealed.add(pkg)) {
                        preview.setAlpha(0f);
                        preview.animate().alpha(1f)
                                .setDuration(AppMotion.enabled(activity) ? 220 : 0)
                                .start();
                    }
                    row.setTag(pkg);
                }
            }
            row.setContentDescription((position == 0
                    ? "System default"
                    : packs.get(position - 1).label)
                    + (isSelected ? ", selected" : ""));
            return row;
        }
    }

    private static final class Details {
        Drawable icon;
        String count;
        List<Drawable> preview;
    }

    /**
     * A title-less dialog whose dismiss plays a slide-and-fade exit before closing.
     */
    private final class Sheet extends Dialog {
        boolean closing;

        Sheet() {
            super(activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        /**
         * Back presses and outside taps go through the animated dismiss instead of closing at
         * once.
         */
        @Override
        public void cancel() {
            dismiss();
        }

        /**
         * Closes without animation; it is the end action of the exit animation and the path
         * dispose uses.
         */
        void closeNow() {
            super.dismiss();
        }

        @Override
        public void dismiss() {
            // The closing flag makes repeated dismiss calls during the exit animation do nothing.
            if (closing) return;
            closing = true;
            // With no content or with motion turned off, the dialog closes immediately.
            if (content == null || !AppMotion.enabled(activity)) {
                closeNow();
                return;
            }
            content.animate().cancel();
            content.animate()
                    .translationY(dp(60))
                    .alpha(0)
                    .setDuration(240)
                    .setInterpolator(new android.view.animation.PathInterpolator(
                            0.3f, 0f, 0.8f, 0.15f))
                    .withEndAction(this::closeNow)
                    .start();
        }
    }
}
