/*
 * Keeps the state of one voice call and turns each host event (user actions, socket open, refusal,
 * close and messages, audio engine reports, and clock ticks) into a list of Effect instructions
 * for the host to carry out. At most one Stay exists at a time. A connection gets a fresh
 * generation from a counter, and the socket methods look the Stay up through current, so an event
 * tagged with an older generation returns an empty list. Requests that expect a reply are kept in
 * the pending map by rid until an ACK or ERROR arrives, or until endStay refuses each of them.
 * Timed work runs when the host calls nextDeadline and then tick, and after the stay ends the
 * engine lingers until tick closes it.
 */
package gg.melnonix.mobile.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The voice state machine.
 *
 * <p>It changes only its own fields and returns effects describing what the
 * host must do. Every method takes the current time from its caller.
 *
 * <p>Every connection carries a generation number that is never reused, and
 * an event from anything but the current connection is dropped.
 */
public final class VoiceMachine {

    /** The {@code rid} the join's answer carries. */
    public static final int JOIN_RID = 0;

    /** How long the engine stays open after the last stay ends. */
    public static final long LINGER_MS = 60_000;

    /** How long a dropped connection shows nothing before it says it is reconnecting. */
    public static final long RECONNECTING_SHOWN_MS = 2_000;

    /** Reconnect delays, in milliseconds. */
    static public final class Backoff {
        /**
         * initial and max bound the ceiling of each later retry, and spread bounds the random
         * delay of the first retry; only Stay.nextBackoff reads them.
         */
        final long initial;
        final long max;
        final long spread;

        public Backoff(long initial, long max, long spread) {
            this.initial = initial;
            this.max = max;
            this.spread = spread;
        }
    }

    // ---- effects: instructions from the machine to the host ----

    /** An instruction from the machine to the host. */
    public static final class Effect {
        public enum Kind {
            CONNECT, SEND, DISCONNECT, ENGINE_OPEN, ENGINE_CLOSE, ENGINE,
            NOTICE, SPEAKING, ANSWER, CHANGED, CHAT, WATCH
        }

        public final Kind kind;
        /**
         * Only the fields that suit kind are filled. The rest keep their defaults; for example,
         * speaking stays an empty list unless a SPEAKING effect sets it.
         */
        public long generation;
        public String ticket;
        public String frame;
        public Command command;
        public Notice notice;
        public int rid;
        public VoiceAnswer answer;
        public VoiceWatch.Cmd watch;
        public boolean meSpeaking;
        public List<String> speaking = Collections.<String>emptyList();

        Effect(Kind kind) {
            this.kind = kind;
        }

        /** Compact summary for a log or a test failure; never the full frame. */
        @Override
        public String toString() {
            switch (kind) {
                case SEND:
                    // For a SEND, takes the text between the opening quote of the "t" value and
                    // the next quote. The 5 is the length of the searched pattern, so a frame
                    // starting {"t":"join" prints SEND join. Without a closing quote, indexOf
                    // returns -1 and Math.max pins the end at the start, which gives an empty name
                    // instead of an exception.
                    String f = frame == null ? "" : frame;
                    int i = f.indexOf("\"t\":\"");
                    String t = i < 0 ? "?"
                            : f.substring(i + 5, Math.max(i + 5, f.indexOf('"', i + 5)));
                    return "SEND " + t;
                case ENGINE:
                    return "ENGINE " + command;
                case NOTICE:
                    return "NOTICE " + notice;
                case ANSWER:
                    return "ANSWER " + rid + " " + answer;
                case WATCH:
                    return "WATCH " + watch;
                default:
                    return kind.toString();
            }
        }
    }

    /** One instruction to the audio engine. */
    public static final class Command {
        public enum Kind {
            CONFIGURE, JOIN, ANSWER, OFFER, TALK, DEAF, PEOPLE, ICE, SOUND, METERS, LEAVE
        }

        /**
         * Only the fields for the kind are read: on for TALK, DEAF and METERS, sdp for ANSWER and
         * OFFER, mids for OFFER, ice for ICE, people for PEOPLE, kbps for CONFIGURE, and sound for
         * SOUND.
         */
        public final Kind kind;
        public boolean on;
        public String sdp;
        public Map<String, String> mids = Collections.emptyMap();
        public VoiceWire.Ice ice;
        public List<EnginePerson> people = Collections.emptyList();
        public int kbps;
        public Sound sound;

        Command(Kind kind) {
            this.kind = kind;
        }

        @Override
        public String toString() {
            switch (kind) {
                case TALK:
                case DEAF:
                case METERS:
                    return kind + "(" + on + ")";
                case SOUND:
                    return "SOUND(" + sound + ")";
                default:
                    return kind.toString();
            }
        }
    }

    /** One person as the engine needs them. The id is the identity, not the name. */
    public static final class EnginePerson {
        public final String id;
        /** Listening volume, 0 to 200. */
        public final int volume;
        /** Staff mute, a mute you chose, or an ignore. */
        public final boolean silent;

        /**
         * playback builds these with the volume clamped to 0..VOLUME_MAX, and sets silent when the
         * person is muted for me, ignored, or carries the room's staff mute flag.
         */
        public EnginePerson(String id, int volume, boolean silent) {
            this.id = id;
            this.volume = volume;
            this.silent = silent;
        }
    }

    /** The user's preferences the machine reads and writes. */
    public interface Prefs {
        /** 0 to 200. */
        int volume(String id);
        void setVolume(String id, int volume);
        boolean mutedForMe(String id);
        void setMutedForMe(String id, boolean muted);
        /**
         * The defaults let a host without an ignore list or per-stream settings implement only the
         * voice preferences: nobody is ignored, stream volume is 100 and unmuted, and setStream
         * does nothing.
         */
        default boolean ignored(String id) { return false; }
        boolean sounds();
        default int streamVolume(String id) { return 100; }
        default boolean streamMuted(String id) { return false; }
        default void setStream(String id, int volume, boolean muted) {}
    }

    /**
     * The server's limits for a call. join stores one, and engineAttached reads kbps from the last
     * stored one, which is DEFAULT before any join.
     */
    public static final class Service {
        public static final Service DEFAULT = new Service(24, 30, 30);

        public final int kbps;
        public final int ringSeconds;
        public final int idleMinutes;

        public Service(int kbps, int ringSeconds, int idleMinutes) {
            this.kbps = kbps <= 0 ? DEFAULT_KBPS : kbps;
            this.ringSeconds = ringSeconds <= 0 ? DEFAULT_RING_SECONDS : ringSeconds;
            // idleMinutes is not checked here. Idle.setMinutes later turns zero into the default
            // and clamps everything else to 10..240.
            this.idleMinutes = idleMinutes;
        }
    }

    /** What a join asks for. */
    public static final class Start {
        public final String room;
        public final String ticket;
        /**
         * calling names the person this join rings, or is null when it rings nobody; openedByMe
         * later lets a member rename a crew room.
         */
        public final String calling;
        public final boolean openedByMe;

        public Start(String room, String ticket, String calling, boolean openedByMe) {
            this.room = room;
            this.ticket = ticket;
            this.calling = calling;
            this.openedByMe = openedByMe;
        }
    }

    /** Why the call ended. The host chooses the wording. */
    public enum LeftReason {
        CLOSED, ALONE, NO_ANSWER, ELSEWHERE, KICKED, CREW, IDLE,
        UNAVAILABLE, FAILED, RESTRICTED
    }

    /** Microphone hardware state, reported by the engine. */
    public enum Mic {
        OK, DENIED, MISSING
    }

    /**
     * The ceiling rejoinWait reaches. Starting at 1000 and doubling at most three times, the wait
     * is already 8000 at the fourth loss in a row.
     */
    public static final long REJOIN_MAX_MS = 8_000;

    /**
     * socketMessage compares the time since streamSoundAt with this gap; two streams starting 400
     * ms apart give a single STREAM_START.
     */
    static final long STREAM_SOUND_GAP_MS = 1_000;

    /** A notice is not text: the host chooses the wording. */
    public static final class Notice {
        public enum Kind { LEFT, MOVED, MUTED_BY_MODERATOR, MIC }

        /**
         * Which fields mean anything depends on kind: reason, friend and until belong to LEFT,
         * room to MOVED, and mic to MIC.
         */
        public final Kind kind;
        public final LeftReason reason;
        public final String friend;
        public final Long until;
        public final String room;
        public final Mic mic;

        private Notice(Kind kind, LeftReason reason, String friend, Long until,
                       String room, Mic mic) {
            this.kind = kind;
            this.reason = reason;
            this.friend = friend;
            this.until = until;
            this.room = room;
            this.mic = mic;
        }

        /**
         * endStay passes until only for RESTRICTED, and socketMessage passes a friend only for a
         * NO_ANSWER close, which is the person the ring went to.
         */
        public static Notice left(LeftReason reason, String friend, Long until) {
            return new Notice(Kind.LEFT, reason, friend, until, null, null);
        }

        public static Notice moved(String room) {
            return new Notice(Kind.MOVED, null, null, null, room, null);
        }

        public static Notice mutedByModerator() {
            return new Notice(Kind.MUTED_BY_MODERATOR, null, null, null, null, null);
        }

        public static Notice mic(Mic mic) {
            return new Notice(Kind.MIC, null, null, null, null, mic);
        }

        /** Whether the notice reports something done to the user rather than by them. */
        public boolean system() {
            if (kind == Kind.MUTED_BY_MODERATOR) return true;
            return kind == Kind.LEFT
                    && (reason == LeftReason.KICKED || reason == LeftReason.CLOSED
                    || reason == LeftReason.UNAVAILABLE || reason == LeftReason.RESTRICTED);
        }

        /**
         * Compares every field. hashCode below uses only kind, which stays consistent with this
         * because equal notices always have the same kind.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Notice)) return false;
            Notice n = (Notice) other;
            return kind == n.kind
                    && reason == n.reason
                    && valuesEqual(friend, n.friend)
                    && valuesEqual(until, n.until)
                    && valuesEqual(room, n.room)
                    && mic == n.mic;
        }

        @Override public int hashCode() { return kind.hashCode(); }

        @Override public String toString() {
            return kind + (reason == null ? "" : "(" + reason + ")");
        }
    }

    /** The sounds the host must make; timing is the host's. */
    public enum Sound {
        JOIN, LEAVE, MIC_OFF, MIC_ON, DEAF_ON, DEAF_OFF,
        CONNECTED, ENDED, LOST, WAITING, STREAM_START, STOP, STREAM_END
    }

