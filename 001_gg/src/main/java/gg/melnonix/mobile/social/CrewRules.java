package gg.melnonix.mobile.social;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Crew authoring rules: clean → measure → gate, for name, tag and motto, plus the member cap checks.
 */
public final class CrewRules {

    private CrewRules() {}

    /** Validation outcomes; NONE means valid. */
    public enum Problem {
        NONE, NAME_SHORT, NAME_LONG, NAME_CHARS, TAG, MOTTO_LONG, MOTTO_CHARS, MOTTO_LETTERS
    }

    public static final int NAME_MIN = 3, NAME_MAX = 24;
    /** Lengths are counted in codepoints. */
    public static final int TAG_MIN = 2, TAG_MAX = 4;
    public static final int MOTTO_MAX = 40;
    public static final int CAP_BEFORE = 30;

    private static final Pattern NAME = Pattern.compile("^[\\p{L}\\p{M}\\p{N} '&!_-]+$");
    private static final Pattern MOTTO = Pattern.compile("^[\\p{L}\\p{M}\\p{N} '&!_,?-]+$");
    private static final Pattern LETTER_OR_DIGIT = Pattern.compile("[\\p{L}\\p{N}]");
    /**
     * Only uppercase Latin letters, digits and the Turkish capitals pass. tagOf uppercases before
     * this check.
     */
    private static final Pattern TAG = Pattern.compile("^[A-Z0-9ÇĞİÖŞÜ]+$");

    /** True when a cap is set and the member count has reached the own cap. */
    public static boolean ownFull(int members, int serverCap, int crewCap) {
        // With neither cap set this is never full, even though ownCap falls back to 30.
        return (serverCap > 0 || crewCap > 0) && members >= ownCap(serverCap, crewCap);
    }

    /** Clean the raw input: no control, format, private-use, surrogate or line/paragraph separator
     *  characters, trimmed edges, and single spaces inside. */
    public static String clean(String input) {
        if (input == null) return "";
        // NFC first so decomposed accents are composed before filtering.
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFC);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < normalized.length(); ) {
            int cp = normalized.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            // Tabs and line breaks are control characters, so they are dropped rather than turned
            // into spaces: "a\nb" becomes "ab".
            if (type == Character.CONTROL || type == Character.FORMAT ||
                    type == Character.PRIVATE_USE || type == Character.SURROGATE ||
                    type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR) continue;
            out.appendCodePoint(cp);
        }
        // After filtering, in effect only runs of spaces are left to collapse. For example, "  Red
        // Fox " becomes "Red Fox".
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Counts codepoints, so a surrogate pair counts as one.
     */
    public static int length(String text) { return text.codePointCount(0, text.length()); }

    private static int lettersOrDigits(String text) {
        int n = 0;
        Matcher m = LETTER_OR_DIGIT.matcher(text);
        while (m.find()) n++;
        return n;
    }

    /** The name gate: bounds in codepoints, then the accepted character set. */
    public static Problem name(String raw) {
        String s = clean(raw);
        int len = length(s);
        // Fewer than two letters or digits is also reported as too short, so "a!!" is NAME_SHORT.
        if (len < NAME_MIN || lettersOrDigits(s) < 2) return Problem.NAME_SHORT;
        if (len > NAME_MAX) return Problem.NAME_LONG;
        if (!NAME.matcher(s).matches()) return Problem.NAME_CHARS;
        return Problem.NONE;
    }

    /** Turkish-safe uppercase: i becomes İ and ı becomes I. */
    public static String turkishUpper(String s) {
        // Both i letters are mapped before the Turkish upper-casing, so "ılık" gives "ILIK" and
        // "iz" gives "İZ".
        return s.replace('i', 'İ').replace('ı', 'I').toUpperCase(new Locale("tr", "TR"));
    }

    /** The tag form of raw input: cleaned, all spaces removed, Turkish-safe uppercase. */
    public static String tagOf(String raw) {
        // For example, " ab c " becomes "ABC".
        return turkishUpper(clean(raw).replace(" ", ""));
    }

    /** The tag gate. */
    public static Problem tag(String raw) {
        String s = tagOf(raw);
        int len = length(s);
        // Length is measured after cleaning and uppercasing.
        if (len < TAG_MIN || len > TAG_MAX || !TAG.matcher(s).matches()) return Problem.TAG;
        return Problem.NONE;
    }

    /** Motto gate. An empty motto is fine; otherwise it must include at least one letter or digit. */
    public static Problem motto(String raw) {
        String s = clean(raw);
        if (s.isEmpty()) return Problem.NONE;
        if (length(s) > MOTTO_MAX) return Problem.MOTTO_LONG;
        if (!MOTTO.matcher(s).matches()) return Problem.MOTTO_CHARS;
        // "?!" passes the character check but fails here.
        if (lettersOrDigits(s) < 1) return Problem.MOTTO_LETTERS;
        return Problem.NONE;
    }

    /** Nearly full: at least 90% of the cap, e.g. 36 when the cap is 40. */
    public static boolean nearlyFull(int members, int cap) {
        // long arithmetic keeps large counts from overflowing. With a cap of 40, 36 gives 360 ≥
        // 360 (true) and 35 gives 350 (false).
        return cap > 0 && members * 10L >= cap * 9L;
    }

    /** The first positive cap of the two, else 30. */
    public static int ownCap(int serverCap, int crewCap) {
        // The server cap always wins over the crew's own cap.
        return serverCap > 0 ? serverCap : (crewCap > 0 ? crewCap : 30);
    }
}
