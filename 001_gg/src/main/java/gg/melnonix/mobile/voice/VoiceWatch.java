package gg.melnonix.mobile.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The receive side of screen-stream watching.
 *
 * At most one stream is watched at a time: asking for another drops the
 * current one first. This class keeps the bookkeeping over the relay's share
 * roster, the outstanding requests and the media engine's state, and answers
 * with effects for the caller to carry out.
 *
 * Pure. The relay, the media engine and the clock live across a boundary; this
 * machine does not hold them.
 */
final class VoiceWatch {

    /** Lost connections after which watching stops with {@link #NOTICE_FAILED}. */
    static final int LOSSES_MAX = 3;
    /** How long a watching may stay hidden before it is held. */
    static final long HIDDEN_GRACE_MS = 3_000;
    /** How long a watch request may go unanswered before it counts as a loss. */
    static final long OFFER_WAIT_MS = 20_000;
    /** Quiet time after the last activity before asking whether anyone is
     *  still watching. */
    static final long STILL_ASK_MS = 30 * 60_000;
    /** How long that question may go unanswered before watching stops. */
    static final long STILL_ANSWER_MS = 60_000;

    /** The watched stream ended. */
    static final String NOTICE_ENDED = "ended";
    /** Watching stopped after the still-watching question went unanswered. */
    static final String NOTICE_STOPPED = "stopped";
    /**
     * Also used when the relay refuses a watch without detail.
     */
    static final String NOTICE_FAILED = "failed";

    /** Everything the machine needs from the world. */
    interface Host {
        /** The voice socket's generation when it is up, null otherwise. Sends
         *  are tagged with it. */
        Long openGeneration();

        /** A reply id for a new request. */
        int rid();

        /** The shares currently listed for {@code userId}. */
        List<VoiceWire.Share> shares(String userId);

        /**
         * A request to watch this id is refused with a "gone" notice.
         */
        String me();

        /** Queue a sound cue. */
        void cue(VoiceMachine.Sound sound, List<VoiceMachine.Effect> out);
    }

    // ---- Construction & small reads ----------------------------------------

    /** Whether the watched view is visible. */
    private boolean visible = true;
    /** When a live watching was hidden, or -1. The grace runs from here. */
    private long hiddenSince = -1;
    /** When the still-watching question was raised, or -1. */
    private long askingSince = -1;
    /** Outstanding requests by reply id. */
    private final Map<Integer, Asked> pending = new TreeMap<>();

    /**
     * watch() drops every entry before adding one, so this holds at most one watching. The loops
     * still handle any count.
     */
    private final List<Watching> watching = new ArrayList<>();
    private final Host host;
    /** The last reported activity; the still-watching question measures from it. */
    private long touched;
    private long stillAskMs = STILL_ASK_MS;

    /** Whether the media engine is up. */
    private boolean engine;
    /** Whether the engine reported the media connected. */
    private boolean connected;

    /** The watching is kept but paused after being hidden too long; the relay
     *  has been told to unwatch and the engine was reset. */
    private boolean held;

    // ---- Stream facts reported by the host ---------------------------------

    private boolean weak;
    private int width;
    private int height;
    private boolean playing;

    /**
     * Consecutive connection losses.
     */
    private int losses;

    VoiceWatch(Host host) {
        this.host = host;
    }

    void stillAskMs(long ms) {
        // Zero or a negative value restores the default.
        this.stillAskMs = ms > 0 ? ms : STILL_ASK_MS;
    }

    // ---- What we are watching ----------------------------------------------

    /** Whether anything is being watched. */
    boolean active() {
        return !watching.isEmpty();
    }

    /** Watching and not held. */
    boolean live() {
        return !watching.isEmpty() && !held;
    }

    /** The watched user, or null. */
    String watchedPerson() {
        return watching.isEmpty() ? null : watching.get(0).person;
    }

    /**
     * 0 when nothing is watched.
     */
    int watchedN() {
        return watching.isEmpty() ? 0 : watching.get(0).slot;
    }

    /** Whether {@code rid} belongs to a request made here that is still open. */
    boolean owns(int rid) {
        // TURN requests count as owned too.
        return pending.containsKey(rid);
    }

