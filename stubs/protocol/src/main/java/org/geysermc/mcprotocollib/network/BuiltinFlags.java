// Stand-in: replacement of the protocol library's built-in flags (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network;

public final class BuiltinFlags {
    /** Connect timeout in seconds. */
    public static final Flag<Integer> CLIENT_CONNECT_TIMEOUT = new Flag<>("client-connect-timeout");

    private BuiltinFlags() {
    }
}
