package io.github.zenleza;

import android.content.Context;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cosmetic-filter database built from EasyList.
 *
 * <p>The list is downloaded in the background and reduced to ONE local file of
 * plain-CSS element-hiding rules; extended syntax and scriptlet rules are dropped
 * at build time.
 *
 * <p>Consumers never touch this directly; they call {@link CosmeticProvider}.
 */
final class Cosmetic {

  // All rules live in ONE local file.
  private static final String FILE = "cosmetic_rules.txt";
  static final String AUTHORITY = "io.github.sampledev.zenleza.cosmetic";
  /** Generic CSS is served to consumers in parts of this many lines each. */
  static final int PART = 3000;

  private Cosmetic() {}

  /** The local rule file. */
  static java.io.File file(Context c) {
    return new java.io.File(c.getFilesDir(), FILE);
  }

  static boolean present(Context c) {
    java.io.File f = file(c);
    // a real list is far larger than this; a tiny file does not count
    return f.isFile() && f.length() > 10_000;
  }

  // EasyList, with its GitHub mirror as a fallback if easylist.to is unreachable.
  static final String LIST = "https://easylist.to/easylist/easylist.txt";
  static final String MIRROR = "https://raw.githubusercontent.com/easylist/easylist/gh-pages/easylist.txt";

  // Blocking / allowing network-rule hosts collected during download(); published to
  // sBlocked / sAllowed only when the download succeeds.
  private static Set<String> sBlocking;
  private static Set<String> sAllowing;
  private static Set<String> sBlocked = new LinkedHashSet<>();
  private static Set<String> sAllowed = new LinkedHashSet<>();

  // The in-memory parsed copy, reloaded ONLY when the file actually changed (mtime).
  private static long sLoaded = -1;
  private static List<String> sGeneric = new ArrayList<>();
  private static Map<String, List<String>> sSpecific = new HashMap<>();
  private static Map<String, List<String>> sExcept = new HashMap<>();
  private static Map<String, List<String>> sNoGeneric = new HashMap<>();
  // The generic list pre-split into PART-sized chunks so each call returns only its
  // own part. Built once per load, never per request.
  private static String[] sGenericParts = new String[0];

  /** Blocking network-rule hosts (<code>||host^</code> without options) of the last downloaded list. */
  static Set<String> blocked() { return sBlocked; }
  /** <code>@@||host^</code> allow hosts (no modifier) of the last downloaded list. */
  static Set<String> allowed() { return sAllowed; }

  /**
   * Build the rule file (background thread). Downloads EasyList (the mirror on failure),
   * writes the generic selectors as {@code G} lines and the scoped ones as they were
   * parsed. Writes nothing unless a substantial list was parsed.
   */
  static boolean update(Context c) {
    List<String> g = new ArrayList<>(16_000);
    List<String> p = new ArrayList<>(12_000);
    if (!download(LIST, g, p) && !download(MIRROR, g, p)) return false;
    // a tiny/garbage list must not clobber good rules
    if (g.size() < 1000) return false;
    java.io.File tmp = new java.io.File(c.getFilesDir(), FILE + ".tmp");
    // Written to a sibling temp file first, so a reader never sees a half-written rule file; the
    // rename below is the only step that replaces it.
    try {
      java.io.BufferedWriter w = new java.io.BufferedWriter(
          new java.io.OutputStreamWriter(new java.io.FileOutputStream(tmp), "UTF-8"), 65536);
      // Generic lines are tagged "G<TAB>selector"; load() accepts only lines whose second
      // character is a tab and dispatches on the first.
      for (String s : g) { w.write("G\t"); w.write(s); w.write('\n'); }
      for (String s : p) { w.write(s); w.write('\n'); }
      w.close();
      // Swap in the finished file; if the rename fails the old list is kept.
      if (!tmp.renameTo(file(c))) { tmp.delete(); return false; }
      return true;
    } catch (Throwable t) {
      tmp.delete();
      return false;
    }
  }

  private static boolean download(String url, List<String> g, List<String> p) {
    // A failed source must contribute NOTHING: each attempt starts from empty lists
    // and fresh host sets.
    g.clear();
    p.clear();
    sBlocking = new LinkedHashSet<>(50_000);
    sAllowing = new LinkedHashSet<>();
    HttpURLConnection h = null;
    try {
      h = (HttpURLConnection) new URL(url).openConnection();
      h.setConnectTimeout(20_000);
      h.setReadTimeout(60_000);
      h.setRequestProperty("User-Agent", "ZenleZa");
      // Any status other than 200, redirects included, counts as a failed source and lets update()
      // try the mirror.
      if (h.getResponseCode() != 200) return false;
      java.io.BufferedReader br = new java.io.BufferedReader(
          new java.io.InputStreamReader(h.getInputStream(), "UTF-8"), 65536);
      String ln;
      Set<String> seen = new LinkedHashSet<>();
      while ((ln = br.readLine()) != null) parse(ln.trim(), seen, p);
      br.close();
      g.addAll(seen);
      // Host sets are swapped in only here, after the whole body was read, so a download that
      // fails midway leaves the previous sets in place.
      sBlocked = sBlocking;
      sAllowed = sAllowing;
      return true;
    } catch (Throwable t) {
      return false;
    } finally {
      if (h != null) h.disconnect();
    }
  }

