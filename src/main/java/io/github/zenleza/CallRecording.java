package io.github.zenleza;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Call recording in the Google Phone app (zenleza_call_recording, for patrons).
 *
 * In the Phone app: its own recorder is switched on through the flags it reads, each finished
 * recording is also saved to the chosen folder (CallRecordingProvider) or to Recordings/Calls, and
 * deleting a recording in the app deletes that copy. In automatic mode
 * (zenleza_call_recording_mode) the in-call Record button is pressed for every call. In the
 * system server: the Phone app may see this app, so it can reach CallRecordingProvider.
 */
final class CallRecording {
    static final String KEY = "zenleza_call_recording";
    static final String MODE_KEY = "zenleza_call_recording_mode";
    static final String FOLDER_KEY = "zenleza_call_recording_folder";
    static final String DIALER = "com.google.android.dialer";

    // The flags the Phone app gets through Google's flag provider; these let its recorder run in
    // any region.
    private static final String PHENOTYPE = "com.google.android.gms.phenotype";
    private static final Set<String> FLAGS = new HashSet<>();
    static {
        for (String flag : new String[] {"enable_call_recording",
                "force_within_call_recording_geofence_value",
                "use_call_recording_geofence_overrides", "force_within_crosby_geofence_value"}) {
            // Answered in both spellings, with and without the G__ prefix.
            FLAGS.add(flag);
            FLAGS.add("G__" + flag);
        }
    }
    private static final Uri PROVIDER = Uri.parse("content://" + CallRecordingProvider.AUTHORITY);
    // In the Phone app: each copy, by the path of the app's own recording.
    private static final String COPIES = "zenleza_call_recordings";

    private static final Feature.Cached sSystemOn = new Feature.Cached(KEY);
    private static volatile Context sSystem;
    private static volatile String sOurs;
    private static volatile boolean sCapturing;
    private static String sDataDir;

    private CallRecording() {
    }

