package gg.melnonix.mobile.controls;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the "Loading N mods:" listing in a game log as it streams in, and reads out the listed
 * mod ids.
 *
 * <p>Line oriented and bounded: no line is buffered past {@link #MAX_LINE} chars.
 */
public final class LoadedMods {

    /** Caps the fragment a line carries between feed() calls, so a broken header cannot grow. */
    private static final int CARRY = 64;

    /** Longest line buffered; the rest of a longer line is dropped. */
    private static final int MAX_LINE = 64 * 1024;

    /**
     * "\b" requires "Loading" to start a word. "mods?" also accepts "Loading 1 mod:". Group 1 is
     * the announced count.
     */
    private static final Pattern HEADER =
            Pattern.compile("\\bLoading (\\d+) mods?:");

    /** One listing entry: a tab, then "-", "|--" or "\--", then the id and its version. */
    private static final Pattern ENTRY =
            Pattern.compile("\\t[ \\t]*(?:-|[|\\\\]--)[ \\t]+([A-Za-z0-9_.\\-]+)[ \\t]+\\S+");

    /** What opens the next event, so the listing can close before the line it is glued to ends. */
    private static final Pattern NEXT_EVENT =
            Pattern.compile("\\[\\d{2}:\\d{2}:\\d{2}\\] \\[");

    /** Banners that show a mod loader is running. */
    private static final String[] LOADER_MARKERS = {
            "with Fabric Loader", "Fabric Loader ", "Quilt Loader",
            "ModLauncher", "Forge Mod Loader", "/FML", "fml.", "NeoForge"};

    /** Lines that show the game itself has started. */
    private static final String[] MINECRAFT_MARKERS = {
            "[Render thread/", "[Client thread/", "Setting user:", "Backend library:",
            "LWJGL Version"};

    private final StringBuilder partial = new StringBuilder();
    private final Set<String> ids = new LinkedHashSet<>();

    private boolean listing;
    /** null until finished, or when no complete listing was read. */
    private Set<String> result;
    private boolean sawLoader;
    private boolean finished;
    /**
     * -1 means the count is unknown, and complete() then skips the size check.
     */
    private int expected = -1;
    /** The tail of a line whose "Loading N mods:" text may not be all here yet. */
    private String carry = "";

    /** Returns true once parsing has finished. */
    public synchronized boolean feed(final String data) {
        // Once finished, any further input is ignored and true is returned.
        if (finished || data == null || data.isEmpty()) {
            return finished;
        }
        int lineStart = 0;
        // Scanning stops as soon as parsing finishes, so the rest of data is never read.
        for (int i = 0; i < data.length() && !finished; i++) {
            if (data.charAt(i) != '\n') {
                continue;
            }
            append(data, lineStart, i);
            line(partial.toString(), true);
            partial.setLength(0);
            lineStart = i + 1;
        }
        if (finished) {
            return true;
        }
        append(data, lineStart, data.length());
        // While a listing is open, an unterminated tail is kept until its newline or the next
        // event arrives.
        if (listing && !NEXT_EVENT.matcher(partial).find()) {
            return finished;
        }
        // Outside a listing, an unterminated tail is handled now as a partial line. Its last CARRY
        // chars survive for a header check on the next call.
        line(partial.toString(), false);
        partial.setLength(0);
        return finished;
    }

    private void append(final String data, final int from, final int to) {
        final int room = MAX_LINE - partial.length();
        if (room <= 0) {
            return;                                       // line past MAX_LINE: the rest is dropped
        }
        partial.append(data, from, Math.min(to, from + room));
    }

    private void line(String buffered, final boolean terminated) {
        if (buffered.endsWith("\r")) {                    // CRLF line ending
            buffered = buffered.substring(0, buffered.length() - 1);
        }
        if (listing) {
            list(buffered);
            return;
        }
        final String previous = carry;
        final String glued = previous.isEmpty() ? buffered : (previous + buffered);
        // Only a partial line leaves a carry. A 100-char glued fragment keeps chars 36 to 99.
        carry = terminated ? "" : glued.substring(Math.max(0, glued.length() - CARRY));
        // The line alone is searched first. Only when that fails and a carry exists is the carried
        // tail plus the line searched.
        Matcher header = HEADER.matcher(buffered);
        if (!header.find()) {
            // The header may be split across reads: look again with the carried tail in front.
            header = previous.isEmpty() ? null : HEADER.matcher(glued);
            if (header != null && !header.find()) {
                buffered = glued;
                header = null;
            } else {
                buffered = glued;
            }
        }
        if (header != null) {
            listing = true;
            sawLoader = true;
            // Clearing the carry stops the old tail from being glued in front of listing lines.
            carry = "";
            try {
                expected = Integer.parseInt(header.group(1));
            } catch (final NumberFormatException ignored) {
                // a digit run too long for an int
                expected = -1;
            }
            // Entries may follow the header on the same line.
            list(buffered.substring(header.end()));
            return;
        }
        // Markers are checked on the glued text, so a banner split across reads is still seen.
        if (containsAny(glued, LOADER_MARKERS)) {
            sawLoader = true;
        }
        if (containsAny(glued, MINECRAFT_MARKERS)) {
            // If the game starts before any listing, no loader yields an empty set. A loader that
            // was seen but never listed yields null.
            finish(sawLoader ? null : Collections.<String>emptySet());
        }
    }

    private void list(final String text) {
        final Matcher event = NEXT_EVENT.matcher(text);
        // The listing ends where the next timestamped event starts. Entries after that point are
        // ignored.
        final int scanEnd = event.find() ? event.start() : text.length();
        final Matcher entry = ENTRY.matcher(text);
        entry.region(0, scanEnd);
        while (entry.find()) {
            // Ids are lowercased. The set drops duplicates and keeps first-seen order.
            ids.add(entry.group(1).toLowerCase(Locale.ROOT));
        }
        if (scanEnd < text.length()) {
            // This finishes only once the next event appears. A listing without both required ids,
            // or with fewer than announced, yields null.
            finish(complete() ? ids : null);
        }
    }

    private boolean complete() {
        // Both the loader and the game must be listed, and at least the announced count.
        return ids.contains("fabricloader") && ids.contains("minecraft")
                && (expected < 0 || ids.size() >= expected);
    }

    private void finish(final Set<String> mods) {
        finished = true;
        // The copy keeps later additions to ids out of the returned set.
        result = mods == null ? null : Collections.unmodifiableSet(new LinkedHashSet<>(mods));
        partial.setLength(0);
        carry = "";
    }

    public synchronized boolean finished() {
        return finished;
    }

    /**
     * The listed ids; empty when the game started without any mod loader; null when no complete
     * listing was read, or parsing has not finished yet.
     */
    public synchronized Set<String> mods() {
        return result;
    }

    private static boolean containsAny(final String haystack, final String[] needles) {
        for (final String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
