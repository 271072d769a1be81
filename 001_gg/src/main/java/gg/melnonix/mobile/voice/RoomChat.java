package gg.melnonix.mobile.voice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.ChatText;
import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The room text chat: the sent lines and the own drafts still in the
 * outbox, held in memory only.
 */
public final class RoomChat {
    /** Newest kept lines. */
    public static final int KEEP = 100;

    /** Own draft lines kept at most. */
    public static final int OUTBOX = 10;

    /** Most context lines handed back for a report. */
    public static final int REPORT_BEFORE = 20;

    public static final String SENT = "sent";

    public static final String PENDING = "pending";

    public static final String FAILED = "failed";

    public static final String DELETED = "deleted";

    private final String me;
    private final List<Line> lines = new ArrayList<>();
    private final List<Line> outbox = new ArrayList<>();
    private final Set<String> hidden = new HashSet<>();

    private boolean on;
    private boolean grew;
    private long seenAt;
    private long version;

    /** Set by the first merge; that first merge marks its lines seen. */
    private boolean primed;

    public RoomChat(String me) { this.me = me == null ? "" : me; }

    public boolean on() { return on; }

    public boolean grew() { return grew; }

    public long version() { return version; }

    public long seenAt() { return seenAt; }

    public List<Line> lines() { return Collections.unmodifiableList(lines); }

    public List<Line> outbox() { return Collections.unmodifiableList(outbox); }

    private void changed() { version++; }

    /** Chat toggle changed. Switching off clears the lines and the outbox. */
    public boolean setOn(boolean on) {
        if (this.on == on) return false;
        this.on = on;
        if (!on) {
            lines.clear();
            outbox.clear();
            primed = false;
        }
        changed();
        return true;
    }

    /** Marks the chat as grown, once. */
    public boolean setGrew() {
        if (grew) return false;
        grew = true;
        changed();
        return true;
    }

    /** Insert a line in {@code at} order; ignored when its id is known or its sender hidden. Trimmed to {@link #KEEP}. */
    public boolean add(Line line) {
        // Duplicate ids and hidden senders are refused, so a re-delivered line changes nothing. A
        // null id never matches an existing line, so such a line is always inserted.
        if (line == null || indexOf(line.id) >= 0 || hidden.contains(line.u)) return false;
        // Scans back from the end, so a line newer than all kept ones costs one step, and an equal
        // at goes after the lines already there. Example: ats 5, 7, 9 plus a new 7 inserts at
        // index 2.
        int at = lines.size();
        while (at > 0 && lines.get(at - 1).at > line.at) at--;
        lines.add(at, line);
        // Trimming drops from the front, so once full, a line older than every kept one is removed
        // again at once.
        trim();
        changed();
        return true;
    }

    /**
     * Merge a page of lines: every kept line from the page's first
     * {@code at} on is replaced by the page.
     *
     * <p>A failed draft whose text or sticker came back as a new line from
     * me is dropped from the outbox, each new line matching one draft at
     * most.
     */
    public boolean merge(List<Line> older) {
        // Primed is set even by an empty page, so a later non-empty page is not treated as first
        // and marks nothing seen.
        boolean first = !primed;
        primed = true;
        if (older.isEmpty()) return false;
        // Ids held before this merge; only lines the page newly brings can settle a failed draft.
        Set<String> known = new HashSet<>();
        for (Line mine : lines) known.add(mine.id);

        // The page's first element is taken as its start, so pages are expected oldest first.
        // Example: kept ats 3, 6, 9 and a page from 5 on keeps only 3.
        long oldest = older.get(0).at;
        for (Iterator<Line> it = lines.iterator(); it.hasNext(); ) {
            if (it.next().at >= oldest) it.remove();
        }
        for (Line line : older) {
            // Checking against lines also drops duplicates within the page itself.
            if (line != null && indexOf(line.id) < 0 && !hidden.contains(line.u)) lines.add(line);
        }
        Collections.sort(lines, (a, b) -> Long.compare(a.at, b.at));
        trim();

        Set<String> used = new HashSet<>();
        for (Iterator<Line> it = outbox.iterator(); it.hasNext(); ) {
            Line draft = it.next();
            // Only drafts whose failure code is the plain "failed" are matched; other codes,
            // rate_limited included, stay in the outbox.
            if (!FAILED.equals(draft.state) || !FAILED.equals(draft.failure)) continue;
            for (Line line : lines) {
                // Used lets each new line settle one draft, so two identical failed drafts need
                // two new lines.
                if (me.equals(line.u) && !known.contains(line.id) && !used.contains(line.id) && same(draft, line)) {
                    used.add(line.id);
                    it.remove();
                    break;
                }
            }
        }
        // On the first merge, the loaded history counts as read: the mark moves to its newest at.
        if (first) {
            for (Line line : lines) seenAt = Math.max(seenAt, line.at);
        }
        changed();
        return true;
    }

