package net.lannovan.launcher;

/**
 * Version of this launcher.
 */
public final class LauncherVersion {

	private LauncherVersion() {}

	/**
	 * Version name of the launcher.
	 */
	public static final String NAME = "1.0.1";
}
