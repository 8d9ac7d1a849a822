package io.github.zenleza;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.FileNotFoundException;

/**
 * Serves the dialer's call recordings, creating, opening and deleting documents in the user's
 * picked folder under this app's own grants.
 */
public final class CallRecordingProvider extends ContentProvider {

    static final String AUTHORITY = "io.github.sampleuser.zenleza.callrecordings";

    private static final String DIALER = "com.google.android.dialer";

    /**
     * Only this app itself or a uid that includes the preinstalled dialer package may use the
     * provider; a shared uid passes if any of its packages is the dialer, and an app that only
     * takes the dialer's name on a device without it is refused.
     */
    private boolean fromDialer() {
        int uid = Binder.getCallingUid();
        if (uid == android.os.Process.myUid()) return true;
        PackageManager manager = getContext().getPackageManager();
        String[] packages = manager.getPackagesForUid(uid);
        if (packages != null) for (String p : packages) {
            if (DIALER.equals(p)) return preinstalled(manager, p);
        }
        return false;
    }

    /** True for a system app, whose name another app can't take on a device without it. */
    static boolean preinstalled(PackageManager manager, String name) {
        try {
            return (manager.getApplicationInfo(name, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Uri tree() {
        String pick = Settings.Secure.getString(getContext().getContentResolver(),
                "zenleza_call_recording_folder");
        // Values without the "tree:" prefix mean no folder was picked, so every operation refuses.
        if (pick == null || !pick.startsWith("tree:")) return null;
        return Uri.parse(pick.substring(5));
    }

    // True when doc is the picked tree's root or lies below it.
    private boolean inTree(Uri tree, Uri doc) {
        try {
            if (!tree.getAuthority().equals(doc.getAuthority())) return false;
            String root = DocumentsContract.getTreeDocumentId(tree);
            String id = DocumentsContract.getDocumentId(doc);
            if (id.equals(root)) return true;
            // Unless the root already ends in a slash or colon, a trailing slash is added before
            // the prefix test so a sibling such as "primary:Calls2" never matches "primary:Calls".
            return id.startsWith(root.endsWith("/") || root.endsWith(":") ? root : root + "/");
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // arg carries the file name for "create" and a document URI for "delete"; any other method
        // returns null.
        if (!fromDialer() || arg == null) return null;
        Uri tree = tree();
        if (tree == null) return null;
        ContentResolver resolver = getContext().getContentResolver();
        // Calls below run under this app's identity, since the persisted tree grant belongs to it
        // and not to the dialer.
        long token = Binder.clearCallingIdentity();
        try {
            if ("create".equals(method)) {
                // Path separators, wildcard and control characters become "_", so "a/b:c" is
                // created as "a_b_c" directly in the root.
                String name = arg.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
                Uri doc = DocumentsContract.createDocument(resolver, parent, "audio/mp4", name);
                if (doc == null) return null;
                Bundle result = new Bundle();
                result.putString("doc", doc.toString());
                return result;
            }
            if ("delete".equals(method)) {
                Uri doc = Uri.parse(arg);
                // Documents outside the picked tree are ignored, yet an empty Bundle is still
                // returned.
                if (inTree(tree, doc)) DocumentsContract.deleteDocument(resolver, doc);
                return new Bundle();
            }
        } catch (Throwable t) {
            return null;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (!fromDialer()) throw new FileNotFoundException("not allowed");
        Uri tree = tree();
        // The target document travels as the "u" query parameter of the provider URI.
        String docStr = uri.getQueryParameter("u");
        if (tree == null || docStr == null) {
            throw new FileNotFoundException("no folder picked");
        }
        Uri doc = Uri.parse(docStr);
        if (!inTree(tree, doc)) throw new FileNotFoundException("outside the picked folder");
        long token = Binder.clearCallingIdentity();
        try {
            // Always opened read-write regardless of the requested mode.
            return getContext().getContentResolver().openFileDescriptor(doc, "rw");
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return "audio/mp4"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
