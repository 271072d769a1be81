package gg.melnonix.mobile.afk.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bits of chat that matter while no screen is looking:
 * who whispered to us, and was our own name spoken.
 */
public final class AfkChatRules {
    /**
     * A nick is 3 to 16 ASCII letters, digits or underscores.
     */
    private static final String NAME = "([A-Za-z0-9_]{3,16})";
    private static final String ARROW = "(?:->|\u2192|\u00bb|>>|\u279c|\u2794)";
    private static final String TO_ME = "(?:ben|me|sen|you|sana|bana)";

    // One rule per shape a whisper line takes; the sender is always group 1.
    private static final Pattern[] PRIVATE = {
            Pattern.compile("^\\s*\\[\\s*(?:[^\\]\\s]+\\s+)?" + NAME + "\\s*" + ARROW + "\\s*"
                    + TO_ME + "\\s*\\]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
            Pattern.compile("^\\s*" + NAME + "\\s*" + ARROW + "\\s*" + TO_ME + "\\s*[:\u00bb>]",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
            Pattern.compile("^\\s*([A-Za-z0-9_]{3,16}) (?:whispers to you|sana f\u0131s\u0131ld\u0131yor)\\s*:",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)};

    private AfkChatRules() {
    }

    /**
     * The sender of a whisper to us, or null for anything else.
     *
     * @param message plain multiplayer message
     * @return nick or null
     */
    public static String privateFrom(String message) {
        if (message == null) {
            return null;
        }
        // Rules are tried in order and the first match wins. Each is anchored with ^, so find()
        // only matches a line that opens in the whisper shape.
        for (Pattern pattern : PRIVATE) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * True when the line says the name as being spoken to.
     * Speaker headers do not count.
     *
     * @param message plain multiplayer message
     * @param ownName account nick
     * @return yes when it should ping
     */
    public static boolean mentions(String message, String ownName) {
        // An empty name would be found at every position, so it never counts as a mention.
        if (message == null || ownName == null || ownName.isEmpty()) {
            return false;
        }
        // Steps one character at a time so overlapping hits are checked too. A hit that is a
        // speaker header does not stop the search.
        for (int at = 0; at + ownName.length() <= message.length(); at++) {
            if (!message.regionMatches(true, at, ownName, 0, ownName.length())) {
                continue;
            }
            int end = at + ownName.length();
            // Whole words only: a name character on either side rejects the hit, so "Bob" is not
            // found in "Bobby".
            boolean left = at == 0 || !nameChar(message.charAt(at - 1));
            boolean right = end >= message.length() || !nameChar(message.charAt(end));
            if (left && right && !speaker(message, at, end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the name at this spot is whoever is talking: either only
     * prefix characters come before it, or a talk separator follows it.
     */
    private static boolean speaker(String line, int nameAt, int afterName) {
        // Spaces, opening brackets and '*' before the name count as prefix, not text.
        for (int i = 0; i < nameAt; i++) {
            char ch = line.charAt(i);
            if (ch == ' ' || ch == '<' || ch == '[' || ch == '(' || ch == '*') {
                continue;
            }
            // Text before the name: it is a speaker only when a separator follows it.
            for (int j = afterName; j < line.length(); j++) {
                char next = line.charAt(j);
                // Spaces and closing brackets after the name are skipped, and the first other
                // character decides.
                if (next == ' ' || next == ']' || next == ')') {
                    continue;
                }
                return next == ':' || next == '\u00bb' || next == '>' || next == '|'
                        || next == '\u203a' || next == '\u2192' || next == '-';
            }
            return false;
        }
        // Only prefix characters before the name: it opens the line.
        return true;
    }

    /**
     * Uses the same character set as NAME in the whisper rules.
     */
    private static boolean nameChar(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                || ch == '_';
    }
}