    // ---- Local intents ------------------------------------------------------

    /** Start watching a user's share. Only one stream is watched at a time, so
     *  any other one is dropped first. Returns false, with a "gone" notice,
     *  when the user is this client or does not list that share. */
    boolean watch(String userId, int slot, String layer, long now, List<VoiceMachine.Effect> out) {
        if (userId.equals(host.me()) || !listed(userId, slot)) {
            notice("gone", out);
            return false;
        }
        // Already watched: there is no restart and the loss count is kept.
        for (Watching w : watching) if (w.is(userId, slot)) {
            // Already watched: only the layer may change.
            setLayer(userId, slot, layer, out);
            still(now, out);
            return true;
        }
        // Iterates over a copy because dropWatch removes from the list. Each old watching is
        // withdrawn from the relay before the new one is added, so at most one stream is ever
        // asked for.
        for (Watching old : new ArrayList<>(watching)) dropWatch(old.person, old.slot, true, out);

        Watching w = new Watching(userId, slot, StreamView.layer(layer));
        watching.add(w);
        // Each new watching starts with a fresh loss count.
        losses = 0;
        resetFacts();
        touched = now;
        askingSince = -1;
        // A watching started while the view is hidden gets the same grace as one that was hidden
        // while live.
        if (!visible && hiddenSince < 0 && !held) hiddenSince = now;
        // When the engine is down, no request goes out yet. engine(true) then restarts and asks
        // for every unsent watching.
        if (mayAsk()) sendWatch(w, now, out);
        out.add(changed());
        return true;
    }

    /** Stop watching the given share, telling the relay if it was asked for. */
    void unwatch(String userId, int slot, List<VoiceMachine.Effect> out) {
        for (Watching w : watching) if (w.is(userId, slot)) {
            dropWatch(userId, slot, true, out);
            return;
        }
    }

    void setLayer(String userId, int slot, String layer, List<VoiceMachine.Effect> out) {
        String l = StreamView.layer(layer);
        for (Watching w : watching) {
            // An unchanged layer produces no effect at all.
            if (!w.is(userId, slot) || w.layer.equals(l)) continue;
            w.layer = l;
            Long gen = host.openGeneration();
            // The layer is sent only when the relay holds the watch. Otherwise it goes with the
            // later watch request.
            if (w.sent && !held && gen != null) out.add(send(gen, VoiceWire.layer(userId, slot, l)));
            out.add(changed());
        }
    }

    /** Records activity and clears a raised still-watching question. */
    void still(long now, List<VoiceMachine.Effect> out) {
        // max keeps an out-of-order timestamp from moving the quiet time backwards.
        touched = Math.max(touched, now);
        if (askingSince >= 0) {
            askingSince = -1;
            out.add(changed());
        }
    }

    /** Visibility of the watched view. Hiding starts the grace; showing again
     *  resumes a held watching. */
    void visible(boolean visible, long now, List<VoiceMachine.Effect> out) {
        // Repeated reports of the same visibility are ignored and do not restart the grace.
        if (this.visible == visible) return;
        this.visible = visible;
        if (visible) {
            hiddenSince = -1;
            if (held) {
                held = false;
                // Resuming counts as activity, so the still-watching question starts over.
                touched = now;
                askingSince = -1;
                rewatch(now, out);
                out.add(changed());
            }
        } else if (!watching.isEmpty() && !held) {
            // Hiding starts no grace when nothing is watched or the watching is already held.
            hiddenSince = now;
        }
    }

    // ---- Session facts ------------------------------------------------------

    void engine(boolean up, long now, List<VoiceMachine.Effect> out) {
        if (engine == up) return;
        engine = up;
        if (!up) {
            // The media connection goes down with the engine.
            connected = false;
            // No reset effect is emitted here because the engine itself is gone.
            return;
        }
        // An offer that came while the engine was down goes out now.
        if (pendingOffer != null) {
            Cmd offer = pendingOffer;
            pendingOffer = null;
            out.add(watchEffect(offer));
            return;
        }
        // Otherwise start over on the new engine.
        if (!watching.isEmpty() && !held) {
            restart(now, out);
            out.add(changed());
        }
    }