  // Sorts one list line: generic selectors go to g, scoped ones (S/X/N lines) to p.
  private static void parse(String ln, Set<String> g, List<String> p) {
    // Lines starting with '!' are comments and '[' is the list header; both carry no rules.
    if (ln.isEmpty() || ln.charAt(0) == '!' || ln.charAt(0) == '[') return;

    // NETWORK exception: a bare @@||host^ is an allowed host; with generichide/elemhide
    // options the host gets no generic cosmetic rules. Other options are ignored.
    if (ln.startsWith("@@||")) {
      String rest = ln.substring(4); int d = rest.indexOf('$');
      String opts = d < 0 ? "" : rest.substring(d + 1);
      String host = (d < 0 ? rest : rest.substring(0, d));
      // The trailing '^' separator is optional here, so "@@||a.com" and "@@||a.com^" give the same
      // host.
      if (host.endsWith("^")) host = host.substring(0, host.length() - 1);
      host = host.toLowerCase(Locale.ROOT);
      if (!domain(host)) return;
      if (opts.isEmpty()) {
        if (sAllowing != null) sAllowing.add(host);
        return;
      }
      for (String o : opts.split(",")) {
        if (o.equals("generichide") || o.equals("ghide")
            || o.equals("elemhide") || o.equals("ehide")) {
          // The "-" stands in the selector column so load() still finds a second tab; host() only
          // checks that the key exists.
          p.add("N\t" + host + "\t-");
          return;
        }
      }
      return;
    }
    // NETWORK block: only a bare ||host^ is kept.
    if (ln.startsWith("||") && ln.endsWith("^") && ln.indexOf('$') < 0) {
      String host = ln.substring(2, ln.length() - 1).toLowerCase(Locale.ROOT);
      if (domain(host) && sBlocking != null) sBlocking.add(host);
      return;
    }

    // Extended cosmetic syntax and scriptlets are dropped; only plain ## hiding rules
    // and #@# exceptions are kept.
    if (ln.contains("#?#") || ln.contains("#$#") || ln.contains("#@?#")
        || ln.contains("#@$#") || ln.contains("#%#") || ln.contains("##^")
        || ln.contains("##+js")) return;
    // "#@#" is checked first because an exception line also contains "#"; e.g. "a.com#@#.ad"
    // splits at 5 with selector ".ad".
    int e = ln.indexOf("#@#"), c;
    if (e >= 0) c = e; else c = ln.indexOf("##");
    if (c < 0) return;
    boolean ex = e >= 0;
    String host = ln.substring(0, c), sel = ln.substring(c + (ex ? 3 : 2)).trim();
    if (!usable(sel)) return;

    // An exception with no host would cancel a generic rule everywhere; it is dropped rather than
    // stored.
    if (host.isEmpty()) { if (!ex) g.add(sel); return; }
    boolean scoped = false;
    for (String h : host.split(",")) {
      h = h.trim().toLowerCase(Locale.ROOT);
      // Wildcard and path-style domains cannot be matched by the exact-suffix lookup in host(), so
      // they are skipped.
      if (h.isEmpty() || h.indexOf('*') >= 0 || h.indexOf('/') >= 0) continue;
      if (h.charAt(0) == '~') {
        // ~domain on a hiding rule: that domain is excepted from the selector
        if (!ex) p.add("X\t" + h.substring(1) + "\t" + sel);
        continue;
      }
      p.add((ex ? "X\t" : "S\t") + h + "\t" + sel);
      scoped = true;
    }
    // A rule whose hosts are all negated or skipped falls back to generic, e.g. "~a.com##.ad"
    // hides .ad everywhere except a.com.
    if (!scoped && !ex) g.add(sel);
  }

