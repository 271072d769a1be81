package gg.melnonix.mobile.afk.api;

import java.util.Collections;
import java.util.List;

/**
 * A draft could not be turned into an account, with all of the reasons.
 */
public final class AfkDraftException extends Exception {

	public final List<AfkProblem> problems;

	public AfkDraftException(List<AfkProblem> problems) {
		super(String.valueOf(problems));
		// A read-only view, not a copy, so later changes to the caller's list show through. A null
		// list throws.
		this.problems = Collections.unmodifiableList(problems);
	}
}
