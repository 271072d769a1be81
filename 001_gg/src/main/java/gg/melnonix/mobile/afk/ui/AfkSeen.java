package gg.melnonix.mobile.afk.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gg.melnonix.mobile.afk.api.AfkAlert;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store of unseen alerts, one per account, ranked: a server
 * window over a private message over a mention. Seeing an account clears it.
 */
public final class AfkSeen {

    /** account id -> the highest-ranked unseen alert kind for that account. */
    private static final Map<String, AfkAlert.Kind> WAITING = new HashMap<>();

    private AfkSeen() { }

    /**
     * Records a mention, private message or server-window alert unless a
     * higher-ranked one is already waiting for the account.
     */
    public static synchronized void note(@NonNull AfkAlert alert) {
        // Any other alert kind is ignored and leaves the stored alert as it is.
        switch (alert.kind) {
            case MENTION:
            case PRIVATE_MESSAGE:
            case SERVER_WINDOW:
                AfkAlert.Kind old = WAITING.get(alert.accountId);
                // A same-ranked kind replaces the old one, and a lower-ranked one never does. For
                // example, a mention after a private message is dropped.
                if (old == null || rank(alert.kind) >= rank(old)) {
                    WAITING.put(alert.accountId, alert.kind);
                }
                break;

            default:
                break;
        }
    }

    /** The unseen alert kind for the account, or null when there is none. */
    @Nullable
    public static synchronized AfkAlert.Kind waiting(@NonNull String accountId) {
        return WAITING.get(accountId);
    }

    /** Clears the account's unseen alert. */
    public static synchronized void seen(@NonNull String accountId) {
        WAITING.remove(accountId);
    }

    /**
     * A mention, and any other kind, ranks 1, a private message 2, and a server window 3.
     */
    private static int rank(@NonNull AfkAlert.Kind kind) {
        switch (kind) {
            case PRIVATE_MESSAGE:
                return 2;
            case SERVER_WINDOW:
                return 3;
            default:
                return 1;
        }
    }
}
