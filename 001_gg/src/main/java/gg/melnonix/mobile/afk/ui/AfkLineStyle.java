package gg.melnonix.mobile.afk.ui;

import gg.melnonix.mobile.afk.api.AfkLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns an AFK line's spans into runs of colour and text style for drawing.
 */
public final class AfkLineStyle
{
    /** The most runs one line may paint. */
    public static final int MAX_RUNS = 64;

    /**
     * One run of a line. {@code start} and {@code end} are offsets into the
     * line's text; the rest is what to draw them with.
     */
    public static final class Run
    {
        public final int start;
        public final int end;
        /** From {@link ConsoleColors#readable}; -1 when only the text style applies. */
        public final int color;
        public final boolean bold;
        public final boolean italic;
        public final boolean underlined;
        public final boolean strikethrough;

        Run(int start, int end, int color, int style) {
            this.start = start;
            this.end = end;
            this.color = color;
            // Bits 1, 2, 4 and 8 map to bold, italic, underline and strikethrough.
            this.bold = (style & 1) != 0;
            this.italic = (style & 2) != 0;
            this.underlined = (style & 4) != 0;
            this.strikethrough = (style & 8) != 0;
        }

        @Override
        public String toString() {
            // Example: 0 to 5, colour 0xff0000, bold gives "0-5#ff0000b".
            return start + "-" + end
                    + (color == -1 ? "" : String.format("#%06x", color))
                    + (bold ? "b" : "") + (italic ? "i" : "")
                    + (underlined ? "u" : "") + (strikethrough ? "s" : "");
        }
    }

    private AfkLineStyle() {}

    /**
     * The runs in {@code line}'s text, in order, capped at {@link #MAX_RUNS}.
     * Empty when the line has no spans or no text.
     */
    public static List<Run> runs(AfkLine line) {
        if (line.spans.isEmpty() || line.text.isEmpty()) return Collections.emptyList();
        int length = line.text.length();

        List<Run> out = new ArrayList<>();
        int cursor = 0;
        for (AfkLine.Span span : line.spans) {
            // The cap counts only emitted runs. Skipped spans do not use it up.
            if (out.size() >= MAX_RUNS) break;
            if (span == null) continue;

            // cursor keeps runs ordered and non-overlapping. Example: spans 0-10 then 5-12 give
            // runs 0-10 and 10-12.
            int start = Math.max(cursor, Math.max(0, span.start));
            int end = Math.min(length, span.end);
            if (end <= start) continue;

            // A run may not split a surrogate pair.
            if (start > 0 && start < length
                    && Character.isLowSurrogate(line.text.charAt(start))
                    && Character.isHighSurrogate(line.text.charAt(start - 1))) {
                // Moving past the low half keeps the pair inside a single run.
                start += 1;
            }
            if (end < length && end > 0
                    && Character.isLowSurrogate(line.text.charAt(end))
                    && Character.isHighSurrogate(line.text.charAt(end - 1))) {
                // end is below length here, so the extension stays in bounds.
                end += 1;
            }
            // Shifting start can empty the run.
            if (end <= start) continue;

            // Low four bits: bold, italic, underline, strikethrough.
            int emphasis = span.style & 0xf;
            // Any negative colour means no colour.
            int color = span.color == -1
                    || span.color < 0
                    ? -1
                    : ConsoleColors.readable(span.color);

            // No colour and no emphasis: nothing to draw.
            if (color == -1 && emphasis == 0) {
                // cursor still advances, so later overlapping spans cannot restyle this plain
                // range.
                cursor = end;
                continue;
            }

            out.add(new Run(start, end, color, emphasis));
            cursor = end;
        }
        return out;
    }
}