    /** A line was deleted: "mod" or "staff" is kept as the remover, anything else counts as "self". */
    public boolean deleted(String id, String by) {
        int at = indexOf(id);
        if (at < 0) return false;
        Line line = lines.get(at);
        if (DELETED.equals(line.state)) return false;
        line.state = DELETED;
        // A null or unknown remover counts as self.
        line.by = "mod".equals(by) || "staff".equals(by) ? by : "self";
        // Content is cleared, and the state is no longer sent, so before() never returns a deleted
        // line.
        line.text = null;
        line.st = null;
        changed();
        return true;
    }

    /** Own line handed off for sending: pending in the outbox until it is acked or fails. */
    public void sending(int rid, String text, String st) {
        Line draft = new Line();
        draft.id = "p" + rid;
        draft.u = me;
        draft.rid = rid;
        // Exactly one of text and sticker is set, as Line.read requires: a sticker wins, and null
        // text becomes "".
        draft.text = st == null ? (text == null ? "" : text) : null;
        draft.st = st;
        draft.state = PENDING;
        outbox.add(draft);
        while (outbox.size() > OUTBOX) outbox.remove(0);
        changed();
    }

    /** A send was answered. A non-null line is the stored line. */
    public boolean acked(int rid, Line stored) {
        int at = outboxIndex(rid);
        if (at >= 0) outbox.remove(at);
        boolean admitted = false;
        if (stored != null) {
            // Names the draft this stored line settles.
            stored.was = "p" + rid;
            // Add may refuse a known id or a hidden sender; the draft is removed either way.
            admitted = add(stored);
        }
        // False only when no draft had this rid and no line was admitted.
        if (at < 0 && !admitted) return false;
        changed();
        return true;
    }

    /** Hide a sender: their lines are removed now and ignored from here on. */
    public boolean dropSender(String username) {
        // The own name is never hidden. Hidden names are never cleared here, not even by
        // setOn(false).
        if (username == null || username.isEmpty() || username.equals(me)) return false;
        hidden.add(username);
        boolean removed = lines.removeIf(line -> username.equals(line.u));
        if (removed) changed();
        return removed;
    }

    /** A send failed: the draft stays in the outbox with the failure details. */
    public boolean failed(int rid, String failure, String reason, String rule, Long waitMs) {
        int at = outboxIndex(rid);
        if (at < 0) return false;
        Line draft = outbox.get(at);
        draft.state = FAILED;
        // A null failure becomes the plain code, which both retriable() and the merge matching
        // accept.
        draft.failure = failure == null ? FAILED : failure;
        draft.reason = reason;
        draft.rule = rule;
        draft.until = waitMs == null ? 0 : waitMs;
        changed();
        return true;
    }

    /** Fail every draft still pending and return their rids. */
    public List<Integer> failWaiting() {
        List<Integer> failed = new ArrayList<>();
        for (Line draft : outbox) {
            if (!PENDING.equals(draft.state)) continue;
            draft.state = FAILED;
            draft.failure = FAILED;
            failed.add(draft.rid);
        }
        if (!failed.isEmpty()) changed();
        return failed;
    }

