/*
 * Turns two app broadcasts into actions. One forwards a watch state flag to WatchCell. The other
 * posts a high-priority missed-call notification for a call that was turned away. Notification
 * calls from newer platform levels go through reflection, and any failure or disabled
 * notifications leaves result code 0, while a posted notification sets 1. The condensed, expanded
 * and heads-up custom layouts come from view. Their call button and the wearable action from
 * wearCall both fire the PendingIntent from callIntent.
 */
package io.github.zenleza;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.RemoteViews;

public final class DoNotAnnoyReceiver extends BroadcastReceiver {
    /**
     * Serves both as the notification channel id and as the tag passed to notify, so ids only
     * collide with other notifications posted under this tag.
     */
    static final String CHANNEL = "zenleza_dna";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("io.github.zenleza.action.DNA_STATE".equals(intent.getAction())) {
            // A missing extra counts as false; this path returns without setting a result code.
            WatchCell.want(context, intent.getBooleanExtra("watch_off", false));
            return;
        }
        // Any other action is ignored.
        if (!"io.github.zenleza.action.DNA_DEFLECTED".equals(intent.getAction())) return;
        try {
            String number = intent.getStringExtra("number");
            String title = intent.getStringExtra("title");
            // With no time extra the current clock is used; this value also seeds the notification
            // id.
            long when = intent.getLongExtra("time", System.currentTimeMillis());
            if (number == null) number = "";
            // The title falls back to the number, then to "Unknown caller" when the number is
            // empty too.
            if (title == null || title.isEmpty()) title = number.isEmpty() ? "Unknown caller" : number;
            String text = intent.getStringExtra("body");
            if (text == null || text.isEmpty()) text = "Incoming call deflected (device reported as switched off)";
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // A missing manager or disabled notifications reports 0 and posts nothing; a failing
            // reflective call lands in the catch below with the same result.
            if (manager == null || !(Boolean) NotificationManager.class.getMethod("areNotificationsEnabled")
                    .invoke(manager)) { setResultCode(0); return; }
            Class<?> channel = Class.forName("android.app.NotificationChannel");
            // The channel is only created when the lookup returns null, so an existing channel is
            // left as it is.
            if (NotificationManager.class.getMethod("getNotificationChannel", String.class)
                    .invoke(manager, CHANNEL) == null) {
                Object item = channel.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(CHANNEL, "Do Not Annoy", NotificationManager.IMPORTANCE_HIGH);
                channel.getMethod("setDescription", String.class).invoke(item, "Calls deflected by Do Not Annoy");
                NotificationManager.class.getMethod("createNotificationChannel", channel).invoke(manager, item);
            }
            // Keeps the low 31 bits of the timestamp so the id is never negative, e.g. 0x180000005
            // gives 5; two calls in the same millisecond share an id and the later one replaces
            // the earlier.
            int id = (int) (when & 0x7fffffffL);
            RemoteViews condensedView = view(context, title, text, number, id, true);
            Notification.Builder builder = new Notification.Builder(context);
            Notification.Builder.class.getMethod("setChannelId", String.class).invoke(builder, CHANNEL);
            // getIdentifier returns 0 for a missing drawable, in which case the app's own icon is
            // used.
            int icon = context.getResources().getIdentifier("ic_ps_do_not_annoy", "drawable",
                    context.getPackageName());
            builder.setSmallIcon(icon == 0 ? context.getApplicationInfo().icon : icon)
                    .setContentTitle(title).setContentText(text).setSubText("Do Not Annoy")
                    .setCategory(Notification.CATEGORY_MISSED_CALL).setWhen(when).setShowWhen(true)
                    .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(PendingIntent.getActivity(context, id,
                            new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // The decorated style keeps the system header and frame around the custom views set
            // next.
            Notification.Builder.class.getMethod("setStyle", Notification.Style.class)
                    .invoke(builder, Class.forName("android.app.Notification$DecoratedCustomViewStyle").newInstance());
            Notification.Builder.class.getMethod("setCustomContentView", RemoteViews.class).invoke(builder, condensedView);
            Notification.Builder.class.getMethod("setCustomBigContentView", RemoteViews.class)
                    .invoke(builder, view(context, title, text, number, id, false));
            // Heads-up reuses the condensed layout, built as a separate RemoteViews instance.
            Notification.Builder.class.getMethod("setCustomHeadsUpContentView", RemoteViews.class)
                    .invoke(builder, view(context, title, text, number, id, true));
            // Must run before build so the wearable extras end up in the notification.
            wearCall(context, builder, number, id);
            manager.notify(CHANNEL, id, builder.build());
            // Reached only after notify returns without throwing.
            setResultCode(1);
        } catch (Throwable error) { setResultCode(0); }
    }

    /**
     * Adds a wearable "Call" action; an empty or null number adds nothing, and any error is
     * swallowed so the notification still posts without it.
     */
    static void wearCall(Context context, Notification.Builder builder, String number, int id) {
        if (number == null || number.isEmpty()) return;
        try {
            int icon = context.getResources().getIdentifier("ps_dna_call_wear", "drawable",
                    context.getPackageName());
            Notification.Action action = new Notification.Action.Builder(
                    icon == 0 ? android.R.drawable.sym_action_call : icon,
                    "Call", callIntent(context, number, id)).build();
            builder.extend(new Notification.WearableExtender().addAction(action));
        } catch (Throwable ignored) {}
    }

    /**
     * Uses ACTION_CALL, which dials at once, only when CALL_PHONE is granted, and otherwise
     * ACTION_DIAL, which opens the dialer with the number filled in. Request code id + 1 with an
     * identical intent means the layout button and the wearable action resolve to the same
     * PendingIntent.
     */
    static PendingIntent callIntent(Context context, String number, int id) {
        boolean permission = context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        return PendingIntent.getActivity(context, id + 1,
                new Intent(permission ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                        Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Inflates a layout and finds its views by resource name, choosing the small layout when
     * condensed. number must not be null, which onReceive ensures by replacing null with an empty
     * string.
     */
    private static RemoteViews view(Context context, String title, String text,
            String number, int id, boolean condensed) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        RemoteViews views = new RemoteViews(packageName, resources.getIdentifier(condensed
                ? "ps_dna_notification_small" : "ps_dna_notification", "layout", packageName));
        int titleId = resources.getIdentifier("ps_dna_title", "id", packageName);
        int textId = resources.getIdentifier("ps_dna_text", "id", packageName);
        int callId = resources.getIdentifier("ps_dna_call", "id", packageName);
        views.setTextViewText(titleId, title);
        views.setTextViewText(textId, text);
        // With no number the call button is hidden rather than left pointing at an empty tel: URI.
        if (number.isEmpty()) views.setViewVisibility(callId, android.view.View.GONE);
        else views.setOnClickPendingIntent(callId, callIntent(context, number, id));
        return views;
    }
}
