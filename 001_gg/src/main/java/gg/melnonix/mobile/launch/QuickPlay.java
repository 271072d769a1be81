package gg.melnonix.mobile.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Adds a server join to the game arguments: through the quick-play argument
 * where the version supports it, and through {@code --server}/{@code --port}
 * otherwise.
 */
public final class QuickPlay {

    /** The server the Projects profile joins. */
    public static final String PROJECTS_SERVER = "mc.joinhost.example";

    /** What the client assumes when no port is given. */
    public static final int DEFAULT_PORT = 25565;

    // A name or a literal, not a URL: no scheme, path, credentials or wildcard,
    // so nothing a user typed can become more than a host.
    private static final Pattern HOST = Pattern.compile(
            "^(?=.{1,253}$)[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
                    + "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");

    private QuickPlay() {
    }

    /** A host name or IPv4 literal, with an optional valid port. */
    public static boolean isValidAddress(String address) {
        if (address == null) {
            return false;
        }
        String host = address;
        // The last colon splits off the port. An address without a colon is matched whole; "a:b:1"
        // leaves host "a:b", which the pattern rejects, so IPv6 literals fail.
        int colon = address.lastIndexOf(':');
        if (colon >= 0) {
            host = address.substring(0, colon);
            if (parsePort(address.substring(colon + 1)) < 0) {
                return false;
            }
        }
        return HOST.matcher(host).matches();
    }

    private static int parsePort(String port) {
        // Digits only and at most five of them, so there is no sign and parseInt cannot overflow;
        // 0 and anything above 65535 give -1.
        if (port.isEmpty() || port.length() > 5) {
            return -1;
        }
        for (int i = 0; i < port.length(); i++) {
            if (port.charAt(i) < '0' || port.charAt(i) > '9') {
                return -1;
            }
        }
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535 ? value : -1;
    }

    /**
     * True where the version's own argument list carries the multiplayer
     * quick-play slot, read from the values passed in rather than guessed from a
     * version number.
     */
    public static boolean supportsQuickPlay(Object[] gameArguments) {
        if (gameArguments == null) {
            return false;
        }
        for (Object argument : gameArguments) {
            if (argument == null) {
                continue;
            }
            // Entries need not be strings; each is searched in its String.valueOf form.
            String value = String.valueOf(argument);
            if (value.contains("quickPlayMultiplayer")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of {@code args} with the join appended. Returns
     * {@code args} itself when the address is invalid or a join or quick-play
     * mode is already present.
     */
    public static String[] withServer(String[] args, String address, boolean quickPlay) {
        if (!isValidAddress(address)) {
            return args;
        }
        // Any existing join or quick-play mode returns the args unchanged, so a launch never
        // carries two destinations.
        for (String argument : args) {
            if ("--quickPlayMultiplayer".equals(argument) || "--server".equals(argument)
                    || "--quickPlaySingleplayer".equals(argument)
                    || "--quickPlayRealms".equals(argument)) {
                return args;
            }
        }
        List<String> out = new ArrayList<>(Arrays.asList(args));
        if (quickPlay) {
            out.add("--quickPlayMultiplayer");
            // Quick-play takes host and port as one value.
            out.add(address);
        } else {
            int colon = address.lastIndexOf(':');
            out.add("--server");
            out.add(colon >= 0 ? address.substring(0, colon) : address);
            out.add("--port");
            // Without a port, 25565 is written explicitly; "host:25570" becomes --server host
            // --port 25570.
            out.add(String.valueOf(colon >= 0 ? address.substring(colon + 1) : DEFAULT_PORT));
        }
        return out.toArray(new String[0]);
    }
}