    /**
     * CONNECTING from a CONNECT effect until socketOpen, OPEN while the socket can carry frames,
     * and WAITING while a reconnect is due at waitingAt.
     */
    private enum Link { CONNECTING, OPEN, WAITING }

    /** A sent request's rid and effects, or why it could not be sent. */
    public static final class Request {
        /** Zero when nothing was sent. */
        public final int rid;
        /**
         * When refused is null, a frame went out: effects holds its SEND and rid is the pending
         * key that the ACK or ERROR will carry.
         */
        public final List<Effect> effects;
        public final VoiceAnswer refused;

        Request(int rid, List<Effect> effects, VoiceAnswer refused) {
            this.rid = rid;
            this.effects = effects;
            this.refused = refused;
        }
    }

    /**
     * Lets VoiceWatch read the open generation, draw rids, learn the user's id and a person's
     * shares, and play sounds through the machine. Its rids come from the same counter as the
     * machine's, which is why ACK and ERROR ask watch.owns before looking in pending.
     */
    private final class WatchHost implements VoiceWatch.Host {
        @Override public Long openGeneration() { return VoiceMachine.this.openGeneration(); }
        @Override public int rid() { return VoiceMachine.this.rid(); }
        @Override public String me() { return me; }

        /**
         * Gives an empty list when there is no stay, no room yet, or no such person; otherwise
         * gives the person's own share list.
         */
        @Override public List<VoiceWire.Share> shares(String id) {
            VoiceRoom r = stay == null ? null : stay.room;
            VoiceWire.Person p = r == null ? null : r.people.get(id);
            if (p == null) return Collections.emptyList();
            return p.sh;
        }

        @Override public void cue(Sound s, List<Effect> out) {
            VoiceMachine.this.cue(s, out);
        }
    }

    /**
     * Tracks the idle limit. Speech, and stream watching through watchStart and watchStill, call
     * spoke, and tick ends a welcomed stay with IDLE once limitMs has passed since the later of
     * that and the floor it is given.
     */
    static final class Idle {
        // Idle limit bounds, in minutes; zero means the default.
        static final int MIN_MINUTES = 10;
        static final int MAX_MINUTES = 240;

        long limitMs;
        long lastSpeech;

        Idle(long clock, int minutes) {
            lastSpeech = clock;
            setMinutes(minutes);
        }

        /**
         * Zero becomes the 30 minute default, and the result is clamped. For example 5 becomes 10,
         * 500 becomes 240, and -5 becomes 10. Thirty minutes gives a limitMs of 1,800,000.
         */
        void setMinutes(int minutes) {
            if (minutes == 0) minutes = DEFAULT_IDLE_MINUTES;
            minutes = Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, minutes));
            limitMs = minutes * 60_000L;
        }

        /**
         * Math.max keeps lastSpeech from moving backwards if an older timestamp arrives late.
         */
        void spoke(long now) {
            lastSpeech = Math.max(lastSpeech, now);
        }

        /** Counts from the last speech, but never from before {@code clock}. */
        long deadline(long clock) {
            return Math.max(lastSpeech, clock) + limitMs;
        }

