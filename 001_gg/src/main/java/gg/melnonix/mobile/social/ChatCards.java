package gg.melnonix.mobile.social;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Link preview cards for chat messages and the composer, kept in memory for
 * the session.
 *
 * <p>Asks are queued and sent one at a time; each key is asked at most once
 * per session unless the answer released it for a retry.
 */
public final class ChatCards {

    public static final long BUSY_RETRY_MS = 5_000L;
    public static final long MAX_AGE_MS = 7 * 24 * 3600_000L;

    public enum State { READY, PLAIN, REFUSED }

    /** What one message's url becomes once an answer is back. */
    public static final class Card {
        public final State state;
        public final String url, site, icon, kind;
        public final String title, author, desc, image;
        public final int w, h;
        /** Stable refusal code, REFUSED only. Null otherwise. */
        public final String rule;

        public Card(State state, String url, String site, String icon, String kind,
                String title, String author, String desc, String image,
                int w, int h, String rule) {
            this.state = state; this.url = url; this.site = site; this.icon = icon;
            this.kind = kind; this.title = title; this.author = author;
            this.desc = desc; this.image = image; this.w = w; this.h = h;
            this.rule = rule;
        }

        /** Null when the body is not a card shape at all — the caller fails. */
        public static Card read(JsonObject b, String url) {
            if (b == null) return null;
            String site = clip(Json.str(b, "site"), 80);
            // A missing or blank site means the body is not a card at all. Missing optional fields
            // only come back null.
            if (site == null) return null;
            String image = Json.str(b, "image");
            // An image is kept only when it is at most 100000 chars and a base64 data URL of jpeg,
            // png or webp. A bad image drops just the image, not the card.
            if (image != null && (image.length() > 100_000
                    || !image.matches("(?s)data:image/(jpeg|png|webp);base64,[A-Za-z0-9+/=]+")))
                image = null;
            // Unknown kinds and icons fall back to the defaults.
            String kind = Json.str(b, "kind", "page");
            if (!kind.equals("video") && !kind.equals("stream") && !kind.equals("project")) kind = "page";
            String icon = Json.str(b, "icon", "globe");
            if (!icon.matches("[a-z]{1,16}")) icon = "globe";
            long w = Json.num(b, "w", 0), h = Json.num(b, "h", 0);
            return new Card(State.READY, url, site, icon, kind,
                    clip(Json.str(b, "title"), 120), clip(Json.str(b, "author"), 60),
                    clip(Json.str(b, "desc"), 200), image,
                    (int) Math.max(0, w), (int) Math.max(0, h), null);
        }

        public static Card plain(String url, String site) {
            return new Card(State.PLAIN, url, site, "globe", "page", null, null, null, null, 0, 0, null);
        }

        /** A refusal by the host, with its rule code ("other" when none). */
        public static Card refused(String url, String site, String rule) {
            return new Card(State.REFUSED, url, site, "globe", "page", null, null, null, null, 0, 0,
                    rule != null ? rule : "other");
        }

        /** Hero layout: videos and streams, or a wide page image. */
        public boolean widePicture() {
            if (image == null) return false;
            if (kind.equals("video") || kind.equals("stream")) return true;
            if (kind.equals("project")) return false;
            // Example: 130x100 counts as wide and 129x100 does not. Project images are never hero,
            // even when wide.
            return w > 0 && h > 0 && w >= h * 1.3f;
        }

        /** Side-column layout for any other image. */
        public boolean sidePicture() { return image != null && !widePicture(); }

        /** Serialized form, read back by {@link #fromJson}. */
        public JsonObject toJson() {
            JsonObject b = new JsonObject();
            b.addProperty("state", state.name());
            b.addProperty("url", url);
            b.addProperty("site", site);
            b.addProperty("icon", icon);
            b.addProperty("kind", kind);
            if (title != null) b.addProperty("title", title);
            if (author != null) b.addProperty("author", author);
            if (desc != null) b.addProperty("desc", desc);
            if (image != null) b.addProperty("image", image);
            // A width or height of 0 is omitted, and read defaults it back to 0, so the round trip
            // keeps it.
            if (w > 0) b.addProperty("w", w);
            if (h > 0) b.addProperty("h", h);
            if (rule != null) b.addProperty("rule", rule);
            return b;
        }

