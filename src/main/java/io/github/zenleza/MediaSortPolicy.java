package io.github.zenleza;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The order FilesSort gives media queries: newest first, by modification time. Only plain
 * listings of media rows are changed; anything whose rows or paging would no longer fit a new
 * order keeps the caller's own.
 */
final class MediaSortPolicy {
    private MediaSortPolicy() {
    }

    static final String NEWEST_FIRST = "date_modified DESC, _id DESC";

    // A limit (and offset) that callers append to the sort order; it is kept behind the new order.
    private static final Pattern LIMIT = Pattern.compile(
            "\\s+(limit\\s+\\d+(\\s*(,|offset)\\s*\\d+)?)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * The SQL order for a media query, or null to leave it as it is. path is the URI's path
     * segments, requested the caller's order (SQL, or the sort columns in brackets).
     */
    static String order(String authority, List<String> path, String[] projection,
            boolean distinct, String selection, boolean grouped, String requested) {
        if (!"media".equals(authority) || !listing(path)) return null;
        // Distinct and grouped rows, and pages handed out by token, have an order of their own.
        if (distinct || grouped) return null;
        // The old way of grouping, "…) GROUP BY (bucket_id", rides in the selection.
        if (selection != null && selection.toLowerCase(Locale.ROOT).contains("group by")) {
            return null;
        }
        // COUNT(*) and other expressions give one row or computed rows: nothing to sort.
        if (projection != null) {
            for (String column : projection) {
                if (column != null && column.indexOf('(') >= 0) return null;
            }
        }
        String tail = "";
        String order = requested == null ? "" : requested.trim();
        Matcher limit = LIMIT.matcher(order);
        if (limit.find()) {
            tail = " " + limit.group(1);
            order = order.substring(0, limit.start()).trim();
        }
        // Already newest first: nothing to change.
        if (order.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")
                .startsWith("date_modified desc")) return null;
        return NEWEST_FIRST + tail;
    }

    // The tables of media rows: <volume>/file, <volume>/downloads and
    // <volume>/{images,video,audio}/media. A trailing id names one row, which has no order.
    private static boolean listing(List<String> path) {
        if (path == null) return false;
        if (path.size() == 2) {
            return "file".equals(path.get(1)) || "downloads".equals(path.get(1));
        }
        return path.size() == 3 && "media".equals(path.get(2))
                && ("images".equals(path.get(1)) || "video".equals(path.get(1))
                || "audio".equals(path.get(1)));
    }
}
