package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A decoded chat message: the server's fields plus the client's own nonce
 * (null if unknown), an optional reply reference and the reaction summary.
 * Immutable; updates return a new copy.
 */
public final class ChatMessage {

  /** One emoji and the users who currently react with it; count is the list size. */
  public static final class Reaction {
    public final String e;
    public final List<String> by;

    public Reaction(String emoji, List<String> users) {
      e = emoji;
      by = Collections.unmodifiableList(new ArrayList<>(users));
    }

    public boolean has(String userId) {
      return userId != null && by.contains(userId);
    }

    public int count() {
      return by.size();
    }
  }

  public final String conv;
  public final long id;
  public final String from;
  public final String text;
  public final String sticker;
  public final String mac;
  public final long editedAt;
  public final String nonce;
  public final long replyId;
  public final String replyFrom;
  public final String rmac;
  public final List<Reaction> reactions;

  public ChatMessage(String conv, long id, String from, String text, String mac, long editedAt, String nonce) {
    this(conv, id, from, text, null, mac, editedAt, nonce, 0, null, null, Collections.<Reaction>emptyList());
  }

  public ChatMessage(String conv, long id, String from, String text, String sticker, String mac, long editedAt, String nonce,
      long replyId, String replyFrom, String replyMac, List<Reaction> reactions) {
    this.conv = conv;
    this.id = id;
    this.from = from;
    // A sticker always wins: its text is forced empty, and wire() writes only the sticker.
    this.text = sticker != null ? "" : text;
    this.sticker = sticker;
    this.mac = mac;
    this.editedAt = editedAt;
    this.nonce = nonce;
    // A reply is kept only when all three of its parts are valid.
    boolean reply = replyId > 0 && SocialModel.isUserId(replyFrom) && replyMac != null && MAC.matcher(replyMac).matches();
    // When any part fails, all three are cleared, so isReply() and wire() see no reply at all.
    this.replyId = reply ? replyId : 0;
    this.replyFrom = reply ? replyFrom : null;
    this.rmac = reply ? replyMac : null;
    this.reactions = Collections.unmodifiableList(new ArrayList<>(reactions));
  }

  public static ChatMessage read(JsonObject object, String fallbackConv) {
    if (object == null) return null;
    String conv = Json.str(object, "conv");
    if (conv == null) conv = fallbackConv;
    if (!ChatConv.valid(conv)) return null;
    long id = Json.num(object, "id", 0);
    String from = Json.str(object, "from");
    String text = Json.str(object, "text");
    String sticker = Json.str(object, "sticker");
    String mac = Json.str(object, "mac");
    if (id <= 0 || !SocialModel.isUserId(from) || mac == null || !MAC.matcher(mac).matches()) return null;
    if (sticker != null) {
      if (!isSticker(sticker)) return null;
      text = "";
    } else if (text == null || text.isEmpty() || text.length() > 4000) return null;
    // A negative editedAt is clamped to 0, so edited() reports false for it.
    long edited = Math.max(0, Json.num(object, "editedAt", 0));
    String nonce = Json.str(object, "nonce");
    // A malformed nonce is dropped rather than rejecting the whole message.
    if (nonce != null && !NONCE.matcher(nonce).matches()) nonce = null;
    JsonObject reply = Json.obj(object, "reply");
    return new ChatMessage(conv, id, from, text, sticker, mac, edited, nonce,
        Json.num(reply, "id", 0), Json.str(reply, "from"), Json.str(object, "rmac"), readReactions(object));
  }

  /** The object's {@code reactions} array; malformed and duplicate entries are skipped. */
  public static List<Reaction> readReactions(JsonObject object) {
    List<Reaction> out = new ArrayList<>();
    if (object == null) return out;
    Set<String> seen = new LinkedHashSet<>();
    for (JsonObject item : Json.objects(object, "reactions")) {
      String emoji = Json.str(item, "e");
      // The emoji is marked seen before its users are checked, so an entry with no valid users
      // still blocks later entries with the same emoji. The first occurrence always wins.
      if (emoji == null || emoji.isEmpty() || emoji.length() > 32 || !seen.add(emoji)) continue;
      Set<String> users = new LinkedHashSet<>();
      for (String id : Json.strings(item, "by")) {
        // The set drops repeated users while keeping first-seen order.
        if (SocialModel.isUserId(id)) users.add(id);
      }
      if (!users.isEmpty()) out.add(new Reaction(emoji, new ArrayList<>(users)));
    }
    return out;
  }

