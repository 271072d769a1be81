package gg.melnonix.mobile.content;

/**
 * Ordering of release versions such as {@code 1.4.0} or {@code 2.0.0-beta.2}: numeric parts
 * compare as numbers, a pre-release sorts before its release, and build metadata is ignored.
 * Null sorts first.
 */
public final class Semver {

    private Semver() {
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] left = split(a);
        String[] right = split(b);
        int byCore = compareDotted(left[0], right[0]);
        if (byCore != 0) {
            return byCore;
        }
        // A release is newer than any of its pre-releases.
        if (left[1] == null || right[1] == null) {
            return left[1] == null ? (right[1] == null ? 0 : 1) : -1;
        }
        return compareDotted(left[1], right[1]);
    }

    /** {core, pre-release or null}, with a leading "v" and "+build" removed. */
    private static String[] split(String version) {
        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        int plus = v.indexOf('+');
        if (plus >= 0) {
            v = v.substring(0, plus);
        }
        int dash = v.indexOf('-');
        return dash < 0 ? new String[] {v, null} : new String[] {v.substring(0, dash), v.substring(dash + 1)};
    }

    private static int compareDotted(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so 1.2 equals 1.2.0.
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            boolean pNum = p.matches("\\d{1,18}");
            boolean qNum = q.matches("\\d{1,18}");
            int c;
            if (pNum && qNum) {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } else if (pNum != qNum) {
                // Numeric identifiers sort before alphanumeric ones.
                c = pNum ? -1 : 1;
            } else {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
