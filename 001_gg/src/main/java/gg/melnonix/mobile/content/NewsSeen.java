package gg.melnonix.mobile.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's own reading memory for the news: a watermark plus the ids read
 * since, from which the NEW badge is computed.
 *
 * <p>A post is new iff there is a watermark, the post lies after it, has no
 * read entry, and was published within {@link #NEW_FOR_MS}.
 */
public final class NewsSeen {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** No watermark and nothing read; also the result of unreadable input. */
    public static final NewsSeen EMPTY = new NewsSeen(null, Collections.<String, Long>emptyMap());

    /** Posts published at or before it are never new. Null until started. */
    public final Long watermark;

    /** Post id -> when the user opened it (ms). Entries older than {@link #READ_KEPT_MS} are shed on write. */
    public final Map<String, Long> read;

    public NewsSeen(Long watermark, Map<String, Long> read) {
        this.watermark = watermark;
        // Copies, so later changes to the caller's map do not leak in.
        this.read = Collections.unmodifiableMap(new LinkedHashMap<>(read));
    }

    /** How long after publishing a post can be new: 14 days. */
    public static final long NEW_FOR_MS = 14L * 24 * 60 * 60 * 1000;

    /** How long a read entry is kept: 30 days. */
    public static final long READ_KEPT_MS = 30L * 24 * 60 * 60 * 1000;

    /** Will this item wear a NEW badge right now? Minecraft items never do. */
    public boolean isNew(NewsFeed.NewsItem item, long nowMillis) {
        return !item.isMinecraft() && isNew(item.id, item.publishedAtMillis(), nowMillis);
    }

    /** The same check from raw fields. */
    public boolean isNew(String itemId, long publishedAtMillis, long nowMillis) {
        // Both bounds are strict. Example: now is day 20 and the post is from day 5: 5 > 20 - 14
        // fails, so the post is not new. A post at exactly the watermark is not new either.
        return watermark != null
            && !read.containsKey(itemId)
            && publishedAtMillis > watermark
            && publishedAtMillis > nowMillis - NEW_FOR_MS;
    }

    public boolean isRead(String itemId) {
        return read.containsKey(itemId);
    }

    /** The latest publish time among the items, or 0 for none. */
    public static long newestPublished(List<NewsFeed.NewsItem> fresh) {
        long max = 0;
        for (NewsFeed.NewsItem n : fresh) max = Math.max(max, n.publishedAtMillis());
        return max;
    }

    /** Mark read; entries older than the kept window are shed on the way. */
    public NewsSeen markRead(String itemId, long nowMillis) {
        // Re-reading keeps the first read time and skips pruning.
        if (read.containsKey(itemId)) return this;
        Map<String, Long> kept = withoutOld(read, nowMillis);
        kept.put(itemId, nowMillis);
        return new NewsSeen(watermark, kept);
    }

    /** Raise the watermark, if the given time is later than it. */
    public NewsSeen advance(long newestPublishedMillis, long nowMillis) {
        // The watermark only moves forward; an equal time changes nothing. With no watermark, any
        // time sets one.
        if (watermark != null && newestPublishedMillis <= watermark) return this;
        return new NewsSeen(newestPublishedMillis, withoutOld(read, nowMillis));
    }

    /** Set the watermark to now if there is none yet. */
    public NewsSeen start(long nowMillis) {
        // Unlike advance and markRead, start does not prune read entries.
        return watermark == null ? new NewsSeen(nowMillis, read) : this;
    }

    private static Map<String, Long> withoutOld(Map<String, Long> map, long nowMillis) {
        Map<String, Long> kept = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : map.entrySet()) {
            // Strict: an entry exactly 30 days old is dropped.
            if (e.getValue() > nowMillis - READ_KEPT_MS) kept.put(e.getKey(), e.getValue());
        }
        return kept;
    }

    /** Stored as a small JSON object. */
    public String toJson() {
        JsonObject o = new JsonObject();
        // Written for the stored form. fromJson does not check it.
        o.addProperty("version", 1);
        if (watermark != null) o.addProperty("watermark", watermark);
        JsonObject readObj = new JsonObject();
        for (Map.Entry<String, Long> e : read.entrySet()) readObj.addProperty(e.getKey(), e.getValue());
        o.add("read", readObj);
        return o.toString();
    }

    public static NewsSeen fromJson(String json) {
        if (json == null || json.isEmpty()) return EMPTY;
        try {
            // A non-object body, bad syntax or one non-numeric read value throws, and the whole
            // memory is reset to EMPTY.
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            JsonElement wm = o.get("watermark");
            Map<String, Long> read = new LinkedHashMap<>();
            JsonElement readEl = o.get("read");
            if (readEl != null && readEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : readEl.getAsJsonObject().entrySet()) {
                    read.put(e.getKey(), e.getValue().getAsLong());
                }
            }
            // An explicit JSON null watermark counts as absent.
            return new NewsSeen(wm == null || wm.isJsonNull() ? null : wm.getAsLong(), read);
        } catch (RuntimeException unreadable) {
            // Unreadable memory starts over.
            return EMPTY;
        }
    }
}
