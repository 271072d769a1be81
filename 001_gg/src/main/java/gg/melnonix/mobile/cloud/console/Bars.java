package gg.melnonix.mobile.cloud.console;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.cloud.inventory.InvText;
import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the client should show on its native chrome: the action bar, the title band
 * and the boss bars. Every part is optional, so a missing object is just the empty set.
 *
 * <p>The reader works on a plain JsonObject and holds no Android types.</p>
 */
public final class Bars {
    /** Most boss bars kept from one payload. */
    public static final int MAX_BOSS = 4;

    public static final class Boss {
        public final String id;
        public final String text;
        public final float progress;
        public final String color;

        Boss(String id, String text, float progress, String color) {
            this.id = id;
            this.text = text;
            this.progress = progress;
            this.color = color;
        }
    }

    public final String actionbar;
    public final long actionbarUntil;
    public final String title;
    public final String subtitle;
    public final long titleUntil;
    public final List<Boss> boss;

    public Bars(String actionbar, long actionbarUntil, String title, String subtitle,
                long titleUntil, List<Boss> boss) {
        this.actionbar = actionbar;
        this.actionbarUntil = actionbarUntil;
        this.title = title;
        this.subtitle = subtitle;
        this.titleUntil = titleUntil;
        // An unmodifiable view over the given list; read always passes a fresh list of its own.
        this.boss = Collections.unmodifiableList(boss);
    }

    /** Nothing to show. */
    public static Bars none() {
        return new Bars(null, 0, null, null, 0, Collections.<Boss>emptyList());
    }

    /** Cleans the text and bounds its length to 120 characters, ending a cut one with an ellipsis. */
    private static String clean(String text) {
        String stripped = InvText.cleanText(text);
        // A cut string stays at exactly 120 characters: 119 kept plus the ellipsis, so 200
        // characters become 119 and "…".
        return stripped.length() <= 120 ? stripped : stripped.substring(0, 119) + "…";
    }

    /** Reads the action bar, title and boss bars from a payload object. */
    public static Bars read(JsonObject cloud) {
        String actionbar = null;
        long actionbarUntil = 0;
        JsonObject ab = Json.obj(cloud, "actionbar");
        if (ab != null) {
            String text = clean(Json.str(ab, "text", ""));
            // Text that cleans down to nothing means no action bar, and its deadline then stays 0.
            if (!text.isEmpty()) {
                actionbar = text;
                actionbarUntil = Json.num(ab, "untilMs", 0L);
            }
        }

        String title = null;
        String subtitle = null;
        long titleUntil = 0;
        JsonObject ti = Json.obj(cloud, "title");
        if (ti != null) {
            String t = clean(Json.str(ti, "text", ""));
            String s = clean(Json.str(ti, "subtitle", ""));
            // The band shows if either part has text; an empty part is stored as null, not as an
            // empty string.
            if (!t.isEmpty() || !s.isEmpty()) {
                title = t.isEmpty() ? null : t;
                subtitle = s.isEmpty() ? null : s;
                titleUntil = Json.num(ti, "untilMs", 0L);
            }
        }

        List<Boss> boss = new ArrayList<>();
        JsonElement bossEl = cloud == null ? null : cloud.get("boss");
        if (bossEl != null && bossEl.isJsonArray()) {
            for (JsonElement it : bossEl.getAsJsonArray()) {
                if (!it.isJsonObject()) continue;
                JsonObject o = it.getAsJsonObject();
                String text = clean(Json.str(o, "text", ""));
                double p;
                // A missing or non-primitive progress reads as 0; a string that is not a number
                // throws out of read.
                if (o.has("progress") && o.get("progress").isJsonPrimitive()) {
                    p = o.get("progress").getAsDouble();
                } else {
                    p = 0;
                }
                // Math.min and Math.max pass NaN through, so it has to become 0 before the clamp.
                if (Double.isNaN(p)) p = 0;
                // The default id is the bar's position among those kept, "0" for the first.
                // Progress is clamped to 0..1, so 1.7 becomes 1.
                boss.add(new Boss(Json.str(o, "id", String.valueOf(boss.size())), text,
                        (float) Math.max(0, Math.min(1, p)), Json.str(o, "color", "white")));
                // Checked after adding, so at most MAX_BOSS bars are kept and later entries are
                // ignored.
                if (boss.size() >= MAX_BOSS) break;
            }
        }
        return new Bars(actionbar, actionbarUntil, title, subtitle, titleUntil, boss);
    }

    /** The action-bar text to show {@code now}, or null once its deadline has passed. */
    public String actionbarAt(long nowMs) {
        // An untilMs of 0 means no deadline; otherwise the text is gone from the deadline
        // millisecond on.
        return actionbar != null && (actionbarUntil == 0 || nowMs < actionbarUntil) ? actionbar : null;
    }

    /** Whether the title band should be up {@code now}. */
    public boolean titleShows(long nowMs) {
        return (title != null || subtitle != null) && (titleUntil == 0 || nowMs < titleUntil);
    }

    /** True when there is nothing to render. */
    public boolean empty(long nowMs) {
        return actionbarAt(nowMs) == null && !titleShows(nowMs) && boss.isEmpty();
    }

    /** The next deadline of the action bar or title after {@code nowMs}, or 0 if there is none. */
    public long nextChange(long nowMs) {
        long next = 0;
        if (actionbarAt(nowMs) != null && actionbarUntil > nowMs) next = actionbarUntil;
        // Picks the earlier of the two future deadlines. Boss bars have none, so they never
        // produce a change time.
        if (titleShows(nowMs) && titleUntil > nowMs && (next == 0 || titleUntil < next)) {
            next = titleUntil;
        }
        return next;
    }
}