        /** Null for anything not shaped like {@link #toJson}. */
        public static Card fromJson(JsonObject b) {
            if (b == null) return null;
            String url = Json.str(b, "url");
            if (url == null) return null;
            State state;
            try {
                // A missing state reads as PLAIN. An unknown state makes the whole entry
                // unreadable.
                state = State.valueOf(Json.str(b, "state", "PLAIN"));
            } catch (IllegalArgumentException e) {
                return null;
            }
            // A stored READY card goes back through read and is checked again, so one without a
            // site comes back null.
            if (state == State.READY) return read(b, url);
            String site = Json.str(b, "site", "");
            return state == State.REFUSED
                    ? refused(url, site, Json.str(b, "rule"))
                    : plain(url, site);
        }

        // Clips by code point so a surrogate pair is never cut in half.
        private static String clip(String s, int max) {
            if (s == null) return null;
            s = s.trim();
            if (s.isEmpty()) return null;
            if (s.codePointCount(0, s.length()) <= max) return s;
            // Example: a 130-code-point title clipped to 120 keeps its first 120 code points.
            return s.substring(0, s.offsetByCodePoints(0, max));
        }
    }

    /** A fetch the queue wants the connection to send. */
    public static final class Ask {
        public final String conv, url, domain;
        /** 0 for the composer — a preview of a URL that is not a message yet. */
        public final long id;
        Ask(String conv, long id, String url, String domain) {
            this.conv = conv; this.id = id; this.url = url; this.domain = domain;
        }

        /**
         * Message asks and composer asks use separate key spaces, so a message id never collides
         * with a URL.
         */
        public String key() { return id > 0 ? conv + "|" + id : "url|" + url; }
    }

    /**
     * What the page should do with an answer. {@link #PLAIN_NOW} is
     * {@link #PLAIN} for the screen, from a transient failure.
     */
    public enum Outcome { CARD, PLAIN, REFUSED, BUSY, LATER, OFF, PLAIN_NOW }

    private final Map<String, Card> mCards = new HashMap<>();
    private final Map<String, Card> mComposer = new HashMap<>();
    private final LinkedHashMap<String, Ask> mQueue = new LinkedHashMap<>();
    private final Set<String> mAsked = new HashSet<>();
    // Keys that already got their one retry after a busy answer.
    private final Set<String> mRetried = new HashSet<>();
    private Ask mInFlight;
    private long mNotBefore;

    public Card card(String conv, long id) { return mCards.get(conv + "|" + id); }

    /** The composer's preview card, if one is in hand for this URL. */
    public Card composerCard(String url) { return mComposer.get(url); }

    /** Installs cards for a conversation, keeping any already in hand. */
    public void loaded(String conv, Map<Long, Card> cards) {
        for (Map.Entry<Long, Card> e : cards.entrySet()) {
            String k = conv + "|" + e.getKey();
            if (!mCards.containsKey(k)) mCards.put(k, e.getValue());
        }
    }

    /**
     * Queues a message for its card. True when an ask was queued.
     */
    public boolean want(String conv, long id, String url, String domain, long ageMs) {
        String k = conv + "|" + id;
        // Composer asks, with id 0, only come in through wantComposer. Messages 7 days old or
        // older never ask.
        if (id <= 0 || ageMs >= MAX_AGE_MS || mCards.containsKey(k)
                || mAsked.contains(k) || mQueue.containsKey(k)) return false;
        // Already on the wire.
        if (mInFlight != null && mInFlight.key().equals(k)) return false;
        mQueue.put(k, new Ask(conv, id, url, domain));
        return true;
    }

    /** The composer's preview. Same one-shot rule, under its own key space. */
    public boolean wantComposer(String url, String domain) {
        String k = "url|" + url;
        if (mComposer.containsKey(url) || mAsked.contains(k) || mQueue.containsKey(k)) return false;
        if (mInFlight != null && mInFlight.key().equals(k)) return false;
        mQueue.put(k, new Ask("", 0, url, domain));
        return true;
    }

    /** The next ask the connection should send, or null — also while busy. */
    public Ask next(long now) {
        // Only one ask is on the wire at a time, and mNotBefore holds the whole queue after a rate
        // limit or a busy answer.
        if (mInFlight != null || mQueue.isEmpty() || now < mNotBefore) return null;
        String k = mQueue.keySet().iterator().next();
        mInFlight = mQueue.remove(k);
        // A key is marked asked when it is sent, not when it is queued, so this is the point where
        // it becomes one-shot.
        mAsked.add(k);
        return mInFlight;
    }

    /** Epoch ms the queue wants attention, or 0 when it is empty. */
    public long waitUntil() { return mQueue.isEmpty() ? 0 : mNotBefore; }

