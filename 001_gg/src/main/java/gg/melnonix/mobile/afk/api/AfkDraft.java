package gg.melnonix.mobile.afk.api;

import java.util.ArrayList;
import java.util.List;

/**
 * What the account editor edits, and what a save would write.
 */
public final class AfkDraft {

	public String name = "";
	public String address = "";
	public List<String> loginCommands = new ArrayList<>();
	public AfkLoginMode loginMode = AfkLoginMode.EVERY_JOIN;
	public boolean sneak = true;
	public boolean mobileData = false;
	/** The stored login commands could not be read. */
	public boolean loginCommandsUnreadable = false;

	/**
	 * loginCommandsUnreadable is left false here.
	 */
	public static AfkDraft of(AfkAccount account, List<String> loginCommands) {
		AfkDraft d = new AfkDraft();
		d.name = account.name;
		// Comes from address(), so IPv6 hosts arrive bracketed and port 0 is left out.
		d.address = account.address();
		// A copy, so edits to the draft never reach the caller's list. Null becomes empty.
		d.loginCommands = new ArrayList<>(loginCommands == null ? new ArrayList<String>() : loginCommands);
		d.loginMode = account.loginMode;
		d.sneak = account.sneak;
		d.mobileData = account.mobileData;
		return d;
	}

	@Override
	public String toString() {
		return "AfkDraft{" + name + " @ " + address + ", " + loginCommands.size() + " login commands}";
	}
}