        /**
         * clock is the moment being tested and now is only the floor the deadline counts from.
         * tick passes its own now and its next argument. With lastSpeech 0, a floor of 0 and a 30
         * minute limit, the stay is due at 1,800,000.
         */
        boolean due(long clock, long now) {
            return clock >= deadline(now);
        }
    }

    /**
     * Everything about one room visit, created by join and dropped by endStay. A dropped socket
     * keeps the same Stay: connectionAway only gives it a new generation, so chat, ticket, idle
     * and the ring survive a reconnect.
     */
    private final class Stay {
        final String roomId;
        final boolean crew;
        final RoomChat chat;
        VoiceRoom room;

        // Where the connection is, and when to give up.
        long generation;
        /**
         * Starts CONNECTING because join emits CONNECT in the same call that builds the Stay.
         */
        Link link = Link.CONNECTING;
        /**
         * Read only while link is WAITING. tick switches to CONNECTING and emits CONNECT once now
         * reaches it.
         */
        long waitingAt;
        /**
         * Retries since the last HELLO; HELLO sets it back to 0 so the next drop starts again with
         * the short spread delay.
         */
        int attempt;
        /**
         * When reached, tick ends the stay with FAILED. connectionAway, audioLost and
         * engineNeedTurn set it; a HELLO without an sdp, or engineConnected on an open socket,
         * clears it.
         */
        Long giveUpAt;
        /**
         * The first moment of the current trouble. Later failures keep it, so the give-up and the
         * reconnecting display count from the first loss.
         */
        Long awaySince;
        /**
         * Whether the reconnecting phase has been shown and LOST cued; a recovery after that plays
         * CONNECTED.
         */
        boolean awayShown;

        // Them.
        TreeSet<String> speaking = new TreeSet<String>();
        boolean talking;

        int quality;
        /**
         * Replaced by the resume value of any HELLO that carries one, so tick's reconnects use the
         * newest ticket; retry also stores it after a failure.
         */
        String ticket;

        /**
         * Whether a join or sync frame has gone over the current socket. engineOffer checks it
         * before sending a second join on one socket.
         */
        boolean joinSent;
        boolean audioOk;
        /**
         * Set by askOffer and cleared when the offer arrives, so two calls in a row send only one
         * JOIN command to the engine.
         */
        boolean offerAsked;
        /**
         * Set by the first HELLO and never cleared for this stay. It decides whether requests may
         * be sent, whether the idle limit runs, and whether ENDED plays.
         */
        boolean welcomed;
        /**
         * The user's join still expects an ANSWER with JOIN_RID. The first socketOpen, a first
         * refusal, or a move clears it; otherwise endStay answers it.
         */
        boolean joinWaiting = true;
        // An offer from the engine that arrived before the socket could take it.
        String[] offer;
        // Audio losses in a row, and when to ask the engine again.
        int losses;
        Long rejoinAt;

        final boolean openedByMe;
        final Idle idle;

        // The ring we sent, and when it ends.
        String calling;
        long callingUntil;
        // When someone else was first in the room with us.
        Long togetherSince;

        /**
         * callingUntil is only copied into the view. The machine drops the ring itself only when
         * the called person shows up in the room.
         */
        Stay(Start start, long generation, long clock, long wall) {
            roomId = start.room;
            // Fixed once from the id and only feeds the view's crewRoom field; checks elsewhere
            // use the room's own crewRoom instead.
            crew = !VoiceWire.isFriendRoom(start.room);
            chat = new RoomChat(me);
            ticket = start.ticket;
            this.generation = generation;
            openedByMe = start.openedByMe;
            // Counts from the join time, so a stay where nobody speaks becomes due one limit after
            // joining, though only after a HELLO.
            idle = new Idle(clock, service.idleMinutes);
            if (start.calling != null) {
                calling = start.calling;
                callingUntil = wall + service.ringSeconds;
            }
        }

        /** Delays grow and wander, so a whole party does not knock again together. */
        long nextBackoff() {
            // With the default 1000, 15000, 1500: the first retry waits 0..1500; after that the
            // ceiling doubles from 1000 and the wait is drawn from its upper half, so 500..1000,
            // 1000..2000, 2000..4000, 4000..8000, then 7500..15000 once capped. A spread of 0
            // skips the first branch and starts at the initial ceiling.
            long wait;
            if (attempt == 0 && backoff.spread > 0) {
                attempt = 1;
                wait = jitter(0, backoff.spread);
            } else {
                // The shift is capped at 16 so a long series of attempts cannot shift the initial
                // delay past a long's range.
                int shift = Math.min(16, Math.max(0, attempt - 1));
                long top = Math.min(backoff.max, backoff.initial << shift);
                attempt++;
                wait = jitter(top / 2, top);
            }
            return wait;
        }
    }

    public static final int DEFAULT_KBPS = 24;
    public static final int DEFAULT_RING_SECONDS = 30;
    public static final int DEFAULT_IDLE_MINUTES = 30;
    public static final int VOLUME_MAX = 200;

    /**
     * connectionAway, audioLost and engineNeedTurn measure this from the first loss; after it,
     * tick ends the stay with FAILED.
     */
    public static final long GIVE_UP_MS = 60_000;
    public static final long RATE_LIMITED_WAIT_MS = 60_000;

    private final Prefs prefs;
    private final Random random;
    /**
     * Used by nextBackoff until setBackoff replaces it.
     */
    private Backoff backoff = new Backoff(1_000, 15_000, 1_500);

    // Identity.
    private String me = "";
    private Service service = Service.DEFAULT;

    // Our own flags.
    private boolean mute;
    private boolean deaf;

    // Devices.
    private boolean engineOpen;
    /**
     * Mirrors stay != null as of the last wantEngine call, which acts only when this changes.
     */
    private boolean engineWanted;
    private Long engineCloseAt;
    /**
     * The engine takes commands only while this is true. engineAttached sets it, and tick clears
     * it when the lingering engine closes.
     */
    private boolean attached;
    private boolean meters;
    private boolean metersSent;
    private Mic mic = Mic.OK;

    private final VoiceWatch watch;

    // The room, if there is one.
    private long clock;
    private Stay stay;
    private long nextGeneration = 1;
    /**
     * Holds the room id, the room's crew value and the ticket after a FAILED end, so the host can
     * retry with retryTicket; the next join clears it.
     */
    private String[] retry;
    private int nextRid = 1;
    /**
     * Ordered by rid, so endStay refuses the open requests in the order they were sent.
     */
    private final TreeMap<Integer, Pending> pending = new TreeMap<Integer, Pending>();
    /**
     * Set from a CLOSED message's closedUntil for a MUTED close. endStay reads and clears it at
     * once, and it travels in the join answer and the notice.
     */
    private Long restrictedUntil;

    /**
     * TURN answers go to the engine, CHAT answers to the room chat, and the others become ANSWER
     * effects; CHAT_DEL counts as one of the others.
     */
    private enum Pending {
        TURN,
        INVITE,
        CANCEL,
        MOD,
        CHAT,
        CHAT_DEL
    }

    /** When the stream-start sound last played; it plays at most once per STREAM_SOUND_GAP_MS. */
    private Long streamSoundAt;

    /** Keeps only the first CHANGED effect in the list. */
    static void dedupChanged(List<Effect> out) {
        // tick calls this because several of its steps can each add CHANGED. For example [CHANGED,
        // SEND, CHANGED] becomes [CHANGED, SEND].
        boolean seen = false;
        Iterator<Effect> it = out.iterator();
        while (it.hasNext()) {
            if (it.next().kind != Effect.Kind.CHANGED) continue;
            if (seen) it.remove();
            else seen = true;
        }
    }

    public VoiceMachine(Prefs prefs, Random random) {
        this.prefs = prefs;
        // random feeds only jitter, so a seeded Random makes backoff delays repeatable.
        this.random = random;
        this.watch = new VoiceWatch(new WatchHost());
    }

    public List<Effect> replay() {
        // A CHANGED, plus the engine's people list when there is a room and an attached engine.
        List<Effect> out = changed();
        out.addAll(playback());
        return out;
    }

    /**
     * Applies from the next nextBackoff call; the stay's attempt count is kept.
     */
    public void setBackoff(Backoff backoff) {
        this.backoff = backoff;
    }

    public void setMe(String id) {
        // null becomes empty, which join treats as no user.
        this.me = id == null ? "" : id;
    }

    /** Whether the effect plays the given sound. */
    static boolean isSound(Effect e, Sound s) {
        return e.kind == Effect.Kind.ENGINE && e.command != null
                && e.command.kind == Command.Kind.SOUND && e.command.sound == s;
    }

    public String me() {
        return me;
    }

    public boolean inRoom() {
        return stay != null;
    }

    public String roomId() {
        return stay == null ? null : stay.roomId;
    }

    public boolean mute() {
        return mute;
    }

    public boolean deaf() {
        return deaf;
    }

    public boolean engineOpen() {
        return engineOpen;
    }

    // ---- user actions ----

    /** The volume is clamped to 0..VOLUME_MAX. */
    public List<Effect> setVolume(String person, int volume) {
        // The stored value is compared after clamping, so asking for 250 when 200 is stored
        // changes nothing and returns an empty list.
        volume = Math.max(0, Math.min(VOLUME_MAX, volume));
        if (prefs.volume(person) == volume) return new ArrayList<Effect>();
        prefs.setVolume(person, volume);
        List<Effect> out = changed();
        // The new PEOPLE list carries the volume to the engine at once; it is left out when there
        // is no room or no engine.
        out.addAll(playback());
        return out;
    }

    public List<Effect> setMutedForMe(String person, boolean muted) {
        // Same pattern as setVolume: no change gives no effects; otherwise CHANGED and a fresh
        // PEOPLE list.
        if (prefs.mutedForMe(person) == muted) return new ArrayList<Effect>();
        prefs.setMutedForMe(person, muted);
        List<Effect> out = changed();
        out.addAll(playback());
        return out;
    }

    // ---- joining ----

    /** Refuses without a user id or a valid room id. */
    public List<Effect> join(Start start, Service service, long now, long wall) {
        List<Effect> out = new ArrayList<Effect>();
        // Stored first because engineAttached, which may come later, has no time of its own.
        this.clock = now;
        // A refusal goes out before any field changes, so the current stay and the service stay
        // untouched.
        if (me.isEmpty() || !VoiceWire.isRoomId(start.room)) {
            out.add(answer(JOIN_RID, VoiceAnswer.refused(VoiceAnswer.Refusal.OFF)));
            return out;
        }
        this.service = service;
        // Joining while in a room ends the old stay first: its leave, DISCONNECT, refusals of its
        // pending requests, and any answer its own join still waited for. Only the ENDED sound is
        // then taken out of those effects.
        if (stay != null) {
            endStay(now, null, null, out);
            // Switching rooms does not play the ended sound.
            Iterator<Effect> it = out.iterator();
            while (it.hasNext()) if (isSound(it.next(), Sound.ENDED)) it.remove();
        }
        // A new join drops the failed room's retry, so retryTicket returns null from here on.
        retry = null;
        stay = new Stay(start, generation(), now, wall);
        Effect connect = new Effect(Effect.Kind.CONNECT);
        connect.generation = stay.generation;
        connect.ticket = start.ticket;
        // The join is not answered here; socketOpen, socketRefused or endStay answers it later
        // with JOIN_RID.
        out.add(connect);
        // If endStay ran above it scheduled the engine's close; this flips engineWanted back and
        // clears engineCloseAt, so switching rooms never closes or reopens the engine.
        wantEngine(now, out);
        // A new Stay has offerAsked false, so an attached engine is asked for an offer now;
        // otherwise engineAttached asks when the engine arrives.
        if (attached) askOffer(out);
        syncMeters(out);
        // CHAT tells the host to reload chat, since the new stay has an empty RoomChat.
        out.add(new Effect(Effect.Kind.CHAT));
        out.add(new Effect(Effect.Kind.CHANGED));
        return out;
    }

    public List<Effect> leave(long wall) {
        List<Effect> out = new ArrayList<Effect>();
        // Outside a room this returns an empty list. The time given also starts the engine's
        // linger through wantEngine.
        if (stay != null) endStay(wall, null, null, out);
        return out;
    }

    public String[] retryTicket() {
        // A copy, so a caller cannot change the stored ticket.
        return retry == null ? null : retry.clone();
    }

    /** Leaves a friend room whose only other person is the one who blocked us. */
    public List<Effect> blocked(String friend, long wall) {
        List<Effect> out = new ArrayList<Effect>();
        VoiceRoom r = stay == null ? null : stay.room;
        // Acts only in a friend room whose people map holds nothing but the friend; crew rooms and
        // larger rooms are left alone.
        if (r != null && !r.crewRoom && r.people.size() == 1 && r.people.containsKey(friend)) {
            endStay(wall, null, null, out);
        }
        return out;
    }

    private long generation() {
        // A long that never wraps, so an old connection's generation can never match a later one.
        return nextGeneration++;
    }

    private int rid() {
        int id = nextRid;
        // Wraps from Integer.MAX_VALUE to 1, never to 0 or a negative value.
        nextRid = nextRid == Integer.MAX_VALUE ? 1 : nextRid + 1;
        return id;
    }

    /** Ends the call, or the reconnecting that would end it. */
    private void endStay(long wall, LeftReason reason, String who, List<Effect> out) {
        // Taken and cleared before the null check, so a value left from an earlier close can never
        // reach a later stay's answer or notice.
        Long until = restrictedUntil;
        restrictedUntil = null;
        Stay s = stay;
        if (s == null) return;

        // Cleared before effects are built, so wantEngine below sees no stay and schedules the
        // engine's close.
        stay = null;

        // Only an open socket can carry the leave.
        if (s.link == Link.OPEN) {
            // While CONNECTING or WAITING no socket exists to carry a leave, but the DISCONNECT
            // below still goes out for the generation.
            out.add(send(s.generation, VoiceWire.leave()));
        }
        Effect disconnect = new Effect(Effect.Kind.DISCONNECT);
        disconnect.generation = s.generation;
        out.add(disconnect);

        // A join still waiting for its answer gets one.
        if (s.joinWaiting) {
            // No reason gives NOTHING, UNAVAILABLE gives OFF, RESTRICTED gives STAFF_MUTED with
            // the mute's end time, and any other reason gives FAILED.
            out.add(answer(JOIN_RID, reason == null ? VoiceAnswer.refused(VoiceAnswer.Refusal.NOTHING)
                    : reason == LeftReason.UNAVAILABLE ? VoiceAnswer.refused(VoiceAnswer.Refusal.OFF)
                    : reason == LeftReason.RESTRICTED ? new VoiceAnswer(VoiceAnswer.Refusal.STAFF_MUTED, null, until)
                    : VoiceAnswer.refused(VoiceAnswer.Refusal.FAILED)));
        }

        // A send that will never be answered would drive its spinner forever.
        for (Integer r : new ArrayList<Integer>(pending.keySet())) {
            out.add(answer(r, VoiceAnswer.refused(VoiceAnswer.Refusal.NOTHING)));
        }
        pending.clear();

        // Clear the watch with the room.
        watch.end(out);

        // The call's sound, then stop.
        if (attached) {
            // ENDED plays only if a HELLO ever arrived. LEAVE goes to any attached engine, and
            // metersSent is reset so the next join's syncMeters sends METERS again.
            if (s.welcomed) cue(Sound.ENDED, out);
            out.add(engine(new Command(Command.Kind.LEAVE)));
            metersSent = false;
        }

        if (reason != null) {
            // A null reason ends quietly, with no notice and no retry.
            if (reason == LeftReason.FAILED) {
                // A failed call can be retried with the same ticket.
                String c = s.room == null ? null : s.room.crew;
                // The crew value comes from the room when a HELLO gave one, else null; retryTicket
                // hands out a copy.
                retry = new String[]{s.roomId, c, s.ticket};
            }
            Effect notice = new Effect(Effect.Kind.NOTICE);
            // The mute's end time travels only with RESTRICTED.
            notice.notice = Notice.left(reason, who, reason == LeftReason.RESTRICTED ? until : null);
            out.add(notice);
        }

        // wall starts the engine's LINGER_MS countdown.
        wantEngine(wall, out);
        out.add(new Effect(Effect.Kind.CHANGED));
    }

    // ---- the connection ----

    private Stay current(long generation) {
        // null for any generation but the stay's current one, which makes the socket handlers
        // ignore late events from replaced connections.
        return stay != null && stay.generation == generation ? stay : null;
    }

    public List<Effect> socketOpen(long generation, long wall) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = current(generation);
        if (s == null) return out;
        // Once OPEN, and after a HELLO, requests may use this socket through openGeneration.
        s.link = Link.OPEN;

        // The join is answered once the socket opens.
        if (s.joinWaiting) {
            // Cleared at once, so a reopened socket after a reconnect never answers the join a
            // second time.
            s.joinWaiting = false;
            out.add(answer(JOIN_RID, VoiceAnswer.OK));
        }

        // If the stay was welcomed and the engine's audio is up, a sync frame goes out instead of
        // a fresh join.
        if (s.welcomed && s.audioOk) {
            s.joinSent = true;
            out.add(send(generation, VoiceWire.sync()));
        } else {
            // Send the offer the engine made while the socket was down, or ask for one.
            s.joinSent = false;
            // An offer held by engineOffer while no socket was open goes out now and is dropped
            // from the stay.
            if (s.offer != null) {
                String[] held = s.offer;
                s.offer = null;
                s.joinSent = true;
                out.add(send(generation, VoiceWire.join(held[0], held[1])));
            } else if (attached) {
                askOffer(out);
            }
        }
        return out;
    }

    /**
     * A refused socket. No status, 429 and 5xx are treated as the network
     * being away; any other refusal ends the stay with the server's code.
     */
    public List<Effect> socketRefused(long generation, int http, String code, long wall) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = current(generation);
        if (s == null) return out;

        // Example: statuses 0, 429 and 503 count as the network being away, while 403 or 404 are
        // final.
        boolean away = http == 0 || http == 429 || http >= 500 && http <= 599;
        // Away refusals reconnect at once when the stay was welcomed, is already away, or has
        // already answered its join.
        if (away && (s.welcomed || s.awaySince != null || !s.joinWaiting)) {
            connectionAway(wall, null, out);
            return out;
        }
        // A first attempt answers the join before waiting.
        if (away) {
            // The first refusal of a new join answers it OK, so the user sees the join go through
            // while the machine keeps retrying.
            s.joinWaiting = false;
            out.add(answer(JOIN_RID, VoiceAnswer.OK));
            connectionAway(wall, null, out);
            return out;
        }

        // Any other refusal is final.
        VoiceAnswer answer = VoiceAnswer.fromCode(code == null ? "bad_request" : code, null, null);
        // A join still waiting takes the refusal as its answer. endStay then runs with no reason,
        // so it adds no notice, and since joinWaiting is already cleared it adds no second answer.
        if (s.joinWaiting) {
            s.joinWaiting = false;
            out.add(answer(JOIN_RID, answer));
            endStay(wall, null, null, out);
            return out;
        }
        // After the join was answered, OFF becomes UNAVAILABLE, KICKED stays KICKED, STAFF_MUTED
        // becomes RESTRICTED, and anything else becomes FAILED, which stores a retry.
        LeftReason reason = answer.refused == VoiceAnswer.Refusal.OFF ? LeftReason.UNAVAILABLE
                : answer.refused == VoiceAnswer.Refusal.KICKED ? LeftReason.KICKED
                : answer.refused == VoiceAnswer.Refusal.STAFF_MUTED ? LeftReason.RESTRICTED
                : LeftReason.FAILED;
        endStay(wall, reason, null, out);
        return out;
    }

    /** Close codes decide whether the stay ends or reconnects. */
    public List<Effect> socketClosed(long generation, int code, long wall) {
        List<Effect> out = new ArrayList<Effect>();
        if (current(generation) == null) return out;

        // 4000 ends quietly, 4001 ends as UNAVAILABLE, 4003 ends as FAILED with a retry stored,
        // 4008 waits a rate limit, and any other code reconnects after the usual backoff.
        switch (code) {
            case 4000:
                endStay(wall, null, null, out);
                return out;
            case 4001:
                endStay(wall, LeftReason.UNAVAILABLE, null, out);
                return out;
            case 4003:
                endStay(wall, LeftReason.FAILED, null, out);
                return out;
            // connectionAway waits the longer of this limit and the backoff before reconnecting.
            case 4008:
                // Rate limited: wait before reconnecting.
                connectionAway(wall, RATE_LIMITED_WAIT_MS, out);
                return out;
            default:
                connectionAway(wall, null, out);
                return out;
        }
    }

    /**
     * The socket is gone; reconnect after a backoff, or after {@code limited}
     * ms when rate limited.
     */
    private void connectionAway(long wall, Long limited, List<Effect> out) {
        Stay s = stay;
        if (s == null) return;

        // The old generation is disconnected first; any of its frames still in flight are then
        // dropped by current.
        Effect disconnect = new Effect(Effect.Kind.DISCONNECT);
        disconnect.generation = s.generation;
        out.add(disconnect);

        // Numbers used over the old connection must not reach the new one.
        s.generation = generation();

        // Kept from the first loss, so each later failure counts from that moment.
        if (s.awaySince == null) s.awaySince = wall;
        long since = s.awaySince;
        long backoffDue = s.nextBackoff();
        s.link = Link.WAITING;
        // For example a rate-limited close with a 1200 ms backoff sets waitingAt to wall + 60000.
        s.waitingAt = wall + Math.max(limited == null ? 0 : limited, backoffDue);

        // The give-up counts from when the connection went away, not from the
        // moment a retry was scheduled.
        long cap = since + 55_000 + RATE_LIMITED_WAIT_MS;
        // Example with the first drop at 0: a normal drop gives up at 60000. A rate-limited close
        // at 50000 gives min(140000, 115000) = 115000, and the max below keeps the later of that
        // and the earlier 60000. The give-up time can only move later.
        long give = limited != null ? Math.min(wall + limited + 30_000, cap)
                : since + GIVE_UP_MS;
        s.giveUpAt = s.giveUpAt == null ? give : Math.max(s.giveUpAt, give);

        // What the server was telling us is about a connection that no longer is.
        s.joinSent = false;
        // Only TURN requests are dropped here, with no answer. Other requests stay pending until
        // their answer comes or endStay refuses them.
        for (Iterator<Map.Entry<Integer, Pending>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() == Pending.TURN) it.remove();
        }

        watch.socketAway();

        // Chat sends waiting on the old socket fail.
        List<Integer> failed = s.chat.failWaiting();
        // Chat sends that failed with the socket no longer wait for an ACK, so their rids leave
        // pending.
        for (Integer r : failed) pending.remove(r);
        if (!failed.isEmpty()) out.add(new Effect(Effect.Kind.CHAT));

        out.add(new Effect(Effect.Kind.CHANGED));
    }

    // ---- the server talking to us ----

    /** {@code wall} dates whatever this message will be shown against. */
    public List<Effect> socketMessage(long generation, VoiceWire.Message message, long now, long wall) {
        List<Effect> out = new ArrayList<Effect>();
        // Saved for engineAttached; see the clock field.
        this.clock = now;
        Stay s = current(generation);
        if (s == null) return out;

        switch (message.kind) {
            case HELLO: {
                // The previous room is kept to spot people who joined while the socket was down.
                VoiceRoom previous = s.room;
                VoiceRoom room = VoiceRoom.fromHello(me, message);
                // A resume ticket replaces the join ticket, so later reconnects present it.
                if (message.resume != null) s.ticket = message.resume;
                boolean wasWelcomed = s.welcomed;
                s.welcomed = true;

                // An sdp means a new audio negotiation, so the away state stays until the engine
                // connects. Without one the stay counts as back at once, and recovered is true
                // only when reconnecting had already been shown.
                boolean newOffer = message.sdp != null;
                boolean recovered = message.sdp == null && s.awayShown;
                if (message.sdp == null) {
                    s.awaySince = null;
                    s.awayShown = false;
                    s.giveUpAt = null;
                }
                s.attempt = 0;

                // On the first HELLO there is no previous room, so joined stays false. After a
                // reconnect it is true if anyone is new since the last room.
                boolean joined = false;
                if (previous != null) {
                    for (String id : room.people.keySet()) {
                        if (!previous.people.containsKey(id)) {
                            joined = true;
                        }
                    }
                }

                boolean solo = room.people.isEmpty();

                // The ring is over once the called person is in the room.
                boolean ringTook = s.calling != null && room.people.containsKey(s.calling);
                // The ring is cleared here and STOP plays below.
                if (ringTook) s.calling = null;

                // Remember when someone was first here with us.
                if (!solo && s.togetherSince == null) s.togetherSince = wall;

                // The room is replaced whole, so state from before the reconnect does not survive
                // it.
                s.room = room;

                // Both calls report whether anything changed, which decides if a CHAT effect is
                // needed. A friend room grows when the server says so or when two others are
                // present.
                boolean chat = s.chat.setOn(message.chat);
                if (!room.crewRoom && (message.grew || room.people.size() >= 2)) {
                    chat |= s.chat.setGrew();
                }
                if (chat) out.add(new Effect(Effect.Kind.CHAT));

                if (newOffer) {
                    // The old audio is no longer valid. Without an engine the sdp is dropped here,
                    // and engineAttached asks for a new offer instead.
                    s.audioOk = false;
                    if (attached) {
                        Command c = new Command(Command.Kind.ANSWER);
                        c.sdp = message.sdp;
                        out.add(engine(c));
                    }
                }

                // Tell the server our flags.
                out.add(send(generation, VoiceWire.set(mute, deaf)));

                // Our mute and deaf flags went out just above, on every HELLO including
                // reconnects; the watch then gets the HELLO's watch data.
                watch.hello(message.watch, now, out);

                boolean ringing = s.calling != null;
                // These use sound directly, so WAITING and STOP ignore the sounds preference,
                // unlike cue. WAITING plays while our ring is out and nobody else is here.
                if (ringing && solo && attached) out.add(sound(Sound.WAITING));
                if (ringTook && attached) out.add(sound(Sound.STOP));

                // CONNECTED plays on the first HELLO unless a ring is still waiting, and on a
                // recovery that had shown reconnecting. Otherwise JOIN plays when the reconnect
                // HELLO shows newcomers.
                if ((!wasWelcomed && !ringing) || recovered) cue(Sound.CONNECTED, out);
                else if (joined) cue(Sound.JOIN, out);

                out.addAll(playback());
                talk(out);
                syncMeters(out);
                out.add(new Effect(Effect.Kind.CHANGED));
                return out;
            }
            case OFFER: {
                // A server offer goes to the engine with its mids; without an attached engine it
                // is dropped.
                if (attached) {
                    Command c = new Command(Command.Kind.OFFER);
                    c.sdp = message.sdp;
                    c.mids = message.mids;
                    out.add(engine(c));
                }
                return out;
            }
            case KICKED:
                endStay(now, LeftReason.KICKED, null, out);
                return out;
            case CLOSED: {
                // The ring target is passed on only for NO_ANSWER, so the notice can name the
                // person who didn't answer.
                String who = s.calling;
                LeftReason reason;
                switch (message.closedWhy) {
                    case LEADER: reason = LeftReason.CLOSED; break;
                    case ALONE: reason = LeftReason.ALONE; break;
                    case NO_ANSWER: reason = LeftReason.NO_ANSWER; break;
                    case ELSEWHERE: reason = LeftReason.ELSEWHERE; break;
                    case CREW: reason = LeftReason.CREW; break;
                    // endStay reads this straight away for the join answer and the RESTRICTED
                    // notice.
                    case MUTED:
                        reason = LeftReason.RESTRICTED;
                        restrictedUntil = message.closedUntil;
                        break;
                    // Any other closedWhy value ends as UNAVAILABLE.
                    default: reason = LeftReason.UNAVAILABLE; break;
                }
                endStay(now, reason, reason == LeftReason.NO_ANSWER ? who : null, out);
                return out;
            }
            case MOVED: {
                // A move to something that is not a room id ends the call.
                if (!VoiceWire.isRoomId(message.roomId)) {
                    endStay(now, LeftReason.FAILED, null, out);
                    return out;
                }
                // join ends this stay, which sends the leave, the DISCONNECT and refusals for its
                // pending rids, and opens the new room with the server's ticket, no ring and
                // openedByMe false.
                List<Effect> arrival = join(
                        new Start(message.roomId, message.ticket, null, false), service, now, wall);
                // The move is not the user's join, so its answer is dropped.
                Iterator<Effect> ai = arrival.iterator();
                // Removes every ANSWER with JOIN_RID, including any the old stay's unanswered join
                // got from endStay.
                while (ai.hasNext()) {
                    Effect a = ai.next();
                    if (a.kind == Effect.Kind.ANSWER && a.rid == JOIN_RID) ai.remove();
                }
                // No join is waiting on the new stay.
                if (stay != null) stay.joinWaiting = false;
                // joinWaiting was cleared just above, so socketOpen for the new room gives no
                // ANSWER either.
                out.addAll(arrival);
                Effect n = new Effect(Effect.Kind.NOTICE);
                n.notice = Notice.moved(message.roomId);
                out.add(n);
                return out;
            }
            case WOFFER:
                watch.offer(message, out);
                return out;
            case ACK: {
                if (message.rid == null) return out;
                // The watch's rids share the counter, so its replies are routed before the pending
                // map is consulted.
                if (watch.owns(message.rid)) {
                    watch.ack(message.rid, message.ice, now, out);
                    return out;
                }
                Pending p = pending.remove(message.rid);
                // An ICE reply reaches the engine. A missing engine or an empty url list is
                // handled like a lost connection, so the rejoin backoff applies.
                if (p == Pending.TURN) {
                    if (!attached || message.ice == null || message.ice.urls.isEmpty()) {
                        // An acknowledged turn that carries nothing cannot connect.
                        audioLost(now, out);
                        return out;
                    }
                    Command c = new Command(Command.Kind.ICE);
                    c.ice = message.ice;
                    out.add(engine(c));
                    return out;
                }
                if (p == Pending.CHAT) {
                    // Only a change in the chat gives CHAT and CHANGED.
                    if (s.chat.acked(message.rid, message.line)) {
                        out.add(new Effect(Effect.Kind.CHAT));
                        out.add(new Effect(Effect.Kind.CHANGED));
                    }
                    return out;
                }
                // A rid that is no longer pending, such as one passed to forget, gets no answer.
                if (p != null) out.add(answer(message.rid, VoiceAnswer.OK));
                return out;
            }
            case ERROR: {
                if (message.rid == null) return out;
                if (watch.owns(message.rid)) {
                    watch.error(message.rid, message.code, now, out);
                    return out;
                }
                Pending p = pending.remove(message.rid);
                // A refused TURN counts as an audio loss, the same as an empty ACK.
                if (p == Pending.TURN) {
                    audioLost(now, out);
                    return out;
                }
                if (p == Pending.CHAT) {
                    if (s.chat.failed(message.rid, message.code, message.reason,
                                      message.rule, message.errorUntil)) {
                        out.add(new Effect(Effect.Kind.CHAT));
                    }
                    return out;
                }
                if (p != null) {
                    // The retry time and the mute end travel in the answer for the host to show.
                    VoiceAnswer a = VoiceAnswer.fromCode(message.code, message.retryAfter,
                                                         message.errorUntil);
                    out.add(answer(message.rid, a));
                }
                return out;
            }
            case RCHAT: {
                // Chat lines are ignored until the server turns chat on for the room.
                if (!s.chat.on() || !s.chat.add(message.line)) return out;
                out.add(new Effect(Effect.Kind.CHAT));
                out.add(new Effect(Effect.Kind.CHANGED));
                return out;
            }
            case RCHAT_LOG: {
                if (!s.chat.on() || !s.chat.merge(message.lines)) return out;
                out.add(new Effect(Effect.Kind.CHAT));
                out.add(new Effect(Effect.Kind.CHANGED));
                return out;
            }
            case RCHAT_DELETED: {
                // Unlike new lines, deletions are applied whether or not chat is on.
                if (!s.chat.deleted(message.chatId, message.chatBy)) return out;
                out.add(new Effect(Effect.Kind.CHAT));
                out.add(new Effect(Effect.Kind.CHANGED));
                return out;
            }
            case UNKNOWN:
                return out;
            default:
                // Every other kind, such as ROOM and STATE, falls through to the room update
                // below.
                break;
        }

        VoiceRoom room = s.room;
        // Updates before the first HELLO are dropped, since there is no room to apply them to.
        if (room == null) return out;

        // Taken before apply. Mic sounds for a staff mute play only when we were neither muted nor
        // deafened, because only then does the staff mute change whether we are heard.
        boolean couldListen = !mute && !deaf;
        boolean blockedBefore = room.mySm;

        // apply changes the room in place and reports who joined or left, stream starts, staff
        // mutes and whether the people list or anything else changed.
        VoiceRoom.Applied ap = room.apply(message);

        // Only a room message can turn chat on; a join that makes two of us
        // grows the room.
        boolean chat = message.kind == VoiceWire.Kind.ROOM && s.chat.setOn(message.chat);
        // Only a ROOM message can turn chat on, while any join that brings a friend room to two
        // others grows it.
        if (ap.joined != null && !room.crewRoom && room.people.size() >= 2) {
            chat |= s.chat.setGrew();
        }
        if (chat) {
            out.add(new Effect(Effect.Kind.CHAT));
            out.add(new Effect(Effect.Kind.CHANGED));
        }

        boolean blockedNow = room.mySm;

        // A leaver is dropped from speaking, so the view no longer shows them as talking.
        if (ap.left != null) s.speaking.remove(ap.left);

        // STATE messages that carry shares, and any departure, tell the watch that shares may have
        // changed.
        if (message.kind == VoiceWire.Kind.STATE && message.sh != null || ap.left != null) {
            watch.sharesChanged(now, out);
        }

        if (ap.joined != null && s.togetherSince == null) {
            s.togetherSince = wall;
        }
        boolean answered = ap.joined != null && s.calling != null;
        if (answered) s.calling = null;
        if (answered && attached) out.add(sound(Sound.STOP));

        // At most one of these plays per message. A newcomer while our ring is out counts as the
        // answer, so CONNECTED plays; STOP above ignores the sounds preference.
        if (answered) cue(Sound.CONNECTED, out);
        else if (ap.joined != null) cue(Sound.JOIN, out);
        else if (ap.left != null) cue(Sound.LEAVE, out);

        // Example: streams starting at 10000 and 10400 play STREAM_START once; one starting at
        // 11000 plays it again.
        if (ap.streamStarted != null
                && (streamSoundAt == null || now - streamSoundAt >= STREAM_SOUND_GAP_MS)) {
            streamSoundAt = now;
            cue(Sound.STREAM_START, out);
        }

        if (ap.mutedMe) {
            Effect n = new Effect(Effect.Kind.NOTICE);
            n.notice = Notice.mutedByModerator();
            out.add(n);
        }
        if (blockedNow != blockedBefore && couldListen) {
            // MIC_OFF when a staff mute lands, MIC_ON when it lifts.
            cue(blockedNow ? Sound.MIC_OFF : Sound.MIC_ON, out);
        }

        if (ap.playback) out.addAll(playback());

        // Whether our mic may go out depends on the people present and the staff mute, so TALK is
        // sent again on joins, departures and changed STATE.
        if (message.kind == VoiceWire.Kind.STATE && ap.changed
                || ap.joined != null || ap.left != null) {
            talk(out);
        }

        if (ap.changed) out.add(new Effect(Effect.Kind.CHANGED));
        return out;
    }

    // ---- user requests ----

    /** The open connection a request can ride, or null when it must be refused. */
    private Long openGeneration() {
        // Requests need an open socket and a HELLO on it; during CONNECTING, WAITING or before the
        // first HELLO it returns null.
        return stay != null && stay.link == Link.OPEN && stay.welcomed ? stay.generation : null;
    }

    public Request invite(String friend) {
        // The lambda receives the rid that request chooses, so the frame and the pending map
        // agree.
        return request(Pending.INVITE, r -> VoiceWire.invite(friend, r));
    }

    public Request cancelInvite(String friend) {
        return request(Pending.CANCEL, r -> VoiceWire.cancel(friend, r));
    }

    public Request moderate(VoiceWire.ModAct action, String target, String roomId, String name) {
        // A MOVE target is checked locally, and an invalid one is refused with no rid used.
        if (action == VoiceWire.ModAct.MOVE && !VoiceWire.isRoomId(roomId)) {
            return new Request(0, new ArrayList<Effect>(),
                    VoiceAnswer.refused(VoiceAnswer.Refusal.ROOM_GONE));
        }
        String newName;
        if (action == VoiceWire.ModAct.NAME) {
            newName = name == null ? "" : name.trim();
            // Code points are counted, so a character stored as a surrogate pair counts once.
            // Example: "  ab  " trims to "ab", length 2, which is refused.
            int len = newName.codePointCount(0, newName.length());
            if (len < 3 || len > 24) {
                return new Request(0, new ArrayList<Effect>(),
                        VoiceAnswer.refused(VoiceAnswer.Refusal.INVALID_NAME));
            }
        } else {
            newName = null;
        }
        // An unshare needs the target to be in our room with at least one share; otherwise it is
        // refused as NOT_FOUND.
        if (action == VoiceWire.ModAct.UNSHARE) {
            VoiceRoom r = stay == null ? null : stay.room;
            VoiceWire.Person p = r == null || target == null ? null : r.people.get(target);
            if (p == null || p.sh.isEmpty()) {
                return new Request(0, new ArrayList<Effect>(),
                        VoiceAnswer.refused(VoiceAnswer.Refusal.NOT_FOUND));
            }
            // One unshare per share; a refused first one stops the rest.
            int n = p.sh.get(0).n;
            // One frame per share. Only the first rid is returned, but each later rid still goes
            // into pending, and their SEND effects are added to the first's list.
            Request first = request(Pending.MOD, r2 -> VoiceWire.unshare(target, n, r2));
            // Nothing between the calls changes openGeneration, so once the first request is sent
            // the later ones are sent as well.
            for (int i = 1; i < p.sh.size() && first.refused == null; i++) {
                int more = p.sh.get(i).n;
                first.effects.addAll(request(Pending.MOD,
                        r2 -> VoiceWire.unshare(target, more, r2)).effects);
            }
            return first;
        }
        // NAME and CLOSE carry no target, and only MOVE carries a room.
        String to = action == VoiceWire.ModAct.NAME || action == VoiceWire.ModAct.CLOSE ? null : target;
        String rm = action == VoiceWire.ModAct.MOVE ? roomId : null;
        return request(Pending.MOD, r -> VoiceWire.mod(action, to, rm, newName, r));
    }

    // ---- chat ----

    public List<Effect> chatSend(String text, String st) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        if (s == null || !s.chat.on()) return out;
        // A sticker needs no text; text alone must have something besides whitespace.
        if (st == null && (text == null || text.trim().isEmpty())) return out;

        // A sticker takes precedence over text when both are given.
        Request req = request(Pending.CHAT, r -> st != null
                ? VoiceWire.roomSticker(st, r) : VoiceWire.roomChat(text, r));

        // A send that could not go out still shows, as failed.
        if (req.refused != null) {
            // Without a socket the line still gets a unique local number from the rid counter,
            // never stored in pending, and is marked failed so it shows with a retry.
            int local = rid();
            s.chat.sending(local, text, st);
            s.chat.failed(local, "failed", null, null, null);
        } else {
            // The rid doubles as the line's local number, so its ACK or ERROR finds the line.
            s.chat.sending(req.rid, text, st);
            out.addAll(req.effects);
        }
        // CHAT is added in both cases, since the outbox gained a line either way.
        out.add(new Effect(Effect.Kind.CHAT));
        return out;
    }

    public List<Effect> chatRetry(int local) {
        Stay s = stay;
        if (s == null) return new ArrayList<Effect>();
        RoomChat.Line line = s.chat.outboxLine(local);
        // Only a failed line can be retried; it is discarded and sent again as a new line under a
        // new number.
        if (line == null || !"failed".equals(line.state)) return new ArrayList<Effect>();
        s.chat.discard(local);
        return chatSend(line.text, line.st);
    }

    public List<Effect> chatDiscard(int local) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        // CHAT appears only when the line existed and was removed.
        if (s != null && s.chat.discard(local)) out.add(new Effect(Effect.Kind.CHAT));
        return out;
    }

    public Request chatDelete(String id) {
        Stay s = stay;
        RoomChat.Line line = s == null ? null : s.chat.line(id);
        // Only a line the server has already stored can be deleted; otherwise the request is
        // refused with no rid.
        if (line == null || !line.sent()) {
            return new Request(0, new ArrayList<Effect>(),
                    VoiceAnswer.refused(VoiceAnswer.Refusal.NOT_FOUND));
        }
        return request(Pending.CHAT_DEL, r -> VoiceWire.roomChatDelete(id, r));
    }

    public List<Effect> chatSeen(long now) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        // Both effects appear only when marking as seen changed something.
        if (s != null && s.chat.seen(now)) {
            out.add(new Effect(Effect.Kind.CHAT));
            out.add(new Effect(Effect.Kind.CHANGED));
        }
        return out;
    }

    public List<Effect> chatBlocked(String who) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        // Lines from the blocked person are dropped; effects appear only if any went.
        if (s != null && s.chat.dropSender(who)) {
            out.add(new Effect(Effect.Kind.CHAT));
            out.add(new Effect(Effect.Kind.CHANGED));
        }
        return out;
    }

    /** Leaders can delete any line, moderators a member's. */
    public RoomChat.View chatView() {
        Stay s = stay;
        if (s == null) return null;
        final VoiceRoom r = s.room;
        // The room is read once, when the view is built. A leader may delete any line; a moderator
        // may delete only a member's line, not one from a leader or another moderator.
        return s.chat.view(s.roomId, id -> r != null && (r.myRole == VoiceWire.Role.LEADER
                || (r.myRole == VoiceWire.Role.MODERATOR && r.roleOf(id) == VoiceWire.Role.MEMBER)));
    }

    private Request request(Pending kind, FrameOf frame) {
        // No rid is used up when nothing can be sent.
        Long generation = openGeneration();
        if (generation == null) {
            // Without an open socket: FAILED inside a room, NOTHING outside one.
            return new Request(0, new ArrayList<Effect>(),
                    VoiceAnswer.refused(stay != null ? VoiceAnswer.Refusal.FAILED
                            : VoiceAnswer.Refusal.NOTHING));
        }
        // The rid goes into pending before the frame is built, so an answer can always be matched.
        int r = rid();
        pending.put(r, kind);
        List<Effect> out = new ArrayList<Effect>();
        out.add(send(generation, frame.frame(r)));
        return new Request(r, out, null);
    }

    /** The host couldn't put the frame on the wire after requesting. */
    public void forget(int rid) {
        // Also stops endStay from refusing that rid later.
        pending.remove(rid);
    }

    private interface FrameOf {
        /**
         * Builds a frame for the rid the request has picked.
         */
        String frame(int rid);
    }

    public List<Effect> setMute(boolean muted) {
        List<Effect> out = new ArrayList<Effect>();
        // Nothing happens when the flag already matches, except for unmuting while deafened.
        // Example: mute false and deaf true, then setMute(false), still runs and clears deaf.
        if (mute == muted && (!deaf || muted)) return out;
        boolean wasDeaf = deaf;
        mute = muted;
        // Unmuting also undeafens, and an attached engine is told DEAF off.
        if (!mute) {
            deaf = false;
            if (attached) out.add(engine(flag(Command.Kind.DEAF, false)));
        }
        sendSet(out);
        talk(out);
        // Muting from a hearing state plays MIC_OFF, unmuting out of deafness plays DEAF_OFF, and
        // a plain unmute plays MIC_ON. Muting while deafened plays nothing.
        if (stay != null) {
            if (mute && !wasDeaf) cue(Sound.MIC_OFF, out);
            else if (!mute && wasDeaf) cue(Sound.DEAF_OFF, out);
            else if (!mute) cue(Sound.MIC_ON, out);
        }
        out.add(new Effect(Effect.Kind.CHANGED));
        return out;
    }

    public List<Effect> setDeaf(boolean deaf) {
        List<Effect> out = new ArrayList<Effect>();
        // Deafening leaves mute as it was; talkOpen closes the mic on deaf alone.
        if (this.deaf == deaf) return out;
        this.deaf = deaf;
        if (attached) out.add(engine(flag(Command.Kind.DEAF, deaf)));
        sendSet(out);
        talk(out);
        if (stay != null) cue(deaf ? Sound.DEAF_ON : Sound.DEAF_OFF, out);
        out.add(new Effect(Effect.Kind.CHANGED));
        return out;
    }

    /** Unmutes when muted or deafened, else mutes. */
    public List<Effect> toggleMic() {
        // Example: deafened but not muted gives setMute(false), which clears deaf; neither flag
        // set gives setMute(true).
        return setMute(!(mute || deaf));
    }

    private void sendSet(List<Effect> out) {
        // Without an open, welcomed socket the flags are not sent; the next HELLO sends them.
        Long g = openGeneration();
        if (g != null) out.add(send(g, VoiceWire.set(mute, deaf)));
    }

    /** Whether our mic may go out to the room. */
    private boolean talkOpen() {
        Stay s = stay;
        if (s == null) return false;
        // The mic stays closed while the room is unknown or holds nobody else, under a staff mute,
        // when muted or deafened, and while the microphone is not OK.
        boolean blocked = (s.room != null && s.room.mySm)
                || (s.room == null || s.room.people.isEmpty())
                || mute || deaf || mic != Mic.OK;
        return !blocked;
    }

    // ---- the engine ----

    private void talk(List<Effect> out) {
        if (!attached || stay == null) return;
        // TALK is sent on every call, even when the value has not changed.
        out.add(engine(flag(Command.Kind.TALK, talkOpen())));
    }

    private void cue(Sound sound, List<Effect> out) {
        // Unlike sound, cue respects the sounds preference and needs an attached engine.
        if (!attached || !prefs.sounds()) return;
        out.add(sound(sound));
    }

    public List<Effect> setMeters(boolean on) {
        List<Effect> out = new ArrayList<Effect>();
        // Only records the wish; syncMeters sends METERS only with an engine and a stay.
        if (meters == on) return out;
        meters = on;
        syncMeters(out);
        return out;
    }

    private void syncMeters(List<Effect> out) {
        if (!attached) return;
        boolean want = stay != null && meters;
        // metersSent holds what the engine was last told, so an unchanged wish sends nothing.
        if (want == metersSent) return;
        metersSent = want;
        out.add(engine(flag(Command.Kind.METERS, want)));
    }

    private List<Effect> playback() {
        List<Effect> out = new ArrayList<Effect>();
        VoiceRoom r = stay == null ? null : stay.room;
        if (r == null || !attached) return out;
        List<EnginePerson> people = new ArrayList<EnginePerson>();
        for (VoiceWire.Person p : r.peopleInOrder()) {
            // The volume is clamped again here, so a stored value outside 0..VOLUME_MAX never
            // reaches the engine.
            people.add(new EnginePerson(p.u, Math.max(0, Math.min(VOLUME_MAX, prefs.volume(p.u))),
                    prefs.mutedForMe(p.u) || prefs.ignored(p.u) || p.sm));
        }
        Command c = new Command(Command.Kind.PEOPLE);
        c.people = people;
        out.add(engine(c));
        return out;
    }

    /** The engine stays open for LINGER_MS after the last stay ends. */
    private void wantEngine(long now, List<Effect> out) {
        boolean want = stay != null;
        // Acts only on a change. When the last stay ends, engineOpen stays true until tick closes
        // the engine; a join during that linger clears the close without a second ENGINE_OPEN.
        if (want == engineWanted) return;
        engineWanted = want;
        if (want) {
            engineCloseAt = null;
            if (!engineOpen) {
                engineOpen = true;
                out.add(new Effect(Effect.Kind.ENGINE_OPEN));
            }
        } else if (engineOpen) {
            engineCloseAt = now + LINGER_MS;
        }
    }

    public List<Effect> engineAttached() {
        attached = true;
        // A new engine has had no METERS yet, so the next syncMeters sends it afresh.
        metersSent = false;
        List<Effect> out = new ArrayList<Effect>();

        Command c = new Command(Command.Kind.CONFIGURE);
        // The kbps of the last join's service, or DEFAULT before any join.
        c.kbps = service.kbps;
        out.add(engine(c));

        // Uses the clock field, since this call receives no time.
        watch.engine(true, clock, out);

        if (stay != null) {
            // A new engine knows nothing of the stay.
            out.add(engine(flag(Command.Kind.DEAF, deaf)));
            // The old engine's negotiation state is reset, so askOffer below goes through and the
            // engine gets DEAF, PEOPLE, TALK and METERS again.
            stay.audioOk = false;
            stay.joinSent = false;
            stay.offer = null;
            stay.offerAsked = false;
            askOffer(out);
            out.addAll(playback());
            talk(out);
            syncMeters(out);
        }
        return out;
    }

    private void askOffer(List<Effect> out) {
        Stay s = stay;
        // offerAsked keeps a second call from sending JOIN twice; askOffer also cancels a
        // scheduled rejoin.
        if (s == null || s.offerAsked) return;
        s.offerAsked = true;
        s.audioOk = false;
        s.rejoinAt = null;
        out.add(engine(new Command(Command.Kind.JOIN)));
    }

    private void audioLost(long now, List<Effect> out) {
        Stay s = stay;
        if (s == null) return;
        s.audioOk = false;
        if (s.awaySince == null) s.awaySince = now;
        if (s.giveUpAt == null) s.giveUpAt = now + GIVE_UP_MS;
        s.offerAsked = false;
        s.offer = null;
        // Example: the first loss asks at once, then 1000, 2000, 4000 and 8000 ms; engineConnected
        // resets losses to zero.
        long wait = rejoinWait(s.losses);
        s.losses++;
        out.add(new Effect(Effect.Kind.CHANGED));

        // Without an engine, the rejoin waits for it to attach.
        if (!attached) return;
        // Without an engine nothing is scheduled, and engineAttached asks for an offer when one
        // arrives. tick asks once rejoinAt passes.
        if (wait == 0) askOffer(out);
        else s.rejoinAt = now + wait;
    }

    /** Sends the engine's offer, or holds it until the socket can take it. */
    public List<Effect> engineOffer(String sdp, String mids) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        if (s == null) return out;
        s.offerAsked = false;
        // The offer is sent when the socket is open and has not yet carried a join, or once
        // welcomed. Otherwise it is held, and socketOpen sends it.
        if (s.link == Link.OPEN && (!s.joinSent || s.welcomed)) {
            s.joinSent = true;
            out.add(send(s.generation, VoiceWire.join(sdp, mids)));
        } else {
            s.offer = new String[]{sdp, mids};
        }
        return out;
    }

    public List<Effect> engineAnswer(String sdp) {
        List<Effect> out = new ArrayList<Effect>();
        Long generation = openGeneration();
        // Without an open, welcomed socket the answer is not sent.
        if (generation != null) out.add(send(generation, VoiceWire.answer(sdp)));
        return out;
    }

    /** Our own speech keeps the idle limit away. */
    public List<Effect> engineSpeaking(List<String> speaking, boolean meSpeaking, long now) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        if (s == null) return out;

        TreeSet<String> loud = new TreeSet<String>();
        for (String id : speaking) {
            // Ids not in the room are ignored, including ids reported before the first HELLO.
            if (s.room != null && s.room.people.containsKey(id)) loud.add(id);
        }
        // Our own speech resets the idle limit even when nothing else changes.
        if (meSpeaking) s.idle.spoke(now);

        // SPEAKING goes out only when the set of loud people or our own flag changed; comparing
        // TreeSets ignores order.
        if (loud.equals(s.speaking) && meSpeaking == s.talking) return out;
        s.speaking = loud;
        s.talking = meSpeaking;

        Effect e = new Effect(Effect.Kind.SPEAKING);
        e.speaking = new ArrayList<String>(loud);
        e.meSpeaking = meSpeaking;
        out.add(e);
        return out;
    }

    /** Our connection quality, told to the room when it changes. */
    public List<Effect> engineQuality(int quality) {
        List<Effect> out = new ArrayList<Effect>();
        int q = VoiceWire.quality(quality);
        Long generation = openGeneration();
        // The new value is stored even when no socket can carry it, so it is not re-sent until it
        // changes again.
        if (stay != null && stay.quality != q) {
            stay.quality = q;
            if (generation != null) out.add(send(generation, VoiceWire.qualityFrame(q)));
            out.add(new Effect(Effect.Kind.CHANGED));
        }
        return out;
    }

    public List<Effect> engineNeedTurn(long now) {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        if (s != null) {
            // The give-up clock starts here, before the request. A refused request, which is any
            // request without an open welcomed socket, is treated as an audio loss.
            if (s.awaySince == null) s.awaySince = now;
            if (s.giveUpAt == null) s.giveUpAt = now + GIVE_UP_MS;
            out.add(new Effect(Effect.Kind.CHANGED));
        }
        Request r = request(Pending.TURN, VoiceWire::turn);
        if (r.refused != null) {
            audioLost(now, out);
            return out;
        }
        out.addAll(r.effects);
        return out;
    }

    public List<Effect> engineLost(long now) {
        List<Effect> out = new ArrayList<Effect>();
        // Same path as a refused or empty TURN.
        audioLost(now, out);
        return out;
    }

    public List<Effect> engineConnected() {
        List<Effect> out = new ArrayList<Effect>();
        Stay s = stay;
        boolean recovered = false;
        if (s != null) {
            s.audioOk = true;
            s.losses = 0;
            s.rejoinAt = null;
            // Only an open socket means the stay is back.
            if (s.link == Link.OPEN) {
                // Only with an open socket does this end the away state. During a reconnect the
                // give-up stays, and the next HELLO clears it.
                recovered = s.awayShown;
                s.awaySince = null;
                s.awayShown = false;
                s.giveUpAt = null;
            }
            out.add(new Effect(Effect.Kind.CHANGED));
        }
        // CONNECTED plays only when reconnecting had been shown, so a quick recovery is silent.
        if (recovered) cue(Sound.CONNECTED, out);
        return out;
    }

    public List<Effect> engineMic(Mic result) {
        List<Effect> out = new ArrayList<Effect>();
        if (mic == result) return out;
        mic = result;
        // A notice goes out only for a failure while in a room; returning to OK gives none, but
        // TALK reopens the mic.
        if (result != Mic.OK && stay != null) {
            Effect n = new Effect(Effect.Kind.NOTICE);
            n.notice = Notice.mic(result);
            out.add(n);
        }
        talk(out);
        out.add(new Effect(Effect.Kind.CHANGED));
        return out;
    }

    // ---- stream watching ----

    public List<Effect> watchStart(String who, int n, String layer, long now) {
        List<Effect> out = new ArrayList<Effect>();
        this.clock = now;
        Stay s = stay;
        // Starting a watch counts as activity for the idle limit, but only when the watch accepts
        // it.
        if (s != null && watch.watch(who, n, layer, now, out)) s.idle.spoke(now);
        return out;
    }

    public List<Effect> watchStop(String who, int n, long now) {
        List<Effect> out = new ArrayList<Effect>();
        this.clock = now;
        watch.unwatch(who, n, out);
        return out;
    }

    public List<Effect> watchLayer(String who, int n, String layer) {
        List<Effect> out = new ArrayList<Effect>();
        watch.setLayer(who, n, layer, out);
        return out;
    }

    public List<Effect> watchVisible(boolean visible, long now) {
        List<Effect> out = new ArrayList<Effect>();
        this.clock = now;
        watch.visible(visible, now, out);
        return out;
    }

    public List<Effect> watchStill(long now) {
        List<Effect> out = new ArrayList<Effect>();
        this.clock = now;
        watch.still(now, out);
        // An active watch counts as activity, so watching a stream keeps the idle limit away.
        if (stay != null && watch.active()) stay.idle.spoke(now);
        return out;
    }

    public List<Effect> watchGone(long now) {
        List<Effect> out = new ArrayList<Effect>();
        this.clock = now;
        watch.quit(out);
        return out;
    }

    public List<Effect> watchReport(VoiceWatch.Report report, String secret, long now) {
        List<Effect> out = new ArrayList<Effect>();
        this.clock = now;
        // Reports outside a room are dropped.
        if (stay == null) return out;
        watch.report(report, secret, now, out);
        return out;
    }

    public List<Effect> watchFacts(boolean visible, int loss, int still, boolean established) {
        List<Effect> out = new ArrayList<Effect>();
        watch.facts(visible, loss, still, established, out);
        return out;
    }

    /** Stream volume and mute for one person's share. */
    public List<Effect> setStreamSound(String id, int gain, boolean muted) {
        // The gain is clamped before the comparison, so an out-of-range value equal to the stored
        // one once clamped does nothing. Only CHANGED goes out; streamGain reads the new values.
        gain = StreamSound.clampVolume(gain);
        if (prefs.streamVolume(id) == gain && prefs.streamMuted(id) == muted) {
            return new ArrayList<Effect>();
        }
        prefs.setStream(id, gain, muted);
        return changed();
    }

    /** Shortens the first still question, for tests. */
    public void debugStillAsk(long first) {
        watch.stillAskMs(first);
    }

    public boolean watchLive() {
        // False outside a room, whatever the watch reports.
        return stay != null && watch.live();
    }

    public String watchedPerson() {
        return watch.watchedPerson();
    }

    public int watchedN() {
        return watch.watchedN();
    }

    /** The gain of the watched stream, zero when none is live. */
    public double streamGain() {
        String who = watch.watchedPerson();
        // Zero with no watched person or no live watch; otherwise the gain comes from that
        // person's stream settings and our deaf flag.
        if (who == null || !watchLive()) return 0;
        return StreamSound.gain(prefs.streamVolume(who), prefs.streamMuted(who), deaf);
    }

    public List<String> silent() {
        List<String> out = new ArrayList<String>();
        VoiceRoom r = stay == null ? null : stay.room;
        if (r == null) return out;
        for (VoiceWire.Person p : r.people.values()) {
            // Staff-muted, muted-for-me and ignored people are listed, in the room map's order.
            if (p.sm || prefs.mutedForMe(p.u) || prefs.ignored(p.u)) out.add(p.u);
        }
        return out;
    }

    // ---- time ----

    /**
     * When to next call {@link #tick}. Null means the machine is waiting for
     * an event rather than a moment.
     */
    public Long nextDeadline(long now) {
        // The lingering engine's close time counts even outside a room.
        Long next = engineCloseAt;
        Stay s = stay;
        if (s != null) {
            if (s.link == Link.WAITING) next = min(next, s.waitingAt);
            if (s.giveUpAt != null) next = min(next, s.giveUpAt);
            if (s.rejoinAt != null) next = min(next, s.rejoinAt);
            // The moment the reconnecting phase becomes visible, if it is not shown yet.
            if (s.awaySince != null && !s.awayShown) next = min(next, s.awaySince + RECONNECTING_SHOWN_MS);
            // Counted from the later of the last speech and now. Example: last speech at 0, now
            // 600000 and a 30 minute limit give 2,400,000.
            if (s.welcomed) next = min(next, s.idle.deadline(now));
            // The watch's own deadline, if it has one.
            long due = watch.deadline();
            // A negative value means the watch has no deadline.
            if (due >= 0) next = min(next, due);
        }
        return next;
    }

    /**
     * @param ringNow the time outgoing rings expire against.
     * @param next    the earliest time the idle limit counts from.
     */
    public List<Effect> tick(long now, long ringNow, long next) {
        List<Effect> out = new ArrayList<Effect>();
        this.clock = now;

        // The engine closes only if it is still unwanted. attached is cleared, so no engine
        // commands follow until engineAttached.
        if (engineCloseAt != null && now >= engineCloseAt && !engineWanted) {
            engineCloseAt = null;
            engineOpen = false;
            attached = false;
            metersSent = false;
            watch.engine(false, now, out);
            out.add(new Effect(Effect.Kind.ENGINE_CLOSE));
        }

        // The watch is ticked before the stay's own checks.
        if (stay != null) watch.tick(now, out);

        Stay s = stay;
        LeftReason reason = null;
        Long open = null;
        String ticket = null;
        boolean rejoin = false;
        boolean showAway = false;
        if (s != null) {
            // The give-up takes precedence over the idle limit, and either ending skips
            // reconnecting, rejoining and ring expiry.
            if (s.giveUpAt != null && now >= s.giveUpAt) {
                reason = LeftReason.FAILED;
            } else if (s.welcomed && s.idle.due(now, next)) {
                // The idle limit applies only after a HELLO.
                reason = LeftReason.IDLE;
            } else {
                // The reconnect uses the generation connectionAway assigned and the newest ticket.
                if (s.link == Link.WAITING && now >= s.waitingAt) {
                    s.link = Link.CONNECTING;
                    open = s.generation;
                    ticket = s.ticket;
                }
                if (s.rejoinAt != null && now >= s.rejoinAt) {
                    s.rejoinAt = null;
                    rejoin = true;
                }
                // Shown once per away spell; HELLO or engineConnected clear awayShown again.
                if (!s.awayShown && s.awaySince != null && now >= s.awaySince + RECONNECTING_SHOWN_MS) {
                    s.awayShown = true;
                    showAway = true;
                    out.add(new Effect(Effect.Kind.CHANGED));
                }
                // Ring expiry is checked against ringNow, not now.
                if (s.room != null && s.room.expireRings(ringNow)) {
                    out.add(new Effect(Effect.Kind.CHANGED));
                }
            }
        }

        // LOST is cued before any end effects, after the watch's effects.
        if (showAway) cue(Sound.LOST, out);

        // When the stay ends, open and rejoin were never set, so neither CONNECT nor JOIN follows.
        if (reason != null) endStay(now, reason, null, out);
        if (open != null) {
            Effect connect = new Effect(Effect.Kind.CONNECT);
            connect.generation = open;
            connect.ticket = ticket;
            out.add(connect);
        }
        if (rejoin && attached) askOffer(out);
        // Several steps may each have added CHANGED; one is kept.
        dedupChanged(out);
        return out;
    }

    /** Uniform in [low, high]. */
    private long jitter(long low, long high) {
        if (high <= low) return low;
        // Example for 500..1000: nextDouble is below 1, so times 501 it truncates to 0..500,
        // giving 500..1000 inclusive. When high is not above low, low is returned, which is 0 for
        // a zero spread.
        return low + (long) (random.nextDouble() * (high - low + 1));
    }

    /** Zero for the first loss, then doubling up to REJOIN_MAX_MS. */
    static long rejoinWait(int losses) {
        if (losses == 0) return 0;
        // Losses 1, 2, 3, 4 give 1000, 2000, 4000, 8000, and the shift is capped at 3, so any
        // later loss stays at 8000.
        return Math.min(REJOIN_MAX_MS, 1_000L << Math.min(3, losses - 1));
    }

    private static Long min(Long a, long b) {
        // A null a means no deadline yet, so b wins.
        return a == null ? b : Math.min(a, b);
    }

    // ---- the state for the screen ----

    /** Null outside a room, so the screen switches on the state rather than the events. */
    public VoiceState view(long now, long wall) {
        Stay s = stay;
        if (s == null) return null;
        VoiceState out = new VoiceState();
        out.room = s.roomId;
        out.crewRoom = s.crew;
        // Rooms whose id starts with g are marked general here.
        out.general = s.roomId.startsWith("g");
        // Reconnecting shows as soon as the 2 s have passed, even before tick sets awayShown.
        if (s.awayShown || (s.awaySince != null && now >= s.awaySince + RECONNECTING_SHOWN_MS)) {
            out.phase = "reconnecting";
        } else if (s.welcomed) {
            out.phase = "live";
        } else {
            out.phase = "joining";
        }
        out.calling = s.calling;
        out.callingUntil = s.callingUntil;
        out.togetherSince = s.togetherSince;
        // null while the microphone is OK.
        out.mic = mic == Mic.DENIED ? "denied" : mic == Mic.MISSING ? "missing" : null;

        out.me.id = me;
        out.me.mute = mute;
        out.me.deaf = deaf;
        out.me.talking = s.talking;
        out.me.quality = s.quality;

        out.chat = s.chat.on();
        out.grew = s.chat.grew();
        out.chatUnread = s.chat.unread();
        out.chatVersion = s.chat.version();
        out.watchNotice = watch.notice();
        out.watchNoticeSeq = watch.noticeSeq();
        String who = watch.watchedPerson();
        if (who != null) {
            // The watch view is filled only while someone is being watched.
            out.watch = watch.view(prefs.streamVolume(who), prefs.streamMuted(who));
        }

        VoiceRoom r = s.room;
        // Before the first HELLO only stay-level fields are filled, and the people list stays
        // empty.
        if (r == null) return out;
        out.crew = r.crew;
        out.name = r.name;
        out.max = r.max;
        out.me.role = roleName(r.myRole);
        out.me.mutedByModerator = r.mySm;
        out.me.sharing = !r.mySh.isEmpty();

        for (VoiceWire.Person p : r.peopleInOrder()) {
            VoiceState.Person row = new VoiceState.Person();
            VoiceWire.Role role = r.roleOf(p.u);
            // A leader manages everyone; a moderator manages only members.
            boolean manage = r.myRole == VoiceWire.Role.LEADER
                    || (r.myRole == VoiceWire.Role.MODERATOR && role == VoiceWire.Role.MEMBER);
            row.id = p.u;
            row.role = roleName(role);
            row.mute = p.mute;
            row.deaf = p.deaf;
            row.mutedByModerator = p.sm;
            row.quality = p.q;
            row.speaking = s.speaking.contains(p.u);
            row.volume = Math.max(0, Math.min(VOLUME_MAX, prefs.volume(p.u)));
            row.mutedForMe = prefs.mutedForMe(p.u);
            row.joinedAt = p.j;
            row.canMute = manage;
            row.canKick = manage;
            // Moving works only in crew rooms, and only a leader in a friend room can change
            // moderators.
            row.canMove = manage && r.crewRoom;
            row.canModerator = !r.crewRoom && r.myRole == VoiceWire.Role.LEADER;
            // Only the first share is shown for each person.
            if (!p.sh.isEmpty()) {
                VoiceWire.Share share = p.sh.get(0);
                row.sharing = true;
                row.shareN = share.n;
                row.shareSrc = share.src;
                row.shareWatchers = share.w;
                row.shareTh = share.th;
                row.shareSt = share.st;
            }
            if (p.card != null) {
                row.cardName = p.card.name;
                row.cardAvatar = p.card.avatar;
                row.cardAvatarHash = p.card.avatarHash;
                row.cardDiscordId = p.card.discordId;
            }
            out.people.add(row);
        }
        for (Map.Entry<String, Long> ring : r.ringing.entrySet()) {
            VoiceState.OutRing row = new VoiceState.OutRing();
            row.to = ring.getKey();
            row.until = ring.getValue();
            out.ringing.add(row);
        }
        boolean general = r.isGeneral();
        // General rooms can never be renamed or closed. In a crew room anyone but a member, or
        // whoever opened it, may rename; in a friend room only the leader may.
        out.canRename = !general && (r.crewRoom
                ? r.myRole != VoiceWire.Role.MEMBER || s.openedByMe
                : r.myRole == VoiceWire.Role.LEADER);
        out.canClose = !general && r.myRole == VoiceWire.Role.LEADER;
        return out;
    }

    private static String roleName(VoiceWire.Role role) {
        // Any other role, including null, shows as member.
        if (role == VoiceWire.Role.LEADER) return "leader";
        if (role == VoiceWire.Role.MODERATOR) return "moderator";
        return "member";
    }

    // ---- effect builders ----

    private static Effect send(long generation, String frame) {
        Effect e = new Effect(Effect.Kind.SEND);
        e.generation = generation;
        e.frame = frame;
        return e;
    }

    private static Effect engine(Command command) {
        Effect e = new Effect(Effect.Kind.ENGINE);
        e.command = command;
        return e;
    }

    private static Effect sound(Sound sound) {
        // Wrapped as an ENGINE command with no preference check; cue adds that check.
        Command c = new Command(Command.Kind.SOUND);
        c.sound = sound;
        return engine(c);
    }

    private static Command flag(Command.Kind kind, boolean on) {
        Command c = new Command(kind);
        c.on = on;
        return c;
    }

    private static Effect answer(int rid, VoiceAnswer answer) {
        Effect e = new Effect(Effect.Kind.ANSWER);
        e.rid = rid;
        e.answer = answer;
        return e;
    }

    private static List<Effect> changed() {
        // A new mutable list each time, so callers can add to it.
        List<Effect> out = new ArrayList<Effect>();
        out.add(new Effect(Effect.Kind.CHANGED));
        return out;
    }

    private static boolean valuesEqual(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and a null never equals a value.
        return a == null ? b == null : a.equals(b);
    }

}
