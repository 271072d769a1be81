/*
 * Gathers fixed limits and defaults as static constants: account and running counts, text lengths,
 * name bounds, port, send rate and battery cutoff.
 */
package gg.melnonix.mobile.afk.api;

/**
 * Shared limits.
 */
public final class AfkLimits {

	/**
	 * The private constructor keeps this constants-only class from being instantiated.
	 */
	private AfkLimits() {
	}

	public static final int MAX_ACCOUNTS = 20;

	public static final int MAX_RUNNING = 3;

	public static final int MAX_LOGIN_COMMANDS = 5;

	public static final int MAX_LINE_CHARS = 256;

	public static final int MAX_ADDRESS_CHARS = 253;

	public static final int NAME_MIN = 3;
	public static final int NAME_MAX = 16;

	public static final int DEFAULT_PORT = 25565;

	public static final int MIN_SDK = 26;

	public static final int VIEW_DISTANCE = 2;

	public static final long SEND_BURST_WINDOW_MS = 3_000L;
	public static final int SEND_BURST = 3;
	public static final int SEND_PER_MINUTE = 20;
	public static final int CONSOLE_LINES = 300;
	public static final int LOGIN_COMMAND_GAP_SECONDS = 2;

	public static final int BATTERY_STOP_PERCENT = 15;
}
