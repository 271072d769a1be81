/*
 * Validates chat message text before it is sent, and decides whether a message begins with a
 * login-style command whose text should be hidden. check runs its tests in a fixed order and
 * returns the first Problem it finds, so later tests can assume a non-empty, well-paired string.
 * The sensitivity checks and preview all go through firstWord, which strips leading white space
 * and default-ignorable characters so that an invisible prefix cannot hide a command. isSensitive
 * compares after uppercase folding, looksSensitive adds a Turkish-I lowercase pass, and preview
 * either keeps the command visible or masks everything. The class holds no state, and all its
 * members are static.
 */
package gg.melnonix.mobile.cloud;

import java.util.Locale;

/**
 * Client-side checks for Plus messages, and the detection and masking of sensitive commands.
 * `%username%`, `%serverip%`, `%serverport%` and `%datetime%` are the only variables a message may
 * use.
 */
public final class CloudText {

    /** Longest message, in UTF-16 units. */
    public static final int MAX_UNITS = 256;

    /** The `%variable%` names a message may use; a message without a variable passes. */
    private static final String[] VARIABLES = {"username", "serverip", "serverport", "datetime"};

    /**
     * Private so the class of static helpers is never instantiated.
     */
    private CloudText() {
    }

    /** The ways a message is rejected client-side. `code` identifies each one. */
    public enum Problem {
        EMPTY("empty"),
        LENGTH("length"),
        UNICODE("unicode"),
        SPACE("space"),
        CONTROL("control"),
        BACKSLASH("backslash"),
        VARIABLE("variable");

        public final String code;

        Problem(String code) {
            this.code = code;
        }

        /**
         * Linear search over values(); an unknown or null code returns null, and the match is
         * case-sensitive, so "space" gives SPACE but "SPACE" gives null.
         */
        public static Problem of(String code) {
            for (Problem problem : Problem.values()) {
                if (problem.code.equals(code)) return problem;
            }
            return null;
        }
    }

