/*
 * Collects identifiers for one photo from the app's own SQLite databases, opened read-only. It
 * uses the database of the account given by the intent extra or editor uri, or else every
 * gphotos<N>.db file in the database directory. In each database three passes run in order: the
 * edit row adds a fingerprint tag and ids, the known ids add dedup keys, and the dedup keys add
 * ids back. Results build up in the caller's sets across all databases. A failure inside one
 * database silently skips the rest of that database.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects media ids and dedup keys for a photo from the Photos app's
 * local databases.
 */
final class PhotosNames {

    private PhotosNames() { }

    /** Adds media ids to {@code ids} and "dedup:" keys to {@code tags},
     *  read from the gphotos databases of the intent's account, or of
     *  every account when none is known. */
    static void fromDatabase(Context context, Intent intent, Set<String> ids,
                             Set<String> tags) {
        // A null context or intent leaves both sets unchanged.
        if (context == null || intent == null) return;
        // -1 means the account is unknown.
        int account = -1;
        try { account = intent.getIntExtra("account_id", -1); } catch (Throwable ignored) { }
        Uri uri = intent.getData();
        long editId = -1;
        // Example: the editor path /3/42 gives account 3 (only when the extra is missing) and edit
        // id 42.
        if (uri != null && uri.getAuthority() != null
                && uri.getAuthority().endsWith(".editor.contentprovider")) {
            try {
                // editor uris carry the account and the edit id as their first two segments
                java.util.List<String> segs = uri.getPathSegments();
                if (segs.size() >= 2) {
                    if (account < 0) account = Integer.parseInt(segs.get(0));
                    editId = Long.parseLong(segs.get(1));
                }
            } catch (Throwable ignored) { }
        }
        List<File> dbs = new ArrayList<>();
        try {
            if (account >= 0) {
                dbs.add(context.getDatabasePath("gphotos" + account + ".db"));
            } else {
                // The name "x" is only used to find the parent database directory.
                File dir = context.getDatabasePath("x").getParentFile();
                File[] files = dir == null ? null : dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // This matches gphotos0.db and gphotos12.db, but not gphotos.db or journal
                        // files such as gphotos1.db-journal.
                        if (f.getName().matches("gphotos\\d+\\.db")) dbs.add(f);
                    }
                }
            }
        } catch (Throwable ignored) { }
        // allows the database reads on the calling thread
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            for (File dbFile : dbs) {
                // A named account whose file does not exist is skipped.
                if (dbFile == null || !dbFile.isFile()) continue;
                SQLiteDatabase db = null;
                try {
                    db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                                SQLiteDatabase.OPEN_READONLY
                                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    // the edit row gives the source fingerprint and uris
                    if (editId >= 0) {
                        // This query runs only when an edit id was parsed from an editor uri.
                        Cursor ec = db.rawQuery("SELECT original_fingerprint,"
                                + " media_store_uri, original_uri FROM edits"
                                + " WHERE _id = ?",
                                new String[]{Long.toString(editId)});
                        try {
                            if (ec.moveToFirst()) {
                                String fp = ec.getString(0);
                                if (fp != null && fp.length() > 0) tags.add("dedup:" + fp);
                                PhotosEditor.storeIds(ec.getString(1), ids);
                                PhotosEditor.storeIds(ec.getString(2), ids);
                            }
                        } finally { ec.close(); }
                    }
                    // Each id is matched by the end of content_uri. Id 7 matches "…/media/7" but
                    // not "…/media/17".
                    for (String cid : new ArrayList<>(ids)) {
                        // dedup key of each known media id
                        Cursor lc = db.rawQuery("SELECT dedup_key FROM local_media"
                                + " WHERE content_uri LIKE ? LIMIT 1",
                                new String[]{"%/media/" + cid});
                        try {
                            if (lc.moveToFirst()) {
                                String dk = lc.getString(0);
                                if (dk != null && dk.length() > 0) tags.add("dedup:" + dk);
                            }
                        } finally { lc.close(); }
                    }
                    for (String tag : new ArrayList<>(tags)) {
                        // local media id of each known dedup key
                        if (!tag.startsWith("dedup:")) continue;
                        Cursor mc = db.rawQuery("SELECT content_uri FROM local_media"
                                + " WHERE dedup_key = ? LIMIT 1",
                                new String[]{tag.substring(6)});
                        try {
                            if (mc.moveToFirst()) {
                                PhotosEditor.storeIds(mc.getString(0), ids);
                            }
                        } finally { mc.close(); }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (db != null) {
                        // A failure while closing is ignored so that the remaining databases are
                        // still read.
                        try { db.close(); } catch (Throwable ignored) { }
                    }
                }
            }
        } finally {
            // The earlier thread policy is restored even if reading throws.
            StrictMode.setThreadPolicy(policy);
        }
    }
}
