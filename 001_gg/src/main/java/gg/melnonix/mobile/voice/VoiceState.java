package gg.melnonix.mobile.voice;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The room's state as sent by the server, built by Gson. The UI only reads it.
 */
public final class VoiceState {

    /** Member roles. */
    public static final String LEADER = "leader", MODERATOR = "moderator", MEMBER = "member";

    /** Room phases. */
    public static final String JOINING = "joining", LIVE = "live", RECONNECTING = "reconnecting";

    public String room;
    public String mic;
    public String name;
    /**
     * Stays joining until the server reports another phase.
     */
    public String phase = JOINING;

    public boolean crewRoom;
    public boolean general;
    public String crew;
    /** The channel's max occupancy. */
    public int max;
    public boolean canClose;
    public boolean canRename;
    public boolean grew;

    public Me me = new Me();
    public List<Person> people = new ArrayList<>();
    public String calling;
    public long callingUntil;
    public List<OutRing> ringing = new ArrayList<>();
    public Long togetherSince;
    public boolean chat;
    public int chatUnread;
    public long chatVersion;
    /** Ceiling for the volume slider, in percent. */
    public int volumeMax = 200;
    public Watch watch;
    public String watchNotice;
    public int watchNoticeSeq;

    /**
     * Constant-first equals gives false rather than an exception when phase is null.
     */
    public boolean live() {
        return LIVE.equals(phase);
    }

    public boolean reconnecting() {
        return RECONNECTING.equals(phase);
    }

    public Person person(String id) {
        // Returns the first match, or null when nobody has that id.
        for (Person p : people) if (p.id.equals(id)) return p;
        return null;
    }

    /** Whether the member rows show their roles. */
    public boolean showsRoles() {
        // Roles show in crew rooms, or once people holds two or more entries.
        return crewRoom || people.size() >= 2;
    }

    /**
     * A private conversation rather than a room: one other person, or nobody
     * yet while a ring is in motion.
     */
    public boolean oneToOne() {
        // While calling is set, only an empty people list counts; otherwise people must hold
        // exactly one entry.
        return !crewRoom && (calling != null ? people.isEmpty() : people.size() == 1);
    }

    public String json() {
        return GSON.toJson(this);
    }

    /** Parses a message body; `null` for empty or bad data or a state without a room. */
    public static VoiceState read(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            VoiceState state = GSON.fromJson(json, VoiceState.class);
            // A state without a room is dropped like bad data.
            if (state == null || state.room == null) return null;
            // Explicit nulls in the body override the field defaults. Restoring them lets readers
            // iterate and dereference without checks.
            if (state.people == null) state.people = new ArrayList<>();
            if (state.ringing == null) state.ringing = new ArrayList<>();
            if (state.me == null) state.me = new Me();
            return state;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * One shared instance; Gson can be reused across threads.
     */
    private static final Gson GSON = new Gson();

    public static final class Me {
        public String id = "";
        public String role = MEMBER;
        public boolean mute, deaf, talking, mutedByModerator, sharing;
        public int quality;
    }

    public static final class Person {
        public String id;
        public String role = MEMBER;
        public boolean mute, deaf, speaking, mutedByModerator, mutedForMe, sharing;
        public int volume = 100, quality;
        public int shareN;
        public long shareTh;
        public int shareWatchers;
        public String shareSrc;
        public String shareSt;
        public long joinedAt;
        public String cardName, cardAvatar, cardAvatarHash, cardDiscordId;
        public boolean canKick, canMove, canMute, canModerator;
    }

    /** An outgoing ring: who is being rung, and until when. */
    public static final class OutRing {
        public String to;
        public long until;
    }

    /** The state of a watched stream. */
    public static final class Watch {
        /**
         * These shadow the outer LIVE inside Watch, and the phase checks below use them.
         */
        public static final String LIVE = "live", HELD = "held", CONNECTING = "connecting";

        public int n;
        public String u = "";
        public String src;
        public String st;
        public int watchers;
        public boolean weak;
        public String layer = "f";
        public int width, height;
        /**
         * A watch stays connecting until the server reports another phase.
         */
        public String phase = CONNECTING;
        public boolean playing;
        public int volume = 100;
        public boolean muted;
        public boolean asking;

        public boolean live() {
            return LIVE.equals(phase);
        }

        public boolean held() {
            return HELD.equals(phase);
        }
    }
}