    private void resetFacts() {
        weak = false;
        width = 0;
        height = 0;
        playing = false;
    }

    // ---- Reports from the engine ---------------------------------------------

    void report(Report kind, String sdp, long now, List<VoiceMachine.Effect> out) {
        switch (kind) {
            case CONNECTED:
                if (!connected) {
                    connected = true;
                    losses = 0;
                    out.add(changed());
                }
                break;
            case ANSWER: {
                Long gen = host.openGeneration();
                // A null answer, or one longer than 16384 characters, is not sent.
                if (gen != null && sdp != null && sdp.length() <= 16384)
                    out.add(send(gen, VoiceWire.wanswer(sdp)));
                break;
            }
            case NEED_TURN: {
                Long gen = host.openGeneration();
                // Without a socket or a watching, no TURN request can go out, so this counts as a
                // loss. lost() itself does nothing when nothing is watched.
                if (gen == null || watching.isEmpty()) {
                    lost(now, out);
                    break;
                }
                int rid = host.rid();
                // A null person marks this entry as a TURN request.
                pending.put(rid, new Asked(null, 0));
                out.add(send(gen, VoiceWire.turn(rid)));
                break;
            }
            case LOST:
                lost(now, out);
                break;
        }
    }

    /** Stream facts from the host; ignored while nothing is watched. */
    void facts(boolean weak, int width, int height, boolean playing, List<VoiceMachine.Effect> out) {
        if (!watching.isEmpty()
                && (this.weak != weak || this.width != width
                || this.height != height || this.playing != playing)) {
            this.weak = weak;
            this.width = width;
            this.height = height;
            this.playing = playing;
            out.add(changed());
        }
    }

    // ---- The reconciliation step --------------------------------------------

    /** The relay's current watch mappings on a (re)opened socket: unwatch what
     *  is no longer wanted, confirm what is carried and ask again for the rest. */
    void hello(Map<String, List<Integer>> shares, long now, List<VoiceMachine.Effect> out) {
        // Pruning first drops watchings whose share vanished without sending an unwatch. The loop
        // below then finds no watching for their mappings and withdraws them from the relay.
        prune(false, now, out);
        Long gen = host.openGeneration();
        // Withdraw every mapping that is not a carried watching of ours.
        if (gen != null) for (Map.Entry<String, List<Integer>> e : shares.entrySet())
            for (Integer n : e.getValue()) {
                Watching w = find(e.getKey(), n);
                // While held, the relay must carry nothing, so even our own mappings are
                // withdrawn.
                if (held || w == null || !carried(shares, w)) {
                    out.add(send(gen, VoiceWire.unwatch(e.getKey(), n)));
                    // Marking it unsent lets the code below or a later rewatch ask for it again.
                    if (w != null) w.sent = false;
                }
            }
        if (watching.isEmpty() || held) return;
        // Nothing carried: start over.
        boolean carried = false;
        for (Watching w : watching) carried |= carried(shares, w);
        // If none of our watchings survived on the relay, the engine is reset and everything is
        // asked for again.
        if (!carried) {
            restart(now, out);
            return;
        }
        // Replies to requests made before this reconciliation, TURN ones included, are no longer
        // expected, so later replies carrying those ids are ignored.
        clearPending();
        for (Watching w : watching) {
            if (carried(shares, w)) {
                w.rid = null;
                w.askedAt = -1;
                // The relay keeps the mapping, but the layer is sent again so it matches ours.
                if (gen != null)
                    out.add(send(gen, VoiceWire.layer(w.person, w.slot, w.layer)));
            } else {
                // Cleared before sendWatch so the watching stays unsent when there is no open
                // socket. A later reconciliation or restart then asks for it again.
                w.sent = false;
                sendWatch(w, now, out);
            }
        }
    }

    /** The share roster changed: drop watchings whose share is gone, with a
     *  sound cue. */
    void sharesChanged(long now, List<VoiceMachine.Effect> out) {
        prune(true, now, out);
    }

