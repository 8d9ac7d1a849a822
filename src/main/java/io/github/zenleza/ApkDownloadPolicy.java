/*
 * Checks for APK downloads: allowed accepts only plain HTTPS URLs on the default port with no user
 * info and one of three exact hosts, and matches confirms that a downloaded file has the expected
 * size and the expected SHA-256 digest.
 */
package io.github.zenleza;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

final class ApkDownloadPolicy {
    /**
     * 64 MiB, which is 67108864 bytes.
     */
    static final long MAX = 64L * 1024L * 1024L;

    static boolean allowed(URL url) {
        String host = url.getHost();
        return "https".equals(url.getProtocol()) && (url.getPort() == -1 || url.getPort() == 443)
                && url.getUserInfo() == null && (host.equals("github.com")
                || host.equals("release-assets.githubusercontent.com")
                || host.equals("objects.githubusercontent.com"));
    }

    static boolean matches(File file, long expectedSize, String digest) {
        // Rejects the file before hashing when the size is out of range, the file size differs, or
        // the digest is not written as sha256: followed by 64 lowercase hex digits.
        if (expectedSize <= 0 || expectedSize > MAX || !file.isFile()
                || file.length() != expectedSize || digest == null
                || !digest.matches("sha256:[0-9a-f]{64}")) return false;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[32768];
                for (int read; (read = input.read(buffer)) != -1;) {
                    total += read;
                    // Stops as soon as more bytes are read than expected, for example if the file
                    // grew after the size check; a 100000-byte file is read as three full 32 KiB
                    // chunks plus 1696 bytes.
                    if (total > expectedSize) return false;
                    sha256.update(buffer, 0, read);
                }
            }
            if (total != expectedSize) return false;
            StringBuilder hex = new StringBuilder("sha256:");
            for (byte value : sha256.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString().equals(digest);
        } catch (Exception ignored) {
            return false;
        }
    }
}