    /** The outbox draft with this rid, or null. */
    public Line outboxLine(int rid) {
        int at = outboxIndex(rid);
        return at < 0 ? null : outbox.get(at);
    }

    /** Remove a draft from the outbox. */
    public boolean discard(int rid) {
        int at = outboxIndex(rid);
        if (at < 0) return false;
        outbox.remove(at);
        changed();
        return true;
    }

    /** Advance the read-up-to mark; true when the unread count changed. */
    public boolean seen(long through) {
        // The mark only moves forward.
        if (through <= seenAt) return false;
        int before = unread();
        seenAt = through;
        changed();
        // Moving past only own or non-sent lines leaves the count as it was.
        return unread() != before;
    }

    /** Unread count: sent lines newer than the mark, by others. */
    public int unread() {
        int n = 0;
        for (Line line : lines) {
            if (line.at > seenAt && line.sent() && !me.equals(line.u)) n++;
        }
        return n;
    }

    public Line line(String id) {
        int at = indexOf(id);
        return at < 0 ? null : lines.get(at);
    }

    /** The sent, sealed lines before {@code mark}, the newest {@link #REPORT_BEFORE} at most. */
    public List<Line> before(Line mark) {
        List<Line> context = new ArrayList<>();
        for (Line line : lines) if (line.at < mark.at && line.sent() && line.seal != null) context.add(line);
        // Lines are kept in at order, so the tail holds the newest. Example: 35 matches return the
        // last 20 as a new list.
        if (context.size() > REPORT_BEFORE) return new ArrayList<>(context.subList(context.size() - REPORT_BEFORE, context.size()));
        return context;
    }

    private int indexOf(String id) {
        if (id == null) return -1;
        for (int i = 0; i < lines.size(); i++) if (id.equals(lines.get(i).id)) return i;
        return -1;
    }

    private int outboxIndex(int rid) {
        for (int i = 0; i < outbox.size(); i++) if (outbox.get(i).rid == rid) return i;
        return -1;
    }

    private void trim() {
        while (lines.size() > KEEP) lines.remove(0);
    }

    /** A snapshot for rendering: copied lines with their own and delete flags, drafts appended. */
    public View view(String room, Roles roles) {
        View view = new View();
        view.room = room;
        view.me = me;
        view.on = on;
        view.grew = grew;
        view.unread = unread();
        view.seenAt = seenAt;
        view.version = version;
        for (Line line : lines) {
            Line copy = line.copy();
            copy.mine = me.equals(copy.u);
            // Only sent lines can be deleted: own ones always, others' when roles allow.
            copy.canDelete = copy.sent() && (copy.mine || roles.mayDelete(copy.u));
            view.lines.add(copy);
        }
        for (Line draft : outbox) {
            Line copy = draft.copy();
            copy.mine = true;
            // Drafts are always own and never deletable.
            copy.canDelete = false;
            view.lines.add(copy);
        }
        return view;
    }

    /** One chat line. {@code seal} is the report token of a stored line; drafts have none. */
    public static final class Line {
        public String id;
        public String u;
        public long at;
        public String text;
        public String st;
        public String seal;
        /** One of sent, pending, failed or deleted. {@link #sent()} gates copying and deleting. */
        public String state = SENT;
        /** Request id of an own draft. */
        public int rid;
        public String by;
        /** Failed drafts: the failure code, reason and rule. */
        public String failure;
        public String reason;
        public String rule;
        /** The failure's wait, 0 when none was given. */
        public long until;
        /** The draft id a stored line settles. */
        public String was;

        Line() {}

        Line copy() {
            Line copy = new Line();
            copy.id = id;
            copy.u = u;
            copy.at = at;
            copy.text = text;
            copy.st = st;
            copy.seal = seal;
            copy.state = state;
            copy.rid = rid;
            copy.by = by;
            copy.failure = failure;
            copy.reason = reason;
            copy.rule = rule;
            copy.until = until;
            copy.was = was;
            // The render flags are copied too.
            copy.mine = mine;
            copy.canDelete = canDelete;
            return copy;
        }

