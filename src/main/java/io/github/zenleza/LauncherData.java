/*
 * Stores launcher customizations in a private SharedPreferences file: a JSON array of folders
 * under "folders", per-app aliases under "alias:" keys and per-page grid sizes under "grid:" keys.
 * folders() parses the stored array into Folder objects and save() writes a list back, both
 * synchronized on the instance so a read never sees a half-finished write from the other. Grid
 * sizes pass through grid() on every read and write.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LauncherData {
    /**
     * Counts successful commits by save(). The ++ is not atomic on its own; it relies on save()
     * being synchronized.
     */
    static volatile int saves;

    static final class Folder {
        int id;
        String name;
        int grid;
        long user;
        int sort;
        final List<String> apps = new ArrayList<>();
    }

    final SharedPreferences prefs;

    LauncherData(Context c) {
        prefs = c.getSharedPreferences("zenleza_launcher", Context.MODE_PRIVATE);
    }

    synchronized List<Folder> folders() {
        List<Folder> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs.getString("folders", "[]"));
            for (int i = 0; i < a.length(); ++i) {
                JSONObject o = a.getJSONObject(i);
                Folder f = new Folder();
                f.id = o.getInt("id");
                f.name = o.getString("name");
                // A missing grid defaults to 4, and any sort value other than 1 becomes 0.
                f.grid = grid(o.optInt("grid", 4));
                f.user = o.getLong("user");
                f.sort = o.optInt("sort", 0) == 1 ? 1 : 0;
                JSONArray apps = o.getJSONArray("apps");
                // Repeated app strings collapse while keeping first-seen order, e.g. [a, b, a]
                // becomes [a, b].
                for (int j = 0; j < apps.length(); ++j)
                    if (!f.apps.contains(apps.getString(j))) f.apps.add(apps.getString(j));
                out.add(f);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    synchronized boolean save(List<Folder> folders) {
        try {
            JSONArray a = new JSONArray();
            for (Folder f : folders) {
                JSONObject o = new JSONObject();
                o.put("id", f.id);
                o.put("name", f.name);
                o.put("grid", grid(f.grid));
                o.put("user", f.user);
                o.put("sort", f.sort == 1 ? 1 : 0);
                o.put("apps", new JSONArray(f.apps));
                a.put(o);
            }
            // commit() writes synchronously and reports whether the write succeeded, and that
            // result is returned as is.
            boolean ok = prefs.edit().putString("folders", a.toString()).commit();
            if (ok) ++saves;
            return ok;
        } catch (Exception ignored) {
            return false;
        }
    }

    String alias(String key) {
        return prefs.getString("alias:" + key, "");
    }

    boolean rename(String key, String name) {
        SharedPreferences.Editor e = prefs.edit();
        // An empty name deletes the alias, so alias() falls back to "" instead of returning a
        // stored empty string.
        if (name.length() == 0) e.remove("alias:" + key);
        else e.putString("alias:" + key, name);
        return e.commit();
    }

    int homeGrid(int page, int fallback) {
        // The fallback is normalized as well, e.g. no stored value with fallback 7 yields 4.
        return grid(prefs.getInt("grid:" + page, fallback));
    }

    // Maps a stored grid size into the supported range 3..5 (6 becomes 5, anything else 4).
    static int grid(int v) {
        if (v == 6) return 5;
        return v >= 3 && v <= 5 ? v : 4;
    }
}
