package gg.melnonix.mobile.join;

/**
 * Pure rules for asking for the notification permission.
 */
public final class NotifyAsk {

    /** POST_NOTIFICATIONS exists from this SDK on. */
    public static final int TIRAMISU = android.os.Build.VERSION_CODES.TIRAMISU;
    

    private NotifyAsk() {}


    /**
     * Whether a start may ask for the permission.
     */
    public static boolean startAsks(final int sdk, final boolean granted, final boolean recorded) {
        // Below API 33, or once granted, there is nothing to ask.
        if (sdk < TIRAMISU || granted) return false;
        /* An answered ask is never repeated. */
        return !recorded;
    }


    /**
     * The same rule as startAsks, and also false once asked is set.
     */
    public static boolean offerDue(final int sdk, final boolean granted, final boolean asked, final boolean recorded) {
        if (sdk < TIRAMISU || granted || asked) return false;

        return !recorded;
    }
}
