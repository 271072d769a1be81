package gg.melnonix.mobile.update;

/**
 * The {@code PackageInstaller} status codes this app handles, and what each
 * one means for the update flow. Kept free of {@code PackageInstaller} itself
 * so it can be tested without it.
 */
public final class InstallStatus {

    /** The user still has to confirm the install. */
    static final int PENDING_USER_ACTION = -1;
    /** Applied. */
    static final int SUCCESS = 0;
    /**
     * Values equal PackageInstaller's STATUS_ constants, so statuses from the broadcast compare
     * against them directly.
     */
    static final int FAILURE = 1;
    static final int FAILURE_BLOCKED = 2;
    /** The user declined the install. */
    static final int FAILURE_ABORTED = 3;
    static final int FAILURE_INVALID = 4;
    static final int FAILURE_CONFLICT = 5;
    static final int FAILURE_STORAGE = 6;
    static final int FAILURE_INCOMPATIBLE = 7;
    static final int FAILURE_TIMEOUT = 8;

    /** What the receiver does with a status, decided in one place. */
    public enum Outcome { CONFIRM, DONE, DECLINED, FAILED }

    private InstallStatus() {
    }

    /**
     * Only -1 asks the user and only 3 counts as declined; FAILURE, FAILURE_TIMEOUT and any
     * unknown code all end as FAILED.
     */
    public static Outcome outcome(int status) {
        if (status == PENDING_USER_ACTION) return Outcome.CONFIRM;
        return status == SUCCESS ? Outcome.DONE
                : status == FAILURE_ABORTED ? Outcome.DECLINED
                : Outcome.FAILED;
    }

    /**
     * Maps a non-success status onto a failure kind. Anything without a
     * more specific kind reads as {@link UpdateException.Kind#INSTALL_FAILED}.
     */
    public static UpdateException.Kind failure(int status) {
        // FAILURE and FAILURE_TIMEOUT fall through to INSTALL_FAILED, as would SUCCESS or an
        // unknown code if passed.
        if (status == FAILURE_BLOCKED) return UpdateException.Kind.BLOCKED;
        if (status == FAILURE_CONFLICT) return UpdateException.Kind.FOREIGN;
        if (status == FAILURE_STORAGE) return UpdateException.Kind.SPACE;
        if (status == FAILURE_INCOMPATIBLE) return UpdateException.Kind.INCOMPATIBLE;
        if (status == FAILURE_INVALID) return UpdateException.Kind.CORRUPT;
        return UpdateException.Kind.INSTALL_FAILED;
    }
}
