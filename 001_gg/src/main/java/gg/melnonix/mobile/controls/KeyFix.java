package gg.melnonix.mobile.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plans and applies key binding fixes to the text of {@code options.txt}, from a table of bindings
 * given as JSON ({@code assets/key-bindings.json}). The fix is a text edit; undo works from a copy.
 */
public final class KeyFix {

  private static final int MAX_TABLE_CHARS = 64 * 1024;

  public static final class Pair {
    public final String mapping, modDefault, target, partner;

    Pair(String mapping, String modDefault, String target, String partner) {
      this.mapping = mapping;
      this.modDefault = modDefault;
      this.target = target;
      this.partner = partner;
    }

    /** True when this pair binds an unbound mapping rather than moving it off a clash. */
    public boolean binds() {
      return partner == null;
    }
  }

  /** One {@code key_} line of {@code options.txt} changed. {@code before}/{@code after} are the
   * values after the colon, kept so an undo can recognise its own write later. */
  public static final class Change {
    public final String mapping, before, after;
    /** Whether this change moves a mapping off a clash rather than binding an unbound one. */
    public final boolean clash;

    Change(String mapping, String before, String after, boolean clash) {
      this.mapping = mapping;
      this.before = before;
      this.after = after;
      this.clash = clash;
    }

    @Override
    public String toString() {
      return mapping + " " + before + " -> " + after;
    }
  }

  /** Built-in clash partners, used when a table entry names none. */
  private static final String[][] CLASHES = {
    {"key.wi_zoom.zoom", "key.voice_chat"},
    {"key.gammautils.gammaToggle", "key.quickActions"},
    {"key.hide_icons", "key.gammautils.nightVisionToggle"},
    {"iris.keybind.reload", "gui.xaero_quick_eat"},
  };

  private static final String[] BIND_IF_UNBOUND = {"key.push_to_talk"};

  private KeyFix() {}

  public static List<Pair> pairs(String json) {
    List<Pair> out = new ArrayList<>();
    // A null or oversized table yields no pairs at all.
    if (json == null || json.length() > MAX_TABLE_CHARS) return out;
    try {
      JsonElement root = JsonParser.parseString(json);
      if (!root.isJsonObject()) return out;
      JsonElement rules = ((JsonObject) root).get("bindings");
      if (rules == null || !rules.isJsonArray()) return out;
      for (JsonElement el : rules.getAsJsonArray()) {
        if (!el.isJsonObject()) continue;
        JsonObject r = (JsonObject) el;
        String mapping = string(r, "name"), key = string(r, "key");
        if (mapping == null || key == null) continue;
        Boolean bind = bool(r, "bindIfUnbound");
        // An explicit bindIfUnbound overrides the built-in list either way, so false turns the
        // bind off even for a built-in mapping.
        if (bind != null ? bind : builtInBind(mapping)) {
          // Binding to the unbound key would change nothing.
          if (!key.equals("key.keyboard.unknown"))
            out.add(new Pair(mapping, "key.keyboard.unknown", key, null));
        }
        String def = string(r, "default");
        // There is no clash to move off when the default is missing, unbound, or already the
        // target. One entry can yield both a bind pair and a clash pair.
        if (def == null || key.equals(def) || def.equals("key.keyboard.unknown")) continue;
        String clash = string(r, "clashesWith");
        if (clash == null) clash = builtInPartner(mapping);
        // A mapping named as its own partner is ignored.
        if (clash != null && !clash.equals(mapping)) out.add(new Pair(mapping, def, key, clash));
      }
    } catch (RuntimeException malformedTable) {
      out.clear();
    }
    return out;
  }

  static String builtInPartner(String mapping) {
    for (String[] clash : CLASHES) if (clash[0].equals(mapping)) return clash[1];
    return null;
  }

  static boolean builtInBind(String mapping) {
    for (String bind : BIND_IF_UNBOUND) if (bind.equals(mapping)) return true;
    return false;
  }

  private static String string(JsonObject o, String k) {
    JsonElement e = o.get(k);
    return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
        ? e.getAsString()
        : null;
  }

  private static Boolean bool(JsonObject o, String k) {
    JsonElement e = o.get(k);
    return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
        ? e.getAsBoolean()
        : null;
  }

  /**
   * Whether a mapping's key counts as in use during play. Debug and replay mod keys do not, except
   * the debug overlay and replay settings keys; a few spectator and toolbar keys do not either.
   */
  static boolean actsInPlay(String mapping) {
    switch (mapping) {
      case "key.loadToolbarActivator":
      case "key.spectatorHotbar":
      case "key.toggleSpectatorShaderEffects":
      case "key.saveToolbarActivator":
      case "key.spectatorOutlines":
        return false;
      case "key.debug.overlay":
      case "key.replaymod.settings":
        return true;
      default:
        // Every other mapping counts, except those under the debug and replay mod prefixes.
        return !mapping.startsWith("key.debug.") && !mapping.startsWith("key.replaymod.");
    }
  }

