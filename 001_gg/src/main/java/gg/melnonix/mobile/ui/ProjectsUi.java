/*
 * Static helpers for the projects screens that turn news items, events and content snapshots into
 * labels, time strings, dialogs and bottom sheets. The formatters build on one another: eventTime
 * chooses between relative, spanWords and startMoment, and span hands whole days to spanWords.
 * showOtherEvents builds one row per event from eventTime, eventOpens and openEvent, and openEvent
 * leads into showArticle or openUrl. showArticle localizes the item first, then binds every view
 * from that item; its call-to-action can dismiss the current sheet and call showArticle again for
 * another item. The class has no fields, so every call works only from its arguments and the views
 * it touches.
 */
package gg.melnonix.mobile.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.TrGrammar;
import gg.melnonix.mobile.content.ContentException;
import gg.melnonix.mobile.content.ContentPaths;
import gg.melnonix.mobile.content.HomeContent;
import gg.melnonix.mobile.content.HttpStatusException;
import gg.melnonix.mobile.content.NewsFeed;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.reminders.Reminders;
import gg.melnonix.mobile.social.ui.BottomPanel;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared formatting and dialog helpers for the projects screens.
 */
public final class ProjectsUi {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ProjectsUi() {
    }

    /**
     * Callback for a bell tap in the events dialog; it receives both the bell view and its event,
     * and the caller decides what the tap does.
     */
    public interface BellHandler {
        void onBell(ReminderBellView bell, HomeContent.Event event);
    }

    /** The category chip label; Minecraft items get their own label. */
    public static String categoryLabel(Context context, NewsFeed.NewsItem item) {
        if (item.isMinecraft()) return context.getString(R.string.projects_minecraft);
        // The Minecraft check above comes first, so Minecraft items never show a category. Any
        // category string not listed here falls back to the announcement label.
        switch (item.categoryOrDefault()) {
            case "patchNotes": return context.getString(R.string.projects_category_patch_notes);
            case "event": return context.getString(R.string.projects_category_event);
            case "community": return context.getString(R.string.projects_category_community);
            case "update": return context.getString(R.string.projects_category_update);
            default: return context.getString(R.string.projects_category_announcement);
        }
    }

