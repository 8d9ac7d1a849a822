/*
 * Picks the newest stable release that two release lists agree on and that is newer than the
 * installed one. compare orders major.minor.patch strings, and candidate checks every pair of
 * entries before keeping the highest.
 */
package io.github.zenleza;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReleaseGate {
    /**
     * Allows an optional leading v, so "v1.2.3" matches while "01.2.3" and "1.2.3-rc" do not.
     */
    static final Pattern VERSION =
            Pattern.compile("(?:v)?(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)");

    static int compare(String left, String right) {
        Matcher a = VERSION.matcher(left);
        Matcher b = VERSION.matcher(right);
        if (!a.matches() || !b.matches())
            throw new IllegalArgumentException("Stable versions required");
        for (int i = 1; i <= 3; i++) {
            // BigInteger cannot overflow on long parts, and "1.10.0" sorts above "1.9.9".
            int c = new BigInteger(a.group(i))
                    .compareTo(new BigInteger(b.group(i)));
            if (c != 0) return c;
        }
        return 0;
    }

    static Release candidate(List<Release> apexReleases,
            List<Release> coverageReleases, String installed, long installedCode) {
        Release result = null;
        if (!VERSION.matcher(installed).matches()) return null;
        for (Release a : apexReleases) {
            for (Release b : coverageReleases) {
                // A pair counts only when both lists agree on version, name, positive size and a
                // lowercase sha256 digest, and both code and version exceed the installed ones.
                if (!VERSION.matcher(a.version).matches() ||
                        !a.version.equals(b.version) || b.code <= installedCode ||
                        compare(a.version, installed) <= 0 || a.size <= 0 ||
                        a.size != b.size || !a.name.equals(b.name) ||
                        a.digest == null || !a.digest.matches("sha256:[0-9a-f]{64}") ||
                        !a.digest.equals(b.digest))
                    continue;
                // On tied versions the first match is kept, and the result takes its code from the
                // second list.
                if (result == null || compare(a.version, result.version) > 0)
                    result = new Release(a.version, b.code, a.name, a.size, a.digest);
            }
        }
        return result;
    }

    static final class Release {
        final String version;
        final long code, size;
        final String name, digest;

        Release(String version, long code, String name, long size, String digest) {
            this.version = version;
            this.code = code;
            this.name = name;
            this.size = size;
            this.digest = digest;
        }
    }
}
