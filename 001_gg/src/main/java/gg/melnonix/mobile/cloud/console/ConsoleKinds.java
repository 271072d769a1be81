package gg.melnonix.mobile.cloud.console;

import gg.melnonix.mobile.cloud.CloudModel;

/**
 * Sorts console lines by the class the server gives them: for the filter pills,
 * the colour a line is drawn in, and the kind word in an exported file.
 */
public final class ConsoleKinds {
    private ConsoleKinds() {}

    /** Filter pills. */
    public enum Filter { ALL, CHAT, PRIVATE, SERVER, MINE, CONNECTION }

    /** Which pill a line shows under, or null for a line without a class; such a line
     *  shows only under All. */
    public static Filter category(CloudModel.ConsoleLine l) {
        // A line without a class shows only under All, even a typed one; tone and fileKind check k
        // first instead.
        if (l.c == null) return null;
        // Typed lines go to Mine before their class is looked at.
        if ("s".equals(l.k)) return Filter.MINE; // the player's own typing and its reply
        switch (l.c) {
            case "chat":
                return Filter.CHAT;
            case "pm":
                return Filter.PRIVATE;
            case "sys":
            case "title": // a title is one of the server's own lines
                return Filter.SERVER;
            case "err":
                return Filter.CONNECTION;
            // Any class not listed also falls under Connection.
            default:
                return Filter.CONNECTION;
        }
    }

    /** The pill must show this line. All shows everything. */
    public static boolean shows(Filter f, CloudModel.ConsoleLine l) {
        // A null category never equals a filter, so classless lines drop out of every pill but
        // All.
        return f == Filter.ALL || category(l) == f;
    }

    /**
     * Whether {@code l} is a chat or private line by someone else that contains
     * {@code username}, ignoring ASCII case. A player's own message never counts.
     */
    public static boolean mentions(CloudModel.ConsoleLine l, String username) {
        if (username == null || username.isEmpty() || l.c == null) return false;
        if (!"chat".equals(l.c) && !"pm".equals(l.c)) return false;
        // The sender's own lines never count as mentions, comparing names with ASCII case ignored.
        if (l.who != null && asciiLower(l.who).equals(asciiLower(username))) return false;
        // A plain substring test, so "max" also matches inside "maxwell".
        return asciiLower(l.text).contains(asciiLower(username));
    }

    /** Lower-cases A to Z only, leaving every other character as it is. */
    public static String asciiLower(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Adding 32 moves A..Z onto a..z; nothing else changes.
            if (ch >= 'A' && ch <= 'Z') ch = (char) (ch + 32);
            sb.append(ch);
        }
        return sb.toString();
    }

    /** The colour bucket a line is drawn in. */
    public static Tone tone(CloudModel.ConsoleLine l) {
        if ("s".equals(l.k)) return Tone.MINE;
        // Without a class, k "e" still draws as an error and everything else is plain.
        if (l.c == null) return "e".equals(l.k) ? Tone.ERROR : Tone.PLAIN;
        switch (l.c) {
            case "chat": return Tone.CHAT;
            case "pm":   return Tone.PRIVATE;
            case "sys":
            case "title": return Tone.SERVER;
            case "err":  return Tone.ERROR;
            default:     return Tone.CLIENT;
        }
    }

    /** Visual tone bucket for one line. Color lives in the adapter; this stays pure. */
    public enum Tone { CHAT, PRIVATE, SERVER, MINE, CLIENT, ERROR, PLAIN }

    /** The kind a line is written as in an exported file. Language-free names; the
     *  caller resolves them through string resources. */
    public static FileKind fileKind(CloudModel.ConsoleLine l) {
        if ("s".equals(l.k)) return FileKind.COMMAND;
        if (l.c == null) return FileKind.CONSOLE;
        switch (l.c) {
            case "chat":
                return FileKind.CHAT;
            case "pm":
                return FileKind.PRIVATE;
            case "sys":
                return FileKind.SERVER;
            case "title":
                return FileKind.TITLE;
            case "err":
                return FileKind.ERROR;
            default:
                return FileKind.CONNECTION;
        }
    }

    public static boolean found(CloudModel.ConsoleLine line, String query) {
        // The query is trimmed, and a blank query matches every line.
        String q = fold(query.trim());
        return q.isEmpty() || fold(line.text).contains(q);
    }

    /** Lower-cases for search, folding I, dotted capital I and dotless i all to i. */
    static String fold(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == 'I' || ch == '\u0130' || ch == '\u0131') sb.append('i');
            else sb.append(Character.toLowerCase(ch));
        }
        return sb.toString();
    }

    /** Kinds of line as an exported file labels them. */
    public enum FileKind { CHAT, PRIVATE, SERVER, TITLE, COMMAND, CONNECTION, ERROR, CONSOLE }
}