  public static JsonArray reactionsJson(List<Reaction> reactions) {
    JsonArray out = new JsonArray();
    for (Reaction r : reactions) {
      JsonObject item = new JsonObject();
      item.addProperty("e", r.e);
      JsonArray by = new JsonArray();
      for (String id : r.by) by.add(id);
      item.add("by", by);
      out.add(item);
    }
    return out;
  }

  /** Reactions parsed back from an encoded JSON array; empty when absent or not an array. */
  public static List<Reaction> reactionsFrom(String encoded) {
    if (encoded == null || encoded.isEmpty()) return Collections.emptyList();
    JsonElement raw = Json.parse(encoded);
    if (raw == null || !raw.isJsonArray()) return Collections.emptyList();
    // Wrapped so a bare array goes through the same checks as a message's reactions field.
    JsonObject wrapper = new JsonObject();
    wrapper.add("reactions", raw);
    return readReactions(wrapper);
  }

  private static final Pattern MAC = Pattern.compile("[A-Za-z0-9_-]{8,64}");
  private static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{1,16}");
  private static final Pattern STICKER = Pattern.compile("[a-z0-9]{1,8}/[a-z0-9-]{1,24}");

  public static boolean isNonce(String s) {
    return s != null && NONCE.matcher(s).matches();
  }

  public static boolean isSticker(String s) {
    return s != null && STICKER.matcher(s).matches();
  }

  public boolean edited() {
    return editedAt > 0;
  }

  public boolean isSticker() {
    return sticker != null;
  }

  public boolean isReply() {
    return replyId > 0;
  }

  public JsonObject wire() {
    JsonObject object = new JsonObject();
    object.addProperty("conv", conv);
    object.addProperty("id", id);
    object.addProperty("from", from);
    // The nonce is never written; it stays client-side.
    if (sticker != null) object.addProperty("sticker", sticker);
    else object.addProperty("text", text);
    object.addProperty("mac", mac);
    // An editedAt of 0 is left out, so readers default it back to 0.
    if (editedAt > 0) object.addProperty("editedAt", editedAt);
    if (replyId > 0) {
      JsonObject reply = new JsonObject();
      reply.addProperty("id", replyId);
      reply.addProperty("from", replyFrom);
      object.add("reply", reply);
      object.addProperty("rmac", rmac);
    }
    return object;
  }

  /**
   * This message combined with another copy of it: the nonce is taken from the
   * copy when this one has none, the reply when this one has none, and the
   * reactions from the copy unless {@code keepCurrentReactions}. Returns this
   * when nothing changes.
   */
  public ChatMessage mergedWith(ChatMessage copy, boolean keepCurrentReactions) {
    if (copy == null) return this;
    String nonce = this.nonce != null ? this.nonce : copy.nonce;
    // A reply is only added from the copy, never replaced; one already present stays.
    boolean reply = replyId == 0 && copy.replyId > 0;
    List<Reaction> summary = keepCurrentReactions ? reactions : copy.reactions;
    // Compares references: reactions from the copy with equal content still produce a new
    // instance.
    if (nonce == this.nonce && !reply && summary == reactions) return this;
    return new ChatMessage(conv, id, from, text, sticker, mac, editedAt, nonce,
        reply ? copy.replyId : replyId, reply ? copy.replyFrom : replyFrom,
        reply ? copy.rmac : rmac, summary);
  }

  /** This copy with the cached copy's nonce when it has none of its own. */
  public ChatMessage keepingNonce(ChatMessage cached) {
    if (nonce != null || cached == null || cached.nonce == null) return this;
    return new ChatMessage(conv, id, from, text, sticker, mac, editedAt, cached.nonce,
        replyId, replyFrom, rmac, reactions);
  }

  /** This copy with its reaction summary replaced. */
  public ChatMessage withReactions(List<Reaction> summary) {
    return new ChatMessage(conv, id, from, text, sticker, mac, editedAt, nonce,
        replyId, replyFrom, rmac, summary);
  }

  /** Whether both are the same message: equal id in the same conversation. */
  public boolean same(ChatMessage other) {
    return other != null && id == other.id && conv.equals(other.conv);
  }

  public static boolean sameReactions(List<Reaction> a, List<Reaction> b) {
    // Order-sensitive: the same reactions listed in a different order compare unequal.
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) {
      if (!a.get(i).e.equals(b.get(i).e) || !a.get(i).by.equals(b.get(i).by)) return false;
    }
    return true;
  }
}
