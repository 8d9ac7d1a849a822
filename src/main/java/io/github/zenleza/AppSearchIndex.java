/*
 * Loads a JSON array from the packaged app_search raw resource once and keeps it as an immutable
 * list of entries. Each entry pre-normalizes and word-splits four searchable fields. find
 * normalizes the query and requires every query token to approximately match some word. It scores
 * entries by which field matched and how closely, sorts ascending and keeps one entry per page and
 * title. including builds a new index with extra entries appended and leaves the cached one
 * untouched.
 */
package io.github.zenleza;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search index read from the packaged {@code app_search} raw resource and
 * cached after the first load.
 */
final class AppSearchIndex {
    static final class Entry {
        final String id;
        final String page;
        final String title;
        final String description;
        final String kind;
        final String key;
        final String icon;
        final String breadcrumb;
        final String anchor;
        final String[] fields;
        final String[][] words;

        Entry(JSONObject item) {
            id = item.optString("id");
            page = item.optString("page");
            title = item.optString("title");
            description = item.optString("description");
            kind = item.optString("kind");
            key = item.optString("key");
            icon = item.optString("icon");
            breadcrumb = item.optString("breadcrumb");
            anchor = item.optString("anchor");
            // Field order sets rank: find charges 20 per field index, so title matches beat
            // keywords, then breadcrumb, then description.
            fields = new String[4];
            fields[0] = normal(title);
            fields[1] = normal(item.optString("keywords"));
            fields[2] = normal(breadcrumb);
            fields[3] = normal(description);
            words = new String[fields.length][];
            for (int index = 0; index < fields.length; index++) {
                // normal already collapses separators to single spaces and trims, so an empty
                // field becomes one empty word, which near never matches for a non-empty token.
                words[index] = fields[index].split(" +");
            }
        }
    }

    /**
     * Volatile so the unlocked first check in load sees a fully built index published by another
     * thread.
     */
    private static volatile AppSearchIndex cached;

    final List<Entry> entries;

    private AppSearchIndex(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(entries);
    }

    AppSearchIndex including(List<Entry> dynamic) {
        List<Entry> next = new ArrayList<>(entries);
        next.addAll(dynamic);
        return new AppSearchIndex(next);
    }

    /**
     * Double-checked loading: the context is used only on the first successful call. A missing
     * resource or bad JSON throws out of here and leaves the cache null, so a later call tries
     * again.
     */
    static AppSearchIndex load(Context context) throws Exception {
        if (cached != null) {
            return cached;
        }
        synchronized (AppSearchIndex.class) {
            if (cached == null) {
                int id = context.getResources().getIdentifier(
                        "app_search", "raw", context.getPackageName());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = context.getResources().openRawResource(id)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                List<Entry> entries = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) {
                    entries.add(new Entry(array.getJSONObject(index)));
                }
                cached = new AppSearchIndex(entries);
            }
            return cached;
        }
    }

    static String normal(String value) {
        // Decomposes accents and strips the combining marks, lowercases, then turns every run of
        // non-letters and non-digits into one space; for example, "Café & Wi-Fi" becomes "cafe wi
        // fi".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    /** True when a prefix of {@code word} is within one edit of {@code query}. */
    static boolean near(String query, String word) {
        if (word.startsWith(query)) {
            return true;
        }
        // Tokens shorter than five characters match only as exact prefixes.
        if (query.length() < 5) {
            return false;
        }
        // Tries prefixes of the word whose length is within one of the query's, walking both with
        // at most one mismatch and choosing skip or substitute by which string is longer. For
        // example, "setings" against "settings" skips the extra t and ends with distance 1.
        for (int length = Math.max(0, query.length() - 1);
                length <= Math.min(word.length(), query.length() + 1); length++) {
            String prefix = word.substring(0, length);
            int left = 0;
            int right = 0;
            int distance = 0;
            while (left < query.length() && right < prefix.length()) {
                if (query.charAt(left) == prefix.charAt(right)) {
                    left++;
                    right++;
                } else if (++distance > 1) {
                    break;
                } else if (query.length() > prefix.length()) {
                    left++;
                } else if (prefix.length() > query.length()) {
                    right++;
                } else {
                    left++;
                    right++;
                }
            }
            // Characters left unmatched at the end of either string count as edits too.
            distance += query.length() - left + prefix.length() - right;
            if (distance <= 1) {
                return true;
            }
        }
        return false;
    }

    List<Entry> find(String raw) {
        String query = normal(raw);
        if (query.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Entry, Integer> scores = new HashMap<>();
        List<Entry> found = new ArrayList<>();
        for (Entry entry : entries) {
            // Entries whose normalized title is exactly this phrase are never returned.
            if ("lsposed scope".equals(entry.fields[0])) {
                continue;
            }
            int score = 0;
            for (String token : query.split(" +")) {
                // best is the lowest cost for this token across fields, where cost is field index
                // times 20 plus 8 for an approximate match. The first matching word in each field
                // sets that field's cost, and 999 means no field matched, which excludes the
                // entry.
                int best = 999;
                for (int field = 0; field < entry.fields.length; field++) {
                    for (String word : entry.words[field]) {
                        if (near(token, word)) {
                            best = Math.min(best, field * 20
                                    + (word.startsWith(token) ? 0 : 8));
                            break;
                        }
                    }
                }
                if (best == 999) {
                    score = -1;
                    break;
                }
                score += best;
            }
            if (score < 0) {
                continue;
            }
            // A title that starts with the whole normalized query gets a 100-point bonus,
            // outweighing any field difference.
            if (entry.fields[0].startsWith(query)) {
                score -= 100;
            }
            // Small nudges between kinds: TEXT entries sink slightly and TOGGLE entries rise
            // slightly.
            if ("TEXT".equals(entry.kind)) {
                score += 5;
            }
            if ("TOGGLE".equals(entry.kind)) {
                score -= 2;
            }
            scores.put(entry, score);
            found.add(entry);
        }
        // Lower scores come first, and ties are broken by title ignoring case.
        Collections.sort(found, (left, right) -> {
            int difference = scores.get(left) - scores.get(right);
            if (difference != 0) {
                return difference;
            }
            return left.title.compareToIgnoreCase(right.title);
        });
        // Deduplication runs after sorting, so for each page and title only the best-scored entry
        // is kept.
        Set<String> seen = new HashSet<>();
        List<Entry> unique = new ArrayList<>();
        for (Entry entry : found) {
            if (seen.add(entry.page + "\n" + entry.title)) {
                unique.add(entry);
            }
        }
        return unique;
    }
}
