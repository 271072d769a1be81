package gg.melnonix.mobile.update;

/** A failed update step, with the kind of failure. */
public final class UpdateException extends Exception {

    /** The kind of failure. */
    public enum Kind {
        NETWORK,
        /** A malformed file or key. */
        INVALID,
        /** The document's schema is newer than this code reads. */
        UNSUPPORTED,
        /**
         * Every Minisign failure other than an unknown key id, and also a file or version claim
         * that does not match.
         */
        BAD_SIGNATURE,
        /** A well-formed signature from a key that is not trusted. */
        UNTRUSTED_KEY,
        GONE,
        CORRUPT,
        /**
         * FOREIGN, SPACE, CORRUPT, BLOCKED and INCOMPATIBLE come from install statuses through
         * InstallStatus.failure; INSTALL_FAILED covers the rest.
         */
        FOREIGN,
        SPACE,
        GAME_RUNNING,
        BUSY,
        CANCELLED,
        INSTALL_FAILED,
        BLOCKED,
        INCOMPATIBLE
    }

    public final Kind kind;

    public UpdateException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public UpdateException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    @Override
    public String toString() {
        // Reads like "BAD_SIGNATURE: the signature does not verify".
        return kind + ": " + getMessage();
    }
}