    /** Null reply means no answer arrived — the key is released for later. */
    public Outcome answered(Ask ask, JsonObject reply, long now) {
        // Only the matching ask clears the in-flight slot. A late answer for some other ask leaves
        // the current one in flight.
        if (mInFlight != null && mInFlight.key().equals(ask.key())) mInFlight = null;
        if (reply == null) {
            // Release the key so the message can ask again.
            mAsked.remove(ask.key());
            return Outcome.LATER;
        }
        if ("ack".equals(Json.str(reply, "t"))) {
            Card card = Card.read(Json.obj(reply, "card"), ask.url);
            // An ack whose card cannot be read is kept as a final plain card, and the key is not
            // released.
            if (card == null) card = Card.plain(ask.url, ask.domain);
            keep(ask, card);
            return card.state == State.READY ? Outcome.CARD : Outcome.PLAIN;
        }
        String code = Json.str(reply, "code", "");
        switch (code) {
            case "rate_limited":
                // Hold the queue for a minute; this ask shows plain.
                mNotBefore = now + 60_000;
                keepSession(ask);
                return Outcome.PLAIN_NOW;
            case "unfurl_busy":
                // Wait for the server's hint (at least BUSY_RETRY_MS, at most a
                // minute), then retry once; a second busy shows plain.
                mNotBefore = now + Math.max(BUSY_RETRY_MS, Math.min(60, Json.num(reply, "retryAfter", 0)) * 1000);
                // add returns false once the key has had its retry, so a second busy answer goes
                // plain.
                if (mRetried.add(ask.key())) {
                    mAsked.remove(ask.key());
                    // The ask goes to the back of the queue behind anything already waiting.
                    mQueue.put(ask.key(), ask);
                    return Outcome.BUSY;
                }
                keepSession(ask);
                return Outcome.PLAIN_NOW;
            case "chat_feature_off":
                // Queued keys were never marked asked, so a later want can queue them again.
                mQueue.clear();
                return Outcome.OFF;
            case "unfurl_failed": {
                // With a rule the host refused; without one the page is plain.
                String rule = Json.str(reply, "rule");
                Card card = rule != null
                        ? Card.refused(ask.url, ask.domain, rule)
                        : Card.plain(ask.url, ask.domain);
                keep(ask, card);
                return rule != null ? Outcome.REFUSED : Outcome.PLAIN;
            }
            default:
                keepSession(ask);
                return Outcome.PLAIN_NOW;
        }
    }

    /**
     * The connection died with asks unanswered: release their keys and drop
     * the queue, so each message asks again on the next connection.
     */
    public void connectionLost() {
        // mRetried and mNotBefore survive, so a key that already used its busy retry gets no
        // second one.
        if (mInFlight != null) mAsked.remove(mInFlight.key());
        for (String k : mQueue.keySet()) mAsked.remove(k);
        mInFlight = null;
        mQueue.clear();
    }

    /** Back to the starting state: no cards, no queue, nothing asked. */
    public void clear() {
        mCards.clear(); mComposer.clear(); mQueue.clear(); mAsked.clear(); mRetried.clear();
        mInFlight = null; mNotBefore = 0;
    }

    /** A message went away: drop its card. */
    public void forget(String conv, long id) {
        mCards.remove(conv + "|" + id);
    }

    /** A whole conversation went away: drop all of its cards. */
    public void forgetConversation(String conv) {
        ArrayList<String> doomed = new ArrayList<>();
        // The prefix includes the "|" separator, so conversation "c:1" does not match keys of
        // "c:10".
        for (String k : mCards.keySet()) if (k.startsWith(conv + "|")) doomed.add(k);
        for (String k : doomed) mCards.remove(k);
    }

    /** True for outcomes whose card is worth keeping beyond the session. */
    public static boolean worthKeeping(Outcome o) {
        // PLAIN_NOW comes from a transient failure, so it is left out.
        return o == Outcome.CARD || o == Outcome.PLAIN || o == Outcome.REFUSED;
    }

    private void keep(Ask ask, Card card) {
        // Composer cards are keyed by bare URL, matching composerCard and wantComposer.
        if (ask.id > 0) mCards.put(ask.key(), card); else mComposer.put(ask.url, card);
    }

    /** A plain card for a transient failure. */
    private void keepSession(Ask ask) {
        Card plain = Card.plain(ask.url, ask.domain);
        if (ask.id > 0) mCards.put(ask.key(), plain); else mComposer.put(ask.url, plain);
    }
}
