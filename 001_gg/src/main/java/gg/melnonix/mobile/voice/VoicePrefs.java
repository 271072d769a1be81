package gg.melnonix.mobile.voice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The app's own voice behaviour, with the per-peer choices in a file of their
 * own. The people file is bounded, because it is keyed by who someone talked
 * to. */
public final class VoicePrefs implements VoiceMachine.Prefs {
    private static final String FILE = "projects_voice";
    private static final String PEOPLE_FILE = "projects_voice_people";

    private static final String ENABLED = "enabled";
    private static final String ASK = "ask_before_call";
    private static final String SOUNDS = "sounds";

    private static final String STREAM_QUALITY = "stream_quality";
    private static final String DUCK = "duck";
    private static final String DUCK_LEVEL = "duck_level";
    private static final String DUCK_SELF = "duck_self";
    private static final String CELL_HINT = "stream_cell_hint";

    /** How many people the per-peer preferences remember before the least
     * recently touched gives way. */
    private static final int PEOPLE_MAX = 300;

    private final Context mApp;
    private final SharedPreferences mPrefs;
    /**
     * Opened lazily on first per-peer access, so sessions that never touch a peer never load the
     * people file.
     */
    private SharedPreferences mPeople;
    /** The value in effect this session; starts from the saved choice and is
     * not saved when changed. */
    private boolean mSounds;
    private final Set<String> mIgnored = new HashSet<>();

    public VoicePrefs(Context app) {
        mApp = app.getApplicationContext();
        mPrefs = mApp.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The session value starts from the saved choice; setSounds can change it later without
        // saving.
        mSounds = mPrefs.getBoolean(SOUNDS, true);
    }

    private SharedPreferences people() {
        if (mPeople == null) mPeople = mApp.getSharedPreferences(PEOPLE_FILE, Context.MODE_PRIVATE);
        return mPeople;
    }

    /** The app-wide voice chat switch. */
    public boolean enabled() {
        return mPrefs.getBoolean(ENABLED, true);
    }

    public void setEnabled(boolean value) {
        mPrefs.edit().putBoolean(ENABLED, value).apply();
    }

    /** Ask before starting a call, default on. */
    public boolean askBeforeCall() {
        return mPrefs.getBoolean(ASK, true);
    }

    public void setAskBeforeCall(boolean value) {
        mPrefs.edit().putBoolean(ASK, value).apply();
    }

    /** What the user asked for. The value in effect is set with {@link #setSounds}. */
    public boolean soundsSaved() {
        return mPrefs.getBoolean(SOUNDS, true);
    }

    public void setSoundsSaved(boolean value) {
        mPrefs.edit().putBoolean(SOUNDS, value).apply();
    }

    /**
     * Session only, never written; soundsSaved keeps the user's saved choice.
     */
    public void setSounds(boolean entitled) {
        mSounds = entitled;
    }

    @Override
    public boolean sounds() {
        return mSounds;
    }

    @Override
    public int volume(String peer) {
        // A missing key reads as 100. setVolume removes the key at 100, so peers at the default
        // take no space.
        return people().getInt("v:" + peer, 100);
    }

    @Override
    public boolean mutedForMe(String peer) {
        return people().getBoolean("m:" + peer, false);
    }

    /** Whether the cellular streaming hint has been shown. */
    public boolean cellHintShown() {
        return mPrefs.getBoolean(CELL_HINT, false);
    }

    public void setCellHintShown() {
        mPrefs.edit().putBoolean(CELL_HINT, true).apply();
    }

    /** The streaming quality we ask for, normalized by StreamView; "auto" when
     * nothing was chosen. */
    public String streamQuality() {
        // Normalized on read as well as on write, so an old or unknown stored value still comes
        // back usable.
        return StreamView.quality(mPrefs.getString(STREAM_QUALITY, "auto"));
    }

    public void setStreamQuality(String quality) {
        mPrefs.edit().putString(STREAM_QUALITY, StreamView.quality(quality)).apply();
    }

    /** Whether audio ducking is on. */
    public boolean duck() {
        return mPrefs.getBoolean(DUCK, false);
    }

