package io.github.zenleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stands in for the documents provider of the picked folder, another app's: each document is
     * a file of one temporary directory, its id the folder's id, a slash and its name.
     */
    public static class Documents extends DocumentsProvider {
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public String createDocument(String parent, String mimeType, String name)
                throws FileNotFoundException {
            try {
                new File(dir, name).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return parent + "/" + name;
        }
        @Override public ParcelFileDescriptor openDocument(String id, String mode,
                CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public void deleteDocument(String id) { file(id).delete(); }
        @Override public boolean isChildDocument(String parent, String id) {
            return id.startsWith(parent + "/");
        }
        @Override public Cursor queryRoots(String[] p) { return null; }
        @Override public Cursor queryDocument(String id, String[] p) { return null; }
        @Override public Cursor queryChildDocuments(String id, String[] p, String s) { return null; }

        private static File file(String id) {
            return new File(dir, id.substring(id.lastIndexOf('/') + 1));
        }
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
        // Like a cursor from the Phone app's process, a closed one no longer gives its columns.
        MatrixCursor rows = new MatrixCursor(new String[] {"key", "value"}) {
            @Override public String[] getColumnNames() {
                if (isClosed()) throw new IllegalStateException("closed");
                return super.getColumnNames();
            }
        };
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
        Documents.dir = Files.createTempDirectory("picked").toFile();
        ProviderInfo docs = new ProviderInfo();
        docs.authority = "docs";
        docs.exported = docs.grantUriPermissions = true;
        docs.readPermission = docs.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Documents.class).create(docs);
        Robolectric.setupContentProvider(CallRecordingProvider.class);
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
        File copy = new File(Documents.dir, "call.m4a");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // An app that only takes the Phone app's name is refused; the preinstalled one is let in.
        PackageInfo dialer = new PackageInfo();
        dialer.packageName = CallRecording.DIALER;
        dialer.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(dialer);
        shadowOf(app.getPackageManager()).setPackagesForUid(10001, CallRecording.DIALER);
        ShadowBinder.setCallingUid(10001);
        Uri open = Uri.parse("content://" + CallRecordingProvider.AUTHORITY).buildUpon()
                .appendQueryParameter("u", "content://docs/tree/primary%3ACalls/document/"
                        + "primary%3ACalls%2Fcall.m4a").build();
        assertThrows(FileNotFoundException.class,
                () -> app.getContentResolver().openFileDescriptor(open, "r"));
        dialer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(dialer);
        app.getContentResolver().openFileDescriptor(open, "r").close();
        ShadowBinder.reset();
        CallRecording.deleted(new File(app.getApplicationInfo().dataDir, "other.m4a").getPath());
        assertTrue(copy.exists());
        CallRecording.deleted(recording.getPath());
        ShadowLooper.idleMainLooper();
        assertFalse(copy.exists());
    }

    // A package state of the package manager that gives only its name.
    private static Object named(Class<?> type, String pkg) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> "getPackageName".equals(method.getName()) ? pkg : null);
    }
}
