package io.github.zenleza;

import java.text.Collator;
import java.util.Locale;

/**
 * Drawer label ordering: names are grouped by the script of their first letter
 * (Latin, Arabic, other, then names that do not start with a letter), then
 * compared run by run with digit runs ordered numerically.
 *
 * Collators are created lazily; the comparison methods are synchronized.
 */
final class DrawerOrder {
    static final int LATIN = 0, ARABIC = 1, OTHER = 2, SYMBOL = 3;

    private static Collator latin, arabic, other;

    private DrawerOrder() {}

    static synchronized int compare(String labelA, String userNameA,
            String labelB, String userNameB) {
        int result = compareNames(labelA, labelB);
        // String.valueOf makes a null user name compare as "null" instead of throwing.
        return result != 0 ? result : String.valueOf(userNameA).compareTo(String.valueOf(userNameB));
    }

    static synchronized int comparePicker(String labelA, String userNameA,
            String labelB, String userNameB) {
        String a = labelA == null ? "" : labelA;
        String b = labelB == null ? "" : labelB;
        // Null labels act as empty, which puts them in the SYMBOL group.
        int groupA = pickerRank(group(a, start(a)));
        int groupB = pickerRank(group(b, start(b)));
        // The picker ranks whole groups differently from compareNames and then falls back to the
        // normal order inside a group.
        if (groupA != groupB) return groupA < groupB ? -1 : 1;
        return compare(labelA, userNameA, labelB, userNameB);
    }

    /**
     * Compares two labels: leading blanks are skipped, the script group of the
     * first character decides first, then the rest is compared run by run.
     */
    static synchronized int compareNames(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        int startA = start(a);
        int startB = start(b);
        int groupA = group(a, startA);
        int groupB = group(b, startB);
        if (groupA != groupB) return groupA < groupB ? -1 : 1;
        // Leading blanks and format characters are dropped before comparing, so "  Maps" sorts
        // like "Maps".
        String restA = a.substring(startA);
        String restB = b.substring(startB);
        int order = runs(restA, restB, collator(groupA));
        if (order != 0) return order;
        // Runs that the collator treats as equal (case or accent only) are separated by natural,
        // which compares lowercase code points.
        order = natural(restA, restB);
        if (order != 0) return order;
        // Keep distinct labels in a fixed order.
        return a.compareTo(b);
    }

    /** Index of the first character that is neither whitespace nor a format character. */
    static int start(String label) {
        int length = label.length();
        int index = 0;
        while (index < length) {
            int cp = label.codePointAt(index);
            if (Character.isWhitespace(cp)
                    || Character.isSpaceChar(cp)
                    || Character.getType(cp) == Character.FORMAT) index += Character.charCount(cp);
            else break;
        }
        return index;
    }

    /** Script group of the character at {@code from}; anything that is not a letter is SYMBOL. */
    static int group(String label, int from) {
        if (from >= label.length()) return SYMBOL;
        int cp = label.codePointAt(from);
        if (!Character.isLetter(cp)) return SYMBOL;
        if (isLatin(cp)) return LATIN;
        if (isArabic(cp)) return ARABIC;
        return OTHER;
    }

    private static Collator collator(int group) {
        if (group == LATIN) {
            if (latin == null) {
                latin = Collator.getInstance(Locale.ENGLISH);
                // SECONDARY strength ignores case but still tells accents apart.
                latin.setStrength(Collator.SECONDARY); // Aa case-insensitive
            }
            return latin;
        }
        if (group == ARABIC) {
            if (arabic == null) {
                arabic = Collator.getInstance(new Locale("ar"));
                arabic.setStrength(Collator.SECONDARY);
            }
            return arabic;
        }
        if (other == null) {
            other = Collator.getInstance(Locale.ROOT);
            other.setStrength(Collator.SECONDARY);
        }
        return other;
    }

