package gg.melnonix.mobile.social.emoji;

import gg.melnonix.mobile.social.EmojiRanges;

/** Code point rules of the emoji tools: a JavaScript-style trim and an emoji grapheme walk. */
public final class EmojiChars {

    private EmojiChars() {}

    private static final int ZWJ = 0x200D;

    /** Trims what JavaScript's String.trim trims: white space, line ends and U+FEFF. */
    public static String jsTrim(String text) {
        if (text == null) return "";
        int start = 0, end = text.length();
        while (start < end && jsSpace(text.charAt(start))) start++;
        while (end > start && jsSpace(text.charAt(end - 1))) end--;
        return text.substring(start, end);
    }

    private static boolean jsSpace(char c) {
        return c == 0xFEFF || c == 0xA0 || c == '\u2028' || c == '\u2029'
                || Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** Whether every character is white space (an empty text counts). */
    public static boolean isAllSpace(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!jsSpace(text.charAt(i))) return false;
        }
        return true;
    }

    /**
     * The end of the grapheme that starts at {@code start}: a base with its variation selectors,
     * skin tones, keycap, tag and combining marks, ZWJ sequences, and flag pairs.
     */
    public static int graphemeEnd(CharSequence text, int start) {
        int n = text.length();
        if (start >= n) return n;
        int first = Character.codePointAt(text, start);
        int i = start + Character.charCount(first);
        if (first == '\r' && i < n && text.charAt(i) == '\n') return i + 1;
        if (isRegional(first)) {
            if (i < n && isRegional(Character.codePointAt(text, i))) i += 2;
            return i;
        }
        while (i < n) {
            int c = Character.codePointAt(text, i);
            if (extend(c)) {
                i += Character.charCount(c);
            } else if (c == ZWJ && i + 1 < n) {
                int next = Character.codePointAt(text, i + 1);
                if (!isExtPict(next)) return i + 1;
                i += 1 + Character.charCount(next);
            } else {
                break;
            }
        }
        return i;
    }

    private static boolean extend(int c) {
        return c == 0xFE0F || c == 0xFE0E || c == 0x20E3 || isModifier(c)
                || (c >= 0xE0020 && c <= 0xE007F)
                || Character.getType(c) == Character.NON_SPACING_MARK
                || Character.getType(c) == Character.ENCLOSING_MARK;
    }

    /** One grapheme that shows as an emoji: a pictograph, a flag pair or a keycap. */
    public static boolean isEmoji(CharSequence grapheme) {
        if (grapheme.length() == 0) return false;
        int first = Character.codePointAt(grapheme, 0);
        if (isRegional(first)) return Character.codePointCount(grapheme, 0, grapheme.length()) == 2;
        if (isExtPict(first)) return true;
        for (int i = 0; i < grapheme.length(); i++) {
            if (grapheme.charAt(i) == 0x20E3) return true;
        }
        return false;
    }

    public static boolean isExtPict(int cp) {
        return EmojiRanges.pictographic(cp);
    }

    public static boolean isRegional(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /** A skin-tone modifier, U+1F3FB to U+1F3FF. */
    public static boolean isModifier(int cp) {
        return cp >= 0x1F3FB && cp <= 0x1F3FF;
    }
}
