package gg.melnonix.mobile.accounts;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

/** Offline-account rules: validation, suggestions and UUIDs for the nick an offline account uses. */
public final class OfflineAccounts {

    private OfflineAccounts() {}

    /** Name length limits. */
    public static final int NAME_MIN = 3;
    public static final int NAME_MAX = 16;

    /** Turkish letters and their plain ASCII twins, used to offer a transliterated fix. */
    private static final String TURKISH           = "çÇğĞıİöÖşŞüÜ";
    /**
     * Index i here replaces index i of TURKISH, so both strings must keep the same length and
     * order.
     */
    private static final String TURKISH_SPELLED   = "cCgGiIoOsSuU"; // positional twin of TURKISH

    /** Why one name cannot be used. {@link #check} reports the first hit in this order:
     *  EMPTY → TURKISH → SPACES → CHARACTERS → TOO_LONG → TOO_SHORT. */
    public enum Problem { EMPTY, TOO_SHORT, TOO_LONG, TURKISH, SPACES, CHARACTERS }

    /** One verdict from {@link #check}: the problem (null = clean), a pre-filled fix when one converts
     *  (TURKISH/SPACES/CHARACTERS) and the related account name ({@link #findExisting}, null = none). */
    public static final class Check {
        public final String name;
        public final Problem problem;
        public final String suggestion;
        public final String existing;

        Check(String name, Problem problem, String suggestion, String existing) {
            this.name = name; this.problem = problem; this.suggestion = suggestion; this.existing = existing;
        }
    }

    /** Full verdict over a typed nick. With {@code require} set, an empty or too-short name is reported
     *  as EMPTY / TOO_SHORT; without it those pass without a problem. The existing-account match is only
     *  looked up for a name without a format problem. */
    public static Check check(String raw, java.util.Collection<String> known, boolean require) {
        String s = trim(raw);
        // Only surrounding whitespace is trimmed. A name that is all whitespace counts as empty.
        if (s.isEmpty()) return new Check(s, require ? Problem.EMPTY : null, null, null);

        Problem problem = null;
        // The order matters because Turkish letters and spaces would also fail allAllowed. "şu an"
        // reports TURKISH.
        if (containsAny(s, TURKISH)) problem = Problem.TURKISH;
        else if (containsSpace(s))   problem = Problem.SPACES;
        else if (!allAllowed(s))     problem = Problem.CHARACTERS;
        if (problem != null) {
            String fix = suggest(s);
            // don't offer a fix that matches an existing account name
            if (fix != null && findExisting(fix, known) != null) fix = null;
            return new Check(s, problem, fix, null);
        }
        // Length is checked only for a name with no format problem. Since all allowed characters
        // are ASCII, length() counts characters here.
        if (s.length() > NAME_MAX) return new Check(s, Problem.TOO_LONG, null, null);
        // Without require, a short name passes and gets no existing-account lookup.
        if (s.length() < NAME_MIN) return new Check(s, require ? Problem.TOO_SHORT : null, null, null);
        return new Check(s, null, null, findExisting(s, known));
    }

    /** True when the name has a valid length and only allowed characters. */
    public static boolean isValidName(String raw) {
        // This does not trim, so " abc" is invalid.
        if (raw == null || raw.length() < NAME_MIN || raw.length() > NAME_MAX) return false;
        return allAllowed(raw);
    }

    /** The same name with its hard characters converted:
     *  Turkish letter → its plain twin ("canım" → "canim"), each whitespace run → one "_" ("ab  cd" →
     *  "ab_cd"), leading/trailing whitespace dropped; other disallowed characters are dropped. The result
     *  is cut to {@link #NAME_MAX}; null when it is not a valid name. */
    public static String suggest(String raw) {
        String s = trim(raw);
        StringBuilder sb = new StringBuilder(s.length());
        // A dropped character resets run, so "a ! b" becomes "a__b".
        boolean run = false; // previous char was an emitted whitespace run
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isSpace(c)) { if (!run) sb.append('_'); run = true; continue; }
            run = false;
            int at = TURKISH.indexOf(c);
            // The Turkish mapping must happen before isAllowed, because those letters are not
            // ASCII.
            if (at >= 0) c = TURKISH_SPELLED.charAt(at);
            if (isAllowed(c)) sb.append(c);
        }
        // A result of 20 allowed characters keeps the first 16.
        if (sb.length() > NAME_MAX) sb.setLength(NAME_MAX);
        String out = sb.toString();
        // Null when fewer than 3 characters remain, e.g. "é!" becomes "" and then null.
        return isValidName(out) ? out : null;
    }

    /** The existing account matching this name, or null. An exact match wins over an ASCII
     *  case-insensitive one. */
    public static String findExisting(String name, java.util.Collection<String> known) {
        if (name == null || known == null) return null;
        // Two passes make an exact match win even when a case variant comes earlier in the list.
        for (String k : known) if (name.equals(k)) return k;
        for (String k : known) if (k != null && equalsIgnoreAsciiCase(k, name)) return k;
        return null;
    }

    /** The offline UUID: a name-based UUID of "OfflinePlayer:" + name, hashed over UTF-8 bytes. */
    public static UUID uuid(String name) {
        // This gives a type 3 (MD5) UUID. The name is not trimmed or lowered, so "Steve" and
        // "steve" get different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The uuid for a launch line, without dashes: the derived {@link #uuid} for an offline account,
     *  otherwise the saved id (null stays null). */
    public static String launchUuid(boolean offline, String name, String savedUuid) {
        String u = offline ? uuid(name).toString() : savedUuid;
        // Removing the dashes turns 36 characters into 32 hex digits.
        return u == null ? null : u.replace("-", "");
    }

    // ---- string internals ----------------------------------------------------------------------------

    /** Strips whitespace, including Unicode spaces and the BOM, at both ends. String.trim only handles
     *  chars up to U+0020, so e.g. a NBSP would survive it. */
    private static String trim(String raw) {
        if (raw == null) return "";
        int a = 0, b = raw.length();
        while (a < b && isSpace(raw.charAt(a))) a++;
        while (b > a && isSpace(raw.charAt(b - 1))) b--;
        return raw.substring(a, b);
    }

    private static boolean isSpace(char c) {
        // isSpaceChar catches NBSP (U+00A0), which isWhitespace misses. Neither one covers the
        // BOM.
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF';
    }

    private static boolean containsSpace(String s) {
        for (int i = 0; i < s.length(); i++) if (isSpace(s.charAt(i))) return true;
        return false;
    }

    private static boolean containsAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) >= 0) return true;
        return false;
    }

    private static boolean allAllowed(String s) {
        for (int i = 0; i < s.length(); i++) if (!isAllowed(s.charAt(i))) return false;
        return true;
    }

    private static boolean equalsIgnoreAsciiCase(String a, String b) {
        // Comparison is per char with ASCII-only lowering, so non-ASCII letters must match
        // exactly.
        if (a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); i++)
            if (lowerAscii(a.charAt(i)) != lowerAscii(b.charAt(i))) return false;
        return true;
    }

    /** Allowed name characters: ASCII letters, digits and '_'. */
    private static boolean isAllowed(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
    }

    /** ASCII-only lowering. */
    private static char lowerAscii(char c) { return c >= 'A' && c <= 'Z' ? (char) (c + 32) : c; }
}