  /**
   * What should be written, given what the file says now. Only a binding still on the mod's default
   * is changed, and never onto a key another in-play mapping already holds.
   */
  public static List<Change> plan(Map<String, String> file, List<Pair> table) {
    List<Change> out = new ArrayList<>();
    if (file == null || table == null) return out;
    for (Pair p : table) {
      // Only a binding still on the mod default is changed, so a key the user picked is left
      // alone. A mapping absent from the file reads as null and is skipped.
      if (!p.modDefault.equals(file.get(p.mapping))) continue;
      // Bind pairs have no partner, so only clash pairs need the partner check.
      if (!p.binds() && !p.modDefault.equals(file.get(p.partner)))
        continue; // partner no longer shares the default
      // Moving to the unbound key never conflicts. The mapping's own line is ignored when looking
      // for a holder.
      if (!p.target.equals("key.keyboard.unknown") && taken(p.target, p.mapping, file)) continue;
      // before is the mod default, which changeOf must find on the line for the change to be
      // written.
      out.add(new Change(p.mapping, p.modDefault, p.target, !p.binds()));
    }
    return out;
  }

  /** Whether any change touches this mapping. */
  public static boolean covers(List<Change> changes, String mapping) {
    if (changes == null) return false;
    for (Change c : changes) if (c.mapping.equals(mapping)) return true;
    return false;
  }

  /** Whether any change moves a mapping off a clash. */
  public static boolean hasClash(List<Change> changes) {
    if (changes == null) return false;
    for (Change c : changes) if (c.clash) return true;
    return false;
  }

  /** Whether another mapping that acts in play already holds the key. */
  private static boolean taken(String target, String own, Map<String, String> file) {
    // The whole file is scanned for each pair checked.
    for (Map.Entry<String, String> e : file.entrySet())
      if (!e.getKey().equals(own) && target.equals(e.getValue()) && actsInPlay(e.getKey()))
        return true;
    return false;
  }

  /** The file with the planned values in, every other byte where it was. */
  public static String apply(String options, List<Change> changes) {
    StringBuilder out = new StringBuilder(options.length() + 64);
    for (String[] ln : lines(options)) {
      Change c = changeOf(ln[0], changes);
      // Only the text is rebuilt. The newline is appended separately, so CRLF line endings
      // survive.
      if (c != null) out.append("key_").append(c.mapping).append(':').append(c.after);
      else out.append(ln[0]);
      out.append(ln[1]);
    }
    return out.toString();
  }

  /**
   * {@code current} with the fix taken back out of it. When the file is still exactly as the fix
   * left it, the backup is returned as is; otherwise each planned change is reversed over
   * {@code current}, leaving other edits in place.
   */
  public static String undo(String current, String backup, List<Pair> table) {
    // Replanning against the backup gives the changes the fix wrote, as long as the table is
    // unchanged.
    List<Change> taken = plan(bindings(backup), table);
    // An untouched result gets the backup back byte for byte.
    if (apply(backup, taken).equals(current)) return backup;
    List<Change> back = new ArrayList<>();
    for (Change c : taken)
      back.add(new Change(c.mapping, c.after, c.before, c.clash));
    return apply(current, back);
  }

  /** {@code key_} mapping -> bound code. */
  public static Map<String, String> bindings(String options) {
    Map<String, String> out = new HashMap<>();
    for (String[] ln : lines(options)) {
      String text = ln[0];
      if (!text.startsWith("key_")) continue;
      int colon = text.indexOf(':');
      // This also skips lines with no colon (-1) and lines with an empty mapping name.
      if (colon <= 4) continue;
      // When a mapping appears twice, the later line wins.
      out.put(text.substring(4, colon), text.substring(colon + 1));
    }
    return out;
  }

  private static Change changeOf(String line, List<Change> changes) {
    if (!line.startsWith("key_")) return null;
    int colon = line.indexOf(':');
    if (colon <= 4) return null;
    String mapping = line.substring(4, colon), value = line.substring(colon + 1);
    // The line's current value must match before; otherwise the line is kept as it stands.
    for (Change c : changes) if (c.mapping.equals(mapping) && c.before.equals(value)) return c;
    return null;
  }

  /** {@code {text, newline}} rows, newline kept so an untouched file writes back identical. */
  private static List<String[]> lines(String s) {
    // An empty file has no rows, so apply returns an empty string.
    if (s.isEmpty()) return Collections.emptyList();
    List<String[]> out = new ArrayList<>();
    int from = 0;
    while (from < s.length()) {
      int nl = s.indexOf('\n', from);
      // A last line with no newline gets an empty ending.
      if (nl < 0) {
        out.add(new String[] { s.substring(from), "" });
        break;
      }
      // A CR before the LF goes into the ending, e.g. "a\r\nb" gives {"a", "\r\n"} and {"b", ""}.
      int end = nl > from && s.charAt(nl - 1) == '\r' ? nl - 1 : nl;
      out.add(new String[] { s.substring(from, end), s.substring(end, nl + 1) });
      from = nl + 1;
    }
    return out;
  }
}
