package gg.melnonix.mobile.social.emoji;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The picker's matcher.
 *
 * <p>Input containing a pictograph matches the bare form of its first
 * grapheme exactly. Other input is folded, split into words and ranked
 * against every entry's name and search words; matches on the fallback
 * language's name rank below matches on the entry's own name. Ties are
 * broken by popularity, then by tier, then by asset order.
 */
public final class EmojiSearch {

  private EmojiSearch() {
  }

  /** Turkish case mapping, for the dotted and dotless i. */
  private static final Locale TR = Locale.forLanguageTag("tr");

  /**
   * Folds text for matching: lower case with Turkish rules, combining marks
   * stripped, dotless i mapped to i.
   */
  public static String fold(String s) {
    // Lower case first, then decompose so the combining marks can be dropped.
    String low = Normalizer.normalize(s.toLowerCase(TR),
        Normalizer.Form.NFD);
    // For example, "Çİçek" folds to "cicek": Turkish rules lower 'İ' to a plain 'i', and NFD
    // splits 'ç' into 'c' plus a mark that is dropped here.
    StringBuilder out = new StringBuilder(low.length());
    for (int i = 0; i < low.length();) {
      int cp = low.codePointAt(i);
      i += Character.charCount(cp);
      int type = Character.getType(cp);
      if (type == Character.NON_SPACING_MARK
          || type == Character.COMBINING_SPACING_MARK
          || type == Character.ENCLOSING_MARK) {
        continue;
      }
      // The dotless i has no decomposition, so it is mapped by hand.
      out.appendCodePoint(cp == 0x131 ? 'i' : cp);
    }
    return out.toString();
  }

  /** Letters, digits and other numbers, plus '+', '#' and '*'. */
  private static boolean isWordChar(int cp) {
    // These stay inside words, so "+1" is one word rather than "1".
    if (cp == '+' || cp == '#' || cp == '*') {
      return true;
    }
    switch (Character.getType(cp)) {
      case Character.UPPERCASE_LETTER:
      case Character.LOWERCASE_LETTER:
      case Character.TITLECASE_LETTER:
      case Character.MODIFIER_LETTER:
      case Character.OTHER_LETTER:
      case Character.DECIMAL_DIGIT_NUMBER:
      case Character.LETTER_NUMBER:
      case Character.OTHER_NUMBER:
        return true;
      default:
        return false;
    }
  }

  /** The runs of word characters in the text. */
  static List<String> split(String title) {
    List<String> words = new ArrayList<String>();
    int start = -1;
    for (int i = 0; i < title.length();) {
      int cp = title.codePointAt(i);
      i += Character.charCount(cp);
      boolean word = isWordChar(cp);
      if (word && start < 0) {
        // The start is the first unit of the codepoint just read, which is two units back for a
        // surrogate pair.
        start = i - Character.charCount(cp);
      }
      if (!word && start >= 0) {
        // For example, "thumbs-up!" splits into "thumbs" and "up".
        words.add(title.substring(start, i - Character.charCount(cp)));
        start = -1;
      }
    }
    if (start >= 0) {
      words.add(title.substring(start));
    }
    return words;
  }

  private static String join(List<String> words) {
    StringBuilder out = new StringBuilder();
    for (String w : words) {
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(w);
    }
    return out.toString();
  }

  /**
   * Popular emoji, most popular first; their position breaks ties within a
   * band.
   */
  private static final int[][] BOOSTED = {
      {0x1F602}, {0x2764, 0xFE0F}, {0x1F923}, {0x1F44D}, {0x1F62D},
      {0x1F64F}, {0x1F618}, {0x1F970}, {0x1F60D}, {0x1F60A},
      {0x1F389}, {0x1F601}, {0x1F495}, {0x1F97A}, {0x1F605},
      {0x1F525}, {0x263A, 0xFE0F}, {0x1F926}, {0x2665, 0xFE0F}, {0x1F937}
  };
  private static final Map<String, Integer> POPULARITY
      = new HashMap<String, Integer>();
  static {
    for (int i = 0; i < BOOSTED.length; i++) {
      // Keyed by bare glyph, so the toned forms of a listed emoji share its position; position 0
      // is the most popular.
      POPULARITY.put(EmojiTone.bareEmoji(
          new String(BOOSTED[i], 0, BOOSTED[i].length)), i);
    }
  }
  /** The popularity of every emoji not in BOOSTED. */
  private static final int NOT_BOOSTED = BOOSTED.length;
  /** A rank is tier * TIERS + band. */
  private static final int TIERS = 16;

