/*
 * Downloads a newer release APK on a background thread, checks it, and hands it to the system
 * installer. start claims the single busy flag and asks ReleaseUpdates for a release. It reuses a
 * cached copy if that copy passes valid; otherwise it streams a fresh copy through connect into a
 * part file, checks it, and renames it onto the cached path. Every status message reaches the UI
 * through progress on the main thread. Then finish and launch either open the unknown-sources
 * settings screen or send an install intent for a content URI.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

final class UpdateInstaller {
    /**
     * Percent is -1 when no percentage applies; show runs on the main thread when called through
     * progress or finish.
     */
    interface Progress { void show(String text, int percent); }
    /**
     * Allows one download thread at a time: start claims it with compareAndSet and the worker's
     * finally block clears it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Fixed cache path used by start for reuse and replacement; its file name matches the one in
     * launch's content URI.
     */
    static File apk(Context context) {
        return new File(new File(context.getCacheDir(), "release-update"), "verified.apk");
    }

    /**
     * Lets the worker thread update UI by posting to the main looper; callback must be non-null.
     */
    private static void progress(final Progress callback, final String text, final int value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { callback.show(text, value); } });
    }

    static void start(final Activity activity, final Progress callback) {
        // compareAndSet checks and claims in one atomic step, so a second call during a download
        // only gets a message.
        if (!busy.compareAndSet(false, true)) { progress(callback, "An update download is already running.", -1); return; }
        final Context appContext = activity.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            HttpURLConnection connection = null;
            // Bytes land in a separate part file, so a partial download never overwrites the
            // cached APK.
            File partFile = new File(apk(appContext).getParentFile(), "download.part");
            try {
                progress(callback, "Verifying the official releases…", -1);
                final ReleaseGate.Release release = ReleaseUpdates.availableRelease(appContext);
                if (release == null) { progress(callback, "No newer verified release is available on both repositories.", -1); return; }
                // Rejects releases above 64 MiB (67,108,864 bytes) before opening any connection.
                if (release.size > 64L * 1024 * 1024) throw new IOException("APK exceeds download limit");
                File cached = apk(appContext);
                cached.getParentFile().mkdirs();
                // A cached file that still passes every check goes straight to installation
                // without a new download.
                if (valid(appContext, cached, release)) { finish(activity, callback); return; }
                connection = connect(new URL("https://github.com/" + ReleaseUpdates.REPOSITORY + "/releases/download/v" + release.version + "/" + release.name));
                long total = 0;
                int lastPercent = -1;
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[32 * 1024]; int read;
                    // Stops as soon as the stream exceeds the expected size. The percentage is
                    // computed in long and reported only when its integer changes, so 10,485,760
                    // of 20,971,520 bytes reports 50 once, not once per 32 KiB read.
                    while ((read = input.read(buffer)) != -1) { total += read; if (total > release.size) throw new IOException("Unexpected APK size"); output.write(buffer, 0, read); int percent = (int) ((total * 100) / release.size); if (percent != lastPercent) { lastPercent = percent; progress(callback, "Downloading Pixel Suite " + release.version + " — " + percent + "%", percent); } }
                }
                // The loop only guards against overrun, so a short stream is rejected here.
                if (total != release.size) throw new IOException("Incomplete APK");
                connection.disconnect();
                progress(callback, "Checking APK hash and signing certificate…", 100);
                if (!valid(appContext, partFile, release)) throw new IOException("APK verification failed");
                // The cached APK is replaced only after the new download has passed valid.
                if (cached.exists() && !cached.delete()) throw new IOException("Cannot replace cached APK");
                if (!partFile.renameTo(cached)) throw new IOException("Cannot prepare APK");
                finish(activity, callback);
            } catch (Exception ignored) {
                // Every failure, including failed verification, ends in this one message and the
                // exception details are dropped.
                progress(callback, "Update could not be downloaded or verified. Check your connection and try again.", -1);
            } finally {
                if (connection != null) connection.disconnect();
                // Removes any leftover part file and releases busy so start can run again.
                if (partFile.exists()) partFile.delete();
                busy.set(false);
            }
        } }, "ZenleZa-update-download").start();
    }

    // Follows redirects by hand so every hop is checked against the download policy.
    private static HttpURLConnection connect(URL url) throws IOException {
        // Allows at most six requests: the first plus five redirects. If the sixth request also
        // redirects, the exception below is thrown.
        for (int attempt = 0; attempt < 6; attempt++) {
            if (!ApkDownloadPolicy.allowed(url)) throw new IOException("Unexpected download destination");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "ZenleZa-UpdateInstaller");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // Only a 3xx status with a Location header continues the loop; a status such as 404
            // stops it.
            if (status < 300 || status >= 400 || location == null) throw new IOException("Download unavailable");
            // Resolves a relative Location against the current URL, so "/x/y" keeps the same host.
            url = new URL(url, location);
        }
        throw new IOException("Too many redirects");
    }

    static boolean valid(Context context, File file, ReleaseGate.Release release) {
        try {
            // Size and digest are checked before the archive is parsed.
            if (!ApkDownloadPolicy.matches(file, release.size, release.digest)) return false;
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Requires the same package name, the release's exact version name and code, a higher
            // version code than the installed app, and exactly one signing certificate equal to
            // the installed app's one.
            return archive != null && context.getPackageName().equals(archive.packageName) && release.version.equals(archive.versionName) && archive.versionCode == release.code && archive.versionCode > installed.versionCode && archive.signatures != null && installed.signatures != null && archive.signatures.length == 1 && installed.signatures.length == 1 && archive.signatures[0].equals(installed.signatures[0]);
        } catch (Exception ignored) { return false; }
    }

    private static void finish(final Activity activity, final Progress callback) {
        progress(callback, "Verified. Opening Android installer…", 100);
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            // If the activity is gone by the time this runs, the checked file stays cached and the
            // next attempt reuses it.
            if (activity.isDestroyed() || activity.isFinishing()) { callback.show("Download complete. Open Updates and tap Download and install to continue.", 100); return; }
            try { launch(activity); } catch (Exception ignored) { callback.show("Could not open Android installer. Try Download and install again.", -1); }
        } });
    }

    private static void launch(Activity activity) throws Exception {
        // Calls canRequestPackageInstalls by reflection and unboxes the result; any failure
        // propagates to the catch in finish.
        if (!(Boolean) activity.getPackageManager().getClass().getMethod("canRequestPackageInstalls").invoke(activity.getPackageManager())) {
            // Flags the activity's intent so it can resume installing after returning from
            // settings, which reports back under request code 202.
            activity.getIntent().putExtra("resume_update_install", true);
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), 202);
            return;
        }
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/verified.apk");
        // The read-permission flag together with ClipData lets the installer open the content URI.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("Pixel Suite update", uri));
        activity.startActivity(intent);
    }
}
