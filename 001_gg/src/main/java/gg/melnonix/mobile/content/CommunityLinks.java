package gg.melnonix.mobile.content;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The community and social links the launcher shows, one per fixed platform.
 *
 * <p>Discord comes from {@code links.discord}; the other platforms come from {@code links.custom}
 * when any custom entry names a known platform, and from the built-in defaults otherwise. A URL is
 * accepted only if it parses, is {@code https}, has a host, carries no userinfo and no control
 * character. Anything else is dropped and the entry removed from the list.</p>
 */
public final class CommunityLinks {

    /** One tappable link. */
    public static final class Link {

        public final Platform platform;
        public final String url;

        Link(Platform platform, String url) {
            this.platform = platform;
            this.url = url;
        }
    }

    /** The only platforms the launcher renders, in display order. */
    public enum Platform {
        WIKI("wiki", "Wiki", false, "https://wiki.launcher.example"),
        DISCORD("discord", "Discord", false, "https://launcher.example/discord"),
        FORUM("forum", "Forum", false, "https://forum.launcher.example"),
        INSTAGRAM("instagram", "Instagram", true, "https://www.instagram.com/examplestudio/"),
        TIKTOK("tiktok", "TikTok", true, "https://www.tiktok.com/@examplestudio"),
        YOUTUBE("youtube", "YouTube", true, "https://www.youtube.com/@examplestudio"),
        X("x", "X", true, null),
        TWITCH("twitch", "Twitch", true, null),
        KICK("kick", "Kick", true, null);

        public final String key; public final String label;
        public final boolean social; public final String defaultUrl;

        Platform(String key, String label, boolean social, String defaultUrl) {
            this.key = key; this.label = label;
            this.social = social; this.defaultUrl = defaultUrl;
        }

        static Platform of(LauncherConfig.CustomLink link) {
            if (link == null) return null;
            Platform byId = known(link.id);
            // The id wins over the icon. The icon is consulted only when the id names no known
            // platform.
            return byId != null ? byId : known(link.icon);
        }

        private static Platform known(String v) {
            if (v == null) return null;
            String canonical = v.trim().toLowerCase(Locale.ROOT);
            // "twitter" is accepted as an alias for X.
            if (canonical.equals("twitter")) return X;
            // Discord is excluded, so a custom entry can never supply the Discord link.
            for (Platform p : values()) if (p != DISCORD && p.key.equals(canonical)) return p;
            return null;
        }
    }

    private CommunityLinks() {}

    /** The links to show, in the fixed platform order. */
    public static List<Link> of(LauncherConfig.Links links) {
        List<LauncherConfig.CustomLink> rich =
            links == null || links.custom == null ? Collections.emptyList() : links.custom;
        // Once any custom entry names a known platform, no non-Discord defaults are used.
        // Platforms without a custom entry are then omitted.
        boolean richerGraph = rich.stream().anyMatch(l -> Platform.of(l) != null);
        List<Link> out = new ArrayList<>();
        for (Platform platform : Platform.values()) {
            String url = null;
            if (platform == Platform.DISCORD) {
                url = links == null ? null : links.discord;
                // Discord alone falls back to its default when the configured URL is rejected.
                if (!isCommunityUrl(url)) url = platform.defaultUrl;
            } else if (richerGraph) {
                for (LauncherConfig.CustomLink link : rich) {
                    // The first matching entry wins even if its URL is invalid. The platform is
                    // then omitted; later entries are not tried.
                    if (Platform.of(link) == platform) { url = link.url; break; }
                }
            } else url = platform.defaultUrl;

            // X, Twitch and Kick have no default, so they appear only through custom links.
            if (isCommunityUrl(url)) out.add(new Link(platform, url));
        }
        return out;
    }

    /** Whether a URL is a trimmed, control-free {@code https} URL with a host and no userinfo. */
    static boolean isCommunityUrl(String raw) {
        if (raw == null || raw.isEmpty() || !raw.startsWith("https://")) return false;
        // Surrounding whitespace rejects the URL rather than being trimmed.
        if (!raw.equals(raw.trim())) return false;
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isISOControl(raw.charAt(i))) return false;
        }
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme())
                && uri.getHost() != null && !uri.getHost().isEmpty()
                && uri.getRawUserInfo() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
