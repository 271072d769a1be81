/*
 * Binds the launcher configuration JSON into public fields, then reads the loosely typed parts by
 * hand so that bad entries are dropped instead of failing the whole document. parse lets
 * ContentJson fill the plain fields and the raw JsonElement holders, then checks the schema. It
 * derives events, custom links, the news feed, the recommended version and the feature flags from
 * those holders, and then nulls the holders. The derived fields are transient, which Gson skips,
 * so only parse sets them. Helpers check Discord links and Minecraft version strings for callers.
 */
package gg.melnonix.mobile.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Launcher configuration consumed by the app. */
public final class LauncherConfig {
    public int schema = 1;
    public String recommendedPack;
    public List<ServerEntry> servers;
    public Links links;
    public Maintenance maintenance;
    /**
     * The empty default means a config that was not built by parse still has a non-null list.
     */
    public transient List<EventCountdown> events = Collections.emptyList();
    public transient NewsFeedConfig newsFeed;
    public transient String recommendedMinecraftVersion;
    public transient boolean teamsFeature;
    public transient boolean friendsFeature;
    public transient boolean chatFeature;
    public transient boolean voiceFeature;
    public transient boolean phoneAfkFeature;
    public transient boolean socNextFeature;
    public transient boolean skinsFeature;
    /**
     * These raw holders capture the JSON by field name so parse can read them leniently; parse
     * clears them once it is done.
     */
    @SerializedName("events") JsonElement eventsJson;
    @SerializedName("newsFeed") JsonElement newsFeedJson;
    @SerializedName("recommendedMinecraftVersion") JsonElement recommendedMinecraftVersionJson;
    @SerializedName("features") JsonElement featuresJson;

    public static final class EventCountdown {
        public final String id;
        public final String title;
        public final long startsAt;
        public final long endsAt;
        public final String url;
        public final String newsId;
        public final int priority;
        public final boolean hidden;
        public final boolean join;

        public EventCountdown(String id, String title, long startsAt, long endsAt,
                              String url, String newsId, int priority, boolean hidden) {
            // The eight-argument form sets join to false.
            this(id, title, startsAt, endsAt, url, newsId, priority, hidden, false);
        }

        public EventCountdown(String id, String title, long startsAt, long endsAt,
                              String url, String newsId, int priority, boolean hidden,
                              boolean join) {
            this.id = id;
            this.title = title;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.url = url;
            this.newsId = newsId;
            this.priority = priority;
            this.hidden = hidden;
            this.join = join;
        }

        static EventCountdown read(JsonElement element) throws JsonFields.Unreadable {
            JsonObject source = JsonFields.object(element, "event");
            // id, title and both timestamps are required. priority defaults to 0 and must fit in
            // an int, so the cast cannot truncate it. hidden and join default to false.
            return new EventCountdown(
                    JsonFields.requiredString(source, "id"),
                    JsonFields.requiredString(source, "title"),
                    JsonFields.requiredTimestamp(source, "startsAt"),
                    JsonFields.requiredTimestamp(source, "endsAt"),
                    JsonFields.optionalString(source, "url"),
                    JsonFields.optionalString(source, "newsId"),
                    (int) JsonFields.defaultInteger(source, "priority", 0L,
                            Integer.MIN_VALUE, Integer.MAX_VALUE),
                    JsonFields.defaultBoolean(source, "hidden", false),
                    JsonFields.defaultBoolean(source, "join", false));
        }
    }

    public static final class ServerEntry {
        public String id;
        public String name;
        public String address;
        public Integer port;
        public boolean featured;
    }

    public static final class Links {
        public String store;
        public String discord;
        public String website;
        public String support;
        @SerializedName("custom") JsonElement customJson;
        public transient List<CustomLink> custom = Collections.emptyList();
    }

    public static final class CustomLink {
        public final String id;
        public final String label;
        public final String url;
        public final String icon;

        public CustomLink(String id, String label, String url, String icon) {
            this.id = id; this.label = label; this.url = url; this.icon = icon;
        }

        static List<CustomLink> readAll(JsonElement element) {
            // A null or non-array value gives an empty list. Each element must be an object with
            // string id, label and url, while icon is optional. The returned list is unmodifiable.
            if (element == null || !element.isJsonArray()) return Collections.emptyList();
            List<CustomLink> links = new ArrayList<>();
            for (JsonElement value : element.getAsJsonArray()) {
                try {
                    JsonObject source = JsonFields.object(value, "link");
                    links.add(new CustomLink(
                            JsonFields.requiredString(source, "id"),
                            JsonFields.requiredString(source, "label"),
                            JsonFields.requiredString(source, "url"),
                            JsonFields.optionalString(source, "icon")));
                } catch (JsonFields.Unreadable ignored) {
                    // Invalid links are skipped.
                }
            }
            return Collections.unmodifiableList(links);
        }
    }

