/*
 * Keeps the client-side state of every chat conversation: loaded messages and deletion tombstones
 * in id-sorted maps, an outbox of unsent messages keyed by nonce, in-flight edit, delete and
 * reaction markers, and read and mute metadata. Hub frames enter through apply(), which routes
 * them to put, bury, setReactions and readMark. Sending runs write, then due, frameOf, sending,
 * and finally sent or notSent, with retry, expire and discard handling failures. Every durable
 * change is mirrored to the Store, and the constructor rebuilds memory from a Snapshot. Message
 * ids are subtracted from millisecond clock values throughout, so an id is treated as the
 * message's hub time.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ChatBook {

    /**
     * mutedAt treats this value as muted no matter what time it is compared against.
     */
    public static final long MUTED_FOREVER = Long.MAX_VALUE;

    public static final int KEEP_PER_CONVERSATION = 5000;

    /**
     * put lets a conversation grow to twice this size and then trims it back to this size.
     */
    public static final int WINDOW = 600;

    /**
     * Seven days: how far a cold start that has not caught up reaches back from the sync cursor.
     */
    public static final long CATCH_UP_MS = 7L * 24 * 3600 * 1000;

    /**
     * One minute subtracted from the sync cursor so each sync re-fetches a little of what was
     * already seen.
     */
    public static final long SYNC_OVERLAP_MS = 60_000L;

    public static final long DELETE_WINDOW_MS = 7L * 24 * 3600 * 1000;

    /**
     * Fifteen minutes after a message's id, canEdit stops allowing edits.
     */
    public static final long EDIT_WINDOW_MS = 15L * 60 * 1000;

    public static final long REACTION_WINDOW_MS = DELETE_WINDOW_MS;

    /**
     * Cap on distinct emoji per message, checked by reactVerdict only when a new emoji would be
     * added.
     */
    public static final int REACTION_KINDS = 10;

    /**
     * Cap on how many different emoji one person may have on a single message.
     */
    public static final int REACTIONS_PER_PERSON = 5;

    /**
     * Attempt count at or above which an "unavailable" or "internal" answer makes a send fail
     * instead of retrying.
     */
    public static final int MAX_ATTEMPTS = 3;

    /**
     * Fourteen minutes: retry reuses the old nonce only while the first send is younger than this.
     */
    public static final long NONCE_WINDOW_MS = 14L * 60 * 1000;

    /**
     * Ten minutes: expire fails any unfinished outbox entry created longer ago than this.
     */
    public static final long RESEND_WINDOW_MS = 10L * 60 * 1000;

    /**
     * Record left in place of a deleted message so the timeline keeps a row for it, with the
     * deleter and the deletion time.
     */
    public static final class Tombstone {
        public static final String STAFF = "staff";

        public final String conv;
        public final long id;
        public final String from;
        public final String nonce;
        public final String by;
        public final long at;

        public Tombstone(String conv, long id, String from, String nonce, String by, long at) {
            this.conv = conv; this.id = id; this.from = from; this.nonce = nonce;
            // A null deleter becomes an empty string so bySender and byStaff can call equals
            // without a null check, and a negative time is clamped to 0.
            this.by = by == null ? "" : by; this.at = Math.max(0, at);
        }

        static Tombstone of(ChatMessage m, String by, long at) {
            return new Tombstone(m.conv, m.id, m.from, m.nonce, by, at);
        }

        /**
         * Uses the same "n:" or "m:" scheme as Entry.key, so a message keeps its row key after it
         * turns into a tombstone.
         */
        public String key() {
            return nonce != null ? "n:" + nonce : "m:" + id;
        }

        public boolean bySender() { return by.equals(from); }

        public boolean byStaff() { return STAFF.equals(by); }
    }

    /**
     * Persistence hooks; ChatBook calls one after each durable change to its in-memory state.
     */
    public interface Store {
        void putMessage(ChatMessage m);
        void removeMessage(String conv, long id);
        void putTombstone(String conv, long id, String by, long at);
        void putMeta(String conv, Meta m);
        /**
         * Has a no-op default, so NO_STORE and other implementations can ignore the caught-up
         * flag.
         */
        default void putCaughtUp() {}
        void putOutbox(Outbox o);
        void removeOutbox(String nonce);
        void putSyncCursor(long c);
        void clear(String conv);
    }

    /**
     * Store that drops every write, used by the in-memory constructor.
     */
    public static final Store NO_STORE = new Store() {
        public void putMessage(ChatMessage m) {}
        public void removeMessage(String conv, long id) {}
        public void putMeta(String conv, Meta m) {}
        public void putOutbox(Outbox o) {}
        public void removeOutbox(String nonce) {}
        public void putSyncCursor(long c) {}
        public void putTombstone(String conv, long id, String by, long at) {}
        public void clear(String conv) {}
    };

    /**
     * Saved state handed to the constructor; the shorter constructors default tombstones to an
     * empty map and caughtUp to false.
     */
    public static final class Snapshot {
        public final Map<String, List<ChatMessage>> messages;
        public final Map<String, List<Tombstone>> tombstones;
        public final Map<String, Boolean> hasOlder;
        public final List<Outbox> outbox;
        public final Map<String, Meta> meta;
        public final long syncCursor;
        public final boolean caughtUp;

        public Snapshot(Map<String, List<ChatMessage>> messages, Map<String, Boolean> hasOlder,
                        List<Outbox> outbox, Map<String, Meta> meta, long syncCursor) {
            this(messages, hasOlder, outbox, meta, syncCursor, new HashMap<String, List<Tombstone>>());
        }

        public Snapshot(Map<String, List<ChatMessage>> messages, Map<String, Boolean> hasOlder,
                        List<Outbox> outbox, Map<String, Meta> meta, long syncCursor,
                        Map<String, List<Tombstone>> tombstones) {
            this(messages, hasOlder, outbox, meta, syncCursor, tombstones, false);
        }

        public Snapshot(Map<String, List<ChatMessage>> messages, Map<String, Boolean> hasOlder,
                        List<Outbox> outbox, Map<String, Meta> meta, long syncCursor,
                        Map<String, List<Tombstone>> tombstones, boolean caughtUp) {
            this.messages = messages; this.hasOlder = hasOlder; this.outbox = outbox; this.meta = meta;
            this.syncCursor = syncCursor; this.tombstones = tombstones; this.caughtUp = caughtUp;
        }

        public static Snapshot empty() {
            return new Snapshot(new HashMap<>(), new HashMap<>(), new ArrayList<>(), new HashMap<>(), 0L);
        }
    }

    /**
     * Immutable per-conversation read and mute state; each change builds a new instance through
     * the with methods or the constructor.
     */
    public static final class Meta {
        static final Meta NONE = new Meta(0, 0, 0, 0);
        public final long lastRead;
        public final long clearedUpTo;
        public final long mutedUntil;
        public final long peerRead;
        /**
         * peerRead defaults to 0, meaning the other side has read nothing.
         */
        public Meta(long lastRead, long clearedUpTo, long mutedUntil) { this(lastRead, clearedUpTo, mutedUntil, 0); }
        public Meta(long lastRead, long clearedUpTo, long mutedUntil, long peerRead) {
            this.lastRead = lastRead; this.clearedUpTo = clearedUpTo;
            this.mutedUntil = mutedUntil; this.peerRead = peerRead;
        }
        Meta withLastRead(long id) { return new Meta(id, clearedUpTo, mutedUntil, peerRead); }
        Meta withPeerRead(long id) { return new Meta(lastRead, clearedUpTo, mutedUntil, id); }
    }

    /**
     * Immutable unsent message; each state change returns a copy, which callers store back under
     * the same nonce or under a new one.
     */
    public static final class Outbox {
        public enum State { WAITING, SENDING, FAILED }

        public final String nonce;
        public final String conv;
        public final String text;
        public final long createdAt;
        public final long firstSentAt;
        public final int attempts;
        public final State state;
        public final Failure failure;
        public final String rule;
        public final long notBefore;
        public final String sticker;
        public final JsonObject reply;

        public Outbox(String nonce, String conv, String text, long createdAt, long firstSentAt,
                      int attempts, State state, Failure failure, long retryAt) {
            this(nonce, conv, text, createdAt, firstSentAt, attempts, state, failure, retryAt, null, null, null);
        }

        public Outbox(String nonce, String conv, String text, long createdAt, long firstSentAt,
                      int attempts, State state, Failure failure, long retryAt, String sticker,
                      JsonObject reply, String rule) {
            // A sticker send carries no text, so text is forced to an empty string whenever
            // sticker is set.
            this.nonce = nonce; this.conv = conv; this.text = sticker != null ? "" : text;
            this.createdAt = createdAt; this.firstSentAt = firstSentAt; this.attempts = attempts;
            this.state = state; this.failure = failure; this.notBefore = retryAt; this.sticker = sticker;
            this.reply = reply; this.rule = rule;
        }

        /**
         * Builds a copy with a new state and notBefore, and always drops the rule.
         */
        Outbox with(State s, Failure f, long retryAt) {
            return new Outbox(nonce, conv, text, createdAt, firstSentAt, attempts, s, f, retryAt, sticker, reply, null);
        }

        /**
         * A failed entry has notBefore 0; the rule is kept only through this transition.
         */
        Outbox failed(Failure f, String rule) {
            return new Outbox(nonce, conv, text, createdAt, firstSentAt, attempts, State.FAILED, f, 0, sticker, reply, rule);
        }

        /**
         * firstSentAt is set on the first attempt only, so NONCE_WINDOW_MS in retry counts from
         * the first send. Each call adds one attempt and clears any earlier failure.
         */
        Outbox sending(long now) {
            return new Outbox(nonce, conv, text, createdAt, firstSentAt == 0 ? now : firstSentAt,
                              attempts + 1, State.SENDING, null, 0, sticker, reply, null);
        }

        /**
         * Starts over under a new nonce: the first-send time, attempt count and failure are all
         * reset.
         */
        Outbox renewed(String newNonce) {
            return new Outbox(newNonce, conv, text, createdAt, 0, 0, State.WAITING, null, 0, sticker, reply, null);
        }

        Outbox withoutReply() {
            return new Outbox(nonce, conv, text, createdAt, firstSentAt, attempts, state, failure, notBefore, sticker, null, rule);
        }

        /**
         * Reads the quoted message's id out of the stored wire object, or returns 0 when there is
         * no reply.
         */
        public long replyId() { return reply == null ? 0 : Json.num(reply, "id", 0); }

        public String replyFrom() { return reply == null ? null : Json.str(reply, "from"); }

        /**
         * Builds the "chat" send frame. A sticker replaces the text field, and the quoted message
         * is wrapped under reply.msg.
         */
        public JsonObject frame() {
            JsonObject o = new JsonObject();
            o.addProperty("t", "chat");
            o.addProperty("conv", conv);
            if (sticker != null) o.addProperty("sticker", sticker); else o.addProperty("text", text);
            if (reply != null) { JsonObject ro = new JsonObject(); ro.add("msg", reply); o.add("reply", ro); }
            o.addProperty("nonce", nonce);
            return o;
        }
    }

    /**
     * Reasons a send can fail; failure() maps hub error codes to them.
     */
    public enum Failure {
        LINK, PHONE, WORDS, MUTED, OFF, RATE, DAILY, NOT_FRIENDS, NOT_IN_CREW, INVALID, UNAVAILABLE, FAILED,
        STICKERS,
        LINKS,
        LIMITED_LINKS,
        FEATURE_OFF,
        SLOW,
    }

    /**
     * All state for one conversation id. editing maps a message id to its pending new text,
     * deleting holds ids whose delete is in flight, and reacting holds ordered {emoji, on} toggles
     * that are awaiting answers. The found and missing maps cache quote lookups for messages older
     * than the loaded window.
     */
    private static final class Conversation {
        final String conv;
        final TreeMap<Long, ChatMessage> messages = new TreeMap<>();
        final TreeMap<Long, Tombstone> tombstones = new TreeMap<>();
        final LinkedHashMap<String, Outbox> outbox = new LinkedHashMap<>();
        final Map<Long, String> editing = new HashMap<>();
        final Set<Long> deleting = new HashSet<>();
        final Map<Long, List<Object[]>> reacting = new HashMap<>();
        final Map<Long, ChatMessage> foundQuotes = new HashMap<>();
        final Set<Long> missingQuotes = new HashSet<>();
        final Map<Long, Tombstone> foundTombstones = new HashMap<>();
        Meta meta = Meta.NONE;
        boolean hasOlder;

        Conversation(String conv) { this.conv = conv; }
    }

    /**
     * mSyncCursor is the highest message id seen, and mHubOffsetMs is hub time minus local time,
     * as set by synced.
     */
    private final String mMe;
    private final Store mStore;
    private final Map<String, Conversation> mConversations = new LinkedHashMap<>();
    private long mSyncCursor;
    private boolean mCaughtUp;
    private long mHubOffsetMs;
    private boolean mReactionsTaken;

    /**
     * Loads messages first and then tombstones, dropping any message whose id also has a
     * tombstone, so the two maps never share an id after restore.
     */
    public ChatBook(String me, Store store, Snapshot snapshot) {
        mMe = me;
        mStore = store;
        for (Map.Entry<String, List<ChatMessage>> e : snapshot.messages.entrySet()) {
            Conversation c = conversation(e.getKey());
            for (ChatMessage m : e.getValue()) c.messages.put(m.id, m);
            Boolean q = snapshot.hasOlder.get(e.getKey());
            c.hasOlder = q != null && q;
        }
        for (Map.Entry<String, List<Tombstone>> e : snapshot.tombstones.entrySet()) {
            Conversation c = conversation(e.getKey());
            for (Tombstone t : e.getValue()) {
                c.messages.remove(t.id);
                c.tombstones.put(t.id, t);
            }
        }
        for (Outbox o : snapshot.outbox) {
            // A send that was in flight when the snapshot was taken gets no answer in this
            // instance, so it goes back to WAITING and due() picks it up again.
            Outbox s = o.state == Outbox.State.SENDING ? o.with(Outbox.State.WAITING, null, 0) : o;
            conversation(o.conv).outbox.put(o.nonce, s);
        }
        for (Map.Entry<String, Meta> e : snapshot.meta.entrySet())
            conversation(e.getKey()).meta = e.getValue();
        mSyncCursor = snapshot.syncCursor;
        mCaughtUp = snapshot.caughtUp;
    }

    /**
     * In-memory book with no persistence and empty starting state.
     */
    public ChatBook(String me) { this(me, NO_STORE, Snapshot.empty()); }

    public String me() { return mMe; }

    /**
     * Creates the conversation on first use; the read-only queries use mConversations.get instead,
     * so asking about an unknown id never creates one.
     */
    private Conversation conversation(String conv) {
        Conversation c = mConversations.get(conv);
        if (c == null) mConversations.put(conv, c = new Conversation(conv));
        return c;
    }


    /**
     * Merges messages and tombstones into one list in id order, then appends outbox entries sorted
     * by creation time. Message rows carry the pending edit text, the deleting flag and reactions
     * with pending toggles applied. An unknown conversation gives an empty list.
     */
    public List<Entry> entries(String conv) {
        Conversation c = mConversations.get(conv);
        List<Entry> out = new ArrayList<>();
        if (c == null) return out;
        TreeMap<Long, Entry> both = new TreeMap<>();
        for (ChatMessage m : c.messages.values()) {
            both.put(m.id, new Entry(m, null, c.editing.get(m.id), c.deleting.contains(m.id),
                    null, shownReactions(c, m)));
        }
        for (Tombstone t : c.tombstones.values())
            both.put(t.id, Entry.of(t));
        out.addAll(both.values());
        List<Outbox> pending = new ArrayList<>(c.outbox.values());
        Collections.sort(pending, (a, b) -> Long.compare(a.createdAt, b.createdAt));
        for (Outbox o : pending) out.add(new Entry(null, o, null, false));
        return out;
    }

    public ChatMessage message(String conv, long id) {
        Conversation c = mConversations.get(conv);
        return c == null ? null : c.messages.get(id);
    }

    public Tombstone tombstone(String conv, long id) {
        Conversation c = mConversations.get(conv);
        return c == null ? null : c.tombstones.get(id);
    }

    /**
     * Scans every conversation, because nonces are not indexed by conversation.
     */
    public Outbox outbox(String nonce) {
        for (Conversation c : mConversations.values()) {
            Outbox o = c.outbox.get(nonce);
            if (o != null) return o;
        }
        return null;
    }

    public boolean hasOlder(String conv) {
        Conversation c = mConversations.get(conv);
        return c != null && c.hasOlder;
    }

    /**
     * Returns the smaller of the first message id and the first tombstone id, or 0 when both maps
     * are empty. Example: messages starting at 500 and tombstones starting at 450 give 450.
     */
    public long oldestId(String conv) {
        Conversation c = mConversations.get(conv);
        if (c == null) return 0;
        long id = c.messages.isEmpty() ? 0 : c.messages.firstKey();
        if (!c.tombstones.isEmpty() && (id == 0 || c.tombstones.firstKey() < id)) {
            id = c.tombstones.firstKey();
        }
        return id;
    }

    public long lastRead(String conv) {
        Conversation c = mConversations.get(conv);
        return c == null ? 0 : c.meta.lastRead;
    }

    /**
     * Counts messages after lastRead (exclusive) that were sent by others; tombstones and outbox
     * entries are not counted.
     */
    public int unread(String conv) {
        Conversation c = mConversations.get(conv);
        if (c == null) return 0;
        int unread = 0;
        for (ChatMessage m : c.messages.tailMap(c.meta.lastRead, false).values()) {
            if (!m.from.equals(mMe)) unread++;
        }
        return unread;
    }

    /**
     * Returns the id of the first message from others after lastRead, or 0 when there is none.
     */
    public long firstUnread(String conv) {
        Conversation c = mConversations.get(conv);
        if (c == null) return 0;
        for (ChatMessage m : c.messages.tailMap(c.meta.lastRead, false).values()) {
            if (!m.from.equals(mMe)) return m.id;
        }
        return 0;
    }

    public long peerRead(String conv) {
        Conversation c = mConversations.get(conv);
        return c == null ? 0 : c.meta.peerRead;
    }

    /**
     * Applies only to direct conversations with a positive peerRead. Walks the timeline and
     * returns the key of the latest own, live, non-deleting message with id at or below peerRead,
     * counting only own messages after the last entry from the other side. Example: own messages
     * 100 and 200 with peerRead 150 give the key of 100. A reply from the peer at 300 gives null.
     */
    public String seenKey(String conv) {
        long peer = peerRead(conv);
        if (peer <= 0 || !ChatConv.isDirect(conv)) return null;
        String key = null;
        for (Entry e : entries(conv)) {
            // A message from the other side resets the marker; only my run after it counts.
            if (!e.mine(mMe)) { key = null; continue; }
            if (e.message != null && !e.deleted() && !e.deleting && e.message.id <= peer) key = e.key();
        }
        return key;
    }

    /**
     * Walks back from the newest entry and returns the id of the newest message from others, but
     * only if no own entry (outbox, message or own tombstone) comes after it. Tombstones from
     * others are skipped.
     */
    public long newestTheirs(String conv) {
        if (mConversations.get(conv) == null) return 0;
        List<Entry> all = entries(conv);
        for (int i = all.size() - 1; i >= 0; i--) {
            Entry e = all.get(i);
            if (e.mine(mMe)) return 0;
            if (e.message != null) return e.message.id;
        }
        return 0;
    }

    /**
     * For each conversation, picks the newest of three things: the latest outbox entry, the latest
     * message and the latest tombstone. Outbox createdAt is shifted by the hub offset so it
     * compares against ids. On a tie the earlier pick wins, so an outbox entry beats a message
     * with the same time. Conversations with nothing in them are left out, and the result is
     * sorted newest first.
     */
    public List<Summary> summaries() {
        List<Summary> out = new ArrayList<>();
        for (Conversation c : mConversations.values()) {
            Entry last = null;
            long lastT = 0;
            if (!c.outbox.isEmpty()) {
                Outbox o = null;
                for (Outbox x : c.outbox.values()) {
                    // The >= makes the later-inserted entry win when creation times are equal.
                    if (o == null || x.createdAt >= o.createdAt) o = x;
                }
                last = new Entry(null, o, null, false);
                lastT = o.createdAt + mHubOffsetMs;
            }
            if (!c.messages.isEmpty()) {
                ChatMessage m = c.messages.lastEntry().getValue();
                if (last == null || m.id > lastT) {
                    last = new Entry(m, null, c.editing.get(m.id), c.deleting.contains(m.id));
                    lastT = m.id;
                }
            }
            if (!c.tombstones.isEmpty()) {
                Tombstone t = c.tombstones.lastEntry().getValue();
                if (last == null || t.id > lastT) {
                    last = Entry.of(t);
                    lastT = t.id;
                }
            }
            if (last == null) continue;
            out.add(new Summary(c.conv, last, unread(c.conv), lastT));
        }
        Collections.sort(out, (a, b) -> Long.compare(b.activity, a.activity));
        return out;
    }

    /**
     * Sums unread() over every conversation.
     */
    public int unreadTotal() {
        int n = 0;
        for (Conversation c : mConversations.values()) n += unread(c.conv);
        return n;
    }


    /**
     * Returns 0 before any message has been seen. Otherwise returns the cursor minus the overlap,
     * floored at 0. Example: a cursor of 1,000,000 gives 940,000.
     */
    public long syncSince() {
        if (mSyncCursor <= 0) return 0;
        return Math.max(0, mSyncCursor - SYNC_OVERLAP_MS);
    }

    /**
     * Only a cold start that has never caught up reaches back seven days. Every other call falls
     * through to the one-minute overlap.
     */
    public long syncSince(boolean coldStart) {
        if (coldStart && !mCaughtUp && mSyncCursor > 0) {
            return Math.max(0, mSyncCursor - CATCH_UP_MS);
        }
        return syncSince();
    }

    /**
     * Sets the flag once and persists it once; later calls do nothing.
     */
    public void caughtUp() {
        if (mCaughtUp) return;
        mCaughtUp = true;
        mStore.putCaughtUp();
    }

    public boolean isCaughtUp() { return mCaughtUp; }

    public long hubNowMs(long localNow) { return localNow + mHubOffsetMs; }

    public void setHubOffsetMs(long offsetMs) { mHubOffsetMs = offsetMs; }

    /**
     * Allows edits only on own, non-sticker messages with no edit or delete in flight, within
     * fifteen minutes of the message's id.
     */
    public boolean canEdit(Entry e, long now) {
        return e.message != null && !e.deleting && e.editing == null && !e.message.isSticker()
                && e.message.from.equals(mMe)
                && now - e.message.id < EDIT_WINDOW_MS;
    }

    /**
     * Own messages can be deleted for seven days. Other people's messages can be deleted in that
     * window only when mayModerate is set and the conversation is a crew conversation.
     */
    public boolean canDelete(Entry e, long now, boolean mayModerate) {
        if (e.message == null || e.deleting) return false;
        if (now - e.message.id >= DELETE_WINDOW_MS) return false;
        if (e.message.from.equals(mMe)) return true;
        return mayModerate && ChatConv.isCrew(e.message.conv);
    }

    public boolean canReport(Entry e) {
        return e.message != null && !e.message.from.equals(mMe);
    }

    public boolean canReply(Entry e) {
        return e.message != null && !e.deleting && e.tombstone == null;
    }

    /**
     * Tombstone rows have no message, so they fail the first test; the window is the same seven
     * days as deletion.
     */
    public boolean reactable(Entry e, long now) {
        return e.message != null && !e.deleting && e.tombstone == null
                && now - e.message.id < REACTION_WINDOW_MS;
    }

    /**
     * Returns up to max loaded messages older than from, oldest first. It walks backwards and
     * inserts each at the front. Example: ids 1 to 5, from id 5, max 2 give [3, 4].
     */
    public List<ChatMessage> before(ChatMessage from, int max) {
        Conversation c = mConversations.get(from.conv);
        List<ChatMessage> out = new ArrayList<>();
        if (c == null) return out;
        for (ChatMessage m : c.messages.headMap(from.id, false).descendingMap().values()) {
            if (out.size() >= max) break;
            out.add(0, m);
        }
        return out;
    }


    /**
     * Change notice returned by apply; message is set only for the new and edited kinds.
     */
    public static final class Event {
        public enum Kind { NEW, EDITED, DELETED, SYNCED, REACTED, READ }

        public final Kind kind; public final String conv; public final ChatMessage message;
        Event(Kind kind, String conv, ChatMessage message) {
            this.kind = kind; this.conv = conv; this.message = message;
        }
    }

    /**
     * Dispatches on the frame's "t" field and returns the events for the caller to show. Unknown
     * types and invalid conversations produce no events.
     */
    public List<Event> apply(JsonObject frame) {
        List<Event> out = new ArrayList<>();
        switch (Json.str(frame, "t", "")) {
            case "chat": {
                JsonObject raw = Json.obj(frame, "msg");
                ChatMessage m = ChatMessage.read(raw, null);
                if (m != null && !buried(m)) {
                    // Reactions count as known only when the raw message has a reactions key;
                    // unlike reactionsKnown, setReactionsTaken does not apply here.
                    boolean reactsKnown = raw != null && raw.has("reactions");
                    // put returns true for an id already held and also for ids at or below
                    // clearedUpTo. Those, and every message from me, are reported as EDITED rather
                    // than NEW.
                    if (!put(m, reactsKnown) && !m.from.equals(mMe))
                        out.add(new Event(Event.Kind.NEW, m.conv, m));
                    else
                        out.add(new Event(Event.Kind.EDITED, m.conv, m));
                }
                break;
            }
            case "chat_edited": {
                JsonObject raw = Json.obj(frame, "msg");
                ChatMessage m = ChatMessage.read(raw, null);
                if (m != null && !buried(m)) {
                    // The hub has answered the edit, so the pending text is dropped before the new
                    // version is merged.
                    conversation(m.conv).editing.remove(m.id);
                    put(m, reactionsKnown(raw));
                    out.add(new Event(Event.Kind.EDITED, m.conv, m));
                }
                break;
            }
            case "chat_reacted": {
                String conv = Json.str(frame, "conv"); long id = Json.num(frame, "id", 0);
                String by = Json.str(frame, "by"); String e = Json.str(frame, "e");
                if (!ChatConv.valid(conv) || id <= 0) break;
                // A full reactions array replaces the local list. Otherwise a single toggle from a
                // valid user id is applied to the loaded message. A REACTED event is emitted even
                // when nothing changed.
                if (frame.has("reactions") && frame.get("reactions").isJsonArray()) {
                    setReactions(conv, id, ChatMessage.readReactions(frame));
                } else if (SocialModel.isUserId(by) && e != null && !e.isEmpty()) {
                    ChatMessage m = message(conv, id);
                    if (m != null) setReactions(conv, id,
                            withReaction(m.reactions, e, by, Json.bool(frame, "on", true)));
                }
                out.add(new Event(Event.Kind.REACTED, conv, null));
                break;
            }
            case "chat_deleted": {
                String conv = Json.str(frame, "conv"); long id = Json.num(frame, "id", 0);
                if (!ChatConv.valid(conv) || id <= 0) break;
                bury(conv, id, Json.str(frame, "by", ""), Json.num(frame, "at", 0));
                out.add(new Event(Event.Kind.DELETED, conv, null));
                break;
            }
            case "chat_read": {
                String conv = Json.str(frame, "conv");
                if (!ChatConv.valid(conv)) break;
                if (readMark(conv, Json.str(frame, "by"), Json.num(frame, "id", 0)))
                    out.add(new Event(Event.Kind.READ, conv, null));
                break;
            }
            case "chat_sync": {
                String conv = Json.str(frame, "conv");
                if (!ChatConv.valid(conv)) break;
                // Messages whose conversation differs from the frame's are dropped. Deletions are
                // applied after messages, so a message deleted in the same batch ends up as a
                // tombstone.
                for (JsonObject r : Json.objects(frame, "messages")) {
                    ChatMessage m = ChatMessage.read(r, conv);
                    if (m != null && m.conv.equals(conv) && !buried(m)) put(m, true);
                }
                for (JsonObject r : Json.objects(frame, "deleted")) {
                    long id = Json.num(r, "id", 0);
                    if (id > 0) bury(conv, id, Json.str(r, "by", ""), Json.num(r, "at", 0));
                }
                for (JsonObject r : Json.objects(frame, "reacted")) {
                    long id = Json.num(r, "id", 0);
                    if (id > 0) setReactions(conv, id, ChatMessage.readReactions(r));
                }
                for (JsonObject r : Json.objects(frame, "reads"))
                    readMark(conv, Json.str(r, "by"), Json.num(r, "id", 0));
                out.add(new Event(Event.Kind.SYNCED, conv, null));
                break;
            }
            default: break;
        }
        return out;
    }

    /**
     * Records the hub clock offset when "now" is present. Returns the "more" value only when it is
     * non-empty and at most 512 characters long, otherwise null.
     */
    public String synced(JsonObject frame, long localNowMs) {
        long hubNow = Json.num(frame, "now", 0);
        if (hubNow > 0) mHubOffsetMs = hubNow - localNowMs;
        String more = Json.str(frame, "more");
        return more != null && !more.isEmpty() && more.length() <= 512 ? more : null;
    }

    private boolean buried(ChatMessage m) {
        Conversation c = mConversations.get(m.conv);
        return c != null && c.tombstones.containsKey(m.id);
    }

    public void setReactionsTaken(boolean taken) { mReactionsTaken = taken; }

    /**
     * Also true when setReactionsTaken(true) was called, even if this raw message has no reactions
     * key.
     */
    private boolean reactionsKnown(JsonObject raw) {
        return raw != null && (raw.has("reactions") || mReactionsTaken);
    }

    /**
     * Returns true when the id was already held or is ignored (cleared or tombstoned), and false
     * for a newly added message. An own message carrying a nonce removes the matching outbox entry
     * even when nothing else changes. An unchanged merge skips the write and the cursor update.
     */
    private boolean put(ChatMessage n, boolean reactionsKnown) {
        Conversation c = conversation(n.conv);
        if (n.id <= c.meta.clearedUpTo) return true;
        if (c.tombstones.containsKey(n.id)) return true;
        ChatMessage prev = c.messages.get(n.id);
        ChatMessage m = n.mergedWith(prev, reactionsKnown);
        if (m.nonce != null && m.from.equals(mMe)) {
            Outbox done = c.outbox.remove(m.nonce);
            if (done != null) mStore.removeOutbox(done.nonce);
        }
        if (prev != null && sameVersion(prev, m)) return true;
        c.messages.put(m.id, m);
        c.missingQuotes.remove(m.id);
        mStore.putMessage(m);
        // The sync cursor only moves forward, following the highest id stored.
        if (m.id > mSyncCursor) { mSyncCursor = m.id; mStore.putSyncCursor(mSyncCursor); }
        // Trims only after the map passes twice WINDOW. Example: at 1201 messages the 601 oldest
        // go, leaving 600. Tombstones older than the new first message go too, and hasOlder is set
        // so older pages can be fetched again.
        if (c.messages.size() > WINDOW * 2) {
            while (c.messages.size() > WINDOW) c.messages.pollFirstEntry();
            long top = c.messages.firstKey();
            while (!c.tombstones.isEmpty() && c.tombstones.firstKey() < top)
                c.tombstones.pollFirstEntry();
            c.hasOlder = true;
        }
        return prev != null;
    }

    private boolean put(ChatMessage m) { return put(m, false); }

    /**
     * Field-by-field comparison of two versions; text and mac must be non-null on the first
     * argument.
     */
    private static boolean sameVersion(ChatMessage a, ChatMessage b) {
        return a.text.equals(b.text) && a.mac.equals(b.mac) && a.editedAt == b.editedAt
                && (a.nonce == null ? b.nonce == null : a.nonce.equals(b.nonce))
                && (a.sticker == null ? b.sticker == null : a.sticker.equals(b.sticker))
                && a.replyId == b.replyId
                && ChatMessage.sameReactions(a.reactions, b.reactions);
    }

    /**
     * Clears in-flight state for the id first, even when it is already buried. A tombstone is kept
     * in memory only when the message was loaded, but the Store gets a tombstone either way unless
     * one already exists in memory.
     */
    private void bury(String conv, long id, String by, long at) {
        Conversation c = conversation(conv);
        c.editing.remove(id);
        c.deleting.remove(id);
        c.reacting.remove(id);
        c.foundQuotes.remove(id);
        if (c.tombstones.containsKey(id)) return;
        ChatMessage m = c.messages.remove(id);
        if (m != null) c.tombstones.put(id, Tombstone.of(m, by, at));
        mStore.putTombstone(conv, id, by == null ? "" : by, Math.max(0, at));
    }

    public void addOlder(String conv, List<ChatMessage> older, boolean hasOlder) {
        addOlder(conv, older, new ArrayList<>(), hasOlder);
    }

    /**
     * Adds a fetched older page. Tombstones go in first so messages with the same id are skipped.
     * Items from another conversation or at or below clearedUpTo are ignored. Nothing is
     * persisted, the sync cursor and trimming are untouched, and hasOlder is overwritten.
     */
    public void addOlder(String conv, List<ChatMessage> older, List<Tombstone> olderTombstones,
                         boolean hasOlder) {
        Conversation c = conversation(conv);
        for (Tombstone t : olderTombstones) {
            if (!t.conv.equals(conv) || t.id <= c.meta.clearedUpTo) continue;
            if (c.messages.containsKey(t.id)) continue;
            c.tombstones.put(t.id, t);
        }
        for (ChatMessage m : older) {
            if (!m.conv.equals(conv) || m.id <= c.meta.clearedUpTo) continue;
            if (c.tombstones.containsKey(m.id)) continue;
            c.messages.put(m.id, m);
        }
        c.hasOlder = hasOlder;
    }

    /**
     * Result of resolving a quoted message: loaded, deleted, or not available locally.
     */
    public static final class Quote {
        public enum Kind { MESSAGE, DELETED, EARLIER }

        public final Kind kind;
        public final long id;
        public final String from;
        public final ChatMessage message;
        Quote(Kind kind, long id, String from, ChatMessage message) {
            this.kind = kind; this.id = id; this.from = from; this.message = message;
        }
    }

    /**
     * Checks loaded messages, then earlier lookups. For MESSAGE the sender comes from the message;
     * for DELETED and EARLIER the caller's from is passed through.
     */
    public Quote quote(String conv, long id, String from) {
        Conversation c = mConversations.get(conv);
        if (c != null) {
            ChatMessage m = c.messages.get(id);
            if (m == null) m = c.foundQuotes.get(id);
            if (m != null) return new Quote(Quote.Kind.MESSAGE, id, m.from, m);
            if (c.tombstones.containsKey(id) || c.foundTombstones.containsKey(id))
                return new Quote(Quote.Kind.DELETED, id, from, null);
        }
        return new Quote(Quote.Kind.EARLIER, id, from, null);
    }

    /**
     * A lookup is needed only when older history exists, the id lies below the oldest loaded id,
     * and no earlier lookup settled it. Example: with oldest id 500 and hasOlder set, id 450 needs
     * one, while a missing id 600 does not.
     */
    public boolean quoteNeedsLookup(String conv, long id) {
        Conversation c = mConversations.get(conv);
        return c != null && id > 0 && c.hasOlder && !c.messages.containsKey(id)
                && !c.tombstones.containsKey(id)
                && !c.foundQuotes.containsKey(id) && !c.foundTombstones.containsKey(id)
                && !c.missingQuotes.contains(id) && id < oldestId(conv);
    }

    /**
     * A message wins over a tombstone. If neither matches the id, the id is marked missing so
     * quoteNeedsLookup stops asking for it.
     */
    public void quoteFound(String conv, long id, ChatMessage m, Tombstone gone) {
        Conversation c = conversation(conv);
        if (m != null && m.id == id) { c.foundQuotes.put(id, m); return; }
        if (gone != null && gone.id == id) { c.foundTombstones.put(id, gone); return; }
        c.missingQuotes.add(id);
    }



    /**
     * Compares emoji while ignoring the U+FE0F variation selector, so both spellings count as one
     * reaction.
     */
    public static boolean sameEmoji(String a, String b) {
        return strip(a).equals(strip(b));
    }

    private static final char VS16 = '\uFE0F';

    /**
     * Returns the string unchanged when it has no selector, so no new string is built.
     */
    private static String strip(String e) {
        return e.indexOf(VS16) < 0 ? e : e.replace(String.valueOf(VS16), "");
    }

    public static boolean refusedReaction(String emoji) {
        return emoji.startsWith("\uD83D\uDD95");
    }

    public enum ReactVerdict { ADD, REMOVE, MINE, KINDS, REFUSED }

    public ReactVerdict reactVerdict(List<ChatMessage.Reaction> current, String emoji) {
        if (refusedReaction(emoji)) return ReactVerdict.REFUSED;
        ChatMessage.Reaction found = null;
        int mine = 0;
        for (ChatMessage.Reaction r : current) {
            if (sameEmoji(r.e, emoji)) found = r;
            if (r.has(mMe)) mine++;
        }
        if (found != null && found.has(mMe)) return ReactVerdict.REMOVE;
        if (mine >= REACTIONS_PER_PERSON) return ReactVerdict.MINE;
        if (found == null && current.size() >= REACTION_KINDS) return ReactVerdict.KINDS;
        return ReactVerdict.ADD;
    }

    /**
     * Returns a new list. Removing the last reactor drops that emoji entirely, and adding someone
     * twice changes nothing. An emoji not yet present is appended with the caller's spelling; an
     * existing one keeps its stored spelling.
     */
    public static List<ChatMessage.Reaction> withReaction(
            List<ChatMessage.Reaction> current, String emoji, String by, boolean on) {
        List<ChatMessage.Reaction> out = new ArrayList<>();
        boolean found = false;
        for (ChatMessage.Reaction r : current) {
            if (!sameEmoji(r.e, emoji)) { out.add(r); continue; }
            found = true;
            List<String> by2 = new ArrayList<>(r.by);
            if (on) { if (!by2.contains(by)) by2.add(by); } else by2.remove(by);
            if (!by2.isEmpty()) out.add(new ChatMessage.Reaction(r.e, by2));
        }
        if (on && !found) {
            List<String> by2 = new ArrayList<>();
            by2.add(by);
            out.add(new ChatMessage.Reaction(emoji, by2));
        }
        return out;
    }

    /**
     * Replays my pending toggles, in order, on top of the hub's list so the view shows them before
     * the answer arrives.
     */
    private List<ChatMessage.Reaction> shownReactions(Conversation c, ChatMessage m) {
        List<Object[]> pending = c.reacting.get(m.id);
        List<ChatMessage.Reaction> r = m.reactions;
        if (pending == null || pending.isEmpty()) return r;
        for (Object[] p : pending) r = withReaction(r, (String) p[0], mMe, (Boolean) p[1]);
        return r;
    }

    /**
     * Records the toggle as pending and returns the chat_react frame. Returns null when the
     * message is not loaded, is being deleted, or is seven days old or more. The reaction caps are
     * not checked here.
     */
    public JsonObject react(String conv, long id, String emoji, boolean on, long now) {
        Conversation c = mConversations.get(conv);
        ChatMessage m = (c == null) ? null : c.messages.get(id);
        if (m == null || c.deleting.contains(id) || now - id >= REACTION_WINDOW_MS) return null;
        List<Object[]> pending = c.reacting.get(id);
        if (pending == null) { pending = new ArrayList<>(); c.reacting.put(id, pending); }
        pending.add(new Object[]{emoji, on});
        JsonObject f = new JsonObject();
        f.addProperty("t", "chat_react");
        f.addProperty("conv", conv);
        f.addProperty("id", id);
        f.addProperty("e", emoji);
        f.addProperty("on", on);
        return f;
    }

    /**
     * Removes only the first pending toggle with the same emoji (ignoring the selector) and the
     * same direction. The reactions list from the answer frame, when present, then replaces the
     * stored one.
     */
    public void reactAnswered(String conv, long id, String emoji, boolean on, JsonObject frame) {
        Conversation c = mConversations.get(conv);
        if (c == null) return;
        List<Object[]> pending = c.reacting.get(id);
        if (pending != null) {
            for (int i = 0; i < pending.size(); i++) {
                Object[] p = pending.get(i);
                if (sameEmoji((String) p[0], emoji) && (Boolean) p[1] == on) {
                    pending.remove(i); break;
                }
            }
            if (pending.isEmpty()) c.reacting.remove(id);
        }
        if (frame != null && frame.has("reactions") && frame.get("reactions").isJsonArray())
            setReactions(conv, id, ChatMessage.readReactions(frame));
    }

    /**
     * Changes only loaded messages, and skips the write when the list is unchanged.
     */
    private void setReactions(String conv, long id, List<ChatMessage.Reaction> reactions) {
        Conversation c = mConversations.get(conv);
        ChatMessage m = (c == null) ? null : c.messages.get(id);
        if (m == null || ChatMessage.sameReactions(m.reactions, reactions)) return;
        ChatMessage nm = m.withReactions(reactions);
        c.messages.put(id, nm);
        mStore.putMessage(nm);
    }

    /**
     * My own read moves lastRead forward only. A peer read counts only in a direct conversation,
     * from its other member, and only forward. Returns whether anything changed.
     */
    private boolean readMark(String conv, String by, long id) {
        if (id <= 0 || by == null) return false;
        Conversation c = conversation(conv);
        if (by.equals(mMe)) {
            if (id <= c.meta.lastRead) return false;
            c.meta = c.meta.withLastRead(id);
            mStore.putMeta(conv, c.meta);
            return true;
        }
        if (ChatConv.isDirect(conv) && by.equals(ChatConv.other(conv, mMe)) && id > c.meta.peerRead) {
            c.meta = c.meta.withPeerRead(id);
            mStore.putMeta(conv, c.meta);
            return true;
        }
        return false;
    }

    /**
     * Marks read up to the newest loaded message; tombstones are not considered.
     */
    public boolean markRead(String conv) {
        Conversation c = mConversations.get(conv);
        if (c == null || c.messages.isEmpty()) return false;
        long last = c.messages.lastKey();
        if (last <= c.meta.lastRead) return false;
        c.meta = c.meta.withLastRead(last);
        mStore.putMeta(conv, c.meta);
        return true;
    }

    public void setMuted(String conv, long until) {
        Conversation c = conversation(conv);
        // A negative until is stored as 0.
        c.meta = new Meta(c.meta.lastRead, c.meta.clearedUpTo, Math.max(0, until), c.meta.peerRead);
        mStore.putMeta(conv, c.meta);
    }

    public long mutedUntil(String conv) {
        Conversation c = mConversations.get(conv);
        return c == null ? 0 : c.meta.mutedUntil;
    }

    /**
     * With until at 0, any positive nowId is not muted.
     */
    public boolean mutedAt(String conv, long nowId) {
        long until = mutedUntil(conv);
        return until == MUTED_FOREVER || nowId < until;
    }

    /**
     * The cut-off is the largest of the old cut-off, the newest local id and the sync cursor. It
     * becomes both lastRead and clearedUpTo, so put and addOlder then drop anything at or below
     * it. The outbox and all in-flight state are dropped as well.
     */
    public void clearHistory(String conv) {
        Conversation c = conversation(conv);
        long was = c.messages.isEmpty() ? 0 : c.messages.lastKey();
        if (!c.tombstones.isEmpty()) was = Math.max(was, c.tombstones.lastKey());
        long to = Math.max(c.meta.clearedUpTo, Math.max(was, mSyncCursor));
        c.messages.clear(); c.tombstones.clear(); c.outbox.clear();
        c.editing.clear(); c.deleting.clear(); c.reacting.clear();
        c.foundQuotes.clear(); c.foundTombstones.clear(); c.missingQuotes.clear();
        c.hasOlder = false;
        c.meta = new Meta(to, to, c.meta.mutedUntil, c.meta.peerRead);
        mStore.clear(conv);
        mStore.putMeta(conv, c.meta);
    }


    public Outbox write(String conv, String text, String nonce, long now) {
        return write(conv, text, null, null, nonce, now);
    }

    /**
     * The quote is attached, in wire form, only when it comes from the same conversation. The new
     * entry is WAITING with notBefore 0, so it is due at once. A repeated nonce replaces the
     * earlier entry.
     */
    public Outbox write(String conv, String text, String sticker, ChatMessage quoting,
                        String nonce, long now) {
        JsonObject reply = quoting == null || !quoting.conv.equals(conv) ? null : quoting.wire();
        Outbox o = new Outbox(nonce, conv, text, now, 0, 0, Outbox.State.WAITING, null, 0, sticker, reply, null);
        conversation(conv).outbox.put(nonce, o);
        mStore.putOutbox(o);
        return o;
    }

    /**
     * If the quoted message has been deleted since the entry was written, the reply is removed for
     * good and persisted before the frame is built.
     */
    public JsonObject frameOf(Outbox o) {
        long replyId = o.replyId();
        if (replyId > 0 && tombstone(o.conv, replyId) != null) {
            Outbox stripped = o.withoutReply();
            Conversation c = byNonce(o.nonce);
            if (c != null) {
                c.outbox.put(o.nonce, stripped);
                mStore.putOutbox(stripped);
            }
            return stripped.frame();
        }
        return o.frame();
    }

    /**
     * Returns WAITING entries whose notBefore has passed, oldest first. Entries parked at
     * Long.MAX_VALUE never qualify.
     */
    public List<Outbox> due(long now) {
        List<Outbox> out = new ArrayList<>();
        for (Conversation c : mConversations.values())
            for (Outbox o : c.outbox.values())
                if (o.state == Outbox.State.WAITING && o.notBefore <= now) out.add(o);
        Collections.sort(out, (a, b) -> Long.compare(a.createdAt, b.createdAt));
        return out;
    }

    /**
     * Returns the earliest future notBefore among WAITING entries, or 0 when none is pending.
     */
    public long nextDue(long now) {
        long soonest = 0;
        for (Conversation c : mConversations.values())
            for (Outbox o : c.outbox.values())
                if (o.state == Outbox.State.WAITING && o.notBefore > now
                        && (soonest == 0 || o.notBefore < soonest))
                    soonest = o.notBefore;
        return soonest;
    }

    /**
     * Counts an attempt and stamps the first-send time; an unknown nonce is ignored.
     */
    public void sending(String nonce, long now) {
        Conversation c = byNonce(nonce);
        if (c == null) return;
        Outbox o = c.outbox.get(nonce).sending(now);
        c.outbox.put(nonce, o);
        mStore.putOutbox(o);
    }

    /**
     * When the echo cannot be read, the entry is parked WAITING at Long.MAX_VALUE in memory only.
     * due and expire then skip it until a later echo removes it or it is discarded.
     */
    public void sent(String nonce, JsonObject echo) {
        Conversation c = byNonce(nonce);
        if (c == null) return;
        ChatMessage m = ChatMessage.read(echo, c.conv);
        if (m == null) {
            Outbox o = c.outbox.get(nonce);
            c.outbox.put(nonce, o.with(Outbox.State.WAITING, null, Long.MAX_VALUE));
            return;
        }
        // An echo without a nonce is given the outbox nonce before merging, so Entry.key stays
        // "n:" plus the nonce. put may already have removed the outbox entry, so the removal below
        // is guarded.
        put(m.nonce == null
                ? m.keepingNonce(new ChatMessage(m.conv, m.id, m.from, m.text, m.mac, m.editedAt, nonce))
                : m, reactionsKnown(echo));
        if (c.outbox.remove(nonce) != null) mStore.removeOutbox(nonce);
    }

    public void notSent(String nonce, String code, String detail,
                        long retryAfterSec, long now) {
        notSent(nonce, code, detail, retryAfterSec, now, null, null);
    }

    /**
     * Sorts the hub's refusal. "unavailable" and "internal" retry until attempts reach
     * MAX_ATTEMPTS, and "internal" waits two seconds. A missing quoted message drops the reply and
     * retries at once. A short unnamed rate limit waits, e.g. 20 s at now=1000 gives notBefore
     * 21000. Anything else fails, keeping the rule only for LINK.
     */
    public void notSent(String nonce, String code, String detail,
                        long retryAfterSec, long now, String limit, String rule) {
        Conversation c = byNonce(nonce);
        if (c == null) return;
        Outbox o = c.outbox.get(nonce);
        Outbox nx;
        if ("unavailable".equals(code) || "internal".equals(code)) {
            if (o.attempts >= MAX_ATTEMPTS) {
                nx = o.with(Outbox.State.FAILED, Failure.UNAVAILABLE, 0);
            } else {
                nx = o.with(Outbox.State.WAITING, null,
                        "internal".equals(code) ? now + 2000 : 0);
            }
        } else if ("message_not_found".equals(code) && o.reply != null) {
            nx = o.withoutReply().with(Outbox.State.WAITING, null, 0);
        } else if ("rate_limited".equals(code) && limit == null && retryAfterSec > 0
                && retryAfterSec <= 30) {
            nx = o.with(Outbox.State.WAITING, null, now + retryAfterSec * 1000L);
        } else {
            Failure fail = failure(code, detail, retryAfterSec, limit);
            nx = o.failed(fail, fail == Failure.LINK ? rule : null);
        }
        c.outbox.put(nonce, nx);
        mStore.putOutbox(nx);
    }

    public static Failure failure(String code, String detail, long retryAfterSec) {
        return failure(code, detail, retryAfterSec, null);
    }

    /**
     * Maps a hub error code, plus detail or limit, to a Failure. Rate limits over thirty seconds
     * count as DAILY, and unknown codes give FAILED.
     */
    public static Failure failure(String code, String detail, long retryAfterSec, String limit) {
        switch (code) {
            case "friend_not_found": return Failure.NOT_FRIENDS;
            case "team_not_found":   return Failure.NOT_IN_CREW;
            case "chat_muted":       return Failure.MUTED;
            case "chat_off":         return Failure.OFF;
            case "chat_feature_off": return Failure.FEATURE_OFF;
            case "rate_limited":
                if ("stickers".equals(limit)) return Failure.STICKERS;
                if ("links".equals(limit)) return Failure.LINKS;
                if ("slow".equals(limit)) return Failure.SLOW;
                return retryAfterSec > 30 ? Failure.DAILY : Failure.RATE;
            case "account_limited":
                return "chat_links".equals(limit) ? Failure.LIMITED_LINKS : Failure.DAILY;
            case "bad_request":      return Failure.INVALID;
            case "unavailable":
            case "internal":         return Failure.UNAVAILABLE;
            case "chat_rejected":
                if ("phone".equals(detail)) return Failure.PHONE;
                if ("link".equals(detail)) return Failure.LINK;
                return Failure.WORDS;
            default:                 return Failure.FAILED;
        }
    }

    /**
     * Answers to in-flight requests will not arrive, so sends go back to WAITING and the edit,
     * delete and reaction markers are dropped. None of this is persisted.
     */
    public void connectionLost() {
        for (Conversation c : mConversations.values()) {
            for (Map.Entry<String, Outbox> e : c.outbox.entrySet()) {
                if (e.getValue().state == Outbox.State.SENDING)
                    e.setValue(e.getValue().with(Outbox.State.WAITING, null, 0));
            }
            c.editing.clear();
            c.deleting.clear();
            c.reacting.clear();
        }
    }

    /**
     * Fails every unfinished entry created more than ten minutes ago, except parked ones. Example:
     * createdAt 0 at now 600,001 fails.
     */
    public void expire(long now) {
        for (Conversation c : mConversations.values()) {
            for (Map.Entry<String, Outbox> e : c.outbox.entrySet()) {
                Outbox o = e.getValue();
                if (o.state != Outbox.State.FAILED && o.notBefore != Long.MAX_VALUE
                        && now - o.createdAt > RESEND_WINDOW_MS) {
                    Outbox nx = o.with(Outbox.State.FAILED, Failure.UNAVAILABLE, 0);
                    e.setValue(nx);
                    mStore.putOutbox(nx);
                }
            }
        }
    }

    public Outbox retry(String oldNonce, String newNonce, long now) {
        return retry(oldNonce, newNonce, now, 0);
    }

    /**
     * Only FAILED entries change; others are returned as they are. An entry that was never sent,
     * or first sent within fourteen minutes, keeps its nonce and first-send time with attempts
     * reset. Otherwise it moves to the new nonce, and the old entry is removed from the Store.
     * notBefore is clamped at 0.
     */
    public Outbox retry(String oldNonce, String newNonce, long now, long notBefore) {
        Conversation c = byNonce(oldNonce);
        if (c == null) return null;
        Outbox o = c.outbox.get(oldNonce);
        if (o.state != Outbox.State.FAILED) return o;
        Outbox nx;
        if (o.firstSentAt == 0 || now - o.firstSentAt < NONCE_WINDOW_MS) {
            nx = new Outbox(oldNonce, o.conv, o.text, o.createdAt, o.firstSentAt, 0, Outbox.State.WAITING,
                    null, Math.max(0, notBefore), o.sticker, o.reply, null);
            c.outbox.put(oldNonce, nx);
        } else {
            nx = o.renewed(newNonce);
            if (notBefore > 0) nx = nx.with(Outbox.State.WAITING, null, notBefore);
            c.outbox.remove(oldNonce);
            mStore.removeOutbox(oldNonce);
            c.outbox.put(nx.nonce, nx);
        }
        mStore.putOutbox(nx);
        return nx;
    }

    public void discard(String nonce) {
        Conversation c = byNonce(nonce);
        if (c == null) return;
        if (c.outbox.remove(nonce) != null) mStore.removeOutbox(nonce);
    }

    /**
     * Returns the first conversation whose outbox holds the nonce, or null.
     */
    private Conversation byNonce(String nonce) {
        for (Conversation c : mConversations.values())
            if (c.outbox.containsKey(nonce)) return c;
        return null;
    }


    /**
     * Only loaded, own, non-sticker messages qualify. The pending text is recorded so entries()
     * shows it at once. The frame carries the current wire form plus the new text. The edit window
     * is not checked here.
     */
    public JsonObject edit(String conv, long id, String text) {
        Conversation c = mConversations.get(conv);
        ChatMessage m = (c == null) ? null : c.messages.get(id);
        if (m == null || !m.from.equals(mMe)) return null;
        if (m.isSticker()) return null;
        c.editing.put(id, text);
        JsonObject f = new JsonObject();
        f.addProperty("t", "chat_edit");
        f.add("msg", m.wire());
        f.addProperty("text", text);
        return f;
    }

    /**
     * Clears the pending edit; the answer is merged only when its id matches.
     */
    public void edited(String conv, long id, JsonObject msg) {
        conversation(conv).editing.remove(id);
        ChatMessage m = ChatMessage.read(msg, conv);
        if (m != null && m.id == id) put(m, reactionsKnown(msg));
    }

    /**
     * When the hub no longer has the message, it is buried with an empty deleter and time 0.
     */
    public void editFailed(String conv, long id, String code) {
        conversation(conv).editing.remove(id);
        if ("message_not_found".equals(code)) bury(conv, id, "", 0);
    }

    /**
     * Marks the delete as in flight and returns the frame. No ownership or time check is made
     * here, since canDelete covers those.
     */
    public JsonObject delete(String conv, long id) {
        Conversation c = mConversations.get(conv);
        ChatMessage m = (c == null) ? null : c.messages.get(id);
        if (m == null) return null;
        c.deleting.add(id);
        JsonObject f = new JsonObject();
        f.addProperty("t", "chat_delete");
        f.add("msg", m.wire());
        return f;
    }

    public void deleted(String conv, long id) { deleted(conv, id, 0); }

    /**
     * Buries the message with me recorded as the deleter.
     */
    public void deleted(String conv, long id, long at) {
        bury(conv, id, mMe, at);
    }

    public void deleteFailed(String conv, long id, String code) {
        conversation(conv).deleting.remove(id);
        if ("message_not_found".equals(code)) bury(conv, id, "", 0);
    }


    /**
     * Turns the outbox reply into a string and back; the reverse gives null for anything that does
     * not parse to a JSON object.
     */
    public static String replyJson(Outbox o) {
        return o.reply == null ? null : o.reply.toString();
    }

    public static JsonObject replyFrom(String json) {
        JsonElement parsed = Json.parse(json);
        return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    static JsonArray reactionsJson(ChatMessage m) {
        return ChatMessage.reactionsJson(m.reactions);
    }


    /**
     * One timeline row. The constructors and factory used in this class set exactly one of
     * message, outbox or tombstone.
     */
    public static final class Entry {
        public final ChatMessage message;
        public final Outbox outbox;
        public final String editing;
        public final boolean deleting;
        public final Tombstone tombstone;
        public final List<ChatMessage.Reaction> reactions;

        /**
         * Reactions come from the message, or are empty for an outbox row.
         */
        Entry(ChatMessage m, Outbox o, String editing, boolean deleting) {
            this(m, o, editing, deleting, null, m == null ? Collections.<ChatMessage.Reaction>emptyList() : m.reactions);
        }

        private Entry(ChatMessage m, Outbox o, String editing, boolean deleting,
                      Tombstone t, List<ChatMessage.Reaction> reactions) {
            this.message = m; this.outbox = o; this.editing = editing; this.deleting = deleting;
            this.tombstone = t; this.reactions = reactions;
        }

        static Entry of(Tombstone t) {
            return new Entry(null, null, null, false, t, Collections.<ChatMessage.Reaction>emptyList());
        }

        /**
         * An outbox row and its echoed message both give "n:" plus the nonce, so the row keeps one
         * key when the send completes.
         */
        public String key() {
            if (tombstone != null) return tombstone.key();
            if (outbox != null) return "n:" + outbox.nonce;
            if (message.nonce != null) return "n:" + message.nonce;
            return "m:" + message.id;
        }

        /**
         * A pending edit's text is shown in place of the stored text.
         */
        public String text() {
            if (tombstone != null) return "";
            if (outbox != null) return outbox.text;
            if (editing != null) return editing;
            return message.text;
        }

        public String sticker() {
            if (tombstone != null) return null;
            if (outbox != null) return outbox.sticker;
            return message.sticker;
        }

        public long replyId() {
            if (tombstone != null) return 0;
            if (outbox != null) return outbox.replyId();
            return message.replyId;
        }

        public String replyFrom() {
            if (tombstone != null) return null;
            if (outbox != null) return outbox.replyFrom();
            return message.replyFrom;
        }

        public String from(String me) {
            if (tombstone != null) return tombstone.from;
            if (outbox != null) return me;
            return message.from;
        }

        /**
         * Outbox rows are always mine, and tombstones go by their original sender.
         */
        public boolean mine(String me) {
            if (tombstone != null) return tombstone.from.equals(me);
            return outbox != null || message.from.equals(me);
        }

        /**
         * Pending means an outbox entry that has not failed, or a message with an edit or delete
         * in flight.
         */
        public boolean pending() {
            if (tombstone != null) return false;
            if (outbox != null) return outbox.state != Outbox.State.FAILED;
            return editing != null || deleting;
        }

        public boolean failed() {
            return outbox != null && outbox.state == Outbox.State.FAILED;
        }

        public boolean deleted() { return tombstone != null; }

        /**
         * Outbox rows use local createdAt without the hub offset, unlike summaries(), which adds
         * it.
         */
        public long time() {
            if (tombstone != null) return tombstone.id;
            return message != null ? message.id : outbox.createdAt;
        }
    }

    /**
     * activity is the time used to sort summaries newest first.
     */
    public static final class Summary {
        public final String conv; public final Entry last; public final int unread; public final long activity;
        Summary(String conv, Entry last, int unread, long activity) {
            this.conv = conv; this.last = last; this.unread = unread; this.activity = activity;
        }
    }

}
