package gg.melnonix.mobile.social;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifiers the social layer works with: the {@code PRJ-XXXX-XXXX}
 * friend code, the {@code EKP-XXXX-XXXX} crew code and the 12-symbol crew
 * invite link. All use the same alphabet, lowercase pasted text is
 * accepted and O/I/L read as 0/1.
 */
public final class SocialCodes {

    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    public static final String FRIEND_PREFIX = "PRJ";
    public static final String CREW_PREFIX = "EKP";
    /** The retired crew prefix - still accepted in pasted, linked and
     *  shared codes. */
    private static final String OLD_CREW_PREFIX = "TKM";
    public static final String CREW_DEEP_LINK_PREFIX = "projects://crew/";
    /** The retired scheme, still accepted in pasted and shared links. */
    private static final String CREW_DEEP_LINK_ALIAS = "projects://ekip/";
    private static final int LENGTH = 8;
    private static final int LINK_LENGTH = 12;

    private SocialCodes() {}

    /** The canonical friend code, or null when the input is not one. */
    public static String normalizeFriendCode(String input) {
        String symbols = symbols(input, FRIEND_PREFIX);
        return symbols == null ? null : FRIEND_PREFIX + "-" + symbols;
    }

    /** The canonical crew code (the symbols, for transport), or null when
     *  the input is not one. Accepts the retired TKM prefix too. */
    public static String normalizeCrewCode(String input) {
        return symbols(input, CREW_PREFIX, OLD_CREW_PREFIX);
    }

    /** The human form of an 8-symbol crew code for display. */
    public static String crewCode(String symbols) {
        String normalized = normalizeCrewCode(symbols);
        // An input that is not a valid crew code is shown unchanged, and null becomes the empty
        // string, so display never gets null.
        return normalized == null ? (symbols == null ? "" : symbols)
                : CREW_PREFIX + "-" + normalized;
    }

