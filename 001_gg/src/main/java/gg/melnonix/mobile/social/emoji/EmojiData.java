package gg.melnonix.mobile.social.emoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The picker's emoji dataset, parsed from a UTF-8, TAB-separated asset.
 *
 * <p>The first non-empty line is the header: {@code PL-EMOJI}, the version
 * {@code 1}, the language, and in its seventh field the space-separated hex
 * codepoints of the skin-tone bases. Every following non-empty line is one
 * emoji: {@code emoji group tones name words fallbackName fallbackWords}.
 */
public final class EmojiData {

  public static final String ENGLISH = "en";
  public static final String TURKISH = "tr";

  /**
   * The category order of the picker; {@link Entry#group} indexes into it.
   */
  public static final List<String> GROUPS = Collections.unmodifiableList(
      Arrays.asList(
          "smileys", "people", "nature", "food", "travel", "activities",
          "objects", "symbols", "flags"));

  private static final String MAGIC = "PL-EMOJI";
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  /** Turkish case mapping, for the dotted and dotless i. */
  private static final Locale TR = Locale.forLanguageTag("tr");

  /** The asset of a language; anything but English maps to Turkish. */
  public static String assetPath(String lang) {
    // Any value other than "en", null included, selects the Turkish asset.
    return ENGLISH.equals(lang) ? "emoji/emoji.en.tsv" : "emoji/emoji.tr.tsv";
  }

  /**
   * One emoji: 'emoji' is what is inserted, 'name' and 'words' are what is
   * searched, 'fallbackName' and 'fallback' are the other language's name
   * and search words.
   */
  public static final class Entry {

    public final String emoji;
    public final int group;

    /** Skin tones follow the general rule ('1' in the tones field). */
    private final boolean toneRule;
    /** The explicitly written tone forms, or null. */
    private final List<String> writtenTones;
    public final String name;
    /** Search words, padded with a space on both sides, or empty. */
    public final String words;
    public final String fallbackName;
    /** The fallback search words, padded like 'words', or empty. */
    public final String fallback;
    /** Position in the emoji asset, the final tie-break of the rank. */
    public final int index;
    /** 'emoji' with its skin-tone modifiers removed; lookups key on it. */
    final String bare;

    Entry(String emoji, int group, boolean toneRule, String[] writtenTones,
        String name, String words, String fallbackName, String fallback,
        int index) {
      this.emoji = emoji;
      this.group = group;
      this.toneRule = toneRule;
      // parse passes null here whenever toneRule is set, so an entry from parse has at most one of
      // the two.
      this.writtenTones = writtenTones == null
          ? null : Collections.unmodifiableList(Arrays.asList(writtenTones));
      this.name = name;
      this.words = words;
      this.fallbackName = fallbackName;
      this.fallback = fallback;
      this.index = index;
      // Computed once per entry; byBare and the pictograph search both compare on it.
      this.bare = EmojiTone.bareEmoji(emoji);
    }

    public String groupId() {
      return GROUPS.get(group);
    }

    public boolean hasTones() {
      return toneRule || writtenTones != null;
    }

    public boolean tonesByRule() {
      return toneRule;
    }

    /** Null for entries without an explicitly written tone set. */
    public List<String> writtenTones() {
      return writtenTones;
    }

    /** The emoji itself. */
    @Override
    public String toString() {
      return emoji;
    }
  }

  private final String lang;
  private final List<Entry> entries;
  /** The header's tone-base codepoints, sorted for the binary search. */
  private final int[] toneBases;
  /** Entries bucketed by 'group', built once in the constructor. */
  private final List<List<Entry>> groups;
  /** Entries keyed by bare glyph, built on first use. */
  private Map<String, Entry> byBare;

  /**
   * Every entry's group must lie in 0 to GROUPS.size() - 1, or bucketing throws; parse guarantees
   * this through groupOf.
   */
  private EmojiData(String lang, List<Entry> entries, int[] toneBases) {
    this.lang = lang;
    this.entries = Collections.unmodifiableList(entries);
    this.toneBases = toneBases;
    List<List<Entry>> buckets = new ArrayList<List<Entry>>();
    for (int g = 0; g < GROUPS.size(); g++) {
      buckets.add(new ArrayList<Entry>());
    }
    // Iterating in asset order keeps each bucket in asset order too.
    for (Entry entry : entries) {
      buckets.get(entry.group).add(entry);
    }
    List<List<Entry>> built = new ArrayList<List<Entry>>();
    for (List<Entry> bucket : buckets) {
      built.add(Collections.unmodifiableList(bucket));
    }
    this.groups = Collections.unmodifiableList(built);
  }

