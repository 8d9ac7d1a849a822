package io.github.zenleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stands in for CallRecordingProvider: one picked folder, here a plain directory. */
    public static class Folder extends ContentProvider {
        static File dir;
        static String deleted;

        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("create".equals(method)) out.putString("doc", "doc:" + arg);
            if ("delete".equals(method)) deleted = arg;
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(dir, uri.getQueryParameter("u")),
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** An object of the system server holding its context, as ActivityManagerService does. */
    static class Server {
        final Context mContext;

        Server(Context context) {
            mContext = context;
        }
    }

    @Test
    public void theSystemLetsThePhoneAppSeeThisApp() throws Throwable {
        Settings.Secure.putInt(app.getContentResolver(), CallRecording.KEY, 1);
        Xp.attach(new XposedModule() {});
        CallRecording.installSystem(app.getClassLoader());
        try {
            XposedModule.invoke(Class.forName("com.android.server.am.ActivityManagerService")
                    .getMethod("systemReady", Runnable.class, Class.forName(
                            "com.android.server.utils.TimingsTraceAndSlog")),
                    new Server(app), null, null);
        } catch (IllegalArgumentException notTheRealServer) {
        }
        Class<?> state = Class.forName("com.android.server.pm.pkg.PackageStateInternal");
        Method filter = null;
        for (Method m : Class.forName("com.android.server.pm.AppsFilterBase").getMethods()) {
            if (m.getName().equals("shouldFilterApplication")) filter = m;
        }
        assertEquals(false, XposedModule.invoke(filter, null, null, 10001,
                named(state, CallRecording.DIALER), named(state, app.getPackageName()), 0));
    }

    @Test
    public void thePhoneAppsFlagRowsGetTheRecordingFlagsOn() {
        MatrixCursor rows = new MatrixCursor(new String[] {"key", "value"});
        rows.addRow(new Object[] {"enable_call_recording", "false"});
        rows.addRow(new Object[] {"other_flag", "7"});
        Cursor flags = CallRecording.withFlags(rows);
        Bundle seen = new Bundle();
        while (flags.moveToNext()) seen.putString(flags.getString(0), flags.getString(1));
        assertEquals("true", seen.getString("enable_call_recording"));
        assertEquals("true", seen.getString("G__force_within_call_recording_geofence_value"));
        assertEquals("7", seen.getString("other_flag"));

        MatrixCursor other = new MatrixCursor(new String[] {"name", "value", "type"});
        assertEquals(other, CallRecording.withFlags(other));
    }

    @Test
    public void aRecordingIsCopiedToTheChosenFolderAndGoesWithIt() throws Exception {
        Folder.dir = Files.createTempDirectory("picked").toFile();
        Robolectric.setupContentProvider(Folder.class, CallRecordingProvider.AUTHORITY);
        Settings.Secure.putString(app.getContentResolver(), CallRecording.FOLDER_KEY,
                "tree:content://docs/tree/primary%3ACalls");
        Xp.attach(new XposedModule() {});
        CallRecording.install(app.getClassLoader(), app.getApplicationInfo());
        File recording = new File(app.getApplicationInfo().dataDir, "files/call.m4a");
        recording.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[] {1, 2, 3});
        }

        CallRecording.copy(app, recording);
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(Folder.dir, "doc:call.m4a").toPath()));
        CallRecording.deleted(new File(app.getApplicationInfo().dataDir, "other.m4a").getPath());
        assertNull(Folder.deleted);
        CallRecording.deleted(recording.getPath());
        ShadowLooper.idleMainLooper();
        assertEquals("doc:call.m4a", Folder.deleted);
    }

    // A package state of the package manager that gives only its name.
    private static Object named(Class<?> type, String pkg) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> "getPackageName".equals(method.getName()) ? pkg : null);
    }
}
