/*
 * Builds an immutable home-screen snapshot for one instant. of takes the bot feed and the age
 * window from the snapshot, merges the news, picks the patch-notes item from the merged list,
 * merges events against the merged news ids, chooses the status notice and filters the bot's
 * Minecraft items. Every phase and visibility decision uses the single nowMillis passed in, so all
 * parts of one surface agree. The static merge helpers are public and can be called on their own.
 * nextBoundary gives the next instant at which some event's phase changes.
 */
package gg.melnonix.mobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The home surface: the merge and ordering logic that combines the signed
 *  {@link NewsFeed}, the {@link BotFeed} and the {@link LauncherConfig} against a clock.
 *
 *  Dedup rule for news: an id the signed [NewsFeed] publishes wins and the bot copy is
 *  dropped. */
public final class HomeContent {

    /** Lifecycle class of an event, computed against the clock rather than stored. */
    public enum Phase {
        /** Not started. */
        UPCOMING,
        /** Inside [Event.startsAt, Event.endsAt). */
        LIVE,
        /** end <= now — filtered out of the card list. */
        ENDED
    }

    /** One home-screen event card: a config countdown or a bot event, normalised.
     *  Dates are epoch-millis. */
    public static final class Event {
        public final String id;
        public final String title;
        public final long startsAt;
        /**
         * endsAt is exclusive: at exactly endsAt the event is already ENDED.
         */
        public final long endsAt;
        /**
         * This is true only for bot events without their own endsAt. endsAt then holds the value
         * from BotFeed.Event.end(). Config countdowns always pass false.
         */
        public final boolean openEnded;
        public final String url;
        /** Promoted news id; only set when that item is among the merged news. */
        public final String newsId;
        public final int priority;
        /** {@code true} when sourced from the bot feed; {@code false} from the config. */
        public final boolean fromFeed;
        /** Whether this event offers a Join button while it is live. */
        public final boolean join;

        public Event(String id, String title, long startsAt, long endsAt,
                     boolean openEnded, String url, String newsId, int priority,
                     boolean fromFeed) {
            // The shorter constructor passes join as false, so events built through it never offer
            // Join.
            this(id, title, startsAt, endsAt, openEnded, url, newsId, priority, fromFeed, false);
        }

        public Event(String id, String title, long startsAt, long endsAt,
                     boolean openEnded, String url, String newsId, int priority,
                     boolean fromFeed, boolean join) {
            this.id = id;
            this.title = title;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.openEnded = openEnded;
            this.url = url;
            this.newsId = newsId;
            this.priority = priority;
            this.fromFeed = fromFeed;
            this.join = join;
        }

        /** Whether the Join affordance may render — the event opted in AND is live now. */
        public boolean offersJoin(long nowMillis) {
            return join && isLive(nowMillis);
        }

        /**
         * For example, with startsAt 100 and endsAt 200: now 99 is UPCOMING, 100 is LIVE and 200
         * is ENDED. When endsAt <= startsAt the event goes straight from UPCOMING to ENDED.
         */
        public Phase phase(long nowMillis) {
            if (nowMillis < startsAt) return Phase.UPCOMING;
            if (nowMillis < endsAt) return Phase.LIVE;
            return Phase.ENDED;
        }

        public boolean isLive(long nowMillis) {
            return phase(nowMillis) == Phase.LIVE;
        }
    }

    /** Merged visible news, in the feed's ORDER. */
    public final List<NewsFeed.NewsItem> news;
    /** The newest patch-notes item among {@link #news}, or null. */
    public final NewsFeed.NewsItem patchNotes;
    /** Upcoming and live events, in card order. */
    public final List<Event> events;
    /** The active bot status notice, or null. */
    public final FeedStatus status;
    /** The Minecraft section's news (see {@link #visibleMinecraft}). */
    public final List<NewsFeed.NewsItem> minecraft;
    /** The clock the surface was built against. */
    public final long now;

    private HomeContent(List<NewsFeed.NewsItem> news, NewsFeed.NewsItem patchNotes,
                        List<Event> events, FeedStatus status, List<NewsFeed.NewsItem> minecraft, long now) {
        // Every list passed here is freshly built by the static helpers, and the unmodifiable
        // wrappers keep callers from changing it.
        this.news = Collections.unmodifiableList(news);
        this.patchNotes = patchNotes;
        this.events = Collections.unmodifiableList(events);
        this.status = status;
        this.minecraft = Collections.unmodifiableList(minecraft);
        this.now = now;
    }

