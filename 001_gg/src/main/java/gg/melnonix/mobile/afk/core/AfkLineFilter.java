/*
 * Classifies typed chat lines against a script of commands and masks passwords given to
 * login-style commands. The constructor takes the script lines, skips repeats and flags each line
 * whose first token is a known auth command. For a flagged line that has arguments it records a
 * Secret, and addUserCommand records more secrets later. classify reports whether a typed line
 * contains a script command. mask first replaces each recorded command with its command word plus
 * MASK, then masks each argument word of at least four code points wherever it still appears.
 * Command matching is case-insensitive per code point through fold.
 */
package gg.melnonix.mobile.afk.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AfkLineFilter {

    public static final String MASK = "******";

    public enum Kind { NORMAL, SCRIPT, SENSITIVE }

    /**
     * Argument words shorter than four code points get no standalone mask; they are hidden only as
     * part of a full command match.
     */
    static final int MIN_MASKED_WORD_CHARS = 4;

    /**
     * Compared with the first token through eqIgnoreCase, so "/LOGIN" and "/Login" also count.
     */
    private static final String[] SENSITIVE_COMMANDS = {
            "/login", "/l", "/log", "/signin", "/g", "/gir", "/giris", "/giriş", "/girisyap",
            "/girişyap", "/register", "/reg", "/signup", "/k", "/kayit", "/kayıt", "/kaydol",
            "/password", "/pass", "/passwd", "/sifre", "/şifre", "/changepassword",
            "/changepass", "/cp", "/auth", "/authme", "/2fa", "/2fauth"
    };

    /**
     * Parallel lists: scriptSensitive.get(i) tells whether scriptCommands.get(i) starts with a
     * sensitive command.
     */
    private final List<String> scriptCommands = new ArrayList<>();
    private final List<Boolean> scriptSensitive = new ArrayList<>();
    private final List<Secret> secrets = new ArrayList<>();

    private static final class Secret {
        final String command;
        final String replacement;
        final List<String> words;

        Secret(String command, String replacement, List<String> words) {
            this.command = command;
            this.replacement = replacement;
            this.words = words;
        }
    }

    /**
     * A null list leaves the filter empty; blank lines and exact repeats after trimming are
     * skipped, and the repeat check is case-sensitive.
     */
    public AfkLineFilter(List<String> scriptLines) {
        if (scriptLines == null) {
            return;
        }
        for (String raw : scriptLines) {
            String line = raw == null ? "" : raw.trim();
            if (line.isEmpty() || scriptCommands.contains(line)) {
                continue;
            }
            boolean sensitive = isSensitiveCommand(line);
            scriptCommands.add(line);
            scriptSensitive.add(sensitive);
            if (sensitive) {
                addSecret(line);
            }
        }
    }

    /**
     * Only a space or a tab ends the token, e.g. "/login\tpw" gives "/login"; a line with neither
     * is returned whole after trimming.
     */
    static String firstToken(String raw) {
        String s = raw.trim();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                s = s.substring(0, i);
                break;
            }
        }
        return s;
    }

    public static boolean isSensitiveCommand(String line) {
        String word = firstToken(line);
        if (word.isEmpty()) {
            return false;
        }
        for (String secret : SENSITIVE_COMMANDS) {
            if (eqIgnoreCase(secret, word)) {
                return true;
            }
        }
        return false;
    }

    public void addUserCommand(String line) {
        if (isSensitiveCommand(line)) {
            addSecret(line);
        }
    }

    /**
     * A command with no arguments gives no Secret because there is nothing to hide; a trimmed
     * command identical to one already recorded is ignored.
     */
    private void addSecret(String line) {
        String full = line.trim();
        String word = firstToken(full);
        // firstToken trims a string that is already trimmed, so word is a prefix of full and the
        // rest is the argument text.
        String passwords = full.substring(word.length()).trim();
        if (passwords.isEmpty()) {
            return;
        }
        for (Secret secret : secrets) {
            if (secret.command.equals(full)) {
                return;
            }
        }

        List<String> words = new ArrayList<>();
        for (String password : passwords.split("\\s+")) {
            if (!password.isEmpty() && password.codePointCount(0, password.length())
                    >= MIN_MASKED_WORD_CHARS) {
                words.add(password);
            }
        }
        // The replacement keeps the command word, e.g. "/login abcd1234" becomes "/login ******".
        secrets.add(new Secret(full, word + ' ' + MASK, words));
        // Longest commands first so that a shorter command never masks part of a longer one.
        Collections.sort(secrets, (a, b) -> Integer.compare(utf8Len(b.command), utf8Len(a.command)));
    }

    private static int utf8Len(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Each script command is matched as a case-insensitive substring anywhere in typed; a
     * sensitive match returns at once, and otherwise any match gives SCRIPT.
     */
    public Kind classify(String typed) {
        Kind result = Kind.NORMAL;
        for (int i = 0; i < scriptCommands.size(); i++) {
            if (findIgnoreCase(typed, scriptCommands.get(i), 0) != null) {
                if (scriptSensitive.get(i)) {
                    return Kind.SENSITIVE;
                }
                result = Kind.SCRIPT;
            }
        }
        return result;
    }

    /**
     * The order of passes matters: whole commands are replaced first, longest first, and only then
     * stray argument words. The argument words are matched case-sensitively with String.replace.
     */
    public String mask(String line) {
        if (secrets.isEmpty() || line == null) {
            return line;
        }
        String out = line;
        for (Secret secret : secrets) {
            int from = 0;
            // Resuming just after the inserted replacement means text the scan has already written
            // is not matched again.
            for (int[] span; (span = findIgnoreCase(out, secret.command, from)) != null;
                    from = span[0] + secret.replacement.length()) {
                out = out.substring(0, span[0]) + secret.replacement + out.substring(span[1]);
            }
        }
        for (Secret secret : secrets) {
            for (String word : secret.words) {
                if (out.contains(word)) {
                    out = out.replace(word, MASK);
                }
            }
        }
        return out;
    }

    public boolean hasSecrets() {
        return !secrets.isEmpty();
    }

    // Upper-cases a code point, keeping it unchanged when upper-casing yields more than one code point.
    static int fold(int cp) {
        String upper = new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
        // E.g. 'ß' upper-cases to "SS", so it stays 'ß' and matches only itself.
        return upper.codePointCount(0, upper.length()) == 1 ? upper.codePointAt(0) : cp;
    }

    static boolean eqIgnoreCase(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (fold(ca) != fold(cb)) {
                return false;
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        // Both strings must run out together; a prefix match alone gives false.
        return i == a.length() && j == b.length();
    }

    /**
     * Returns the char indices [start, end) of the first case-insensitive match at or after from,
     * or null; an empty needle never matches. The end is measured in text, so it can differ from
     * start plus the needle's length when matched code points differ in char width.
     */
    static int[] findIgnoreCase(String text, String needle, int from) {
        if (needle.isEmpty()) {
            return null;
        }
        int n = needle.codePointCount(0, needle.length());
        int[] folded = new int[n];
        for (int i = 0, k = 0; i < needle.length(); k++) {
            int c = needle.codePointAt(i);
            folded[k] = fold(c);
            i += Character.charCount(c);
        }
        for (int i = Math.max(0, from); i < text.length(); ) {
            int j = i;
            int k = 0;
            while (k < n) {
                int want = folded[k];
                if (j >= text.length()) {
                    break;
                }
                int c = text.codePointAt(j);
                if (fold(c) != want) {
                    break;
                }
                j += Character.charCount(c);
                k++;
            }
            if (k == n) {
                return new int[] {i, j};
            }
            // Stepping by a whole code point keeps a search from starting inside a surrogate pair.
            i += Character.charCount(text.codePointAt(i));
        }
        return null;
    }
}