  /** The query words, space-prefixed (lead) and space-wrapped (whole). */
  private static final class Tokens {

    final String[] lead;
    final String[] whole;

    Tokens(List<String> q) {
      lead = new String[q.size()];
      whole = new String[q.size()];
      for (int i = 0; i < lead.length; i++) {
        // Against space-padded text, " cat" matches the start of any word, and " cat " matches
        // only the whole word.
        lead[i] = " " + q.get(i);
        whole[i] = lead[i] + " ";
      }
    }

    boolean allWholeIn(String words) {
      for (String w : whole) {
        if (!words.contains(w)) {
          return false;
        }
      }
      return true;
    }

    boolean allLeadIn(String words) {
      for (String w : lead) {
        if (!words.contains(w)) {
          return false;
        }
      }
      return true;
    }
  }

  /** A name folded once, with its words padded by spaces. */
  private static final class FoldedName {

    final String whole;
    final String words;

    FoldedName(String name) {
      this.whole = fold(name);
      // Punctuation collapses to single spaces: "Thumbs-Up" gives whole "thumbs-up" and words "
      // thumbs up ".
      this.words = " " + join(split(whole)) + " ";
    }
  }

  /** One entry's folded name and folded fallback name. */
  private static final class Folded {

    final FoldedName name;
    final FoldedName english;

    Folded(EmojiData.Entry entry) {
      name = new FoldedName(entry.name);
      // Holds the entry's fallback name.
      english = new FoldedName(entry.fallbackName);
    }
  }

  /**
   * A Folded[] per live dataset, built once (WeakHashMap so a dataset can
   * still be collected).
   */
  private static final Map<EmojiData, Folded[]> CACHE
      = new WeakHashMap<EmojiData, Folded[]>();

  /**
   * The rank of an entry for a query, lower is better, -1 for no match:
   * first the entry's own name (exact, all whole words, prefix, all word
   * starts, word starts in name or search words), then the same on the
   * fallback name, then a plain substring of three or more characters.
   */
  private static int rank(Folded f, EmojiData.Entry entry,
      String joined, Tokens q) {
    // The band, rank % TIERS, is the primary sort key. Own-name exact and whole-word matches are
    // band 0, prefixes and word starts band 1, word starts that include search words band 2, every
    // fallback match band 3, and substrings band 4. A fallback exact match therefore still sorts
    // after any own-name word-start match.
    FoldedName home = f.name;
    FoldedName other = f.english;
    // joined separates words with single spaces, so a name with punctuation never matches here.
    // "thumbs-up" matches at the next tier instead.
    if (home.whole.equals(joined)) {
      return 0;
    }
    if (q.allWholeIn(home.words)) {
      return TIERS;
    }
    if (home.whole.startsWith(joined)) {
      return TIERS * 2 + 1;
    }
    if (q.allLeadIn(home.words)) {
      return TIERS * 3 + 1;
    }
    if (inAny(q, home.words, entry.words, null, null)) {
      return TIERS * 4 + 2;
    }
    // An empty fallback name skips tiers 5 to 9.
    if (!other.whole.isEmpty()) {
      if (other.whole.equals(joined)) {
        return TIERS * 5 + 3;
      }
      if (q.allWholeIn(other.words)) {
        return TIERS * 6 + 3;
      }
      if (other.whole.startsWith(joined)) {
        return TIERS * 7 + 3;
      }
      if (q.allLeadIn(other.words)) {
        return TIERS * 8 + 3;
      }
      if (inAny(q, home.words, entry.words, other.words, entry.fallback)) {
        return TIERS * 9 + 3;
      }
    }
    // Substring fallback, only for queries of three or more characters.
    if (joined.length() >= 3
        && (home.whole.contains(joined)
            || entry.words.contains(joined))) {
      return TIERS * 10 + 4;
    }
    return -1;
  }

