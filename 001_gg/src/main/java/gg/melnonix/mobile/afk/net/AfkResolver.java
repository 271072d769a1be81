package gg.melnonix.mobile.afk.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host and port to a socket address.
 */
public interface AfkResolver {

    /** Used when the port is 0. */
    int DEFAULT_PORT = 25565;

    /**
     * getByName may block on a DNS lookup. The host string is kept as given, and a port of 0
     * becomes 25565.
     */
    AfkResolver PLAIN = (host, port) -> new Resolved(
            InetAddress.getByName(host),
            host,
            port == 0 ? DEFAULT_PORT : port
    );

    /**
     * Resolves the host.
     */
    Resolved resolve(final String host, final int port) throws UnknownHostException;

    /**
     * @return whether the host is an IP literal (v4 or v6)
     */
    static boolean isIpLiteral(String host) {
        // Any colon returns true without further checks.
        if (host.indexOf(':') >= 0) {
            return true; // Only v6 contains a colon.
        }
        int dots = 0;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '.') {
                dots++;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        // Only digits and exactly three dots make a v4 literal. An empty string gives false.
        return dots == 3;
    }

    final class Resolved {

        public final InetAddress address;
        public final String host;
        public final int port;

        public Resolved(InetAddress address, String host, int port) {
            this.address = address;
            this.host = host;
            this.port = port;
        }

    }

}
