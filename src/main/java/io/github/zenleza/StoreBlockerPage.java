/*
 * Shows a bottom-sheet dialog where the user picks which apps go into the zenleza_store_block
 * secure setting, and keeps that setting in step with installed packages. load runs root shell
 * commands and PackageManager queries on ioExecutor, then posts the result to the main thread,
 * where it is merged into the selected and saved sets. refresh filters the list by the search
 * text, sends core packages to a collapsible folder header and the others to AppsAdapter, and
 * updates the counters. apply writes the selection back and force-stops com.android.vending. The
 * loading, saving and reload flags keep loads and saves from overlapping, and a package broadcast
 * receiver registered in resume triggers fresh loads.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

/**
 * App-selection sheet for blocking Play Store updates of chosen packages.
 */
final class StoreBlockerPage {
    /**
     * Supplies the context for every view and dialog; its finishing or destroyed state also ends
     * all posted callbacks through live().
     */
    private final Activity activity;
    private final Executor ioExecutor;
    /**
     * Color ints passed in by the caller: text and secondary for labels, accent and onAccent for
     * tints, the pill and dialog buttons.
     */
    private final int text, secondary, accent, onAccent;

    /**
     * Switch owned by the caller; it is disabled while apply runs and enabled again when the write
     * finishes.
     */
    private final Switch unlockSwitch;
    /**
     * Counter outside the panel; it shows the installed-and-selected total, or an error message
     * when a load fails.
     */
    private final TextView count;

    /**
     * Background tasks post here, so the sets and flags below are only changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Packages from StoreBlocker.CORE; while unlock is false they are added back to selected after
     * every load, toggle and discard.
     */
    private final Set<String> core = new HashSet<>(Arrays.asList(StoreBlocker.CORE));
    /**
     * Working selection edited in the panel; a TreeSet, so it iterates in sorted order when copied
     * into the apply snapshot.
     */
    private final Set<String> selected = new TreeSet<>();
    /**
     * Packages seen by the last successful load; counters count only selected packages that appear
     * here.
     */
    private final Set<String> installedPackages = new HashSet<>();
    /**
     * True only when zenleza_store_unlock_oem reads exactly "1", or after unlockChanged sets it.
     */
    private boolean unlock;
    /**
     * Last selection known to be stored; any difference from selected shows the apply action and
     * makes closing ask for confirmation.
     */
    private Set<String> saved = new TreeSet<>();
    /**
     * Sequence number for each package ticked during the current panel session; unticking removes
     * it, and closing the panel clears the map.
     */
    private final Map<String, Long> checkedOrder = new HashMap<>();
    /**
     * Counter behind checkedOrder; it is pre-incremented on each tick, so the first tick gets 1.
     */
    private long order;

    /**
     * Every listed Entry from the last load, unfiltered; refresh splits it into shown (non-core)
     * and blockedShown (core).
     */
    private final ArrayList<Entry> all = new ArrayList<>();
    private final ArrayList<Entry> shown = new ArrayList<>();
    private final Collator collator = Collator.getInstance();
    /**
     * Icon cache holding up to 40 drawables keyed by package name; it is emptied on each load and
     * per package on removal.
     */
    private final LruCache<String, Drawable> icons = new LruCache<>(40);

    private EditText search;
    private FolderArtwork folderArtwork;
    private ListView list;
    private TextView status;
    /**
     * Non-null only while the sheet is open; a later load reads this to decide whether it may
     * overwrite the user's pending edits.
     */
    private Dialog panel;
    private RestartPill pill;
    private AlertDialog discard;
    private AppToast lockedToast;
    private ScopePanel.Hint versionHint;
    private AppsAdapter adapter;
    private LinearLayout folder, folderBody;
    private TextView folderTitle, folderSummary;
    private View folderArrow;
    /**
     * expanded is the user's folder toggle; folderAttached records whether the folder is currently
     * a ListView header, so it is never added or removed twice.
     */
    private boolean expanded, folderAttached;
    /**
     * Height animation in progress, if any; it is cancelled before a new fold starts and when the
     * panel closes.
     */
    private ValueAnimator foldAnimator;
    private final ArrayList<Entry> blockedShown = new ArrayList<>();

    /**
     * Caller callback that runs once, after the first load either succeeds or fails.
     */
    private Runnable initialLoad;
    /**
     * Set from the moment a load task is queued until its result is posted back.
     */
    private boolean loading;
    private boolean saving;
    /**
     * Records a load request that arrived while loading or saving; it is replayed once that work
     * finishes, so at most one extra load follows.
     */
    private boolean reload;
    /**
     * Becomes true after the first successful load; until then refresh and apply do nothing.
     */
    private boolean loaded;
    private boolean disposed;
    private boolean registered;