    void offer(VoiceWire.Message message, List<VoiceMachine.Effect> out) {
        // Offers are ignored while nothing is watched, while held, or when they carry no SDP.
        if (watching.isEmpty() || held || message.sdp == null) return;

        // Watchings named in the offer have their request answered.
        for (Watching w : watching) for (VoiceWire.WatchMid wm : message.watchMids.values())
            if (w.is(wm.u, wm.n)) {
                // Clearing the request stops the OFFER_WAIT_MS timeout and lets the view report
                // "live" once connected.
                w.rid = null;
                w.askedAt = -1;
            }
        deliver(Cmd.offer(message.sdp, message.watchMids, message.fresh), out);
        out.add(changed());
    }

    /** The answer to a TURN request: hand the servers to the engine, or count
     *  a loss when there are none. */
    void ack(int rid, VoiceWire.Ice ice, long now, List<VoiceMachine.Effect> out) {
        Asked asked = pending.remove(rid);
        // A reply to a watch request is removed here too but otherwise has no effect.
        if (asked == null || !asked.turn()) return;
        if (ice == null || ice.urls.isEmpty()) lost(now, out);
        else deliver(Cmd.ice(ice), out);
    }

    /** A rejected request: a TURN failure counts as a loss, a refused watch is
     *  dropped with a notice. Unknown reply ids are ignored. */
    void error(int rid, String detail, long now, List<VoiceMachine.Effect> out) {
        Asked asked = pending.remove(rid);
        if (asked == null) return;
        if (asked.turn()) lost(now, out);
        else {
            // The relay refused the watch, so no unwatch is sent back.
            dropWatch(asked.person, asked.slot, false, out);
            // The relay's detail becomes the notice text as it stands; a missing or empty one
            // becomes "failed".
            notice(detail == null || detail.isEmpty() ? NOTICE_FAILED : detail, out);
        }
    }

    // ---- Engine and socket -----------------------------------------------------