  private static boolean domain(String h) {
    int n = h.length();
    // Requires at least one inner dot: "a.b" passes, while "localhost" and ".a.com" fail.
    if (n < 3 || n > 253 || h.indexOf('.') < 0 || h.startsWith(".") || h.endsWith(".")) return false;
    for (int i = 0; i < n; i++) {
      char ch = h.charAt(i);
      if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == '_')) return false;
    }
    return true;
  }

  // Accept only a plain CSS selector -- reject anything that could break out of a rule
  // block, and any AdGuard/uBO-extended pseudo-class.
  private static boolean usable(String s) {
    // Braces or a newline could end the CSS block the selector is put into and inject other rules,
    // so such selectors are rejected.
    if (s.isEmpty() || s.length() > 500 || s.indexOf('{') >= 0 || s.indexOf('}') >= 0 || s.indexOf('\n') >= 0) return false;
    String ext = s.toLowerCase(Locale.ROOT);
    if (ext.contains(":-abp-") || ext.contains(":has-text(")
        || ext.contains(":xpath(") || ext.contains(":matches-css")
        || ext.contains(":upward(") || ext.contains(":remove(")
        || ext.contains(":style(") || ext.contains(":min-text-length(")
        || ext.contains(":watch-attr(") || ext.contains(":matches-path(")
        || ext.contains(":matches-attr(") || ext.contains(":others(")
        || ext.contains(":nth-ancestor(")) return false;
    return true;
  }

  /** Reload the in-memory copy ONLY when the rule file changed. */
  private static synchronized void load(Context c) {
    java.io.File f = file(c);
    long mt = f.isFile() ? f.lastModified() : 0;
    // A missing file gives stamp 0; if nothing was loaded yet (-1) it still builds one empty copy,
    // and afterwards it returns early.
    if (mt == sLoaded) return;
    List<String> g = new ArrayList<>(16_000);
    Map<String, List<String>> sp = new HashMap<>(), ex = new HashMap<>(), nog = new HashMap<>();
    if (mt != 0) {
      try {
        java.io.BufferedReader br = new java.io.BufferedReader(
            new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8"), 65536);
        for (String ln; (ln = br.readLine()) != null;) {
          // Only "K<TAB>..." lines pass; anything shorter or untagged is ignored rather than
          // failing the load.
          if (ln.length() < 3 || ln.charAt(1) != '\t') continue;
          char k = ln.charAt(0);
          if (k == 'G') { g.add(ln.substring(2)); continue; }
          int t = ln.indexOf('\t', 2);
          if (t < 0) continue;
          String dom = ln.substring(2, t), sel = ln.substring(t + 1);
          Map<String, List<String>> m = k == 'S' ? sp : k == 'X' ? ex : k == 'N' ? nog : null;
          if (m == null) continue;
          List<String> v = m.get(dom);
          if (v == null) m.put(dom, v = new ArrayList<>(2));
          v.add(sel);
        }
        br.close();
      } catch (Throwable t) {
        // A half-read file is never served: clear it, and stamp mt so the next call
        // does not re-read the same broken file.
        g.clear(); sp.clear(); ex.clear(); nog.clear();
      }
    }
    // Split the generic list into PART-line blocks.
    int parts = (g.size() + PART - 1) / PART;
    String[] gp = new String[parts];
    for (int i = 0; i < parts; i++) {
      StringBuilder sb = new StringBuilder(PART * 24);
      for (int j = i * PART, lim = Math.min(g.size(), (i + 1) * PART); j < lim; j++)
        sb.append(g.get(j)).append('\n');
      gp[i] = sb.toString();
    }
    // Publish only fully built copies.
    sGeneric = g;
    sSpecific = sp;
    sExcept = ex;
    sNoGeneric = nog;
    sGenericParts = gp;
    sLoaded = mt;
  }

  /**
   * <b>Generic</b> rules, one part at a time; {@code from} is the part index. The bundle
   * also carries the number of parts and the load stamp.
   */
  static Bundle generic(Context c, String from) {
    load(c);
    int p = 0;
    // A missing or non-numeric index reads as part 0; an index out of range returns empty rules
    // with the real part count.
    if (from != null) { try { p = Integer.parseInt(from); } catch (NumberFormatException ignored) {} }
    // Snapshot the field once so a concurrent load() swap cannot tear the response.
    String[] parts = sGenericParts;
    Bundle b = new Bundle();
    b.putString("rules", p >= 0 && p < parts.length ? parts[p] : "");
    b.putInt("parts", parts.length);
    b.putLong("stamp", sLoaded);
    return b;
  }

  /**
   * <b>Scoped</b> rules keyed to {@code host} or any of its parent domains, plus
   * {@code except} = the matching {@code #@#} exception selectors and {@code generic} =
   * false when a generichide/elemhide exception covers the host. {@code stamp} is the
   * load stamp.
   */
  static Bundle host(Context c, String host) {
    load(c);
    StringBuilder sb = new StringBuilder(), exceptions = new StringBuilder();
    boolean generic = true;
    if (host != null) {
      host = host.toLowerCase(Locale.ROOT);
      // Walks the host and each parent that still has a dot: "m.a.com" checks "m.a.com" then
      // "a.com", never the bare "com".
      for (String k = host; k.indexOf('.') > 0; k = k.substring(k.indexOf('.') + 1)) {
        if (sNoGeneric.containsKey(k)) generic = false;
        List<String> v = sSpecific.get(k);
        List<String> e = sExcept.get(k);
        if (v != null) for (String r : v) sb.append(r).append('\n');
        if (e != null) for (String r : e) exceptions.append(r).append('\n');
      }
    }
    Bundle b = new Bundle();
    b.putString("rules", sb.toString());
    b.putString("except", exceptions.toString());
    b.putBoolean("generic", generic);
    b.putLong("stamp", sLoaded);
    return b;
  }
}