        public boolean sticker() { return st != null; }

        public boolean sent() { return SENT.equals(state); }

        /** Rate-limited and plain failures may be retried. */
        public boolean retriable() {
            return FAILED.equals(state)
                    && ("rate_limited".equals(failure) || FAILED.equals(failure));
        }

        /** Set for rendering by {@link RoomChat#view}. */
        public boolean mine;

        public boolean canDelete;

        /** Parse a wire object; null when required fields are absent. */
        public static Line read(JsonObject json) {
            if (json == null) return null;
            String id = Json.str(json, "id");
            String u = Json.str(json, "u");
            Long at = Json.numOrNull(json, "at");
            String seal = Json.str(json, "seal");
            String text = Json.str(json, "text");
            String st = Json.str(json, "st");
            // At must be positive; lines with at 0 are treated elsewhere as drafts and echoes.
            if (!isId(id) || u == null || u.isEmpty()
                    || at == null || at <= 0 || seal == null || seal.isEmpty()) return null;
            // Exactly one of text and st.
            if ((text == null) == (st == null)) return null;
            Line line = new Line();
            line.id = id;
            line.u = u;
            line.at = at;
            line.text = text;
            line.st = st;
            line.seal = seal;
            return line;
        }
    }

    /** Plain decimal digits, at most 16, without a leading zero. */
    static boolean isId(String id) {
        // Example: "12" passes, while "012", "1a" and a 17-digit string fail. Sixteen digits
        // always fit a long.
        if (id == null || id.isEmpty() || id.length() > 16 || id.charAt(0) == '0') return false;
        for (int i = 0; i < id.length(); i++) if (id.charAt(i) < '0' || id.charAt(i) > '9') return false;
        return true;
    }

    /** Whether a draft and a stored line carry the same sticker, or the same cleaned text. */
    static boolean same(Line draft, Line stored) {
        // When either side is a sticker, both must carry the same one, so text never matches a
        // sticker.
        if (draft.st != null || stored.st != null) return draft.st != null && draft.st.equals(stored.st);
        return ChatText.clean(draft.text).equals(ChatText.clean(stored.text));
    }

    /** A rendering snapshot: lines in {@code at} order, drafts appended. */
    public static final class View {
        public String room;
        public String me = "";
        public boolean on;
        public boolean grew;
        public int unread;
        public long seenAt;
        /** Bumps on every change. */
        public long version;
        public List<Line> lines = new ArrayList<>();

        private static final Gson GSON = new Gson();

        public String json() { return GSON.toJson(this); }

        /** Parse a view from JSON. Null when malformed or without a room. */
        public static View read(String json) {
            if (json == null || json.isEmpty()) return null;
            View view;
            try {
                // Gson signals malformed input with a RuntimeException. An explicit JSON null
                // overwrites the field defaults, so those are restored below.
                view = GSON.fromJson(json, View.class);
            } catch (RuntimeException e) {
                return null;
            }
            if (view == null || view.room == null) return null;
            if (view.lines == null) view.lines = new ArrayList<>();
            if (view.me == null) view.me = "";
            return view;
        }

        public Line newest() {
            for (int i = lines.size() - 1; i >= 0; i--) {
                // Skips drafts and echoes, whose at is 0.
                if (lines.get(i).at > 0) return lines.get(i);
            }
            return null;
        }

        public Line line(String id) {
            for (Line line : lines) if (line.id.equals(id)) return line;
            return null;
        }

        public List<Line> before(Line mark) {
            List<Line> context = new ArrayList<>();
            for (Line line : lines) {
                // At > 0 keeps drafts out of the context.
                if (line.at > 0 && line.at < mark.at && line.sent() && line.seal != null) context.add(line);
            }
            if (context.size() > REPORT_BEFORE) return new ArrayList<>(context.subList(context.size() - REPORT_BEFORE, context.size()));
            return context;
        }
    }

    /** Whether the viewer may delete lines by a user. */
    public interface Roles {
        boolean mayDelete(String username);
    }
}