  /** Parses a UTF-8 stream. */
  public static EmojiData parse(InputStream in) throws IOException {
    return parse(new InputStreamReader(in, UTF_8));
  }

  /** Parses text held in memory. */
  public static EmojiData parse(String text) {
    try {
      return parse(new StringReader(text));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Parses one language file; a bad header or a broken row throws
   * {@link IllegalArgumentException}.
   */
  public static EmojiData parse(Reader source) throws IOException {
    // An existing BufferedReader is reused so that no second buffer reads ahead of it.
    BufferedReader in = source instanceof BufferedReader
        ? (BufferedReader) source
        : new BufferedReader(source, 16 * 1024);
    String header = nextLine(in);
    // An empty stream gives an all-empty header, which fails the magic check, so input without
    // data throws rather than yielding an empty dataset.
    String[] head = fields(header == null ? "" : header, 7);
    if (!MAGIC.equals(head[0]) || !"1".equals(head[1])) {
      throw new IllegalArgumentException("Not an emoji data file");
    }
    // Any language field other than "en", including an empty one, is read as Turkish.
    String lang = ENGLISH.equals(head[2]) ? ENGLISH : TURKISH;
    // A token that is not hex throws NumberFormatException, itself an IllegalArgumentException.
    int[] toneBases = parseBases(head[6]);
    List<Entry> entries = new ArrayList<Entry>(2048);
    String line;
    while ((line = nextLine(in)) != null) {
      // This is also the entry's index. Empty lines are not counted, so the reported number is
      // 1-based over emoji rows, not a line of the file.
      int row = entries.size();
      // emoji group tones name words fallbackName fallbackWords
      String[] f = fields(line, 7);
      int group = groupOf(f[1]);
      // Only the emoji, a valid group and the name are required; the other fields may be empty.
      if (f[0].isEmpty() || group < 0 || f[3].isEmpty()) {
        throw new IllegalArgumentException("Broken emoji row " + (row + 1));
      }
      // tones is '' (none), '1' (the tone rule) or a space-separated list of
      // written tone forms.
      String part = f[2];
      // Limit -1 keeps empty tokens, so "a  b" yields "a", "" and "b".
      String[] tones = part.isEmpty() || "1".equals(part)
          ? null : part.split(" ", -1);
      // toneRule is set only for a field of exactly "1", and that case passes no written list.
      entries.add(new Entry(f[0], group, "1".equals(part), tones,
          f[3],
          // ' ' + words + ' ' so a substring search can match whole words.
          f[4].isEmpty() ? "" : " " + f[4] + " ",
          f[5], f[6].isEmpty() ? "" : " " + f[6] + " ", row));
    }
    return new EmojiData(lang, entries, toneBases);
  }

  private static String nextLine(BufferedReader in) throws IOException {
    String line;
    // Empty lines are skipped.
    while ((line = in.readLine()) != null) {
      // Only zero-length lines are skipped; a line of blanks or tabs is returned and parsed as a
      // row.
      if (!line.isEmpty()) {
        return line;
      }
    }
    return null;
  }

  /**
   * Splits at tabs into exactly {@code count} fields: missing fields are
   * empty, anything past the last field is ignored.
   */
  private static String[] fields(String line, int count) {
    String[] out = new String[count];
    int at = 0;
    for (int i = 0; i < count; i++) {
      // After the last tab, 'at' moves past the end, so the remaining slots fill with "". For
      // "a\tb" and count 4 the fields are "a", "b", "", "".
      if (at > line.length()) {
        out[i] = "";
      } else {
        int tab = line.indexOf('\t', at);
        out[i] = line.substring(at, tab < 0 ? line.length() : tab);
        at = tab < 0 ? line.length() + 1 : tab + 1;
      }
    }
    return out;
  }

  /**
   * An empty field is group 0; anything but a one- or two-digit id below
   * the number of groups is -1.
   */
  private static int groupOf(String field) {
    String name = field.trim();
    if (name.isEmpty()) {
      return 0;
    }
    // At most two digits keeps the value below 100, so nothing overflows. "12" gives -1, and so
    // does a sign, which fails the digit check.
    if (name.length() > 2) {
      return -1;
    }
    int value = 0;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c < '0' || c > '9') {
        return -1;
      }
      value = value * 10 + (c - '0');
    }
    return value < GROUPS.size() ? value : -1;
  }

