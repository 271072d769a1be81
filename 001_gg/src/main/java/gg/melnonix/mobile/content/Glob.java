/*
 * Matches a glob against a path by recursive backtracking over two indexes, one into the glob and
 * one into the path. Each wildcard tries every split point in turn, and literals and ? advance
 * both indexes by one character.
 */
package gg.melnonix.mobile.content;

/** Glob matching over {@code /}-separated paths: {@code *} and {@code ?} never
 *  cross a separator, {@code **} matches across separators, and {@code **}{@code /}
 *  may also match no directories at all. There is no {@code !} or {@code [seq]}
 *  syntax. */
public final class Glob {
    private Glob() {}

    /** The whole {@code relativePath} must match {@code glob}. */
    public static boolean matches(String glob, String relativePath) {
        return matches(glob, 0, relativePath, 0);
    }

    private static boolean matches(String g, int gi, String p, int pi) {
        // Once the glob is used up, it matches only if the path is used up as well.
        if (gi == g.length()) return pi == p.length();
        char c = g.charAt(gi);
        if (c == '*' && gi + 1 < g.length() && g.charAt(gi + 1) == '*') {
            int afterSlash = gi + 2;
            if (afterSlash < g.length() && g.charAt(afterSlash) == '/'
                    && matches(g, gi + 3, p, pi)) {
                return true;                       // zero segments
            }
            for (int i = pi; i <= p.length(); i++) {
                if (matches(g, afterSlash, p, i)) return true;
            }
            return false;
        }
        if (c == '*') {
            for (int i = pi; i <= p.length(); i++) {
                if (matches(g, gi + 1, p, i)) return true;
                // The check runs after each attempt, so * may consume characters up to a '/' but
                // never the '/' itself.
                if (i < p.length() && p.charAt(i) == '/') return false; // never crosses
            }
            return false;
        }
        // A literal or ? needs one path character, so a used-up path fails here.
        if (pi >= p.length()) return false;
        if (c == '?') {
            return p.charAt(pi) != '/' && matches(g, gi + 1, p, pi + 1);
        }
        return p.charAt(pi) == c && matches(g, gi + 1, p, pi + 1);
    }
}
