/*
 * Holds one saved account's connection and login settings as final fields, and formats its address
 * for display, which toString also reuses.
 */
package gg.melnonix.mobile.afk.api;

/**
 * One saved account.
 */
public final class AfkAccount {

	public final String id;
	public final String name;
	public final String host;
	public final int port;
	public final int loginCommandCount;
	public final AfkLoginMode loginMode;
	public final boolean sneak;
	public final boolean mobileData;
	public final long createdAt;

	public AfkAccount(String id, String name, String host, int port, int loginCommandCount, AfkLoginMode loginMode,
		boolean sneak, boolean mobileData, long createdAt) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.port = port;
		this.loginCommandCount = loginCommandCount;
		// A null mode is stored as EVERY_JOIN, so loginMode is never null after construction.
		this.loginMode = loginMode == null ? AfkLoginMode.EVERY_JOIN : loginMode;
		this.sneak = sneak;
		this.mobileData = mobileData;
		this.createdAt = createdAt;
	}

	/** host[:port], with IPv6 hosts in brackets and the port skipped when it is 0. */
	public String address() {
		// Any colon in the host is treated as IPv6: host "::1" with port 25565 gives
		// "[::1]:25565", while host "lobby" with port 0 gives just "lobby".
		String shown = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
		return port == 0 ? shown : shown + ":" + port;
	}

	public boolean hasLoginCommands() {
		return loginCommandCount > 0;
	}

	@Override
	public String toString() {
		return "AfkAccount{" + id + ", " + name + " @ " + address() + "}";
	}
}
