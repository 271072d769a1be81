package gg.melnonix.mobile.afk.store;

import gg.melnonix.mobile.afk.api.AfkDraft;
import gg.melnonix.mobile.afk.api.AfkLimits;
import gg.melnonix.mobile.afk.api.AfkProblem;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Validates and normalizes the fields the host collects for a
 * {@link AfkDraft}.
 *
 * <p>Validation collects every problem rather than stopping at the first,
 * so the host can show them together. Nothing here resolves a DNS name.</p>
 */
public final class AfkDrafts {

    /**
     * Test-only switch: lets the save-time address check accept local and
     * reserved targets. Never enable this in shipping code.
     */
    public static volatile boolean allowLocalForTests = false;

    /**
     * The normalized values saved to the account file: trimmed name,
     * punycode host, port 0..65535, sanitized commands in order.
     */
    public static final class Clean {
        /** Trimmed, otherwise as entered. */
        public final String name;

        /** Lower-cased, punycode host, no brackets, no trailing dot. */
        public final String host;

        /** 0..65535. */
        public final int port;

        /** Sanitized commands in their stored order. */
        public final List<String> loginCommands;

        /**
         * The list is kept as passed, not copied.
         */
        Clean(String name, String host, int port, List<String> loginCommands) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.loginCommands = loginCommands;
        }
    }

    private AfkDrafts() {
    }

    /** The name rule: 3-16 characters of A-Z, a-z, 0-9 and underscore. */
    public static boolean validName(String name) {
        if (name == null) {
            return false;
        }
        int length = name.length();
        // Both bounds are inclusive: "abc" and a 16-character name pass, while "ab" and a
        // 17-character name fail.
        if (length < AfkLimits.NAME_MIN || length > AfkLimits.NAME_MAX) {
            return false;
        }
        // Only ASCII ranges are tested, so a letter such as 'é' makes the name invalid.
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            boolean ok =
                    (c >= 'a' && c <= 'z')
                            || (c >= 'A' && c <= 'Z')
                            || (c >= '0' && c <= '9')
                            || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every problem in {@code draft}, in a stable order (cap, then name,
     * then address, then commands); an empty list means saveable. Names
     * compare case-insensitively against {@code takenNames}. The account
     * cap is enforced only on {@code create}.
     */
    public static List<AfkProblem> check(
            AfkDraft draft, Collection<String> takenNames, boolean create, int accountCount) {
        List<AfkProblem> problems = new ArrayList<AfkProblem>();
        // With 20 accounts already stored, creating a 21st is refused. Edits pass create false and
        // skip the cap.
        if (create && accountCount >= AfkLimits.MAX_ACCOUNTS) {
            problems.add(AfkProblem.TOO_MANY_ACCOUNTS);
        }

        // A null name trims to "" and reports NAME_INVALID.
        String name = trim(draft.name);
        if (!validName(name)) {
            problems.add(AfkProblem.NAME_INVALID);
        } else {
            // The taken check runs only for a valid name, so one name never reports both problems.
            // When editing, the account's own name must be left out of takenNames, or it reports
            // as taken.
            boolean taken = false;
            for (String existing : takenNames) {
                if (existing != null && existing.equalsIgnoreCase(name)) {
                    taken = true;
                    break;
                }
            }
            if (taken) {
                problems.add(AfkProblem.NAME_TAKEN);
            }
        }

        String address = trim(draft.address);
        if (address.isEmpty()) {
            problems.add(AfkProblem.ADDRESS_MISSING);
        } else {
            // A parse failure, a host that asciiHost rejects, or raw text over 253 characters all
            // give ADDRESS_INVALID. The port and local checks are then skipped.
            Address parsed = parseAddress(address);
            String host = parsed == null ? null : asciiHost(parsed.host);
            if (parsed == null || host == null || address.length() > AfkLimits.MAX_ADDRESS_CHARS) {
                problems.add(AfkProblem.ADDRESS_INVALID);
            } else {
                // An absent port parses as 0 and passes. Only -1 from parsePort is reported here.
                if (parsed.port < 0) {
                    problems.add(AfkProblem.PORT_INVALID);
                }
                // This tests the normalized host, so "LOCALHOST." matches as "localhost".
                if (isLocal(host) && !allowLocalForTests) {
                    problems.add(AfkProblem.LOCAL_ADDRESS);
                }
            }
        }

        // Limits apply after sanitizing. Blank entries are dropped first, so six entries with one
        // blank still pass the limit of 5.
        List<String> commands = cleanCommands(draft.loginCommands);
        if (commands.size() > AfkLimits.MAX_LOGIN_COMMANDS) {
            problems.add(AfkProblem.TOO_MANY_COMMANDS);
        }
        // COMMAND_TOO_LONG is reported once, however many commands exceed 256 characters.
        for (String command : commands) {
            if (command.length() > AfkLimits.MAX_LINE_CHARS) {
                problems.add(AfkProblem.COMMAND_TOO_LONG);
                break;
            }
        }

        return problems;
    }

    /** The trimmed, normalized fields to store. Call after {@link #check} passes. */
    public static Clean normalize(AfkDraft draft) {
        // The input is parsed again rather than trusted. Unparseable input stores host "" and port
        // 0, which is why this must follow a passing check.
        Address address = parseAddress(trim(draft.address));
        String host = "";
        if (address != null) {
            String ascii = asciiHost(address.host);
            if (ascii != null) {
                host = ascii;
            }
        }
        return new Clean(
                trim(draft.name),
                host,
                address != null ? Math.max(0, address.port) : 0,
                cleanCommands(draft.loginCommands));
    }

    /**
     * Strips C0 control characters and DEL, trims leading/trailing
     * whitespace and drops blanks.
     */
    public static List<String> cleanCommands(List<String> commands) {
        List<String> out = new ArrayList<String>();
        if (commands == null) {
            return out;
        }
        for (String command : commands) {
            if (command == null) {
                continue;
            }
            // Everything at or above space is kept, including non-ASCII text. Tab is a control
            // character, so "say\thi" becomes "sayhi".
            StringBuilder builder = new StringBuilder(command.length());
            for (int i = 0; i < command.length(); i++) {
                char c = command.charAt(i);
                if (c >= 0x20 && c != 0x7f) {
                    builder.append(c);
                }
            }
            String stripped = builder.toString().trim();
            if (!stripped.isEmpty()) {
                out.add(stripped);
            }
        }
        return out;
    }

    /** A parsed address: host without brackets, port (0 when absent, -1 when invalid). */
    static final class Address {
        final String host;
        final int port;

        Address(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Splits {@code host[:port]}. Returns {@code null} for empty input and
     * malformed bracketed forms; an invalid port comes back as
     * {@link Address#port} -1 so it can be reported as
     * {@link AfkProblem#PORT_INVALID} instead of an unparseable address.
     */
    static Address parseAddress(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // The bracketed form "[::1]:25565" gives host "::1" and port 25565. close < 2 rejects a
        // missing ']' (-1) and "[]" (1).
        if (raw.startsWith("[")) {
            int close = raw.indexOf(']');
            if (close < 2) {
                return null;
            }
            String host = raw.substring(1, close);
            String tail = raw.substring(close + 1);
            if (tail.isEmpty()) {
                return new Address(host, 0);
            }
            // Text after ']' must be ":port". "[::1]x" is malformed.
            if (!tail.startsWith(":")) {
                return null;
            }
            return new Address(host, parsePort(tail.substring(1)));
        }
        int colon = raw.indexOf(':');
        if (colon < 0) {
            return new Address(raw, 0);
        }
        // A port on an IPv6 literal can only be given in brackets. Unbracketed, "::1:25565" is the
        // whole host.
        if (raw.indexOf(':', colon + 1) >= 0) {
            // More than one colon: a bare IPv6 literal without a port.
            return new Address(raw, 0);
        }
        // "example.com:" has an empty port and so yields -1, which reports PORT_INVALID.
        return new Address(raw.substring(0, colon), parsePort(raw.substring(colon + 1)));
    }

    /** Digits only, 1..65535, no signs or spaces; anything else is -1. */
    private static int parsePort(String text) {
        // The 5-digit cap keeps the int far from overflow. "00080" reads as 80, but "065535" fails
        // on length.
        if (text.isEmpty() || text.length() > 5) {
            return -1;
        }
        int port = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            port = port * 10 + (c - '0');
        }
        // An explicit ":0" is invalid even though a missing port is stored as 0.
        return port >= 1 && port <= 65535 ? port : -1;
    }

    /**
     * Normalizes a host for storage: an IPv6 literal is lower-cased as-is;
     * a name or IPv4 is run through {@link IDN#toASCII(String, int)} with
     * {@link IDN#ALLOW_UNASSIGNED} and lower-cased. Returns {@code null}
     * for empty input, a malformed IPv6 literal, or labels that are empty,
     * longer than 63 characters, contain anything but a-z, 0-9, '-' and
     * '_', or start or end with '-'.
     */
    static String asciiHost(String raw) {
        if (raw == null) {
            return null;
        }
        String host = raw.trim();
        // Only one trailing dot is dropped. "example.com.." keeps a dot and then fails on an empty
        // label.
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty()) {
            return null;
        }
        // Any colon routes the host to the IPv6 path, so it never reaches IDN.
        if (host.indexOf(':') >= 0) {
            return isIpv6(host) ? host.toLowerCase(Locale.ROOT) : null;
        }
        String ascii;
        try {
            // toASCII throws IllegalArgumentException on labels it cannot convert. A Unicode label
            // comes back in its "xn--" form.
            ascii = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        if (ascii.isEmpty() || ascii.length() > AfkLimits.MAX_ADDRESS_CHARS) {
            return null;
        }
        // The -1 limit keeps trailing empty strings, so "a..b" and "a." fail on an empty label.
        // Dotted IPv4 passes, since digits are allowed.
        for (String label : ascii.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63) {
                return null;
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                boolean ok =
                        (c >= 'a' && c <= 'z')
                                || (c >= '0' && c <= '9')
                                || c == '-'
                                || c == '_';
                if (!ok) {
                    return null;
                }
            }
            if (label.startsWith("-") || label.endsWith("-")) {
                return null;
            }
        }
        return ascii;
    }

    /** A lenient check that the text looks like an IPv6 literal. */
    private static boolean isIpv6(String host) {
        int colons = 0;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == ':') {
                colons++;
            } else if (
                    !((c >= '0' && c <= '9')
                            || (c >= 'a' && c <= 'f')
                            || (c >= 'A' && c <= 'F')
                            || c == '.')) {
                return false;
            }
        }
        // "::1" has 2 colons, and a full eight-group address has 7.
        return colons >= 2 && colons <= 7;
    }

    /**
     * True for targets that point at the local device or a private network:
     * {@code localhost}, {@code *.localhost}, {@code *.local}, {@code *.lan},
     * {@code *.home.arpa}, {@code *.internal}, the blocked IPv4 ranges of
     * {@link #isLocalIpv4}, IPv6 loopback, unspecified, link-local and
     * unique-local, plus dotted IPv4-mapped forms of the blocked ranges.
     * No DNS lookup is made.
     *
     * @param host an ASCII host as produced by {@link #asciiHost}
     */
    public static boolean isLocal(String host) {
        if (host == null) {
            return false;
        }
        // Lower-casing is repeated because this method is public and may get a host that asciiHost
        // never saw.
        String lower = host.toLowerCase(Locale.ROOT);
        if (lower.equals("localhost")
                || lower.endsWith(".localhost")
                || lower.endsWith(".local")
                || lower.endsWith(".lan")
                || lower.endsWith(".home.arpa")
                || lower.endsWith(".internal")) {
            return true;
        }
        int[] v4 = ipv4(lower);
        if (v4 != null) {
            return isLocalIpv4(v4);
        }
        if (lower.indexOf(':') >= 0) {
            // These are text prefix matches. fe8 to feb cover fe80::/10, and fc or fd cover
            // fc00::/7.
            if (lower.equals("::1")
                    || lower.equals("::")
                    || lower.startsWith("fe8")
                    || lower.startsWith("fe9")
                    || lower.startsWith("fea")
                    || lower.startsWith("feb")
                    || lower.startsWith("fc")
                    || lower.startsWith("fd")) {
                return true;
            }
            // Loopback, unspecified and IPv4-mapped forms written with zero groups in full.
            int[] groups = ipv6Groups(lower);
            if (groups != null) {
                boolean zeroHead = true;
                for (int i = 0; i < 5; i++) {
                    if (groups[i] != 0) {
                        zeroHead = false;
                    }
                }
                if (zeroHead && groups[5] == 0 && groups[6] == 0 && groups[7] <= 1) {
                    return true;
                }
                if (zeroHead && groups[5] == 0xffff) {
                    return isLocalIpv4(new int[] {
                            groups[6] >> 8, groups[6] & 0xff, groups[7] >> 8, groups[7] & 0xff});
                }
            }
            // Dotted IPv4-mapped forms of the blocked IPv4 ranges.
            int last = lower.lastIndexOf(':');
            int[] mapped = lower.startsWith("::ffff:")
                    ? ipv4(lower.substring(last + 1))
                    : null;
            return mapped != null && isLocalIpv4(mapped);
        }
        return false;
    }

    /** The eight 16-bit groups of an IPv6 literal, or {@code null} when it cannot be read. */
    private static int[] ipv6Groups(String text) {
        int gap = text.indexOf("::");
        if (gap >= 0 && text.indexOf("::", gap + 1) >= 0) {
            return null;
        }
        String[] halves = gap < 0
                ? new String[] {text}
                : new String[] {text.substring(0, gap), text.substring(gap + 2)};
        List<Integer> groups = new ArrayList<Integer>();
        int gapAt = -1;
        for (int h = 0; h < halves.length; h++) {
            if (h == 1) {
                gapAt = groups.size();
            }
            if (halves[h].isEmpty()) {
                continue;
            }
            String[] parts = halves[h].split(":", -1);
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (i == parts.length - 1 && h == halves.length - 1 && part.indexOf('.') >= 0) {
                    int[] v4 = ipv4(part);
                    if (v4 == null) {
                        return null;
                    }
                    groups.add((v4[0] << 8) | v4[1]);
                    groups.add((v4[2] << 8) | v4[3]);
                    continue;
                }
                if (part.isEmpty() || part.length() > 4) {
                    return null;
                }
                int value = 0;
                for (int j = 0; j < part.length(); j++) {
                    int digit = Character.digit(part.charAt(j), 16);
                    if (digit < 0) {
                        return null;
                    }
                    value = value * 16 + digit;
                }
                groups.add(value);
            }
        }
        if (gap < 0 ? groups.size() != 8 : groups.size() > 7) {
            return null;
        }
        int[] out = new int[8];
        int fill = 8 - groups.size();
        for (int i = 0; i < groups.size(); i++) {
            out[gap >= 0 && i >= gapAt ? i + fill : i] = groups.get(i);
        }
        return out;
    }

    /** Blocked IPv4 ranges: 0/8, 10/8, 127/8, 169.254/16, 172.16/12, 192.168/16. */
    public static boolean isLocalIpv4(int[] ip) {
        // Expects at least two octets, as ipv4 always returns four.
        int a = ip[0];
        if (a == 0 || a == 10 || a == 127) {
            return true;
        }
        if (a == 169 && ip[1] == 254) {
            return true;
        }
        // 172.16/12 means a second octet from 16 to 31.
        if (a == 172 && ip[1] >= 16 && ip[1] <= 31) {
            return true;
        }
        return a == 192 && ip[1] == 168;
    }

    /** The four IPv4 octets, or {@code null} when {@code ip} is not a strict dotted quad. */
    static int[] ipv4(String ip) {
        // The -1 limit makes "10.0.0.1." five parts, so it fails. "10.1" fails on count.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            if (part.isEmpty() || part.length() > 3) {
                return null;
            }
            int value = 0;
            for (int j = 0; j < part.length(); j++) {
                char c = part.charAt(j);
                if (c < '0' || c > '9') {
                    return null;
                }
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return null;
            }
            octets[i] = value;
        }
        return octets;
    }

    /**
     * Mapping null to "" lets every caller skip null checks.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
