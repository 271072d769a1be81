/*
 * Turns the raw bytes of feed.json into an immutable feed of news items, events, a status and
 * Minecraft patch-notes entries. parse checks size, JSON syntax, the top-level shape, the schema
 * and the array counts, and any failure there rejects the whole feed with a ContentException.
 * After that, each reader drops or trims bad entries and appends one message to a shared problems
 * list. Items are read before events because an event's newsId is checked against the ids of items
 * that were kept. Patch-notes entries follow stricter rules: a required expiry, an id tied to the
 * version, and a minecraft.net source link.
 */
package gg.melnonix.mobile.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The parsed feed: news items, events, status and the Minecraft patch notes. A malformed entry is
 * dropped or trimmed rather than failing the whole feed, and each such change leaves one problem
 * behind.
 */
public final class BotFeed {

    /**
     * Defaults to 1 when the field is absent, and parse passes it to ContentJson.checkSchema with
     * 1 as the expected value.
     */
    public final int schema;
    /** Publication sequence. */
    public final long sequence;
    /**
     * Read with requiredTimestamp, so a feed without a readable generatedAt fails as a whole.
     */
    public final long generatedAt;
    /**
     * Kept news items in feed order, with pinning and hiding already cleared and any cover, button
     * or source link that failed its check removed.
     */
    public final List<NewsFeed.NewsItem> items;
    /**
     * Kept events in feed order; a non-null newsId always names one of the items above.
     */
    public final List<Event> events;
    /**
     * The result of FeedStatus.read, which receives the raw element, possibly null, together with
     * the shared problems list.
     */
    public final FeedStatus status;
    /**
     * Patch-notes entries; empty when the field is absent, is not an array, or lists more than 10
     * entries.
     */
    public final List<NewsFeed.NewsItem> minecraft;
    /** One entry per field or item that was damaged, dropped or handled. */
    public final List<String> problems;

    /**
     * The lists become unmodifiable views; parse builds them fresh and keeps no other reference,
     * so the feed's lists cannot change after construction.
     */
    private BotFeed(int schema, long sequence, long generatedAt, List<NewsFeed.NewsItem> items,
                   List<Event> events, FeedStatus status, List<NewsFeed.NewsItem> minecraft,
                   List<String> problems) {
        this.schema = schema;
        this.sequence = sequence;
        this.generatedAt = generatedAt;
        this.items = Collections.unmodifiableList(items);
        this.events = Collections.unmodifiableList(events);
        this.status = status;
        this.minecraft = Collections.unmodifiableList(minecraft);
        this.problems = Collections.unmodifiableList(problems);
    }

