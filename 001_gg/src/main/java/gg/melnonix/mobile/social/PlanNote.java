/*
 * Reduces a free-text plan note to one line and decides whether it may be sent. clean flattens
 * every line break to a space before passing the text to ChatText.clean. check and of both start
 * from that cleaned form, so the length, link and phone rules apply to the text that would
 * actually be sent.
 */
package gg.melnonix.mobile.social;

/** The plan note: cleaning and the local checks. */
public final class PlanNote {
    private PlanNote() { }

    /** Longest note, in characters. */
    public static final int MAX = 80;

    /** Length from which a counter is shown. */
    public static final int COUNTER_FROM = 64;

    public enum Problem { NONE, TOO_LONG, LINK, PHONE }

    /** Collapse every line-ending shape to one space BEFORE cleaning. */
    public static String clean(String input) {
        // A null input becomes an empty string, which check treats as having no problem.
        if (input == null) return "";
        // "\r\n" is replaced before the single characters, so a CRLF becomes one space, not two.
        String flat = input
                .replace("\r\n", " ")
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\u0085', ' ')
                .replace('\u2028', ' ')
                .replace('\u2029', ' ');
        // Any newline remaining in ChatText.clean's result is flattened again, so the returned
        // text is always a single line.
        return ChatText.clean(flat).replace('\n', ' ');
    }

    /** What, if anything, stops sending {@code input}. */
    public static Problem check(String input) {
        String clean = clean(input);
        // An empty note is not an error; it means no note, and of returns null for it.
        if (clean.isEmpty()) return Problem.NONE;
        // Length is checked first, so an over-long note that also contains a link reports
        // TOO_LONG.
        if (ChatText.length(clean) > MAX) return Problem.TOO_LONG;
        if (ChatText.looksLikeLink(clean)) return Problem.LINK;
        if (ChatText.looksLikePhone(clean)) return Problem.PHONE;
        return Problem.NONE;
    }

    /** Cleaned note, or null when there is none to send. Never crops: callers check {@link #check} first. */
    public static String of(String input) {
        if (input == null) return null;
        String clean = clean(input);
        // Text that becomes empty after cleaning, such as only line breaks, is also null.
        return clean.isEmpty() ? null : clean;
    }

    /** A refusal reason code as a Problem; NONE for any other code. */
    public static Problem ofReason(String code) {
        // A null or unknown code maps to NONE.
        if ("link".equals(code)) return Problem.LINK;
        if ("phone".equals(code)) return Problem.PHONE;
        return Problem.NONE;
    }
}