    /**
     * On a full uninstall (not a replace) drops the package from the icon cache, and for non-core
     * packages from the selection, the saved set, the tick order and the stored setting; every
     * package broadcast then reloads.
     */
    private final BroadcastReceiver packages = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // EXTRA_REPLACING is true while a package is being updated, so an update does not lose
            // its selection; only a real removal clears it.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    && intent.getData() != null) {
                final String pkg = intent.getData().getSchemeSpecificPart();
                icons.remove(pkg);
                if (!core.contains(pkg)) {
                    selected.remove(pkg);
                    saved.remove(pkg);
                    checkedOrder.remove(pkg);
                    ioExecutor.execute(new Runnable() {
                        @Override public void run() {
                            List<String> result =
                                    Root.run("settings get secure zenleza_store_block");
                            // The settings command prints "null" for an absent key, so there is
                            // nothing to remove in that case.
                            if (result == null || result.isEmpty()
                                    || "null".equals(result.get(0)))
                                return;
                            Set<String> stored = MiscOptions.parse(result.get(0));
                            // Writes back only when the package was actually stored, which avoids
                            // a shell write for every unrelated uninstall.
                            if (stored.remove(pkg))
                                Root.run("settings put secure zenleza_store_block '"
                                        + MiscOptions.join(stored) + "'");
                        }
                    });
                }
            }
            // Runs for added, replaced and removed packages alike; if a load or save is already
            // running, load only sets reload.
            load();
        }
    };

    /**
     * Only stores its arguments; no receiver is registered and nothing loads until resume is
     * called.
     */
    StoreBlockerPage(Activity activity, Executor ioExecutor, int text, int secondary,
            int accent, int onAccent, Switch unlockSwitch, TextView count) {
        this.activity = activity;
        this.ioExecutor = ioExecutor;
        this.text = text;
        this.secondary = secondary;
        this.accent = accent;
        this.onAccent = onAccent;
        this.unlockSwitch = unlockSwitch;
        this.count = count;
    }

    void onInitialLoad(Runnable initialLoad) {
        this.initialLoad = initialLoad;
    }

    /**
     * The field is cleared before the callback runs, so the callback runs at most once even if it
     * starts another load.
     */
    private void ready() {
        Runnable callback = initialLoad;
        if (callback != null) {
            initialLoad = null;
            callback.run();
        }
    }

    /**
     * Converts dp to pixels, rounded; for example density 2.75 gives dp(16) = round(44.0) = 44.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Checked by every posted callback, so results that arrive after dispose or activity teardown
     * are dropped.
     */
    private boolean live() {
        return !disposed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Registers the package receiver first, so changes that happen during the load still trigger a
     * follow-up reload.
     */
    void resume() { register(); load(); }

    /**
     * Stops package broadcasts only; a load already in flight still completes and applies its
     * result.
     */
    void pause() { unregister(); }

    private void register() {
        // The guard prevents double registration, which would make unregister leave a second
        // registration behind.
        if (registered || disposed) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // On Android 13+ the overload with receiver flags is called reflectively.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and later the three-argument overload with an int flags value is
                // looked up and invoked by reflection.
                Context.class.getMethod("registerReceiver", BroadcastReceiver.class,
                        IntentFilter.class, int.class)
                        .invoke(activity, packages, filter, 4);
            } else {
                activity.registerReceiver(packages, filter);
            }
            // Set only after a successful call, so a failed registration is retried on the next
            // resume and unregister skips it.
            registered = true;
        } catch (Exception e) {
            AppToast.makeText(activity,
                    "Reopen this page to refresh installed apps", Toast.LENGTH_SHORT).show();
        }
    }

    private void unregister() {
        if (!registered) return;
        // Exceptions from unregistering are ignored, and the flag is cleared either way.
        try { activity.unregisterReceiver(packages); } catch (Exception e) {}
        registered = false;
    }

    void dispose() {
        // Set first, so callbacks already posted from background work see live() false and skip
        // their updates.
        disposed = true;
        unregister();
        if (lockedToast != null) lockedToast.cancel();
        if (discard != null) discard.dismiss();
        closePanel();
    }

    void load() {
        // Does nothing after dispose; a call during a load or save is deferred through reload
        // instead of running in parallel.
        if (!live()) return;
        if (loading || saving) { reload = true; return; }
        loading = true;
        ioExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    // One shell call running three commands; the code expects at least three
                    // output lines in the same order: block list, OEM unlock flag, cleanup flag.
                    List<String> system = Root.run(
                            "settings get secure zenleza_store_block; "
                            + "settings get secure zenleza_store_unlock_oem; "
                            + "settings get secure zenleza_store_scope_defaults_cleaned");
                    // Fewer than three lines, or a null result, is treated as having no root; the
                    // catch branch below reports it.
                    if (system == null || system.size() < 3)
                        throw new IllegalStateException("Root unavailable");
                    final boolean unlock = "1".equals(system.get(1));
                    boolean cleaned = "1".equals(system.get(2));
                    // With no stored list the core set is the default; otherwise the stored string
                    // is parsed.
                    Set<String> stored = "null".equals(system.get(0))
                            ? new TreeSet<>(core) : MiscOptions.parse(system.get(0));
                    // When locked, core packages are merged in even if the stored list left them
                    // out.
                    if (!unlock) stored.addAll(core);

                    ArrayList<Entry> entries = new ArrayList<>();
                    PackageManager pm = activity.getPackageManager();
                    // Only launcher-visible apps and core apps are listed.
                    Set<String> launchable = new HashSet<>();
                    Set<String> installed = new HashSet<>();
                    Intent launcher = new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER);
                    // Collects the package of every launcher activity, so apps without a launcher
                    // entry are hidden unless they are core.
                    for (ResolveInfo target : pm.queryIntentActivities(launcher, 0)) {
                        if (target.activityInfo != null)
                            launchable.add(target.activityInfo.packageName);
                    }
                    for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                        installed.add(info.packageName);
                        // Core packages are listed even when they have no launcher entry.
                        if (core.contains(info.packageName)
                                || launchable.contains(info.packageName)) {
                            String name;
                            try { name = info.loadLabel(pm).toString(); }
                            catch (Exception ex) { name = info.packageName; }
                            PackageInfo packageInfo;
                            try {
                                packageInfo = pm.getPackageInfo(info.packageName, 0);
                            } catch (PackageManager.NameNotFoundException racingRemove) {
                                continue;
                            }
                            // Starts with the int versionCode; on API 28 and later
                            // getLongVersionCode is called by reflection, and any failure keeps
                            // the int value.
                            long version = packageInfo.versionCode;
                            if (Build.VERSION.SDK_INT >= 28) {
                                try {
                                    version = ((Number) PackageInfo.class
                                            .getMethod("getLongVersionCode")
                                            .invoke(packageInfo)).longValue();
                                } catch (Exception ignored) {}
                            }
                            entries.add(new Entry(info, name,
                                    packageInfo.versionName == null ? "Unknown" : packageInfo.versionName,
                                    version));
                        }
                    }

                    // Stored non-core packages that are no longer installed are dropped.
                    HashSet<String> stale = new HashSet<>();
                    // Stale means stored, not core and not installed; core packages are never
                    // treated as stale.
                    for (String pkg : stored) if (!core.contains(pkg) && !installed.contains(pkg)) stale.add(pkg);
                    // One-time removal of system helper packages from the stored list,
                    // skipped while OEM apps are unlocked.
                    if (!cleaned && !unlock) {
                        // Helper packages are removed from the stored list only when they are
                        // actually in it.
                        for (String helper : new String[]{
                                "com.android.systemui",
                                "com.google.android.documentsui",
                                "com.android.documentsui",
                                "com.android.settings",
                                "com.google.android.packageinstaller",
                                "com.android.packageinstaller",
                                "com.android.intentresolver",
                                "com.android.imsstack",
                                "com.android.phone",
                        }) if (stored.contains(helper)) stale.add(helper);
                    }
                    // Writes back only when something was removed; a null shell result aborts the
                    // load through the catch branch.
                    if (!stale.isEmpty()) {
                        stored.removeAll(stale);
                        if (Root.run("settings put secure zenleza_store_block '"
                                + MiscOptions.join(stored) + "'") == null)
                            throw new IllegalStateException("Root unavailable");
                    }
                    // The cleanup flag is written on the first load where it is missing, even when
                    // the helper pass above was skipped because unlock was on; later loads then
                    // skip that pass.
                    if (!cleaned && Root.run("settings put secure "
                            + "zenleza_store_scope_defaults_cleaned 1") == null)
                        throw new IllegalStateException("Root unavailable");

                    // Final copy of the set, so the posted runnable can capture it.
                    final Set<String> original = stored;
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live()) return;
                            loading = false;
                            // The first load always takes the stored state; later loads take it
                            // only when no panel is open and nothing is saving, so edits in an
                            // open panel survive.
                            if (!loaded) {
                                loaded = true;
                                StoreBlockerPage.this.unlock = unlock;
                                saved = new TreeSet<>(original);
                                selected.addAll(original);
                            } else if (panel == null && !saving) {
                                // The stored selection replaces the current one only
                                // while no panel is open and nothing is being saved.
                                StoreBlockerPage.this.unlock = unlock;
                                saved = new TreeSet<>(original);
                                selected.clear();
                                selected.addAll(original);
                            }
                            // Packages found missing by this load are always dropped.
                            selected.removeAll(stale);
                            saved.removeAll(stale);
                            // Iterates over a copy so it can remove from selected; this also
                            // catches non-core picks that are not installed but were not in the
                            // stored list.
                            for (String tracked : new HashSet<>(selected)) {
                                if (!core.contains(tracked) && !installed.contains(tracked)) {
                                    selected.remove(tracked);
                                }
                            }
                            installedPackages.clear();
                            installedPackages.addAll(installed);
                            // Applied after the removals above, so core packages stay selected
                            // while locked even if they are not installed.
                            if (!StoreBlockerPage.this.unlock) selected.addAll(core);
                            all.clear();
                            all.addAll(entries);
                            // Clears every cached icon, so an app that was updated gets its new
                            // icon.
                            icons.evictAll();
                            refresh(false);
                            ready();
                            // Replays a load request that came in while this one was running.
                            if (reload) { reload = false; load(); }
                        }
                    });
                } catch (Exception e) {
                    // On failure loaded stays false, so refresh keeps doing nothing; ready still
                    // runs so the caller's callback is not left waiting.
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (!live()) return;
                            loading = false;
                            count.setText("Couldn't load apps");
                            if (status != null)
                                status.setText("Check root access and reopen this page.");
                            ready();
                        }
                    });
                }
            }
        });
    }

    /**
     * Ignored before the first load or when the value is unchanged. Turning unlock off re-adds
     * core packages; turning it on keeps them ticked but lets the user untick them. Only the
     * in-memory flag changes here.
     */
    void unlockChanged(boolean value) {
        if (!loaded || unlock == value) return;
        unlock = value;
        if (!unlock) selected.addAll(core);
        refresh(false);
    }

    void show() {
        // Only one sheet at a time; expanded is reset so each opening starts with the folder
        // collapsed.
        if (panel != null) return;
        expanded = false;
        versionHint = new ScopePanel.Hint(activity, accent);
        panel = new Dialog(activity) {
            // Back presses and outside taps call cancel, which goes through requestClose, so
            // unsaved edits prompt before the sheet closes.
            @Override public void cancel() { requestClose(); }
        };
        panel.requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel.setCanceledOnTouchOutside(true);

        final FrameLayout root = new FrameLayout(activity);
        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(AppSurfaces.sheet(activity, 28));
        content.setClipToOutline(true);
        content.setPadding(dp(16), 0, dp(16), 0);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setPadding(0, dp(12), 0, dp(8));
        View handle = new View(activity);
        handle.setBackground(AppSurfaces.field(activity, 3));
        header.addView(handle, new LinearLayout.LayoutParams(dp(36), dp(5)));
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("Select apps", 22, text);
        title.setPadding(dp(4), dp(12), 0, dp(8));
        titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = label("\u00d7", 28, secondary);
        close.setGravity(Gravity.CENTER);
        AppCloseButton.style(close);
        close.setContentDescription("Close app selection");
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestClose(); }
        });
        header.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
        // One-element array, so the listener can keep the ACTION_DOWN position across events.
        final float[] down = new float[1];
        header.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Closes when the finger is lifted more than 64dp below where it went down; at
                // density 3 that is 192 px. Returning true consumes the events, so ACTION_UP
                // reaches this listener.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    down[0] = event.getRawY();
                else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getRawY() - down[0] > dp(64))
                    requestClose();
                return true;
            }
        });
        content.addView(header, new LinearLayout.LayoutParams(-1, -2));

        search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("Search apps");
        search.setContentDescription("Search installed apps");
        search.setTextColor(text);
        search.setHintTextColor(secondary);
        search.setBackground(new ThemeGlass(activity, 24, 2));
        search.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        search.setPadding(dp(16), dp(10), dp(16), dp(10));
        content.addView(search, new LinearLayout.LayoutParams(-1, dp(48)));

        // Shows the loading text only before the first successful load; refresh fills it once data
        // is there.
        status = label(loaded ? "" : "Loading apps\u2026", 12, secondary);
        status.setPadding(dp(4), dp(8), dp(4), dp(8));
        content.addView(status);

        list = new ListView(activity);
        ToastMotion.watchScroll(list);
        list.setDivider(null);
        list.setBackgroundColor(Color.TRANSPARENT);
        // The folder is built and added as a non-selectable header before the adapter is set.
        createFolder();
        list.addHeaderView(folder, null, false);
        folderAttached = true;
        adapter = new AppsAdapter();
        list.setAdapter(adapter);
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView update = label(
                "Tick Play Store in LSPosed for Pixel Suite.", 12, secondary);
        update.setGravity(Gravity.CENTER);
        update.setPadding(0, dp(8), 0, dp(8));
        content.addView(update, new LinearLayout.LayoutParams(-1, -2));
        // Leaves 80dp of empty space at the bottom of the content column.
        content.addView(new View(activity), new LinearLayout.LayoutParams(-1, dp(80)));

        // The pill is placed over root, and its apply action runs apply().
        pill = new RestartPill(activity, root, accent, onAccent);
        pill.setApplyAction(new Runnable() { @Override public void run() { apply(); } });

        search.addTextChangedListener(new TextWatcher() {
            // Every edit refilters and re-sorts the list; renderFolder also opens the folder while
            // the search text is not empty.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                refresh(false);
            }
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        panel.setContentView(root);
        panel.show();
        Window window = panel.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            AppSurfaces.dim(window, 0.45f);
            window.setGravity(Gravity.BOTTOM);
            // The keyboard stays hidden when the sheet opens, and the window resizes when the
            // keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Caps the sheet at 85% of the screen height; for example 2400 px gives a limit of
            // 2040 px.
            AppPanelBounds.fit(activity, window,
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85f));
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Side padding adds the system insets to the 16dp margins; bottom padding is the
                // bottom inset alone.
                content.setPadding(dp(16) + insets.getSystemWindowInsetLeft(), 0,
                        dp(16) + insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        root.requestApplyInsets();
        // refresh shows already-loaded data at once; the load that follows runs while panel is
        // set, so it updates the list but not the user's pending selection.
        refresh(false);
        load();
        // Entry animation: the content starts 36dp lower and transparent, then slides up and fades
        // in over 260 ms.
        content.setTranslationY(dp(36));
        content.setAlpha(0f);
        content.animate().translationY(0).alpha(1).setDuration(260)
                .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
    }

    private TextView label(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Refuses to close during a save. With no edits it closes directly; otherwise it shows a
     * single Discard dialog and ignores repeat requests while that dialog is showing.
     */
    private void requestClose() {
        if (saving) {
            AppToast.makeText(activity,
                    "Wait for your changes to finish applying", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selected.equals(saved)) {
            closePanel();
            return;
        }
        if (discard != null && discard.isShowing()) return;
        discard = new AlertDialog.Builder(activity)
                .setTitle("Discard changes?")
                .setMessage("Your app selections haven't been applied.")
                .setNegativeButton("Keep editing", null)
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Discard restores the saved set and re-adds core packages when locked,
                        // matching the state after a load.
                        selected.clear();
                        selected.addAll(saved);
                        if (!unlock) selected.addAll(core);
                        closePanel();
                    }
                }).create();
        discard.show();
        Window window = discard.getWindow();
        if (window != null)
            window.setBackgroundDrawable(AppSurfaces.dialog(activity, 28));
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
            discard.getButton(button).setTextColor(accent);
        // Finds the framework's message TextView by resource name to recolor it; the lookup can
        // fail, hence the null check.
        int id = activity.getResources().getIdentifier("message", "id", "android");
        TextView message = discard.findViewById(id);
        if (message != null) message.setTextColor(text);
    }

    /**
     * Tears down the sheet and drops every view reference, so later refresh calls stop after
     * refreshCount and the folder code sees folder == null.
     */
    private void closePanel() {
        if (pill != null) { pill.dispose(); pill = null; }
        // panel is cleared before dismiss, so anything that runs during the dismissal already sees
        // the sheet as closed.
        if (panel != null) { Dialog queued = panel; panel = null; queued.dismiss(); }
        if (foldAnimator != null) { foldAnimator.cancel(); foldAnimator = null; }
        if (folderArrow != null) folderArrow.animate().cancel();
        if (versionHint != null) { versionHint.dismiss(false); versionHint = null; }
        search = null;
        list = null;
        status = null;
        adapter = null;
        folder = null;
        folderBody = null;
        folderArrow = null;
        // Tick order lasts only for one panel session.
        checkedOrder.clear();
    }

    /**
     * Does nothing before the first load. The outside counter is always updated; the list, folder,
     * status and pill only while the sheet is open.
     */
    private void refresh(boolean tagSelections) {
        if (!loaded) return;
        refreshCount();
        if (list == null) return;
        String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        blockedShown.clear();
        for (Entry entry : all) {
            // Case-insensitive match on label or package name using Locale.ROOT; an empty or
            // whitespace-only search matches every entry.
            boolean matches = needle.isEmpty()
                    || entry.name.toLowerCase(Locale.ROOT).contains(needle)
                    || entry.info.packageName.toLowerCase(Locale.ROOT).contains(needle);
            if (matches)
                (inBlockedFolder(entry.info.packageName) ? blockedShown : shown).add(entry);
        }
        // Orders core before non-core, then selected before unselected, then by locale-aware
        // label, then by package name; two apps both labelled "Notes" are therefore ordered by
        // package name.
        Comparator<Entry> comparator = new Comparator<Entry>() {
            @Override public int compare(Entry left, Entry right) {
                boolean leftCore = core.contains(left.info.packageName);
                if (leftCore != core.contains(right.info.packageName))
                    return leftCore ? -1 : 1;
                boolean leftSelected = selected.contains(left.info.packageName);
                if (leftSelected != selected.contains(right.info.packageName))
                    return leftSelected ? -1 : 1;
                int names = collator.compare(left.name, right.name);
                return names == 0
                        ? left.info.packageName.compareTo(right.info.packageName) : names;
            }
        };
        Collections.sort(shown, comparator);
        // Folder entries are ordered by label and package name only, so ticking does not move
        // them.
        Collections.sort(blockedShown, (left, right) -> {
            int names = collator.compare(left.name, right.name);
            return names == 0 ? left.info.packageName.compareTo(right.info.packageName) : names;
        });
        renderFolder(false);
        adapter.notifyDataSetChanged();
        int blocked = protectedCount();
        status.setText(blocked + " apps protected from updates \u00b7 "
                + (shown.size() + blockedShown.size()) + " shown");
        // The apply action is offered only while the selection differs from the saved set.
        if (pill != null) pill.showApply(!selected.equals(saved));
    }

    /**
     * Folder membership is the core set alone, so every core app appears inside the folder and
     * nowhere else.
     */
    private boolean inBlockedFolder(String pkg) {
        return core.contains(pkg);
    }

    /**
     * Counts core packages that are installed, whether or not they are selected or match the
     * search.
     */
    private int blockedFolderCount() {
        int result = 0;
        for (String pkg : core) if (installedPackages.contains(pkg)) result++;
        return result;
    }

    /**
     * Counts selected packages that are installed; for example selected {a, b, c} with installed
     * {a, c, x} gives 2.
     */
    private int protectedCount() {
        int result = 0;
        for (String pkg : selected) if (installedPackages.contains(pkg)) result++;
        return result;
    }

    /**
     * Builds the folder header: artwork, title, summary and chevron in one row, with a body of
     * rows below that starts hidden. Tapping the row or the chevron toggles it.
     */
    private void createFolder() {
        folder = new LinearLayout(activity);
        folder.setOrientation(LinearLayout.VERTICAL);
        folder.setBackground(new ThemeGlass(activity, 22, 0));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), dp(10), dp(4), dp(10));
        folderArtwork = new FolderArtwork();
        top.addView(folderArtwork, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(10), 0, dp(4), 0);
        folderTitle = label("Packages blocked", 16, text);
        folderTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        labels.addView(folderTitle);
        folderSummary = label("", 12, secondary);
        folderSummary.setPadding(0, dp(3), 0, 0);
        labels.addView(folderSummary);
        top.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        folderArrow = new FolderChevron();
        folderArrow.setBackground(new InsetDrawable(
                new ThemeGlass(activity, 20, 2), dp(6)));
        folderArrow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        folderArrow.setClickable(true);
        folderArrow.setFocusable(true);
        folderArrow.setOnClickListener(v -> toggleFolder());
        top.addView(folderArrow, new LinearLayout.LayoutParams(dp(48), dp(48)));
        top.setClickable(true);
        top.setFocusable(true);
        top.setOnClickListener(v -> toggleFolder());
        folder.addView(top, new LinearLayout.LayoutParams(-1, -2));
        folderBody = new LinearLayout(activity);
        folderBody.setOrientation(LinearLayout.VERTICAL);
        folderBody.setVisibility(View.GONE);
        folder.addView(folderBody, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Ignored while saving, so the folder layout stays still during an apply.
     */
    private void toggleFolder() {
        if (saving) return;
        expanded = !expanded;
        renderFolder(true);
    }

    private void renderFolder(boolean animate) {
        // Skipped once the panel has closed. Otherwise it attaches or detaches the header
        // depending on whether any core app matches, rebuilds the body rows, and shows or hides
        // the body.
        if (folder == null) return;
        boolean empty = blockedShown.isEmpty();
        if (empty && folderAttached) {
            list.removeHeaderView(folder);
            folderAttached = false;
        } else if (!empty && !folderAttached) {
            list.addHeaderView(folder, null, false);
            folderAttached = true;
        }
        folder.setVisibility(empty ? View.GONE : View.VISIBLE);
        folderTitle.setText("Packages blocked");
        folderSummary.setText(blockedFolderCount() + " apps protected from updates");
        folderArtwork.invalidate();
        // The body is open when the user expanded it or while the search field has text, so
        // matching core apps are never hidden behind a closed folder.
        boolean visible = expanded || (search != null && search.length() > 0);
        folderArrow.setContentDescription(visible
                ? "Collapse blocked updates" : "Expand blocked updates");

        if (foldAnimator != null) { foldAnimator.cancel(); foldAnimator = null; }
        // Starting height is taken before any rows change; a hidden body counts as 0.
        int fromHeight = folderBody.getVisibility() == View.GONE ? 0 : folderBody.getHeight();
        for (int i = 0; i < blockedShown.size(); i++) {
            Entry entry = blockedShown.get(i);
            View child = i < folderBody.getChildCount() ? folderBody.getChildAt(i) : null;
            // A row is reused only when its Holder belongs to the same package at the same index;
            // otherwise the row at that index is replaced.
            if (child == null || !(child.getTag() instanceof Holder)
                    || !entry.info.packageName.equals(((Holder) child.getTag()).packageName)) {
                if (child != null) folderBody.removeViewAt(i);
                folderBody.addView(appRow(entry, null), i,
                        new LinearLayout.LayoutParams(-1, -2));
            } else {
                appRow(entry, child);
            }
        }
        // Removes rows left over when fewer core apps match than before.
        while (folderBody.getChildCount() > blockedShown.size())
            folderBody.removeViewAt(folderBody.getChildCount() - 1);

        // Without animation, or with motion turned off, the body snaps to wrap-content and the
        // arrow to its final angle.
        if (!animate || !AppMotion.enabled(activity)) {
            folderBody.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            folderBody.setVisibility(visible ? View.VISIBLE : View.GONE);
            folderBody.setAlpha(1f);
            folderArrow.setRotation(visible ? 180f : 0f);
            return;
        }

        // Measures at the folder width, or at least 240dp before layout, with unspecified height
        // to get the natural expanded height.
        int width = Math.max(dp(240), folder.getWidth());
        folderBody.setVisibility(View.VISIBLE);
        folderBody.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        int toHeight = visible ? folderBody.getMeasuredHeight() : 0;
        // Pins the body to the starting height, so the first frame does not jump to the full
        // height.
        folderBody.getLayoutParams().height = fromHeight;
        folderBody.requestLayout();
        folderArrow.animate()
                .rotation(visible ? 180f : 0f).setDuration(320)
                .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
        foldAnimator = ValueAnimator.ofInt(fromHeight, toHeight);
        foldAnimator.setDuration(340);
        foldAnimator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        foldAnimator.addUpdateListener(animator -> {
            // Collapsing fades linearly to 0; expanding starts at 0.3 and reaches 1 at fraction
            // 0.7. At fraction 0.5 expanding gives 0.8 and collapsing gives 0.5.
            folderBody.getLayoutParams().height = (Integer) animator.getAnimatedValue();
            folderBody.setAlpha(
                    toHeight == 0 ? Math.max(0f, 1f - animator.getAnimatedFraction())
                            : Math.min(1f, animator.getAnimatedFraction() + 0.3f));
            folderBody.requestLayout();
        });
        foldAnimator.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also fires after cancel; this flag stops a superseded animation from
            // overwriting the state set by the newer one.
            boolean canceled;
            @Override public void onAnimationCancel(Animator animation) { canceled = true; }
            @Override public void onAnimationEnd(Animator animation) {
                if (!canceled && folderBody != null) {
                    folderBody.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    folderBody.setVisibility(visible ? View.VISIBLE : View.GONE);
                    folderBody.setAlpha(1f);
                    foldAnimator = null;
                }
            }
        });
        foldAnimator.start();
    }

    /**
     * Loads the icon once per package; a failed load returns null, is not cached, and is tried
     * again on the next call.
     */
    private Drawable icon(Entry entry) {
        Drawable drawable = icons.get(entry.info.packageName);
        if (drawable == null) {
            try {
                drawable = entry.info.loadIcon(activity.getPackageManager());
                icons.put(entry.info.packageName, drawable);
            } catch (Exception ignored) {
            }
        }
        return drawable;
    }

    private void apply() {
        // Skipped before the first load, during a save, or when nothing changed. The controls are
        // disabled and rows re-bound before the snapshot is taken.
        if (!loaded || saving || selected.equals(saved)) return;
        saving = true;
        search.setEnabled(false);
        unlockSwitch.setEnabled(false);
        adapter.notifyDataSetChanged();
        pill.applying();
        // Snapshot of the selection, so ticks during the save cannot change what is written.
        final Set<String> next = new TreeSet<>(selected);
        final long startedAt = SystemClock.uptimeMillis();
        ioExecutor.execute(new Runnable() {
            @Override public void run() {
                // The force-stop runs only after the write succeeds because of the shell &&; any
                // non-null result counts as success.
                final boolean ok = Root.run("settings put secure zenleza_store_block '"
                        + MiscOptions.join(next) + "' && am force-stop com.android.vending") != null;
                // The result is shown no sooner than 650 ms after the start; a command taking 200
                // ms waits 450 ms more, one taking 900 ms is shown at once.
                main.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (!live()) return;
                        saving = false;
                        unlockSwitch.setEnabled(true);
                        if (ok) {
                            // saved moves forward only on success; after a failure the selection
                            // stays different from saved, so the user can apply again.
                            saved = new TreeSet<>(next);
                            refresh(false);
                            if (pill != null) pill.applied();
                        } else if (pill != null) {
                            pill.applyFailed();
                        }
                        // Views can be gone if the panel closed during the save, hence the null
                        // checks.
                        if (search != null) search.setEnabled(true);
                        if (adapter != null) adapter.notifyDataSetChanged();
                        refreshCount();
                        // Replays a load requested during the save, now that saved matches the
                        // stored value.
                        if (reload) { reload = false; load(); }
                    }
                }, Math.max(0L, 650L - (SystemClock.uptimeMillis() - startedAt)));
            }
        });
    }

    /**
     * Same count as protectedCount, written to the counter outside the panel.
     */
    private void refreshCount() {
        int total = 0;
        for (String pkg : selected) if (installedPackages.contains(pkg)) total++;
        count.setText(total + " apps protected from updates");
    }

    /**
     * Builds a row the first time and rebinds a recycled one after that; the ListView and the
     * folder body both use it, and the Holder tag records the package the row shows.
     */
    private View appRow(final Entry row, View recycled) {
        Holder holder;
        LinearLayout wrapper;
        if (recycled == null) {
            wrapper = new LinearLayout(activity);
            wrapper.setGravity(Gravity.CENTER_VERTICAL);
            wrapper.setPadding(dp(12), dp(12), dp(12), dp(12));
            holder = new Holder();
            holder.icon = new ImageView(activity);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconParams;
            iconParams = new LinearLayout.LayoutParams(dp(36), dp(36));
            iconParams.rightMargin = dp(12);
            wrapper.addView(holder.icon, iconParams);
            LinearLayout names = new LinearLayout(activity);
            names.setOrientation(LinearLayout.VERTICAL);
            holder.name = label("", 15, text);
            names.addView(holder.name);
            holder.pkg = label("", 12, secondary);
            names.addView(holder.pkg);
            wrapper.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
            holder.info = label("!", 17, accent);
            holder.info.setGravity(Gravity.CENTER);
            holder.info.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.info.setBackground(new ScopePanel.SoftSurface(activity, true, accent));
            holder.info.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            holder.info.setClickable(true);
            holder.info.setFocusable(true);
            wrapper.addView(holder.info, new LinearLayout.LayoutParams(dp(44), dp(48)));
            holder.check = new CheckBox(activity);
            // Created non-clickable; binding below makes it clickable and forwards its clicks to
            // the row, so both paths run the same toggle logic.
            holder.check.setClickable(false);
            holder.check.setFocusable(false);
            holder.check.setButtonTintList(ColorStateList.valueOf(accent));
            wrapper.addView(holder.check);
            wrapper.setTag(holder);
        } else {
            wrapper = (LinearLayout) recycled;
            holder = (Holder) wrapper.getTag();
        }
        // Cancels any row animation and resets translation, because a recycled view may still
        // carry it.
        wrapper.animate().cancel();
        wrapper.setTranslationY(0f);
        holder.packageName = row.info.packageName;
        // A row is locked when it is a core app while unlock is off; it stays ticked and is
        // dimmed, but it can still be tapped to show a warning.
        final boolean locked = !unlock && core.contains(row.info.packageName);
        boolean interactive = !saving && !locked;
        holder.name.setText(row.name);
        holder.pkg.setText(row.info.packageName);
        holder.check.setChecked(selected.contains(row.info.packageName));
        holder.check.setEnabled(!saving);
        holder.check.setAlpha(locked ? 0.55f : 1f);
        // Each row gets its own drawable from the cached one's constant state, so bounds set by
        // the ImageView do not disturb the cached copy that FolderArtwork draws.
        Drawable cached = icon(row);
        Drawable iconDrawable = cached == null ? null
                : cached.getConstantState() == null ? cached
                : cached.getConstantState().newDrawable(activity.getResources()).mutate();
        holder.icon.setImageDrawable(iconDrawable);
        wrapper.setEnabled(!saving);
        wrapper.setAlpha(1f);
        holder.name.setAlpha(interactive ? 1f : 0.55f);
        holder.pkg.setAlpha(interactive ? 1f : 0.65f);
        holder.icon.setAlpha(interactive ? 1f : 0.55f);
        holder.info.setEnabled(!saving);
        holder.info.setContentDescription("Installed version of " + row.name);
        // Opens the version hint anchored to the panel window; the row captures its Entry, so a
        // recycled row shows its current app.
        holder.info.setOnClickListener(v -> {
            if (versionHint != null)
                versionHint.show("**" + row.name + "**\nVersion " + row.version
                        + "\nBuild " + row.code + "\n" + row.info.packageName,
                        panel.getWindow().getDecorView());
        });
        wrapper.setContentDescription(row.name + ", " + row.info.packageName
                + (holder.check.isChecked() ? ", updates blocked" : "")
                + (locked ? ", core app locked. Tap to learn why" : ""));

        holder.check.setClickable(true);
        holder.check.setOnClickListener(v -> wrapper.performClick());
        final Holder finalHolder = holder;
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Does nothing while saving. A locked core row re-syncs its checkbox to the
                // selection and warns instead of toggling.
                if (saving) return;
                if (!unlock && core.contains(row.info.packageName)) {
                    finalHolder.check.setChecked(selected.contains(row.info.packageName));
                    showCoreWarning("Turn on Unlock OEM apps to uncheck this app. "
                            + "Updating it may break Pixel Suite support.");
                    return;
                }
                // Unticking an unlocked core app still goes ahead, but warns first.
                if (core.contains(row.info.packageName)
                        && selected.contains(row.info.packageName))
                    showCoreWarning("Updating this core app may break Pixel Suite support.");
                // add returns false when the package was already selected, so one branch handles
                // both directions.
                if (selected.add(row.info.packageName))
                    checkedOrder.put(row.info.packageName, ++order);
                else {
                    selected.remove(row.info.packageName);
                    checkedOrder.remove(row.info.packageName);
                }
                // Re-sorts, so a newly ticked non-core app moves up among the selected entries.
                refresh(true);
            }
        });
        return wrapper;
    }

    /**
     * Cancels the previous warning so repeated taps do not queue toasts; it is anchored to the
     * sheet window when one exists.
     */
    private void showCoreWarning(String message) {
        if (lockedToast != null) lockedToast.cancel();
        lockedToast = AppToast.makeText(activity, message, Toast.LENGTH_LONG);
        lockedToast.show(panel != null && panel.getWindow() != null
                ? panel.getWindow().getDecorView() : null);
    }

    /**
     * Immutable snapshot of one listed app from a load: its label, displayed version name and
     * numeric version code.
     */
    private static final class Entry {
        final ApplicationInfo info;
        final String name, version;
        final long code;

        Entry(ApplicationInfo info, String name, String version, long code) {
            this.info = info;
            this.name = name;
            this.version = version;
            this.code = code;
        }
    }

    private final class AppsAdapter extends BaseAdapter {
        /**
         * Backs the ListView with shown only; core apps are drawn by the folder header instead.
         */
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int position) { return shown.get(position); }
        @Override public long getItemId(int position) {
            // Item id is the hash of the package name, so an id follows its app across re-sorting.
            return shown.get(position).info.packageName.hashCode();
        }
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            return appRow(shown.get(position), recycled);
        }
    }

    // Folder glyph: a filled circle with the icons of up to four blocked apps.
    private final class FolderArtwork extends View {
        /**
         * Icons sit at 28% and 72% of each side, each clipped to a circle 41% of the width across.
         * At 156 px the glyph radius is 73.32 and each icon is 63.96 px wide, the first centred at
         * 43.68.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path clip = new Path();
        final ThemeGlass background = new ThemeGlass(activity, 16, 0);

        FolderArtwork() {
            super(activity);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth(), height = getHeight();
            float cx = width / 2f, cy = height / 2f;
            float radius = Math.min(width, height) * 0.47f;
            // The backdrop color depends on AppSurfaces.active first, then on FrostedSurface.dark.
            paint.setColor(AppSurfaces.active(activity) ? 0xFF191919
                    : (FrostedSurface.dark(activity) ? 0xFF34343B : 0xFFD6D6E0));
            canvas.drawCircle(cx, cy, radius, paint);
            float[][] anchors = {{0.28f, 0.28f}, {0.72f, 0.28f}, {0.28f, 0.72f}, {0.72f, 0.72f}};
            // Draws only the first four folder entries in their current order, and skips any icon
            // that failed to load.
            for (int i = 0; i < Math.min(4, blockedShown.size()); i++) {
                Drawable drawable = icon(blockedShown.get(i));
                if (drawable == null) continue;
                float size = width * 0.41f;
                float icx = width * anchors[i][0], icy = height * anchors[i][1];
                int save = canvas.save();
                clip.reset();
                clip.addCircle(icx, icy, size * 0.5f, Path.Direction.CW);
                canvas.clipPath(clip);
                // The drawable is the shared cached instance; its bounds are saved here and
                // restored in finally, and the canvas clip is undone even if drawing throws.
                Rect bounds = drawable.getBounds();
                int left = bounds.left, top = bounds.top, right = bounds.right, bottom = bounds.bottom;
                try {
                    drawable.setBounds(Math.round(icx - size / 2), Math.round(icy - size / 2),
                            Math.round(icx + size / 2), Math.round(icy + size / 2));
                    drawable.draw(canvas);
                } finally {
                    drawable.setBounds(left, top, right, bottom);
                    canvas.restoreToCount(save);
                }
            }
        }
    }

    /**
     * Draws a downward V 10dp wide and 5dp tall in the text color; renderFolder rotates the view
     * 180 degrees when the folder is open.
     */
    private final class FolderChevron extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        FolderChevron() { super(activity); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(text);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            Path path = new Path();
            path.moveTo(cx - dp(5), cy - dp(2));
            path.lineTo(cx, cy + dp(3));
            path.lineTo(cx + dp(5), cy - dp(2));
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Row tag: the views to rebind, plus the package name that renderFolder compares to decide
     * whether a folder row can be reused.
     */
    private static final class Holder {
        String packageName;
        ImageView icon;
        TextView name, pkg, info;
        CheckBox check;
    }
}
