package gg.melnonix.mobile.social.emoji;

/**
 * The pure emoji text rules: lengths in codepoints, the picker's atomic
 * insertion, and the big-emoji check.
 * <p>
 * {@link #bigEmojiCount} counts the emoji of a body made only of 1 to 3
 * emoji graphemes and whitespace.
 */
public final class EmojiText {

  /** The most emoji a big-emoji body may hold. */
  private static final int BIG_MAX_COUNT = 3;
  /** The longest trimmed body, in chars, that can be a big-emoji body. */
  private static final int BIG_MAX_LENGTH = 64;

  private EmojiText() {}

  /** The length in codepoints. */
  public static int codePoints(String value) {
    return value.codePointCount(0, value.length());
  }

  /**
   * One picker insertion, committed as a unit: the new value and the caret
   * just past the inserted glyph.
   */
  public static final class Insertion {

    public final String value;
    /** The offset just past the inserted glyph inside 'value'. */
    public final int caret;

    Insertion(String value, int caret) {
      this.value = value;
      this.caret = caret;
    }
  }

  /**
   * Replaces the selection with the glyph. The offsets are clamped into
   * range and ordered; null when the result would exceed {@code cap}
   * codepoints.
   */
  public static Insertion insert(String value, int start, int end,
      String glyph, int cap) {
    // For example, value "abc" with start 5 and end 1 gives lo 1 and hi 3, replacing "bc".
    int lo = Math.max(0, Math.min(Math.min(start, end), value.length()));
    // hi is at least lo, so the second substring never starts before the first ends.
    int hi = Math.min(value.length(), Math.max(Math.max(start, end), lo));
    String result = value.substring(0, lo) + glyph + value.substring(hi);
    // The cap counts codepoints of the whole result, so replacing a selection can make room for
    // the glyph.
    if (codePoints(result) > cap) {
      return null;
    }
    // The caret is in chars, not codepoints: a surrogate-pair glyph advances it by 2.
    return new Insertion(result, lo + glyph.length());
  }

  /** The number of emoji in a big-emoji body, 0 unless the body qualifies. */
  public static int bigEmojiCount(String raw) {
    if (raw == null) {
      return 0;
    }
    String body = EmojiChars.jsTrim(raw);
    // The char limit rejects long bodies before the grapheme walk.
    if (body.isEmpty() || body.length() > BIG_MAX_LENGTH) {
      return 0;
    }
    int count = 0;
    for (int i = 0; i < body.length();) {
      int next = EmojiChars.graphemeEnd(body, i);
      String grapheme = body.substring(i, next);
      // Whitespace is skipped; anything else must be one of few emoji.
      if (!EmojiChars.isAllSpace(grapheme)
          && (++count > BIG_MAX_COUNT || !EmojiChars.isEmoji(grapheme))) {
        return 0;
      }
      i = next;
    }
    return count;
  }
}
