/*
 * Persists lists of Doodle records as small text files under the app's no-backup directory, one
 * file per key, named by the SHA-1 hex of the key. store, load and drop take newline-separated
 * keys: store writes the same list under every key, load returns the first non-empty list found,
 * and drop deletes each key's file. A file is a version line "1" followed by one line of eight
 * space-separated fields per doodle. Errors are swallowed, so a failed write does nothing and a
 * failed read yields an empty list.
 */
package io.github.zenleza;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

final class Kept {
    private Kept() {}

    /**
     * Each digest byte becomes two lowercase hex digits through %02x, so the 20-byte SHA-1 always
     * gives 40 characters; for example byte 0x0a becomes "0a".
     */
    static String hash(String key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest(key.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static File file(Context ctx, String key) throws Exception {
        File dir = new File(ctx.getNoBackupFilesDir(), "zenleza-doodles");
        return new File(dir, hash(key) + ".txt");
    }

    /**
     * Reaches the current Application reflectively through ActivityThread.currentApplication;
     * returns null on any failure, and storeOne then writes nothing.
     */
    static Context app() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            return (Context) at.getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    static void store(String keys, List<Doodle> list) {
        if (keys == null) return;
        // Each key receives a full copy of the list, so any one of them can later be passed to
        // load or drop.
        for (String k : keys.split("\n")) storeOne(k, list);
    }

    static void storeOne(String key, List<Doodle> list) {
        try {
            Context ctx = app();
            if (ctx == null) return;
            File f = file(ctx, key);
            File dir = f.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            // Version header that loadOne requires; a file with any other first line is treated as
            // empty.
            StringBuilder sb = new StringBuilder("1\n");
            for (Doodle d : list) {
                // Field order must match loadOne's parsing: kind, x1, y1, x2, y2, color, width,
                // then fill as 1 or 0, for example "2 10.0 20.0 30.0 40.0 255 4.0 1".
                sb.append(d.kind).append(' ')
                        .append(d.x1).append(' ').append(d.y1).append(' ')
                        .append(d.x2).append(' ').append(d.y2).append(' ')
                        .append(d.color).append(' ').append(d.width).append(' ')
                        .append(d.fill ? 1 : 0).append('\n');
            }
            // Opening for output truncates any existing file, so earlier contents for this key are
            // replaced.
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(sb.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }

    static List<Doodle> load(Context ctx, String keys) {
        for (String k : keys.split("\n")) {
            List<Doodle> got = loadOne(ctx, k);
            // Keys are tried in order, and a missing, empty or unreadable file falls through to
            // the next key.
            if (!got.isEmpty()) return got;
        }
        return new ArrayList<>();
    }

    static List<Doodle> loadOne(Context ctx, String key) {
        List<Doodle> out = new ArrayList<>();
        try {
            File f = file(ctx, key);
            // Missing files and files over 256 KiB (262144 bytes) give an empty list before
            // anything is read.
            if (!f.isFile() || f.length() > 262144L) return out;
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int off = 0;
            try {
                // read may return fewer bytes than asked for, so it loops until the buffer is full
                // or the stream ends.
                while (off < buf.length) {
                    int n = in.read(buf, off, buf.length - off);
                    if (n < 0) break;
                    off += n;
                }
            } finally {
                in.close();
            }
            String[] lines = new String(buf, "UTF-8").split("\n");
            if (lines.length == 0 || !"1".equals(lines[0].trim())) return out;
            for (int li = 1; li < lines.length; li++) {
                String[] t = lines[li].trim().split(" ");
                // Blank lines and lines with any other token count, including ones with doubled
                // spaces, are skipped rather than failing the load.
                if (t.length != 8) continue;
                int kind = Integer.parseInt(t[0]);
                // Only kinds 0 through 7 are accepted; other values skip the line.
                if (kind < 0 || kind >= 8) continue;
                out.add(new Doodle(
                        kind,
                        Float.parseFloat(t[1]), Float.parseFloat(t[2]),
                        Float.parseFloat(t[3]), Float.parseFloat(t[4]),
                        Integer.parseInt(t[5]),
                        Float.parseFloat(t[6]),
                        "1".equals(t[7])));
            }
        } catch (Throwable t) {
            // A value that fails to parse discards everything read so far, so one malformed number
            // yields an empty list rather than a partial one.
            out.clear();
        }
        return out;
    }

    static void drop(Context ctx, String keys) {
        if (keys == null) return;
        for (String k : keys.split("\n")) {
            try {
                File f = file(ctx, k);
                // The delete result is not checked, and a failure on one key does not stop the
                // remaining keys.
                if (f.isFile()) f.delete();
            } catch (Throwable ignored) {
            }
        }
    }
}
