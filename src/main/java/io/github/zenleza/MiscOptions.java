package io.github.zenleza;

import java.util.Set;
import java.util.TreeSet;

/**
 * The package sets the miscellaneous pages keep in one secure setting, such as the Play Store
 * blocker's zenleza_store_block: package names joined by commas.
 */
final class MiscOptions {
    private MiscOptions() {
    }

    /**
     * A stored value as a sorted, editable set. Empty parts and the word "null" (how an unset
     * setting prints) are skipped, and so is anything that is not a package name, since the pages
     * write the joined set back inside single quotes of a shell command.
     */
    static Set<String> parse(String stored) {
        Set<String> out = new TreeSet<>();
        if (stored == null) return out;
        for (String part : stored.split(",")) {
            part = part.trim();
            if (!part.isEmpty() && !"null".equals(part) && part.matches("[A-Za-z0-9_.]+")) {
                out.add(part);
            }
        }
        return out;
    }

    /** The set as it is stored; an empty set gives an empty string. */
    static String join(Set<String> packages) {
        StringBuilder out = new StringBuilder();
        for (String pkg : packages) {
            if (out.length() > 0) out.append(',');
            out.append(pkg);
        }
        return out.toString();
    }
}
