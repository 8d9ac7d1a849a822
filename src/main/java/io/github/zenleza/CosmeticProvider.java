package io.github.zenleza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

/**
 * Serves the cosmetic rules of {@link Cosmetic} to allowed browsers through
 * {@link #call}.
 */
public final class CosmeticProvider extends ContentProvider {

  // Consuming browsers: Chrome stable plus its beta/dev/canary channels. Checked by
  // package name only; the provider only hands out rule lists.
  private static final String[] CALLERS = {
      "com.android.chrome",
      "com.chrome.beta", "com.chrome.dev", "com.chrome.canary",
  };

  /**
   * Returns true if any package sharing the calling UID is on the list, so the whole UID is
   * treated as that browser.
   */
  private boolean allowed() {
    // Our own process, or any package of the calling UID that is on the browser list.
    if (Binder.getCallingUid() == android.os.Process.myUid()) return true;
    String[] names = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
    if (names != null) for (String n : names) for (String a : CALLERS) if (a.equals(n)) return true;
    return false;
  }

  @Override public boolean onCreate() { return true; }

  @Override
  public Bundle call(String method, String arg, Bundle args) {
    if (!allowed()) throw new SecurityException("Caller not allowed");
    Context c = getContext();
    // No rule file yet: start a background download; this call answers from what is loaded now.
    if (!Cosmetic.present(c)) fetch(c);
    if ("generic".equals(method)) return Cosmetic.generic(c, arg);
    if ("host".equals(method)) return Cosmetic.host(c, arg);
    throw new IllegalArgumentException("Unknown method");
  }

  // At most one download at a time (a WebView can fire a burst of concurrent first requests;
  // only the first should start it).
  private static volatile boolean sFetching;

  private static void fetch(final Context c) {
    // Check and set are separate steps, so two callers racing here can each start a thread; the
    // flag only limits the common case.
    if (sFetching) return;
    sFetching = true;
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          // Only while the adblocker is on and entitled.
          if (io.github.zenleza.AdBlock.isOn() && io.github.zenleza.AdBlock.entitled(c)) {
            Cosmetic.update(c); // fetches + writes the file; next load() re-parses
          }
        } catch (Throwable ignored) { }
        // Cleared even when update() fails or throws, so a later call can try again.
        sFetching = false;
      }
    }, "ZenleZaCosmetic").start();
  }

  // Read-only provider: only call() serves data.
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

  @Override public String getType(Uri uri) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String s, String[] a) { return 0; }

  @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
