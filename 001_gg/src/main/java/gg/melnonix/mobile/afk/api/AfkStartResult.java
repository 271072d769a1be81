package gg.melnonix.mobile.afk.api;

/**
 * Outcome of starting an account.
 */
public enum AfkStartResult {

	STARTED("started"),
	ALREADY_RUNNING("already_running"),
	LIMIT_REACHED("limit_reached"),
	NOT_AVAILABLE("not_available"),
	NO_ACCOUNT("no_account"),
	NOT_ALLOWED("not_allowed");

	/** Started, or was already running. */
	public boolean ok() {
		// Starting an account that is already running still counts as success.
		return this == STARTED || this == ALREADY_RUNNING;
	}

	private final String key;

	AfkStartResult(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}

	/** The string resource's name. */
	public String resName() {
		// For example, "projects_afk_start_limit_reached".
		return "projects_afk_start_" + key;
	}
}
