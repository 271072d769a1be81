package gg.melnonix.mobile.afk.api;

import java.util.List;

/**
 * Receives console lines, statuses and alerts. Every method is optional.
 */
public interface AfkListener {

	default void onLine(AfkLine line) {
	}

	/**
	 * All lines for one account arrive in one call, unlike onLine, which takes one line at a time.
	 */
	default void onBacklog(String accountId, List<AfkLine> lines) {
	}

	default void onStatus(AfkStatus status) {
	}

	default void onStatuses(List<AfkStatus> statuses) {
	}

	default void onAlert(AfkAlert alert) {
	}
}
