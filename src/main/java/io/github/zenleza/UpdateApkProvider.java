/*
 * Content provider that serves one URI path, /verified.apk, backed by the file that
 * UpdateInstaller.apk returns. getType, openFile and query all check the URI first and throw
 * IllegalArgumentException for anything else. openFile allows only read mode, query reports a
 * fixed display name and the file's current size, and insert, update and delete all throw.
 */
package io.github.zenleza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

/** Serves the downloaded update APK read-only. */
public final class UpdateApkProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    private void check(Uri uri) {
        // The path must match exactly, and any query or fragment is rejected, so no variant of the
        // URI is served.
        if (!"/verified.apk".equals(uri.getPath()) || uri.getQuery() != null || uri.getFragment() != null)
            throw new IllegalArgumentException("Unknown update URI");
    }

    @Override public String getType(Uri uri) {
        check(uri);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri);
        // Any mode other than exactly "r", such as "rw", fails.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(UpdateInstaller.apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        // A null projection defaults to the name and size columns; requested columns that are not
        // recognised stay null, so {SIZE, "x"} gives the row {length, null}.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "ZenleZa-update.apk";
            // The size is read from the file when queried, so it reflects the download as it
            // stands at that moment.
            if (OpenableColumns.SIZE.equals(projection[i])) row[i] = UpdateInstaller.apk(getContext()).length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
