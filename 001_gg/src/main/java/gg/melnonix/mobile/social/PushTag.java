package gg.melnonix.mobile.social;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The opaque push address: a tag none of whose characters is an account id, stored under a
 * fingerprint of the key it was registered for.
 */
public final class PushTag {

    private PushTag() {}

    private static final java.util.regex.Pattern TAG =
            java.util.regex.Pattern.compile("[A-Za-z0-9_-]{22}");

    /** Shape of a tag: 22 characters of {@code [A-Za-z0-9_-]}. */
    public static boolean valid(String s) {
        return s != null && TAG.matcher(s).matches();
    }

    /** The fingerprint a tag is stored under: a short SHA-256 digest, never the key itself. */
    static String fingerprint(String accountId) {
        try {
            final byte[] d = MessageDigest.getInstance("SHA-256").digest(
                    ("projects-push-tag|" + accountId).getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder();
            // Locale.ROOT keeps hex digits ASCII whatever the default locale.
            for (int i = 0; i < 8; i++) out.append(String.format(Locale.ROOT, "%02x", d[i]));
            return out.toString();
        } catch (final Exception e) {
            return Integer.toHexString(("projects-push-tag|" + accountId).hashCode());
        }
    }

    /** The stored form of a tag: {@code fingerprint(key)|tag}, or empty. */
    static String record(String accountId, String tag) {
        // A null key or malformed tag stores "", which tagFor reads as no tag.
        return accountId != null && valid(tag) ? fingerprint(accountId) + "|" + tag : "";
    }

    /** The tag stored for {@code accountId}, or null when the record belongs to another key. */
    static String tagFor(String stored, String accountId) {
        if (stored == null || accountId == null) return null;
        final int cut = stored.indexOf('|');
        // cut <= 0 covers both a missing bar and an empty fingerprint.
        if (cut <= 0) return null;
        final String tag = stored.substring(cut + 1);
        // A record made for another key yields null, so a tag never carries across sign-ins.
        return valid(tag) && stored.substring(0, cut).equals(fingerprint(accountId)) ? tag : null;
    }

    /**
     * Whether a push addressed at {@code to} belongs to {@code me}: by the account id OR by
     * this store's current tag.
     */
    public static boolean addressedTo(String to, String me, String myPushTag) {
        if (to == null || me == null) return false;
        // A null or malformed tag leaves only the account id matching.
        return to.equals(me) || (valid(myPushTag) && to.equals(myPushTag));
    }
}