  /** True when every query word starts a word in one of the given texts. */
  private static boolean inAny(Tokens q, String home, String tail,
      String other, String fallback) {
    // Each query word may match in a different text than the others.
    for (String w : q.lead) {
      if (!home.contains(w) && !tail.contains(w)
          && (other == null || !other.contains(w))
          && (fallback == null || !fallback.contains(w))) {
        return false;
      }
    }
    return true;
  }

  private static final class Found {

    final EmojiData.Entry entry;
    final int band;
    final int popular;
    final int tier;

    Found(EmojiData.Entry entry, int band, int popular, int tier) {
      this.entry = entry;
      this.band = band;
      this.popular = popular;
      this.tier = tier;
    }
  }

  /** band asc, popularity asc (unlisted last), tier asc, document order. */
  private static final Comparator<Found> ORDER =
      new Comparator<Found>() {
        @Override
        public int compare(Found a, Found b) {
          // Subtraction cannot overflow: band, popularity and tier are small, and indexes are
          // non-negative.
          if (a.band != b.band) {
            return a.band - b.band;
          }
          if (a.popular != b.popular) {
            return a.popular - b.popular;
          }
          if (a.tier != b.tier) {
            return a.tier - b.tier;
          }
          return a.entry.index - b.entry.index;
        }
      };

  /** Fills both caches for a dataset ahead of the first query. */
  public static void prepare(EmojiData data) {
    // Otherwise both are built lazily on the first search.
    foldedNames(data);
    data.byBare();
  }

  private static Folded[] foldedNames(EmojiData data) {
    // WeakHashMap is not thread-safe, so every access holds this lock. EmojiData does not override
    // equals, so datasets are keyed by identity.
    synchronized (CACHE) {
      Folded[] built = CACHE.get(data);
      if (built == null) {
        List<EmojiData.Entry> all = data.entries();
        built = new Folded[all.size()];
        for (int i = 0; i < built.length; i++) {
          built[i] = new Folded(all.get(i));
        }
        CACHE.put(data, built);
      }
      return built;
    }
  }

  /**
   * The picker query. Pictographic input searches its first grapheme
   * exactly; other input is ranked by name and search words.
   */
  public static List<EmojiData.Entry> search(EmojiData data, String raw) {
    String query = EmojiChars.jsTrim(raw);
    if (query.isEmpty()) {
      return Collections.emptyList();
    }
    List<EmojiData.Entry> out = new ArrayList<EmojiData.Entry>();
    if (hasPictograph(query)) {
      // Only the first grapheme is searched, even when the pictograph appears later in the input.
      String entity = EmojiTone.bareEmoji(query.substring(
          0, EmojiChars.graphemeEnd(query, 0)));
      // A linear scan is used instead of byBare, which keeps only the last entry of a shared bare
      // glyph; this returns all of them in asset order.
      for (EmojiData.Entry entry : data.entries()) {
        if (entry.bare.equals(entity)) {
          out.add(entry);
        }
      }
      return out;
    }
    List<String> words = split(fold(query));
    // Input made only of punctuation or symbols leaves no words and so no results.
    if (words.isEmpty()) {
      return out;
    }
    String joined = join(words);
    Tokens tokens = new Tokens(words);
    Folded[] f = foldedNames(data);
    List<EmojiData.Entry> items = data.entries();
    List<Found> hits = new ArrayList<Found>();
    for (EmojiData.Entry entry : items) {
      // Relies on index equalling the entry's position in entries(), which parse assigns.
      int reported = rank(f[entry.index], entry, joined, tokens);
      if (reported < 0) {
        continue;
      }
      // Band 1 ignores popularity.
      Integer popular = reported % TIERS == 1
          ? null : POPULARITY.get(entry.bare);
      hits.add(new Found(entry, reported % TIERS,
          popular == null ? NOT_BOOSTED : popular, reported / TIERS));
    }
    Collections.sort(hits, ORDER);
    for (Found found : hits) {
      out.add(found.entry);
    }
    return out;
  }

  private static boolean hasPictograph(String query) {
    for (int i = 0; i < query.length(); i += Character.charCount(
        query.codePointAt(i))) {
      int code = query.codePointAt(i);
      // Every codepoint is checked, so one pictograph anywhere switches to exact mode.
      if (EmojiChars.isExtPict(code) || EmojiChars.isRegional(code)) {
        return true;
      }
    }
    return false;
  }
}
