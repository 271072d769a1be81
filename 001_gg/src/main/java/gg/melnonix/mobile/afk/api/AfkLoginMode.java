package gg.melnonix.mobile.afk.api;

/**
 * When the login commands are sent.
 */
public enum AfkLoginMode {

	/** On every join. */
	EVERY_JOIN("every"),
	/** Only on the first join. */
	FIRST_JOIN("first");

	private final String key;

	AfkLoginMode(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}

	public static AfkLoginMode ofKey(String key) {
		// Null and any unknown key fall back to EVERY_JOIN.
		return "first".equals(key) ? FIRST_JOIN : EVERY_JOIN;
	}
}
