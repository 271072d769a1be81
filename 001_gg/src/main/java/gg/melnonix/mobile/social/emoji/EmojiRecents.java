package gg.melnonix.mobile.social.emoji;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Recently used emoji and stickers plus the chosen skin tone, stored as
 * JSON.
 *
 * <p>Every emoji item is a BARE glyph, so the tone variants of one emoji are
 * one item. Malformed stored state is ignored and yields empty lists.
 */
public final class EmojiRecents {

  /** The capacities of the recent lists. */
  public static final int RECENT_EMOJI = 24;
  public static final int RECENT_STICKERS = 8;

  /**
   * The lists are never mutated, only replaced by unmodifiable ones, so the getters return them
   * directly.
   */
  private List<String> emoji = Collections.emptyList();
  private List<String> stickers = Collections.emptyList();
  private int tone;

  /** MRU by glyph: the used item to the front, capped, older ones after. */
  public static List<String> remember(List<String> items, String used,
      int cap) {
    // A cap of zero or less yields an empty list.
    List<String> next = new ArrayList<String>(Math.min(items.size() + 1,
        Math.max(cap, 0)));
    if (cap > 0) {
      // Older occurrences of 'used' are skipped below, so it appears once. For example,
      // ["a","b","c"] with "b" and cap 3 gives ["b","a","c"]; with cap 2 it gives ["b","a"].
      next.add(used);
    }
    for (String item : items) {
      // Checked before each add, so the result never exceeds cap.
      if (next.size() >= cap) {
        break;
      }
      if (!used.equals(item)) {
        next.add(item);
      }
    }
    return Collections.unmodifiableList(next);
  }

  /** The distinct non-empty strings of a JSON array, at most cap of them. */
  public static List<String> cleanList(JsonElement stored, int cap) {
    if (stored == null || !stored.isJsonArray()) {
      return Collections.<String>emptyList();
    }
    List<String> clean = new ArrayList<String>();
    for (JsonElement one : stored.getAsJsonArray()) {
      if (one != null && one.isJsonPrimitive()
          && one.getAsJsonPrimitive().isString()) {
        String glyph = one.getAsString();
        // Non-strings, empty strings and repeats are skipped without counting toward cap.
        if (!glyph.isEmpty() && !clean.contains(glyph)) {
          clean.add(glyph);
        }
      }
      // Checked after each element, so reading stops as soon as cap distinct strings are held.
      if (clean.size() == cap) {
        break;
      }
    }
    return Collections.unmodifiableList(clean);
  }

  /**
   * The entries of the stored glyphs that the dataset knows, in order and
   * without duplicates.
   */
  public static List<EmojiData.Entry> recentEntries(EmojiData data,
      List<String> recents) {
    List<EmojiData.Entry> ordered = new ArrayList<EmojiData.Entry>();
    for (String glyph : recents) {
      EmojiData.Entry entry = data.entryOf(glyph);
      // Glyphs that differ only in tone map to one entry and appear once, at their first position;
      // unknown glyphs are dropped.
      if (entry != null && !ordered.contains(entry)) {
        ordered.add(entry);
      }
    }
    return ordered;
  }

  public synchronized List<String> emoji() {
    return emoji;
  }

  public synchronized List<String> stickers() {
    return stickers;
  }

  /** 0 for no tone, otherwise a skin tone. */
  public synchronized int tone() {
    return tone;
  }

  public synchronized void usedEmoji(String glyph) {
    // Stored bare, so all tone variants of one emoji share one slot; the chosen tone is kept in
    // 'tone' instead.
    String bare = EmojiTone.bareEmoji(glyph);
    if (!bare.isEmpty()) {
      emoji = remember(emoji, bare, RECENT_EMOJI);
    }
  }

  public synchronized void usedSticker(String placed) {
    if (!placed.isEmpty()) {
      stickers = remember(stickers, placed, RECENT_STICKERS);
    }
  }

  public synchronized void setTone(int value) {
    // A rejected value throws and leaves the current tone unchanged.
    if (!EmojiTone.isSkinTone(value)) {
      throw new IllegalArgumentException("No skin tone " + value);
    }
    tone = value;
  }

  /** The stored JSON form, with every non-ASCII character escaped. */
  public synchronized String toStored() {
    JsonObject obj = new JsonObject();
    obj.add("recentEmoji", array(emoji));
    obj.add("recentStickers", array(stickers));
    obj.addProperty("tone", tone);
    // Escaping the whole text is enough, because the keys and the number are ASCII, so non-ASCII
    // characters can appear only inside string values.
    return asciiOnly(obj.toString());
  }

  /**
   * Escapes every character outside printable ASCII as a JSON unicode
   * escape. The result remains valid JSON and loads back to the same string.
   */
  private static String asciiOnly(String value) {
    StringBuilder out = new StringBuilder(value.length() + 32);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < 0x20 || c >= 0x7F) {
        String unit = Integer.toHexString(c);
        out.append("\\u");
        for (int zeros = unit.length(); zeros < 4; zeros++) {
          out.append('0');
        }
        out.append(unit);
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  public static EmojiRecents fromStored(String stored) {
    EmojiRecents copy = new EmojiRecents();
    if (stored == null || stored.isEmpty()) {
      return copy;
    }
    JsonElement parsed;
    try {
      // A syntax error yields the empty state instead of reaching the caller.
      parsed = JsonParser.parseString(stored);
    } catch (RuntimeException e) {
      return copy;
    }
    if (!parsed.isJsonObject()) {
      return copy;
    }
    JsonObject obj = parsed.getAsJsonObject();
    // Each field is recovered on its own, so one malformed field does not discard the others.
    copy.emoji = cleanList(obj.get("recentEmoji"), RECENT_EMOJI);
    copy.stickers = cleanList(obj.get("recentStickers"), RECENT_STICKERS);
    copy.tone = toneOf(obj.get("tone"));
    return copy;
  }

  /** Only a whole JSON number that is a skin tone recovers; else 0. */
  private static int toneOf(JsonElement stored) {
    if (stored == null || !stored.isJsonPrimitive()) {
      return 0;
    }
    JsonPrimitive primitive = stored.getAsJsonPrimitive();
    if (!primitive.isNumber()) {
      return 0;
    }
    double raw = primitive.getAsDouble();
    // 3.0 casts to 3 and passes the equality check, while 2.5 casts to 2 and fails it. Values
    // beyond the int range saturate on the cast and fail it as well.
    int value = (int) raw;
    return value == raw && EmojiTone.isSkinTone(value) ? value : 0;
  }

  private static JsonArray array(List<String> items) {
    JsonArray array = new JsonArray();
    for (String item : items) {
      array.add(item);
    }
    return array;
  }

}
