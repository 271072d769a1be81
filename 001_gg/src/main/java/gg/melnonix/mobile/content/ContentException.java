package gg.melnonix.mobile.content;

/** A rejected or unreachable piece of content, with the kind of failure. */
public final class ContentException extends Exception {

    /** The kind of failure. */
    public enum Kind {
        NETWORK,
        /** A malformed document, path or key. */
        INVALID,
        /** The document's schema is newer than this code reads. */
        UNSUPPORTED_SCHEMA,
        BAD_SIGNATURE,
        /** A well-formed signature from a key that is not trusted. */
        UNTRUSTED_KEY,
        /** A mirror serves an older (or different) document under a sequence already seen. */
        ROLLBACK,
        /** Bytes that do not match their published size and hash. */
        HASH_MISMATCH
    }

    public final Kind kind;

    public ContentException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public ContentException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    @Override
    public String toString() {
        // Reads like "BAD_SIGNATURE: index signature does not verify".
        return kind + ": " + getMessage();
    }
}