    /** Returns the rejection reason, or null when the message is valid. */
    public static Problem check(String text) {
        // Null and empty both map to EMPTY, which also keeps the charAt(0) call further down in
        // range.
        if (text == null || text.isEmpty()) return Problem.EMPTY;
        // Length counts UTF-16 units, so 129 emoji outside the BMP (258 units) fail even though
        // they are only 129 code points.
        if (text.length() > MAX_UNITS) return Problem.LENGTH;
        // A surrogate is only valid as the high half of a pair immediately followed by its low half.
        for (int i = 0; i < text.length(); i++) {
            char unit = text.charAt(i);
            if (Character.isHighSurrogate(unit)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) {
                    return Problem.UNICODE;
                }
                // Skips the low half that was just checked, so the next pass does not see it as a
                // stray low surrogate.
                i++;
            } else if (Character.isLowSurrogate(unit)) {
                return Problem.UNICODE;
            }
        }
        // Only the ASCII space is tested at either end; a leading tab is rejected by the next loop
        // as CONTROL instead.
        if (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' ') return Problem.SPACE;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // isControl covers C0 (up to U+001F), DEL and C1 (U+007F to U+009F); the line and
            // paragraph separators are added here because they fall outside those ranges.
            if (isControl(cp) || cp == 0x2028 || cp == 0x2029) return Problem.CONTROL;
            i += Character.charCount(cp);
        }
        // A backslash at the start, after any leading white space or ignorable characters, is rejected.
        if (CloudText.withoutLeadingIgnorable(text).startsWith("\\")) return Problem.BACKSLASH;
        // The variable scan runs last, so text reaching it is known to have no lone surrogates and
        // no control characters.
        if (!variablesAllowed(text)) return Problem.VARIABLE;
        return null;
    }

    /**
     * Walks every `%name%` occurrence; a name not in {@link #VARIABLES} fails the check. Names are
     * compared case-insensitively, and only when they are plain ASCII.
     */
    private static boolean variablesAllowed(String text) {
        // Copies code points into an array so that indices count code points, and a name may hold
        // supplementary characters without being split.
        int length = text.codePointCount(0, text.length());
        int[] cps = new int[length];
        for (int i = 0, k = 0; i < text.length(); k++) {
            int cp = text.codePointAt(i);
            cps[k] = cp;
            i += Character.charCount(cp);
        }
        int i = 0;
        while (i < length) {
            if (cps[i] != '%') {
                i++;
                continue;
            }
            // Extend the name run after the opening `%`.
            int start = ++i;
            while (i < length && isNameChar(cps[i])) i++;
            // Fails on an empty name ("%%"), on a run that reaches the end of the text, or on a
            // run that stops at a character other than `%`; in "50% off" the space ends an empty
            // run.
            if (i <= start || i >= length || cps[i] != '%') {
                // No closing `%` right after a name: continue the scan at the name.
                i = start;
                continue;
            }
            String name = new String(cps, start, i - start);
            // i now points at the closing `%`; step past it for the next search.
            i++;
            boolean known = false;
            for (String variable : VARIABLES) {
                if (variable.equalsIgnoreCase(name) && asciiOnly(name)) {
                    known = true;
                    break;
                }
            }
            // One unknown name rejects the whole message; text with no closed `%name%` pair
            // returns true.
            if (!known) return false;
        }
        return true;
    }

    /** Whether every code unit is ASCII. */
    private static boolean asciiOnly(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Any unit above 0x7F fails, each surrogate half included.
            if (text.charAt(i) > 0x7f) return false;
        }
        return true;
    }

    /** Trims white space and U+FEFF from both ends. */
    private static String jsTrim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end) {
            int cp = text.codePointAt(start);
            // U+FEFF is trimmed together with white space even though isWhiteSpace does not list
            // it.
            if (!isWhiteSpace(cp) && cp != 0xFEFF) break;
            start += Character.charCount(cp);
        }
        while (end > start) {
            // codePointBefore steps over a trailing supplementary code point whole, not one half
            // at a time.
            int cp = text.codePointBefore(end);
            if (!isWhiteSpace(cp) && cp != 0xFEFF) break;
            end -= Character.charCount(cp);
        }
        return text.substring(start, end);
    }

    /** The first word of the message: without the leading ignorable runs, trimmed, up to the first space or tab. */
    static String firstWord(String text) {
        String t = jsTrim(withoutLeadingIgnorable(text));
        int split = t.length();
        int space = t.indexOf(' ');
        // The earlier of space and tab wins: in "/l\tx y" the tab at index 2 comes before the
        // space at 4, giving "/l".
        if (space >= 0) split = Math.min(split, space);
        int tab = t.indexOf('\t');
        if (tab >= 0) split = Math.min(split, tab);
        return t.substring(0, split);
    }

    /** Simple uppercase folding: a code point whose uppercase is more than one code point stays as it is. */
    private static String foldUpper(String word) {
        StringBuilder builder = new StringBuilder(word.length());
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            // Locale.ROOT keeps the folding the same on every device locale.
            String up = new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
            // A character whose uppercase is longer, such as ß giving "SS", is kept unchanged so
            // that the lengths stay aligned code point for code point.
            builder.appendCodePoint(up.codePointCount(0, up.length()) == 1 ? up.codePointAt(0) : cp);
            i += Character.charCount(cp);
        }
        return builder.toString();
    }

    /** Simple lowercase folding with the Turkish I: `I` becomes dotless i and U+0130 becomes `i`. */
    private static String turkishLower(String word) {
        StringBuilder builder = new StringBuilder(word.length());
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            if (cp == 'I') {
                builder.append('\u0131');
            } else if (cp == 0x0130) {
                builder.append('i');
            } else {
                String low = new String(Character.toChars(cp)).toLowerCase(Locale.ROOT);
                builder.appendCodePoint(low.codePointCount(0, low.length()) == 1 ? low.codePointAt(0) : cp);
            }
            i += Character.charCount(cp);
        }
        return builder.toString();
    }

    /** Commands whose messages are treated as sensitive. */
    static final String[] SENSITIVE = {
            "/login", "/l", "/log", "/signin", "/g", "/gir", "/giris", "/giri\u015f", "/girisyap", "/giri\u015fyap",
            "/register", "/reg", "/signup", "/k", "/kayit", "/kay\u0131t", "/kaydol",
            "/password", "/pass", "/passwd", "/sifre", "/\u015fifre", "/changepassword", "/changepass", "/cp",
            "/auth", "/authme", "/2fa", "/2fauth"
    };

    /** Whether the first word is one of {@link #SENSITIVE}, compared after simple uppercase folding. */
    public static boolean isSensitive(String text) {
        String head = firstWord(text);
        // Empty when the message is only white space or ignorable characters.
        if (head.isEmpty()) return false;
        String folded = foldUpper(head);
        for (String command : SENSITIVE) {
            // Both sides are folded the same way, so "/LOGIN" and "/Login" both match "/login".
            if (foldUpper(command).equals(folded)) return true;
        }
        return false;
    }

    /**
     * The looser check: {@link #isSensitive}, or else a match after lowercase folding with the
     * Turkish I.
     */
    public static boolean looksSensitive(String text) {
        if (isSensitive(text)) return true;
        String head = firstWord(text);
        if (head.isEmpty()) return false;
        String folded = turkishLower(head);
        for (String command : SENSITIVE) {
            if (turkishLower(command).equals(folded)) return true;
        }
        return false;
    }

    /**
     * The masked preview: a first word that starts with `/`, holds no white space and is at most 32
     * units long stays visible, followed by a mask; everything else is masked whole.
     */
    public static String preview(String text) {
        String word = firstWord(text);
        boolean singleWord = true;
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            if (isWhiteSpace(cp) || cp == 0xFEFF) {
                singleWord = false;
                break;
            }
            i += Character.charCount(cp);
        }
        // The 32 limit counts UTF-16 units; "/login pw" previews as "/login ******".
        if (word.startsWith("/") && word.length() <= 32 && singleWord) return word + " ******";
        return "******";
    }

    private static boolean isControl(int cp) {
        // Negative input would also count as a control character, but codePointAt never returns
        // one.
        return cp <= 0x1f || (cp >= 0x7f && cp <= 0x9f);
    }

    /** Variable-name characters: ASCII letters, digits, `_`, and anything beyond ASCII. */
    private static boolean isNameChar(int cp) {
        // Accepting everything above ASCII lets non-ASCII names form a complete run, which
        // asciiOnly then rejects, so "%ü%" fails as VARIABLE and is not skipped.
        return cp >= 'a' && cp <= 'z'
                || cp >= 'A' && cp <= 'Z'
                || cp >= '0' && cp <= '9'
                || cp == '_'
                || cp > 0x7f;
    }

    /** Unicode white space, the line and paragraph separators included. */
    static boolean isWhiteSpace(int cp) {
        // Covers tab through carriage return, NEL, no-break space and the Unicode space
        // separators; U+FEFF is not included and is tested separately by callers.
        return (cp >= 0x09 && cp <= 0x0d)
                || cp == 0x20
                || cp == 0x85
                || cp == 0xa0
                || cp == 0x1680
                || (cp >= 0x2000 && cp <= 0x200a)
                || cp == 0x2028
                || cp == 0x2029
                || cp == 0x202f
                || cp == 0x205f
                || cp == 0x3000;
    }

    /**
     * Default-ignorable code point ranges, sorted, so invisible characters can never displace the
     * leading command.
     */
    private static final int[][] DEFAULT_IGNORABLE = {
            {0x00ad, 0x00ad}, {0x034f, 0x034f}, {0x061c, 0x061c}, {0x115f, 0x1160},
            {0x17b4, 0x17b5}, {0x180b, 0x180f}, {0x200b, 0x200f}, {0x202a, 0x202e},
            {0x2060, 0x206f}, {0x3164, 0x3164}, {0xfe00, 0xfe0f}, {0xfeff, 0xfeff},
            {0xffa0, 0xffa0}, {0xfff0, 0xfff8}, {0x1bca0, 0x1bca3}, {0x1d173, 0x1d17a},
            {0xe0000, 0xe0fff}
    };

    /**
     * Binary search over the ranges, which is correct only while DEFAULT_IGNORABLE stays sorted
     * and non-overlapping.
     */
    static boolean isDefaultIgnorable(int cp) {
        int lo = 0;
        int hi = DEFAULT_IGNORABLE.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int[] range = DEFAULT_IGNORABLE[mid];
            // The range lies wholly below cp, so search to the right; for cp U+200B the search
            // ends at {0x200b, 0x200f}.
            if (range[1] < cp) lo = mid + 1;
            else if (range[0] > cp) hi = mid - 1;
            else return true;
        }
        return false;
    }

    public static boolean isLeadingIgnorable(int cp) {
        // The union of both classes is what the leading strip removes before any command or
        // backslash test.
        return isWhiteSpace(cp) || isDefaultIgnorable(cp);
    }

    /** Drops the leading white-space/ignorable runs. */
    public static String withoutLeadingIgnorable(String text) {
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            // Stops at the first visible code point; a string that is all ignorable comes back
            // empty.
            if (!isLeadingIgnorable(cp)) break;
            i += Character.charCount(cp);
        }
        return text.substring(i);
    }
}
