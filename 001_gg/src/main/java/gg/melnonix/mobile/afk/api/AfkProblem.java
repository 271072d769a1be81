package gg.melnonix.mobile.afk.api;

/**
 * The reasons a draft was refused, as keys, each tied to the field it concerns.
 */
public enum AfkProblem {

	NAME_INVALID("name_invalid", Field.NAME),
	NAME_TAKEN("name_taken", Field.NAME),

	ADDRESS_MISSING("address_missing", Field.ADDRESS),
	ADDRESS_INVALID("address_invalid", Field.ADDRESS),
	/**
	 * Tied to ADDRESS because the draft edits host and port as one address string.
	 */
	PORT_INVALID("port_invalid", Field.ADDRESS),
	LOCAL_ADDRESS("local_address", Field.ADDRESS),

	TOO_MANY_COMMANDS("too_many_commands", Field.LOGIN_COMMANDS),
	COMMAND_TOO_LONG("command_too_long", Field.LOGIN_COMMANDS),

	/** Not tied to a field. */
	TOO_MANY_ACCOUNTS("too_many_accounts", Field.NONE),

	/** Something went wrong writing the accounts. */
	NOT_SAVED("not_saved", Field.NONE);

	public enum Field { NAME, ADDRESS, LOGIN_COMMANDS, NONE }

	/**
	 * NONE marks problems that no single field can show.
	 */
	public final Field field;

	private final String key;

	AfkProblem(String key, Field field) {
		this.key = key;
		this.field = field;
	}

	public String key() {
		return key;
	}

	/** The string resource's name. */
	public String resName() {
		// Each key needs a matching string, such as "projects_afk_problem_name_taken".
		return "projects_afk_problem_" + key;
	}
}
