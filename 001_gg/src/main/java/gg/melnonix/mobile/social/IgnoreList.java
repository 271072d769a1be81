package gg.melnonix.mobile.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Device-local list of ignored user ids, with a switch that turns it on.
 *  The list in force is mirrored under {@code voice_ignored} for the voice
 *  side, which reads it through a multi-process handle. */
public final class IgnoreList {
    public interface Listener { void onIgnoreList(); }

    private IgnoreList() {}

    private static final String FILE = "projects_ignore";
    private static final String KEY = "ignored";
    private static final String KEY_ON = "soc_next";
    public static final int MAX = 200;

    private static final List<Listener> sListeners = new ArrayList<>();

    public static void addListener(Listener l) {
        // Adding the same listener twice leaves it registered once.
        if (!sListeners.contains(l)) sListeners.add(l);
    }
    public static void removeListener(Listener l) { sListeners.remove(l); }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean on(Context c) {
        return prefs(c).getBoolean(KEY_ON, false);
    }

    public static List<String> all(Context c) { return parse(prefs(c).getString(KEY, null)); }

    /** The ids in force; empty when switched off. */
    public static List<String> effective(Context c) {
        // Switching off hides the stored ids without deleting them, so switching back on restores
        // the same list.
        return on(c) ? all(c) : Collections.emptyList();
    }

    public static boolean ignored(Context c, String userId) {
        return on(c) && all(c).contains(userId);
    }

    /** Change one entry. False when nothing was written. */
    public static boolean set(Context c, String userId, boolean ignore) {
        List<String> before = all(c);
        List<String> next = with(before, userId, ignore);
        // List equality is order-sensitive. Adding an id that is already present, removing an
        // absent one, or passing a rejected id leaves the list equal, so nothing is written or
        // announced.
        if (next.equals(before)) return false;
        prefs(c).edit().putString(KEY, toJson(next)).apply();
        changed(c);
        return true;
    }

    /** Flips the switch; also writes the mirror when it was never written. */
    public static void setOn(Context c, boolean on) {
        boolean wasOn = on(c);
        // This returns early only when the switch is unchanged and the mirror already exists. A
        // first call with the current value still writes the mirror through changed().
        if (wasOn == on && prefs(c).contains("voice_ignored")) return;
        prefs(c).edit().putBoolean(KEY_ON, on).apply();
        changed(c);
    }

    /** Writes the mirror with commit() so it is on disk before anyone acts on
     *  it, then hands the list to the voice side and the listeners. */
    private static void changed(Context c) {
        List<String> eff = effective(c);
        prefs(c).edit().putString("voice_ignored", toJson(eff)).commit();
        VoiceHub h = VoiceHub.instance();
        if (h != null) h.setIgnored(eff);
        VoiceLink.get(c).setIgnored(eff);
        // The loop runs over a copy, so a listener may add or remove listeners from inside the
        // callback without a ConcurrentModificationException.
        for (Listener l : new ArrayList<>(sListeners)) l.onIgnoreList();
    }

    static final String KEY_VOICE = "voice_ignored";

    /** Whether a user is in the committed mirror. */
    public static boolean quiet(Context c, String userId) {
        return userId != null && forVoice(c).contains(userId);
    }

    /** The committed mirror, read through a multi-process handle. Empty when off. */
    public static List<String> forVoice(Context c) {
        return parse(c.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS)
                .getString(KEY_VOICE, null));
    }

    // ---- pure helpers -----------------------------------------------------

    static List<String> with(List<String> list, String userId, boolean ignore) {
        List<String> out = new ArrayList<>(list);
        if (userId != null) {
            // Ids that are empty or longer than 64 characters are dropped in both directions, the
            // same limits parse() applies.
            if (!userId.isEmpty() && userId.length() <= 64) {
                if (ignore) {
                    if (!out.contains(userId)) {
                        // New ids go to the end, so with MAX at 200 the 201st id evicts the oldest
                        // one at index 0.
                        out.add(userId);
                        while (out.size() > MAX) out.remove(0);
                    }
                } else {
                    out.remove(userId);
                }
            }
        }
        return out;
    }

    static List<String> parse(String json) {
        List<String> out = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            try {
                JsonElement el = JsonParser.parseString(json);
                if (el.isJsonArray()) {
                    for (JsonElement e : el.getAsJsonArray()) {
                        if (!e.isJsonPrimitive()) continue;
                        String id = e.getAsString();
                        // Entries that are not primitives are skipped, and a duplicate keeps its
                        // first position. If the text fails to parse, the catch leaves an empty
                        // list.
                        if (!id.isEmpty() && id.length() <= 64 && !out.contains(id)) out.add(id);
                    }
                }
            } catch (RuntimeException ignored) {}
            while (out.size() > MAX) out.remove(0);
        }
        return out;
    }

    static String toJson(List<String> list) {
        JsonArray a = new JsonArray();
        for (String id : list) a.add(id);
        return a.toString();
    }
}
