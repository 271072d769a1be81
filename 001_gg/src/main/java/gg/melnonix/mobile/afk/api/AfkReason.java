/*
 * Lists why an account's connection ended. Each reason has a stable string key and one of three
 * kinds: drop, refusal or phone. stops() is derived from the kind, resName() builds a resource
 * name from the key, and ofKey() maps a stored key back to a reason.
 */
package gg.melnonix.mobile.afk.api;

/**
 * Why an account's connection ended, as a key.
 */
public enum AfkReason {

	KICKED("kicked", Kind.DROP),
	LOGIN_REJECTED("login_rejected", Kind.DROP),
	CONNECTION_LOST("connection_lost", Kind.DROP),
	DISCONNECTED("disconnected", Kind.DROP),
	UNREACHABLE("unreachable", Kind.DROP),
	/** The address did not resolve. */
	ADDRESS_NOT_FOUND("address_not_found", Kind.DROP),
	NO_NETWORK("no_network", Kind.DROP),
	WAITING_WIFI("waiting_wifi", Kind.DROP),
	ERROR("error", Kind.DROP),

	BANNED("banned", Kind.REFUSAL),
	NOT_WHITELISTED("not_whitelisted", Kind.REFUSAL),
	WRONG_PASSWORD("wrong_password", Kind.REFUSAL),
	PREMIUM_ONLY("premium_only", Kind.REFUSAL),
	LOGGED_IN_ELSEWHERE("logged_in_elsewhere", Kind.REFUSAL),
	ALREADY_CONNECTED("already_connected", Kind.REFUSAL),
	LOGIN_TIMEOUT("login_timeout", Kind.REFUSAL),
	UNSUPPORTED_VERSION("unsupported_version", Kind.REFUSAL),

	BATTERY_LOW("battery_low", Kind.PHONE),
	TOO_HOT("too_hot", Kind.PHONE),
	PROCESS_ENDED("process_ended", Kind.PHONE),
	APP_UPDATED("app_updated", Kind.PHONE);

	public enum Kind {
		DROP, REFUSAL, PHONE
	}

	public final Kind kind;

	private final String key;

	AfkReason(String key, Kind kind) {
		this.key = key;
		this.kind = kind;
	}

	/** Whether this ends the account's run rather than just the connection. */
	public boolean stops() {
		// Only DROP reasons return false, so KICKED leaves the run going while BANNED or
		// BATTERY_LOW ends it.
		return kind != Kind.DROP;
	}

	public String key() {
		return key;
	}

	/** The string resource's name. */
	public String resName() {
		return "projects_afk_reason_" + key;
	}

	/**
	 * Scans values() linearly, and a null or unknown key returns null rather than throwing.
	 */
	public static AfkReason ofKey(String key) {
		if (key == null) {
			return null;
		}
		for (AfkReason r : values()) {
			if (r.key.equals(key)) {
				return r;
			}
		}
		return null;
	}
}
