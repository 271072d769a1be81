package gg.melnonix.mobile.launch;

import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Where a connect request points, and how a pending one is held in the preferences.
 */
public final class ConnectTarget {

    /** The word the command line uses for the own network. */
    private static final String PROJECTS_WIRE = "projects";

    /** How long a pending request stays valid. */
    public static final long PENDING_MS = 15L * 60L * 1000L;

    static final String KEY_PENDING = "projects_pending_join";
    static final String KEY_PENDING_AT = "projects_pending_join_at";

    public static final ConnectTarget PROJECTS = new ConnectTarget(true, "play.network.example");

    public final boolean projects;
    public final String address;

    private ConnectTarget(boolean projects, String address) {
        this.projects = projects;
        this.address = address;
    }

    /**
     * The target an address names: PROJECTS for the network's own hosts, a plain server otherwise,
     * or null when the address is missing or not valid. Trailing dots are dropped.
     */
    public static ConnectTarget server(String address) {
        if (address == null) return null;
        String trimmed = address.trim();
        // "play.network.example." becomes "play.network.example".
        while (trimmed.endsWith(".")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.isEmpty() || !QuickPlay.isValidAddress(trimmed)) return null;
        // Everything after the last colon is treated as the port, so "host:25565" gives "host".
        String host = trimmed.lastIndexOf(':') >= 0
                ? trimmed.substring(0, trimmed.lastIndexOf(':')) : trimmed;
        host = host.toLowerCase(Locale.ROOT);
        // The leading dot matters: "badnetwork.example" does not match.
        if (host.equals("network.example") || host.endsWith(".network.example")) return PROJECTS;
        // Keeps the trimmed form as given, including its case and any port.
        return new ConnectTarget(false, trimmed);
    }

    /** The literal that goes on the command line. */
    public String wire() {
        if (projects) return PROJECTS_WIRE;
        return address;
    }

    /** Reads a target stored as a host or in its wire form. */
    public static ConnectTarget read(String stored) {
        if (stored == null || stored.isEmpty()) return null;
        if (PROJECTS_WIRE.equals(stored)) return PROJECTS;
        return server(stored);
    }

    public String shown() {
        return projects ? "Projects" : address;
    }

    public static void setPending(SharedPreferences preferences, ConnectTarget target, long now) {
        // Stores the address, not the wire form, so PROJECTS is held as its host and read back
        // through server().
        preferences.edit()
                .putString(KEY_PENDING, target.address)
                .putLong(KEY_PENDING_AT, now)
                .commit();
    }

    /**
     * Takes the pending request, removing it in any case. Returns its address only when it is recent,
     * its time is not more than a minute in the future, and the address is still valid; null otherwise.
     */
    public static String takePending(SharedPreferences preferences, long now) {
        String address = preferences.getString(KEY_PENDING, null);
        if (address == null) return null;
        long at = preferences.getLong(KEY_PENDING_AT, 0L);
        // Removed before the checks, so an expired or invalid request is never offered again.
        preferences.edit().remove(KEY_PENDING).remove(KEY_PENDING_AT).commit();
        // A zero time means none was stored. With at = 1,000,000, now = 1,900,001 is 900,001 ms
        // later and expired. A time more than a minute ahead of now is also rejected.
        if (at <= 0L || now - at > PENDING_MS || now < at - 60_000L) return null;
        if (!QuickPlay.isValidAddress(address)) return null;
        return address;
    }

    /** Drops a pending request. */
    public static void clearPending(SharedPreferences preferences) {
        preferences.edit().remove(KEY_PENDING).remove(KEY_PENDING_AT).apply();
    }
}
