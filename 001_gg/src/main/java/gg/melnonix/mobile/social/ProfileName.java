package gg.melnonix.mobile.social;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What counts as a readable profile name, decided once, used everywhere. */
public final class ProfileName {

    public static final int MIN = 3;
    public static final int MAX = 16;

    private ProfileName() {}

    /**
     * One display name: {@link CrewRules#clean} applied, then whitespace runs collapsed to a
     * single space and both ends trimmed.
     */
    public static String clean(String raw) {
        final String div = CrewRules.clean(raw);
        final StringBuilder out = new StringBuilder(div.length());
        boolean gap = false;
        // Walks by code point so a surrogate pair is never split; i advances by one or two chars.
        for (int i = 0; i < div.length(); ) {
            final int cp = div.codePointAt(i);
            i += Character.charCount(cp);
            // Every separator, not only ' ': non-breaking spaces must not survive as
            // invisible doubles.
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                if (out.length() > 0) gap = true;   // collapse runs; trim both ends
            } else {
                if (gap) out.append(' ');
                gap = false;
                out.appendCodePoint(cp);
            }
        }
        return out.toString();
    }

    public enum Problem { NONE, EMPTY, TOO_SHORT, TOO_LONG, CHARACTERS, LETTERS }

    /** Latin letters and digits, the Turkish letters, space and underscore. */
    private static final String TURKISH = "ÇĞİÖŞÜçğıöşü";
    private static final Pattern ALLOWED =
            Pattern.compile("^[A-Za-z0-9" + TURKISH + " _]+$");
    private static final Pattern LETTER_OR_DIGIT =
            Pattern.compile("[A-Za-z0-9" + TURKISH + "]");

    /**
     * The only validator. Length and characters are always checked; {@code strict} also
     * requires a non-empty name of at least {@link #MIN} characters with two letters or digits.
     */
    public static Problem check(String raw, boolean strict) {
        final String n = clean(raw);
        final int len = CrewRules.length(n);
        // Length and characters are checked before the strict gate, so a lenient check still
        // rejects an over-long or disallowed name.
        if (len > MAX) return Problem.TOO_LONG;
        // An empty name skips the pattern, whose + needs one character; non-strict, empty passes.
        if (len > 0 && !ALLOWED.matcher(n).matches()) return Problem.CHARACTERS;
        if (!strict) return Problem.NONE;
        if (len == 0) return Problem.EMPTY;
        if (len < MIN) return Problem.TOO_SHORT;
        // A name of only spaces and underscores, e.g. "a__" (length 3, one letter), fails here as
        // LETTERS.
        if (lettersOrDigits(n) < 2) return Problem.LETTERS;
        return Problem.NONE;
    }

    public static boolean valid(String raw) {
        return check(raw, true) == Problem.NONE;
    }

    /**
     * The rule for prefilling an input: the cleaned name when it qualifies, "" otherwise —
     * never a junk carry-over.
     */
    public static String prefill(String raw) {
        final String n = clean(raw);
        // Returns "" and never null, whatever raw is.
        return valid(n) ? n : "";
    }

    private static int lettersOrDigits(String s) {
        final Matcher m = LETTER_OR_DIGIT.matcher(s);
        int count = 0;
        while (m.find()) count++;
        return count;
    }
}
