// Stand-in: replacement of the protocol library's proxy settings type (org.geysermc.mcprotocollib, not served).
package org.geysermc.mcprotocollib.network;

/** A proxy to connect through. This replacement connects directly, so sessions take none. */
public final class ProxyInfo {
    private ProxyInfo() {
    }
}
