/*
 * Turns game stdout into a coarse presence status: playing, singleplayer, or a named public
 * server. linesThatMatter splits raw chunks, and observe handles each line in turn: messageOf
 * strips the log prefix, maySignal filters the message, signal classifies it, and the result is
 * mapped to a Status. serverLabel and publicLabel turn a host and port into a label, or into null
 * for local or malformed targets, which keeps the status at PLAYING. Each instance holds the last
 * status and a one-shot label from the launch join target, and both change without locking.
 */
package gg.melnonix.mobile.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Locally observed Minecraft presence and a conservative server label.
 *
 * <p>Local/LAN and malformed targets are not advertised.
 */
public final class GameActivity {

    /**
     * Immutable status value whose equals and hashCode cover both fields, so observe can tell an
     * unchanged status from a new one. The shared constants carry a null host.
     */
    public static final class Status {
        public enum Where { PLAYING, SERVER, SINGLEPLAYER }

        public static final Status PLAYING = new Status(Where.PLAYING, null);
        public static final Status SINGLEPLAYER = new Status(Where.SINGLEPLAYER, null);

        public final Where where;
        public final String host;

        public static Status server(String host) {
            return new Status(Where.SERVER, host);
        }

        private Status(Where where, String host) {
            this.where = where;
            this.host = host;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Status)) return false;
            Status s = (Status) other;
            return where == s.where && (host == null ? s.host == null : host.equals(s.host));
        }

        @Override
        public int hashCode() {
            return where.hashCode() * 31 + (host == null ? 0 : host.hashCode());
        }

        @Override
        public String toString() {
            return host == null ? where.toString() : where + ":" + host;
        }
    }

    /**
     * The game's default server port, which labels leave out, so port 25565 yields the bare host.
     */
    private static final int DEFAULT_PORT = 25565;
    /**
     * Message prefixes shared by mayMatter, maySignal and signal, so a change here moves all three
     * filters together.
     */
    private static final String CONNECTING = "Connecting to ";
    private static final String INTEGRATED = "Starting integrated minecraft server";
    private static final String STOPPING = "Stopping server";
    private static final String FAILED = "Couldn't connect to server";

    /**
     * Label from the launch join target, or null. The first CONNECTING signal uses it instead of
     * the logged host, and CONNECTING or SINGLEPLAYER clears it, while MENU leaves it in place.
     */
    private String mQuickPlay;
    private Status mStatus = Status.PLAYING;

    /**
     * One classified log message; host and port are set only for CONNECTING and are otherwise null
     * and 0.
     */
    static final class Signal {
        enum Kind { CONNECTING, SINGLEPLAYER, MENU }

        final Kind kind;
        final String host;
        final int port;

        Signal(Kind kind, String host, int port) {
            this.kind = kind;
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Returns the Minecraft log body after the time, thread/level and optional
     * source prefixes, or the trimmed line when those don't match.
     */
    static String messageOf(String line) {
        String s = line.trim();
        if (!s.startsWith("[")) return s;
        int firstEnd = s.indexOf(']');
        if (firstEnd < 0) return s;
        int i = skipSpaces(s, firstEnd + 1);
        if (i >= s.length() || s.charAt(i) != '[') return s;
        int levelEnd = s.indexOf(']', i);
        // The second bracket must hold a slash, as in thread/LEVEL; without one the line is not
        // treated as prefixed and comes back whole.
        if (levelEnd < 0 || s.substring(i, levelEnd).indexOf('/') < 0) return s;
        i = levelEnd + 1;
        // The common form [time] [thread/LEVEL]: message returns the text after the colon and any
        // spaces.
        if (i < s.length() && s.charAt(i) == ':') {
            return s.substring(skipSpaces(s, i + 1));
        }
        i = skipSpaces(s, i);
        // A bracketed source counts only when a colon follows its closing bracket directly;
        // otherwise the whole trimmed line is kept.
        if (i < s.length() && s.charAt(i) == '[') {
            int sourceEnd = s.indexOf(']', i);
            if (sourceEnd > 0 && sourceEnd + 1 < s.length() && s.charAt(sourceEnd + 1) == ':') {
                return s.substring(skipSpaces(s, sourceEnd + 2));
            }
            return s;
        } else if (i < s.length() && s.charAt(i) == '(') {
            // A parenthesized source is stripped with or without a following colon as long as it
            // closes; an unclosed one falls through, and the text from the parenthesis on is
            // returned.
            int sourceEnd = s.indexOf(')', i);
            if (sourceEnd > 0 && sourceEnd + 1 < s.length() && s.charAt(sourceEnd + 1) == ':') {
                return s.substring(skipSpaces(s, sourceEnd + 2));
            }
            if (sourceEnd > 0) return s.substring(skipSpaces(s, sourceEnd + 1));
        }
        return s.substring(skipSpaces(s, i));
    }

    /**
     * Returns the first index at or after start that isn't an ASCII space, possibly
     * value.length(), in which case the caller's substring is empty.
     */
    private static int skipSpaces(String value, int start) {
        int i = start;
        while (i < value.length() && value.charAt(i) == ' ') i++;
        return i;
    }

    /** Cheap predicate used before parsing a log message. */
    public static boolean maySignal(String line) {
        String s = line.trim();
        return s.startsWith(CONNECTING) || s.startsWith(INTEGRATED)
                || s.startsWith(STOPPING) || s.startsWith(FAILED);
    }

    static Signal signal(String line) {
        String s = line.trim();
        if (s.startsWith(CONNECTING)) {
            String target = s.substring(CONNECTING.length());
            // Splits at the last comma-space, so Connecting to host, 25566 gives host host and
            // port 25566.
            int comma = target.lastIndexOf(", ");
            if (comma < 0) return null;
            String host = target.substring(0, comma).trim();
            String port = target.substring(comma + 2).trim();
            // The regex allows at most 99999, which keeps parseInt from overflowing; the next
            // check drops anything above 65535.
            if (host.isEmpty() || !port.matches("[0-9]{1,5}")) return null;
            int p = Integer.parseInt(port);
            return p <= 65535 ? new Signal(Signal.Kind.CONNECTING, host, p) : null;
        }
        if (s.startsWith(INTEGRATED)) return new Signal(Signal.Kind.SINGLEPLAYER, null, 0);
        // Stopping must match exactly while the failure text is only a prefix, so longer stopping
        // messages give null.
        if (s.equals(STOPPING) || s.startsWith(FAILED)) {
            return new Signal(Signal.Kind.MENU, null, 0);
        }
        return null;
    }

    /** Validates a public host and port and returns their label, or null for local or malformed targets. */
    public static String serverLabel(String raw, int port) {
        if (raw == null) return null;
        // Brackets and trailing dots are stripped repeatedly, so [host] and host.. both reduce to
        // host.
        String host = raw.trim();
        while (host.startsWith("[")) host = host.substring(1);
        while (host.endsWith("]")) host = host.substring(0, host.length() - 1);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        host = host.toLowerCase(Locale.ROOT);
        // A colon that remains means an IPv6 literal or a stray port, and such targets are never
        // labelled.
        if (host.indexOf(':') >= 0) return null;

        // A dotted quad is judged by its octets, an out-of-range numeric quad is rejected, and
        // anything else is judged as a host name.
        int[] octets = ipv4(host);
        if (octets != null) {
            if (localIpv4(octets)) return null;
        } else if (host.equals("localhost") || host.matches("[0-9]+(\\.[0-9]+){3}")
                || !validHostName(host)) {
            return null;
        }
        if (port <= 0 || port > 65535) return null;
        return port == DEFAULT_PORT ? host : host + ":" + port;
    }

    private static int[] ipv4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return null;
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            // One to three digits each; leading zeros are accepted, so 010 reads as 10.
            if (!parts[i].matches("[0-9]{1,3}")) return null;
            out[i] = Integer.parseInt(parts[i]);
            if (out[i] > 255) return null;
        }
        return out;
    }

    /**
     * Loopback, 10.x, 0.x, 172.16 through 172.31, 192.168.x, link-local 169.254.x and the all-ones
     * broadcast address count as local.
     */
    private static boolean localIpv4(int[] o) {
        return o[0] == 127
                || o[0] == 10
                || o[0] == 0
                || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                || (o[0] == 192 && o[1] == 168)
                || (o[0] == 169 && o[1] == 254)
                || (o[0] == 255 && o[1] == 255 && o[2] == 255 && o[3] == 255);
    }

    /**
     * Accepts dot-separated labels of lower-case letters, digits and inner hyphens, at most 63
     * characters each and 253 in all. An empty label, as from a double dot, fails.
     */
    private static boolean validHostName(String host) {
        if (host.isEmpty() || host.length() > 253) return false;
        String[] labels = host.split("\\.", -1);
        for (String label : labels) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) {
                return false;
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-')) {
                    return false;
                }
            }
        }
        return true;
    }

    private GameActivity(String quickPlay) {
        mQuickPlay = quickPlay;
    }

    public static GameActivity started(String joinTarget) {
        return new GameActivity(publicLabel(joinTarget));
    }

    /**
     * Parses host, host:port or [host]:port, with the port defaulting to 25565, then validates the
     * result through serverLabel; null, blank or rejected input gives null.
     */
    public static String publicLabel(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        String host;
        int port = DEFAULT_PORT;
        int close = trimmed.lastIndexOf(']');
        int colon = trimmed.lastIndexOf(':');
        // In the bracketed form the host is the text inside the brackets, and a port is read only
        // when a colon follows the closing bracket; an IPv6 host still fails serverLabel's colon
        // check.
        if (trimmed.startsWith("[") && close > 0) {
            host = trimmed.substring(1, close);
            if (colon > close) port = parsePort(trimmed.substring(colon + 1));
        } else if (colon > 0 && trimmed.indexOf(':') == colon) {
            host = trimmed.substring(0, colon);
            // A non-numeric port becomes -1, so host:abc yields null rather than the bare host.
            port = parsePort(trimmed.substring(colon + 1));
        } else {
            host = trimmed;
        }
        return serverLabel(host, port);
    }

    private static int parsePort(String value) {
        if (!value.matches("[0-9]{1,5}")) return -1;
        return Integer.parseInt(value);
    }

    /** Cheap predicate used on raw stdout chunks. */
    public static boolean mayMatter(String line) {
        // Uses substring tests because raw chunks still carry log prefixes and may hold several
        // lines.
        return line.contains(CONNECTING)
                || line.contains(INTEGRATED)
                || line.contains(STOPPING)
                || line.contains(FAILED);
    }

    public Status status() {
        return mStatus;
    }

    /**
     * Returns the new status only when it differs from the current one and null otherwise, so
     * repeated or irrelevant lines cause no update.
     */
    public Status observe(String line) {
        String s = messageOf(line);
        if (!maySignal(s)) return null;
        Signal signal = signal(s);
        if (signal == null) return null;
        Status next = switch (signal.kind) {
            case CONNECTING -> {
                // A quick-play label wins over the logged host; if both are missing or local, the
                // status becomes PLAYING.
                String label = mQuickPlay != null ? mQuickPlay : serverLabel(signal.host, signal.port);
                mQuickPlay = null;
                yield label == null ? Status.PLAYING : Status.server(label);
            }
            case SINGLEPLAYER -> {
                mQuickPlay = null;
                yield Status.SINGLEPLAYER;
            }
            case MENU -> Status.PLAYING;
        };
        return next.equals(mStatus) ? null : (mStatus = next);
    }

    /** Extracts the lines that may matter from a stdout chunk. */
    public static List<String> linesThatMatter(String buffer) {
        if (buffer == null || !mayMatter(buffer)) return Collections.emptyList();
        List<String> out = new ArrayList<>(1);
        // Splits on newlines, drops a trailing carriage return and keeps a last line that has no
        // newline; each chunk is split on its own, with no carry-over between chunks.
        for (int start = 0; start < buffer.length();) {
            int end = buffer.indexOf('\n', start);
            if (end < 0) end = buffer.length();
            String line = buffer.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (mayMatter(line)) out.add(line);
            start = end + 1;
        }
        return out;
    }
}
