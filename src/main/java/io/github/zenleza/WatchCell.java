package io.github.zenleza;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Do Not Annoy, on the watch: switch the paired watch's mobile network by
 * asking Pixel Suite on the watch over a bluetooth RFCOMM link.
 *
 * The wanted state is kept in preferences and delivered by a JobScheduler job.
 * It is recorded as done only on a watch "OK"; a bluetooth connect event queues
 * another attempt while a state is still pending. If no watch can be reached in
 * 3 rounds, a notification tells the user.
 */
public final class WatchCell {
    private WatchCell() {
    }

    static final String ACTION_STATE = "io.github.zenleza.action.DNA_STATE";
    static final UUID ID = UUID.fromString("6f3a2c1e-8d4b-4f7a-9c2e-5b1d0a7e3f91");
    private static final String PREFS = "zenleza_dna_watch";
    /**
     * Job id for the delivery job; schedule() reuses it, so a new request replaces a queued one
     * instead of stacking.
     */
    private static final int JOB = 1347639107;
    private static final String CHANNEL = "zenleza_dna_watch";
    /**
     * Notification id, used together with CHANNEL as the tag, so each new message replaces the
     * previous one and cancelNote() clears it.
     */
    private static final int NOTE = 1347639118;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Set the wanted mobile-network state (true = off) and make sure it runs. */
    static void want(Context context, boolean off) {
        final String now = off ? "off" : "on";
        final SharedPreferences p = prefs(context);
        // Only a real change resets "done"; asking again for the current state leaves a delivered
        // state delivered.
        if (!now.equals(p.getString("want", null))) {
            p.edit().putString("want", now).putBoolean("done", false).apply();
        }
        // Also reschedules when the state is unchanged but still undelivered, so a repeated
        // request retries delivery.
        if (!p.getBoolean("done", false)) {
            schedule(context);
        }
    }

    /** Queue the delivery job to run as soon as possible. Replaces any queued attempt. */
    static void schedule(Context context) {
        try {
            final JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A zero override deadline lets the job run without waiting for any constraint.
            js.schedule(new JobInfo.Builder(JOB, new android.content.ComponentName(context, Job.class))
                    .setOverrideDeadline(0).build());
        } catch (Throwable ignored) {
        }
    }

