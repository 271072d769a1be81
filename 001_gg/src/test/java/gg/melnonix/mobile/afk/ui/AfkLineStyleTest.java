/*
 * Checks AfkLineStyle.runs and ConsoleColors directly on one chat line whose three spans overlap,
 * with no activity involved.
 */
package gg.melnonix.mobile.afk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gg.melnonix.mobile.afk.api.AfkLine;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Server colours on the dark console: runs in order, dark colours lightened to read, light ones kept. */
public class AfkLineStyleTest {
    @Test
    public void runsAreOrderedAndReadable() {
        // Spans are 0 to 9 dark blue, 5 to 19 white with flag 1, and 0 to 4 with colour -1. The
        // expected runs start at 0 and 9, so the -1 span adds no run of its own and the white run
        // begins where the blue one ends.
        AfkLine line = new AfkLine("a1", 1, 0, AfkLine.Kind.CHAT, "dark blue and white", Arrays.asList(
                new AfkLine.Span(0, 9, 0x0000AA, 0),
                new AfkLine.Span(5, 19, 0xFFFFFF, 1),
                new AfkLine.Span(0, 4, -1, 0)), null, false);
        List<AfkLineStyle.Run> runs = AfkLineStyle.runs(line);
        assertEquals(2, runs.size());
        assertEquals(0, runs.get(0).start);
        assertEquals(9, runs.get(1).start);
        assertTrue(ConsoleColors.luminance(runs.get(0).color) >= ConsoleColors.MIN_LUMINANCE);
        assertEquals(0xFFFFFF, runs.get(1).color);
        assertTrue(runs.get(1).bold);
        // A colour already bright enough passes through unchanged, while black is raised to at
        // least MIN_LUMINANCE.
        assertEquals(0x55FF55, ConsoleColors.readable(0x55FF55));
        assertTrue(ConsoleColors.luminance(ConsoleColors.readable(0x000000)) >= ConsoleColors.MIN_LUMINANCE);
    }
}
