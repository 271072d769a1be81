package gg.melnonix.mobile.afk.core;

import gg.melnonix.mobile.afk.api.AfkReason;

import java.util.Collections;
import java.util.List;

/** Oturumun nasıl kapandığı: tür, açıklama ve çeviri anahtarları. */
public final class AfkDrop {

    /**
     * Kesilme biçimi; her biri bir {@link AfkReason} ile eşleşir.
     */
    public enum Kind {
        KICKED(AfkReason.KICKED),
        LOGIN_REJECTED(AfkReason.LOGIN_REJECTED),
        CONNECTION_LOST(AfkReason.CONNECTION_LOST),
        DISCONNECTED(AfkReason.DISCONNECTED),
        UNREACHABLE(AfkReason.UNREACHABLE),
        ADDRESS_NOT_FOUND(AfkReason.ADDRESS_NOT_FOUND),
        PREMIUM_ONLY(AfkReason.PREMIUM_ONLY),
        UNSUPPORTED_VERSION(AfkReason.UNSUPPORTED_VERSION),
        ERROR(AfkReason.ERROR);

        public final AfkReason reason;

        Kind(AfkReason reason) {
            this.reason = reason;
        }
    }

    public final Kind kind;

    /** Okunacak açıklama; boşsa {@code null}. */
    public final String message;

    /** Açıklamanın İngilizce hâli; boşsa {@code null}. */
    public final String english;

    /** İletideki çeviri anahtarları. */
    public final List<String> keys;

    /**
     * Blank or null texts are stored as null and null keys as an empty list, so readers only need
     * to test for null. A given list is stored as is.
     */
    public AfkDrop(Kind kind, String message, String english, List<String> keys) {
        this.kind = kind;
        this.message = blankToNull(message);
        this.english = blankToNull(english);
        this.keys = keys == null ? Collections.<String>emptyList() : keys;
    }

    public static AfkDrop of(Kind kind) {
        return new AfkDrop(kind, null, null, null);
    }

    /** Aynı tür ve anahtarlarla, başka bir açıklamayla kopya üretir. */
    public AfkDrop masked(String message, String english) {
        // The new texts pass through the same blank check, while kind and keys carry over.
        return new AfkDrop(kind, message, english, keys);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    @Override
    public String toString() {
        // Leaves the texts out, e.g. KICKED [multiplayer.disconnect.kicked].
        return kind + (keys.isEmpty() ? "" : " " + keys);
    }
}
