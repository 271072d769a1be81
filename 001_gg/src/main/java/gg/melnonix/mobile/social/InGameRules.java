package gg.melnonix.mobile.social;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The pure core of the in-game social service: what counts as being on a
 * Projects server, what to say about where you are, and whether an arriving
 * event should be announced. Free of Android and of sockets.
 */
final class InGameRules {

    private InGameRules() {}

    /** Minecraft's default port, folded away when comparing addresses. */
    private static final String DEFAULT_PORT = ":25565";

    /**
     * Whether the game we are in counts. For members: any projects.gg host.
     * Otherwise: exactly the given team host.
     */
    static boolean isOn(GameActivity.Status status, boolean member, String teamHost) {
        if (status == null) return false;
        if (status.where != GameActivity.Status.Where.SERVER) return false;
        if (status.host == null) return false;
        String host = normalized(status.host);
        if (member) {
            String bare = hostOf(host);
            // The leading dot accepts any subdomain but not a name that merely ends in the same
            // letters, such as xprojects.gg.
            return bare.equals("melnonix.gg") || bare.endsWith(".melnonix.gg");
        }
        // Non-members need an exact match after both sides are normalized. Any port other than the
        // default must match too.
        return teamHost != null && host.equals(normalized(teamHost));
    }

    /**
     * The canonical form of a server address: trimmed, lowercase, the
     * default port and trailing dots removed.
     */
    private static String normalized(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        // Only the default port is folded. For example, "A.example:25565" and "a.example" compare
        // equal, while "a.example:25566" does not.
        if (h.endsWith(DEFAULT_PORT)) h = h.substring(0, h.length() - DEFAULT_PORT.length());
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }

    /**
     * The host a server address names, port and trailing dots stripped. An
     * address with more than one colon (IPv6) keeps its colons.
     */
    private static String hostOf(String address) {
        String host = address;
        int colon = host.lastIndexOf(':');
        // A single colon past index 0 is host:port, so "a.melnonix.gg:25566" becomes
        // "a.melnonix.gg". Two or more colons leave the address whole.
        if (colon > 0 && host.indexOf(':') == colon) host = host.substring(0, colon);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    /**
     * Whether a call frame should ring: the call is new or its room changed,
     * it is not quiet, not ours, not in DnD, wanted, not ended and not over.
     */
    static boolean announceCall(String prev, String key, boolean silent,
                                boolean mine, boolean dnd, boolean eligible,
                                boolean ended, long remainingMs) {
        // A null prev means the call has not been seen. A repeat with the same key never rings
        // again.
        return (prev == null || !prev.equals(key))
                && !silent
                && !mine
                && !dnd
                && eligible
                && !ended
                && remainingMs > 0;
    }

    /**
     * The wire status message: the state, the host or singleplayer, and the
     * game version. Invisible sends no version.
     */
    static JsonObject statusMessage(GameActivity.Status where, String version, boolean invisible) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "status");
        msg.addProperty("state", "playing");
        if (where.where == GameActivity.Status.Where.SERVER && where.host != null) {
            msg.addProperty("host", where.host);
        } else if (where.where == GameActivity.Status.Where.SINGLEPLAYER) {
            msg.addProperty("singleplayer", true);
        }
        // A null wire form is left out rather than sent as a null property.
        String wire = invisible ? null : GameVersion.wire(version);
        if (wire != null) msg.addProperty("ver", wire);
        return msg;
    }

    /**
     * One key for where a call takes place: its server kind (or call kind)
     * and the lowercase host.
     */
    static String callWhere(SocialModel.Call call) {
        String where = call.serverWhere != null ? call.serverWhere : call.kind;
        String host = call.serverHost != null ? call.serverHost.toLowerCase(Locale.ROOT) : "";
        // A missing host becomes "", so the key still has the form "kind|".
        return where + "|" + host;
    }

    /**
     * Whether an incoming invite or friend request may be announced: its
     * toggle is on and DnD is off; an invite must also not have expired.
     */
    static boolean announceInvite(boolean dnd, boolean invitesOn, boolean expired) {
        return invitesOn && !dnd && !expired;
    }

    static boolean announceRequest(boolean dnd, boolean requestsOn) {
        return requestsOn && !dnd;
    }
}