  /** Space-separated hex codepoints, sorted. */
  private static int[] parseBases(String hex) {
    List<Integer> bases = new ArrayList<Integer>();
    for (String token : hex.split(" ")) {
      // Doubled or edge spaces produce empty tokens, which are dropped.
      if (!token.isEmpty()) {
        bases.add(Integer.parseInt(token, 16));
      }
    }
    int[] out = new int[bases.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = bases.get(i);
    }
    // isToneBase uses a binary search, which needs ascending order.
    Arrays.sort(out);
    return out;
  }

  /** The language the asset carries. */
  public String lang() {
    return lang;
  }

  /** All entries, in asset order. */
  public List<Entry> entries() {
    return entries;
  }

  /**
   * The unmodifiable entries of one group, in asset order. Throws on an
   * out-of-range group.
   */
  public List<Entry> group(int group) {
    return groups.get(group);
  }

  /** True for a codepoint the header lists as a tone base. */
  public boolean isToneBase(int codepoint) {
    return Arrays.binarySearch(toneBases, codepoint) >= 0;
  }

  /** Entries keyed by bare glyph, built on first use. */
  synchronized Map<String, Entry> byBare() {
    // Synchronized, so concurrent first callers build one map; the field is set only once the map
    // is full.
    if (byBare == null) {
      Map<String, Entry> bare =
          new HashMap<String, Entry>(entries.size() * 2);
      for (Entry entry : entries) {
        // When two entries share a bare glyph, the later one in asset order replaces the earlier.
        bare.put(entry.bare, entry);
      }
      byBare = bare;
    }
    return byBare;
  }

  /** The entry a possibly-skinned glyph names, tone ignored. */
  public Entry entryOf(String glyph) {
    return byBare().get(EmojiTone.bareEmoji(glyph));
  }

  /**
   * The dataset's spelling of a glyph: its entry's emoji, with the glyph's
   * skin tone applied when the entry takes tones. Null for a glyph this
   * dataset does not know.
   */
  public String canonical(String glyph) {
    Entry entry = entryOf(glyph);
    if (entry == null) {
      return null;
    }
    int toneAt = EmojiTone.toneOf(glyph);
    // toneAt 0 means no tone. A tone on an entry that takes none is dropped, and the plain emoji
    // is returned.
    if (toneAt != 0 && entry.hasTones()) {
      return EmojiTone.withTone(entry, toneAt, this);
    }
    return entry.emoji;
  }

  /**
   * True when the glyph is its canonical form, or that form without the
   * trailing variation selector 16.
   */
  public boolean isKnown(String glyph) {
    if (glyph == null || glyph.isEmpty()) {
      return false;
    }
    String canonical = canonical(glyph);
    // The glyph must match exactly or lack only the trailing FE0F. A toned glyph on an untoned
    // entry fails, because canonical drops the tone.
    return canonical != null
        && (canonical.equals(glyph) ? true
            : canonical.equals(glyph + "\uFE0F"));
  }

  /**
   * Uppercases the FIRST codepoint, leaves the rest. Whole codepoints move,
   * so a surrogate pair capitalizes as a pair.
   */
  public static String displayName(String name, String lang) {
    if (name.isEmpty()) {
      return name;
    }
    // Taking a whole codepoint keeps a surrogate pair together.
    int first = name.codePointAt(0);
    String head = new String(Character.toChars(first));
    // The lang argument picks the case rules, not this dataset's language: with "tr" a leading 'i'
    // becomes 'İ', otherwise 'I'. The rest is cut at the original codepoint's length, which holds
    // even when upper-casing lengthens it.
    return head.toUpperCase(TURKISH.equals(lang) ? TR : Locale.ENGLISH)
        + name.substring(head.length());
  }
}
