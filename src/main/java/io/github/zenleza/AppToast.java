/*
 * Shows a message as a pill-shaped popup near the top of the window when the context resolves to
 * an activity of this package, and otherwise falls back to a platform Toast. show moves itself to
 * the main thread, builds a TextView inside a PopupWindow, registers it with ToastMotion and
 * schedules hiding. A tap, the timer, cancel or the host leaving its window all go through
 * dismiss. dismiss clears the timer, the listener and the fields before closing the popup, and
 * fades it out when motion is enabled.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/** Top-of-screen popup toast for the app's own activities; other contexts get a system toast. */
final class AppToast {
    private final Context context;
    private final CharSequence message;
    private final int duration;
    /**
     * This one main-looper handler both reposts show from other threads and times the hide.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private PopupWindow popup; private TextView body; private Toast fallback;
    private View host; private View.OnAttachStateChangeListener detach;
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly this pending hide.
     */
    private final Runnable hide = () -> dismiss(true);

    private AppToast(Context context, CharSequence message, int duration) {
        this.context = context; this.message = message; this.duration = duration;
    }

    static AppToast makeText(Context context, CharSequence message, int duration) {
        return new AppToast(context, message, duration);
    }
    static AppToast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity is found. It returns null for any other
     * context, and stops when a wrapper's base is itself, to avoid an endless loop.
     */
    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    void show() { show(null); }

    void show(View preferredHost) {
        // Off the main thread, show reposts itself to the main looper and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> show(preferredHost));
            return;
        }
        Activity activity = owner(context);
        if (activity == null || !"io.github.zenleza".equals(activity.getPackageName())) {
            fallback = Toast.makeText(context, message, duration);
            fallback.show();
            return;
        }
        // A finishing or destroyed activity gets nothing, not even the fallback toast.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        View host = preferredHost != null ? preferredHost : activity.getWindow().getDecorView();
        ToastMotion.dismissAll();
        ToastMotion.watchScroll(host);
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        int accent = value.data;

        body = new TextView(activity);
        body.setText(message); body.setTextSize(14);
        body.setGravity(Gravity.CENTER);
        // Text is white under Super Dark or a dark theme, and dark grey otherwise.
        body.setTextColor(AppSurfaces.active(activity) || FrostedSurface.dark(activity)
                ? 0xffffffff : 0xff25242a);
        body.setPadding(dp(activity, 20), dp(activity, 15), dp(activity, 20), dp(activity, 15));
        body.setBackground(AppSurfaces.pill(activity, new ScopePanel.SoftSurface(activity, false, accent)));
        body.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The width leaves 20dp on each side; at density 2.75 on a 1080px screen that is 1080 -
        // 110 = 970px.
        popup = new PopupWindow(body, activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 40),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(null); popup.setOutsideTouchable(false); popup.setClippingEnabled(true);
        popup.setElevation(dp(activity, 3));
        int statusId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height is looked up by name and falls back to 0, so the popup sits 12dp
        // below it.
        int status = statusId == 0 ? 0 : activity.getResources().getDimensionPixelSize(statusId);
        popup.showAtLocation(host, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, status + dp(activity, 12));
        ToastMotion.register(body, hide);
        body.setOnClickListener(v -> dismiss(true));
        body.announceForAccessibility(message);
        this.host = host;
        // When the host leaves its window, the popup is closed at once with no animation.
        detach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) { dismiss(false); }
        };
        this.host.addOnAttachStateChangeListener(detach);
        if (AppMotion.enabled(activity)) {
            body.setAlpha(0f); body.setScaleX(.94f); body.setScaleY(.94f);
            body.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        // LENGTH_LONG stays for 3.5s; any other duration value stays for 2s.
        handler.postDelayed(hide, duration == Toast.LENGTH_LONG ? 3500 : 2000);
    }

    /**
     * The result is rounded to whole pixels, for example 12dp at density 2.75 gives 33px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
    void cancel() {
        dismiss(true);
        if (fallback != null) { fallback.cancel(); fallback = null; }
    }
    /**
     * The fields are cleared before the null check, so a second call finds no popup and returns,
     * and repeated dismissal is harmless.
     */
    private void dismiss(boolean animated) {
        handler.removeCallbacks(hide);
        if (host != null && detach != null) host.removeOnAttachStateChangeListener(detach);
        host = null; detach = null; PopupWindow current = popup; TextView view = body;
        popup = null; body = null;
        if (current == null) return;
        ToastMotion.unregister(view);
        view.animate().cancel();
        Activity activity = owner(context);
        // The exit fade runs only when asked for, when an owning activity exists and motion is
        // enabled; the popup closes when the 150ms fade ends.
        if (!animated || activity == null || !AppMotion.enabled(activity)) {
            current.dismiss(); return;
        }
        view.animate().alpha(0f).scaleX(.96f).scaleY(.96f).setDuration(150)
                .withEndAction(current::dismiss).start();
    }
}