    public static final class Maintenance {
        public boolean enabled;
        public String title;
        public String message;
        public String until;

        /**
         * Example: enabled with an unparsable until gives true. The comparison is strict, so when
         * nowMillis equals the end, maintenance is already inactive.
         */
        public boolean isActive(long nowMillis) {
            if (!enabled) return false;
            Long end = until == null ? null : Rfc3339.parse(until);
            // A missing or unparsable deadline keeps maintenance active.
            return end == null || nowMillis < end;
        }
    }

    public static LauncherConfig parse(byte[] json) throws ContentException {
        LauncherConfig config = ContentJson.parse(
                json, LauncherConfig.class, "launcher config");
        // Schema 1 is the only expected value here.
        ContentJson.checkSchema("launcher config", config.schema, 1);
        // Later code can assume servers is non-null.
        if (config.servers == null) config.servers = new ArrayList<>();
        List<EventCountdown> events = new ArrayList<>();
        // A non-array events value yields an empty list. Each unreadable entry is skipped on its
        // own, so one bad event does not hide the others.
        if (config.eventsJson != null && config.eventsJson.isJsonArray()) {
            for (JsonElement value : config.eventsJson.getAsJsonArray()) {
                try {
                    events.add(EventCountdown.read(value));
                } catch (JsonFields.Unreadable ignored) {}
            }
        }
        config.events = Collections.unmodifiableList(events);
        if (config.links != null) {
            config.links.custom = CustomLink.readAll(config.links.customJson);
            // Cleared after use, like the holders at the end of parse.
            config.links.customJson = null;
        }
        config.newsFeed = NewsFeedConfig.read(config.newsFeedJson);
        // Only a JSON string is accepted, so a number such as 1.21 gives null and
        // recommendedMinecraft then falls back.
        config.recommendedMinecraftVersion = config.recommendedMinecraftVersionJson != null
                && config.recommendedMinecraftVersionJson.isJsonPrimitive()
                && config.recommendedMinecraftVersionJson.getAsJsonPrimitive().isString()
                ? config.recommendedMinecraftVersionJson.getAsString() : null;
        JsonObject features = config.featuresJson != null
                && config.featuresJson.isJsonObject()
                ? config.featuresJson.getAsJsonObject() : null;
        // friends is a master switch: teams, chat, voice, socNext and skins are true only when
        // friends is also true, while phoneAfk stands alone. Example: {"chat":true} alone leaves
        // chatFeature false.
        config.friendsFeature = isTrue(features, "friends");
        config.teamsFeature = config.friendsFeature && isTrue(features, "teams");
        config.chatFeature = config.friendsFeature && isTrue(features, "chat");
        config.voiceFeature = config.friendsFeature && isTrue(features, "voice");
        config.phoneAfkFeature = isTrue(features, "phoneAfk");
        config.socNextFeature = config.friendsFeature && isTrue(features, "socNext");
        config.skinsFeature = config.friendsFeature && isTrue(features, "skins");
        config.eventsJson = null;
        config.newsFeedJson = null;
        config.recommendedMinecraftVersionJson = null;
        config.featuresJson = null;
        return config;
    }

    private static boolean isTrue(JsonObject features, String field) {
        // Only a literal JSON true counts. The string "true", the number 1, a missing key or a
        // missing features object all give false.
        if (features == null) return false;
        JsonElement value = features.get(field);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    /** Returns the Discord link when it is an HTTPS URL, otherwise null. */
    public String discordUrl() {
        return links != null && ContentPaths.isHttpsUrl(links.discord)
                ? links.discord : null;
    }

    public String recommendedMinecraft() {
        // Returns the configured version only when it passes isValidMinecraftVersion, and the
        // fixed fallback otherwise.
        return isValidMinecraftVersion(recommendedMinecraftVersion)
                ? recommendedMinecraftVersion : "26.1.2";
    }

    public static boolean isValidMinecraftVersion(String value) {
        // Length is measured in UTF-8 bytes and must be 1 to 32 inclusive.
        if (value == null
                || value.getBytes(StandardCharsets.UTF_8).length < 1
                || value.getBytes(StandardCharsets.UTF_8).length > 32) {
            return false;
        }
        // Walks by code point and rejects whitespace, control and surrogate code points.
        // codePointAt returns an unpaired surrogate as itself, so a lone half fails. Example:
        // "1.21.4" passes, while "1.21 pre" fails at the space.
        for (int index = 0; index < value.length();) {
            int code = value.codePointAt(index);
            if (ContentText.isWhitespace(code)
                    || ContentText.isControl(code)
                    || code >= 0xd800 && code <= 0xdfff) {
                return false;
            }
            index += Character.charCount(code);
        }
        return true;
    }
}
