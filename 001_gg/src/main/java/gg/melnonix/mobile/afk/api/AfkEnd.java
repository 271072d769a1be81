package gg.melnonix.mobile.afk.api;

import java.util.Collections;
import java.util.List;

/**
 * How a previous session ended.
 */
public final class AfkEnd {

	public enum Kind {
		CLOSED_BY_PHONE,
		LOW_MEMORY,
		CRASHED,
		APP_UPDATED,
		STOPPED_BY_PLAYER,
		UNKNOWN
	}

	public final Kind kind;

	public final long at;

	/** The accounts concerned; never null. */
	public final List<String> names;

	public AfkEnd(Kind kind, long at, List<String> names) {
		// A missing kind becomes UNKNOWN, which batteryFix treats like CLOSED_BY_PHONE.
		this.kind = kind == null ? Kind.UNKNOWN : kind;
		this.at = at;
		// A read-only view of the caller's list, not a copy.
		this.names = names == null ? Collections.<String>emptyList() : Collections.unmodifiableList(names);
	}

	/** Whether the battery settings are the likely fix. */
	public boolean batteryFix() {
		return kind == Kind.CLOSED_BY_PHONE || kind == Kind.UNKNOWN;
	}
}
