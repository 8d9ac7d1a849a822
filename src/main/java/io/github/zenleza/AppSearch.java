/*
 * Turns a pill-shaped search bar into a full-screen search overlay, with a frosted results panel
 * that unfolds above the bar and keyboard. open() takes over the window's inset handling, collects
 * clickable views from the page as extra "live" entries, loads the index once on a background
 * thread and springs the open fraction towards 1. doFrame steps four springs (open fraction, panel
 * unfold, results height, keyboard lift), and render() and position() turn them into alpha,
 * translations and clip bounds. Each text change runs update(), which rebuilds the result rows by
 * entry id and reuses the rows that are still shown. close() folds everything back, and closed()
 * restores the window once the springs settle; dispose() stops the frame callbacks and the
 * executor.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own Choreographer callback, and tick() keeps at most one callback posted, which
 * drives every spring in doFrame.
 */
final class AppSearch extends FrameLayout implements Choreographer.FrameCallback {
    /**
     * Stiffness values feed stepVelocity with unit mass. A damping argument of 1 gives a
     * critically damped spring; the extent spring uses 0.9, so it can overshoot slightly.
     */
    private static final float STIFFNESS = 600f;
    private static final float KEYBOARD_STIFFNESS = 600f;
    private static final float LAYOUT_STIFFNESS = 500f;
    private static final float ANCHOR_STIFFNESS = 700f;

    /**
     * Callbacks into the owning page: toggle state and permission queries for entries, the actions
     * taken when a result is chosen, and the colours used for the bar, rows and cursor.
     */
    interface Host {
        boolean updating();
        boolean checked(String key);
        boolean inline(AppSearchIndex.Entry entry);
        boolean locked(AppSearchIndex.Entry entry);
        void toggle(AppSearchIndex.Entry entry, boolean checked, Switch control);
        void navigate(AppSearchIndex.Entry entry);
        void searchVisible(boolean visible);
        void reveal(View action);
        int background();
        int primary();
        int secondary();
        int accent();
        int onAccent();
        int trackOff();
    }

    private final Activity activity;
    private final Host host;
    private final View page;
    private final Bar bar;
    private final EditText input;
    private final TextView clear;
    private final Viewport results;
    private final LinearLayout rows;
    /**
     * Main-thread handler for delivering the index load result; dispose() drops any pending posts.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single worker that runs only AppSearchIndex.load.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Current results in display order; the IME search action activates the first one.
     */
    private List<AppSearchIndex.Entry> matches = Collections.emptyList();
    /**
     * Switches that are bound to host.toggle, keyed by entry key, so stateChanged can resync them;
     * cleared at the start of each update.
     */
    private final Map<String, Switch> switches = new HashMap<>();
    /**
     * Live action ids ("live:" plus identity hash) mapped to the page views found by
     * collectActions; rebuilt on every open.
     */
    private final Map<String, View> liveActions = new HashMap<>();
    private final List<AppSearchIndex.Entry> liveEntries = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG 
        | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Rect panelBounds = new Rect();
    private AppFrost panelFrost;
    private AppFrost barFrost;
    /**
     * Entry id to row view, in insertion order; rows found here are reused across updates instead
     * of being rebuilt.
     */
    private final Map<String, View> stableRows = new LinkedHashMap<>();
    /**
     * Each row's y before an update, used to slide the row from its old position to its new one.
     */
    private final Map<View, Float> oldTops = new HashMap<>();
    private boolean opened;
    /**
     * Ensures showSoftInput is requested only once per opening.
     */
    private boolean keyboardRequested;
    /**
     * Pairs holdWindow with restoreWindow so the saved window state is captured and restored only
     * once.
     */
    private boolean windowHeld;
    /**
     * Set by the first back press while the keyboard is up; the next back press then closes
     * search.
     */
    private boolean keyboardDismissRequested;
    private int previousSystemUi;
    private boolean previousFits;
    private int previousSoftMode;
    /**
     * Insets in pixels: navigation bottom, status top, and total IME bottom including the
     * navigation bar.
     */
    private int nav;
    private int status;
    private int ime;
    private int resultsHeight;
    private boolean ticking;
    private boolean imeAnimating;
    /**
     * imeFirst makes imeProgress capture the start fraction and the spring offset on its first
     * call of an IME animation.
     */
    private boolean imeFirst;
    private float imeStartFraction;
    private float imeOffset;
    private boolean disposed;
    private AppSearchIndex index;
    /**
     * Spring state: fraction is open progress (0 to 1), panel is how far the results panel has
     * unfolded (0 to 1), extent is the results height in px, keyboard is the bar lift in px. Each
     * has a target and a velocity.
     */
    private float fraction;
    private float target;
    private float velocity;
    private float panel;
    private float panelTarget;
    private boolean hasQuery;
    private float extent;
    private float extentTarget;
    private float extentVelocity;
    private float keyboard;
    private float keyboardTarget;
    private float keyboardVelocity;
    private float panelVelocity;
    /**
     * Timestamp of the last frame in nanoseconds; 0 makes the next frame use a fixed 1/120 s step.
     */
    private long frame;
    /**
     * Run once by closed() after the close animation ends, then cleared.
     */
    private Runnable afterClose;