    /** In the system server. */
    static void installSystem(ClassLoader cl) {
        try {
            sOurs = Xp.x().getModuleApplicationInfo().packageName;
            Xp.hookAllMethods(Xp.findClass("com.android.server.am.ActivityManagerService", cl),
                    "systemReady", new Xp.Callback() {
                        @Override
                        protected void afterHookedMethod(Xp.Param param) {
                            try {
                                Context context = (Context) Xp.getObjectField(param.thisObject,
                                        "mContext");
                                // Read once here: the filter below runs under the package lock.
                                sSystemOn.on(context);
                                sSystem = context;
                            } catch (Throwable ignored) {
                            }
                        }
                    });
            Xp.hookAllMethods(Xp.findClass("com.android.server.pm.AppsFilterBase", cl),
                    "shouldFilterApplication", new Xp.Callback() {
                        @Override
                        protected void beforeHookedMethod(Xp.Param param) {
                            try {
                                Context context = sSystem;
                                if (context == null || !sSystemOn.on(context)
                                        || param.args.length < 4) return;
                                if (DIALER.equals(Xp.callMethod(param.args[2], "getPackageName"))
                                        && sOurs.equals(Xp.callMethod(param.args[3],
                                        "getPackageName"))) {
                                    param.setResult(false);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    /** In the Phone app's main process. */
    static void install(ClassLoader cl, ApplicationInfo app) {
        try {
            String process = Application.getProcessName();
            if (process != null && !process.equals(app.processName)) return;
        } catch (Throwable ignored) {
        }
        sDataDir = app.dataDir;
        Safe.run(CallRecording::flags);
        Safe.run(CallRecording::recorders);
        Safe.run(CallRecording::automatic);
    }

    private static boolean on(Context context) {
        return context != null && Feature.on(context, KEY) && PatronGate.ok(context);
    }


    // Every query overload ends in this one.
    private static void flags() throws Exception {
        Xp.hookMethod(ContentResolver.class.getMethod("query", Uri.class, String[].class,
                Bundle.class, CancellationSignal.class), new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                try {
                    Uri uri = (Uri) param.args[0];
                    if (uri == null || !PHENOTYPE.equals(uri.getAuthority())
                            || !(param.getResult() instanceof Cursor) || !on(ScreenshotEditor.app())) return;
                    param.setResult(withFlags((Cursor) param.getResult()));
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** The flag rows with the recording flags on; a cursor of another shape is kept as it is. */
    static Cursor withFlags(Cursor rows) {
        int key = rows.getColumnIndex("key");
        int value = rows.getColumnIndex("value");
        if (key < 0 || value < 0 || rows.getColumnCount() != 2) return rows;
        Map<String, String> all = new LinkedHashMap<>();
        rows.moveToPosition(-1);
        while (rows.moveToNext()) all.put(rows.getString(key), rows.getString(value));
        for (String flag : FLAGS) all.put(flag, "true");
        MatrixCursor out = new MatrixCursor(rows.getColumnNames(), all.size());
        rows.close();
        for (Map.Entry<String, String> flag : all.entrySet()) {
            Object[] row = new Object[2];
            row[key] = flag.getKey();
            row[value] = flag.getValue();
            out.addRow(row);
        }
        return out;
    }

    // The app's call recordings: MediaRecorder on a call source, or a MediaMuxer written while an
    // AudioRecord captures the call. Each finished file in the app's own storage is copied.
    private static void recorders() throws Exception {
        Xp.hookAllMethods(MediaRecorder.class, "setAudioSource", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                if (callSource((Integer) param.args[0])) {
                    Xp.setAdditionalInstanceField(param.thisObject, "zenleza_call", true);
                }
            }
        });
        Xp.hookAllMethods(MediaRecorder.class, "setOutputFile", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                Object target = param.args[0];
                if (target instanceof File) target = ((File) target).getPath();
                if (target instanceof String) {
                    Xp.setAdditionalInstanceField(param.thisObject, "zenleza_path", target);
                }
            }
        });
        Xp.hookAllMethods(MediaRecorder.class, "stop", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                if (Boolean.TRUE.equals(Xp.getAdditionalInstanceField(param.thisObject,
                        "zenleza_call"))) {
                    finished(Xp.getAdditionalInstanceField(param.thisObject, "zenleza_path"));
                }
            }
        });
        Xp.hookAllMethods(AudioRecord.class, "startRecording", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                sCapturing = callSource(((AudioRecord) param.thisObject).getAudioSource());
            }
        });
        Xp.hookAllMethods(AudioRecord.class, "stop", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                if (callSource(((AudioRecord) param.thisObject).getAudioSource())) {
                    sCapturing = false;
                }
            }
        });
        Xp.hookMethod(MediaMuxer.class.getConstructor(String.class, int.class), new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                if (sCapturing) {
                    Xp.setAdditionalInstanceField(param.thisObject, "zenleza_path",
                            param.args[0]);
                }
            }
        });
        Xp.hookAllMethods(MediaMuxer.class, "stop", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                finished(Xp.getAdditionalInstanceField(param.thisObject, "zenleza_path"));
            }
        });
        // Deleting the app's recording deletes its copy.
        Xp.findAndHookMethod(File.class, "delete", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                if (Boolean.TRUE.equals(param.getResult())) {
                    Safe.run(() -> deleted(((File) param.thisObject).getPath()));
                }
            }
        });
    }

    private static boolean callSource(int source) {
        return source == MediaRecorder.AudioSource.VOICE_CALL
                || source == MediaRecorder.AudioSource.VOICE_UPLINK
                || source == MediaRecorder.AudioSource.VOICE_DOWNLINK;
    }

    private static void finished(Object path) {
        final Context context = ScreenshotEditor.app();
        if (!(path instanceof String) || sDataDir == null
                || !((String) path).startsWith(sDataDir + "/") || !on(context)) return;
        Bg.handler().post(() -> Safe.run(() -> copy(context, new File((String) path))));
    }

    /**
     * Copies a finished recording to the chosen folder, or to Recordings/Calls when none was
     * chosen, and keeps where the copy went.
     */
    static void copy(Context context, File recording) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        String folder = Settings.Secure.getString(resolver, FOLDER_KEY);
        String where;
        if (folder != null && folder.startsWith("tree:")) {
            Bundle made = resolver.call(PROVIDER, "create", recording.getName(), null);
            if (made == null || made.getString("doc") == null) return;
            where = made.getString("doc");
            Uri open = PROVIDER.buildUpon().appendQueryParameter("u", where).build();
            if (!write(resolver, open, recording)) {
                resolver.call(PROVIDER, "delete", where, null);
                return;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, recording.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_RECORDINGS + "/Calls/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri item = resolver.insert(MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (item == null) return;
            if (!write(resolver, item, recording)) {
                resolver.delete(item, null, null);
                return;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(item, values, null, null);
            where = item.toString();
        }
        copies(context).edit().putString(recording.getPath(), where).apply();
    }

    private static boolean write(ContentResolver resolver, Uri target, File from) {
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(
                     resolver.openFileDescriptor(target, "w"))) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Deletes the copy of a recording the app deleted. */
    static void deleted(String path) {
        Context context = ScreenshotEditor.app();
        // Preferences delete their own files; this lookup must not read them meanwhile.
        if (context == null || sDataDir == null || !path.startsWith(sDataDir + "/")
                || path.contains("/shared_prefs/")) return;
        SharedPreferences copies = copies(context);
        String where = copies.getString(path, null);
        if (where == null) return;
        copies.edit().remove(path).apply();
        Uri copy = Uri.parse(where);
        if (MediaStore.AUTHORITY.equals(copy.getAuthority())) {
            context.getContentResolver().delete(copy, null, null);
        } else {
            context.getContentResolver().call(PROVIDER, "delete", where, null);
        }
    }

    private static SharedPreferences copies(Context context) {
        return context.getSharedPreferences(COPIES, Context.MODE_PRIVATE);
    }

    // Automatic mode: once per in-call screen, its Record button is pressed when it shows.
    private static void automatic() {
        Xp.hookAllMethods(Activity.class, "onPostResume", new Xp.Callback() {
            @Override
            protected void afterHookedMethod(Xp.Param param) {
                try {
                    final Activity screen = (Activity) param.thisObject;
                    if (!screen.getClass().getName().endsWith("InCallActivity")
                            || Xp.getAdditionalInstanceField(screen, "zenleza_record") != null) {
                        return;
                    }
                    Xp.setAdditionalInstanceField(screen, "zenleza_record", false);
                    final View decor = screen.getWindow().getDecorView();
                    decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                        try {
                            if (!Boolean.FALSE.equals(Xp.getAdditionalInstanceField(screen,
                                    "zenleza_record")) || !on(screen)
                                    || !"auto".equals(mode(screen))) return;
                            View record = record(decor);
                            if (record != null) {
                                Xp.setAdditionalInstanceField(screen, "zenleza_record", true);
                                record.performClick();
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                } catch (Throwable ignored) {
                }
            }
        });
    }

    // Automatic unless set to manual, as the settings page shows it.
    private static String mode(Context context) {
        return "manual".equals(Settings.Secure.getString(context.getContentResolver(), MODE_KEY))
                ? "manual" : "auto";
    }

    // The shown, enabled, clickable view named Record.
    private static View record(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence name = view.getContentDescription();
        if (name == null && view instanceof TextView) name = ((TextView) view).getText();
        if (name != null && view.isClickable() && view.isEnabled()
                && "record".equals(name.toString().trim().toLowerCase(Locale.ROOT))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = record(group.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
