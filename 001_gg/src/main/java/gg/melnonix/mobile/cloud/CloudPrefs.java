package gg.melnonix.mobile.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.Map;

/**
 * What the cloud screens keep between runs: the service switches, the last summary, item names and setup drafts.
 */
public final class CloudPrefs {

  private static final String FILE = "projects_cloud";

  /** the most item names kept; the oldest beyond it go. */
  private static final int NAMES_MAX = 600;

  /** item id → its "tr" and "en" names, loaded lazily. */
  private JsonObject mNames;

  private final SharedPreferences mPrefs;

  public CloudPrefs(Context context) {
    // Uses the application context, so this object keeps no activity alive.
    mPrefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  // ──────────────────────── the two service switches ────────────────────────

  public boolean offerOn() {
    return mPrefs.getBoolean("offerOn", false);
  }

  public boolean plusOn() {
    return mPrefs.getBoolean("plusOn", false);
  }

  /** writes only when either switch changed. */
  public void setOffer(boolean offerOn, boolean plusOn) {
    if (offerOn != offerOn() || plusOn != plusOn()) {
      mPrefs.edit()
          .putBoolean("offerOn", offerOn)
          .putBoolean("plusOn", plusOn)
          .apply();
    }
  }

  // ──────────────────────── the live summary ────────────────────────

  /** the last account summary, kept across restarts. */
  public static final class Summary {
    public final String user;
    public final int count;

    public final int inGame;

    public final int approvals;
    public final int unread;

    public final String stopped;

    public Summary(
        String user, int count, int inGame, int approvals, int unread, String stopped) {
      this.user = user;
      this.count = count;
      this.inGame = inGame;
      this.approvals = approvals;
      this.unread = unread;
      this.stopped = stopped;
    }
  }

  public Summary summary() {
    String user = mPrefs.getString("summaryUser", null);
    // summaryUser marks whether a summary is stored at all; without it the other keys are not
    // read.
    if (user == null) {
      return null;
    }
    return new Summary(
        user,
        mPrefs.getInt("summaryCount", 0),
        mPrefs.getInt("summaryInGame", 0),
        mPrefs.getInt("summaryApprovals", 0),
        mPrefs.getInt("summaryUnread", 0),
        mPrefs.getString("summaryStopped", ""));
  }

  public void setSummary(Summary summary) {
    SharedPreferences.Editor edit = mPrefs.edit();
    if (summary == null) {
      edit.remove("summaryUser")
          .remove("summaryCount")
          .remove("summaryInGame")
          .remove("summaryApprovals")
          .remove("summaryUnread")
          .remove("summaryStopped");
    } else {
      edit.putString("summaryUser", summary.user)
          .putInt("summaryCount", summary.count)
          .putInt("summaryInGame", summary.inGame)
          .putInt("summaryApprovals", summary.approvals)
          .putInt("summaryUnread", summary.unread)
          .putString("summaryStopped", summary.stopped);
    }
    edit.apply();
  }

  // ──────────────────────── item names ────────────────────────

  /**
   * Remembers the names of the given ids; value[0] is the Turkish name, value[1] the English one. Only a change is
   * written.
   */
  public synchronized void rememberItems(Map<String, String[]> names) {
    // Returns before the stored names are loaded or written.
    if (names.isEmpty()) {
      return;
    }
    boolean changed = false;
    JsonObject all = names();
    for (Map.Entry<String, String[]> entry : names.entrySet()) {
      JsonObject words = new JsonObject();
      // Each value must hold at least two entries: Turkish first, English second.
      words.addProperty("tr", entry.getValue()[0]);
      words.addProperty("en", entry.getValue()[1]);
      // A missing id gives null here, which never equals, so a new id is always added.
      if (!words.equals(all.get(entry.getKey()))) {
        // removed first so a changed name moves to the end.
        all.remove(entry.getKey());
        all.add(entry.getKey(), words);
        changed = true;
      }
    }
    if (all.size() > NAMES_MAX) {
      // entrySet keeps insertion order, so the oldest names go first.
      JsonObject kept = new JsonObject();
      // With 605 names and a cap of 600, the first 5 in order are dropped.
      int drop = all.size() - NAMES_MAX;
      for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
        if (drop-- <= 0) {
          kept.add(entry.getKey(), entry.getValue());
        }
      }
      all = kept;
      // The cache moves to the trimmed copy; below the cap, all is the cached object itself and
      // was changed in place.
      mNames = kept;
      changed = true;
    }
    if (changed) {
      mPrefs.edit().putString("itemNames", all.toString()).apply();
    }
  }

  /**
   * The cache belongs to this instance; another CloudPrefs that writes names is not seen once this
   * one has loaded.
   */
  private synchronized JsonObject names() {
    if (mNames == null) {
      mNames = Json.parseObject(mPrefs.getString("itemNames", null));
      if (mNames == null) {
        mNames = new JsonObject();
      }
    }
    return mNames;
  }

  /** The remembered name of the id, English for "en" and Turkish otherwise, or null. */
  public synchronized String rememberedName(String id, String language) {
    JsonObject words = Json.obj(names(), id);
    String name = words == null ? null : Json.str(words, "en".equals(language) ? "en" : "tr");
    // An empty stored name counts as none, so itemName falls back to the id.
    return name == null || name.isEmpty() ? null : name;
  }

  /** a name for display: the remembered one, else what its id reads as on its face. */
  public String itemName(String id, String language) {
    String name = rememberedName(id, language);
    return name != null ? name : bareName(id);
  }

  /** An id without its namespace, underscores as spaces, first letter upper-case. */
  public static String bareName(String id) {
    int colon = id.lastIndexOf(':');
    String bare = (colon >= 0 ? id.substring(colon + 1) : id).replace('_', ' ');
    // "ns:iron_bar" gives "Iron bar"; when nothing follows the colon, the id is returned
    // unchanged.
    return bare.isEmpty() ? id : Character.toUpperCase(bare.charAt(0)) + bare.substring(1);
  }

  // ──────────────────────── setup drafts ────────────────────────

  /** The saved setup draft for an item, or null. */
  public JsonObject setupDraft(String itemId) {
    // Each item has its own key, "setup|" followed by its id.
    return Json.parseObject(mPrefs.getString("setup|" + itemId, null));
  }

  public void setSetupDraft(String itemId, JsonObject draft) {
    if (draft == null) {
      mPrefs.edit().remove("setup|" + itemId).apply();
    } else {
      mPrefs.edit().putString("setup|" + itemId, draft.toString()).apply();
    }
  }

  // ──────────────────────── housekeeping ────────────────────────

  /** Forgets the account summary. */
  public void clearAccount() {
    // Only the summary goes; switches, item names and drafts stay.
    setSummary(null);
  }
}
