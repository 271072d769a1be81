package gg.melnonix.mobile.afk.store;

import java.util.List;

/** Seals and unseals the login commands of an AFK account. */
public interface AfkSealer {
	/**
	 * The result is what AfkStore keeps in an entry's login field.
	 */
	String seal(List<String> commands) throws Exception;

	List<String> unseal(String sealed) throws Exception;

	/** Drop the key, leaving any file sealed under it unreadable. Best effort. */
	void forget();
}