    /** Renders the category text and the Minecraft glyph, skipping values that are already set. */
    public static void bindCategory(TextView view, NewsFeed.NewsItem item) {
        Context context = view.getContext();
        String label = categoryLabel(context, item);
        // Comparing first skips a redundant setText when a recycled view is bound again with the
        // same label.
        if (!TextUtils.equals(view.getText(), label)) {
            view.setText(label);
        }
        boolean minecraft = item.isMinecraft();
        // The tag under projects_chip_minecraft remembers the last glyph state applied. On the
        // first bind the tag is not a Boolean, so the drawable is set; after that, a matching
        // state leaves drawable and padding untouched.
        Object cached = view.getTag(R.id.projects_chip_minecraft);
        if (cached instanceof Boolean && (Boolean) cached == minecraft) return;
        view.setTag(R.id.projects_chip_minecraft, minecraft);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                minecraft ? R.drawable.projects_minecraft_glyph : 0, 0, 0, 0);
        // The 4 dp gap is converted with the screen density; at density 2.75 that is round(11.0) =
        // 11 px. The gap is 0 when there is no glyph.
        view.setCompoundDrawablePadding(minecraft ? Math.round(
                4 * context.getResources().getDisplayMetrics().density) : 0);
    }

    public static NewsFeed.NewsItem localized(Context context, NewsFeed.NewsItem item) {
        // A null item passes through. Only Minecraft items on a non-Turkish UI are swapped for
        // their English version; every other item is returned unchanged.
        if (item == null || !item.isMinecraft() || LanguageManager.isTurkish(context)) return item;
        return item.inEnglish();
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String date(Context context, long millis) {
        return AppDates.longDate(context, millis);
    }

    public static String dateTime(Context context, long millis) {
        // The day-month text and the clock time are joined by a plain space, and offlineSince
        // later turns every space in this string into a non-breaking one.
        return AppDates.dayMonth(context, millis) + " " + AppDates.time(millis);
    }

    /** "Just now", "Yesterday", dates, and Android's own phrasing for the span between. */
    public static String relative(Context context, long millis, long now) {
        // NewsAge classifies the gap in the device's default time zone, so "yesterday" follows
        // local day boundaries.
        NewsAge age = NewsAge.of(millis, now, java.util.TimeZone.getDefault());
        switch (age.kind) {
            case JUST_NOW:
                return context.getString(R.string.projects_time_just_now);
            case MINUTES:
            case HOURS:
                // Both minute and hour ages go to DateUtils with minute resolution, so Android
                // writes phrases such as "5 minutes ago" or "2 hours ago".
                return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS)
                        .toString();
            case YESTERDAY:
                return context.getString(R.string.projects_time_yesterday);
            case DAYS_AGO:
                return context.getString(R.string.projects_chat_days_ago, (int) age.count);
            default:
                // All remaining ages are formatted as a day by AppDates, relative to now.
                return AppDates.day(context, millis, now);
        }
    }

    /**
     * Compact digits for spans under a day; a span of a day or more is written in words.
     */
    public static String span(Context context, long durationMillis) {
        // Negative durations clamp to 0, and leftover milliseconds are dropped. Example: 5,430,000
        // ms gives 5430 s, which is 0 days, 1 hour and 30 minutes, so the hours-and-minutes string
        // is used with 1 and 30.
        long total = Math.max(0, durationMillis) / 1000;
        long days = total / 86400;
        long hours = total % 86400 / 3600;
        long minutes = total % 3600 / 60;
        // A day or more is passed to spanWords with the original duration, not the clamped one.
        if (days > 0) return spanWords(context, durationMillis);
        if (hours > 0) {
            return minutes > 0
                    ? context.getString(R.string.projects_span_hours_minutes, hours, minutes)
                    : context.getString(R.string.projects_span_hours, hours);
        }
        if (minutes > 0) return context.getString(R.string.projects_span_minutes, minutes);
        // Under a minute the result is in seconds, which is 0 for zero or negative input.
        return context.getString(R.string.projects_span_seconds, total);
    }

    /**
     * A span as words: the largest unit, plus the next one when it is non-zero. Plural rules
     * stay with Android.
     */
    public static String spanWords(Context context, long durationMillis) {
        // Clamping to at least one second makes zero, negative and sub-second spans read as one
        // second, never zero. Example: 90,061,000 ms gives 90061 s, which is 1 day, 1 hour and 1
        // minute, so the result is "1 day 1 hour".
        long total = Math.max(1, durationMillis / 1000);
        long days = total / 86400;
        long hours = total % 86400 / 3600;
        long minutes = total % 3600 / 60;
        Resources res = context.getResources();
        if (days > 0) {
            // The int count picks the plural form and is also passed as the format argument.
            String out = res.getQuantityString(R.plurals.projects_words_days, (int) days, (int) days);
            // Only the next unit down is ever appended, so minutes are dropped whenever there is
            // at least one day.
            if (hours > 0) {
                out += " " + res.getQuantityString(R.plurals.projects_words_hours, (int) hours,
                        (int) hours);
            }
            return out;
        }
        if (hours > 0) {
            String out = res.getQuantityString(R.plurals.projects_words_hours, (int) hours, (int) hours);
            if (minutes > 0) {
                out += " " + res.getQuantityString(R.plurals.projects_words_minutes, (int) minutes,
                        (int) minutes);
            }
            return out;
        }
        if (minutes > 0) {
            return res.getQuantityString(R.plurals.projects_words_minutes, (int) minutes, (int) minutes);
        }
        // Reached only for spans under a minute, where total is between 1 and 59.
        return res.getQuantityString(R.plurals.projects_words_seconds, (int) total, (int) total);
    }

    /** The time an event shows in the list: when it starts, how long it has left, or since when it runs. */
    public static String eventTime(Context context, HomeContent.Event event, long now) {
        // A live event's text depends on whether it has an end; an event that is not live shows
        // its start moment.
        if (event.isLive(now)) {
            // An open-ended live event says when it started: relatively within a week,
            // as a day after that.
            if (event.openEnded) {
                // 604,800,000 ms is seven days. Past that, CloudWords.dayLocative receives both
                // times in seconds.
                if (now - event.startsAt >= 604_800_000L) {
                    return context.getString(R.string.projects_event_started_on,
                            CloudWords.dayLocative(context, event.startsAt / 1000, now / 1000));
                }
                return context.getString(R.string.projects_event_started,
                        relative(context, event.startsAt, now));
            }
            // A bounded live event counts down to endsAt; spanWords keeps the countdown at one
            // second or more.
            return context.getString(R.string.projects_event_ends_in, spanWords(context, event.endsAt - now));
        }
        return startMoment(context, event.startsAt, now);
    }

    /** "Starts today / tomorrow / Thursday / on 21 Feb", with the start time. */
    public static String startMoment(Context context, long startsAt, long now) {
        boolean turkish = LanguageManager.isTurkish(context);
        // Turkish attaches the locative suffix to the clock time.
        String time = AppDates.time(startsAt);
        String clock = turkish ? TrGrammar.locativeTime(time) : time;
        // The two local midnights are subtracted and the result is divided by a day and rounded,
        // so a 23- or 25-hour day across a clock change still counts as 1. Example: a start at
        // 09:00 tomorrow, seen at 22:00 today, gives days = 1, so "tomorrow" is shown although
        // only 11 hours remain.
        long days = Math.round((startOfDay(startsAt) - startOfDay(now)) / 86_400_000.0);
        if (days == 0) return context.getString(R.string.projects_event_starts_today, clock);
        if (days == 1) return context.getString(R.string.projects_event_starts_tomorrow, clock);
        // Starts 2 to 6 days ahead are named by weekday. A start 7 or more days ahead, or one
        // whose day has already passed, shows day and month.
        String day = days > 1 && days < 7 ? AppDates.weekday(context, startsAt)
                : AppDates.dayMonth(context, startsAt);
        return context.getString(R.string.projects_event_starts_on, day, clock);
    }

    /**
     * Finds local midnight of the given instant, using the device's default time zone through
     * Calendar.getInstance.
     */
    private static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** True when the first HTTP error in the last error's cause chain is a 404. */
    public static boolean nothingPublished(Snapshot snapshot) {
        if (snapshot == null || snapshot.lastError == null) return false;
        Throwable error = snapshot.lastError;
        // The walk stops at the first HttpStatusException in the chain, so a deeper 404 behind a
        // different status is not seen. A chain with no HTTP error gives false.
        while (error != null) {
            if (error instanceof HttpStatusException) {
                return ((HttpStatusException) error).status == 404;
            }
            error = error.getCause();
        }
        return false;
    }

    /**
     * A note saying since when cached content is shown offline, or null when it does not apply.
     */
    public static String offlineSince(Context context, Snapshot snapshot) {
        // The note needs all four conditions: a snapshot, content to show, the offline flag and a
        // recorded error.
        if (snapshot == null || !snapshot.hasContent() || !snapshot.offline
                || snapshot.lastError == null) {
            return null;
        }
        return context.getString(R.string.projects_offline_since, dateTime(context, snapshot.fetchedAt)
                // Non-breaking spaces keep the date and time from wrapping apart.
                .replace(' ', '\u00A0'));
    }

    /** True when the last error reports an unsupported content schema. */
    public static boolean updateRequired(Snapshot snapshot) {
        return snapshot != null && snapshot.lastError != null
                && snapshot.lastError.kind == ContentException.Kind.UNSUPPORTED_SCHEMA;
    }

    /** Opens a link in the browser, with a toast when no app can handle it. */
    public static void openUrl(Activity activity, String url) {
        // When browserUrl rejects the link, the method returns quietly, with no toast.
        String browsable = ContentPaths.browserUrl(url);
        if (browsable == null) return;
        // The BROWSABLE category limits the match to activities that accept links opened from a
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browsable))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(activity, R.string.projects_link_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** True when opening the event goes somewhere — an article in this feed, or the web. */
    public static boolean eventOpens(HomeContent content, HomeContent.Event event) {
        // This test mirrors openEvent: an article found in this content wins, and the https URL
        // only matters as the fallback.
        return (event.newsId != null && content.find(event.newsId) != null)
                || ContentPaths.isHttpsUrl(event.url);
    }

    /**
     * An event either opens the article written about it or its web page.
     */
    public static void openEvent(Activity activity, Snapshot snapshot, HomeContent content,
            HomeContent.Event event) {
        // When the id is absent or not found in content, the event's URL is tried; openUrl ignores
        // URLs that browserUrl rejects.
        NewsFeed.NewsItem linked = event.newsId == null ? null : content.find(event.newsId);
        if (linked != null) {
            ProjectsUi.showArticle(activity, snapshot, linked);
            return;
        }
        openUrl(activity, event.url);
    }

    /** A dialog listing the given events, with reminder bells for upcoming ones and openable rows. */
    public static void showOtherEvents(Activity activity, Snapshot snapshot, HomeContent content,
            List<HomeContent.Event> events, long now, BellHandler bellHandler) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_projects_events, null, false);
        ViewGroup list = view.findViewById(R.id.projects_events_list);
        // The dialog is created before the rows so that each row's click listener can capture it
        // and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.projects_events_other)
                .setView(view)
                .setPositiveButton(R.string.projects_close, null)
                .create();
        for (HomeContent.Event event : events) {
            View row = inflater.inflate(R.layout.item_projects_event_row, list, false);
            ((TextView) row.findViewById(R.id.projects_event_row_title)).setText(event.title);
            TextView time = row.findViewById(R.id.projects_event_row_time);
            boolean live = event.isLive(now);
            time.setText(eventTime(activity, event, now));
            // Only events that are not live get a bell, and its starting state comes from the
            // reminder stored for the event id.
            if (!live) {
                ReminderBellView bell = row.findViewById(R.id.projects_event_row_bell);
                bell.setVisibility(View.VISIBLE);
                bell.setSet(Reminders.isSet(activity, event.id), false);
                Press.attach(bell, Press.Style.ICON);
                // bellHandler must be non-null whenever any listed event is not live.
                bell.setOnClickListener(v -> bellHandler.onBell(bell, event));
            }
            if (eventOpens(content, event)) {
                // The same test as in eventOpens picks the icon: a caret for an in-app article, an
                // outward arrow for a web page.
                boolean inApp = event.newsId != null && content.find(event.newsId) != null;
                ImageView chevron = row.findViewById(R.id.projects_event_row_caret);
                chevron.setImageResource(
                        inApp ? R.drawable.projects_ic_caret_right : R.drawable.projects_ic_arrow_square_out);
                chevron.setVisibility(View.VISIBLE);
                row.setBackgroundResource(R.drawable.projects_row_ripple);
                Press.attach(row, Press.Style.ROW);
                row.setOnClickListener(v -> {
                    // The dialog is closed before the article sheet or browser opens, so the two
                    // do not stack.
                    dialog.dismiss();
                    openEvent(activity, snapshot, content, event);
                });
            }
            list.addView(row);
        }
        dialog.show();
    }

    public static void showArticle(Activity activity, Snapshot snapshot, NewsFeed.NewsItem raw) {
        // The item is localized before anything is read from it, so the category, text, links and
        // Minecraft flag all come from the localized version.
        NewsFeed.NewsItem item = localized(activity, raw);
        boolean minecraft = item.isMinecraft();
        // Only non-Minecraft articles are recorded as read.
        if (!minecraft) NewsSeenStore.markRead(activity, item);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_projects_news, null, false);

        bindCategory(view.findViewById(R.id.projects_article_category), item);
        ((TextView) view.findViewById(R.id.projects_article_date))
                .setText(date(activity, item.publishedAtMillis()));
        ((TextView) view.findViewById(R.id.projects_article_title)).setText(item.title);
        TextView body = view.findViewById(R.id.projects_article_body);
        // An empty body falls back to the summary. The movement method makes links in the rendered
        // text respond to taps.
        body.setText(MarkdownLite.render(item.body.isEmpty() ? item.summary : item.body));
        body.setMovementMethod(LinkMovementMethod.getInstance());

        TextView author = view.findViewById(R.id.projects_article_author);
        // Minecraft items credit their source; other articles show their author if they have one.
        if (minecraft) {
            author.setText(R.string.projects_minecraft_source);
            author.setVisibility(View.VISIBLE);
        } else if (item.author != null && !item.author.trim().isEmpty()) {
            author.setText(item.author.trim());
            author.setVisibility(View.VISIBLE);
        }

        CoverView cover = view.findViewById(R.id.projects_article_cover);
        cover.setMaxCoverHeight(activity.getResources().getDimensionPixelSize(R.dimen.projects_article_cover_max));
        cover.bind(snapshot, item, true);

        String showOnDiscord = item.sourceUrl();
        View discord = view.findViewById(R.id.projects_article_discord);
        // The Discord button appears only for non-Minecraft articles with an https source URL;
        // Minecraft items use that same URL for the action button instead.
        if (!minecraft && showOnDiscord != null && ContentPaths.isHttpsUrl(showOnDiscord)) {
            discord.setVisibility(View.VISIBLE);
            discord.setBackground(ChamferDrawable.secondary(activity));
            Press.attach(discord, Press.Style.BUTTON);
            discord.setOnClickListener(v -> openUrl(activity, showOnDiscord));
        }

        Button action = view.findViewById(R.id.projects_article_action);
        // The one-element array lets the call-to-action lambda reach the sheet that is only
        // created at the end of this method; holder[0] stays null until then.
        BottomPanel[] holder = new BottomPanel[1];
        if (minecraft) {
            if (showOnDiscord != null && ContentPaths.isHttpsUrl(showOnDiscord)) {
                articleAction(activity, action, activity.getString(R.string.projects_minecraft_read),
                        () -> openUrl(activity, showOnDiscord));
            }
        } else if (item.cta != null && item.cta.label != null && !item.cta.label.trim().isEmpty()) {
            if (ContentPaths.isHttpsUrl(item.cta.url)) {
                articleAction(activity, action, item.cta.label.trim(), () -> openUrl(activity, item.cta.url));
            } else if (item.cta.newsId != null) {
                // The target is looked up in the snapshot's content as of now. The identity check
                // ignores a call-to-action that resolves to this same item object.
                NewsFeed.NewsItem target = snapshot.home(System.currentTimeMillis()).find(item.cta.newsId);
                if (target != null && target != item) {
                    articleAction(activity, action, item.cta.label.trim(), () -> {
                        BottomPanel sheet = holder[0];
                        // The current sheet is dismissed before the linked article opens, so
                        // sheets do not pile up.
                        if (sheet != null) sheet.dismiss();
                        showArticle(activity, snapshot, target);
                    });
                }
            }
        }

        holder[0] = BottomPanel.of(activity, view, 0.92F);
        holder[0].show();
    }

    /**
     * Shared setup for the single action button: label, background, press feedback and click, then
     * made visible.
     */
    private static void articleAction(Activity activity, Button action, CharSequence label, Runnable onClick) {
        action.setText(label);
        action.setBackground(ChamferDrawable.secondary(activity));
        Press.attach(action, Press.Style.BUTTON);
        action.setOnClickListener(v -> onClick.run());
        action.setVisibility(View.VISIBLE);
    }

    public static void showError(Activity activity, int titleRes, int messageRes, String details) {
        // Shorthand for an error dialog with no retry.
        showError(activity, titleRes, messageRes, details, null);
    }

    /**
     * Error dialog. A null retry keeps the plain OK; otherwise Retry and Close take OK's place.
     * Non-empty details can be copied to the clipboard.
     */
    public static void showError(Activity activity, int titleRes, int messageRes, String details,
            Runnable retry) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes);
        // Without retry only OK is shown. With retry, Retry runs it and Close simply dismisses.
        if (retry == null) {
            dialog.setPositiveButton(android.R.string.ok, null);
        } else {
            dialog.setPositiveButton(R.string.projects_retry, (d, w) -> retry.run())
                    .setNegativeButton(R.string.projects_close, null);
        }
        // Copying is offered only for non-empty details, on the neutral button.
        if (details != null && !details.isEmpty()) {
            dialog.setNeutralButton(R.string.projects_copy_details, (d, w) -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                // The toast appears only when the clipboard service was available and the copy was
                // made.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Projects Launcher", details));
                    Toast.makeText(activity, R.string.projects_details_copied, Toast.LENGTH_SHORT).show();
                }
            });
        }
        dialog.show();
    }

}
