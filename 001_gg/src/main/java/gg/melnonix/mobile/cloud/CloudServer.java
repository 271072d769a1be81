package gg.melnonix.mobile.cloud;

import gg.melnonix.mobile.afk.store.AfkDrafts;

import java.net.IDN;
import java.util.Locale;
import java.util.Objects;

/** A game server address an account plays on: a public host name and a port. */
public final class CloudServer {

    public static final int DEFAULT_PORT = 25565;

    /** Why a typed host can't be used: no dot (not a public name), a private target, or not a host. */
    public enum Problem { DOT, PRIVATE, FORMAT }

    /** A typed host made ready to store; {@code value} is null when it can't be used. */
    public static final class Host {
        public final String value;
        public final Problem problem;

        Host(String value, Problem problem) {
            this.value = value;
            this.problem = problem;
        }
    }

    public final String host;
    public final int port;

    public CloudServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "play.example.net", with ":port" when it isn't the default one. */
    public String label() {
        return port == DEFAULT_PORT || port <= 0 ? host : host + ":" + port;
    }

    /**
     * Lower-cased ASCII (IDN) form of a typed host, with one trailing dot dropped. A name needs a
     * dot; the local device and private networks are refused ({@link AfkDrafts#isLocal}).
     */
    public static Host normalizeHost(String text) {
        String host = text == null ? "" : text.trim();
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        String ascii;
        try {
            ascii = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return new Host(null, Problem.FORMAT);
        }
        if (ascii.isEmpty() || ascii.length() > 253) return new Host(null, Problem.FORMAT);
        for (String label : ascii.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")
                    || !label.matches("[a-z0-9_-]+")) {
                return new Host(null, Problem.FORMAT);
            }
        }
        if (AfkDrafts.isLocal(ascii)) return new Host(null, Problem.PRIVATE);
        if (ascii.indexOf('.') < 0) return new Host(null, Problem.DOT);
        return new Host(ascii, null);
    }

    /** Null for a usable port (1..65535), else the problem's code. */
    public static String checkPort(int port) {
        return port >= 1 && port <= 65535 ? null : "port";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CloudServer)) return false;
        CloudServer other = (CloudServer) o;
        return port == other.port && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return label();
    }
}
