package gg.melnonix.mobile.afk.api;

/**
 * Outcome of sending a line.
 */
public enum AfkSendResult {

	SENT("sent"),
	EMPTY("empty"),
	TOO_LONG("too_long"),
	TOO_FAST("too_fast"),
	NOT_IN_GAME("not_in_game"),
	NOT_RUNNING("not_running");

	private final String key;

	AfkSendResult(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}

	/** Unknown keys map to {@link #NOT_RUNNING}. */
	public static AfkSendResult ofKey(String key) {
		// A null key matches nothing, since equals(null) is false, and so gives NOT_RUNNING.
		for (AfkSendResult r : values()) {
			if (r.key.equals(key)) {
				return r;
			}
		}
		return NOT_RUNNING;
	}

	/** The string resource's name. */
	public String resName() {
		return "projects_afk_send_" + key;
	}
}
