/*
 * Carries one notification-worthy event for an account, with its kind, text, optional ending
 * reason and time, all fixed at construction.
 */
package gg.melnonix.mobile.afk.api;

/**
 * Something that wants to look like a notification.
 */
public final class AfkAlert {

	public enum Kind { MENTION, PRIVATE_MESSAGE, SERVER_WINDOW, DROPPED, STOPPED }

	public final String accountId;
	public final String name;
	public final Kind kind;
	/** Never null. */
	public final String text;
	public final AfkReason reason;
	public final long time;

	public AfkAlert(String accountId, String name, Kind kind, String text, AfkReason reason, long time) {
		this.accountId = accountId;
		this.name = name;
		this.kind = kind;
		// A null text becomes the empty string, which upholds the field's never-null rule.
		this.text = text == null ? "" : text;
		this.reason = reason;
		this.time = time;
	}

	@Override
	public String toString() {
		return "AfkAlert{" + name + " " + kind + "}";
	}
}