    AppSearch(Activity activity, View page, Host host) {
        super(activity);
        this.activity = activity;
        this.host = host;
        this.page = page;
        // Required so onDraw paints the dimming scrim behind the bar.
        setWillNotDraw(false);
        setClipChildren(false);
        setFocusable(false);
        results = new Viewport(activity);
        // The panel clips to a rounded rectangle that follows panelBounds; with no query the
        // bounds are empty and so is the outline.
        results.setClipToOutline(true);
        results.setClipToPadding(false);
        results.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                if (panelBounds.isEmpty()) outline.setEmpty();
                else outline.setRoundRect(panelBounds, dp(24));
            }
        });
        // Viewport ignores this flag; rows are always measured at their full height.
        results.setFillViewport(false);
        results.setElevation(dp(6));
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(8), dp(8), dp(8), dp(8));
        results.addView(rows);
        addView(results);
        bar = new Bar(activity);
        bar.setElevation(dp(6));
        addView(bar);
        // Both frosted surfaces are built over the page with the host background colour; the panel
        // frost is the results background, and the bar frost is drawn by hand in Bar.onDraw.
        panelFrost = new AppFrost(results, page, dp(24), host.background());
        results.setBackground(panelFrost);
        barFrost = AppFrost.pill(bar, page, dp(28), host.background());
        // Invalidations from the bar frost reach Bar, which accepts the drawable in
        // verifyDrawable.
        barFrost.setCallback(bar);

        input = new EditText(activity) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back is caught before the IME handles it so back() can hide the keyboard first.
                // Both down and up are consumed, and only the up runs back().
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) back();
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setHint("Search");
        input.setOnTouchListener((view, event) -> {
            // Touching the field re-arms the keyboard-first back behaviour.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                keyboardDismissRequested = false;
            }
            return false;
        });
        input.setPadding(0, 0, 0, 0);
        // The handle setters are public from API 29 and are called through reflection; any failure
        // leaves the default handles.
        if (Build.VERSION.SDK_INT >= 29) try {
            // Hide the selection handles behind a transparent 1px drawable.
            for (String method : new String[]{
                    "setTextSelectHandle",
                    "setTextSelectHandleLeft",
                    "setTextSelectHandleRight"}) {
                TextView.class.getMethod(method, Drawable.class)
                        .invoke(input, new ColorDrawable(Color.TRANSPARENT) {{ setBounds(0, 0, 1, 1); }});
            }
        } catch (Throwable ignored) { }
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        bar.addView(input);

        clear = new TextView(activity);
        clear.setText("×");
        clear.setTextSize(25);
        clear.setGravity(Gravity.CENTER);
        clear.setContentDescription("Clear search");
        // Clearing the text fires the watcher, so update() takes its empty-query path and
        // collapses the panel.
        clear.setOnClickListener(v -> input.setText(""));
        bar.addView(clear);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only while opened, so that closed() clearing the field does not rebuild rows.
                if (opened) update();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        input.setOnEditorActionListener((view, action, event) -> {
            // Returns false with no results, leaving the default editor action to run.
            if (action != EditorInfo.IME_ACTION_SEARCH || matches.isEmpty())
                return false;
            activate(matches.get(0));
            return true;
        });

        // Below API 30 a bottom inset over 100dp is taken as the keyboard: ime(bottom, nav) keeps
        // the last navigation height. Smaller insets are the navigation bar alone, for example
        // ime(48dp, 48dp) gives a keyboard lift of 0.
        setOnApplyWindowInsetsListener((view, insets) -> {
            status = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT < 30)
                ime(bottom > dp(100) ? bottom : 0,
                    bottom > dp(100) ? nav : bottom);
            else SearchIme.installInsets(this, insets);
            return insets;
        });
        // From API 30 the insets go through SearchIme instead of the legacy branch above.
        if (Build.VERSION.SDK_INT >= 30)
            SearchIme.install(this);
        // A spring run can outlive a detach: detaching removes the callback but leaves ticking
        // set, so tick() would not repost. Reattaching reposts the callback and resets frame so
        // the first step is not measured across the gap.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                requestApplyInsets();
                if (ticking) {
                    frame = 0L;
                    Choreographer.getInstance().removeFrameCallback(AppSearch.this);
                    Choreographer.getInstance().postFrameCallback(AppSearch.this);
                }
            }
            @Override public void onViewDetachedFromWindow(View view) {
                Choreographer.getInstance().removeFrameCallback(AppSearch.this);
            }
        });
        // Everything except the bar stays hidden until open().
        input.setVisibility(INVISIBLE);
        clear.setVisibility(INVISIBLE);
        results.setVisibility(INVISIBLE);
    }

    /**
     * Saves the soft input mode and system UI flags, then switches to ADJUST_NOTHING and
     * edge-to-edge layout so the window no longer resizes for the keyboard; position() lifts the
     * bar itself from the IME insets. previousFits is true unless all three layout flags were
     * already set. requestApplyInsets delivers insets for the new layout.
     */
    private void holdWindow() {
        if (windowHeld) return;
        windowHeld = true;
        Window window = activity.getWindow();
        previousSoftMode = window.getAttributes().softInputMode;
        previousSystemUi = window.getDecorView().getSystemUiVisibility();
        previousFits = (previousSystemUi 
            & (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)) 
            != (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (Build.VERSION.SDK_INT >= 30) try {
            Window.class.getMethod("setDecorFitsSystemWindows", boolean.class)
                .invoke(window, false);
        } catch (Throwable ignored) {
        } else {
            window.getDecorView().setSystemUiVisibility(previousSystemUi 
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        requestApplyInsets();
    }

    /**
     * Reverses holdWindow: the soft input mode, the decor fitting on API 30 and later, and the
     * saved system UI flags on every version.
     */
    private void restoreWindow() {
        if (!windowHeld) return;
        windowHeld = false;
        activity.getWindow().setSoftInputMode(previousSoftMode);
        if (Build.VERSION.SDK_INT >= 30) try {
            Window.class.getMethod("setDecorFitsSystemWindows", boolean.class)
                .invoke(activity.getWindow(), previousFits);
        } catch (Throwable ignored) {
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(previousSystemUi);
    }

    boolean imeAnimationRunning() {
        return imeAnimating;
    }

    /**
     * Maps a platform IME animation step to an inset for ime(). Example: the animation is first
     * seen at fraction 0.2 with the spring at 300px and the platform at 100px, so the offset is
     * 200. At fraction 0.6, local = 0.4 / 0.8 = 0.5, giving nav + 100 + 100. At fraction 1 the
     * offset is gone and the bar tracks the platform exactly.
     */
    void imeProgress(int imeInsets, int navInsets, float fraction) {
        // Follow the platform IME animation, fading out the offset the spring
        // had when the animation started.
        float ime = Math.max(0, imeInsets - navInsets);
        if (imeFirst) {
            imeFirst = false;
            imeStartFraction = fraction;
            imeOffset = keyboard - ime;
        }
        // The 0.001 floor avoids dividing by zero when the first call already arrives at fraction
        // 1.
        float remaining = Math.max(0.001f, 1f - imeStartFraction);
        float local = Math.max(0f, (1f - fraction) / remaining);
        ime(Math.round(navInsets + ime + imeOffset * local), navInsets);
    }

    /**
     * Marks the start of an IME animation; the next imeProgress call captures the starting offset.
     */
    void imeStarting() {
        imeAnimating = true;
        imeFirst = true;
    }

    /**
     * Posts the frame callback unless one is already pending or the view is disposed; frame = 0
     * makes the first step a fixed size.
     */
    private void tick() {
        if (ticking || disposed) return;
        ticking = true;
        frame = 0L;
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * One semi-implicit Euler velocity step for a unit-mass damped spring: force = -k(x - t) - d *
     * 2√k * v. The caller then moves the position by the new velocity, which keeps stiff springs
     * stable at small steps.
     */
    private float stepVelocity(float value, float velocity, float target,
            float stiffness, float damping, float seconds) {
        float force = -stiffness * (value - target)
            - damping * 2f * (float) Math.sqrt(stiffness) * velocity;
        return velocity + force * seconds;
    }

    /**
     * Pixel-scale thresholds, used for the extent and keyboard springs; the 0-to-1 springs use
     * tighter checks in doFrame.
     */
    private boolean settled(float value, float velocity, float target) {
        return Math.abs(value - target) < 0.25f && Math.abs(velocity) < 1f;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stays true while the close animation runs, until fraction drops to 0.001 or below.
     */
    boolean isOpen() {
        return opened || fraction > 0.001f;
    }

    String query() {
        return input.getText().toString();
    }

    /**
     * Posted so it runs after the view is attached. open() comes before setText so the watcher
     * sees opened and builds results.
     */
    void restore(String query) {
        post(() -> {
            open();
            input.setText(query);
            input.setSelection(input.length());
        });
    }

    /**
     * An inset within 8dp of the navigation height means the keyboard is down, which re-arms the
     * two-stage back. keyboardTarget is the lift above the navigation bar, for example inset 900
     * with nav 100 gives 800. During an IME animation, or with animations off, the value is
     * applied at once instead of springing.
     */
    void ime(int inset, int bottom) {
        if (inset <= bottom + dp(8)) keyboardDismissRequested = false;
        ime = inset;
        nav = bottom;
        keyboardTarget = Math.max(0, inset - nav);
        // During an IME animation the keyboard follows the insets directly.
        if (!imeAnimating && motion()) {
            tick();
        } else {
            keyboard = keyboardTarget;
            keyboardVelocity = 0f;
            render();
        }
    }

    /**
     * Re-reads the final root insets so the bar lands on the settled keyboard height, then lets
     * the spring finish.
     */
    void imeFinished() {
        imeAnimating = false;
        WindowInsets insets = getRootWindowInsets();
        if (insets != null) SearchIme.installInsets(this, insets);
        tick();
    }

    /**
     * An animator duration scale of 0 turns every spring into an instant jump and skips the row
     * fades and slides.
     */
    private boolean motion() {
        return Settings.Global.getFloat(activity.getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    /**
     * Reopening during a close reuses the current fraction. Live actions are gathered from the
     * page's parent, so views beside the page are scanned as well.
     */
    void open() {
        if (disposed) return;
        boolean open = isOpen();
        holdWindow();
        keyboardRequested = false;
        keyboardDismissRequested = false;
        opened = true;
        liveActions.clear();
        liveEntries.clear();
        // Live actions are gathered before the first update so their entries can match the query.
        if (page.getParent() instanceof View) collectActions((View) page.getParent());
        host.searchVisible(true);
        input.setVisibility(VISIBLE);
        input.requestFocus();
        bar.setContentDescription(null);
        performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        spring(1f);
        // When opening from fully closed with text already in the field, results are rebuilt here;
        // while the overlay is open the watcher keeps them current.
        if (!open && input.length() > 0) update();
        // index stays null after a failed load, so a later open tries again. A success that lands
        // after dispose() is dropped, and the error row is shown only if search is still open.
        if (index != null) return;
        // Load the index once, off the main thread.
        Context applicationContext = activity.getApplicationContext();
        ioExecutor.execute(() -> {
            try {
                AppSearchIndex built = AppSearchIndex.load(applicationContext);
                main.post(() -> {
                    if (disposed) return;
                    index = built;
                    if (opened) update();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!opened) return;
                    rows.removeAllViews();
                    rows.addView(text("Search unavailable", 15, host.secondary()));
                });
            }
        });
    }

    /**
     * Returns false when search is closed, so the caller handles back itself. A keyboard counts as
     * up when the IME inset exceeds the navigation height by more than 32dp.
     */
    boolean back() {
        if (!isOpen()) return false;
        if (ime > nav + dp(32) && !keyboardDismissRequested) {
            // The first back press hides the keyboard; the next one closes search.
            keyboardDismissRequested = true;
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(input.getWindowToken(), 0);
        } else {
            close();
        }
        return true;
    }

    /**
     * panelTarget = 0 folds the results while the bar shrinks; closed() runs once the springs
     * settle at 0.
     */
    void close() {
        if (!isOpen()) return;
        opened = false;
        panelTarget = 0f;
        input.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(input.getWindowToken(), 0);
        spring(0f);
    }

    /**
     * Stores the follow-up, replacing any earlier one, and closed() runs it after teardown.
     */
    void close(Runnable afterClose) {
        this.afterClose = afterClose;
        close();
    }

    /**
     * With animations off, the state jumps straight to the target. Opening then asks for the
     * keyboard here, because doFrame never reaches its 0.9 threshold, and closing runs closed() at
     * once.
     */
    private void spring(float value) {
        target = value;
        if (value == 0f) panelTarget = 0f;
        if (!motion()) {
            fraction = panel = target = value;
            velocity = panelVelocity = 0f;
            render();
            if (value == 0f) closed();
            else {
                keyboardRequested = true;
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        } else tick();
    }

    @Override
    public void doFrame(long timestamp) {
        if (disposed) return;
        // The first frame uses 1/120 s and later steps are capped at 32 ms, so a stalled frame
        // cannot throw the springs far. Example: a 16.6 ms frame gives six substeps of about 2.8
        // ms.
        float seconds = frame == 0L ? 1f / 120f
            : Math.min(0.032f, (timestamp - frame) / 1_000_000_000f);
        frame = timestamp;
        // The results panel starts to unfold and the keyboard is requested only once the bar is
        // more than 90% open.
        if (opened && fraction > 0.9f) {
            panelTarget = 1f;
            if (!keyboardRequested) {
                keyboardRequested = true;
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        // Six semi-implicit Euler substeps per frame.
        int passes = 6;
        for (int i = 0; i < passes; i++) {
            float step = seconds / passes;
            velocity = stepVelocity(fraction, velocity, target, STIFFNESS,
                1f, step);
            fraction += velocity * step;
            panelVelocity = stepVelocity(panel, panelVelocity, panelTarget,
                ANCHOR_STIFFNESS, 1f, step);
            panel += panelVelocity * step;
            extentVelocity = stepVelocity(extent, extentVelocity, extentTarget,
                LAYOUT_STIFFNESS, 0.9f, step);
            extent += extentVelocity * step;
            // During an IME animation the keyboard value comes from imeProgress through ime(), so
            // its spring is not stepped.
            if (!imeAnimating) {
                keyboardVelocity = stepVelocity(keyboard, keyboardVelocity,
                    keyboardTarget, KEYBOARD_STIFFNESS, 1f, step);
                keyboard += keyboardVelocity * step;
            }
        }
        // All four springs must rest before the values snap to their targets and the ticking
        // stops.
        boolean done = Math.abs(fraction - target) < 0.001f
            && Math.abs(velocity) < 0.01f
            && Math.abs(panel - panelTarget) < 0.001f
            && Math.abs(panelVelocity) < 0.01f
            && settled(extent, extentVelocity, extentTarget)
            && settled(keyboard, keyboardVelocity, keyboardTarget);
        if (done) {
            fraction = target;
            panel = panelTarget;
            extent = extentTarget;
            keyboard = keyboardTarget;
            velocity = panelVelocity = extentVelocity = keyboardVelocity = 0f;
        }
        render();
        // Keep ticking while an IME animation is running.
        if (done && !imeAnimating) {
            ticking = false;
            if (!opened && target == 0f) closed();
        } else Choreographer.getInstance().postFrameCallback(this);
    }

    private float clampedFraction() {
        return Math.max(0f, Math.min(1f, fraction));
    }

    /**
     * The input fades in over the last 62% of the opening: at fraction 0.69 its alpha is (0.69 -
     * 0.38) / 0.62 = 0.5. It also slides 6dp from the right.
     */
    private void render() {
        float value = clampedFraction();
        input.setAlpha(Math.max(0f, (value - 0.38f) / 0.62f));
        input.setTranslationX(dp(6) * (1f - value));
        clear.setAlpha(value);
        clear.setVisibility(opened && input.length() > 0 ? VISIBLE : INVISIBLE);
        position();
        bar.invalidate();
        invalidate();
    }

    /**
     * Tears down after the close animation. The window is restored first and the text is cleared
     * while opened is false, so no update runs. afterClose runs last, so navigation or reveal
     * happens with the window back to normal.
     */
    private void closed() {
        restoreWindow();
        keyboardRequested = false;
        hasQuery = false;
        stableRows.clear();
        input.setText("");
        input.setVisibility(INVISIBLE);
        clear.setVisibility(INVISIBLE);
        results.setVisibility(INVISIBLE);
        rows.removeAllViews();
        matches = Collections.emptyList();
        switches.clear();
        liveActions.clear();
        liveEntries.clear();
        bar.setContentDescription("Search, button");
        host.searchVisible(false);
        bar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        Runnable followUp = afterClose;
        afterClose = null;
        if (followUp != null) followUp.run();
    }

    /**
     * Reapplies host colours after a theme change. The cursor setter is public only from API 29
     * and is called through reflection. Rows hold colours from when they were built, so an open
     * search rebuilds its results.
     */
    void palette() {
        if (Build.VERSION.SDK_INT >= 29) try {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(host.accent());
            cursor.setSize(dp(2), dp(24));
            TextView.class.getMethod("setTextCursorDrawable", Drawable.class)
                .invoke(input, cursor);
        } catch (Throwable ignored) {
        }
        panelFrost.pageColor(host.background());
        barFrost.pageColor(host.background());
        input.setTextColor(host.primary());
        input.setHintTextColor(host.secondary());
        clear.setTextColor(host.primary());
        if (opened) update();
        bar.invalidate();
        results.invalidate();
    }

    /**
     * Called by the host when a toggle's state changes. The listener is detached before setChecked
     * so the change does not loop back into host.toggle. The switch is enabled again after
     * bindSwitch disabled it, and it is rebound only if its entry is still a match.
     */
    void stateChanged(String key) {
        Switch control = switches.get(key);
        if (control == null) return;
        control.setOnCheckedChangeListener(null);
        control.setChecked(host.checked(key));
        control.setEnabled(true);
        AppSearchIndex.Entry entry = null;
        for (AppSearchIndex.Entry it : matches) {
            if (key.equals(it.key)) { entry = it; break; }
        }
        if (entry != null) bindSwitch(control, entry);
    }

    /**
     * Ignores changes while the host is updating. Otherwise the switch is disabled until
     * stateChanged reports the host's result.
     */
    private void bindSwitch(Switch control, AppSearchIndex.Entry entry) {
        control.setOnCheckedChangeListener((view, checked) -> {
            if (host.updating()) return;
            control.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            control.setEnabled(false);
            host.toggle(entry, checked, control);
        });
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Rebuilds the results for the current query while keeping the rows whose entry id still
     * matches. Example: rows A, B, C with new matches C, D fade out A and B, move C to index 0 and
     * build D at index 1. The pre-draw listener then measures the new height and slides moved
     * rows.
     */
    private void update() {
        // getY includes any translation in progress, so a row interrupted mid-slide starts its
        // next slide from where it is drawn.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            oldTops.put(child, child.getY());
        }
        switches.clear();
        String trimmed = query().trim();
        hasQuery = !trimmed.isEmpty();
        // An empty query clears everything and collapses the panel at once; position() hides the
        // results.
        if (!hasQuery) {
            matches = Collections.emptyList();
            rows.removeAllViews();
            stableRows.clear();
            oldTops.clear();
            results.getOverlay().clear();
            extentVelocity = extentTarget = extent = 0f;
            position();
            tick();
            return;
        }
        // Removes rows without an entry id, such as an earlier empty-state or error message.
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            if (!stableRows.containsValue(rows.getChildAt(i))) rows.removeViewAt(i);
        }
        results.setVisibility(VISIBLE);
        // Live entries from the page are searched together with the index.
        matches = index == null ? Collections.emptyList()
            : index.including(liveEntries).find(trimmed);
        if (index == null || matches.isEmpty()) {
            TextView empty = text(index == null ? "Searching…"
                    : "No results for \"" + trimmed + "\"",
                15, host.secondary());
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), dp(20), dp(16), dp(20));
            rows.addView(empty);
        }
        Set<String> visible = new HashSet<>();
        // Rows whose id is no longer matched are removed. With motion on, they fade out in the
        // overlay over 90 ms so the layout can reflow at once.
        for (AppSearchIndex.Entry entry : matches) visible.add(entry.id);
        for (String id : new ArrayList<>(stableRows.keySet())) {
            if (visible.contains(id)) continue;
            View child = stableRows.remove(id);
            rows.removeView(child);
            if (motion()) {
                results.getOverlay().add(child);
                child.animate().alpha(0f).setDuration(90)
                    .withEndAction(() -> results.getOverlay().remove(child))
                    .start();
            }
        }
        // The empty-state row was appended last, so removing from the front leaves only it.
        if (matches.isEmpty()) {
            stableRows.clear();
            // Keep only the empty-state row, which is not identified by entry id.
            while (rows.getChildCount() > 1) rows.removeViewAt(0);
        }
        // added is both the count of placed rows and the index the next matched row must occupy.
        int added = 0;
        for (AppSearchIndex.Entry entry : matches) {
            View reused = stableRows.get(entry.id);
            if (reused != null) {
                if (rows.indexOfChild(reused) != added) {
                    rows.removeView(reused);
                    rows.addView(reused, added);
                }
                LinearLayout row = (LinearLayout) reused;
                // The body follows an optional icon: index 1 when the row starts with an
                // ImageView, otherwise 0.
                View body = row.getChildAt(row.getChildAt(0) 
                    instanceof ImageView ? 1 : 0);
                ((TextView) ((LinearLayout) body).getChildAt(0))
                    .setText(highlight(entry.title, trimmed));
                // A reused toggle is resynced without firing its listener, and it is rebound only
                // if it is inline and not locked.
                if ("TOGGLE".equals(entry.kind)) {
                    Switch sw = findSwitch(reused);
                    if (sw != null) {
                        sw.setOnCheckedChangeListener(null);
                        sw.setChecked(host.checked(entry.key));
                        if (!host.locked(entry) && host.inline(entry)) {
                            switches.put(entry.key, sw);
                            bindSwitch(sw, entry);
                        }
                    }
                }
                added++;
                continue;
            }

            // A new row holds an optional icon, a body with title and breadcrumb, then a switch
            // (plus a lock) for toggles, a chevron for non-TEXT entries, or nothing for TEXT.
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(64));
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            int icon = getResources().getIdentifier(entry.icon, "drawable",
                activity.getPackageName());
            // ic_ps_info is the icon that collectActions gives live entries, so those rows show no
            // icon.
            boolean hasIcon = icon != 0 && !"ic_ps_info".equals(entry.icon);
            if (hasIcon) {
                ImageView image = new ImageView(activity);
                image.setImageResource(icon);
                image.setColorFilter(host.accent());
                row.addView(image, new LinearLayout.LayoutParams(dp(24), dp(24)));
            }
            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(entry.title, 16, host.primary());
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setText(highlight(entry.title, trimmed));
            body.addView(title);
            TextView breadcrumb = text(entry.breadcrumb, 13, host.secondary());
            breadcrumb.setMaxLines(2);
            body.addView(breadcrumb);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.leftMargin = hasIcon ? dp(12) : 0;
            params.rightMargin = dp(8);
            row.addView(body, params);
            if ("TOGGLE".equals(entry.kind)) {
                boolean locked = host.locked(entry);
                Switch sw = new Switch(activity);
                sw.setChecked(host.checked(entry.key));
                SwitchStyle.apply(sw, host.accent(), host.trackOff(), host.onAccent(), host.secondary());
                // Locked or non-inline toggles show their state but cannot be flipped in place;
                // tapping the row still activates the entry.
                sw.setEnabled(!locked && host.inline(entry));
                sw.setAlpha(locked ? 0.4f : 1f);
                sw.setContentDescription(entry.title + ", " + entry.breadcrumb
                    + ", switch, " + (sw.isChecked() ? "on" : "off"));
                row.addView(sw);
                if (locked) row.addView(text("🔒", 13, host.secondary()));
                else if (host.inline(entry)) {
                    switches.put(entry.key, sw);
                    bindSwitch(sw, entry);
                }
                row.setOnClickListener(v -> activate(entry));
            } else if (!"TEXT".equals(entry.kind)) {
                row.addView(text("›", 26, host.secondary()));
                row.setOnClickListener(v -> activate(entry));
            } else {
                row.setOnClickListener(v -> activate(entry));
            }
            row.setFocusable(true);
            rows.addView(row, added, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            stableRows.put(entry.id, row);
            // Only the first eight new rows fade in, which keeps long result lists cheap.
            if (motion() && added < 8) {
                row.setAlpha(0f);
                row.animate().alpha(1f).setStartDelay(0L).setDuration(120).start();
            }
            added++;
        }
        clear.setVisibility(input.length() > 0 ? VISIBLE : INVISIBLE);
        rows.requestLayout();
        results.requestLayout();
        // Runs once, on the first draw after this update's layout, when new row positions are
        // known.
        rows.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                rows.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!hasQuery) {
                    extent = extentTarget = extentVelocity = 0f;
                    return true;
                }
                // The unconstrained height of rows becomes the target for the results height
                // spring.
                extentTarget = rows.getMeasuredHeight();
                if (!motion()) extent = extentTarget;
                // Slide rows from their previous positions to their new ones.
                for (Map.Entry<View, Float> old 
                        : oldTops.entrySet()) {
                    View child = old.getKey();
                    if (child.getParent() != rows) continue;
                    // Each kept row starts at its old position and animates to 0. New rows have no
                    // recorded top and do not slide.
                    float offset = old.getValue() - child.getTop();
                    child.animate().cancel();
                    child.setTranslationY(offset);
                    if (motion())
                        child.animate().translationY(0f)
                            .setDuration(180).start();
                    else child.setTranslationY(0f);
                }
                oldTops.clear();
                tick();
                return true;
            }
        });
    }

    /**
     * Depth-first search; returns the first Switch found, or null.
     */
    private Switch findSwitch(View view) {
        if (view instanceof Switch) return (Switch) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Switch sw = findSwitch(group.getChildAt(i));
                if (sw != null) return sw;
            }
        }
        return null;
    }

    /**
     * Bolds and colours the first occurrence of each query token. Token positions come from the
     * normalized title and are applied to the original, and any span that would end past the title
     * is skipped.
     */
    private CharSequence highlight(String title, String query) {
        SpannableString text = new SpannableString(title);
        String bareTitle = AppSearchIndex.normal(title);
        for (String token : AppSearchIndex.normal(query).split(" +")) {
            int start = bareTitle.indexOf(token);
            if (start < 0 || start + token.length() > title.length()) continue;
            text.setSpan(new ForegroundColorSpan(host.accent()), start, start
                + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), start,
                start + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * Search closes first. A live action is revealed only if its view is still attached by the
     * time closing has finished; other entries go to host.navigate.
     */
    private void activate(AppSearchIndex.Entry entry) {
        View action = liveActions.get(entry.id);
        if (action != null) {
            // Live actions are revealed on the page once search has closed.
            close(() -> {
                if (action.isAttachedToWindow()) host.reveal(action);
            });
        } else {
            close(() -> host.navigate(entry));
        }
    }

    /**
     * Uses the first non-empty text found depth-first, skipping switches and the "›" chevron. If
     * the view and its children have no text, it falls back to the view's own content description,
     * which may be null.
     */
    private String viewTitle(View view) {
        if (view instanceof TextView && !(view instanceof Switch)) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty() && !"›".equals(text)) return text;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String title = viewTitle(group.getChildAt(i));
                if (title != null) return title;
            }
        }
        CharSequence description = view.getContentDescription();
        return description == null ? null : description.toString();
    }

    private boolean hasSwitch(View view) {
        if (view instanceof Switch) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (hasSwitch(group.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Depth-first scan of the page for actions. This overlay, hidden views and "!" text views are
     * skipped. Each clickable, enabled view without a switch becomes one ACTION entry, and the
     * scan does not descend into it, so nested clickables are not listed twice.
     */
    private void collectActions(View view) {
        if (view == this || !view.isShown()) return;
        if (view instanceof TextView
            && "!".equals(((TextView) view).getText().toString().trim()))
            return;
        if (view.isClickable() && view.isEnabled() && !hasSwitch(view)) {
            String title = viewTitle(view);
            if (title != null && !title.trim().isEmpty()) {
                try {
                    String id = "live:" + System.identityHashCode(view);
                    JSONObject json = new JSONObject();
                    // The page key comes from the activity's "page" intent extra and is empty when
                    // absent. The JSON matches what the Entry constructor reads.
                    String key = activity.getIntent().getStringExtra("page");
                    json.put("id", id);
                    json.put("title", title);
                    json.put("page", key == null ? "" : key);
                    json.put("kind", "ACTION");
                    json.put("breadcrumb", activity.getTitle());
                    json.put("icon", "ic_ps_info");
                    liveEntries.add(new AppSearchIndex.Entry(json));
                    liveActions.put(id, view);
                    return;
                } catch (JSONException ignored) {
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectActions(group.getChildAt(i));
        }
    }

    /**
     * The bar is inset 12dp on each side and grows 20dp per unit of font scale above 1, for
     * example fontScale 1.3 adds 6dp. The results area fills the space between the status bar and
     * the bar without the keyboard; position() clips it for the keyboard.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        bar.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - dp(24)),
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            dp(56) + Math.max(0, Math.round((getResources()
            .getConfiguration().fontScale - 1f) * dp(20))),
            MeasureSpec.EXACTLY));
        resultsHeight = Math.max(1, height - nav - bar.getMeasuredHeight() - dp(44) - status);
        results.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - dp(24)),
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resultsHeight,
            MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bar is laid out at the top, and position() moves it into place with translationY.
        bar.layout(dp(12), 0, getWidth() - dp(12), bar.getMeasuredHeight());
        int y = status + dp(12);
        results.layout(dp(12), y, getWidth() - dp(12), y + resultsHeight);
        extentTarget = hasQuery ? rows.getMeasuredHeight() : 0f;
        render();
    }

    /**
     * Maps the springs to geometry. Example: height 2000, nav 100, 12dp = 36, keyboard 800, bar
     * 168 gives a bar top of 896. The panel's visible bottom is the smaller of the space above the
     * bar and the current extent. Its top is (1 - panel) * bottom, so at panel 0.5 only the lower
     * half shows.
     */
    private void position() {
        if (bar == null) return;
        float keyboardGap = dp(8);
        float barOrigin =
            getHeight() - nav - dp(12) - keyboard - bar.getHeight();
        bar.setTranslationY(barOrigin);
        if (!hasQuery) {
            panelBounds.setEmpty();
            panelFrost.setBounds(panelBounds);
            results.setClipBounds(panelBounds);
            results.invalidateOutline();
            results.setVisibility(INVISIBLE);
            results.viewport(0f, 0f);
            return;
        }
        float bottom =
            Math.min(
                Math.max(0f, barOrigin - keyboardGap - results.getTop()),
                Math.max(0f, extent));
        float top = (1f - Math.max(0f, Math.min(1f, panel))) * bottom;
        panelBounds.set(0, Math.round(top), results.getWidth(), Math.round(bottom));
        // The panel unfolds upwards from its bottom edge as it opens.
        results.setClipBounds(panelBounds);
        panelFrost.setBounds(panelBounds);
        results.invalidateOutline();
        results.viewport(top, bottom);
        // Reaches full opacity once the panel is about 44% unfolded (1 / 2.25).
        results.setAlpha(Math.min(1f,
            Math.max(0f, panel) * 2.25f));
        results.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        // The scrim alpha starts from a base of 184, 82 or 51, picked by AppSurfaces.active and
        // then FrostedSurface.dark, and scales with the open fraction. For example, 82 at fraction
        // 0.5 gives 41.
        paint.setAlpha(Math.round((AppSurfaces.active(activity) ? 184
                : FrostedSurface.dark(activity) ? 82 : 51)
                * clampedFraction()));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The bar hit test uses the current animated pill width, centred, at the bar's translated
        // top.
        float y = event.getY(), x = event.getX();
        float w = bar.widthNow();
        float left = (getWidth() - w) / 2f;
        boolean barHit = y >= bar.getTranslationY()
            && y < bar.getTranslationY() + bar.getHeight()
            && x >= left && x <= left + w;
        // The region a gesture starts in is fixed at ACTION_DOWN and used for its later events.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = y;
            downX = x;
            barGesture = barHit;
            resultsGesture = opened && results.getVisibility() == VISIBLE
                && x >= results.getLeft() && x < results.getRight()
                && y >= results.getTop() + panelBounds.top
                && y < results.getTop() + panelBounds.bottom;
        }
        // Gestures that start inside the visible panel go to the results, scrolling and row taps
        // included, until up or cancel.
        if (resultsGesture) {
            boolean consumed = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                resultsGesture = false;
            return consumed;
        }
        // A touch on the bar during a close reopens search instead of letting it finish.
        if (!opened && isOpen() && barHit
            && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            open();
            return true;
        }
        if (!isOpen()) {
            // While closed, only touches on the bar are handled.
            if (!barHit && !barGesture) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(y - downY) < dp(12)) open();
            return true;
        }
        // Dragging down more than 30dp from the bar closes search.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
            && barGesture && y - downY > dp(30)) {
            close();
            return true;
        }
        boolean resultsHit = results.getVisibility() == VISIBLE && y >= results.getTop()
            + panelBounds.top && y < results.getTop()
            + panelBounds.bottom;
        if (!barHit && !resultsHit) {
            // Outside the bar and panel, a drag of more than 8dp closes search only while the
            // field is empty.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(y - downY) > dp(8) && input.length() == 0) close();
            // A tap outside the bar and the results closes search.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) close();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Touch-down position and the region the current gesture started in, set on ACTION_DOWN.
     */
    private float downY;
    private float downX;
    private boolean barGesture;
    private boolean resultsGesture;

    /**
     * After this, tick, open and doFrame do nothing and the index worker is interrupted. The frost
     * surfaces are released, so the view should not be shown again.
     */
    void dispose() {
        restoreWindow();
        disposed = true;
        Choreographer.getInstance().removeFrameCallback(this);
        main.removeCallbacksAndMessages(null);
        ioExecutor.shutdownNow();
        panelFrost.release();
        barFrost.release();
    }

    /**
     * The bar draws its pill, search icon and label itself. The pill widens from a compact width
     * to the full bar as the search opens, while the input and clear button sit inside it as
     * children.
     */
    private final class Bar extends FrameLayout {
        final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG 
            | Paint.FILTER_BITMAP_FLAG);
        final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG 
            | Paint.FILTER_BITMAP_FLAG);
        final Path clip = new Path();
        final RectF bounds = new RectF();
        final Rect labelInk = new Rect();

        Bar(Context context) {
            super(context);
            label.setTextSize(16f * getResources().getDisplayMetrics()
                .scaledDensity);
            label.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
            // The ink bounds of "Search" centre the label exactly, both vertically and beside the
            // icon.
            label.getTextBounds("Search", 0, 6, labelInk);
            // The pill surface, icon and label are drawn in onDraw.
            setWillNotDraw(false);
            setContentDescription("Search, button");
            setFocusable(true);
            setOnClickListener(v -> open());
        }

        /**
         * Lets barFrost invalidate the bar even though it is not the bar's background.
         */
        @Override protected boolean verifyDrawable(Drawable drawable) {
            return drawable == barFrost || super.verifyDrawable(drawable);
        }

        /**
         * Interpolates between the compact width and the full width. Example: width 1000 with a
         * compact width of 400 gives 700 at fraction 0.5. The compact width is capped 8dp short of
         * the full width.
         */
        float widthNow() {
            float collapsed = Math.min(dp(96) + label.measureText("Search"), getWidth() - dp(8));
            return collapsed + (getWidth() - collapsed) * clampedFraction();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // The input leaves 52dp on each side, for the icon on the left and the clear button on
            // the right.
            input.measure(MeasureSpec.makeMeasureSpec(Math.max(1,
                width - dp(104)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            clear.measure(MeasureSpec.makeMeasureSpec(dp(48),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.EXACTLY));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            input.layout(dp(52), 0, getWidth() - dp(52), getHeight());
            clear.layout(getWidth() - dp(52), 0, getWidth() - dp(4), getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float left = (getWidth() - widthNow()) / 2f;
            bounds.set(left, 0f, getWidth() - left, getHeight());
            float radius = getHeight() / 2f;
            clip.reset();
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            // The frost follows the current pill bounds and radius on every draw.
            barFrost.setBounds(Math.round(bounds.left), 0,
                Math.round(bounds.right), getHeight());
            barFrost.radius(radius);
            barFrost.draw(canvas);
            float icon = dp(20);
            float gap = dp(10);
            float labelLeft = (getWidth() - icon - gap - labelInk.width()) / 2f;
            float labelX = labelLeft + icon + gap - labelInk.left;
            float iconStart = labelLeft + dp(8);
            // The icon moves from beside the centred label to 30dp from the left edge as the bar
            // opens.
            float iconX = iconStart + (dp(30) - iconStart)
                * clampedFraction();
            iconPaint.setColor(host.secondary());
            iconPaint.setAlpha(255);
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(dp(2));
            canvas.drawCircle(iconX, getHeight() / 2f - dp(2), dp(7), iconPaint);
            canvas.drawLine(iconX + dp(5), getHeight() / 2f + dp(3),
                iconX + dp(11), getHeight() / 2f + dp(9), iconPaint);
            iconPaint.setStyle(Paint.Style.FILL);
            label.setColor(host.primary());
            // The label is gone once the bar is a third open, well before the input fades in at
            // 0.38.
            label.setAlpha(Math.round(255 * Math.max(0f, 1f
                - clampedFraction() * 3f)));
            canvas.drawText("Search", labelX, getHeight() / 2f - labelInk.exactCenterY(), label);
        }
    }

    /**
     * Scroll container for rows. Instead of scrolling, rows is translated by -offset within the
     * window [visibleTop, visibleBottom] that position() supplies.
     */
    private final class Viewport extends FrameLayout {
        final OverScroller fling;
        final int slop;
        VelocityTracker tracker;
        float offset;
        float visibleTop;
        float visibleBottom;
        float startY, lastY;
        boolean dragging;

        Viewport(Context context) {
            super(context);
            fling = new OverScroller(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClipChildren(false);
        }

        /**
         * Accepts the flag and does nothing; onMeasure always measures rows at full height.
         */
        void setFillViewport(boolean fill) { }

        /**
         * Re-clamps the scroll offset whenever the visible window changes, for example while the
         * panel folds, so the content never scrolls past its end.
         */
        void viewport(float top, float bottom) {
            visibleTop = top;
            visibleBottom = bottom;
            offset = Math.max(0, Math.min(offset, maxScroll()));
            if (rows != null) rows.setTranslationY(-offset);
        }

        /**
         * Example: rows 1200px tall in an 800px window can scroll 400px; content shorter than the
         * window cannot scroll.
         */
        float maxScroll() {
            return Math.max(0, rows.getHeight() 
                - Math.max(0, visibleBottom - visibleTop));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                MeasureSpec.getSize(heightSpec));
            // Unspecified height gives the full content height, which update() and onLayout use as
            // the extent target.
            rows.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec),
                MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            rows.layout(0, 0, getWidth(), rows.getMeasuredHeight());
            viewport(visibleTop, visibleBottom);
        }

        /**
         * A touch is taken from the rows only after it moves past the touch slop, so taps still
         * reach the rows. Touch-down also stops any fling.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = lastY = event.getY();
                    dragging = false;
                    fling.abortAnimation();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getY() - startY) > slop) {
                        dragging = true;
                        lastY = event.getY();
                        return true;
                    }
                    break;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (tracker == null) tracker = VelocityTracker.obtain();
            tracker.addMovement(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A finger moving up increases the offset, clamped to 0 through maxScroll.
                    offset = Math.max(0, Math.min(maxScroll(),
                        offset + lastY - event.getY()));
                    lastY = event.getY();
                    viewport(visibleTop, visibleBottom);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On lift the fling starts from the tracked velocity, negated to match the
                    // offset direction and bounded by maxScroll; computeScroll then drives it. On
                    // cancel there is no fling.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        tracker.computeCurrentVelocity(1000);
                        fling.fling(0, Math.round(offset), 0,
                            Math.round(-tracker.getYVelocity()), 0, 0, 0,
                            Math.round(maxScroll()));
                        postInvalidateOnAnimation();
                    }
                    tracker.recycle();
                    tracker = null;
                    dragging = false;
                    return true;
            }
            return true;
        }

        /**
         * Runs during drawing, and each fling step asks for another frame until the scroller
         * finishes.
         */
        @Override
        public void computeScroll() {
            if (fling.computeScrollOffset()) {
                offset = fling.getCurrY();
                viewport(visibleTop, visibleBottom);
                postInvalidateOnAnimation();
            }
        }

        /**
         * Accessibility scrolling moves one visible page forward or back, clamped to the scroll
         * range.
         */
        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
                return super.performAccessibilityAction(action, arguments);
            offset = Math.max(0, Math.min(maxScroll(), offset
                + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1)
                * (visibleBottom - visibleTop)));
            viewport(visibleTop, visibleBottom);
            invalidate();
            return true;
        }
    }
}