    /** Queue an attempt whenever a bluetooth device connects while a state is still pending. */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(i.getAction())) {
                final SharedPreferences p = prefs(c);
                // Nothing is queued before any state was ever wanted or once the watch has
                // confirmed it.
                if (p.getString("want", null) != null && !p.getBoolean("done", false)) {
                    schedule(c);
                }
            }
        }
    }

    public static final class Job extends JobService {
        @Override
        public boolean onStartJob(final JobParameters params) {
            // The bluetooth work blocks (connect, reads, 4 s sleeps), so it runs off the main
            // thread where onStartJob is called.
            new Thread(() -> {
                try {
                    run(getApplicationContext());
                } catch (Throwable ignored) {
                }
                // Always reports finished without rescheduling; later attempts come from want() or
                // a bluetooth connect.
                jobFinished(params, false);
            }, "zenleza-watch-cell").start();
            // True tells the scheduler the work goes on in the thread until jobFinished is called.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // No reschedule when stopped early; a pending state is picked up again on the next
            // connect.
            return false;
        }
    }

    /** Attempt the wanted state on a paired watch. Returns once the job can
     *  finish: done, raised to the user, or out of quick tries. */
    static void run(Context context) {
        final SharedPreferences p = prefs(context);
        final String want = p.getString("want", null);
        // Returns at once when nothing was asked or the watch already confirmed it.
        if (want == null || p.getBoolean("done", false)) {
            return;
        }
        // Without the Nearby devices permission, ask the user; tapping the
        // notification opens this app's settings.
        if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            note(context, "Allow Nearby devices for Pixel Suite so Do Not Annoy can switch your watch's mobile network.", true);
            return;
        }
        final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad == null || !ad.isEnabled()) {
            note(context, failText(want), false);
            return;
        }
        // Three rounds with a 4 s pause after each, roughly 12 s of waiting plus connect time
        // before giving up.
        for (int tries = 0; tries < 3; tries++) {
            // want() may have stored a new state meanwhile; that call schedules its own job.
            if (!want.equals(p.getString("want", null))) {
                return; // the user changed mind mid-attempt
            }
            for (BluetoothDevice d : watches(ad, p.getString("addr", null))) {
                final String r = send(ad, d, want);
                if (r == null) {
                    continue; // not connected / no service: try the next watch
                }
                if (r.startsWith("OK")) {
                    // Marks done only if the state was not changed while the reply was in flight,
                    // so a newer wish stays pending.
                    if (want.equals(p.getString("want", null))) {
                        // Keeps the address so this watch is tried first next time.
                        p.edit().putBoolean("done", true).putString("addr", d.getAddress()).apply();
                    }
                    cancelNote(context);
                    return;
                }
                // Any other reply that is neither OK nor a permission error falls through to the
                // next watch.
                if (r.startsWith("ERR permission")) {
                    note(context, "Pixel Suite on your watch needs its one-time permission (the adb command) " +
                            "to switch the mobile network.", false);
                    return;
                }
            }
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ignored) {
            }
        }
        // All rounds used up; the state stays pending for the next bluetooth connect.
        note(context, failText(want), false);
    }

    private static String failText(String want) {
        return "Couldn't reach your watch. Its mobile network will be turned " + want + " when it reconnects.";
    }

    private static List<BluetoothDevice> watches(BluetoothAdapter ad, String last) {
        final List<BluetoothDevice> out = new ArrayList<>();
        try {
            for (BluetoothDevice d : ad.getBondedDevices()) {
                boolean wear = false;
                try {
                    final BluetoothClass cls = d.getBluetoothClass();
                    // A device counts as a watch by its wearable class or, failing that, by
                    // "watch" in its name.
                    wear = cls != null && cls.getMajorDeviceClass() == BluetoothClass.Device.Major.WEARABLE;
                } catch (Throwable ignored) {
                }
                final String nm = d.getName();
                if (wear || (nm != null && nm.toLowerCase(java.util.Locale.ROOT).contains("watch"))) {
                    if (d.getAddress().equals(last)) {
                        // With several candidates, the watch that confirmed last goes to the front
                        // of the list.
                        out.add(0, d); // last watch that took it, tried first
                    } else {
                        out.add(d);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** One line to the watch's service: returns its reply, null if unreachable. */
    private static String send(BluetoothAdapter ad, BluetoothDevice watch, String want) {
        try {
            // Discovery slows down or breaks RFCOMM connects, so it is stopped first.
            ad.cancelDiscovery();
        } catch (Throwable ignored) {
        }
        BluetoothSocket s = null;
        try {
            s = watch.createRfcommSocketToServiceRecord(ID);
            s.connect();
            final OutputStream o = s.getOutputStream();
            // One request line: "PSDNA1 on" or "PSDNA1 off", newline-terminated.
            o.write(("PSDNA1 " + want + "\n").getBytes("UTF-8"));
            o.flush();
            final InputStream in = s.getInputStream();
            final StringBuilder sb = new StringBuilder();
            // Reads one reply line, at most 64 chars, stopping at newline or end of stream.
            for (int c; sb.length() < 64 && (c = in.read()) >= 0 && c != '\n'; ) {
                sb.append((char) c);
            }
            return sb.toString().trim();
        } catch (Throwable e) {
            // Any connect or I/O failure means "unreachable", so the caller moves to the next
            // watch.
            return null;
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Low-importance notification; the channel APIs are reached by reflection.
    private static void note(Context context, String text, boolean openSettings) {
        try {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Class<?> ch = Class.forName("android.app.NotificationChannel");
            // The channel is created only the first time; later calls reuse it and keep any
            // changes the user made to it.
            if (NotificationManager.class.getMethod("getNotificationChannel", String.class)
                    .invoke(nm, CHANNEL) == null) {
                final Object chan = ch.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(CHANNEL, "Do Not Annoy: watch", NotificationManager.IMPORTANCE_LOW);
                NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, chan);
            }
            final Notification.Builder b = new Notification.Builder(context);
            Notification.Builder.class.getMethod("setChannelId", String.class).invoke(b, CHANNEL);
            // Falls back to the app icon when the named drawable is not in the package.
            final int ic = context.getResources().getIdentifier("ic_ps_do_not_annoy", "drawable", context.getPackageName());
            b.setSmallIcon(ic != 0 ? ic : context.getApplicationInfo().icon)
                    .setContentTitle("Do Not Annoy")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSubText("Watch")
                    .setAutoCancel(true);
            if (openSettings) {
                final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.fromParts("package", context.getPackageName(), null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NOTE also serves as the request code; UPDATE_CURRENT refreshes the intent on the
                // same PendingIntent.
                b.setContentIntent(PendingIntent.getActivity(context, NOTE, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            nm.notify(CHANNEL, NOTE, b.build());
        } catch (Throwable ignored) {
        }
    }

    private static void cancelNote(Context context) {
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CHANNEL, NOTE);
        } catch (Throwable ignored) {
        }
    }
}
