package gg.melnonix.mobile.content;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Extracts bullet and numbered lines from news markdown as plain text,
 * without converting markdown to HTML.
 */
public final class NewsText {
    /**
     * A list marker is -, * or +, or digits followed by . or ), then whitespace; "12) Foo" becomes
     * "Foo".
     */
    private static final Pattern BULLET = Pattern.compile("^([-*+]|[0-9]+[.)])\\s+");
    private static final Pattern LINK = Pattern.compile("!?\\[([^\\]]*)\\]\\([^)]*\\)");
    /**
     * Strips every *, _ and ` character, including ones inside words, so "snake_case" becomes
     * "snakecase".
     */
    private static final Pattern EMPHASIS = Pattern.compile("[*_`]");

    private NewsText() {}

    /** Plain text from bullet and numbered lists, in source order, capped to limit. */
    public static List<String> highlights(String body, int limit) {
        List<String> out = new ArrayList<>();
        if (body == null) return out;
        for (String line : body.split("\r?\n")) {
            // The limit counts lines before duplicates are dropped, so the result can hold fewer
            // than limit; a limit of zero or less yields an empty list.
            if (out.size() >= limit) break;
            String trimmed = ContentText.trim(line);
            if (!BULLET.matcher(trimmed).find()) continue;
            String without = BULLET.matcher(trimmed).replaceFirst("");
            // Prefer labels over URLs in markdown links.
            String labels = LINK.matcher(without).replaceAll("$1");
            String plain = ContentText.trim(EMPHASIS.matcher(labels).replaceAll(""));
            if (!plain.isEmpty()) out.add(plain);
        }
        // Drops repeated lines and keeps each one at its first position.
        return new ArrayList<>(new LinkedHashSet<>(out));
    }

    /** Highlights, or the summary when the markdown has no list lines. */
    public static List<String> newsHighlights(String body, String summary, int limit) {
        List<String> list = highlights(body, limit);
        if (!list.isEmpty()) return list;
        List<String> fallback = new ArrayList<>();
        String s = summary;
        if (s != null && !ContentText.isBlank(s)) fallback.add(ContentText.trim(s));
        return fallback;
    }
}