    /** The socket closed: outstanding TURN requests are forgotten. */
    void socketAway() {
        // Watch requests are kept; the reconciliation on the next socket settles them.
        Iterator<Map.Entry<Integer, Asked>> it = pending.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().turn()) it.remove();
    }

    /** Ends everything, resetting the engine if anything was going. */
    void end(List<VoiceMachine.Effect> out) {
        // A reset is emitted only when something was going, but every field is cleared regardless.
        if (!watching.isEmpty() || connected || pendingOffer != null)
            out.add(watchEffect(Cmd.reset(false)));
        boolean wasAny = !watching.isEmpty();
        watching.clear();
        pending.clear();
        pendingOffer = null;
        connected = false;
        held = false;
        hiddenSince = -1;
        askingSince = -1;
        losses = 0;
        resetFacts();
        // The "ended" notice appears only when a watching was actually dropped.
        if (wasAny) notice(NOTICE_ENDED, out);
    }

    // ---- Time ------------------------------------------------------------------

    /** Next thing we are counting for, or -1 when nothing is. */
    long deadline() {
        long d = -1;
        if (hiddenSince >= 0) d = earliest(d, hiddenSince + HIDDEN_GRACE_MS);
        for (Watching w : watching) if (w.askedAt >= 0)
            d = earliest(d, w.askedAt + OFFER_WAIT_MS);
        // A held watching has no still-watching timer.
        if (!watching.isEmpty() && !held)
            d = earliest(d, askingSince >= 0 ? askingSince + STILL_ANSWER_MS : touched + stillAskMs);
        return d;
    }

    void tick(long now, List<VoiceMachine.Effect> out) {
        // At most one loss is counted per tick, however many requests expired. lost() restarts,
        // and sendWatch sets askedAt to now again. With OFFER_WAIT_MS at 20 000, three unanswered
        // requests stop watching after about 60 s.
        for (Watching w : watching)
            if (w.askedAt >= 0 && now >= w.askedAt + OFFER_WAIT_MS) {
                // A watch request that went unanswered counts as a loss.
                lost(now, out);
                break;
            }

        // Hidden past the grace: hold the watching, withdraw it from the relay
        // and reset the engine.
        if (hiddenSince >= 0 && now >= hiddenSince + HIDDEN_GRACE_MS) {
            // Cleared even when nothing is watched, so an expired grace fires only once.
            hiddenSince = -1;
            if (!watching.isEmpty()) {
                held = true;
                askingSince = -1;
                // The relay is told to unwatch first. The engine is then reset without keeping its
                // TURN servers, so resuming later starts fresh.
                unwatchRoom(out);
                resetEngine(false, out);
                out.add(changed());
            }
        }

        // Raise the still-watching question after quiet time, and stop when
        // it goes unanswered.
        if (!watching.isEmpty() && !held) {
            if (askingSince >= 0) {
                if (now >= askingSince + STILL_ANSWER_MS) stopWatching(NOTICE_STOPPED, out);
            } else if (now >= touched + stillAskMs) {
                askingSince = now;
                out.add(changed());
            }
        }
    }

    // ---- View --------------------------------------------------------------------

    VoiceState.Watch view(int volume, boolean muted) {
        if (watching.isEmpty()) return null;
        Watching w = watching.get(0);
        VoiceState.Watch out = new VoiceState.Watch();
        out.u = w.person;
        out.n = w.slot;
        out.layer = w.layer;
        // "live" needs the media connected, the watch sent and no request still open.
        out.phase = held ? "held" : (connected && w.sent && w.rid == null ? "live" : "connecting");
        out.asking = askingSince >= 0;
        out.weak = weak;
        out.width = width;
        out.height = height;
        // A held watching never reports playing.
        out.playing = playing && !held;
        out.volume = volume;
        out.muted = muted;
        // The last matching share wins. When the share is no longer listed, these fields keep
        // their defaults.
        for (VoiceWire.Share s : host.shares(w.person)) if (s.n == w.slot) {
            out.src = s.src;
            out.watchers = s.w;
            out.st = s.st;
        }
        return out;
    }

    // ---- Notices -------------------------------------------------------------------

    /** Bumped on every notice. */
    private int noticeSeq;
    private String notice;

    int noticeSeq() {
        return noticeSeq;
    }

    String notice() {
        return notice;
    }

    // ---- Internals ------------------------------------------------------------------

    private boolean listed(String userId, int slot) {
        for (VoiceWire.Share s : host.shares(userId)) if (s.n == slot) return true;
        return false;
    }

    private Watching find(String userId, int slot) {
        for (Watching w : watching) if (w.is(userId, slot)) return w;
        return null;
    }

    /** Whether the relay still carries this watching: it was sent, has no open
     *  request and is listed in the relay's mappings. */
    private static boolean carried(Map<String, List<Integer>> shares, Watching w) {
        List<Integer> slots = shares.get(w.person);
        return w.sent && w.rid == null && slots != null && slots.contains(w.slot);
    }

    /** Requests go out only when not held and the engine is up. */
    private boolean mayAsk() {
        return !held && engine;
    }

    private void sendWatch(Watching w, long now, List<VoiceMachine.Effect> out) {
        Long gen = host.openGeneration();
        if (gen == null) return;
        int rid = host.rid();
        pending.put(rid, new Asked(w.person, w.slot));
        w.sent = true;
        w.rid = rid;
        w.askedAt = now;
        out.add(send(gen, VoiceWire.watch(w.person, w.slot, w.layer, rid)));
    }

    private void dropWatch(String userId, int slot, boolean send, List<VoiceMachine.Effect> out) {
        Watching w = null;
        for (Iterator<Watching> it = watching.iterator(); it.hasNext(); ) {
            Watching x = it.next();
            if (x.is(userId, slot)) {
                w = x;
                it.remove();
                break;
            }
        }
        if (w == null) return;
        Long gen = host.openGeneration();
        // Callers pass send=false when the relay already dropped or refused the stream.
        if (send && w.sent && gen != null) out.add(send(gen, VoiceWire.unwatch(userId, slot)));
        // Open watch requests for this stream go with it; TURN requests stay.
        for (Iterator<Asked> it = pending.values().iterator(); it.hasNext(); ) {
            Asked a = it.next();
            if (!a.turn() && userId.equals(a.person) && a.slot == slot) it.remove();
        }
        // Dropping the last watching also resets the engine without keeping TURN servers, and
        // clears the hold and all timers.
        if (watching.isEmpty()) {
            // Last one: the engine goes down with it.
            resetEngine(false, out);
            askingSince = -1;
            hiddenSince = -1;
            held = false;
            resetFacts();
        }
        out.add(changed());
    }

    /** Stops watching without a notice. */
    void quit(List<VoiceMachine.Effect> out) {
        stopWatching(null, out);
    }

    private void stopWatching(String why, List<VoiceMachine.Effect> out) {
        if (watching.isEmpty()) return;
        unwatchRoom(out);
        watching.clear();
        resetEngine(false, out);
        askingSince = -1;
        hiddenSince = -1;
        held = false;
        resetFacts();
        if (why != null) notice(why, out);
        out.add(changed());
    }

    /** Withdraw every watching from the relay and forget all open requests. */
    private void unwatchRoom(List<VoiceMachine.Effect> out) {
        Long gen = host.openGeneration();
        for (Watching w : watching) {
            if (w.sent && gen != null) out.add(send(gen, VoiceWire.unwatch(w.person, w.slot)));
            w.sent = false;
            w.rid = null;
            w.askedAt = -1;
        }
        clearPending();
    }

    private void clearPending() {
        pending.clear();
    }

    /** Ask again for every watching not yet sent. */
    private void rewatch(long now, List<VoiceMachine.Effect> out) {
        if (!mayAsk()) return;
        for (Watching w : watching) if (!w.sent) sendWatch(w, now, out);
    }

    /** Withdraw, reset the engine keeping its TURN servers, and ask again. */
    private void restart(long now, List<VoiceMachine.Effect> out) {
        unwatchRoom(out);
        resetEngine(true, out);
        rewatch(now, out);
    }

    private void resetEngine(boolean keepTurns, List<VoiceMachine.Effect> out) {
        pendingOffer = null;
        connected = false;
        // Cleared because the engine reset stops the media. The held command is dropped even when
        // the engine is down, so it never reaches a new engine.
        playing = false;
        if (engine) out.add(watchEffect(Cmd.reset(keepTurns)));
    }

    private void deliver(Cmd cmd, List<VoiceMachine.Effect> out) {
        if (engine) out.add(watchEffect(cmd));
        else if (cmd.kind == Cmd.Kind.OFFER) pendingOffer = cmd;
    }

    /** An offer held until the engine is up. Newest wins. */
    private Cmd pendingOffer;

    private void lost(long now, List<VoiceMachine.Effect> out) {
        if (watching.isEmpty()) return;
        connected = false;
        // The loss count is reset by CONNECTED and by a new watching. With LOSSES_MAX at 3, the
        // third loss in a row stops watching with "failed".
        if (++losses >= LOSSES_MAX) stopWatching(NOTICE_FAILED, out);
        else {
            restart(now, out);
            out.add(changed());
        }
    }

    /** Drop watchings whose share is no longer listed, with an "ended" notice
     *  and, when {@code notify} is set, a sound cue. */
    private void prune(boolean notify, long now, List<VoiceMachine.Effect> out) {
        List<Watching> gone = new ArrayList<>();
        for (Watching w : watching) if (!listed(w.person, w.slot)) gone.add(w);
        for (Watching w : gone) dropWatch(w.person, w.slot, false, out);
        // No notice or cue when every watching is still listed.
        if (gone.isEmpty()) return;
        notice(NOTICE_ENDED, out);
        if (notify) host.cue(VoiceMachine.Sound.STREAM_END, out);
    }

    private void notice(String text, List<VoiceMachine.Effect> out) {
        // Bumped on every notice, so the same text raised twice is still seen as new.
        noticeSeq++;
        notice = text;
        out.add(changed());
    }

    private static long earliest(long a, long b) {
        // -1 stands for "no deadline yet".
        return a < 0 ? b : Math.min(a, b);
    }

    /** The ICE username fragment of an SDP, or null. */
    static String ufragOf(String sdp) {
        if (sdp == null) return null;
        int i = sdp.indexOf("a=ice-ufrag:");
        if (i < 0) return null;
        // 12 is the length of "a=ice-ufrag:". Only the first occurrence is read, and the value
        // runs to the next whitespace. Example: "a=ice-ufrag:abcd\r\n" gives "abcd".
        int end = i + 12;
        while (end < sdp.length() && !Character.isWhitespace(sdp.charAt(end))) end++;
        // An empty value gives null rather than "".
        return end > i + 12 ? sdp.substring(i + 12, end) : null;
    }

    // ---- Values -------------------------------------------------------------------------

    enum Report {
        /** The engine's answer SDP, to send to the relay. */
        ANSWER,
        /** The engine needs TURN servers. */
        NEED_TURN,
        /** Media is flowing: losses reset. */
        CONNECTED,
        /** The connection was lost. */
        LOST
    }

    /** What the caller must do to the media engine. */
    public static final class Cmd {
        public enum Kind {
            OFFER, ICE, RESET
        }

        public final Kind kind;
        /** OFFER: the relay's SDP. */
        public final String sdp;
        /** OFFER: which mid carries which stream. */
        public final Map<String, VoiceWire.WatchMid> mids;
        /** OFFER: the relay's fresh flag. */
        public final boolean fresh;
        public final VoiceWire.Ice ice;
        /** RESET: keep the TURN servers already given. */
        public final boolean keepTurn;

        private Cmd(Kind kind, String sdp, Map<String, VoiceWire.WatchMid> mids,
                    boolean fresh, VoiceWire.Ice ice, boolean keepTurn) {
            this.kind = kind;
            this.sdp = sdp;
            this.mids = mids;
            this.fresh = fresh;
            this.ice = ice;
            this.keepTurn = keepTurn;
        }

        static Cmd offer(String sdp, Map<String, VoiceWire.WatchMid> mids, boolean fresh) {
            return new Cmd(Kind.OFFER, sdp, mids, fresh, null, false);
        }

        static Cmd ice(VoiceWire.Ice ice) {
            return new Cmd(Kind.ICE, null, Collections.<String, VoiceWire.WatchMid>emptyMap(),
                false, ice, false);
        }

        static Cmd reset(boolean keepTurns) {
            return new Cmd(Kind.RESET, null, Collections.<String, VoiceWire.WatchMid>emptyMap(),
                false, null, keepTurns);
        }

        @Override
        public String toString() {
            return kind == Kind.OFFER ? "OFFER" + (fresh ? "(fresh)" : "") + mids.values() : kind.toString();
        }
    }

    /** An open request: a watch of a share, or a TURN request when
     *  {@code person} is null. */
    private static final class Asked {
        /**
         * Null for a TURN request.
         */
        final String person;
        final int slot;

        Asked(String person, int slot) {
            this.person = person;
            this.slot = slot;
        }

        boolean turn() {
            return person == null;
        }
    }

    private static final class Watching {
        final String person;
        final int slot;
        String layer;
        /** A watch request went to the relay and has not been withdrawn. */
        boolean sent;
        /** Reply id of the open watch request, or null. */
        Integer rid;
        /**
         * When the open watch request went out, or -1. OFFER_WAIT_MS runs from here.
         */
        long askedAt = -1;

        Watching(String person, int slot, String layer) {
            this.person = person;
            this.slot = slot;
            this.layer = layer;
        }

        boolean is(String userId, int n) {
            return person.equals(userId) && slot == n;
        }
    }

    // ---- Effect builders -----------------------------------------------------------------

    private static VoiceMachine.Effect send(long generation, String frame) {
        VoiceMachine.Effect e = new VoiceMachine.Effect(VoiceMachine.Effect.Kind.SEND);
        e.generation = generation;
        e.frame = frame;
        return e;
    }

    private static VoiceMachine.Effect watchEffect(Cmd cmd) {
        VoiceMachine.Effect e = new VoiceMachine.Effect(VoiceMachine.Effect.Kind.WATCH);
        e.watch = cmd;
        return e;
    }

    private static VoiceMachine.Effect changed() {
        return new VoiceMachine.Effect(VoiceMachine.Effect.Kind.CHANGED);
    }
}
