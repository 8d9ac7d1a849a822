/*
 * Builds and shows a parchment-scroll dialog that invites the user to join a paid membership, to
 * verify one, or to celebrate a verified one, picked by state 0, 1 or 2. open() assembles a
 * SinglePage with a seal, title, status pill, scrolling paragraphs, a main button and, in state 0,
 * an unlock link. The page sits inside a ScrollPanel that draws the parchment and its rods, and a
 * ScrollDialog hosts the panel. After layout the panel rolls open, and every dismissal rolls it
 * shut before any deferred button action runs. Button actions go to join(), which opens the join
 * page in a browser, or login(), which refreshes an existing session or starts browser sign-in and
 * later reopens this dialog with the result.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * Static-only holder for the dialog and its helpers; the private constructor blocks instances.
 */
final class PatronPaper {
    /**
     * Target of the browsable view intent that join() starts.
     */
    static final String JOIN_URL = "https://www.patreon.com/checkout/ExampleCreator?rid=00000000&vanity=00000000";

    private PatronPaper() {
    }

    /**
     * State 0 invites, 1 offers verification and 2 celebrates; any other value gets the plain
     * title and state 0's paragraphs and button. A null message, or one equal to the default
     * membership message, is replaced by per-state status text. Nothing is shown when the activity
     * is finishing or destroyed.
     */
    static void open(Activity activity, final int state, final String message) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // dark picks the ink palette below; amoled switches the panel to its black surface and
        // turns off the window blur.
        boolean dark = FrostedSurface.dark(activity);
        boolean amoled = AppSurfaces.active(activity);
        int ink = dark ? 0xfff1dfbd : 0xff493220;
        int muted = dark ? 0xffd5c19f : 0xff644a31;
        // Pixel density that every dp() call here multiplies by.
        float dp = activity.getResources().getDisplayMetrics().density;
        ScrollDialog dialog = new ScrollDialog(activity);
        SinglePage page = new SinglePage(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView close = text(activity, "×", 26, muted, false);
        close.setGravity(Gravity.CENTER);
        AppCloseButton.style(close);
        close.setContentDescription("Close");
        // Routed through the overridden dismiss(), so the panel rolls shut before the window goes
        // away.
        close.setOnClickListener(clicked -> dialog.dismiss());
        // Only the completed state gets the gold seal, which can play the sparkle animation.
        WaxSeal seal = new WaxSeal(activity, state == 2);
        LinearLayout.LayoutParams sealParams = new LinearLayout.LayoutParams(dp(dp, 56),
                dp(dp, 56));
        sealParams.gravity = Gravity.CENTER;
        page.addView(seal, sealParams);
        String titleText = state == 2 ? "✨ Quest Complete!"
                : state == 1 ? "Welcome back!"
                : "📜 A Quest for the Kind-Hearted";
        TextView title;
        // States 0 and 2 use custom views that draw their leading emoji themselves, so titleText
        // is used only by the plain branch, for example "Welcome back!" when state is 1.
        if (state == 0) {
            title = new QuestTitle(activity, ink);
        } else if (state == 2) {
            title = new CompleteTitle(activity, ink);
        } else {
            title = text(activity, titleText, 24, ink, true);
        }
        // Serif bold overrides the sans typeface that text() set, including on the two custom
        // title views.
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        page.addView(title);
        // SinglePage reads title, status, bodyScroll, paragraphs and main when it measures, so
        // these must be set before the dialog is shown; unlock may stay null.
        page.title = title;
        // Example: state 0 with the default membership message shows "No paid membership found…",
        // while state 0 with a stored refresh error shows that error verbatim.
        String statusText = message == null || message.equals(PatronAccess.membershipMessage(activity))
                ? state == 2 ? "Patron verified" : state == 1
                ? "Ready to check membership"
                : "No paid membership found. Choose the paid tier to unlock." : message;
        TextView status = text(activity, statusText, 14, dark ? 0xffedc78d : 0xff805a2e, true);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        status.setPadding(dp(dp, 12), dp(dp, 7), dp(dp, 12), dp(dp, 7));
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setCornerRadius(dp(dp, 18));
        statusBg.setColor(dark ? 0x344e3b27 : 0x1870482f);
        status.setBackground(statusBg);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.CENTER;
        page.addView(status, statusParams);
        page.status = status;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Kept so SinglePage can resize each paragraph and its gap while fitting the page to the
        // screen.
        page.paragraphs = body;
        String[] paragraphs = state == 2 ? new String[]{
                "Thank you for supporting Pixel Suite. Your Patreon features are ready."
        } : state == 1 ? new String[]{
                "Joined? Tap Unlock to confirm your paid Patreon membership."
        } : new String[]{
                "Pixel Suite is built by one person, in spare hours, out of love for Pixel phones.",
                "The Google apps tools (call recording, an ad-free Google feed and the system-wide ad blocker) are unlocked for patrons. Every bit of support goes straight back into the app: keeping up with Android and Google app updates, fixing what they break, and building new features.",
                "Pixel Suite has no ads or trackers. Account and payment details are used only to verify your unlock.",
                "Join on Patreon to unlock the Patreon features, and thank you for keeping the project alive. 💙"
        };

        // The 15sp size and line spacing set here are reapplied by arrangeForScale on every
        // measure, which may drop the size to 14sp.
        for (String paragraphText : paragraphs) {
            TextView paragraph = text(activity, paragraphText, 15, muted, false);
            paragraph.setLineSpacing(0f, 1.3f);
            // The four-paragraph invite reads left-aligned; the single sentence of states 1 and 2
            // is centred.
            paragraph.setGravity(state == 0 ? Gravity.START : Gravity.CENTER);
            body.addView(paragraph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Only the paragraphs sit in this ScrollView, so when SinglePage caps its height the
        // title, status and buttons stay fixed while the body scrolls.
        ScrollView bodyScroll = new ScrollView(activity);
        bodyScroll.setFillViewport(false);
        bodyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bodyScroll.setVerticalScrollBarEnabled(false);
        bodyScroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        ToastMotion.watchScroll(bodyScroll);
        page.addView(bodyScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        page.bodyScroll = bodyScroll;

        // A LinearLayout rather than a plain button so that an icon can sit before the label in
        // state 0.
        LinearLayout button = new LinearLayout(activity);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(dp, 52));
        button.setPadding(dp(dp, 18), 0, dp(dp, 18), 0);
        int buttonInk = dark ? 0xff302016 : 0xfffff1d5;
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setCornerRadius(dp(dp, 28));
        buttonBg.setColor(dark ? 0xffdec18c : 0xff70482f);
        button.setBackground(buttonBg);

        if (state == 0) {
            // The drawable is looked up by name; an identifier of 0 means it is absent, and the
            // button then shows only its label.
            int brand = activity.getResources().getIdentifier("brand_patreon", "drawable", activity.getPackageName());
            if (brand != 0) {
                ImageView icon = new ImageView(activity);
                // mutate() gives this drawable its own state, so the tint does not reach other
                // users of the same resource.
                Drawable drawable = activity.getResources().getDrawable(brand, activity.getTheme()).mutate();
                drawable.setTint(buttonInk);
                icon.setImageDrawable(drawable);
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(dp, 22), dp(dp, 24));
                iconParams.rightMargin = dp(dp, 10);
                button.addView(icon, iconParams);
            }
        }

        String buttonLabel = state == 2 ? "Let's go" : state == 1 ? "Unlock" : "Join on Patreon";
        button.addView(text(activity, buttonLabel, 17, buttonInk, true));
        button.setContentDescription(buttonLabel);
        button.setClickable(true);
        button.setFocusable(true);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(dp, 52));
        buttonParams.topMargin = dp(dp, 20);
        page.addView(button, buttonParams);
        page.main = button;
        // closeWith stores the action and runs it only after the roll-up finishes and the window
        // is dismissed. State 2 just closes. State 0 saves the join_return flag before it leaves
        // for the browser.
        button.setOnClickListener(clicked -> dialog.closeWith(() -> {
            if (state == 2) {
                return;
            }
            if (state == 1) {
                login(activity);
            } else {
                PatronAccess.prefs(activity).edit().putBoolean("join_return", true).apply();
                join(activity);
            }
        }));

        // The secondary link exists only in the invite state and goes straight to sign-in.
        if (state == 0) {
            TextView unlock = text(activity, "Already a patron? Unlock", 14, ink, true);
            unlock.setGravity(Gravity.CENTER);
            unlock.setMinHeight(dp(dp, 48));
            page.addView(unlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            page.unlock = unlock;
            unlock.setOnClickListener(clicked -> dialog.closeWith(() -> login(activity)));
        }

        // The close button overlays the page at top right; the 25dp margins place it inside the
        // 13dp parchment inset and clear of the top rod.
        ScrollPanel panel = new ScrollPanel(activity, dark, amoled);
        panel.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(dp, 48), dp(dp, 48),
                Gravity.TOP | Gravity.RIGHT);
        closeParams.topMargin = dp(dp, 25);
        closeParams.rightMargin = dp(dp, 25);
        panel.addView(close, closeParams);
        dialog.panel = panel;

        // Starts with 16dp margins per side. Example: 1080px wide at density 2.75 gives 1080 − 88
        // = 992px, or 1080 − 66 = 1014px when widened.
        int width = activity.getResources().getDisplayMetrics().widthPixels - dp(dp, 32);
        // If the page at full spacing is taller than the usable height, the width grows to 12dp
        // margins per side, so the text wraps into fewer lines.
        if (page.naturalHeightForWidth(width) > availableHeight(activity)) {
            width = activity.getResources().getDisplayMetrics().widthPixels - dp(dp, 24);
        }

        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Window animations are turned off because the panel plays its own roll-open and
            // roll-shut.
            window.setWindowAnimations(0);
            window.setBackgroundDrawable(new ColorDrawable(0));
            // The chosen width and a wrap-content height are applied after show(), once the window
            // exists.
            AppPanelBounds.fit(activity, window, width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            AppSurfaces.dim(window, 0.56f);
            if (FrostedSurface.blurEnabled(activity) && !amoled) {
                // Blur behind the dialog where the platform offers it; ignored otherwise.
                try {
                    WindowManager.LayoutParams params = window.getAttributes();
                    // The method is found by reflection. If it is missing or fails, the exception
                    // lands before FLAG_BLUR_BEHIND is added, so the window keeps its attributes
                    // unchanged.
                    params.getClass().getMethod("setBlurBehindRadius", int.class)
                            .invoke(params, dp(dp, 20));
                    params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                    window.setAttributes(params);
                } catch (Exception ignored) {
                }
            }
        }

        // Posted so the roll starts after the panel has been measured and laid out. The activity
        // is checked again because it may have finished in between.
        panel.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The seal's sparkle waits for the end of the roll-open, so the two animations
                // play one after the other.
                panel.reveal(true, new Runnable() {
                    @Override
                    public void run() {
                        if (state == 2) {
                            seal.celebrate();
                        }
                    }
                });
            }
        });
    }

    /**
     * Single switch read by the seal, the panel and the dialog to choose animated or instant
     * changes.
     */
    static boolean motion(Context context) {
        return AppMotion.enabled(context);
    }

    /**
     * A generic web address is resolved to find the default browser. If it resolves to the system
     * "android" package, which is the chooser, no package is set. Otherwise the join intent is
     * pinned to that browser, so only that package can receive it.
     */
    static void join(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(JOIN_URL))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(probe,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved != null && resolved.activityInfo != null && !"android".equals(resolved.activityInfo.packageName)) {
            intent.setPackage(resolved.activityInfo.packageName);
        }
        try {
            // Any launch failure, including when no activity is found, becomes a short toast
            // instead of a crash.
            activity.startActivity(intent);
        } catch (Exception exception) {
            AppToast.makeText(activity, "Open the Pixel Suite paid tier in your browser.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With a session, the membership is refreshed and the dialog reopens with the outcome. A
     * stored refresh error wins and shows in state 0, an unlocked membership gives state 2, and
     * anything else gives state 0 with the default message, which open() turns into the "No paid
     * membership found" text. Without a session, browser sign-in starts.
     */
    static void login(Activity activity) {
        if (PatronAccess.hasSession(activity)) {
            AppToast.makeText(activity, "Checking Patreon membership…", Toast.LENGTH_SHORT).show();
            PatronAccess.refresh(activity, new Runnable() {
                @Override
                public void run() {
                    // The refresh callback can arrive after the user has left, so a dead activity
                    // gets no dialog.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    String error = PatronAccess.prefs(activity).getString("refresh_error", null);
                    if (error != null) {
                        open(activity, 0, error);
                    } else if (PatronAccess.unlocked()) {
                        open(activity, 2, null);
                    } else {
                        open(activity, 0, PatronAccess.membershipMessage(activity));
                    }
                }
            });
            return;
        }
        authorize(activity);
    }

    /**
     * Shows a long toast and stops when sign-in is not configured. Otherwise it saves a fresh
     * nonce and the login time, then opens the sign-in page with that nonce as the state parameter
     * and the device identifier.
     */
    private static void authorize(Activity activity) {
        if (!PatronAccess.configured()) {
            AppToast.makeText(activity, "Patreon sign-in is being set up.", Toast.LENGTH_LONG).show();
            return;
        }
        String nonce = PatronAccess.random();
        // commit() writes synchronously, so the nonce is on disk before the app hands off to the
        // browser.
        PatronAccess.prefs(activity).edit().putString("nonce", nonce)
                .putLong("login_at", System.currentTimeMillis()).commit();
        Uri uri = Uri.parse("https://patron-unlock.example/login").buildUpon()
                .appendQueryParameter("state", nonce)
                .appendQueryParameter("device", PatronAccess.device(activity)).build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception exception) {
            AppToast.makeText(activity, "Open a browser to sign in with Patreon.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rounds to the nearest pixel; for example 56dp at density 2.75 gives 154px.
     */
    private static int dp(float density, float value) {
        return Math.round(value * density);
    }

    /**
     * Creates an unattached TextView in sans-serif at the given sp size, colour and weight;
     * callers attach it themselves.
     */
    private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Uses the visible display frame, which excludes system bars and the keyboard, and falls back
     * to the full screen height when the frame is still empty. It subtracts 48dp and never returns
     * less than 1. Example: a 2400px frame at density 3 gives 2400 − 144 = 2256.
     */
    private static int availableHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return Math.max(1, (frame.height() > 0 ? frame.height()
                : activity.getResources().getDisplayMetrics().heightPixels)
                - dp(activity.getResources().getDisplayMetrics().density, 48));
    }

    /**
     * rolling is true while the roll-shut runs, closed is true once the window is dismissed, and
     * after holds the action to run once the dialog has closed.
     */
    private static final class ScrollDialog extends Dialog {
        ScrollPanel panel;
        Runnable after;
        boolean rolling;
        boolean closed;

        ScrollDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        /**
         * Ignored while rolling or after closing, so the stored action can neither be replaced
         * mid-roll nor run twice.
         */
        void closeWith(Runnable callback) {
            if (rolling || closed) {
                return;
            }
            after = callback;
            dismiss();
        }

        @Override
        public void dismiss() {
            if (closed || rolling) {
                return;
            }
            // With no panel, a window that is not showing, or motion disabled, the dialog closes
            // at once with no roll.
            if (panel == null || !isShowing() || !motion(getContext())) {
                finishClose();
                return;
            }
            rolling = true;
            // The panel is disabled during the roll-up.
            panel.setEnabled(false);
            panel.reveal(false, new Runnable() {
                @Override
                public void run() {
                    finishClose();
                }
            });
        }

        @Override
        public void cancel() {
            dismiss();
        }

        /**
         * The closed guard makes this run once. The action is cleared before it runs, so a
         * re-entrant call cannot fire it a second time. It runs after super.dismiss(), so any
         * dialog it opens appears after this one is gone.
         */
        private void finishClose() {
            if (closed) {
                return;
            }
            closed = true;
            super.dismiss();
            Runnable next = after;
            after = null;
            if (next != null) {
                next.run();
            }
        }
    }

    /**
     * Vertical page that tightens its spacing and text until it fits the available height, and as
     * a last resort caps the paragraph scroller.
     */
    private static final class SinglePage extends LinearLayout {
        TextView title;
        TextView status;
        ScrollView bodyScroll;
        LinearLayout paragraphs;
        View main;
        TextView unlock;

        SinglePage(Context context) {
            super(context);
        }

        /**
         * Calls super.onMeasure directly, skipping the fitting in onMeasure, to get the
         * unconstrained height at full spacing for a given exact width.
         */
        int naturalHeightForWidth(int width) {
            arrangeForScale(1f, 15);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.UNSPECIFIED);
            return getMeasuredHeight();
        }

        /**
         * Assumes the view's params are LinearLayout.LayoutParams, which holds for children of
         * this page and of the paragraphs column.
         */
        private void gap(View view, int pixels) {
            ((LayoutParams) view.getLayoutParams()).topMargin = pixels;
        }

        /**
         * Padding stays fixed and only the gaps scale; for example, scale 0.8 gives the title a
         * 9.6dp gap. The ScrollView height is reset to wrap-content so a cap from an earlier pass
         * does not carry over.
         */
        private void arrangeForScale(float scale, int paragraphSp) {
            float density = getResources().getDisplayMetrics().density;
            setPadding(dp(density, 41), dp(density, 37), dp(density, 41), dp(density, 33));
            gap(title, dp(density, 12 * scale));
            gap(status, dp(density, 14 * scale));
            gap(bodyScroll, dp(density, 16 * scale));
            gap(main, dp(density, 20 * scale));
            if (unlock != null) {
                gap(unlock, dp(density, 14 * scale));
            }
            for (int i = 0; i < paragraphs.getChildCount(); i++) {
                TextView paragraph = (TextView) paragraphs.getChildAt(i);
                paragraph.setTextSize(paragraphSp);
                paragraph.setLineSpacing(0f, 1.3f);
                gap(paragraph, i == 0 ? 0 : dp(density, 10 * scale));
            }
            bodyScroll.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An unspecified height spec reports size 0, and the usable window height is used
            // instead.
            int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (maximumHeight <= 0) {
                maximumHeight = availableHeight((Activity) getContext());
            }
            // Each scale is tried at 15sp, and the first one whose unconstrained height fits is
            // kept.
            float[] scales = {1f, .9f, .8f, .7f};
            boolean compact = false;
            for (float scale : scales) {
                arrangeForScale(scale, 15);
                super.onMeasure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
                if (getMeasuredHeight() <= maximumHeight) {
                    compact = true;
                    break;
                }
            }
            // Next, scale 0.7 with 14sp paragraphs.
            if (!compact) {
                arrangeForScale(.7f, 14);
                super.onMeasure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
                compact = getMeasuredHeight() <= maximumHeight;
            }
            // If it is still too tall, the ScrollView gets whatever height the other rows leave.
            // Example: a limit of 1800px and a 2100px page with a 1300px body leave 800px of other
            // rows, so the body is capped at 1000px.
            if (!compact) {
                int chrome = getMeasuredHeight() - bodyScroll.getMeasuredHeight();
                bodyScroll.getLayoutParams().height = Math.max(0, maximumHeight - chrome);
            }
            // The final pass measures against the limit with AT_MOST, which settles this view's
            // measured size.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maximumHeight,
                    MeasureSpec.AT_MOST));
        }
    }

    private static final class QuestTitle extends TextView {
        final Paint symbol = new Paint(Paint.ANTI_ALIAS_FLAG);

        QuestTitle(Activity activity, int ink) {
            super(activity);
            setText("A Quest for the\nKind-Hearted");
            setTextSize(24);
            setTextColor(ink);
            setContentDescription(getText());
            symbol.setColor(ink);
            symbol.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Layout layout = getLayout();
            if (layout == null || layout.getLineCount() == 0) {
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            getPaint().setColor(getCurrentTextColor());
            for (int line = 0; line < layout.getLineCount(); line++) {
                // Each line's text is cut from the layout, with its newline removed so it is not
                // drawn as a glyph.
                String value = getText().subSequence(layout.getLineStart(line), layout.getLineEnd(line))
                        .toString().replace("\n", "");
                canvas.drawText(value, getCompoundPaddingLeft() + layout.getLineLeft(line)
                        + (line == 0 ? 2f * density : 0f),
                        getExtendedPaddingTop() + layout.getLineBaseline(line), getPaint());
            }
            String icon = "📜";
            symbol.setTextSize(getTextSize());
            // The emoji sits its own width plus 6dp to the left of the first line's left edge, on
            // that line's baseline.
            canvas.drawText(icon, getCompoundPaddingLeft() + layout.getLineLeft(0)
                    - symbol.measureText(icon) - density * 6f,
                    getExtendedPaddingTop() + layout.getLineBaseline(0), symbol);
        }
    }

    /**
     * Draws the normal text and adds a sparkle glyph left of the first line. The content
     * description includes the glyph because the glyph is not part of the text.
     */
    private static final class CompleteTitle extends TextView {
        final Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);

        CompleteTitle(Activity activity, int ink) {
            super(activity);
            setText("Quest Complete!");
            setTextSize(24);
            setTextColor(ink);
            setContentDescription("✨ Quest Complete!");
            star.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            star.setColor(ink);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Layout layout = getLayout();
            if (layout == null || layout.getLineCount() == 0) {
                return;
            }
            String glyph = "✨";
            star.setTextSize(getTextSize());
            canvas.drawText(glyph, getCompoundPaddingLeft() + layout.getLineLeft(0)
                            - star.measureText(glyph)
                            - getResources().getDisplayMetrics().density * 6f,
                    getExtendedPaddingTop() + layout.getLineBaseline(0), star);
        }
    }

    /**
     * Red wax seal with a star, drawn in an 88-unit square centred at 44,44 and scaled to the
     * view's smaller side.
     */
    private static final class WaxSeal extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path wax = new Path();
        final Path star = new Path();
        final boolean gold;
        ValueAnimator sparkle;
        float burst = 1f;

        WaxSeal(Context context, boolean gold) {
            super(context);
            this.gold = gold;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // 64 outline points at radius 27 ± 1.3. sin(i·π/4) repeats every 8 points, which gives
            // the rim 8 bumps.
            for (int i = 0; i < 64; i++) {
                double angle = Math.PI * 2d * i / 64d;
                float radius = 27f + (float) Math.sin(i * Math.PI / 4d) * 1.3f;
                float x = 44f + radius * (float) Math.cos(angle);
                float y = 44f + radius * (float) Math.sin(angle);
                if (i == 0) {
                    wax.moveTo(x, y);
                } else {
                    wax.lineTo(x, y);
                }
            }
            wax.close();
            // 10 vertices alternate between radius 12 and 5.3, starting straight up at −π/2 and
            // stepping π/5, which makes a five-pointed star.
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2d + Math.PI * i / 5d;
                float radius = i % 2 == 0 ? 12f : 5.3f;
                float x = 44f + radius * (float) Math.cos(angle);
                float y = 44f + radius * (float) Math.sin(angle);
                if (i == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
        }

        /**
         * Does nothing when motion is disabled, so burst stays 1 and no sparkles are drawn.
         * Otherwise burst runs from 0 to 1 over 1000ms and decelerates.
         */
        void celebrate() {
            if (!motion(getContext())) {
                return;
            }
            burst = 0f;
            sparkle = ValueAnimator.ofFloat(0f, 1f);
            sparkle.setDuration(1000);
            sparkle.setInterpolator(new DecelerateInterpolator());
            sparkle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    burst = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            sparkle.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Example: a 56dp seal at density 3 is 168px, so the scale is 168/88 ≈ 1.91.
            float scale = Math.min(getWidth(), getHeight()) / 88f;
            canvas.save();
            canvas.scale(scale, scale);
            if (gold) {
                paint.setShader(new RadialGradient(44f, 44f, 43f, new int[]{
                        0x66f3d36c, 0x00f3d36c
                }, null, Shader.TileMode.CLAMP));
                canvas.drawCircle(44f, 44f, 43f, paint);
                paint.setShader(null);
            }
            // A translucent copy of the wax path, shifted 2 units down, draws the drop shadow
            // under the body.
            paint.setColor(0x40341a16);
            canvas.save();
            canvas.translate(0f, 2f);
            canvas.drawPath(wax, paint);
            canvas.restore();
            paint.setShader(new LinearGradient(20f, 17f, 66f, 72f, new int[]{
                    0xffa73638, 0xff731c25, 0xff51151c
            }, null, Shader.TileMode.CLAMP));
            canvas.drawPath(wax, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f);
            paint.setColor(0xffbc5553);
            canvas.drawCircle(44f, 43f, 22f, paint);
            paint.setColor(0xff4f121a);
            canvas.drawCircle(44f, 45f, 20.5f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff4c1119);
            canvas.save();
            canvas.translate(0f, 1f);
            canvas.drawPath(star, paint);
            canvas.restore();
            paint.setColor(gold ? 0xffefcb79 : 0xffd17b6d);
            canvas.drawPath(star, paint);
            // Draws 8 crosses at 45° steps that move out from 26 to 41 units while alpha falls
            // from 230 to 0 and the arms shrink from 3 to 1.5 units. Example: burst 0.5 gives
            // distance 33.5, alpha 115 and half-length 2.25.
            if (gold && burst < 1f) {
                paint.setColor(0xffffde80);
                paint.setAlpha(Math.round((1f - burst) * 230f));
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * i / 4d;
                    float distance = 26f + burst * 15f;
                    float x = 44f + distance * (float) Math.cos(angle);
                    float y = 44f + distance * (float) Math.sin(angle);
                    float length = 1.5f + (1f - burst) * 1.5f;
                    canvas.drawRect(x - length, y - .6f, x + length, y + .6f, paint);
                    canvas.drawRect(x - .6f, y - length, x + .6f, y + length, paint);
                }
                // The paint is reused on every draw, so alpha goes back to opaque.
                paint.setAlpha(255);
            }
            canvas.restore();
        }

        /**
         * A running sparkle is cancelled when the seal leaves the window.
         */
        @Override
        protected void onDetachedFromWindow() {
            if (sparkle != null) {
                sparkle.cancel();
            }
            super.onDetachedFromWindow();
        }
    }

    /**
     * Parchment panel that opens from its centre. amount 0 is fully rolled and 1 is fully open;
     * top() and bottom() turn it into the rod positions, and drawing plus child clipping follow
     * them.
     */
    private static final class ScrollPanel extends FrameLayout {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint detail = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint grain = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean dark;
        boolean black;
        final float density;
        final Path edge = new Path();
        final RectF bounds = new RectF();
        float amount;
        ValueAnimator roll;
        Shader rodShader;
        float[] specks;

        ScrollPanel(Context context, boolean dark, boolean black) {
            super(context);
            AppSurfaces.watch(this);
            this.dark = dark;
            this.black = black;
            density = getResources().getDisplayMetrics().density;
            setWillNotDraw(false);
            setClipChildren(false);
            // With motion the panel starts rolled shut and stays invisible until reveal(true);
            // without motion it is open at once.
            amount = motion(context) ? 0f : 1f;
            grain.setStrokeWidth(0.65f * density);
            // Colour 0 is fully transparent, which hides the grain on the black surface.
            grain.setColor(black ? 0 : dark ? 0x188e7956 : 0x217b572d);
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(2.4f * density);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is limited to the usable window height, or to the parent's size if that
            // is smaller and non-zero.
            int maximum = availableHeight((Activity) getContext());
            int requested = MeasureSpec.getSize(heightMeasureSpec);
            maximum = requested > 0 ? Math.min(maximum, requested) : maximum;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maximum,
                    MeasureSpec.AT_MOST));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // 800 speck points (x,y pairs) are rebuilt on each size change. The fixed seed repeats
            // the same pattern each time. x stays inside a 14dp side inset and y spans the full
            // height.
            specks = new float[1600];
            Random random = new Random(416L);
            for (int i = 0; i < specks.length; i += 2) {
                specks[i] = 14f * density
                        + random.nextFloat() * Math.max(1f, width - 28f * density);
                specks[i + 1] = random.nextFloat() * height;
            }
            fill.setShader(new LinearGradient(0f, 0f, width, height, dark ? new int[]{
                    black ? 0xff000000 : 0xff4c3c2a,
                    black ? 0xff000000 : 0xff34291e,
                    black ? 0xff000000 : 0xff463522
            } : new int[]{0xffdfc08d, 0xffffedc9, 0xffead0a0}, new float[]{0f, .5f, 1f},
                    Shader.TileMode.CLAMP));
            rim.setShader(new LinearGradient(0f, 0f, 0f, height, new int[]{
                            0x30ffffff, 0x12ffffff, 0x0cffffff, 0x16ffffff
                    }, new float[]{0f, .35f, .75f, 1f},
                    Shader.TileMode.CLAMP));
            // The outline is inset 13dp. The top edge is straight, the right side wobbles by
            // ±1.3dp every 13dp going down, and the left side wobbles going back up. wave keeps
            // counting, so the two sides differ.
            float inset = 13f * density;
            float left = inset;
            float right = width - inset;
            float upper = inset;
            float lower = height - inset;
            edge.reset();
            int wave = 0;
            edge.moveTo(left, upper);
            edge.lineTo(right, upper);
            for (float y = upper + 8f * density; y < lower; y += 13f * density) {
                wave++;
                edge.lineTo(right + (float) Math.sin(wave * 1.9d) * 1.3f * density, y);
            }
            edge.lineTo(right, lower);
            edge.lineTo(left, lower);
            for (float y = lower - 8f * density; y > upper; y -= 13f * density) {
                wave++;
                edge.lineTo(left + (float) Math.sin(wave * 1.6d) * 1.3f * density, y);
            }
            edge.close();
            // The gradient spans −7dp to 7dp around zero, matching the rod, which is drawn after
            // translating to its centre line.
            rodShader = new LinearGradient(0f, -7f * density, 0f, 7f * density,
                    dark ? new int[]{
                            black ? 0xff161616 : 0xff5b4129,
                            black ? 0xff1a1a1a : 0xffb49262,
                            black ? 0xff161616 : 0xff49321f
                    } : new int[]{0xff957044, 0xffffe5ae, 0xffaf824b},
                    new float[]{0f, .43f, 1f}, Shader.TileMode.CLAMP);
        }

        /**
         * A previous roll loses its listeners before it is cancelled, because cancel() also fires
         * onAnimationEnd and would otherwise run the old after. The new roll starts from the
         * current amount, so reversing mid-roll continues smoothly. Without motion, the panel
         * jumps to the end and runs after synchronously.
         */
        void reveal(boolean open, final Runnable after) {
            if (roll != null) {
                roll.removeAllListeners();
                roll.cancel();
            }
            if (!motion(getContext())) {
                amount = open ? 1f : 0f;
                invalidate();
                if (after != null) {
                    after.run();
                }
                return;
            }
            roll = ValueAnimator.ofFloat(amount, open ? 1f : 0f);
            roll.setDuration(450);
            roll.setInterpolator(new DecelerateInterpolator(1.6f));
            roll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    amount = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            roll.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // roll is cleared before after runs.
                    roll = null;
                    if (after != null) {
                        after.run();
                    }
                }
            });
            roll.start();
        }

        /**
         * Moves from the centre at amount 0 to the 13dp inset at 1. Example: height 1000 at
         * density 2 and amount 0.5 gives 500 − 474 × 0.5 = 263.
         */
        private float top() {
            return getHeight() / 2f - (getHeight() / 2f - 13f * density) * amount;
        }

        private float bottom() {
            return getHeight() / 2f + (getHeight() / 2f - 13f * density) * amount;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The black surface setting is checked on every draw; when it changes, the grain
            // colour updates and onSizeChanged rebuilds the shaders at the current size.
            boolean nextBlack = AppSurfaces.active(getContext());
            if (nextBlack != black) {
                black = nextBlack;
                grain.setColor(black ? 0 : dark ? 0x188e7956 : 0x217b572d);
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            }
            super.onDraw(canvas);
            canvas.save();
            // Everything the panel itself draws is clipped to the band between the rods.
            canvas.clipRect(0f, top(), getWidth(), bottom());
            canvas.drawPath(edge, fill);
            canvas.save();
            // Specks are clipped to the ragged outline so none show beyond the parchment edge.
            canvas.clipPath(edge);
            if (specks != null) {
                canvas.drawPoints(specks, grain);
            }
            canvas.restore();
            detail.setShader(null);
            detail.setStyle(Paint.Style.STROKE);
            detail.setStrokeWidth(5f * density);
            detail.setColor(dark ? 0x50503922 : 0x40784b21);
            canvas.drawPath(edge, detail);
            detail.setStrokeWidth(density);
            detail.setColor(dark ? 0xff796044 : 0xffbc935e);
            canvas.drawPath(edge, detail);
            detail.setStyle(Paint.Style.FILL);
            // Only the black surface gets the three-stroke rim, drawn wide to narrow with rising
            // alpha.
            if (black) {
                rim.setStrokeWidth(3.2f * density);
                rim.setAlpha(45);
                canvas.drawPath(edge, rim);
                rim.setStrokeWidth(1.8f * density);
                rim.setAlpha(85);
                canvas.drawPath(edge, rim);
                rim.setStrokeWidth(0.8f * density);
                rim.setAlpha(150);
                canvas.drawPath(edge, rim);
            }
            canvas.restore();
        }

        /**
         * Children are clipped 13dp in from the sides and 5dp inside the rods, so content is
         * revealed as the panel unrolls. Both rods are drawn after the children so they cover the
         * content's edges.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            canvas.save();
            canvas.clipRect(13f * density, top() + 5f * density, getWidth() - 13f * density,
                    bottom() - 5f * density);
            super.dispatchDraw(canvas);
            canvas.restore();
            rod(canvas, top());
            rod(canvas, bottom());
        }

        /**
         * A 14dp-tall rounded bar inset 9dp, with 8dp-radius knobs centred 10dp from each side and
         * 4dp rings on the knobs, all shaded by rodShader.
         */
        private void rod(Canvas canvas, float y) {
            canvas.save();
            canvas.translate(0f, y);
            float radius = 7f * density;
            detail.setStyle(Paint.Style.FILL);
            detail.setShader(rodShader);
            bounds.set(9f * density, -radius, getWidth() - 9f * density, radius);
            canvas.drawRoundRect(bounds, radius, radius, detail);
            canvas.drawCircle(10f * density, 0f, 8f * density, detail);
            canvas.drawCircle(getWidth() - 10f * density, 0f, 8f * density, detail);
            detail.setShader(null);
            detail.setStyle(Paint.Style.STROKE);
            detail.setStrokeWidth(density);
            detail.setColor(dark ? 0xff342316 : 0xff997142);
            canvas.drawCircle(10f * density, 0f, 4f * density, detail);
            canvas.drawCircle(getWidth() - 10f * density, 0f, 4f * density, detail);
            detail.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        /**
         * Listeners are removed before cancelling, so detaching does not run the pending after
         * action.
         */
        @Override
        protected void onDetachedFromWindow() {
            if (roll != null) {
                roll.removeAllListeners();
                roll.cancel();
                roll = null;
            }
            super.onDetachedFromWindow();
        }
    }
}