    /** Build the home surface. The feed, config and snapshot may each be null. Without
     *  snapshot settings the age window is 60 days. */
    public static HomeContent of(NewsFeed feed, LauncherConfig config,
                                 FeedSnapshot snapshot, long nowMillis) {
        // A null snapshot means no bot data at all. A snapshot without settings falls back to the
        // 60-day window.
        BotFeed bot = snapshot == null ? null : snapshot.feed;
        int maxAgeDays = snapshot == null || snapshot.settings == null
                ? 60
                : snapshot.settings.maxAgeDays;
        List<NewsFeed.NewsItem> news = mergeNews(feed, bot, maxAgeDays, nowMillis);
        List<LauncherConfig.EventCountdown> countdowns = config == null
                ? Collections.<LauncherConfig.EventCountdown>emptyList()
                : config.events;
        // Maintenance only matters to the status notice: an active block hides the bot's notice.
        boolean maintenanceActive = config != null
                && config.maintenance != null
                && config.maintenance.isActive(nowMillis);
        return new HomeContent(
                news,
                newestPatchNotes(news),
                mergeEvents(countdowns, bot, news, nowMillis),
                homeStatus(bot, maintenanceActive, nowMillis),
                visibleMinecraft(feed, bot, maxAgeDays, nowMillis),
                nowMillis);
    }

    /** The bot's Minecraft items that the signed feed does not publish, that are visible
     *  now and were published inside the age window. Newest first, then by id. */
    public static List<NewsFeed.NewsItem> visibleMinecraft(NewsFeed feed, BotFeed bot,
                                                           int maxAgeDays, long nowMillis) {
        List<NewsFeed.NewsItem> out = new ArrayList<NewsFeed.NewsItem>();
        if (bot == null) return out;
        // The multiplication is done in long: 60 days is 5,184,000,000 ms, which does not fit in
        // an int.
        long cutoff = nowMillis - (long) maxAgeDays * 86_400_000L;
        for (NewsFeed.NewsItem item : bot.minecraft) {
            if (feed != null && feed.publishes(item.id)) continue;
            if (!item.isVisible(nowMillis)) continue;
            // The test is strict, so an item published exactly at the cutoff is kept.
            if (item.publishedAtMillis() < cutoff) continue;
            out.add(item);
        }
        Collections.sort(out, new Comparator<NewsFeed.NewsItem>() {
            @Override
            public int compare(NewsFeed.NewsItem left, NewsFeed.NewsItem right) {
                int byPublishedAt = Long.compare(right.publishedAtMillis(), left.publishedAtMillis());
                // Items with the same publish time are ordered by id through ContentText.compare,
                // so the order does not depend on the bot's list order.
                return byPublishedAt != 0 ? byPublishedAt : ContentText.compare(left.id, right.id);
            }
        });
        return out;
    }

    /** The bot's status notice when active. An active maintenance block takes
     *  precedence and suppresses it. */
    public static FeedStatus homeStatus(BotFeed bot, boolean maintenanceActive, long nowMillis) {
        // Maintenance is checked first, so an active block returns null without looking at the bot
        // feed.
        if (maintenanceActive) return null;
        FeedStatus status = bot == null ? null : bot.status;
        return status != null && status.isActive(nowMillis) ? status : null;
    }

