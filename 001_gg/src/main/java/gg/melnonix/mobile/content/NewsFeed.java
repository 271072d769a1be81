package gg.melnonix.mobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The served news feed: a list of posts parsed from a verified body.
 */
public final class NewsFeed {

    /** One post. */
    public static final class NewsItem {
        public String id;
        public String title;
        public String summary;
        public String body;
        public MediaRef cover;
        public String category;
        public List<String> tags;
        public String publishedAt;
        public String expiresAt;
        public boolean pinned;
        public Long pinOrder;
        public boolean featured;
        public boolean hidden;
        public Cta cta;
        public String author;

        /**
         * Transient: these fields are not part of the serialized form. parse and copy set them.
         */
        transient long publishedAtMillis;
        transient Long expiresAtMillis;

        /** Where this item came from; reset by {@link NewsFeed#parse}. */
        transient boolean fromFeed;
        transient String sourceUrl;

        /** {@code publishedAt} in milliseconds, resolved at parse. */
        public long publishedAtMillis() { return publishedAtMillis; }

        public boolean fromFeed() { return fromFeed; }

        /** The item's source URL, or null. */
        public String sourceUrl() { return sourceUrl; }

        /** Set for Minecraft version items. */
        transient boolean minecraft;
        transient String minecraftVersion;

        /** Whether this item is a Minecraft version item. */
        public boolean isMinecraft() { return minecraft; }

        public String minecraftVersion() { return minecraftVersion; }

        /** The English source text, or null when there is none. */
        transient String enTitle;
        transient String enSummary;
        transient String enBody;

        /**
         * This item with the English source text swapped in. Only Minecraft
         * items with an English title change; everything else is returned as is.
         */
        public NewsItem inEnglish() {
            // May return this same instance, so callers must not change the result thinking it is
            // a copy.
            if (!minecraft || enTitle == null) return this;
            NewsItem en = copy();
            en.title = enTitle;
            if (enSummary != null) en.summary = enSummary;
            if (enBody != null) en.body = enBody;
            return en;
        }

        /**
         * Shallow copy. tags, cover and cta are shared with the original.
         */
        private NewsItem copy() {
            NewsItem n = new NewsItem();
            n.id = id;
            n.title = title;
            n.summary = summary;
            n.body = body;
            n.cover = cover;
            n.category = category;
            n.tags = tags;
            n.publishedAt = publishedAt;
            n.expiresAt = expiresAt;
            n.pinned = pinned;
            n.pinOrder = pinOrder;
            n.featured = featured;
            n.hidden = hidden;
            n.cta = cta;
            n.author = author;
            n.publishedAtMillis = publishedAtMillis;
            n.expiresAtMillis = expiresAtMillis;
            n.fromFeed = fromFeed;
            n.sourceUrl = sourceUrl;
            n.minecraft = minecraft;
            n.minecraftVersion = minecraftVersion;
            n.enTitle = enTitle;
            n.enSummary = enSummary;
            n.enBody = enBody;
            return n;
        }

        public boolean isVisible(long nowMillis) {
            // Visible from publishedAt inclusive to expiresAt exclusive. An item expiring exactly
            // at nowMillis is hidden.
            return !hidden
                    && publishedAtMillis <= nowMillis
                    && (expiresAtMillis == null || nowMillis < expiresAtMillis);
        }

        public String categoryOrDefault() {
            // A null or unrecognised category reads as announcement.
            if (category == null) return "announcement";
            switch (category) {
                case "patchNotes": case "update": case "event": case "community":
                    return category;
                default: return "announcement";
            }
        }

        /** A patchNotes item that is not a Minecraft version item. */
        public boolean isPatchNotes() {
            return !minecraft && "patchNotes".equals(category);
        }
    }

    public static final class Cta {
        public String label;
        public String url;
        public String newsId;
    }