    /**
     * Run-by-run comparison: digit runs compare numerically and sort before
     * other runs; other runs compare through the collator.
     */
    static int runs(String a, String b, Collator collator) {
        int ai = 0;
        int bi = 0;
        while (ai < a.length() && bi < b.length()) {
            int ca = a.codePointAt(ai);
            int cb = b.codePointAt(bi);
            boolean aDigit = Character.isDigit(ca);
            boolean bDigit = Character.isDigit(cb);
            int enda = end(a, ai, aDigit);
            int endb = end(b, bi, bDigit);
            String sa = a.substring(ai, enda);
            String sb = b.substring(bi, endb);

            int order;
            if (aDigit && bDigit) {
                order = natural(sa, sb);
            } else {
                // A digit run always sorts before a text run at the same position, so "7 Apps"
                // comes before "Apps".
                if (aDigit != bDigit) return aDigit ? -1 : 1; // digits sort first
                order = collator.compare(sa, sb);
            }
            if (order != 0) return order;
            ai = enda;
            bi = endb;
        }
        // When every run matches, the string with fewer characters left sorts first.
        return Integer.compare(a.length() - ai, b.length() - bi);
    }

    private static int end(String s, int i, boolean digit) {
        // Moves forward by whole code points while each one is still a digit (or still a
        // non-digit).
        while (i < s.length() && Character.isDigit(Character.codePointAt(s, i))
                == digit) i += Character.charCount(Character.codePointAt(s, i));
        return i;
    }

    /** Alphabetical, but digit runs compare numerically ("App2" before "App10"). */
    static int natural(String a, String b) {
        int ai = 0;
        int bi = 0;
        while (ai < a.length() && bi < b.length()) {
            int ca = a.codePointAt(ai);
            int cb = b.codePointAt(bi);
            boolean aDigit = Character.isDigit(ca);
            boolean bDigit = Character.isDigit(cb);
            if (aDigit && bDigit) {
                StringBuilder da = new StringBuilder();
                StringBuilder db = new StringBuilder();
                while (ai < a.length() && Character.isDigit(a.codePointAt(ai))) {
                    // Character.digit maps digits from any script to 0 to 9, so non-ASCII digits
                    // compare by value.
                    da.append(Character.digit(a.codePointAt(ai), 10));
                    ai += Character.charCount(a.codePointAt(ai));
                }
                while (bi < b.length() && Character.isDigit(b.codePointAt(bi))) {
                    db.append(Character.digit(b.codePointAt(bi), 10));
                    bi += Character.charCount(b.codePointAt(bi));
                }
                // Compared as digit strings, so runs of any length work.
                String sa = strip(da.toString());
                String sb = strip(db.toString());
                // With leading zeros removed, a longer string is a larger number; for example,
                // "10" is greater than "9".
                if (sa.length() != sb.length()) return sa.length() < sb.length() ? -1 : 1;
                int order = sa.compareTo(sb);
                if (order != 0) return order;
            } else {
                if (aDigit != bDigit) return aDigit ? -1 : 1; // digits sort first
                int la = Character.toLowerCase(ca);
                int lb = Character.toLowerCase(cb);
                if (la != lb) return la < lb ? -1 : 1;
                ai += Character.charCount(ca);
                bi += Character.charCount(cb);
            }
        }
        return Integer.compare(a.length() - ai, b.length() - bi);
    }

    private static String strip(String digits) {
        int index = 0;
        int last = digits.length() - 1;
        while (index < last && digits.charAt(index) == '0') index++;
        return digits.substring(index);
    }

    /** Arabic-script blocks, including the Arabic presentation forms. */
    static boolean isArabic(int cp) {
        return (cp >= 0x0600 && cp <= 0x06FF)
                || (cp >= 0x0750 && cp <= 0x077F)
                || (cp >= 0x08A0 && cp <= 0x08FF)
                || (cp >= 0xFB50 && cp <= 0xFDFF)
                || (cp >= 0xFE70 && cp <= 0xFEFF);
    }

    /**
     * ASCII and accented Latin (without × and ÷), Latin Extended Additional
     * and fullwidth Latin letters.
     */
    static boolean isLatin(int cp) {
        return (cp >= 0x41 && cp <= 0x5A)
                || (cp >= 0x61 && cp <= 0x7A)
                || (cp >= 0xC0 && cp <= 0x24F
                && cp != 0xD7 && cp != 0xF7)
                || (cp >= 0x1E00 && cp <= 0x1EFF)
                || (cp >= 0xFF21 && cp <= 0xFF3A)
                || (cp >= 0xFF41 && cp <= 0xFF5A);
    }

    /** Picker order: Latin, then symbols, then other scripts, then Arabic. */
    static int pickerRank(int group) {
        if (group == LATIN) return 0;
        if (group == SYMBOL) return 1;
        if (group == OTHER) return 2;
        return 3;
    }

}