    /** 8 symbols with an optional (ignored) prefix, returned as a single
     *  4-dash-4 chunk, or null. */
    private static String symbols(String input, String... prefixes) {
        // Bounded input length.
        if (input == null || input.length() > 32) return null;
        // The 32-character cap is checked before separators are dropped, so a code padded with
        // many spaces is refused.
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < input.length(); index++) {
            char ch = input.charAt(index);
            if (Character.isWhitespace(ch) || ch == '-' || ch == '_') continue;
            builder.append(Character.toUpperCase(ch));
        }
        String cleaned = builder.toString();
        for (String prefix : prefixes) {
            // The prefix is stripped only when exactly prefix + 8 symbols remain, so a bare
            // 8-symbol code that begins with the prefix letters is kept whole. For example, "prj
            // ab12_cd34" cleans to PRJAB12CD34 (11 symbols), loses PRJ and yields AB12-CD34.
            if (cleaned.length() == prefix.length() + LENGTH
                    && cleaned.startsWith(prefix)) {
                cleaned = cleaned.substring(prefix.length());
                break;
            }
        }
        if (cleaned.length() != LENGTH) return null;
        StringBuilder out = new StringBuilder(LENGTH + 1);
        for (int index = 0; index < LENGTH; index++) {
            // The dash goes before index 4, giving XXXX-XXXX in 9 characters.
            if (index == LENGTH / 2) out.append('-');
            char ch = cleaned.charAt(index);
            // Folding comes after upper-casing, so lowercase o, i and l fold as well.
            if (ch == 'O') ch = '0';
            else if (ch == 'I' || ch == 'L') ch = '1';
            if (ch > 127 || ALPHABET.indexOf(ch) < 0) return null;
            out.append(ch);
        }
        return out.toString();
    }

    // ---- Codes pasted out of surrounding text ---------------------------
    //
    // The whole trimmed text is tried first; otherwise the last valid
    // code found in the text wins.

    /** An 8-symbol friend code in any human form, with an optional prefix;
     *  an EKP or TKM prefix marks a crew code and is skipped. */
    private static final Pattern FRIEND_IN_TEXT =
            Pattern.compile("(?i)(?:(EKP|TKM)|PRJ)?[\\s_-]*([0-9A-Z]{4})[\\s_-]?([0-9A-Z]{4})(?![0-9A-Z])");
    /** An 8-symbol crew code in any human form; a PRJ prefix marks a
     *  friend code and is skipped. */
    private static final Pattern CREW_IN_TEXT =
            Pattern.compile("(?i)(EKP|TKM|PRJ)?[\\s_-]*([0-9A-Z]{4})[\\s_-]?([0-9A-Z]{4})(?![0-9A-Z])");

    /** The friend code inside {@code text}, in canonical form, or null. */
    public static String friendCodeIn(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        // The whole text is normalized first. That accepts forms the pattern misses, such as "AB
        // 12 CD 34" with spaces inside a group.
        String whole = normalizeFriendCode(trimmed);
        if (whole != null) return whole;
        if (inviteLinkIn(text) != null) return null;
        String result = null;
        Matcher matcher = FRIEND_IN_TEXT.matcher(text);
        while (matcher.find()) {
            if (matcher.group(1) != null) continue;
            // The pattern admits any letter; normalization then folds O/I/L and drops candidates
            // with U. Each valid match overwrites the previous one, so the last wins.
            String candidate = normalizeFriendCode(matcher.group(2) + matcher.group(3));
            if (candidate != null) result = candidate;
        }
        return result;
    }

    /** The crew code inside {@code text}, in its 8-symbol transport form,
     *  or null. Text holding an invite link yields none. */
    public static String crewCodeIn(String text) {
        if (text == null) return null;
        // Without this, the first two groups of an invite such as AB12-CD34-EF56 would match as a
        // crew code.
        if (inviteLinkIn(text) != null) return null;
        String trimmed = text.trim();
        // Text opening with PRJ skips the whole-text parse. "PRJ-AB12C" cleans to 8 symbols and
        // would otherwise read as crew code PRJA-B12C.
        boolean mentionsFriend = trimmed.toUpperCase(Locale.ROOT)
                .replaceAll("[\\s_-]", "").startsWith(FRIEND_PREFIX);
        if (!mentionsFriend) {
            String whole = normalizeCrewCode(trimmed);
            if (whole != null) return whole;
        }
        String result = null;
        Matcher matcher = CREW_IN_TEXT.matcher(text);
        while (matcher.find()) {
            String prefix = matcher.group(1);
            // find resumes after this match, so the symbols of a PRJ code are not picked up again
            // as a bare crew code.
            if (prefix != null && prefix.equalsIgnoreCase(FRIEND_PREFIX)) continue;
            String candidate = normalizeCrewCode(matcher.group(2) + matcher.group(3));
            if (candidate != null) result = candidate;
        }
        return result;
    }

    public static final String FRIEND_DEEP_LINK_PREFIX = "projects://friend/";

    /** The friend code in a {@code projects://friend/…} link, in canonical
     *  PRJ form, or null for anything else. */
    public static String friendCodeFromDeepLink(String deepLink) {
        if (deepLink == null || !deepLink.regionMatches(true, 0,
                FRIEND_DEEP_LINK_PREFIX, 0, FRIEND_DEEP_LINK_PREFIX.length())) return null;
        String rest = deepLink.substring(FRIEND_DEEP_LINK_PREFIX.length());
        // Query and fragment are cut before trailing slashes are trimmed, so
        // "…/PRJ-AB12-CD34/?x=1" still yields the code.
        int cut = indexOfAny(rest, '?', '#');
        if (cut >= 0) rest = rest.substring(0, cut);
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        return normalizeFriendCode(rest);
    }

    private static final String AUTH_DEEP_LINK_PREFIX = "projects://auth/done";
    private static final Pattern AUTH_CODE =
            Pattern.compile("[A-Za-z0-9_-]{43}");

    /** The code in a {@code projects://auth/done?c=…} link - what the
     *  browser hands back when login finishes. Null for anything else. */
    public static String authCodeFromDeepLink(String deepLink) {
        if (deepLink == null || !deepLink.regionMatches(true, 0,
                AUTH_DEEP_LINK_PREFIX, 0, AUTH_DEEP_LINK_PREFIX.length())) return null;
        String rest = deepLink.substring(AUTH_DEEP_LINK_PREFIX.length());
        // At most one slash is allowed between the path and the query.
        if (rest.startsWith("/")) rest = rest.substring(1);
        if (!rest.startsWith("?")) return null;
        // The first c= pair decides; any later one is never read.
        for (String pair : rest.substring(1).split("&")) {
            if (!pair.startsWith("c=")) continue;
            String value = pair.substring(2);
            int cut = value.indexOf('#');
            if (cut >= 0) value = value.substring(0, cut);
            // The value is not percent-decoded. It must be exactly 43 characters of letters,
            // digits, '_' or '-'.
            return AUTH_CODE.matcher(value).matches() ? value : null;
        }
        return null;
    }

    /** The shareable link for a friend {@code code}: {@code …/f/PRJ-XXXX-XXXX}
     *  on the given web base. Null when the code is not a valid friend code. */
    public static String friendShareLink(String webBase, String code) {
        String canonical = normalizeFriendCode(code);
        if (canonical == null) return null;
        // webBase must not be null.
        String base = webBase.endsWith("/") ? webBase : webBase + "/";
        return base + "f/" + canonical;
    }

    /** A canonical crew invite hyphenated in fours - {@code XXXX-XXXX-XXXX},
     *  or null when the input is not one. */
    public static String normalizeInviteLink(String input) {
        // The 40-character cap is checked before separators are dropped. No prefix is accepted
        // here.
        if (input == null || input.length() > 40) return null;
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < input.length(); index++) {
            char ch = input.charAt(index);
            if (Character.isWhitespace(ch) || ch == '-' || ch == '_') continue;
            builder.append(Character.toUpperCase(ch));
        }
        if (builder.length() != LINK_LENGTH) return null;
        StringBuilder out = new StringBuilder(LINK_LENGTH + 2);
        for (int index = 0; index < LINK_LENGTH; index++) {
            // Dashes go before indexes 4 and 8, giving XXXX-XXXX-XXXX in 14 characters.
            if (index == LINK_LENGTH / 3 || index == 2 * (LINK_LENGTH / 3)) out.append('-');
            char ch = builder.charAt(index);
            if (ch == 'O') ch = '0';
            else if (ch == 'I' || ch == 'L') ch = '1';
            if (ch > 127 || ALPHABET.indexOf(ch) < 0) return null;
            out.append(ch);
        }
        return out.toString();
    }

    /** A {@code projects://crew/…} deep link's invite in canonical form,
     *  or null. Also accepts the old {@code projects://ekip/…} scheme. */
    public static String inviteLinkFromDeepLink(String deepLink) {
        if (deepLink == null) return null;
        String prefix = null;
        if (deepLink.regionMatches(true, 0, CREW_DEEP_LINK_PREFIX, 0, CREW_DEEP_LINK_PREFIX.length())) {
            prefix = CREW_DEEP_LINK_PREFIX;
        } else if (deepLink.regionMatches(true, 0, CREW_DEEP_LINK_ALIAS, 0, CREW_DEEP_LINK_ALIAS.length())) {
            prefix = CREW_DEEP_LINK_ALIAS;
        }
        if (prefix == null) return null;
        String rest = deepLink.substring(prefix.length());
        int cut = indexOfAny(rest, '?', '#');
        if (cut >= 0) rest = rest.substring(0, cut);
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        // Percent-decoded first, since a link URL may escape separators.
        try {
            // Decoding comes after the query and fragment are cut, so an escaped ? or # stays in
            // the token and fails validation. URLDecoder also turns '+' into a space, which
            // normalization drops, so AB12+CD34+EF56 is accepted. Malformed % escapes give null.
            rest = URLDecoder.decode(rest, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            return null;
        }
        return normalizeInviteLink(rest);
    }

    /** The canonical crew invite found in pasted text, or null. */
    public static String inviteLinkIn(String text) {
        if (text == null) return null;
        String whole = normalizeInviteLink(text.trim());
        if (whole != null) return whole;
        // Otherwise the last invite found after a link path segment.
        String result = null;
        // Only symbols right after /e/, crew/ or ekip/ are found, with at most one separator
        // between groups. A bare invite inside other text is not found.
        Matcher matcher = LINK_IN_TEXT.matcher(text);
        while (matcher.find()) {
            String candidate = normalizeInviteLink(matcher.group(1));
            if (candidate != null) result = candidate;
        }
        return result;
    }

    private static final Pattern LINK_IN_TEXT = Pattern.compile(
            "(?i)(?:/e/|crew/|ekip/)([0-9A-Z]{4}[\\s_-]?[0-9A-Z]{4}[\\s_-]?[0-9A-Z]{4})(?![0-9A-Z])");

    private static int indexOfAny(String value, char first, char second) {
        int firstIndex = value.indexOf(first);
        int secondIndex = value.indexOf(second);
        // Returns -1 when neither character occurs, otherwise the earlier index.
        if (firstIndex < 0) return secondIndex;
        if (secondIndex < 0) return firstIndex;
        return Math.min(firstIndex, secondIndex);
    }

    /** The shareable web link for an invite {@code code}, always under
     *  {@code /e/}. */
    public static String inviteLinkUrl(String webBase, String code) {
        String base = webBase.endsWith("/") ? webBase : webBase + "/";
        // The code is appended unchecked, unlike in friendShareLink.
        return base + "e/" + code;
    }

    /** The same link without its scheme. */
    public static String inviteLinkShort(String webBase, String code) {
        String url = inviteLinkUrl(webBase, code);
        int scheme = url.indexOf("://");
        // Without "://" the URL is returned as built.
        return scheme >= 0 ? url.substring(scheme + 3) : url;
    }
}
