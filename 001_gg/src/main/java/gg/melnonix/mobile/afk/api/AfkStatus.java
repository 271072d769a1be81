/*
 * Snapshots one account's state, timestamps, retry attempt, ending reason and server message, and
 * stopped() builds the bare STOPPED case.
 */
package gg.melnonix.mobile.afk.api;

/**
 * The current status of one account.
 */
public final class AfkStatus {

	public final String accountId;
	public final String name;
	public final AfkState state;
	public final long since;
	public final long inGameSince;
	public final long nextAttemptAt;
	public final int attempt;
	public final AfkReason reason;
	/** What the server said. */
	public final String serverMessage;

	public AfkStatus(String accountId, String name, AfkState state, long since, long inGameSince,
		long nextAttemptAt, int attempt, AfkReason reason, String serverMessage) {
		this.accountId = accountId;
		this.name = name;
		// A null state is stored as STOPPED, so state is never null.
		this.state = state == null ? AfkState.STOPPED : state;
		this.since = since;
		this.inGameSince = inGameSince;
		this.nextAttemptAt = nextAttemptAt;
		this.attempt = attempt;
		this.reason = reason;
		this.serverMessage = serverMessage;
	}

	/** A {@link AfkState#STOPPED} status with nothing else set. */
	public static AfkStatus stopped(String accountId, String name) {
		// All times and the attempt are zero, and reason and serverMessage stay null.
		return new AfkStatus(accountId, name, AfkState.STOPPED, 0, 0, 0, 0, null, null);
	}

	@Override
	public String toString() {
		// The reason is appended only when set, giving for example AfkStatus{alt1 STOPPED KICKED}.
		return "AfkStatus{" + name + " " + state + (reason == null ? "" : " " + reason) + "}";
	}
}