    /**
     * Linear scan of the kept news items only; Minecraft entries are not searched. Ids are unique
     * after readItems, so the first match is the only one, and null means no kept item has the id.
     */
    public NewsFeed.NewsItem item(String id) {
        for (NewsFeed.NewsItem item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** Every cover the feed's news and Minecraft items refer to. */
    public List<MediaRef> mediaRefs() {
        // News covers come first, then Minecraft covers, in item order, in a new list on each
        // call. Posters were cleared during reading, so no poster is listed, and two items whose
        // covers share a path both appear.
        List<MediaRef> refs = new ArrayList<>();
        for (NewsFeed.NewsItem item : items) {
            if (item.cover != null) {
                refs.add(item.cover);
            }
        }
        for (NewsFeed.NewsItem item : minecraft) {
            if (item.cover != null) {
                refs.add(item.cover);
            }
        }
        return refs;
    }

    public static BotFeed parse(byte[] bytes) throws ContentException {
        // 524288 bytes is 512 KiB; larger input is rejected before any decoding or parsing takes
        // place.
        if (bytes.length > 524288L) {
            throw invalid("feed.json is larger than 524288 bytes");
        }
        String text = ContentJson.utf8(bytes, "feed.json");
        JsonElement tree;
        try {
            // Gson signals malformed text with unchecked exceptions, so they are wrapped as
            // INVALID and the cause is kept.
            tree = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new ContentException(ContentException.Kind.INVALID,
                "feed.json is not valid JSON: " + e.getMessage(), e);
        }
        int schema;
        long sequence;
        long generatedAt;
        JsonArray rawItems;
        JsonArray rawEvents;
        JsonElement status;
        JsonElement minecraft;
        // A shape error in any top-level field rejects the whole feed here. status and minecraft
        // are taken raw, possibly null, so that their own readers decide how lenient to be.
        try {
            JsonObject object = JsonFields.object(tree, "feed.json");
            // Absent means 1; a present value must lie between 0 and 0xFFFFFFFF.
            schema = (int) JsonFields.defaultInteger(object, "schema", 1, 0, 0xFFFFFFFFL);
            sequence = JsonFields.requiredInteger(object, "sequence", 0, Long.MAX_VALUE);
            generatedAt = JsonFields.requiredTimestamp(object, "generatedAt");
            rawItems = JsonFields.defaultArray(object, "items");
            rawEvents = JsonFields.defaultArray(object, "events");
            status = object.get("status");
            minecraft = object.get("minecraft");
        } catch (JsonFields.Unreadable unreadable) {
            throw invalid("feed.json has an unexpected shape: " + unreadable.getMessage());
        }
        ContentJson.checkSchema("news feed", schema, 1);
        // The count limits are hard failures: 51 items or 21 events reject the feed rather than
        // truncating it.
        if (rawItems.size() > 50) {
            throw invalid("feed.json lists " + rawItems.size()
                + " items; at most 50 are allowed");
        }
        if (rawEvents.size() > 20) {
            throw invalid("feed.json lists " + rawEvents.size()
                + " events; at most 20 are allowed");
        }
        // One list is shared by the four readers in this order, so messages appear as items,
        // events, status, then Minecraft.
        List<String> problems = new ArrayList<>();
        List<NewsFeed.NewsItem> items = readItems(rawItems, problems);
        // Events must see the already-filtered items, so that a reference to a dropped item counts
        // as unknown.
        List<Event> events = readEvents(rawEvents, items, problems);
        FeedStatus feedStatus = FeedStatus.read(status, problems);
        List<NewsFeed.NewsItem> minecraftItems = readMinecraft(minecraft, problems);
        return new BotFeed(schema, sequence, generatedAt, items, events, feedStatus, minecraftItems,
                problems);
    }

    // ---- news items ------------------------------------------------------------------------------

    private static List<NewsFeed.NewsItem> readItems(JsonArray rawItems, List<String> problems) {
        // An id is claimed only after the text checks pass. Entries {id "a", title ""} then {id
        // "a", title "Hi"} drop the first for an empty title and keep the second.
        Set<String> seen = new HashSet<>();
        List<NewsFeed.NewsItem> items = new ArrayList<>();
        for (JsonElement element : rawItems) {
            NewsFeed.NewsItem item;
            try {
                // Any Unreadable from readItem drops the whole entry; the message names it by
                // rawId, which may be empty.
                item = readItem(element);
            } catch (JsonFields.Unreadable unreadable) {
                problems.add("item " + rawId(element) + " dropped: unreadable ("
                    + unreadable.getMessage() + ")");
                continue;
            }
            String problem = textIssue(item.id, item.title, item.summary, item.body);
            if (problem != null) {
                problems.add("item " + item.id + " dropped: " + problem);
                continue;
            }
            if (!seen.add(item.id)) {
                problems.add("item " + item.id + " dropped: duplicate id");
                continue;
            }
            // The feed never pins or hides an item.
            item.pinned = false;
            item.pinOrder = null;
            item.hidden = false;
            if (item.cover != null) {
                // The poster chain read by readMedia is discarded before validation, so only the
                // cover image itself is checked and kept.
                item.cover.poster = null;
                // A bad cover removes only the cover; the item stays in the feed.
                if (!isValidCover(item.cover)) {
                    item.cover = null;
                    problems.add("item " + item.id + ": cover removed");
                }
            }
            // Only the button is removed; see isValidCta for the rule that exactly one target must
            // be set.
            if (item.cta != null && !isValidCta(item.cta)) {
                item.cta = null;
                problems.add("item " + item.id + ": button removed");
            }
            // Source links need isHttpsLink, while button and event links use isSafeLink.
            if (item.sourceUrl != null && !ContentText.isHttpsLink(item.sourceUrl)) {
                item.sourceUrl = null;
                problems.add("item " + item.id + ": source link removed");
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Builds one item from raw JSON; a missing or wrongly shaped required field throws Unreadable.
     * Id syntax and text lengths are left to textIssue in readItems.
     */
    private static NewsFeed.NewsItem readItem(JsonElement element) throws JsonFields.Unreadable {
        JsonObject object = JsonFields.object(element, "item");
        NewsFeed.NewsItem item = new NewsFeed.NewsItem();
        item.id = JsonFields.requiredString(object, "id");
        item.title = JsonFields.requiredString(object, "title");
        item.summary = JsonFields.defaultString(object, "summary", "");
        item.body = JsonFields.defaultString(object, "body", "");
        JsonObject cover = JsonFields.optionalObject(object, "cover");
        item.cover = cover == null ? null : readMedia(cover, 0);
        item.category = JsonFields.defaultString(object, "category", "announcement");
        item.tags = JsonFields.defaultStringList(object, "tags");
        // publishedAt is kept both as the raw string and as a timestamp, and both reads are
        // required.
        item.publishedAt = JsonFields.requiredString(object, "publishedAt");
        item.publishedAtMillis = JsonFields.requiredTimestamp(object, "publishedAt");
        item.expiresAt = JsonFields.optionalString(object, "expiresAt");
        item.expiresAtMillis = JsonFields.optionalTimestamp(object, "expiresAt");
        // Read here but overwritten with false by readItems.
        item.pinned = JsonFields.defaultBoolean(object, "pinned", false);
        item.featured = JsonFields.defaultBoolean(object, "featured", false);
        JsonObject cta = JsonFields.optionalObject(object, "cta");
        if (cta != null) {
            // The label is required, so a cta object without one makes the whole item unreadable,
            // not just its button.
            item.cta = new NewsFeed.Cta();
            item.cta.label = JsonFields.requiredString(cta, "label");
            item.cta.url = JsonFields.optionalString(cta, "url");
            item.cta.newsId = JsonFields.optionalString(cta, "newsId");
        }
        item.author = JsonFields.optionalString(object, "author");
        item.sourceUrl = readSourceUrl(object);
        item.fromFeed = true;
        return item;
    }

    /**
     * Returns {@code source.url}, or {@code null} without a source. The source's kind and channel are
     * read only so that a malformed one makes the entry unreadable.
     */
    private static String readSourceUrl(JsonObject object) throws JsonFields.Unreadable {
        JsonObject source = JsonFields.optionalObject(object, "source");
        if (source == null) {
            return null;
        }
        JsonFields.defaultString(source, "kind", "unknown");
        JsonFields.optionalString(source, "channel");
        return JsonFields.optionalString(source, "url");
    }

    /**
     * Recurses through the poster chain; the cover is depth 0, so up to 8 nested posters are read
     * and a ninth throws. Through readItem that drops the item; in readMinecraftEntry it only
     * removes the cover.
     */
    private static MediaRef readMedia(JsonObject object, int depth) throws JsonFields.Unreadable {
        if (depth > 8) {
            throw new JsonFields.Unreadable("poster chain is too deep");
        }
        MediaRef ref = new MediaRef();
        ref.path = JsonFields.requiredString(object, "path");
        ref.sha256 = JsonFields.requiredString(object, "sha256");
        // Only a non-negative size is read here; isValidCover later narrows it to 1 to 2097152.
        ref.size = JsonFields.requiredInteger(object, "size", 0, Long.MAX_VALUE);
        ref.kind = JsonFields.defaultString(object, "kind", "image");
        Long width = JsonFields.optionalInteger(object, "width", 0, 0xFFFFFFFFL);
        Long height = JsonFields.optionalInteger(object, "height", 0, 0xFFFFFFFFL);
        // Clamps rather than wraps: a width of 3000000000 becomes 2147483647 instead of a negative
        // int.
        ref.width = width == null ? null : (int) Math.min(width, Integer.MAX_VALUE);
        ref.height = height == null ? null : (int) Math.min(height, Integer.MAX_VALUE);
        ref.blurhash = JsonFields.optionalString(object, "blurhash");
        JsonObject poster = JsonFields.optionalObject(object, "poster");
        // Posters are parsed, so a malformed one makes the ref unreadable, even though both
        // callers then set poster to null.
        ref.poster = poster == null ? null : readMedia(poster, depth + 1);
        ref.alt = JsonFields.optionalString(object, "alt");
        return ref;
    }

    // ---- events ----------------------------------------------------------------------------------

    private static List<Event> readEvents(JsonArray rawEvents, List<NewsFeed.NewsItem> items,
                                          List<String> problems) {
        // Only ids of items that readItems kept are collected.
        Set<String> newsIds = new HashSet<>();
        for (NewsFeed.NewsItem item : items) {
            newsIds.add(item.id);
        }
        Set<String> seen = new HashSet<>();
        List<Event> events = new ArrayList<>();
        for (JsonElement element : rawEvents) {
            String id;
            String title;
            long startsAt;
            Long endsAt;
            String url;
            String newsId;
            int priority;
            boolean join;
            // Any unreadable field drops the event, and the raw id is logged instead.
            try {
                JsonObject object = JsonFields.object(element, "event");
                id = JsonFields.requiredString(object, "id");
                title = JsonFields.requiredString(object, "title");
                startsAt = JsonFields.requiredTimestamp(object, "startsAt");
                endsAt = JsonFields.optionalTimestamp(object, "endsAt");
                url = JsonFields.optionalString(object, "url");
                newsId = JsonFields.optionalString(object, "newsId");
                // The allowed range is exactly int's range, so the cast loses nothing.
                priority = (int) JsonFields.defaultInteger(object, "priority", 0,
                        Integer.MIN_VALUE, Integer.MAX_VALUE);
                join = JsonFields.defaultBoolean(object, "join", false);
                // The result is discarded; the call only makes a malformed source object drop the
                // event.
                readSourceUrl(object);
            } catch (JsonFields.Unreadable unreadable) {
                problems.add("event " + rawId(element) + " dropped: unreadable ("
                    + unreadable.getMessage() + ")");
                continue;
            }
            // The first failing check gives the single reason recorded.
            String problem;
            if (!ContentIds.isValid(id)) {
                problem = "bad id";
            } else if (ContentText.isBlank(title)) {
                problem = "empty title";
            } else if (ContentText.longerThan(title,
                    120)) {
                problem = "title too long";
            } else if (endsAt != null && endsAt <= startsAt) {
                problem = "ends before it starts";
            } else {
                problem = null;
            }
            if (problem != null) {
                problems.add("event " + id + " dropped: " + problem);
                continue;
            }
            // Runs after the validity checks, so a dropped event does not reserve its id for a
            // later valid one.
            if (!seen.add(id)) {
                problems.add("event " + id + " dropped: duplicate id");
                continue;
            }
            // A bad link or an unknown news reference removes only that field; the event is still
            // kept.
            if (url != null && !ContentText.isSafeLink(url)) {
                problems.add("event " + id + ": link removed");
                url = null;
            }
            if (newsId != null && !newsIds.contains(newsId)) {
                problems.add("event " + id + ": unknown news item");
                newsId = null;
            }
            events.add(new Event(id, title, startsAt, endsAt, url, newsId, priority, join));
        }
        return events;
    }

    // ---- Minecraft patch notes -------------------------------------------------------------------

    /**
     * Reads the feed's {@code minecraft} array of patch-notes entries. A non-array or an array of more
     * than 10 entries is ignored as a whole; otherwise each entry is checked on its own and dropped
     * when it is unreadable, invalid or a duplicate.
     */
    static List<NewsFeed.NewsItem> readMinecraft(JsonElement element, List<String> problems) {
        List<NewsFeed.NewsItem> minecraft = new ArrayList<>();
        // An absent field is silent, but an explicit JSON null is a JsonNull, not an array, and
        // records "not an array".
        if (element == null) {
            return minecraft;
        }
        if (!element.isJsonArray()) {
            problems.add("minecraft ignored: not an array");
            return minecraft;
        }
        JsonArray raw = element.getAsJsonArray();
        // The limit is all-or-nothing: 11 entries means no patch notes at all.
        if (raw.size() > 10) {
            problems.add("minecraft ignored: " + raw.size() + " entries; at most 10");
            return minecraft;
        }
        Set<String> seen = new HashSet<>();
        for (JsonElement entry : raw) {
            NewsFeed.NewsItem item;
            try {
                // Unreadable means the entry is logged here; a null return means
                // readMinecraftEntry already logged it.
                item = readMinecraftEntry(entry, problems);
            } catch (JsonFields.Unreadable unreadable) {
                problems.add("minecraft " + rawId(entry) + " dropped: unreadable ("
                        + unreadable.getMessage() + ")");
                continue;
            }
            if (item == null) {
                // readMinecraftEntry recorded the reason.
                continue;
            }
            // Duplicates are checked only among entries that passed validation.
            if (!seen.add(item.id)) {
                problems.add("minecraft " + item.id + " dropped: duplicate id");
                continue;
            }
            minecraft.add(item);
        }
        return minecraft;
    }

    /** Returns {@code null} when the entry is unusable, after recording why. */
    private static NewsFeed.NewsItem readMinecraftEntry(JsonElement element,
                                                        List<String> problems)
            throws JsonFields.Unreadable {
        // Every required field is read before any check, so an Unreadable here reaches
        // readMinecraft. Unlike news items, expiresAt is required.
        JsonObject object = JsonFields.object(element, "minecraft entry");
        NewsFeed.NewsItem item = new NewsFeed.NewsItem();
        item.id = JsonFields.requiredString(object, "id");
        String version = JsonFields.requiredString(object, "version");
        item.title = JsonFields.requiredString(object, "title");
        item.summary = JsonFields.defaultString(object, "summary", "");
        item.body = JsonFields.defaultString(object, "body", "");
        // The cover object is only fetched here; it is parsed after the checks, so a bad cover
        // cannot drop the entry.
        JsonObject cover = JsonFields.optionalObject(object, "cover");
        item.publishedAt = JsonFields.requiredString(object, "publishedAt");
        item.publishedAtMillis = JsonFields.requiredTimestamp(object, "publishedAt");
        item.expiresAt = JsonFields.requiredString(object, "expiresAt");
        long expiresAtMillis = JsonFields.requiredTimestamp(object, "expiresAt");
        item.expiresAtMillis = expiresAtMillis;
        JsonObject source = JsonFields.optionalObject(object, "source");
        // Only source.url is read; kind and channel are not consulted for these entries.
        String sourceUrl = source == null ? null : JsonFields.optionalString(source, "url");

        // Each later branch also requires problem to be null, so the first failing check wins:
        // text, then version, id, expiry order, the 90-day window, then the link.
        String problem = textIssue(item.id, item.title, item.summary, item.body);
        if (problem == null && !isMinecraftVersion(version)) {
            problem = "bad version";
        } else if (problem == null && !item.id.equals("minecraft-" + version)) {
            problem = "id is not minecraft-<version>";
        } else if (problem == null && expiresAtMillis
                <= item.publishedAtMillis) {
            problem = "expires before it is published";
        } else if (problem == null && expiresAtMillis - item.publishedAtMillis
                > 7776000000L) {
            problem = "expires more than 90 days after it is published";
        } else if (problem == null && !isMinecraftArticle(sourceUrl)) {
            problem = "no minecraft.net link";
        }
        if (problem != null) {
            problems.add("minecraft " + item.id + " dropped: " + problem);
            return null;
        }

        // These fields are set only after every check has passed, so a rejected entry leaves no
        // partial state.
        item.minecraft = true;
        item.minecraftVersion = version;
        item.fromFeed = true;
        item.sourceUrl = sourceUrl;
        // Patch notes always get no category and an empty tag list, whatever the entry holds.
        item.category = null;
        item.tags = new ArrayList<>();
        // Unreadable from readMedia, including a poster chain that is too deep, is caught here, so
        // only the cover is removed.
        if (cover != null) {
            try {
                item.cover = readMedia(cover, 0);
                item.cover.poster = null;
                if (!isValidCover(item.cover)) {
                    item.cover = null;
                    problems.add("minecraft " + item.id + ": cover removed");
                }
            } catch (JsonFields.Unreadable unreadable) {
                item.cover = null;
                problems.add("minecraft " + item.id + ": cover removed");
            }
        }
        // Runs last; a bad translation records a problem but never drops the entry.
        readEnglish(object, item, problems);
        return item;
    }

    /**
     * Reads {@code translations.en}. A translation that is unreadable, has a blank title or breaks
     * the length rules is ignored.
     */
    private static void readEnglish(JsonObject object, NewsFeed.NewsItem item,
                                    List<String> problems) {
        JsonElement translations = object.get("translations");
        // Absent or null translations are silent; any other non-object value records a problem.
        if (translations == null || translations.isJsonNull()) {
            return;
        }
        if (!translations.isJsonObject()) {
            problems.add("minecraft " + item.id + ": translations ignored");
            return;
        }
        // Only the "en" key is read; other keys in translations are ignored.
        JsonElement en = translations.getAsJsonObject().get("en");
        if (en == null || en.isJsonNull()) {
            return;
        }
        try {
            JsonObject translation = JsonFields.object(en, "translation");
            String title = JsonFields.requiredString(translation, "title");
            String summary = JsonFields.optionalString(translation, "summary");
            String body = JsonFields.optionalString(translation, "body");
            // These are the same limits textIssue applies: 120, 300 and 8000.
            if (ContentText.isBlank(title)
                    || ContentText.longerThan(title,
                            120)
                    || ContentText.longerThan(summary,
                            300)
                    || ContentText.longerThan(body,
                            8000)) {
                problems.add("minecraft " + item.id + ": English text ignored");
                return;
            }
            // All three fields are set together, and only when every check passes.
            item.enTitle = title;
            item.enSummary = summary;
            item.enBody = body;
        } catch (JsonFields.Unreadable unreadable) {
            problems.add("minecraft " + item.id + ": English text ignored");
        }
    }

    /**
     * Accepts 1 to 40 characters drawn from ASCII letters, digits, '.', '_' and '-'. "1.21.4"
     * passes; "1.21 pre" fails at the space; non-ASCII letters fail because the ranges are
     * explicit.
     */
    static boolean isMinecraftVersion(String version) {
        if (version == null || version.isEmpty()
                || version.length() > 40) {
            return false;
        }
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    /** A patch-notes link: only minecraft.net, never plain HTTP. */
    static boolean isMinecraftArticle(String url) {
        // isHttpsLink runs first, so the host is parsed only for links it accepts.
        if (!ContentText.isHttpsLink(url)) {
            return false;
        }
        try {
            String host = new URI(url).getHost();
            if (host == null) {
                return false;
            }
            // The host comparison ignores case but is exact, so "news.minecraft.net" and
            // "minecraft.net.example" are both rejected.
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("minecraft.net") || host.equals("www.minecraft.net");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static ContentException invalid(String message) {
        return new ContentException(ContentException.Kind.INVALID, message);
    }

    // ---- shared validation -----------------------------------------------------------------------

    /** A cover with a mirror path, a SHA-256 hash, an image kind and a size of 1 byte to 2 MiB. */
    public static boolean isValidCover(MediaRef cover) {
        // The size limit is inclusive: 2097152 bytes passes, while 2097153 and 0 fail. The poster
        // is not examined.
        return cover != null
            && ContentPaths.isMirrorPath(cover.path)
            && Hashes.normalizeHex(cover.sha256, 64) != null
            && "image".equals(cover.kind)
            && cover.size >= 1
            && cover.size <= 2097152L;
    }

    /**
     * A button needs a non-blank label and exactly one target. A url alone must be a safe link; a
     * newsId alone must be a well-formed id, which is not checked against the feed's items. Both
     * or neither is rejected.
     */
    static boolean isValidCta(NewsFeed.Cta cta) {
        boolean labelOk = !ContentText.isBlank(cta.label);
        if (cta.url != null && cta.newsId == null) {
            return labelOk && ContentText.isSafeLink(cta.url);
        }
        if (cta.url == null && cta.newsId != null) {
            return labelOk && ContentIds.isValid(cta.newsId);
        }
        return false;
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static String rawId(JsonElement element) {
        // Used only in messages for unreadable entries, where no parsed id exists. It returns the
        // string id, or "" when the id is missing or not a string.
        if (element != null && element.isJsonObject()) {
            JsonElement id = element.getAsJsonObject().get("id");
            if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) {
                String value = id.getAsString();
                // Caps the echoed id at 80 characters, so a 100-character id appears cut to its
                // first 80.
                return value.length() > 80 ? value.substring(0, 80) : value;
            }
        }
        return "";
    }

    /** The first problem with an entry's id and text, or {@code null} if there is none. */
    private static String textIssue(String id, String title, String summary, String body) {
        // The order of the checks decides which single reason is reported when several apply.
        if (!ContentIds.isValid(id)) {
            return "bad id";
        }
        if (ContentText.isBlank(title)) {
            return "empty title";
        }
        if (ContentText.longerThan(title,
                120)) {
            return "title too long";
        }
        if (ContentText.longerThan(summary,
                300)) {
            return "summary too long";
        }
        if (ContentText.longerThan(body,
                8000)) {
            return "body too long";
        }
        return null;
    }

    // ---- types -----------------------------------------------------------------------------------

    /** A feed event after filtering. */
    public static final class Event {
        public final String id;
        public final String title;
        public final long startsAt;
        /**
         * Null when the event had no end; otherwise strictly after startsAt.
         */
        public final Long endsAt;
        public final String url;
        public final String newsId;
        public final int priority;
        public final boolean join;

        Event(String id, String title, long startsAt, Long endsAt, String url, String newsId,
              int priority, boolean join) {
            this.id = id;
            this.title = title;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.url = url;
            this.newsId = newsId;
            this.priority = priority;
            this.join = join;
        }

        /** The end time; an event with no end time lasts three hours. */
        public long end() {
            // 10800000 ms is three hours: an event starting at 0 with no end reports 10800000.
            return endsAt != null ? endsAt : startsAt + 10800000L;
        }
    }
}