    /** Look up a merged news item by id. */
    public NewsFeed.NewsItem find(String id) {
        if (id == null) return null;
        // Linear scan in news order. Ids repeated within one source are not deduplicated, so the
        // first in ORDER wins.
        for (NewsFeed.NewsItem item : news) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    /** True when there is neither news nor an event to show. */
    public boolean isEmpty() {
        return news.isEmpty() && events.isEmpty();
    }

    // -- merge (exposed for direct unit testing) ---------------------------

    /** Concatenate the signed feed's visible items and the bot feed's news: a bot item
     *  is dropped when the signed feed publishes its id, when it is not visible, or when
     *  it was published before the age window. The result is sorted by the feed's
     *  shared [ORDER]. */
    public static List<NewsFeed.NewsItem> mergeNews(NewsFeed feed, BotFeed bot,
                                                    int maxAgeDays, long nowMillis) {
        List<NewsFeed.NewsItem> out = new ArrayList<NewsFeed.NewsItem>();
        if (feed != null) {
            // Signed items are filtered only by visibility. The age window applies to bot items
            // alone.
            for (NewsFeed.NewsItem item : feed.items) {
                if (item.isVisible(nowMillis)) out.add(item);
            }
        }
        if (bot != null) {
            long cutoff = nowMillis - (long) maxAgeDays * 86_400_000L;
            for (NewsFeed.NewsItem item : bot.items) {
                // The dedup asks feed.publishes rather than checking the visible list built above.
                if (feed != null && feed.publishes(item.id)) continue;
                if (!item.isVisible(nowMillis)) continue;
                // Publish-date floor for bot items.
                if (item.publishedAtMillis() < cutoff) continue;
                out.add(item);
            }
        }
        // Both sources are sorted together with NewsFeed.ORDER, so signed and bot items interleave
        // rather than forming two blocks.
        Collections.sort(out, NewsFeed.ORDER);
        return out;
    }

    /** The newest patch-notes item in the list (ties broken by id), or null. */
    public static NewsFeed.NewsItem newestPatchNotes(List<NewsFeed.NewsItem> news) {
        NewsFeed.NewsItem best = null;
        for (NewsFeed.NewsItem item : news) {
            if (!item.isPatchNotes()) continue;
            // For example, two patch notes both published at 100 with ids "b" then "a": "a"
            // replaces "b" because it compares lower through ContentText.compare.
            if (best == null
                    || item.publishedAtMillis() > best.publishedAtMillis()
                    || (item.publishedAtMillis() == best.publishedAtMillis()
                        && ContentText.compare(item.id, best.id) < 0)) {
                best = item;
            }
        }
        return best;
    }

    /** Concatenate config countdowns and the bot feed's events, dropping bot events whose
     *  id also appears in the config list (the config entry wins, even when hidden). A
     *  newsId is kept only when that item is among {@code news}. Ended events are dropped
     *  and the rest sorted by {@link #cardOrder}. */
    public static List<Event> mergeEvents(List<LauncherConfig.EventCountdown> countdowns,
                                          BotFeed bot,
                                          List<NewsFeed.NewsItem> news,
                                          long nowMillis) {
        Set<String> newsIds = new HashSet<String>();
        for (NewsFeed.NewsItem item : news) newsIds.add(item.id);

        List<Event> out = new ArrayList<Event>();
        Set<String> configIds = new HashSet<String>();
        for (LauncherConfig.EventCountdown e : countdowns) {
            // The id is recorded before the hidden check, so a hidden countdown still shadows a
            // bot event with the same id.
            configIds.add(e.id);
            if (e.hidden) continue;  // hidden entries still shadow bot events with the same id
            out.add(new Event(e.id, e.title, e.startsAt, e.endsAt, false, e.url,
                    newsIds.contains(e.newsId) ? e.newsId : null, e.priority, false, e.join));
        }
        if (bot != null) {
            for (BotFeed.Event e : bot.events) {
                // Only clashes with config ids are dropped; two bot events sharing an id are both
                // kept.
                if (configIds.contains(e.id)) continue;
                // openEnded is taken from the raw null endsAt, while the card's end time comes
                // from e.end().
                out.add(new Event(e.id, e.title, e.startsAt, e.end(), e.endsAt == null,
                        e.url, newsIds.contains(e.newsId) ? e.newsId : null, e.priority, true, e.join));
            }
        }
        // Ended events are removed only after merging, so an ended config countdown still shadows
        // a live bot event with its id.
        return cardEvents(out, nowMillis);
    }

    /** The events whose window has not closed, sorted by {@link #cardOrder}. */
    public static List<Event> cardEvents(List<Event> events, final long nowMillis) {
        List<Event> out = new ArrayList<Event>();
        for (Event event : events) {
            // Keeps UPCOMING and LIVE events. Ended ones never reach the sort.
            if (event.phase(nowMillis) != Phase.ENDED) out.add(event);
        }
        Collections.sort(out, new Comparator<Event>() {
            @Override
            public int compare(Event left, Event right) {
                return cardOrder(left, right, nowMillis);
            }
        });
        return out;
    }

    /** Card order: live-now first; live events by higher priority, then most recently
     *  started; upcoming events by soonest start, then higher priority; then config ahead
     *  of bot, then id. */
    public static int cardOrder(Event left, Event right, long nowMillis) {
        boolean leftLive = left.isLive(nowMillis);
        boolean rightLive = right.isLive(nowMillis);
        // Live events sort before non-live ones. When called directly with an ended event, that
        // event is ordered like an upcoming one.
        if (leftLive != rightLive) return leftLive ? -1 : 1;

        int byTime;
        if (leftLive) {
            // both live: higher priority first, then most recently started
            byTime = Integer.compare(right.priority, left.priority);
            // For example, two live events at priority 5 that started at 100 and 200: the one from
            // 200 comes first.
            if (byTime == 0) byTime = Long.compare(right.startsAt, left.startsAt);
        } else {
            // both upcoming: soonest startsAt first, then higher priority
            byTime = Long.compare(left.startsAt, right.startsAt);
            // For example, an upcoming event starting at 300 with priority 1 comes before one
            // starting at 400 with priority 9.
            if (byTime == 0) byTime = Integer.compare(right.priority, left.priority);
        }
        if (byTime != 0) return byTime;
        // On a full tie, config events come before bot events, and the id comparison below makes
        // the order total.
        if (left.fromFeed != right.fromFeed) return left.fromFeed ? 1 : -1;
        return ContentText.compare(left.id, right.id);
    }

    /** The earliest start or end strictly after [nowMillis], or -1 when nothing is
     *  pending. */
    public static long nextBoundary(List<Event> events, long nowMillis) {
        // -1 means no pending boundary. A candidate equal to nowMillis is excluded, so a boundary
        // just reached is never returned again.
        long next = -1L;
        for (Event event : events) {
            for (long candidate : new long[] { event.startsAt, event.endsAt }) {
                // For example, at now 150 with events [100,200) and [300,400), the candidates are
                // 200, 300 and 400, giving 200.
                if (candidate > nowMillis && (next < 0 || candidate < next)) next = candidate;
            }
        }
        return next;
    }
}
