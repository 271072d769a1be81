package gg.melnonix.mobile.cloud;

/**
 * Helpers for actions run across several accounts at once.
 */
public final class CloudBulk {

    /**
     * What one bulk action does to one account.
     */
    public enum Action {
        START,
        STOP,
        RESTART,
        COPY
    }

    /** Counts of a bulk run's successes and failures. */
    public static final class Outcome {
        public int done;
        public int failed;
        /** The reason of the first failure. */
        public Reason first;

        public void ok() {
            done++;
        }

        /**
         * Every failure is counted, but only the first one's code sets first; later codes are
         * dropped.
         */
        public void fail(String code) {
            failed++;
            if (first == null) {
                first = reason(code);
            }
        }

        /**
         * For example, 3 ok() calls and 2 fail() calls give 5.
         */
        public int total() {
            return done + failed;
        }
    }

    /**
     * The failure reasons a bulk row can report.
     */
    public enum Reason {
        /** account_expired */
        EXPIRED,
        /** account_suspended or player_restricted */
        STAFF,
        /** server_blocked */
        BLOCKED,
        /** server_full */
        FULL,
        /** server_change_limit */
        CHANGE_LIMIT,
        /** not_running */
        NOT_RUNNING,
        /** rate_limited */
        RATE_LIMITED,
        /** rev_conflict */
        CONFLICT,
        /** host_offline */
        OFFLINE,
        /** Any other code. */
        OTHER
    }

    private CloudBulk() {
    }

    /** Maps a server error code to a bulk reason. */
    public static Reason reason(String code) {
        // A null code maps the same way as an unknown one.
        if (code == null) return Reason.OTHER;
        switch (code) {
            case "account_expired":
                return Reason.EXPIRED;
            case "account_suspended":
            case "player_restricted":
                return Reason.STAFF;
            case "server_blocked":
                return Reason.BLOCKED;
            case "server_full":
                return Reason.FULL;
            case "server_change_limit":
                return Reason.CHANGE_LIMIT;
            case "not_running":
                return Reason.NOT_RUNNING;
            case "host_offline":
                return Reason.OFFLINE;
            case "rate_limited":
                return Reason.RATE_LIMITED;
            case "rev_conflict":
                return Reason.CONFLICT;
            default:
                return Reason.OTHER;
        }
    }

    /**
     * The secret command and rule rows of a config, keyed by row id, each
     * mapped to its preview or "******" when there is none.
     */
    public static java.util.Map<String, String> secretRows(CloudModel.ConfigView config) {
        // Commands come before rules, each in config order. A rule with the same id as a command
        // replaces that command's entry.
        java.util.Map<String, String> rows = new java.util.LinkedHashMap<>();
        for (gg.melnonix.mobile.cloud.CloudModel.CommandView c : config.commands) {
            if (c.payload.secret) {
                rows.put(c.id, c.payload.preview != null ? c.payload.preview : "******");
            }
        }
        for (gg.melnonix.mobile.cloud.CloudModel.RuleView r : config.rules) {
            if (r.reply.secret) {
                rows.put(r.id, r.reply.preview != null ? r.reply.preview : "******");
            }
        }
        return rows;
    }

    /**
     * A config prepared for copying onto another account: the inventory,
     * movement, fishing and mining parts are dropped, sealed secrets are filled
     * from the given map by row id, and every command and rule is unpaused.
     */
    public static gg.melnonix.mobile.cloud.CloudEdit.Config copied(
        gg.melnonix.mobile.cloud.CloudModel.ConfigView config,
        java.util.Map<String, String> secrets) {
        gg.melnonix.mobile.cloud.CloudEdit.Config draft = gg.melnonix.mobile.cloud.CloudEdit.from(config);
        draft.inventory = null;
        draft.movement = null;
        draft.fishing = null;
        draft.mining = null;
        for (gg.melnonix.mobile.cloud.CloudEdit.Command c : draft.commands) {
			// A sealed row has no text of its own to copy, so its secret is taken from the map by
			// row id. A row missing from the map gets an empty secret.
			if (c.words.kind == gg.melnonix.mobile.cloud.CloudEdit.Words.Kind.SEALED) {
				c.words = gg.melnonix.mobile.cloud.CloudEdit.Words.secret(nonNull(secrets.get(c.id)));
			}
            // Unpausing applies to every command, sealed or not.
            c.paused = false;
        }
        for (gg.melnonix.mobile.cloud.CloudEdit.Rule r : draft.rules) {
			if (r.reply.kind == gg.melnonix.mobile.cloud.CloudEdit.Words.Kind.SEALED) {
				r.reply = gg.melnonix.mobile.cloud.CloudEdit.Words.secret(nonNull(secrets.get(r.id)));
			}
            r.paused = false;
        }
        return draft;
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /**
     * The patch body for saving the given settings onto one account and server.
     */
    public static com.google.gson.JsonObject patch(gg.melnonix.mobile.cloud.CloudModel.Account account,
                                                    com.google.gson.JsonObject settings, CloudServer server, String tag) {
        // Only the settings object is passed; the other edit parts go as null.
        return gg.melnonix.mobile.cloud.CloudEdit.patch(account, null, server, tag, null, settings);
    }
}