    /**
     * Pinned first; among pinned, those with a pin order first, by that order;
     * then newest first, and by id on ties.
     */
    public static final Comparator<NewsItem> ORDER = new Comparator<NewsItem>() {
        @Override
        public int compare(NewsItem a, NewsItem b) {
            // Pinned items sort before unpinned ones.
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            if (a.pinned) {
                boolean orderedA = a.pinOrder != null, orderedB = b.pinOrder != null;
                // Among pinned items, those with a pinOrder come before those without.
                if (orderedA != orderedB) return orderedA ? -1 : 1;
                if (orderedA) {
                    int byOrder = Long.compare(a.pinOrder, b.pinOrder);
                    if (byOrder != 0) return byOrder;
                }
            }
            // b before a gives newest first. Example: 2000 sorts before 1000.
            int byDate = Long.compare(b.publishedAtMillis, a.publishedAtMillis);
            if (byDate != 0) return byDate;
            // Breaks date ties by id, so equal dates still sort the same way every time.
            return ContentText.compare(a.id, b.id);
        }
    };

    public int schema = 1;
    public List<NewsItem> items;

    /** Every post id the feed publishes, kept or not. */
    transient Set<String> allIds = new HashSet<>();

    /** Parse a verified body. Fails on a schema mismatch, drops entries that
     *  lack an id, a title or a readable date, and defaults missing fields. */
    public static NewsFeed parse(byte[] utf8Body) throws ContentException {
        NewsFeed feed = ContentJson.parse(utf8Body, NewsFeed.class, "news feed");
        ContentJson.checkSchema("news feed", feed.schema, 1);
        List<NewsItem> kept = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        if (feed.items != null) {
            for (NewsItem it : feed.items) {
                // Entries with no id are skipped and also left out of allIds.
                if (it == null || it.id == null || it.id.isEmpty()) continue;
                // Recorded before the other checks, so publishes() answers true for posts dropped
                // below.
                ids.add(it.id);                  // published, whether kept or not
                // Items without a title, a readable publishedAt, or with an
                // unreadable expiresAt are dropped.
                if (it.title == null) continue;
                Long published = Rfc3339.parse(it.publishedAt);
                if (published == null) continue;
                it.publishedAtMillis = published;
                it.expiresAtMillis = it.expiresAt == null ? null : Rfc3339.parse(it.expiresAt);
                // An expiresAt that is present but unreadable drops the post. It is not treated as
                // never expiring.
                if (it.expiresAt != null && it.expiresAtMillis == null) continue;
                if (it.summary == null) it.summary = "";
                if (it.body == null) it.body = "";
                if (it.tags == null) it.tags = new ArrayList<>();
                // An invalid cover is dropped; the item is kept.
                if (it.cover != null && !it.cover.isValid()) it.cover = null;
                // A pin order outside 0..2^32-1 is dropped; the item is kept.
                if (it.pinOrder != null && (it.pinOrder < 0 || it.pinOrder > 0xFFFFFFFFL)) it.pinOrder = null;
                // Every parsed post starts with fromFeed false and no source URL. Duplicate ids
                // are all kept.
                it.fromFeed = false;
                it.sourceUrl = null;
                kept.add(it);
            }
        }
        feed.items = kept;
        feed.allIds = ids;
        return feed;
    }

    public List<NewsItem> visible(long nowMillis) {
        List<NewsItem> out = new ArrayList<>();
        for (NewsItem it : items) {
            if (it.isVisible(nowMillis)) out.add(it);
        }
        // Sorts the filtered copy. items keeps its parsed order.
        Collections.sort(out, ORDER);
        return out;
    }

    public NewsItem get(String id) {
        for (NewsItem it : items) {
            // With duplicate ids, the first kept post wins.
            if (it.id.equals(id)) return it;
        }
        return null;
    }

    /** Whether the feed publishes this item id, kept or not. */
    public boolean publishes(String id) {
        return allIds.contains(id);
    }

    /** Every media reference this feed carries: covers and their posters. */
    public List<MediaRef> mediaRefs() {
        List<MediaRef> out = new ArrayList<>();
        for (NewsItem it : items) {
            // Follow the poster chain at most 4 deep.
            int depth = 0;
            // The cap gives at most 4 refs per post and also ends a poster chain that loops back
            // on itself. The same ref may appear more than once in the result.
            for (MediaRef ref = it.cover; depth < 4 && ref != null; ref = ref.poster, depth++) {
                out.add(ref);
            }
        }
        return out;
    }
}
