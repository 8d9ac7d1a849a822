/*
 * Content provider that other apps use to read or replace a JSON map of app aliases and to store
 * or open PNG icons named by their SHA-256 hex digest. call handles three methods: read returns
 * the stored JSON, replace validates, saves and broadcasts it, then deletes icon files the new
 * JSON no longer references, and icon saves an uploaded image after checking its hash. openFile
 * serves those icons read-only. Every entry point first runs authorized, and only mutating calls
 * are limited to the launcher package.
 */
package io.github.zenleza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class AliasProvider extends ContentProvider {
    static final String AUTHORITY = "io.github.roviandev.zenleza.aliases";
    static final Uri URI = Uri.parse("content://" + AUTHORITY);
    static final String CHANGE = "io.github.roviandev.zenleza.ALIASES_CHANGED";
    static final String GOOGLE = "com.google.android.googlequicksearchbox";

    /**
     * Calls from this app's own UID always pass. Others are checked by the preinstalled packages
     * that share the caller's UID, so an app that only takes the launcher's or the Google app's
     * name is refused.
     */
    boolean authorized(boolean mutate) {
        // Calls from this app's own UID skip the package checks.
        if (Binder.getCallingUid() == android.os.Process.myUid()) return true;
        android.content.pm.PackageManager packages = getContext().getPackageManager();
        String[] callers = packages.getPackagesForUid(Binder.getCallingUid());
        // Packages that are not preinstalled stay null in this array, so the null-safe equals
        // checks in AliasBridgeAccess can never match them.
        String[] preinstalled = callers == null ? null : new String[callers.length];
        if (callers != null) for (int i = 0; i < callers.length; i++) {
            if (CallRecordingProvider.preinstalled(packages, callers[i])) {
                preinstalled[i] = callers[i];
            }
        }
        return AliasBridgeAccess.allows(preinstalled, mutate);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] arguments, String order) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return "application/json"; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (!authorized(false)) {
            throw new SecurityException("App-icon bridge caller denied");
        }
        String name = uri.getLastPathSegment();
        // Accepts only read mode and paths of exactly icons/<64 lowercase hex>, the same file
        // names that the icon method writes.
        if (!"r".equals(mode) || uri.getPathSegments().size() != 2
                || !"icons".equals(uri.getPathSegments().get(0)) || name == null
                || !name.matches("[a-f0-9]{64}")) {
            throw new FileNotFoundException("Invalid icon URI");
        }
        return ParcelFileDescriptor.open(
                new File(new File(getContext().getFilesDir(), "search-icons"),
                        name + ".png"), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Bundle call(String method, String argument, Bundle extras) {
        // replace and icon need the stricter mutate check; read is the only other accepted method.
        boolean mutate = "replace".equals(method) || "icon".equals(method);
        if (!mutate && !"read".equals(method)) {
            throw new IllegalArgumentException("Unknown method");
        }
        if (!authorized(mutate)) {
            throw new SecurityException("App-label bridge caller denied");
        }
        if ("icon".equals(method)) {
            byte[] image = extras == null ? null : extras.getByteArray("png");
            // Icons are limited to 262144 bytes (256 KiB), and the argument must be a lowercase
            // hex SHA-256.
            if (argument == null || !argument.matches("[a-f0-9]{64}") || image == null
                    || image.length > 262144) {
                throw new IllegalArgumentException("Invalid icon data");
            }
            try {
                MessageDigest digest =
                        MessageDigest.getInstance("SHA-256");
                StringBuilder hex = new StringBuilder();
                for (byte value : digest.digest(image)) {
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                // The file name is the hash of its own contents, so a stored file always matches
                // what its name promises.
                if (!argument.equals(hex.toString())) {
                    throw new IllegalArgumentException("Icon hash mismatch");
                }
                File directory =
                        new File(getContext().getFilesDir(), "search-icons");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create icon directory");
                }
                File file = new File(directory, argument + ".png");
                // An existing file with this name already has these exact bytes, so it is not
                // rewritten; sync flushes a new file to storage before the call returns.
                if (!file.exists()) {
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(image);
                        output.getFD().sync();
                    }
                }
            } catch (IOException error) {
                throw new IllegalStateException("Could not save icon", error);
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException(error);
            }
            return Bundle.EMPTY;
        }
        SharedPreferences preferences =
                getContext().getSharedPreferences("app-label-bridge", Context.MODE_PRIVATE);
        if (mutate) {
            String aliases = extras == null ? null : extras.getString("aliases");
            // Alias JSON has the same 256 KiB limit; it is parsed only to reject invalid input,
            // and the original string is what gets stored.
            if (aliases == null || aliases.length() > 262144) {
                throw new IllegalArgumentException("Invalid alias data");
            }
            try { new JSONObject(aliases); }
            catch (Exception error) {
                throw new IllegalArgumentException("Invalid alias JSON");
            }
            // commit writes synchronously, so a failed write turns into an exception before any
            // broadcast goes out.
            if (!preferences.edit().putString("aliases", aliases).commit()) {
                throw new IllegalStateException("Could not save aliases");
            }
            // The change broadcast is limited to the GOOGLE package.
            getContext().sendBroadcast(new Intent(CHANGE).setPackage(GOOGLE));
            // Deletes every hex-named PNG that no entry's icon field names, so icons must be
            // uploaded before, or together with, the replace that references them. Errors here are
            // ignored because the aliases are already saved.
            try {
                JSONObject config = new JSONObject(aliases);
                Iterator<String> keys = config.keys();
                Set<String> keep = new HashSet<>();
                while (keys.hasNext()) {
                    JSONObject entry = config.optJSONObject(keys.next());
                    if (entry != null) keep.add(entry.optString("icon") + ".png");
                }
                File[] files = new File(
                        getContext().getFilesDir(), "search-icons").listFiles();
                if (files != null) for (File file : files) {
                    if (file.getName().matches("[a-f0-9]{64}\\.png")
                            && !keep.contains(file.getName())) file.delete();
                }
            } catch (Exception ignored) {}
        }
        Bundle result = new Bundle();
        // Both read and replace return the stored JSON, which defaults to an empty object when
        // nothing has been saved.
        result.putString("aliases", preferences.getString("aliases", "{}"));
        return result;
    }
}