    public void setDuck(boolean value) {
        mPrefs.edit().putBoolean(DUCK, value).apply();
    }

    /** The ducked level, clamped by StreamSound. */
    public int duckLevel() {
        return StreamSound.clampDuckLevel(mPrefs.getInt(DUCK_LEVEL, 60));
    }

    public void setDuckLevel(int value) {
        mPrefs.edit().putInt(DUCK_LEVEL, StreamSound.clampDuckLevel(value)).apply();
    }

    public boolean duckSelf() {
        return mPrefs.getBoolean(DUCK_SELF, false);
    }

    public void setDuckSelf(boolean value) {
        mPrefs.edit().putBoolean(DUCK_SELF, value).apply();
    }

    /**
     * Replaces the whole set in memory only; it is never saved. A null collection throws.
     */
    public void setIgnored(Collection<String> peers) {
        mIgnored.clear();
        mIgnored.addAll(peers);
    }

    @Override
    public boolean ignored(String peer) {
        return mIgnored.contains(peer);
    }

    @Override
    public void setVolume(String peer, int percent) {
        SharedPreferences.Editor edit = people().edit();
        // Even at 100 the peer is still touched, so it keeps a t: stamp and counts toward the cap.
        if (percent == 100) edit.remove("v:" + peer);
        else edit.putInt("v:" + peer, percent);
        touched(edit, peer).apply();
    }

    /** The stream volume for a peer, full when nothing was saved. */
    @Override
    public int streamVolume(String peer) {
        return StreamSound.clampVolume(people().getInt("sv:" + peer, 100));
    }

    @Override
    public boolean streamMuted(String peer) {
        return people().getBoolean("sm:" + peer, false);
    }

    @Override
    public void setStream(String peer, int percent, boolean muted) {
        SharedPreferences.Editor edit = people().edit();
        // 100 is compared before clamping; any other value is stored clamped.
        if (percent == 100) edit.remove("sv:" + peer);
        else edit.putInt("sv:" + peer, StreamSound.clampVolume(percent));
        if (muted) edit.putBoolean("sm:" + peer, true);
        else edit.remove("sm:" + peer);
        touched(edit, peer).apply();
    }

    @Override
    public void setMutedForMe(String peer, boolean value) {
        SharedPreferences.Editor edit = people().edit();
        if (value) edit.putBoolean("m:" + peer, true);
        else edit.remove("m:" + peer);
        touched(edit, peer).apply();
    }

    /** Keep the people file bounded: touching a peer marks them used now, and
     * the least recently used one makes room when the count reaches the cap. */
    private SharedPreferences.Editor touched(SharedPreferences.Editor edit, String peer) {
        // The new stamp is only in the editor, so getAll below does not see it and a new peer is
        // not yet counted. With 300 stamps a new peer evicts one and the file stays at 300. With
        // 299 it becomes 300.
        edit.putLong("t:" + peer, System.currentTimeMillis());
        SharedPreferences file = people();
        int count = 0;
        long oldest = Long.MAX_VALUE;
        String oldestPeer = null;
        // Each write scans the whole file, at most about 300 stamps plus their settings.
        for (Map.Entry<String, ?> e : file.getAll().entrySet()) {
            String key = e.getKey();
            if (key.startsWith("t:") && e.getValue() instanceof Long) {
                count++;
                long stamp = (Long) e.getValue();
                String candidate = key.substring(2);
                // The peer being touched is never chosen, even when its stamp is the oldest.
                if (stamp < oldest && !candidate.equals(peer)) {
                    oldest = stamp;
                    oldestPeer = candidate;
                }
            }
        }
        // oldestPeer is null only when no other peer has a stamp, and then nothing is evicted.
        if (count >= PEOPLE_MAX && oldestPeer != null && !file.contains("t:" + peer)) {
            // Eviction removes every key of that peer, so no setting outlives its stamp.
            edit.remove("t:" + oldestPeer).remove("v:" + oldestPeer).remove("m:" + oldestPeer)
                    .remove("sv:" + oldestPeer).remove("sm:" + oldestPeer);
        }
        return edit;
    }
}
