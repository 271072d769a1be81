package gg.melnonix.mobile.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import gg.melnonix.mobile.content.ContentPaths;

/**
 * A deliberately small markdown renderer.
 *
 * <p>Supports ATX headings, horizontal rules (dropped), "> " quote prefixes
 * (stripped), "-", "*" and "+" bullets, bold, italic, inline code, links to
 * https URLs and images (rendered as their alt text). Anything else is
 * rendered as plain text; this is not CommonMark.
 */
public final class MarkdownLite {

    /** Relative height of the gap line between two blocks. */
    private static final float GAP_BETWEEN_BLOCKS = 0.6f;
    /** Relative height of the gap line before a heading. */
    private static final float GAP_BEFORE_HEADING = 1.0f;
    /** Relative height of the gap line right after a heading. */
    private static final float GAP_AFTER_HEADING = 0.3f;

    private MarkdownLite() {
    }

    public static CharSequence render(String raw) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (raw == null) {
            return out;
        }
        // CRLF is replaced before a lone CR so each break yields one split. The -1 limit keeps
        // trailing empty lines, which the blank handling then drops.
        String[] lines = raw.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        boolean blankPending = false;
        boolean followsHeading = false;
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty()) {
                // A run of blank lines collapses into one gap; leading blanks
                // are dropped and trailing ones never produce output.
                if (out.length() > 0) {
                    blankPending = true;
                }
                continue;
            }
            // Horizontal rules are not rendered.
            if (l.matches("^(-{3,}|\\*{3,}|_{3,})$")) {
                continue;
            }
            // A heading needs 1 to 6 '#' followed by a space. "# A" is a heading, while "#A", a
            // lone "#" and seven '#' stay plain text.
            int heading = 0;
            while (heading < l.length() && heading < 6 && l.charAt(heading) == '#') {
                heading++;
            }
            boolean isHeading = heading > 0 && heading < l.length()
                    && l.charAt(heading) == ' ';
            if (out.length() > 0) {
                // Each block after the first starts on a new line. No newline goes before the
                // first block or after the last.
                out.append('\n');
                if (blankPending) {
                    // The blank line becomes a shortened line whose height
                    // depends on what it separates.
                    int gapAt = out.length();
                    out.append('\n');
                    // After a heading the short gap wins, even when the next block is also a
                    // heading.
                    float size = followsHeading ? GAP_AFTER_HEADING
                            : isHeading ? GAP_BEFORE_HEADING
                            : GAP_BETWEEN_BLOCKS;
                    out.setSpan(new RelativeSizeSpan(size), gapAt, out.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (isHeading) {
                int start = out.length();
                appendInline(out, l.substring(heading + 1).trim());
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Levels 1-2 are larger than levels 3-6.
                out.setSpan(new RelativeSizeSpan(heading <= 2 ? 1.2f : 1.08f),
                        start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Only one "> " is stripped, and a bullet inside a quote is still recognised, so
                // "> - a" renders as a bullet.
                if (l.startsWith("> ")) {
                    l = l.substring(2);
                }
                // Trimming has removed the space from a lone "- ", so the length check only admits
                // markers followed by text.
                if (l.length() > 2 && (l.startsWith("- ") || l.startsWith("* ") || l.startsWith("+ "))) {
                    out.append('\u2022');
                    out.append("  ");
                    appendInline(out, l.substring(2).trim());
                } else {
                    appendInline(out, l);
                }
            }
            blankPending = false;
            followsHeading = isHeading;
        }
        return out;
    }

    private static void appendInline(SpannableStringBuilder out, String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);

            // A backslash makes the next character literal.
            if (c == '\\' && i + 1 < text.length()) {
                // A backslash at the very end has no next character and is kept literally.
                out.append(text.charAt(i + 1));
                i += 2;
                continue;
            }

            String marker = text.startsWith("**", i) ? "**"
                    : text.startsWith("__", i) ? "__" : null;
            if (marker != null) {
                int close = text.indexOf(marker, i + 2);
                // The content must be non-empty, so "****" stays literal. An unclosed "**" is
                // retried as italic, which also fails, and the '*' stays text.
                if (close > i + 2) {
                    int start = out.length();
                    // Recursion lets bold hold italic, code or links. The inner text ends at the
                    // first matching closer, so bold cannot contain bold.
                    appendInline(out, text.substring(i + 2, close));
                    out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = close + 2;
                    continue;
                }
            }

            // Only '*' marks italic; a single '_' stays plain text.
            if (c == '*') {
                int close = text.indexOf('*', i + 1);
                if (close > i + 1) {
                    int start = out.length();
                    appendInline(out, text.substring(i + 1, close));
                    out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = close + 1;
                    continue;
                }
            }

            if (c == '`') {
                int close = text.indexOf('`', i + 1);
                if (close > i + 1) {
                    int start = out.length();
                    // Copied verbatim, so markers and backslashes inside backticks are not
                    // interpreted.
                    out.append(text, i + 1, close);
                    out.setSpan(new TypefaceSpan("monospace"), start, out.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = close + 1;
                    continue;
                }
            }

            // ![alt](url): the image itself is not shown, only its alt text.
            if (c == '!' && i + 1 < text.length() && text.charAt(i + 1) == '[') {
                int altClose = text.indexOf("](", i + 2);
                int urlClose = altClose < 0 ? -1 : text.indexOf(')', altClose + 2);
                // Example: "![logo](a.png)" renders "logo". The URL is dropped whatever its
                // scheme.
                if (altClose > i + 1 && urlClose > altClose) {
                    appendInline(out, text.substring(i + 2, altClose));
                    i = urlClose + 1;
                    continue;
                }
            }

            if (c == '[') {
                // The label ends at the first "](", so a label cannot itself contain "](".
                int labelEnd = text.indexOf("](", i + 1);
                int urlEnd = labelEnd < 0 ? -1 : text.indexOf(')', labelEnd + 2);
                if (labelEnd > i && urlEnd > labelEnd) {
                    String label = text.substring(i + 1, labelEnd);
                    // The URL runs to the first ')' after "](" and is trimmed before the https
                    // check.
                    String url = text.substring(labelEnd + 2, urlEnd).trim();
                    int start = out.length();
                    appendInline(out, label);
                    // Only https targets become tappable; others keep just the label.
                    if (ContentPaths.isHttpsUrl(url)) {
                        out.setSpan(new URLSpan(url), start, out.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    i = urlEnd + 1;
                    continue;
                }
            }

            out.append(c);
            i++;
        }
    }
}
