package gg.melnonix.mobile.content;

/**
 * Path and URL vetting for content: mirror paths (appended to a mirror base), paths relative to
 * a game directory (written to disk), and web links.
 */
public final class ContentPaths {

    private ContentPaths() {
    }

    /** A path under a mirror: ASCII letters, digits and {@code . _ - ~}, in non-empty segments. */
    public static boolean isMirrorPath(String path) {
        if (!isRelative(path) || path.length() > 512) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean plain = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '.' || c == '_' || c == '-' || c == '~' || c == '/';
            if (!plain) {
                return false;
            }
        }
        return true;
    }

    public static void checkMirrorPath(String path) throws ContentException {
        if (!isMirrorPath(path)) {
            throw new ContentException(ContentException.Kind.INVALID, "bad mirror path " + path);
        }
    }

    /**
     * A path that stays inside the directory it is resolved against: no leading slash, no
     * backslash, colon or control character, and no empty, {@code .} or {@code ..} segment.
     */
    public static void checkRelativePath(String path) throws ContentException {
        boolean ok = isRelative(path) && path.length() <= 1024;
        for (int i = 0; ok && i < path.length(); i++) {
            char c = path.charAt(i);
            ok = c != '\\' && c != ':' && !ContentText.isControl(c);
        }
        if (!ok) {
            throw new ContentException(ContentException.Kind.INVALID, "unsafe path " + path);
        }
    }

    private static boolean isRelative(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.endsWith("/")) {
            return false;
        }
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || !segment.equals(ContentText.trim(segment))) {
                return false;
            }
        }
        return true;
    }

    /** An {@code https} URL with a host and no user info (see {@link ContentText#isHttpsLink}). */
    public static boolean isHttpsUrl(String url) {
        return ContentText.isHttpsLink(url);
    }

    /** An {@code https} URL, or the same rules with plain {@code http}. */
    public static boolean isHttpUrl(String url) {
        return isHttpsUrl(url)
                || url != null && url.startsWith("http://") && isHttpsUrl("https://" + url.substring(7));
    }

    /** The URL to hand to a browser, or null when it is not a safe web link. */
    public static String browserUrl(String url) {
        return isHttpsUrl(url) ? url : null;
    }
}
